/*
 * A dialog for editing a report parameter definition's format through a NumberFormatChooser.
 * createCustomControl builds the chooser when asked for the matching control, and gives it the
 * definition's data type format types plus the book's value formats for each one. init loads the
 * definition's format into the chooser and set writes the chooser's choice back. Both rely on
 * createCustomControl having already created the chooser.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ParameterDefinition;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.NumberFormatChooser;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

public class ParameterFormatChooserDlg extends Dialog
{

    private NumberFormatChooser             m_numberFormatChooser;

    private final ParameterDefinition       m_paramDef;

    ParameterFormatChooserDlg(JBook book, ParameterDefinition paramDef)
    {
        super(book, 1073741824);
        m_paramDef = paramDef;
    }

    /**
     * Builds one value-format entry per format type of the parameter's data type, in the same
     * order, using the book group's basic locale info. Returns null when the data type reports no
     * format types; the assert only stops this when assertions are enabled.
     */
    private Object[] getFormats()
    {
        Object[] formats = null;
        short[] formatTypes = m_paramDef.getDataType().getFormatTypes();
        if (formatTypes != null)
        {
            formats = new Object[formatTypes.length];

            for (int i = 0; i < formats.length; ++i)
            {
                formats[i] = getBookModel().getBook().getValueFormats(formatTypes[i],
                        getBookModel().getBook().getGroup().getBasicLocaleInfo());
            }
        }
        else
        {
            // Shouldn't be possible to get here with no formats.
            assert false : "Should not be possible to get into the ParameterFormatChooserDlg with no formats to choose";
        }

        return formats;
    }

    @Override
    public void init() throws Throwable
    {
        super.init();
        
        // Passes the definition's own format object to the chooser. set later hands the same
        // object through the reverse conversion.
        m_numberFormatChooser.numberFormatToTextFormat(m_paramDef.getFormat()); 
    }

    @Override
    public void set() throws Throwable
    {
        super.set();
        
        m_numberFormatChooser.textFormatToNumberFormat(m_paramDef.getFormat());
    }

    @Override
    public JComponent createCustomControl(RscDialog wnd)
    {
        if (wnd.m_nID == 1073872896)
        {
            m_numberFormatChooser = new NumberFormatChooser(this, 65534, m_paramDef.getDataType().getFormatTypes(), getFormats());
            return m_numberFormatChooser;           
        }

        return super.createCustomControl(wnd);
    }

}
