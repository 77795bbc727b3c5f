package com.f1j.swing.ui.drawing;

import com.f1j.drawing.PlacementFormat;
import com.f1j.stdgui.tools.Units;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

//================================================================
//  TabSize
//================================================================
public class TabSize extends Tab {

    // Attributes
    private JTextField m_txtHeight;
    private JTextField m_txtWidth;
    private JTextField m_txtRotation;
    private JTextField m_txtScaleHeight;
    private JTextField m_txtScaleWidth;
    private JCheckBox m_chkLockAspectRatio;
    private JCheckBox m_chkRelativeToOriginalSize;
    private Units m_units;
    private PlacementFormat m_format;

    public TabSize(TabDialog dialog, PlacementFormat pf) {
        super(dialog, 1073741833);
        m_format = pf;

        // Units shares the dialog's group; sizes are shown with two decimal places.
        m_units = new Units(dialog.getGroup());
        m_units.setDecimalPlaces(2);
    }

    protected void initLayout() {
        super.initLayout();

        m_txtHeight = getJTextField(1073872920);
        m_txtWidth = getJTextField(1073872922);
        m_txtRotation = getJTextField(1073872924);
        m_txtScaleHeight = getJTextField(1073872926);
        m_txtScaleWidth = getJTextField(1073872928);
        m_chkLockAspectRatio = getJCheckBox(1073872930);
        m_chkRelativeToOriginalSize = getJCheckBox(1073872931);
    }

    public void init() throws java.lang.Throwable {
        m_txtHeight.setText(formatValue(PlacementFormat.eHeight, m_format.getHeight()));
        m_txtWidth.setText(formatValue(PlacementFormat.eWidth, m_format.getWidth()));
        m_txtRotation.setText(formatInt(PlacementFormat.eRotation, m_format.getRotation()));
        m_txtScaleHeight.setText(formatInt(PlacementFormat.eScaleHeight, m_format.getScaleHeight()));
        m_txtScaleWidth.setText(formatInt(PlacementFormat.eScaleWidth, m_format.getScaleWidth()));
        m_chkLockAspectRatio.setSelected(m_format.isLockAspectRatio());
        m_chkRelativeToOriginalSize.setSelected(m_format.isScaleRelativeToOriginalSize());
    }

    public void set() throws java.lang.Throwable {
        // Blank fields leave their property as it is.
        m_format.setLockAspectRatio(m_chkLockAspectRatio.isSelected());
        m_format.setScaleRelativeToOriginalSize(m_chkRelativeToOriginalSize.isSelected());

        double dValue;
        if (!Double.isNaN(dValue = parseValue(m_txtHeight))) {
            m_format.setHeight(dValue);
        }
        if (!Double.isNaN(dValue = parseValue(m_txtWidth))) {
            m_format.setWidth(dValue);
        }
        if (!Double.isNaN(dValue = parseInt(m_txtRotation))) {
            m_format.setRotation((int) dValue);
        }
        if (!Double.isNaN(dValue = parseInt(m_txtScaleHeight))) {
            m_format.setScaleHeight((int) dValue);
        }
        if (!Double.isNaN(dValue = parseInt(m_txtScaleWidth))) {
            m_format.setScaleWidth((int) dValue);
        }
    }

    /**
     * Helper method which formats a unit value for display in the dialog box.
     */
    private String formatValue(PlacementFormat.EProperty nProperty, double rValue) {
        // Blank when the property is undefined across the selection.
        return m_format.isUndefined(nProperty) ? "" : m_units.format(rValue, getDisplayUnits(), getAPIUnits());
    }

    private String formatInt(PlacementFormat.EProperty nProperty, int nValue) {
        return m_format.isUndefined(nProperty) ? "" : Integer.toString(nValue);
    }

    /**
     * Helper method which parses the value of a text field in display units and converts it to
     * API units.
     *
     * @return NaN for a blank field, else the value
     */
    private double parseValue(JTextField textField) throws java.lang.Throwable {
        String required = textField.getText();

        if (required.trim().length() == 0) {
            return Double.NaN;
        }
        if (!m_units.parseInput(required, getDisplayUnits(), getAPIUnits()) || m_units.m_rResult <= 0) {
            throwDialogDataException(textField);
        }
        return m_units.m_rResult;
    }

    /**
     * Helper method which parses a whole number (degrees or percent) of a text field.
     *
     * @return NaN for a blank field, else the value
     */
    private double parseInt(JTextField textField) throws java.lang.Throwable {
        String required = textField.getText().trim();

        if (required.length() == 0) {
            return Double.NaN;
        }
        try {
            return Integer.parseInt(required);
        } catch (NumberFormatException e) {
            throwDialogDataException(textField);
            return Double.NaN;
        }
    }

    /**
     * Helper method which returns the units displayed in the dialog, as on the margins tab.
     */
    private final short getDisplayUnits() {
        return 2;
    }

    /**
     * Helper method which returns the units used by the API.
     */
    private final short getAPIUnits() {
        return 4;
    }
}
