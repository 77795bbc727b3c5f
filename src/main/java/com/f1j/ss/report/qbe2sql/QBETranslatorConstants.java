/*
 * Token kind numbers and lexical state numbers for the translator. tokenImage maps each kind to
 * its display text, which ParseException uses to build its messages.
 */
package com.f1j.ss.report.qbe2sql;

public interface QBETranslatorConstants {

  int EOF = 0;
  int EQ = 6;
  int GT = 7;
  int GE = 8;
  int LT = 9;
  int LE = 10;
  int NOT = 11;
  int NOTEQ = 12;
  int RANGE = 13;
  int OR = 14;
  int AND = 15;
  int LPAREN = 16;
  int RPAREN = 17;
  int SQUOTE = 18;
  int NULL = 19;
  int MATCH_ONE = 20;
  int MATCH_MORE = 21;
  int LBRACKET = 22;
  int RBRACKET = 23;
  int SQL_DATE_TIME = 24;
  int SQL_DATE = 25;
  int SQL_TIME = 26;
  int PD = 27;
  int YEAR = 28;
  int MONTH = 29;
  int MONTH_OPT = 30;
  int DAY_OPT = 31;
  int DAY = 32;
  int HOUR12_OPT = 33;
  int HOUR24 = 34;
  int MINUTE = 35;
  /**
   * Kind 36 has no named constant here, though tokenImage still holds an entry at that index.
   */
  int SECONDFRACTION = 37;
  int QBE_DATE_TIME = 38;
  int INTEGER = 39;
  int BOOLEAN = 40;
  int CURRENCY = 41;
  int DOUBLE = 42;
  int LiteralString = 43;
  int ExpressionString = 44;

  /**
   * Lexical states are a separate numbering from token kinds, so DEFAULT sharing 0 with EOF is not
   * a clash.
   */
  int DEFAULT = 0;
  int WITHIN_STRING = 1;
  int WITHIN_DOUBLE = 2;
  int WITHIN_DATE = 3;
  int WITHIN_SQL_DATE = 4;
  int WITHIN_CURRENCY = 5;
  int WITHIN_BOOLEAN = 6;
  int WITHIN_INTEGER = 7;

  /**
   * This array is indexed by token kind, so its order must match the kind numbers above. Entries 1
   * to 5 are whitespace characters with no named constant.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"=\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"!\"",
    "<NOTEQ>",
    "\"-\"",
    "<OR>",
    "\"&\"",
    "\"(\"",
    "\")\"",
    "\"\\\'\"",
    "\"null\"",
    "\"_\"",
    "\"%\"",
    "\"[\"",
    "\"]\"",
    "<SQL_DATE_TIME>",
    "<SQL_DATE>",
    "<SQL_TIME>",
    "<PD>",
    "<YEAR>",
    "<MONTH>",
    "<MONTH_OPT>",
    "<DAY_OPT>",
    "<DAY>",
    "<HOUR12_OPT>",
    "<HOUR24>",
    "<MINUTE>",
    "<SECOND>",
    "<SECONDFRACTION>",
    "<QBE_DATE_TIME>",
    "<INTEGER>",
    "<BOOLEAN>",
    "<CURRENCY>",
    "<DOUBLE>",
    "<LiteralString>",
    "<ExpressionString>",
  };

}
