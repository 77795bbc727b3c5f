package com.f1j.ss.report.qbe2sql;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Splits a QBE string into tokens. The operators are the same for every
 * data type; the lexical state, set from the data type, decides how a value
 * is read:
 *   strings:  'literal' (compared as typed) or plain text (a pattern, ending
 *             at & | ( ) or -); \ makes the next character plain
 *   numbers:  integers, doubles, currency ($ and thousands separators
 *             allowed); a leading - is a sign where no value stands before it
 *   dates:    M/D/YYYY or YYYY-MM-DD, then optionally H:MM[:SS[.fff]] [AM|PM]
 *   booleans: true, false, yes, no, 1, 0
 * Each value's image is its SQL literal.
 */
public class QBETranslatorTokenManager implements QBETranslatorConstants
{
  private final String input;
  private int pos;
  private int curLexState = WITHIN_STRING;
  private int lastKind = EOF;
  /** The java.sql.Types code of the column, for the date literal's keyword. */
  int sqlType = java.sql.Types.TIMESTAMP;

  public QBETranslatorTokenManager(String s)
  {
    input = s;
  }

  /** Switches to the lexical state of one of the translator's data types. */
  public void SwitchTo(int lexState)
  {
    curLexState = lexState;
  }

  public Token getNextToken()
  {
    while (pos < input.length() && isSpace(input.charAt(pos)))
      pos++;
    int start = pos;
    Token t = new Token();
    t.beginLine = t.endLine = 1;
    t.beginColumn = start + 1;
    if (pos >= input.length()) {
      t.kind = EOF;
      t.image = "";
    } else {
      t.kind = readOperator();
      if (t.kind == EOF && matchWord("null")) {
        pos += 4;
        t.kind = NULL;
      }
      if (t.kind != EOF) {
        t.image = input.substring(start, pos);
      } else {
        readValue(t);
      }
    }
    t.endColumn = pos;
    lastKind = t.kind;
    return t;
  }

  private int readOperator()
  {
    char c = input.charAt(pos);
    char n = pos + 1 < input.length() ? input.charAt(pos + 1) : 0;
    int kind = EOF;
    int len = 1;
    switch (c) {
      case '=': kind = EQ; break;
      case '>':
        if (n == '=') { kind = GE; len = 2; } else kind = GT;
        break;
      case '<':
        if (n == '=') { kind = LE; len = 2; }
        else if (n == '>') { kind = NOTEQ; len = 2; }
        else kind = LT;
        break;
      case '!':
        if (n == '=') { kind = NOTEQ; len = 2; } else kind = NOT;
        break;
      case '&': kind = AND; break;
      case '|': kind = OR; break;
      case '(': kind = LPAREN; break;
      case ')': kind = RPAREN; break;
      case '-':
        // a sign, not a range, where no value stands before it
        if (isNumberState() && !isValueKind(lastKind) && lastKind != RPAREN)
          return EOF;
        kind = RANGE;
        break;
    }
    if (kind != EOF)
      pos += len;
    return kind;
  }

  private void readValue(Token t)
  {
    switch (curLexState) {
      case WITHIN_INTEGER:
        t.kind = INTEGER;
        t.image = readNumber(false, false);
        break;
      case WITHIN_DOUBLE:
        t.kind = DOUBLE;
        t.image = readNumber(true, false);
        break;
      case WITHIN_CURRENCY:
        t.kind = CURRENCY;
        t.image = readNumber(true, true);
        break;
      case WITHIN_BOOLEAN:
        t.kind = BOOLEAN;
        t.image = readBoolean();
        break;
      case WITHIN_DATE:
      case WITHIN_SQL_DATE:
        readDate(t);
        break;
      default:
        if (input.charAt(pos) == '\'')
          readLiteralString(t);
        else
          readExpressionString(t);
        break;
    }
  }

