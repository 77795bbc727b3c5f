/*
 * toString yields " NOT" whatever the indent is; this is the keyword text for this node.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTNOT extends SimpleNode
{
  public ASTNOT(int id) {
    super(id);
  }
  public String toString(String indent)
  {
      return(" NOT");
  }
  public ASTNOT(QBETranslator p, int id) {
    super(p, id);
  }
}
