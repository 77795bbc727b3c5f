/*
 * Writes an inequality test. For data type 0 with one child, a literal string gets " <>" and an
 * expression string gets " NOT LIKE" with a trailing %. With two children it writes nothing. Other
 * data types use SimpleNode's dump.
 */
package com.f1j.ss.report.qbe2sql;

public class ASTNOTCondition extends SimpleNode implements QBETranslatorTreeConstants
{
  public ASTNOTCondition(int id) {
    super(id);
  }

  public String toString(String indent)
  {
    return(indent + " <>");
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
            // there is no NOT XX
            return;
      }


      if(n.id == JJTLITERALSTRING) {
            Write(indent + " <>");
      } else if (n.id == JJTEXPRESSIONSTRING) {

            ((ASTExpressionString)n).setExportMatch();
            Write(indent + " NOT LIKE");
      }
      // This runs for any operand kind, so an operand that is neither string kind is written
      // without an operator.
      n.dump(indent);
    }
  }

  public ASTNOTCondition(QBETranslator p, int id) {
    super(p, id);
  }
}
