/*
 * Edits the summary settings of one pivot field in a modal dialog: its display name, its summary
 * function, and the "show data as" calculation with its base field and base item. The constructor
 * takes the field's SummaryFieldSettings and its base field names, initLayout binds the controls,
 * and init fills them from the settings while m_initializing makes the event handlers ignore the
 * events this fires. After that, list and combo changes write straight into the settings object
 * and refresh the dependent controls through updateFunction and updateBaseInfo. set writes the
 * name, function and base item, then applies the settings to the field, hiding it if asked, inside
 * an undoable edit.
 */
package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.pivot.BaseFieldSettings;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.SummaryFieldSettings;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

public class SummaryFieldSettingsDlg extends Dialog implements ScrollList.DoubleClickListener
{
    //
    // Prefixes for different numbers:
    //

    private static final int kNumSummaryPrefixes = 11;

    /**
     * Slots of m_summaryStrings; updateFunction looks a prefix up by the selected list position or
     * by the function's value, so the slot order has to follow the same numbering as the function
     * list.
     */
    private static final short eSummaryPrefixSum = 0;
    private static final short eSummaryPrefixCount = 1;
    private static final short eSummaryPrefixAverage = 2;
    private static final short eSummaryPrefixMax = 3;
    private static final short eSummaryPrefixMin = 4;
    private static final short eSummaryPrefixProduct = 5;
    private static final short eSummaryPrefixCountNums = 6;
    private static final short eSummaryPrefixStdDev = 7;
    private static final short eSummaryPrefixStdDevp = 8;
    private static final short eSummaryPrefixVar = 9;
    private static final short eSummaryPrefixVarp = 10;

    // attributes

    private final Field m_field;
    /**
     * Edited in place: handlers change it while the user works, and set hands this same object
     * back to the field.
     */
    private final SummaryFieldSettings m_fieldSettings;
    /**
     * Names shown in the summarize list; a list position becomes a function through getFunction,
     * so this array must be in the same order as SummaryFieldSettings.s_functions.
     */
    private final String[] m_functions;
    /**
     * Sized from SummaryFieldSettings.s_calculations but filled by getCalculations during init; a
     * combo position is mapped back through getCalculationType.
     */
    private final String[] m_calculations;
    /**
     * Base field names read once in the constructor; init lists them and the base field list's
     * selection supplies the name stored in the settings.
     */
    private final String[] m_fields;

    // if true, hide the field after close
    private boolean m_needToHide;

    /**
     * True while init fills the controls, so the selection and action events it fires don't reach
     * the settings through actionPerformed or valueChanged.
     */
    private boolean m_initializing;

    /**
     * Prefix text per function; stays null until init calls loadSummaryStrings, so
     * getSummaryString can't be used before then.
     */
    private String[] m_summaryStrings;

    /**
     * Reused buffers for comparing and rebuilding the name prefix in updateFunction.
     */
    private final CharBuffer m_nameCB;
    private final CharBuffer m_prefixCB;

    /**
     * Function whose prefix the name is assumed to start with; updateFunction compares against it
     * and then replaces it with the new selection.
     */
    private int m_previousSummary;

    private Label m_lblBaseName;
    private JTextField m_txtFieldName;
    private ScrollList m_lstSummarize;
    private JButton m_btnHide;
    private JButton m_btnNumber;
    private JButton m_btnOptions;
    private JPanel m_pnlShowDataAs;
    private JComboBox m_cboShowDataAs;
    private Label m_lblBaseField;
    private ScrollList<String> m_lstBaseField;
    private Label m_lblBaseItem;
    private ScrollList<String> m_lstBaseItem;

    /**
     * Summary field setting dialog
     *
     * @param jBook	JBook control
     * @param field	Field
     * @throws F1Exception PivotApi exception 
     */
    public SummaryFieldSettingsDlg(JBook jBook, Field field) throws F1Exception
    {
        super(jBook, true, 1073741885);

        assert field != null;

        m_field = field;
        m_nameCB = new CharBuffer();
        m_prefixCB = new CharBuffer();
        // Read once; every later edit goes to this object until set applies it to the field.
        m_fieldSettings = m_field.getSummaryFieldSettings();
        m_functions = Resources.getResources(getGroup()).getStringArray(1073741934);

        m_calculations = new String[SummaryFieldSettings.s_calculations.length];

        // get field list

        int count = m_fieldSettings.getBaseFieldCount();
        m_fields = new String[count];

        // Loop bound and array size both come from the same count, so each slot gets a name.
        for (int index = 0; index < count; index++)
        {
            m_fields[index] = m_fieldSettings.getBaseField(index);
        }
    }

