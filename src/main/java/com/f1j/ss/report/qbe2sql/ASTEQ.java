/*
 * toString ignores the indent and returns an empty string, so this node adds no operator text.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTEQ extends SimpleNode
{
  public ASTEQ(int id) {
    super(id);
  }

  public ASTEQ(QBETranslator p, int id) {
    super(p, id);
  }

  public String toString(String indent)
  {
    return("");
  }
}
