/*
 * Evaluates XPath expressions against a settable context node with one reusable XPath object,
 * returning node lists, elements, strings, numbers, booleans and small collections. Most methods
 * catch XPathExpressionException, log it and return null, 0 or a default instead of throwing. The
 * collection readers (string arrays, properties, name-value pairs) save the context node, move it
 * to each matched child in turn to read relative paths such as "Name" and "Value", then restore
 * it, so callers see the context unchanged afterwards.
 */
package com.obvivio.data.design;

import com.obvivio.util.Debug;
import com.obvivio.util.NameValuePair;
import com.obvivio.util.OrderedProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An XPathEvaluator has an XPath object and a context node. For a
  * given set of related XPath expressions, it creates the XPath object
  * once and reuses it for each expression.
  */

public class XPathEvaluator {

    private XPath m_xpath;
    private Node m_contextNode;

    public XPathEvaluator()
    {
        m_xpath = XPathFactory.newInstance().newXPath();
    }

    public XPathEvaluator( Node contextNode )
    {
        this();
        setContextNode( contextNode );
    }

    public void setContextNode( Node n )
    {
        m_contextNode = n;
    }

    public Node getContextNode()
    {
        return m_contextNode;
    }

    /**
     * Relative expressions resolve against m_contextNode, so setContextNode must be called first
     * unless the constructor was given one.
     */
    public NodeList evalNodeList( String expr )
    {
        try {
            return ( NodeList )m_xpath.evaluate(
                expr,
                m_contextNode,
                XPathConstants.NODESET );
        } catch( XPathExpressionException e ) {
            Debug.logException( e );
            return null;
        }
    }

    /**
     * Non-element nodes such as text or attributes are dropped; on an invalid expression the
     * iterator is empty rather than null.
     */
    public Iterator<Element> evalNodeIterator( String expr )
    {
        List<Element> elemList = new ArrayList<Element>();
        NodeList nl = evalNodeList( expr );
        if( nl != null ) {
            for( int i = 0, n = nl.getLength(); i < n; ++i ) {
                if( nl.item( i ) instanceof Element ) {
                    elemList.add(( Element )nl.item( i ));
                }
            }
        }
        return elemList.iterator();
    }

    public String evalStringExpr( String expr )
    {
        try {
            return ( String )m_xpath.evaluate(
                expr,
                m_contextNode,
                XPathConstants.STRING );
        } catch( XPathExpressionException e ) {
            Debug.logException( e );
            return null;
        }
    }

    public String evalStringElementValueExpr( String expr )
    {
        // Evaluates twice: the NODE result tells a missing node (null) apart from a present but
        // empty one (empty string), which a single STRING evaluation cannot do.
        try {
            Node node = (Node)m_xpath.evaluate(
                expr,
                m_contextNode,
                XPathConstants.NODE );
            return (node != null)
                ? (String)m_xpath.evaluate(
                    expr,
                    m_contextNode,
                    XPathConstants.STRING )
                : null;
        } catch( XPathExpressionException e ) {
            Debug.logException( e );
            return null;
        }
    }

    public boolean evalBooleanExpr( String expr, boolean def )
    {
        try {
            // Only "true" in any letter case gives true; a missing node yields an empty string and
            // so false, and def is returned when the expression cannot be evaluated.
            String s = (String)m_xpath.evaluate(
                expr,
                m_contextNode,
                XPathConstants.STRING );
            return ( s != null )
                ? s.equalsIgnoreCase( "true" )
                : def;
        } catch( XPathExpressionException e ) {
            return def;
        }
    }

    public boolean evalBooleanExpr( String expr )
    {
        return evalBooleanExpr( expr, false );
    }

    public String[] evalStringArray( String expr )
    {
        Node saveContext = getContextNode();

        List<String> list = new LinkedList<String>();

        // Reads the String children of the matched element, e.g. expr "Tags" reads each
        // Tags/String node's text in document order.
        NodeList nl = evalNodeList( expr + "/String" );
        if( nl != null ) {
            for( int i = 0, n = nl.getLength(); i < n; ++i ) {
                setContextNode( nl.item( i ));
                list.add( evalStringExpr( "." ));
            }
        }

        setContextNode( saveContext );

        // No matches gives null, not an empty array.
        return list.isEmpty()
            ? null
            : list.toArray( new String[ list.size() ] );
    }

    public double evalNumberExpr( String expr )
    {
        try {
            // The NUMBER result is a Double that is unboxed; a missing node gives NaN under XPath
            // number rules, while an invalid expression gives 0.
            return (Double)m_xpath.evaluate(
                expr,
                m_contextNode,
                XPathConstants.NUMBER );
        } catch( XPathExpressionException e ) {
            Debug.logException( e );
            return 0;
        }
    }

    public Node evalSingleNodeExpr( String expr )
    {
        try {
            return (Node)m_xpath.evaluate(
                expr,
                m_contextNode,
                XPathConstants.NODE );
        } catch( XPathExpressionException e ) {
            Debug.logException( e );
            return null;
        }
    }

    public Element evalElementExpr( String expr )
    {
        Node n = evalSingleNodeExpr( expr );
        // Returns null when the match is an attribute or text node rather than an element.
        return ( n == null || n.getNodeType() != Node.ELEMENT_NODE )
            ? null
            : ( Element )n;
    }

    public Properties evalProperties( String expr )
    {
        Node saveContext = getContextNode();

        Properties props = new OrderedProperties();

        // Each Property child supplies a key from its Name child and a value from its Value child,
        // both read as strings relative to that Property.
        NodeList nl = evalNodeList( expr + "/Property" );
        if( nl != null ) {
            for( int i = 0, n = nl.getLength(); i < n; ++i ) {
                setContextNode( nl.item( i ));
                String name = evalStringExpr( "Name" );
                String value = evalStringExpr( "Value" );
                props.put( name, value );
            }
        }

        setContextNode( saveContext );

        return props;
    }

    /**
     * Unlike evalProperties, this keeps every pair in document order including repeated names, and
     * returns an empty list rather than null when nothing matches.
     */
    public List<NameValuePair> evalNameValuePairs( String expr )
    {
        Node saveContext = getContextNode();

        ArrayList<NameValuePair> nvpList = new ArrayList<NameValuePair>();

        NodeList nl = evalNodeList( expr + "/NameValuePair" );
        if( nl != null ) {
            for( int i = 0, n = nl.getLength(); i < n; ++i ) {
                setContextNode( nl.item( i ));
                String name = evalStringExpr( "Name" );
                String value = evalStringExpr( "Value" );
                nvpList.add( new NameValuePair( name, value ));
            }
        }

        setContextNode( saveContext );

        return nvpList;
    }
}
