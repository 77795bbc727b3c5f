package com.f1j.ss.report.qbe2sql;

/** A token read by the token manager. */
public class Token {

  /** The token's kind, one of the constants of QBETranslatorConstants. */
  public int kind;

  /** Where the token starts and ends in the input (line and column). */
  public int beginLine, beginColumn, endLine, endColumn;

  /** The token's text, as the tree nodes take it. */
  public String image;

  /** The next token, once it has been read. */
  public Token next;

  public String toString()
  {
     return image;
  }
}
