/*
 * Evaluates spreadsheet formulas on a stack of Value slots that are linked by m_prev/m_next and
 * also indexed by m_nVal. Operand tokens push by moving m_val forward, and operators combine the
 * top slots, leaving each result in the lower operand's slot. evaluateCells walks a linked list of
 * formula cells. For each cell it either looks through the formula's references (look mode) and
 * uses change counts to decide whether to recalculate, or calculates the formula outright;
 * evaluate() then runs the tokens and stores the result. When a referenced formula cell has not
 * been checked in this pass, lookAhead suspends the current cell on a LookAheadInfo stack and
 * evaluates the referenced cell first; popLookAhead then resumes the suspended cell and reorders
 * the formula-cell lists. Defined names run in DefinedNameInfo frames whose results can be cached
 * for the pass, and helper methods serve add-in functions and list-argument functions over cells,
 * ranges, regions, 3D ranges and arrays.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.addin.FuncContext;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookIterator;
import com.f1j.ss.DefinedName;
import com.f1j.ss.IndexExtension;
import com.f1j.ss.ReferenceParser;
import com.f1j.ss.Region;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.StringParser;
import com.f1j.util.ValueArray;
import com.f1j.util.ValueFormat;

/**
 * One evaluator is reused across cells. Fields such as m_calcCell, m_sheet, the relative offsets
 * and the token pointers describe whichever formula is running at the moment, and lookAhead,
 * startFormula and evaluate(Formula, ...) save and restore them around nested work.
 */
public class Evaluator extends Base implements com.f1j.addin.FuncContext {
   /**
    * Shared empty value returned by the reference readers when the referenced cell does not exist.
    */
   public com.f1j.util.Value m_empty = new com.f1j.util.Value();
   public BookImpl m_book;
   public SheetImpl m_sheet;
   /**
    * Origin for relative references: the row and column of the formula being evaluated. Relative
    * coordinates are added to these and then masked, with 1073741823 for rows and 0x7fff for
    * columns.
    */
   public int m_iRelativeColOffset;
   public int m_iRelativeRowOffset;
   public boolean m_bUseArrayIteratorIndexes;
   public int m_iArrayIteratorRowIndex;
   public int m_iArrayIteratorColIndex;
   /**
    * Stamp of the current recalculation pass. A cell or defined name whose last-checked count is
    * below this has not been visited in the pass yet.
    */
   public int m_iCalcChangeCount;
   public RelatedBooks m_relatedBooks;
   /**
    * Formula-cell list being processed. A referenced formula cell whose list index is equal to or
    * greater than this one triggers a look-ahead.
    */
   public short m_eCurFormulaCellList;
   /**
    * Substituted for a last change count of 65535, which sends a formula straight to calculation
    * instead of look mode.
    */
   public int m_iChangeCountForForcedRecalc;
   /**
    * Cell whose formula is running; lookAhead swaps it for the looked-at cell and popLookAhead
    * restores it.
    */
   public Cell m_calcCell;
   /**
    * Next cell in the list walked by evaluateCells; popLookAhead advances it past a cell that has
    * already been evaluated through a look-ahead.
    */
   public Cell m_nextCell;
   /**
    * Token that evaluate() runs next in calculation mode. While it is null, look tokens run
    * instead.
    */
   public Token m_calcToken;
   /**
    * Token that evaluate() runs next in look mode, where references are checked but nothing is
    * computed.
    */
   public Token m_lookToken;
   /**
    * Highest change count among everything the current formula has depended on so far. If it
    * exceeds the cell's own last change count the formula is recalculated, and it becomes the
    * cell's new change count.
    */
   public int m_iMaxChangeCount;
   /**
    * Set when a busy or circular dependency is met. It is kept when frames are restored, because
    * popLookAhead ORs in the saved flag.
    */
   public boolean m_bCircular;
   public boolean m_bLooking;
   /**
    * When set, reference pushes made during calculation check the referenced cell and may start a
    * look-ahead, so the cell is evaluated before its value is read.
    */
   public boolean m_bLookAheadWhenCalcing;
   /**
    * Value given to m_bLookAheadWhenCalcing when a defined-name frame starts. It is true in
    * evaluateCells and false in evaluateCell and evaluate(Formula, ...).
    */
   public boolean m_bDefaultLookAheadWhenCalcing;
   /**
    * When set, evaluateCells asks the group to check for an interrupt before each cell.
    */
   public boolean m_bAllowInterrupts;
   public boolean m_bHyperlink;
   public IndexExtension m_indexExtension;
   public Value m_val;
   BasicLocaleInfo bli;
   public CalcEngine m_calcEngine;
   /**
    * Value slots indexed by their m_nVal. The same objects are linked through m_prev/m_next, so
    * code moves either by link or by index, and growStack keeps both views consistent.
    */
   public Value[] m_vals;
   /**
    * A second chain of 100 linked slots built by the constructor, independent of m_vals and of the
    * m_firstVal sentinel.
    */
   public Value[] m_saveVals;
   /**
    * Length of m_vals; checkStackSize keeps at least 50 slots free above the top.
    */
   public int m_iStackSize;
   /**
    * m_val1 and m_val2 are set by check2Values(int) and check2Numbers(int) to the two operands at
    * the given index.
    */
   Value m_val1;
   Value m_val2;
   Value m_val3;
   short m_eError;
   /**
    * Set by list-argument enumeration when part of a range had no row or no cell, or was clipped
    * to the sheet's used extent.
    */
   boolean m_bBlankCells;

   /**
    * False when no cell is being calculated.
    */
   public final boolean isArrayFormula() {
      return this.m_calcCell != null && this.m_calcCell.m_formula.isArrayFormula();
   }

   /**
    * Reports the flag of the innermost defined-name frame; false outside any defined name.
    */
   public final boolean needsValueOperand() {
      return this.m_firstDefinedNameInfo != null && this.m_firstDefinedNameInfo.m_bIsValueOperand;
   }

   /**
    * Unary operators such as this one work in place on the top slot without changing the stack
    * depth. If the top cannot be read as a number, nothing is changed here.
    */
   public final void abs() {
      Value number;
      if ((number = this.getNumber()) != null) {
         number.m_nNumber = Math.abs(number.m_nNumber);
      }

   }

   /**
    * get2Nums leaves m_val on the left operand, so the sum replaces it and the right operand's
    * slot drops off the stack; for example [3, 4] becomes [7].
    */
   public final void add() {
      Value value = this.get2Nums();
      if (value != null) {
         value.m_nNumber += value.m_next.m_nNumber;
      }

   }

   /**
    * Uses the top slot's index as the base, so the count operands must start at m_val.
    */
   public boolean checkNumbers(int count) {
      return this.checkNumbers(count, this.m_val.m_nVal);
   }

   /**
    * Appends the right operand's text to the left one's buffer in place; the right slot drops off
    * the stack.
    */
   public final void concat() {
      Value value;
      if ((value = this.get2Texts()) != null) {
         value.m_text.append(value.m_next.m_text);
      }

   }

   public final void decVal() {
      this.m_val = this.m_val.m_prev;
   }

   public final void div() {
      Value value;
      if ((value = this.get2Nums()) != null) {
         Value divisor = value.m_next;
         // A zero divisor puts error code 2 in the left slot instead of producing an infinity.
         if (divisor.m_nNumber != (double)0.0F) {
            value.m_nNumber /= divisor.m_nNumber;
         } else {
            value.setError((short)2);
         }
      }

   }

   /**
    * check2Values moves m_val down to the left operand and stops on errors. compare returns
    * negative, zero or positive, and the boolean result overwrites the left slot; the other
    * comparison operators differ only in the test they apply.
    */
   public final void eq() {
      if (this.check2Values()) {
         this.m_val.setValue(this.m_val.compare(this.m_val.m_next, this) == 0);
      }

   }

   public final void exp() {
      Value number;
      if ((number = this.getNumber()) != null) {
         number.m_nNumber = Math.exp(number.m_nNumber);
      }

   }

   public final void ge() {
      if (this.check2Values()) {
         this.m_val.setValue(this.m_val.compare(this.m_val.m_next, this) >= 0);
      }

   }

   /**
    * Pops one slot for a binary numeric operator. It returns the left operand, with the right one
    * still reachable through m_next, or null when either operand is not numeric.
    */
   public final Value get2Nums() {
      Value top = this.m_val;
      // Right operand (the top) is not numeric, so step down to the left. If the left is numeric,
      // the right's state is copied over it so that the right operand's outcome becomes the
      // result; otherwise the left keeps its own outcome.
      if (!top.isNumber() && !top.checkNumber(this)) {
         if ((this.m_val = this.m_val.m_prev).checkNumber(this)) {
            this.m_val.copy(top);
         }

         return null;
      } else {
         // Right operand is numeric: step down and return the left only if it is numeric as well.
         Value value = this.m_val = this.m_val.m_prev;
         return value.isNumber() || value.checkNumber(this) ? value : null;
      }
   }

   /**
    * Same pattern as get2Nums, using text checks instead of number checks.
    */
   public final Value get2Texts() {
      Value top = this.m_val;
      if (!top.isText() && !top.checkText(this)) {
         if ((this.m_val = this.m_val.m_prev).checkText(this)) {
            this.m_val.copy(top);
         }

         return null;
      } else {
         Value value = this.m_val = this.m_val.m_prev;
         return value.isText() || value.checkText(this) ? value : null;
      }
   }

   /**
    * Converts both operands and leaves m_val on the left one; unlike check2Values, no error is
    * moved from one slot to the other.
    */
   public final void get2Values() {
      this.m_val.checkValue(this);
      this.m_val = this.m_val.m_prev;
      this.m_val.checkValue(this);
   }

