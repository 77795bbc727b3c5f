package com.f1j.swing.ui.ss;

import com.f1j.drawing.paint.FontFormat;
import com.f1j.swing.tools.FontChooser;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/** The TabFont class represents a property page for
* editing a font format.
*/
class TabFont extends Tab {

    private FontChooser<FontFormat> m_fontChooser;
    private FontFormat m_format;

    private boolean m_bUndefinedAlwaysAllowed;

    /** Creates a new TabFont object.
     * @param dlg parent dialog
     * @param formatFont current font format
     * @param bUndefinedAlwaysAllowed flag to indicate if undefined attributes should always be allowed
     */
    TabFont(TabDialog dlg, FontFormat formatFont, boolean bUndefinedAlwaysAllowed) {
        super(dlg, 1073741985);
        m_format = formatFont;
        m_bUndefinedAlwaysAllowed = bUndefinedAlwaysAllowed;
    }

    /** <b>createCustomControl</b>
     *
     * @param rscDlg the dialog resource
     *
     * @return the created control
     */
    public JComponent createCustomControl(RscDialog rscDlg) {
        JComponent j = null;

        switch (rscDlg.m_nID) {
        case 1073872937:
            // The chooser is built with the format held when the control is created. A later
            // setFormat reaches it only through init.
            m_fontChooser = createFontChooser(m_format, this, 65519);

            j = m_fontChooser;

            break;

        default:
            j = super.createCustomControl(rscDlg);
        }

        return j;
    }

    /** init
     *
     * @throws Throwable error
     */
    public void init() throws Throwable {
        // Requires createCustomControl to have created the font chooser.
        m_fontChooser.setFormat(m_format, m_bUndefinedAlwaysAllowed);
    }

    /** set
     *
     * @throws Throwable error
     */
    public void set() throws Throwable {
        // The chooser's selections are written into the held FontFormat in place.
        m_fontChooser.getFormat(m_format);
    }

    /** Sets the format object of the font tab
    * @param formatFont current font format
    */
    void setFormat(FontFormat formatFont) {
        // The chooser is not updated here. The new format is shown at the next init and written by
        // set.
        m_format = formatFont;
    }

}