  /* 'text': '' or \ followed by a character stand for that character. The
     image is the SQL literal, quotes doubled and backslashes doubled for
     the node's unescaping. */
  private void readLiteralString(Token t)
  {
    StringBuffer b = new StringBuffer("'");
    int start = pos++;
    while (true) {
      if (pos >= input.length())
        throw TokenMgrError.lexicalError(1, start + 1, input.substring(start), TokenMgrError.UNTERMINATED);
      char c = input.charAt(pos++);
      if (c == '\'') {
        if (pos < input.length() && input.charAt(pos) == '\'')
          pos++;
        else
          break;
      } else if (c == '\\' && pos < input.length()) {
        c = input.charAt(pos++);
      }
      if (c == '\'')
        b.append("''");
      else if (c == '\\')
        b.append("\\\\");
      else
        b.append(c);
    }
    t.kind = LiteralString;
    t.image = b.append('\'').toString();
  }

  /* Plain text up to the next & | ( ) or -, trailing blanks dropped. The
     backslashes stay in the image; the node removes them. */
  private void readExpressionString(Token t)
  {
    int start = pos;
    int end = pos;
    while (pos < input.length()) {
      char c = input.charAt(pos);
      if (c == '\\' && pos + 1 < input.length()) {
        pos += 2;
        end = pos;
        continue;
      }
      if (c == '&' || c == '|' || c == '(' || c == ')' || c == '-')
        break;
      pos++;
      if (!isSpace(c))
        end = pos;
    }
    pos = end;
    // a leading quote would make the node write the text unquoted
    if (input.startsWith("\\'", start))
      throw TokenMgrError.lexicalError(1, start + 1, input.substring(start, end), TokenMgrError.LEXICAL_ERROR);
    t.kind = ExpressionString;
    t.image = input.substring(start, end);
  }

