/*
 * Holds the title, icon, pane and tooltip text a Pane shows for one selectable document; all
 * fields are fixed at construction.
 */
package com.f1j.swing.designer.selectablepane;

import java.awt.Component;

import javax.swing.Icon;

public class Option
{
    private final String m_title;
    private final Icon   m_icon;
    private final Component  m_pane;
    private final String m_shortDescription;

    public Option(String text, Icon icon, Component pain, String shortDescription)
    {
        m_title = text;
        m_icon = icon;
        m_pane = pain;
        m_shortDescription = shortDescription;
    }

    public String getText()
    {
        return m_title;
    }
    public Icon getIcon()
    {
        return m_icon;
    }
    public Component getPane()
    {
        return m_pane;
    }
    /**
     * Two options are equal only when they hold the same pane object, whatever their text, icon or
     * description.
     */
    public boolean equals(Object obj)
    {
        return obj != null && obj instanceof Option && ((Option)obj).m_pane == m_pane;
    }

    public String getShortDescription()
    {
        return m_shortDescription;
    }
}
