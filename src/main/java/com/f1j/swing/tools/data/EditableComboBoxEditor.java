package com.f1j.swing.tools.data;

import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.impl.data.jdbc.querydef.StoredProcParser;
import com.f1j.impl.data.query.QueryParamNameValidator;
import com.f1j.ss.DefinedNameValidatorImpl;
import com.f1j.stdgui.designer.editor.jdbc.Resources;
import com.f1j.swing.tools.OptionPane;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Cell editor that validates the typed parameter or defined name before committing the edit. It
 * keeps the cell in edit mode when the text is rejected.
 */
public class EditableComboBoxEditor extends DefaultCellEditor 
{
    private final JComboBox m_comboBox;
    private final boolean m_isDefinedName;
    private Group m_group;
    private Resources m_rsc;
    private Component m_component;
    private DataParamComboBox.DataParamModel m_model;

    public EditableComboBoxEditor(Group group, Component component, 
            DataParamComboBox.DataParamModel model, JComboBox comboBox, boolean isDefinedName) 
    {
        super(comboBox);
        m_comboBox = comboBox;
        m_isDefinedName = isDefinedName;
        m_group = group;
        // Resources are looked up once, at construction, and reused for every error message.
        m_rsc = Resources.lockAndGetResources(m_group);
        m_component = component;
        m_model = model;
    }

    /**
     * Returns the value of the editor
     *
     * @return the value of the editor
     */
    @Override
    public Object getCellEditorValue() {
      // The editor never returns null. A disabled combo box, or an empty editor with no selection,
      // yields an empty string.
      Object result = ""; // avoid CellEditorModel set to null
      Object item;

      if (m_comboBox.isEnabled()) {
        if (m_comboBox.isEditable()) {
          item = m_comboBox.getEditor().getItem();
          // An empty editor falls back to the selected item, which is copied back into the editor
          // so both show the same value. A refusal to set it is ignored.
          if (item == null) {
            item = m_comboBox.getSelectedItem();
            if (item != null) {
              try {
                m_comboBox.getEditor().setItem(item);
              } catch (IllegalStateException e) {
                // $ignored$
              }
            }
          }
          result = item;
        } else {
          item = m_comboBox.getSelectedItem();
          result = item;
        }
      }
      if (result == null) {
        result = "";
      }
      return result;
    }

    /* (non-Javadoc)
     * @see javax.swing.DefaultCellEditor#stopCellEditing()
     */
    @Override
    public boolean stopCellEditing() 
    {
        // Only non-empty strings are validated. Any other editor value is committed without
        // checks.
        Object obj = m_comboBox.getEditor().getItem();
        boolean toContinue = true;
        
        // Validate the item if it is a non-empty string
        if ((obj != null) && (obj instanceof String) && !(StringHelpers.isNullOrEmpty((String) obj)))
        {
            String newName = (String) obj;
            
            // if this is not a defined name editor, validate it as a query parameter
            if (!m_isDefinedName)
            {          
                // verify whether the name is an input parameter
                if (StoredProcParser.isInputParameter(newName))
                {
                    // Get the input name and check whether the name is already in the external parameter list
                    boolean found = false;
                    String name = StoredProcParser.getInputNameFromParameter(newName);
                    // An input name that matches an existing external parameter is accepted
                    // without further name validation.
                    for (ExternalParameter external: m_model.getExternalParameters())
                    {
                        if (name.equals(external.getName()))
                        {
                            found = true;
                            break;
                        }
                    }
                    
                    // If the parameter is not found in the list of external parameters, then check whether the input
                    // is a valid named parameter and not a literal string.  
                    if (!found 
                            && !QueryParamNameValidator.getInstance().isQueryParamNameValid(name))
                    {
                        // The message is shown only while the model is editing. The value is
                        // rejected either way.
                        if (m_model.isEditing())
                        {
                            // Show the error while holding the group lock
                            m_group.getLock();
                            try
                            {
                              Toolkit.getDefaultToolkit().beep();
                              OptionPane.showMessageDialog(m_component, m_rsc.getString(1073741947), 
                                      m_group.getApplicationName(), JOptionPane.ERROR_MESSAGE);
                            }
                            finally
                            {
                                m_group.releaseLock();
                            }
                        }
                        toContinue = false;
                    }
                }
                else
                {
                    // Text that is not an input parameter counts as a literal. It is rejected
                    // unless the model allows literal inputs.
                    if (!m_model.supportsLiteralInputs())
                    {
                        if (m_model.isEditing())
                        {
                            m_group.getLock();
                            try
                            {
                                Toolkit.getDefaultToolkit().beep();
                                OptionPane.showMessageDialog(m_component, m_rsc.getString(1073741948), 
                                        m_group.getApplicationName(), JOptionPane.ERROR_MESSAGE);
                            }
                            finally
                            {
                                m_group.releaseLock();
                            }
                        }
                        toContinue = false;
                    }
                }
            }
            else
            {
                // Check the validity of the defined name
                DefinedNameValidatorImpl val = new DefinedNameValidatorImpl();
                toContinue = val.isValidDefinedName(m_group, newName);
                if (!toContinue)
                {
                    // An invalid defined name is kept only if the user agrees to replace it with a
                    // generated valid name. Otherwise, or when the model is not editing, it is
                    // rejected.
                    if (m_model.isEditing() && OptionPane.showOptionDialog(m_component, m_rsc.getString(1073741937), m_rsc.getString(1073741936), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION)
                    {
                        String validName = val.makeValidDefinedName(m_group, newName);
                        m_comboBox.setSelectedItem(validName);
                        toContinue = true;
                    }
                }
            }
        }

        // Reset editing state, before continuing to stop editing
        m_model.resetEditing();
        
        // Only proceed with stop editing if the item was valid
        return toContinue && super.stopCellEditing();
    }
    
}
