package com.f1j.data;

import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * The XSLT style sheet of a data range. The last of setDocument and setDocumentPath decides the
 * source type; both are kept.
 */
public class XSLTDocumentImpl extends SharedObj implements XSLTDocument
{
	private BookImpl m_book;
	private short m_sourceType;
	private StringBuffer m_document;
	private String m_documentPath;
	private String m_logFilePath;

	public XSLTDocumentImpl(BookImpl book)
	{
		m_book = book;
	}

	protected XSLTDocumentImpl(XSLTDocumentImpl src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
		m_book = Helpers.getDstCopy(src.m_book, copyInfo);
	}

	protected Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new XSLTDocumentImpl(this, copyInfo);
	}

	protected void sharedCopy(Const src, CopyInfo copyInfo)
	{
		XSLTDocumentImpl other = (XSLTDocumentImpl) src;
		m_sourceType = other.m_sourceType;
		m_document = other.m_document == null ? null : new StringBuffer(other.m_document);
		m_documentPath = other.m_documentPath;
		m_logFilePath = other.m_logFilePath;
		super.sharedCopy(src, copyInfo);
	}

	public short getSourceType()
	{
		return m_sourceType;
	}

	public void setSourceType(short sourceType)
	{
		m_sourceType = sourceType;
	}

	public StringBuffer getDocument()
	{
		return m_document;
	}

	public void setDocument(String document)
	{
		m_document = document == null ? null : new StringBuffer(document);
		m_sourceType = (short) (document == null ? 0 : 1);
	}

	public String getDocumentPath()
	{
		return m_documentPath;
	}

	public void setDocumentPath(String path) throws MalformedURLException
	{
		if (path != null)
			toURL(path);
		m_documentPath = path;
		m_sourceType = (short) (path == null ? 0 : 2);
	}

	/**
	 * A path that isn't a URL is a file path.
	 */
	private static URL toURL(String path) throws MalformedURLException
	{
		try
		{
			return new URL(path);
		}
		catch (MalformedURLException e)
		{
			return new File(path).toURI().toURL();
		}
	}

	public String getLogFilePath()
	{
		return m_logFilePath;
	}

	public void setLogFilePath(String path)
	{
		m_logFilePath = path;
	}

	/**
	 * Returns the style sheet as a source for a transformer factory: the document at the path
	 * for source type 2, else the inline document.
	 */
	public Source get() throws MalformedURLException
	{
		if (m_sourceType == 2)
			return new StreamSource(toURL(m_documentPath).toExternalForm());
		return new StreamSource(new StringReader(m_document == null ? "" : m_document.toString()));
	}
}
