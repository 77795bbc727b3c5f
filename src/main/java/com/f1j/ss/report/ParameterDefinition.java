package com.f1j.ss.report;

import com.obvivio.util.Collections;
import com.f1j.data.query.DataQuery;
import com.f1j.util.NumberFormat;
import com.f1j.util.StringHelpers;

import java.util.Iterator;

/**
 * This interface defines all aspects of a PDE parameter definition 
 *
 */
public interface ParameterDefinition {

    Iterator getDataSets();

    //This iterator shall contain DisplayType objects
    Iterator getAllDisplayTypes();

    //This iterator shall contain DisplayType objects
    Iterator getValidDisplayTypes();

    ParameterDefinition.DataType getDataType();

    void setDataType(DataType dataType);

    String getName();

    /**
     * Set the name of the parameter
     */
    void setName(String name);

    String getPrompt();

    void setPrompt(String prompt);

    /**
     * Returns the default parameter value
     * @return The default value or null if it isn't set
     */
    String getDefaultValue();

    String getDefaultDisplayValue();

    boolean isDefaultValueSet();

    /**
     * Sets the default value of the parameter.
     * @param defaultValue The default value
     */
    void setDefaultValue(String defaultValue);

    void setDefaultDisplayValue(String defaultDisplayValue);

    /**
     * Clears the default parameter value.
     */
    void clearDefaultValue();

    boolean isAllowBlanks();

    void setAllowBlanks(boolean allowBlanks);

    /**
     * Is the empty string allowed as a parameter value.
     * @return True if the empty string is allowed, otherwise false is returned
     */
    boolean isAllowNulls();

    /**
     * Set whether or not the empty string can be used as a value
     */
    void setAllowNulls(boolean allowNulls);

    /**
     * Returns the DataSet associated with this definition, or returns null if there isn't one.
     * @return The data set associated with the parameter, or null.
     */
    DataSet getDataSet();

    void setDataSet(DataSet dataSet);

    String getDisplayColumn();

    /**
     *  Set the display column or set it empty for none
     */
    void setDisplayColumn(String displayColumn);

    boolean isDynamic();

    void setDynamic(boolean dynamic);

    boolean isNotEchoInput();

    /**
     * Set the parameter to be not echo input. Only applicable for combobox prompts
     */
    void setNotEchoInput(boolean notEchoInput);

    NumberFormat getFormat();

    /**
     * The label shown for an item in a combo box is toString(), which stays empty until
     * setDisplayText is called. The constants of subclasses are shared statics, so setting text on
     * one affects every user.
     */
    abstract static class ComboBoxItemType {
        private String m_displayText="";
        public void setDisplayText ( String displayText ){ m_displayText = displayText; }
        public String toString(){ return m_displayText; }
    }

    public static class DataType extends ComboBoxItemType {

        public static final DataType BOOLEAN = new DataType(ReportParameter.EType.EBoolean, null);
        public static final DataType STRING  = new DataType(ReportParameter.EType.EString, null);
        public static final DataType DATETIME= new DataType(ReportParameter.EType.ETimeStamp, new short[]{3, 4});
        public static final DataType FLOAT   = new DataType(ReportParameter.EType.EDouble, new short[]{0, 1, 2, 5, 6, 7});
        public static final DataType INTEGER = new DataType(ReportParameter.EType.EInteger, new short[]{0, 1, 2, 5, 6, 7});
        public static final DataType FORMULA = new DataType(ReportParameter.EType.EFormula, null);
        public static final DataType CURRENCY = new DataType(ReportParameter.EType.ECurrency, new short[]{2});
        
        /**
         * Must equal the count of constants above (currently seven, with FORMULA and CURRENCY
         * included); adding a constant means raising this value.
         */
        public static final int NUMBER_OF_TYPES = 7;

        private final short[] m_formats;
        private final ReportParameter.EType m_type;

        /**
         * The constructor is private, so the constants above are the only instances and callers
         * compare them with ==.
         */
        private DataType(ReportParameter.EType value, short[] formats)
        {
            m_type = value;
            m_formats = formats;
        }

        public ReportParameter.EType getType()
        {
            return m_type;
        }

        /**
         * Returns the stored array itself, shared by every holder of the constant, so writing into
         * it changes the constant everywhere; null for BOOLEAN, STRING and FORMULA.
         */
        public short[] getFormatTypes()
        {
            return m_formats;
        }

        /**
         * This is the reverse of getType(), used when reading a stored parameter type back into
         * one of these constants.
         */
        public static DataType getDataTypeFromType(ReportParameter.EType type)
        {
            if ( type == ReportParameter.EType.EBoolean )
                return BOOLEAN;
            else if ( type == ReportParameter.EType.ETimeStamp )
                return DATETIME;
            else if ( type ==  ReportParameter.EType.EDouble ||
                      type ==  ReportParameter.EType.EDecimal )
                return FLOAT;
            else if ( type == ReportParameter.EType.EInteger )
                return INTEGER;
            else if ( type== ReportParameter.EType.EFormula )
                return FORMULA;
            else if ( type== ReportParameter.EType.ECurrency )
                return CURRENCY;
            else  {
                // Only with assertions enabled does an unlisted type fail here; otherwise it falls
                // through and maps to STRING like EString does.
                assert type ==  ReportParameter.EType.EString: "Unsupported parameter data type encounted.";
                return STRING;
            }

        }

