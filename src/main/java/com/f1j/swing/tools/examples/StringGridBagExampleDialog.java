/*
 * Builds a sample Swing dialog whose controls are placed by StringGridBagLayout, using text
 * constraint strings instead of GridBagConstraints objects. The outer constructor installs the
 * layout and then creates a Controls instance. The field initializers of Controls create the
 * components, and its constructor adds each one to the content pane with a constraint string built
 * from the dialog's spacing fields. Once every component is in place, the dialog hands the
 * Controls object to helper tools that name components, manage the window size, assign mnemonics
 * and match prompts to fields. The Ok and Cancel callbacks wired into the button strip both hide
 * the dialog and print a line to standard output.
 */
package com.f1j.swing.tools.examples;

import com.f1j.swing.designer.LafHelper;
import com.f1j.swing.tools.ComponentNameSetter;
import com.f1j.swing.tools.LabelFieldMatcher;
import com.f1j.swing.tools.MnemonicSetter;
import com.f1j.swing.tools.WindowSizePersister;
import com.f1j.swing.tools.donebuttons.CancelCallback;
import com.f1j.swing.tools.donebuttons.OkCallback;
import com.f1j.swing.tools.donebuttons.OkCancelFactory;
import com.f1j.swing.tools.layout.Constants;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.swing.tools.layout.StringGridBagLayout;
import com.f1j.util.Group;

import java.awt.Container;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

public class StringGridBagExampleDialog extends JDialog {
    /**
     * Holds every component as a public field so that the helper tools given this object can reach
     * all of them. It is an inner class because its initializers and constructor need the
     * enclosing dialog: its content pane, its spacing fields and its Ok and Cancel callbacks.
     * Create it only after the content pane's layout has been set.
     */
    public class Controls {
        /**
         * Each titled panel is later added at the same starting cell as the rows it frames and
         * spans those rows. It does not hold those rows as child components.
         */
        public JPanel m_generalPanel = LafHelper.getInstance().createControlGroupWithTitle("General");
        public JPanel m_propertiesPanel = LafHelper.getInstance().createControlGroupWithTitle("Properties");
        public JPanel m_moreOptionsPanel = LafHelper.getInstance().createControlGroupWithTitle("More Options");
        public JPanel m_previewFormatPanel = LafHelper.getInstance().createControlGroupWithTitle("Preview Format");
        public JLabel m_groupNamePrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Group Name: ");
        public JTextField m_groupName = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_parametersTabelPrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Parameters:");
        /**
         * Stays null until createTable runs inside the Controls constructor. This field holds the
         * JTable itself, while the component placed in the grid is the scroll pane that wraps it.
         */
        public JTable m_parametersTabel;
        public JLabel m_parameterNamePrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Name: ");
        public JTextField m_parameterName = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_promptTextPrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Prompt Text: ");
        public JTextField m_promptText = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_dataTypePrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Data Type: ");
        public JTextField m_dataType = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_displayTypePrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Display Type: ");
        public JTextField m_displayType = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_defaultValuePrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Default Value: ");
        public JTextField m_defaultValue = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_helpTextPrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Help Text: ");
        public JTextField m_helpText = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_formatAsPrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("Format As: ");
        public JTextField m_formatAs = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JButton m_changeFormatButton =
                JComponentSizeHelper.createButtonFixedToPreferredSize("Change Format...");
        public JLabel m_listLimitPrompt = JComponentSizeHelper.createLabelFixedToPreferredSize("List Limit: ");
        public JTextField m_listLimit = JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
        public JLabel m_listLimitUnit = JComponentSizeHelper.createLabelFixedToPreferredSize("values");
        /**
         * Created during field initialization, before the Controls constructor body runs. The Ok
         * and Cancel instances therefore exist before any component is added, and their outer
         * instance is the enclosing dialog.
         */
        public JComponent m_okCancelStrip =
                OkCancelFactory.createRightAligned(
                        StringGridBagExampleDialog.this,
                        StringGridBagExampleDialog.this.new Ok(),
                        StringGridBagExampleDialog.this.new Cancel(),
                        new Group(), false);

