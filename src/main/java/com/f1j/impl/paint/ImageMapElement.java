/*
 * Builds a tree of image-map elements (map, coords and point) that carries string attributes,
 * extra DOM nodes and named point lists, then scales it to device units and writes it out as XML.
 * Each element is itself an Array of child elements. addChild links the parent and hands down the
 * current offset Point, which addCoordinates adds to points as they are stored. Lookups search the
 * subtree depth first, visiting the element before its children. toXML turns each stored point
 * list into temporary coords and point children, writes the subtree, then trims those children off
 * again.
 */
package com.f1j.impl.paint;

import com.f1j.util.Array;
import com.f1j.util.F1Enum;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Obj;
import com.f1j.xml.dom.Document;
import com.f1j.xml.dom.Element;
import com.f1j.xml.dom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

public class ImageMapElement extends Array
{
	/**
	 * Compared by reference in findElement, so only the same instance matches, such as the shared
	 * constants; its text becomes the XML tag.
	 */
	private EElementType			m_type;
	private ImageMapElement			m_parent;
	private Hashtable				m_attributes;
	/**
	 * Kept in insertion order and imported into the output element after the attributes.
	 */
	private Array					m_customNodes;
	private Array					m_coordinates;
	/**
	 * Null means no translation. Children added while it was set share this same Point, so a later
	 * setOffset on the parent does not reach them, because setOffset assigns a new Point.
	 */
	private Point					m_offset;

	public static final EElementType	eMapElement = new EElementType("map");
	public static final EElementType   	eCoordsElement = new EElementType("coords");
	public static final EElementType   	ePointElement = new EElementType("point");

	public static final EAttributeType	eURLAttribute = new EAttributeType("url");
	public static final EAttributeType	eNameAttribute = new EAttributeType("name");
	public static final EAttributeType	eIndexAttribute = new EAttributeType("index");
	public static final EAttributeType	eValueAttribute = new EAttributeType("value");
	public static final EAttributeType	eXAttribute = new EAttributeType("x");
	public static final EAttributeType	eYAttribute = new EAttributeType("y");

	public ImageMapElement()
	{
		this(eMapElement);
	}

	public ImageMapElement(EElementType type)
	{
		super(ImageMapElement.class);
		setType(type);
	}

	/**
	 * Empties the child list and makes this a map element with the given origin; attributes,
	 * custom nodes and stored coordinates are left as they are.
	 */
	public void init(int a_originX, int a_originY)
	{
		setSize(0,false);
		setType(eMapElement);
		setOffset(a_originX, a_originY);
	}

	public EElementType getType()
	{
		return m_type;
	}

	public void setType(EElementType a_type)
	{
		m_type = a_type;
	}

	public ImageMapElement addChild(EElementType type)
	{
		return addChild(new ImageMapElement(type));
	}

	/**
	 * The child takes the parent's current offset reference, so points added to it later are
	 * shifted by the same origin.
	 */
	public ImageMapElement addChild(ImageMapElement child)
	{
		add(child);
		child.m_parent = this;
		child.m_offset = m_offset;

		return child;
	}

	/**
	 * Null is ignored; the node must also be an Obj at run time, or the cast throws
	 * ClassCastException.
	 */
	public void addCustomNode(Node node)
	{
		if (node != null)
		{
			if (m_customNodes == null)
				m_customNodes = new Array(Node.class);
			m_customNodes.add((Obj)node);
		}
	}

	public String getAttribute(EAttributeType type)
	{
		// Keys are the attribute text, so two EAttributeType instances with the same text read and
		// write the same entry.
		return m_attributes != null ? (String)m_attributes.get(type.getText()) : null;
	}

	public int getAttributeAsInteger(EAttributeType a_type)
	{
		String value = getAttribute(a_type);
		// A missing attribute reads as 0; "12" gives 12, but "1.5" makes Integer.valueOf throw
		// NumberFormatException.
		return value == null ? 0 : Integer.valueOf(value).intValue();
	}

	public void setAttribute(EAttributeType a_attributeType, String a_attributeValue)
	{
		if (m_attributes == null)
			m_attributes = new Hashtable();
		m_attributes.put(a_attributeType.getText(), a_attributeValue);
	}

	public void setAttribute(EAttributeType a_type, int a_value)
	{
		setAttribute(a_type, String.valueOf(a_value));
	}

	public String getValueAttribute()
	{
		return getAttribute(eValueAttribute);
	}

	public void setIndexAttribute(int a_idx)
	{
		setAttribute(eIndexAttribute, a_idx);
	}

	public void setNameAttribute(String a_name)
	{
		setAttribute(eNameAttribute, a_name);
	}

	public void setValueAttribute(String value)
	{
		setAttribute(eValueAttribute, value);
	}

	public void setUrlAttribute(String a_url)
	{
		setAttribute(eURLAttribute, a_url);
	}

	public ImageMapElement getParent()
	{
		return m_parent;
	}

