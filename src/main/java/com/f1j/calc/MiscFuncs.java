/*
 * Evaluates a group of miscellaneous worksheet functions over the evaluator's value stack: angle
 * conversion, area and blank counting, workbook and cell information, date differences, byte-style
 * text functions, roman numerals, subtotals, product sums, hyperlinks and pivot-table lookups. The
 * no-argument constructor creates one MiscFuncs per function id, and each carries an internal id
 * that selects a branch in one of the two evaluate overloads. The fixed-arity overload and the
 * argument-count overload give the same internal id different meanings. Branches typically check
 * and convert their arguments in the Value array, then leave the result or an error code in the
 * first argument's slot. Subtotals accumulate count, sum, sum of squares, product, minimum and
 * maximum in the evaluator's m_nLong1 and m_nDouble1 to m_nDouble5 fields through
 * evaluateSubTotalArgsFunc, subtotal and subTotalEnum, and subTotalFinish then turns those totals
 * into the result.
 */
package com.f1j.calc;

import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Helpers;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.StringIterator;
import com.f1j.util.ValueArray;
import com.f1j.util.WeightTable;

/**
 * One class serves many functions: behaviour depends only on m_nInternalID and on which evaluate
 * overload the engine calls, not on the function id passed to Func.
 */
class MiscFuncs extends Func {
   /**
    * Branch selector read by both evaluate switches; set once in the constructor and never changed
    * afterwards.
    */
   byte m_nInternalID;
   /**
    * Internal ids whose values match the case labels of the fixed-arity evaluate(Evaluator,
    * Value[], int) switch.
    */
   final static byte idPower = 0;
   final static byte idRadians = 1;
   final static byte idDegrees = 2;
   final static byte idAreas = 3;
   final static byte idCountBlank = 4;
   final static byte idInfo = 5;
   final static byte idDateDif = 6;
   final static byte idReplaceB = 7;
   final static byte idMidB = 8;
   final static byte idLenB = 9;
   final static byte idASC = 10;
   final static byte idDBCS = 11;
   /**
    * Internal ids for the argument-count overload; they reuse the numbers 0 to 10 from the group
    * above, so the meaning of an id depends on the overload.
    */
   final static byte idSubtotal = 0;
   final static byte idRoman = 1;
   final static byte idHyperlink = 2;
   final static byte idSumProduct = 3;
   final static byte idRegisterID = 4;
   final static byte idCell = 5;
   final static byte idFindB = 6;
   final static byte idSearchB = 7;
   final static byte idLeftB = 8;
   final static byte idRightB = 9;
   final static byte idGetPivotData = 10;
   /**
    * Subtotal function numbers; subTotalFinish switches on the same values 1 to 11, and 101 to 111
    * reach it reduced by 100.
    */
   private final static byte sbAverage = 1;
   private final static byte sbCount = 2;
   private final static byte sbCountA = 3;
   private final static byte sbMax = 4;
   private final static byte sbMin = 5;
   private final static byte sbProduct = 6;
   private final static byte sbStdev = 7;
   private final static byte sbStdevP = 8;
   private final static byte sbSum = 9;
   private final static byte sbVar = 10;
   private final static byte sbVarP = 11;
   /**
    * Indexes into cellTypes; the CELL branch finds an index by a linear search over the names, so
    * these numbers must follow the array order.
    */
   private final static byte idAcross = 0;
   private final static byte idAddress = 1;
   private final static byte idBackgroundColor = 2;
   private final static byte idBold = 3;
   private final static byte idBottomBorder = 4;
   private final static byte idBottomBorderColor = 5;
   private final static byte idCol = 6;
   private final static byte idColor = 7;
   private final static byte idContents = 8;
   private final static byte idCoord = 9;
   private final static byte idDataType = 10;
   private final static byte idFileDate = 11;
   private final static byte idFilename = 12;
   private final static byte idFontFace = 13;
   private final static byte idFontSize = 14;
   private final static byte idFormat = 15;
   private final static byte idFormulaType = 16;
   private final static byte idHAlign = 17;
   private final static byte idHeight = 18;
   private final static byte idItalic = 19;
   private final static byte idLeftBorder = 20;
   private final static byte idLeftBorderColor = 21;
   private final static byte idOrientation = 22;
   private final static byte idParens = 23;
   private final static byte idPattern = 24;
   private final static byte idPatternColor = 25;
   private final static byte idPrefix = 26;
   private final static byte idProtect = 27;
   private final static byte idRightBorder = 28;
   private final static byte idRightBorderColor = 29;
   private final static byte idRotation = 30;
   private final static byte idRow = 31;
   private final static byte idSheet = 32;
   private final static byte idSheetName = 33;
   private final static byte idTextColor = 34;
   private final static byte idTopBorder = 35;
   private final static byte idTopBorderColor = 36;
   private final static byte idType = 37;
   private final static byte idUnderLine = 38;
   private final static byte idVAlign = 39;
   private final static byte idWidth = 40;
   private final static byte idWrap = 41;
   /**
    * Equals the length of cellTypes, so it is the index the search stops at when no name matches,
    * and that case sets error 3.
    */
   private final static byte idCellError = 42;
   /**
    * Info type names for the CELL branch, matched ignoring case; their order must match idAcross
    * through idWrap.
    */
   private final static CharBuffer[] cellTypes = new CharBuffer[]{new CharBuffer("across"), new CharBuffer("address"), new CharBuffer("backgroundcolor"), new CharBuffer("bold"), new CharBuffer("bottomborder"), new CharBuffer("bottombordercolor"), new CharBuffer("col"), new CharBuffer("color"), new CharBuffer("contents"), new CharBuffer("coord"), new CharBuffer("datatype"), new CharBuffer("filedate"), new CharBuffer("filename"), new CharBuffer("fontface"), new CharBuffer("fontsize"), new CharBuffer("format"), new CharBuffer("formulatype"), new CharBuffer("halign"), new CharBuffer("height"), new CharBuffer("italic"), new CharBuffer("leftborder"), new CharBuffer("leftbordercolor"), new CharBuffer("orientation"), new CharBuffer("parentheses"), new CharBuffer("pattern"), new CharBuffer("patterncolor"), new CharBuffer("prefix"), new CharBuffer("protect"), new CharBuffer("rightborder"), new CharBuffer("rightbordercolor"), new CharBuffer("rotation"), new CharBuffer("row"), new CharBuffer("sheet"), new CharBuffer("sheetname"), new CharBuffer("textcolor"), new CharBuffer("topborder"), new CharBuffer("topbordercolor"), new CharBuffer("type"), new CharBuffer("underLine"), new CharBuffer("valign"), new CharBuffer("width"), new CharBuffer("wrap")};
   /**
    * Indexes into infoTypes, found by the INFO branch's linear search.
    */
   private final static byte idAuthor = 0;
   private final static byte idCreationDate = 1;
   private final static byte idEditingTime = 2;
   private final static byte idDBReturnCode = 3;
   private final static byte idDBDriverMessage = 4;
   private final static byte idDBRecordCount = 5;
   private final static byte idDirectory = 6;
   private final static byte idLastRevisionBy = 7;
   private final static byte idLastRevisionDate = 8;
   private final static byte idMacroStep = 9;
   private final static byte idMacroTrace = 10;
   private final static byte idMemAvail = 11;
   private final static byte idMemUsed = 12;
   private final static byte idMode = 13;
   private final static byte idNumFile = 14;
   private final static byte idOrigin = 15;
   private final static byte idOSReturnCode = 16;
   private final static byte idOSVersion = 17;
   private final static byte idRecalc = 18;
   private final static byte idRelease = 19;
   private final static byte idSetupUserName = 20;
   private final static byte idScreenHeight = 21;
   private final static byte idScreenWidth = 22;
   private final static byte idSelection = 23;
   private final static byte idSelectionPart = 24;
   private final static byte idSelectionType = 25;
   private final static byte idSystem = 26;
   private final static byte idTotMem = 27;
   private final static byte idWinDir = 28;
   private final static byte idWorksheetNumber = 29;
   private final static byte idWorksheetSize = 30;
   /**
    * Equals the length of infoTypes and is reached when no INFO type name matches; it sets error
    * 3, while names that are recognised but unsupported set error 7.
    */
   private final static byte idInfoError = 31;
   /**
    * INFO type names matched ignoring case; the search loop's bound of 31 must equal this array's
    * length.
    */
   private final static CharBuffer[] infoTypes = new CharBuffer[]{new CharBuffer("author"), new CharBuffer("creation-date"), new CharBuffer("editing-time"), new CharBuffer("dbreturncode"), new CharBuffer("dbdrivermessage"), new CharBuffer("dbrecordcount"), new CharBuffer("directory"), new CharBuffer("last-revision-by"), new CharBuffer("last-revision-date"), new CharBuffer("macro-step"), new CharBuffer("macro-trace"), new CharBuffer("memavail"), new CharBuffer("memused"), new CharBuffer("mode"), new CharBuffer("numfile"), new CharBuffer("origin"), new CharBuffer("osreturncode"), new CharBuffer("osversion"), new CharBuffer("recalc"), new CharBuffer("release"), new CharBuffer("setup-user-name"), new CharBuffer("screen-height"), new CharBuffer("screen-width"), new CharBuffer("selection"), new CharBuffer("selection-part"), new CharBuffer("selection-type"), new CharBuffer("system"), new CharBuffer("totmem"), new CharBuffer("windir"), new CharBuffer("worksheet-number"), new CharBuffer("worksheet-size")};
   /**
    * Unit indexes for DATEDIF, found by searching dateDifTypes.
    */
   private final static byte idDDYear = 0;
   private final static byte idDDMonth = 1;
   private final static byte idDDDay = 2;
   private final static byte idDDMonthDay = 3;
   private final static byte idDDYearMonth = 4;
   private final static byte idDDYearDay = 5;
   /**
    * Index reached when no unit name matches; the DATEDIF branch then sets error 6.
    */
   private final static byte idDDError = 6;
   /**
    * DATEDIF unit names, matched ignoring case; order must match idDDYear through idDDYearDay.
    */
   private final static CharBuffer[] dateDifTypes = new CharBuffer[]{new CharBuffer("Y"), new CharBuffer("M"), new CharBuffer("D"), new CharBuffer("MD"), new CharBuffer("YM"), new CharBuffer("YD")};
   /**
    * System property keys that doProperty reads for the INFO types "directory", "osversion" and
    * "system".
    */
   private final static String pathDirString = "user.dir";
   private final static String osVersionString = "os.version";
   private final static String systemNameString = "os.name";
   /**
    * Returned as text for the INFO type "release".
    */
   private final static String f1jVersionString = "14.0.4.119090";
   private final static String noString = "No";
   private final static String f1jAutomaticString = "Automatic";
   private final static String f1jManualString = "Manual";
   /**
    * One-letter codes that CELL returns for "datatype", "formulatype" and "type"; the two-letter
    * forms add an f prefix for cells that hold formulas.
    */
   private final static String blankString = "b";
   private final static String labelString = "l";
   private final static String naString = "n";
   private final static String errorString = "e";
   private final static String valueString = "v";
   private final static String formulaLabelString = "fl";
   private final static String formulaNAString = "fn";
   private final static String formulaErrorString = "fe";
   private final static String formulaValueString = "fv";
   /**
    * Prefix characters that CELL "prefix" returns for text cells, indexed by the format's
    * horizontal alignment value; there are seven entries, for alignments 0 to 6.
    */
   private final static String[] strings123;
   /**
    * Index of the largest numeral in charValue; roman starts its scan at that same index.
    */
   private final static int MAXROMANINDEX = 6;
   /**
    * Numeral values in the same order as the letters of charText, so charValue[i] is the value of
    * charText.charAt(i).
    */
   private final static short[] charValue;
   private final static String charText = "IVXLCDM";
   /**
    * Per roman form level (0 to 4), the lowest number at which each subtractive shortcut applies;
    * each row ends with a 0 that stops the scan in roman.
    */
   private final static short[][] beginRegion;
   /**
    * Upper bounds that pair with beginRegion entry by entry; a number inside [begin, end] takes
    * the matching specialText and loses begin.
    */
   private final static short[][] endRegion;
   /**
    * Subtractive letter pairs written for each beginRegion and endRegion interval, in the same row
    * and column layout.
    */
   private final static String[][] specialText;
   /**
    * Valid SUBTOTAL function numbers: 1 to 11 count hidden rows, and 101 to 111 select the same
    * functions but skip hidden rows.
    */
   private static int FIRST_SUBTOTAL_INCLUDE_HIDDEN_ROWS;
   private static int LAST_SUBTOTAL_INCLUDE_HIDDEN_ROWS;
   private static int FIRST_SUBTOTAL_IGNORE_HIDDEN_ROWS;
   private static int LAST_SUBTOTAL_IGNORE_HIDDEN_ROWS;

