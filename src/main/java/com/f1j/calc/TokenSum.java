/*
 * Adds up a variable number of arguments taken from the evaluator's value stack, walking them in
 * order through their next links. Numbers add directly, cell references and areas are read cell by
 * cell, and arrays are scanned element by element. The first error met stops the walk and puts
 * that error in the result slot. Otherwise the total overwrites the first argument's slot.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.ss.Region;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.ValueArray;

public class TokenSum extends TokenFuncVar {

  public TokenSum(int iArgCount, int iAttributes) {
    super(Func.getFunc(4), iArgCount, (short)66, iAttributes);
  }

  @Override
  public Token clone(CopyInfo xlat) {
    return new TokenSum(m_bArgCount, getAttributes());
  }

  @Override
  public void evaluate(Evaluator evaluator) {
    evaluator.m_calcToken = m_next;
    // Cleared so that the first-error rule in sum starts fresh for this call.
    evaluator.m_eError = 0;
    double rSum = 0.0D;
    int iArgCount = m_bArgCount;
    // m_nVal is the top argument's index, so with 3 arguments and the top at 10 the first sits at
    // 8. That slot becomes the one the result is written to.
    evaluator.m_val = evaluator.m_vals[evaluator.m_val.m_nVal - iArgCount + 1];

    for(Value value1 = evaluator.m_val; iArgCount > 0; --iArgCount) {
      boolean _default = false;
      SheetImpl sheet;
      switch(value1.m_eType) {
      case 1:
        rSum += value1.m_nNumber;
        break;
      case 5:
        sheet = value1.m_sheet;
        if(sheet == null) {
          evaluator.m_eError = 4;
          _default = true;
        } else {
          com.f1j.ss.Cell cell = sheet.getCell(value1.getRow1(), value1.getCol1());
          if(cell != null) {
            if(cell.isNumber()) {
              rSum += cell.m_nNumber;
            } else if(cell.isError()) {
              _default = true;
              evaluator.m_eError = cell.getError();
            } else if(evaluator.m_sheet.m_bLotusEvaluation && cell.isLogical()) {
              rSum += cell.m_nNumber;
            }
          }
        }
        break;
      case 6:
        sheet = value1.m_sheet;
        if(sheet == null) {
          evaluator.m_eError = 4;
          _default = true;
        } else {
          rSum += sum(evaluator, sheet, value1.getRow1(), value1.getCol1(), value1.getRow2(), value1.getCol2());
          // sum keeps adding past error cells, so the error is checked afterwards and the partial
          // total is discarded.
          if(evaluator.m_eError != 0) {
            _default = true;
          }
        }
        break;
      case 7:
        Region region = value1.m_region;
        for(int iArea = 0; iArea < region.getAreaCount(); ++iArea) {
          TArea tarea = region.getArea(iArea);
          rSum += sum(evaluator, region.m_sheet, tarea.getRow1(), tarea.getCol1(), tarea.getRow2(), tarea.getCol2());
        }
        if(evaluator.m_eError != 0) {
          _default = true;
        }
        break;
      case 8:
        // Sheet bounds are inclusive, and each sheet contributes the same rectangle.
        for(int iSheet = value1.m_nSheet1; iSheet <= value1.m_nSheet2; ++iSheet) {
          rSum += sum(evaluator, value1.m_book.getSheetImpl(iSheet), value1.getRow1(), value1.getCol1(), value1.getRow2(), value1.getCol2());
        }
        if(evaluator.m_eError != 0) {
          _default = true;
        }
        break;
      case 9:
      case 10:
        ValueArray valueArray = value1.getEitherArray();
        int iRowCount = valueArray.getRowCount();
        int iColCount = valueArray.getColCount();
        // stop at the first error in the array
        for(int iRow = 0; iRow < iRowCount && !_default; ++iRow) {
          com.f1j.util.Value[] values = valueArray.getRow(iRow);
          for(int iCol = 0; iCol < iColCount && !_default; ++iCol) {
            com.f1j.util.Value value2 = values[iCol];
            if(value2.isNumber()) {
              rSum += value2.m_nNumber;
            } else if(value2.isError()) {
              _default = true;
              evaluator.m_eError = value2.getError();
            }
          }
        }
        break;
      default:
        // Other values are coerced with checkNumber, and a failure keeps the value's own error or
        // falls back to code 3.
        if(value1.checkNumber(evaluator)) {
          rSum += value1.m_nNumber;
        } else {
          _default = true;
          evaluator.m_eError = value1.isError() ? value1.getError() : 3;
        }
      }
      if(_default) {
        break;
      }
      value1 = value1.m_next;
    }
    // A positive count means the loop broke on an error, and it holds the arguments not yet
    // walked, the failing one included.
    if(iArgCount > 0) {
      evaluator.m_val.setError(evaluator.m_eError);
      evaluator.pop(iArgCount);
    } else {
      evaluator.m_val.setValue(rSum);
    }
  }

  @Override
  public void write(PostfixPtr p) {
    p.putOperandToken(getToken());
    p.putByte(m_bArgCount);
    // The word 4 matches the Func.getFunc(4) used in the constructor.
    p.putWord(4);
  }

  private final double sum(Evaluator evaluator, SheetImpl sheet, int iRow1, int iCol1, int iRow2, int iCol2) {
    double rSum = 0.0F;
    // Clamping to the sheet's last row limits the work: a range from row 0 to 1000 on a sheet
    // ending at row 50 visits only 51 rows.
    if(iRow2 > sheet.getRow2()) {
      iRow2 = sheet.getRow2();
    }
    // Equal columns take the single-column path below, and only wider ranges scan each row.
    if(iCol2 > iCol1) {
      while(iRow1 <= iRow2) {
        Row row = sheet.getUncheckedRow(iRow1++);
        if(row != null) {
          // Each row is scanned right to left, from its last filled cell clamped to iCol2 down to
          // iCol1, so cells past the row's end are never read.
          int col2 = row.getCell2();
          if(col2 > iCol2) {
            col2 = iCol2;
          }
          com.f1j.ss.Cell[] cells = row.m_cells;
          while(col2 >= iCol1) {
            com.f1j.ss.Cell cell = cells[col2--];
            if(cell != null) {
              if(cell.isNumber()) {
                rSum += cell.m_nNumber;
              } else if(cell.isError() && evaluator.m_eError == 0) {
                evaluator.m_eError = cell.getError();
              } else if(evaluator.m_sheet.m_bLotusEvaluation && cell.isLogical()) {
                rSum += cell.m_nNumber;
              }
            }
          }
        }
      }
    } else {
      while(iRow1 <= iRow2) {
        Row row = sheet.getUncheckedRow(iRow1++);
        // The column must lie within the row's filled cells before m_cells is indexed.
        if(row != null && iCol1 <= row.getCell2()) {
          com.f1j.ss.Cell cell = row.m_cells[iCol1];
          if(cell != null) {
            if(cell.isNumber()) {
              rSum += cell.m_nNumber;
            } else if(cell.isError() && evaluator.m_eError == 0) {
              evaluator.m_eError = cell.getError();
            } else if(evaluator.m_sheet.m_bLotusEvaluation && cell.isLogical()) {
              rSum += cell.m_nNumber;
            }
          }
        }
      }
    }
    return rSum;
  }
}
