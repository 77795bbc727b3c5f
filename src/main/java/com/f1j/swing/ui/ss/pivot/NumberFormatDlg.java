/*
 * Lets the user edit the number format held in a pivot field's settings. The constructor keeps the
 * settings and their NumberFormat, and createCustomControl builds a format chooser filled with
 * nine lists of value formats from the book. init gives the format a sample value taken from the
 * active cell and loads the format into the chooser. set writes the chooser's text back into that
 * same format object and stores it on the settings. m_formatChooser is null until
 * createCustomControl has built it, so init and set depend on that call happening first.
 */
package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.Book;
import com.f1j.ss.pivot.BaseFieldSettings;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.NumberFormatChooser;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.NumberFormat;
import com.f1j.util.RscDialog;
import com.f1j.util.Value;

import javax.swing.JComponent;

public class NumberFormatDlg extends Dialog
{
    private final BaseFieldSettings m_settings;
    private final NumberFormat m_format;

    private NumberFormatChooser m_formatChooser;


    public NumberFormatDlg(JBook jbook, BaseFieldSettings fieldSettings)
    {
        super(jbook, true, 1073741901);
        m_settings = fieldSettings;
        // This one object is changed in place by both init (sample value) and set (chooser text)
        // before set hands it back to the settings.
        m_format = m_settings.getNumberFormat();
    }

    public JComponent createCustomControl(RscDialog dlg)
    {
        switch (dlg.m_nID)
        {
            case 1073873044:
                // The chooser is kept in a field because init and set both read it.
                m_formatChooser = createNumberFormatChooser(this, 65534, getAllFormats(getJBook().getBook()));
                return m_formatChooser;
            default:
                return (super.createCustomControl(dlg));
        }
    }


    private static Object[] getAllFormats(Book b)
    {
        final BasicLocaleInfo bli = b.getGroup().getBasicLocaleInfo();
        // Slots 0 through 8 each get the book's value formats for that index, so the chooser
        // receives all nine lists in index order.
        final Object[] allFormats = new Object[9];
        for(int i = 0; i < allFormats.length; i++)
            allFormats[i] = b.getValueFormats(i, bli);
        return allFormats;
    }


    public void init()
    {
        try
        {
            final Value sample = new Value();
            final JBook jbook = getJBook();

            // The chooser's sample takes the number when the active cell holds one (type 1, or -1
            // in a formula or matrix cell), otherwise the cell text.
            if (Math.abs(jbook.getType()) == 1)
                sample.setValue(jbook.getNumber());
            else
                sample.setValue(new CharBuffer(jbook.getText()));

            // The sample is set before the chooser load on the next line, so the chooser reads a
            // format that already carries this cell's value.
            m_format.setValueFormatSampleValue(sample);

            m_formatChooser.numberFormatToTextFormat(m_format);
        }
        catch (F1Exception e)
        {
            // The logging call sits inside assert, so it runs only when assertions are enabled;
            // otherwise the exception is dropped and the chooser is left unloaded.
            assert(Debug.logExceptionAndAssert(e));
        }
    }


    public void set() throws Throwable
    {
        // The chooser's text must be parsed into m_format before the settings receive it, or they
        // would get the format as init left it.
        m_formatChooser.textFormatToNumberFormat(m_format);
        m_settings.setNumberFormat(m_format);
    }
}
