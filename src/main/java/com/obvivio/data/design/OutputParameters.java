/*
 * Keeps output parameters in list order and moves them to and from XML: fromXml empties the list
 * and adds one OutputParameter per OutputParameterDefinition child, while toXml nests each
 * parameter's fragment inside one OutputParameters element.
 */
package com.obvivio.data.design;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * A collection of output parameters.
 */
public class OutputParameters extends LinkedList
{
	OutputParameters() { }
	
	OutputParameters(Element element, String targetNamespace) {
		fromXml(element, targetNamespace);
	}
	
	public DocumentFragment toXml(org.w3c.dom.Document document) {
		DocumentFragment documentFragment = document.createDocumentFragment();
		Element outputParametersElement = document.createElement("OutputParameters");
		documentFragment.appendChild(outputParametersElement);
		
		Iterator iterator = iterator();
		
		while (iterator.hasNext())
			outputParametersElement.appendChild(((OutputParameter)iterator.next()).toXml(document));
		
		return documentFragment;
	}
	
	public void fromXml(Element element, String targetNamespace) {
		// Clearing first makes a repeated call replace the contents instead of appending.
		clear();
		
		// A null element leaves the collection empty.
		if (element != null) {
			XPathEvaluator xPathEvaluatorLocal = new XPathEvaluator(element);
			
			Iterator iterator = xPathEvaluatorLocal.evalNodeIterator("OutputParameterDefinition");
			
			while (iterator.hasNext())
				add(new OutputParameter((Element)iterator.next(), targetNamespace));
		}
	}
}
