package com.f1j.swing.ui.ss;

import com.f1j.ss.CellFormat;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/** TabFill represents a brush format paint page. The
 * paint page may be used for dialogs like format conditional
 * or format cells.
 */
class TabFill extends Tab {
    private BrushChooser m_brushChooser;
    private CellFormat m_format;
    private ExtendedFormat m_extendedFormat;
    private boolean m_isUndefinedAlwaysAllowed;

    /** Creates a new TabFill
     * @param dlg parent dialog
     * @param format cell format to edit
     */
    TabFill(TabDialog dlg, CellFormat format) {
        super(dlg, 1073741984);
        m_format = format;
        m_extendedFormat = null;
        // With no CellFormat the flag starts false. It only becomes true for an ExtendedFormat if
        // setUndefinedAlwaysAllowed is called.
        m_isUndefinedAlwaysAllowed = (m_format == null ? false : m_format.isUndefinedAlwaysAllowed());
    }

    /** Creates a new TabFill object.
     * @param dlg parent dialog
     * @param format cell format to edit
     * @param extendedFormat extended format to edit when format is null
     */
    TabFill(TabDialog dlg, CellFormat format, ExtendedFormat extendedFormat) {
        super(dlg, 1073741984);
        m_format = format;
        m_extendedFormat = extendedFormat;
        m_isUndefinedAlwaysAllowed = (m_format == null ? false : m_format.isUndefinedAlwaysAllowed());
    }

    /** Sets whether the undefined pattern is always enabled
     * @param bAllow true if the undefined brush is
     * always allowed, false if it is allowed when the
     * current selection spans neighboring cells.
     */
    void setUndefinedAlwaysAllowed(boolean bAllow) {
        m_isUndefinedAlwaysAllowed = bAllow;
    }

    /** Creates custome controls
     * @param rscDlg the dialog resources
     * @return the compnenet
     */
    public JComponent createCustomControl(RscDialog rscDlg) {
        JComponent j = null;

        switch (rscDlg.m_nID) {
        case 1073873147:
            // The CellFormat takes precedence. If it is null, the ExtendedFormat must be non-null,
            // because it is dereferenced here and in init and set.
            if (m_format != null) {
                // The undefined-brush flag is not passed in this branch. init applies it through
                // setFormat.
                m_brushChooser = new BrushChooser(this, m_format.fill());
            } else {
                m_brushChooser = new BrushChooser(this, m_extendedFormat.getFillFormat(),
                            m_isUndefinedAlwaysAllowed);
            }

            j = m_brushChooser;

            break;

        default:
            j = super.createCustomControl(rscDlg);
        }

        return j;
    }


    /** init
     *
     * @throws Throwable book error
     */
    public void init() throws Throwable {
        // init requires createCustomControl to have created the brush chooser first.
        if (m_format != null) {
            m_brushChooser.setFormat(m_format.fill(), m_isUndefinedAlwaysAllowed);
        } else {
            m_brushChooser.setFormat(m_extendedFormat.getFillFormat(), m_isUndefinedAlwaysAllowed);
        }
    }

    /** Sets the user selections in the dialog
     * @throws Throwable book error
     */
    public void set() throws Throwable {
        if (m_format != null) {
            // The chooser's state is copied into the fill object of whichever format is current.
            m_brushChooser.getFormat(m_format.fill());
        } else {
            m_brushChooser.getFormat(m_extendedFormat.getFillFormat());
        }
    }

    /** Sets the format object of the Brush tab
    * @param format cell format to edit
    */
    void setFormat(CellFormat format) {
        // Each setFormat overload clears the other format so that init and set follow the latest
        // one. The undefined flag is not recomputed.
        m_format = format;
        m_extendedFormat = null;
    }

    /** Sets the format object of the Brush tab
    * @param extendedFormat cell format to edit
    */
    void setFormat(ExtendedFormat extendedFormat) {
        m_format = null;
        m_extendedFormat = extendedFormat;
    }
}
