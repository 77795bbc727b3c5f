package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Composition of two icons drawn one on top each other, but both centered.
 */
public class StackedIcon implements Icon
  {
      /**
       * The icon to draw on top.
       */
      private Icon m_topIcon;
      
      /**
       * The icon to draw below.
       */
      private Icon m_bottomIcon;
      
      /**
       * Create a stacked icon from two given icons.
       * @param top The icon to draw on top.
       * @param bottom The icon to draw on the bottom.
       */
      public StackedIcon(Icon top, Icon bottom)
      {
          m_topIcon = top;
          m_bottomIcon = bottom;
      }

      /**
       * Gets the lower icon.
       * @return The lower icon.
       */
      public Icon getBottomIcon()
      {
          return m_bottomIcon;
      }

      /**
       * Get the height of the stacked icon as the maximum of the two icons' height.
       * @return The stacked icon's height.
       */
      public int getIconHeight()
      {
          // A missing icon counts as size 0, so the size is that of the other icon.
          int bottomHeight = m_bottomIcon == null ? 0 : m_bottomIcon.getIconHeight();
          int topHeight = m_topIcon == null ? 0 : m_topIcon.getIconHeight();
          return Math.max(bottomHeight, topHeight);
      }

      /**
       * Get the width of the stacked icon as the maximum of the two icons' width.
       * @return The stacked icon's width.
       */
      public int getIconWidth()
      {
          int bottomWidth = m_bottomIcon == null ? 0 : m_bottomIcon.getIconWidth();
          int topWidth = m_topIcon == null ? 0 : m_topIcon.getIconWidth();
          return Math.max(bottomWidth, topWidth);
      }

      /**
       * Gets the icon drawn on top of the stacked icon.
       * @return The icon drawn on top of the stacked icon.
       */
      public Icon getTopIcon()
      {
          return m_topIcon;
      }

      /* (non-Javadoc)
       * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
       */
      public void paintIcon(Component component, Graphics graphics, int x, int y)
      {
          if (m_bottomIcon != null)
              m_bottomIcon.paintIcon(component, graphics, x + getBottomX(), y + getBottomY());
          if (m_topIcon != null)
              m_topIcon.paintIcon(component, graphics, x + getTopX(), y + getTopY());
      }
      
      /**
       * Subclasses can override to change x-position of the lower icon.
       * @return The x-position of the lower icon.
       */
      protected int getBottomX()
      {
          int x = 0;
          // With either icon missing, no offset is applied and both draw at the origin.
          if (m_topIcon != null && m_bottomIcon != null)
          {
              // offset the x so the bottom picture is positioned in the middle
              int topWidth = m_topIcon.getIconWidth();
              int bottomWidth = m_bottomIcon.getIconWidth();
              if (topWidth > bottomWidth)
              {
                  // Only the narrower icon is shifted, by half the difference rounded down. Top 20
                  // wide and bottom 15 wide gives bottom x 2, top x 0.
                  x = (int)(((double)topWidth - (double)bottomWidth) / 2.0d);
              }
          }
          
          return x;
      }
      
      /**
       * Subclasses can override to change y-position of the lower icon.
       * @return The y-position of the lower icon.
       */
      protected int getBottomY()
      {
          int y = 0;
          if (m_topIcon != null && m_bottomIcon != null)
          {
              // offset the y so the bottom picture is positioned in the middle
              int topHeight = m_topIcon.getIconHeight();
              int bottomHeight = m_bottomIcon.getIconHeight();
              if (topHeight > bottomHeight)
              {
                  // Same rule for height. Top 16 high and bottom 9 high gives bottom y 3.
                  y = (int)(((double)topHeight - (double)bottomHeight) / 2.0d);
              }
          }
          
          return y;
      }
      
      /**
       * Subclasses can override to change x-position of the upper icon.
       * @return The x-position of the upper icon.
       */
      protected int getTopX()
      {
          int x = 0;
          if (m_topIcon != null && m_bottomIcon != null)
          {
              // offset the x so the top picture is positioned in the middle
              int topWidth = m_topIcon.getIconWidth();
              int bottomWidth = m_bottomIcon.getIconWidth();
              if (bottomWidth > topWidth)
              {
                  // Mirror of getBottomX. Bottom 24 wide and top 16 wide gives top x 4.
                  x = (int)(((double)bottomWidth - (double)topWidth) / 2.0d);
              }
          }
          
          return x;
      }
      
      /**
       * Subclasses can override to change y-position of the upper icon.
       * @return The y-position of the upper icon.
       */
      protected int getTopY()
      {
          int y = 0;
          if (m_topIcon != null && m_bottomIcon != null)
          {
              // offset the y so the top picture is positioned in the middle
              int topHeight = m_topIcon.getIconHeight();
              int bottomHeight = m_bottomIcon.getIconHeight();
              if (bottomHeight > topHeight)
              {
                  // Mirror of getBottomY; equal heights give 0 for both icons.
                  y = (int)(((double)bottomHeight - (double)topHeight) / 2.0d);
              }
          }
          
          return y;
      }
  }
