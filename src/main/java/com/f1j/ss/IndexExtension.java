package com.f1j.ss;

import com.f1j.util.CharBuffer;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.WeightTable;

/**
 * Lets a caller of the calc engine add its own indexed operands to formulas. While parsing, the
 * extension is asked for a token at each position; the index it reports is kept in the formula and
 * handed back when the formula is evaluated or unparsed. The result of an evaluation is passed to
 * setValue.
 */
public interface IndexExtension
{
   /**
    * Tries to read an indexed operand at the parser's position, consuming it when found.
    */
   boolean getNextIndexToken(StringParser infix);

   /**
    * The token id of the operand read last.
    */
   short getCurrentTokenID();

   /**
    * The index of the operand read last.
    */
   int getCurrentIndex();

   /**
    * Puts the value of the indexed operand into value.
    */
   void getValue(int index, Value value);

   /**
    * Appends the text of the indexed operand.
    */
   void getUnparseText(int index, WeightTable wt, CharBuffer buf);

   /**
    * Receives the result of evaluating a formula, or the invalid value when it failed.
    */
   void setValue(Value value);
}
