package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.ss.ConditionalFormat;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.TitlePanel;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The conditions tab allows you to enter the cell formatting
 * conditions for the current format. A total of three conditions may
 * be defined. Conditional formulas are either cell value
 * comparisons or formula results.
 */
class TabConditions extends Tab {

    /** Controls that get enabled > */
    private JPanel m_pnlCell;
    private TitlePanel m_frmCriteria;
    private JTextField m_txtCell1;
    private JTextField m_txtCell2;
    private JTextField m_txtFormula;


    /** Controls to enable < */

    // radio buttons
    private JRadioButton m_rdoCondition1; // Condition 1
    private JRadioButton m_rdoCondition2; // Condition 2
    private JRadioButton m_rdoCondition3; // Condition 3
    private JRadioButton m_rdoCell;  // Cell value is
    private JRadioButton m_rdoFormula; // Formula is

    // Combo boxes
    private JComboBox m_cboOperator;

    // Static text
    private Label m_lblBetween;

    // buttons
    private JButton m_btnAdd;
    private JButton m_btnDelete;

    /** Creates a new TabConditions object
     * @param dlg parent dialog
     */
    TabConditions(TabDialog dlg) {
        super(dlg, 1073741982);
    }

    /** Looks up the controls after they have been placed on the dialog
     */
    protected void initLayout() {
        super.initLayout();
        m_pnlCell = getJPanel(1073873127);
        m_frmCriteria = getTitlePanel(1073873124);
        m_txtCell1 = getJTextField(1073873129);
        m_txtCell2 = getJTextField(1073873131);
        m_txtFormula = getJTextField(1073873132);
        m_rdoCondition1 = getJRadioButton(1073873121);
        // Condition 1 starts selected, so exactly one condition radio button is on before any
        // action.
        m_rdoCondition1.setSelected(true);
        m_rdoCondition2 = getJRadioButton(1073873122);
        m_rdoCondition3 = getJRadioButton(1073873123);
        m_rdoCell = getJRadioButton(1073873125);
        m_rdoFormula = getJRadioButton(1073873126);
        m_cboOperator = getJComboBox(1073873128);
        m_btnAdd = getJButton(1073873022);
        m_btnDelete = getJButton(1073873023);
        m_lblBetween = getLabel(1073873130);
    }

    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == m_rdoCondition1) {
            // Each condition button passes its index, 0 to 2, to the dialog.
            getDlg().initFormats(0, true, true); // Save current settings and get settings of selected
        } else if (source == m_rdoCondition2) {
            getDlg().initFormats(1, true, true);
        } else if (source == m_rdoCondition3) {
            getDlg().initFormats(2, true, true);
        } else if (source == m_btnAdd) {
            getDlg().addConditionalFormat();
            // Adding or deleting can move the dialog's current condition, so the radio selection
            // is resynchronized from the dialog.
            setConditionIndex(getDlg().getCurConditionalFormatIndex());
        } else if (source == m_btnDelete) {
            getDlg().deleteCurConditionalFormat();
            setConditionIndex(getDlg().getCurConditionalFormatIndex());
        }

        // Enablement is recomputed after every action, not only after add and delete.
        enableComponents();
        super.actionPerformed(ae);
    }

    /** enable or disable controls in the dialog
     */
    protected void enableComponents() {
        // The format count runs from 0 to 3. Condition button n is enabled only when at least n
        // formats exist, and Add only while fewer than 3 exist.
        int nFormatCount = getDlg().getConditionalFormatCount();
        boolean bEnableAllControls = (nFormatCount > 0);

        // enable the condition radio buttons
        m_rdoCondition1.setEnabled(bEnableAllControls);
        m_rdoCondition2.setEnabled(nFormatCount > 1);
        m_rdoCondition3.setEnabled(nFormatCount > 2);

        // enable the Add button
        m_btnAdd.setEnabled((nFormatCount < 3));

        // enable the Del button
        m_btnDelete.setEnabled(bEnableAllControls);

        // enable the Critera Panel
        enablePanel(m_frmCriteria, bEnableAllControls);
        // With no formats the whole criteria panel is disabled. Only when formats exist do the
        // radio choices decide between the cell panel and the formula field.
        if (bEnableAllControls) {
            enablePanel(m_pnlCell, m_rdoCell.isSelected());

            // Disable the text field for control state consistency
            m_txtFormula.setEnabled(m_rdoFormula.isSelected());
        }

        // Combo indices 0 and 1, which are operator codes 1 and 2, show the second value field and
        // its label. Every other index hides them.
        int nOperatorIndex = m_cboOperator.getSelectedIndex();
        m_txtCell2.setVisible(nOperatorIndex <= 1);
        m_lblBetween.setVisible(nOperatorIndex <= 1);
    }

    /** init
     *
     * @throws Throwable exception
     */
    public void init() throws Throwable {
        initCriteria();
    }

    /** set
     * @throws Throwable exception
     */
    public void set() throws Throwable {
        setCriteria();
    }

    /** Gets the current conditional format
     * @return the current conditional format
     */
    private ConditionalFormat getCurConditionalFormat() {
        return getDlg().getCurConditionalFormat();
    }

    /** Gets the format conditional dialog
     * @return the format conditional dialog
     */
    private FormatConditionalDlg getDlg() {
        return ((FormatConditionalDlg) getDialog());
    }

    /** Selects the radio button with the condition index
     * @param nConditionIndex the condition index for the conditional format
     */
    private void setConditionIndex(int nConditionIndex) {
        // At most one button ends up selected. An index outside 0 to 2 clears all three.
        m_rdoCondition1.setSelected(nConditionIndex == 0);
        m_rdoCondition2.setSelected(nConditionIndex == 1);
        m_rdoCondition3.setSelected(nConditionIndex == 2);
    }

    /** setup criteria group
     */
    private void initCriteria() {
        BookModel bookModel = getBookModel();
        ConditionalFormat cf = getCurConditionalFormat();
        // Type 1 is a cell value comparison and type 2 a formula. Any other type leaves both radio
        // buttons unselected.
        short nType = cf.getType();

        // 1 = cell value comparison, 2 = formula
        m_rdoCell.setSelected(nType == 1);
        m_rdoFormula.setSelected(nType == 2);

        // The combo index is the operator code minus one. For example, operator 3 selects index 2,
        // and setCriteria adds the one back.
        m_cboOperator.setSelectedIndex(cf.getOperator() - 1);

        int activeRow = bookModel.getActiveRow();
        int activeCol = bookModel.getActiveCol();

        // Formulas are shown relative to the active cell. Formula 1 fills both the cell field and
        // the formula field, so either type starts from the current first formula.
        m_txtCell1.setText(cf.getFormula1Local(activeRow, activeCol));
        m_txtCell2.setText(cf.getFormula2Local(activeRow, activeCol));
        m_txtFormula.setText(cf.getFormula1Local(activeRow,
                activeCol));
    }

    /** setCriteria
     * @throws F1Exception book error
     */
    private void setCriteria() throws F1Exception {
        BookModel bookModel = getBookModel();
        ConditionalFormat cf = getCurConditionalFormat();
        int activeRow = bookModel.getActiveRow();
        int activeCol = bookModel.getActiveCol();

        // If neither type is selected, the format is left untouched. The formula type writes only
        // entry 1.
        if (m_rdoCell.isSelected()) {
            cf.setType((short) 1);
            cf.setOperator((short) (m_cboOperator.getSelectedIndex() + 1));
            cf.setEntry1(m_txtCell1.getText(), activeRow, activeCol);
            cf.setEntry2(m_txtCell2.getText(), activeRow, activeCol);
        } else if (m_rdoFormula.isSelected()) {
            cf.setType((short) 2);
            cf.setEntry1(m_txtFormula.getText(), activeRow, activeCol);
        }
    }
}
