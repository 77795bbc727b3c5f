/*
 * Adapts a W3C document to the Document interface. Reads pass straight through to it. The nodes it
 * creates or finds come back wrapped as NodeImpl, and appendChild and importNode unwrap them
 * again.
 */
package com.f1j.xml.dom;

import com.f1j.util.Obj;

/**
 * A document over a W3C document, which getDocument hands to the JDK's XML tools.
 */
public class DocumentImpl extends Obj implements Document
{
	private final org.w3c.dom.Document m_document;

	public DocumentImpl(org.w3c.dom.Document document)
	{
		m_document = document;
	}

	public org.w3c.dom.Document getDocument()
	{
		return m_document;
	}

	public String getNodeName()
	{
		return m_document.getNodeName();
	}

	public boolean isTypeElement()
	{
		return false;
	}

	public String getNodeValue()
	{
		return null;
	}

	public NodeList getChildNodes()
	{
		return NodeImpl.getChildNodes(m_document);
	}

	public Node getFirstChild()
	{
		return NodeImpl.wrap(m_document.getFirstChild());
	}

	public Node appendChild(Node child)
	{
		// unwrap accepts only a DocumentImpl or NodeImpl. The caller's own wrapper is returned,
		// not a new one.
		m_document.appendChild(NodeImpl.unwrap(child));
		return child;
	}

	public String getAttribute(String name)
	{
		// A document has no attributes, so this gives the same "" that an absent attribute gives.
		return "";
	}

	public Element createElement(String tagName)
	{
		return new NodeImpl(m_document.createElement(tagName));
	}

	public Text createTextNode(String data)
	{
		return new NodeImpl(m_document.createTextNode(data));
	}

	public Element getDocumentElement()
	{
		final org.w3c.dom.Element root = m_document.getDocumentElement();
		// Each call makes a new wrapper, so compare roots with equals, not ==.
		return root == null ? null : new NodeImpl(root);
	}

	public Node importNode(Node node, boolean deep)
	{
		return NodeImpl.wrap(m_document.importNode(NodeImpl.unwrap(node), deep));
	}
}
