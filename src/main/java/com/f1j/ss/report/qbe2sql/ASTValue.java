/*
 * Holds a value token's text exactly as given and renders it with a leading space, so 42 gives "
 * 42", with no quoting or backslash handling.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTValue extends SimpleNode
{
    public String name;
    public ASTValue(int id){ super(id); }

    public void setName(String aString)
    {
      name = aString;
    }

    public String toString(String indent)
    {
      return(toString());
    }
    public String toString()
    {
      return(" " + name);
    }

    public ASTValue(QBETranslator p, int id){ super(p, id); }
}
