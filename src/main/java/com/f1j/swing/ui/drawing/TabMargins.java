package com.f1j.swing.ui.drawing;

import com.f1j.drawing.Helpers;
import com.f1j.drawing.TextboxFormat;
import com.f1j.stdgui.tools.Units;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

//================================================================
//  TabMargins
//================================================================
public class TabMargins extends Tab {

    // Attributes
    private JCheckBox m_chkAutomatic;
    private JTextField m_txtLeft;
    private JTextField m_txtRight;
    private JTextField m_txtTop;
    private JTextField m_txtBottom;
    private Units m_units;
    private TextboxFormat m_format;

    public TabMargins(TabDialog dialog, TextboxFormat tf) {
        super(dialog, 1073741835);
        m_format = tf;

        // Units shares the dialog's group; margins are shown with two decimal places.
        m_units = new Units(dialog.getGroup());
        m_units.setDecimalPlaces(2);
    }

    protected void initLayout() {
        super.initLayout();

        m_chkAutomatic = getJCheckBox(1073872952);
        m_txtLeft = getJTextField(1073872944);
        m_txtRight = getJTextField(1073872948);
        m_txtTop = getJTextField(1073872946);
        m_txtBottom = getJTextField(1073872950);
    }

    public void actionPerformed(ActionEvent e) {
        // Toggling Automatic writes to the format right away, under the lock, rather than waiting
        // for set().
        if (e.getSource() == m_chkAutomatic) {
            getLock();
            try {
                m_format.setAutoMargins(m_chkAutomatic.isSelected());
                // initMarginValues reads the checkbox, so the fields are blanked when Automatic is
                // on and refilled when it is off.
                enableComponents();

                initMarginValues();
            } finally {
                releaseLock();
            }
        }

        super.actionPerformed(e);
    }

    protected void enableComponents() {
        // The margin panel is editable only while Automatic is unchecked.
        enablePanel(getJPanel(1073872953),
                    !m_chkAutomatic.isSelected());
    }

    public void init() throws java.lang.Throwable {
        // An undefined auto-margin setting is shown as checked.
        m_chkAutomatic.setSelected(m_format.isUndefined(TextboxFormat.eAutoMargins) ||
                                   m_format.isAutoMargins());

        initMarginValues();
    }

    public void set() throws java.lang.Throwable {
        // With Automatic on, the margins are left as they are.
        if (!m_chkAutomatic.isSelected()) {
            double dMargin;

            // Margins are written bottom, left, right, top; a bad field throws partway, leaving
            // earlier margins already written.
            if (!Double.isNaN(dMargin =
                              parseValue(TextboxFormat.eMarginBottom, m_txtBottom))) {
                m_format.setMarginBottom(dMargin);
            }

            if (!Double.isNaN(dMargin = parseValue(TextboxFormat.eMarginLeft, m_txtLeft))) {
                m_format.setMarginLeft(dMargin);
            }

            if (!Double.isNaN(dMargin =
                              parseValue(TextboxFormat.eMarginRight, m_txtRight))) {
                m_format.setMarginRight(dMargin);
            }

            if (!Double.isNaN(dMargin = parseValue(TextboxFormat.eMarginTop, m_txtTop))) {
                m_format.setMarginTop(dMargin);
            }
        }
    }

    /**
     * Set the text fields to the current settings.
     */
    private void initMarginValues() {
        m_txtBottom.setText(formatValue(TextboxFormat.eMarginBottom,
                                        m_format.getMarginBottom()));
        m_txtLeft.setText(formatValue(TextboxFormat.eMarginLeft,
                                      m_format.getMarginLeft()));
        m_txtRight.setText(formatValue(TextboxFormat.eMarginRight,
                                       m_format.getMarginRight()));
        m_txtTop.setText(formatValue(TextboxFormat.eMarginTop,
                                     m_format.getMarginTop()));
    }

    /**
     * Helper method which formats a unit value for display in the dialog box.
     * 
     * @param nProperty Property to retrieve
     * @param rValue Value to format
     * @return Formatted value
     */
    private String formatValue(TextboxFormat.EProperty nProperty, double rValue) {
        // Blank when the property is undefined or Automatic is on.
        return (((m_format.isUndefined(nProperty)) ||
                 (m_chkAutomatic.isSelected())
                 ? ""
                 : m_units.format(rValue, getDisplayUnits(), getAPIUnits())));
    }

    /**
     * Helper method which parses the value of a text field, formats it for the
     * API, and verifies it.
     * 
     * @param nProperty Property to set
     * @param textField Text field to parse
     * @return Text field value as NaN or a real value between specified bounds
     * @throws Throwable
     */
    private double parseValue(TextboxFormat.EProperty nProperty,
                              JTextField textField)
            throws java.lang.Throwable {
        String text = textField.getText();

        if (text.trim().length() == 0) {
            // Side effect: a blank field marks the property undefined here, so set() writes only
            // the margins that have values.
            m_format.setUndefined(nProperty);
            return Double.NaN;
        }

        // The range check is left to Helpers.checkTextMargin on the converted value.
        if (!m_units.parseInput(text, getDisplayUnits(), getAPIUnits()) ||
            !Helpers.checkTextMargin(m_units.m_rResult)) {
            throwDialogDataException(textField);
        }

        return m_units.m_rResult;
    }

    /**
     * Helper method which returns the units displayed in the dialog.
     * 
     * @return Dialog units
     */
    private final short getDisplayUnits() {
        // The display code 2 differs from the API code 4, so format and parse convert between the
        // two units.
        return 2;
    }

    /**
     * Helper method which returns the units used by the API.
     * 
     * @return API units
     */
    private final short getAPIUnits() {
        return 4;
    }
}