	/**
	 * Throws instead of returning null when no element in the subtree matches; findElement defines
	 * the matching rule.
	 */
	public ImageMapElement getElement(EElementType type, String name) throws InvalidArgumentException
	{
		ImageMapElement element = findElement(type, name);
		if (element == null)
			throw new InvalidArgumentException();

		return element;
	}

	public ImageMapElement getElement(EElementType type, int a_index) throws InvalidArgumentException
	{
		ImageMapElement element = findElement(type, a_index);
		if (element == null)
			throw new InvalidArgumentException();
		return element;
	}

	/**
	 * Returns the first point list stored on the matching element; an element with no lists is
	 * treated the same as no match.
	 */
	public Coordinates getCoordinates(EElementType a_type, String a_name) throws InvalidArgumentException
	{
		ImageMapElement el = getElement(a_type, a_name);
		if (el.hasCoordinates())
			return el.getCoordinates(0);
		throw new InvalidArgumentException();
	}

	public Coordinates getCoordinates(EElementType a_type, int a_index) throws InvalidArgumentException
	{
		ImageMapElement el = getElement(a_type, a_index);
		if (el.hasCoordinates())
			return el.getCoordinates(0);
		throw new InvalidArgumentException();
	}

	/**
	 * Searches only this element's own point lists, not its children.
	 */
	public Coordinates getCoordinates(String a_name) throws InvalidArgumentException
	{
		Coordinates result = findCoordinates(a_name);
		if (result == null)
			throw new InvalidArgumentException();
		return result;
	}

	/**
	 * Appends a new point list shifted by the offset; earlier lists stay, so getCoordinates(type,
	 * name) keeps returning the first one.
	 */
	public void setCoordinates(Polygon p)
	{
		assert(p != null);
		Coordinates c = new Coordinates();
		c.set(p);
		addCoordinates(c, true);
	}

	public void setCoordinates(Rectangle r)
	{
		assert(r != null);
		Coordinates c = new Coordinates();
		c.set(r);
		addCoordinates(c, true);
	}

	/**
	 * With a_globalOffset true and an offset of (5,7), adding (10,20) stores (15,27); with it
	 * false the point is stored as given.
	 */
	public void addCoordinates(int a_x, int a_y, String a_name, boolean a_globalOffset)
	{
		Coordinates c = new Coordinates();
		c.addPoint(a_x, a_y);
		c.setName(a_name);
		addCoordinates(c, a_globalOffset);
	}

	private void addCoordinates(Coordinates a_c, boolean a_globalOffset)
	{
		if (a_globalOffset && m_offset != null)
			a_c.translate(m_offset.x, m_offset.y);
		if (m_coordinates == null)
			m_coordinates = new Array(Coordinates.class);
		m_coordinates.add(a_c);
	}

	/**
	 * A zero offset is stored as null so that addCoordinates skips the translation.
	 */
	public void setOffset(int a_x, int a_y)
	{
		if (a_x == 0 && a_y == 0)
			m_offset = null;
		else
			m_offset = new Point(a_x,a_y);
	}

	/**
	 * Offsets were already added when the points were stored, so scaling applies to the shifted
	 * values; each x and y is multiplied by its factor and passed through DC.round, then every
	 * child is scaled the same way.
	 */
	public void toDevice(double a_scaleX, double a_scaleY)
	{
		for (int ic = 0, count = getCoordinatesCount(); ic < count; ic++)
			getCoordinates(ic).toDevice(a_scaleX, a_scaleY);

		for (int ic = 0; ic < getSize(); ic++)
			getItem(ic).toDevice(a_scaleX, a_scaleY);
	}

	public void toXML(Document a_doc, Node a_parent)
	{
		if (isXMLSupported())
		{
			Element elemNode = a_doc.createElement(getElementTag());
			a_parent.appendChild(elemNode);

			// The real child count is taken before toElements appends coords children to this
			// element, so the setSize call below can drop them once they are written.
			int childCount = getSize();
			for (int ic = 0, count = getCoordinatesCount(); ic < count; ic++)
				getCoordinates(ic).toElements();

			if (hasAttributes())
			{
				// Pairs the n-th key with the n-th value; both enumerations walk the same
				// unmodified Hashtable in the same order.
				java.util.Enumeration e1 = m_attributes.keys();
				java.util.Enumeration e2 = m_attributes.elements();
				while (e1.hasMoreElements())
					elemNode.setAttribute(e1.nextElement().toString(), e2.nextElement().toString());
			}

			for (int ic = 0, count = getCustomNodeCount(); ic < count; ic++)
				elemNode.appendChild(a_doc.importNode(getCustomNode(ic), true));

			// getSize is read on every pass, so the temporary coords children are written too,
			// after the custom nodes.
			for (int ic = 0; ic < getSize(); ic++)
				getItem(ic).toXML(a_doc, elemNode);
			// Dropping the temporary children keeps a repeated toXML call from writing the point
			// lists twice.
			setSize(childCount, false);
		}
	}

