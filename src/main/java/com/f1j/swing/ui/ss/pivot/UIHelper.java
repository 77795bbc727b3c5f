package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.PivotRangeOptions;
import com.f1j.ss.pivot.Range;
import com.f1j.swing.engine.ss.JBook;

/**
 * Helper class for command UI updates
 */
public class UIHelper
{
    // Attributes
    //========================================================================== 

    private final JBook m_jBook;
    /**
     * These fields reflect the selection as of the last updateCommandUIInfo(); each is null or
     * false when there is nothing to report.
     */
    private PivotRange m_pivotRange;
    private Range m_range;
    private Field m_activeField;
    private com.f1j.ss.Range m_ssRange;
    private FieldSettings m_fieldSettings;
    private boolean m_sheetHasPivotRanges;

    private PivotRangeDef m_definition;
    private PivotRangeOptions m_options;
    
    private boolean m_rangeContainsFieldTitle;

    private PivotRange.EArea m_fieldOrientation;

    //
    // Constructors
    //========================================================================== 

    //	Construction with JBook

    /** 
     * Instantiates a new command ui helper class and initializes the Pivot objects
     *
     * @param jBook JBook control
     */
    public UIHelper(JBook jBook)
    {
        m_jBook = jBook;

        try
        {
            // A failure here is only logged; the helper then reports nothing selected.
            updateCommandUIInfo();
        }
        catch (Throwable e)
        {
            assert Debug.logException(e);
        }
    }

    //
    // Methods
    //========================================================================== 

    // clear all cached objects

    private void init()
    {
        m_pivotRange = null;
        m_range = null;
        m_activeField = null;
        m_ssRange = null;
        m_fieldSettings = null;
        m_sheetHasPivotRanges = false;
        m_definition = null;
        m_options = null;
        m_rangeContainsFieldTitle = false;
        m_fieldOrientation = null;
    }

    /**
     * Update the helper class objects.
     */
    public void updateCommandUIInfo()
    {
        // All fields are reset first, so values from an earlier selection never outlive a partial
        // or failed update.
        init();

        // Without a pivot group, every field stays null or false.
        if (m_jBook.getBook().hasPivotGroup())
        {
            PivotRangeModel model = m_jBook.getPivotRangeModel();

            // sheet has pivot ranges?

            m_sheetHasPivotRanges = (m_jBook.getSSView().getSheet().getPivotRangeCount() > 0);

            // get the selected PivotRange object

            m_pivotRange = m_jBook.getSelectedPivotRange();

            // Range, field, settings, the workbook range and definition are filled only when a
            // pivot range is selected.
            if (m_pivotRange != null)
            {
                m_range = model.getSelectedRange();
                
                if (m_range != null)
                {
                    m_rangeContainsFieldTitle = m_range.containsFieldTitle();
                }

                m_activeField = model.getActiveField();

                if (m_activeField != null)
                {
                    m_fieldOrientation = m_activeField.getOrientation();

                    // Summary and data fields have no FieldSettings; getFieldSettings() returns
                    // null for them.
                    if (!(m_activeField.isSummary()
                        || m_activeField.isDataField()))
                    {
                        // get the FieldSettings object for the selected Field object

                        m_fieldSettings = m_activeField.getFieldSettings();
                    }
                    else
                    {
                        m_fieldSettings = null;
                    }
                }

                // Get the ss.Range object for the selected PivotRange
                m_ssRange = m_jBook.getSelectedRange();
                
                m_definition = model.getPivotRangeDef();
                // The definition is expected to be non-null whenever a pivot range is selected.
                m_options = m_definition.getOptions();
            }
        }
    }

    /**
     * Returns the pivotRange.
     *
     *@return  PivotRange
     */
    public final PivotRange getPivotRange()
    {
        return m_pivotRange;
    }

    /**
     * Returns the range.
     *
     *@return  Range
     */
    public final Range getRange()
    {
        return m_range;
    }

    /**
     * Returns the activeField.
     *
     *@return  Field
     */
    public final Field getActiveField()
    {
        return m_activeField;
    }

    /**
     * Returns the fieldSettings.
     *
     *@return  FieldSettings
     */
    public final FieldSettings getFieldSettings()
    {
        return m_fieldSettings;
    }

    /**
     * Returns the ssRange.
     *
     *@return  com.f1j.ss.Range
     */
    public final com.f1j.ss.Range getSSRange()
    {
        return m_ssRange;
    }

    /**
     * Returns true if there's a PivotRange selected
     *
     *@return   boolean
     */
    public final boolean hasSelectedPivotRange()
    {
        return m_pivotRange != null;
    }

    /**
     * Returns true if there's a Field selected
     *
     *@return   boolean
     */
    public final boolean hasActiveField()
    {
        return m_activeField != null;
    }

    /**
     * Returns true if the sheet has PivotRange objects on it.
     *
     *@return   boolean
     */
    public final boolean sheetHasPivotRanges()
    {
        return m_sheetHasPivotRanges;
    }

    /**
     * Returns the definition.
     *
     *@return  PivotRangeDef
     */
    public final PivotRangeDef getDefinition()
    {
        return m_definition;
    }
    
    /**
     * Returns the options.
     *
     *@return  PivotRangeOptions
     */
    public final PivotRangeOptions getOptions()
    {
        return m_options;
    }

    /**
     * Indicates if the selected range contains a field title.
     *
     *@return   boolean
     */
    public final boolean rangeContainsFieldTitle()
    {
        return m_rangeContainsFieldTitle;
    }

    /**
     * Returns the orientation of the selected field, if any.
     *
     *@return  EArea
     */
    public final PivotRange.EArea getFieldOrientation()
    {
        return m_fieldOrientation;
    }

}
