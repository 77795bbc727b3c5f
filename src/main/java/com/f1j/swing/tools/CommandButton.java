/*
 * A toolbar button that runs its command through a CommandListener when pressed. Its preferred
 * size is its own, grown to the toolbar's uniform button size through AbstractCommandButton. Its
 * disabled icon is made from its current look on first use and kept until the icon changes.
 */
package com.f1j.swing.tools;

import com.f1j.swing.common.RscImageFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Toolbar button that runs its command through the listener when pressed.
 */
public class CommandButton extends JButton implements AbstractCommandButton, ActionListener
  {
  public int              m_nID;
  public CommandListener  m_listener;

  private JToolBar m_toolBar;
  private boolean  m_bToolTipAbove;
  private Icon     m_disabledIcon;

  public CommandButton(JToolBar toolBar, CommandListener listener, int nID, String strText,
                       String strToolTip, Icon icon)
    {
    super(strText, icon);
    m_toolBar = toolBar;
    m_listener = listener;
    m_nID = nID;
    setToolTipText(strToolTip);
    addActionListener(this);
    }

  public void actionPerformed(ActionEvent event)
    {
    // A button is no list command, so the entry index is always 0.
    if (m_listener != null)
      m_listener.onCommand(m_nID, 0, this);
    }

  public void setIcon(Icon icon)
    {
    // a new icon drops the disabled one made from the old
    if (icon != getIcon())
      {
      m_disabledIcon = null;
      super.setIcon(icon);
      }
    }

  public Icon getDisabledIcon()
    {
    if (m_disabledIcon == null)
      m_disabledIcon = RscImageFactory.makeDisabledIcon(this);
    return m_disabledIcon;
    }

  public void setToolTipAbove(boolean bAbove)
    {
    m_bToolTipAbove = bAbove;
    }

  public Point getToolTipLocation(MouseEvent event)
    {
    // null leaves the tool tip where Swing puts it by default.
    return m_bToolTipAbove ? AbstractCommandButton.getToolTipLocationAbove(this, event) : null;
    }

  public Dimension getSuperPreferredSize()
    {
    // JButton's own size, not the overridden getPreferredSize below, which calls this method and
    // would otherwise call itself.
    return super.getPreferredSize();
    }

  public Dimension getPreferredSize()
    {
    return AbstractCommandButton.getPreferredSize(m_toolBar, this);
    }
  }
