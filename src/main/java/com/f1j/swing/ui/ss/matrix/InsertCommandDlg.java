/*
 * Lets the user pick a data set, a field, a command and a field modifier, and shows the command
 * text they produce. Every pick is written straight into the shared InsertCommandModel, and the
 * label is then refreshed from the model's generateCommand. init fills the lists from the model
 * and preselects its current values; the field list depends on the chosen data set, and the
 * modifier combo depends on the field's date and time type. m_initializing makes list events wait
 * until init has finished filling the lists.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.event.ListSelectionEvent;

/**
 * Dialog for choosing the data set, field, command and field modifier
 * of a matrix command.
 */
public class InsertCommandDlg extends Dialog  
{
    private ScrollList m_lstDataSets;
    private ScrollList<String> m_lstFields;
    private ScrollList m_lstCommands;
    private Label m_command;
    private JComboBox m_groupIntervalCombo;
    private final Wrappers.FieldModifierWrapper[] m_listDateModifiers;
    private final Wrappers.FieldModifierWrapper[] m_listTimeModifiers;
    private final InsertCommandModel m_model;

    /**
     * Stays true until the end of init, so the selection events fired while the lists are filled
     * and preselected are not written back into the model.
     */
    private boolean m_initializing = true;
    
    public InsertCommandDlg(JBook parent, InsertCommandModel model)
    {
        super(parent, parent, true, 1073741919);
        assert model != null : "There must be a valid InsertCommandModel when invoking this dialog";
        m_model = model;
        // Both modifier arrays are built once here, and populateModifiers reuses them each time
        // the field changes.
        m_listDateModifiers = Wrappers.getDateFieldModifiers(getResources());
        m_listTimeModifiers = Wrappers.getTimeFieldModifiers(getResources());
    }

    protected void initLayout()
    {
        super.initLayout();
        m_lstDataSets = this.getScrollList(String.class, 1073872991);
        m_lstFields = this.getScrollList(String.class, 1073872993);
       m_lstCommands = this.getScrollList(String.class, 1073872988);
        m_command = this.getLabel(1073872987);
        m_groupIntervalCombo = getJComboBox(1073872943);
        
        m_lstDataSets.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        m_lstFields.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        m_lstCommands.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    }
    
    
    public void init() throws Throwable
    {
        super.init();
        // Index 0 is the default entry added next, so it stays selected unless a data set whose
        // name matches the model's is found. For example, if the model's set is the second one
        // iterated, it lands at index 2 after the default and the first set.
        int selectedDataSet = 0;
	    
	    //add default item for the data set
	    m_lstDataSets.getModel().addElement(new Wrappers.DataSetWrapper(getResources().getString(1073741878)));	    

	    //populate available data sets
        for (Iterator iter = m_model.dataSets(); iter.hasNext();)
        {
            DataSet element = (DataSet)iter.next();
            m_lstDataSets.getModel().addElement(new Wrappers.DataSetWrapper(element));
            //got a dataset already? Find selected index but only if not identified yet
            if (selectedDataSet < 1 && m_model.getDataSet() != null && element.getName().equals(m_model.getDataSet().getName()) )
            {
                // The item was just appended, so its index is the count minus one; the
                // selectedDataSet < 1 guard keeps the first match.
                selectedDataSet = m_lstDataSets.getItemCount()-1;
            }                
        }
        //select the required data set (0 if none)
        m_lstDataSets.setSelectedIndex(selectedDataSet);
        

        //populate with available field commands
        int selected = -1;
        // selected takes the count before adding, which is the index the matching command will
        // get. The match uses identity (==), and the first match wins.
        for (Iterator iter = m_model.commands(); iter.hasNext();)
        {
            MatrixCommandBuilder.Command cmd = (MatrixCommandBuilder.Command)iter.next();
            if (selected < 0 && cmd == m_model.getCommand())
                selected = m_lstCommands.getItemCount();
            
            m_lstCommands.addItem(m_model.getCommandName(cmd));
        }
        m_lstCommands.setSelectedIndex(selected < 0 ? 0 : selected);
        // Fills the fields for the data set chosen above before the command text is generated from
        // the model.
        updateFields();
        updateCommandsText();
        
        populateModifiers();

        m_initializing = false;

    }

    private void updateFields()
    {
        //populate the fields list with the fields from the current data set
        m_lstFields.removeAllItems();
        
        // -1 means no field matches the model's field, and the first field is then selected. If
        // names repeat, the last match wins because nothing guards the assignment.
        int selectedField = -1;
        for (Iterator iter = m_model.fields(); iter.hasNext();)
        {
            String fieldName = (String)iter.next();
            //remember the index of the model's field
            if (fieldName.equals(m_model.getField()) )
                selectedField = m_lstFields.getItemCount();
            
            m_lstFields.addItem(fieldName);
        }
        //select the required field (0 if none)
        m_lstFields.setSelectedIndex(selectedField < 0 ? 0 : selectedField);
    }

    private void populateModifiers()
    {
        
        m_groupIntervalCombo.removeAllItems();
        // The leading none entry is a plain string, not a FieldModifierWrapper, so choosing it
        // yields UNMODIFIED in actionPerformed. A field that is both date and time gets both lists
        // after it.
        m_groupIntervalCombo.addItem(getResources().getString(1073741882));
        //Date modifiers?
        if (m_model.isFieldDate())
        {
            for(int i = 0;i < m_listDateModifiers.length;i++)
            {
                m_groupIntervalCombo.addItem(m_listDateModifiers[i]);
            }
        }
        
        //Time modifiers?
        if (m_model.isFieldTime())
        {
            for(int i = 0;i < m_listTimeModifiers.length;i++)
            {
                m_groupIntervalCombo.addItem(m_listTimeModifiers[i]);
            }
        }
        // Enabled only when at least one real modifier follows the none entry.
        m_groupIntervalCombo.setEnabled(m_groupIntervalCombo.getItemCount() > 1);

        
    }
    
    private void updateCommandsText()
    {
        m_command.setText(m_model.generateCommand());
    }
    
    

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == m_groupIntervalCombo)
        {
            // Any selection that is not a wrapper, including null, maps to UNMODIFIED.
            if (m_groupIntervalCombo.getSelectedItem() instanceof Wrappers.FieldModifierWrapper)
                m_model.setFieldModifier(((Wrappers.FieldModifierWrapper)m_groupIntervalCombo.getSelectedItem()).getFieldModifier());
            else
                m_model.setFieldModifier(MatrixCommandBuilder.FieldModifier.UNMODIFIED);

            updateCommandsText();
        }
        else
        {
            super.actionPerformed(e);
        }
        
    }

    /**
     * Each branch updates the model from the list that fired, and the command text is refreshed
     * for every event once init has finished.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        if (m_initializing)
            return;
        
        Object source = e.getSource();
        if (source == m_lstDataSets.getList())
        {
            m_model.setDataSet(((Wrappers.DataSetWrapper)m_lstDataSets.getList().getSelectedValue()).getDataSet());
            updateFields();
        }
        else if (source == m_lstFields.getList())
        {
            m_model.setField(m_lstFields.getSelectedItem());
            populateModifiers();
        }
        else if (source == m_lstCommands.getList())
        {
            // Passes a position, so the list order must match the iteration order of
            // m_model.commands() used in init.
            m_model.setCommand(m_lstCommands.getSelectedIndex());
        }
        
        updateCommandsText();
    }


    /**
     * Adds nothing beyond super, because the listeners have already copied each choice into the
     * model.
     */
    public void set() throws Throwable
    {
        super.set();
        //Set done within the listeners
    }
    
}
