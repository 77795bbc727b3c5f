package com.obvivio.data.design;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  The ExternalDesignState class provides a way for a data source extension  
 *  to externalize the design state of a design-time object of any kind 
 *  at any hierarchical level, such as its data source, data set, or query.  
 */

public class ExternalDesignState
{
    private String m_version;
    private String m_str;
    private String m_blob;
    
    /**
     * Constructor.
     */
    public ExternalDesignState()
    {
        // Leaves version and both contents null. Calling toXml on such an instance throws
        // IllegalStateException.
        clear();
    }
    
    /**
     * Constructor.
     * @param element An external design state XML element.
     */
    public ExternalDesignState( Element element )
    {
        fromXml(element);
    }
    
    /**
     * Populates this instance from the specified external design state
     * XML element.
     * @param element An external design state XML element.
     */
    public void fromXml( Element element )
    {
        // Reset first so that a missing element leaves its field null rather than a value from an
        // earlier call.
        clear();
        
        XPathEvaluator xpathEval = new XPathEvaluator(element);
        m_version = xpathEval.evalStringExpr("Version");
        m_str = xpathEval.evalStringElementValueExpr("StateInfo/StateInfoString");
        m_blob = xpathEval.evalStringElementValueExpr("StateInfo/StateInfoBlob");
    }
    
    /**
     * Returns the XML format of this external design state.
     * @param xmlDocument An XML Document.
     * @return a DocumentFragment containing an ExternalDesignState element
     * with its version and either its String or its BLOB content.
     * @throws IllegalStateException If this state has no content or no version.
     */
	public DocumentFragment toXml( org.w3c.dom.Document xmlDocument ) 
	{
	    // Requires a version and at least one of string or BLOB content. Otherwise it throws
	    // IllegalStateException before creating any node.
	    if ( !(containsString() || containsBlob()) || getVersion() == null )
	        throw new IllegalStateException();
			
	    DocumentFragment docFragment = xmlDocument.createDocumentFragment();
	    Node elem = xmlDocument.createElement("ExternalDesignState");
	    docFragment.appendChild(elem);
	    
	    // inner element
	    Node child = xmlDocument.createElement("Version");
	    child.appendChild(xmlDocument.createTextNode(getVersion()));
	    elem.appendChild(child);
	    
	    // inner element
	    child = xmlDocument.createElement("StateInfo");
	    elem.appendChild(child);
	    
	    // inner element
        Node valueNode;
	    // When both contents are present, only the string is written and the BLOB is left out of
	    // the output.
	    if ( containsString() )
	    {
	        valueNode = xmlDocument.createElement("StateInfoString");
	        valueNode.appendChild(xmlDocument.createTextNode(getString()));
	    }
	    else
	    {
	        valueNode = xmlDocument.createElement("StateInfoBlob");
	        // The BLOB is held as a String and written unchanged as element text.
	        valueNode.appendChild(xmlDocument.createTextNode(getBlob()));
	    }
	    child.appendChild(valueNode);
	    
	    return docFragment;
	}
	
    /**
     * Gets the XML format version number of this external design state.
     */
	public String getVersion()
	{
		return m_version;
	}
	
    /**
     * Determines whether this ExternalDesignState has String content.
     * @return true if it contains String content, or false otherwise
     */
    public boolean containsString()
    {
        return m_str != null;
    }
    
    /**
     * Determines whether this ExternalDesignState has BLOB content.
     * @return true if it contains BLOB content, or false otherwise
     */
    public boolean containsBlob()
    {
        return m_blob != null;
    }
   
    /**
     * Retrieves the String content.
     */
    public String getString()
    {
        return m_str;
    }
    
    /**
     * Retrieves the BLOB content.
     */
    public String getBlob()
    {
        return m_blob;
    }
    
    /**
     * Clears this object's data. 
     */
    private void clear()
    {
        m_version = null;
        m_str = null;
        m_blob = null;
    }
}
