package com.f1j.ss.report.qbe2sql;

/** Thrown when the input holds text that makes no token. */
public class TokenMgrError extends Error
{
   /** A character that starts no token. */
   static final int LEXICAL_ERROR = 0;

   /** A token that the input ends in the middle of. */
   static final int UNTERMINATED = 1;

   /** Which of the errors above this is. */
   int errorCode;

   public TokenMgrError(String message, int reason) {
      super(message);
      errorCode = reason;
   }

   static TokenMgrError lexicalError(int line, int column, String found, int reason) {
      return new TokenMgrError("Lexical error at line " + line + ", column " + column +
                               ".  Encountered: \"" + found + "\"", reason);
   }
}
