package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ParameterGroupDefinition;
import com.f1j.ss.report.ParameterGroupDefinitionImpl;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import javax.swing.JTextField;

/**
 * Dialog for editing parameter group information, display name and parameter
 * name
 * 
 */

public class ParameterGroupDlg extends Dialog
{
    private final ParameterGroup                  m_group;
    private final ParameterGroupDefinition        m_groupDef;

    private JTextField                            m_groupNameTextField;
    private JTextField                            m_groupDisplayNameTextField;


    private final boolean                         m_cascading;

    /**
     * Construct dialog for adding a new parameter group or editing information
     * for an existing one
     * 
     * @param parent
     *            JBook
     * @param group
     *            to be edited, or null if adding a new group
     * @param view
     *            the view flag for the parameter group
     * @param cascading
     *            whether this is a cascading parameter group
     */
    public ParameterGroupDlg(JBook parent,
                             ParameterGroup group,
                             boolean view,
                             boolean cascading)
    {
        super(parent, 1073741859);

        m_group = group;
        
        // With no group, a fresh definition is built. The view flag is applied to the definition
        // in both cases.
        m_groupDef = (group != null) ? group.getParameterDefinition() : new ParameterGroupDefinitionImpl();

        m_groupDef.setView(view);
        m_cascading = cascading;
    }


    @Override
    protected void initLayout()
    {
        super.initLayout();

        // init and set read these fields, so the layout has to be built before either one runs.
        m_groupNameTextField = getJTextField(1073872954);
        m_groupDisplayNameTextField = getJTextField(1073872956);
    }

    @Override
    public void init() throws Throwable
    {
        super.init();
        
        m_groupNameTextField.setText(m_groupDef.getName());
        m_groupDisplayNameTextField.setText(m_groupDef.getDisplayName());
    }

    @Override
    public void set() throws Throwable
    {
        super.set();

        // The display name is applied only after the name setter succeeds.
        try
        {
            String newName = m_groupNameTextField.getText();
            String newDisplayName = m_groupDisplayNameTextField.getText();

            m_groupDef.setName(newName);
            m_groupDef.setDisplayName(newDisplayName);

        }
        catch (F1Exception ex)
        {
            // An F1Exception from either setter is reported against the name field.
            throw new DialogDataException(m_groupNameTextField, Resources.class, 1073741860);
        }

        // Check to see that the new name is unique
        if (m_group == null || !StringHelpers.equals(m_group.getName(), m_groupDef.getName()))
        {
            // revalidating the name is required when editing an existing group if it changed
            // or always when editing a new group.
            getJBook().getReportParameterCollection().checkParameterName(m_groupDef.getName(), null, true);
        }
        
        // The name check above runs before the group is updated or created. An existing group
        // takes the edited definition. A new group is added to the display model with the
        // cascading flag.
        if (m_group != null)
        {
            m_group.setDefinition(m_groupDef);
        }
        else
        {
            getJBook().getReportParameterCollection().getParameterDisplayModel().createAndAddGroup(m_groupDef, m_cascading);
        }
    }
}
