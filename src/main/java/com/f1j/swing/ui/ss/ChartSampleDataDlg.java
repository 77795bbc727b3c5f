/*
 * Collects six integers for generating random sample data for a chart and hands them to the
 * chart's data source. initLayout looks up the text fields and attaches an IntegerInputVerifier to
 * each. The verifier parses the text, checks it against inclusive bounds and, on success, writes
 * the number into the matching m_ field. init then copies those m_ values into the fields, so it
 * needs initLayout to have run first. set reads only the m_ fields, never the text, and passes
 * them to randomizeData; the category length field is disabled and gets no verifier when the chart
 * uses an x value scale.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.ChartGraphic;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ChartSampleDataDlg extends com.f1j.swing.ui.ss.Dialog
{
    /**
     * Inclusive bounds for the verifiers; for example, a series count of 0 or 256 is rejected with
     * an error and the old count is kept.
     */
    private static final int MIN_SERIES_COUNT = 1;
    private static final int MAX_SERIES_COUNT = 255;
    
    private static final int MIN_DATAPOINT_COUNT = 1;
    private static final int MAX_DATAPOINT_COUNT = 256;
    
    private static final int MIN_NAME_LENGTH = 1;
    private static final int MAX_NAME_LENGTH = 20;
    
    private static final int MIN_CATEGORY_LENGTH = 1;
    private static final int MAX_CATEGORY_LENGTH = 20;
    
    /**
     * Starting values that init shows and that set uses for any field the user leaves alone.
     */
    private static final int DEFAULT_SERIES_COUNT = 5;
    private static final int DEFAULT_DATAPOINT_COUNT = 10;
    private static final int DEFAULT_MINVALUE = 0;
    private static final int DEFAULT_MAXVALUE = 100;
    private static final int DEFAULT_NAME_LENGTH = 6;
    private static final int DEFAULT_CATEGORY_LENGTH = 8;
    
    private final ChartGraphic m_chart;
    
    private JTextField m_seriesCountText;
    private JTextField m_datapointCountText;
    private JTextField m_minValueText;
    private JTextField m_maxValueText;
    private JTextField m_nameLengthText;
    private JTextField m_categoryLengthText;
    
    /**
     * Hold the last accepted value of each field; a verifier changes one only after its text
     * parses and lies in range, so rejected input leaves the previous number here.
     */
    private int m_seriesCount = DEFAULT_SERIES_COUNT;
    private int m_datapointCount = DEFAULT_DATAPOINT_COUNT;
    private int m_minValue = DEFAULT_MINVALUE;
    private int m_maxValue = DEFAULT_MAXVALUE;
    private int m_nameLength = DEFAULT_NAME_LENGTH;
    private int m_categoryLength = DEFAULT_CATEGORY_LENGTH;

    public ChartSampleDataDlg( JBook jBook, ChartGraphic chart)
    {
        super(jBook, true, 1073741952);

        assert chart != null;
        m_chart = chart;
    }

    protected void initLayout()
    {
        super.initLayout();

        //cancel should work even if field contains some invalid value
        getCancelButton().setVerifyInputWhenFocusTarget(false);
        
        // The fields are looked up by numeric ID only after super.initLayout() has run.
        m_seriesCountText  = getJTextField(1073872915);
        m_datapointCountText  = getJTextField(1073873069);
        m_minValueText    = getJTextField(1073873071);
        m_maxValueText    = getJTextField(1073873073);
        m_nameLengthText  = getJTextField(1073873075);
        m_categoryLengthText  = getJTextField(1073873077);
        
        // disable category length in case category does not apply
        if ( !usesCategories())
        {
            // The field stays disabled and, below, gets no verifier, so m_categoryLength keeps its
            // default of 8 and is still passed to randomizeData.
            m_categoryLengthText.setEnabled(false);
        }

        m_seriesCountText.setInputVerifier( 
                new IntegerInputVerifier( 1073741953, MIN_SERIES_COUNT, MAX_SERIES_COUNT)
                {
                    protected void setValue(int value)
                    {
                        m_seriesCount = value;
                    }
                }
        );
        
        m_datapointCountText.setInputVerifier( 
                new IntegerInputVerifier( 1073741954, MIN_DATAPOINT_COUNT, MAX_DATAPOINT_COUNT)
                {
                    protected void setValue(int value)
                    {
                        m_datapointCount = value;
                    }
                }
        );
        
        // The bounds span the whole int range, so this verifier and the maximum's can never fail
        // their range check; only text that Integer.parseInt rejects, or the min/max comparison,
        // fails them.
        m_minValueText.setInputVerifier( 
                new IntegerInputVerifier( 1073741955, Integer.MIN_VALUE, Integer.MAX_VALUE)
                {
                    protected void setValue(int value)
                    {
                        m_minValue = value;
                    }
                    
                    public boolean verify( JComponent input)
                    {
                        // super.verify stores the parsed value through setValue before the
                        // comparison, so the old minimum is saved to put back on rejection. For
                        // example, with a maximum of 100, typing 150 stores 150, finds 150 > 100,
                        // restores the old minimum and returns false.
                        int previous = ChartSampleDataDlg.this.m_minValue;
                        boolean valid = super.verify( input);
                        if ( valid)
                        {
                            if ( ChartSampleDataDlg.this.m_minValue > ChartSampleDataDlg.this.m_maxValue)
                            {
                                showError( getImplString( 1073741960));
                                setValue( previous);
                                valid = false;
                            }                                    
                        }
                        return valid;
                    }   
                }
        );
        
        m_maxValueText.setInputVerifier( 
                new IntegerInputVerifier( 1073741956, Integer.MIN_VALUE, Integer.MAX_VALUE)
                {
                    protected void setValue(int value)
                    {
                        m_maxValue = value;
                    }
                    
                    public boolean verify( JComponent input)
                    {
                        // As with the minimum field, the new maximum is already stored when it is
                        // compared. A value below the current minimum, such as 20 against a
                        // minimum of 50, is reported and rejected.
                        boolean valid = super.verify( input);
                        if ( valid)
                        {
                            if ( ChartSampleDataDlg.this.m_minValue > ChartSampleDataDlg.this.m_maxValue)
                            {
                                showError( getImplString( 1073741960));
                                valid = false;
                            }                                    
                        }
                        return valid;
                    }
                }
        );
        
        m_nameLengthText.setInputVerifier( 
                new IntegerInputVerifier( 1073741957, MIN_NAME_LENGTH, MAX_NAME_LENGTH)
                {
                    protected void setValue(int value)
                    {
                        m_nameLength = value;
                    }
                }
        );

        // Only charts whose axis is not an x value scale get a category length verifier, matching
        // the disabled field above.
        if ( usesCategories())
        {
            m_categoryLengthText.setInputVerifier( 
                    new IntegerInputVerifier( 1073741958, MIN_CATEGORY_LENGTH, MAX_CATEGORY_LENGTH)
                    {
                        protected void setValue(int value)
                        {
                            m_categoryLength = value;
                        }
                    }
            );
        }
    }

    /**
     * Writes the m_ values into the fields; on first use these are the defaults, such as 5 series
     * and 10 data points. The category field is filled only when it applies.
     */
    public void init()
    {
        // set initial value;
        
        m_nameLengthText.setText( Integer.toString( m_nameLength));
        m_seriesCountText.setText( Integer.toString( m_seriesCount));
        m_datapointCountText.setText( Integer.toString( m_datapointCount));
        m_minValueText.setText( Integer.toString( m_minValue));
        m_maxValueText.setText( Integer.toString( m_maxValue));
        
        if ( usesCategories())
        {
            m_categoryLengthText.setText( Integer.toString( m_categoryLength));
        }       
    }
    
    /**
     * Uses the stored numbers rather than the field text, so text that failed verification has no
     * effect here; any F1Exception from the chart model passes out of set.
     */
    public void set() throws F1Exception
    {
        // Update chart model: 
        
        m_chart.getChartModel().getDataSource().randomizeData( 
                m_seriesCount, m_datapointCount, m_minValue, m_maxValue, 
                m_nameLength, m_categoryLength
        );
    }
    
    /**
     * True when the chart's axis is not an x value scale; it is read from the chart on every call.
     */
    private boolean usesCategories()
    {
        return !m_chart.getChartModel().getChart().isXValueScale();
    }
    
    /**
     * Base for each field's verifier; subclasses only supply setValue, which receives the parsed
     * number once it is in range.
     */
    private abstract class IntegerInputVerifier extends InputVerifier
    {
        /**
         * ID given to getImplString to name the field in the error message.
         */
        private final int m_dataNameID;
        private final int m_minValue;
        private final int m_maxValue;

        public IntegerInputVerifier( int dataNameID, int minValue, int maxValue)
        {
            m_dataNameID = dataNameID;
            m_minValue = minValue;
            m_maxValue = maxValue;
        }
        
        public boolean verify( JComponent input)
        {
            boolean valid = true;
            // The cast assumes the verifier is attached to a JTextField, as every one in
            // initLayout is.
            JTextField field = (JTextField)input;
            
            int value;
            try
            {
                // parseInt throws NumberFormatException for empty text, non-digits or values
                // beyond int range, such as "", "12a" or "3000000000", and all of these are
                // treated as invalid.
                value = Integer.parseInt( field.getText());
                if (    value < m_minValue
                     || value > m_maxValue
                )
                {
                    valid = false;
                }
                else
                {
                    setValue( value);
                }
            }
            catch( NumberFormatException nfe)
            {
                // number is invalid.
                valid = false;
            }

            if ( !valid)
            {
                // Bad syntax and out-of-range values give the same message, built from the field's
                // name and its bounds as text.
                showError( 
                        getResources().formatString(
                                1073741959, 
                                getImplString( m_dataNameID),
                                Integer.toString( m_minValue),
                                Integer.toString( m_maxValue)
                        ) 
                );
            }
            
            return valid;
        }

        /**
         * Called only with a value already inside the bounds.
         */
        protected abstract void setValue( int value);
    }
}
