/*
 * Radio menu item that reports selection to a CommandListener as a command ID plus its menu
 * position, and keeps extra text, key and multi-language data in public fields for menu code to
 * read. Disabled icons are produced on demand from the item by RscImageFactory and cached until
 * the icon is replaced. A hidden item reports no preferred size.
 */
package com.f1j.swing.tools;

import com.f1j.swing.common.RscImageFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * just like javax.swing.JRadioButtonMenuItem
 * but include the following
 * CommandListener m_listener;
 * int m_nID; // command ID
 * // menu index (position) passed to the listener with the command ID
 * int m_nIndex;
 * String m_strDefaultText; // text the item was created with
 * KeyStroke m_accel;
 * String[] m_multiText; // multi-language strings
 */
public class JRadioButtonMenuItem extends javax.swing.JRadioButtonMenuItem implements ActionListener {
  public int              m_nID;
  public int              m_nIndex;
	/**
	 * Kept apart from later setText calls, so it still holds the constructor text.
	 */
	public String           m_strDefaultText;
  public String[]         m_multiText;
                                
	public CommandListener  m_listener;
  public KeyStroke        m_accel;
                                
  Icon    m_disabledIcon;
  Icon    m_disabledSelectedIcon;

 public JRadioButtonMenuItem(CommandListener listener, int nID,
                 int nIndex, String strText, char mnemonic,
                 String[] multiText, KeyStroke accel, Icon icon)  {

        m_listener = listener;
        m_nID = nID;
        m_nIndex = nIndex;
        setText(strText);
        m_strDefaultText = strText;
        setMnemonic(mnemonic);
        m_multiText = multiText;
        m_accel = accel;
        setIcon(icon);
        // Registers itself, so each action on the item reaches actionPerformed and, when a
        // listener is set, onCommand.
        addActionListener(this);
}

  public void actionPerformed(ActionEvent event) {
    // A null listener makes the item inert.
    if (m_listener != null)
          m_listener.onCommand(m_nID, m_nIndex, this);
  }             
    
  public Icon getDisabledIcon() {
      if (m_disabledIcon == null) {
          m_disabledIcon = RscImageFactory.makeDisabledIcon(this);
          return m_disabledIcon;
      } else
          return m_disabledIcon;
  }
    
  public Icon getDisabledSelectedIcon()  {
      if (m_disabledSelectedIcon == null) {
          m_disabledSelectedIcon =
              RscImageFactory.makeDisabledSelectedIcon(this);
          return m_disabledSelectedIcon;
        } else
          return m_disabledSelectedIcon;
  }

  public void setIcon(Icon icon) {
      // Compared by reference: setting the same icon object keeps both caches and skips the
      // superclass call, while any other icon, null included, discards the caches so they are
      // rebuilt from the new icon.
      if (icon != getIcon()) {
          m_disabledSelectedIcon = null;
          m_disabledIcon = null;
          super.setIcon(icon);
      }
    }
    
  public Dimension getPreferredSize() {
      if (isVisible()) {
          return super.getPreferredSize();
      } else
          // Invisible MenuItems take no space
          return new Dimension(0, 0);
  }
} // class JRadioButtonMenuItem