   // Registers one instance per supported function id.
   MiscFuncs() {
      (new MiscFuncs((short)337, (byte)0)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)342, (byte)1)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)343, (byte)2)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)75, (byte)3)).m_eWriteFlags = 4128;
      // The instances for ids 358 and 359 are the only ones that get write flags 4144 and a delete
      // flag; all the others use 4128.
      MiscFuncs func = new MiscFuncs((short)358, (byte)10);
      func.m_eWriteFlags = 4144;
      func.m_eWriteDeleteFlags = 16;
      (new MiscFuncs((short)125, (byte)5)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)347, (byte)4)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)244, (byte)5)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)344, (byte)0)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)354, (byte)1)).m_eWriteFlags = 4128;
      func = new MiscFuncs((short)359, (byte)2);
      func.m_eWriteFlags = 4144;
      func.m_eWriteDeleteFlags = 16;
      (new MiscFuncs((short)228, (byte)3)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)267, (byte)4)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)351, (byte)6)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)205, (byte)6)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)206, (byte)7)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)207, (byte)7)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)208, (byte)8)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)209, (byte)9)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)210, (byte)8)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)211, (byte)9)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)214, (byte)10)).m_eWriteFlags = 4128;
      (new MiscFuncs((short)215, (byte)11)).m_eWriteFlags = 4128;
   }

   /**
    * Stores the branch selector; super(funcId) takes the function id, and the internal id alone
    * then drives evaluate.
    */
   MiscFuncs(short funcId, byte internalId) {
      super(funcId);
      this.m_nInternalID = internalId;
   }

   /**
    * Converts a colour into a cell result: a palette colour becomes its palette index as a number,
    * and any other colour becomes its toString text.
    */
   private void setColor(ColorImpl color, Value value) {
      if (color instanceof PaletteColorImpl) {
         PaletteColorImpl paletteColor = (PaletteColorImpl)color;
         value.setValue(paletteColor.getPaletteIndex());
      } else {
         value.setText(color.toString());
      }

   }

   /**
    * Fixed-arity entry point: the argument or arguments sit at values[index] and above, and the
    * result replaces values[index] unless a branch reads the stack through the evaluator.
    */
   public void evaluate(Evaluator evaluator, Value[] values, int index) {
      switch (this.m_nInternalID) {
         // Power is handled entirely by the evaluator's own stack operation.
         case 0:
            evaluator.power();
            break;
         case 1:
            // checkNumber fails when the value cannot become a number, and the value is then left
            // as it is.
            if (values[index].checkNumber(evaluator)) {
               values[index].m_nNumber = radians(values[index].m_nNumber);
            }
            break;
         case 2:
            if (values[index].checkNumber(evaluator)) {
               values[index].m_nNumber = degrees(values[index].m_nNumber);
            }
            break;
         case 3:
            // AREAS: getRegion fills evaluator.m_region only for reference-like values; a region
            // with no areas gives error 1.
            if (values[index].getRegion(evaluator.m_region)) {
               if (evaluator.m_region.getAreaCount() > 0) {
                  values[index].setValue(evaluator.m_region.getAreaCount());
               } else {
                  values[index].setError((short)1);
               }
            } else if (!values[index].isError()) {
               values[index].setError((short)3);
            }
            break;
         case 4:
            if (values[index].checkRange()) {
               // The cell count must be taken before evaluateListArgsFunc overwrites values[index]
               // with the non-blank count; a 3 by 4 range holding 5 non-blank cells gives 12 - 5 =
               // 7.
               double cellCount = (double)(values[index].getColCount() * values[index].getRowCount());
               evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_countNonBlankFunc, 1, index, true);
               // If counting produced an error, that error is left as the result.
               if (values[index].isNumber()) {
                  values[index].m_nNumber = cellCount - values[index].m_nNumber;
               }
            }
            break;
         case 5:
            if (values[index].checkText(evaluator)) {
               // INFO: linear search for the type name; typeId ends at 31 when nothing matches.
               CharBuffer infoType = values[index].m_text;

               int typeId;
               for(typeId = 0; typeId < 31 && !infoTypes[typeId].equalsIgnoreCase(infoType); ++typeId) {
               }

               // Each case returns, so the error at the end of this branch is reached only when
               // the argument is not text.
               switch (typeId) {
                  case 6:
                     // doProperty turns a failure to read the property into error 10.
                     doProperty(values[index], "user.dir");
                     return;
                  case 9:
                  case 10:
                     // Macro step and trace are reported as the fixed text "No".
                     values[index].setValueWithoutException("No");
                     return;
                  case 11:
                     // The memory figures come from the running JVM's Runtime; "memused" is total
                     // minus free heap.
                     values[index].setValue(Runtime.getRuntime().freeMemory());
                     return;
                  case 12:
                     values[index].setValue(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                     return;
                  case 13:
                     // "mode" and "osreturncode" report fixed numbers 1 and 0.
                     values[index].setValue(1.0D);
                     return;
                  case 16:
                     values[index].setValue(0.0D);
                     return;
                  case 17:
                     doProperty(values[index], "os.version");
                     return;
                  case 18:
                     // "recalc" reflects the book's current automatic-recalculation setting.
                     values[index].setValueWithoutException(evaluator.m_book.isAutoRecalc() ? "Automatic" : "Manual");
                     return;
                  case 19:
                     values[index].setValueWithoutException("14.0.4.119090");
                     return;
                  case 26:
                     doProperty(values[index], "os.name");
                     return;
                  case 27:
                     values[index].setValue(Runtime.getRuntime().totalMemory());
                     return;
                  case 29:
                     // The sheet number is available only when the evaluator has a current sheet;
                     // without one the result is error 1.
                     SheetImpl sheet = evaluator.getSheet();
                     if (sheet != null) {
                        values[index].setValue(sheet.getSheetNumber());
                     } else {
                        values[index].setError((short)1);
                     }
                     return;
                  // Unknown type names give error 3.
                  case 31:
                     values[index].setError((short)3);
                     return;
                  // Names that are recognised but have no case here, such as "author" or
                  // "selection", give error 7.
                  default:
                     values[index].setError((short)7);
                     return;
               }
            }

            values[index].setError((short)3);
            break;
         case 6:
            // DATEDIF needs two numeric serials followed by a text unit; if any check fails the
            // three arguments go to evaluator.pop.
            if (evaluator.check2Numbers(index) && values[index + 2].checkText(evaluator)) {
               Value value = values[index];
               // Serials are truncated to whole days by the int cast.
               int startSerial = (int)value.m_nNumber;
               int endSerial = (int)values[index + 1].m_nNumber;
               CharBuffer unit = values[index + 2].m_text;
               DateTime startDate = evaluator.m_date1;
               DateTime endDate = evaluator.m_date2;
               // Both serials must convert to dates and the end may not come before the start;
               // otherwise the result is error 6.
               if (startDate.numberToDate(startSerial, 0) && endDate.numberToDate(endSerial, 0) && endSerial >= startSerial) {
                  int unitId;
                  // unitId ends at 6 when the unit is not one of the six names.
                  for(unitId = 0; unitId < 6 && !dateDifTypes[unitId].equalsIgnoreCase(unit); ++unitId) {
                  }

                  switch (unitId) {
                     case 0:
                        // "Y" counts whole years, subtracting one when the end's month and day
                        // fall before the start's; 15 Jan 2020 to 10 Mar 2021 gives 1 - 0 = 1.
                        value.setValue((double)(endDate.m_nYear - startDate.m_nYear - (endDate.m_nMonth >= startDate.m_nMonth && (endDate.m_nMonth != startDate.m_nMonth || endDate.m_nDay >= startDate.m_nDay) ? 0 : 1)));
                        break;
                     case 1:
                        // "M" counts whole months, dropping one when the end day is before the
                        // start day; 15 Jan 2020 to 10 Mar 2021 gives 12 + 2 - 1 = 13.
                        value.setValue((double)(12 * (endDate.m_nYear - startDate.m_nYear) + (endDate.m_nMonth - startDate.m_nMonth) - (endDate.m_nDay < startDate.m_nDay ? 1 : 0)));
                        break;
                     case 2:
                        // "D" is the plain difference of the two serials.
                        value.setValue(endSerial - startSerial);
                        break;
                     case 3: {
                        // "MD" gives days apart while ignoring months and years; when the end day
                        // is smaller, it borrows the length of the month before the end month.
                        short startDay = startDate.m_nDay;
                        short endDay = endDate.m_nDay;
                        if (endDay >= startDay) {
                           value.setValue(endDay - startDay);
                           break;
                        }

                        // January borrows from December; the year passed is the end year, which
                        // cannot change December's 31 days.
                        int previousMonth = endDate.m_nMonth - 1;
                        if (previousMonth == 0) {
                           previousMonth = 12;
                        }

                        // 15 Jan 2020 to 10 Mar 2021: the end day 10 is below 15, so February 2021
                        // gives 10 + 28 - 15 = 23.
                        value.setValue(endDay + DateTime.getDaysInMonth(previousMonth, endDate.m_nYear) - startDay);
                        break;
                     }
                     case 4: {
                        // "YM" gives months apart while ignoring years, wrapping by 12 when the
                        // end month is not later; 15 Jan 2020 to 10 Mar 2021 gives 3 - 1 + 0 - 1 =
                        // 1.
                        int months = endDate.m_nMonth - startDate.m_nMonth + (endDate.m_nMonth <= startDate.m_nMonth ? 12 : 0) - (endDate.m_nDay < startDate.m_nDay ? 1 : 0);
                        // An exact multiple of a year, such as 10 Mar to 20 Mar of the next year,
                        // computes 12 and is reported as 0.
                        if (months == 12) {
                           months = 0;
                        }

                        value.setValue(months);
                        break;
                     }
                     case 5: {
                        // "YD" compares day-of-year numbers; when the end day-of-year is not
                        // smaller, one day is taken off to balance a leap day that only one of the
                        // two years has past February.
                        int startDayOfYear = startDate.getDayOfYear();
                        int endDayOfYear = endDate.getDayOfYear();
                        if (endDayOfYear >= startDayOfYear) {
                           // Start in a leap year and end in a non-leap year after February: the
                           // start's day-of-year is lowered by one.
                           if (DateTime.isLeapYear(startDate.m_nYear) && !DateTime.isLeapYear(endDate.m_nYear) && endDate.m_nMonth > 2) {
                              --startDayOfYear;
                           }

                           // Start in a non-leap year and end in a leap year from March on: the
                           // end's day-of-year is lowered by one.
                           if (!DateTime.isLeapYear(startDate.m_nYear) && DateTime.isLeapYear(endDate.m_nYear) && endDate.m_nMonth >= 3) {
                              --endDayOfYear;
                           }

                           value.setValue(endDayOfYear - startDayOfYear);
                           break;
                        }

                        // When the end day-of-year is smaller the span wraps a year end, so the
                        // length of the start year is added, 366 if that year is a leap year.
                        int daysInYear = 365;
                        if (DateTime.isLeapYear(startDate.m_nYear)) {
                           daysInYear = 366;
                        }

                        value.setValue(endDayOfYear + daysInYear - startDayOfYear);
                        break;
                     }
                     // Unknown unit name.
                     case 6:
                        value.setError((short)6);
                  }

                  return;
               }

               value.setError((short)6);
               return;
            }

            evaluator.pop(3);
            break;
         case 7: {
            // REPLACEB: the arguments are taken from the current stack value downward, so the last
            // argument (the new text) is read first and the original text last.
            Value newText = evaluator.getCurVal();
            Value countVal = evaluator.getPreDecVal();
            Value startVal = evaluator.getPreDecVal();
            Value oldText = evaluator.getPreDecVal();
            // All four must check; otherwise the four stack slots are passed to evaluator.pop.
            if (oldText.checkText(evaluator) && startVal.checkWord(evaluator) && countVal.checkWord(evaluator) && newText.checkText(evaluator)) {
               int start = (int)startVal.m_nNumber;
               int count = (int)countVal.m_nNumber;
               // The start position is 1-based, so 0 is an error; the text is edited in place
               // inside the first argument's buffer.
               if (start == 0) {
                  oldText.setError((short)3);
                  return;
               }

               // Replaces count characters beginning at 0-based position start - 1 with the new
               // text.
               oldText.m_text.replace(start - 1, count, newText.m_text);
               return;
            }

            evaluator.pop(4);
            break;
         }
         case 8: {
            // MIDB reads its three arguments from the stack in reverse, as REPLACEB does.
            Value countVal = evaluator.getCurVal();
            Value startVal = evaluator.getPreDecVal();
            Value textVal = evaluator.getPreDecVal();
            if (textVal.checkText(evaluator) && startVal.checkWord(evaluator) && countVal.checkWord(evaluator)) {
               int start = (int)startVal.m_nNumber;
               int count = (int)countVal.m_nNumber;
               // Converts the 1-based start to 0-based; a start of 0 or below gives error 3.
               if (--start < 0) {
                  textVal.setError((short)3);
                  return;
               }

               // The substring replaces the text in place in the first argument's buffer.
               textVal.m_text.mid(start, count);
               return;
            }

            evaluator.pop(3);
            break;
         }
         case 9: {
            Value text;
            // evaluator.getText returns null when the argument cannot be used as text, and the
            // branch then leaves the stack as it is.
            if ((text = evaluator.getText()) != null) {
               // The result is the CharBuffer length, the number of characters it holds.
               text.setValue(text.m_text.getLength());
               return;
            }
            break;
         }
         case 10: {
            Value text;
            if ((text = evaluator.getText()) != null) {
               CharBuffer buffer = new CharBuffer();
               // Rebuilds the text from the characters StringIterator yields in mode 1; a returned
               // character of 0 ends the loop.
               StringIterator iterator = new StringIterator(text.getText(), (short)1);

               char nextChar;
               while((nextChar = iterator.getNextChar()) != 0) {
                  buffer.append(nextChar);
               }

               text.setValue(buffer);
               // The iterator is cleared once the converted text has been stored.
               iterator.clear();
               return;
            }
            break;
         }
         case 11: {
            Value text;
            if ((text = evaluator.getText()) != null) {
               CharBuffer buffer = new CharBuffer();
               // Same loop as the branch above, but StringIterator runs in mode 2.
               StringIterator iterator = new StringIterator(text.getText(), (short)2);

               char nextChar;
               while((nextChar = iterator.getNextChar()) != 0) {
                  buffer.append(nextChar);
               }

               text.setValue(buffer);
               iterator.clear();
            }
         }
      }

   }

   /**
    * Argument-count entry point; some branches address the first argument as values[index] and
    * others as values[base].
    */
   public void evaluate(Evaluator evaluator, Value[] values, int index, int argCount) {
      // m_nVal is the evaluator's current stack position, the last argument, so base is the slot
      // of the first of argCount arguments; with 3 arguments and m_nVal at 10, base is 8.
      int base = evaluator.m_val.m_nVal - (argCount - 1);
      switch (this.m_nInternalID) {
         case 0:
            // SUBTOTAL: the first argument is the function number, and the remaining argCount - 1
            // values follow through getNext.
            if (values[index].checkNumber(evaluator)) {
               boolean ignoreHidden = false;
               int function = (int)values[index].m_nNumber;
               // Numbers 1 to 11 are taken as they are; 101 to 111 set ignoreHidden and drop to 1
               // to 11, so 109 becomes function 9 that skips hidden rows.
               if (function < FIRST_SUBTOTAL_INCLUDE_HIDDEN_ROWS || function > LAST_SUBTOTAL_INCLUDE_HIDDEN_ROWS) {
                  if (function < FIRST_SUBTOTAL_IGNORE_HIDDEN_ROWS || function > LAST_SUBTOTAL_IGNORE_HIDDEN_ROWS) {
                     values[index].setError((short)3);
                     return;
                  }

                  ignoreHidden = true;
                  function -= 100;
               }

               // The totals are written into the first data argument and then copied back into the
               // function-number slot, which holds the result.
               Value next = values[index].getNext();
               this.evaluateSubTotalArgsFunc(evaluator, function, ignoreHidden, argCount - 1, next);
               values[index].copy(next);
               return;
            }
            break;
         case 1:
            // ROMAN: the number must check as an integer; the optional second argument chooses a
            // form from 0 to 4.
            if (values[index].checkInt(evaluator)) {
               int number = (int)values[index].m_nNumber;
               int form = 0;
               if (argCount == 2) {
                  Value formVal = values[index + 1];
                  // A logical form maps TRUE to 0 and FALSE to 4; a number outside 0 to 4 or a
                  // non-number gives error 3.
                  if (formVal.isLogical()) {
                     if (formVal.m_nNumber == 0.0D) {
                        form = 4;
                     }
                  } else {
                     if (!formVal.checkNumber(evaluator)) {
                        values[index].setError((short)3);
                        return;
                     }

                     form = (int)formVal.m_nNumber;
                     if (form < 0 || form > 4) {
                        values[index].setError((short)3);
                        return;
                     }
                  }
               }

               // Only 0 to 3999 are converted; 0 produces empty text because roman's loop never
               // runs.
               if (number >= 0 && number <= 3999) {
                  values[index].makeEmptyText(15);
                  roman(number, form, values[index].m_text);
               } else {
                  values[index].setError((short)3);
               }

               return;
            }
            break;
         case 2:
            // HYPERLINK: the link text is the result unless a friendly name is given and the
            // evaluator's m_bHyperlink flag is off.
            if (values[index].checkText(evaluator)) {
               if (argCount == 2 && !evaluator.m_bHyperlink) {
                  Value friendlyName = values[index + 1];
                  if (friendlyName.checkText(evaluator)) {
                     // Non-empty text that does not convert to a number is returned as text; empty
                     // text or text that checkNumber converts is returned as a number.
                     if (!friendlyName.m_text.equalsString("") && !friendlyName.checkNumber(evaluator)) {
                        values[index].setValue(friendlyName.m_text);
                     } else {
                        values[index].setValue(friendlyName.m_nNumber);
                     }
                  } else {
                     // A failed friendly name passes on its own error, or error 3 if it held none.
                     values[index].setError(friendlyName.isError() ? friendlyName.getError() : 3);
                  }
               }
            } else {
               values[index].setError(values[index].isError() ? values[index].getError() : 3);
            }
            break;
         case 3: {
            // SUMPRODUCT: every argument has to check as an array, otherwise the result is error
            // 3.
            for(int arg = 0; arg < argCount; ++arg) {
               if (!values[index + arg].checkRWArray()) {
                  values[index].setError((short)3);
                  return;
               }
            }

            // The first array is multiplied in place by each later array, so after the loop it
            // holds the element-wise products.
            ValueArray products = values[index].m_rwArray;
            int rowCount = products.getRowCount();
            int colCount = products.getColCount();

            for(int arg = 1; arg < argCount; ++arg) {
               ValueArray factors = values[index + arg].m_rwArray;
               // Every array must match the first in both rows and columns; a mismatch gives error
               // 3.
               if (factors.getRowCount() != rowCount || factors.getColCount() != colCount) {
                  values[index].setError((short)3);
                  return;
               }

               for(int r = 0; r < rowCount; ++r) {
                  com.f1j.util.Value[] productRow = products.getRow(r);
                  com.f1j.util.Value[] factorRow = factors.getRow(r);

                  for(int c = 0; c < colCount; ++c) {
                     if (r == 1 && !productRow[c].isNumber() || !factorRow[c].isNumber()) {
                        productRow[c].setValue(0.0D);
                     } else {
                        productRow[c].m_nNumber *= factorRow[c].m_nNumber;
                     }
                  }
               }
            }

            double sum = 0.0D;

            // Only numeric entries are summed; {1,2,3} and {4,5,6} give 4 + 10 + 18 = 32, and a
            // single argument simply sums its numbers.
            for(int r = 0; r < rowCount; ++r) {
               com.f1j.util.Value[] productRow = products.getRow(r);

               for(int c = 0; c < colCount; ++c) {
                  if (productRow[c].isNumber()) {
                     sum += productRow[c].m_nNumber;
                  }
               }
            }

            values[index].setValue(sum);
            return;
         }
         case 4:
            // REGISTER.ID always gives error 7.
            values[index].setError((short)7);
            break;
         case 5: {
            // CELL: the reference is the second argument when given; otherwise the current
            // calculating cell is used, or the relative offsets when no cell is calculating.
            Value reference = values[index + 1];
            if (values[index].checkText(evaluator)) {
               if (argCount == 2) {
                  // A second argument that is not a range is passed through as the result, which
                  // keeps any error it held.
                  if (!reference.checkRange()) {
                     values[index].copy(reference);
                     return;
                  }
               } else if (evaluator.m_calcCell != null) {
                  reference.setCell(evaluator.m_sheet, evaluator.m_calcCell.m_iRow, evaluator.m_calcCell.m_iCol);
               } else {
                  reference.setCell(evaluator.m_sheet, evaluator.m_iRelativeRowOffset, evaluator.m_iRelativeColOffset);
               }

               CharBuffer infoType = values[index].m_text;

               int typeId;
               // typeId ends at 42 (idCellError) when the type name is not found.
               for(typeId = 0; typeId < 42 && !cellTypes[typeId].equalsIgnoreCase(infoType); ++typeId) {
               }

               int row = reference.getRow1();
               int col = reference.getCol1();
               SheetImpl sheet = reference.getSheet();
               // A reference with no sheet gives error 4.
               if (sheet == null) {
                  values[index].setError((short)4);
                  return;
               }

               BookImpl book = sheet.m_book;
               com.f1j.ss.Cell cell;
               Format format;
               // The first switch loads the format, or the book default when the cell does not
               // exist, for types answered from formatting, and returns directly for types that
               // need no format; the second switch reads the loaded format.
               switch (typeId) {
                  case 0:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 10:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 19:
                  case 20:
                  case 21:
                  case 24:
                  case 25:
                  case 26:
                  case 28:
                  case 29:
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 41:
                     cell = sheet.getCell(row, col);
                     if (cell == null) {
                        format = book.getDefaultFormat();
                     } else {
                        format = cell.getFormat();
                     }
                     break;
                  case 1:
                     // The address is formatted from the 0-based row and column with
                     // Helpers.formatRCNr.
                     values[index].m_text.clear();
                     Helpers.formatRCNr(reference.getRow1(), reference.getCol1(), true, true, values[index].m_text);
                     return;
                  case 6:
                     // Row and column are stored 0-based, so one is added: column index 2 is
                     // reported as 3.
                     values[index].setValue(col + 1);
                     return;
                  case 7:
                     cell = sheet.getCell(row, col);
                     if (cell == null) {
                        format = book.getDefaultFormat();
                     } else {
                        format = cell.getFormat();
                     }

                     // Reports 1 when the value format is a colour format, else 0.
                     values[index].setValue(format.getValueFormat().isColor() ? 1 : 0);
                     return;
                  case 8:
                     // Copies the referenced cell's value into the result.
                     sheet.getValue(row, col, values[index]);
                     return;
                  case 9:
                     values[index].m_text.clear();
                     // When the reference is on another sheet than the one being evaluated, the
                     // address is prefixed with the book name in brackets, the sheet name and "!".
                     if (sheet != evaluator.m_sheet) {
                        values[index].m_text.append('[');
                        values[index].m_text.append(sheet.m_book.getRealName());
                        values[index].m_text.append(']');
                        values[index].m_text.append(sheet.getName());
                        values[index].m_text.append('!');
                     }

                     Helpers.formatRCNr(reference.getRow1(), reference.getCol1(), true, true, values[index].m_text);
                     return;
                  case 11:
                  case 12:
                  case 22:
                  case 30:
                     // File date, filename, orientation and rotation are not supported and give
                     // error 7.
                     values[index].setError((short)7);
                     return;
                  case 18:
                     // The stored row height is divided by 20; a height of 300 gives 15.
                     double height = (double)sheet.getRowHeight(row) / 20.0D;
                     values[index].setValue(height);
                     return;
                  case 23:
                     cell = sheet.getCell(row, col);
                     if (cell == null) {
                        format = book.getDefaultFormat();
                     } else {
                        format = cell.getFormat();
                     }

                     values[index].setValue(format.getValueFormat().isParens() ? 1 : 0);
                     return;
                  case 27:
                     cell = sheet.getCell(row, col);
                     if (cell == null) {
                        format = book.getDefaultFormat();
                     } else {
                        format = cell.getFormat();
                     }

                     // Reports 1 when the format is locked, else 0.
                     values[index].setValue(format.isLocked() ? 1 : 0);
                     return;
                  case 31:
                     values[index].setValue(row + 1);
                     return;
                  case 32:
                     int sheetNumber = sheet.getSheetNumber();
                     values[index].m_text.clear();
                     // The sheet is reported as the text Helpers.formatColNr builds from the sheet
                     // number.
                     Helpers.formatColNr(sheetNumber, values[index].m_text);
                     return;
                  case 33:
                     String sheetName = sheet.getName();
                     if (sheetName.length() > 0) {
                        values[index].setValueWithoutException(sheetName);
                     } else {
                        // An unnamed sheet falls back to the formatColNr text, written into
                        // infoType, which is the result's own text buffer.
                        infoType.clear();
                        Helpers.formatColNr(sheet.getSheetNumber(), infoType);
                     }

                     return;
                  case 40:
                     int colWidth = sheet.getColWidth(col);
                     // When the book keeps widths in twips the raw width is returned; otherwise
                     // integer division by 256 applies, so 2560 gives 10.
                     values[index].setValue(book.isColWidthInTwips() ? colWidth / 1 : colWidth / 256);
                     return;
                  // Unknown type name.
                  case 42:
                     values[index].setError((short)3);
                     return;
                  default:
                     return;
               }

               switch (typeId) {
                  case 0:
                     // "across" reports 1 only when the horizontal alignment value is 6.
                     values[index].setValue(format.getHorizontalAlignment() == 6 ? 1 : 0);
                     return;
                  case 2:
                     // Fill colours are read only when the format uses a PatternFill; otherwise
                     // the result is 0.
                     if (format.isUseFill() && format.getFill() instanceof PatternFill) {
                        PatternFill fill = (PatternFill)format.getFill();
                        this.setColor(fill.getBackgroundColor(), values[index]);
                     } else {
                        values[index].setValue(0);
                     }

                     return;
                  case 3:
                     values[index].setValue(format.getFont().isBold() ? 1 : 0);
                     return;
                  case 4:
                     // Border styles are converted with CellFormat.borderStyle2OldAPI and are 0
                     // when the format does not use borders; the left, right and top cases below
                     // follow the same rule.
                     values[index].setValue(format.isUseBorder() ? (int)CellFormat.borderStyle2OldAPI(format.getBorder().getBottom().getStyle()) : 0);
                     return;
                  case 5:
                     if (format.isUseBorder()) {
                        this.setColor(format.getBorder().getBottom().getColor(), values[index]);
                     } else {
                        values[index].setValue(0);
                     }

                     return;
                  case 10:
                     String dataType;
                     // A missing or empty cell is "b"; text is "l"; error 7 is "n"; any other
                     // error is "e"; anything else is "v".
                     if (cell != null && !cell.isEmpty()) {
                        if (cell.isText()) {
                           dataType = "l";
                        } else if (cell.isError()) {
                           if (cell.getError() == 7) {
                              dataType = "n";
                           } else {
                              dataType = "e";
                           }
                        } else {
                           dataType = "v";
                        }
                     } else {
                        dataType = "b";
                     }

                     values[index].setValueWithoutException(dataType);
                     return;
                  case 13:
                     values[index].setValueWithoutException(format.getFont().getName());
                     return;
                  case 14:
                     values[index].setValue(format.getFont().getHeightPoints());
                     return;
                  case 15:
                     values[index].setError((short)7);
                     return;
                  case 16:
                     String formulaType;
                     // Follows the same coding as "datatype", with an f in front when the cell
                     // holds a formula.
                     if (cell != null && !cell.isEmpty()) {
                        if (cell.isFormula()) {
                           if (cell.isText()) {
                              formulaType = "fl";
                           } else if (cell.isError()) {
                              if (cell.getError() == 7) {
                                 formulaType = "fn";
                              } else {
                                 formulaType = "fe";
                              }
                           } else {
                              formulaType = "fv";
                           }
                        } else if (cell.isText()) {
                           formulaType = "l";
                        } else if (cell.isError()) {
                           if (cell.getError() == 7) {
                              formulaType = "n";
                           } else {
                              formulaType = "e";
                           }
                        } else {
                           formulaType = "v";
                        }
                     } else {
                        formulaType = "b";
                     }

                     values[index].setValueWithoutException(formulaType);
                     return;
                  case 17:
                     values[index].setValue(format.getHorizontalAlignment());
                     return;
                  case 19:
                     values[index].setValue(format.getFont().isItalic() ? 1 : 0);
                     return;
                  case 20:
                     values[index].setValue(format.isUseBorder() ? (int)CellFormat.borderStyle2OldAPI(format.getBorder().getLeft().getStyle()) : 0);
                     return;
                  case 21:
                     if (format.isUseBorder()) {
                        this.setColor(format.getBorder().getLeft().getColor(), values[index]);
                     } else {
                        values[index].setValue(0);
                     }

                     return;
                  case 24:
                     // Pattern is the PatternFill's brush style, or 0 without a pattern fill.
                     values[index].setValue(format.isUseFill() && format.getFill() instanceof PatternFill ? (int)((PatternFill)format.getFill()).getPatternType().getBrushStyle() : 0);
                     return;
                  case 25:
                     if (format.isUseFill() && format.getFill() instanceof PatternFill) {
                        PatternFill fill = (PatternFill)format.getFill();
                        this.setColor(fill.getForegroundColor(), values[index]);
                     } else {
                        values[index].setValue(0);
                     }

                     return;
                  case 26:
                     // Only text cells get a prefix, looked up from strings123 by horizontal
                     // alignment; other cells give empty text.
                     if (cell != null && cell.isText()) {
                        values[index].setValueWithoutException(strings123[format.getHorizontalAlignment()]);
                     } else {
                        values[index].setValueWithoutException("");
                     }

                     return;
                  case 28:
                     values[index].setValue(format.isUseBorder() ? (int)CellFormat.borderStyle2OldAPI(format.getBorder().getRight().getStyle()) : 0);
                     return;
                  case 29:
                     if (format.isUseBorder()) {
                        this.setColor(format.getBorder().getRight().getColor(), values[index]);
                     } else {
                        values[index].setValue(0);
                     }

                     return;
                  case 34:
                     this.setColor(format.getFont().getColor(), values[index]);
                     return;
                  case 35:
                     values[index].setValue(format.isUseBorder() ? (int)CellFormat.borderStyle2OldAPI(format.getBorder().getTop().getStyle()) : 0);
                     return;
                  case 36:
                     if (format.isUseBorder()) {
                        this.setColor(format.getBorder().getTop().getColor(), values[index]);
                     } else {
                        values[index].setValue(0);
                     }

                     return;
                  case 37:
                     String type;
                     // Only a non-formula text cell is "l"; formula cells and all other non-empty
                     // cells are "v"; missing or empty cells are "b".
                     if (cell != null && !cell.isEmpty()) {
                        if (!cell.isFormula() && cell.isText()) {
                           type = "l";
                        } else {
                           type = "v";
                        }
                     } else {
                        type = "b";
                     }

                     values[index].setValueWithoutException(type);
                     return;
                  case 38:
                     // 1 for any underline style other than NONE.
                     values[index].setValue(format.getFont().getUnderline() == UnderlineStyle.NONE ? 0 : 1);
                     return;
                  case 39:
                     values[index].setValue(format.getVerticalAlignment());
                     return;
                  case 41:
                     values[index].setValue(format.isWrap() ? 1 : 0);
                     return;
                  default:
                     return;
               }
            }
            break;
         }
         case 6: {
            // FINDB: find text, within text and an optional 1-based start, addressed from base;
            // the start defaults to 1.
            Value findText = values[base];
            int start = 1;
            if (argCount == 3) {
               // A start that fails the integer check sends the three slots to evaluator.pop with
               // base.
               if (!values[base + 2].checkIntWithDefaultValue(evaluator, 1)) {
                  evaluator.pop(3, base);
                  return;
               }

               start = (int)values[base + 2].m_nNumber;
            }

            if (evaluator.checkTexts(2, base)) {
               CharBuffer needle = findText.m_text;
               CharBuffer haystack = values[base + 1].m_text;
               int position = -1;
               // The start becomes 0-based and must lie inside the text, so empty within-text
               // always fails; if not found the result is error 3, otherwise position + 1, and
               // finding "b" in "abc" gives 2.
               --start;
               if (start >= 0 && start < haystack.getLength()) {
                  position = haystack.find(start, needle);
               }

               if (position >= 0) {
                  values[base].setValue(position + 1);
               } else {
                  values[base].setError((short)3);
               }
            }
            break;
         }
         case 7: {
            // SEARCHB: same argument layout and start handling as FINDB, but matching goes through
            // findWildcard.
            Value findText = values[base];
            Value withinText = values[base + 1];
            Value startVal = values[base + 2];
            int start = 1;
            if (argCount == 3) {
               if (!startVal.checkIntWithDefaultValue(evaluator, 1)) {
                  evaluator.pop(3, base);
                  return;
               }

               start = (int)startVal.m_nNumber;
            }

            if (evaluator.checkTexts(2, base)) {
               int position = -1;
               --start;
               if (start >= 0 && start < withinText.m_text.getLength()) {
                  // The weight table comes from the calc engine's m_group and is passed to the
                  // wildcard search along with the 0-based start.
                  position = withinText.m_text.findWildcard(WeightTable.getWeightTable(evaluator.m_calcEngine.m_group), start, findText.m_text, 0, true, true, null);
               }

               if (position >= 0) {
                  values[base].setValue(position + 1);
               } else {
                  values[base].setError((short)3);
               }
            }
            break;
         }
         case 8:
            // LEFTB takes one character when the count is omitted; the buffer is cut in place.
            if (values[base].checkText(evaluator) && (argCount == 1 || values[base + 1].checkWordWithDefaultValue(evaluator, 1))) {
               values[base].m_text.left(argCount >= 2 ? (int)values[base + 1].m_nNumber : 1);
               return;
            }

            evaluator.pop(argCount, base);
            break;
         case 9:
            // RIGHTB mirrors LEFTB and keeps the rightmost characters.
            if (values[base].checkText(evaluator) && (argCount == 1 || values[base + 1].checkWordWithDefaultValue(evaluator, 1))) {
               values[base].m_text.right(argCount >= 2 ? (int)values[base + 1].m_nNumber : 1);
               return;
            }

            evaluator.pop(argCount, base);
            break;
         case 10:
            // GETPIVOTDATA has two layouts: a reference followed by a data-field name, or a
            // data-field name, a pivot range and then field/item pairs.
            if (argCount == 2 && values[index].isRef()) {
               Value dataField = values[index + 1];
               if (values[index].checkRange() && dataField.checkText(evaluator)) {
                  // The pivot table is looked up on the reference's own sheet.
                  SheetImpl sheet = values[index].m_sheet;
                  // The pivot range is found from the area of the first argument; a missing pivot
                  // range or non-text field gives error 4.
                  values[index].getArea(evaluator.m_range1);
                  PivotRangeImpl pivotRange = sheet.getPivotRange(evaluator.m_range1);
                  if (pivotRange != null && dataField.isText()) {
                     com.f1j.util.Value entry = pivotRange.findBodyEntry(dataField.m_text, values[index]);
                     // No matching entry is error 4, an empty entry is 0, and any other entry is
                     // copied in as it is.
                     if (entry == null) {
                        values[index].setError((short)4);
                     } else if (entry.isEmpty()) {
                        values[index].setValue(0.0D);
                     } else {
                        values[index].copy(entry);
                     }

                     return;
                  }

                  values[index].setError((short)4);
                  return;
               }

               evaluator.pop(argCount, base);
            } else {
               // Scratch arrays for field names and items are created on the evaluator the first
               // time and then reused by every later call.
               if (evaluator.m_ROBufs == null) {
                  evaluator.m_ROBufs = new CharBuffer[30];
               }

               if (evaluator.m_mems == null) {
                  evaluator.m_mems = new com.f1j.util.Value[30];
               }

               Value pivotTable = values[index + 1];
               if (values[index].checkText(evaluator) && pivotTable.checkRange()) {
                  pivotTable.getArea(evaluator.m_range1);
                  PivotRangeImpl pivotRange = pivotTable.m_sheet.getPivotRange(evaluator.m_range1);
                  // Arguments after the first two form pairs; with 6 arguments there are 2 pairs,
                  // and more than 14 pairs or an odd argument count gives error 4.
                  int pairCount = (argCount - 2) / 2;
                  Value value = values[index];
                  CharBuffer dataField = value.m_text;
                  // Field/item arguments must come in complete pairs.
                  if (pivotRange != null && pairCount <= 14 && (argCount & 1) == 0) {
                     // Pair i fills slot i of the scratch arrays; a field that is not text gives
                     // error 4.
                     for(int pair = 0; pair < pairCount; ++pair) {
                        Value field = values[index + 2 + 2 * pair];
                        Value item = values[index + 3 + 2 * pair];
                        if (!field.checkText(evaluator)) {
                           value.setError((short)4);
                           return;
                        }

                        // Items are checked as values but are passed on whatever type they have.
                        item.checkValue(evaluator);
                        evaluator.m_ROBufs[pair] = field.m_text;
                        evaluator.m_mems[pair] = item;
                     }

                     // Only the first pairCount slots of the shared arrays belong to this call;
                     // slots after them may still hold earlier calls' entries.
                     com.f1j.util.Value entry = pivotRange.findBodyEntry(pairCount, dataField, evaluator.m_ROBufs, evaluator.m_mems);
                     if (entry == null) {
                        value.setError((short)4);
                     } else if (entry.isEmpty()) {
                        value.setValue(0.0D);
                     } else {
                        value.copy(entry);
                     }

                     return;
                  }

                  value.setError((short)4);
                  return;
               }

               evaluator.pop(argCount, base);
            }
         default:
            break;
      }
   }

   /**
    * Reads a JVM system property into the value; any Throwable from the read, such as a security
    * refusal, becomes error 10.
    */
   private static void doProperty(Value value, String property) {
      try {
         value.setValueWithoutException(System.getProperty(property));
      } catch (Throwable e) {
         value.setError((short)10);
      }

   }

   /**
    * Multiplies by 180/π; π radians gives 180.
    */
   private static double degrees(double radians) {
      return radians * 57.29577951308232D;
   }

   /**
    * Multiplies by π/180; 180 degrees gives π.
    */
   private static double radians(double degrees) {
      return degrees * 0.017453292519943295D;
   }

   // Appends the roman numeral for number; form selects how many subtractive shortcuts are allowed.
   private CharBuffer roman(int number, int form, CharBuffer buffer) {
      // digit walks from the largest numeral (M) down; at each numeral the shortcuts are tried
      // first and the plain letters are appended afterwards.
      int digit = 6;

      while(number > 0) {
         short digitValue = charValue[digit];
         if (number < digitValue) {
            --digit;
         } else {
            // Levels from the chosen form down to 0 are tried; higher forms allow longer
            // subtractive jumps. With form 4, 1999 gives M, then 999 matches the level 4 interval
            // [999,999] and appends IM, giving MIM.
            for(int level = form; level >= 0; --level) {
               // The scan stops at the 0 sentinel or at the first interval start above the number;
               // a match appends one pair and subtracts the interval start, not the end.
               for(int k = 0; beginRegion[level][k] > 0 && beginRegion[level][k] <= number; ++k) {
                  if (number >= beginRegion[level][k] && number <= endRegion[level][k]) {
                     buffer.append(specialText[level][k]);
                     number -= beginRegion[level][k];
                     break;
                  }
               }

               // Once the remainder drops below the current numeral, lower levels are skipped.
               // With form 0, 1999 gives M, then CM leaves 99, XC leaves 9 and IX leaves 0:
               // MCMXCIX.
               if (number < digitValue) {
                  break;
               }
            }

            // Plain letters are repeated for whatever the shortcuts left; 3000 appends M three
            // times.
            while(number >= digitValue) {
               buffer.append("IVXLCDM".charAt(digit));
               number -= digitValue;
            }

            --digit;
         }
      }

      return buffer;
   }

   /**
    * Adds one cell to the running subtotal unless that cell holds a SUBTOTAL itself, which stops
    * nested subtotals from being counted twice.
    */
   private void subtotal(Evaluator evaluator, int function, boolean ignoreHidden, SheetImpl sheet, int row, com.f1j.ss.Cell cell) {
      // Hidden rows are skipped when the caller asked for it or when the sheet is filtering, even
      // for function numbers 1 to 11.
      boolean skipHidden = ignoreHidden || sheet.isFiltering();
      if (!cell.hasSubtotal() && (!skipHidden || !sheet.getRowInfo(row).isHidden())) {
         // A function number above the include-hidden range is reduced by 100 before accumulation.
         subTotalEnum(evaluator, function > LAST_SUBTOTAL_INCLUDE_HIDDEN_ROWS ? function - 100 : function, cell);
      }

   }

   /**
    * Walks argCount values through getNext, accumulating into the evaluator, and writes the
    * finished subtotal into the first value; an error stops the walk and is left in that value.
    */
   private void evaluateSubTotalArgsFunc(Evaluator evaluator, int function, boolean ignoreHidden, int argCount, Value value) {
      Value result = value;
      // Resets the shared totals: count 0, sum 0, sum of squares 0, product 1, minimum at
      // Double.MAX_VALUE and maximum at -Double.MAX_VALUE, so the first number replaces both
      // bounds.
      evaluator.m_nLong1 = 0L;
      evaluator.m_nDouble1 = 0.0D;
      evaluator.m_nDouble2 = 0.0D;
      evaluator.m_nDouble3 = 1.0D;
      evaluator.m_nDouble4 = Double.MAX_VALUE;
      evaluator.m_nDouble5 = -Double.MAX_VALUE;

      while(argCount-- > 0) {
         if (value.isCell()) {
            if (value.m_sheet == null) {
               result.setError((short)4);
               return;
            }

            // A single-cell reference reads the stored cell; an absent cell adds nothing, and an
            // error cell ends the subtotal with that error.
            com.f1j.ss.Cell cell = value.m_sheet.getCell(value.getRow1(), value.getCol1());
            if (cell != null) {
               if (cell.isError()) {
                  result.setError(cell.getError());
                  return;
               }

               this.subtotal(evaluator, function, ignoreHidden, value.getSheet(), cell.getRow(), cell);
            }
         } else if (value.isArea()) {
            // Area and region arguments go through the range overload, which returns false once it
            // has set an error.
            if (!this.evaluateSubTotalArgsFunc(evaluator, function, ignoreHidden, value.m_sheet, value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2(), result)) {
               return;
            }
         } else if (value.isRegion()) {
            for(int a = 0; a < value.m_region.getAreaCount(); ++a) {
               TArea area = value.m_region.getArea(a);
               if (!this.evaluateSubTotalArgsFunc(evaluator, function, ignoreHidden, value.m_region.m_sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), result)) {
                  return;
               }
            }
         } else {
            // 3-D areas are not supported and give error 3.
            if (value.isArea3d()) {
               result.setError((short)3);
               return;
            }

            // Array elements are all passed to subTotalEnum, which decides whether non-numbers
            // count; the first error element ends the subtotal.
            if (value.isEitherArray()) {
               ValueArray array = value.getEitherArray();
               int rowCount = array.getRowCount();
               int colCount = array.getColCount();

               for(int r = 0; r < rowCount; ++r) {
                  com.f1j.util.Value[] row = array.getRow(r);

                  for(int c = 0; c < colCount; ++c) {
                     com.f1j.util.Value element = row[c];
                     if (element.isError()) {
                        result.copy(element);
                        return;
                     }

                     subTotalEnum(evaluator, function, element);
                  }
               }
            } else {
               if (value.isError()) {
                  result.copy(value);
                  return;
               }

               // A direct non-numeric value is counted only for function 3 (sbCountA).
               if (value.isNumber() || function == 3) {
                  subTotalEnum(evaluator, function, value);
               }
            }
         }

         value = value.getNext();
      }

      // Finish runs only after every argument was read without error.
      subTotalFinish(evaluator, function, result);
   }

   /**
    * Subtotals one rectangular area row by row; returns false after setting error 4 for a missing
    * sheet or the first error cell found.
    */
   private boolean evaluateSubTotalArgsFunc(Evaluator evaluator, int function, boolean ignoreHidden, SheetImpl sheet, int row1, int col1, int row2, int col2, Value result) {
      if (sheet == null) {
         result.setError((short)4);
         return false;
      } else {
         int lastCol;
         // The row range is clipped to the sheet's last row, and the columns of each row to that
         // row's last cell, so large or whole-column references only visit cells that exist.
         if (row2 > sheet.getRow2()) {
            row2 = sheet.getRow2();
         }

         for(int r = row1; r <= row2; ++r) {
            Row row = sheet.getRow(r);
            if (row != null) {
               lastCol = col2;
               if (col2 > row.getCell2()) {
                  lastCol = row.getCell2();
               }

               for(int c = col1; c <= lastCol; ++c) {
                  com.f1j.ss.Cell cell = row.getCell(c);
                  // Missing and empty cells are skipped before the error check, so they never
                  // affect count or totals.
                  if (cell != null && !cell.isEmpty()) {
                     if (cell.isError()) {
                        result.setError(cell.getError());
                        return false;
                     }

                     this.subtotal(evaluator, function, ignoreHidden, sheet, r, cell);
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Adds one value to the running totals; non-numbers are skipped except for the cases checked
    * next.
    */
   private void subTotalEnum(Evaluator evaluator, int function, com.f1j.util.Value value) {
      double number;
      if (value.isNumber()) {
         number = value.m_nNumber;
      } else {
         // Non-numbers are counted for function 3, and also for product (6) and sum (9) when the
         // sheet's m_bLotusEvaluation flag is set.
         if (function != 3 && (!evaluator.m_sheet.m_bLotusEvaluation || function != 9 && function != 6)) {
            return;
         }

         // A counted logical becomes 1 or 0; any other counted non-number becomes 0, so under
         // m_bLotusEvaluation a text cell makes a product 0.
         if (value.isLogical()) {
            number = value.m_nNumber != 0.0D ? 1.0D : 0.0D;
         } else {
            number = 0.0D;
         }
      }

      // Every counted value updates all six totals at once, whichever function is being computed.
      ++evaluator.m_nLong1;
      evaluator.m_nDouble1 += number;
      evaluator.m_nDouble2 += number * number;
      evaluator.m_nDouble3 *= number;
      if (number < evaluator.m_nDouble4) {
         evaluator.m_nDouble4 = number;
      }

      if (number > evaluator.m_nDouble5) {
         evaluator.m_nDouble5 = number;
      }

   }

   /**
    * Turns the totals into the answer for function numbers 1 to 11; numbers outside that range
    * leave the result untouched.
    */
   private void subTotalFinish(Evaluator evaluator, int function, com.f1j.util.Value result) {
      switch (function) {
         case 1:
            // An average of zero values gives error 2.
            if (evaluator.m_nLong1 <= 0L) {
               result.setError((short)2);
            } else {
               result.setValue(evaluator.m_nDouble1 / (double)evaluator.m_nLong1);
            }
            break;
         // Count (2) and count-all (3) both return the count; they differ only in which values
         // subTotalEnum admitted.
         case 2:
         case 3:
            result.setValue(evaluator.m_nLong1);
            break;
         // Max, min and product give 0 when nothing was counted, so the starting bounds and the
         // product's initial 1 never reach the result.
         case 4:
            result.setValue(evaluator.m_nLong1 <= 0L ? 0.0D : evaluator.m_nDouble5);
            break;
         case 5:
            result.setValue(evaluator.m_nLong1 <= 0L ? 0.0D : evaluator.m_nDouble4);
            break;
         case 6:
            result.setValue(evaluator.m_nLong1 <= 0L ? 0.0D : evaluator.m_nDouble3);
            break;
         case 7:
            if (evaluator.m_nLong1 < 2L) {
               result.setError((short)2);
            } else {
               // Sample standard deviation is sqrt((nΣx² − (Σx)²)/(n(n−1))) and needs at least two
               // values; for 2 and 4, n = 2, Σx = 6, Σx² = 20, giving sqrt((40 − 36)/2) = sqrt(2).
               result.setValue(Math.sqrt((evaluator.m_nLong1 * evaluator.m_nDouble2 - evaluator.m_nDouble1 * evaluator.m_nDouble1) / (double)(evaluator.m_nLong1 * (evaluator.m_nLong1 - 1L))));
            }
            break;
         case 8:
            if (evaluator.m_nLong1 < 1L) {
               result.setError((short)2);
            } else {
               // Population standard deviation divides by n² instead; for 2 and 4 that is
               // sqrt(4/4) = 1.
               result.setValue(Math.sqrt((evaluator.m_nLong1 * evaluator.m_nDouble2 - evaluator.m_nDouble1 * evaluator.m_nDouble1) / (double)(evaluator.m_nLong1 * evaluator.m_nLong1)));
            }
            break;
         case 9:
            result.setValue(evaluator.m_nDouble1);
            break;
         case 10:
            if (evaluator.m_nLong1 < 2L) {
               result.setError((short)2);
            } else {
               // Sample variance, the square of the sample deviation above: 2 for the values 2 and
               // 4.
               result.setValue((evaluator.m_nLong1 * evaluator.m_nDouble2 - evaluator.m_nDouble1 * evaluator.m_nDouble1) / (double)(evaluator.m_nLong1 * (evaluator.m_nLong1 - 1L)));
            }
            break;
         case 11:
            if (evaluator.m_nLong1 < 1L) {
               result.setError((short)2);
            } else {
               result.setValue((evaluator.m_nLong1 * evaluator.m_nDouble2 - evaluator.m_nDouble1 * evaluator.m_nDouble1) / (double)(evaluator.m_nLong1 * evaluator.m_nLong1));
            }
      }

   }

   static {
      // Seven prefix strings, one for each horizontal alignment value from 0 to 6.
      strings123 = new String[]{"'", "'", "^", "\"", "\\", "'", "^"};
      charValue = new short[]{1, 5, 10, 50, 100, 500, 1000};
      // Row k holds form k's extra shortcuts: row 0 has the standard IV to CM pairs, and rows 1 to
      // 4 allow wider subtractions such as VL for 45 or IM for 999.
      beginRegion = new short[][]{new short[]{4, 9, 40, 90, 400, 900, 0}, new short[]{45, 95, 450, 950, 0}, new short[]{49, 99, 490, 990, 0}, new short[]{495, 995, 0}, new short[]{499, 999, 0}};
      endRegion = new short[][]{new short[]{4, 9, 49, 99, 499, 999}, new short[]{49, 99, 499, 999}, new short[]{49, 99, 499, 999}, new short[]{499, 999}, new short[]{499, 999}};
      specialText = new String[][]{new String[]{"IV", "IX", "XL", "XC", "CD", "CM"}, new String[]{"VL", "VC", "LD", "LM"}, new String[]{"IL", "IC", "XD", "XM"}, new String[]{"VD", "VM"}, new String[]{"ID", "IM"}};
      // Both ranges are 11 wide, so subtracting 100 maps 101 to 111 exactly onto 1 to 11.
      FIRST_SUBTOTAL_INCLUDE_HIDDEN_ROWS = 1;
      LAST_SUBTOTAL_INCLUDE_HIDDEN_ROWS = 11;
      FIRST_SUBTOTAL_IGNORE_HIDDEN_ROWS = 101;
      LAST_SUBTOTAL_IGNORE_HIDDEN_ROWS = 111;
   }
}
