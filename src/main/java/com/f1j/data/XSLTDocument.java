package com.f1j.data;


import java.net.MalformedURLException;

/**
 * The XSLT style sheet a data range transforms its data with: none (source type 0), a document
 * given inline (1), one read from a path (2), or the inline template of a spreadsheet schema
 * (3).
 */
public interface XSLTDocument
{
	/**
	 * Returns the source type: 0 none, 1 inline document, 2 document path, 3 template.
	 */
	public short getSourceType();

	public void setSourceType(short sourceType);

	/**
	 * Returns the inline document, or null.
	 */
	public StringBuffer getDocument();

	/**
	 * Makes the style sheet the given inline document.
	 */
	public void setDocument(String document);

	/**
	 * Returns the path of the document, or null.
	 */
	public String getDocumentPath();

	/**
	 * Makes the style sheet the document at the path, a URL or a file path.
	 * @throws MalformedURLException if the path is neither
	 */
	public void setDocumentPath(String path) throws MalformedURLException;

	/**
	 * Sets the file the transformation logs its messages to.
	 */
	public void setLogFilePath(String path);
}
