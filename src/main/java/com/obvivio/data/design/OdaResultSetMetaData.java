package com.obvivio.data.design;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/** Represents the results of a query. 
 * 
 * The results of an ODA query consist of a name and a collection of columns.
 */
public class OdaResultSetMetaData implements Cloneable
{
	public OdaResultSetMetaData(Element element, String targetNamespace) { fromXml(element, targetNamespace); }

	public void fromXml(Element element, String targetNamespace) {
		// The column list is replaced first, so parsing twice does not accumulate columns.
		clear();
		
		XPathEvaluator xPathEvaluatorLocal = new XPathEvaluator(element);
		
		m_name = xPathEvaluatorLocal.evalStringExpr("Name");
		
		Iterator iterator = xPathEvaluatorLocal.evalNodeIterator("ResultSetColumns/ResultColumn");
		
		while (iterator.hasNext())
			m_columns.add(new Column((Element)iterator.next(), targetNamespace));
		
		// Columns are kept in sorted order, not document order, and toXml writes them in that
		// sorted order.
		Collections.sort(m_columns);
	}
	
	public DocumentFragment toXml(org.w3c.dom.Document ownerDocument) {
		Document document = new Document(ownerDocument);
		
		DocumentFragment documentFragment = document.createDocumentFragment();
		
		documentFragment.appendChild(document.createElement("Name", getName()));
				

		Element resultSetDefinitionElement = document.createElement("ResultSetColumns");
		documentFragment.appendChild(resultSetDefinitionElement);

		Iterator iterator = m_columns.iterator();
		
		while (iterator.hasNext())
			resultSetDefinitionElement.appendChild(((Column)iterator.next()).toXml(document));
		
		return documentFragment;
	}
	
	/** Each result set has a name. */
	public String getName() { return m_name; }
	
	/** The main structural element of a result set is the column. */
	public Iterator getColumnIterator() { return m_columns.iterator(); }
	
	/** Returns this result set's metadata's deep clone. */
	public Object clone() {
		try {
			OdaResultSetMetaData clonedSelf = (OdaResultSetMetaData)super.clone();
			// super.clone() shares the column list, so clear() gives the copy its own list before
			// cloned columns are added.
			clonedSelf.clear();
			clonedSelf.m_name = m_name;
			Iterator iterator = getColumnIterator();
			
			while (iterator.hasNext())
				clonedSelf.m_columns.add(((Column)iterator.next()).clone());
			
			return clonedSelf;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/** Compares two object and if they are "functionally equivalent", returns true. All fields
	 * are compared. */
	public boolean equals(Object that) {
		// A null argument fails the instanceof test and returns false.
		if (!(that instanceof OdaResultSetMetaData))
			return false;
		
		OdaResultSetMetaData thatResultSetMetadata = (OdaResultSetMetaData)that;
		
		// This object's name must be non-null.
		if (!this.m_name.equals(thatResultSetMetadata.m_name))
			return false;
		
		// List equality depends on order. Since both lists are sorted, the same columns compare
		// equal whatever their document order.
		return this.m_columns.equals(thatResultSetMetadata.m_columns);
	}
	
	/** Returns a hash code consistent with equals. */
	public int hashCode() {
		int hash = (m_name == null) ? 0 : m_name.hashCode();
		return 31 * hash + m_columns.size();
	}
	
	private void clear() {
		m_name = null;
		m_columns = new LinkedList();
	}

	private String m_name;
	private List m_columns;
}