    /**
     * Initialize UI
     */
    protected void initLayout()
    {
        super.initLayout();

        m_lblBaseName = getLabel(1073873026);
        m_txtFieldName = getJTextField(1073872990);
        m_lstSummarize = getScrollList(String.class, 1073873029);
        m_btnHide = getJButton(1073873000);
        m_btnNumber = getJButton(1073873003);
        m_btnOptions = getJButton(1073872952);
        m_pnlShowDataAs = getJPanel(1073873030);
        m_cboShowDataAs = getJComboBox(1073873031);
        m_lblBaseField = getLabel(1073873032);
        m_lstBaseField = getScrollList(String.class, 1073873033);
        m_lblBaseItem = getLabel(1073873034);
        m_lstBaseItem = getScrollList(String.class, 1073873035);

        m_lstSummarize.setSelectionMode(0);
        m_lstBaseField.setSelectionMode(0);
        m_lstBaseItem.setSelectionMode(0);

        // A double click on a function acts as OK through doubleClicked.
        m_lstSummarize.addDoubleClickListener(this);
    }

    /**
     * Get resource strings for the calculation types
     */
    private void getCalculations()
    {
        // Each position matches the combo index that actionPerformed maps through
        // getCalculationType, so the order must follow SummaryFieldSettings.s_calculations.
        m_calculations[0] = Resources.getResources(getGroup()).getString(1073741925);
        m_calculations[1] = Resources.getResources(getGroup()).getString(1073741926);
        m_calculations[2] = Resources.getResources(getGroup()).getString(1073741927);
        m_calculations[3] = Resources.getResources(getGroup()).getString(1073741928);
        m_calculations[4] = Resources.getResources(getGroup()).getString(1073741929);
        m_calculations[5] = Resources.getResources(getGroup()).getString(1073741930);
        m_calculations[6] = Resources.getResources(getGroup()).getString(1073741931);
        m_calculations[7] = Resources.getResources(getGroup()).getString(1073741932);
        m_calculations[8] = Resources.getResources(getGroup()).getString(1073741933);
    }

    public void init()
    {
        // Set first so the selection changes made below are ignored by the handlers.
        m_initializing = true;

        getCalculations();

        m_lblBaseName.setText(m_field.getSourceName());
        m_txtFieldName.setText(m_fieldSettings.getName());
        // Must come before any function change, since updateFunction reads prefixes through
        // getSummaryString.
        loadSummaryStrings();

        // load functions

        for (int index = 0; index < m_functions.length; index++)
        {
            m_lstSummarize.addItem(m_functions[index]);
        }

        // select function and remember it

        m_previousSummary = m_fieldSettings.getFunction().getValue();
        // The function's value doubles as its list position and as its prefix slot.
        m_lstSummarize.setSelectedIndex(m_previousSummary);

        // function availability

        m_lstSummarize.setEnabled(!m_field.isCalculated());

        // load calculations

        for (int index = 0; index < SummaryFieldSettings.s_calculations.length; index++)
        {
            m_cboShowDataAs.addItem(m_calculations[index]);
        }

        // select calculation

        m_cboShowDataAs.setSelectedIndex(m_fieldSettings.getCalculation().getValue());

        // load base fields and select the current one

        String baseField = m_fieldSettings.getCurrentBaseField();
        // Stays at the first base field when no name matches the current one; the match ignores
        // case using the group's comparison.
        int selectField = 0;

        for (int index1 = 0; index1 < m_fieldSettings.getBaseFieldCount(); index1++)
        {
            m_lstBaseField.addItem(m_fields[index1]);

            if (getGroup().equalsIgnoreCase(m_fields[index1], baseField))
            {
                selectField = index1;
            }
        }

        // select base field

        m_lstBaseField.setSelectedIndex(selectField);

        // Cleared only after every control holds its initial value, so from here on user changes
        // update the settings.
        m_initializing = false;

        // show data as

        m_pnlShowDataAs.setVisible(m_fieldSettings.getCalculation() != SummaryFieldSettings.ECalculationType.eNormal);

        // Runs after the flag is cleared; it may store the selected base field into the settings.
        updateBaseInfo();
    }

