/*
 * toString returns the given indent followed by " <>"; this class has no dump override of its own.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTNOTEQCondition extends SimpleNode
{

  public ASTNOTEQCondition(int id) {
    super(id);
  }

  public String toString(String indent)
  {
    return(indent + " <>");
  }

  public ASTNOTEQCondition(QBETranslator p, int id) {
    super(p, id);
  }
}
