package com.f1j.ss;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.F1PrintException;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Trial;
import com.f1j.util.UnsupportedFeatureException;

import java.awt.Point;
import java.net.URL;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * API facade over one View and its Controller. Nearly every call takes the book lock and releases
 * it in a finally block, so a failing call never leaves the lock held.
 */
public class BookModelImpl implements BookModel {
   transient FormatBuffer m_apiCharBuffer = new FormatBuffer();
   transient RangeImpl m_apiRange;
   public static Logger s_logger;
   transient View m_ssView;
   transient Controller m_ssController;
   transient String m_fileName;

   public static Logger getLogger() {
      // The logger is created on the first call and the same instance is returned afterwards.
      return s_logger == null ? (s_logger = new Logger()) : s_logger;
   }

   public BookModelImpl() {
      this(null);
   }

   public BookModelImpl(Book book) {
      this(book, null);
   }

   public BookModelImpl(Book book, Group group) {
      // With no book supplied, a new BookImpl is created in the given group, which may itself be
      // null.
      if (book == null) {
         book = new BookImpl(group);
      }

      // The lock is held on the book itself, since this model is not wired up yet and its own
      // getLock cannot be used.
      book.getLock();

      try {
         // The book must be a BookImpl, or the cast throws ClassCastException.
         View view = new View((BookImpl)book, null);
         Controller controller = new Controller(view);
         // View and Controller refer to each other, so the controller can only be attached after
         // both exist.
         view.setController(controller);
         this.init(view, controller);
      } finally {
         book.releaseLock();
      }

   }

   /**
    * The caller supplies an already linked view and controller, and no lock is taken here.
    */
   public BookModelImpl(View ssView, Controller ssController) {
      this.init(ssView, ssController);
   }

   /**
    * The view is linked back to this model before the API range is built from the view's group.
    */
   private void init(View ssView, Controller ssController) {
      this.m_ssView = ssView;
      this.m_ssView.setBookModel(this);
      this.m_ssController = ssController;
      this.m_apiCharBuffer = new FormatBuffer();
      this.m_apiRange = new RangeImpl(this.m_ssView.getGroup());
   }

