package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * A toolbar button of a command. A toolbar of uniform buttons sizes each one to the largest
 * natural size among them, which getSuperPreferredSize gives.
 */
public interface AbstractCommandButton
  {
  /**
   * The size the button would take on its own.
   */
  public Dimension getSuperPreferredSize();

  /**
   * The preferred size of a button on the toolbar: its own, grown to the toolbar's uniform size.
   */
  static Dimension getPreferredSize(JToolBar toolBar, AbstractCommandButton button)
    {
    Dimension dim = button.getSuperPreferredSize();
    if (toolBar != null && toolBar.isUniformButtonSize())
      {
      Dimension dimUniform = toolBar.getPreferredButtonSize(null);
      dim = new Dimension(Math.max(dim.width, dimUniform.width), Math.max(dim.height, dimUniform.height));
      }
    return dim;
    }

  /**
   * Where the tool tip of the component goes when it is shown above it rather than below.
   */
  static Point getToolTipLocationAbove(JComponent comp, MouseEvent event)
    {
    JToolTip tip = comp.createToolTip();
    tip.setTipText(comp.getToolTipText(event));
    return new Point(0, -tip.getPreferredSize().height);
    }
  }
