/*
 * An example dialog that edits report parameters, built entirely with Box layouts. From top to
 * bottom it has a General section with one field, a scrollable parameters table, a Properties
 * section, a More Options section and an Ok/Cancel strip. All building happens in the Controls
 * constructor, which creates every component, equalizes the prompt widths and appends each section
 * to the content pane in turn. After that, the dialog constructor names the components, sets up
 * size persistence, matches prompts to fields and assigns mnemonics. Both the Ok and Cancel
 * callbacks hide the dialog and print a line.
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
import com.f1j.swing.tools.layout.BoxHelper;
import com.f1j.swing.tools.layout.Constants;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Point;

import javax.swing.BoxLayout;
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

public class BoxExampleDialog extends JDialog
{
    public BoxExampleDialog()
    {
        super();
        
        // The content pane must stack its children vertically before Controls is built, because
        // each setup method appends its section straight to getContentPane().
        setContentPane(
            LafHelper.getInstance().createDialogContentPaneWithBoxLayout(BoxLayout.Y_AXIS));

        setTitle("Box Example Dialog");
        
        // Building Controls fills the content pane as a side effect. The steps below depend on it:
        // getPreferredSize() in the manage call measures the finished form, and would measure an
        // almost empty pane if this line came later.
        final BoxExampleDialog.Controls controlsContainer = new BoxExampleDialog.Controls();

        // This runs after Controls exists, so every component field it can reach is already set.
        ComponentNameSetter.setAllComponentNames(controlsContainer);

        // The class name is the key for the stored window size. When nothing is stored, the window
        // opens at (50, 50) with the size the full layout prefers.
        WindowSizePersister.manage(
            this.getClass().getName(),
            this,
            new Point(50, 50),
            this.getPreferredSize());

        LabelFieldMatcher.matchPrompts(controlsContainer);
            
        // The array gives each prompt followed by the component it labels, in on-screen order,
        // under the context name "Box Example Dialog".
        MnemonicSetter.setAllInArray(
            "Box Example Dialog",
            controlsContainer.getMnemonicsArray(),
            new Group());           
    }
        
     /**
      * Holds a public reference to every component on the form. Its constructor both creates the
      * components and lays them out into the outer dialog, so creating it has visible effects on
      * the dialog.
      */
     protected class Controls
     {
        //Sections
        public JPanel m_generalPanel;
        public JPanel m_propertiesPanel;
        public JPanel m_moreOptionsPanel;
        public JPanel m_previewFormatPanel;
                        
        
        //general controls
        public JLabel m_groupNamePrompt;
        public JTextField m_groupName;
        
        //parameters table
        public JLabel m_parametersTablePrompt;
        public JTable m_parametersTable;

        //parameter's properties
        public JLabel m_parameterNamePrompt;
        public JTextField m_parameterName;
        public JLabel m_promptTextPrompt;
        public JTextField m_promptText;
        public JLabel m_dataTypePrompt;
        public JTextField m_dataType;
        public JLabel m_displayTypePrompt;
        public JTextField m_displayType;
        public JLabel m_defaultValuePrompt;
        public JTextField m_defaultValue;

        //parameter's more properties
        public JLabel m_helpTextPrompt;
        public JTextField m_helpText;
        public JLabel m_formatAsPrompt;
        public JTextField m_formatAs;
        public JButton m_changeFormatButton;
        public JLabel m_listLimitPrompt;
        public JTextField m_listLimit;
        public JLabel m_listLimitUnit;

        //bottom line of buttons
        public JComponent m_okCancelStrip;
        
        Controls()
        {                
            // These four titled groups are the sections. The preview format group gets no children
            // here; it is nested inside More Options as an empty framed area.
            m_generalPanel =
                LafHelper.getInstance().createControlGroupWithTitle("General");
            m_propertiesPanel = 
                LafHelper.getInstance().createControlGroupWithTitle("Properties");
            m_moreOptionsPanel = 
                LafHelper.getInstance().createControlGroupWithTitle("More Options");
            m_previewFormatPanel =
                LafHelper.getInstance().createControlGroupWithTitle("Preview Format");
             
            // Each prompt is fixed to its preferred size. Each text field keeps its preferred
            // height but may vary in width, so in a prompt/field row any spare width goes to the
            // field.
            m_groupNamePrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Group Name: ");  
            m_groupName =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();

            // This prompt heads the table and is not paired with a field in the same row.
            m_parametersTablePrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Parameters:");

            m_parameterNamePrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Name: ");
            m_parameterName =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();
            m_promptTextPrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Prompt Text: ");
            m_promptText =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();    
            m_dataTypePrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Data Type: ");
            m_dataType =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();    
            m_displayTypePrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Display Type: ");
            m_displayType =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();    
            m_defaultValuePrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Default Value: ");
            m_defaultValue =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();    
             
            m_helpTextPrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Help Text: ");
            m_helpText =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();    
            m_formatAsPrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("Format As: ");
            m_formatAs =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();    
            // The button keeps its preferred size so it does not stretch beside the Format As
            // field.
            m_changeFormatButton =
                JComponentSizeHelper.createButtonFixedToPreferredSize("Change Format..."); 
            m_listLimitPrompt =
                JComponentSizeHelper.createLabelFixedToPreferredSize("List Limit: ");
            m_listLimit =
                JComponentSizeHelper.createTextFieldWithVariedWidthAndFixedPrefferdHeight();    
            // A trailing unit label placed after the List Limit field, in the same row.
            m_listLimitUnit =
                JComponentSizeHelper.createLabelFixedToPreferredSize("values");

            // The strip is created before any section is laid out, but it is added to the content
            // pane last, at the bottom of the constructor. Passing this dialog also binds Enter,
            // Escape and the close box to the Ok and Cancel callbacks. A fresh Group is used as
            // the resource group for the button captions.
            m_okCancelStrip =
                OkCancelFactory.createRightAligned(BoxExampleDialog.this, new Ok(), new Cancel(), new Group(), false);

             
            // The eight prompts in Properties and More Options get one shared width, so their
            // fields start at the same x position. For example, if "Default Value: " is the widest
            // prompt, every other prompt is widened to match it. The group name prompt and the
            // table prompt are left out and keep their own widths.
            JComponentSizeHelper.fixWidthsToMaximumPreferredInArray(
                new JComponent[]
                {
                    m_parameterNamePrompt,
                    m_promptTextPrompt,
                    m_dataTypePrompt,
                    m_displayTypePrompt,
                    m_defaultValuePrompt,
                    m_helpTextPrompt,
                    m_formatAsPrompt,
                    m_listLimitPrompt
                }
            );
            
            // The order of these calls fixes the vertical order of the sections in the content
            // pane.
            setupGeneralPanel();
            
            setupParametersTable();

            setupPropertiesPanel();

            setupMoreOptionsPanel();

            // The strip is padded and then held at its preferred height, so a taller window does
            // not give it any extra height.
            JComponent s = BoxHelper.pad(m_okCancelStrip);
            JComponentSizeHelper.fixHeightToPreferred(s);
            
            BoxExampleDialog.this.getContentPane().add(s);
        }
        /**
         * The Ok/Cancel strip and the "values" unit label are left out, so neither is given a
         * mnemonic through this array.
         */
        JComponent[] getMnemonicsArray()
        {
            return new JComponent[]
            {
                    m_groupNamePrompt,
                    m_groupName,

                    m_parametersTablePrompt,
                    m_parametersTable,
                    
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
                    
                    m_listLimitPrompt,
                    m_listLimit
                };
                    
        }

        /**
         * Adds a single row holding the group name prompt and its field, inside the General group.
         */
        private void setupGeneralPanel()
        {            
            //set general panel layout and fill it
            m_generalPanel.setLayout(new BoxLayout(m_generalPanel, BoxLayout.Y_AXIS));
           
            JComponent c =
                BoxHelper.collectHorizontal(
                    new Component[]{m_groupNamePrompt, m_groupName});
            c = BoxHelper.padVertical(c, false, true);
            m_generalPanel.add(c);
                        
            // Holding the group at its preferred height keeps the stretching field from making the
            // section taller.
            JComponentSizeHelper.fixHeightToPreferred(m_generalPanel);
            BoxExampleDialog.this.getContentPane().add(m_generalPanel);            
        }

        private void setupParametersTable()
        {
            // The null after the prompt fills the rest of the header row, in the same way that the
            // leading null fills space in the Ok/Cancel strip.
            JComponent c = BoxHelper.collectHorizontal(
                new Component[]{m_parametersTablePrompt, null},
                3, true, true);
            JComponentSizeHelper.fixHeightToPreferred(c);
            BoxExampleDialog.this.getContentPane().add(c);
            
            // The table model keeps a reference to this column model and reads its column count
            // and names from it, so columns added after the model is built are still counted.
            TableColumnModel columnModel =
                new DefaultTableColumnModel();
            
            ExampleTableModel tableModel =
                new ExampleTableModel(columnModel);    
            
            // Model index 0 is the only column the table model lets you edit on its first empty
            // row. This column's renderer shows the "<enter new column name>" prompt there.
            ExampleTableModel.PromptedStringColumn nc =
                new ExampleTableModel.PromptedStringColumn(
                    "Name", 0);

            columnModel.addColumn(nc);

            // Model indexes 1 to 3 point to positions 1 to 3 in each stored row list, which are
            // padded with empty strings as values are set.
            columnModel.addColumn(
                new ExampleTableModel.ListColumn("Data Set", 1));

            columnModel.addColumn(
                new ExampleTableModel.ListColumn("Value", 2));

            columnModel.addColumn(
                new ExampleTableModel.StringColumn("Display Text", 3));

            
            // Create the table

            JTable table =
                new JTable(tableModel, columnModel);                    
            m_parametersTable = table;
            JScrollPane sp = new JScrollPane(table);
            // The scroll pane's preferred height is seven table rows; with a 16-pixel row height,
            // for example, that is 112 pixels. The model reports 100 rows, so the rest are reached
            // by scrolling.
            JComponentSizeHelper.setPreferredHeight(sp, 7 * table.getRowHeight());
            BoxExampleDialog.this.getContentPane().add(sp);            
        }

        /**
         * Stacks five prompt/field rows. Their prompts were given one width in the constructor, so
         * the fields line up in a column.
         */
        private void setupPropertiesPanel()
        {
            //set panel layout and fill it
            m_propertiesPanel.setLayout(new BoxLayout(m_propertiesPanel, BoxLayout.Y_AXIS));

            Component c = null;
            
            c = BoxHelper.collectVertical(
                    new Component[]{
                        BoxHelper.collectHorizontal(
                            new JComponent[]{
                                m_parameterNamePrompt, m_parameterName}),
                        BoxHelper.collectHorizontal(
                            new JComponent[]{
                                m_promptTextPrompt, m_promptText }),
                        BoxHelper.collectHorizontal(
                            new JComponent[]{
                                m_dataTypePrompt, m_dataType}),
                        BoxHelper.collectHorizontal(
                            new JComponent[]{
                                m_displayTypePrompt, m_displayType}),
                        BoxHelper.collectHorizontal(
                            new JComponent[]{
                                m_defaultValuePrompt, m_defaultValue})
                    },
                    false, true);
            
            m_propertiesPanel.add(c);
            JComponentSizeHelper.fixHeightToPreferred(m_propertiesPanel);
            BoxExampleDialog.this.getContentPane().add(m_propertiesPanel);
        }

        /**
         * The prompt width is read here after the constructor has equalized the prompt widths, so
         * it is the shared width of the prompt column.
         */
        private void setupMoreOptionsPanel()
        {
            //get the preferred widths of the format prompt and the change format button
            int longestFormatAsPromptWidth =
                (int)m_formatAsPrompt.getPreferredSize().getWidth();
            int changeFormatButtonWidth =
                (int)m_changeFormatButton.getPreferredSize().getWidth();
            
            //set panel layout and fill it
            m_moreOptionsPanel.setLayout(new BoxLayout(m_moreOptionsPanel, BoxLayout.Y_AXIS));
            // The preview group is inset on the left by the prompt width plus two spacings, and on
            // the right by the button width plus two spacings. This keeps it over the Format As
            // field, between the prompt column and the button. For example, with a spacing of 5
            // and an 80-pixel prompt, the left inset is 90.
            Component c = BoxHelper.collectVertical(
                    new Component[]{
                        BoxHelper.collectHorizontal(
                            new Component[]{
                                m_helpTextPrompt, m_helpText}),
                        BoxHelper.collectHorizontal(
                            new Component[]{
                                m_formatAsPrompt, m_formatAs, m_changeFormatButton}),
                        //align preview format panel between the prompt and the button columns
                        BoxHelper.padHorizontal(
                            m_previewFormatPanel,
                            2 * Constants.getInstance().getSpacing() + longestFormatAsPromptWidth, 
                            2 * Constants.getInstance().getSpacing() + changeFormatButtonWidth),
                        BoxHelper.collectHorizontal(
                            new Component[]{
                                m_listLimitPrompt, m_listLimit, m_listLimitUnit})
                    },
                    false, true);
            m_moreOptionsPanel.add(c);
            JComponentSizeHelper.fixHeightToPreferred(m_moreOptionsPanel);
            BoxExampleDialog.this.getContentPane().add(m_moreOptionsPanel);
        }
     }

     /**
      * Called by the Cancel button, by Escape and by the close box. Hiding a modal dialog lets its
      * blocking show() call return in the caller.
      */
     class Cancel implements CancelCallback
    {
        public void cancelled()
        {
            BoxExampleDialog.this.hide();
            System.out.println("Cacelled");
        }        
    }
    
    /**
     * Called by the Ok button and by Enter through the default button. It hides the dialog just as
     * Cancel does, so the caller cannot tell the two outcomes apart.
     */
    class Ok implements OkCallback
    {
        public void oked()
        {
            BoxExampleDialog.this.hide();
            System.out.println("Ok'ed");
        }        
    }
}