   /**
    * Reduces a range to a single cell by implicit intersection with the formula's position and
    * pushes that cell's value. If no cell of the range lines up, it pushes error code 7 for an
    * array formula and error code 3 otherwise.
    */
   public void getArea3dV(SheetImpl sheet, int row1, int col1, int row2, int col2) throws InterruptedException {
      int row = this.m_iRelativeRowOffset;
      int col = this.m_iRelativeColOffset;
      if (this.isArrayFormula()) {
         assert row == this.m_calcCell.m_formula.getArrayRow1() && col == this.m_calcCell.m_formula.getArrayCol1() && this.m_calcCell.m_iRow >= this.m_calcCell.m_formula.getArrayRow1() && this.m_calcCell.m_iRow <= this.m_calcCell.m_formula.getArrayRow2() && this.m_calcCell.m_iCol >= this.m_calcCell.m_formula.getArrayCol1() && this.m_calcCell.m_iCol <= this.m_calcCell.m_formula.getArrayCol2();

         // In an array formula, each axis of length 1 uses its only index, and a longer axis is
         // offset by the cell's position within the array. For example, with the array starting at
         // row 4, the cell in row 6 and a range of rows 10..20, the row is 10 + (6 - 4) = 12.
         row = row1 == row2 ? row1 : row1 + (this.m_calcCell.m_iRow - row);
         col = col1 == col2 ? col1 : col1 + (this.m_calcCell.m_iCol - col);
      } else if (col1 == col2 && row >= row1 && row <= row2) {
         col = col1;
      } else if (row1 == row2 && col >= col1 && col <= col2) {
         row = row1;
      } else if (row1 == row2 && col1 == col2) {
         row = row1;
         col = col1;
      }

      // The chosen cell must fall inside the range. For example, a formula in row 25 with a range
      // of rows 2..10 leaves row 25, which fails this test.
      if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
         this.pushRefV(sheet, row, col);
      } else {
         (this.m_val = this.m_val.m_next).setError((short)(this.isArrayFormula() ? 7 : 3));
      }
   }

   /**
    * Same cell selection as getArea3dV, but it only checks the chosen cell for forward references
    * and pushes nothing. When no cell lines up, nothing happens.
    */
   public void checkArea3dV(SheetImpl sheet, int row1, int col1, int row2, int col2) throws InterruptedException {
      int row = this.m_iRelativeRowOffset;
      int col = this.m_iRelativeColOffset;
      if (this.isArrayFormula()) {
         assert row == this.m_calcCell.m_formula.getArrayRow1() && col == this.m_calcCell.m_formula.getArrayCol1() && this.m_calcCell.m_iRow >= this.m_calcCell.m_formula.getArrayRow1() && this.m_calcCell.m_iRow <= this.m_calcCell.m_formula.getArrayRow2() && this.m_calcCell.m_iCol >= this.m_calcCell.m_formula.getArrayCol1() && this.m_calcCell.m_iCol <= this.m_calcCell.m_formula.getArrayCol2();

         row = row1 == row2 ? row1 : row1 + (this.m_calcCell.m_iRow - row);
         col = col1 == col2 ? col1 : col1 + (this.m_calcCell.m_iCol - col);
      } else if (col1 == col2 && row >= row1 && row <= row2) {
         col = col1;
      } else if (row1 == row2 && col >= col1 && col <= col2) {
         row = row1;
      } else if (row1 == row2 && col1 == col2) {
         row = row1;
         col = col1;
      }

      if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
         this.checkRef(sheet, row, col);
      }

   }

   /**
    * getArea3dV on the current sheet.
    */
   public final void getAreaV(int row1, int col1, int row2, int col2) throws InterruptedException {
      int row = this.m_iRelativeRowOffset;
      int col = this.m_iRelativeColOffset;
      if (this.isArrayFormula()) {
         assert row == this.m_calcCell.m_formula.getArrayRow1() && col == this.m_calcCell.m_formula.getArrayCol1() && this.m_calcCell.m_iRow >= this.m_calcCell.m_formula.getArrayRow1() && this.m_calcCell.m_iRow <= this.m_calcCell.m_formula.getArrayRow2() && this.m_calcCell.m_iCol >= this.m_calcCell.m_formula.getArrayCol1() && this.m_calcCell.m_iCol <= this.m_calcCell.m_formula.getArrayCol2();

         row = row1 == row2 ? row1 : row1 + (this.m_calcCell.m_iRow - row);
         col = col1 == col2 ? col1 : col1 + (this.m_calcCell.m_iCol - col);
      } else if (col1 == col2 && row >= row1 && row <= row2) {
         col = col1;
      } else if (row1 == row2 && col >= col1 && col <= col2) {
         row = row1;
      } else if (row1 == row2 && col1 == col2) {
         row = row1;
         col = col1;
      }

      if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
         this.pushRefV(this.m_sheet, row, col);
      } else {
         (this.m_val = this.m_val.m_next).setError((short)(this.isArrayFormula() ? 7 : 3));
      }
   }

   public final BookImpl getBook() {
      return this.m_book;
   }

   public final int getRelativeColOffset() {
      return this.m_iRelativeColOffset;
   }

   public final Value getCurVal() {
      return this.m_val;
   }

   public final Value getNextVal() {
      return this.m_val.m_next;
   }

   /**
    * Fused operand read for a binary operator whose right operand is a cell reference. The left
    * operand at m_val must be numeric, and the method returns the cell's numeric view, or null
    * with the outcome left in m_val.
    */
   public com.f1j.util.Value getNumAndRefNum(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
      if (this.m_val.isNumber() || this.m_val.checkNumber(this)) {
         // Masking wraps relative coordinates into range; for example, a relative row of -1 at
         // offset 0 becomes 1073741823.
         com.f1j.ss.Cell cell = this.m_sheet.getCell(rowRelative ? row + this.m_iRelativeRowOffset & 1073741823 : row, colRelative ? col + this.m_iRelativeColOffset & 0x7fff : col);
         // When a look-ahead starts, m_calcToken is not advanced. popLookAhead restores this same
         // token, so it runs again once the referenced cell has been evaluated.
         if (this.m_bLookAheadWhenCalcing && !this.checkForwardRef(cell, true)) {
            return null;
         } else {
            this.m_calcToken = this.m_calcToken.m_next;
            if (cell != null) {
               // Number, empty and logical cells are returned as they are; the caller reads
               // m_nNumber from them.
               if (cell.isNumber() || cell.isEmpty() || cell.isLogical()) {
                  return cell;
               } else if (cell.isText()) {
                  // In Lotus evaluation, text in a referenced cell counts as zero.
                  if (this.m_sheet.m_bLotusEvaluation) {
                     return Value.m_zero;
                  } else {
                     Value next;
                     (next = this.m_val.m_next).copy(cell);
                     if (next.checkNumber(this)) {
                        return next;
                     } else {
                        this.m_val.copy(next);
                        return null;
                     }
                  }
               } else {
                  // Any other cell type puts the cell's own error in m_val, or error code 3 if the
                  // cell is not an error.
                  this.m_val.setError(cell.isError() ? cell.getError() : 3);
                  return null;
               }
            } else {
               return this.m_empty;
            }
         }
      } else {
         // Left operand not numeric: the token is still consumed, and m_val keeps the outcome of
         // checkNumber.
         this.m_calcToken = this.m_calcToken.m_next;
         return null;
      }
   }

   /**
    * getNumAndRefNum with both coordinates relative.
    */
   public com.f1j.util.Value getNumAndRefNumRel(int row, int col) throws InterruptedException {
      if (this.m_val.isNumber() || this.m_val.checkNumber(this)) {
         com.f1j.ss.Cell cell = this.m_sheet.getCell(row + this.m_iRelativeRowOffset & 1073741823, col + this.m_iRelativeColOffset & 0x7fff);
         if (this.m_bLookAheadWhenCalcing && !this.checkForwardRef(cell, true)) {
            return null;
         } else {
            this.m_calcToken = this.m_calcToken.m_next;
            if (cell != null) {
               if (cell.isNumber() || cell.isEmpty() || cell.isLogical()) {
                  return cell;
               } else if (cell.isText()) {
                  if (this.m_sheet.m_bLotusEvaluation) {
                     return Value.m_zero;
                  } else {
                     Value next;
                     (next = this.m_val.m_next).copy(cell);
                     if (next.checkNumber(this)) {
                        return next;
                     } else {
                        this.m_val.copy(next);
                        return null;
                     }
                  }
               } else {
                  this.m_val.setError(cell.isError() ? cell.getError() : 3);
                  return null;
               }
            } else {
               return this.m_empty;
            }
         }
      } else {
         this.m_calcToken = this.m_calcToken.m_next;
         return null;
      }
   }

   public final Value getNumber() {
      Value value;
      // Returns the top slot when it is, or can be converted to, a number; otherwise null.
      return (value = this.m_val).isNumber() || value.checkNumber(this) ? value : null;
   }

   public final Value getPostDecVal() {
      Value value = this.m_val;
      this.m_val = this.m_val.m_prev;
      return value;
   }

   public final Value getPreDecVal() {
      return this.m_val = this.m_val.m_prev;
   }

   public final Value getPreIncVal() {
      return this.m_val = this.m_val.m_next;
   }

   public final Value getPrevVal() {
      return this.m_val.m_prev;
   }

   /**
    * Like getNumAndRefNum, but it first pushes a new slot typed 1 for the result and does not
    * check a left operand. Errors and failed conversions are therefore written into the new slot,
    * and text is converted in the slot above it.
    */
   public com.f1j.util.Value getRefNumAndInc(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
      com.f1j.ss.Cell cell = this.m_sheet.getCell(rowRelative ? row + this.m_iRelativeRowOffset & 1073741823 : row, colRelative ? col + this.m_iRelativeColOffset & 0x7fff : col);
      if (this.m_bLookAheadWhenCalcing && !this.checkForwardRef(cell, true)) {
         return null;
      } else {
         (this.m_val = this.m_val.m_next).m_eType = 1;
         this.m_calcToken = this.m_calcToken.m_next;
         if (cell != null) {
            if (cell.isNumber() || cell.isEmpty() || cell.isLogical()) {
               return cell;
            } else if (cell.isText()) {
               if (this.m_sheet.m_bLotusEvaluation) {
                  return Value.m_zero;
               } else {
                  Value next;
                  (next = this.m_val.m_next).copy(cell);
                  if (next.checkNumber(this)) {
                     return next;
                  } else {
                     this.m_val.copy(next);
                     return null;
                  }
               }
            } else {
               this.m_val.setError(cell.isError() ? cell.getError() : 3);
               return null;
            }
         } else {
            return this.m_empty;
         }
      }
   }

   /**
    * getRefNumAndInc with both coordinates relative.
    */
   public com.f1j.util.Value getRefNumAndIncRel(int row, int col) throws InterruptedException {
      com.f1j.ss.Cell cell = this.m_sheet.getCell(row + this.m_iRelativeRowOffset & 1073741823, col + this.m_iRelativeColOffset & 0x7fff);
      if (this.m_bLookAheadWhenCalcing && !this.checkForwardRef(cell, true)) {
         return null;
      } else {
         (this.m_val = this.m_val.m_next).m_eType = 1;
         this.m_calcToken = this.m_calcToken.m_next;
         if (cell != null) {
            if (cell.isNumber() || cell.isEmpty() || cell.isLogical()) {
               return cell;
            } else if (cell.isText()) {
               if (this.m_sheet.m_bLotusEvaluation) {
                  return Value.m_zero;
               } else {
                  Value next;
                  (next = this.m_val.m_next).copy(cell);
                  if (next.checkNumber(this)) {
                     return next;
                  } else {
                     this.m_val.copy(next);
                     return null;
                  }
               }
            } else {
               this.m_val.setError(cell.isError() ? cell.getError() : 3);
               return null;
            }
         } else {
            return this.m_empty;
         }
      }
   }

   public final int getRelativeRowOffset() {
      return this.m_iRelativeRowOffset;
   }

   public final SheetImpl getSheet() {
      return this.m_sheet;
   }

   public final Value getText() {
      Value value;
      return (value = this.m_val).isText() || value.checkText(this) ? value : null;
   }

   /**
    * Reads a slot at an index relative to the top slot's index; a negative offset reads below the
    * top.
    */
   public final Value getVal(int offset) {
      return this.m_vals[this.m_val.m_nVal + offset];
   }

   public final void gt() {
      if (this.check2Values()) {
         this.m_val.setValue(this.m_val.compare(this.m_val.m_next, this) > 0);
      }

   }

   public final void incVal() {
      this.m_val = this.m_val.m_next;
   }

   /**
    * Intersection operator. Both operands must be areas on the same sheet; the result replaces the
    * left operand as a single cell or as a range.
    */
   public final void iSect() {
      Value top = this.m_val;
      boolean bothAreas = (this.m_val = this.m_val.m_prev).getArea(this.m_range1) && top.getArea(this.m_range2);
      SheetImpl sheet;
      // Operands that are not both areas give error code 3, and areas that do not overlap or lie
      // on different sheets give error code 1. An error already carried by an operand takes
      // precedence through pop(2).
      if (!bothAreas || (sheet = this.m_val.m_sheet) != top.m_sheet || !this.m_range1.intersect(this.m_range2)) {
         this.pop(2);
         if (!this.m_val.isError()) {
            this.m_val.setError((short)(bothAreas ? 1 : 3));
         }

      } else if (this.m_range1.getRow1() == this.m_range1.getRow2() && this.m_range1.getCol1() == this.m_range1.getCol2()) {
         this.m_val.setCell(sheet, this.m_range1.getRow1(), this.m_range1.getCol1());
      } else {
         this.m_val.setRange(sheet, this.m_range1);
      }
   }

   public final void le() {
      if (this.check2Values()) {
         this.m_val.setValue(this.m_val.compare(this.m_val.m_next, this) <= 0);
      }

   }

   public final void ln() {
      Value number;
      if ((number = this.getNumber()) != null) {
         if (number.m_nNumber > (double)0.0F) {
            number.m_nNumber = Math.log(number.m_nNumber);
         } else {
            number.setError((short)6);
         }
      }

   }

   public final void lt() {
      if (this.check2Values()) {
         this.m_val.setValue(this.m_val.compare(this.m_val.m_next, this) < 0);
      }

   }

   /**
    * Pushes an empty slot for an omitted argument.
    */
   public final void missArg() {
      (this.m_val = this.m_val.m_next).setEmpty();
   }

   public final void mul() {
      Value value = this.get2Nums();
      if (value != null) {
         value.m_nNumber *= value.m_next.m_nNumber;
      }

   }

   public final void ne() {
      if (this.check2Values()) {
         this.m_val.setValue(this.m_val.compare(this.m_val.m_next, this) != 0);
      }

   }

   /**
    * For example, 50 becomes 0.5.
    */
   public final void percent() {
      Value number;
      if ((number = this.getNumber()) != null) {
         number.m_nNumber /= (double)100.0F;
      }

   }

   public final void power() {
      Value value = this.get2Nums();
      if (value != null) {
         try {
            double base = value.m_nNumber;
            double exponent = value.m_next.m_nNumber;
            // Zero raised to the power zero is error code 6 rather than 1.
            if (base == (double)0.0F && exponent == (double)0.0F) {
               value.setError((short)6);
            } else if (base < (double)0.0F && exponent < (double)1.0F && exponent > (double)0.0F) {
               // a negative base only has a real root when the exponent is 1/n with n odd
               double inverse = (double)1.0F / exponent;
               int root = (int)inverse;
               // For example, base -8 with exponent 1/3 gives an inverse of about 3; root 3 is odd
               // and inside the 1e-15·root tolerance, so the result is -(8^(1/3)) = -2. Exponent
               // 0.5 gives root 2, which is even, so the result is error code 6.
               if (Math.abs(inverse - (double)root) < 1.0E-15 * (double)root && (root & 1) == 1) {
                  value.m_nNumber = -Math.pow(-base, exponent);
               } else {
                  value.setError((short)6);
               }
            } else {
               // Every other case, including negative bases with exponents outside the interval
               // (0, 1), goes to Math.pow.
               value.m_nNumber = Math.pow(base, exponent);
            }
         } catch (ArithmeticException e) {
            value.setError((short)6);
         }
      }

   }

   /**
    * Pushes a 3D range reference. During calculation it scans each sheet in turn for unchecked
    * formula cells.
    */
   void pushRange3d(BookImpl book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws InterruptedException {
      (this.m_val = this.m_val.m_next).setRange3d(book, sheet1, row1, col1, sheet2, row2, col2);
      if (this.m_bLookAheadWhenCalcing) {
         for(int sheetIndex = sheet1; sheetIndex <= sheet2; ++sheetIndex) {
            // row1 and col1 are passed as the scan's start position and as its first column.
            if (!this.checkForwardRefRange(book.getSheetImpl(sheetIndex), row1, col1, row1, col1, row2, col2, false)) {
               // The scan stopped for a look-ahead; the sheet span is recorded so popLookAhead can
               // carry on through the remaining sheets.
               this.m_firstLookAheadInfo.m_iAreaSheet1 = sheetIndex;
               this.m_firstLookAheadInfo.m_iAreaSheet2 = sheet2;
               break;
            }
         }
      }

   }

   /**
    * The scan of pushRange3d without pushing anything, used when only dependencies matter.
    */
   void checkRange3d(BookImpl book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws InterruptedException {
      for(int sheetIndex = sheet1; sheetIndex <= sheet2; ++sheetIndex) {
         if (!this.checkForwardRefRange(book.getSheetImpl(sheetIndex), row1, col1, row1, col1, row2, col2, false)) {
            this.m_firstLookAheadInfo.m_iAreaSheet1 = sheetIndex;
            this.m_firstLookAheadInfo.m_iAreaSheet2 = sheet2;
            break;
         }
      }

   }

   /**
    * Pushes a range on the current sheet; during calculation with look-ahead, the range is scanned
    * for unchecked formula cells.
    */
   void pushRange(int row1, int col1, int row2, int col2) throws InterruptedException {
      (this.m_val = this.m_val.m_next).setRange(this.m_sheet, row1, col1, row2, col2);
      if (this.m_bLookAheadWhenCalcing) {
         this.checkForwardRefRange(this.m_sheet, row1, col1, row1, col1, row2, col2, false);
      }

   }

   void checkRange(int row1, int col1, int row2, int col2) throws InterruptedException {
      this.checkForwardRefRange(this.m_sheet, row1, col1, row1, col1, row2, col2, false);
   }

   void pushRange(SheetImpl sheet, int row1, int col1, int row2, int col2) throws InterruptedException {
      (this.m_val = this.m_val.m_next).setRange(sheet, row1, col1, row2, col2);
      if (this.m_bLookAheadWhenCalcing) {
         this.checkForwardRefRange(sheet, row1, col1, row1, col1, row2, col2, false);
      }

   }

   void checkRange(SheetImpl sheet, int row1, int col1, int row2, int col2) throws InterruptedException {
      this.checkForwardRefRange(sheet, row1, col1, row1, col1, row2, col2, false);
   }

   // Returns false when a look-ahead was started; the scan position is saved so popLookAhead can resume it.
   boolean checkForwardRefRange(SheetImpl sheet, int row, int col, int row1, int col1, int row2, int col2, boolean foundNullCell) throws InterruptedException {
      // Scans from (row, col) to (row2, col2). The first row starts at col and later rows start at
      // col1. Along the way it raises m_iMaxChangeCount, flags circularity, and may start a
      // look-ahead.
      assert this.m_bLooking | this.m_bLookAheadWhenCalcing;

      // Rows beyond the sheet's row count are dropped and counted as empty cells.
      if (row2 >= sheet.getRowCount()) {
         row2 = sheet.getRowCount() - 1;
         foundNullCell = true;
      }

      int curRow;
      int lastCol;
      for(curRow = row; curRow <= row2; ++curRow) {
         Row rowData;
         if ((rowData = sheet.m_rows.get(curRow)) != null) {
            lastCol = col2;
            com.f1j.ss.Cell[] cells = rowData.m_cells;
            // Columns beyond this row's cell count are dropped in the same way.
            if (lastCol >= rowData.getColCount()) {
               lastCol = rowData.getColCount() - 1;
               foundNullCell = true;
            }

            for(int curCol = col; curCol <= lastCol; ++curCol) {
               com.f1j.ss.Cell cell = cells[curCol];
               if (cell != null) {
                  cellChecked: {
                     // Not checked in this pass yet. A busy cell is on the current chain of
                     // evaluations, which makes the reference circular.
                     if (cell.getLastChangeCountChecked() < this.m_iCalcChangeCount) {
                        assert cell.isNonMacroFormula();

                        if (cell.isBusy()) {
                           this.m_iMaxChangeCount = this.m_iCalcChangeCount;
                           this.m_bCircular = true;
                        } else {
                           Cell formulaCell = (Cell)cell;
                           // A formula cell in the current or a later list may not be calculated
                           // yet. It is evaluated first, and the exact scan position is saved so
                           // the rest of the range can be scanned afterwards.
                           if (formulaCell.getFormulaCellList() >= this.m_eCurFormulaCellList) {
                              this.lookAhead(formulaCell, true);
                              this.m_firstLookAheadInfo.m_areaSheet = sheet;
                              this.m_firstLookAheadInfo.m_iAreaRow = curRow;
                              this.m_firstLookAheadInfo.m_iAreaCol = curCol;
                              this.m_firstLookAheadInfo.m_iAreaRow1 = row1;
                              this.m_firstLookAheadInfo.m_iAreaCol1 = col1;
                              this.m_firstLookAheadInfo.m_iAreaRow2 = row2;
                              this.m_firstLookAheadInfo.m_iAreaCol2 = col2;
                              this.m_firstLookAheadInfo.m_bAreaFoundNullCell = foundNullCell;
                              return false;
                           }

                           assert cell.getLastChangeCount() <= this.m_iMaxChangeCount;

                           assert !cell.isCircular();
                        }

                        // An earlier-list cell is only marked as checked; the assertions expect
                        // its change count to already be covered.
                        cell.setLastChangeCountChecked(this.m_iCalcChangeCount);
                        break cellChecked;
                     }

                     // Already checked in this pass: a busy or circular cell makes this reference
                     // circular, and otherwise its change count feeds the maximum.
                     if (cell.isBusyOrCircular()) {
                        this.m_iMaxChangeCount = this.m_iCalcChangeCount;
                        this.m_bCircular = true;
                     } else if (cell.getLastChangeCount() > this.m_iMaxChangeCount) {
                        this.m_iMaxChangeCount = cell.getLastChangeCount();
                     }
                  }
               } else {
                  foundNullCell = true;
               }
            }

            // Later rows start again from the range's first column.
            col = col1;
         } else {
            foundNullCell = true;
         }
      }

      // An empty or missing cell may be one that was cleared, so the change count of the last
      // clear is counted as a dependency.
      if (foundNullCell && this.m_relatedBooks.m_iCellsClearedChangeCount > this.m_iMaxChangeCount) {
         this.m_iMaxChangeCount = this.m_relatedBooks.m_iCellsClearedChangeCount;
      }

      return true;
   }

   /**
    * Checks one referenced cell with the same rules as checkForwardRefRange. It returns false when
    * a look-ahead was started, in which case the caller must stop and let its token run again
    * later; popValue is stored for popLookAhead.
    */
   public boolean checkForwardRef(com.f1j.ss.Cell cell, boolean popValue) throws InterruptedException {
      assert this.m_bLooking | this.m_bLookAheadWhenCalcing;

      if (cell != null) {
         if (cell.getLastChangeCountChecked() < this.m_iCalcChangeCount) {
            assert cell.isNonMacroFormula();

            if (cell.isBusy()) {
               this.m_iMaxChangeCount = this.m_iCalcChangeCount;
               this.m_bCircular = true;
            } else {
               Cell formulaCell = (Cell)cell;
               if (formulaCell.getFormulaCellList() >= this.m_eCurFormulaCellList) {
                  this.lookAhead(formulaCell, popValue);
                  return false;
               }

               assert cell.getLastChangeCount() <= this.m_iMaxChangeCount;

               assert !cell.isCircular();
            }

            cell.setLastChangeCountChecked(this.m_iCalcChangeCount);
         } else if (cell.isBusyOrCircular()) {
            this.m_iMaxChangeCount = this.m_iCalcChangeCount;
            this.m_bCircular = true;
         } else if (cell.getLastChangeCount() > this.m_iMaxChangeCount) {
            this.m_iMaxChangeCount = cell.getLastChangeCount();
         }
      } else if (this.m_relatedBooks.m_iCellsClearedChangeCount > this.m_iMaxChangeCount) {
         this.m_iMaxChangeCount = this.m_relatedBooks.m_iCellsClearedChangeCount;
      }

      assert this.m_iMaxChangeCount <= this.m_iCalcChangeCount;

      return true;
   }

   /**
    * Pushes a reference (not a value) to a cell given in absolute or relative coordinates.
    */
   public void pushRef(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
      this.pushRef(this.m_sheet, rowRelative ? row + this.m_iRelativeRowOffset & 1073741823 : row, colRelative ? col + this.m_iRelativeColOffset & 0x7fff : col);
   }

   /**
    * The reference is pushed before the check, so popLookAhead is told to pop the value left by
    * the looked-at cell (popValue true).
    */
   public void pushRef(SheetImpl sheet, int row, int col) throws InterruptedException {
      this.getPreIncVal().setCell(sheet, row, col);
      if (this.m_bLookAheadWhenCalcing) {
         this.checkForwardRef(sheet.getCell(row, col), true);
      }

   }

   /**
    * Pushes the cell's value. When a look-ahead starts, nothing is pushed here, and popValue false
    * tells popLookAhead to deal with the stack for the looked-at cell's result.
    */
   public void pushRefV(SheetImpl sheet, int row, int col) throws InterruptedException {
      com.f1j.ss.Cell cell = sheet.getCell(row, col);
      if (!this.m_bLookAheadWhenCalcing || this.checkForwardRef(cell, false)) {
         if (cell != null) {
            // Type 2 needs a full copy; for other types the type and number fields are enough.
            if (((this.m_val = this.m_val.m_next).m_eType = cell.m_eType) != 2) {
               this.m_val.m_nNumber = cell.m_nNumber;
            } else {
               this.m_val.copy(cell);
            }
         } else {
            (this.m_val = this.m_val.m_next).setEmpty();
         }
      }

   }

   /**
    * Checks a cell for forward references without pushing anything.
    */
   public void checkRef(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
      this.checkForwardRef(this.m_sheet.getCell(rowRelative ? row + this.m_iRelativeRowOffset & 1073741823 : row, colRelative ? col + this.m_iRelativeColOffset & 0x7fff : col), true);
   }

   public void checkRef(SheetImpl sheet, int row, int col) throws InterruptedException {
      this.checkForwardRef(sheet.getCell(row, col), true);
   }

   public void pushRefV(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
      this.pushRefV(this.m_sheet, rowRelative ? row + this.m_iRelativeRowOffset & 1073741823 : row, colRelative ? col + this.m_iRelativeColOffset & 0x7fff : col);
   }

   public void pushRefVRel(int row, int col) throws InterruptedException {
      this.pushRefV(this.m_sheet, row + this.m_iRelativeRowOffset & 1073741823, col + this.m_iRelativeColOffset & 0x7fff);
   }

   // Park-Miller minimal standard generator, computed with Schrage's method to avoid overflow
   public final void rand() {
      // A negative intermediate is wrapped back by adding Integer.MAX_VALUE, which keeps the seed
      // positive; the scaled seed is then pushed as a new slot.
      int quotient = this.m_iSeed / 127773;
      this.m_iSeed = 16807 * (this.m_iSeed - quotient * 127773) - quotient * 2836;
      if (this.m_iSeed < 0) {
         this.m_iSeed += Integer.MAX_VALUE;
      }

      (this.m_val = this.m_val.m_next).setValue(4.656612875245797E-10 * (double)this.m_iSeed);
   }

   /**
    * Range operator. Two areas on the same sheet are combined into m_range1 by TArea.union, and
    * the result replaces the left operand.
    */
   public final void range() throws InterruptedException {
      Value top = this.m_val;
      boolean bothAreas = (this.m_val = this.m_val.m_prev).getArea(this.m_range1) && top.getArea(this.m_range2);
      if (bothAreas && this.m_val.m_sheet == top.m_sheet) {
         this.m_range1.union(this.m_range1, this.m_range2);
         this.m_val.setRange(this.m_val.m_sheet, this.m_range1);
         // During calculation with look-ahead, the combined range is scanned for forward
         // references.
         if (this.m_bLookAheadWhenCalcing) {
            this.checkForwardRefRange(this.m_val.m_sheet, this.m_range1.getRow1(), this.m_range1.getCol1(), this.m_range1.getRow1(), this.m_range1.getCol1(), this.m_range1.getRow2(), this.m_range1.getCol2(), false);
         }

      } else {
         // Operands that are not areas, or that lie on different sheets, give error code 3 unless
         // an operand already carries an error.
         this.pop(2);
         if (!this.m_val.isError()) {
            this.m_val.setError((short)3);
         }

      }
   }

   public final void sign() {
      Value number;
      // Zero is left unchanged, so the sign of 0 is 0.
      if ((number = this.getNumber()) != null && number.m_nNumber != (double)0.0F) {
         number.m_nNumber = number.m_nNumber > (double)0.0F ? (double)1.0F : (double)-1.0F;
      }

   }

   public final void sqrt() {
      Value number;
      if ((number = this.getNumber()) != null) {
         double operand;
         if ((operand = number.m_nNumber) > (double)0.0F) {
            number.m_nNumber = Math.sqrt(operand);
         } else if (operand == (double)0.0F) {
            number.m_nNumber = (double)0.0F;
         } else {
            number.setError((short)6);
         }
      }

   }

   public final void sub() {
      Value value = this.get2Nums();
      if (value != null) {
         value.m_nNumber -= value.m_next.m_nNumber;
      }

   }

   public final void uMinus() {
      Value number;
      if ((number = this.getNumber()) != null) {
         number.m_nNumber = -number.m_nNumber;
      }

   }

   /**
    * Union operator. The top operand must give a region, whose areas are added to the left slot;
    * otherwise the result is error code 3, or an operand's own error.
    */
   public final void union() {
      Value top = this.m_val;
      this.m_val = this.m_val.m_prev;
      boolean hasRegion = top.getRegion(this.m_region);
      if (hasRegion) {
         this.m_val.addRanges(this.m_region);
      } else {
         this.pop(2);
         if (!this.m_val.isError()) {
            this.m_val.setError((short)3);
         }

      }
   }

   /**
    * Bit eLotusConsider0 turns off the Lotus rule in number-list enumeration that counts text as 0
    * and other non-numbers as 0 or 1.
    */
   int m_nEvaluatorLogicFlags = 0;
   static final int eEvalNoFlags = 0;
   static final int eLotusConsider0 = 1;
   /**
    * Reusable scratch fields. The constructor allocates the DateTime and ValueArray ones once and
    * leaves the double[] and int[] ones null.
    */
   int m_int1;
   int m_int2;
   int m_int3;
   int m_int4;
   int m_int5;
   long m_nLong1;
   double m_nDouble1;
   double m_nDouble2;
   double m_nDouble3;
   double m_nDouble4;
   double m_nDouble5;
   DateTime m_date1;
   DateTime m_date2;
   DateTime m_date3;
   DateTime m_date4;
   DateTime m_date5;
   DateTime m_date6;
   ValueArray m_array1;
   ValueArray m_array2;
   ValueArray m_array3;
   ValueArray m_array4;
   ValueArray m_array5;
   double[] m_dArray1;
   double[] m_dArray2;
   double[] m_dArray3;
   double[] m_dArray4;
   double[] m_dArray5;
   int[] m_irow;
   int[] m_jcol;
   int[] m_jord;
   int m_intArraySizes;
   Region m_region2;
   Database m_db;
   ValueArray m_resultArray;
   /**
    * List-argument function helpers, all left null by the constructor.
    */
   ListArgsFunc m_IMSum;
   ListArgsFunc m_IMProduct;
   ListArgsFunc m_averageAFunc;
   ListArgsFunc m_stdevPAFunc;
   ListArgsFunc m_stdevAFunc;
   ListArgsFunc m_varPAFunc;
   ListArgsFunc m_varAFunc;
   ListArgsFunc m_maxAFunc;
   ListArgsFunc m_minAFunc;
   ListArgsFunc m_modeVectorFunc;
   ListArgsFunc m_gcdFunc;
   ListArgsFunc m_lcmFunc;
   ListArgsFunc m_fvScheduleFunc;
   NumberListArgsFunc m_vectorFunc;
   NumberListArgsFunc m_avedevFunc;
   NumberListArgsFunc m_devsqFunc;
   NumberListArgsFunc m_skewFunc;
   NumberListArgsFunc m_kurtFunc;
   NumberListArgsFunc m_geomeanFunc;
   NumberListArgsFunc m_harmeanFunc;
   NumberListArgsFunc m_frequencyFunc;
   NumberListArgsFunc m_largeFunc;
   NumberListArgsFunc m_smallFunc;
   NumberListArgsFunc m_ztestFunc;
   NumberListArgsFunc m_varFunc;
   PWNumberListArgsFunc m_sumx2py2Func;
   PWNumberListArgsFunc m_sumx2my2Func;
   PWNumberListArgsFunc m_sumxmy2Func;
   PWNumberListArgsFunc m_covarFunc;
   PWNumberListArgsFunc m_slopeFunc;
   PWNumberListArgsFunc m_interceptFunc;
   PWNumberListArgsFunc m_forecastFunc;
   PWNumberListArgsFunc m_pearsonFunc;
   PWNumberListArgsFunc m_rsqFunc;
   PWNumberListArgsFunc m_steyxFunc;
   PWNumberListArgsFunc m_chitestFunc;
   DateTime m_date;
   StringParser m_stringParser;
   ReferenceParser m_referenceParser;
   BookIterator m_bookIterator;
   ValueCriteria m_valueCriteria;
   ValueFormat m_valFormat;
   FormatBuffer m_formatBuffer;
   TArea m_range1;
   TArea m_range2;
   Region m_region;
   ValueArray m_array;
   Value m_firstVal;
   FuncContext m_addinFuncContext;
   CharBuffer m_cb;
   CharBuffer[] m_ROBufs;
   com.f1j.util.Value[] m_mems;
   IndexExtension indexExtension;
   /**
    * Advanced only by rand.
    */
   private int m_iSeed;
   /**
    * Stack of cells suspended by lookAhead, innermost first.
    */
   LookAheadInfo m_firstLookAheadInfo;
   /**
    * Stack of defined names being evaluated, innermost first; isBusy searches it to detect
    * recursion.
    */
   DefinedNameInfo m_firstDefinedNameInfo;
   /**
    * Free list of frames returned by popDefinedName and reused by startFormula.
    */
   DefinedNameInfo m_unusedDefinedNameInfos;
   /**
    * Statistics counters, incremented only inside assertion blocks, so they stay zero when
    * assertions are disabled.
    */
   static long m_iReusedDefinedNameValue;
   static long m_iCalcedDefinedName;
   static long m_iLookedAhead;
   static long m_iLookedWithoutCalc;
   static long m_iLookedWithCalc;
   static long m_iCalced;
   /**
    * Count reported to add-in functions through getArgumentCount.
    */
   public int m_iArgumentCount;

   /**
    * Reads the clock at most once per recalculation pass, so every use of the current time in one
    * pass sees the same number.
    */
   double getNow() {
      RelatedBooks books;
      if ((books = this.m_relatedBooks).m_iNowLastChangeCount != this.m_iCalcChangeCount) {
         books.m_now.getDateTime(this.m_calcEngine.m_group);
         books.m_now.dateTimeToNumber();
         books.m_dNow = books.m_now.m_nNumber;
         books.m_iNowLastChangeCount = this.m_iCalcChangeCount;
      }

      return books.m_dNow;
   }

   /**
    * getNow is called first so that m_now is current. dateToNumber then overwrites m_now's number
    * with the date part, which is harmless because m_dNow has already been captured.
    */
   double getToday() {
      RelatedBooks books;
      if ((books = this.m_relatedBooks).m_iTodayLastChangeCount != this.m_iCalcChangeCount) {
         this.getNow();
         books.m_now.dateToNumber();
         books.m_dToday = books.m_now.m_nNumber;
         books.m_iTodayLastChangeCount = this.m_iCalcChangeCount;
      }

      return books.m_dToday;
   }

   /**
    * Grows the stack when fewer than 50 slots remain above the top slot.
    */
   final void checkStackSize() {
      if (this.m_val.m_nVal + 50 > this.m_iStackSize) {
         this.growStack();
      }

   }

   /**
    * Grows by half, but to at least the top index plus 50; for example, size 100 with the top at
    * 80 grows to 150. Existing Value objects are carried over, so m_val and saved slot references
    * stay valid.
    */
   void growStack() {
      int newSize;
      if ((newSize = this.m_iStackSize + this.m_iStackSize / 2) < this.m_val.m_nVal + 50) {
         newSize = this.m_val.m_nVal + 50;
      }

      Value[] newVals = new Value[newSize];
      System.arraycopy(this.m_vals, 0, newVals, 0, this.m_iStackSize);
      // Links new slots onto the chain starting from the old last slot. The first new slot gets
      // its forward link after the loop.
      Value prev = newVals[this.m_iStackSize - 1];

      Value value;
      for(int index = this.m_iStackSize; index < newSize; ++index) {
         (value = newVals[index] = new Value(this, this.m_calcEngine.m_group)).m_nVal = (short)index;
         if (index > this.m_iStackSize) {
            prev.m_next = value;
         }

         value.m_prev = prev;
         prev = value;
      }

      newVals[this.m_iStackSize - 1].m_next = newVals[this.m_iStackSize];
      this.m_vals = newVals;
      this.m_iStackSize = newSize;
   }

   /**
    * Builds the m_firstVal sentinel and 100 linked slots, a separate save chain, and the scratch
    * objects, then seeds the random generator.
    */
   Evaluator(CalcEngine calcEngine) {
      this.m_bHyperlink = false;
      this.m_dArray1 = null;
      this.m_dArray2 = null;
      this.m_dArray3 = null;
      this.m_dArray4 = null;
      this.m_dArray5 = null;
      this.m_irow = null;
      this.m_jcol = null;
      this.m_jord = null;
      this.m_intArraySizes = 0;
      this.m_db = null;
      this.m_resultArray = new ValueArray();
      this.m_IMSum = null;
      this.m_IMProduct = null;
      this.m_averageAFunc = null;
      this.m_stdevPAFunc = null;
      this.m_stdevAFunc = null;
      this.m_varPAFunc = null;
      this.m_varAFunc = null;
      this.m_maxAFunc = null;
      this.m_minAFunc = null;
      this.m_modeVectorFunc = null;
      this.m_gcdFunc = null;
      this.m_lcmFunc = null;
      this.m_fvScheduleFunc = null;
      this.m_vectorFunc = null;
      this.m_avedevFunc = null;
      this.m_devsqFunc = null;
      this.m_skewFunc = null;
      this.m_kurtFunc = null;
      this.m_geomeanFunc = null;
      this.m_harmeanFunc = null;
      this.m_frequencyFunc = null;
      this.m_largeFunc = null;
      this.m_smallFunc = null;
      this.m_ztestFunc = null;
      this.m_varFunc = null;
      this.m_sumx2py2Func = null;
      this.m_sumx2my2Func = null;
      this.m_sumxmy2Func = null;
      this.m_covarFunc = null;
      this.m_slopeFunc = null;
      this.m_interceptFunc = null;
      this.m_forecastFunc = null;
      this.m_pearsonFunc = null;
      this.m_rsqFunc = null;
      this.m_steyxFunc = null;
      this.m_chitestFunc = null;
      this.m_calcEngine = calcEngine;
      this.bli = this.m_calcEngine.m_group.getBasicLocaleInfo();
      Value prev = this.m_firstVal = new Value(this, this.m_calcEngine.m_group);
      this.m_val = this.m_firstVal;
      // The sentinel's index of -1 sits below slot 0; the first push makes slot 0 the top.
      this.m_firstVal.m_nVal = -1;
      int count = 100;
      Value[] vals = new Value[count];

      for(int index = 0; index < count; ++index) {
         Value value = new Value(this, this.m_calcEngine.m_group);
         prev.m_next = value;
         vals[index] = value;
         value.m_nVal = (short)index;
         value.m_prev = prev;
         prev = value;
      }

      Value savePrev = new Value(this, this.m_calcEngine.m_group);
      Value[] saveVals = new Value[count];

      for(int index = 0; index < count; ++index) {
         Value value = new Value(this, this.m_calcEngine.m_group);
         savePrev.m_next = value;
         saveVals[index] = value;
         value.m_nVal = (short)index;
         value.m_prev = savePrev;
         savePrev = value;
      }

      this.m_vals = vals;
      this.m_iStackSize = vals.length;
      this.m_saveVals = saveVals;
      this.m_date = new DateTime();
      this.m_date1 = new DateTime();
      this.m_date2 = new DateTime();
      this.m_date3 = new DateTime();
      this.m_date4 = new DateTime();
      this.m_date5 = new DateTime();
      this.m_date6 = new DateTime();
      this.m_array1 = new ValueArray();
      this.m_array2 = new ValueArray();
      this.m_array3 = new ValueArray();
      this.m_array4 = new ValueArray();
      this.m_array5 = new ValueArray();
      this.m_stringParser = new StringParser(this.m_calcEngine.m_group);
      this.m_referenceParser = new ReferenceParser();
      this.m_bookIterator = new BookIterator();
      this.m_valueCriteria = new ValueCriteria(this.m_calcEngine.m_group);
      this.m_valFormat = new ValueFormat();
      this.m_formatBuffer = new FormatBuffer();
      this.m_range1 = new TArea();
      this.m_range2 = new TArea();
      this.m_region = new Region();
      this.m_region2 = new Region();
      this.m_array = new ValueArray();
      // OR-ing with 1 makes the seed odd, so it cannot start at zero.
      this.m_iSeed = Math.abs((int)System.currentTimeMillis()) | 1;
      // rand also pushes a slot. evaluateCells and evaluateCell reset m_val to m_firstVal before
      // use.
      this.rand();
   }

   /**
    * Evaluators cannot be copied; both Mutable operations throw.
    */
   @Override
   public Mutable newInstance(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void copy(Const source, CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   final Value[] getCellValues() {
      return this.m_vals;
   }

   /**
    * Drops per-pass references to books, cells, tokens and related books so they are not held
    * between recalculations.
    */
   void finishRecalc() {
      this.m_book = null;
      this.m_sheet = null;
      this.m_nextCell = null;
      this.m_calcCell = null;
      this.m_lookToken = null;
      this.m_calcToken = null;
      this.m_relatedBooks = null;
      this.m_referenceParser.clear();
   }

   /**
    * Suspends the current formula and makes lookedAtCell the cell being calculated. The caller
    * returns false, and evaluate() keeps running, now on the looked-at cell's tokens.
    */
   final void lookAhead(Cell lookedAtCell, boolean popValue) throws InterruptedException {
      LookAheadInfo info = new LookAheadInfo();
      info.m_calcCell = this.m_calcCell;
      info.m_iRelativeRowOffset = this.m_iRelativeRowOffset;
      info.m_iRelativeColOffset = this.m_iRelativeColOffset;
      info.m_iMaxChangeCount = this.m_iMaxChangeCount;
      info.m_bCircular = this.m_bCircular;
      info.m_lookedAtCell = lookedAtCell;
      info.m_firstDefinedNameInfo = this.m_firstDefinedNameInfo;
      // Defined-name frames belong to the suspended formula, so the looked-at cell starts with
      // none; popLookAhead puts them back.
      this.m_firstDefinedNameInfo = null;
      info.m_calcToken = this.m_calcToken;
      info.m_lookToken = this.m_lookToken;
      info.m_bLooking = this.m_bLooking;
      info.m_bLookAheadWhenCalcing = this.m_bLookAheadWhenCalcing;
      info.m_bPopValue = popValue;
      info.m_next = this.m_firstLookAheadInfo;
      this.m_firstLookAheadInfo = info;
      this.m_calcCell = lookedAtCell;
      this.startFormulaCell();
      // Nested formulas keep using the same stack, so room is ensured for the added depth.
      this.checkStackSize();
      assert new Debug.AssertBlock() {
         @Override
         protected void run() {
            synchronized(this.getClass()) {
               ++Evaluator.m_iLookedAhead;
            }
         }
      }.result();

   }

   /**
    * Main recalculation loop. It takes cells from m_nextCell until the list is exhausted, and
    * skips cells already checked in this pass, for example those reached earlier through a
    * look-ahead.
    */
   void evaluateCells() throws InterruptedException {
      this.m_val = this.m_firstVal;
      this.m_bDefaultLookAheadWhenCalcing = true;

      while(this.m_nextCell != null) {
         if (this.m_bAllowInterrupts) {
            this.m_calcEngine.m_group.checkForInterrupt();
         }

         Cell cell = this.m_calcCell = this.m_nextCell;
         this.m_nextCell = this.m_nextCell.m_next;
         if (cell.getLastChangeCountChecked() < this.m_iCalcChangeCount) {
            assert !cell.isBusy();

            assert this.m_lookToken == null && this.m_calcToken == null && !this.m_bLooking;

            // Marking the cell busy lets the forward-reference checks detect references back to it
            // as circular.
            cell.setBusy();
            this.m_bCircular = cell.isCircular();
            this.m_iMaxChangeCount = cell.getLastChangeCount();
            this.m_iRelativeRowOffset = cell.m_iRow;
            this.m_iRelativeColOffset = cell.m_iCol;
            this.m_sheet = cell.m_sheet;
            this.m_book = this.m_sheet.m_book;
            Formula formula;
            // With none of the mask 24577 flag bits set, the formula is first scanned in look
            // mode. A last change count of 65535 sends it straight to calculation with the
            // forced-recalc count.
            if (((formula = cell.m_formula).m_iFlags & 24577) == 0) {
               if (this.m_iMaxChangeCount != 65535) {
                  this.m_bLooking = true;
                  this.m_lookToken = formula.m_firstToken;
                  this.m_lookToken.look(this);
               } else {
                  cell.setLastChangeCount(this.m_iMaxChangeCount = this.m_iChangeCountForForcedRecalc);
                  this.m_bLookAheadWhenCalcing = true;
                  this.m_calcToken = formula.m_firstToken;
                  this.m_calcToken.evaluate(this);
               }
            } else {
               if (this.m_iMaxChangeCount == 65535) {
                  cell.setLastChangeCount(this.m_iMaxChangeCount = this.m_iChangeCountForForcedRecalc);
               }

               // Flag bit 1 makes the cell count as changed in this pass, so it always
               // recalculates and propagates.
               if ((formula.m_iFlags & 1) != 0) {
                  this.m_iMaxChangeCount = this.m_iCalcChangeCount;
               }

               this.m_bLookAheadWhenCalcing = true;
               this.m_calcToken = formula.m_firstToken;
               this.m_calcToken.evaluate(this);
            }

            assert this.m_iMaxChangeCount <= this.m_iCalcChangeCount;

            // The first token has already run; evaluate() finishes the formula and any look-aheads
            // it starts.
            this.evaluate();

            assert this.m_val == this.m_firstVal;
         }
      }

   }

   /**
    * Calculates one cell directly, with no look mode, look-ahead, interrupts or list handling.
    */
   void evaluateCell(Cell cell) {
      this.m_val = this.m_firstVal;
      this.m_bLookAheadWhenCalcing = false;
      this.m_bDefaultLookAheadWhenCalcing = false;
      this.m_bCircular = false;
      this.m_bAllowInterrupts = false;
      this.m_nextCell = null;
      this.m_calcCell = cell;
      assert !cell.isBusy();

      assert this.m_lookToken == null && this.m_calcToken == null && !this.m_bLooking;

      cell.setBusy();
      this.m_iRelativeRowOffset = cell.m_iRow;
      this.m_iRelativeColOffset = cell.m_iCol;
      this.m_sheet = cell.m_sheet;
      this.m_book = this.m_sheet.m_book;

      try {
         this.m_calcToken = cell.m_formula.m_firstToken;
         this.m_calcToken.evaluate(this);
         this.evaluate();
      } catch (InterruptedException e) {
         // Interrupts are disabled here, so an InterruptedException is only logged.
         this.logExceptionAndAssert(e);
      }

      assert this.m_val == this.m_firstVal;

      // A last change count of 65535 with a checked count of 0 makes the next evaluateCells pass
      // take this cell's forced-calculation path.
      cell.setLastChangeCount(65535);
      cell.setLastChangeCountChecked(0);
   }

   /**
    * Same setup as evaluateCells, but it only sets m_lookToken or m_calcToken; the already running
    * evaluate() loop picks them up.
    */
   final void startFormulaCell() throws InterruptedException {
      assert !this.m_calcCell.isBusy();

      this.m_calcCell.setBusy();
      this.m_bCircular = this.m_calcCell.isCircular();
      this.m_iMaxChangeCount = this.m_calcCell.getLastChangeCount();
      this.m_iRelativeRowOffset = this.m_calcCell.m_iRow;
      this.m_iRelativeColOffset = this.m_calcCell.m_iCol;
      this.m_sheet = this.m_calcCell.m_sheet;
      this.m_book = this.m_sheet.m_book;
      Formula formula;
      if (((formula = this.m_calcCell.m_formula).m_iFlags & 24577) == 0) {
         if (this.m_iMaxChangeCount != 65535) {
            this.m_lookToken = formula.m_firstToken;
            this.m_calcToken = null;
            this.m_bLooking = true;
         } else {
            this.m_calcCell.setLastChangeCount(this.m_iMaxChangeCount = this.m_iChangeCountForForcedRecalc);
            this.m_calcToken = formula.m_firstToken;
            this.m_lookToken = null;
            this.m_bLooking = false;
            this.m_bLookAheadWhenCalcing = true;
         }
      } else {
         if (this.m_iMaxChangeCount == 65535) {
            this.m_calcCell.setLastChangeCount(this.m_iMaxChangeCount = this.m_iChangeCountForForcedRecalc);
         }

         if ((formula.m_iFlags & 1) != 0) {
            this.m_iMaxChangeCount = this.m_iCalcChangeCount;
         }

         this.m_calcToken = formula.m_firstToken;
         this.m_lookToken = null;
         this.m_bLooking = false;
         this.m_bLookAheadWhenCalcing = true;
      }

      assert this.m_iMaxChangeCount <= this.m_iCalcChangeCount;

   }

   /**
    * Enters a defined name's formula. It pushes the cached value when the name was already
    * evaluated in this pass; otherwise it opens a DefinedNameInfo frame and switches the token
    * stream to the name's formula.
    */
   final void startFormula(DefinedName definedName, SheetImpl sheet, boolean isValueOperand) {
      assert definedName != null;

      assert definedName.getFormula() != null || definedName.m_value != null && definedName.m_value.isError();

      assert !this.isBusy(definedName);

      assert definedName.getBook() == sheet.m_book;

      if (definedName.getLastChangeCountChecked() >= this.m_iCalcChangeCount) {
         assert new Debug.AssertBlock() {
            @Override
            protected void run() {
               synchronized(this.getClass()) {
                  ++Evaluator.m_iReusedDefinedNameValue;
               }

               assert definedName.m_value != null && definedName.getLastChangeCount() <= Evaluator.this.m_iCalcChangeCount;

            }
         }.result();
         // In look mode no value is pushed, matching popDefinedName, which pops one slot when
         // looking.
         if (!this.m_bLooking) {
            (this.m_val = this.m_val.m_next).copy((Value)definedName.m_value);
         }

         // A cached name still contributes its change count to the dependent formula.
         if (definedName.getLastChangeCount() > this.m_iMaxChangeCount) {
            this.m_iMaxChangeCount = definedName.getLastChangeCount();
         }
      } else {
         assert new Debug.AssertBlock() {
            @Override
            protected void run() {
               synchronized(this.getClass()) {
                  ++Evaluator.m_iCalcedDefinedName;
               }
            }
         }.result();

         DefinedNameInfo info;
         if ((info = this.m_unusedDefinedNameInfos) != null) {
            this.m_unusedDefinedNameInfos = info.m_next;
         } else {
            info = new DefinedNameInfo();
         }

         info.m_definedName = definedName;
         info.m_bIsValueOperand = isValueOperand;
         info.m_calcToken = this.m_calcToken;
         info.m_lookToken = this.m_lookToken;
         info.m_bLooking = this.m_bLooking;
         info.m_bLookAheadWhenCalcing = this.m_bLookAheadWhenCalcing;
         info.m_iMaxChangeCount = this.m_iMaxChangeCount;
         info.m_sheet = this.m_sheet;
         // The name's own change count becomes the base; the outer maximum is saved in the frame
         // and merged back by popDefinedName.
         this.m_iMaxChangeCount = definedName.getLastChangeCount();
         if (this.m_iMaxChangeCount == 65535) {
            definedName.setLastChangeCount(this.m_iMaxChangeCount = this.m_iChangeCountForForcedRecalc);
         }

         Formula formula = (Formula)definedName.getFormula();
         // The result is cached only if the formula evaluates to a value, or if the name is not
         // used as a value operand.
         info.m_isReusableEvaluation = formula.evaluatesToValue() || !info.m_bIsValueOperand;
         if ((formula.m_iFlags & 1) != 0) {
            this.m_iMaxChangeCount = this.m_iCalcChangeCount;
         }

         this.m_book = sheet.m_book;
         this.m_sheet = sheet;
         this.m_calcToken = formula.m_firstToken;
         this.m_lookToken = null;
         this.m_bLooking = false;
         this.m_bLookAheadWhenCalcing = this.m_bDefaultLookAheadWhenCalcing;
         info.m_next = this.m_firstDefinedNameInfo;
         this.m_firstDefinedNameInfo = info;
         this.checkStackSize();
      }
   }

   /**
    * Finishes a look-ahead. It moves the looked-at cell into the right formula-cell list, restores
    * the suspended formula, and resumes a range scan that the look-ahead interrupted.
    */
   final void popLookAhead() throws InterruptedException {
      LookAheadInfo info = this.m_firstLookAheadInfo;

      assert this.m_calcCell.getFormulaCellList() > 0;

      // The looked-at cell may be the next one queued in evaluateCells; skipping it avoids
      // visiting it again.
      if (this.m_calcCell == this.m_nextCell) {
         this.m_nextCell = this.m_calcCell.m_next;
      }

      this.m_relatedBooks.m_formulaCellLists[this.m_calcCell.getFormulaCellList()].remove(this.m_calcCell);
      int list;
      // The cell goes into list 2 when its change count is at least 2, otherwise into list 1. If
      // that is the suspended cell's list, it is placed just before that cell so dependencies come
      // first in later passes.
      if ((list = this.m_iMaxChangeCount >= 2 ? 2 : 1) == info.m_calcCell.getFormulaCellList()) {
         this.m_relatedBooks.m_formulaCellLists[list].insertBefore(info.m_calcCell, this.m_calcCell);
      } else {
         this.m_relatedBooks.m_formulaCellLists[list].add(this.m_calcCell);
      }

      this.m_firstLookAheadInfo = info.m_next;
      this.m_calcToken = info.m_calcToken;
      this.m_lookToken = info.m_lookToken;
      this.m_firstDefinedNameInfo = info.m_firstDefinedNameInfo;
      this.m_calcCell = info.m_calcCell;
      if (info.m_bCircular) {
         this.m_bCircular = true;
      }

      // The stack is adjusted for the resumed formula. Which branch runs depends on popValue and
      // on whether the looked-at cell finished in look mode; the reference-push path drops a
      // leftover slot, and the value-push path pushes the looked-at cell's value.
      if (info.m_bPopValue) {
         if (!this.m_bLooking) {
            this.m_val = this.m_val.m_prev;
         }
      } else if (this.m_bLooking) {
         com.f1j.ss.Cell lookedAtCell = info.m_lookedAtCell;
         assert lookedAtCell != null;

         if (((this.m_val = this.m_val.m_next).m_eType = lookedAtCell.m_eType) != 2) {
            this.m_val.m_nNumber = lookedAtCell.m_nNumber;
         } else {
            this.m_val.copy(lookedAtCell);
         }
      }

      this.m_bLooking = info.m_bLooking;
      this.m_bLookAheadWhenCalcing = info.m_bLookAheadWhenCalcing;
      // The resumed formula depends on the looked-at cell, so the larger change count wins.
      if (info.m_iMaxChangeCount > this.m_iMaxChangeCount) {
         this.m_iMaxChangeCount = info.m_iMaxChangeCount;
      }

      this.m_iRelativeRowOffset = info.m_iRelativeRowOffset;
      this.m_iRelativeColOffset = info.m_iRelativeColOffset;
      this.m_sheet = this.m_calcCell.m_sheet;
      this.m_book = this.m_sheet.m_book;

      assert this.m_iMaxChangeCount <= this.m_iCalcChangeCount;

      // resume the interrupted range scan, continuing across the remaining sheets of a 3D range
      if (info.m_areaSheet != null) {
         while(true) {
            if (!this.checkForwardRefRange(info.m_areaSheet, info.m_iAreaRow, info.m_iAreaCol, info.m_iAreaRow1, info.m_iAreaCol1, info.m_iAreaRow2, info.m_iAreaCol2, info.m_bAreaFoundNullCell)) {
               this.m_firstLookAheadInfo.m_iAreaSheet1 = info.m_iAreaSheet1;
               this.m_firstLookAheadInfo.m_iAreaSheet2 = info.m_iAreaSheet2;
               break;
            }

            // The interrupted scan finished on this sheet; continue with the next sheet of a 3D
            // range from its top-left corner.
            ++info.m_iAreaSheet1;
            if (info.m_iAreaSheet1 > info.m_iAreaSheet2) {
               break;
            }

            info.m_areaSheet = info.m_areaSheet.m_book.getSheetImpl(info.m_iAreaSheet1);
            info.m_iAreaRow = info.m_iAreaRow1;
            info.m_iAreaCol = info.m_iAreaCol1;
         }

         // Clearing this marks the scan as finished for this frame.
         info.m_areaSheet = null;
      }
   }

   /**
    * Pushes an error slot.
    */
   public void evaluate(short error) {
      this.getPreIncVal().setError(error);
   }

   /**
    * Evaluates a formula in another context, such as a given sheet and origin, without look-ahead.
    * The result is left on the stack, and the caller's sheet, offsets, token and look-ahead flags
    * are restored.
    */
   public void evaluate(Formula formula, SheetImpl sheet, int rowOffset, int colOffset) throws InterruptedException {
      assert this.m_lookToken == null && !this.m_bLooking;

      this.checkStackSize();
      BookImpl savedBook = this.m_book;
      SheetImpl savedSheet = this.m_sheet;
      int savedRowOffset = this.m_iRelativeRowOffset;
      int savedColOffset = this.m_iRelativeColOffset;
      boolean savedLookAhead = this.m_bLookAheadWhenCalcing;
      boolean savedDefaultLookAhead = this.m_bDefaultLookAheadWhenCalcing;
      Token savedCalcToken = this.m_calcToken;
      this.m_sheet = sheet;
      this.m_book = sheet.m_book;
      this.m_iRelativeRowOffset = rowOffset;
      this.m_iRelativeColOffset = colOffset;
      this.m_bLooking = false;
      this.m_bDefaultLookAheadWhenCalcing = false;
      this.m_bLookAheadWhenCalcing = false;
      this.m_lookToken = null;
      this.m_calcToken = formula.m_firstToken;
      // The first token runs before the loop; the loop then continues until the token stream and
      // any defined-name frames opened by it are exhausted.
      this.m_calcToken.evaluate(this);

      do {
         if (this.m_calcToken != null) {
            this.m_calcToken.evaluate(this);
         } else {
            if (this.m_firstDefinedNameInfo == null) {
               this.m_calcToken = savedCalcToken;
               this.m_bDefaultLookAheadWhenCalcing = savedDefaultLookAhead;
               this.m_bLookAheadWhenCalcing = savedLookAhead;
               this.m_iRelativeColOffset = savedColOffset;
               this.m_iRelativeRowOffset = savedRowOffset;
               this.m_sheet = savedSheet;
               this.m_book = savedBook;
               return;
            }

            this.popDefinedName();
         }
      } while(true);
   }

   /**
    * Builds a readable cell description only when assertions are enabled; otherwise it returns
    * null.
    */
   String formatRef(Cell cell) {
      IndirectValue result = new IndirectValue<>(null);
      assert new Debug.AssertBlock() {
         @Override
         protected void run() {
            result.set("" + cell.m_sheet.getName() + "!" + cell.m_sheet.m_book.formatRCNr(cell.m_iRow, cell.m_iCol) + ":" + cell.getLastChangeCount());
         }
      }.result();

      return (String)result.get();
   }

   static final boolean isTraceTokens() {
      return false;
   }

   /**
    * Drives the token streams until the current cell is finished. Calculation tokens run first,
    * then look tokens; defined-name frames are popped as their formulas end, and look-ahead frames
    * are popped as the looked-at cells complete.
    */
   void evaluate() throws InterruptedException {
      do {
         if (this.m_calcToken != null) {
            this.m_calcToken.evaluate(this);
         } else {
            if (this.m_lookToken != null) {
               do {
                  this.m_lookToken.look(this);
               } while(this.m_lookToken != null);

               if (this.m_calcToken != null) {
                  continue;
               }
            }

            // Both streams have ended and no defined name is open, so the current cell's formula
            // is complete.
            if (this.m_firstDefinedNameInfo == null) {
               assert this.m_calcCell.isBusy();

               Value value = this.m_val;
               if (this.m_bLooking) {
                  // Look mode found a dependency newer than the cell, so the formula is
                  // recalculated from its first token with look-ahead switched off.
                  if (this.m_iMaxChangeCount > this.m_calcCell.getLastChangeCount()) {
                     this.m_bLookAheadWhenCalcing = false;
                     this.m_bLooking = false;
                     this.m_calcToken = this.m_calcCell.m_formula.m_firstToken;
                     this.m_calcToken.evaluate(this);

                     assert new Debug.AssertBlock() {
                        @Override
                        protected void run() {
                           synchronized(this.getClass()) {
                              ++Evaluator.m_iLookedWithCalc;
                           }
                        }
                     }.result();
                     continue;
                  }

                  assert new Debug.AssertBlock() {
                     @Override
                     protected void run() {
                        synchronized(this.getClass()) {
                           ++Evaluator.m_iLookedWithoutCalc;
                        }
                     }
                  }.result();

                  // No recalculation was needed; the cell is only marked as checked for this pass.
                  if (this.m_bCircular) {
                     this.m_calcCell.setCircular();

                     assert this.m_iMaxChangeCount == this.m_iCalcChangeCount;
                  }

                  this.m_calcCell.setLastChangeCountChecked(this.m_iCalcChangeCount);
                  this.m_calcCell.resetBusy();
                  // An outermost cell in look mode has no result on the stack, which is why m_val
                  // is expected at the sentinel.
                  if (this.m_firstLookAheadInfo == null) {
                     this.m_bLooking = false;
                     assert this.m_val == this.m_firstVal;
                     break;
                  }

                  this.popLookAhead();
                  continue;
               }

               assert new Debug.AssertBlock() {
                  @Override
                  protected void run() {
                     synchronized(this.getClass()) {
                        ++Evaluator.m_iCalced;
                     }
                  }
               }.result();

               value.checkValue(this);
               // An empty result is stored as zero.
               if (value.isEmpty()) {
                  value.setZero();
               }

               if (value.isNumber()) {
                  if (this.m_book.m_bPrecisionAsDisplayed) {
                     this.m_calcCell.getValueFormat().setPrecisionAsDisplayed(this.m_calcEngine.m_group, value);
                  }

                  if (this.m_bCircular) {
                     this.m_calcCell.setCircular();

                     assert this.m_iMaxChangeCount == this.m_iCalcChangeCount;

                     // A circular numeric cell in iteration mode asks for another iteration when
                     // its value moved by more than the allowed change, or when it held no number
                     // before.
                     if (this.m_book.m_bIteration && !this.m_relatedBooks.m_bIterateAgain) {
                        if (this.m_calcCell.isNumber()) {
                           double change = value.m_nNumber - this.m_calcCell.m_nNumber;
                           // For example, old 10, new 10.0005 and a maximum change of 0.001 give a
                           // change of 0.0005, so no further iteration is requested; the iteration
                           // limit also has to allow one.
                           if ((change >= (double)0.0F ? change : -change) > this.m_book.m_nMaxChange && this.m_relatedBooks.m_iCurIteration < this.m_book.m_nMaxIterations) {
                              this.m_relatedBooks.m_bIterateAgain = true;
                           }
                        } else {
                           this.m_relatedBooks.m_bIterateAgain = true;
                        }
                     }
                  }

                  this.m_calcCell.m_eType = 1;
                  this.m_calcCell.m_nNumber = value.m_nNumber;
               } else {
                  if (this.m_bCircular) {
                     this.m_calcCell.setCircular();

                     assert this.m_iMaxChangeCount == this.m_iCalcChangeCount;
                  }

                  this.m_calcCell.setRecalcValue(value);
               }

               // The cell records the highest change count it depended on; cells that read it
               // later compare against this.
               this.m_calcCell.setLastChangeCount(this.m_iMaxChangeCount);
               this.m_calcCell.setLastChangeCountChecked(this.m_iCalcChangeCount);
               this.m_calcCell.resetBusy();
               // A looked-at cell is done; resume the formula that needed it.
               if (this.m_firstLookAheadInfo != null) {
                  this.popLookAhead();
                  continue;
               }

               // A list-1 cell that picked up a change count of 2 or more moves from the stable
               // list to the variable list.
               if (this.m_calcCell.getFormulaCellList() == 1 && this.m_iMaxChangeCount >= 2) {
                  this.m_relatedBooks.m_stableFormulaCells.remove(this.m_calcCell);
                  this.m_relatedBooks.m_variableFormulaCells.add(this.m_calcCell);
               }

               assert this.m_val.m_prev == this.m_firstVal;

               // Discards the result slot now that the value is stored in the cell.
               this.m_val = this.m_firstVal;
               break;
            }

            this.popDefinedName();
         }
      } while(true);

   }

   /**
    * True when the name is being evaluated somewhere in the current chain of frames.
    */
   boolean isBusy(DefinedName name) {
      for(DefinedNameInfo info = this.m_firstDefinedNameInfo; info != null; info = info.m_next) {
         if (info.m_definedName == name) {
            return true;
         }
      }

      return false;
   }

   /**
    * Closes the innermost defined-name frame. It caches the result when allowed, restores the
    * outer token state and sheet, merges change counts, and returns the frame to the free list.
    */
   void popDefinedName() {
      DefinedNameInfo info = this.m_firstDefinedNameInfo;
      DefinedName definedName = info.m_definedName;

      assert this.isBusy(definedName);

      this.m_firstDefinedNameInfo = info.m_next;

      assert !this.isBusy(definedName);

      // Results computed inside a circular evaluation are not cached.
      if (info.m_isReusableEvaluation && definedName.m_value != null && !this.m_bCircular) {
         ((Value)definedName.m_value).copy(this.m_val);
         definedName.setLastChangeCount((char)this.m_iMaxChangeCount);
         definedName.setLastChangeCountChecked((char)this.m_iCalcChangeCount);
      }

      this.m_calcToken = info.m_calcToken;
      this.m_bLookAheadWhenCalcing = info.m_bLookAheadWhenCalcing;
      this.m_lookToken = info.m_lookToken;
      this.m_bLooking = info.m_bLooking;
      if (info.m_iMaxChangeCount > this.m_iMaxChangeCount) {
         this.m_iMaxChangeCount = info.m_iMaxChangeCount;
      }

      this.m_sheet = info.m_sheet;
      this.m_book = this.m_sheet.m_book;
      // A value operand's result is converted in place. In look mode the slot pushed for the name
      // is discarded.
      if (!this.m_bLooking) {
         if (info.m_bIsValueOperand) {
            this.m_val.checkValue(this);
         }
      } else {
         this.m_val = this.m_val.m_prev;
      }

      info.m_next = this.m_unusedDefinedNameInfos;
      this.m_unusedDefinedNameInfos = info;
   }

   /**
    * Converts both operands and leaves m_val on the left one. If the right has an error and the
    * left does not, that error is copied into the left; the method returns true only when neither
    * has an error.
    */
   boolean check2Values() {
      Value top = this.m_val;
      this.m_val.checkValue(this);
      this.m_val = this.m_val.m_prev;
      this.m_val.checkValue(this);
      if (!this.m_val.isError()) {
         if (!top.isError()) {
            return true;
         }

         this.m_val.copy(top);
      }

      return false;
   }

   /**
    * Index-based form of check2Values; the operands are the slots at index and index + 1, and the
    * result lands in the first one.
    */
   boolean check2Values(int index) {
      (this.m_val1 = this.m_vals[index]).checkValue(this);
      (this.m_val2 = this.m_vals[index + 1]).checkValue(this);
      if (!this.m_val1.isError()) {
         if (!this.m_val2.isError()) {
            return true;
         }

         this.m_val1.copy(this.m_val2);
      }

      return false;
   }

   /**
    * Both slots must convert to numbers. If only the second fails, its outcome is copied into the
    * first.
    */
   boolean check2Numbers(int index) {
      if ((this.m_val1 = this.m_vals[index]).checkNumber(this)) {
         if ((this.m_val2 = this.m_vals[index + 1]).checkNumber(this)) {
            return true;
         }

         this.m_val1.copy(this.m_val2);
      }

      return false;
   }

   /**
    * On the first failed conversion, pop(count, base) moves an error down into the base slot.
    */
   boolean checkNumbers(int count, int base) {
      for(int index = 0; index < count; ++index) {
         if (!this.m_vals[base + index].checkNumber(this)) {
            this.pop(count, base);
            return false;
         }
      }

      return true;
   }

   boolean checkTexts(int count, int base) {
      for(int index = 0; index < count; ++index) {
         if (!this.m_vals[base + index].checkText(this)) {
            this.pop(count, base);
            return false;
         }
      }

      return true;
   }

   /**
    * Scans count slots upward from m_val and copies the first error found into m_val; for example,
    * with count 3 and an error only in the second slot, m_val takes that error.
    */
   void pop(int count) {
      Value value = this.m_val;

      while(!value.isError()) {
         --count;
         if (count <= 0) {
            return;
         }

         value = value.m_next;
      }

      this.m_val.setError(value.getError());
   }

   void popAndSetError(int count, short error) {
      this.pop(count);
      if (!this.m_val.isError()) {
         this.m_val.setError(error);
      }

   }

   /**
    * Walks from the highest slot down. Once an error is seen, it is written into each lower slot,
    * so the base slot ends with the error of the lowest-indexed failing argument; for example, [5,
    * e1, e2] leaves e1 in the base slot.
    */
   void pop(int count, int base) {
      short error = 0;

      while(count-- > 0) {
         Value value;
         if ((value = this.m_vals[base + count]).isError()) {
            error = value.getError();
         }

         if (error != 0) {
            value.setError(error);
         }
      }

   }

   /**
    * Error codes already present take precedence over the given one.
    */
   void popAndSetError(int count, int base, short error) {
      this.pop(count, base);
      Value value;
      if (!(value = this.m_vals[base]).isError()) {
         value.setError(error);
      }

   }

   /**
    * Feeds each existing cell of a rectangle to func. Rows and columns past the sheet's used
    * extent are clipped; clipping, missing rows and missing cells set m_bBlankCells.
    */
   boolean evaluateListArgsFunc(ListArgsFunc func, SheetImpl sheet, int row1, int col1, int row2, int col2, int resultIndex, boolean allowErrors) {
      if (sheet == null) {
         // A missing sheet is error code 4 in the result slot.
         this.m_vals[resultIndex].setError((short)4);
         return false;
      } else {
         if (row2 > sheet.getRow2()) {
            row2 = sheet.getRow2();
            this.m_bBlankCells = true;
         }

         for(int rowIndex = row1; rowIndex <= row2; ++rowIndex) {
            Row row = sheet.m_rows.get(rowIndex);
            if (row != null) {
               int lastCol = col2;
               if (col2 > row.getCell2()) {
                  lastCol = row.getCell2();
                  this.m_bBlankCells = true;
               }

               com.f1j.ss.Cell[] cells = row.m_cells;

               for(int colIndex = col1; colIndex <= lastCol; ++colIndex) {
                  com.f1j.ss.Cell cell = cells[colIndex];
                  if (cell != null) {
                     // Without allowErrors, the first error cell ends the enumeration and becomes
                     // the result.
                     if (cell.isError() && !allowErrors) {
                        this.m_vals[resultIndex].setError(cell.getError());
                        return false;
                     }

                     func.enumerate(this.m_calcEngine.m_group, cell);
                  } else {
                     this.m_bBlankCells = true;
                  }
               }
            } else {
               this.m_bBlankCells = true;
            }
         }

         return true;
      }
   }

   /**
    * Feeds every argument from base to base + count - 1 to func, expanding cells, areas, regions,
    * 3D ranges and arrays. func.finish writes the result into the base slot, and a stop on error
    * goes through pop(count, base).
    */
   void evaluateListArgsFunc(ListArgsFunc func, int count, int base, boolean allowErrors) {
      this.m_bBlankCells = false;
      func.init();

      for(int argIndex = 0; argIndex < count; ++argIndex) {
         Value value;
         if ((value = this.m_vals[base + argIndex]).isCell()) {
            // A cell reference without a sheet is error code 4.
            if (value.m_sheet == null) {
               value.setError((short)4);
               this.pop(count, base);
               return;
            }

            com.f1j.ss.Cell cell;
            if ((cell = value.m_sheet.getCell(value.getRow1(), value.getCol1())) != null) {
               if (cell.isError() && !allowErrors) {
                  value.setError(cell.getError());
                  this.pop(count, base);
                  return;
               }

               func.enumerate(this.m_calcEngine.m_group, cell);
            } else {
               this.m_bBlankCells = true;
            }
         } else if (value.isArea()) {
            if (!this.evaluateListArgsFunc(func, value.m_sheet, value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2(), base, allowErrors)) {
               this.pop(count, base);
               return;
            }
         } else if (value.isRegion()) {
            for(int areaIndex = 0; areaIndex < value.m_region.getAreaCount(); ++areaIndex) {
               TArea area = value.m_region.getArea(areaIndex);
               if (!this.evaluateListArgsFunc(func, value.m_region.m_sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), base, allowErrors)) {
                  this.pop(count, base);
                  return;
               }
            }
         } else if (value.isArea3d()) {
            for(int sheetIndex = value.m_nSheet1; sheetIndex <= value.m_nSheet2; ++sheetIndex) {
               if (!this.evaluateListArgsFunc(func, value.m_book.getSheetImpl(sheetIndex), value.m_nRow1, value.m_nCol1, value.m_nRow2, value.m_nCol2, base, allowErrors)) {
                  this.pop(count, base);
                  return;
               }
            }
         } else if (!value.isROArray() && !value.isRWArray()) {
            if (value.isError() && !allowErrors) {
               this.pop(count, base);
               return;
            }

            func.enumerate(this, value);
         } else {
            // Array elements are enumerated row by row; with errors not allowed, the first error
            // element is copied into the argument's slot.
            ValueArray array = value.isROArray() ? value.m_roArray : value.m_rwArray;
            int rowCount = array.getRowCount();
            int colCount = array.getColCount();

            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
               com.f1j.util.Value[] row = array.getRow(rowIndex);

               for(int colIndex = 0; colIndex < colCount; ++colIndex) {
                  com.f1j.util.Value element = row[colIndex];
                  if (!allowErrors && element.isError()) {
                     value.copy(element);
                     this.pop(count, base);
                     return;
                  }

                  func.enumerate(this.m_calcEngine.m_group, element);
               }
            }
         }
      }

      func.finish(this.m_vals[base]);
   }

   /**
    * Number-only form: non-number cells are skipped, except in the Lotus case, and an error cell
    * ends the enumeration. Missing rows or cells are not reported as blanks.
    */
   boolean evaluateListArgsFunc(NumberListArgsFunc func, SheetImpl sheet, int row1, int col1, int row2, int col2, int resultIndex) {
      if (sheet == null) {
         this.m_vals[resultIndex].setError((short)4);
         return false;
      } else {
         if (row2 > sheet.getRow2()) {
            row2 = sheet.getRow2();
         }

         for(int rowIndex = row1; rowIndex <= row2; ++rowIndex) {
            Row row;
            if ((row = sheet.getRow(rowIndex)) != null) {
               int lastCol = col2;
               if (col2 > row.getCell2()) {
                  lastCol = row.getCell2();
               }

               for(int colIndex = col1; colIndex <= lastCol; ++colIndex) {
                  com.f1j.ss.Cell cell;
                  if ((cell = row.getCell(colIndex)) != null) {
                     if (cell.isNumber()) {
                        func.enumerate(cell.m_nNumber);
                     } else {
                        if (cell.isError()) {
                           this.m_vals[resultIndex].setError(cell.getError());
                           return false;
                        }

                        // The Lotus rule is taken from the current sheet. Unless eLotusConsider0
                        // is set, text counts as 0 and other non-numbers count as 1 or 0 depending
                        // on their number field.
                        if (this.m_sheet.m_bLotusEvaluation && (this.m_nEvaluatorLogicFlags & 1) == 0) {
                           if (cell.isText()) {
                              func.enumerate((double)0.0F);
                           } else {
                              func.enumerate(cell.m_nNumber != (double)0.0F ? (double)1.0F : (double)0.0F);
                           }
                        }
                     }
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Number-only form of the argument walk. Scalars must convert to numbers (error code 3
    * otherwise), and array elements that are neither numbers nor errors are skipped.
    */
   void evaluateListArgsFunc(NumberListArgsFunc func, int count, int base) {
      func.init();

      for(int argIndex = 0; argIndex < count; ++argIndex) {
         Value value;
         if ((value = this.m_vals[base + argIndex]).isCell()) {
            if (value.m_sheet == null) {
               value.setError((short)4);
               this.pop(count, base);
               return;
            }

            com.f1j.ss.Cell cell;
            if ((cell = value.m_sheet.getCell(value.getRow1(), value.getCol1())) != null) {
               if (cell.isNumber()) {
                  func.enumerate(cell.m_nNumber);
               } else {
                  if (cell.isError()) {
                     value.setError(cell.getError());
                     this.pop(count, base);
                     return;
                  }

                  if (this.m_sheet.m_bLotusEvaluation && (this.m_nEvaluatorLogicFlags & 1) == 0) {
                     if (cell.isText()) {
                        func.enumerate((double)0.0F);
                     } else {
                        func.enumerate(cell.m_nNumber != (double)0.0F ? (double)1.0F : (double)0.0F);
                     }
                  }
               }
            }
         } else if (value.isArea()) {
            if (!this.evaluateListArgsFunc(func, value.m_sheet, value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2(), base)) {
               this.pop(count, base);
               return;
            }
         } else if (value.isRegion()) {
            for(int areaIndex = 0; areaIndex < value.m_region.getAreaCount(); ++areaIndex) {
               TArea area = value.m_region.getArea(areaIndex);
               if (!this.evaluateListArgsFunc(func, value.m_region.m_sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), base)) {
                  this.pop(count, base);
                  return;
               }
            }
         } else if (value.isNumber()) {
            func.enumerate(value.m_nNumber);
         } else if (value.isArea3d()) {
            for(int sheetIndex = value.m_nSheet1; sheetIndex <= value.m_nSheet2; ++sheetIndex) {
               if (!this.evaluateListArgsFunc(func, value.m_book.getSheetImpl(sheetIndex), value.m_nRow1, value.m_nCol1, value.m_nRow2, value.m_nCol2, base)) {
                  this.pop(count, base);
                  return;
               }
            }
         } else if (!value.isROArray() && !value.isRWArray()) {
            if (!value.checkNumber(this)) {
               if (!value.isError()) {
                  value.setError((short)3);
               }

               this.pop(count, base);
               return;
            }

            func.enumerate(value.m_nNumber);
         } else {
            ValueArray array = value.isROArray() ? value.m_roArray : value.m_rwArray;
            int rowCount = array.getRowCount();
            int colCount = array.getColCount();

            for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
               com.f1j.util.Value[] row = array.getRow(rowIndex);

               for(int colIndex = 0; colIndex < colCount; ++colIndex) {
                  com.f1j.util.Value element;
                  if ((element = row[colIndex]).isNumber()) {
                     func.enumerate(element.m_nNumber);
                  } else if (element.isError()) {
                     value.setError(element.getError());
                     this.pop(count, base);
                     return;
                  }
               }
            }
         }
      }

      func.finish(this.m_vals[base]);
   }

   /**
    * Add-in arguments are indexed from the top slot, where the add-in call's arguments start.
    */
   @Override
   public com.f1j.addin.Value getArgument(int index) {
      return this.m_vals[this.m_val.m_nVal + index];
   }

   @Override
   public int getArgumentCount() {
      return this.m_iArgumentCount;
   }

   /**
    * Add-in results are written into the top slot.
    */
   @Override
   public void setReturnValue(boolean value) {
      this.m_val.setValue(value);
   }

   @Override
   public void setReturnValue(double value) {
      this.m_val.setValue(value);
   }

   @Override
   public void setReturnValue(short error) {
      this.m_val.setError(error);
   }

   @Override
   public void setReturnValue(String text) {
      // Allocates a text buffer of the string's length and fills it from the string.
      this.m_val.makeEmptyText(text.length()).init(text);
   }

   @Override
   public void setReturnValue(StringBuffer buffer) {
      this.setReturnValue(buffer.toString());
   }

   /**
    * Saved state of a formula suspended by lookAhead, restored by popLookAhead. The area fields
    * hold an interrupted range scan.
    */
   static class LookAheadInfo {
      Cell m_calcCell;
      int m_iRelativeRowOffset;
      int m_iRelativeColOffset;
      int m_iMaxChangeCount;
      boolean m_bCircular;
      boolean m_bLooking;
      com.f1j.ss.Cell m_lookedAtCell;
      DefinedNameInfo m_firstDefinedNameInfo;
      Token m_calcToken;
      Token m_lookToken;
      boolean m_bLookAheadWhenCalcing;
      /**
       * True when the suspending call pushed a reference, false when pushRefV skipped pushing a
       * value.
       */
      boolean m_bPopValue;
      /**
       * Non-null only when the look-ahead interrupted a range scan; m_iAreaRow and m_iAreaCol are
       * the resume point.
       */
      SheetImpl m_areaSheet;
      int m_iAreaRow;
      int m_iAreaCol;
      int m_iAreaRow1;
      int m_iAreaCol1;
      int m_iAreaRow2;
      int m_iAreaCol2;
      boolean m_bAreaFoundNullCell;
      /**
       * Current and last sheet index of an interrupted 3D range scan.
       */
      int m_iAreaSheet1;
      int m_iAreaSheet2;
      LookAheadInfo m_next;
   }

   /**
    * Frame for a defined name being evaluated. It holds the outer token state, sheet and maximum
    * change count that popDefinedName restores.
    */
   static class DefinedNameInfo {
      DefinedName m_definedName;
      boolean m_bIsValueOperand;
      /**
       * Whether popDefinedName may store the result as the name's cached value.
       */
      boolean m_isReusableEvaluation;
      boolean m_bLookAheadWhenCalcing;
      Token m_calcToken;
      Token m_lookToken;
      boolean m_bLooking;
      int m_iMaxChangeCount;
      SheetImpl m_sheet;
      DefinedNameInfo m_next;
   }
}
