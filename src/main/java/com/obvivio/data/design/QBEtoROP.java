/*
 * Turns a QBE filter string into ROP XML elements, first parsing it with QBETranslator into an
 * ASTStart tree and then walking that tree. The constructor fixes the target DOM document, the
 * root element name and the QBE data type, and that data type drives both the parser and the
 * formatting of every leaf value. createROPNode maps each parse-tree node class to an inner
 * ROPNode whose toXml either adds an element and recurses, adds a text node, or emits nothing. The
 * public entry points differ only in where the result lands: a new or given document, a detached
 * fragment, or an existing element.
 */
package com.obvivio.data.design;

import com.f1j.ss.report.qbe2sql.ASTAnd;
import com.f1j.ss.report.qbe2sql.ASTEQ;
import com.f1j.ss.report.qbe2sql.ASTEQCondition;
import com.f1j.ss.report.qbe2sql.ASTExpressionString;
import com.f1j.ss.report.qbe2sql.ASTGECondition;
import com.f1j.ss.report.qbe2sql.ASTGTCondition;
import com.f1j.ss.report.qbe2sql.ASTLECondition;
import com.f1j.ss.report.qbe2sql.ASTLTCondition;
import com.f1j.ss.report.qbe2sql.ASTLiteralString;
import com.f1j.ss.report.qbe2sql.ASTNOT;
import com.f1j.ss.report.qbe2sql.ASTNOTCondition;
import com.f1j.ss.report.qbe2sql.ASTNOTEQCondition;
import com.f1j.ss.report.qbe2sql.ASTNULL;
import com.f1j.ss.report.qbe2sql.ASTNULLCondition;
import com.f1j.ss.report.qbe2sql.ASTOr;
import com.f1j.ss.report.qbe2sql.ASTRANGECondition;
import com.f1j.ss.report.qbe2sql.ASTStart;
import com.f1j.ss.report.qbe2sql.ASTValue;
import com.f1j.ss.report.qbe2sql.Node;
import com.f1j.ss.report.qbe2sql.ParseException;
import com.f1j.ss.report.qbe2sql.QBETranslator;
import com.f1j.ss.report.qbe2sql.TokenMgrError;
import com.obvivio.util.Debug;
import com.f1j.xml.Helper;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class QBEtoROP {

    /*
     * Top level visitor, converts an ASTStart node to an ROP Document or
     * DocumentFragment.
     */

    public QBEtoROP( String rootElementName,
                     org.w3c.dom.Document docObj,
                     String dataType )
    {
        m_rootElementName = rootElementName;
        m_doc = new Document( docObj );
        // An unknown type name throws IllegalArgumentException here, so a bad dataType fails
        // before any parsing.
        m_dataTypeQBE = ETypeQBE.getQBEDataTypeFromROPTypeName( dataType );

    }

    final Document m_doc; // Wraps the DOM document passed to the constructor.
    final String m_rootElementName;
    final ETypeQBE m_dataTypeQBE; // Datatype of the QBE filter

    /**
     * One instance per ROP type name, registered once in a static map; the base formatValue passes
     * values through unchanged, and only the Date entry overrides it.
     */
    static class ETypeQBE {

        private final int m_qbeType; // The value in the parse tree.
        private final String m_ropTypeName; // The ROP type (e.g. "Date").

        // We make use of fact that intermediate translation from QBE values to
        // the ROP values is a no-op except of course for dates.

        private static final HashMap s_types = new HashMap();

        private ETypeQBE( String ropTypeName, int qbeType )
        {
            m_qbeType = qbeType;
            m_ropTypeName = ropTypeName;
        }

        static void addType( ETypeQBE t )
        {
            // Keyed by ROP name, so a second type with the same name would replace the first.
            s_types.put( t.getROPTypeName(), t );
        }

        // The numbers are the QBE translator's data type codes.
        static {
            addType( new ETypeQBE( "String", 0 ));
            addType( new ETypeQBE( "Integer", 3 ));
            addType( new ETypeQBE( "Double", 2 ));
            // The Date entry is an anonymous subclass, so lookups by "Date" get this formatValue,
            // not the pass-through one.
            addType( new ETypeQBE( "Date", 1 ) {
                private SimpleDateFormat m_qbeDateFormat;
                private SimpleDateFormat m_ropDateFormat;

                // QBE value e.g. "TIMESTAMP '2001-02-01 00:00:00'"

                private SimpleDateFormat getQBEFormat()
                {
                    if( m_qbeDateFormat == null ){
                        // Quoted literals make the pattern match the text TIMESTAMP plus a space
                        // and a quote, then the date, then a closing quote, so only the full
                        // TIMESTAMP form parses.
                        m_qbeDateFormat =
                            new SimpleDateFormat(
                                "'TIMESTAMP '''yyyy-MM-dd HH:mm:ss''",
                                Locale.US );
                    }
                    return m_qbeDateFormat;
                }

                // ROP value e.g. "2001-02-01T00:00:00"

                private SimpleDateFormat getROPFormat()
                {
                    if( m_ropDateFormat == null ){
                        m_ropDateFormat =
                            new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.US );
                    }
                    return m_ropDateFormat;
                }

                // Example: "TIMESTAMP '2001-02-01 00:00:00'" parses with the QBE pattern and is
                // reformatted as "2001-02-01T00:00:00".
                public String formatValue( final String value )
                {
                    Date date;
                    try {
                        date = getQBEFormat().parse( value );
                    } catch( Exception e ) {
                        // A value that does not parse is reported as an error.
                        throw new IllegalArgumentException( "'" + value + "'" +
                                                            " is not a valid date value" );
                    }
                    return getROPFormat().format( date );
                }
            } );
            addType( new ETypeQBE( "Currency", 4 ));
            addType( new ETypeQBE( "Boolean", 5 ));
        }

        public String getROPTypeName()
        {
            return m_ropTypeName;
        }

        public int getQBEDataType()
        {
            return m_qbeType;
        }

        /* Converts QBE values to the ROP format. */

        public String formatValue( String value )
        {
            return value;
        }

        static private ETypeQBE getQBEDataTypeFromROPTypeName( String ropTypeName )
        {
            // Lookup is an exact, case-sensitive match on the ROP name, e.g. "Date" but not
            // "date".
            ETypeQBE ret = ( ETypeQBE ) s_types.get( ropTypeName );
            if( ret == null ) {
                throw new IllegalArgumentException( "'" + ropTypeName + "'" +
                                                    " is not a valid ROP type name" );
            }
            return ret;
        }
    }

    // Implements the Visitor design pattern but is only interested in one
    // type of node (ROP tag).

    class ROPNode {

        /**
         * Left null by the tag-only constructors and set later by setNode, so getNumChildren,
         * getChild and getString need setNode to have run first.
         */
        Node m_astNode;
        final String m_tagLabel;

        ROPNode( String tagLabel )
        {
            this( null, tagLabel );
        }

        ROPNode( Node node, String tagLabel )
        {
            m_astNode = node;
            m_tagLabel = tagLabel;
        }

        void setNode( Node node )
        {
            m_astNode = node;
        }

        /**
         * The base class emits nothing, so nodes mapped to a plain ROPNode (ASTEQ) add nothing to
         * the output and their children are not visited.
         */
        protected void toXml( Element curElement )
        {
        }

        /**
         * Delegates to the outer factory so subclasses can build child nodes without reaching the
         * enclosing instance themselves.
         */
        ROPNode createROPNode( Node node )
        {
            return QBEtoROP.this.createROPNode( node );
        }

        void visitChildren( Element curElement )
        {

            // Children are converted in parse-tree order, and each is appended under curElement in
            // that same order.
            int n = getNumChildren();

            for( int i = 0; i < n; i++ ) {
                Node c = getChild( i );
                createROPNode( c ).toXml( curElement );
            }
        }

        protected int getNumChildren()
        {
            return m_astNode.jjtGetNumChildren();
        }

        protected Node getChild( int i )
        {
            return m_astNode.jjtGetChild( i );
        }

        Text createTextNode()
        {
            Text text = m_doc.createTextNode( getString() );
            return text;
        }

        public String getString()
        {
            // Text comes from the AST node's toString, trimmed before the quote test so
            // surrounding whitespace does not hide the quotes.
            String ret = m_astNode.toString().trim();
            int last = ret.length() - 1;
            // Strip single quotes
            if( last > 0 &&
                ret.charAt( 0 ) == '\''  &&
                ret.charAt( last ) == '\'' ) {
                ret = ret.substring( 1, last ).trim();
            }
            // Formatting runs after quote stripping, so a Date value is parsed without outer
            // quotes; a TIMESTAMP value starts with T and is never stripped.
            ret = m_dataTypeQBE.formatValue( ret );
            return ret;
        }

        String getTagLabel()
        {
            return m_tagLabel;
        }
    }

    class ROPStartNode extends ROPNode {

        ROPStartNode()
        {
            this( null );
        }

        ROPStartNode( Node node )
        {
            super( node, "" );
        }

        /**
         * The start node adds no element of its own; its children go straight into the element it
         * is given.
         */
        protected void toXml( Element curElement )
        {
            visitChildren( curElement );
        }
    }

    class ROPValueNode extends ROPNode {

        ROPValueNode()
        {
            this( null );
        }

        ROPValueNode( Node node )
        {
            super( node, "" );
        }

        protected void toXml( Element curElement )
        {
            // Leaf values become text content of the enclosing element, e.g. the text inside an EQ
            // element.
            curElement.appendChild( createTextNode() );
        }
    }

    class ROPElementNode extends ROPNode {

        ROPElementNode( String tagLabel )
        {
            this( null, tagLabel );
        }

        ROPElementNode( Node node, String tagLabel )
        {
            super( node, tagLabel );
        }

        /**
         * Adds the element before recursing, so children nest inside it: an AND node over an EQ
         * condition holding a value yields AND containing EQ containing the text.
         */
        protected void toXml( Element curElement )
        {
            Element newElement =
                QBEtoROP.this.m_doc.createElement( getTagLabel() );
            curElement.appendChild( newElement );
            visitChildren( newElement );
        }
    }

    class ROPRangeNode extends ROPElementNode {

        ROPRangeNode( String tagLabel )
        {
            super( tagLabel );
        }

        ROPRangeNode( Node node, String tagLabel )
        {
            super( node, tagLabel );
        }

        protected void toXml( Element curElement )
        {
            Element newElement = m_doc.createElement( getTagLabel() );
            curElement.appendChild( newElement );

            // A range is emitted as From and To only when it has exactly two children; any other
            // count leaves an empty Range element.
            if( getNumChildren() == 2 ) {
                append( "From", newElement, getChild( 0 ));
                append( "To", newElement, getChild( 1 ));
            }
        }

        private void append(
            String label,
            Element parentElement,
            Node child )
        {
            ROPNode childRopNode = createROPNode( child );
            Element grandChild = m_doc.createElement( label );
            // The child writes into the From or To element before that element is attached to the
            // Range element.
            childRopNode.toXml( grandChild );
            parentElement.appendChild( grandChild );
        }
    }

    // Factory method.

    ROPNode createROPNode( Node node )
    {
        // Nodes are built without their AST node and bound by setNode below, so the tag labels
        // here are the only per-class data.
        ROPNode rn = null;
        Class cls = node.getClass();
        if( cls == ASTAnd.class ) {
            rn = new ROPElementNode( "AND" );
        } else if( cls == ASTEQ.class ) {
            // Plain ROPNode on purpose of the mapping: the operator node itself produces no XML,
            // while ASTEQCondition is what yields the EQ element.
            rn = new ROPNode( "EQ" );
        } else if( cls == ASTEQCondition.class ) {
            rn = new ROPElementNode( "EQ" );
        } else if( cls == ASTExpressionString.class ) {
            rn = new ROPValueNode();
        } else if( cls == ASTGECondition.class ) {
            rn = new ROPElementNode( "GE" );
        } else if( cls == ASTGTCondition.class ) {
            rn = new ROPElementNode( "GT" );
        } else if( cls == ASTLECondition.class ) {
            rn = new ROPElementNode( "LE" );
        } else if( cls == ASTLiteralString.class ) {
            rn = new ROPValueNode();
        } else if( cls == ASTLTCondition.class ) {
            rn = new ROPElementNode( "LT" );
        } else if( cls == ASTNOT.class ) {
            rn = new ROPValueNode();
        } else if( cls == ASTNOTCondition.class ) {
            rn = new ROPElementNode( "NOT" );
        } else if( cls == ASTNOTEQCondition.class ) {
            rn = new ROPElementNode( "NE" );
        } else if( cls == ASTNULL.class ) {
            rn = new ROPValueNode();
        } else if( cls == ASTNULLCondition.class ) {
            rn = new ROPElementNode( "IS" );
        } else if( cls == ASTOr.class ) {
            rn = new ROPElementNode( "OR" );
        } else if( cls == ASTRANGECondition.class ) {
            // Range gets its own subclass because its two children need From and To wrappers.
            rn = new ROPRangeNode( "Range" );
        } else if( cls == ASTStart.class ) {
            rn = new ROPStartNode();
        } else if( cls == ASTValue.class ) {
            rn = new ROPValueNode();
        }
        rn.setNode( node );
        return rn;
    }

    public ASTStart parse( String qbeString )
        throws ParseException, TokenMgrError
    {
        StringReader sr = new StringReader( qbeString );
        QBETranslator parser = new QBETranslator( sr );
        // The parser is told the data type before Start so it reads literals according to the
        // filter's type code.
        parser.SetDataType( m_dataTypeQBE.getQBEDataType() );
        return parser.Start();
    }

    // public API

    public final static org.w3c.dom.Document toDocument(
        String rootElementName,
        String qbeString,
        String dataType )
        throws ParseException, TokenMgrError
    {
        org.w3c.dom.Document docObj = createDocument();
        toDocument( rootElementName, docObj, qbeString, dataType );
        return docObj;
    }

    public static void toDocument(
        String rootElementName,
        org.w3c.dom.Document docObj,
        String qbeString,
        String dataType )
        throws ParseException, TokenMgrError
    {
        QBEtoROP v = new QBEtoROP( rootElementName, docObj, dataType );
        v.toDocument( qbeString );
    }

    // public API

    public void toDocument( String qbeString )
        throws ParseException, TokenMgrError
    {
        QBEtoROP.this.toDocument( parse( qbeString ));
    }

    public static DocumentFragment toDocumentFragment(
        org.w3c.dom.Document docObj,
        String rootElementName,
        String qbeString,
        String dataType )
        throws ParseException, TokenMgrError
    {
        QBEtoROP v = new QBEtoROP( rootElementName, docObj, dataType );
        return v.toDocumentFragment( qbeString );
    }

    public DocumentFragment toDocumentFragment( String qbeString )
        throws ParseException, TokenMgrError
    {
        return QBEtoROP.this.toDocumentFragment( parse( qbeString ));
    }

    public static void toElement(
        org.w3c.dom.Document docObj,
        Element elem,
        String qbeString,
        String dataType )
        throws ParseException, TokenMgrError
    {
        // Root name is null because toElement writes directly under the given element and never
        // creates a root element.
        QBEtoROP v = new QBEtoROP( null, docObj, dataType );
        v.toElement( elem, qbeString );
    }

    public void toElement( Element elem, String qbeString )
        throws ParseException, TokenMgrError
    {
        QBEtoROP.this.toElement( elem, parse( qbeString ));
    }

    public static org.w3c.dom.Document createDocument()
    {
        org.w3c.dom.Document doc = null;
        try {
            // The factory comes from com.f1j.xml.Helper rather than
            // DocumentBuilderFactory.newInstance.
            DocumentBuilderFactory factory =
                Helper.getDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
            return doc;
        } catch( ParserConfigurationException e ) {
            // Should not happen.
            Debug.logException( e );
            // The exception is logged and null is returned instead of thrown.
            return null;
        }
    }

    private void toElement( Element elem, ASTStart aststart )
    {
        ROPNode astnode = createROPNode( aststart );
        astnode.toXml( elem );
    }

    private void toDocument( ASTStart aststart )
    {
        // The fragment's single root element is appended, becoming the document's top-level
        // element on an empty document.
        m_doc.appendChild( toDocumentFragment( aststart ));
    }

    private DocumentFragment toDocumentFragment( ASTStart aststart )
    {
        // The fragment holds exactly one element named m_rootElementName, with the converted
        // filter below it.
        DocumentFragment docFrag = m_doc.createDocumentFragment();
        Element elem = m_doc.createElement( m_rootElementName );
        ROPNode node = createROPNode( aststart );
        node.toXml( elem );
        docFrag.appendChild( elem );
        return docFrag;
    }
}
