package com.f1j.swing.tools;

import com.f1j.swing.common.RscImageFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Check box menu item, performs a command when pushed.
 * 
 */
public class JCheckBoxMenuItem extends javax.swing.JCheckBoxMenuItem
implements ActionListener
{
	// Command
	public int m_nID;
	public int m_nIndex;
    public CommandListener m_listener;
	
	public String m_strDefaultText;
	public String m_multiText[];
	public KeyStroke m_accel;

    // disabled images
    Icon m_disabledIcon;
    Icon m_disabledSelectedIcon;

    /**
     * Standard constructor.
     */
    public JCheckBoxMenuItem(
                              CommandListener         listener,
                              int                  id,
                              int                  index,
							String				defaultText,
							char				mnemonic, 
                              String[]             multiText,
							KeyStroke           accel,
							Icon                icon)
    {
        m_listener = listener;
		m_nID = id;
		m_nIndex = index;

		// m_multiText and m_accel are only stored; setAccelerator is not called here.
		setText(defaultText);
		m_strDefaultText = defaultText;
		setMnemonic(mnemonic);

        m_multiText = multiText;
		m_accel = accel;

		// Goes through the override below, which clears the cached disabled icons.
		setIcon(icon);
        
		addActionListener(this);
    }

    // Process button click
	public void actionPerformed(ActionEvent e)
	{
		// Sends id, index and this item to the listener. Without a listener the click is ignored.
		if (m_listener != null)
			m_listener.onCommand(m_nID, m_nIndex, this);
	}

    // get the icon to use when its disabled. we compute the disabled icon from its enabled icon if it has one set.
    public Icon getDisabledIcon(){
        Icon disabledIcon = null;
        // Built lazily from the current icon. If the factory returns null, it is built again on
        // the next call.
        if (m_disabledIcon == null){
            disabledIcon = m_disabledIcon = RscImageFactory.makeDisabledIcon(this); 
        }
        else{
            disabledIcon = m_disabledIcon;
        }
        return disabledIcon;
    }

    // get the icon to use when its disabled. we compute the disabled icon from its enabled icon if it has one set.
    public Icon getDisabledSelectedIcon(){
        Icon disabledSelectedIcon = null;
        if (m_disabledSelectedIcon == null){
            disabledSelectedIcon = m_disabledSelectedIcon = RscImageFactory.makeDisabledSelectedIcon(this); 
        }
        else{
            disabledSelectedIcon = m_disabledSelectedIcon;
        }
        return disabledSelectedIcon;
    }
    
    // mark disabled icons null when we reset the enabled icon
    public void setIcon(Icon icon)
    {
        // Setting the same icon object keeps the cached disabled icons.
        if (icon != getIcon())
        {
            m_disabledSelectedIcon = null;
            m_disabledIcon = null;
            super.setIcon(icon);
        }
    }

    public Dimension getPreferredSize()
    {
        // A hidden item reports zero size so it takes no room in the menu.
        if (isVisible())
        {
            return super.getPreferredSize();
        }
        else
        {
            return new Dimension(0, 0);
        }
    }	
    
}