	/**
	 * A subclass returning false leaves this element and its whole subtree out of the XML.
	 */
	public boolean isXMLSupported()
	{
		return true;
	}

	//privates

	private boolean hasAttributes()
	{
		return m_attributes != null && !m_attributes.isEmpty();
	}

	private int getIndexAttribute()
	{
		return getAttributeAsInteger(eIndexAttribute);
	}

	private String getNameAttribute()
	{
		return getAttribute(eNameAttribute);
	}

	private int getCoordinatesCount()
	{
		return m_coordinates == null ? 0 : m_coordinates.getSize();
	}

	private Coordinates getCoordinates(int a_index)
	{
		return (Coordinates)m_coordinates.getObject(a_index);
	}

	private boolean hasCoordinates()
	{
		return getCoordinatesCount() > 0;
	}

	private int getCustomNodeCount()
	{
		return m_customNodes == null ? 0 : m_customNodes.getSize();
	}

	private Node getCustomNode(int a_index)
	{
		return (Node)m_customNodes.getObject(a_index);
	}

	/**
	 * Matches when the type is the same instance and either name is absent or the names are equal,
	 * so a null a_name returns the first element of that type in preorder.
	 */
	private ImageMapElement findElement(EElementType a_type, String a_name)
	{
		if (m_type == a_type)
		{
			String name = getNameAttribute();
			if (name == null || a_name == null || name.equals(a_name))
				return this;
		}
		for (int ic = 0; ic < getSize(); ic++)
		{
			ImageMapElement result = getItem(ic).findElement(a_type, a_name); //TODO: backward iterator
			if (result != null)
				return result;
		}
		return null;
	}

	private ImageMapElement findElement(EElementType a_type, int a_index)
	{
		// A missing index attribute reads as 0, so asking for index 0 also matches elements of
		// that type that have no index.
		if (m_type == a_type && getIndexAttribute() == a_index)
			return this;
		for (int ic = 0; ic < getSize(); ic++)
		{
			ImageMapElement result = getItem(ic).findElement(a_type, a_index); //TODO: backward iterator
			if (result != null)
				return result;
		}
		return null;
	}

	private Coordinates findCoordinates(String a_name)
	{
		for (int ic = 0, count = getCoordinatesCount(); ic < count; ic++)
		{
			Coordinates c = getCoordinates(ic);
			String name = c.getName();
			// A list without a name never matches, and neither does a null a_name.
			if (name != null && name.equals(a_name))
				return c;
		}
		return null;
	}

	private String getElementTag()
	{
		return m_type.getText();
	}

	private ImageMapElement getItem(int a_index)
	{
		return (ImageMapElement)getObject(a_index);
	}

	private ImageMapElement getRoot()
	{
		ImageMapElement result = this;
		while (result.getParent() != null)
			result = result.getParent();
		return result;
	}

	//
	//coordinates
	//

	private class Coordinates extends Polygon
	{
		/**
		 * Lookup key for findCoordinates, and written as the name attribute of the coords element.
		 */
		private String m_name;

		private String getName()
		{
			return m_name;
		}

		private void setName(String a_name)
		{
			m_name = a_name;
		}

		private void toDevice(double a_scaleX, double a_scaleY)
		{
			for (int ic = 0; ic < npoints; ic++)
			{
				xpoints[ic] = DC.round(a_scaleX * xpoints[ic]);
				ypoints[ic] = DC.round(a_scaleY * ypoints[ic]);
			}
		}

		/**
		 * As an inner class it adds the coords element to the enclosing ImageMapElement, and an
		 * empty list adds nothing. Each vertex becomes a point child, so vertex (3,4) gives x="3"
		 * and y="4".
		 */
		private void toElements()
		{
			if (npoints > 0)
			{
				ImageMapElement coordElem = addChild(eCoordsElement);
				if (m_name != null)
					coordElem.setNameAttribute(m_name);

				for (int ic = 0; ic < npoints; ic++)
				{
					ImageMapElement pointElem = coordElem.addChild(ePointElement);
					pointElem.setAttribute(eXAttribute, String.valueOf(xpoints[ic]));
					pointElem.setAttribute(eYAttribute, String.valueOf(ypoints[ic]));
				}
			}
		}
	}

	//inner classes

	public static class EElementType extends F1Enum
	{
		/**
		 * Used as the XML tag name; element types are still matched by reference, not by this
		 * text.
		 */
		private String m_text;

		public EElementType(String a_text)
		{
			m_text = a_text;
		}

		public String getText()
		{
			return m_text;
		}
	}

	public static class EAttributeType extends F1Enum
	{
		/**
		 * Used as the attribute key and the XML attribute name, so attributes with equal text
		 * share one entry.
		 */
		private String m_text;

		public EAttributeType(String a_text)
		{
			m_text = a_text;
		}

		public String getText()
		{
			return m_text;
		}
	}
}
