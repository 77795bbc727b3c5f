/*
 * Combines the name data handled by the base class with a set of properties, reading both from XML
 * and writing them as two sibling nodes in one fragment.
 */
package com.obvivio.data.design;

import com.obvivio.util.OrderedProperties;

import java.util.Properties;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class NamedPropertiesContainer extends OdaNamedObject
{
	protected Properties m_props;
	
	protected NamedPropertiesContainer()
	{
		m_props = new OrderedProperties();
	}
	
	public NamedPropertiesContainer( Element xml )
	{
		fromXml( xml );
	}
	
	/**
	 * Keeps the caller's Properties object itself rather than a copy.
	 */
	public NamedPropertiesContainer( Properties props )
	{
		m_props = props;
	}

	public void fromXml( Element xml )
	{
		super.fromXml( xml );
		XPathEvaluator xpe = new XPathEvaluator( xml );
		m_props = xpe.evalProperties( "Properties" );
	}

	public DocumentFragment toXml( Document pubdoc )
	{
		Document doc = new Document( pubdoc );
		DocumentFragment retval = doc.createDocumentFragment();
		retval.appendChild( super.toXml( doc ) );
		retval.appendChild( doc.createElement( "Properties", m_props ) );
		return retval;
	}

	public Properties getProperties()
	{
		// Returns a clone rather than the field, so callers hold their own Properties object;
		// clone below gives each copy its own set the same way.
		return (Properties)m_props.clone();
	}
	
	public Object clone()
	{
		NamedPropertiesContainer copy = (NamedPropertiesContainer)super.clone();
		copy.m_props = (Properties) m_props.clone();
		return copy;
	}
}