        /**
         * Adds the components in grid order, row by row. Each constraint string starts with column
         * and row, followed by named settings, and the insets value is four spacing numbers joined
         * with ';'. A titled panel is added just before the rows it spans and shares their first
         * cell.
         */
        Controls() {
            // The content pane must already use StringGridBagLayout, which the dialog constructor
            // installs before creating Controls. Otherwise these string constraints would go to a
            // different layout manager.
            Container contentPane = StringGridBagExampleDialog.this.getContentPane();
            // General panel
            contentPane.add(
                    m_generalPanel,
                    "0, 0, gridwidth=REMAINDER, gridheight=1, weightx=1, weighty=0, fill=BOTH");
            // In each label/field pair the insets mirror each other: the label puts sideSpace in
            // the second slot and halfSpace in the fourth, and the field reverses them. The first
            // row of a group uses topSpace in the first slot, and the last row of a group uses
            // bottomSpace in the third. With a spacing of 5, topSpace is 15 and sideSpace and
            // bottomSpace are 10 each.
            contentPane.add(
                    m_groupNamePrompt,
                    "0, 0, gridwidth=1,         gridheight=1, insets="
                                    + topSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + bottomSpace
                                    + ';'
                                    + halfSpace
                                    + ", weightx=0, fill=NONE, anchor=WEST");
            // gridwidth=REMAINDER makes the field the last cell in row 0. weightx=1 lets this row
            // take extra width, while the label keeps weightx=0 and fill=NONE.
            contentPane.add(
                    m_groupName,
                    "1, 0, gridwidth=REMAINDER, gridheight=1, insets="
                                    + topSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + bottomSpace
                                    + ';'
                                    + sideSpace
                                    + ", weightx=1, fill=HORIZONTAL, anchor=WEST");

            // Parameters table and Properties panel
            contentPane.add(
                    m_parametersTabelPrompt,
                    "0, 1, gridwidth=REMAINDER, gridheight=1, insets="
                                    + fullSpace
                                    + ';'
                                    + fullSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + fullSpace
                                    + ", weightx=1, weighty=0, fill=NONE, anchor=WEST");
            // This is the only constraint with a nonzero weighty, so when the dialog grows taller,
            // the table's scroll pane in row 2 takes the extra height. The insets use halfSpace
            // above, because the prompt in row 1 already leaves halfSpace below itself.
            contentPane.add(
                    createTable(),
                    "0, 2, gridwidth=REMAINDER, gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + fullSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + fullSpace
                                    + ", weightx=1, weighty=1, fill=BOTH");
            // gridheight=5 starting at row 3 spans rows 3 through 7, which are exactly the five
            // property rows added after it. The box therefore encloses all five.
            contentPane.add(
                    m_propertiesPanel,
                    "0, 3, gridwidth=REMAINDER, gridheight=5, weightx=1, weighty=0, fill=BOTH");
            contentPane.add(
                    m_parameterNamePrompt,
                    "0, 3, gridwidth=1,         gridheight=1, insets="
                                    + topSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, anchor=WEST");
            // weightx=0 here, unlike the group name and help text fields. fill=HORIZONTAL still
            // stretches the field across the width of the cells it spans.
            contentPane.add(
                    m_parameterName,
                    "1, 3, gridwidth=REMAINDER, gridheight=1, insets="
                                    + topSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=0, fill=HORIZONTAL, anchor=WEST");
            contentPane.add(
                    m_promptTextPrompt,
                    "0, 4, gridwidth=1,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, anchor=WEST");
            contentPane.add(
                    m_promptText,
                    "1, 4, gridwidth=REMAINDER, gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=0, fill=HORIZONTAL, anchor=WEST");
            contentPane.add(
                    m_dataTypePrompt,
                    "0, 5, gridwidth=1,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, anchor=WEST");
            contentPane.add(
                    m_dataType,
                    "1, 5, gridwidth=REMAINDER, gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=0, fill=HORIZONTAL, anchor=WEST");
            contentPane.add(
                    m_displayTypePrompt,
                    "0, 6, gridwidth=1,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, anchor=WEST");
            contentPane.add(
                    m_displayType,
                    "1, 6, gridwidth=REMAINDER, gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=0, fill=HORIZONTAL, anchor=WEST");
            // The last property row uses bottomSpace below instead of halfSpace. The group name
            // row and the list limit row do the same as the last rows of their groups.
            contentPane.add(
                    m_defaultValuePrompt,
                    "0, 7, gridwidth=1,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + bottomSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, anchor=WEST");
            contentPane.add(
                    m_defaultValue,
                    "1, 7, gridwidth=REMAINDER, gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + bottomSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=0, fill=HORIZONTAL, anchor=WEST");

            // More Options panel
            contentPane.add(
                    m_moreOptionsPanel,
                    "0, 8, gridwidth=REMAINDER, gridheight=4, weightx=1, weighty=0, fill=BOTH");
            // The More Options panel added just before this row starts at row 8 with gridheight=4,
            // covering rows 8 through 11. Those rows hold help text, format, preview and list
            // limit.
            contentPane.add(
                    m_helpTextPrompt,
                    "0, 8, gridwidth=1,         gridheight=1, insets="
                                    + topSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, anchor=WEST");
            // The only field in the More Options group added with both weightx=1 and
            // gridwidth=REMAINDER. Its row pushes the remaining width into the field column.
            contentPane.add(
                    m_helpText,
                    "1, 8, gridwidth=REMAINDER, gridheight=1, insets="
                                    + topSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=1, fill=HORIZONTAL, anchor=WEST");
            contentPane.add(
                    m_formatAsPrompt,
                    "0, 9, gridwidth=1,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, fill=NONE, anchor=WEST");
            // gridwidth=2 covers columns 1 and 2. The preview panel in row 10 and the list limit
            // field in row 11 use the same two columns, so these three line up under each other.
            contentPane.add(
                    m_formatAs,
                    "1, 9, gridwidth=2,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=1, fill=HORIZONTAL, anchor=WEST");
            // Placed at column 4 with REMAINDER so it ends the row. fill=NONE with anchor=EAST
            // keeps the button at its own size against the right edge of its cell.
            contentPane.add(
                    m_changeFormatButton,
                    "4, 9, gridwidth=REMAINDER, gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=0, fill=NONE, anchor=EAST");
            // The preview panel has no prompt in column 0. It sits in the same two columns as the
            // format field above it.
            contentPane.add(
                    m_previewFormatPanel,
                    "1,10, gridwidth=2,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=1, fill=HORIZONTAL, anchor=WEST");
            contentPane.add(
                    m_listLimitPrompt,
                    "0,11, gridwidth=1,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + sideSpace
                                    + ';'
                                    + bottomSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=0, fill=NONE, anchor=WEST");
            contentPane.add(
                    m_listLimit,
                    "1,11, gridwidth=2,         gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + bottomSpace
                                    + ';'
                                    + halfSpace
                                    + ", weighty=0, weightx=1, fill=HORIZONTAL, anchor=WEST");
            // The unit label occupies column 4 in row 11, the same column as the Change Format
            // button in row 9, so both trail their fields at the right.
            contentPane.add(
                    m_listLimitUnit,
                    "4,11, gridwidth=REMAINDER, gridheight=1, insets="
                                    + halfSpace
                                    + ';'
                                    + halfSpace
                                    + ';'
                                    + bottomSpace
                                    + ';'
                                    + sideSpace
                                    + ", weighty=0, weightx=0, fill=NONE, anchor=WEST");

            // Okcancel strip
            contentPane.add(
                    m_okCancelStrip,
                    "0,12, gridwidth=REMAINDER, gridheight=1, insets="
                                    + fullSpace
                                    + ';'
                                    + fullSpace
                                    + ';'
                                    + fullSpace
                                    + ';'
                                    + fullSpace
                                    + ", weighty=0, weightx=1, fill=HORIZONTAL, anchor=WEST");
        }

        /**
         * Lists components in on-screen order, mostly each prompt followed by its field, for
         * MnemonicSetter. Call it only after the Controls constructor has finished, because
         * m_parametersTabel is assigned in createTable and is null before that.
         */
        JComponent[] getMnemonicsArray() {
            return new JComponent[] {
                m_groupNamePrompt,
                m_groupName,
                m_parametersTabelPrompt,
                m_parametersTabel,
                m_parameterNamePrompt,
                m_parameterName,
                m_promptTextPrompt,
                m_promptText,
                m_dataTypePrompt,
                m_dataType,
                m_displayTypePrompt,
                m_displayType,
                m_defaultValuePrompt,
                m_defaultValue,
                m_helpTextPrompt,
                m_helpText,
                m_formatAsPrompt,
                m_formatAs,
                m_changeFormatButton,
                m_listLimitPrompt
            };
        }

        /**
         * Builds the parameters table and returns it wrapped in a scroll pane. It also stores the
         * bare table in m_parametersTabel as a side effect.
         */
        private JComponent createTable() {
            TableColumnModel columnModel = new DefaultTableColumnModel();
            // The column model is created first because the table model's constructor takes it.
            ExampleTableModel tableModel = new ExampleTableModel(columnModel);
            // Four columns are added, each with a title and an index from 0 to 3.
            columnModel.addColumn(
                    new ExampleTableModel.PromptedStringColumn("Name", 0));
            columnModel.addColumn(new ExampleTableModel.ListColumn("Data Set", 1));
            columnModel.addColumn(new ExampleTableModel.ListColumn("Value", 2));
            columnModel.addColumn(new ExampleTableModel.StringColumn("Display Text", 3));
            // Because a non-null column model is passed, JTable does not create columns from the
            // table model automatically. Only the four columns added above are shown.
            JTable table = new JTable(tableModel, columnModel);
            m_parametersTabel = table;
            JScrollPane scrollPane = new JScrollPane(table);
            // Sets the preferred height to five rows' worth. With JTable's default row height of
            // 16 pixels, that is 80 pixels.
            JComponentSizeHelper.setPreferredHeight(
                    scrollPane, table.getRowHeight() * 5);
            return scrollPane;
        }
    }

    /**
     * These are instance fields, so they are initialized before the constructor body runs and
     * before Controls reads them. topSpace, sideSpace and bottomSpace rely on fullSpace being
     * declared above them. A spacing of 5 gives topSpace 15, sideSpace 10 and bottomSpace 10.
     */
    private final int fullSpace = Constants.getInstance().getSpacing();
    private final int halfSpace = Constants.getInstance().getHalfSpacing();
    private final int topSpace = fullSpace + 10;
    private final int sideSpace = fullSpace + 5;
    private final int bottomSpace = fullSpace + 5;

    /**
     * Creates a new window using a string gridbag layout.
     */
    public StringGridBagExampleDialog() {
        // Must come before Controls is created, because the Controls constructor adds components
        // with string constraints meant for this layout.
        getContentPane().setLayout(new StringGridBagLayout());
        this.setTitle("String Grid Bag Layout Dialog");
        // Creating Controls runs its field initializers (components and the Ok/Cancel strip) and
        // then its constructor, which adds everything to the content pane.
        Controls controls = new Controls();
        // Called after Controls is fully built, so every public component field is already set
        // when the object is passed on.
        ComponentNameSetter.setAllComponentNames(controls);
        // Runs after all components have been added, so getPreferredSize reflects the full grid.
        // The class name, a point of (50, 50) and that size are all passed to WindowSizePersister.
        WindowSizePersister.manage(
                this.getClass().getName(),
                this,
                new Point(50, 50),
                this.getPreferredSize());
        // Receives the dialog's title text, the ordered array from getMnemonicsArray and a new
        // Group.
        MnemonicSetter.setAllInArray(
                "String Grid Bag Layout Dialog",
                controls.getMnemonicsArray(),
                new Group());
        // Runs last and gets the whole Controls object, which holds both the prompt labels and
        // their fields.
        LabelFieldMatcher.matchPrompts(controls);
    }

    /**
     * Called through the Cancel side of the strip. hide() has the same effect as
     * setVisible(false), so the dialog is hidden but not disposed.
     */
    class Cancel implements CancelCallback {
        @Override
        public void cancelled() {
            StringGridBagExampleDialog.this.hide();
            System.out.println("Cacelled");
        }
    }

    /**
     * Called through the Ok side of the strip. It reads no field values: it hides the dialog the
     * same way Cancel does and prints its own message.
     */
    class Ok implements OkCallback {
        @Override
        public void oked() {
            StringGridBagExampleDialog.this.hide();
            System.out.println("Ok'ed");
        }
    }
}
