package com.f1j.xml.dom;

/**
 * Helpers for building the W3C trees of XSL stylesheets.
 */
public final class Helpers
{
	private Helpers()
	{
	}

	/**
	 * Literal text for a stylesheet: an xsl:text element holding the text, so that the processor
	 * copies it as it is, white space included.
	 */
	public static org.w3c.dom.Node textForXsl(String text, org.w3c.dom.Document document)
	{
		final org.w3c.dom.Element element = document.createElement("xsl:text");
		element.appendChild(document.createTextNode(text));
		return element;
	}
}
