/*
 * Writes an AND group: dump writes each non-null child in order, separates them with " AND", and
 * wraps the whole group in " (" and " )".
 */
package com.f1j.ss.report.qbe2sql;

public class ASTAnd extends SimpleNode
{

  public ASTAnd(int id) {
    super(id);
  }

  public ASTAnd(QBETranslator p, int id) {
    super(p, id);
  }


  public String toString(String indent)
  {
    return (" AND");
  }

  public void dump(String indent)
  {
    // A node with no children writes nothing, not even the parentheses.
    if (children != null) {
      Write(" (");
      for (int i = 0; i < children.length; ++i) {
      SimpleNode n = (SimpleNode)children[i];
       if (n != null) {
        n.dump(indent);
        if(children.length > i+1)
         Write(toString(indent));
        }
      }
      Write(" )");
    }
  }
}
