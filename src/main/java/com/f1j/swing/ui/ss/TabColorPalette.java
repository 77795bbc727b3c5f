package com.f1j.swing.ui.ss;

import com.f1j.office.PaletteMode;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.PaletteColor;
import com.f1j.ss.styles.PaletteOptions;
import com.f1j.swing.tools.ColorPicker2;
import com.f1j.util.RscDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

/**
 * Tab for editing the workbook color palette.
 */
class TabColorPalette extends Tab {
    /**
     * The control fields stay null until initLayout looks them up, so the event handlers, init and
     * updateControls must not run before it.
     */
    private ColorPicker2 m_picker;
    private JButton m_modify;
    private JButton m_resetSelected;
    private JButton m_resetAll;
    private JCheckBox m_useThemeColors;
    private ColorPickerLayout m_layout;
    private PaletteOptions m_paletteOptions;

    /**
     * Creates a new TabColorPalette object.
     *
     * @param dlg parent dialog
     */
    public TabColorPalette(TabDialog dlg) {
        super(dlg, 1073741979);

        // The palette options are read once, when the tab is built. All edits go to this object,
        // and set() stores it back on the style sheet.
        m_paletteOptions = getBookModel().getBook().getStyleSheet()
            .getPaletteOptions();
        m_layout = m_paletteOptions.getPaletteEditorLayout();
    }

    /**
     * Returns the selected palette index.
     *
     * @return Returns the selected palette index.
     */
    private int getSelectedPaletteIndex() {
        // The cast holds only while the picker's current color is a PaletteColor. The picker is
        // built from the palette editor layout in createColorPicker.
        return ((PaletteColor) m_picker.getColor()).getPaletteIndex();
    }

    /**
     * actionPerformed
     *
     * @param ae the action event
     */
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();

        if (source == m_resetSelected) {
            // restore the selected palette entry
            m_paletteOptions.getPalette().setToDefault(getSelectedPaletteIndex());
            // The picker's adapter is invalidated after every palette change, so that it does not
            // keep showing the old entries.
            m_picker.getAdapter().invalidate();
            setModified(true);
        } else if (source == m_resetAll) {
            // restore all the palette entries
            m_paletteOptions.getPalette().setToDefault();
            m_picker.getAdapter().invalidate();
            setModified(true);
        } else if (source == m_modify) {
            // modify the selected palette entry
            Color newColor = JColorChooser.showDialog(this,
                    getResources().getString(1073741980),
                    m_picker.getColor().getAWTColor());

            // JColorChooser.showDialog returns null on cancel. In that case the palette and the
            // modified flag stay unchanged.
            if (newColor != null) {
                m_paletteOptions.getPalette().setPaletteEntry(
                    getSelectedPaletteIndex(), newColor);
                m_picker.getAdapter().invalidate();
                setModified(true);
            }
        }

        // The base handler runs for every event, including sources that none of the branches above
        // match.
        super.actionPerformed(ae);
    }

    /**
     * stateChanged
     *
     * @param ce the change event
     */
    public void stateChanged(ChangeEvent ce) {
        if (ce.getSource() == m_useThemeColors) {
            // A checked box maps to THEMED and an unchecked one to LEGACY. updateControls then
            // turns the three editing buttons off in THEMED mode.
            m_paletteOptions.setPaletteMode(m_useThemeColors.isSelected()
                ? PaletteMode.THEMED : PaletteMode.LEGACY);

            m_picker.getAdapter().invalidate();
            updateControls();
        }
    }

    /**
     * Create a color picker.
     *
     * @return the picker instance.
     */
    protected ColorPicker2 createColorPicker() {
        ColorPicker2 picker = new ColorPicker2(getGroup(), m_layout,
                m_layout.getDefaultColor(), true);
        picker.setShowCaptions(true);
        picker.setOpaque(false);

        return picker;
    }

    /**
     * createCustomControl
     *
     * @param rscDlg the dialog resource
     *
     * @return the created control
     */
    public JComponent createCustomControl(RscDialog rscDlg) {
        JComponent comp;

        // This resource id alone gets a ColorPicker2, which is why the cast in initLayout is
        // valid.
        switch (rscDlg.m_nID) {
        case 1073873116:
            comp = createColorPicker();

            break;

        default:
            comp = super.createCustomControl(rscDlg);

            break;
        }

        return comp;
    }

    /**
     * initLayout
     */
    protected void initLayout() {
        super.initLayout();

        // initialize the control variables after the controls have been placed
        // on the dialog
        m_picker = (ColorPicker2) getResourceManager().getCtl(1073873116);
        m_modify = getResourceManager().getJButton(1073873118);
        m_resetSelected = getResourceManager()
                              .getJButton(1073873119);
        m_resetAll = getResourceManager().getJButton(1073873120);
        m_useThemeColors = getResourceManager().getJCheckBox(
                1073873115);
        // The listener is added before init calls setSelected. That call can fire stateChanged,
        // which writes back the mode that was just read.
        m_useThemeColors.addChangeListener(this);
    }

    /**
     * init
     *
     * @throws Throwable error
     */
    public void init() throws Throwable {
        super.init();
        m_useThemeColors.setSelected(m_paletteOptions.getPaletteMode() == PaletteMode.THEMED);
        updateControls();
    }

    /**
     * set
     *
     * @throws Throwable error
     */
    public void set() throws Throwable {
        // Stores the options object, edited or not, on the current style sheet.
        getBookModel().getBook().getStyleSheet().setPaletteOptions(m_paletteOptions);
    }

    /**
     * Enables the palette editing buttons only when theme colors are not used.
     */
    private void updateControls() {
        boolean themed = m_paletteOptions.getPaletteMode() == PaletteMode.THEMED;
        m_modify.setEnabled(!themed);
        m_resetSelected.setEnabled(!themed);
        m_resetAll.setEnabled(!themed);
    }
}
