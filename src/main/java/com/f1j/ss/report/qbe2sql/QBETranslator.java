package com.f1j.ss.report.qbe2sql;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Parses a query-by-example condition into a tree of AST nodes and writes
 * the tree as an SQL condition on a column.
 *
 *   Start     ::= [ Or ] EOF
 *   Or        ::= And ( "|" And )*
 *   And       ::= Condition ( "&" Condition )*
 *   Condition ::= "(" Or ")"
 *               | "null" | "=" "null" | "!" "null" | "<>" "null"
 *               | ( "=" | ">" | ">=" | "<" | "<=" | "<>" | "!" ) Value
 *               | Value [ "-" Value ]
 *
 * A value alone compares equal; for strings plain text compares with LIKE
 * as a prefix. The data type codes are 0 string, 1 date, 2 double,
 * 3 integer, 4 currency and 5 boolean.
 */
public class QBETranslator implements QBETranslatorTreeConstants, QBETranslatorConstants
{
  protected JJTQBETranslatorState jjtree = new JJTQBETranslatorState();

  public QBETranslatorTokenManager token_source;
  public Token token;

  private int dataType;
  private StringBuffer out;

  public QBETranslator(Reader stream)
  {
    StringBuffer b = new StringBuffer();
    try {
      char[] buf = new char[256];
      int n;
      while ((n = stream.read(buf)) > 0)
        b.append(buf, 0, n);
    } catch (IOException e) {
      throw new TokenMgrError(e.getMessage(), TokenMgrError.LEXICAL_ERROR);
    }
    token_source = new QBETranslatorTokenManager(b.toString());
    token = new Token();
    SetDataType(0);
  }

  /** Translates a QBE condition on a column to SQL. */
  public static String QBEToSQL(String column, int dataType, String qbe) throws ParseException
  {
    return QBEToSQL(column, dataType, qbe, false, false, java.sql.Types.TIMESTAMP);
  }

  /**
   * Translates a QBE condition on a column to SQL.
   * @param trim drops the blanks that the result starts with
   * @param useSqlType writes a date of a DATE or TIME column (sqlType, a
   *        java.sql.Types code) as a DATE or TIME literal rather than a TIMESTAMP
   */
  public static String QBEToSQL(String column, int dataType, String qbe, boolean trim,
                                boolean useSqlType, int sqlType) throws ParseException
  {
    QBETranslator parser = new QBETranslator(new StringReader(qbe == null ? "" : qbe));
    parser.SetDataType(dataType);
    if (useSqlType)
      parser.token_source.sqlType = sqlType;
    ASTStart start = parser.Start();
    parser.out = new StringBuffer();
    start.dump(column);
    String sql = parser.out.toString();
    return trim ? sql.trim() : sql;
  }

  public void SetDataType(int type)
  {
    int[] states = { WITHIN_STRING, WITHIN_DATE, WITHIN_DOUBLE, WITHIN_INTEGER, WITHIN_CURRENCY, WITHIN_BOOLEAN };
    if (type < 0 || type >= states.length)
      throw new IllegalArgumentException("Unknown QBE data type: " + type);
    dataType = type;
    token_source.SwitchTo(states[type]);
  }

  public int GetDataType()
  {
    return dataType;
  }

  void Write(String s)
  {
    out.append(s);
  }

  /** Parses the whole input; the root of the tree is returned. */
  public ASTStart Start() throws ParseException
  {
    ASTStart jjtn000 = new ASTStart(this, JJTSTART);
    jjtree.openNodeScope(jjtn000);
    if (peek() != EOF)
      Or();
    consume(EOF);
    jjtree.closeNodeScope(jjtn000, true);
    return jjtn000;
  }

  void Or() throws ParseException
  {
    ASTOr jjtn000 = new ASTOr(this, JJTOR);
    jjtree.openNodeScope(jjtn000);
    And();
    while (peek() == OR) {
      consume(OR);
      And();
    }
    jjtree.closeNodeScope(jjtn000, jjtree.nodeArity() > 1);
  }

  void And() throws ParseException
  {
    ASTAnd jjtn000 = new ASTAnd(this, JJTAND);
    jjtree.openNodeScope(jjtn000);
    Condition();
    while (peek() == AND) {
      consume(AND);
      Condition();
    }
    jjtree.closeNodeScope(jjtn000, jjtree.nodeArity() > 1);
  }

