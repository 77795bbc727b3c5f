/*
 * Represents one operand of formula evaluation. Besides the scalar kinds held by the base value,
 * it can be a cell, an area, a multi-area region, an area spanning several sheets, a read-only or
 * writable value array, or a function, and m_eType decides which fields apply. The check methods
 * coerce the operand in place to the kind a caller needs: they resolve references through the
 * sheet, pick one cell or element from the calculating cell's position, and store an error code
 * when coercion fails. A second group walks a reference or array as an ordered series of data
 * points, optionally skipping hidden rows and columns. Coercion rewrites m_eType, so a resolved
 * value no longer reports itself as a reference.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcValue;
import com.f1j.ss.Helpers;
import com.f1j.ss.RCInfoItem;
import com.f1j.ss.RangeImpl;
import com.f1j.ss.RangeRef;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.ValueArray;

/**
 * The numeric type codes 5 to 11 are written as literals throughout the methods and must stay in
 * step with the eCell to eFunc constants below.
 */
public class Value extends com.f1j.util.Value implements CalcValue, com.f1j.addin.Value {
   /**
    * Used only by the multi-sheet area kind, whose sheet numbers index into this book.
    */
   public BookImpl m_book;
   /**
    * Sheet that cell and area references read from; many methods report an error or return nothing
    * when it is null.
    */
   public SheetImpl m_sheet;
   /**
    * Sheet bounds are only meaningful for the multi-sheet area kind and are kept with m_nSheet1 <=
    * m_nSheet2.
    */
   public int m_nSheet1;
   /**
    * Besides holding the top row, m_nRow1 also carries the special flag bits written by
    * setSpecialIsAnyTrueFalse.
    */
   public int m_nRow1;
   public int m_nCol1;
   public int m_nSheet2;
   public int m_nRow2;
   public int m_nCol2;
   /**
    * Allocated lazily by addRanges and copy, and kept allocated across clear so it can be reused.
    */
   public Region m_region;
   /**
    * checkROArray can make m_roArray and m_rwArray the same object; checkRWArray tests for that
    * sharing before deciding whether to copy.
    */
   public ValueArray m_roArray;
   public ValueArray m_rwArray;
   public Func m_func;
   public Evaluator m_evaluator;
   public short m_nVal;
   public Value m_prev;
   public Value m_next;
   public Group m_group;
   TokenChoose m_tokenChoose;
   /**
    * Reference kinds start at eFirstRefType, after the scalar codes of the base value;
    * kNrValueTypes is one more than the highest code.
    */
   public static final byte eCell = 5;
   public static final byte eArea = 6;
   public static final byte eRegion = 7;
   public static final byte eArea3d = 8;
   public static final byte eROArray = 9;
   public static final byte eRWArray = 10;
   public static final byte eFunc = 11;
   public static final int kNrValueTypes = 12;
   public static final byte eFirstRefType = 5;
   /**
    * Bit masks stored in m_nRow1; both set gives 3.
    */
   public static final short eSpecialIsAnyTrue = 1;
   public static final short eSpecialIsAnyFalse = 2;

