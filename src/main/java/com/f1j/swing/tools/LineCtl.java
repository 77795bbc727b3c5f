/*
 * Draws a two-pixel etched line: a shadow line with a highlight line one pixel to the right or
 * below it. The minimum and preferred sizes are fixed at 2x2, and the maximum size stretches only
 * along the line's own axis.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

/**
 * Etched separator line, horizontal or vertical.
 */

public class LineCtl extends javax.swing.JPanel
 {
  // Fields
  //-------------------------------------------------------------------------

  private Color m_clrHighlight = SystemColor.controlLtHighlight;
  private Color m_clrShadow = SystemColor.controlShadow;
  private boolean m_bVertical;


  // Constructor
  //-------------------------------------------------------------------------

  public LineCtl(boolean bVertical)
    {
    m_bVertical = bVertical;
    }


  // Override Methods
  //-------------------------------------------------------------------------

  public void paint(Graphics graphics)
    {
    // Vertical lines run at x 0 and 1; horizontal lines run at y 0 and 1.
    if (m_bVertical == true)
      {
      graphics.setColor(m_clrShadow);
      graphics.drawLine(0, 0, 0, getHeight());

      graphics.setColor(m_clrHighlight);
      graphics.drawLine(1, 0, 1, getHeight());
      }

    else
      {
      graphics.setColor(m_clrShadow);
      graphics.drawLine(0, 0, getWidth(), 0);

      graphics.setColor(m_clrHighlight);
      graphics.drawLine(0, 1, getWidth(), 1);
      }
    }

  public Dimension getMinimumSize()
    {
    return new Dimension(2, 2);
    }

  public Dimension getPreferredSize()
    {
    return new Dimension(2, 2);
    }

  public Dimension getMaximumSize()
    {
    // Keeps the thickness at 2 while allowing the inherited maximum length.
    return (m_bVertical) ?
      new Dimension(2, super.getMaximumSize().height) :
        new Dimension(super.getMaximumSize().width, 2);
    }
}
