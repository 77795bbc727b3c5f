package com.f1j.ss.report.qbe2sql;

/**
 * Base of the parse tree nodes. dump writes the node's SQL into the
 * translator's output; the indent passed down is the column name that
 * each condition compares.
 */
public class SimpleNode implements Node, QBETranslatorTreeConstants
{
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected QBETranslator parser;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(QBETranslator p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) { parent = n; }

  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    return (children == null) ? 0 : children.length;
  }

  public String toString() { return jjtNodeName[id]; }

  public String toString(String indent) { return indent + toString(); }

  /** Writes the node and then its children. */
  public void dump(String indent)
  {
    Write(toString(indent));
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        SimpleNode n = (SimpleNode)children[i];
        if (n != null) {
          n.dump(indent);
        }
      }
    }
  }

  /** Appends text to the translator's SQL output. */
  protected void Write(String s)
  {
    parser.Write(s);
  }
}
