/*
 * toString returns the given indent followed by " <=", the operator text for this comparison node.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTLECondition extends SimpleNode
{

  public ASTLECondition(int id) {
    super(id);
  }

  public ASTLECondition(QBETranslator p, int id) {
    super(p, id);
  }

  public String toString(String indent)
  {
    return(indent + " <=");
  }
  
}
