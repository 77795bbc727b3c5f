/*
 * Writes an equality test. For data type 0 the operand is the only child, or the second of two. A
 * literal string gets " =". An expression string that is the only child gets " LIKE" and a
 * trailing %, so abc becomes " LIKE 'abc%'"; with two children it gets " =". Other data types fall
 * back to SimpleNode's dump.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTEQCondition extends SimpleNode implements QBETranslatorTreeConstants
{

  public ASTEQCondition(int id) {
    super(id);
  }

  public ASTEQCondition(QBETranslator p, int id) {
    super(p, id);
  }

  public String toString(String indent)
  {
    return(indent + " =");
  }

  public void dump(String indent)
  {
    if (children != null) {

      // only data type 0 gets the string-specific handling
      if(parser.GetDataType() != 0) {
        super.dump(indent);
        return;
      }

      SimpleNode n;

      if(children.length == 1)
            n = (SimpleNode)children[0];
      else {
            n = (SimpleNode)children[1];
      }
      // An operand that is neither string kind writes no text at all.
      if(n.id == JJTLITERALSTRING) {
            Write(indent + " =");
            n.dump(indent);
      } else if (n.id == JJTEXPRESSIONSTRING) {
            if(children.length == 1) {
              ((ASTExpressionString)n).setExportMatch();
              Write(indent + " LIKE");
            } else {
              Write(indent + " =");
            }
            n.dump(indent);
      }
    }
  }
}
