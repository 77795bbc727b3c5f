/*
 * toString returns the given indent followed by " >", the operator text for this comparison node.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTGTCondition extends SimpleNode
{

  public ASTGTCondition(int id) {
    super(id);
  }

  public ASTGTCondition(QBETranslator p, int id) {
    super(p, id);
  }

  public String toString(String indent)
  {
    return(indent + " >");
  }
}
