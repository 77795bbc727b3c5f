/*
 * Holds a literal operand and writes it unquoted, with a leading space.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTLiteralString extends SimpleNode
{
    public String name;
    public ASTLiteralString(int id){ super(id); }

    /**
     * Drops backslashes the same way ASTExpressionString does, keeping the character after each
     * one; null gives an empty name.
     */
    public void setName(String aString)
    {
     StringBuffer b = new StringBuffer();
     if(aString != null) {
     b.append(aString);

      for (int i = 0; i < b.length(); ++i) {
        if (b.charAt(i) == '\\') {
        // skip out of the "\" and keep going...
        b.deleteCharAt(i);
        }
      }
    }
    name = b.toString();
  }
  
  public String toString(String indent)
  {
      return(toString());  
  }
  /**
   * No quoting or escaping is applied here, unlike ASTExpressionString.
   */
  public String toString()
  {
      return(" " + name);  
  }

  public ASTLiteralString(QBETranslator p, int id){ super(p, id); }
  
}