   @Override
   public Mutable newInstance(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   /**
    * The evaluator becomes the default for the no-argument check methods, and the group is used
    * when formatting and parsing text.
    */
   public Value(Evaluator evaluator, Group group) {
      this.m_evaluator = evaluator;
      this.m_group = group;
   }

   /**
    * Only the top-left corner is set; checkRange later copies it into m_nRow2 and m_nCol2 when a
    * cell must act as an area.
    */
   public void setCell(SheetImpl sheet, int row, int col) {
      this.m_sheet = sheet;
      this.m_nRow1 = row;
      this.m_nCol1 = col;
      this.m_eType = 5;
   }

   public final void setCol1(int rc) {
      this.m_nCol1 = rc;
   }

   public final void setCol2(int rc) {
      this.m_nCol2 = rc;
   }

   /**
    * Corners are normalised so row1 <= row2 and col1 <= col2; for example (row1 5, col1 7, row2 1,
    * col2 2) is stored as rows 1..5 and columns 2..7.
    */
   public void setRange(SheetImpl sheet, int row1, int col1, int row2, int col2) {
      this.m_sheet = sheet;
      if (row1 <= row2) {
         this.m_nRow1 = row1;
         this.m_nRow2 = row2;
      } else {
         this.m_nRow1 = row2;
         this.m_nRow2 = row1;
      }

      if (col1 <= col2) {
         this.m_nCol1 = col1;
         this.m_nCol2 = col2;
      } else {
         this.m_nCol1 = col2;
         this.m_nCol2 = col1;
      }

      this.m_eType = 6;
   }

   public void setRange(SheetImpl sheet, TArea area) {
      this.setRange(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
   }

   /**
    * Each pair of bounds is ordered independently, the same way setRange does, so sheets 4..2
    * become 2..4.
    */
   public void setRange3d(BookImpl book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) {
      this.m_book = book;
      if (sheet1 <= sheet2) {
         this.m_nSheet1 = sheet1;
         this.m_nSheet2 = sheet2;
      } else {
         this.m_nSheet1 = sheet2;
         this.m_nSheet2 = sheet1;
      }

      if (row1 <= row2) {
         this.m_nRow1 = row1;
         this.m_nRow2 = row2;
      } else {
         this.m_nRow1 = row2;
         this.m_nRow2 = row1;
      }

      if (col1 <= col2) {
         this.m_nCol1 = col1;
         this.m_nCol2 = col2;
      } else {
         this.m_nCol1 = col2;
         this.m_nCol2 = col1;
      }

      this.m_eType = 8;
   }

   public final void setRow1(int rc) {
      this.m_nRow1 = rc;
   }

   public final void setRow2(int rc) {
      this.m_nRow2 = rc;
   }

   // The special flags are kept as bits in m_nRow1.
   public void setSpecialIsAnyTrueFalse(boolean bIsAnyTrue, boolean bIsAnyFalse) {
      // Clearing first drops any real row number or earlier flags before the bits are ORed in.
      this.m_nRow1 = 0;
      if (bIsAnyTrue) {
         this.m_nRow1 |= 1;
      }

      if (bIsAnyFalse) {
         this.m_nRow1 |= 2;
      }

   }

   public boolean specialIsAnyTrue() {
      // The assertion checks that m_nRow1 holds only flag bits, i.e. it was last written by
      // setSpecialIsAnyTrueFalse rather than by a reference setter.
      assert (this.m_nRow1 & ~3) == 0;

      return (this.m_nRow1 & 1) != 0;
   }

   public boolean specialIsAnyFalse() {
      assert (this.m_nRow1 & ~3) == 0;

      return (this.m_nRow1 & 2) != 0;
   }

   public final void setValue(Func func) {
      this.m_eType = 11;
      this.m_func = func;
   }

   /**
    * Unions a region into this value, turning a cell or area into a region first; sheets are
    * compared by identity, any other kind or a sheet mismatch gives error 3, and running out of
    * memory gives error 7.
    */
   public void addRanges(Region region) {
      try {
         if (this.m_eType == 7) {
            if (this.m_region.m_sheet == region.m_sheet) {
               this.m_region.add(region);
            } else {
               this.setError((short)3);
            }

            return;
         }

         // The region object is reused when it exists, so repeated calls don't allocate.
         if (this.m_region == null) {
            this.m_region = new Region();
         }

         // Since the type is not a region here, getRegion succeeds only for a cell or an area,
         // which it converts into m_region before the union.
         if (this.getRegion(this.m_region) && this.m_region.m_sheet == region.m_sheet) {
            this.m_region.add(region);
            this.m_eType = 7;
            return;
         }

         this.setError((short)3);
      } catch (OutOfMemoryError var3) {
         this.setError((short)7);
      }

   }

   /**
    * Arrays, areas, regions and multi-sheet areas are left alone; anything else is resolved to a
    * scalar and wrapped in a 1x1 writable array.
    */
   public void checkArrayRange() {
      if (this.m_eType != 9 && this.m_eType != 10 && this.m_eType != 6 && this.m_eType != 7 && this.m_eType != 8) {
         this.checkValue((Evaluator)null);
         // makeRWArray switches m_eType to the writable array code, so the scalar type is saved
         // and restored before the copy. Otherwise copy would see this as an array and make the
         // element point back at the array itself.
         byte nType = this.m_eType;
         ValueArray arr = this.makeRWArray(1, 1);
         this.m_eType = nType;
         arr.getValue(0, 0).copy(this);
         this.m_eType = 10;
      }

   }

   /**
    * Converts this value into a writable array it owns and always returns true; failures show up
    * as an error stored inside the array instead.
    */
   public boolean checkRWArray() {
      if (this.m_eType != 10) {
         int nRows;
         int nCols;
         if (this.isArea() && this.m_sheet != null) {
            nRows = this.getRowCount();
            nCols = this.getColCount();
            // A row count of exactly 1073741824 (or a column count of 32768 below) is capped to
            // the sheet's getLastRow()+1 (getLastCol()+1), so the copy stops at the sheet's last
            // row or column.
            if (nRows == 1073741824) {
               nRows = this.m_sheet.getLastRow() + 1;
            }

            if (nCols == 32768) {
               nCols = this.m_sheet.getLastCol() + 1;
            }

            // makeRWArray both sizes the array and sets the writable array type, so no separate
            // type assignment is needed on this path.
            this.m_sheet.copyToArray(this.m_nRow1, this.m_nCol1, this.m_nRow1 + nRows - 1, this.m_nCol1 + nCols - 1, this.makeRWArray(nRows, nCols));
         } else if (this.m_eType == 9) {
            // A separate read-only array may be shared with other values, so it is copied into
            // this value's own writable array; when both fields already name the same object, as
            // checkROArray leaves them, relabelling is enough.
            if (this.m_roArray != this.m_rwArray) {
               this.makeRWArray().copy(this.m_roArray);
            } else {
               this.m_eType = 10;
            }
         } else {
            // Regions and multi-sheet areas reach this branch too; checkValue turns them into
            // error 3, so the result is a 1x1 array holding that error.
            this.checkValue((Evaluator)null);
            byte nType = this.m_eType;
            ValueArray arr = this.makeRWArray(1, 1);
            this.m_eType = nType;
            arr.getValue(0, 0).copy(this);
            this.m_eType = 10;
         }
      }

      return true;
   }

   /**
    * Builds the array through checkRWArray and then aliases m_roArray to it, which lets a later
    * checkRWArray relabel without copying.
    */
   public boolean checkROArray() {
      if (this.m_eType != 9) {
         this.checkRWArray();
         this.m_eType = 9;
         this.m_roArray = this.m_rwArray;
      }

      return true;
   }

   /**
    * Bounds are the inclusive int range; for example 3e9 becomes error 3. The number is not
    * rounded, so fractional values pass unchanged.
    */
   public boolean checkInt(Evaluator evaluator) {
      boolean bValid = this.checkNumber(evaluator);
      if (bValid && (this.m_nNumber < -2.147483648E9 || this.m_nNumber > 2.147483647E9)) {
         this.setError((short)3);
         bValid = false;
      }

      return bValid;
   }

   /**
    * An empty operand is replaced by the default, so optional arguments succeed without a range
    * check.
    */
   public boolean checkIntWithDefaultValue(Evaluator evaluator, int defaultVal) {
      if (!this.isEmpty()) {
         return this.checkInt(evaluator);
      } else {
         this.setValue(defaultVal);
         return true;
      }
   }

   /**
    * A number is relabelled as the logical code 3 without normalising m_nNumber; the one-argument
    * overload does that. The loop runs at most twice: a non-error, non-numeric result goes through
    * checkNumber, which leaves either code 1 or an error for the second pass. With bAllowBlank
    * set, only code 3 counts as valid.
    */
   public boolean checkLogical(Evaluator evaluator, boolean bAllowBlank) {
      if (this.isLogical()) {
         return true;
      }

      if (this.isNumber()) {
         this.m_eType = 3;
         return true;
      }

      this.checkValue(evaluator);
      boolean bValid = false;

      while(true) {
         switch(this.m_eType) {
         case 1:
            if (!bAllowBlank) {
               this.m_eType = 3;
               bValid = true;
            }
            break;
         case 3:
            bValid = true;
            break;
         default:
            if (!this.isError() && !bAllowBlank) {
               this.checkNumber(evaluator);
               continue;
            }
            break;
         }

         return bValid;
      }
   }

   public boolean checkLogical(Evaluator evaluator) {
      if (this.isLogical()) {
         return true;
      } else {
         boolean bValid = this.checkLogical(evaluator, false);
         if (bValid) {
            // Normalises to 0 or 1; for example 2.5 becomes 1.0 and -0.0 becomes 0.0.
            this.m_nNumber = this.m_nNumber != 0.0D ? 1.0D : 0.0D;
            this.m_eType = 3;
         }

         return bValid;
      }
   }

   public boolean checkLogical() {
      return this.checkLogical(this.m_evaluator);
   }

   public boolean checkLogicalWithDefaultValue(Evaluator evaluator, boolean defaultVal, boolean bAllowBlank) {
      if (!this.isEmpty()) {
         return this.checkLogical(evaluator, bAllowBlank);
      } else {
         this.setValue(defaultVal);
         return true;
      }
   }

   /**
    * Resolves references first (a cell, then an area by intersection, then an array element) and
    * coerces the result. Logical and empty values are relabelled as numbers without touching
    * m_nNumber, text is parsed, and anything else becomes error 3 unless an error is already
    * present.
    */
   public boolean checkNumber(Evaluator evaluator) {
      boolean bValid = false;
      if (this.isNumber()) {
         bValid = true;
      } else {
         if (this.isCell()) {
            // A cell reference with no sheet becomes error 4.
            if (this.m_sheet == null) {
               this.setError((short)4);
               return false;
            }

            // quickGetNumber fills this value directly when it can; otherwise the whole cell is
            // copied in and classified by the steps below.
            if (this.m_sheet.quickGetNumber(this.m_nRow1, this.m_nCol1, this)) {
               return true;
            }

            this.copy(this.m_sheet.getCell(this.m_nRow1, this.m_nCol1));
         } else if (this.isArea()) {
            this.cvtRangeToValue(evaluator);
         } else if (this.isRWArray()) {
            this.cvtArrayToValue(evaluator, this.m_rwArray);
         } else if (this.isROArray()) {
            this.cvtArrayToValue(evaluator, this.m_roArray);
         }

         if (this.isNumber()) {
            return true;
         }

         if (!this.isLogical() && !this.isEmpty()) {
            if (this.isText()) {
               // Text requires a non-null evaluator with a sheet. In Lotus mode any text counts as
               // zero, while otherwise it must parse through stringToNumber under the group.
               if (evaluator.m_sheet.m_bLotusEvaluation) {
                  this.m_eType = 1;
                  this.m_nNumber = 0.0D;
                  bValid = true;
               } else if (stringToNumber(this.m_group, this.m_text, null)) {
                  this.m_eType = 1;
                  bValid = true;
               }
            }

            if (!bValid) {
               // An error produced while resolving the reference is kept rather than replaced by
               // 3.
               if (!this.isError()) {
                  this.setError((short)3);
               }

               bValid = false;
            }
         } else {
            this.m_eType = 1;
            bValid = true;
         }
      }

      return bValid;
   }

   public final boolean checkNumber() {
      return this.checkNumber(this.m_evaluator);
   }

   /**
    * A cell is promoted to a 1x1 area by copying its corner and falls through to the shared sheet
    * check; non-reference kinds become error 7 unless they already hold an error.
    */
   public boolean checkRange() {
      switch(this.m_eType) {
      case 5:
         this.m_nRow2 = this.m_nRow1;
         this.m_nCol2 = this.m_nCol1;
         this.m_eType = 6;
      case 6:
         if (this.m_sheet == null) {
            this.setError((short)4);
            return false;
         }

         return true;
      default:
         if (!this.isError()) {
            this.setError((short)7);
         }

         return false;
      }
   }

   public boolean checkShort(Evaluator evaluator) {
      boolean bValid = this.checkNumber(evaluator);
      // Accepts -32768 to 32767 inclusive; 40000 becomes error 3.
      if (bValid && (this.m_nNumber < -32768.0D || this.m_nNumber > 32767.0D)) {
         this.setError((short)3);
         bValid = false;
      }

      return bValid;
   }

   public boolean checkShortWithDefaultValue(Evaluator evaluator, short defaultVal) {
      if (!this.isEmpty()) {
         return this.checkShort(evaluator);
      } else {
         this.setValue(defaultVal);
         return true;
      }
   }

   /**
    * After resolving references, non-text values are formatted into the reused m_text buffer and
    * relabelled as code 2. Lotus mode instead rejects them with error 3, and existing errors are
    * returned as failures unchanged.
    */
   public boolean checkText(Evaluator evaluator) {
      if (this.isText()) {
         return true;
      } else {
         this.checkValue(evaluator);
         if (this.isText()) {
            return true;
         } else {
            if (evaluator.m_sheet.m_bLotusEvaluation) {
               this.setError((short)3);
            } else if (!this.isError()) {
               try {
                  if (this.m_text == null) {
                     this.m_text = new CharBuffer();
                  }

                  this.getText(this.m_text, this.m_group);
                  this.m_eType = 2;
                  return true;
               } catch (OutOfMemoryError var3) {
                  this.setError((short)7);
               }
            }

            return false;
         }
      }
   }

   public final boolean checkText() {
      return this.checkText(this.m_evaluator);
   }

   public boolean checkTextWithDefaultValue(Evaluator evaluator, String defaultVal) {
      if (!this.isEmpty()) {
         return this.checkText(evaluator);
      } else {
         this.setText(defaultVal);
         return true;
      }
   }

   /**
    * ppSheet is an out parameter: its first slot receives m_sheet whenever the value is a cell or
    * area, even when that sheet is null, and only a non-null sheet counts as valid.
    */
   public boolean checkValue(SheetImpl[] ppSheet, TArea area) {
      boolean bValid = false;
      if (this.getArea(area) && (ppSheet[0] = this.m_sheet) != null) {
         bValid = true;
      } else {
         this.setError((short)3);
      }

      return bValid;
   }

   /**
    * Resolves a reference or array to a single scalar in place. Regions and multi-sheet areas
    * can't be reduced and become error 3.
    */
   public void checkValue(Evaluator evaluator) {
      switch(this.m_eType) {
      case 1:
         // Written as a range test so NaN as well as both infinities fail it and become error 6.
         if (!(this.m_nNumber > Double.NEGATIVE_INFINITY && this.m_nNumber < Double.POSITIVE_INFINITY)) {
            this.setError((short)6);
         }
         break;
      case 2:
      case 3:
      case 4:
      default:
         break;
      case 5:
         if (this.m_sheet == null) {
            this.setError((short)4);
         } else {
            this.m_sheet.getValue(this.m_nRow1, this.m_nCol1, this);
         }
         break;
      case 6:
         this.cvtRangeToValue(evaluator);
         break;
      case 7:
      case 8:
         this.setError((short)3);
         break;
      case 9:
         this.cvtArrayToValue(evaluator, this.m_roArray);
         break;
      case 10:
         this.cvtArrayToValue(evaluator, this.m_rwArray);
      }

   }

   /**
    * Accepts 0 to 65535; values for which isNeg reports true, or 70000, become error 3.
    */
   public boolean checkWord(Evaluator evaluator) {
      boolean bValid = this.checkNumber(evaluator);
      if (bValid && (this.isNeg() || this.m_nNumber > 65535.0D)) {
         this.setError((short)3);
         bValid = false;
      }

      return bValid;
   }

   public boolean checkWordWithDefaultValue(Evaluator evaluator, int defaultVal) {
      if (!this.isEmpty()) {
         return this.checkWord(evaluator);
      } else {
         this.setValue(defaultVal);
         return true;
      }
   }

   /**
    * The region is cleared but kept so addRanges can reuse it, whereas the array references are
    * dropped.
    */
   public void clear() {
      super.clear();
      this.m_book = null;
      this.m_sheet = null;
      if (this.m_region != null) {
         this.m_region.clear();
      }

      this.m_roArray = null;
      this.m_rwArray = null;
   }

   /**
    * Values of the same kind compare by content: numbers numerically, text through the engine's
    * group, logicals and errors by their integer codes. Mixed kinds are handled as described below
    * and otherwise fall back to ordering by type code.
    */
   public int compare(com.f1j.util.Value rhs, Evaluator evaluator) {
      if (this.m_eType == rhs.m_eType) {
         if (this.isNumber()) {
            return com.f1j.math.Math.compare(this.m_nNumber, rhs.m_nNumber);
         } else if (this.isText()) {
            return this.m_text.compareCharBuffer(evaluator.m_calcEngine.m_group, rhs.m_text);
         } else if (this.isLogical()) {
            return (int)this.m_nNumber - (int)rhs.m_nNumber;
         } else if (this.isError()) {
            int lhs1 = (int)this.m_nNumber;
            int rhs1 = (int)rhs.m_nNumber;
            return lhs1 < rhs1 ? -1 : (lhs1 > rhs1 ? 1 : 0);
         } else {
            assert this.isEmpty();

            return 0;
         }
      } else {
         double lhs;
         // In Lotus mode, text and empty act as zero against numbers and logicals; for example
         // text against 5 gives compare(0, 5), a negative result.
         if (evaluator.m_sheet.m_bLotusEvaluation) {
            if (!this.isNumber() && !this.isLogical()) {
               if (!this.isText() && !this.isEmpty()) {
                  return this.m_eType < rhs.m_eType ? -1 : (this.m_eType > rhs.m_eType ? 1 : 0);
               }

               lhs = 0.0D;
            } else {
               lhs = this.m_nNumber;
            }

            if (!rhs.isNumber() && !rhs.isLogical()) {
               if (rhs.isText() || rhs.isEmpty()) {
                  return com.f1j.math.Math.compare(lhs, 0.0D);
               }
            } else {
               return com.f1j.math.Math.compare(lhs, rhs.m_nNumber);
            }
         } else if (rhs.isEmpty()) {
            if (this.isNumber()) {
               return com.f1j.math.Math.compare(this.m_nNumber, 0.0D);
            }

            if (this.isText() && this.m_text.length() == 0) {
               return 0;
            }
         } else if (this.isEmpty()) {
            if (rhs.isNumber()) {
               return com.f1j.math.Math.compare(0.0D, rhs.m_nNumber);
            }

            if (rhs.isText() && rhs.m_text.length() == 0) {
               return 0;
            }
         }
      }

      return this.m_eType < rhs.m_eType ? -1 : (this.m_eType > rhs.m_eType ? 1 : 0);
   }

   /**
    * Never expected to be reached, as the assertion shows; with assertions disabled it defers to
    * the base comparison.
    */
   public int compare(Const rhs) {
      assert false;

      return super.compare(rhs);
   }

   /**
    * copyInfo is ignored, and the cast throws ClassCastException when rhs is not a calc Value.
    */
   public void copy(Const rhs, CopyInfo copyInfo) {
      this.copy((Value)rhs);
   }

   /**
    * Reference fields are copied whatever the kind. A region is deep-copied into this value's own
    * region, reusing it when present. An array of either kind is shared by reference and always
    * becomes read-only here, so writing to it later goes through checkRWArray, which copies.
    */
   public void copy(Value rhs) {
      this.m_book = rhs.m_book;
      this.m_sheet = rhs.m_sheet;
      this.m_nSheet1 = rhs.m_nSheet1;
      this.m_nRow1 = rhs.m_nRow1;
      this.m_nCol1 = rhs.m_nCol1;
      this.m_nSheet2 = rhs.m_nSheet2;
      this.m_nRow2 = rhs.m_nRow2;
      this.m_nCol2 = rhs.m_nCol2;
      if (rhs.isRegion()) {
         if (this.m_region != null) {
            this.m_region.copy(rhs.m_region);
         } else {
            this.m_region = new Region(rhs.m_region);
         }
      } else if (rhs.isEitherArray()) {
         this.m_eType = 9;
         this.m_roArray = rhs.getEitherArray();
         // Returning skips the base copy, which would otherwise overwrite the array type just set.
         return;
      }

      super.copy(rhs);
   }

   public void copy(CalcValue rhs) {
      this.copy((Value)rhs);
   }

   public void copy(com.f1j.addin.Value rhs) {
      this.copy((Value)rhs);
   }

   /**
    * Picks the element matching the calculating cell's offset inside its array formula, or the
    * evaluator's iterator indexes when those are active. For example, a formula anchored at row 10
    * evaluated in row 12 reads row 2. A one-row or one-column array is broadcast by forcing that
    * index to 0, and an index past the end gives error 7.
    */
   public void cvtArrayToValue(Evaluator evaluator, ValueArray array) {
      int col = 0;
      int row = 0;
      if (evaluator != null) {
         Cell calcCell = evaluator.m_calcCell;
         if (calcCell != null) {
            Formula formula = calcCell.m_formula;
            if (!evaluator.m_bUseArrayIteratorIndexes) {
               if (formula.isArrayFormula()) {
                  row = calcCell.m_iRow - formula.getArrayRow1();
                  col = calcCell.m_iCol - formula.getArrayCol1();
               } else {
                  // For an ordinary formula the indexes stay 0, so the first element is used; the
                  // assertions only check the evaluator's offsets.
                  assert evaluator.m_iRelativeRowOffset == calcCell.m_iRow;

                  assert evaluator.m_iRelativeColOffset == calcCell.m_iCol;
               }
            } else {
               row = evaluator.m_iArrayIteratorRowIndex;
               col = evaluator.m_iArrayIteratorColIndex;
            }
         }
      }

      int nrows = array.getRowCount();
      if (nrows == 1) {
         row = 0;
      }

      int ncols = array.getColCount();
      if (ncols == 1) {
         col = 0;
      }

      assert row >= 0 && col >= 0;

      if (row < nrows && col < ncols) {
         this.copy(array.getValue(row, col));
      } else {
         this.setError((short)7);
      }

   }

   /**
    * Implements implicit intersection: the start position comes from the evaluator's relative
    * offsets (only when no defined-name info is active) or from its iterator indexes. A single
    * column then takes the row it shares with that position, and a single row the column. For
    * example, column B rows 0..9 evaluated at row offset 4 reads (4, column B).
    */
   public void cvtRangeToValue(Evaluator evaluator) {
      int row = 0;
      int col = 0;
      Cell calcCell = null;
      if (evaluator != null) {
         calcCell = evaluator.m_calcCell;
         if (!evaluator.m_bUseArrayIteratorIndexes) {
            if (evaluator.m_firstDefinedNameInfo == null) {
               row = evaluator.getRelativeRowOffset();
               col = evaluator.getRelativeColOffset();
            }
         } else {
            row = this.m_nRow1 + evaluator.m_iArrayIteratorRowIndex;
            col = this.m_nCol1 + evaluator.m_iArrayIteratorColIndex;
         }
      }

      // A non-null calcCell implies a non-null evaluator. Inside an array formula the position is
      // relative to the array's anchor, and a one-row or one-column range keeps its fixed index.
      if (calcCell != null && calcCell.m_formula.isArrayFormula()) {
         if (!evaluator.m_bUseArrayIteratorIndexes) {
            row = this.m_nRow1 == this.m_nRow2 ? this.m_nRow1 : this.m_nRow1 + (calcCell.m_iRow - calcCell.m_formula.getArrayRow1());
            col = this.m_nCol1 == this.m_nCol2 ? this.m_nCol1 : this.m_nCol1 + (calcCell.m_iCol - calcCell.m_formula.getArrayCol1());
         } else {
            row = this.m_nRow1 == this.m_nRow2 ? this.m_nRow1 : this.m_nRow1 + evaluator.m_iArrayIteratorRowIndex;
            col = this.m_nCol1 == this.m_nCol2 ? this.m_nCol1 : this.m_nCol1 + evaluator.m_iArrayIteratorColIndex;
         }
      } else if (this.m_nCol1 == this.m_nCol2 && row >= this.m_nRow1 && row <= this.m_nRow2) {
         col = this.m_nCol1;
      } else if (this.m_nRow1 == this.m_nRow2 && col >= this.m_nCol1 && col <= this.m_nCol2) {
         row = this.m_nRow1;
      } else if (this.m_nRow1 == this.m_nRow2 && this.m_nCol1 == this.m_nCol2) {
         row = this.m_nRow1;
         col = this.m_nCol1;
      }

      // Positions outside the range, such as a 2-D area that doesn't contain the calculating
      // position, give error 7 in array formulas and 3 otherwise. With no evaluator, only
      // single-cell areas or ranges touching row or column 0 resolve.
      if (this.m_sheet != null && row >= this.m_nRow1 && row <= this.m_nRow2 && col >= this.m_nCol1 && col <= this.m_nCol2) {
         this.m_sheet.getValue(row, col, this);
      } else {
         this.setError(calcCell != null && calcCell.m_formula.isArrayFormula() ? (short)7 : (short)3);
      }

   }

   public final ValueArray getRWArray() {
      return this.m_rwArray;
   }

   public final ValueArray getROArray() {
      return this.m_roArray;
   }

   public final int getCol1() {
      return this.m_nCol1;
   }

   public final int getCol2() {
      return this.m_nCol2;
   }

   /**
    * Bounds are inclusive, so columns 2..7 give 6.
    */
   public final int getColCount() {
      return this.m_nCol2 - this.m_nCol1 + 1;
   }

   /**
    * Returns null outside the bounds; inside them it needs a non-null m_sheet.
    */
   com.f1j.util.Value getCellInRange(int row, int col) {
      return this.isInRange(row, col) ? this.m_sheet.getCell(row, col) : null;
   }

   com.f1j.util.Value getCellInTRange(TArea area, int row, int col) {
      return area.contains(row, col) ? this.m_sheet.getCell(row, col) : null;
   }

   /**
    * Writes to the top-left cell of a cell or area reference; other kinds and a missing sheet are
    * silently ignored.
    */
   public void putDataPoint(double val) throws F1Exception {
      if (this.isRef() && this.m_sheet != null) {
         this.m_sheet.setNumber(this.getRow1(), this.getCol1(), val);
      }

   }

   public void putDataPoint(CharBuffer str) throws F1Exception {
      if (this.isRef() && this.m_sheet != null) {
         this.m_sheet.setText(this.getRow1(), this.getCol1(), str);
      }

   }

   /**
    * Returns the index-th point of this value taken as a series, or null when there is none.
    * Scalars and cells have only index 0, and a cell in a hidden row or column is skipped when
    * bVisible is set.
    */
   public com.f1j.util.Value getDataPoint(int index, boolean bVisible, boolean bByRow) {
      com.f1j.util.Value value = null;
      switch(this.m_eType) {
      case 1:
      case 2:
         if (index == 0) {
            value = this;
         }
         break;
      case 3:
      default:
         break;
      case 4:
         if (index == 0) {
            value = new com.f1j.util.Value();
            value.setValue(1);
         }
         break;
      case 5:
         if (this.m_sheet != null && index == 0 && (!bVisible || bVisible && !this.m_sheet.getRowInfo(this.m_nRow1).isHidden() && !this.m_sheet.getColInfo(this.m_nCol1).isHidden())) {
            value = this.m_sheet.getCell(this.m_nRow1, this.m_nCol1);
         }
         break;
      // An area is walked down its rows when bByRow is set or it is at least as tall as wide,
      // otherwise across its columns. If getNumHiddenRC reports hidden columns (or rows) in the
      // other direction, no point is returned; otherwise hidden rows (or columns) before the point
      // are stepped over.
      case 6:
         if (this.m_sheet != null) {
            int nIndex;
            if (bByRow || this.getRowCount() >= this.getColCount()) {
               nIndex = 0;
               if (bVisible) {
                  nIndex += this.getNumHiddenRC(false, index);
               }

               if (nIndex <= 0) {
                  nIndex = 0;
                  if (bVisible) {
                     nIndex += this.getNumHiddenRC(true, index);
                  }

                  // When walking rows, the first column is read for bByRow and the last column
                  // otherwise; the column walk below reads the last row.
                  value = this.getCellInRange(this.m_nRow1 + nIndex + index, bByRow ? this.m_nCol1 : this.m_nCol2);
               }
            } else {
               nIndex = 0;
               if (bVisible) {
                  nIndex += this.getNumHiddenRC(true, index);
               }

               if (nIndex <= 0) {
                  nIndex = 0;
                  if (bVisible) {
                     nIndex += this.getNumHiddenRC(false, index);
                  }

                  value = this.getCellInRange(this.m_nRow2, this.m_nCol1 + nIndex + index);
               }
            }
         }
         break;
      // Areas contribute points in order, each as many as the larger of its visible row and column
      // counts. For example, with areas of 3 and 4 points, index 5 lands in the second area, since
      // tot becomes 7, at nPos = 4 - (7 - 5) = 2.
      case 7:
         if (this.m_sheet != null) {
            int areaCnt = this.m_region.getAreaCount();
            int tot = 0;
            int i = 0;

            while(i < areaCnt) {
               TArea area = this.m_region.getArea(i);
               int nRows = area.getNrRows();
               int nCols = area.getNrCols();
               int rc = Math.max(this.getRCCount(true, bVisible, area.getRow1(), area.getRow2()), this.getRCCount(false, bVisible, area.getCol1(), area.getCol2()));
               tot += rc;
               if (index < tot) {
                  int nPos = rc - (tot - index);
                  int nRow1 = area.getRow1();
                  int nCol1 = area.getCol1();
                  if (bByRow || nRows >= nCols) {
                     nRow1 += nPos + (bVisible ? this.getNumHiddenRC(true, nPos, nRow1, area.getRow2()) : 0);
                  } else {
                     nCol1 += nPos + (bVisible ? this.getNumHiddenRC(false, nPos, nCol1, area.getCol2()) : 0);
                  }

                  value = this.getCellInTRange(area, nRow1, nCol1);
                  break;
               }

               ++i;
            }
         }
         break;
      case 8:
      case 11:
         break;
      // Arrays follow the same orientation rule as areas, and an index outside the array gives
      // null.
      case 9:
      case 10:
         int nRowPos = 0;
         int nColPos = 0;
         ValueArray array = this.getEitherArray();
         int rows = array.getRowCount();
         int cols = array.getColCount();
         if (!bByRow && rows < cols) {
            nColPos += index;
         } else {
            nRowPos += index;
         }

         if (nRowPos >= 0 && nRowPos < rows && nColPos >= 0 && nColPos < cols) {
            value = array.getValue(nRowPos, nColPos);
         }
      }

      return value;
   }

   /**
    * Matches getDataPoint's counting, so an index below this count addresses a point. A cell
    * counts as 1 even when hidden, an area by bByRow counts only its visible rows, and a region
    * sums its areas.
    */
   public int getDataPointCount(boolean bVisible, boolean bByRow) {
      int iReturnValue = 0;
      switch(this.m_eType) {
      case 1:
      case 2:
      case 4:
      case 5:
         iReturnValue = 1;
         break;
      case 3:
      default:
         break;
      case 6:
         if (this.m_sheet != null) {
            iReturnValue = bByRow ? this.getRCCount(true, bVisible) : Math.max(this.getRCCount(true, bVisible), this.getRCCount(false, bVisible));
         }
         break;
      case 7:
         if (this.m_sheet != null) {
            int areaCnt = this.m_region.getAreaCount();

            for(int i = 0; i < areaCnt; ++i) {
               TArea area = this.m_region.getArea(i);
               iReturnValue += bByRow ? this.getRCCount(true, bVisible, area.getRow1(), area.getRow2()) : Math.max(this.getRCCount(true, bVisible, area.getRow1(), area.getRow2()), this.getRCCount(false, bVisible, area.getCol1(), area.getCol2()));
            }
         }
         break;
      case 9:
      case 10:
         ValueArray array = this.getEitherArray();
         iReturnValue = bByRow ? array.getRowCount() : Math.max(array.getRowCount(), array.getColCount());
      }

      return iReturnValue;
   }

   /**
    * Fills pointList with one inner list per level (per row for bByRow, per column otherwise),
    * each sized iNumPoints. Only areas and regions are handled, and any other kind trips the
    * assertion.
    */
   public void getMultiLevelDataPoints(Array pointList, int iNumPoints, boolean bByRow, boolean bVisible) {
      switch(this.m_eType) {
      case 6:
         if (this.m_sheet != null) {
            int rows = this.getRowCount();
            int cols = this.getColCount();
            int scratch;
            Array rowValueList;
            int iPosInList;
            if (bByRow) {
               setArrayOfArrays(pointList, com.f1j.util.Value.class, rows);

               // Level 0 is the bottom row (or rightmost column below), and higher levels move up
               // or left; hidden offsets are added to both coordinates when bVisible is set.
               for(scratch = 0; scratch < rows; ++scratch) {
                  rowValueList = (Array)pointList.getObject(scratch);
                  rowValueList.setSize(iNumPoints, true);

                  for(iPosInList = 0; iPosInList < iNumPoints; ++iPosInList) {
                     rowValueList.setObject(iPosInList, this.getCellInRange(this.m_nRow2 - scratch + (bVisible ? this.getNumHiddenRC(true, this.m_nRow2 - this.m_nRow1 + scratch) : 0), this.m_nCol1 + iPosInList + (bVisible ? this.getNumHiddenRC(false, iPosInList) : 0)));
                  }
               }
            } else {
               setArrayOfArrays(pointList, com.f1j.util.Value.class, cols);

               for(scratch = 0; scratch < cols; ++scratch) {
                  rowValueList = (Array)pointList.getObject(scratch);
                  rowValueList.setSize(iNumPoints, true);

                  for(iPosInList = 0; iPosInList < iNumPoints; ++iPosInList) {
                     rowValueList.setObject(iPosInList, this.getCellInRange(this.m_nRow1 + iPosInList + (bVisible ? this.getNumHiddenRC(true, iPosInList) : 0), this.m_nCol2 - scratch + (bVisible ? this.getNumHiddenRC(false, this.m_nCol2 - this.m_nCol1 + scratch) : 0)));
                  }
               }
            }
         }
         break;
      // For a region, the number of levels is the largest row (or column) count among its areas,
      // and every slot is first set to null, so levels a shorter area doesn't reach stay empty.
      case 7:
         if (this.m_sheet != null) {
            int iRowsInMap = 0;
            int iColsInMap = 0;
            int areaCnt = this.m_region.getAreaCount();

            for(int i = 0; i < areaCnt; ++i) {
               TArea tArea = this.m_region.getArea(i);
               iRowsInMap = Math.max(iRowsInMap, tArea.getNrRows());
               iColsInMap = Math.max(iColsInMap, tArea.getNrCols());
            }

            int iArraySize = bByRow ? iRowsInMap : iColsInMap;
            setArrayOfArrays(pointList, com.f1j.util.Value.class, iArraySize);

            for(int x = 0; x < iArraySize; ++x) {
               Array rowValueList = (Array)pointList.getObject(x);
               rowValueList.setSize(iNumPoints, true);

               for(int y = 0; y < iNumPoints; ++y) {
                  rowValueList.setObject(y, null);
               }
            }

            int iArea = 0;

            TArea activeArea;
            // Each area's points are appended at iPosInList, which advances by that area's visible
            // column count (or row count) after the area is processed, and points past iNumPoints
            // are dropped.
            for(int iPosInList = 0; iArea < areaCnt && iPosInList < iNumPoints; iPosInList += bByRow ? this.getRCCount(false, bVisible, activeArea.getCol1(), activeArea.getCol2()) : this.getRCCount(true, bVisible, activeArea.getRow1(), activeArea.getRow2()), ++iArea) {
               activeArea = this.m_region.getArea(iArea);
               int nRows = activeArea.getNrRows();
               int nCols = activeArea.getNrCols();

               for(int y = 0; y < iArraySize; ++y) {
                  Array rowValueList = (Array)pointList.getObject(y);
                  if (bByRow) {
                     for(int xx = 0; xx < nCols; ++xx) {
                        int iPos = iPosInList + xx;
                        if (iPos < iNumPoints) {
                           rowValueList.setObject(iPos, this.getCellInTRange(activeArea, activeArea.getRow2() - y + (bVisible ? this.getNumHiddenRC(true, activeArea.getRow2() - activeArea.getRow1() + y, activeArea.getRow1(), activeArea.getRow2()) : 0), activeArea.getCol1() + xx + (bVisible ? this.getNumHiddenRC(false, xx, activeArea.getCol1(), activeArea.getCol2()) : 0)));
                        }
                     }
                  } else {
                     for(int yy = 0; yy < nRows; ++yy) {
                        int iPos = iPosInList + yy;
                        if (iPos < iNumPoints) {
                           rowValueList.setObject(iPos, this.getCellInTRange(activeArea, activeArea.getRow1() + yy + (bVisible ? this.getNumHiddenRC(true, yy, activeArea.getRow1(), activeArea.getRow2()) : 0), activeArea.getCol2() - y + (bVisible ? this.getNumHiddenRC(false, activeArea.getCol2() - activeArea.getCol1() + y, activeArea.getCol1(), activeArea.getCol2()) : 0)));
                        }
                     }
                  }
               }
            }
         }
         break;
      default:
         assert false;
      }

   }

   public final Value getNext() {
      return this.m_next;
   }

   /**
    * Only cells and areas fill area, and for other kinds the argument is left untouched.
    */
   public boolean getArea(TArea area) {
      boolean bRange = true;
      if (this.isCell()) {
         area.set(this.m_nRow1, this.m_nCol1, this.m_nRow1, this.m_nCol1);
      } else if (this.isArea()) {
         area.set(this.m_nRow1, this.m_nCol1, this.m_nRow2, this.m_nCol2);
      } else {
         bRange = false;
      }

      return bRange;
   }

   /**
    * Returns null for other kinds or when the needed sheet or book is missing; a multi-sheet area
    * is resolved to its first and last sheets through the book.
    */
   public RangeRef getRangeRef() {
      RangeRef ref = null;
      if (this.isCell()) {
         if (this.m_sheet != null) {
            ref = new RangeRef(this.m_nRow1, this.m_nCol1, this.m_nRow1, this.m_nCol1, this.m_sheet);
         }
      } else if (this.isArea()) {
         if (this.m_sheet != null) {
            ref = new RangeRef(this.m_nRow1, this.m_nCol1, this.m_nRow2, this.m_nCol2, this.m_sheet);
         }
      } else if (this.isArea3d() && this.m_book != null) {
         ref = new RangeRef(this.m_nRow1, this.m_nCol1, this.m_nRow2, this.m_nCol2, this.m_book.getSheetImpl(this.m_nSheet1), this.m_book.getSheetImpl(this.m_nSheet2));
      }

      return ref;
   }

   /**
    * Rebuilds pRange from this reference and returns false, leaving pRange unchanged, for
    * non-reference kinds.
    */
   public boolean getRange(RangeImpl pRange) {
      boolean bRange = true;
      if (this.isCell()) {
         pRange.clear();
         if (this.m_sheet != null) {
            pRange.add(this.m_sheet);
         }

         pRange.clearAreas();
         pRange.add(this.m_nRow1, this.m_nCol1);
      } else if (this.isArea()) {
         pRange.clear();
         if (this.m_sheet != null) {
            pRange.add(this.m_sheet);
         }

         pRange.add(this.m_nRow1, this.m_nCol1, this.m_nRow2, this.m_nCol2);
      } else if (this.isArea3d() && this.m_book != null) {
         pRange.clear();

         // Sheets are added from the last to the first.
         for(int i = this.m_nSheet2; i >= this.m_nSheet1; --i) {
            pRange.add(this.m_book.getSheetImpl(i));
         }

         pRange.add(this.m_nRow1, this.m_nCol1, this.m_nRow2, this.m_nCol2);
      } else if (this.isRegion()) {
         pRange.clear();
         // The region's own sheet is preferred, and m_sheet is used only when the region has none.
         if (this.m_region.m_sheet != null) {
            pRange.add(this.m_region.m_sheet);
         } else if (this.m_sheet != null) {
            pRange.add(this.m_sheet);
         }

         for(int i = 0; i < this.m_region.getAreaCount(); ++i) {
            pRange.add(this.m_region.getArea(i));
         }
      } else {
         bRange = false;
      }

      return bRange;
   }

   public Region getRegion() {
      return this.m_region;
   }

   /**
    * A cell or area is converted into a one-area region, and a region is copied; other kinds
    * return false.
    */
   public boolean getRegion(Region region) {
      boolean bRegion = true;
      if (this.isCell()) {
         region.set(this.m_sheet, this.m_nRow1, this.m_nCol1, this.m_nRow1, this.m_nCol1);
      } else if (this.isArea()) {
         region.set(this.m_sheet, this.m_nRow1, this.m_nCol1, this.m_nRow2, this.m_nCol2);
      } else if (this.isRegion()) {
         region.copy(this.m_region);
      } else {
         bRegion = false;
      }

      return bRegion;
   }

   public final int getRow1() {
      return this.m_nRow1;
   }

   public final int getRow2() {
      return this.m_nRow2;
   }

   public final int getRowCount() {
      return this.m_nRow2 - this.m_nRow1 + 1;
   }

   public final SheetImpl getSheet() {
      return this.m_sheet;
   }

   public final void getText(CharBuffer str) {
      super.getText(str, this.m_group);
   }

   /**
    * Formats through the value group, so the result is the same text checkText would store.
    */
   public String getText() {
      CharBuffer buf = new CharBuffer();
      this.getText(buf);
      return buf.toString(0, buf.length());
   }

   public void getText(StringBuffer str) {
      CharBuffer buf = new CharBuffer();
      this.getText(buf);
      str.setLength(0);
      str.append(buf, 0, buf.length());
   }

   /**
    * Resolves this value in place with no evaluator before copying, so afterwards this no longer
    * holds its reference.
    */
   public void getValue(com.f1j.util.Value value) {
      this.checkValue((Evaluator)null);
      value.copy(this);
   }

   /**
    * Valid only for the two array kinds, which the assertion enforces.
    */
   public final ValueArray getEitherArray() {
      assert this.isEitherArray();

      return this.m_eType == 9 ? this.m_roArray : this.m_rwArray;
   }

   /**
    * Reports whether the index-th point lies in a hidden row or column. For an area, the index is
    * ignored and only the first column (tall areas) or first row (wide areas) is tested. A region
    * picks its area using raw, not visible, row and column counts.
    */
   public boolean isDataPointVisible(int index) {
      boolean bIsVisible = true;
      switch(this.m_eType) {
      case 1:
      case 2:
         break;
      case 5:
         if (this.m_sheet != null && index == 0) {
            if (this.m_sheet.getRowInfo(this.m_nRow1).isHidden()) {
               bIsVisible = false;
            }

            if (this.m_sheet.getColInfo(this.m_nCol1).isHidden()) {
               bIsVisible = false;
            }
         }
         break;
      case 6:
         if (this.m_sheet != null) {
            if (this.getRowCount() >= this.getColCount()) {
               if (this.m_sheet.getColInfo(this.m_nCol1).isHidden()) {
                  bIsVisible = false;
               }
            } else if (this.m_sheet.getRowInfo(this.m_nRow1).isHidden()) {
               bIsVisible = false;
            }
         }
         break;
      case 7:
         if (this.m_sheet != null) {
            int areaCnt = this.m_region.getAreaCount();
            int tot = 0;

            for(int i = 0; i < areaCnt; ++i) {
               TArea area = this.m_region.getArea(i);
               int rows = area.getNrRows();
               int cols = area.getNrCols();
               int rc = Math.max(rows, cols);
               tot += rc;
               if (index < tot) {
                  if (rows >= cols) {
                     if (this.m_sheet.getColInfo(area.getCol1()).isHidden()) {
                        bIsVisible = false;
                     }
                  } else if (this.m_sheet.getRowInfo(area.getRow1()).isHidden()) {
                     bIsVisible = false;
                  }
                  break;
               }
            }
         }
         break;
      default:
         bIsVisible = true;
      }

      return bIsVisible;
   }

   public final boolean isEitherArray() {
      return this.m_eType >= 9 && this.m_eType <= 10;
   }

   /**
    * An area needs more than one row and column and, when hidden cells are stripped, at least one
    * visible row and one visible column.
    */
   public boolean isMultipleLevels(boolean stripHiddenCells) {
      switch(this.m_eType) {
      case 6:
         if (!stripHiddenCells) {
            return this.getRowCount() > 1 && this.getColCount() > 1;
         } else {
            int rows = this.getRCCount(true, stripHiddenCells);
            int cols = this.getRCCount(false, stripHiddenCells);
            return this.getRowCount() > 1 && this.getColCount() > 1 && rows != 0 && cols != 0;
         }
      case 7:
         int areaCnt = this.m_region.getAreaCount();

         // Only the first area decides.
         if (areaCnt > 0) {
            if (!stripHiddenCells) {
               return this.m_region.getArea(0).isMultipleLevels();
            }

            TArea tArea = this.m_region.getArea(0);
            int rows = this.getRCCount(true, stripHiddenCells, tArea.getRow1(), tArea.getRow2());
            int cols = this.getRCCount(false, stripHiddenCells, tArea.getCol1(), tArea.getCol2());
            return tArea.isMultipleLevels() && rows != 0 && cols != 0;
         }

         return false;
      case 9:
      case 10:
         return this.getEitherArray().isMultipleLevels();
      default:
         return false;
      }
   }

   public final boolean isROArray() {
      return this.m_eType == 9;
   }

   public final boolean isRWArray() {
      return this.m_eType == 10;
   }

   public final boolean isCell() {
      return this.m_eType == 5;
   }

   public final boolean isFunc() {
      return this.m_eType == 11;
   }

   public boolean isInRange(int row, int col) {
      return row >= this.m_nRow1 && row <= this.m_nRow2 && col >= this.m_nCol1 && col <= this.m_nCol2;
   }

   public final boolean isArea() {
      return this.m_eType == 6;
   }

   /**
    * Same test as isArea.
    */
   public final boolean isRange() {
      return this.m_eType == 6;
   }

   public final boolean isArea3d() {
      return this.m_eType == 8;
   }

   /**
    * Regions and multi-sheet areas are not included.
    */
   public final boolean isRef() {
      return this.isCell() || this.isArea();
   }

   public final boolean isRegion() {
      return this.m_eType == 7;
   }

   /**
    * Anything other than a logical is converted in place through checkLogical with no evaluator,
    * so this value may lose its previous kind.
    */
   public final boolean isTrue() {
      return (this.isLogical() || this.checkLogical((Evaluator)null)) && this.getLogical();
   }

   /**
    * Reuses the existing writable array object and switches the type to the writable array code.
    */
   public ValueArray makeRWArray() {
      if (this.m_rwArray == null) {
         this.m_rwArray = new ValueArray();
      }

      this.m_eType = 10;
      return this.m_rwArray;
   }

   /**
    * Same allocation as makeRWArray, but m_eType is left as it is.
    */
   public ValueArray makeRWArrayWithoutSetting() {
      if (this.m_rwArray == null) {
         this.m_rwArray = new ValueArray();
      }

      return this.m_rwArray;
   }

   public ValueArray makeRWArray(int rows, int cols) {
      this.makeRWArray().setSize(rows, cols);
      return this.m_rwArray;
   }

   /**
    * Flips m_nNumber without checking the type.
    */
   public final void negate() {
      this.m_nNumber = -this.m_nNumber;
   }

   /**
    * Counts hidden rows or columns met before the n-th visible one after start, walking the
    * sheet's info runs, each taken to cover nRC through getLastRC(). The stop bound grows by every
    * hidden run found. For example, start 0, n 2, rows 1..2 hidden gives 2, so the point is row 0
    * + 2 + 2 = 4.
    */
   private int getNumHiddenRC(boolean bRow, int n, int start, int end) {
      int nRC = start;
      int nHidden = 0;

      RCInfoItem item;
      for(item = bRow ? this.m_sheet.getRowInfo(nRC) : this.m_sheet.getColInfo(nRC); nRC <= start + nHidden + n && nRC <= end; item = item.getNext()) {
         assert item != null;

         if (item.isHidden()) {
            nHidden += item.getLastRC() + 1 - nRC;
         }

         nRC = item.getLastRC() + 1;
      }

      return nHidden;
   }

   /**
    * Works over this value's own row or column bounds.
    */
   private int getNumHiddenRC(boolean bRow, int n) {
      return this.getNumHiddenRC(bRow, n, bRow ? this.m_nRow1 : this.m_nCol1, bRow ? this.m_nRow2 : this.m_nCol2);
   }

   /**
    * Passing n = last - start makes the count cover the whole span; for example rows 0..4 with
    * rows 1..2 hidden give 5 - 2 = 3.
    */
   private int getRCCount(boolean bRow, boolean bVisible, int start, int last) {
      int rc = last - start + 1;
      if (bVisible) {
         rc -= this.getNumHiddenRC(bRow, last - start, start, last);
      }

      return rc;
   }

   private int getRCCount(boolean bRow, boolean bVisible) {
      return this.getRCCount(bRow, bVisible, bRow ? this.m_nRow1 : this.m_nCol1, bRow ? this.m_nRow2 : this.m_nCol2);
   }

   @Override
   public String toString() {
      IndirectValue<String> result = new IndirectValue<>(super.toString());
      // Reference details are only filled in when assertions are enabled.
      assert (new Debug.AssertBlock() {
         protected void run() {
            switch(Value.this.m_eType) {
            case 5:
               // m_text is borrowed as scratch, so with assertions enabled toString on a cell or
               // area reference overwrites the text buffer.
               CharBuffer addr = Value.this.m_text;
               if (addr == null) {
                  addr = Value.this.m_text = new CharBuffer();
               }

               addr.clear();
               Helpers.formatRCNr(Value.this.m_nRow1, Value.this.m_nCol1, false, false, addr);
               result.set(addr.toString());
               break;
            case 6:
               CharBuffer scratch = Value.this.m_text;
               if (scratch == null) {
                  scratch = Value.this.m_text = new CharBuffer();
               }

               scratch.clear();
               Helpers.formatArea(Value.this.m_nRow1, Value.this.m_nCol1, Value.this.m_nRow2, Value.this.m_nCol2, false, false, false, false, true, scratch);
               result.set(scratch.toString());
               break;
            case 7:
               result.set("eRegion");
               break;
            case 8:
               result.set("eArea3d");
               break;
            case 9:
               result.set(Value.this.m_roArray.toString());
               break;
            case 10:
               result.set(Value.this.m_rwArray.toString());
               break;
            case 11:
               result.set("eFunc");
            }

         }
      }).result();
      return result.get();
   }
}
