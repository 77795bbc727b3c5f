/*
 * Compiles one section of a spreadsheet-style number format into a compact token template held in
 * the inherited character buffer, then reads that template back to rebuild the format text or to
 * render a value. parse walks a StringParser over the format text and appends one token char per
 * element, followed by that token's operand chars, and ends the template with eEnd; it also
 * records type, condition, color, digit counts and scale in fields. unparse and format each step
 * through the template with a parser borrowed from the Group and hand it back on reaching eEnd.
 * format also borrows the Group's shared digit, date and digit-conversion helpers. parse must run
 * before the other methods, and meetsCriteria lets a caller pick which section applies to a
 * number.
 */
package com.f1j.util;

import java.io.Serializable;

/**
 * One format section: the token template lives in the CharBuffer contents, and the fields below
 * hold what parse learned about the section as a whole.
 */
public class SingleFormat extends CharBuffer implements ParseConstants, Serializable
{
   /**
    * Overall kind of the section, one of the e...Type constants; eNoType until parse sees its
    * first typed token, and later tokens must agree with it.
    */
   short              m_eType;
   /**
    * Index of the bracketed comparison, matching fs.m_formatOps and the eLessEqualOp..eGreaterOp
    * order; eNoOp when the section has none.
    */
   short              m_eOperator;
   /**
    * Right-hand side of the bracketed comparison, read as a double with the locale decimal
    * separator.
    */
   double             m_nOperand;
   private boolean           m_bCommas;
   private boolean           m_bFill;
   boolean           m_bParens;
   boolean           m_bIsColor;
   boolean           m_bIsDate;
   boolean           m_bIsTime;
   /**
    * Set only when an operator was actually written in brackets, so unparse writes the condition
    * back only in that case.
    */
   private boolean           m_bUserOperator;
   /**
    * Index into fs.m_colors; eColor means a numbered palette color whose number is held in
    * m_nColor.
    */
   short             m_eColor;
   /**
    * Palette color number from [ColorN] stored zero-based, so N in 1..56 becomes 0..55.
    */
   int            m_nColor;
   /**
    * Power of ten the value is divided by before its digits are built: plus 3 for each trailing
    * thousands separator, minus 2 for each percent sign. In date/time sections it holds the number
    * of fractional-second digits instead.
    */
   private int            m_nScale;
   // can be 0 for ?/?? format
   private int            m_nDenominator;

   /**
    * Placeholder counts per part: index 0 integer digits, 1 decimal or numerator digits, 2
    * exponent or denominator digits. The digit tokens in the template carry this same index as
    * their operand.
    */
   Digits[]          m_digits = new Digits[kNrDigitsObjects];

   private static final int kNrDigitsObjects = 3;

   /**
    * Used only as an index 0 into m_digits, the integer part.
    */
   private static final short  kDateTimePass = 0;

   private static final int kNrFormatOps = 6;
   private static final int kNrFormatColors = 9;

   /**
    * Section kinds stored in m_eType. Template token values appear below; eDigit, eDigitIfNeeded
    * and eDigitOrSpace are 1, 2 and 3 because parse writes those literal numbers for digit
    * placeholders.
    */
   public static final short
      eGeneralType = 0,
      eNumberType = 1,
      eCurrencyType = 2,
      eDateType = 3,
      eDateTimeType = 4,
      ePercentType = 5,
      eFractionType = 6,
      eScientificType = 7,
      eStringType = 8,
      eNoType = 9;

   // template tokens
   private static final short
      eGeneral = 0,
      eDigit = 1,
      eDigitIfNeeded = 2,
      eDigitOrSpace = 3,
      eDecimalSeparator = 4,
      eCurrency = 5,
      eScientific = 6,
      ePercent = 7,
      eFraction = 8,
      eMonth = 9,
      eDay = 10,
      eYear = 11,
      eHour = 12,
      eMinute = 13,
      eSecond = 14,
      eAM_PM = 15,
      eA_P = 16,
      eSystemAM_PM = 17,
      eChar = 18,
      eString = 19,
      eValString = 20,
      eFill = 21,
      eSpaceChar = 22,
      eDateChar = 23,
      eTimeChar = 24,
      eLocale = 25,
      eTotalHours = 26,
      eTotalMinutes = 27,
      eTotalSeconds = 28,
      eEraName = 29,
      eEraYear = 30,
      eFarEastDay = 31,
      eThaiMonth = 32,
      eThaiDay = 33,
      eThaiYear = 34,
      eThaiHour = 35,
      eThaiMinute = 36,
      eThaiSecond = 37,
      eThaiTotalHours = 38,
      eThaiTotalMinutes = 39,
      eThaiTotalSeconds = 40,
      eBhuddistYear = 41,
      eThaiDigits = 42,
      eEnd = 43;

   // format operators
   final static short
      eLessEqualOp = 0,
      eGreaterEqualOp = 1,
      eNotEqualOp = 2,
      eLessOp = 3,
      eEqualOp = 4,
      eGreaterOp = 5,
      eAnyOp = 6,
      eNoOp = 7;

   // format colors
   final static short
      eBlack = 0,
      eBlue = 1,
      eCyan = 2,
      eGreen = 3,
      eMagenta = 4,
      eRed = 5,
      eWhite = 6,
      eYellow = 7,
      eColor = 8,
      eNoColor = 9;

   /**
    * The Digits objects must exist before clear runs, because clear resets each of them.
    */
   SingleFormat ()
   {
      for (int i = 0; i < kNrDigitsObjects; ++i)
         m_digits[i] = new Digits ();
      clear();
   }

   /**
    * Returns a fresh empty format; copyInfo is not used, and the contents arrive later through
    * copy.
    */
   public Mutable newInstance (CopyInfo copyInfo)
   {
      return new SingleFormat();
   }

   public void copy (Const source, CopyInfo copyTable)
   {
      copy ((SingleFormat)source);
   }

   /**
    * Clears first so no state from this object survives, copies every parse result and digit
    * count, then copies the template chars through CharBuffer.
    */
   void copy (SingleFormat source)
   {
      clear ();
      m_eType = source.m_eType;
      m_eOperator = source.m_eOperator;
      m_nOperand = source.m_nOperand;

      m_bCommas = source.m_bCommas;
      m_bFill = source.m_bFill;
      m_bParens = source.m_bParens;
      m_bIsColor = source.m_bIsColor;
      m_bIsDate = source.m_bIsDate;
      m_bIsTime = source.m_bIsTime;
      m_bUserOperator = source.m_bUserOperator;
      m_eColor = source.m_eColor;

      m_nColor = source.m_nColor;
      m_nScale = source.m_nScale;
      m_nDenominator = source.m_nDenominator;
      for (int i = 0; i < kNrDigitsObjects; ++i)
         m_digits[i].copy (source.m_digits[i]);
      super.copy (source);
   }

   /**
    * Two sections match only when every parse result, every Digits object and the template chars
    * are equal; the Digits loop runs even after a mismatch but only ever lowers the result.
    */
   boolean equals (SingleFormat source)
   {
      boolean bSame = (m_eType == source.m_eType &&
         m_eOperator == source.m_eOperator &&
         m_nOperand == source.m_nOperand &&
         m_bCommas == source.m_bCommas &&
         m_bFill == source.m_bFill &&
         m_bParens == source.m_bParens &&
         m_bIsColor == source.m_bIsColor &&
         m_bIsDate == source.m_bIsDate &&
         m_bIsTime == source.m_bIsTime &&
         m_bUserOperator == source.m_bUserOperator &&
         m_eColor == source.m_eColor &&
         m_nColor == source.m_nColor &&
         m_nScale == source.m_nScale &&
         m_nDenominator == source.m_nDenominator &&
         super.equalsCharBuffer (source));

      for (int i = 0; i < kNrDigitsObjects; ++i)
         if (!m_digits[i].equals (source.m_digits[i]))
            bSame = false;

      return bSame;
   }

   public int hashCode ()
   {
      // Because + binds tighter than ^, the buffer hash is XORed with the sum of all the field
      // values rather than with m_eType alone; the operand counts to two decimals, so 1.234 and
      // 1.235 both add 123.
      int hash = super.hashCode ()
                   ^ m_eType
                   + m_eOperator
                   + (int)(m_nOperand * 100.0)
                   + Helpers.getInteger (m_bCommas)
                   + Helpers.getInteger (m_bFill)
                   + Helpers.getInteger (m_bParens)
                   + Helpers.getInteger (m_bIsColor)
                   + Helpers.getInteger (m_bIsDate)
                   + Helpers.getInteger (m_bIsTime)
                   + Helpers.getInteger (m_bUserOperator)
                   + m_eColor
                   + m_nColor
                   + m_nScale
                   + m_nDenominator;
      for (int i = 0; i < kNrDigitsObjects; ++i)
         hash ^= m_digits[i].hashCode ();
      return hash;
   }

