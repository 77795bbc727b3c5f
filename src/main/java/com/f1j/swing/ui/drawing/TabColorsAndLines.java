/*
 * Tab that edits a shape's fill transparency and its line weight, dash style, effects and
 * arrowheads. The resource loader calls createCustomControl to build the picker controls against
 * the tab's FillFormat and LineFormat, and initLayout fetches the standard controls. init then
 * copies current values into the controls, and set writes them back. The transparency slider and
 * number wheel mirror each other and change the fill's opacity at once, while line weight is
 * written only on set. enableComponents and the event handlers enable each control group by
 * whether its format is used and visible.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.drawing.LineFormat;
import com.f1j.stdgui.tools.Units;
import com.f1j.swing.tools.NumberWheel;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

//================================================================
//  TabColorsAndLines
//================================================================
class TabColorsAndLines extends Tab {

    // Attributes
    private EffectsPicker m_ctlFillEffectsPicker;
    /**
     * Transparency is shown as a percentage, the inverse of the format's opacity.
     */
    private JSlider m_sldFillTransparency;
    private NumberWheel m_nwFillTransparency;

    private EffectsPicker m_ctlLineEffectsPicker;
    private LineDashStylePicker m_ctlLineDashPicker;
    private JTextField m_txtLineWeight;

    private ArrowStylePicker m_ctlArrowBeginStylePicker;
    private ArrowStylePicker m_ctlArrowEndStylePicker;
    private ArrowSizePicker m_ctlArrowBeginSizePicker;
    private ArrowSizePicker m_ctlArrowEndSizePicker;

    private FillFormat m_fillFormat;
    private LineFormat m_lineFormat;

    /**
     * Converts line weight text to and from the API value, rounded to two decimal places.
     */
    private Units m_units;

    TabColorsAndLines(TabDialog dialog, FillFormat ff, LineFormat lf) {
        super(dialog, 1073741832);
        m_fillFormat = ff;
        m_lineFormat = lf;

        m_units = new Units(dialog.getGroup());
        m_units.setDecimalPlaces(2);
    }

    protected void initLayout() {
        super.initLayout();

        m_sldFillTransparency = (JSlider) (getResourceManager().getCtl(1073872900));
        Dimension sldTranspSize = m_sldFillTransparency.getPreferredSize();
        // Only the width is overridden; the height stays what the slider reports.
        sldTranspSize.width = 100; // Custom making the slider larger.
        m_sldFillTransparency.setPreferredSize(sldTranspSize);
        
        m_nwFillTransparency = getNumberWheel(1073872901);

        m_txtLineWeight = getJTextField(1073872909);
    }

    public void init() throws java.lang.Throwable {
        initFill();
        initLine();
    }

    private void initFill() throws java.lang.Throwable {
        if (m_fillFormat.isUsed()) {
            // The +0.5 rounds to the nearest percent: opacity 0.25 gives 25.5, truncated to 25, so
            // the slider shows transparency 75.
            m_sldFillTransparency.setValue(100 -
                                           (int) (m_fillFormat.getOpacity() * 100 + 0.5));

            // When opacity is undefined the wheel is left blank, while the slider still takes the
            // getter's value.
            if (m_fillFormat.isUndefined(FillFormat.eOpacity)) {
                m_nwFillTransparency.setText("");
            } else {
                m_nwFillTransparency.setValue(100 -
                                              (int) (m_fillFormat.getOpacity() * 100 + 0.5));
            }
        }
    }

    private void initLine() throws java.lang.Throwable {
        if (m_lineFormat.isUsed()) {
            // The weight field is blank when the weight is undefined; otherwise it shows the value
            // in display units.
            m_txtLineWeight.setText(formatValue(m_lineFormat.getWeight(),
                                               m_lineFormat.isUndefined(LineFormat.eWeight)));
        }
    }

    public JComponent createCustomControl(RscDialog resources) {
        // Each recognised ID builds a picker bound to this tab's formats and keeps it in a field;
        // other IDs fall back to the base class. The enable checks dereference all seven fields,
        // so every one of these IDs must appear in the layout.
        switch (resources.m_nID) {
            case 1073872898:
                m_ctlFillEffectsPicker = new EffectsPicker(m_fillFormat, getClient());
                return m_ctlFillEffectsPicker;

            case 1073872905:
                m_ctlLineEffectsPicker = new EffectsPicker(m_lineFormat, getClient());
                return m_ctlLineEffectsPicker;

            case 1073872907:
                m_ctlLineDashPicker =
                        new LineDashStylePicker(m_lineFormat);
                return m_ctlLineDashPicker;

            case 1073872912:
                m_ctlArrowBeginStylePicker =
                        new ArrowStylePicker(m_lineFormat, true);
                return m_ctlArrowBeginStylePicker;

            case 1073872914:
                m_ctlArrowBeginSizePicker =
                        new ArrowSizePicker(m_lineFormat, true);
                return m_ctlArrowBeginSizePicker;

            case 1073872916:
                m_ctlArrowEndStylePicker =
                        new ArrowStylePicker(m_lineFormat, false);
                return m_ctlArrowEndStylePicker;

            case 1073872918:
                m_ctlArrowEndSizePicker =
                        new ArrowSizePicker(m_lineFormat, false);
                return m_ctlArrowEndSizePicker;

            default:
                break;
        }

        return super.createCustomControl(resources);
    }

    protected void enableComponents() {
        checkUseFillControls();
        checkUseLineControls();
        checkUseArrowControls();
    }

    /**
     * Only enable fill controls if fill applies to this shape type and
     * if this particular shape supports it.
     */
    private void checkUseFillControls() {
        // The picker updates its own enabled state; the slider and wheel follow the same
        // used-and-visible rule.
        m_ctlFillEffectsPicker.checkUsed();

        boolean isOn = (m_fillFormat.isUsed() && m_fillFormat.isVisible());

        m_sldFillTransparency.setEnabled(isOn);
        m_nwFillTransparency.setEnabled(isOn);
    }

    /**
     * Only enable line controls if line applies to this shape type and
     * if this particular shape supports it.
     */
    private void checkUseLineControls() {
        m_ctlLineEffectsPicker.checkUsed();
        m_ctlLineDashPicker.checkUsed();

        boolean isOn = (m_lineFormat.isUsed() && m_lineFormat.isVisible());
        m_txtLineWeight.setEnabled(isOn);
    }

    /**
     * Only enable arrow controls if these styles and sizes apply to this shape type
     * and if this particular shape supports them as determined by the EffectsPicker.
     * 
     */
    private void checkUseArrowControls() {
        m_ctlArrowBeginStylePicker.checkUsed();
        m_ctlArrowEndStylePicker.checkUsed();
        m_ctlArrowBeginSizePicker.checkUsed();
        m_ctlArrowEndSizePicker.checkUsed();
    }

    public void set() throws java.lang.Throwable {
        setFill();
        setLine();
    }

    private void setFill() throws java.lang.Throwable {
        if (m_fillFormat.isUsed()) {
            // A blank wheel marks opacity undefined; otherwise transparency 75 is written back as
            // (100-75)/100.0 = 0.25.
            if (m_nwFillTransparency.getText().trim().length() == 0) {
                m_fillFormat.setUndefined(FillFormat.eOpacity);
            } else {
                m_fillFormat.setOpacity((100 - m_nwFillTransparency.getValue()) / 100.0);
            }
        }
    }

    private void setLine() throws java.lang.Throwable {
        // Weight is written only when the line is used and visible, whereas the fill is written
        // whenever it is used.
        if (m_lineFormat.isUsed() && m_lineFormat.isVisible()) {
            // parseValue returns NaN for a blank field, and that marks the weight undefined
            // instead of setting a number.
            double weight = parseValue(m_txtLineWeight);

            if (Double.isNaN(weight)) {
                m_lineFormat.setUndefined(LineFormat.eWeight);
            } else {
                m_lineFormat.setWeight(weight);
            }
        }
    }

    /**
     * Helper method which formats a unit value for display in the dialog box.
     * 
     * @param rValue Value to format
     * @param bUndefined Whether the value is undefined
     * @return Formatted value
     */
    private String formatValue(double rValue, boolean bUndefined) {
        // Undefined values show as blank text, so a set that finds the field still blank marks the
        // weight undefined again.
        return (bUndefined
                ? ""
                : m_units.format(rValue, getDisplayUnits(), getAPIUnits()));
    }

    /**
     * Helper method which parses the value of a text field, formats it for the
     * API, and verifies it.
     * 
     * @param textField Text field to parse
     * @return Text field value as NaN or a real value between specified bounds
     * @throws Throwable
     */
    private double parseValue(JTextField textField)
            throws java.lang.Throwable {
        String required = textField.getText();

        if (required.trim().length() == 0) {
            return Double.NaN;
        }

        // Text that fails to parse, or whose value lies outside 0 to 1584 inclusive, is reported
        // through throwDialogDataException for this field.
        if (!m_units.parseInput(required, getDisplayUnits(), getAPIUnits()) ||
            (m_units.m_rResult < 0 || m_units.m_rResult > 1584.0)) {
            throwDialogDataException(textField);
        }

        return m_units.m_rResult;
    }

    /**
     * Helper method returns the units displayed in the dialog.
     * 
     * @return Dialog units
     */
    private final short getDisplayUnits() {
        // Display and API units return the same code, so format and parseInput use one unit on
        // both sides.
        return 4;
    }

    /**
     * Helper method returns the units used by the API.
     * 
     * @return API units
     */
    private final short getAPIUnits() {
        return 4;
    }


    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);

        try {
            Object source = e.getSource();

            // Wheel edits copy the value to the slider, change the opacity at once, and repaint
            // the fill effects picker so it redraws with the new opacity.
            if (source == m_nwFillTransparency) {
                // We are backwards on the dialog
                if (m_fillFormat.isUsed()) {
                    m_sldFillTransparency.setValue((int) m_nwFillTransparency.getValue());
                    m_fillFormat.setOpacity((100 -
                                             m_nwFillTransparency.getValue()) / 100.0);
                    m_ctlFillEffectsPicker.repaint();
                }

            } else if (source == m_ctlFillEffectsPicker) {
                checkUseFillControls();

            } else if (source == m_ctlLineEffectsPicker) {
                checkUseLineControls();
                checkUseArrowControls();

            } else if (source == m_ctlArrowBeginStylePicker) {
                // A style change re-checks only the size picker on the same end of the line.
                m_ctlArrowBeginSizePicker.checkUsed();

            } else if (source == m_ctlArrowEndStylePicker) {
                m_ctlArrowEndSizePicker.checkUsed();
            }
        } catch (Throwable thr) {
        }
    }

    public void stateChanged(ChangeEvent e) {
        super.stateChanged(e);

        // Slider moves push the value into the wheel and update opacity the same way wheel edits
        // do; for example, slider 40 gives opacity 0.6.
        if ((e.getSource() == m_sldFillTransparency) && m_fillFormat.isUsed()) {
            // We are backwards on the dialog
            m_nwFillTransparency.setValue(m_sldFillTransparency.getValue());

            m_fillFormat.setOpacity((100 - m_sldFillTransparency.getValue()) /
                                    100.0);

            m_ctlFillEffectsPicker.repaint();
        }
    }
}
