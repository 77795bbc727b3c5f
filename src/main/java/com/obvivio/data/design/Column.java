package com.obvivio.data.design;

import com.obvivio.util.NativeDataType;
import com.f1j.util.StringHelpers;

import java.util.Hashtable;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 *  The Column class represents column meta-data information that is to enable
 *  and assist column data interpretation and presentation by data consumer
 *  applications. For example, a query may specify the data type for its
 *  result set column with a native data type code that denotes how the
 *  column data is streamed, and with additional hints that can be
 *  interpreted by a consuming client to properly render or format the data
 *  for presentation.
 */

public class Column
        extends OdaNamedObject
        implements Comparable
{
    private int m_position;
    private NativeDataType m_nativeType;
    private short m_displayLen;
    private String m_strDisplayFormat;
    private HorizontalAlignment m_horizAlign;
    private String m_strHeading;
    private String m_strHelpText;
    private String m_strLineage;
    private AxisType m_axisType;
    private boolean m_axisOnColumnLayout;
    private String m_textFormat;
    private String m_wrap;
    
    /**
     * Specifies the initial horizontal alignment (justification) 
     * setting for the column, and does not necessarily mandate the 
     * horizontal alignment setting to be used when this column is 
     * displayed in user interface.
     */
    public static final class HorizontalAlignment
    { 
        /**
         * Declared ahead of the constants because static initializers run in text order, so the
         * constructors below find this map already built. If it were moved below them, the first
         * put would hit a null map and class initialization would fail.
         */
        private static final Hashtable m_name2enumobj = new Hashtable();
        
        /**
         * A HorizontalAlignment object that has a value of "Automatic".
         */
        public static final HorizontalAlignment AUTOMATIC = new HorizontalAlignment("Automatic"); 
        /**
         * A HorizontalAlignment object that has a value of "Left".
         */
        public static final HorizontalAlignment LEFT = new HorizontalAlignment("Left");
        /**
         * A HorizontalAlignment object that has a value of "Center".
         */
        public static final HorizontalAlignment CENTER = new HorizontalAlignment("Center");
        /**
         * A HorizontalAlignment object that has a value of "Right".
         */
        public static final HorizontalAlignment RIGHT = new HorizontalAlignment("Right");
        
        private final String m_value;

        /**
         * The constructor is private, so the four constants are the only instances. That is what
         * lets Column.equals compare alignments with ==.
         */
        private HorizontalAlignment( String v )
        {
            m_value = v;
            // Keys are stored in lower case so lookups ignore case: "RIGHT", "right" and "Right"
            // all return RIGHT.
            m_name2enumobj.put(m_value.toLowerCase(), this);
        }
        
        /**
         * Gets the String value of this HorizontalAlignment object.
         */
        public String getValue()
        {
            return m_value;
        }
        
        /**
         * Gets the specified HorizontalAlignment object using its String value.
         * @param name The String value of the HorizontalAlignment object.
         * @return The requested HorizontalAlignment object.
         */
        public static HorizontalAlignment get( String name )
        {
            // Returns null for any name that is not one of the four values. A null name throws
            // NullPointerException, because it is lowercased before the lookup.
            return ((HorizontalAlignment)m_name2enumobj.get(name.toLowerCase()));
        }
    }
    
    /**
     * Specifies the initial classification of the column
     * and does not necessarily mandate how this column is 
     * classified in other places. 
     */
    public static final class AxisType
    {
        /**
         * Same ordering rule as in HorizontalAlignment: this map must be initialized before the
         * constants that register themselves in it.
         */
        private static final Hashtable m_name2enumobj = new Hashtable();
        
        /**
         * An AxisType object that has a value of "DimensionMember".
         */
        public static final AxisType DIMENSION_MEMBER = new AxisType("DimensionMember");
        
        /**
         * An AxisType object that has a value of "DimensionAttribute".
         */
        public static final AxisType DIMENSION_ATTRIBUTE = new AxisType("DimensionAttribute");
        
        /**
         * An AxisType object that has a value of "Measure".
         */
        public static final AxisType MEASURE = new AxisType("Measure");
        
        private final String m_value;

        /**
         * The constructor is private, so the three constants are the only instances and
         * Column.equals can compare them by identity.
         */
        private AxisType( String v )
        {
            m_value = v;
            m_name2enumobj.put(m_value.toLowerCase(), this);
        }

        /**
         * Gets the String value of this AxisType object.
         */
        public String getValue()
        {
            return m_value;
        }
        
        /**
         * Gets the specified AxisType object.
         * @param name The String value of the AxisType.
         * @return The requested AxisType object.
         */
        public static AxisType get( String name )
        {
            // The lookup ignores case. An unknown name gives null, and a null name throws
            // NullPointerException.
            return ((AxisType)m_name2enumobj.get(name.toLowerCase()));
        }
    }
  
    /**
     * Constructor.
     *  Constructs a Column object containing the column definition hint
     *  information in the specified Column XML element.
     *  @param element A Column design XML element.
     *  @param dataTypeNamespace The namespace of data type codes and names
     *                           to which the column belongs.
     */
    public Column( Element element, String dataTypeNamespace )
    {
        fromXml(element, dataTypeNamespace);
    }
    
    /*
     * Populates this object from the specified Column XML element.
     */
    public void fromXml( Element element, String dataTypeNamespace )
    {
        // Resetting first means an element that lacks an optional child leaves that field at its
        // default (null, -1 or true). It does not keep a value from an earlier fromXml call on the
        // same object.
        clear();
        super.fromXml(element);
        
        XPathEvaluator xpathEval = new XPathEvaluator(element);
        m_position = (int)xpathEval.evalNumberExpr("Position"); 
        
        // inner element
        int dataTypeCode = (int)xpathEval.evalNumberExpr("NativeTypeCode");
        String dataTypeName = xpathEval.evalStringExpr("NativeTypeName");
        // The namespace is not read from the element, and toXml does not write it. The same
        // namespace must be passed again when reading back what toXml produced.
        m_nativeType = new NativeDataType(dataTypeNamespace, dataTypeCode, dataTypeName);
        
        // The number is narrowed to short, so only lengths within the short range keep their
        // value.
        m_displayLen = (short)xpathEval.evalNumberExpr("DisplayLength");
        
        m_textFormat = xpathEval.evalStringElementValueExpr("TextFormat");
        m_wrap = xpathEval.evalStringElementValueExpr("Wrap");
        m_strDisplayFormat = xpathEval.evalStringElementValueExpr("DisplayFormat");
        
        // inner element
        m_horizAlign = HorizontalAlignment.get(xpathEval.evalStringExpr("HorizontalAlignment"));
        
        m_strHeading = xpathEval.evalStringElementValueExpr("Heading");
        m_strHelpText = xpathEval.evalStringElementValueExpr("HelpText");
        m_strLineage = xpathEval.evalStringElementValueExpr("Lineage");
        
        // inner element
        m_axisType = AxisType.get(xpathEval.evalStringExpr("Axis/AxisType")); 
        // true is passed here because toXml writes OnColumnLayout only when it is false, so a
        // missing element has to stand for true.
        m_axisOnColumnLayout = xpathEval.evalBooleanExpr("Axis/OnColumnLayout", true); 
    }
    
    /**
     * Constructs a Column XML element containing the column attributes
     * and properties in this object, but does not include the native data 
     * type namespace.
     * @param xmlDocument A Document.
     */
	public DocumentFragment toXml( org.w3c.dom.Document xmlDocument ) 
	{
	    Document doc = new Document(xmlDocument);
        DocumentFragment docFragment = doc.createDocumentFragment();
        Element elem = doc.createElement("ResultColumn"); 
        docFragment.appendChild(elem);
        elem.appendChild( super.toXml(doc) );
        // Position, the native type code and name, and the display length are always written.
        // m_nativeType must be non-null here, which holds once fromXml has completed.
        elem.appendChild( doc.createElement("Position", getPosition()) ); 
        
        // inner element
        elem.appendChild( doc.createElement("NativeTypeCode", m_nativeType.getCode()) ); 
        elem.appendChild( doc.createElement("NativeTypeName", m_nativeType.getDisplayName()) );
        
        elem.appendChild( doc.createElement("DisplayLength", getDisplayLength()) );

        // Optional properties are written only when set, so a null field produces no element
        // rather than an empty one.
        if (m_strDisplayFormat != null)
            elem.appendChild( doc.createElement("DisplayFormat", m_strDisplayFormat) );
        
        if (m_horizAlign != null)
            elem.appendChild( doc.createElement("HorizontalAlignment", m_horizAlign.getValue()) ); 
        
        if (m_strHeading != null)
            elem.appendChild( doc.createElement("Heading", m_strHeading) );
        
        if (m_strHelpText != null)
            elem.appendChild( doc.createElement("HelpText", m_strHelpText) ); 

        if (m_strLineage != null)
            elem.appendChild( doc.createElement("Lineage", m_strLineage) ); 
        
        if (m_textFormat != null)
            elem.appendChild( doc.createElement("TextFormat", m_textFormat) );
        
        if (m_wrap != null)
            elem.appendChild( doc.createElement("Wrap", m_wrap) );
        
        // The Axis wrapper is written only when an axis type is set. Without an axis type the
        // layout flag is not stored either.
        if (m_axisType != null)
        {
            // inner element
            Element axis = doc.createElement("Axis"); 
            elem.appendChild( axis );
            axis.appendChild( doc.createElement("AxisType", getAxisType().getValue()) ); 
            // Only the non-default false is written. Whether or not the element is present,
            // fromXml falls back to true.
            if (! isAxisOnColumnLayout())
                axis.appendChild( doc.createElement("OnColumnLayout", isAxisOnColumnLayout()) ); 
        }        
        return docFragment;
	}
    
	/**
	 * Gets the column position in the result set.
	 */
    public int getPosition()
    {
        return m_position;
    }
    
    /**
     * Gets the native data type of the column.
     * @return The native data type.
     */
    public NativeDataType getNativeDataType()
    {
        return m_nativeType;
    }
        
    /**
     * Gets the suggested display length in number of characters.
     */
    public short getDisplayLength()
    {  
        return m_displayLen;
    }
    
    /**
     * Get suggested column format when displaying column as text.
     */
    public String getTextFormat()
    {
        return m_textFormat;
    }

    /**
     * Get wrap setting.
     */
    public String getWrap()
    {
        return m_wrap;
    }
    
    /**
     * Gets the suggested data display format.
     */
    public String getDisplayFormat()
    {
        return m_strDisplayFormat;
    }
    
    /**
     * Gets the suggested horizontal alignment setting.
     */
    public HorizontalAlignment getHorizontalAlignment()
    {
        return m_horizAlign;
    }
    
    /**
     * Gets the suggested default heading string to use. 
     */
    public String getHeading()
    {
        return m_strHeading;
    }
    
    /**
     * Gets the suggested descriptive guideline and definition 
     * of the column.
     */
    public String getHelpText()
    {
        return m_strHelpText;
    }
    
    /**
     * Gets the description of the lineage (origin/source/history/derivation).
     */
    public String getLineage()
    {
        return m_strLineage;
    }
    
    /**
     * Gets the suggested axis type.
     */
    public AxisType getAxisType()
    {
        return m_axisType;
    }
    
    /**
     * Checks if the column is to be laid out along the columns of a table.
     */
    public boolean isAxisOnColumnLayout()
    { 
        return m_axisOnColumnLayout;
    }
    
    /**
     * Compares this Column design with the specified object for equality.
     */
    public boolean equals( Object other )
    {
        if ( this == other )
            return true;
        
        if ( ! super.equals(other) )
            return false;
        
        if ( ! ( other instanceof Column ) )
            return false;
        
        Column that = (Column)other;
        // Alignment and axis type are compared with == because each value has a single shared
        // instance. The optional strings are compared through StringHelpers.equals.
        return ( m_position == that.m_position && 
                 m_nativeType.equals(that.m_nativeType) && 
                 m_displayLen == that.m_displayLen && 
                 StringHelpers.equals(m_textFormat, that.m_textFormat) && 
                 StringHelpers.equals(m_wrap, that.m_wrap) && 
                 StringHelpers.equals(m_strDisplayFormat, that.m_strDisplayFormat) && 
                 StringHelpers.equals(m_strHeading, that.m_strHeading) && 
                 StringHelpers.equals(m_strHelpText, that.m_strHelpText) && 
                 StringHelpers.equals(m_strLineage, that.m_strLineage) && 
                 m_horizAlign == that.m_horizAlign &&
                 m_axisType == that.m_axisType &&
                 m_axisOnColumnLayout == that.m_axisOnColumnLayout );
    }
    
    /**
     * Creates a copy of this Column object instance.
     */
    public Object clone()
    {
        // Only the native type is copied deeply. The strings and the alignment and axis constants
        // are immutable, so copies can share them.
        Column copy = (Column) super.clone();
        copy.m_nativeType = (NativeDataType) m_nativeType.clone();
        return copy;
    }

    /**
     * Compares this object with the specified object for order.
     * The ordering is based on the column position. 
     */
    public int compareTo( Object arg0 )
    {
        final Column other = (Column) arg0;
        // Orders by position ascending: a column at position 2 sorts before one at 5 (2 - 5 = -3).
        // arg0 must be a Column, or the cast throws ClassCastException.
        return this.getPosition() - other.getPosition();
    }
    
    private void clear()
    {
        // -1 marks position and display length as not yet read, since fromXml resets before
        // reading.
        m_position = -1;
        m_nativeType = null;
        m_displayLen = -1;
        m_strDisplayFormat = null;
        m_textFormat = null;
        m_wrap = null;
        m_horizAlign = null;
        m_strHeading = null;
        m_strHelpText = null;
        m_strLineage = null;
        m_axisType = null;
        // true matches the default that fromXml passes and the case that toXml leaves unwritten.
        m_axisOnColumnLayout = true;
    }
}
