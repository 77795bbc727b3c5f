/*
 * Renders tree cells with a fixed row height. factory creates a new renderer for each call and
 * returns the component configured for that node.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeCell extends DefaultTreeCellRenderer {

   private int m_height;

   public static Component factory(JTree tree, Object value, boolean sel,
                                   boolean expanded, boolean leaf, int row,
                                   boolean hasFocus, int height) {
      return new TreeCell(height).getTreeCellRendererComponent(
                                   tree, value, sel, expanded,
                                   leaf, row, hasFocus);
   }
   public TreeCell(int height) {
      m_height = height;
   }
   /**
    * The preferred width gets 3 extra pixels and the height is always m_height. A null preferred
    * size from the superclass is returned unchanged.
    */
   public Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      if (size != null)
         size = new Dimension(size.width + 3, m_height);
      return size;
   }
}
