/*
 * Root of the tree. dump writes its empty toString, then dumps each non-null child in order,
 * prepending one space to the indent at each level.
 */
package com.f1j.ss.report.qbe2sql;

/** Root node of the parse tree. */
public class ASTStart extends SimpleNode
{
  public String name;

  public ASTStart(int id)
  {
    super(id);
  }

  public ASTStart(QBETranslator p, int id)
  {
    super(p, id);
  }

  public String toString(String indent)
  {
    return("");
  }

  public void dump(String indent)
  {
    Write(toString(indent));
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
      SimpleNode n = (SimpleNode)children[i];
      if (n != null) {
        // Each level down adds one more leading space to the indent that children pass to their
        // operators.
        n.dump(" " + indent);
        }
      }
    }
  }
}