        Iterator getFormats()
        {
            //TODO: return proper formats as described by m_formats
            return new Collections.EmptyIterator<Object>();
        }
    }
    public static class DisplayType extends ComboBoxItemType
    {
        /**
         * Arguments are (isList, staticOnly, editable, control). For example, COMBOBOX is a list
         * that may be dynamic and accepts typed input, while LISTBOX is the same list but not
         * editable.
         */
        public static final DisplayType CHECKBOX = new DisplayType(false, true, false, ReportParameter.EControlType.ECheckBox);
        public static final DisplayType TEXTFIELD= new DisplayType(false, true, true, ReportParameter.EControlType.ETextField);
        public static final DisplayType LISTBOX  = new DisplayType(true, false, false, ReportParameter.EControlType.EComboBox);
        public static final DisplayType COMBOBOX = new DisplayType(true, false, true, ReportParameter.EControlType.EEditableComboBox);
        public static final DisplayType RADIOBUTTON = new DisplayType(true, true, false, ReportParameter.EControlType.ERadioButtons);

        private final boolean m_listType;
        //Dynamic lists cannot be used
        private final boolean m_staticOnly;
        private final boolean m_editable;
        private final ReportParameter.EControlType m_controlType;

        /**
         * The constructor is private, so these five constants are the only display types and may
         * be compared with ==.
         */
        private DisplayType(boolean isList, boolean staticOnly, boolean editable, ReportParameter.EControlType controlType)
        {
            m_controlType = controlType;
            m_listType = isList;
            m_editable = editable;
            m_staticOnly = staticOnly;
        }

        /**
         * This is the inverse of getControlType for the five constants below; each control type
         * maps to exactly one display type.
         */
        static DisplayType getDisplayTypeFromControl(ReportParameter.EControlType value)
        {
            if ( value == ReportParameter.EControlType.ETextField )
                return TEXTFIELD;
            else if ( value ==  ReportParameter.EControlType.ECheckBox )
                return CHECKBOX;
            else if ( value == ReportParameter.EControlType.EComboBox )
                return LISTBOX;
            else if ( value == ReportParameter.EControlType.EEditableComboBox )
                return COMBOBOX;
            else  {
                // Only with assertions enabled does an unlisted control type fail here; otherwise
                // it silently maps to RADIOBUTTON.
                assert value ==  ReportParameter.EControlType.ERadioButtons: "Unexpected display type encountered";
                return RADIOBUTTON;
            }

        }

        public ReportParameter.EControlType getControlType()
        {
            return m_controlType;
        }

        public boolean isList()
        {
            return m_listType;
        }

        public boolean isEditable()
        {
            return m_editable;
        }

        public boolean isStaticOnly()
        {
            return m_staticOnly;
        }
    }

    public static class DataSet {
        private final String m_name;
        private final boolean m_isUseable;

        /**
         * The constructor is package-private, so DataSet instances are only created within this
         * package.
         */
        DataSet(String name, boolean isUseable)
        {
            m_name = name;
            m_isUseable = isUseable;
        }

        public boolean isUseable()
        {
            return m_isUseable;
        }

        public String getName()
        {
            return m_name;
        }

        public String toString()
        {
            return m_name;
        }

        /**
         * This matches either a plain String naming the data set or another DataSet with the same
         * name. The nameless branch uses StringHelpers.equals, so that side also handles a null
         * name.
         */
        public boolean equals(Object other)
        {
            if ( other instanceof String )
                return m_name.equals(other);
            else if ( other instanceof DataSet)
                return StringHelpers.equals(m_name, ((DataSet)other).getName() );
            else
                return false;
        }
    }

    public static class SelectionValue {
        private final boolean m_default;
        private final String m_value;
        private final String m_displayText;

        /**
         * Parameters are in the order (isDefault, displayText, value), while the fields are stored
         * as default, value and text; swapping the two strings would still compile.
         */
        public SelectionValue(boolean isDefault, String displayText, String value) {
            m_default = isDefault;
            m_displayText = displayText;
            m_value = value;
        }

        public boolean isDefault(){ return m_default; }
        public String getDisplayText(){ return m_displayText; }
        public String getValue() { return m_value; }
    }

    void setFormat(NumberFormat format);

    String getHelpText();

    void setHelpText(String helpText);

    boolean isHidden();

    void setHidden(boolean hidden);

    int getListLimit();

    void setListLimit(int listLimit);

    SelectionValue[] getSelections();

    /**
     * Sets the static selections of the list, this has no effect for comboboxes and radio buttons
     */
    void setSelections(SelectionValue[] selections);

    boolean isSortWhenPrompting();

    void setSortWhenPrompting(boolean sortWhenPrompting);

    DisplayType getDisplayType();

    void setDisplayType(DisplayType displayType);

    String getValueColumn();

    void setValueColumn(String valueColumn);

    Iterator getAllDataTypes();

    boolean isAllowNullValueValid();

    boolean isAllowBlankValueValid();

    boolean isDoNotEchoInputValid();

    boolean isSortValid();

    boolean isListLimitValid();

    boolean isStaticButtonValid();

    boolean isDynamicButtonValid();

    void validate();

    Iterator getDataSetColumns();

    boolean isDefaultWarningValid();

    boolean isPreviewButtonValid();

    DataQuery getDataQuery();

    String[] getColumnFilter();

    /**
     * Has the name of the parameter been changed
     * @return true if the name has been changed since the spreadsheet was loaded.
     */
    boolean hasNameChanged();

    boolean isViewTime();

    void setViewTime(boolean hasTimePart);

    void updateDisplayVariables();

    public abstract void setDefinedName( String definedName );
    public abstract String getDefinedName();
}
