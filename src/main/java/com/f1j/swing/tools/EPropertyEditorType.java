/*
 * Maps a report parameter's password flag, control type and value type to one of twenty singleton
 * editor kinds, each carrying its own Swing editor factory and optional validation. Callers pick a
 * kind with getEditorType or getEditorTypeForParameterType, then call getEditorComponent to build
 * a fresh editor seeded with a string value and choice list. validate builds another throwaway
 * editor from the value and calls its parsing getter, so any DialogDataException that getter
 * raises reaches the caller. Editable combo kinds reuse the matching text-field kind's editor
 * inside a ComboBox, and RadioButtons is the panel behind the radio-button kind.
 */
package com.f1j.swing.tools;

import com.f1j.ss.BookModel;
import com.f1j.ss.report.ReportParameter;
import com.f1j.swing.engine.ss.RefEdit;
import com.f1j.util.F1Enum;
import com.f1j.util.Group;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Each constant is an anonymous subclass built with a distinct short code from 0 to 19, and the
 * class cannot be instantiated from outside, so identity comparison with == is how kinds are
 * tested.
 */
public class EPropertyEditorType extends F1Enum {
    private EPropertyEditorType(short v) {
        super(v);
    }

    /**
     * Returns null when the value type matches none of the listed types, or when the control type
     * is not a text field or editable combo box for that type.
     */
    public static EPropertyEditorType getEditorType(ReportParameter rp) {
        // Password wins over every control and value type, so a password parameter always gets
        // EPassword.
        if (rp.isPassword())
            return EPassword;
        ReportParameter.EControlType controlType = rp.getControlType();
        // A missing control type is treated as a plain text field, so later isTextField checks do
        // not hit null; for example, an integer parameter with no control type resolves to
        // ETextFieldInteger.
        if (controlType == null)
            controlType = ReportParameter.EControlType.ETextField;
        else if (controlType.isComboBox())
            return EComboBox;
        else if (controlType.isCheckBox())
            return ECheckBox;
        else if (controlType.isRadioButtons())
            return ERadioButton;

        ReportParameter.EType type = rp.getType();

        // Each type branch ends its inner chain with an empty else, so an unmatched control type
        // drops out of the whole chain to the final return; double and decimal share the double
        // editors.
        if (type.isString())
            if (controlType.isTextField())
                return ETextFieldString;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableString;
            else ;
        else if (type.isInteger())
            if (controlType.isTextField())
                return ETextFieldInteger;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableInteger;
            else ;
        else if (type.isDouble() || type.isDecimal())
            if (controlType.isTextField())
                return ETextFieldDouble;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableDouble;
            else ;
        else if (type.isDate())
            if (controlType.isTextField())
                return ETextFieldDate;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableDate;
            else ;
        else if (type.isTime())
            if (controlType.isTextField())
                return ETextFieldTime;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableTime;
            else ;
        else if (type.isDateOrTime())
            if (controlType.isTextField())
                return ETextFieldDateTime;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableDateTime;
            else ;
        else if (type.isCurrency())
            if (controlType.isTextField())
                return ETextFieldCurrency;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableCurrency;
            else ;
        else if (type.isFormula())
            if (controlType.isTextField())
                return ETextFieldFormula;
            else if (controlType.isEditableComboBox())
                return EComboBoxEditableFormula;
            else ;

        return null;
    }

    /**
     * Each case pairs a small code with one exactly 16384 higher and maps both to the same
     * text-field kind; for example 3 and 16387 both give ETextFieldDouble, and any other code
     * leaves the result null.
     */
    public static EPropertyEditorType getEditorTypeForParameterType(int vin1ParameterType) {
        EPropertyEditorType editorType = null;
        switch (vin1ParameterType) {
            case 1:
            case 16385:
                editorType = EPropertyEditorType.ETextFieldString;
                break;
            case 2:
            case 16386:
                editorType = EPropertyEditorType.ETextFieldInteger;
                break;
            case 3:
            case 16387:
                editorType = EPropertyEditorType.ETextFieldDouble;
                break;
            case 4:
            case 16388:
                // Codes 4 and 16388 get the combined date-and-time field, not the date-only one.
                editorType = EPropertyEditorType.ETextFieldDateTime;
                break;
            case 5:
            case 16389:
                editorType = EPropertyEditorType.ETextFieldCurrency;
                break;
            case 6:
            case 16390:
                editorType = EPropertyEditorType.ETextFieldFormula;
                break;

        }
        return editorType;
    }

