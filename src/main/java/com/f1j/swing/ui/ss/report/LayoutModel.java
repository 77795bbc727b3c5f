/*
 * Keeps the report layout name chosen for a group, defaulting to the group's first available
 * layout.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.wizard.Manager;
import com.f1j.util.Group;

/**
 * Allows client access to deal with report layout properties.
 */

public class LayoutModel {

    public LayoutModel(Group a_grp)
    {
        m_grp = a_grp;
    }

    public void setLayout(String a_layout)
    {
        m_strLayout = a_layout;
    }

    /**
     * The default is resolved on first read and then cached. Setting null brings back the default
     * on the next read; Manager must return at least one layout name.
     */
    public String getLayout()
    {
        if (m_strLayout == null)
        {
            m_strLayout = Manager.getLayoutNames(m_grp)[0];
        }
        return m_strLayout;
    }

    private Group m_grp;
    private String m_strLayout = null;
}
