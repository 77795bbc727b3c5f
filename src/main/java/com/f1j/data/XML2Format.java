package com.f1j.data;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ss.BifHelpers;
import com.f1j.ss.BookImpl;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.F1NumberFormatException;
import com.f1j.util.FormatImpl;
import com.f1j.util.Group;
import com.f1j.util.ObjConst;
import com.f1j.util.StringArray;
import com.f1j.util.ValueFormat;
import com.f1j.util.X11Colors;
import com.f1j.xml.Helper;

import java.util.HashMap;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XML2Format
{
    private CellFormat   m_tmpCF = null;
    // format values and lexical map
    // Attributes for loading...
    public final StringAttribute   m_string   = new StringAttribute();
    public final IntegerAttribute  m_integer  = new IntegerAttribute();
    public final ShortAttribute    m_short    = new ShortAttribute();
    public final DoubleAttribute   m_double   = new DoubleAttribute();
    public final BooleanAttribute  m_boolean  = new BooleanAttribute();
    public final ColorAttribute    m_color    = new ColorAttribute();
    public final PatternAttribute  m_pattern  = new PatternAttribute();
    public final BorderAttribute   m_border   = new BorderAttribute();
    private final java.util.Map < String, ValueFormat > m_valueFormats = new HashMap<String, ValueFormat>();

    private       boolean          m_bRangeAttributeLocal = false;
    
    private static String2IntMap   s_colorMap   = null;
    private static String2IntMap   s_patternMap = null;
    private static String2IntMap   s_borderMap  = null;

    /**
     * Returns true if the given element has the given attribute. It does not
     * check to see if there is a set value assigned with the attribute but only
     * for name.
     * 
     * @param element XML node to search through
     * @param name attribute name to search for
     * @return Returns true if found in element specified, false otherwise
     */
    public static boolean elementHasAttribute(Element element, String name)
    {
        // DOM returns "" for a missing attribute, so an attribute with an empty value also counts
        // as absent.
        return element.getAttribute(name).length() != 0;
    }

    public interface FormatDestination
    {
        public void setRowOutlineCollapsed(boolean collapsed) throws F1Exception;
        
        public void updateRowName(String name);
        
        public void setRowHeight(int height) throws F1Exception;
        
        public void setRowHidden(boolean hidden) throws F1Exception;
        
        public void setRowOutlineLevel(int level) throws F1Exception;
        
        public void setRowConditionalFormatUsed(int used);

        public CellFormat getRowFormat();
        
        public ConditionalFormat[] getRowConditionalFormats();
        
        public void updateCellName(String name, boolean rowAbsolute);
        
        public void updateCellName(String name, boolean rowAbsolute, boolean forceSheetLevel);
        
        public void setColumnOutlineCollapsed(boolean collapsed) throws F1Exception;
        
        public void setColumnOutlineLevel(int level) throws F1Exception;

        public void setColumnWidth(int width) throws F1Exception;

        public void setCellConditionalFormatUsed(int used);

        public ConditionalFormat[] getCellConditionalFormats();

        public CellFormat getCellFormat();
    }

    /**
     * An AttributeHolder has an Element to which attributes can be
     * assigned for the temporary purpose of processing attributes rather
     * than text.
     */
    public static class AttributeHolder
    {
        /**
         * One document is shared by all holders and created on first use. It serves only to create
         * the scratch element.
         */
        private static Document m_document = null;
    
        private Element m_element = null;

        private static Document getDocument() throws F1Exception
        {
            if (m_document == null)
            {
                try
                {
                    m_document = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
                }
                catch (ParserConfigurationException tre)
                {
                    // Both configuration failures are reported with the same F1Exception code.
                    ObjConst.throwF1Exception((short) 75, tre);
                }
                catch (FactoryConfigurationError foe)
                {
                    ObjConst.throwF1Exception((short) 75, foe);
                }
            }
            return m_document;
        }

        public Element getElement() throws F1Exception
        {
            if (m_element == null)
            {
                // The element is never inserted into the document.
                m_element = getDocument().createElement("range-builder-attribute-element");
            }
            return m_element;
        }

        public void setAttribute(String name, String value) throws F1Exception
        {
            // A null name is ignored, and the value is passed as given.
            if (null != name)
            {
                getElement().setAttribute(name, value);
            }
        }

        public void setAttributes(String[][] attrs) throws F1Exception
        {
            if (null != attrs)
            {
                for (String[] pair : attrs)
                {
                    // Each pair needs at least two entries: the name, then the value.
                    setAttribute(pair[0], pair[1]);
                }
            }
        }

        public void setAttributes(Element element) throws F1Exception
        {
            if (null != element && element != this)
            {
                NamedNodeMap attrs = element.getAttributes();
                for (int i = 0, limit = attrs.getLength(); i < limit; ++i)
                {
                    Attr attr = (Attr) attrs.item(i);
                    setAttribute(attr.getName(), attr.getValue());
                }
            }
        }

        public void setAttributes(AttributeHolder holder) throws F1Exception
        {
            if (null != holder)
            {
                setAttributes(holder.getElement());
            }
        }

        public void clearAttributes() throws F1Exception
        {
            Attr attr;
            NamedNodeMap map = getElement().getAttributes();
            // The map is live, so the first item is removed until none is left. Walking the
            // indexes forward would skip every other attribute.
            while (null != (attr = (Attr) map.item(0)))
            {
                getElement().removeAttributeNode(attr);
            }
        }

        public boolean hasAttribute(String name) throws F1Exception
        {
            // An attribute set to the empty string counts as absent.
            return getElement().getAttribute(name).length() > 0;
        }
    }

    /**
     * Basic base class for all other attribute classes
     */
    public static abstract class Attribute
    {
        public abstract Class getValueType();

        public abstract void setValue(String value);

        public abstract Object getValue();

        /**
         * Sets the common format value if the given name is found in the given
         * element.
         * 
         * @param elm XML element to search for attribute
         * @param name name of attribute to find
         * @return Returns true if found, false otherwise
         */
        public boolean check(Element elm, String name)
        {
            String text = elm.getAttribute(name);
            if (text.length() != 0)
            {
                try
                {
                    setValue(text);
                    return true;
                }
                catch (NumberFormatException nfe)
                {
                    return false;
                }
            }
            return false;
        }

        /**
         * Sets the common format value from the given text.
         * 
         * @param text Text value to assign and check
         * @return Returns true if assignment succeeds, false otherwise
         */
        public boolean check(String text)
        {
            try
            {
                setValue(text);
                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
    }

    /**
     * Common format value that represents a String
     */
    public static class StringAttribute extends Attribute
    {
        public String m_value;
        
        public Class getValueType() { return String.class; }
        public void setValue(String value) { m_value = value; }
        public Object getValue() { return m_value; }
    }

    /**
     * Common format value that represents an int
     */
    public static class IntegerAttribute extends Attribute
    {
        public int m_value;
    
        public Class getValueType() { return int.class; }
    
        /**
         * Non-integer text such as "12.5" throws before the assignment, so m_value keeps its
         * previous value and check returns false.
         */
        public void setValue(String value) { m_value = Integer.valueOf(value).intValue(); }
    
        public Object getValue() { return m_value; }
    
        public static String toString(int value)
        {
            return String.valueOf(value);
        }
    }

    /**
     * Common format value that represents an short
     */
    public static class ShortAttribute extends Attribute
    {
        public short m_value;

        public Class getValueType()
        {
            return short.class;
        }

        public void setValue(String value)
        {
            // Out-of-range text such as "40000" throws NumberFormatException, which check rejects.
            m_value = Short.valueOf(value).shortValue();
        }

        public Object getValue()
        {
            return m_value;
        }

        public static String toString(short value)
        {
            return String.valueOf(value);
        }
    }

    /**
     * Common format value that represents a double
     */
    public static class DoubleAttribute extends Attribute
    {
        public double m_value;

        public Class getValueType()
        {
            return double.class;
        }

        public void setValue(String value)
        {
            // TODO: What kind of number does this support???
            // I need to know its format before I set it here.
            // 
            m_value = Double.valueOf(value).doubleValue();
        }

        public Object getValue()
        {
            return m_value;
        }

        public static String toString(double value)
        {
            return String.valueOf(value);
        }
    }

    /**
     * Common format value that represents a boolean
     */
    public static class BooleanAttribute extends Attribute
    {
        public boolean m_value;

        public Class getValueType()
        {
            return boolean.class;
        }

        /**
         * Only "true", in any letter case, gives true. Every other string, including "yes" or "1",
         * gives false, and check never fails for this type.
         */
        public void setValue(String value)
        {
            m_value = false;
            if ("true".equalsIgnoreCase(value))
                m_value = true;
        }

        public Object getValue()
        {
            return m_value;
        }

        public static String toString(boolean value)
        {
            return String.valueOf(value);
        }
    }

    /**
     * Common format value that represents a RGB value
     */
    public static class ColorAttribute extends IntegerAttribute
    {
        /**
         * A string that cannot be decoded leaves m_value at whatever an earlier attribute set. No
         * NumberFormatException leaves this method, so check still returns true and the caller
         * applies that earlier value.
         */
        public void setValue(String value)
        {
            try
            {
                m_value = decodeColor(value);
            }
            catch (InvalidValueException ive)
            {
                // keep the previous value
            }
        }

        public static String toString(int value)
        {
            return encodeColor(value);
        }
    }

    /**
     * Common format pattern that represents a pattern
     */
    public static class PatternAttribute extends ShortAttribute
    {
        /**
         * As for colors, an unknown pattern keeps the previous m_value, and check still reports
         * success.
         */
        public void setValue(String value)
        {
            try
            {
                m_value = decodePatternType(value);
            }
            catch (InvalidValueException ive)
            {
                // ignore
            }
        }

        public static String toString(short value)
        {
            return encodePatternType(value);
        }
    }

    /**
     * Common format border value that represents a border (maybe refactor this
     * with Border???)
     */
    public static class BorderAttribute extends ShortAttribute
    {
        /**
         * As for colors, an unknown border keeps the previous m_value, and check still reports
         * success.
         */
        public void setValue(String value)
        {
            try
            {
                m_value = decodeBorderType(value);
            }
            catch (InvalidValueException ive)
            {
                // keep the previous value
            }
        }

        public static String toString(short value)
        {
            return encodeBorderType(value);
        }
    }

    public XML2Format()
    {
    }

    /**
     * Applies the specified attributes to the given range format
     * 
     * @param DataRangeImpl rimpl holding the format to assign
     * @param elm XML node with attributes to assign from it right now
     * @throws F1Exception If error encountered
     */
    private static String[] s_strRangeFormats   = 
    { 
        "column-width",
        "height",
        "height-centimeters", 
        "height-inches", 
        "height-twips"
    };

    /**
     * Each constant is the position of its name in s_strRangeFormats. Inserting a name shifts
     * every later constant.
     */
    private static final int    RANGE_COLUMN_WIDTH              = 0;
    private static final int    RANGE_HEIGHT                    = 1;
    private static final int    RANGE_HEIGHT_CENTIMETERS        = 2;
    private static final int    RANGE_INCHES                    = 3;
    private static final int    RANGE_TWIPS                     = 4;

    private static StringArray  s_saRangeFormats = new StringArray(s_strRangeFormats, true, false, false);

    /**
     * Sets range defaults first, then always reads child conditions, with no "conditional" gating
     * and no null check on the array, and then applies the cell format attributes. Heights are
     * converted to twips as in buildRowFormat, and column width is passed as given.
     */
    public void buildRangeFormat(DataRangeImpl rimpl, Element elm) throws F1Exception
    {
        NamedNodeMap attr = elm.getAttributes();
        int size = attr.getLength();

        for (int i = 0; i < size; i++)
        {
            String name = attr.item(i).getNodeName();
            int index   = s_saRangeFormats.find(name);
            String val  = null;
            
            if (index >= 0)
            {
                val = attr.item(i).getNodeValue();
            }

            if (null != val && val.length() > 0)
            {
                switch (index)
                {
                    case RANGE_COLUMN_WIDTH:
                        if (m_integer.check(val))
                        {
                            rimpl.setDefaultColumnWidth(m_integer.m_value);
                        }
                        break;

                    case RANGE_HEIGHT:
                        if (m_integer.check(val))
                        {
                            // 20 twips per point, so "15" gives 300.
                            rimpl.setDefaultRowHeight(m_integer.m_value * 20); // 20 twips/point
                        }
                        break;

                    case RANGE_HEIGHT_CENTIMETERS:
                        if (m_double.check(val))
                        {
                            // 1.0 centimeter gives 567.428 before truncation, stored as 567.
                            rimpl.setDefaultRowHeight((int)(m_double.m_value * 0.3937 * 1440.0 + 0.5));
                        }
                        break;

                    case RANGE_INCHES:
                        if (m_double.check(val))
                        {
                            rimpl.setDefaultRowHeight((int)(m_double.m_value * 1440.0 + 0.5));
                        }
                        break;

                    case RANGE_TWIPS:
                        if (m_integer.check(val))
                        {
                            rimpl.setDefaultRowHeight(m_integer.m_value);
                        }
                        break;
                }
            }
        }
        rimpl.setRangeConditionalFormatUsed(buildConditionalFormat(rimpl.getRangeConditionalFormats(), elm, "conditional"));

        buildFormat(rimpl.getRangeFormat(), elm);
    }
    
    /**
     * Applies the specified attributes to the given row format
     * 
     * @param fd the destination for the row attributes
     * @param elm XML node with attributes to assign from it right now
     * @throws F1Exception if an error is encountered
     */
    private static String[] s_strRowFormats   = 
    { 
        "collapsed",
        "conditional",
        "defined-name",
        "height",
        "height-centimeters", 
        "height-inches", 
        "height-twips",
        "hidden",
        "outline"
    };

    /**
     * Each constant is the position of its name in s_strRowFormats and must move with it.
     */
    private static final int    ROW_FORMAT_COLLAPSED            = 0;
    private static final int    ROW_FORMAT_CONDITIONAL          = 1;
    private static final int    ROW_FORMAT_DEFINED_NAME         = 2;
    private static final int    ROW_FORMAT_HEIGHT               = 3;
    private static final int    ROW_FORMAT_HEIGHT_CENTIMETERS   = 4;
    private static final int    ROW_FORMAT_HEIGHT_INCHES        = 5;
    private static final int    ROW_FORMAT_HEIGHT_TWIPS         = 6;
    private static final int    ROW_FORMAT_HIDDEN               = 7;
    private static final int    ROW_FORMAT_OUTLINE              = 8;

    private static StringArray  s_saRowFormats = new StringArray(s_strRowFormats, true, false, false);

    /**
     * Handles row-only attributes, then passes the whole element to buildFormat for the row's cell
     * format. The first "style" attribute is skipped here, and buildFormat sees it again. A
     * non-empty "conditional" attribute stops child condition elements from being read; this
     * method does not apply the name itself.
     */
    public void buildRowFormat(FormatDestination fd, Element elm) throws F1Exception
    {
        NamedNodeMap attr = elm.getAttributes();
        int size = attr.getLength();
        boolean styleEncountered = false;
        String conditionalStyleName = null;

        for (int i = 0; i < size; i++)
        {
            String name = attr.item(i).getNodeName();
            // the first style attribute is skipped here
            if (!styleEncountered && "style".equals(name))
            {
                styleEncountered = true;
                continue;
            }
            int index   = s_saRowFormats.find(name);
            String val  = null;
            
            if (index >= 0)
            {
                val = attr.item(i).getNodeValue();
            }

            if (null != val && val.length() > 0)
            {
                switch (index)
                {
                    case ROW_FORMAT_COLLAPSED:
                        assert "collapsed".equalsIgnoreCase(name);
                        if (m_boolean.check(val))
                        {
                            fd.setRowOutlineCollapsed(m_boolean.m_value);
                        }
                        break;

                    case ROW_FORMAT_CONDITIONAL:
                        assert "conditional".equalsIgnoreCase(name);
                        if (m_string.check(val))
                        {
                            conditionalStyleName = m_string.m_value;
                        }
                        break;

                    case ROW_FORMAT_DEFINED_NAME:
                        assert "defined-name".equalsIgnoreCase(name);
                        if (m_string.check(val))
                        {
                            fd.updateRowName(m_string.m_value);
                        }
                        break;

                    case ROW_FORMAT_HEIGHT:
                        assert "height".equalsIgnoreCase(name);
                        if (m_integer.check(val))
                        {
                            // 20 twips per point, so "15" gives 300. Only integers are accepted:
                            // "12.5" fails and the height is left unchanged.
                            fd.setRowHeight(m_integer.m_value * 20); // 20 twips/point
                        }
                        break;

                    case ROW_FORMAT_HEIGHT_CENTIMETERS:
                        assert "height-centimeters".equalsIgnoreCase(name);
                        if (m_double.check(val))
                        {
                            // 0.3937 inches per centimeter times 1440 twips per inch, rounded by
                            // adding 0.5 before truncation. For example, 1.0 gives 567.428, stored
                            // as 567.
                            fd.setRowHeight((int)(m_double.m_value * 0.3937 * 1440.0 + 0.5));
                        }
                        break;

                    case ROW_FORMAT_HEIGHT_INCHES:
                        assert "height-inches".equalsIgnoreCase(name);
                        if (m_double.check(val))
                        {
                            // 1440 twips per inch, so 0.5 gives 720.5, stored as 720.
                            fd.setRowHeight((int)(m_double.m_value * 1440.0 + 0.5));
                        }
                        break;

                    case ROW_FORMAT_HEIGHT_TWIPS:
                        assert "height-twips".equalsIgnoreCase(name);
                        if (m_integer.check(val))
                        {
                            // Already in twips, so it is passed without conversion.
                            fd.setRowHeight(m_integer.m_value);
                        }
                        break;
        
                    // buildFormat later receives the same element, and "hidden" is also in
                    // s_strFormats. A row's "hidden" therefore sets both the row flag and the cell
                    // format's hidden flag.
                    case ROW_FORMAT_HIDDEN:
                        assert "hidden".equalsIgnoreCase(name);
                        if (m_boolean.check(val))
                        {
                            fd.setRowHidden(m_boolean.m_value);
                        }
                        break;
        
                    case ROW_FORMAT_OUTLINE:
                        assert "outline".equalsIgnoreCase(name);
                        if (m_integer.check(val))
                        {
                            fd.setRowOutlineLevel(m_integer.m_value);
                        }
                        break;
                }
            }
        }
        // Child conditions are read only when no "conditional" attribute is given and fd returns a
        // non-null array.
        if (null == conditionalStyleName)
        {
            ConditionalFormat[] conditionalFormats = fd.getRowConditionalFormats();
            if (null != conditionalFormats)
            {
                fd.setRowConditionalFormatUsed(buildConditionalFormat(conditionalFormats, elm, "conditional"));
            }
        }
        buildFormat(fd.getRowFormat(), elm);
    }
    
    /**
     * Applies the specified attributes to the given cell format
     * 
     * @param fd the destination for the cell attributes
     * @param elm XML node with attributes to assign from it right now
     * @throws F1Exception if an error is encountered
     */
    private static String[] s_strCellFormats   = 
    {
        "absolute-defined-name",
        "collapsed",
        "conditional",
        "defined-name",
        "outline",
        "virtual-defined-name",
        "width"
    };

    /**
     * Each constant is the position of its name in s_strCellFormats and must move with it.
     */
    private static final int    CELL_ABSOLUTE_DEFINED_NAME      = 0;
    private static final int    CELL_COLLAPSED                  = 1;
    private static final int    CELL_CONDITIONAL                = 2;
    private static final int    CELL_DEFINED_NAME               = 3;
    private static final int    CELL_OUTLINE                    = 4;
    private static final int    CELL_VIRTUAL_DEFINED_NAME       = 5;
    private static final int    CELL_WIDTH                      = 6;

    private static StringArray  s_saCellFormats = new StringArray(s_strCellFormats, true, false, false);

    /**
     * Follows the same skip rules as buildRowFormat. Width, outline and collapsed go to the
     * column, and "width" is passed unconverted, unlike row heights. The three name attributes
     * differ only in the flags passed to updateCellName.
     */
    public void buildCellFormat(FormatDestination fd, Element elm) throws F1Exception
    {
        NamedNodeMap attr = elm.getAttributes();
        int size = attr.getLength();
        boolean styleEncountered = false;
        String conditionalStyleName = null;

        for (int i = 0; i < size; i++)
        {
            String name = attr.item(i).getNodeName();
            // the first style attribute is skipped here
            if (!styleEncountered && name.equals("style"))
            {
                styleEncountered = true;
                continue;
            }
            int index = s_saCellFormats.find(name);
            String val = null;
            
            if (index >= 0)
            {
                val = attr.item(i).getNodeValue();
            }

            if (null != val && val.length() > 0)
            {
                switch (index)
                {
                    case CELL_ABSOLUTE_DEFINED_NAME:
                        if (m_string.check(val))
                        {
                            fd.updateCellName(m_string.m_value, true);
                        }
                        break;
        
                    case CELL_COLLAPSED:
                        if (m_boolean.check(val))
                        {
                            fd.setColumnOutlineCollapsed(m_boolean.m_value);
                        }
                        break;
        
                    case CELL_CONDITIONAL:
                        if (m_string.check(val))
                        {
                            conditionalStyleName = m_string.m_value;
                        }
                        break;

                    case CELL_DEFINED_NAME:
                        if (m_string.check(val))
                        {
                            fd.updateCellName(m_string.m_value, false);
                        }
                        break;

                    case CELL_OUTLINE:
                        if (m_integer.check(val))
                        {
                            fd.setColumnOutlineLevel(m_integer.m_value);
                        }
                        break;
        
                    case CELL_VIRTUAL_DEFINED_NAME:
                        if (m_string.check(val))
                        {
                            fd.updateCellName(m_string.m_value, true, false);
                        }
                        break;

                    case CELL_WIDTH:
                        if (m_integer.check(val))
                        {
                            fd.setColumnWidth(m_integer.m_value);
                        }
                        break;
                }
            }
        }

        // Child conditions are read only when no "conditional" attribute is given and fd returns a
        // non-null array.
        if (null == conditionalStyleName)
        {
            ConditionalFormat[] conditionalFormats = fd.getCellConditionalFormats();
            if (null != conditionalFormats)
            {
                fd.setCellConditionalFormatUsed(buildConditionalFormat(conditionalFormats, elm, "conditional"));
            }
        }
        buildFormat(fd.getCellFormat(), elm);
    }
    
    /**
     * Applies the specified attributes to the given format
     * 
     * @param format CellFormat to build from the given attributes
     * @param elm XML node with attributes to assign from it
     * @throws F1Exception if an error is encountered
     */
    private static String[] s_strFormats   = 
    {
        "alignment-horizontal",
        "alignment-vertical",
        "border-bottom",
        "border-color-bottom",
        "border-color-left", 
        "border-color-right",
        "border-color-top",
        "border-left",
        "border-right",
        "border-top",
        "font",
        "font-bold",
        "font-color",
        "font-italic",
        "font-size",
        "font-size-twips",
        "font-strikeout",
        "font-underline",
        "hidden",
        "locked",
        "orientation",
        "pattern",
        "pattern-bg",
        "pattern-fg",
        "value-format",
        "valueFormat",
        "wrap"
    };

    /**
     * Each constant is the position of its name in s_strFormats. Inserting a name shifts every
     * later constant.
     */
    private static final int    FORMAT_ALIGNMENT_HORIZONTAL     = 0;
    private static final int    FORMAT_ALIGNMENT_VERTICAL       = 1;
    private static final int    FORMAT_BORDER_BOTTOM            = 2;
    private static final int    FORMAT_BORDER_COLOR_BOTTOM      = 3;
    private static final int    FORMAT_BORDER_COLOR_LEFT        = 4;
    private static final int    FORMAT_BORDER_COLOR_RIGHT       = 5;
    private static final int    FORMAT_BORDER_COLOR_TOP         = 6;
    private static final int    FORMAT_BORDER_LEFT              = 7;
    private static final int    FORMAT_BORDER_RIGHT             = 8;
    private static final int    FORMAT_BORDER_TOP               = 9;
    private static final int    FORMAT_FONT                     = 10;
    private static final int    FORMAT_FONT_BOLD                = 11;
    private static final int    FORMAT_FONT_COLOR               = 12;
    private static final int    FORMAT_FONT_ITALIC              = 13;
    private static final int    FORMAT_FONT_SIZE                = 14;
    private static final int    FORMAT_FONT_SIZE_TWIPS          = 15;
    private static final int    FORMAT_FONT_STRIKEOUT           = 16;
    private static final int    FORMAT_FONT_UNDERLINE           = 17;
    private static final int    FORMAT_HIDDEN                   = 18;
    private static final int    FORMAT_LOCKED                   = 19;
    private static final int    FORMAT_ORIENTATION              = 20;
    private static final int    FORMAT_PATTERN                  = 21;
    private static final int    FORMAT_PATTERN_BG               = 22;
    private static final int    FORMAT_PATTERN_FG               = 23;
    private static final int    FORMAT_VALUE_FORMAT             = 24;
    private static final int    FORMAT_VALUEFORMAT              = 25;
    private static final int    FORMAT_WRAP                     = 26;

    private static StringArray  m_saFormats = new StringArray(s_strFormats, true, false, false);

    /**
     * Applies each recognized attribute in the order the DOM map lists them. Names not in
     * s_strFormats are ignored, so row, cell, range and condition attributes on the same element
     * pass through untouched. Empty values are skipped and change nothing. Only the first "style"
     * attribute sets the changed flag without other effect.
     */
    public void buildFormat(CellFormat format, Element element) throws F1Exception
    {
        NamedNodeMap attr = element.getAttributes();
        int size = attr.getLength();
        boolean styleEncountered = false;
        String conditionalStyleName = null;

        for (int i = 0; i < size; i++)
        {
            String name = attr.item(i).getNodeName();
            // the first style attribute only marks the format as changed
            if (!styleEncountered && name.equals("style"))
            {
                // TODO: This might need to happen after since all style attributes might have to be reset
                format.setChanged(true);
                styleEncountered = true;
                continue;
            }
            int index = m_saFormats.find(name);
            String val = null;
            
            if (index >= 0)
            {
                val = attr.item(i).getNodeValue();
            }

            if (null != val && val.length() > 0)
            {
                // Any recognized attribute with a non-empty value marks the format changed and
                // drops its named style, even if the value then fails to parse.
                format.setChanged(true);
                // The XML attribute that just set this value gets to do so -- no
                // interaction with previously set tags.
                format.setStyle(null);
                switch (index)
                {
                    case FORMAT_ALIGNMENT_HORIZONTAL:
                        if (m_string.check(val))
                        {
                            format.setHorizontalAlignment(Map.mapHorizontalAlignment(m_string.m_value));
                        }
                        break;
        
                    case FORMAT_ALIGNMENT_VERTICAL:
                        if (m_string.check(val))
                        {
                            format.setVerticalAlignment( Map.mapVerticalAlignment(m_string.m_value));
                        }
                        break;
        
                    case FORMAT_BORDER_BOTTOM:
                        if (m_border.check(val))
                        {
                            format.setBottomBorder(m_border.m_value);
                        }
                        break;
        
                    case FORMAT_BORDER_COLOR_BOTTOM:
                        if (m_color.check(val))
                        {
                            format.setBottomBorderColor(m_color.m_value);
                        }
                        break;
        
                    case FORMAT_BORDER_COLOR_LEFT:
                        if (m_color.check(val))
                        {
                            format.setLeftBorderColor(m_color.m_value);
                        }
                        break;
        
                    case FORMAT_BORDER_COLOR_RIGHT:
                        if (m_color.check(val))
                        {
                            format.setRightBorderColor(m_color.m_value);
                        }
                        break;
        
                    case FORMAT_BORDER_COLOR_TOP:
                        if (m_color.check(val))
                        {
                            format.setTopBorderColor(m_color.m_value);
                        }
                        break;
        
                    case FORMAT_BORDER_LEFT:
                        if (m_border.check(val))
                        {
                            format.setLeftBorder(m_border.m_value);
                        }
                        break;
        
                    case FORMAT_BORDER_RIGHT:
                        if (m_border.check(val))
                        {
                            format.setRightBorder(m_border.m_value);
                        }
                        break;
        
                    case FORMAT_BORDER_TOP:
                        if (m_border.check(val))
                        {
                            format.setTopBorder(m_border.m_value);
                        }
                        break;
        
                    case FORMAT_FONT:
                        if (m_string.check(val))
                        {
                            format.setFontName(m_string.m_value);
                        }
                        break;
        
                    case FORMAT_FONT_BOLD:
                        if (m_boolean.check(val))
                        {
                            format.setFontBold(m_boolean.m_value);
                        }
                        break;
        
                    case FORMAT_FONT_COLOR:
                        if (m_color.check(val))
                        {
                            format.setFontColor(m_color.m_value);
                        }
                        break;
        
                    case FORMAT_FONT_ITALIC:
                        if (m_boolean.check(val))
                        {
                            format.setFontItalic(m_boolean.m_value);
                        }
                        break;
        
                    case FORMAT_FONT_SIZE:
                        if (m_double.check(val))
                        {
                            format.setFontSizeInPoints(m_double.m_value);
                        }
                        break;
        
                    case FORMAT_FONT_SIZE_TWIPS:
                        if (m_integer.check(val))
                        {
                            format.setFontSize(m_integer.m_value);
                        }
                        break;

                    case FORMAT_FONT_STRIKEOUT:
                        if (m_boolean.check(val))
                        {
                            format.setFontStrikeout(m_boolean.m_value);
                        }
                        break;

                    case FORMAT_FONT_UNDERLINE:
                        if (m_boolean.check(val))
                        {
                            format.setFontUnderline(m_boolean.m_value);
                        }
                        break;
        
                    case FORMAT_HIDDEN:
                        if (m_boolean.check(val))
                        {
                            format.setHidden(m_boolean.m_value);
                        }
                        break;        
        
                    case FORMAT_LOCKED:
                        if (m_boolean.check(val))
                        {
                            format.setLocked(m_boolean.m_value);
                        }
                        break;        
        
                    case FORMAT_ORIENTATION:
                        if (m_short.check(val))
                        {
                            format.setOrientation(m_short.m_value);
                        }
                        break;
        
                    case FORMAT_PATTERN:
                        if (m_pattern.check(val))
                        {
                            format.setPattern(m_pattern.m_value);
                        }
                        break;
        
                    case FORMAT_PATTERN_BG:
                        if (m_color.check(val))
                        {
                            format.setPatternBG(m_color.m_value);
                        }
                        break;
        
                    case FORMAT_PATTERN_FG:
                        if (m_color.check(val))
                        {
                            format.setPatternFG(m_color.m_value);
                        }
                        break;

                    case FORMAT_VALUEFORMAT:
                        if (m_string.check(val))
                        {
                            // "valueFormat" is only remembered here and applied after the loop. A
                            // later "value-format" cancels it, but a "valueFormat" that comes
                            // after "value-format" in attribute order still wins at the end.
                            conditionalStyleName = val;
                        }
                        break;
        
                    case FORMAT_VALUE_FORMAT:
                        if (m_string.check(val))
                        {
                            // Cancels a pending "valueFormat" seen earlier in the attribute order.
                            conditionalStyleName = null;
                            setValueFormat(format, m_string.m_value);
                        }
                        break;
        
                    case FORMAT_WRAP:
                        if (m_boolean.check(val))
                        {
                            format.setWordWrap(m_boolean.m_value);
                        }
                        break;
        
                }
            }
        }
        if (null != conditionalStyleName)
        {
            // FORMAT_VALUEFORMAT  is a special case that does a lookup after the fact
            setValueFormat(format, conditionalStyleName);
        }
    }

    /**
     * Sets the <CODE>ValueFormat</CODE> found in the hash map if it exists.
     * Otherwise, the <CODE>ValueFormat</CODE> will be created and put into the
     * hashmap.
     * 
     * @param format the <CODE>CellFormat</CODE> to set if not found.
     * @param name Key of hashmap to find
     */
    private void setValueFormat(CellFormat format, String name) throws F1NumberFormatException
    {
        ValueFormat vf = m_valueFormats.get(name);
        if (null == vf)
        {
            // Unless setRangeAttributeLocal(true) was called, this parses with the same fixed
            // locale info that toXml uses for unparse. With the flag set, it uses the group's
            // default locale info.
            format.setValueFormat(name, 
                m_bRangeAttributeLocal ? 
                format.getGroup().getBasicLocaleInfo() :
                format.getGroup().getBasicLocaleInfo(1073807362));
            // Stores the object the format now holds, so later formats with the same name share
            // it.
            m_valueFormats.put(name, format.getValueFormatObject());
        }
        else
        {
            format.setValueFormat(vf);
        }
    }

    
    /**
     * Retrieves whether the element includes the Value Format style
     * 
     * @param elm XML node that might have the style
     * @return Returns true if style found, false otherwise
     */
    boolean hasValueFormatStyle(Element elm) throws F1Exception
    {
        // Accepts either spelling. As a side effect, a match leaves its text in m_string.m_value.
        return null != elm && 
        (
            m_string.check(elm, "value-format")
            ||
            m_string.check(elm, "valueFormat")
        );
    }

    /**
     * Sets the settings of the passed arguments from the parsed XML data.
     * 
     * @param conditions array of <CODE>ConditionalFormat</CODE>s to apply parsed
     *            conditions
     * @param parent <CODE>Element</CODE> with conditions as children
     * @param childName name of the child elements holding the conditions
     * @return number of conditions found
     * @throws F1Exception if a value cannot be applied to the appropriate
     *         <CODE>ConditionalFormat</CODE>
     */
    public int buildConditionalFormat(ConditionalFormat[] conditions, Element parent, String childName) throws F1Exception
    {
        int index = 0; 
        int limit = 3; // at most three conditions are built
        for (Node node = parent.getFirstChild(); null != node; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(childName))
            {
                // Build the current conditional format
                buildCondition(node, conditions[index++]);
                if (index >= limit)
                {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Returns the reusable temporary cell format, reset to its initial state.
     * 
     * @param book the book the format belongs to
     * @return the temporary cell format
     */
    private CellFormat getTempCellFormat(BookImpl book)
    {
        // The format is created with the book of the first call and reused for every later call,
        // whatever book is passed then.
        if (null == m_tmpCF)
        {
            m_tmpCF = new CellFormat(book);
        }
        // Reset on each call, so attributes from the previous condition do not carry over.
        m_tmpCF.init();
        return m_tmpCF;
    }
    
    /**
     * Applies the condition described by the <CODE>Element</CODE> node to the
     * given <CODE>ConditionalFormat</CODE>.
     * 
     * @param conditionNode <CODE>Node</CODE> for which to determine condition
     * @param conditionalFormat <CODE>ConditionalFormat</CODE> to assign
     * @throws F1Exception if a value cannot be applied to the appropriate
     *         <CODE>ConditionalFormat</CODE>
     */
    private void buildCondition(Node conditionNode, ConditionalFormat conditionalFormat) throws F1Exception
    {
        // conditionalFormat is left untouched when type is neither "cell" nor "formula", or when a
        // cell op is not one of the eight listed. DOM returns an empty string rather than null for
        // a missing attribute, so an absent value reaches setCF as an empty formula.
        Element conditionElement = (Element) conditionNode;
        String attrStr = conditionElement.getAttribute("type");
        
        if (null != attrStr)
        {
            if (attrStr.equals("cell"))
            {
                attrStr = conditionElement.getAttribute("op");
                if (null != attrStr)
                {
                    if 
                    (
                        attrStr.equals("=")
                        || 
                        attrStr.equals("!=")
                        ||
                        attrStr.equals(">")
                        ||
                        attrStr.equals("<")
                        ||
                        attrStr.equals(">=")
                        ||
                        attrStr.equals("<=")
                    )
                    {
                        String formula1 = conditionElement.getAttribute("value");
                        if (null != formula1)
                        {
                            setCF(
                                conditionalFormat, conditionElement, 
                                (short) 1, // Type 
                                Map.mapOperator(attrStr), //
                                formula1, // Formula1 = Value
                                null // Formula2 = don't care
                            );
                        }
                    }
                    // These names are entries 1 and 2 of the operator table, which toXml writes
                    // back as value1 and value2.
                    if 
                    (
                        attrStr.equals("between")
                        || 
                        attrStr.equals("notbetween")
                    )
                    {
                        String formula1 = conditionElement.getAttribute("value1");
                        String formula2 = conditionElement.getAttribute("value2");
                        if (null != formula1 && null != formula2)
                        {
                            setCF(
                                conditionalFormat, conditionElement, 
                                (short) 1, // Type
                                Map.mapOperator(attrStr), //
                                formula1, // Formula1 = Value1
                                formula2 // Formula2 = Value2
                            );
                        }
                    }
                }
            }
            else
            if (attrStr.equals("formula"))
            {
                String formula1 = conditionElement.getAttribute("formula");
                if (null != formula1)
                {
                    setCF(
                        conditionalFormat, conditionElement, 
                        (short) 2, // Expression
                        (short) 0, // Null = none
                        formula1, // Formula1 = expression formula
                        null // Formula2 = don't care
                    );
                }
            }
        }
    }

    /**
     * Sets the conditional format
     * @param ConditionalFormat to modify
     * @param type of conditional formatting
     * @param op operator
     * @param Formula1 String representing the value or formula
     * @param Formula2 String representing the value or formula
     * @exception F1Exception if an exception occurs
     */
    public void setCF(
        ConditionalFormat conditionalFormat, Element conditionElement, 
        short type, short op, 
        String Formula1, String Formula2
    ) throws F1Exception
    {
        CellFormat tmpCF = getTempCellFormat((BookImpl)conditionalFormat.getSheet().getBook());
        buildFormat(tmpCF, conditionElement);
        conditionalFormat.getCellFormat().init();
        conditionalFormat.setType(type);
        conditionalFormat.setOperator(op);
        conditionalFormat.setFormula1(Formula1, 0, 0);
        if (null != Formula2)
        {
            // Only between and notbetween pass a second formula.
            conditionalFormat.setFormula2(Formula2, 0, 0);
        }
        conditionalFormat.setCellFormat(tmpCF);
    }

    public static boolean getBoolean(String bool)
    {
        return bool.equalsIgnoreCase("true");
    }

    /**
     * Exports the <CODE>ConditionalFormat</CODE> to an xml element
     * 
     * @param ConditionalFormat cf: the <CODE>ConditionalFormat</CODE> to
     *            export
     * @param elm: the xml element in which to export the element
     */
    public static void toXml(ConditionalFormat cf, Element elm)
    {
        short type = cf.getType();
        assert 0 != type;
        switch (type)
        {
            case 1 :
                short op = cf.getOperator();
                elm.setAttribute("type", "cell");
                elm.setAttribute("op", Map.mapOperator(op));
                // Operators 1 and 2 are between and notbetween in the operator table, and they
                // need two values.
                if (op == 1 || op == 2)
                {
                    elm.setAttribute("value1", cf.getFormula1(0, 0));
                    elm.setAttribute("value2", cf.getFormula2(0, 0));
                }
                else
                {
                    elm.setAttribute("value", cf.getFormula1(0, 0));
                }
                break;
            case 2 :
                elm.setAttribute("type", "formula");
                elm.setAttribute("formula", cf.getFormula1(0, 0));
                break;
        }
        
        com.f1j.ss.CellFormat format = cf.getCellFormat();
        if (format.isDefineProp((short) 2))
        {
            elm.setAttribute("font-bold", BooleanAttribute.toString(format.isFontBold()));
        }
        if (format.isDefineProp((short) 3))
        {
            elm.setAttribute("font-italic", BooleanAttribute.toString(format.isFontItalic()));
        }
        if (format.isDefineProp((short) 5))
        {
            elm.setAttribute("font-strikeout", BooleanAttribute.toString(format.isFontStrikeout()));
        }
        if (format.isDefineProp((short) 4))
        {
            elm.setAttribute("font-underline", BooleanAttribute.toString(format.isFontUnderline()));
        }
        if (format.isDefineProp((short) 6))
        {
            elm.setAttribute("font-color", ColorAttribute.toString(format.getFontColor()));
        }
        if (format.isDefineProp((short) 13))
        {
            elm.setAttribute("pattern", PatternAttribute.toString(format.getPattern()));
        }
        if (format.isDefineProp((short) 14))
        {
            elm.setAttribute("pattern-fg", ColorAttribute.toString(format.getPatternFG()));
        }
        if (format.isDefineProp((short) 15))
        {
            elm.setAttribute("pattern-bg", ColorAttribute.toString(format.getPatternBG()));
        }
        
        try
        {
            if (!format.isUndefined((short) 20))
            {
                // The style and color of each side are written together whenever that side is
                // defined.
                elm.setAttribute("border-top", BorderAttribute.toString(format.getTopBorder()));
                elm.setAttribute("border-color-top", ColorAttribute.toString(format.getTopBorderColor()));                
            }
            if (!format.isUndefined((short) 22))
            {
                elm.setAttribute("border-bottom", BorderAttribute.toString(format.getBottomBorder()));
                elm.setAttribute("border-color-bottom", ColorAttribute.toString(format.getBottomBorderColor()));                
            }
            if (!format.isUndefined((short) 21))
            {
                elm.setAttribute("border-left", BorderAttribute.toString(format.getLeftBorder()));
                elm.setAttribute("border-color-left", ColorAttribute.toString(format.getLeftBorderColor()));                
            }
            if (!format.isUndefined((short) 23))
            {
                elm.setAttribute("border-right", BorderAttribute.toString(format.getRightBorder()));
                elm.setAttribute("border-color-right", ColorAttribute.toString(format.getRightBorderColor()));                
            }
        }
        catch (F1Exception zero)
        {
            // Logging runs only with assertions enabled. Otherwise the exception is dropped and
            // any border attributes already written stay on elm.
            assert Debug.logExceptionAndAssert(zero);
        }
    }

    /**
     * Exports the <CODE>Format</CODE> object to the xml element
     * 
     * @param ff the group/book where the format came from
     * @param format the format to export
     * @param pxml the xml element in which to export the format
     * @param pal the palette source used to resolve colors
     */
    public static void toXml(Group ff, Format format, Element pxml, PaletteSource pal)
    {
        // format tags
        if (format.isUseFormat())
        {
            // Written as "value-format", which buildFormat applies at once rather than after the
            // loop.
            pxml.setAttribute("value-format", format.getValueFormat().unparse(ff, ff.getBasicLocaleInfo(1073807362)));
        }
        // font tags
        if (format.isUseFont())
        {
            Font font = format.getFont();
            pxml.setAttribute("font", font.getName());
            pxml.setAttribute("font-color", ColorAttribute.toString(font.getColor().getRGBA(pal)));
            pxml.setAttribute("font-bold", BooleanAttribute.toString(font.isBold()));
            pxml.setAttribute("font-italic", BooleanAttribute.toString(font.isItalic()));
            pxml.setAttribute("font-strikeout", BooleanAttribute.toString(font.isStrikeout()));
            // Boolean, Anything besides no underline results in the value being set to true
            pxml.setAttribute("font-underline", BooleanAttribute.toString(font.getUnderline() != UnderlineStyle.NONE));
            pxml.setAttribute("font-size-twips", IntegerAttribute.toString(font.getHeightTwips()));
        }
        // alignment
        if (format.isUseAlignmentAndWrap())
        {
            pxml.setAttribute("alignment-horizontal", Map.mapHorizontalAlignment(format.getHorizontalAlignment()));
            pxml.setAttribute("alignment-vertical", Map.mapVerticalAlignment(format.getVerticalAlignment()));
            pxml.setAttribute("orientation", ShortAttribute.toString(format.getOrientation()));
            pxml.setAttribute("wrap", BooleanAttribute.toString(format.isWrap()));
        }
        // border
        if (format.isUseBorder())
        {
            Border border = format.getBorder();

            // bottom and right border styles are always written; left and top only when present

            pxml.setAttribute("border-bottom", BorderAttribute.toString((short) BifHelpers.borderStyle2Bif( border.getBottom().getStyle())));

            if(border.getLeft().isEmptyBorder()==false)
               pxml.setAttribute("border-left", BorderAttribute.toString((short) BifHelpers.borderStyle2Bif(border.getLeft().getStyle())));
            
            pxml.setAttribute("border-right", BorderAttribute.toString((short) BifHelpers.borderStyle2Bif(border.getRight().getStyle())));
            
            if(border.getTop().isEmptyBorder()==false)
                pxml.setAttribute("border-top", BorderAttribute.toString((short) BifHelpers.borderStyle2Bif(border.getTop().getStyle())));
            
            // Colors are written only for non-empty sides, bottom and right included.
            if(border.getBottom().isEmptyBorder()==false)
               pxml.setAttribute("border-color-bottom", ColorAttribute.toString(border.getBottom().getColor().getRGBA(pal)));
            
            if(border.getLeft().isEmptyBorder()==false)
                pxml.setAttribute("border-color-left", ColorAttribute.toString(border.getLeft().getColor().getRGBA(pal)));
            
            if(border.getRight().isEmptyBorder()==false)
                pxml.setAttribute("border-color-right", ColorAttribute.toString(border.getRight().getColor().getRGBA(pal)));
            
            if(border.getTop().isEmptyBorder()==false)
                pxml.setAttribute("border-color-top", ColorAttribute.toString(border.getTop().getColor().getRGBA(pal)));
        }
        // border fill
        if (format.isUseFill())
        {
            assert format.getFill() instanceof PatternFill : "If this fails, there is a new fill type that " +
                    "needs to be supported here";
            // With assertions off, other fill types write no pattern attributes.
            if (format.getFill() instanceof PatternFill)
            {
                PatternFill fill = (PatternFill) format.getFill();

                pxml.setAttribute("pattern", PatternAttribute.toString(fill.getPatternType().getBrushStyle()));
                pxml.setAttribute("pattern-bg", ColorAttribute.toString(fill.getBackgroundColor().getRGBA(pal)));
                pxml.setAttribute("pattern-fg", ColorAttribute.toString(fill.getForegroundColor().getRGBA(pal)));
            }
        }
        // locking
        if (format.isUseLockedAndHidden())
        {
            pxml.setAttribute("hidden", BooleanAttribute.toString(format.isHidden()));
            pxml.setAttribute("locked", BooleanAttribute.toString(format.isLocked()));
        }
    }

    /**
     * Use locale info not to search for locale specific value format
     * @param bRangeAttributeLocal true to use the group's default locale info
     */
    void setRangeAttributeLocal(boolean bRangeAttributeLocal)
    {
        // Affects only names not yet in m_valueFormats.
        m_bRangeAttributeLocal = bRangeAttributeLocal;
    }

    /**
     * Provides a mapping scheme for use locally instead of interfaces for
     * those shortcuts.
     */
    private static class Map
    {
        // XLS file conditional format operators
        private final static short m_operatorMapMax = 8;
        private final static short m_operatorMapDefault = 1;
        /**
         * Positions are the stored operator codes, and toXml relies on 1 and 2 being between and
         * notbetween.
         */
        private final static String[] m_operatorMap = new String[]
        {
            "none", // 0x00
            "between", // 0x01
            "notbetween", // 0x02
            "=", // 0x03
            "!=", // 0x04
            ">", // 0x05
            "<", // 0x06
            ">=", // 0x07
            "<=", // 0x08
        };

        public static short mapOperator(String operator)
        {
            return mapLookup(m_operatorMap, operator, m_operatorMapMax, m_operatorMapDefault);
        }

        /**
         * Indexes the array directly, so a code outside 0 to 8 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String mapOperator(int operator)
        {
            return m_operatorMap[operator];
        }
        
        // Format horizontal alignment
        private final static short m_horizontalAlignmentMapMax = 6;
        private final static short m_horizontalAlignmentMapDefault = 0;
        private final static String[] m_horizontalAlignmentMap = new String[]
        {
            "general", // 0x00
            "left", // 0x01
            "center", // 0x02
            "right", // 0x03
            "fill", // 0x04
            "justify", // 0x05
            "across", // 0x06
        };

        public static short mapHorizontalAlignment(String horizontalAlignment)
        {
            return mapLookup(m_horizontalAlignmentMap, horizontalAlignment, m_horizontalAlignmentMapMax, m_horizontalAlignmentMapDefault);
        }

        public static String mapHorizontalAlignment(int horizontalAlignment)
        {
            return m_horizontalAlignmentMap[horizontalAlignment];
        }
        
        // Format vertical alignment
        private final static short m_verticalAlignmentMapMax = 2;
        private final static short m_verticalAlignmentMapDefault = 2;
        private final static String[] m_verticalAlignmentMap = new String[]
        {
            "top", // 0x00
            "center", // 0x01
            "bottom", // 0x02
        };

        public static short mapVerticalAlignment(String verticalAlignment)
        {
            return mapLookup(m_verticalAlignmentMap, verticalAlignment, m_verticalAlignmentMapMax, m_verticalAlignmentMapDefault);
        }

        public static String mapVerticalAlignment(int verticalAlignment)
        {
            return m_verticalAlignmentMap[verticalAlignment];
        }

        /**
         * Exact, case-sensitive match over indexes 0 to max inclusive. Unknown strings give deflt:
         * "between" for operators, "general" for horizontal and "bottom" for vertical. A null
         * input throws NullPointerException.
         */
        public static short mapLookup(String[] map, String input, short max, short deflt)
        {
            for (short i = 0; i <= max; ++i)
            {
                // Compare the String values...
                if (input.equals(map[i]))
                {
                    return i;
                }
            }
            return deflt;
        }
    }

    /**
     * Given an RGB number, this function does the reverse mapping to
     * get a name of the color.
     *
     * @param int clr - the number to return a name for
     * @return the name of the color
     */
    private static String encodeColor(int clr)
    {
        String name = X11Colors.getInstance().lookup(clr);

        if (name == null)
        {
            CharBuffer buf = new CharBuffer(8);
            buf.append("0x");
            buf.appendHex(clr & 0x00ffffff, 6);
            name = buf.toString();
        }
        return name;
    }

    /**
     * Given a color name string, this function maps the string into
     * one of the X11 color names.  It also allows for numbers such as
     * 0xRRGGBB.
     *
     * @param String clrName - the string to parse
     * @return the integer color value
     * @throws InvalidValueException if getting the color fails
     */
    private static int decodeColor(String clrName) throws InvalidValueException
    {
        return getColorMap().decodeValue(X11Colors.getInstance(), clrName);
    }

    /**
     * Unnamed values are written in decimal, which decodeBorderType parses back with radix 10.
     */
    private static String encodeBorderType(short bdrType)
    {
        String val = com.f1j.ss.CellFormat.BorderTypeMap.getInstance().lookup(bdrType);

        if (val == null)
        {
            val = String.valueOf(bdrType);
        }
        return val;
    }

    /**
     * Given a border name string, this function maps the string into
     * one of the border types.  It also allows for decimal numbers.
     *
     * @param String bdrType - the string to parse
     * @return the border type value
     * @throws InvalidValueException if getting the border fails
     */
    private static short decodeBorderType(String bdrType) throws InvalidValueException
    {
        // The cast keeps only the low 16 bits of a parsed number, so "70000" becomes 4464.
        return (short)getBorderMap().decodeValue(com.f1j.ss.CellFormat.BorderTypeMap.getInstance(), bdrType);
    }

    /**
     * Converts a pattern to a String.
     */
    private static String encodePatternType(short type)
    {
        // Unnamed values are written in decimal, which decodePatternType parses back with radix
        // 10.
        String val = FormatImpl.PatternTypeMap.getInstance().lookup(type);

        if (val == null)
        {
            val = String.valueOf(type);
        }
        return val;
    }
        
    /**
     * Converts a String to a pattern.
     * @throws InvalidValueException if getting the pattern fails
     */
    private static short decodePatternType(String type) throws InvalidValueException
    {
        // The cast keeps only the low 16 bits of a parsed number.
        return (short)getPatternMap().decodeValue(FormatImpl.PatternTypeMap.getInstance(), type);
    }

    public static synchronized void onStart()
    {
    }

    /**
     * Drops the static maps and every number parsed into them. The next decode rebuilds each map
     * empty.
     */
    public static synchronized void onEnd()
    {
        s_colorMap   = null;
        s_patternMap = null;
        s_borderMap  = null;
    }

    /**
     * Created lazily and shared across instances. Synchronized so only one map of each kind
     * exists. Colors parse with Integer.decode, accepting hex and octal prefixes.
     */
    private static synchronized String2IntMap getColorMap()
    {
        if (s_colorMap == null)
        {
            s_colorMap = new String2IntMap(-1);
        }
        return s_colorMap;
    }

    private static synchronized String2IntMap getPatternMap()
    {
        if (s_patternMap == null)
        {
            // Patterns parse decimal only.
            s_patternMap = new String2IntMap(-1, 10);
        }
        return s_patternMap;
    }

    private static synchronized String2IntMap getBorderMap()
    {
        if (s_borderMap == null)
        {
            // Borders parse decimal only.
            s_borderMap = new String2IntMap(-1, 10);
        }
        return s_borderMap;
    }

    /**
     * Thrown when a string cannot be mapped to a value.
     */
    private static class InvalidValueException extends Exception
    {
        public InvalidValueException()
        {
            super();
        }
        public InvalidValueException(String message)
        {
            super(message);
        }
    }
    
    /**
     * Extension of String2IntMap that provides support for several levels of lookup of
     * values and conversion of the string to the internal value.
     */
    private static class String2IntMap extends com.f1j.util.String2IntMap
    {
        private static final int RADIX_UNSPECIFIED = -1;

        private int                     m_radix = RADIX_UNSPECIFIED;
        /**
         * Both constructors overwrite this, and all three maps here pass -1.
         */
        private int                     m_invalidValue = Integer.MIN_VALUE; // UNSPECIFIED

        private String2IntMap(int invalidValue)
        {
            super();
            m_invalidValue = invalidValue;
        }

        private String2IntMap(int invalidValue, int radix)
        {
            super();
            m_invalidValue = invalidValue;
            m_radix        = radix;
        }

        /**
         * Return the value to be assigned when a mapping is not successful.
         *
         * @return the value to be assigned when a mapping is not successful.
         */
        public synchronized int invalidValue()
        {
            return m_invalidValue;
        }

        /**
         * @see com.f1j.util.String2IntMap#isCaseSensitive()
         */
        public boolean isCaseSensitive()
        {
            return false;
        }

        /**
         * Convenience method to simplify looking up the given string on the
         * given Map that throws an exception when the result is not valid.
         * Makes for cleaner code that employs several lookup methods.
         * 
         * @param map Map to query for valid string
         * @param input String to lookup in given map
         * @return Value found in the map
         * @throws InvalidValueException thrown when result is invalid
         */
        private synchronized int lookupValue(com.f1j.util.String2IntMap map, String input) throws InvalidValueException
        {
            int result = map.lookup(input);
            // Compares against the queried map's own invalid marker, not this map's. The three
            // maps created in this file all use -1.
            if (result == map.invalidValue())
            {
                throw new InvalidValueException();
            }
            return result;
        }

        /**
         * Resolves input in up to three steps: first the given map, then this map's own cache of
         * strings parsed on earlier calls, then a numeric parse whose result is stored in this
         * map. With the radix unspecified, Integer.decode is used, so "0x336699" and "#336699"
         * both give 3368601 and "010" gives octal 8. With radix 10, "010" gives 10 and "0x10"
         * fails. A miss at the last step throws InvalidValueException.
         */
        private int decodeValue(com.f1j.util.String2IntMap map, String input) throws InvalidValueException
        {
            int result = map.invalidValue();
            do
            {
                try
                {
                    result = lookupValue(map, input);
                    // Clearing map ends the loop once a lookup succeeds.
                    map = null;
                }
                catch (InvalidValueException ive1)
                {
                    // If first or second Map fails to get a value,
                    // see if it is a text version of a number.
                    if (map != this)
                    {
                        // Second pass: retry against this map, which holds strings parsed on
                        // earlier calls.
                        map = this;
                    }
                    else
                    {
                        try
                        {
                            if (m_radix == RADIX_UNSPECIFIED)
                            {
                                result = Integer.decode(input).intValue();
                            }
                            else
                            {
                                result = Integer.parseInt(input, m_radix);
                            }
                            // Save off the value now that it has been parsed so it won't be parsed again
                            synchronized (this)
                            {
                                // The entry lives until onEnd drops the static map, and it is
                                // shared by every XML2Format instance.
                                put(input, result);
                            }
                            map = null;
                        }
                        catch (NumberFormatException nfe)
                        {
                            throw new InvalidValueException();
                        }
                    }
                }
            } while (map != null);
            return result;
        }
    }
}
