/*
 * Wraps another DOM document and adds createElement overloads that build small value elements from
 * a boolean, a String, a long, a Properties set or a list of NameValuePair objects. Every
 * org.w3c.dom.Document and Node method simply forwards to the wrapped document, so all nodes are
 * created by, and belong to, that one document. The only state is the wrapped reference, set once
 * in the constructor and read by every method. Callers wrap the document they are building, build
 * elements with the overloads, and attach the returned elements where they need them; the
 * overloads never attach anything to the document themselves.
 */
package com.obvivio.data.design;

import com.obvivio.util.NameValuePair;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * Wraps a DOM Document, delegating all calls to it, and adds
 * convenience routines for creating value elements.
 */
public class Document 
	implements org.w3c.dom.Document
{
    /**
     * Every method of this class dereferences this field, and the constructor does not check it,
     * so a wrapper built around null fails with a NullPointerException on its first call.
     */
    private org.w3c.dom.Document m_doc = null;
    
    /**
     * Constructor.
     * @param doc A Document
     */
    public Document(org.w3c.dom.Document doc)
    {
        // Only the reference is kept, so any change made through this wrapper is a change to the
        // caller's document, and nodes created here can be appended to that document's existing
        // nodes without importNode.
        m_doc = doc;
    }
    
    /**
     * Convenience routine to create an Element representing a boolean value.
     * @param name Name of the element.
     * @param value Boolean value to store in the element.
     * @return An element with the given name and containing the given value.
     */
    public Element createElement(String name, boolean value)
    {
        // This resolves to the single-argument delegating overload, so the element is created by
        // the wrapped document; the other value overloads work the same way.
        Element e = createElement(name);
        // Boolean.toString yields "true" or "false", so a boolean element always gets a text
        // child, unlike the String overload.
        e.appendChild(createTextNode(Boolean.toString(value)));
        return e;
    }
    
    /**
     * Convenience routine to create an Element representing a String value.
     * @param name Name of the element.
     * @param value String to store in the element.
     * @return An element with the given name and containing the given value.
     */
    public Element createElement(String name, String value)
    {
        Element e = createElement(name);
        // A null value and an empty string both give an element with no text child, so the two
        // cannot be told apart in the output; for example, ("Heading", "") and ("Heading", null)
        // both yield <Heading/>.
        if(value != null && value.length() > 0)
            e.appendChild(createTextNode(value));
        return e;
    }
    
    /**
     * Convenience routine to create an Element representing a integer value.
     * @param name Name of the element.
     * @param value Integer value to store in the element.
     * @return An element with the given name and containing the given value.
     */
    public Element createElement(String name, long value)
    {
        Element e = createElement(name);
        // Long.toString writes plain decimal with a leading minus for negatives, for example -1
        // becomes "-1". Calls that pass an int or a short also land here by widening, since no
        // narrower numeric overload exists.
        e.appendChild(createTextNode(Long.toString(value)));
        return e;
    }
    
    /**
     * Convenience routine to create an Element representing a Properties object.
     * @param name Name of the element.
     * @param props Properties object to be stored.
     * @return An element with the given name and containing the given value.
     */
    public Element createElement(String name, Properties props)
    {
        Element e = createElement(name);
        
        // A null Properties set gives the same bare element as an empty one.
        if(props != null)
        {
            // keySet holds only the entries stored directly in this Properties object, not its
            // defaults, and its order is the hash table's iteration order rather than insertion
            // order, so the Property children can come out in any order.
            Iterator oIter = props.keySet().iterator();
            while (oIter.hasNext())
            {
                // A key that is not a String makes this cast throw ClassCastException partway
                // through, after earlier Property children have already been added to the element.
                String key = (String)oIter.next();
                Element prop = createElement("Property");
                prop.appendChild(createElement("Name", key));
                // getProperty returns null when the stored value is not a String, and the String
                // overload then writes an empty Value element.
                prop.appendChild(createElement("Value", props.getProperty(key)));
                e.appendChild(prop);
            }
        }
        
        return e;
    }
    
    /**
     * Convenience routine to create an Element representing a List of NameValuePair objects.
     * @param name Name of the element.
     * @param props List of NameValuePair objects to be stored.
     * @return An element with the given name and containing the given value.
     */
    public Element createElement(String name, List<NameValuePair> props)
    {
        Element e = createElement(name);
        
        // A null list gives the same bare element as an empty list.
        if(props != null)
        {
            Iterator<NameValuePair> oIter = props.iterator();
            // Unlike the Properties overload, the children keep the list's order, and a list may
            // hold the same name more than once; a null entry in the list throws a
            // NullPointerException at getName.
            while (oIter.hasNext())
            {
                NameValuePair prop = oIter.next();
                // Each pair becomes a NameValuePair element with Name and Value children, for
                // example a pair (a, 1) gives
                // <NameValuePair><Name>a</Name><Value>1</Value></NameValuePair>.
                Element e2 = createElement("NameValuePair");
                e2.appendChild(createElement("Name", prop.getName()));
                e2.appendChild(createElement("Value", prop.getValue()));
                e.appendChild(e2);
            }
        }
        
        return e;
    }

	/**
	 * From here on every method forwards its arguments to the wrapped document unchanged, so
	 * results, exceptions and side effects are exactly those of that document.
	 */
	@Override
	public DocumentType getDoctype()
	{
		return m_doc.getDoctype();
	}

	@Override
	public DOMImplementation getImplementation()
	{
		return m_doc.getImplementation();
	}

	@Override
	public Element getDocumentElement()
	{
		return m_doc.getDocumentElement();
	}

	@Override
	public Element createElement( String tagName ) throws DOMException
	{
		// Elements created here report the wrapped document, not this wrapper, as their owner
		// document.
		return m_doc.createElement(tagName);
	}

	@Override
	public DocumentFragment createDocumentFragment()
	{
		return m_doc.createDocumentFragment();
	}

	@Override
	public Text createTextNode( String data )
	{
		return m_doc.createTextNode(data);
	}

	@Override
	public Comment createComment( String data )
	{
		return m_doc.createComment(data);
	}

	@Override
	public CDATASection createCDATASection( String data ) throws DOMException
	{
		return m_doc.createCDATASection(data);
	}

	@Override
	public ProcessingInstruction createProcessingInstruction( String target,
			String data ) throws DOMException
	{
		return m_doc.createProcessingInstruction(target, data);
	}

	@Override
	public Attr createAttribute( String name ) throws DOMException
	{
		return m_doc.createAttribute(name);
	}

	@Override
	public EntityReference createEntityReference( String name ) throws DOMException
	{
		return m_doc.createEntityReference(name);
	}

	@Override
	public NodeList getElementsByTagName( String tagname )
	{
		return m_doc.getElementsByTagName(tagname);
	}

	@Override
	public Node importNode( Node importedNode, boolean deep ) throws DOMException
	{
		// Nodes that belong to another document must be imported or adopted into the wrapped one
		// before they can be appended to its nodes; this returns a copy and leaves the source node
		// unchanged.
		return m_doc.importNode(importedNode, deep);
	}

	@Override
	public Element createElementNS( String namespaceURI, String qualifiedName )	throws DOMException
	{
		return m_doc.createElementNS(namespaceURI, qualifiedName);
	}

	@Override
	public Attr createAttributeNS( String namespaceURI, String qualifiedName ) throws DOMException
	{
		return m_doc.createAttributeNS(namespaceURI, qualifiedName);
	}

	@Override
	public NodeList getElementsByTagNameNS( String namespaceURI, String localName )
	{
		return m_doc.getElementsByTagNameNS(namespaceURI, localName);
	}

	@Override
	public Element getElementById( String elementId )
	{
		return m_doc.getElementById(elementId);
	}

	@Override
	public String getInputEncoding()
	{
		return m_doc.getInputEncoding();
	}

	@Override
	public String getXmlEncoding()
	{
		return m_doc.getXmlEncoding();
	}

	@Override
	public boolean getXmlStandalone()
	{
		return m_doc.getXmlStandalone();
	}

	@Override
	public void setXmlStandalone( boolean xmlStandalone ) throws DOMException
	{
		m_doc.setXmlStandalone(xmlStandalone);

	}

	@Override
	public String getXmlVersion()
	{
		return m_doc.getXmlVersion();
	}

	@Override
	public void setXmlVersion( String xmlVersion ) throws DOMException
	{
		m_doc.setXmlVersion(xmlVersion);

	}

	@Override
	public boolean getStrictErrorChecking()
	{
		return m_doc.getStrictErrorChecking();
	}

	@Override
	public void setStrictErrorChecking( boolean strictErrorChecking )
	{
		m_doc.setStrictErrorChecking(strictErrorChecking);
	}

	@Override
	public String getDocumentURI()
	{
		return m_doc.getDocumentURI();
	}

	@Override
	public void setDocumentURI( String documentURI )
	{
		m_doc.setDocumentURI(documentURI);
	}

	@Override
	public Node adoptNode( Node source ) throws DOMException
	{
		return m_doc.adoptNode(source);
	}

	@Override
	public DOMConfiguration getDomConfig()
	{
		return m_doc.getDomConfig();
	}

	@Override
	public void normalizeDocument()
	{
		m_doc.normalizeDocument();
	}

	@Override
	public Node renameNode( Node n, String namespaceURI, String qualifiedName ) throws DOMException
	{
		return m_doc.renameNode(n, namespaceURI, qualifiedName);
	}

	@Override
	public String getNodeName()
	{
		return m_doc.getNodeName();
	}

	@Override
	public String getNodeValue() throws DOMException
	{
		return m_doc.getNodeValue();
	}

	@Override
	public void setNodeValue( String nodeValue ) throws DOMException
	{
		m_doc.setNodeValue(nodeValue);

	}

	@Override
	public short getNodeType()
	{
		// This is the node type of the wrapped document, which DOM defines as DOCUMENT_NODE.
		return m_doc.getNodeType();
	}

	@Override
	public Node getParentNode()
	{
		return m_doc.getParentNode();
	}

	@Override
	public NodeList getChildNodes()
	{
		return m_doc.getChildNodes();
	}

	@Override
	public Node getFirstChild()
	{
		return m_doc.getFirstChild();
	}

	@Override
	public Node getLastChild()
	{
		return m_doc.getLastChild();
	}

	@Override
	public Node getPreviousSibling()
	{
		return m_doc.getPreviousSibling();
	}

	@Override
	public Node getNextSibling()
	{
		return m_doc.getNextSibling();
	}

	@Override
	public NamedNodeMap getAttributes()
	{
		return m_doc.getAttributes();
	}

	@Override
	public org.w3c.dom.Document getOwnerDocument()
	{
		// DOM defines a document's owner document as null, so this returns null rather than the
		// wrapper.
		return m_doc.getOwnerDocument();
	}

	@Override
	public Node insertBefore( Node newChild, Node refChild ) throws DOMException
	{
		return m_doc.insertBefore(newChild, refChild);
	}

	@Override
	public Node replaceChild( Node newChild, Node oldChild ) throws DOMException
	{
		return m_doc.replaceChild(newChild, oldChild);
	}

	@Override
	public Node removeChild( Node oldChild ) throws DOMException
	{
		return m_doc.removeChild(oldChild);
	}

	@Override
	public Node appendChild( Node newChild ) throws DOMException
	{
		// This appends to the wrapped document itself rather than to one of its elements; DOM
		// allows a document only one element child, so a second element raises a DOMException.
		return m_doc.appendChild(newChild);
	}

	@Override
	public boolean hasChildNodes()
	{
		return m_doc.hasChildNodes();
	}

	@Override
	public Node cloneNode( boolean deep )
	{
		// The clone is a plain DOM document rather than a wrapper, so the value-element overloads
		// are not available on it unless it is wrapped again.
		return m_doc.cloneNode(deep);
	}

	@Override
	public void normalize()
	{
		m_doc.normalize();
	}

	@Override
	public boolean isSupported( String feature, String version )
	{
		return m_doc.isSupported(feature, version);
	}

	@Override
	public String getNamespaceURI()
	{
		return m_doc.getNamespaceURI();
	}

	@Override
	public String getPrefix()
	{
		return m_doc.getPrefix();
	}

	@Override
	public void setPrefix( String prefix ) throws DOMException
	{
		m_doc.setPrefix(prefix);
	}

	@Override
	public String getLocalName()
	{
		return m_doc.getLocalName();
	}

	@Override
	public boolean hasAttributes()
	{
		return m_doc.hasAttributes();
	}

	@Override
	public String getBaseURI()
	{
		return m_doc.getBaseURI();
	}

	@Override
	public short compareDocumentPosition( Node other ) throws DOMException
	{
		return m_doc.compareDocumentPosition(other);
	}

	@Override
	public String getTextContent() throws DOMException
	{
		return m_doc.getTextContent();
	}

	@Override
	public void setTextContent( String textContent ) throws DOMException
	{
		m_doc.setTextContent(textContent);

	}

	@Override
	public boolean isSameNode( Node other )
	{
		// The wrapper and the wrapped document are different objects, so any code that compares
		// nodes by identity sees this wrapper as a different node from the document it wraps.
		return m_doc.isSameNode(other);
	}

	@Override
	public String lookupPrefix( String namespaceURI )
	{
		return m_doc.lookupPrefix(namespaceURI);
	}

	@Override
	public boolean isDefaultNamespace( String namespaceURI )
	{
		return m_doc.isDefaultNamespace(namespaceURI);
	}

	@Override
	public String lookupNamespaceURI( String prefix )
	{
		return m_doc.lookupNamespaceURI(prefix);
	}

	@Override
	public boolean isEqualNode( Node arg )
	{
		return m_doc.isEqualNode(arg);
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.Node#getFeature(java.lang.String, java.lang.String)
	 */
	@Override
	public Object getFeature( String feature, String version )
	{
		return m_doc.getFeature(feature, version);
	}

	@Override
	public Object setUserData( String key, Object data, UserDataHandler handler )
	{
		return m_doc.setUserData(key, data, handler);
	}

	@Override
	public Object getUserData( String key )
	{
		return m_doc.getUserData(key);
	}

}