  void Condition() throws ParseException
  {
    SimpleNode cond;
    switch (peek()) {
      case LPAREN:
        consume(LPAREN);
        Or();
        consume(RPAREN);
        return;
      case NULL:
        NullCondition(false);
        return;
      case EQ:
        consume(EQ);
        if (peek() == NULL) {
          NullCondition(false);
          return;
        }
        cond = new ASTEQCondition(this, JJTEQCONDITION);
        jjtree.openNodeScope(cond);
        leaf(new ASTEQ(this, JJTEQ));
        break;
      case NOT:
        consume(NOT);
        if (peek() == NULL) {
          NullCondition(true);
          return;
        }
        cond = new ASTNOTCondition(this, JJTNOTCONDITION);
        jjtree.openNodeScope(cond);
        break;
      case NOTEQ:
        consume(NOTEQ);
        if (peek() == NULL) {
          NullCondition(true);
          return;
        }
        cond = new ASTNOTEQCondition(this, JJTNOTEQCONDITION);
        jjtree.openNodeScope(cond);
        break;
      case GT:
        consume(GT);
        cond = new ASTGTCondition(this, JJTGTCONDITION);
        jjtree.openNodeScope(cond);
        break;
      case GE:
        consume(GE);
        cond = new ASTGECondition(this, JJTGECONDITION);
        jjtree.openNodeScope(cond);
        break;
      case LT:
        consume(LT);
        cond = new ASTLTCondition(this, JJTLTCONDITION);
        jjtree.openNodeScope(cond);
        break;
      case LE:
        consume(LE);
        cond = new ASTLECondition(this, JJTLECONDITION);
        jjtree.openNodeScope(cond);
        break;
      default:
        // a value alone, or a range of two values
        Value();
        if (peek() == RANGE) {
          consume(RANGE);
          Value();
          cond = new ASTRANGECondition(this, JJTRANGECONDITION);
          // the range takes the two values under it
          jjtree.openNodeScope(cond);
          jjtree.closeNodeScope(cond, 2);
        } else {
          cond = new ASTEQCondition(this, JJTEQCONDITION);
          jjtree.openNodeScope(cond);
          jjtree.closeNodeScope(cond, 1);
        }
        return;
    }
    Value();
    jjtree.closeNodeScope(cond, true);
  }

  /* "null" after an optional NOT: the column IS [NOT] NULL. */
  void NullCondition(boolean not) throws ParseException
  {
    ASTNULLCondition jjtn000 = new ASTNULLCondition(this, JJTNULLCONDITION);
    jjtree.openNodeScope(jjtn000);
    if (not)
      leaf(new ASTNOT(this, JJTNOT));
    consume(NULL);
    leaf(new ASTNULL(this, JJTNULL));
    jjtree.closeNodeScope(jjtn000, true);
  }

  void Value() throws ParseException
  {
    Token t;
    switch (peek()) {
      case LiteralString: {
        t = consume(LiteralString);
        ASTLiteralString n = new ASTLiteralString(this, JJTLITERALSTRING);
        n.setName(t.image);
        leaf(n);
        break;
      }
      case ExpressionString: {
        t = consume(ExpressionString);
        ASTExpressionString n = new ASTExpressionString(this, JJTEXPRESSIONSTRING);
        n.setName(t.image);
        leaf(n);
        break;
      }
      case SQL_DATE_TIME:
      case SQL_DATE:
      case SQL_TIME:
      case QBE_DATE_TIME:
      case INTEGER:
      case BOOLEAN:
      case CURRENCY:
      case DOUBLE: {
        t = consume(peek());
        ASTValue n = new ASTValue(this, JJTVALUE);
        n.setName(t.image);
        leaf(n);
        break;
      }
      default:
        throw generateParseException(new int[] { LiteralString, ExpressionString, INTEGER, DOUBLE,
                                                  CURRENCY, BOOLEAN, QBE_DATE_TIME });
    }
  }

  /* Pushes a node without children. */
  private void leaf(SimpleNode n)
  {
    jjtree.openNodeScope(n);
    jjtree.closeNodeScope(n, true);
  }

  private int peek()
  {
    if (token.next == null)
      token.next = token_source.getNextToken();
    return token.next.kind;
  }

  private Token consume(int kind) throws ParseException
  {
    if (peek() != kind)
      throw generateParseException(new int[] { kind });
    token = token.next;
    return token;
  }

  private ParseException generateParseException(int[] expected)
  {
    int[][] sequences = new int[expected.length][];
    for (int i = 0; i < expected.length; i++)
      sequences[i] = new int[] { expected[i] };
    return new ParseException(token, sequences, tokenImage);
  }
}