   @Override
   public void addColPageBreak(int col) throws F1Exception {
      // Bad column numbers are rejected before the lock is taken.
      Helpers.checkCol(col);
      this.getLock();

      try {
         this.sheet().addColPageBreak(col);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public GRObject addObject(short objType, double left, double top, double right, double bottom) throws F1Exception {
      this.getLock();

      GRObject result;
      try {
         // Type 7 is the type addPicture creates, so pictures must go through those methods. Type
         // 8 is also refused here even when GRObject reports it as valid.
         if (!GRObject.isValidObjectType(objType) || objType == 8 || objType == 7) {
            throwException((short)37);
         }
         result = this.sheet().addGRObject(objType, left, top, right, bottom);
      } finally {
         this.releaseLock();
      }

      return result;
   }

   @Override
   public void addPageBreak() throws F1Exception {
      this.getLock();

      try {
         this.checkActiveCell();
         // A break is added only on an axis whose active index is above 0. For example, an active
         // cell at row 0, column 5 adds only a column break at 5.
         if (this.getActiveRow() > 0) {
            this.addRowPageBreak(this.getActiveRow());
         }

         if (this.getActiveCol() > 0) {
            this.addColPageBreak(this.getActiveCol());
         }
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public GRObject addPicture(double topLeftX, double topLeftY, double bottomRightX, double bottomRightY, byte[] image) throws F1Exception {
      this.getLock();

      GRObject result;
      try {
         GRObject picture = this.sheet().addGRObject((short)7, topLeftX, topLeftY, bottomRightX, bottomRightY);
         picture.setImage(image);
         result = picture;
      } finally {
         this.releaseLock();
      }

      return result;
   }

   @Override
   public GRObject addPicture(double topLeftX, double topLeftY, double bottomRightX, double bottomRightY, URL imageURL) throws F1Exception {
      this.getLock();

      GRObject result;
      try {
         GRObject picture = this.sheet().addGRObject((short)7, topLeftX, topLeftY, bottomRightX, bottomRightY);
         // The URL is stored in its string form. A null URL fails here with NullPointerException.
         picture.setImageURL(imageURL.toString());
         result = picture;
      } finally {
         this.releaseLock();
      }

      return result;
   }

   @Override
   public GRObject addPolygon(double left, double top, double right, double bottom, Point[] vertices, boolean isLine) throws UnsupportedFeatureException {
      throw new UnsupportedFeatureException();
   }

   @Override
   public void addRowPageBreak(int row) throws F1Exception {
      Helpers.checkRow(row);
      this.getLock();

      try {
         this.sheet().addRowPageBreak(row);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void addSelection(int row1, int col1, int row2, int col2) throws F1Exception {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      this.getLock();

      try {
         Selection selection = this.selection();
         selection.add(row1, col1, row2, col2);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void addSelection(GRObject shape) {
      this.getLock();

      try {
         com.f1j.drawing.Selection selection = this.getDrawingSelection();
         // The shape joins the drawing selection using that selection's current type.
         selection.addSelection(shape.getShapeImpl(), selection.getSelectionType());
      } catch (com.f1j.util.AccessDeniedException e) {
         // An access-denied failure is swallowed. The assert only logs it when assertions are
         // enabled, and otherwise the call does nothing.
         assert Debug.logExceptionAndAssert(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void attach(Book impl) {
      this.getLock();

      try {
         // The current view state is saved before the view switches to the other book.
         this.m_ssView.saveViewInfo();
         this.m_ssView.attach((BookImpl)impl);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void attach(BookModel model) {
      this.getLock();

      try {
         this.m_ssView.saveViewInfo();
         // The model's book must be a BookImpl, or the cast fails.
         this.m_ssView.attach((BookImpl)model.getBook());
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void attach(String cksPath) throws F1Exception {
      this.getLock();

      try {
         this.m_ssView.attach(cksPath);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void autoFreezePanes() throws F1Exception {
      this.getLock();

      try {
         this.m_ssView.autoFreezePanes();
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void autoSplitView(boolean showHSplit, boolean showVSplit) throws F1Exception {
      this.getLock();

      try {
         this.m_ssView.autoSplit(showHSplit, showVSplit);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void cancelEdit() {
      this.getLock();

      try {
         this.controller().cancelEdit();
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public int charWidthToTwips(int width) throws F1Exception {
      this.getLock();

      int twips;
      try {
         twips = this.m_ssView.getPainter(this.m_ssView.getActivePane(), 32).m_colSizer.convertColWidth(width, true);
      } finally {
         this.releaseLock();
      }

      return twips;
   }

   @Override
   public void checkRecalc() {
      this.getLock();

      try {
         this.book().checkRecalc();
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void clearRange(int row1, int col1, int row2, int col2, short range) throws F1Exception {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      this.getLock();

      try {
         // The clear mask must set at least one of the low three bits and nothing else, so 1 to 7
         // pass. For example, 5 is accepted, while 0 and 8 are rejected.
         if ((range & 7) != 0 && (range & -8) == 0) {
            this.action().clearRange(row1, col1, row2, col2, false, (short)6, range, true);
         } else {
            throw new com.f1j.util.InvalidArgumentException();
         }
      } catch (RuntimeException e) {
         // Runtime failures from the action layer reach callers as the checked F1Exception.
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void copyAll(BookModel dest) throws F1Exception {
      this.getLock();

      try {
         // The destination's getBookModelImpl must return a BookModelImpl.
         this.m_ssView.copyAll(((BookModelImpl)dest.getBookModelImpl()).m_ssView);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void copyAllToBook(Book dest) throws F1Exception {
      this.getLock();

      try {
         // Contents are copied first, then the view settings. The destination must be a BookImpl.
         dest.copyAll(this.book());
         ((BookImpl)dest).propagateViewInfo(this.getBookViewInfo());
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void copyDataFromArray(int nSheet, int row1, int col1, int row2, int col2, double[][] data) throws F1Exception {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      this.getLock();

      try {
         Sheet sheet = this.checkSheet(nSheet);
         sheet.copyDataFromArray(row1, col1, row2, col2, data);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void copyDataToArray(int nSheet, int row1, int col1, int row2, int col2, double[][] data) throws F1Exception {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      this.getLock();

      try {
         Sheet sheet = this.checkSheet(nSheet);
         sheet.copyDataToArray(row1, col1, row2, col2, data);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel dest, int destRow1, int destCol1, int destRow2, int destCol2) throws F1Exception {
      // With no flags given, copyFlags defaults to 7.
      this.copyRange(srcRow1, srcCol1, srcRow2, srcCol2, dest, destRow1, destCol1, destRow2, destCol2, (short)7);
   }

   @Override
   public void copyRange(int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel dest, int destSheet, int dRow1, int dCol1, int dRow2, int dCol2) throws F1Exception {
      this.copyRange(srcSheet, srcRow1, srcCol1, srcRow2, srcCol2, dest, destSheet, dRow1, dCol1, dRow2, dCol2, (short)7);
   }

   @Override
   public void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel dest, int destRow1, int destCol1, int destRow2, int destCol2, short copyFlags) throws F1Exception {
      this.getLock();

      try {
         Helpers.checkRowsAndCols(srcRow1, srcCol1, srcRow2, srcCol2);
         Helpers.checkRowsAndCols(destRow1, destCol1, destRow2, destCol2);
         TArea srcArea = new TArea(srcRow1, srcCol1, srcRow2, srcCol2);
         TArea destArea = new TArea(destRow1, destCol1, destRow2, destCol2);
         // A copy within this model goes through the action layer. A copy to another model locks
         // that model as well, with this model's lock always taken first.
         if (this == dest) {
            this.action().copyRange(srcArea, destArea, (short)6, false, copyFlags);
         } else {
            dest.getLock();

            try {
               // Both ends use their model's current sheet.
               Sheet destSheet = dest.getBook().getSheet(dest.getSheet());
               // Only when the low two flag bits are exactly 2 is the destination recalculated
               // first, and only if it auto-recalcs. For example, flags 6 give 6 & 3 = 2 and
               // recalc, while 7 gives 3 and does not.
               if ((copyFlags & 3) == 2) {
                  Book destBook = destSheet.getBook();
                  if (destBook.isAutoRecalc()) {
                     destBook.checkRecalc();
                  }
               }

               Sheet srcSheet = this.sheet();
               srcSheet.copyRange(srcArea, destSheet, destArea, null, (short)15, false, copyFlags, false);
            } finally {
               dest.releaseLock();
            }

         }
      } catch (RuntimeException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void copyRange(int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel dest, int destSheet, int destRow1, int destCol1, int destRow2, int destCol2, short copyFlags) throws F1Exception {
      this.getLock();

      try {
         dest.getLock();

         try {
            // Sheet indexes are checked with both locks held and before the row and column bounds.
            Sheet srcSheetObj = this.checkSheet(srcSheet);
            Sheet destSheetObj = dest.checkSheet(destSheet);
            Helpers.checkRowsAndCols(srcRow1, srcCol1, srcRow2, srcCol2);
            Helpers.checkRowsAndCols(destRow1, destCol1, destRow2, destCol2);
            TArea srcArea = new TArea(srcRow1, srcCol1, srcRow2, srcCol2);
            TArea destArea = new TArea(destRow1, destCol1, destRow2, destCol2);
            if ((copyFlags & 3) == 2) {
               Book destBook = destSheetObj.getBook();
               if (destBook.isAutoRecalc()) {
                  destBook.checkRecalc();
               }
            }

            srcSheetObj.copyRange(srcArea, destSheetObj, destArea, null, (short)6, false, copyFlags, false);
         } finally {
            dest.releaseLock();
         }

      } catch (RuntimeException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void deleteAutoFillItems(int type) throws F1Exception {
      this.getLock();

      try {
         this.checkAutoFillItems(type);
         this.book().getAutoFiller().deleteItems(type);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void deleteDefinedName(String name) throws F1Exception {
      this.getLock();

      try {
         this.book().deleteDefinedName(name);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void deleteRange(int row1, int col1, int row2, int col2, short shiftMode) throws F1Exception {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      Helpers.checkShiftType(shiftMode);
      this.getLock();

      try {
         this.action().deleteRange(row1, col1, row2, col2, shiftMode);
      } catch (RuntimeException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void deleteSheets(int index, int count) throws F1Exception {
      this.getLock();

      try {
         // The checked sheet range is index through index + count - 1. For example, index 2 with
         // count 3 checks sheets 2 to 4.
         this.checkSheets(index, index + count - 1);
         this.book().checkProhibited(Integer.MIN_VALUE);
         this.book().deleteSheets(index, count);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void deleteSheet() throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException {
      this.getLock();

      try {
         this.book().deleteSheet(this.getBookView());
      } catch (com.f1j.util.InvalidArgumentException e) {
         // The declared InvalidArgumentException never leaves here, because it is rethrown as the
         // unchecked F1InternalError.
         throw new F1InternalError(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void deleteSheet(Range rangeObj) throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException {
      this.getLock();

      try {
         this.book().deleteSheet(rangeObj);
      } catch (com.f1j.util.InvalidArgumentException e) {
         throw new F1InternalError(e);
      } finally {
         this.releaseLock();
      }

   }

   public void destroy() {
      this.getLock();
      // The group is fetched before the view is torn down so the lock can still be released afterwards.
      Group group = this.getBook().getGroup();

      try {
         this.m_ssView.destroy();
      } finally {
         group.releaseLock();
      }

   }

   @Override
   public void editCopyDown() throws F1Exception {
      this.getLock();

      try {
         this.action().copyDown();
      } catch (RuntimeException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void editCopyRight() throws F1Exception {
      this.getLock();

      try {
         this.action().copyRight();
      } catch (RuntimeException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void editDelete(short shiftMode) throws F1Exception {
      Helpers.checkShiftType(shiftMode);
      this.getLock();
      // Shift modes 1 and 4 ask for sheet-action permission 256 and every other mode asks for 512.
      boolean isColAction = shiftMode == 1 || shiftMode == 4;

      try {
         if (this.controller().isAllowedSheetAction(isColAction ? 256 : 512)) {
            // Exactly one selected area is required, so zero or several areas raise error 14.
            if (this.selection().getAreaCount() != 1) {
               throwException((short)14);
            } else {
               TAreaConst ta = this.selection().getAreaConst(0);
               this.action().deleteRange(ta.getRow1(), ta.getCol1(), ta.getRow2(), ta.getCol2(), shiftMode);
            }
         } else {
            // Error 30 is raised when the controller does not allow the action.
            throwException((short)30);
         }
      } catch (RuntimeException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void editDeleteSheets() throws F1Exception {
      this.getLock();

      try {
         int[] sheetSelRange = new int[2];
         this.controller().getSingleSheetSelection(sheetSelRange);
         // The selection holds the first and last sheet index, so the count is last - first + 1.
         // For example, [1, 3] deletes 3 sheets starting at 1.
         this.deleteSheets(sheetSelRange[0], sheetSelRange[1] - sheetSelRange[0] + 1);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void editInsert(short shiftMode) throws F1Exception {
      // Bits 16 and 32 are cleared only for validation, and insertRange still receives the full
      // value. For example, 33 validates as 1.
      Helpers.checkShiftType((short)(shiftMode & -49));
      this.getLock();
      // This compares the unmasked value, so a mode carrying extra bits selects permission 64.
      boolean isColAction = shiftMode == 1 || shiftMode == 4;

      try {
         if (this.controller().isAllowedSheetAction(isColAction ? 32 : 64)) {
            if (this.selection().getAreaCount() != 1) {
               throwException((short)14);
            } else {
               TAreaConst ta = this.selection().getAreaConst(0);
               this.action().insertRange(ta.getRow1(), ta.getCol1(), ta.getRow2(), ta.getCol2(), shiftMode);
            }
         } else {
            throwException((short)30);
         }
      } catch (RuntimeException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void editInsertSheets() throws F1Exception {
      this.getLock();

      try {
         int[] sheetSelRange = new int[2];
         this.controller().getSingleSheetSelection(sheetSelRange);
         this.book().insertSheets(sheetSelRange[0], sheetSelRange[1] - sheetSelRange[0] + 1);
         // After inserting, the first new sheet becomes the current sheet.
         this.setSheet(sheetSelRange[0]);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public void endEdit() throws F1Exception {
      this.getLock();

      try {
         this.controller().endEdit(true, false);
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public String errorNumberToText(short number) throws F1Exception {
      // This uses the group's UI locale as the country ID.
      return this.errorNumberToText(number, this.getBook().getGroup().getUILocale());
   }

   public String errorNumberToText(short number, int countryID) throws F1Exception {
      // Only error numbers 0 to 107 inclusive have text, and anything else throws
      // InvalidArgumentException.
      if (number >= 0 && number <= 107) {
         return F1Exception.getMessage(number, this.getBook().getGroup(), countryID);
      } else {
         throw new com.f1j.util.InvalidArgumentException();
      }
   }

   @Override
   public void filePrint(boolean showDialog) throws F1Exception {
      this.filePrint(showDialog, (Object)null);
   }

   @Override
   public void filePrint(boolean showDialog, Object event) throws F1Exception {
      // The trial check runs before any printer or chart is touched.
      Trial.checkTrial("Info: Printing is not supported in the free API");
      SheetImpl si = this.sheetImpl();
      // A chart sheet prints through its chart view and fails with error 21 when it has no chart
      // graphic.
      if (si.isChartSheet()) {
         ChartGraphicImpl graphic = si.getChartSheetGraphic();
         if (graphic == null) {
            throw new F1Exception((short)21);
         }

         graphic.getChartModel().getChartView().print(showDialog, event);
      } else {
         Printer printer = new Printer(this.m_ssView, false, event);
         printer.filePrint(showDialog);
      }

   }

   @Override
   public void fileBookPrint(Object event, PrintRequestAttributeSet pras) throws F1Exception {
      Trial.checkTrial("Info: Printing is not supported in the free API");

      try {
         BookPrinter printer = new BookPrinter(this, false, event);
         printer.filePrint(pras);
      } catch (F1PrintException e) {
         throw new F1Exception(e);
      }
   }

   @Override
   public void printObject(GRObject obj, boolean showDlg) throws UnsupportedFeatureException {
      throw new UnsupportedFeatureException();
   }

   @Override
   public void printObject(GRObject obj, boolean showDlg, Object event) throws UnsupportedFeatureException {
      throw new UnsupportedFeatureException();
   }

   @Override
   public void filePrintPreview() throws F1Exception {
      Trial.checkTrial("Info: Print Preview is not supported in the free API");

      try {
         Printer printer = new Printer(this.m_ssView, true, (Object)null);
         printer.filePrint(false);
      } catch (F1PrintException e) {
         throw new F1Exception(e);
      }

   }

   @Override
   public FindReplaceInfo find(String requestedString, int requestedOptions) throws F1Exception {
      this.getLock();

      FindReplaceInfo found;
      try {
         this.checkAtLeastOneSelection();
         FindReplaceInfo findReplace = new FindReplaceInfo(this.selection());
         found = findReplace.find(requestedString, requestedOptions, false, false);
      } finally {
         this.releaseLock();
      }

      return found;
   }

   @Override
   public FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2, String findString, int optionFlags) throws F1Exception {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      this.getLock();

      FindReplaceInfo found;
      try {
         this.checkSheets(sheet1, sheet2);
         FindReplaceInfo findReplace = new FindReplaceInfo(this.bookImpl(), sheet1, row1, col1, sheet2, row2, col2);
         found = findReplace.find(findString, optionFlags, true, false);
      } finally {
         this.releaseLock();
      }

      return found;
   }

   @Override
   public FindReplaceInfo findFirst(String requestedString, int requestedOptions) throws F1Exception {
      this.getLock();

      FindReplaceInfo found;
      try {
         this.checkAtLeastOneSelection();
         FindReplaceInfo findReplace = new FindReplaceInfo(this.selection());
         found = findReplace.find(requestedString, requestedOptions, true, false);
      } finally {
         this.releaseLock();
      }

      return found;
   }

   @Override
   public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String findString, int optionFlags) throws F1Exception {
      this.getLock();

      FindReplaceInfo found;
      try {
         // The current sheet is used as both the start and end sheet, so the search stays on one
         // sheet.
         found = this.findFirst(this.getSheet(), row1, col1, this.getSheet(), row2, col2, findString, optionFlags);
      } finally {
         this.releaseLock();
      }

      return found;
   }

   @Override
   public FindReplaceInfo findNext(String requestedString, int requestedOptions, FindReplaceInfo findSpec) {
      this.getLock();

      FindReplaceInfo findSpec2;
      try {
         // On a match the caller's own findSpec object is returned, otherwise null.
         findSpec2 = findSpec.find(requestedString, requestedOptions, false, true) == null ? null : findSpec;
      } finally {
         this.releaseLock();
      }

      return findSpec2;
   }

   @Override
   public FindReplaceInfo findNext(String requestedString, int requestedOptions) throws F1Exception {
      this.getLock();

      FindReplaceInfo found;
      try {
         this.checkAtLeastOneSelection();
         FindReplaceInfo findReplace = new FindReplaceInfo(this.selection());
         found = findReplace.find(requestedString, requestedOptions, false, true);
      } finally {
         this.releaseLock();
      }

      return found;
   }

   @Override
   public void flushModifiedEvents() {
      this.getLock();

      try {
         this.m_ssView.flushModifiedEvents();
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public String formatRCNr(int row, int col, boolean rowAbsolute) throws F1Exception {
      Helpers.checkRowAndCol(row, col);
      this.getLock();

      String text;
      try {
         CharBuffer fb = this.getAPICharBuffer();
         Helpers.formatRCNr(row, col, rowAbsolute, rowAbsolute, fb);
         text = fb.toString();
      } finally {
         this.releaseLock();
      }

      return text;
   }

   @Override
   public RangeRef formulaToRangeRef(String formula) throws F1Exception {
      this.getLock();

      RangeRef result;
      try {
         BookImpl book = this.bookImpl();
         // This differs from formulaToRangeRefLocal only in the locale info handed to the
         // evaluator. The formula is evaluated relative to the active cell.
         CalcValue value = book.m_cache.getCalcEngine().evaluate(formula, this.sheetImpl(), this.getActiveRow(), this.getActiveCol(), false, book.getGroup().getBasicLocaleInfo(536870912));
         // A null result from the evaluator throws InvalidStateException.
         if (value == null) {
            throw new InvalidStateException();
         }

         RangeRef rref = value.getRangeRef();
         // A formula that does not yield a range reference gives error 7.
         if (rref == null) {
            throw new F1Exception((short)7);
         }

         result = rref;
      } finally {
         this.releaseLock();
      }

      return result;
   }

   @Override
   public RangeRef formulaToRangeRefLocal(String formula) throws F1Exception {
      this.getLock();

      RangeRef result;
      try {
         BookImpl book = this.bookImpl();
         CalcValue value = book.m_cache.getCalcEngine().evaluate(formula, this.sheetImpl(), this.getActiveRow(), this.getActiveCol(), false, book.getGroup().getBasicLocaleInfo());
         if (value == null) {
            throw new InvalidStateException();
         }

         RangeRef rref = value.getRangeRef();
         if (rref == null) {
            throw new F1Exception((short)7);
         }

         result = rref;
      } finally {
         this.releaseLock();
      }

      return result;
   }

   @Override
   public void freezePanes(int top, int left, int rows, int cols, boolean synchronous) throws F1Exception {
      this.getLock();

      try {
         // Rows may go up to 1073741824 and columns up to 32768. Negative positions or counts give
         // error 7.
         if (top < 0 || rows < 0 || rows > 1073741824 || left < 0 || cols < 0 || cols > 32768) {
            throwException((short)7);
         }

         // Zero counts on both axes remove any freeze.
         if (rows <= 0 && cols <= 0) {
            this.m_ssView.unfreeze();
         } else {
            // An axis with a zero count keeps the active pane's current top row or left column and
            // passes 0 as its split. Otherwise the split is position plus count, so top 2 with
            // rows 3 splits at row 5.
            this.m_ssView.setFrozen(rows == 0 ? this.sheetViewInfo().getTopRowInActivePane() : top, cols == 0 ? this.sheetViewInfo().getLeftColInActivePane() : left, rows == 0 ? 0 : rows + top, cols == 0 ? 0 : cols + left, synchronous);
         }
      } finally {
         this.releaseLock();
      }

   }

   @Override
   public CellRef getActiveCell() throws SelectionException {
      this.getLock();

      CellRef cellRef;
      try {
         this.checkActiveCell();
         // The reference carries the active pane along with the row and column.
         cellRef = new CellRef(this.getActivePane(), this.getActiveRow(), this.getActiveCol());
      } finally {
         this.releaseLock();
      }

      return cellRef;
   }

   @Override
   public Range getActiveCellEx() throws SelectionException {
      return this.getActiveCellEx((Range)null);
   }

   @Override
   public Range getActiveCellEx(Range rangeObj) throws SelectionException {
      this.getLock();

      Range range;
      try {
         range = this.getActiveCellImpl(RangeImpl.fromAPI(rangeObj)).getRangeAPI();
      } finally {
         this.releaseLock();
      }

      return range;
   }

   public RangeImpl getActiveCellImpl() throws SelectionException {
      return this.getActiveCellImpl((RangeImpl)null);
   }

   public RangeImpl getActiveCellImpl(RangeImpl apiRange) throws SelectionException {
      this.getLock();

      try {
         this.checkActiveCell();
         // A supplied range is reused and filled in place, and a new one is created only when none
         // is given.
         if (apiRange == null) {
            apiRange = new RangeImpl(this.m_ssView.getGroup());
         }

         this.m_ssView.initRange(apiRange, false, true, false, true);
      } finally {
         this.releaseLock();
      }

      return apiRange;
   }

   @Override
   public int getActiveCol() {
      this.getLock();

      int activeCol;
      try {
         activeCol = this.m_ssView.getActiveCol();
      } finally {
         this.releaseLock();
      }

      return activeCol;
   }
}
