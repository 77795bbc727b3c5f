/*
 * toString yields " NULL" whatever the indent is; this is the keyword text for this node.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTNULL extends SimpleNode
{
  public ASTNULL(int id) {
    super(id);
  }

  public String toString(String indent)
  {
      return(" NULL");
  }

  public ASTNULL(QBETranslator p, int id) {
    super(p, id);
  }
}
