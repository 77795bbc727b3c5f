/*
 * Only the no-argument toString is overridden here, returning " IS"; toString(String) is
 * inherited.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTNULLCondition extends SimpleNode
{

  public ASTNULLCondition(int id) {
    super(id);
  }

  public String toString()
  {
    return(" IS");
  }

  public ASTNULLCondition(QBETranslator p, int id) {
    super(p, id);
  }
}
