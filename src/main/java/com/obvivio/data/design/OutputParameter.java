package com.obvivio.data.design;

import com.obvivio.util.NativeDataType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/** 
 * Represents an output parameter.
 */
public class OutputParameter extends OdaNamedObject
{
	/**
	 * Construct an OutputParameter. This is the constructor preferred if the function is meant to build
	 * an output parameter from scratch.
	 * @param asField Set to true if the underlying object is an output field.
	 */
	public OutputParameter(boolean asField) { m_field = asField; }

	/** 
	 * Construct an instance of this class from a DOM. If this constructor is called, then the 
	 * output parameter is assumed to be an output parameter, not an output field.
	 * @param element This must be output parameter definition.
	 */
	public OutputParameter(Element element, String targetNamespace) { this(element, false, targetNamespace); }
	
	/**
	 * Used for nested record fields, whose XML layout differs from a parameter's.
	 */
	private OutputParameter(Element element, boolean asField, String targetNamespace) { 
		m_field = asField;
		fromXml(element, targetNamespace); 
	}
	
	/** 
	 * Fill in this class from a DOM.
	 */
	public void fromXml(Element outputParameterDefinitionElement, String targetNamespace) {
		clear();
		
		XPathEvaluator xPathEvaluatorLocal = new XPathEvaluator(outputParameterDefinitionElement);
		
		// A parameter keeps its name and type under an Attributes child, while a field keeps them
		// directly on its own element.
		if (!m_field)
			xPathEvaluatorLocal.setContextNode(xPathEvaluatorLocal.evalElementExpr("Attributes"));
		
		// The base class reads Name, DisplayName and Description from whichever node is now the
		// context.
		super.fromXml((Element)xPathEvaluatorLocal.getContextNode());
		
		// NativeTypeCode is read as a number and truncated to int.
		int nativeDataTypeCode = (int)xPathEvaluatorLocal.evalNumberExpr("NativeTypeCode");
		String strNativeDataTypeName = xPathEvaluatorLocal.evalStringExpr("NativeTypeName");
		
		m_nativeType = new NativeDataType(targetNamespace, nativeDataTypeCode, strNativeDataTypeName);		
		
		if (!m_field) {
			// RecordDefinition sits beside Attributes, so the context is reset to the outer
			// element first.
			xPathEvaluatorLocal.setContextNode(outputParameterDefinitionElement);
			Iterator iterator = xPathEvaluatorLocal.evalNodeIterator("RecordDefinition/OutputFieldDefinition");
			while (iterator.hasNext())
				m_recordDefinition.add(new OutputParameter((Element)iterator.next(), true, targetNamespace));
		}
	}
	
	/** Convert to a DOM fragment. */
	public DocumentFragment toXml(org.w3c.dom.Document ownerDocument) {
		Document document = new Document(ownerDocument);
		DocumentFragment documentFragment = document.createDocumentFragment();
		
		// The element name is OutputParameterDefinition or OutputFieldDefinition, depending on
		// whether this object is a field.
		Element element = document.createElement(getOutputDefinitionElementName());
		documentFragment.appendChild(element);
		
		Element attributes = null;
		
		if (m_field)
			attributes = element;
		else {
			attributes = document.createElement("Attributes");
			element.appendChild(attributes);
		}
		
		attributes.appendChild(super.toXml(document));

		attributes.appendChild(document.createElement("NativeTypeCode", m_nativeType.getCode()));
		attributes.appendChild(document.createElement("NativeTypeName", m_nativeType.getDisplayName()));
		
		// RecordDefinition is written only for a parameter that has at least one field. An empty
		// list omits it, and reading it back gives the same empty list.
		if (!m_field && m_recordDefinition.size() > 0) {
			Element recordDefinition = document.createElement("RecordDefinition");
			element.appendChild(recordDefinition);
			Iterator iterator = getFieldIterator();
			while (iterator.hasNext())
				recordDefinition.appendChild(((OutputParameter)iterator.next()).toXml(ownerDocument));
		}
		
		return documentFragment;
	}
	
	/**
	 * Get this output parameter's native data type.
	 */
	public NativeDataType getDataType() { return m_nativeType; }
	
	/**
	 * Set this output parameter's native data type.
	 */
	public void setDataType(NativeDataType dataType) { m_nativeType = dataType; }
	
	/** 
	 * Record fields. If this output parameter is an output field, then an empty iterator is returned.
	 * 
	 * @return Field iterator. This iterator iterates on field items of type OutputParameter.
	 */
	public Iterator getFieldIterator() { return m_recordDefinition.iterator(); }
	
	/**
	 * Add a field to the end of the field list.
	 */
	public void addField(OutputParameter outputField) { m_recordDefinition.add(outputField); }
	
	/** Returns a copy with its own field list, which holds copies of this object's fields. */
	public Object clone() {
		OutputParameter copy = (OutputParameter)super.clone();
		copy.m_recordDefinition = new LinkedList();
		Iterator iterator = getFieldIterator();
		while (iterator.hasNext())
			copy.m_recordDefinition.add(((OutputParameter)iterator.next()).clone());
		return copy;
	}
	
	private String getOutputDefinitionElementName() {
		return "Output" + (m_field ? "Field" : "Parameter") + "Definition";
	}
	
	/**
	 * m_field is left unchanged, and the field list is emptied in place.
	 */
	private void clear() {
		m_nativeType = null;
		m_recordDefinition.clear();
	}
	
	private final boolean m_field;
	
	private NativeDataType m_nativeType;
	
	private List m_recordDefinition = new LinkedList();
}
