package com.obvivio.data.design;

import com.f1j.util.StringHelpers;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/** Base class for named objects in the metadata schema.
 * 
 * Named objects have a required name, optional display name, and optional description.
 */
public abstract class OdaNamedObject implements Cloneable
{	
	protected OdaNamedObject() { ; }

	/**
	 * Copies the three name strings, which are immutable, so sharing them is harmless.
	 */
	protected OdaNamedObject(OdaNamedObject source) {
		m_strName = source.m_strName;
		m_strDisplayName = source.m_strDisplayName;
		m_strDescription = source.m_strDescription;
	}
	
	/**
	 * Name is read as a plain string. DisplayName and Description are read through the
	 * element-value form, and toXml treats null for them as absent.
	 */
	protected void fromXml(Element element) {
		XPathEvaluator xPathEvaluatorLocal = new XPathEvaluator(element);

		m_strName = xPathEvaluatorLocal.evalStringExpr("Name");
		m_strDisplayName = xPathEvaluatorLocal.evalStringElementValueExpr("DisplayName");
		m_strDescription = xPathEvaluatorLocal.evalStringElementValueExpr("Description");
	}
	
	protected DocumentFragment toXml(org.w3c.dom.Document ownerDocument) {
		Document document = new Document(ownerDocument);
		DocumentFragment documentFragment = document.createDocumentFragment();

		// Name is always written. DisplayName and Description are written only when non-null,
		// which mirrors what fromXml reads.
		documentFragment.appendChild(document.createElement("Name", m_strName));
		if (m_strDisplayName != null)
			documentFragment.appendChild(
				document.createElement("DisplayName", m_strDisplayName));
		if (m_strDescription != null)
			documentFragment.appendChild(document.createElement("Description", m_strDescription));

		return documentFragment;
	}

	/** Get the object's name. */
	public String getName() { return m_strName; }
	
	/** Each object has an optional name that can be displayed. */
	public String getDisplayName() { return m_strDisplayName; }
	
	/** Each object has an optional description. */
	public String getDescription() { return m_strDescription; }
	
	/** Sets the object's name. */
	public void setName(String strName) { m_strName = strName; }
	
	/** Each object has an optional name that can be displayed. */
	public void setDisplayName(String strDisplayName) { m_strDisplayName = strDisplayName; }
	
	/** Each object has an optional description. */
	public void setDescription(String strDescription) { m_strDescription = strDescription; }
	
	/**
	 * All three strings are compared, with null-aware equality, so two objects with null
	 * descriptions can still be equal.
	 */
	public boolean equals(Object other) {
		if (this == other)
			return true;
		else if (other == null || !(other instanceof OdaNamedObject))
			return false;
		
		OdaNamedObject thatNamedObject = (OdaNamedObject)other;
		
		return   StringHelpers.equals(m_strDescription, thatNamedObject.m_strDescription)
			&& StringHelpers.equals(m_strDisplayName, thatNamedObject.m_strDisplayName)
			&& StringHelpers.equals(m_strName, thatNamedObject.m_strName);
	}
	
	/**
	 * The name must be non-null. A null display name or description contributes 0. The formula is
	 * 29*(29*h(name)+h(display))+h(desc).
	 */
	public int hashCode() {
		return 29 * (29 * m_strName.hashCode() + (m_strDisplayName != null ? m_strDisplayName.hashCode() : 0))
			+ (m_strDescription != null ? m_strDescription.hashCode() : 0);
	}
	
	/**
	 * A shallow copy. The fields are immutable strings, so the clone shares them without risk.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This class is cloneable, so this can't happen.
			throw new InternalError();
		}
	}
	
	private String m_strName, m_strDisplayName, m_strDescription;
}
