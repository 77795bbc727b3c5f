/*
 * Wraps one W3C node behind both the Element and Text interfaces. wrap and unwrap convert between
 * the two trees, and wrap hands document nodes to DocumentImpl so that unwrap can take either
 * class back. Child lists wrap each item as it is read.
 */
package com.f1j.xml.dom;

import com.f1j.util.Obj;

/**
 * A node of a DocumentImpl, over the node of the W3C tree it holds. The one class serves for
 * elements and text alike.
 */
class NodeImpl extends Obj implements Element, Text
{
	final org.w3c.dom.Node m_node;

	NodeImpl(org.w3c.dom.Node node)
	{
		m_node = node;
	}

	/**
	 * @return the node for w3cNode, or null for null.
	 */
	static Node wrap(org.w3c.dom.Node w3cNode)
	{
		if (w3cNode == null)
			return null;
		if (w3cNode instanceof org.w3c.dom.Document)
			return new DocumentImpl((org.w3c.dom.Document)w3cNode);
		return new NodeImpl(w3cNode);
	}

	static org.w3c.dom.Node unwrap(Node node)
	{
		// Any Node other than a DocumentImpl or NodeImpl fails here with ClassCastException.
		return node instanceof DocumentImpl ? ((DocumentImpl)node).getDocument() : ((NodeImpl)node).m_node;
	}

	public String getNodeName()
	{
		return m_node.getNodeName();
	}

	public boolean isTypeElement()
	{
		return m_node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE;
	}

	public String getNodeValue()
	{
		return m_node.getNodeValue();
	}

	public NodeList getChildNodes()
	{
		return getChildNodes(m_node);
	}

	/**
	 * The W3C child list is live, so later appends show up in getLength and item. Each item call
	 * makes a fresh wrapper.
	 */
	static NodeList getChildNodes(org.w3c.dom.Node node)
	{
		final org.w3c.dom.NodeList list = node.getChildNodes();
		return new NodeList()
		{
			public int getLength()
			{
				return list.getLength();
			}

			public Node item(int index)
			{
				return wrap(list.item(index));
			}
		};
	}

	public Node getFirstChild()
	{
		return wrap(m_node.getFirstChild());
	}

	public Node appendChild(Node child)
	{
		m_node.appendChild(unwrap(child));
		return child;
	}

	public String getAttribute(String name)
	{
		return m_node instanceof org.w3c.dom.Element ? ((org.w3c.dom.Element)m_node).getAttribute(name) : "";
	}

	/**
	 * Valid only on an element; on a text node the cast throws ClassCastException.
	 */
	public void setAttribute(String name, String value)
	{
		((org.w3c.dom.Element)m_node).setAttribute(name, value);
	}

	public void setAttribute(String name, int value)
	{
		setAttribute(name, String.valueOf(value));
	}

	public void setAttribute(String name, boolean value)
	{
		setAttribute(name, String.valueOf(value));
	}

	public void setAttribute(String name, double value)
	{
		setAttribute(name, String.valueOf(value));
	}

	@Override
	public boolean equals(Object o)
	{
		// Two wrappers are equal when they hold the same W3C node, since wrap and
		// getDocumentElement make new wrappers for the same node. hashCode follows the node to
		// match.
		return o instanceof NodeImpl && ((NodeImpl)o).m_node == m_node;
	}

	@Override
	public int hashCode()
	{
		return m_node.hashCode();
	}
}
