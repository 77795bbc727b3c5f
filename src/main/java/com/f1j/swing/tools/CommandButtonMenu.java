package com.f1j.swing.tools;

import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Toolbar button with a label that drops down the menu of its command's menu resource. The menu
 * is built when first pressed; its items run their commands through the listener.
 */
public class CommandButtonMenu extends JButton implements ActionListener
  {
  public static final long serialVersionUID = 1L;

  public int              m_nID;
  public CommandListener  m_listener;

  private final Group   m_group;
  private final RscBase m_rscImpl;
  private JPopupMenu    m_menu;

  public CommandButtonMenu(CommandListener listener, Group group, RscBase rscImpl, int nID,
                           String strLabel, char mnemonic)
    {
    super(strLabel);
    m_listener = listener;
    m_group = group;
    m_rscImpl = rscImpl;
    m_nID = nID;
    if (mnemonic != 0)
      setMnemonic(mnemonic);
    addActionListener(this);
    }

  public void actionPerformed(ActionEvent event)
    {
    if (m_menu == null)
      m_menu = new MenuResourceManager(m_group, m_rscImpl).createPopupMenu(m_listener, m_nID, m_nID);
    if (m_menu != null)
      m_menu.show(this, 0, getHeight());
    }
  }
