/*
 * Panel that shows its text as one or more stacked JLabels, breaking lines according to the
 * group's UI locale. Setters only mark the layout invalid. checkLayout rebuilds the children
 * lazily before painting, before size queries and before focus queries. With several lines, the
 * text is cut at line-break positions into pieces about one nth of its total pixel width each.
 */
package com.f1j.swing.tools;

import com.f1j.util.Group;
import com.f1j.util.Locale;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.BreakIterator;

import javax.swing.JLabel;

public class Label extends javax.swing.JPanel
  {
  JLabel[] m_children;
  char m_chMnemonic;
  String m_strText;
  /**
   * 2 anchors the text to the WEST, 4 to the EAST, and any other value to the CENTER.
   */
  int m_nAlign = 0;
  /**
   * Dirty flag checked by checkLayout; every setter that affects the text, font or label links
   * sets it.
   */
  boolean m_bLayoutInvalid = true;
  Group m_group;
  Component m_labelFor;

  public Label(Group group, String strText)
    {
    super();
    m_group = group;
    m_strText = strText;
    setLines(1);
    }

  public Label(Group group, String strText, int nAlign)
    {
    super();
    m_group = group;
    m_strText = strText;
    m_nAlign = nAlign;
    setLines(1);
    }

  public void setEnabled(boolean enabled)
    {
    super.setEnabled(enabled);

    // The constructors always call setLines, so m_children is never null here.
    for (int i = 0; i < m_children.length; i++)
      {
      m_children[i].setEnabled(enabled);
      }
    }

  public void setLines(int nLines)
    {
    // Replaces the children; the old JLabels stay added to the panel until the next checkLayout
    // calls removeAll.
    m_children = new JLabel[nLines];

    for (int i = 0; i < nLines; i++)
      {
      JLabel child = m_children[i] = new JLabel();
      child.setHorizontalAlignment(JLabel.CENTER);
      child.setVerticalAlignment(JLabel.TOP);
      }

    m_bLayoutInvalid = true;
    }

  public void setText(String strText)
    {
    m_strText = strText;
    m_bLayoutInvalid = true;
    revalidate();
    repaint();
    }

  public String getText()
    {
    return m_strText;
    }

  public void setFont(Font font)
    {
    super.setFont(font);
    m_bLayoutInvalid = true;
    }

  public void setDisplayedMnemonic(char chMnemonic)
    {
    m_chMnemonic = chMnemonic;
    m_bLayoutInvalid = true;
    }

  public char getDisplayedMnemonic()
    {
    return m_chMnemonic;
    }

  public void paint(Graphics g)
    {
    checkLayout();
    super.paint(g);
    }

  /**
   * Sets the component this {@code Label} labels.
   *
   * @param cmp the component to label
   */
  public void setLabelFor(Component cmp)
    {
    m_labelFor = cmp;
    m_bLayoutInvalid = true;
    }

  void checkLayout()
    {
    if (m_bLayoutInvalid)
      {
      removeAll();

      GridBagConstraints c = new GridBagConstraints();
      GridBagLayout layout = new GridBagLayout();

      setLayout(layout);
      c.anchor =
        m_nAlign == 2 ? GridBagConstraints.WEST :
        m_nAlign == 4 ? GridBagConstraints.EAST :
        GridBagConstraints.CENTER;

      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.weighty = 1;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.gridx = 0;
      c.gridy = 0;
      c.ipadx = 2;
      c.ipady = 0;

      BreakIterator BI = BreakIterator.getLineInstance(Locale.getJavaLocale(m_group.getUILocale()));

      // Only the first line carries the mnemonic and the labelled component.
      m_children[0].setDisplayedMnemonic(m_chMnemonic);
      m_children[0].setLabelFor(m_labelFor);

      Font font = getFont();
      FontMetrics fontMetrics = getFontMetrics(font);

      String strRemaining = m_strText;

      // The target width per line is iTextWidth divided by the line count, using integer division.
      int iTextWidth = fontMetrics.stringWidth(m_strText);

      if (m_children.length == 1)
        {
        JLabel jLabel = m_children[0];

        jLabel.setFont(font);
        jLabel.setText(m_strText);

        c.gridy = 0;
        layout.setConstraints(jLabel, c);

        add(jLabel);
        }
      else
        {
        // Split the text at line breaks into roughly equal-width lines.
        for (int i = 0; i < m_children.length; i++)
          {
          String strNext = strRemaining;
          int iPos;

          // An empty remainder still gets a label, so every line label is always added.
          if (strNext.length() > 0)
            {
            BI.setText(strRemaining);
            iPos = BI.first();
            // Takes the first break whose prefix reaches the target. For example, with a width of
            // 300 and 3 lines the target is 100, so the first break whose prefix is at least 100
            // pixels wide ends the line. The first position is 0, whose empty prefix has width 0.
            while (iPos != BreakIterator.DONE)
              {
              if (fontMetrics.stringWidth(strRemaining.substring(0, iPos)) >= iTextWidth / m_children.length)
                break;
              iPos = BI.next();
              }

            // If no break reaches the target, the whole remainder goes on this line and the later
            // lines are empty.
            if (iPos == BreakIterator.DONE)
              strRemaining = "";
            else
              {
              strNext = strRemaining.substring(0, iPos);
              strRemaining = strRemaining.substring(iPos);
              }
            }

          JLabel jLabel = m_children[i];

          jLabel.setFont(font);
          jLabel.setText(strNext);

          c.gridy = i;
          layout.setConstraints(jLabel, c);

          add(jLabel);
          }
        }

      m_bLayoutInvalid = false;
      }
    }

  public Dimension getMinimumSize()
    {
    checkLayout();
    return super.getMinimumSize();
    }

  public Dimension getPreferredSize()
    {
    checkLayout();
    return super.getPreferredSize();
    }

  public Dimension getMaximumSize()
    {
    checkLayout();
    return super.getMaximumSize();
    }

  public boolean isRequestFocusEnabled()
    {
    checkLayout();
    // Focus behaviour is taken from the first line's JLabel.
    return m_children[0].isRequestFocusEnabled();
    }
  }
