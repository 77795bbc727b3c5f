package com.f1j.ss.report.qbe2sql;

/* All nodes of the parse tree implement this interface.  It gives
   the tree builder what it needs to link the nodes together. */

public interface Node {

  /** Called after the node has been made the current node. */
  public void jjtOpen();

  /** Called after all the child nodes have been added. */
  public void jjtClose();

  /** Sets the node's parent. */
  public void jjtSetParent(Node n);

  /** Adds the node to the list of children, at index i. */
  public void jjtAddChild(Node n, int i);

  /** Returns a child node, numbered from 0 left to right. */
  public Node jjtGetChild(int i);

  /** Returns the number of children the node has. */
  public int jjtGetNumChildren();
}