   /**
    * Returns the section to the unparsed state parse starts from: no type, no operator, no color,
    * zero scale and denominator, and empty digit counts and template.
    */
   public void clear ()
   {
      super.clear ();

      m_eType = eNoType;
      m_eOperator = eNoOp;
      m_nOperand = 0.0;

      m_bCommas = false;
      m_bFill = false;
      m_bParens = false;
      m_bIsColor = false;
      m_bIsDate = false;
      m_bIsTime = false;
      m_bUserOperator = false;
      m_eColor = eNoColor;

      m_nColor = 0;
      m_nScale = 0;
      m_nDenominator = 0;
      for (int i = 0; i < kNrDigitsObjects; ++i)
         m_digits[i].clear ();
   }

   /**
    * Parses one section starting at parser.m_nNext and returns true once a valid template ending
    * in eEnd is built. It makes at most two passes over the same text. Pass 0 tries the date/time
    * meaning of each character before the numeric one and is accepted only if some date or time
    * token was found. Pass 1 tries numeric first. On success the parser is left on the section
    * separator, or at the end of the text; on failure the result is false.
    */
   boolean parse (Group group, StringParser parser, BasicLocaleInfo localeInfo)
   {
      FormatSymbols fs = FormatSymbols.getFormatSymbols (group, localeInfo);
      WeightTableBase wt = parser.m_wt;

      boolean         bFound = false;
      int             nNext = parser.m_nNext;
      // Each pass rewinds the parser and clears all state, so a failed first pass leaves nothing
      // behind for the second.
      for (int pass = 0; pass < 2 && !bFound; pass++)
      {
         // Set once a '?' appears in a fraction denominator; after that, '0' or '#' there ends the
         // parse.
         int         bUsedExp = 0;
         // Becomes 1 after an AM/PM marker, so hour tokens parsed later get the 12-hour flag.
         int         bAmPm = 0;
         // Current digit part: 0 integer, 1 after the decimal separator, 2 after the exponent sign
         // or fraction bar.
         int         nDecPos = 0;
         // Template index of the last hour token's 12-hour flag char, so a later AM/PM marker can
         // set it afterward.
         int         nHourPos = -1;
         parser.m_nNext = nNext;

         clear ();

         // begin parse loop
         parseLoop:
         while (true)
         {
            short nWeight;

            // The General keyword is accepted once per section; it writes eGeneral, which has
            // value 0, and further text such as literals may follow it, but a second General ends
            // the loop without success.
            if (parser.clipString (fs.m_stGeneral))
            {
               if (m_eType == eNoType)
               {
                  m_eType = eGeneralType;
                  append ((char)0);
                  continue;
               }
               break;
            }

            nWeight = parser.getNextWeight ();

            // Weight 0 means end of text; a section separator also ends this section.
            if (nWeight == 0 || nWeight == fs.m_ctSeparator.m_nWeight)
            {
               // A fraction bar with no denominator digits is not a valid section.
               if (m_eType == eFractionType && m_digits[2].m_nDigits == 0)
                  break;
               // The condition reduces to pass 0 with neither a date nor a time token, so a plain
               // numeric section always fails pass 0 and is parsed again numerically in pass 1.
               if (pass == 0 && (pass == 0) != (m_bIsDate || m_bIsTime))
                  break;

               // A section holding only a condition or color, such as "[Red]", gets a General
               // token so the template still has something that renders the value.
               if (getLength () == 0 && (m_bUserOperator || m_bIsColor))
               {
                  // be sure to emit valid format such that at least one
                  // control sequence is present.
                  m_eType = eGeneralType;
                  append ((char)0);
               }

               append ((char)eEnd);
               // Fraction and scientific output ignores percent and thousands scaling, so the
               // scale is dropped for them.
               if (m_eType == eFractionType || m_eType == eScientificType)
                  m_nScale = 0;
               bFound = true;
               // The separator is put back so the caller sees it and can start the next section
               // after it.
               if (nWeight == fs.m_ctSeparator.m_nWeight)
                  parser.backup ();
               break;
            }

            // Tries two readings of the current character. nRep 0 is the date/time reading and
            // nRep 1 the numeric one; pass 0 runs repeat 0 then 1, pass 1 runs repeat 1 then 2,
            // which is nRep 1 then 0. A successful match continues parseLoop, and only when both
            // readings fail does control fall to the literal-character code at the bottom.
            for (int repeat = pass; repeat < pass + 2; repeat++)
            {
               int nRep = repeat % 2;

               if (nWeight == fs.m_ctLBracket.m_nWeight)
               {
                  // is it [$xxx-yy]?
                  if (parser.clipChar ((short)'$'))
                  {
                     // findChar returns a position or a negative value, so a missing '-' uses the
                     // ']' position; with both present the earlier one ends the symbol text.
                     int nEnd1 = parser.findChar ((short)'-');
                     int nEnd2 = parser.findChar ((short)']');
                     int nEnd;

                     // stop at whichever of '-' and ']' comes first
                     if (nEnd2 < nEnd1 || nEnd1 < 0)
                        nEnd = nEnd2;
                     else
                        nEnd = nEnd1;

                     if (nEnd < 0)
                        break parseLoop;
                     append ((char)eLocale);

                     // A text such as "[$abc-1F]" gives nSize 3 and makes the section currency,
                     // which only the numeric reading may do; "[$-1F]" has nSize 0 and only
                     // records the id, so it is allowed in any section kind.
                     int nSize = nEnd - parser.m_nNext;

                     // Locale size check only applies to number and currency format.
                     if (nSize > 0)
                     {
                        if (nRep == 0 || m_eType != eNoType && !isNumeric())
                           break parseLoop;

                        m_eType = eCurrencyType;
                     }

                     // Locale token layout: eLocale, symbol length, symbol chars, then the hex id
                     // split into low and high 16-bit chars; unparse and format read exactly this
                     // layout back.
                     append ((char)nSize);
                     append (parser.m_chars, parser.m_nNext, nSize);
                     parser.m_nNext = nEnd;

                     int lcid = 0;

                     if (parser.clipChar ((short)'-') && parser.clipHex ())
                        lcid = parser.m_nInt;

                     append ((char)lcid);
                     append ((char)(lcid >>> 16));
                  }
                  else
                  {
                     bracket:
                     {
                        // find an operator
                        for (int i = 0; i < kNrFormatOps; i++)
                        {
                           // A second comparison in the same section is rejected; the operand is
                           // optional, so "[>]" leaves m_nOperand at 0.
                           if (parser.clipToken (fs.m_formatOps[i]))
                           {
                              if (m_eOperator != eNoOp)
                                 break parseLoop;
                              m_bUserOperator = true;
                              m_eOperator = (short)i;
                              if (parser.clipDouble (localeInfo.m_ctDecimalSeparator))
                                 m_nOperand = parser.m_nDouble;
                              break bracket;
                           }
                        }
                        // no operator - find a color
                        for (short i = 0; i < kNrFormatColors; i++)
                        {
                           // Colors are tried only when no operator matched; the numbered palette
                           // color is read from the digits after the name and must lie in 1..56.
                           if (parser.clipTokenBeforeDigits (fs.m_colors[i]))
                           {
                              // a second color is ignored
                              if (m_bIsColor)
                                 break bracket;
                              m_bIsColor = true;
                              m_eColor = i;
                              if (m_eColor == eColor)
                              {
                                 if (parser.clipInt ())
                                 {
                                    if (parser.m_nInt < 1 || parser.m_nInt > 56)
                                       break parseLoop;
                                    m_nColor = parser.m_nInt - 1;
                                 }
                              }
                              break bracket;
                           }
                        }
                        // no operator or color - must be time
                        if (parser.clipRepeatingChar (fs.m_ctHour) ||
                            parser.clipRepeatingChar (fs.m_ctMinute) ||
                            parser.clipRepeatingChar (fs.m_ctSecond) ||
                            (fs.m_ctThaiHour.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiHour)) ||
                            (fs.m_ctThaiMinute.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiMinute)) ||
                            (fs.m_ctThaiSecond.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiSecond)))
                        {
                           if (nRep != 0 ||
                               m_eType != eNoType && m_eType != eDateType)
                              break parseLoop;
                           m_eType = eDateTimeType;
                           // append token
                           nWeight = parser.getWeightFromOffset (-1);
                           if (nWeight == fs.m_ctHour.m_nWeight)
                              append ((char)eTotalHours);
                           else if (nWeight == fs.m_ctMinute.m_nWeight)
                              append ((char)eTotalMinutes);
                           else if (nWeight == fs.m_ctSecond.m_nWeight)
                              append ((char)eTotalSeconds);
                           else if (nWeight == fs.m_ctThaiHour.m_nWeight)
                              append ((char)eThaiTotalHours);
                           else if (nWeight == fs.m_ctThaiMinute.m_nWeight)
                              append ((char)eThaiTotalMinutes);
                           else
                           {
                              assert (nWeight == fs.m_ctThaiSecond.m_nWeight);
                              append ((char)eThaiTotalSeconds);
                           }
                           // append count
                           append ((char)parser.m_nCount);

                           // "[ss].00" takes fractional seconds: the decimal separator must be
                           // followed by a '0' placeholder, and the number of those digits, 2
                           // here, goes into m_nScale.
                           if (nWeight == fs.m_ctSecond.m_nWeight &&
                               parser.getNextWeightWithoutAdvance () == localeInfo.m_ctDecimalSeparator.m_nWeight &&
                               parser.getWeightFromOffset (1) == fs.m_ctDigit.m_nWeight)
                           {
                              parser.advance ();
                              if (parser.clipRepeatingChar (fs.m_ctDigit))
                                 m_nScale = parser.m_nCount;
                              else
                                 break parseLoop;
                           }
                           m_bIsTime = true;
                           break bracket;
                        }
                        break parseLoop;
                     }
                  }
                  // Every bracket form except the ones that abort continues from just after the
                  // closing bracket.
                  int nEnd = parser.findChar (fs.m_ctRBracket);
                  if (nEnd < 0)
                     break parseLoop;
                  // advance over ]
                  parser.m_nNext = nEnd + 1;
                  continue parseLoop;
               }
               if (nWeight == fs.m_ctString.m_nWeight)
               {
                  // check for international currency symbol
                  if (nRep != 0 &&
                      parser.clipString (localeInfo.m_stCurrencySymbol))
                  {
                     nWeight = parser.getNextWeight ();
                     if (nWeight == fs.m_ctString.m_nWeight)
                     {
                        if (m_eType != eNoType && !isNumeric())
                           break parseLoop;
                        m_eType = eCurrencyType;
                        append ((char)eCurrency);
                        continue parseLoop;
                     }
                     else
                        parser.unclipToken ();
                  }
                  // String token layout: eString, length, then the chars between the quotes; a
                  // missing closing quote fails the parse.
                  append ((char)eString);
                  int nEnd = parser.findChar (fs.m_ctString);
                  if (nEnd < 0)
                     break parseLoop;
                  int nSize = nEnd - parser.m_nNext;
                  append ((char)nSize);
                  append (parser.m_chars, parser.m_nNext, nSize);
                  // advance over final "
                  parser.m_nNext = nEnd + 1;
                  continue parseLoop;
               }

               if (nWeight == fs.m_ctFill.m_nWeight)
               {
                  // Only one fill character is allowed per section; the character after the fill
                  // marker is stored as the operand, and a fill marker at the end of text fails.
                  if (m_bFill)
                     break parseLoop;
                  m_bFill = true;
                  append ((char)eFill);
                  nWeight = parser.getNextWeightWithoutAdvance ();
                  if (nWeight == 0)
                     break parseLoop;
                  append (parser.getNextChar ());
                  continue parseLoop;
               }
               if (nWeight == fs.m_ctSkip.m_nWeight)
               {
                  // The skip marker stores the following character, whose width format reserves
                  // with addSpaceChar.
                  append ((char)eSpaceChar);
                  nWeight = parser.getNextWeightWithoutAdvance ();
                  if (nWeight == 0)
                     break parseLoop;
                  append (parser.getNextChar ());
                  continue parseLoop;
               }
               // embedded characters
               if (nWeight == localeInfo.m_ctUserEscape.m_nWeight)
               {
                  if (parser.atEnd ())
                     break parseLoop;
                  append ((char)eChar);
                  nWeight = parser.getNextWeightWithoutAdvance ();
                  if (nWeight == '(')
                     m_bParens = true;
                  append (parser.getNextChar ());
                  continue parseLoop;
               }
               if (fs.m_ctThaiDigits.m_ch != '\ufffd' && nWeight == fs.m_ctThaiDigits.m_nWeight)
               {
                  append ((char)eThaiDigits);
                  continue parseLoop;
               }

               if (nRep == 0)
               {
                  // Date and time separators become locale-neutral tokens only after a date or
                  // time token is seen; otherwise they fall through and, failing all else, become
                  // literals.
                  if (nWeight == localeInfo.m_ctDateSeparator.m_nWeight && m_bIsDate)
                  {
                     append ((char)eDateChar);
                     continue parseLoop;
                  }
                  else if (nWeight == localeInfo.m_ctTimeSeparator.m_nWeight && m_bIsTime)
                  {
                     append ((char)eTimeChar);
                     continue parseLoop;
                  }
               }
               else
               {
                  // numbers
                  if (m_nDenominator == 0 &&
                      (nWeight == fs.m_ctDigit.m_nWeight ||
                              nWeight == fs.m_ctDigitIfNeeded.m_nWeight ||
                              nWeight == fs.m_ctDigitOrSpace.m_nWeight))
                  {
                     if (m_eType == eNoType)
                        m_eType = eNumberType;
                     if (!isNumeric ())
                        break parseLoop;
                     // append the digit type
                     append ((char)((nWeight == fs.m_ctDigit.m_nWeight) ? 1 :
                                   (nWeight == fs.m_ctDigitIfNeeded.m_nWeight) ? 2 : 3));

                     // In the denominator, the first '?' left-justifies it and any later '0' or
                     // '#' fails, so "?/??" is valid but "?/?0" is not.
                     if (m_eType == eFractionType)
                     {
                        if (m_nDenominator != 0)
                           break parseLoop;

                        if (nWeight == fs.m_ctDigitOrSpace.m_nWeight)
                        {
                           if (m_digits[2].m_nDigits == 0)
                              m_digits[2].m_bLeftJustified = true;
                           bUsedExp = 1;
                        }
                        else if (bUsedExp != 0)
                           break parseLoop;
                     }

                     // tell what to do if digit missing
                     append ((char)nDecPos);
                     m_digits[nDecPos].m_nDigits++;
                     continue parseLoop;
                  } // end of digit, digitIfNeeded or digitOrSpace
                  else if (m_eType == eFractionType &&
                           m_nDenominator == 0 && wt.isDigit (nWeight))
                  {
                    // A literal number after the fraction bar, such as "# ?/8", sets a fixed
                    // denominator of 8; each digit of it becomes a '?' placeholder in part 2 so
                    // the width matches.
                    if (nDecPos == 2 && m_digits[2].m_nDigits == 0)
                    {
                       m_digits[2].m_bLeftJustified = true;
                       // this is a fixed denominator format
                       parser.backup ();
                       int nStart = parser.m_nNext;
                       parser.clipInt ();
                       m_nDenominator = parser.m_nInt;
                       m_digits[2].m_nDigits = parser.m_nNext - nStart;
                       // Writes eDigitOrSpace then 2 for each denominator digit, matching the
                       // two-char layout of other placeholders.
                       while (nStart++ < parser.m_nNext)
                       {
                          append ((char)eDigitOrSpace);
                          append ((char)2);
                       }
                       continue parseLoop;
                    }
                    else
                       break parseLoop;
                  } // end of fractional formats
                  else if (nWeight == fs.m_ctPercent.m_nWeight)
                  {
                     // check types
                     if (m_eType == eNoType || m_eType == eNumberType)
                        m_eType = ePercentType;
                     else if (!isNumeric())
                        return false;

                     // adjust scale factor
                     m_nScale -= 2;

                     // append token
                     append ((char)ePercent);
                     continue parseLoop;
                  } // end of percent
                  else if (nWeight == fs.m_ctScientific.m_nWeight)
                  {
                     // check types
                     if (m_eType == eNoType || isNumeric())
                        m_eType = eScientificType;
                     else
                        break parseLoop;

                     // append token
                     append ((char)eScientific);

                     // lower case flag
                     char nFlag = (char)(wt.isSameCase (nWeight, fs.m_ctScientific.m_nWeight) ? 0 : 1);

                     // append sign
                     nWeight = parser.getNextWeight ();
                     if (nWeight == '+')
                        nFlag |= 2;
                     else if (nWeight != '-')
                        break parseLoop;
                     append (nFlag);

                     // following digits belong to the exponent
                     nDecPos = 2;
                     continue parseLoop;
                  } // end of scientific notation
                  else if (m_eType == eNumberType && nDecPos <= 0 &&
                           nWeight == fs.m_ctFraction.m_nWeight)
                  {
                     // append the token
                     append ((char)eFraction);
                     m_eType = eFractionType;
                     // count back, finding the first digit type to move to the right expression
                     int i = 2;
                     // Walks back over the placeholders just before the bar, stopping at anything
                     // else or at the section start. m_nNext - 1 is the bar itself and m_nNext - 2
                     // the last placeholder. In the template, length() - 2 is that placeholder's
                     // part index, as eFraction was just added, and each step back moves two
                     // chars. Each index goes from 0 to 1 and the count moves from integer to
                     // numerator, so in "# ??/??" both '?' before the bar become numerator digits
                     // and the '#' stays integer.
                     while (parser.m_nNext - i >= nNext)
                     {
                        short nWgt = parser.m_weights[parser.m_nNext - i];
                        if (nWgt != fs.m_ctDigit.m_nWeight &&
                            nWgt != fs.m_ctDigitIfNeeded.m_nWeight &&
                            nWgt != fs.m_ctDigitOrSpace.m_nWeight)
                           break;
                        incrementCharAt (length () - (i - 1) * 2);
                        m_digits[kDateTimePass].m_nDigits--;
                        m_digits[1].m_nDigits++;
                        i++;
                     }
                     nDecPos = 2;
                     continue parseLoop;
                  } // end of fractions
                  else if (nWeight == fs.m_ctText.m_nWeight)
                  {
                     // The text placeholder may only be in a string section with no condition, or
                     // the any-value condition.
                     if (m_eType == eNoType)
                        m_eType = eStringType;
                     if (m_eType != eStringType ||
                         (m_eOperator != eNoOp && m_eOperator != eAnyOp))
                        break parseLoop;
                     // append token-allow at any point
                     append ((char)eValString);
                     continue parseLoop;
                  } // end of text
                  else if (nWeight == localeInfo.m_ctDecimalSeparator.m_nWeight)
                  {
                     append ((char)eDecimalSeparator);
                     // Only the first decimal separator starts the decimal part and left-justifies
                     // it; later ones are stored but do not change the part.
                     if (nDecPos == 0)
                     {
                        nDecPos = 1;
                        m_digits[nDecPos].m_bLeftJustified = true;
                     }
                     continue parseLoop;
                  } // end of DecimalSeparator
                  else if (nWeight == localeInfo.m_ctThousandsSeparator.m_nWeight)
                  {
                     // Offset -2 is the char before the separator, since -1 is the separator
                     // itself; a separator not preceded by '0' or '#' is kept as a literal.
                     short nWeight2 = parser.getWeightFromOffset (-2);
                     if (nWeight2 != fs.m_ctDigit.m_nWeight && nWeight2 != fs.m_ctDigitIfNeeded.m_nWeight)
                     {
                        // escape the thousands separator
                        append ((char)eChar);
                        append (parser.getCharFromOffset (-1));
                     }
                     else
                     {
                        // Followed by another placeholder, as in "#,##0", it turns on thousands
                        // grouping for the integer part; trailing separators, as in "0,,", add 3
                        // to the scale each, dividing the value by 10^6 in that example.
                        nWeight2 = parser.getNextWeightWithoutAdvance ();
                        if (nWeight2 == fs.m_ctDigit.m_nWeight ||
                            nWeight2 == fs.m_ctDigitIfNeeded.m_nWeight)
                           m_digits[0].m_bCommas = true;
                        else
                        {
                           do
                           {
                              m_nScale += 3;
                           }
                           while (parser.clipChar (localeInfo.m_ctThousandsSeparator));
                        }
                     }
                     continue parseLoop;
                  }
                  // end of ThousandsSeparator
               }

               // Puts the current char back so the clip and match calls below can read it again;
               // the advance after them undoes this when nothing matches.
               parser.backup ();

               // time AM/PM
               if (nRep == 0)
               {
                  int nYear = 0;

                  // check for am/pm first
                  if (parser.clipString (fs.m_stEnglishAMPM))
                  {
                     // nYear holds minus the length of the marker just clipped, so the loop below
                     // can read the marker text back from offsets -5 to -1 for "AM/PM".
                     nYear = -5;
                     append ((char)eAM_PM);
                  }
                  else if (parser.clipString (fs.m_stEnglishAP))
                  {
                     nYear = -3;
                     append ((char)eA_P);
                  }
                  else if (parser.clipString (localeInfo.m_stAMPM))
                  {
                     nYear = -localeInfo.m_stAMPM.m_chars.length;
                     append ((char)eSystemAM_PM);
                  }

                  if (nYear != 0)
                  {
                     // AM/PM token layout: token, text length, then the marker text as written.
                     append ((char)(-nYear));

                     // append token
                     while (nYear < 0)
                     {
                        append (parser.getCharFromOffset (nYear++));
                     }

                     // the hour is shown in 12-hour form
                     bAmPm = 1;
                     // Only the most recent hour token before the marker is switched to 12-hour
                     // form; later hours get the flag from bAmPm.
                     if (nHourPos >= 0)
                        setCharAt (nHourPos, (char)1);
                     m_bIsTime = true;
                     if (m_eType == eNoType || m_eType == eDateType)
                        m_eType = eDateTimeType;
                     if (m_eType != eDateTimeType)
                        break parseLoop;
                     continue parseLoop;
                  }
                  else // date or time tokens; the likelier kind is tried first
                  {
                    // Decides whether date or time tokens are tried first. If the parser's peek
                    // past the current run finds a time separator, or a time token was already
                    // seen and the peek finds no date separator, time goes first. The first list
                    // that matches wins.
                    int nSortByMedDate = kDateTimePass;
                    if ((m_bIsTime && parser.peekSecondWeightWithRepeat () != localeInfo.m_ctDateSeparator.m_nWeight) ||
                        parser.peekSecondWeightWithRepeat () == localeInfo.m_ctTimeSeparator.m_nWeight)
                       nSortByMedDate ^= 1;
                    for (int i = 0; i < 2; i++)
                    {
                     tokens:
                     {
                       // date
                       if (nSortByMedDate == 0)
                       {
                          // Run lengths are reduced to the counts format understands: years 2 or
                          // 4, months up to 5, days up to 4, era names up to 3, era years 1 or 2,
                          // and far-east days 3 or 4.
                          if (parser.clipRepeatingChar (fs.m_ctYear))
                          {
                             append ((char)eYear);
                             append ((char)(parser.m_nCount >= 3 ? 4 : 2));
                          }
                          else if (parser.clipRepeatingChar (fs.m_ctMonth))
                          {
                             append ((char)eMonth);
                             append ((char)(parser.m_nCount >= 5 ? 5 : parser.m_nCount));
                          }
                          else if (parser.clipRepeatingChar (fs.m_ctDay))
                          {
                             append ((char)eDay);
                             append ((char)(parser.m_nCount >= 4 ? 4 : parser.m_nCount));
                          }
                          else if (fs.m_ctEraName.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctEraName))
                          {
                             append ((char)eEraName);
                             append ((char)(parser.m_nCount >= 3 ? 3 : parser.m_nCount));
                          }
                          else if (fs.m_ctEraYear.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctEraYear))
                          {
                             append ((char)eEraYear);
                             append ((char)(parser.m_nCount >= 2 ? 2 : 1));
                          }
                          else if (fs.m_ctFarEastDay.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctFarEastDay))
                          {
                             append ((char)eFarEastDay);
                             append ((char)(parser.m_nCount >= 4 ? 4 : 3));
                          }
                          else if (fs.m_ctThaiYear.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiYear))
                          {
                             append ((char)eThaiYear);
                             append ((char)(parser.m_nCount >= 3 ? 4 : 2));
                          }
                          else if (fs.m_ctThaiMonth.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiMonth))
                          {
                             append ((char)eThaiMonth);
                             append ((char)(parser.m_nCount >= 5 ? 5 : parser.m_nCount));
                          }
                          else if (fs.m_ctThaiDay.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiDay))
                          {
                             append ((char)eThaiDay);
                             append ((char)(parser.m_nCount >= 4 ? 4 : parser.m_nCount));
                          }
                          else if (fs.m_ctBhuddistYear.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctBhuddistYear))
                          {
                             append ((char)eBhuddistYear);
                             append ((char)(parser.m_nCount >= 3 ? 4 : 2));
                          }
                          else
                             break tokens;
                          // A date token is allowed in an empty, date or date/time section; any
                          // other kind fails.
                          if (m_eType == eNoType)
                             m_eType = eDateType;
                          if (m_eType != eDateType && m_eType != eDateTimeType)
                             break parseLoop;
                          m_bIsDate = true;
                          continue parseLoop;
                       }
                       else
                       {
                          // Hour tokens carry a third char, the 12-hour flag, whose position is
                          // remembered so a later AM/PM marker can set it.
                          if (parser.clipRepeatingChar (fs.m_ctHour))
                          {
                             append ((char)eHour);
                             append ((char)(parser.m_nCount >= 2 ? 2 : 1));
                             nHourPos = length ();
                             append ((char)bAmPm);   // will be set to 1 if am/pm
                          }
                          else if (parser.clipRepeatingChar (fs.m_ctMinute))
                          {
                             append ((char)eMinute);
                             append ((char)(parser.m_nCount >= 2 ? 2 : 1));
                          }
                          else if (parser.clipRepeatingChar (fs.m_ctSecond))
                          {
                             append ((char)eSecond);
                             append ((char)(parser.m_nCount >= 2 ? 2 : 1));
                             // A seconds token followed by the decimal separator and '0'
                             // placeholders, as in "ss.000", stores the number of those digits, 3
                             // here, as fractional-second digits in m_nScale.
                             if (parser.getNextWeightWithoutAdvance () == localeInfo.m_ctDecimalSeparator.m_nWeight &&
                                 parser.getWeightFromOffset (1) == fs.m_ctDigit.m_nWeight)
                             {
                                parser.advance ();
                                if (parser.clipRepeatingChar (fs.m_ctDigit))
                                   m_nScale = parser.m_nCount;
                                else
                                   break parseLoop;
                             }
                          }
                          else if (fs.m_ctThaiHour.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiHour))
                          {
                             append ((char)eThaiHour);
                             append ((char)(parser.m_nCount >= 2 ? 2 : 1));
                             nHourPos = length ();
                             append ((char)bAmPm);   // will be set to 1 if am/pm
                          }
                          else if (fs.m_ctThaiMinute.m_ch != '\u0ffd' && parser.clipRepeatingChar (fs.m_ctThaiMinute))
                          {
                             append ((char)eThaiMinute);
                             append ((char)(parser.m_nCount >= 2 ? 2 : 1));
                          }
                          else if (fs.m_ctThaiSecond.m_ch != '\ufffd' && parser.clipRepeatingChar (fs.m_ctThaiSecond))
                          {
                             append ((char)eThaiSecond);
                             append ((char)(parser.m_nCount >= 2 ? 2 : 1));
                             if (parser.getNextWeightWithoutAdvance () == localeInfo.m_ctDecimalSeparator.m_nWeight &&
                                 parser.getWeightFromOffset (1) == fs.m_ctDigit.m_nWeight)
                             {
                                parser.advance ();
                                if (parser.clipRepeatingChar (fs.m_ctDigit))
                                   m_nScale = parser.m_nCount;
                                else
                                   break parseLoop;
                             }
                          }
                          else
                             break tokens;
                          // A time token turns an empty or date section into date/time; it fails
                          // in any other kind.
                          m_bIsTime = true;
                          if (m_eType == eNoType || m_eType == eDateType)
                             m_eType = eDateTimeType;
                          if (m_eType != eDateTimeType)
                             break parseLoop;
                          continue parseLoop;
                       }
                     }
                       // Switches to the other token list for the second try.
                       nSortByMedDate = nSortByMedDate == 0 ? 1 : 0;
                    }
                  }
               }
               else if (parser.clipString (localeInfo.m_stCurrencySymbol))
               {
                  if (m_eType != eNoType && !isNumeric())
                     break parseLoop;
                  m_eType = eCurrencyType;
                  append ((char)eCurrency);
                  continue parseLoop;
               }

               // undo the backup before the next try
               parser.advance ();

            }

            // unknown character: keep it as a literal
            if (Locale.isFullyEncodedFileLocale (localeInfo.m_lcidFormat))
               break;
            append ((char)eChar);
            if (nWeight == '(')
               m_bParens = true;
            append (parser.getCharFromOffset (-1));
         } // end of parse loop
      }

      return bFound;
   }

   /**
    * Tests the value's number against the section's comparison; eAnyOp and eNoOp accept
    * everything. For "[<0]" and -5: eLessOp fails only when the number is at least 0, so -5
    * passes.
    */
   boolean meetsCriteria (Value value)
   {
      boolean ok = true;
      switch (m_eOperator)
      {
        case    eLessEqualOp:    if (value.m_nNumber > m_nOperand) ok = false; break;
        case    eGreaterEqualOp: if (value.m_nNumber < m_nOperand) ok = false; break;
        case    eNotEqualOp:     if (value.m_nNumber == m_nOperand) ok = false; break;
        case    eLessOp:         if (value.m_nNumber >= m_nOperand) ok = false; break;
        case    eEqualOp:        if (value.m_nNumber != m_nOperand) ok = false; break;
        case    eGreaterOp:      if (value.m_nNumber <= m_nOperand) ok = false; break;
        default:
          break;
      }
      return (ok);
   }

   /**
    * Writes the section back as format text for the given locale: color and condition first,
    * whatever order they were typed in, then one piece of text per template token until eEnd.
    * Separators and currency come from localeInfo, so the same template can be written for a
    * different locale than it was parsed from.
    */
   void unparse (Group group, CharBuffer output, BasicLocaleInfo localeInfo)
   {
      StringParser parser = group.getStringParser (this);
      boolean      bOtherHours = false;
      FormatSymbols fs = FormatSymbols.getFormatSymbols (group, localeInfo);
      // Whether a literal '/' must be checked for quoting; it starts from the date separator, and
      // fraction and date tokens reset it as they pass.
      boolean         bHaveThreeDots = (localeInfo.m_ctDateSeparator.m_nWeight == '/');

      // Per-part placeholder counts still to write, used to place group separators and scaling
      // separators.
      int[] nDigitsLeft = new int[kNrDigitsObjects];
      int nTotalDigits = 0;
      for (int i = 0; i < kNrDigitsObjects; i++)
      {
         nDigitsLeft[i] = m_digits[i].m_nDigits;
         nTotalDigits += nDigitsLeft[i];
      }

      if (m_bIsColor)
      {
         output.append (fs.m_ctLBracket);
         output.append (fs.m_colors[m_eColor]);
         if (m_eColor == eColor)
            output.append (m_nColor + 1);
         output.append (fs.m_ctRBracket);
      }

      if (m_bUserOperator)
      {
         output.append (fs.m_ctLBracket);
         output.append (fs.m_formatOps[m_eOperator]);
         group.append (m_nOperand, output, localeInfo.m_ctDecimalSeparator);
         output.append (fs.m_ctRBracket);
      }

      // output format tokens
      while (true)
      {
         assert (!parser.atEnd ());

         short chk = (short)parser.getNextChar ();
         switch (chk)
         {
           case eGeneral:
              output.append (fs.m_stGeneral);
              continue;

           case    eDigit:
           case    eDigitIfNeeded:
           case    eDigitOrSpace:
              {
                 // For a fixed denominator the placeholder chars are not written; when the last
                 // denominator placeholder is counted, the number itself is written, so "?/8"
                 // comes back as "?/8".
                 char nPass = parser.getNextChar ();
                 boolean bFraction = (nPass == 2 && (m_nDenominator != 0));
                 if (!bFraction)
                    output.append (chk == eDigitIfNeeded ? fs.m_ctDigitIfNeeded :
                                   (chk == eDigitOrSpace ? fs.m_ctDigitOrSpace :
                                    fs.m_ctDigit));
                 // When the integer count is already used up, the placeholder is counted against
                 // part 1 instead.
                 if (nDigitsLeft[nPass] == 0 && nPass == 0)
                    nPass++; // integer part used up
                 nDigitsLeft[nPass]--;

                 if (bFraction)
                 {
                    if (nDigitsLeft[nPass] == 0)
                       output.append (m_nDenominator);
                 }
                 else
                 {
                    // A group separator follows a placeholder when the count still to write is a
                    // nonzero multiple of 3: for "#,##0" the count goes 4 to 3 after the first
                    // '#', giving "#,##0" back.
                    if (m_digits[nPass].m_bCommas && nDigitsLeft[nPass] != 0 && (nDigitsLeft[nPass] % 3 == 0))
                       output.append (localeInfo.m_ctThousandsSeparator);
                 }

                 // after the last digit, write the scaling separators
                 if (--nTotalDigits == 0)
                 {
                    int nScale = m_nScale;

                    if (m_eType == ePercentType)
                       nScale += 2;
                    assert (nScale >= 0 && nScale % 3 == 0);

                    while (nScale > 0)
                    {
                       output.append (localeInfo.m_ctThousandsSeparator);
                       nScale-=3;
                    }
                 }
              }
              continue;

           case    eDecimalSeparator:
              output.append (localeInfo.m_ctDecimalSeparator);
              continue;

           case    eCurrency:
              // file locales quote the currency symbol
              if (Locale.isKindOfFileLocale (localeInfo.m_lcidFormat))
                 output.append (fs.m_ctString);
              output.append (localeInfo.m_stCurrencySymbol);
              if (Locale.isKindOfFileLocale (localeInfo.m_lcidFormat))
                 output.append (fs.m_ctString);
              continue;

           case    eScientific:
              {
                 char nFlag = parser.getNextChar ();
                 output.append ((nFlag & 1) != 0 ? Character.toLowerCase (fs.m_ctScientific.m_ch) : fs.m_ctScientific.m_ch);
                 output.append ((nFlag & 2) != 0 ? '+' : '-');
              }
              continue;

           case    ePercent:
              output.append (fs.m_ctPercent);
              continue;

           case    eFraction:
              // A fraction bar written as '/' marks a literal '/' after it for checking against
              // the special characters.
              bHaveThreeDots = (fs.m_ctFraction.m_nWeight == '/');
              output.append (fs.m_ctFraction);
              continue;

           case    eMonth:
           case    eDay:
           case    eYear:
           case    eEraName:
           case    eEraYear:
           case    eFarEastDay:
           case    eThaiMonth:
           case    eThaiDay:
           case    eThaiYear:
           case    eBhuddistYear:
              // Date tokens fall out of the switch to the shared date/time writer below, and a
              // literal '/' after them is not quoted.
              bHaveThreeDots = false;
              break;

           case    eHour:
           case    eMinute:
           case    eTotalHours:
           case    eTotalMinutes:
           case    eThaiHour:
           case    eThaiMinute:
           case    eThaiTotalHours:
           case    eThaiTotalMinutes:
              break;

           // Elapsed seconds set bOtherHours and fall into the plain seconds case, which adds the
           // brackets; the finally resets the flag for the next token.
           case    eTotalSeconds:
           case    eThaiTotalSeconds:
              bOtherHours = true;
           case    eSecond:
           case    eThaiSecond:
              try
              {
                 if (bOtherHours)
                    output.append (fs.m_ctLBracket);
                 output.repeatChar ((chk == eSecond || chk == eTotalSeconds ? fs.m_ctSecond : fs.m_ctThaiSecond), parser.getNextChar ());
                 if (bOtherHours)
                    output.append (fs.m_ctRBracket);
                 // Fractional seconds are written as the decimal separator and m_nScale '0'
                 // placeholders.
                 if (m_nScale != 0)
                 {
                    output.append (localeInfo.m_ctDecimalSeparator);
                    output.repeatChar (fs.m_ctDigit, m_nScale);
                 }
              }
              finally { bOtherHours = false; }
              continue;

           case    eSystemAM_PM:
           case    eA_P:
           case    eAM_PM:
              output.append (parser, parser.getNextChar ());
              continue;

           case    eChar:
              {
                 chk = parser.getNextWeight ();
                 // In fully encoded file and init locales every literal is escaped; otherwise only
                 // a char whose weight matches one of the locale's special characters, using the
                 // date/time set in date or time sections. A '/' is checked only when
                 // bHaveThreeDots is set.
                 boolean bQuote = (Locale.isFullyEncodedFileLocale (localeInfo.m_lcidFormat) ||
                                   Locale.isKindOfInitLocale (localeInfo.m_lcidFormat));
                 if (!bQuote && (chk != '/' || bHaveThreeDots))
                 {
                    WeightTable t = WeightTable.getWeightTable (group, localeInfo.m_lcidFormat);
                    CharBuffer b = (m_bIsDate || m_bIsTime) ? fs.m_cbSpecialCharsDateTime : fs.m_cbSpecialChars;
                    for (int i = 0; i < b.length (); ++i)
                    {
                       if (t.getParseWeight (b.charAt (i)) == chk)
                       {
                          bQuote = true;
                          break;
                       }
                    }
                 }
                 if (bQuote)
                    output.append (localeInfo.m_ctUserEscape);
                 output.append (parser.getCharFromOffset (-1));
              }
              // end of single character
              continue;

           case    eString:
              output.append (fs.m_ctString);
              output.append (parser, parser.getNextChar ());
              output.append (fs.m_ctString);
              continue;

           case    eValString:
              output.append (fs.m_ctText);
              continue;

           case    eFill:
              output.append (fs.m_ctFill);
              output.append (parser.getNextChar ());
              continue;

           case    eSpaceChar:
              output.append (fs.m_ctSkip);
              output.append (parser.getNextChar ());
              continue;

           case    eDateChar:
              output.append (localeInfo.m_ctDateSeparator);
              continue;

           case    eTimeChar:
              output.append (localeInfo.m_ctTimeSeparator);
              continue;

           case    eLocale:
              {
                 // save lcid too
                 output.append (fs.m_ctLBracket);
                 output.append ('$');
                 output.append (parser, parser.getNextChar ());
                 // Rebuilds the id from its low and high chars and writes it as hex after '-' only
                 // when nonzero.
                 int nLcid = parser.getNextChar () | (parser.getNextChar () << 16);
                 if (nLcid != 0)
                 {
                    output.append ('-');
                    output.appendHex (nLcid);
                 }
                 output.append (fs.m_ctRBracket);
              }
              continue;

           case    eThaiDigits:
              output.append (fs.m_ctThaiDigits);
              continue;

           // eEnd ends the template; the parser goes back to the Group before returning.
           default: // end
              group.release (parser);
              return;
         }

         // date and time tokens
         try
         {
            // Each date/time token is followed by its count; the token's char is repeated that
            // many times, and elapsed fields are bracketed.
            char nCount = parser.getNextChar ();
            CharToken token = null;
            switch (chk)
            {
              case eMonth:
                 token = fs.m_ctMonth;
                 break;
              case eDay:
                 token = fs.m_ctDay;
                 break;
              case eYear:
                 token = fs.m_ctYear;
                 break;
              case eHour:
                 token = fs.m_ctHour;
                 // skip the 12-hour flag
                 parser.advance ();
                 break;
              case eTotalMinutes:
                 bOtherHours = true;
              case eMinute:
                 token = fs.m_ctMinute;
                 break;
              case eTotalHours:
                 bOtherHours = true;
                 token = fs.m_ctHour;
                 break;
              case eEraName:
                 token = fs.m_ctEraName;
                 break;
              case eEraYear:
                 token = fs.m_ctEraYear;
                 break;
              case eFarEastDay:
                 token = fs.m_ctFarEastDay;
                 break;
              case eThaiMonth:
                 token = fs.m_ctThaiMonth;
                 break;
              case eThaiDay:
                 token = fs.m_ctThaiDay;
                 break;
              case eThaiYear:
                 token = fs.m_ctThaiYear;
                 break;
              case eThaiHour:
                 token = fs.m_ctThaiHour;
                 // skip the 12-hour flag
                 parser.advance ();
                 break;
              case eThaiTotalMinutes:
                 bOtherHours = true;
              case eThaiMinute:
                 token = fs.m_ctThaiMinute;
                 break;
              case eThaiTotalHours:
                 bOtherHours = true;
                 token = fs.m_ctThaiHour;
                 break;
              case eBhuddistYear:
                 token = fs.m_ctBhuddistYear;
                 break;
              default:
                 break;
            }
            if (bOtherHours)
               output.append (fs.m_ctLBracket);
            output.repeatChar (token, nCount);
            if (bOtherHours)
               output.append (fs.m_ctRBracket);
         }
         finally { bOtherHours = false; }
      }
   }

   /**
    * Renders the value into formatBuffer using the template and returns false only when the number
    * cannot become a date or time. It works in two stages: first it converts the number into
    * date/time parts or into digit strings for the integer, decimal or numerator, and exponent or
    * denominator parts, held in the Group's shared objects; then it walks the template and emits
    * text for each token. Those shared objects are reused across calls, so each call rebuilds them
    * before use.
    */
   boolean format (Group group, Value value, ValueFormat valueFormat, FormatBuffer formatBuffer)
   {
      ExtendedLocaleInfo localeInfo = group.getExtendedLocaleInfo ();
      FormatSymbols fs = FormatSymbols.getFormatSymbols (group, localeInfo);
      boolean bErr = false;
      CharToken cDecSep = localeInfo.m_ctDecimalSeparator;
      DoubleToDigits d2d = group.formatD2D;
      DateTime dateTime = group.formatDateTime;
      FormatDigits[] digits = group.formatDigits;
      boolean bNeg = false;
      boolean bFraction = false;
      StringParser parser = group.getStringParser (this);
      boolean thaiDigits = false;

      formatBuffer.clear ();

      if (m_bIsColor)
      {
         switch (m_eColor)
         {
           case eBlack:   formatBuffer.m_color = FormatBuffer.FormatColor.BLACK; break;
           case eBlue:    formatBuffer.m_color = FormatBuffer.FormatColor.BLUE; break;
           case eCyan:    formatBuffer.m_color = FormatBuffer.FormatColor.CYAN; break;
           case eGreen:   formatBuffer.m_color = FormatBuffer.FormatColor.GREEN; break;
           case eMagenta: formatBuffer.m_color = FormatBuffer.FormatColor.MAGENTA; break;
           case eRed:     formatBuffer.m_color = FormatBuffer.FormatColor.RED; break;
           case eWhite:   formatBuffer.m_color = FormatBuffer.FormatColor.WHITE; break;
           case eYellow:  formatBuffer.m_color = FormatBuffer.FormatColor.YELLOW; break;
           // A numbered palette color is passed on as m_nColor plus 8.
           case eColor:   formatBuffer.m_color = FormatBuffer.FormatColor.PALETTE_INDEX; formatBuffer.m_paletteIndex = m_nColor + 8; break;
           default: formatBuffer.m_color = null; // eNoColor
         }
      }

      // m_nScale is passed through as the fractional-second digit count for date and time
      // sections.
      if (m_eType == eDateType || m_eType == eDateTimeType)
      {
         if (m_bIsDate)
         {
            if (m_bIsTime) // date time
               bErr = !dateTime.numberToDateTime (localeInfo, value.m_nNumber, m_nScale);
            else // date
               bErr = !dateTime.numberToDate (localeInfo, value.m_nNumber, m_nScale);
         }
         else // time
            bErr = !dateTime.numberToTime (value.m_nNumber, m_nScale);

         if (bErr)
         {
            // A value that is not a valid date or time is shown as 255 '#' chars.
            formatBuffer.repeatChar ('#', 255);
            group.release (parser);
            return false;
         }
      }
      else if (m_eType != eStringType && m_eType != eGeneralType) // number, fraction, etc.
      {
         double nTrueNumber = value.m_nNumber;

         // pow10 with -m_nScale undoes the scale from parse: "0%" has scale -2, so 0.5 becomes 50;
         // "0," has scale 3, so 2500 becomes 2.5.
         if (m_nScale != 0)
            nTrueNumber = com.f1j.math.Math.pow10 (nTrueNumber, -m_nScale);

         // Copies the placeholder counts and layout flags into the Group's shared FormatDigits and
         // clears their old digits, since those objects are reused for each call.
         for (int i = 0; i < kNrDigitsObjects; ++i)
         {
            digits[i].m_nDigitsWanted = m_digits[i].m_nDigits;
            digits[i].m_bLeftJustified = m_digits[i].m_bLeftJustified;
            digits[i].m_bCommas = m_digits[i].m_bCommas;
            digits[i].clear ();
         }

         if (m_eType == eScientificType)
         {
            // Scientific digits are computed for all integer and decimal placeholders together;
            // the exponent digits go into part 2.
            d2d.doubleToDigits (nTrueNumber, digits[0].m_nDigitsWanted + digits[1].m_nDigitsWanted,
                                0, 14, true, digits[0].m_nDigitsWanted);
            bNeg = d2d.m_bNegative;
            digits[0].init (d2d.m_left);
            digits[1].init (d2d.m_right);
            digits[2].init (d2d.m_exponent);
         }
         else if (m_eType == eFractionType)
         {
            // Splits the value into integer, numerator and denominator using the placeholder
            // counts and any fixed denominator; the integer is written only when the format has
            // integer placeholders and the integer is nonzero or there is no numerator.
            d2d.getFractionInfo (nTrueNumber, m_digits[0].m_nDigits, m_digits[2].m_nDigits, m_nDenominator);
            bNeg = d2d.m_bNegative;

            if (digits[0].m_nDigitsWanted != 0)
            {
               if (d2d.m_nFractionInteger != 0 || d2d.m_nFractionNumerator == 0)
               {
                  group.init (d2d.m_nFractionInteger, d2d.m_left, localeInfo.m_ctDecimalSeparator);
                  digits[0].init (d2d.m_left);
               }
            }
            if (d2d.m_nFractionNumerator == 0 && digits[2].m_bLeftJustified && !digits[0].atEnd ())
            {
               bFraction = true;
               if (digits[0].atEnd ())
                  bNeg = false;
            }

            // Numerator and denominator go into parts 1 and 2 as digit strings unless the fraction
            // is being blanked.
            if (!bFraction)
            {
               group.init (d2d.m_nFractionNumerator, d2d.m_right, cDecSep);
               digits[1].init (d2d.m_right);
               group.init (d2d.m_nFractionDenominator, d2d.m_exponent, cDecSep);
               digits[2].init (d2d.m_exponent);
            }
         }
         else
         {
            // Plain number, currency and percent values are rounded to the decimal placeholder
            // count; integer and decimal digits go into parts 0 and 1.
            d2d.doubleToDigits (nTrueNumber, digits[1].m_nDigitsWanted, -1, 14, true, 0);

            bNeg = d2d.m_bNegative;
            digits[0].init (d2d.m_left);
            digits[1].init (d2d.m_right);
            digits[2].init (d2d.m_exponent);
         }
      }

      // A minus sign goes first unless the section's own condition is "[<0]", as a section chosen
      // for negative numbers does not add one.
      if (bNeg && (m_eOperator != eLessOp || m_nOperand != 0.0))
         formatBuffer.append ('-');

      // set while a Thai date or time token is written
      boolean thaiAdd = false;

      while (true)
      {
         assert (!parser.atEnd ());

         short chk = (short)parser.getNextChar ();
         switch (chk)
         {
           case eGeneral:
              // General renders numbers with its own builder, passing the section's condition;
              // non-numbers fall through to be written as their value string.
              if (value.isNumber ())
              {
                 GeneralFormatBuilder formatter = new GeneralFormatBuilder (formatBuffer, d2d);
                 formatter.init (value.m_nNumber, m_eOperator, m_nOperand);
                 formatter.buildIt (localeInfo.m_ctDecimalSeparator, thaiDigits);
                 break;
              }
              // else format as a value string
           case    eValString:
              value.appendValue (formatBuffer, group, localeInfo);
              break;

           case    eString:
              formatBuffer.append (parser, parser.getNextChar ());
              break;

           case    eChar:
              formatBuffer.append (parser.getNextChar ());
              break;

           // Converts the digit strings already computed, and marks later General output, for the
           // Thai-digit base char.
           case    eThaiDigits:
              thaiDigits = true;
              for (FormatDigits d : digits)
                 d.convertDigits ('\u0e50');
              break;

           case    eDigit:
           case    eDigitIfNeeded:
           case    eDigitOrSpace:
              {
                 char nPass;
                 nPass = parser.getNextChar ();
                 // Right-aligned parts first emit the surplus leading digits the placeholders
                 // cannot hold: 12345 in "0" writes "1234" here and the '5' below. A part is
                 // right-aligned unless it is left-justified or is a '?' denominator.
                 FormatDigits d = digits[nPass];
                 int nDigitsLeft = d.getNrCharsLeft ();

                 while (nDigitsLeft > d.m_nDigitsWanted)
                 {
                    formatBuffer.append (d.getNextChar ());
                    nDigitsLeft--;
                    if (d.m_bCommas && nDigitsLeft > 0 && (nDigitsLeft % 3 == 0))
                       formatBuffer.append (localeInfo.m_ctThousandsSeparator);
                 }
                 char c = 0;
                 boolean bRightAligned = !d.m_bLeftJustified &&
                     !(m_eType == eFractionType && nPass == 2 && chk == eDigitOrSpace);
                 // Right-aligned parts emit a digit only once the digits left match the
                 // placeholders left; left-justified ones emit while digits remain. Otherwise '0'
                 // writes a zero, '?' a space, and '#' nothing, so 5 in "00" gives "05".
                 if (bRightAligned ? nDigitsLeft == d.m_nDigitsWanted : nDigitsLeft > 0)
                    c = d.getNextChar ();
                 else if (chk == eDigit || nPass == 0 && m_eType == eFractionType && bFraction)
                    c = '0';
                 else if (chk == eDigitOrSpace)
                    c = ' ';

                 if (c != 0)
                 {
                    if (c == ' ')
                       formatBuffer.addSpaceChar('0', formatBuffer.length ());
                    else
                       formatBuffer.append (c);

                    // check for commas
                    nDigitsLeft = d.getNrCharsLeft ();
                    if (d.m_bCommas && (nDigitsLeft > 0) && (nDigitsLeft % 3 == 0))
                       formatBuffer.append (localeInfo.m_ctThousandsSeparator);
                 }

                 // update # wanted for next time around
                 d.m_nDigitsWanted--;
              }
              break;

           case    eDecimalSeparator:
              {
                 // write previous digits
                 FormatDigits d = digits[0];
                 int nDigitsLeft = d.getNrCharsLeft ();

                 while (nDigitsLeft > 0)
                 {
                    formatBuffer.append (d.getNextChar ());
                    nDigitsLeft--;
                 }

                 formatBuffer.append (localeInfo.m_ctDecimalSeparator);
              }
              break;

           case    eScientific:
              {
                 // get next char
                 char n = parser.getNextChar ();
                 formatBuffer.append ((n & 1) != 0 ? Character.toLowerCase (fs.m_ctScientific.m_ch) : fs.m_ctScientific.m_ch);
                 // The exponent letter's case comes from flag bit 0; a negative exponent always
                 // gets '-', a positive one gets '+' only when bit 1 was set.
                 if (d2d.m_bNegativeExponent)
                    formatBuffer.append ('-');
                 else if ((n & 2) != 0)
                    formatBuffer.append ('+');
              }
              break;

           case    eCurrency:
              formatBuffer.append (localeInfo.m_stCurrencySymbol);
              break;

           case    ePercent:
              formatBuffer.append (fs.m_ctPercent);
              break;

           case    eFraction:
              // When the fraction is blanked for a whole number, the bar becomes a space of the
              // bar's width so columns stay aligned.
              if (bFraction)
                 formatBuffer.addSpaceChar(fs.m_ctFraction, formatBuffer.length ());
              else
                 formatBuffer.append (fs.m_ctFraction);
              break;

           case    eSpaceChar:
              formatBuffer.addSpaceChar(parser.getNextChar (), formatBuffer.length ());
              break;

           case    eThaiMonth:
           case    eThaiDay:
           case    eThaiYear:
           case    eThaiHour:
           case    eThaiMinute:
           case    eThaiSecond:
           case    eThaiTotalHours:
           case    eThaiTotalMinutes:
           case    eThaiTotalSeconds:
              // Thai tokens set thaiAdd and fall into the shared code; the finally below converts
              // the digits written for this token and clears the flag.
              thaiAdd = true;
           case    eMonth:
           case    eDay:
           case    eYear:
           case    eHour:
           case    eMinute:
           case    eSecond:
           case    eTotalHours:
           case    eTotalMinutes:
           case    eTotalSeconds:
           case    eEraName:
           case    eEraYear:
           case    eFarEastDay:
           case    eBhuddistYear:
           {
              // Start of this token's output, used to convert only its digits.
              int nStart = formatBuffer.length ();
              try
              {
                 char nCount = parser.getNextChar ();
                 int num = 0;
                 switch (chk)
                 {
                 case eMonth:
                 case eThaiMonth:
                    {
                       // Counts 1 and 2 write the month number, 3 the short name, 4 the long name,
                       // and 5 the first letter of the long name; the name cases clear thaiAdd so
                       // no digit conversion runs on text.
                       switch (nCount)
                       {
                       case 1:
                       case 2:
                          num = dateTime.m_nMonth;
                          break;
                       case 4:
                          formatBuffer.append (localeInfo.getLongMonthName (dateTime.m_nMonth));
                          thaiAdd = false;
                          // This continue leaves the switch and the try for the next token,
                          // skipping appendZeroFill while the finally still runs.
                          continue;
                       case 3:
                          formatBuffer.append (localeInfo.getShortMonthName (dateTime.m_nMonth));
                          thaiAdd = false;
                          continue;
                       default:
                          formatBuffer.append (localeInfo.getLongMonthName (dateTime.m_nMonth), 0, 1);
                          thaiAdd = false;
                          continue;
                       }
                       break;
                    }
                 case eDay:
                 case eThaiDay:
                    {
                       switch (nCount)
                       {
                       case 1:
                       case 2:
                          num = dateTime.m_nDay;
                          break;
                       case 3:
                          formatBuffer.append (localeInfo.getShortDayName (dateTime.m_nWeekday));
                          thaiAdd = false;
                          continue;
                       default:
                          formatBuffer.append (localeInfo.getLongDayName (dateTime.m_nWeekday));
                          thaiAdd = false;
                          continue;
                       }
                       break;
                    }
                 case eYear:
                    // Counts of 3 or more write the full year, smaller counts the last two digits,
                    // and the buffer can force 4 for all years.
                    if (formatBuffer.m_bAllYearsYYYY)
                       nCount = 4;
                    num = (nCount >= 3 ? (int)dateTime.m_nYear : dateTime.m_nYear % 100);
                 break;
                 case eHour:
                 case eThaiHour:
                    {
                       // The flag char stored after an hour's count picks the 12-hour value.
                       boolean b12hr = parser.getNextChar () != 0;
                       num = (b12hr ? (int)dateTime.m_n12Hour : (int)dateTime.m_nHour);
                    }
                    break;

                 case    eMinute:
                 case    eThaiMinute:
                    num = dateTime.m_nMinute;
                    break;

                 case eThaiYear:
                 case eBhuddistYear:
                    if (formatBuffer.m_bAllYearsYYYY)
                       nCount = 4;
                    num = (nCount >= 3 ? (int)dateTime.m_nBhuddistYear : dateTime.m_nBhuddistYear % 100);
                    break;

                 case    eTotalHours:
                 case    eThaiTotalHours:
                    num = dateTime.getTotalHours ();
                    break;

                 case    eTotalMinutes:
                 case    eThaiTotalMinutes:
                    num = dateTime.getTotalMinutes ();
                    break;

                 case    eSecond:
                 case    eTotalSeconds:
                 case    eThaiSecond:
                 case    eThaiTotalSeconds:
                    if (chk == eTotalSeconds || chk == eThaiTotalSeconds)
                    {
                       // Elapsed seconds can carry a fraction, so they go through the double
                       // writer and are padded with leading zeros to the count, giving 5 in "[ss]"
                       // as "05".
                       int nStart2 = formatBuffer.length ();
                       d2d.appendDoubleToBuf (dateTime.getTotalSeconds (), formatBuffer, cDecSep);
                       while (formatBuffer.length () - nStart2 < nCount)
                          formatBuffer.insert ('0', nStart2);
                    }
                    else
                       formatBuffer.appendZeroFill (dateTime.m_nSecond, nCount);
                    if (m_nScale != 0)
                    {
                       formatBuffer.append (localeInfo.m_ctDecimalSeparator);
                       formatBuffer.appendZeroFill (dateTime.m_nMilliSecond, m_nScale);
                    }
                    continue;

                 case    eEraName:
                    switch (nCount)
                    {
                    case 1:
                       formatBuffer.append(dateTime.m_strShortEraName);
                       continue;
                    case 2:
                       formatBuffer.append(dateTime.m_strMediumEraName);
                       continue;
                    default:
                       formatBuffer.append(dateTime.m_strLongEraName);
                       continue;
                    }
                 case eEraYear:
                    if (dateTime.m_nYear == 1912 && localeInfo.m_eDateTimeType == 6)
                    {
                       formatBuffer.append ('\u5143');
                       continue;
                    }
                    num = dateTime.m_nEraYear;
                 break;

                 case eFarEastDay:
                    switch (nCount)
                    {
                    case 3:
                       formatBuffer.append(localeInfo.getAltShortDayName (dateTime.m_nWeekday));
                       continue;
                    default:
                       formatBuffer.append(localeInfo.getAltLongDayName (dateTime.m_nWeekday));
                       continue;
                    }
                 default:
                    break;
                 }

                 // Numeric fields are zero-padded to the count, so day 7 with "dd" gives "07".
                 formatBuffer.appendZeroFill (num, nCount);
              } finally
              {
                 if (thaiAdd)
                 {
                    formatBuffer.convertDigits (nStart, '\u0e50');
                    thaiAdd = false;
                 }
              }
           }
           break;

           case    eAM_PM:
           case    eA_P:
           case    eSystemAM_PM:
              {
                 int nCount = parser.getNextChar ();
                 int nStart = 0, nEnd = 0;
                 // The marker text is split at '/': hours of 12 or more write the part after it,
                 // earlier hours the part before, so "AM/PM" at 15:00 writes "PM". Without a '/'
                 // the start and end stay 0.
                 for (int t = 0; t < nCount; ++t)
                 {
                    if (parser.getWeightFromOffset (t) == '/')
                    {
                       if (dateTime.m_nHour >= 12)
                       {
                          nStart = t + 1;
                          nEnd = nCount;
                       }
                       else
                       {
                          nStart = 0;
                          nEnd = t;
                       }
                       break;
                    }
                 }
                 for (; nStart < nEnd; ++nStart)
                    formatBuffer.append (parser.getCharFromOffset (nStart));
                 // Skips the stored marker text whatever was written.
                 parser.skip (nCount);
              }
              // end of AM/PM
              break;

           case    eTimeChar:
              formatBuffer.append (localeInfo.m_ctTimeSeparator);
              break;

           case    eDateChar:
              formatBuffer.append (localeInfo.m_ctDateSeparator);
              break;

           case    eFill:
              // Fill writes no text; it records where the fill goes and which char to repeat.
              formatBuffer.m_nFillPos = formatBuffer.length ();
              formatBuffer.m_cFillChar = parser.getNextChar ();
              break;

           case    eLocale:
              formatBuffer.append (parser, parser.getNextChar ());
              // skip the locale id
              parser.advance ();
              parser.advance ();
              break;

           default:
              group.release (parser);
              return true;
         }
      }
   }

   /**
    * Rounds the stored number to what this section shows: digits after the point are the decimal
    * placeholders minus the scale. "0.00%" has scale -2, so 0.123456 becomes 0.1235; "0," with no
    * decimals rounds to thousands. Zero is left as is.
    */
   void setPrecisionAsDisplayed (Group group, Value value)
   {
      double  nNum = value.m_nNumber;
      if (nNum == 0)
         return;

      DoubleToDigits  d2d = group.formatD2D;
      int             nDecimals;
      int             nIntegers = m_nScale;

      switch (m_eType)
      {
      case eGeneralType:
         // General keeps 15 significant digits, with the integer digit position taken from
         // firstDigit of the magnitude.
         nDecimals = 15;
         nIntegers = com.f1j.math.Math.firstDigit (com.f1j.math.Math.fabs (nNum));
         break;

      case eNumberType:
      case eCurrencyType:
      case ePercentType:
         nDecimals = m_digits[1].m_nDigits;
         break;

      case    eFractionType:
         {
            d2d.getFractionInfo (nNum, m_digits[0].m_nDigits, m_digits[2].m_nDigits, m_nDenominator);
            // A fraction is replaced by the value the fraction shows, keeping the sign.
            nNum = d2d.m_nFractionInteger + d2d.m_nFractionNumerator / d2d.m_nFractionDenominator;
            if (d2d.m_bNegative)
               nNum = -nNum;
            value.m_nNumber = nNum;
         }
         return;

      case eScientificType:
         nDecimals = m_digits[0].m_nDigits + m_digits[1].m_nDigits;
         nIntegers = com.f1j.math.Math.firstDigit (com.f1j.math.Math.fabs (nNum));
         break;

      default:
         // Date, time, string and empty sections leave the value as it is.
         return;
      }

      value.m_nNumber = com.f1j.math.Math.round (nNum, nDecimals - nIntegers);
   }

   /**
    * Decimal digits shown: the decimal placeholder count for number, currency and percent, all
    * significant placeholders for scientific, and 0 for any other kind.
    */
   int getNumDecimalPlaces ()
   {
      switch (m_eType)
      {
      case eNumberType:
      case eCurrencyType:
      case ePercentType:
         return m_digits[1].m_nDigits;

      case eScientificType:
         return m_digits[0].m_nDigits + m_digits[1].m_nDigits;
      }

      return 0;
   }

   /**
    * Numeric kinds are the ones that may take currency, percent, scientific and digit tokens while
    * parsing.
    */
   private boolean isNumeric ()
   {
      return (m_eType == eNumberType || m_eType == eCurrencyType || m_eType == ePercentType ||
              m_eType == eScientificType || m_eType == eFractionType);
   }
}
