/*
 * Turns a text setting into its final string. Text for which clipChar reports a leading '=' is
 * parsed and computed as a formula in the book; other text is returned as written. The book lock
 * and a pooled parser are held for the whole step and given back in finally.
 */
package com.f1j.impl.data.source;

import com.obvivio.util.Debug;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcValue;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.SheetImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringParser;

public class Evaluator
{
   static public String evaluate(String in, BookImpl book)
   {
      // Input that isNullOrEmpty rejects skips locking and comes back unchanged.
      if(!StringHelpers.isNullOrEmpty(in, true))
      {
         book.getLock();
         StringParser parser = book.getGroup().getStringParser(in);
         try
         {
            if(parser.clipChar((short)'='))
            {
               try
               {
                  CalcFormula cf = book.getCalcEngine().parse(parser.toString(), book, null, 0, 0,
                           1085440, null,
                           book.getGroup().getBasicLocaleInfo(536870912));
                  // Evaluates against the book's first sheet.
                  CalcValue cv = book.getCalcEngine().evaluate(cf, (SheetImpl) book.getSheet(0), 0, 0, true);
                  CharBuffer cb = new CharBuffer();
                  cv.getText(cb);
                  return cb.toString();
               }
               catch(InvalidArgumentException e)
               {
                  assert Debug.logExceptionAndAssert(e);
                  // A formula that fails to parse or evaluate yields an empty string instead of
                  // propagating.
                  return "";
               }
            }
            else
            {
               parser.clipChar((short)'\\');
               return parser.toString();
            }
         }
         finally
         {
            book.getGroup().release(parser);
            book.releaseLock();
         }
      }
      return in;
   }
}
