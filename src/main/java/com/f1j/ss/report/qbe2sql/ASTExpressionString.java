/*
 * Holds a string operand and renders it as a quoted SQL literal, doubling any embedded single
 * quotes.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTExpressionString extends SimpleNode
{
    public String name;
    /**
     * Set by the condition nodes that emit LIKE or NOT LIKE, so the rendered literal ends in %.
     */
    public boolean exportMatch = false;
    public ASTExpressionString(int id){ super(id); }

    /**
     * Removes backslashes, and a null argument gives an empty name. Because i still advances after
     * a deletion, the character that follows each removed backslash is kept, so two backslashes in
     * a row become one.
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

    public void setExportMatch()
    {
      exportMatch = true;
    }

    public String toString(String indent)
    {
      return(toString());
    }

    /**
     * An empty name is returned unchanged, and a name that starts with a quote is passed through
     * unescaped. For example, O'Neil with exportMatch set renders as " 'O''Neil%'".
     */
    public String toString()
    {
      String tmp;
      if(name.length() == 0) {
        tmp = name;
      } else if ((name.charAt(0) == '\'')) {
        tmp = " " + name;
      } else if(exportMatch && (name.charAt(name.length()-1)!= '%')) {
        tmp = " '" + escapeQuotes(name) + "%'";
      } else {
        tmp = " '" + escapeQuotes(name) + "'";
      }
      return(tmp);
    }

    private static String escapeQuotes(String s)
    {
      StringBuffer b = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); ++i) {
        char c = s.charAt(i);
        if (c == '\'') {
          b.append('\'');
        }
        b.append(c);
      }
      return b.toString();
    }

    public ASTExpressionString(QBETranslator p, int id){ super(p, id); }
}
