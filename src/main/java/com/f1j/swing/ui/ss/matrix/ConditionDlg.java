/*
 * Edits a ConditionModel in a modal dialog whose controls choose a column, an operation, an
 * optional field modifier, the not, null and script flags, and a value. The constructor builds the
 * modifier wrappers and initLayout builds the operation wrappers; each wrapper registers itself in
 * a map keyed by its enum value. init then selects the wrappers matching the model's current
 * state. After loading, every control change or value edit writes the whole control state back
 * into the model and shows the text that the FilterAndGroupModel builds from it. The m_isIniting
 * flag keeps listeners from doing this while controls are being filled.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.ss.matrix.ConditionModel;
import com.f1j.ss.matrix.FilterAndGroupModel;
import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollText;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.event.DocumentEvent;

public class ConditionDlg extends com.f1j.swing.tools.Dialog {

    private final ConditionModel            m_model;
    private final MetaDataColumnCollection  m_collCollection;

    /**
     * Maps each Operation to its OperationWrapper so that init can select the combo entry for the
     * model's operation; it is filled by the OperationWrapper constructor, so it is empty until
     * initLayout has run.
     */
    private final Map                   m_operationMap = new HashMap();
    /**
     * Maps each FieldModifier to its FieldModifierWrapper; it is filled by the constructor calls
     * below and used to reselect a modifier in populateModifiers.
     */
    private final Map                   m_modifierMap = new HashMap();
    private final FieldModifierWrapper[]m_listTextModifiers;
    private final FieldModifierWrapper[]m_listDateModifiers;
    private final FieldModifierWrapper[]m_listTimeModifiers;
    /**
     * Always the first entry of the modifier combo, whatever the column type.
     */
    private final FieldModifierWrapper  m_unmodifiedModifier;


    /**
     * Helper texts are read once here and swapped into m_helper by setHelper.
     */
    private final String    m_inHelperString;
    private final String    m_yearHelperString;
    private final String    m_monthHelperString;
    private final String    m_dayHelperString;

    private JComboBox       m_fieldCombo;
    private JComboBox       m_operationsCombo;
    private JComboBox       m_modifierCombo;
    private JCheckBox       m_isScriptCheckBox;
    private JCheckBox       m_isNotCheckBox;
    private JCheckBox       m_isNullCheckBox;
    private ScrollText      m_valueField;
    private Label           m_commands;
    private Label           m_helper;
    private FilterAndGroupModel   m_groupModel;
    private boolean         m_isIniting = false;

    public ConditionDlg(JBook ssv, ConditionModel model, FilterAndGroupModel groupModel) {
        super(ssv, ssv.getAdapter(), Resources.lockAndGetResources(ssv.getAdapter().getGroup()), true,
                1073741885, 1073741885);
        m_inHelperString = getResources().getString(1073741902);
        m_yearHelperString = getResources().getString(1073741899);
        m_monthHelperString = getResources().getString(1073741900);
        m_dayHelperString = getResources().getString(1073741901);
        m_groupModel = groupModel;
        m_model = model;
        m_collCollection = groupModel.getColumnCollection();
        m_unmodifiedModifier = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.UNMODIFIED, 1073741888);

        m_listTextModifiers = new FieldModifierWrapper[3];
        m_listTextModifiers[0] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.TRIM, 1073741889);
        m_listTextModifiers[1] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.UPPER, 1073741890);
        m_listTextModifiers[2] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.LOWER, 1073741891);

        m_listDateModifiers = new FieldModifierWrapper[4];
        m_listDateModifiers[0] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.QUARTER, 1073741892);
        m_listDateModifiers[1] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.YEAR, 1073741893);
        m_listDateModifiers[2] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.MONTH, 1073741894);
        m_listDateModifiers[3] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.DAY, 1073741895);

        m_listTimeModifiers = new FieldModifierWrapper[3];
        m_listTimeModifiers[0] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.HOUR, 1073741896);
        m_listTimeModifiers[1] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.MINUTE, 1073741897);
        m_listTimeModifiers[2] = new FieldModifierWrapper(MatrixCommandBuilder.FieldModifier.SECOND, 1073741898);
    }

    protected void initLayout() {

        super.initLayout();
        // Set while the combos are filled, so that action and document events raised by addItem do
        // not rebuild the model from half-built controls.
        m_isIniting = true;

        m_commands = getLabel(1073872964);
        m_helper = getLabel(1073872960);
        m_modifierCombo = getJComboBox(1073872953);


        m_fieldCombo = getJComboBox(1073872941);
        m_fieldCombo.addActionListener(this);
        MetaDataColumnCollection.Column[] arrColumns = m_collCollection.getColumns();
        for (int i = 0; i < arrColumns.length; i++) {
            m_fieldCombo.addItem(arrColumns[i]);
        }

        m_isScriptCheckBox = getJCheckBox(1073872956);
        m_isNotCheckBox = getJCheckBox(1073872962);
        m_isNullCheckBox = getJCheckBox(1073872961);

        // The seven operations are added in this fixed order, so the first one is selected until
        // init picks the model's operation.
        m_operationsCombo = getJComboBox(1073872955);
        m_operationsCombo.addItem(new OperationWrapper(MatrixCommandBuilder.Operation.EQUALS, 1073741909));
        m_operationsCombo.addItem(new OperationWrapper(MatrixCommandBuilder.Operation.GREATER, 1073741910));
        m_operationsCombo.addItem(new OperationWrapper(MatrixCommandBuilder.Operation.GREATER_OR_EQUALS, 1073741911));
        m_operationsCombo.addItem(new OperationWrapper(MatrixCommandBuilder.Operation.IN, 1073741912));
        m_operationsCombo.addItem(new OperationWrapper(MatrixCommandBuilder.Operation.LESS, 1073741913));
        m_operationsCombo.addItem(new OperationWrapper(MatrixCommandBuilder.Operation.LESS_OR_EQUALS, 1073741914));
        m_operationsCombo.addItem(new OperationWrapper(MatrixCommandBuilder.Operation.NOT_EQUAL, 1073741915));

        m_valueField = getScrollText(1073872958);
        m_valueField.addDocumentListener(this);

        m_isIniting = false;
    }

    /**
     * All three document callbacks rebuild the model and the command text on every edit of the
     * value field, unless controls are being loaded.
     */
    public void removeUpdate(DocumentEvent e){
        if (!m_isIniting)
            setCommands();
    }

    public void insertUpdate(DocumentEvent e){
        if (!m_isIniting)
            setCommands();
    }
    public void changedUpdate(DocumentEvent e){
        if (!m_isIniting)
            setCommands();
    }

    public void init() throws Throwable {
        super.init();
        m_isIniting = true;

        // Finds the column whose field equals the model's field; if none matches, the first column
        // is selected instead.
        MetaDataColumnCollection.Column selectItem = null;
        int itemsCnt = m_fieldCombo.getItemCount();
        for (int i = 0; i < itemsCnt; i++) {
            MetaDataColumnCollection.Column column = (MetaDataColumnCollection.Column)m_fieldCombo.getItemAt(i);
            if (column.getField().equals(m_model.getField())) {
                selectItem = column;
                break;
            }
        }
        if (selectItem == null)
            m_fieldCombo.setSelectedIndex(0);
        else
            m_fieldCombo.setSelectedItem(selectItem);

        m_isNotCheckBox.setSelected(m_model.isNot());
        m_isNullCheckBox.setSelected(m_model.isNull());
        m_isScriptCheckBox.setSelected(m_model.isScript());
        if (m_model.getOperation() != null)
            m_operationsCombo.setSelectedItem(m_operationMap.get(m_model.getOperation()));
        if (m_model.getValue() != null)
            m_valueField.setText(m_model.getValue());

        // The flag is cleared before populateModifiers, which sets and clears it itself, and
        // before setCommands, which then writes the loaded state back into the model.
        m_isIniting = false;
        populateModifiers(m_model.getFieldModifier());
        setHelper();
        setCommands();
        updateControls();
    }

    /**
     * Rebuilds the modifier combo for the selected column's type and selects the given modifier
     * when it is not null; with null, the combo's default selection applies.
     */
    private void populateModifiers(MatrixCommandBuilder.FieldModifier modifier) {
        m_isIniting = true;
        MetaDataColumnCollection.Column column = (MetaDataColumnCollection.Column)m_fieldCombo.getSelectedItem();

        m_modifierCombo.removeAllItems();
        m_modifierCombo.addItem(m_unmodifiedModifier);
        // text column types get the text modifiers, date/time column types the date and time modifiers
        if ((column.getType() & 0x3c00) > 0) {
            for (int i = 0; i < m_listTextModifiers.length; i++)
                m_modifierCombo.addItem(m_listTextModifiers[i]);
        }
        else if ((column.getType() & 0x3c000) > 0) {
            if (column.getType() == 16384 || column.getType() == 49152) {
                for (int i = 0; i < m_listDateModifiers.length; i++)
                    m_modifierCombo.addItem(m_listDateModifiers[i]);
            }
            if (column.getType() == 49152 || column.getType() == 32768) {
                for (int i = 0; i < m_listTimeModifiers.length; i++)
                    m_modifierCombo.addItem(m_listTimeModifiers[i]);
            }
        }

        if (modifier != null) {
            m_modifierCombo.setSelectedItem(m_modifierMap.get(modifier));
        }

        // A combo that holds only the unmodified entry is disabled because there is nothing to
        // choose.
        m_modifierCombo.setEnabled(m_modifierCombo.getItemCount() > 1);
        m_isIniting = false;
    }

    private void setHelper(){

        // The IN operation takes precedence: its helper text is shown even when a DAY, MONTH or
        // YEAR modifier is selected.
        if (((OperationWrapper)m_operationsCombo.getSelectedItem()).getOperation() == MatrixCommandBuilder.Operation.IN)
            m_helper.setText(m_inHelperString);
        else {
            FieldModifierWrapper mod = (FieldModifierWrapper)m_modifierCombo.getSelectedItem();
			if (mod.getFieldModifier() == MatrixCommandBuilder.FieldModifier.DAY)
			    m_helper.setText(m_dayHelperString);
			else if (mod.getFieldModifier() == MatrixCommandBuilder.FieldModifier.MONTH)
			    m_helper.setText(m_monthHelperString);
			else if (mod.getFieldModifier() == MatrixCommandBuilder.FieldModifier.YEAR)
			    m_helper.setText(m_yearHelperString);
			else
			    m_helper.setText(" ");
        }
    }

    /**
     * Copies every control into the model, including the column's type and the value trimmed of
     * surrounding spaces (for example "  abc " becomes "abc"), then shows the condition text that
     * groupModel builds from the model.
     */
    private void setCommands(){
        MetaDataColumnCollection.Column column = (MetaDataColumnCollection.Column)m_fieldCombo.getSelectedItem();

        m_model.setField(column.getField(), column.getType());
        m_model.setFieldModifier(((FieldModifierWrapper)m_modifierCombo.getSelectedItem()).getFieldModifier());
        m_model.setScript(m_isScriptCheckBox.isSelected());
        m_model.setNot(m_isNotCheckBox.isSelected());
        m_model.setNull(m_isNullCheckBox.isSelected());
        m_model.setOperation(((OperationWrapper)m_operationsCombo.getSelectedItem()).getOperation());
        m_model.setValue(m_valueField.getText().trim());

        m_commands.setText(m_groupModel.createCondition(m_model));

    }

    /**
     * Verifies the model as the listeners last wrote it, then writes the controls into it once
     * more and refreshes the command text.
     */
    public void set() throws Throwable {
        super.set();
		m_model.verify();
		setCommands();
    }

    public void actionPerformed(ActionEvent ev) {

        // A new column can change which modifiers apply, so the modifier list is rebuilt with no
        // preselection before the helper and command text are refreshed.
        if (!m_isIniting && ev.getSource() == m_fieldCombo){
            populateModifiers(null);
            setHelper();
			setCommands();
			updateControls();
		}
		else if (!m_isIniting && (ev.getSource() == m_fieldCombo || ev.getSource() == m_operationsCombo
			|| ev.getSource() == m_modifierCombo || ev.getSource() == m_isScriptCheckBox
			|| ev.getSource() == m_isNotCheckBox || ev.getSource() == m_isNullCheckBox)) {
            // Only the null checkbox changes which controls are enabled; other changes just
            // refresh the helper and the model. While m_isIniting is set, events from these
            // controls go to the superclass handler instead.
            setHelper();
			setCommands();
			if (ev.getSource() == m_isNullCheckBox)
				updateControls();

		}
		else
			super.actionPerformed(ev);
    }

    /**
     * Enabled state is read from the model, so this must follow setCommands. When null is checked,
     * the value, operation, script and modifier controls are all disabled.
     */
    private void updateControls(){

        m_valueField.setEnabled(!m_model.isNull());
        m_operationsCombo.setEnabled(!m_model.isNull());
		m_modifierCombo.setEnabled(!m_model.isNull() && m_modifierCombo.getItemCount() > 1);
        m_isScriptCheckBox.setEnabled(!m_model.isNull());
    }

    /**
     * Combo entry for a FieldModifier. Its toString supplies the resource text that the combo
     * displays.
     */
    private class FieldModifierWrapper {

        private final MatrixCommandBuilder.FieldModifier m_modifier;
        private final String        m_displayText;

        private FieldModifierWrapper(MatrixCommandBuilder.FieldModifier modifier, int res){
            m_modifier = modifier;
            m_displayText = getResources().getString(res);
            m_modifierMap.put(modifier, this);
        }

        MatrixCommandBuilder.FieldModifier getFieldModifier() {
            return m_modifier;
        }

        public String toString(){

            return m_displayText;
        }

    }

    /**
     * Combo entry for an Operation, shown through its resource text and registered in
     * m_operationMap on construction.
     */
    private class OperationWrapper {

        private final MatrixCommandBuilder.Operation m_op;
        private final String    m_displayText;

        private OperationWrapper(MatrixCommandBuilder.Operation operation, int res){
            m_op = operation;
            m_displayText = getResources().getString(res);
            m_operationMap.put(operation, this);
        }

        public String toString(){

            return m_displayText;
        }

        private MatrixCommandBuilder.Operation getOperation(){
            return m_op;
        }

    }
}