  private String readNumber(boolean fraction, boolean currency)
  {
    int start = pos;
    StringBuffer b = new StringBuffer();
    if (pos < input.length() && input.charAt(pos) == '\\')
      pos++;
    if (pos < input.length() && input.charAt(pos) == '-') {
      b.append('-');
      pos++;
    }
    if (currency && pos < input.length() && input.charAt(pos) == '$')
      pos++;
    int digits = 0;
    while (pos < input.length()) {
      char c = input.charAt(pos);
      if (Character.isDigit(c)) {
        b.append(c);
        digits++;
      } else if (!(currency && c == ',' && digits > 0 && pos + 1 < input.length()
                   && Character.isDigit(input.charAt(pos + 1)))) {
        break;
      }
      pos++;
    }
    if (fraction && pos < input.length() && input.charAt(pos) == '.') {
      b.append('.');
      pos++;
      while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
        b.append(input.charAt(pos++));
        digits++;
      }
    }
    if (digits > 0 && fraction && !currency && pos < input.length()
        && Character.toLowerCase(input.charAt(pos)) == 'e') {
      int mark = pos;
      StringBuffer e = new StringBuffer("E");
      pos++;
      if (pos < input.length() && (input.charAt(pos) == '+' || input.charAt(pos) == '-'))
        e.append(input.charAt(pos++));
      int expDigits = 0;
      while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
        e.append(input.charAt(pos++));
        expDigits++;
      }
      if (expDigits > 0)
        b.append(e);
      else
        pos = mark;
    }
    if (digits == 0 || (pos < input.length() && isWordChar(input.charAt(pos))))
      throw badValue(start);
    return b.toString();
  }

  private String readBoolean()
  {
    String[] words = { "true", "false", "yes", "no", "1", "0" };
    for (int i = 0; i < words.length; i++) {
      if (matchWord(words[i])) {
        pos += words[i].length();
        return (i % 2 == 0) ? "1" : "0";
      }
    }
    throw badValue(pos);
  }

  /* A date, a date and time, or (for a TIME column) a time alone. */
  private void readDate(Token t)
  {
    int start = pos;
    int year = 0, month = 0, day = 0;
    boolean hasDate = false;
    int[] a = new int[3];
    if (readInts(a, '/', 3) == 3) {
      month = a[0]; day = a[1]; year = a[2];
      if (year < 100)
        year += (year < 50) ? 2000 : 1900;
      hasDate = true;
    } else {
      pos = start;
      int p = pos;
      if (readInts(a, '-', 3) == 3 && pos - p >= 8 && input.charAt(p + 4) == '-') {
        year = a[0]; month = a[1]; day = a[2];
        hasDate = true;
      } else {
        pos = start;
      }
    }
    int mark = pos;
    while (pos < input.length() && isSpace(input.charAt(pos)))
      pos++;
    int hour = 0, minute = 0, second = 0;
    String fraction = "";
    boolean hasTime = false;
    int[] tm = new int[3];
    int p = pos;
    int n = readInts(tm, ':', 3);
    if (n >= 2) {
      hasTime = true;
      hour = tm[0]; minute = tm[1]; second = (n == 3) ? tm[2] : 0;
      if (n == 3 && pos < input.length() && input.charAt(pos) == '.') {
        int f = pos++;
        while (pos < input.length() && Character.isDigit(input.charAt(pos)))
          pos++;
        fraction = input.substring(f, pos);
      }
      int q = pos;
      while (pos < input.length() && isSpace(input.charAt(pos)))
        pos++;
      if (matchWord("am") || matchWord("a")) {
        if (hour < 1 || hour > 12) throw badValue(start);
        if (hour == 12) hour = 0;
        pos += matchWord("am") ? 2 : 1;
      } else if (matchWord("pm") || matchWord("p")) {
        if (hour < 1 || hour > 12) throw badValue(start);
        if (hour != 12) hour += 12;
        pos += matchWord("pm") ? 2 : 1;
      } else {
        pos = q;
      }
    } else {
      pos = mark;
    }
    if (!hasDate && !(hasTime && sqlType == java.sql.Types.TIME))
      throw badValue(start);
    if (pos < input.length() && isWordChar(input.charAt(pos)))
      throw badValue(start);
    if (hour > 23 || minute > 59 || second > 59)
      throw badValue(start);
    if (hasDate) {
      Calendar cal = new GregorianCalendar();
      cal.setLenient(false);
      cal.clear();
      cal.set(year, month - 1, day);
      try {
        cal.getTime();
      } catch (IllegalArgumentException e) {
        throw badValue(start);
      }
    }
    String date = pad(year, 4) + "-" + pad(month, 2) + "-" + pad(day, 2);
    String time = pad(hour, 2) + ":" + pad(minute, 2) + ":" + pad(second, 2) + fraction;
    if (sqlType == java.sql.Types.DATE) {
      t.kind = SQL_DATE;
      t.image = "DATE '" + date + "'";
    } else if (sqlType == java.sql.Types.TIME) {
      t.kind = SQL_TIME;
      t.image = "TIME '" + time + "'";
    } else {
      t.kind = curLexState == WITHIN_SQL_DATE ? SQL_DATE_TIME : QBE_DATE_TIME;
      t.image = "TIMESTAMP '" + date + " " + time + "'";
    }
  }

  /* Reads up to max integers separated by sep; returns how many were read. */
  private int readInts(int[] a, char sep, int max)
  {
    int n = 0;
    while (n < max) {
      int s = pos;
      while (pos < input.length() && Character.isDigit(input.charAt(pos)) && pos - s < 4)
        pos++;
      if (pos == s)
        break;
      a[n++] = Integer.parseInt(input.substring(s, pos));
      if (n < max && pos + 1 < input.length() && input.charAt(pos) == sep
          && Character.isDigit(input.charAt(pos + 1)))
        pos++;
      else
        break;
    }
    return n;
  }

  private static String pad(int v, int width)
  {
    String s = String.valueOf(v);
    while (s.length() < width)
      s = "0" + s;
    return s;
  }

  private TokenMgrError badValue(int start)
  {
    int end = start;
    while (end < input.length() && !isSpace(input.charAt(end)) && "&|()".indexOf(input.charAt(end)) < 0)
      end++;
    return TokenMgrError.lexicalError(1, start + 1, input.substring(start, Math.max(end, Math.min(start + 1, input.length()))),
                                      TokenMgrError.LEXICAL_ERROR);
  }

  /* True where the input at pos holds the word, in any case, not followed by a letter or digit. */
  private boolean matchWord(String word)
  {
    int end = pos + word.length();
    return input.regionMatches(true, pos, word, 0, word.length())
        && (end >= input.length() || !isWordChar(input.charAt(end)));
  }

  private boolean isNumberState()
  {
    return curLexState == WITHIN_INTEGER || curLexState == WITHIN_DOUBLE || curLexState == WITHIN_CURRENCY;
  }

  static boolean isValueKind(int kind)
  {
    return kind == NULL || kind >= SQL_DATE_TIME;
  }

  private static boolean isWordChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '.';
  }

  private static boolean isSpace(char c)
  {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
  }
}
