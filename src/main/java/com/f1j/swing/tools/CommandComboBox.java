package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JComboBox;

/**
 * Toolbar combo box of a command: choosing or entering a value runs the command through the
 * listener, with the chosen index. Changes made by the program between enterNoEvent and
 * leaveNoEvent run no command.
 */
public class CommandComboBox extends JComboBox implements ActionListener
  {
  public static final long serialVersionUID = 1L;

  public int              m_nID;
  public CommandListener  m_listener;

  private int        m_nNoEvent;
  private boolean    m_bToolTipAbove;
  private Comparator m_comparator;

  public CommandComboBox(CommandListener listener, int nID, String strToolTip)
    {
    m_listener = listener;
    m_nID = nID;
    setToolTipText(strToolTip);
    addActionListener(this);
    }

  public void actionPerformed(ActionEvent event)
    {
    if (m_nNoEvent == 0 && m_listener != null)
      m_listener.onCommand(m_nID, getSelectedIndex(), this);
    }

  /**
   * Holds off the commands until the matching leaveNoEvent; the calls nest.
   */
  public void enterNoEvent()
    {
    m_nNoEvent++;
    }

  public void leaveNoEvent()
    {
    m_nNoEvent--;
    }

  public void setSelectedItemWithoutEvent(String strItem)
    {
    enterNoEvent();
    try
      {
      setSelectedItem(strItem);
      }
    finally
      {
      leaveNoEvent();
      }
    }

  public void setSelectedIndexWithoutEvent(int nIndex)
    {
    enterNoEvent();
    try
      {
      setSelectedIndex(nIndex);
      }
    finally
      {
      leaveNoEvent();
      }
    }

  /**
   * The text shown: the editor's text for an editable box, else the selected item's; null when
   * there is none.
   */
  public String getSelectedText()
    {
    Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
    return item == null ? null : item.toString();
    }

  /**
   * The order the items are kept in; null keeps them as given.
   */
  public void setComparator(Comparator comparator)
    {
    m_comparator = comparator;
    }

  /**
   * Replaces the items, running no command.
   */
  public void setItems(Object[] items)
    {
    enterNoEvent();
    try
      {
      removeAllItems();
      addItems(items);
      }
    finally
      {
      leaveNoEvent();
      }
    }

  /**
   * Adds the items, sorted by the comparator if there is one, running no command.
   */
  public void addItems(Object[] items)
    {
    if (m_comparator != null)
      {
      items = items.clone();
      Arrays.sort(items, m_comparator);
      }
    enterNoEvent();
    try
      {
      for (int i = 0; i < items.length; i++)
        addItem(items[i]);
      }
    finally
      {
      leaveNoEvent();
      }
    }

  /**
   * The index of the item equal to obj, or -1.
   */
  public int findItem(Object obj)
    {
    if (obj != null)
      {
      for (int i = 0; i < getItemCount(); i++)
        if (obj.equals(getItemAt(i)))
          return i;
      }
    return -1;
    }

  /**
   * The index of the first item whose text is str, or -1.
   */
  public int findItemByString(String str, boolean bIgnoreCase)
    {
    for (int i = 0; i < getItemCount(); i++)
      {
      Object item = getItemAt(i);
      if (item != null &&
          (bIgnoreCase ? item.toString().equalsIgnoreCase(str) : item.toString().equals(str)))
        return i;
      }
    return -1;
    }

  public void setToolTipAbove(boolean bAbove)
    {
    m_bToolTipAbove = bAbove;
    }

  public Point getToolTipLocation(MouseEvent event)
    {
    return m_bToolTipAbove ? AbstractCommandButton.getToolTipLocationAbove(this, event) : null;
    }

  /**
   * A toolbar lays the box out at its preferred size rather than stretching it.
   */
  public Dimension getMaximumSize()
    {
    return getPreferredSize();
    }
  }