    /**
     * Load base fields and items (if any)
     */
    private void updateBaseInfo()
    {
        // Read again on each call, because this runs after every calculation change and every base
        // field change.
        boolean enabled = m_fieldSettings.allowBaseFields();
        boolean itemsEnabled = m_fieldSettings.allowBaseItems();

        m_lstBaseField.setEnabled(enabled);
        m_lblBaseField.setEnabled(enabled);

        if (enabled)
        {
            // With base fields allowed and none set yet, the list's current selection becomes the
            // base field.
            if (m_fieldSettings.getCurrentBaseField() == null)
            {
                m_fieldSettings.setCurrentBaseField(m_lstBaseField.getSelectedItem());
            }
        }
        else
        {
            // Clears the base field whenever the settings don't allow one.
            m_fieldSettings.setCurrentBaseField(null);
        }

        m_lstBaseItem.setEnabled(itemsEnabled);
        m_lblBaseItem.setEnabled(itemsEnabled);

        // The item list is emptied on every call and refilled only when items are allowed, so a
        // disabled list is left empty.
        m_lstBaseItem.removeAllItems();

        if (itemsEnabled)
        {
            // load base items, and select the current one

            String baseItem = m_fieldSettings.getCurrentBaseItem();
            // Stays at the first item when no item matches the current one.
            int selectItem = 0;
            int count = m_fieldSettings.getBaseItemCount();

            try
            {
                for (int index = 0; index < count; index++)
                {
                    final String item = m_fieldSettings.getBaseItem(index);
                    m_lstBaseItem.addItem(item);

                    if (getGroup().equalsIgnoreCase(item, baseItem))
                    {
                        selectItem = index;
                    }
                }

                // This selection event comes from the item list, which valueChanged doesn't
                // handle, so the chosen item reaches the settings only in set.
                m_lstBaseItem.setSelectedIndex(selectItem);
            }
            catch (F1Exception e)
            {
                assert Debug.logExceptionAndAssert(e);
            }
        }
    }

    /**
     * Get summary string
     *
     * @param functionType	function
     * @return  name of function
     */
    final String getSummaryString(int functionType)
    {
        // The index must be a valid function slot, from 0 to 10.
        assert functionType >= 0 && functionType < m_summaryStrings.length;

        return m_summaryStrings[functionType];
    }

    /**
     * Load summary strings for each function type
     */
    protected final void loadSummaryStrings()
    {
        // A new array on each call, filled slot by slot from the resources.
        m_summaryStrings = new String[kNumSummaryPrefixes];

        m_summaryStrings[eSummaryPrefixSum] = Resources.getResources(getGroup()).getString(1073741886);
        m_summaryStrings[eSummaryPrefixCount] = Resources.getResources(getGroup()).getString(1073741887);
        m_summaryStrings[eSummaryPrefixAverage] = Resources.getResources(getGroup()).getString(1073741888);
        m_summaryStrings[eSummaryPrefixMax] = Resources.getResources(getGroup()).getString(1073741889);
        m_summaryStrings[eSummaryPrefixMin] = Resources.getResources(getGroup()).getString(1073741890);
        m_summaryStrings[eSummaryPrefixProduct] = Resources.getResources(getGroup()).getString(1073741891);
        m_summaryStrings[eSummaryPrefixCountNums] = Resources.getResources(getGroup()).getString(1073741892);
        m_summaryStrings[eSummaryPrefixStdDev] = Resources.getResources(getGroup()).getString(1073741893);
        m_summaryStrings[eSummaryPrefixStdDevp] = Resources.getResources(getGroup()).getString(1073741894);
        m_summaryStrings[eSummaryPrefixVar] = Resources.getResources(getGroup()).getString(1073741895);
        m_summaryStrings[eSummaryPrefixVarp] = Resources.getResources(getGroup()).getString(1073741896);
    }

    /**
     * Update name based on current function
     */
    private void updateFunction()
    {
        // get selected function

        final int index = m_lstSummarize.getSelectedIndex();

        // A negative index means nothing is selected: the list is set back to the settings'
        // function, and neither the settings nor the name change.
        if (index < 0)
        {
            // function did not change

            final int function = m_fieldSettings.getFunction().getValue();
            m_lstSummarize.setSelectedIndex(function);
            return;
        }

        // The settings take the new function before the name is looked at.
        try
        {
            // update settings

            m_fieldSettings.setFunction(SummaryFieldSettingsDlg.getFunction(index));
        }
        catch (F1Exception e)
        {
            assert Debug.logExceptionAndAssert(e);
        }

        // update name if it was previously prefixed

        final String name = m_txtFieldName.getText();

        // Only the first prefix-length characters of the name are compared; for example, with an
        // old prefix of 7 characters and a name of 12, left(7) keeps the first 7 for the
        // comparison.
        m_prefixCB.init(getSummaryString(m_previousSummary));
        m_nameCB.init(name);
        m_nameCB.left(m_prefixCB.length());

        // A name that doesn't start with the old prefix is treated as typed by the user and is
        // left unchanged.
        if (m_nameCB.equalsIgnoreCase(m_prefixCB))
        {
            // strip and replace prefix

            m_nameCB.init(name);
            // In the same example right(12 - 7) keeps the last 5 characters, and these are
            // appended to the new function's prefix.
            m_nameCB.right(m_nameCB.length() - m_prefixCB.length());

            m_prefixCB.init(getSummaryString(index));
            m_prefixCB.append(m_nameCB);

            m_txtFieldName.setText(m_prefixCB.toString());
        }

        // Updated even when the name was kept, so the next change compares against the current
        // function's prefix.
        m_previousSummary = index;
    }

