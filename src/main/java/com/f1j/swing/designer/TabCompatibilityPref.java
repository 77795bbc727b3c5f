/*
 * Preferences tab that moves the designer's compatibility settings between dialog controls and
 * their stores. init fills the controls: encoding radio groups come from the global preferences,
 * the target format and palette from the group's GroupCompatibilityOptions, and the theme folders
 * from the theme preferences. set writes each value back, then invalidates every chart in the open
 * design so it is laid out again. The two reset buttons restore default theme folders, which are
 * captured once when the tab is built. A button is enabled only while its text field differs from
 * that default.
 */
package com.f1j.swing.designer;

import com.f1j.drawing.Drawing;
import com.f1j.drawing.Shape;
import com.f1j.office.CompatibilityMode;
import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.office.PaletteMode;
import com.f1j.ss.FcChart;
import com.f1j.swing.tools.DialogResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

class TabCompatibilityPref extends Tab
{

    private JComboBox m_cboTargetFormat;
    private JComboBox m_cboDefaultPalette;
    private JTextField m_txtOfficeThemeFolderPath;
    private JButton m_btnResetOfficeThemePath;
    private JTextField m_txtCustomThemeFolderPath;
    private JButton m_btnResetCustomThemePath;
    private final com.f1j.drawing.theme.Preferences m_themePreferences = DesignFrame.getPreferences()
            .getThemePreferences();
    /**
     * Read once at construction, so a later change to the defaults is not seen by the reset
     * buttons.
     */
    private final String m_defaultOfficeThemeLocation = m_themePreferences.getDefaultOfficeThemesLocation();
    private final String m_defaultCustomThemeLocation = m_themePreferences.getDefaultCustomThemesLocation();

    TabCompatibilityPref(TabDialog parent) {
        super(parent, 1073741996);
    }

    public void initLayout() {
        super.initLayout();

        m_cboTargetFormat = getJComboBox(1073872936);
        getResourceManager().addComboBoxItems(m_cboTargetFormat, 1073741997);
        m_cboDefaultPalette = getJComboBox(1073872938);
        getResourceManager().addComboBoxItems(m_cboDefaultPalette, 1073741998);

        m_txtOfficeThemeFolderPath = getJTextField(1073872941);
        m_btnResetOfficeThemePath = getJButton(1073872942);
        m_txtCustomThemeFolderPath = getJTextField(1073872944);
        m_btnResetCustomThemePath = getJButton(1073872945);
    }

    public void init() {
        DialogResourceManager resources = getResourceManager();
        // Selection index 1 means UTF-8 or big-endian and 0 means the other choice; set reads the
        // group back with "> 0", so both directions agree.
        resources.setRadioGroupSelection(1073872947, DesignFrame.getPreferences().isUTF8() ? 1 : 0);
        resources.setRadioGroupSelection(1073872950, DesignFrame.getPreferences().isBigEndian() ? 1 : 0);

        // The combo index is the enum ordinal, so the items added from the resource must be in the
        // same order as the CompatibilityMode constants.
        m_cboTargetFormat.setSelectedIndex(GroupCompatibilityOptions.getInstance(DesignFrame.getGroup())
                .getCompatibilityMode().ordinal());

        m_cboDefaultPalette.setSelectedIndex(GroupCompatibilityOptions.getInstance(DesignFrame.getGroup())
                .getDefaultPaletteMode().ordinal());

        m_txtOfficeThemeFolderPath.setText(m_themePreferences.getOfficeThemesLocation());
        m_txtCustomThemeFolderPath.setText(m_themePreferences.getCustomThemesLocation());
    }

    public void set() throws Throwable {
        DialogResourceManager resourceManager = getResourceManager();
        DesignFrame.getPreferences().setUTF8(resourceManager.getRadioGroupSelection(1073872947) > 0);
        DesignFrame.getPreferences().setBigEndian(resourceManager.getRadioGroupSelection(1073872950) > 0);

        GroupCompatibilityOptions compatibilityOptions = GroupCompatibilityOptions
                .getInstance(DesignFrame.getGroup());

        // Compatibility Mode
        CompatibilityMode compatibilityMode = CompatibilityMode.values()[m_cboTargetFormat.getSelectedIndex()];
        // Stored both in the group's options and in the saved preferences, so the current group
        // and later sessions see the same mode.
        compatibilityOptions.setCompatibilityMode(compatibilityMode);
        DesignFrame.getPreferences().setCompatibilityMode(compatibilityMode);

        // Palette Mode
        PaletteMode paletteMode = PaletteMode.values()[m_cboDefaultPalette.getSelectedIndex()];
        compatibilityOptions.setDefaultPaletteMode(paletteMode);
        DesignFrame.getPreferences().setDefaultPaletteMode(paletteMode);

        // Theme Locations
        m_themePreferences.setOfficeThemesLocation(m_txtOfficeThemeFolderPath.getText());
        m_themePreferences.setCustomThemesLocation(m_txtCustomThemeFolderPath.getText());

        // Runs after the modes and theme folders are stored, so charts laid out again use the new
        // settings.
        relayoutCharts();
        updateButtons();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == m_btnResetOfficeThemePath) {
            m_txtOfficeThemeFolderPath.setText(m_defaultOfficeThemeLocation);
        } else if (source == m_btnResetCustomThemePath) {
            m_txtCustomThemeFolderPath.setText(m_defaultCustomThemeLocation);
        }
        // Passed on after the reset so the base tab still handles the event.
        super.actionPerformed(event);
    }

    @Override
    public void textUpdated() {
        updateButtons();
        // A text edit marks the tab modified, so its values are pending until set applies them.
        setModified(true);
    }

    private void updateButtons() {
        // Enabled only when the field differs from the default; for example, with a default of
        // "themes" and the text "themes", the button is disabled.
        m_btnResetOfficeThemePath.setEnabled(!m_txtOfficeThemeFolderPath.getText().equals(
                m_defaultOfficeThemeLocation));
        m_btnResetCustomThemePath.setEnabled(!m_txtCustomThemeFolderPath.getText().equals(m_defaultCustomThemeLocation));
    }

    private void relayoutCharts() {
        DesignEditor designEditor = DesignFrame.getInstance().getDesign();
        if (designEditor != null) {
            final Drawing drawing = designEditor.bookModel().getDrawing();
            for (int i = 0; i < drawing.getShapeCount(); i++) {
                final Shape shape = drawing.getShape(i);
                // Only FcChart shapes are invalidated; other drawing shapes are left alone.
                if (shape instanceof FcChart) {
                    // invalidate the chart so it is laid out again
                    ((FcChart) shape).getChartModel().getChart().invalidate(true);
                }
            }
        }
    }

}
