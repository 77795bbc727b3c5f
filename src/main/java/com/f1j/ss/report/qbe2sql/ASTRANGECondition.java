/*
 * Writes a BETWEEN test from exactly two children. For example, bounds 1 and 5 with indent " x"
 * give " ( x BETWEEN 1 AND 5 )". Any other child count writes nothing.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTRANGECondition extends SimpleNode
{

  public ASTRANGECondition(int id) {
    super(id);
  }

  public void dump(String indent)
  {
    if (children != null && children.length == 2) {
      SimpleNode n1 = (SimpleNode)children[0];
      SimpleNode n2 = (SimpleNode)children[1];
      Write(" (" + indent + " BETWEEN" + n1.toString() + " AND" + n2.toString() + " )");
    }
  }

  public ASTRANGECondition(QBETranslator p, int id) {
    super(p, id);
  }
}