    public void actionPerformed(ActionEvent event)
    {
        // Ignores events fired while init loads the controls.
        if (m_initializing)
        {
            return;
        }

        Object source = event.getSource();            

        if (source == m_btnHide)
        {
            // Read later inside the undoable edit built in set.
            m_needToHide = true;
            okClicked();
        }
        else if (source == m_cboShowDataAs)
        {
            try
            {
                // The combo position is mapped through s_calculations and stored at once;
                // updateBaseInfo then brings the base controls in line with the new calculation.
                m_fieldSettings.setCalculation(SummaryFieldSettingsDlg.getCalculationType(m_cboShowDataAs.getSelectedIndex()));
            }
            catch (F1Exception e)
            {
                assert Debug.logExceptionAndAssert(e);
            }

            updateBaseInfo();
        }
        else if (source == m_btnNumber)
        {
            // showthe number format dialog 
            final NumberFormatDlg dlg = new NumberFormatDlg(getJBook(), m_fieldSettings);
            // The number format dialog works on the same settings object.
            dlg.show();
        }
        else if (source == m_btnOptions)
        {
            onOptions();
        }
        else
        {
            super.actionPerformed(event);
        }
    }

    public void valueChanged(ListSelectionEvent event)
    {
        if (m_initializing)
        {
            return;
        }

        Object source = event.getSource();            

        if (source == m_lstBaseField.getList())
        {
            // The selected base field goes into the settings at once, then updateBaseInfo rebuilds
            // the item list from the settings.
            m_fieldSettings.setCurrentBaseField(m_lstBaseField.getSelectedItem());
            updateBaseInfo();
        }
        else if (source == m_lstSummarize.getList())
        {
            updateFunction();
        }
    }

    public void set() throws Throwable
    {
        // Set the new name

        m_fieldSettings.setName(m_txtFieldName.getText());

        // Takes the function from the list's current position; updateFunction puts a selection
        // back whenever it finds none.
        m_fieldSettings.setFunction(SummaryFieldSettingsDlg.getFunction(m_lstSummarize.getSelectedIndex()));

        // The base item is stored only when items are allowed; otherwise the settings keep the
        // base item they already had.
        if (m_fieldSettings.allowBaseItems())
        {
            m_fieldSettings.setCurrentBaseItem(m_lstBaseItem.getSelectedItem());
        }

        // to allow the undo, wrap the setting
        UndoableEditWrapper wrapper = new UndoableEditWrapper(createUndoablePivotRangeEdit(getTitle()))
        {
            protected void doUndoableEdit() throws F1Exception
            {
                // Applying the settings and the optional hide happen inside the wrapped edit, so
                // one undo step covers both.
                m_field.setSummaryFieldSettings(m_fieldSettings);
    
                if (m_needToHide)
                {
                    m_field.hide();
                }
            }
        };
        
        wrapper.invoke();
    }

    /**
     * Show more options
     */
    private void onOptions()
    {
        // Toggles the "show data as" panel and repacks so the dialog size fits the new layout.
        final boolean visible = m_pnlShowDataAs.isVisible();

        m_pnlShowDataAs.setVisible(!visible);
        repack();
    }

    // calculation type

    static SummaryFieldSettings.ECalculationType getCalculationType(int calculation)
    {
        // No range check: calculation must be a valid position in s_calculations.
        return SummaryFieldSettings.s_calculations[calculation];
    }

    // function

    static BaseFieldSettings.EFunctionType getFunction(int function)
    {
        return SummaryFieldSettings.s_functions[function];
    }

    public void doubleClicked(ScrollList list)
    {
        // A double click confirms only when the OK button is enabled.
        if (getOkButton().isEnabled())
        {
            okClicked();
        }
    }
}
