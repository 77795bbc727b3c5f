/*
 * Places the internal frame's title-pane buttons from right to left, starting 18 pixels from the
 * right edge. The order is close, then maximize, then iconify, each 16x14 at y 2, with 18-pixel
 * steps, and a button the frame does not allow gets no slot. For example, at a width of 200 they
 * sit at x 182, 164 and 146; without close, maximize moves to 182.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JInternalFrame;

public class LocalTitlePaneLayout implements LayoutManager
  {
  InternalFrameTitlePaneNoSysMenu m_titlePane;

  LocalTitlePaneLayout(InternalFrameTitlePaneNoSysMenu titlePane)
    {
    m_titlePane = titlePane;
    }

  public void addLayoutComponent(String name, Component c) { }
  public void removeLayoutComponent(Component c) { }
  /**
   * A fixed 100x18, whatever the container holds.
   */
  public Dimension preferredLayoutSize(Container c)
    { return new Dimension(100,18); }
  public Dimension minimumLayoutSize(Container c)
    { return preferredLayoutSize(c); }
  public void layoutContainer(Container c)
    {
    boolean leftToRight = true;

    int w = m_titlePane.getWidth();
    int x = leftToRight ? w - 16 - 2 : 2;
    final int space = 18;
    int y = 2;

    JInternalFrame frame = m_titlePane.getFrame();

    // Each shown button moves x one step left, so later buttons fill the gap left by a missing
    // one.
    if (frame.isClosable())
      {
      m_titlePane.getCloseButton().setBounds(x, y, 16, 14);
      x += leftToRight ? -space : space;
      }

    if (frame.isMaximizable())
      {
      m_titlePane.getMaxButton().setBounds(x, y, 16, 14);
      x += leftToRight ? -space : space;
      }

    if (frame.isIconifiable())
      { m_titlePane.getIconButton().setBounds(x, y, 16, 14); }
    }
  }
