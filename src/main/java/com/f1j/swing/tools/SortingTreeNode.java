/*
 * Keeps a tree node's children ordered by the given comparator, so each child passed to add lands
 * in sorted position.
 */
package com.f1j.swing.tools;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class SortingTreeNode extends DefaultMutableTreeNode
{
   Comparator m_comparator;
   
   /**
    * Constructor for SortingTreeNode.
    * @param userObject
    */
   public SortingTreeNode(Object userObject, Comparator comparator)
   {
      super(userObject);
      m_comparator = comparator;
   }

   public void add(MutableTreeNode newChild) 
   {
       // Find the first child that sorts after the new one
       int index = -1;
       for (int i = 0; i < getChildCount(); i++)
       {
          // Strict < 0 puts a child that compares equal after the existing equals, keeping
          // insertion order among ties; adding b to [a, c] gives index 1.
          if (m_comparator.compare(newChild, getChildAt(i)) < 0)
          {
              index = i;
              break;
          }
       }

       // Still -1 when the node has no children or nothing sorts after the new child, so it is
       // appended.
       if (index > -1)
           insert(newChild, index);
       else
           super.add(newChild);
  }
}
