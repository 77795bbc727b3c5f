package com.obvivio.data.oda3;

import com.obvivio.data.design.XPathEvaluator;
import com.obvivio.util.OrderedMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>Oda3XPathEvaluator</code> provides helper functions to evaluate XPath
 * expressions against the BIRT design.
 * 
 * @see com.obvivio.data.design.XPathEvaluator
 */
public class Oda3XPathEvaluator extends XPathEvaluator {

    /**
     * Constructs an <code>Oda3XPathEvaluator</code> object.
     * 
     * @param document
     *            an XML <code>Document</code> object;
     */
    public Oda3XPathEvaluator( Document document ) {
	super( document );
    }

    /**
     * Evaluates data set or data source properties.
     * 
     * @param pathExpr
     *            path to the data set or data source design element
     * @return properties on the design element
     */
    public Map<String, String> evalODA3Properties( String pathExpr ) {
	// The loop below moves the evaluator's context node, so the caller's context is saved here and
	// put back before returning.
	Node oldContext = getContextNode( );
	Map<String, String> properties = new OrderedMap<String, String>( );
	NodeList propList = evalNodeList( pathExpr + "/properties" ); //$NON-NLS-1$
	if ( propList != null ) {
	    int propListSize = propList.getLength( );
	    for ( int propIndex = 0; propIndex < propListSize; ++propIndex ) {
		// Each properties node becomes the context so the relative "nameValue/..." paths resolve
		// inside that one entry.
		setContextNode( propList.item( propIndex ) );
		String propName = evalStringElementValueExpr( "nameValue/name" ); //$NON-NLS-1$
		String propValue = evalStringElementValueExpr( "nameValue/value" ); //$NON-NLS-1$
		// Entries without a name are dropped, but a named entry with a null value is kept. A
		// repeated name overwrites the earlier value.
		if ( propName != null ) {
		    properties.put( propName, propValue );
		}
	    }
	}
	setContextNode( oldContext );
	return properties;
    }

    /**
     * Extracts parameter attributes from an XML element containing parameter
     * attributes
     * 
     * @param pathExpr
     *            path to an XML element containing parameter attributes
     * @return parameter attributes
     */
    public List<ParameterDef> evalParameterAttributes( String pathExpr ) {
	Node oldContext = getContextNode( );
	List<ParameterDef> params = new ArrayList<ParameterDef>( );
	// for storing parameters
	NodeList allParameters = evalNodeList( pathExpr + "/parameterDefinitions" ); //$NON-NLS-1$
	if ( allParameters != null ) {
	    int numParams = allParameters.getLength( );
	    for ( int i = 0; i < numParams; i++ ) {
		// get parameter
		setContextNode( allParameters.item( i ) );
		// get parameter's basic attributes
		String name = evalStringExpr( "attributes/name" ); //$NON-NLS-1$
		// A missing or empty display name falls back to the identifier's name.
		if ( name == null || name.length( ) == 0 ) { // fall back to the
								    // identifier
								    // name
		    name = evalStringExpr( "attributes/identifier/name" ); //$NON-NLS-1$
		}
		String defInOutMode = evalStringExpr( "inOutMode" ); //$NON-NLS-1$
		// evaluate basic attributes
		Map<String, String> basicAttributes = getPropertiesFromExpr( "attributes" ); //$NON-NLS-1$
		// get parameter's input attributes
		Map<String, String> inputAttributes = getPropertiesFromExpr( "inputAttributes/elementAttributes" ); //$NON-NLS-1$
		// add parameter attributes to a parameter
		ParameterDef parm = new ParameterDef( name, defInOutMode, basicAttributes, inputAttributes );
		params.add( parm );
	    }// end iteration through parameters
	}// end if design has parameters
	// restore old context
	setContextNode( oldContext );
	return params;
    }

    /**
     * Evaluates an expression that resolves to an XML element containing a set
     * of simple elements.
     * 
     * @param pathExpr
     *            the XPath expression of the containing element
     * @return if the element exists, a map of the simple elements and their
     *         values contained in the element; otherwise, an empty map
     */
    private Map<String, String> getPropertiesFromExpr( String pathExpr ) {
	Node node = evalSingleNodeExpr( pathExpr );
	return ( node != null )
			? getPropertiesFromNode( node )
			: new OrderedMap<String, String>( );
    }

    /**
     * Evaluates an XML element node and returns its child simple elements in a
     * map.
     * 
     * @param node
     *            an XML element node
     * @return a map of the simple elements and their values contained in the
     *         element
     */
    private Map<String, String> getPropertiesFromNode( Node node ) {
	Map<String, String> map = new OrderedMap<String, String>( );
	NodeList list = node.getChildNodes( );
	int length = list.getLength( );
	for ( int i = 0; i < length; i++ ) {
	    Node child = list.item( i );
	    // Only element children count. Text, comments and other node types between elements are
	    // skipped.
	    if ( child instanceof Element && child.getNodeName( ) != null ) {
		boolean isComplex = false;
		NodeList grandChildList = child.getChildNodes( );
		// The index restarts at 0 for every child element, so it counts only that child's own
		// sub-elements.
		int n = 0;
		for ( int j = 0; j < grandChildList.getLength( ); j++ ) {
		    Node grandChild = grandChildList.item( j );
		    if ( grandChild instanceof Element
			    && grandChild.getNodeName( ) != null ) {
			isComplex = true;
			String name = stripDesign( child.getNodeName( ) );
			String gName = stripDesign( grandChild.getNodeName( ) );
			// A complex child gives one entry per sub-element. For example, design:defaultValues
			// holding two design:values elements gives "defaultValues.values;0" and
			// "defaultValues.values;1". The child's own text is not stored.
			map.put( name + "." + gName + ";" + ( n++ ), grandChild.getTextContent( ).trim( ) ); //$NON-NLS-1$ //$NON-NLS-2$
		    }
		}
		// A simple element is stored under its unprefixed name with trimmed text. A repeated
		// simple name overwrites the earlier value.
		if ( !isComplex ) {
		    map.put(
			    stripDesign( child.getNodeName( ) ),
			    child.getTextContent( ).trim( ) );
		}
	    }
	}
	return map;
    }

    /**
     * Remove "design:" prefix from the passed string. Used to trim the BIRT
     * design prefix from element names or attribute values.
     * 
     * @param str
     *            a string
     * @return the passed string without the "design:" prefix
     */
    private String stripDesign( String str ) {

	final String DESIGN_PREFIX = "design:"; //$NON-NLS-1$

	// Only a leading "design:" is removed. Any other namespace prefix stays in the name.
	return str.startsWith( DESIGN_PREFIX ) ? str.substring( DESIGN_PREFIX.length( ) )
			: str;
    }

}
