/*
 * Writes an OR group: dump writes each non-null child in order, separates them with " OR", and
 * wraps the whole group in " (" and " )".
 */
package com.f1j.ss.report.qbe2sql;

public class ASTOr extends SimpleNode
{

  public ASTOr(int id) {
    super(id);
  }


  public String toString(String indent)
  {
      return(" OR");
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

  public ASTOr(QBETranslator p, int id) {
    super(p, id);
  }
}
