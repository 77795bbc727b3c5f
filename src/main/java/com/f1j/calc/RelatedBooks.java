/*
 * Coordinates recalculation across a group of linked workbooks. Three doubly linked lists of
 * formula cells (constant, stable, variable) are threaded through the cells themselves.
 * initialize() walks every cell and defined name of each book, resets their change markers and
 * sorts formula cells into those lists. recalc(boolean,boolean) then evaluates the lists in that
 * order with an Evaluator borrowed from the first book's CalcEngine, repeats the variable list
 * while m_bIterateAgain is set, and can resume from m_curCell after an interrupt. evaluate and the
 * single-cell recalc borrow the same evaluator for one-off work, and m_bInRecalc makes each of the
 * three entry points skip if another is running.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcValue;
import com.f1j.ss.DefinedName;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.util.DateTime;
import com.f1j.util.Group;

public class RelatedBooks extends com.f1j.ss.RelatedBooks
{
  /**
   * Intrusive list: the links live in Cell.m_prev/m_next, and each cell is stamped with the list
   * id so remove and insertBefore can assert membership.
   */
  static class FormulaCellList
  {
    Cell m_firstFormulaCell;
    Cell m_lastFormulaCell;
    short m_eFormulaCellList;
    FormulaCellList(short eFormulaCellList)
    {
      m_eFormulaCellList = eFormulaCellList;
    }

    /**
     * Appends at the tail; a null tail means the list is empty, so the cell becomes both head and
     * tail.
     */
    void add(Cell c)
    {
      c.setFormulaCellList(m_eFormulaCellList);
      if (m_lastFormulaCell == null) {
        m_lastFormulaCell = c;
        m_firstFormulaCell = c;
        c.m_next = null;
        c.m_prev = null;
      } else {
        m_lastFormulaCell.m_next=c;
        c.m_prev=m_lastFormulaCell;
        c.m_next=null;
        m_lastFormulaCell=c;
      }
    }
    /**
     * Precondition: c is in this list. Head and tail are patched separately, so a lone cell (null
     * prev and next) leaves both ends null, i.e. an empty list.
     */
    void remove(Cell c)
    {
      assert c.getFormulaCellList() == m_eFormulaCellList;
      if (m_firstFormulaCell == c)
        m_firstFormulaCell = c.m_next;
      else
        c.m_prev.m_next = c.m_next;
      if (m_lastFormulaCell == c)
        m_lastFormulaCell = c.m_prev;
      else
        c.m_next.m_prev = c.m_prev;
      c.m_prev = c.m_next = null;
    }

    /**
     * The tail never changes because c always lands before an existing target; only the head is
     * patched when target was first.
     */
    void insertBefore(Cell target,Cell c)
    {
      assert target.getFormulaCellList() == m_eFormulaCellList;
      c.setFormulaCellList(m_eFormulaCellList);
      Cell prev = target.m_prev;
      target.m_prev = c;
      c.m_next = target;
      c.m_prev = prev;
      if (prev != null)
        prev.m_next = c;
      else
        m_firstFormulaCell = c;
    }

    /**
     * Only the ends are dropped; cells keep stale links, but add() overwrites m_next and m_prev,
     * so re-adding them during initialize is enough.
     */
    void clear()
    {
      m_lastFormulaCell = null;
      m_firstFormulaCell = null;
    }
  }

  /**
   * List ids double as indexes into m_formulaCellLists and as evaluation order, since recalc
   * advances with m_eCurFormulaCellList++.
   */
  public static final short
    eConstantFormulaCellList = 0,
    eStableFormulaCellList = 1,
    eVariableFormulaCellList = 2;
  /**
   * The code compares these states numerically (< eInitialized, >= eInitialized), so their order
   * matters.
   */
  public static final short
    eUnInitialized = 0,
    eInitializing = 1,
    eInitialized = 2,
    eCalculating = 3,
    eCalculated = 4;

  /**
   * Shared by every instance: an error value (code 5) created on first need for defined names
   * without a formula. It is compared by identity to tell whether a name already holds it.
   */
  static Value m_invalidDefinedNameValue;

  short m_eState;

  boolean m_bAllowInterrupts;
  CalcEngine m_calcEngine;
  Evaluator m_eval;
  boolean m_bInRecalc;
  /**
   * Change count at which the last full recalc finished; recalc returns early while it equals
   * m_iChangeCount, so 0 forces work.
   */
  int m_iLastCompletedRecalcChangeCount;
  /**
   * Index of the list being evaluated; persists across an interrupted recalc.
   */
  short m_eCurFormulaCellList;
  FormulaCellList m_constantFormulaCells;
  FormulaCellList m_stableFormulaCells;
  FormulaCellList m_variableFormulaCells;
  FormulaCellList[] m_formulaCellLists=new FormulaCellList[3];
  /**
   * Resume point inside the current list; null means start at that list's head.
   */
  Cell m_curCell;
  int m_iCurIteration;
  boolean m_bIterateAgain;

  int m_iNowLastChangeCount;
  int m_iTodayLastChangeCount;
  double m_dNow;
  double m_dToday;
  DateTime m_now;

  public RelatedBooks(BookImpl bookImpl)
  {
    super(bookImpl);
    // The array and the named fields refer to the same three lists, so either access path sees the
    // same cells.
    m_formulaCellLists[0] = m_constantFormulaCells =
      new FormulaCellList(eConstantFormulaCellList);
    m_formulaCellLists[1] = m_stableFormulaCells =
      new FormulaCellList(eStableFormulaCellList);
    m_formulaCellLists[2] = m_variableFormulaCells =
      new FormulaCellList(eVariableFormulaCellList);
    m_now = new DateTime();
    // To force a recalc next time this book is loaded/set into
    // a RelatedBooks.
    m_iLastCompletedRecalcChangeCount = 0;
    // Needs a forced recalc if already hooked to a RelatedBooks.
    if (bookImpl.m_relatedBooks != null)
      bookImpl.m_bForceRecalc = true;
  }


  /**
   * Merges every book of bookImpl's current group into this group. The asserts require the two
   * groups to share no book. All books on both sides are flagged for a forced recalc, and the
   * state is reset so the next initialize rebuilds the lists.
   */
  public void add(BookImpl bookImpl)
  {
    final BookImpl[] books = ((RelatedBooks)bookImpl.m_relatedBooks).m_books;

    // Add asserts to check for duplicates here.
    assert bookImpl.m_relatedBooks != this;
    assert bookImpl.m_relatedBooks.contains(bookImpl);

    assert new Debug.AssertBlock(){
      protected void run()
      {
        for (int i = 0; i < books.length; i++){
          assert !contains(books[i]);
        }
        for (int i = 0; i < m_books.length; i++){
          assert !bookImpl.m_relatedBooks.contains(m_books[i]);
        }
      }
    }.result();

    // Example: two books here and three in the other group give a five-slot array, with the
    // newcomers at indexes 2 to 4.
    BookImpl[] newBooks = new BookImpl[m_books.length + books.length];
    System.arraycopy(m_books,0,newBooks,0,m_books.length);
    int i;
    for (i = 0; i < m_books.length; i++)
      m_books[i].m_bForceRecalc = true;
    for (i = 0; i < books.length; i++) {
      // Stash the new book.
      BookImpl newBook = books[i];
      newBooks[m_books.length + i] = newBook;
      // And force a recalc/set the master.
      newBook.m_relatedBooks = this;
      newBook.m_bForceRecalc = true;
    }
    // And stash and invalidate.
    m_books = newBooks;
    m_eState = eUnInitialized;
    m_iLastCompletedRecalcChangeCount=0;
    invalidateRecalc();
  }


  /**
   * Rebuilds the formula lists only when the state is below eInitialized. Once the change count
   * reaches 32767 a rebuild is forced, and the rebuild restarts m_iChangeCount at 2.
   */
  public void initialize()
    throws InterruptedException
  {
    if (m_iChangeCount >= 32767)
      m_eState = eUnInitialized;
    if (m_eState < eInitialized) {

      // The old evaluator is released because the lists it walked are about to be rebuilt.
      if (m_eval != null) {
        m_calcEngine.release(m_eval);
        m_eval = null;
      }

      m_curCell = null;
      // The threshold is captured before being zeroed, so cells can be compared against the last
      // completed recalc.
      int iLastCompletedRecalcChangeCount = m_iLastCompletedRecalcChangeCount;
      m_iLastCompletedRecalcChangeCount = 0;

      Group group =
        (m_bAllowInterrupts ? m_calcEngine.m_group : null);
      m_eCurFormulaCellList = eConstantFormulaCellList;
      m_constantFormulaCells.clear();
      m_stableFormulaCells.clear();
      m_variableFormulaCells.clear();

      // Run through the books and mark all the cells
      for (int iBook = 0; iBook < m_books.length; iBook++) {
        BookImpl book = m_books[iBook];
        boolean bForceBookRecalc = book.m_bForceRecalc;
        // With -1 every cell counts as changed. Otherwise, if the last completed recalc was at 10,
        // a formula changed at 12 is queued, while one changed at 7 is queued only if it is
        // positional.
        int iRecalcChangeCount = (bForceBookRecalc ? -1 : iLastCompletedRecalcChangeCount);
        int iSheetCount = book.getSheetCount();
        for (int iSheet = 0; iSheet < iSheetCount; iSheet++) {
          SheetImpl sheet = book.getSheetImpl(iSheet);
          int iRowCount = sheet.getRowCount();
          // For each cell: unmark it & add to set of formulas if needed.
          for (int iRow = 0; iRow < iRowCount; iRow++) {
            // Interrupts are polled once per row, and only when the caller allowed them.
            if (group != null)
              group.checkForInterrupt();
            Row row = sheet.getUncheckedRow(iRow);
            if (row == null) continue;
            int iColCount = row.getColCount();
            com.f1j.ss.Cell[] cells = row.m_cells;
            for (int iCol = 0; iCol < iColCount; iCol++) {
              com.f1j.ss.Cell c=cells[iCol];
              if (c == null) continue;
              if (c.isNonMacroFormula()) {
                Cell cell = (Cell)c;
                Formula f = cell.m_formula;
                int iChangeCount = cell.getLastChangeCount();
                boolean bAddToEvalList = iChangeCount > iRecalcChangeCount || f.isPositional();
                // mark it un-checked.
                cell.setLastChangeCountChecked(0);
                // mark it un-changed if we don't need to calc it.
                cell.setLastChangeCount(bAddToEvalList ? 0xFFFF : 0x0000);

                cell.resetBusyAndCircular();
                if (f.isConstant()) {
                  // A constant formula that needs no evaluation is marked checked at once; it is
                  // still listed so its position in the list is kept.
                  if (!bAddToEvalList)
                    cell.setLastChangeCountChecked(0xFFFF);
                  m_constantFormulaCells.add(cell);

                } else if (!f.isAlwaysCalc()) {
                  m_stableFormulaCells.add(cell);
                } else {
                  m_variableFormulaCells.add(cell);
                }
              } else {
                // || binds tighter than ?:, so value cells in a forced book, or unchanged since
                // the threshold, get 0 and the rest get 1.
                c.setLastChangeCount(
                bForceBookRecalc
                || c.getLastChangeCount() <= iRecalcChangeCount
                  ? 0 : 1);
              }
            }
          }
        }
        // Mark the definedNames.
        int iDefinedNameCount = book.getDefinedNameCount();
        for (int iDefinedName = 0; iDefinedName < iDefinedNameCount; iDefinedName++) {
          DefinedName definedName = book.getDefinedName(iDefinedName);
          Formula f = (Formula)definedName.getFormula();

          // A name with no formula is marked checked at once; its changed flag depends on its
          // change count or on the formula being positional.
          definedName.setLastChangeCountChecked(f == null ? 0xFFFF : 0x0000);
          definedName.setLastChangeCount(
          ( f != null
        && ( definedName.getLastChangeCount() > iRecalcChangeCount
        || f.isPositional() ) ) ? 0xFFFF : 0x0000);

          if (f == null) {
            if (m_invalidDefinedNameValue == null) {
              Value val = new Value(null,null);
              val.setError((short) 5);
              m_invalidDefinedNameValue = val;
            }
            // The change marker is raised only when the name first switches to the shared error
            // value, so dependents see that change once.
            if (definedName.m_value != m_invalidDefinedNameValue) {
              definedName.m_value=m_invalidDefinedNameValue;
              definedName.setLastChangeCount(0xFFFF);
            }
            continue;
          }
          // The empty "else;" belongs to the inner if. When none of the masked flag bits are set,
          // a valid value is kept and a null or error value is replaced by a fresh Value;
          // otherwise the value is cleared to null.
          if ((f.m_iFlags & 0x1b3) == 0)
            if (definedName.m_value == null || definedName.m_value.isError())
              definedName.m_value=new Value(null, null);
            else;
          else
            definedName.m_value = null;
        }
        // Cleared only after this book's cells and names are marked, so the force applies to this
        // pass only.
        book.m_bForceRecalc = false;
      }
      m_iTodayLastChangeCount = -1;
      m_iNowLastChangeCount = -1;

      // This becomes 1 if cells were cleared after the last completed recalc and 0 if not, because
      // the change count restarts at 2 on the next line.
      m_iCellsClearedChangeCount = (m_iCellsClearedChangeCount > iLastCompletedRecalcChangeCount ? 1 : 0);
      m_iChangeCount = 2;

      m_eState = eInitialized;
    }
  }

  /**
   * One-off formula evaluation; it returns null without evaluating if a recalc is already running.
   * Interrupts are off, and it initializes first so the cell markers are current. On any throwable
   * the result carries error 8 and the evaluator is dropped rather than released to the engine.
   */
  public CalcValue evaluate(CalcFormula formula, SheetImpl sheet, int row, int col, boolean bCheckValue, boolean bHyperlink)
  {
    Value val = null;
    if (m_bInRecalc == false) {
      m_bInRecalc = true;
      boolean bKeepEval = false;
      try {
        m_calcEngine = (CalcEngine)m_books[0].getCalcEngine();
        m_bAllowInterrupts = false;

        initialize();

        if (m_eval == null)
          m_eval = m_calcEngine.getEvaluator(this);

        m_eval.m_bHyperlink = bHyperlink;

        // value stuff.
        m_eval.m_val = m_eval.m_firstVal;
        // The node after m_firstVal is the object this method returns, and bCheckValue checks it.
        val = m_eval.m_val.m_next;
        // end value stuff.

        m_eval.m_iCalcChangeCount = m_iChangeCount;
        m_eval.m_iChangeCountForForcedRecalc = m_iChangeCount;
        m_eval.evaluate((Formula)formula, sheet, row, col);
        if (bCheckValue)
          val.checkValue(m_eval);


      } catch (Throwable e) {
        assert actrace("RelatedBooks.evaluate() got exception e=" + e);
        assert logException(e);
        if (val == null)
          val = new Value(null, null);
        val.setError((short) 8);
        bKeepEval = true;
      } finally {
        if (m_eval != null) {
          m_eval.m_bHyperlink = false;
          // After a failure the evaluator is discarded instead of being returned to the engine.
          if (bKeepEval)
            m_eval = null;
          else {
            m_calcEngine.release(m_eval);
            m_eval = null;
          }
        }
        m_calcEngine = null;
        m_bInRecalc = false;
      }
    }
    return val;
  }

  /**
   * Re-evaluates one cell without running initialize, so it relies on the markers from the last
   * initialization. A throwable sets error 8 on that cell.
   */
  public void recalc(SheetImpl sheet,int row, int col)
  {
    if (m_bInRecalc == false) {
      m_bInRecalc = true;
      boolean bKeepEval = false;
      // Fetched before the try so the catch block can mark the cell.
      Cell cell = (Cell)sheet.getCell(row, col);
      try {
        m_calcEngine = (CalcEngine)m_books[0].getCalcEngine();

        if (m_eval == null)
          m_eval = m_calcEngine.getEvaluator(this);

        m_eval.m_iCalcChangeCount = m_iChangeCount;
        m_eval.m_iChangeCountForForcedRecalc = m_iChangeCount;
        m_eval.evaluateCell(cell);

      } catch (Throwable e) {
        assert actrace("RelatedBooks.recalc() got exception e=" + e);
        assert logException(e);
        cell.setError((short) 8);
        bKeepEval = true;
      } finally {
        if (m_eval != null) {
          if (bKeepEval)
            m_eval = null;
          else {
            m_calcEngine.release(m_eval);
            m_eval = null;
          }
        }
        m_calcEngine = null;
        m_bInRecalc = false;
      }
    }
  }

  public void recalc(boolean bAllowInterrupts,boolean bClearModified)
    throws InterruptedException
  {
    // Nothing has changed since the last completed recalc and the lists are built, so there is no
    // work.
    if (m_iLastCompletedRecalcChangeCount == m_iChangeCount && m_eState >= eInitialized) {
      assert !m_bNeedsRecalc;
      return;
    }

    if (m_bInRecalc)
      return;
    boolean bInterrupted = false;
    boolean bCompleted = false;
    boolean bKeepEval = false;

    try {
      try {
        m_bInRecalc=true;
        m_calcEngine=(CalcEngine)m_books[0].getCalcEngine();
        // Books are notified in reverse order, and each one's exception is logged and swallowed so
        // the rest are still notified.
        int i = m_books.length;
        while (i-- > 0)
          try {
            m_books[i].notifyStartRecalc();
          } catch (Throwable e) {
            assert actrace("RelatedBooks.recalc()"
            + " Got exception e=" + e + " in book.notifyStartRecalc()");
            assert logException(e);
          }

        m_bAllowInterrupts=bAllowInterrupts;
        initialize();

        // A pending request to revisit stable cells rewinds from the variable list to the start of
        // the stable list.
        if (m_bLookAtStableCells) {
          if (m_eCurFormulaCellList > eStableFormulaCellList) {
            m_eCurFormulaCellList = eStableFormulaCellList;
            m_curCell = null;
          }
          m_bLookAtStableCells = false;
        }
        if (m_eval == null)
          m_eval = m_calcEngine.getEvaluator(this);

        // Iteration state is reset only on a fresh run, not when resuming an interrupted one.
        if (m_curCell == null) {
          m_iCurIteration = 1;
          m_bIterateAgain = false;
        }
        m_eval.m_bAllowInterrupts = bAllowInterrupts;
        do {
          m_eval.m_iCalcChangeCount = m_iChangeCount;

          if (m_curCell == null)
            m_curCell = m_formulaCellLists[m_eCurFormulaCellList].m_firstFormulaCell;

          m_eval.m_eCurFormulaCellList = m_eCurFormulaCellList;
          // Example: right after initialize the change count is 2, so the constant and stable
          // lists use 1 as the forced-recalc count. The variable list, and any run after the count
          // has grown, uses the current count.
          m_eval.m_iChangeCountForForcedRecalc =
            ( m_iChangeCount <=2 && m_eCurFormulaCellList != eVariableFormulaCellList
              ? 1
              : m_iChangeCount );
          m_eval.m_nextCell = m_curCell;
          m_eval.evaluateCells();
          m_curCell = null;

          // The lists run constant, stable, then variable, and the variable list repeats while
          // m_bIterateAgain is set.
          if (m_eCurFormulaCellList < eVariableFormulaCellList) {

            // completing any deferred constant formula's.
            checkConstants();

            m_eCurFormulaCellList++;

          } else if (m_bIterateAgain) {
            m_bIterateAgain = false;
            m_iCurIteration++;
            // Each extra iteration raises the change count and stamps every non-circular variable
            // cell as checked at it, leaving only circular cells unstamped for the new count.
            m_iChangeCount++;
            // Mark all the non-circulars as LastCheckChange == m_iChangeCount;
            for (Cell cell = m_variableFormulaCells.m_firstFormulaCell;
                 cell !=null; cell = cell.m_next)
              if (!cell.isCircular())
                cell.setLastChangeCountChecked(m_iChangeCount);
          } else
            break;
        } while (true);
        bCompleted = true;
      } catch (InterruptedException e) {
        assert actrace("RelatedBooks.recalc(): interrupted");
        bInterrupted = true;
        throw e;
      } catch (Throwable e) {
        assert actrace("RelatedBooks.recalc() got exception e=" + e);
        assert logException(e);
        // Any other failure puts error 8 on the cell being evaluated and counts the run as
        // completed.
        if (m_curCell != null) {
          m_curCell.setError((short) 8);
          m_curCell = null;
        }
        bKeepEval = true;
        bCompleted = true;
      }
    } finally {
      assert m_eval == null || actrace(
          "bInterrupted=" + bInterrupted
          + " reusedDefinedNameValue="+Evaluator.m_iReusedDefinedNameValue
          + " calcedDefinedName="+Evaluator.m_iCalcedDefinedName
          + " lookedAhead="+Evaluator.m_iLookedAhead
          + " lookedWithoutCalc="+Evaluator.m_iLookedWithoutCalc
          + " lookedWithCalc="+Evaluator.m_iLookedWithCalc
          + " calced="+Evaluator.m_iCalced
          );
      // So we can resume on an interrupt.
      if (bInterrupted) {
        // Resume point for the next call, which initialize keeps because the state stays
        // eInitialized.
        m_curCell = (m_eval != null ? m_eval.m_nextCell : null);
      } else {
        if (m_eval != null) {
          if (bKeepEval)
            m_eval = null;
          else {
            m_calcEngine.release(m_eval);
            m_eval = null;
          }
        }
        assert m_curCell == null;
        if (bCompleted)
          m_iLastCompletedRecalcChangeCount = m_iChangeCount;
      }
      // End notifications also run in reverse order, clearing each book's modified flag on
      // request, and isolate each book's exceptions.
      int iBook = m_books.length;
      while (iBook-- > 0) {
        BookImpl book = m_books[iBook];
        try {
          book.notifyEndRecalc(bInterrupted, bClearModified);
          if (bClearModified)
            book.modified(false);
        } catch (Throwable e) {
          assert actrace("notifyEndRecalc got exception e=" + e);
          assert logException(e);
        }
      }
      // An interrupted run leaves the group marked as needing another recalc.
      m_bNeedsRecalc=bInterrupted;
      m_wasInterrupted=bInterrupted;
      m_calcEngine = null;
      m_bInRecalc = false;
    }
  }
  /**
   * Called after each non-variable list. It acts only when leaving the constant list, marking
   * every constant formula as checked so later lists treat them as settled.
   */
  private void checkConstants()
  {
    if (m_eCurFormulaCellList == eConstantFormulaCellList) {
      // Mark all the constant formula's as calculated.
      for (Cell cell = m_constantFormulaCells.m_firstFormulaCell;
           cell != null; cell = cell.m_next)
        cell.setLastChangeCountChecked(0xFFFF);
    }
  }
}