    /**
     * Each predicate matches exactly one constant: isTextField is true only for the string text
     * field, not for the other text-field kinds.
     */
    public boolean isTextField() {
        return this == ETextFieldString;
    }

    public boolean isIntegerTextField() {
        return this == ETextFieldInteger;
    }

    public boolean isDoubleTextField() {
        return this == ETextFieldDouble;
    }

    public boolean isCheckBox() {
        return this == ECheckBox;
    }

    public boolean isComboBox() {
        return this == EComboBox;
    }

    /**
     * True only for the editable string combo, not for the typed editable combos.
     */
    public boolean isComboBoxEditable() {
        return this == EComboBoxEditableString;
    }

    public boolean isRadioButton() {
        return this == ERadioButton;
    }

    public boolean isDateTextField() {
        return this == ETextFieldDate;
    }

    public boolean isTimeTextField() {
        return this == ETextFieldTime;
    }

    public boolean isDataTimeTextField() {
        return this == ETextFieldDateTime;
    }

    public boolean isCurrencyTextField() {
        return this == ETextFieldCurrency;
    }

    public boolean isFormulaTextField() {
        return this == ETextFieldFormula;
    }


    /**
     * The base kind builds no editor; each constant overrides this with its own component.
     */
    public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
        return null;
    }

    /**
     * Default validation accepts every value; kinds whose editor parses input override it.
     */
    public boolean validate(BookModel model, String value) throws DialogDataException {
        return true;
    }

    public static final EPropertyEditorType ETextFieldString = new EPropertyEditorType((short) 0) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            JTextField f = new JTextField(value);
            return f;
        }
    };
    public static final EPropertyEditorType ETextFieldInteger = new EPropertyEditorType((short) 1) {

        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {

            Group g = model.getBook().getGroup();
            // The boolean passed here is true for the integer kind and false for the double kind
            // below; the book's group is passed to the field, so model must have a book.
            NumberTextField f = new NumberTextField(g, true);
            f.setHorizontalAlignment(SwingConstants.LEFT);
            if (value != null)
                f.setText(value);
            return f;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            NumberTextField c = (NumberTextField) getEditorComponent(model, value, null);
            // The parsed result is discarded; validation relies on the getter throwing, and the
            // method never returns false.
            c.getInt();
            return true;
        }
    };
    public static final EPropertyEditorType ETextFieldDouble = new EPropertyEditorType((short) 2) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            Group g = model.getBook().getGroup();
            NumberTextField f = new NumberTextField(g, false);
            f.setHorizontalAlignment(SwingConstants.LEFT);
            if (value != null)
                f.setText(value);
            return f;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            NumberTextField c = (NumberTextField) getEditorComponent(model, value, null);
            c.getDouble();
            return true;
        }
    };
    public static final EPropertyEditorType ETextFieldDate = new EPropertyEditorType((short) 3) {

        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {

            // Ten columns and a date-only mode; the time and date-time kinds differ only in the
            // mode passed.
            DateTimeTextField f = new DateTimeTextField(model.getBook().getGroup(), 10, DateTimeTextField.EDateTimeType.EDateOnly);
            if (value != null)
                f.setText(value);
            return f;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            DateTimeTextField c = (DateTimeTextField) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }

    };
    public static final EPropertyEditorType ETextFieldTime = new EPropertyEditorType((short) 4) {

        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            DateTimeTextField f =
                    new DateTimeTextField(model.getBook().getGroup(), 10, DateTimeTextField.EDateTimeType.ETimeOnly);
            if (value != null)
                f.setText(value);
            return f;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            DateTimeTextField c = (DateTimeTextField) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType ETextFieldDateTime = new EPropertyEditorType((short) 5) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            DateTimeTextField f =
                    new DateTimeTextField(model.getBook().getGroup(), 10, DateTimeTextField.EDateTimeType.EDateTime);
            // Unlike the other text fields, a null value is written as an empty string instead of
            // leaving the field's initial text.
            f.setText(value == null ? "" : value);
            return f;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            DateTimeTextField c = (DateTimeTextField) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType ETextFieldCurrency = new EPropertyEditorType((short) 6) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            CurrencyTextField f = new CurrencyTextField(model.getBook().getGroup(), 10);
            if (value != null)
                f.setText(value);
            return f;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            CurrencyTextField c = (CurrencyTextField) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }


    };
    public static final EPropertyEditorType ETextFieldFormula = new EPropertyEditorType((short) 7) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            RefEdit f = new RefEdit(model, 1074792455, 10);
            if (value != null)
                f.setText(value);
            return f;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            // The editor is built only to parse the formula text; it is never shown.
            RefEdit c = (RefEdit) getEditorComponent(model, value, null);
            //Seek for an error in the formula.
            c.getFormulaString();
            return true;
        }

    };
    public static final EPropertyEditorType ECheckBox = new EPropertyEditorType((short) 8) {
        // Parses loosely: null gives false, "true" in any case gives true, a nonzero integer gives
        // true, and anything else falls through to the double test.
        private boolean getBoolean(String value) {
            if (value == null)
                return false;
            if (value.equalsIgnoreCase("true"))
                return true;
            try {
                // An integer zero is not handled here but falls through, so "0" reaches the double
                // parse, equals 0 and returns false.
                if (Integer.parseInt(value) != 0)
                    return true;
            } catch (NumberFormatException e) {
            }
            try {
                // Here "2.5" fails the integer parse, parses as 2.5 and so returns true, while
                // "0.0" returns false; "NaN" parses and is not equal to 0, so it also returns
                // true.
                if (Double.parseDouble(value) == 0)
                    return false;
            } catch (NumberFormatException e) {
                // Text that is neither number, such as "yes", gives false.
                return false;
            }
            return true;
        }


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            // No label or icon is set, only the initial checked state.
            JCheckBox cb = new JCheckBox(null, null, getBoolean(value));
            return cb;
        }
    };
    public static final EPropertyEditorType ERadioButton = new EPropertyEditorType((short) 9) {

        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            // vals may be null, which gives an empty panel; the value is matched against button
            // labels with exact, case-sensitive equality.
            RadioButtons rbs = new RadioButtons(vals);
            rbs.setSelectedItem(value);
            return rbs;
        }
    };
    public static final EPropertyEditorType EComboBox = new EPropertyEditorType((short) 10) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            // With a null choice list the combo starts empty; since it is not editable, selecting
            // a value absent from the list leaves the selection unchanged.
            JComboBox c = vals == null ? new JComboBox() : new JComboBox(vals);
            if (value != null)
                c.setSelectedItem(value);
            return c;
        }
    };

    public static final EPropertyEditorType EComboBoxEditableString = new EPropertyEditorType((short) 11) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            JComboBox c = vals == null ? new JComboBox() : new JComboBox(vals);
            c.setEditable(true);
            // An editable combo accepts any text, so the value is shown even when it is not among
            // vals, and null becomes an empty string.
            c.setSelectedItem(value == null ? "" : value);
            return c;
        }
    };

    public static final EPropertyEditorType EComboBoxEditableInteger = new EPropertyEditorType((short) 12) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {

            // Reuses the integer text field as the combo's editor; the cast needs that editor to
            // be a javax.swing.JTextField, and the same holds for each typed editable combo below.
            ComboBox c = new ComboBox((javax.swing.JTextField) ETextFieldInteger.getEditorComponent(model, value, vals), value, vals);
            return c;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            // Validation passes no choice list, so only the typed-in value is parsed by the
            // ComboBox getter.
            ComboBox c = (ComboBox) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };

    public static final EPropertyEditorType EComboBoxEditableDouble = new EPropertyEditorType((short) 13) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {

            ComboBox c = new ComboBox((javax.swing.JTextField) ETextFieldDouble.getEditorComponent(model, value, vals), value, vals);
            return c;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            ComboBox c = (ComboBox) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType EComboBoxEditableDate = new EPropertyEditorType((short) 14) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {

            ComboBox c = new ComboBox((javax.swing.JTextField) ETextFieldDate.getEditorComponent(model, value, vals), value, vals);
            return c;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            ComboBox c = (ComboBox) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType EComboBoxEditableTime = new EPropertyEditorType((short) 15) {
        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            ComboBox c = new ComboBox((javax.swing.JTextField) ETextFieldTime.getEditorComponent(model, value, vals), value, vals);
            return c;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            ComboBox c = (ComboBox) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType EComboBoxEditableDateTime = new EPropertyEditorType((short) 16) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            ComboBox c = new ComboBox((javax.swing.JTextField) ETextFieldDateTime.getEditorComponent(model, value, vals), value, vals);
            return c;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            ComboBox c = (ComboBox) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType EComboBoxEditableCurrency = new EPropertyEditorType((short) 17) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            ComboBox c = new ComboBox((javax.swing.JTextField) ETextFieldCurrency.getEditorComponent(model, value, vals), value, vals);
            return c;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            ComboBox c = (ComboBox) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType EComboBoxEditableFormula = new EPropertyEditorType((short) 18) {


        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            // The cast requires the formula kind's editor to be a javax.swing.JTextField for this
            // combo to be built.
            ComboBox c = new ComboBox((javax.swing.JTextField) ETextFieldFormula.getEditorComponent(model, value, vals), value, vals);
            return c;
        }


        public boolean validate(BookModel model, String value) throws DialogDataException {
            ComboBox c = (ComboBox) getEditorComponent(model, value, null);
            c.getValue();
            return true;
        }
    };
    public static final EPropertyEditorType EPassword = new EPropertyEditorType((short) 19) {

        public JComponent getEditorComponent(BookModel model, String value, String[] vals) {
            // Ten columns; the value is placed as the initial, masked text.
            JPasswordField f = new JPasswordField(value, 10);
            return f;
        }
    };


    /**
     * Stacks one radio button per value in a single column and keeps them in one ButtonGroup so at
     * most one is selected at a time.
     */
    public static class RadioButtons extends javax.swing.JPanel {

        /**
         * Private, so panels are created only through the radio-button kind's factory.
         */
        private RadioButtons(String[] values) {
            setLayout(new GridBagLayout());
            setItems(values);
        }

        /**
         * Clears the panel first, so component index i is always the button for values[i]; a null
         * array leaves the panel empty.
         */
        public void setItems(String[] values) {
            removeAll();
            if (values != null) {
                ButtonGroup group = new ButtonGroup();
                for (int idx = 0; idx < values.length; ++idx) {
                    // Each button goes in row idx of column 0, anchored to the top left with no
                    // stretching or padding.
                    add(new JRadioButton(values[idx]), new GridBagConstraints(0, idx, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    // Fetches the button just added at the same index, relying on the panel
                    // holding nothing but these buttons.
                    group.add(getRadioButton(idx));
                }
            }
        }

        /**
         * Counts all child components, which equals the number of buttons because setItems adds
         * nothing else.
         */
        public int getCount() {
            return getComponentCount();
        }

        public javax.swing.JRadioButton getRadioButton(int index) {
            // The cast assumes every child is a radio button; an index outside 0 to getCount() - 1
            // throws.
            return (javax.swing.JRadioButton) getComponent(index);
        }

        /**
         * Scans in display order and returns -1 when no button is selected.
         */
        public int getSelectedIndex() {
            for (int idx = 0; idx < getCount(); ++idx)
                if (getRadioButton(idx).isSelected())
                    return idx;
            return -1;
        }

        /**
         * Selects each button whose label equals value; in a freshly built panel a value matching
         * no label, or null, selects nothing.
         */
        public void setSelectedItem(String value) {
            for (int idx = 0; idx < getCount(); ++idx) {
                String v = getRadioButton(idx).getText();
                getRadioButton(idx).setSelected(v.equals(value));
            }
        }

        /**
         * The listener is attached only to the buttons present now, so buttons created by a later
         * setItems call do not receive it.
         */
        public void addActionListener(ActionListener listener) {
            for (int idx = 0; idx < getCount(); ++idx)
                getRadioButton(idx).addActionListener(listener);
        }

        public void removeActionListener(ActionListener listener) {
            for (int idx = 0; idx < getCount(); ++idx)
                getRadioButton(idx).removeActionListener(listener);
        }

        /**
         * Returns the selected button's label, or null when nothing is selected.
         */
        public String getSelectedItem() {
            int index = getSelectedIndex();
            return index < 0 ? null : getRadioButton(index).getText();
        }
    }


}
