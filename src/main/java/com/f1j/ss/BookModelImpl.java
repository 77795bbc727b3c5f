package com.f1j.ss;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.io.ARL;
import com.f1j.mvc.ClipboardDataFlavor;
import com.f1j.mvc.ClipboardString;
import com.f1j.mvc.ViewException;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.matrix.MatrixRangeModelImpl;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.PivotRangeModelImpl;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.reports.Report;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.ClipboardDataException;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.F1PrintException;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.InvalidStateException;
import com.f1j.util.JobListener;
import com.f1j.util.Locale;
import com.f1j.util.Obj;
import com.f1j.util.ServletConnection;
import com.f1j.util.Trial;
import com.f1j.util.UnsupportedFeatureException;
import com.obvivio.io.OSOutputStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * API facade over one View and its Controller. Nearly every call takes the book lock and releases
 * it in a finally block, so a failing call never leaves the lock held. Some public methods call
 * others while already holding the lock, so getLock() must let the holding thread take it again.
 * Argument checks that need no book state run before getLock, so a rejected call never holds the
 * lock. The view and controller fields are transient, so default Java deserialization leaves them
 * null until they are set again.
 */
public class BookModelImpl implements BookModel {
   // for API
   transient FormatBuffer m_apiCharBuffer = new FormatBuffer();
   transient RangeImpl m_apiRange;
   public static Logger s_logger;
   /**
    * Excluded from Java serialization, so a deserialized instance has no view until one is
    * assigned. Every locked method goes through this view, including releaseLock.
    */
   transient View m_ssView;             // last sheet view
   transient Controller m_ssController; // last sheet controller
   transient String m_fileName;
   transient DrawingModelImpl m_drawingModel;
   transient MatrixRangeModelImpl m_matrixRangeModel;
   transient PivotRangeModelImpl m_pivotRangeModel;

   /**
    * Null until the first mode switch. It holds the view to restore when the mode next changes.
    */
   private SheetViewInfo m_lastSheetViewInfo;

   /**
    * Stays -1 until the first mode switch. It is only read once m_lastSheetViewInfo is set, and
    * both are written together.
    */
   private int m_iLastTopRow = -1;
   private int m_iLastLeftCol = -1;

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
      boolean bNewBook = book == null;
      if (bNewBook) {
         book = new BookImpl(group);
      }

      // The lock is held on the book itself, since this model is not wired up yet and its own
      // getLock cannot be used.
      book.getLock();

      try {
         // A new book gets its defaults and its first sheet before the view is built on it.
         if (bNewBook) {
            book.initBook();
         }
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
      // Bits 16 and 32 are ignored here as well, so 33 selects permission 32.
      short baseMode = (short)(shiftMode & -49);
      boolean isColAction = baseMode == 1 || baseMode == 4;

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
      this.getLock();

      try {
         SheetImpl si = this.sheetImpl();
         // A chart sheet prints through its chart view and fails with error 21 when it has no
         // chart graphic.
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
      } finally {
         this.releaseLock();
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
      this.getLock();

      try {
         Printer printer = new Printer(this.m_ssView, true, (Object)null);
         printer.filePrint(false);
      } catch (F1PrintException e) {
         throw new F1Exception(e);
      } finally {
         this.releaseLock();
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
   public String formatRCNr(int row, int col, boolean absolute) throws F1Exception {
      Helpers.checkRowAndCol(row, col);
      this.getLock();

      String text;
      try {
         CharBuffer fb = this.getAPICharBuffer();
         Helpers.formatRCNr(row, col, absolute, absolute, fb);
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

	/**
	 * Get the currently active worksheet pane.
	 *
	 * @return active pane number
	 */
	@Override
	public int getActivePane() {
		getLock();

		try {
			return m_ssView.getActivePane();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the active cell row.
	 *
	 * @return active cell row number (0-based)
	 */
	@Override
	public int getActiveRow() {
		getLock();

		try {
			return m_ssView.getActiveRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Retrieves the name of the application.
	 *
	 * @return the name of the application
	 */
	@Override
	public String getApplicationName() {
		getLock();

		try {
			return m_ssView.getGroup().getApplicationName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the auto-fill data items of a bank.
	 *
	 * @param which auto-fill items bank number
	 * @return string containing auto-fill items
	 * @throws F1Exception
	 */
	@Override
	public String getAutoFillItems(int which) throws F1Exception {
		getLock();

		try {
			// The bank number is validated before the auto-filler is read, so a bad bank fails in
			// the check rather than in getItems.
			checkAutoFillItems(which);

			return book().getAutoFiller().getItems(which);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the number of auto-fill data items banks.
	 *
	 * @return number of auto-fill banks
	 */
	@Override
	public int getAutoFillItemsCount() {
		getLock();

		try {
			return book().getAutoFiller().getSize();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the Book object of the view.
	 *
	 * @return Book object
	 */
	@Override
	public Book getBook() {
		// Reads the view's book without taking the lock.
		return m_ssView.getBook();
	}

	/**
	 * Get reference to this BookModel.
	 *
	 * @return this BookModel
	 */
	@Override
	public BookModel getBookModelImpl() {
		return this;
	}

	/**
	 * Get the BookViewInfo Object.
	 *
	 * @return BookViewInfo Object
	 */
	@Override
	public BookViewInfo getBookViewInfo() {
		getLock();

		try {
			return m_ssView.getBookViewInfo();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell's applied cell format Object
	 * (combined with applied conditional formats).
	 *
	 * @param sheetNumber sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return CellFormat object containing cell's
	 *         applied format
	 * @throws F1Exception
	 */
	@Override
	public CellFormat getAppliedCellFormat(int sheetNumber, int row, int col)
		throws F1Exception
	{
		getLock();

		try {
			Sheet sheet = book().getSheet(sheetNumber);
			Cell cell = sheet.getCell(row, col);
			// addConditionalFormatting takes the cell's base format as input, so the base must be
			// built first; the returned format replaces it.
			Format fppvt = sheet.getTmpFormat(cell, row, col, 0);

			// The cast assumes the book hands out SheetImpl sheets; any other Sheet would throw
			// ClassCastException here.
			fppvt = ((SheetImpl)sheet).addConditionalFormatting(cell, row, col, fppvt);

			// The result is bound to this book and sheet before the combined format is copied into
			// it.
			CellFormat fp = new CellFormat(bookImpl());
			fp.setSheet((SheetImpl)sheet);
			fp.getFormat(fppvt, true);

			return fp;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell/selection cell format.
	 *
	 * @param cellFormat object to receive format information
	 */
	@Override
	public void getCellFormat(CellFormat cellFormat) {
		getLock();

		try {
			cellFormat.getCellFormats(action());
		} catch (F1Exception e) {
			// With assertions disabled the F1Exception is dropped silently and cellFormat keeps
			// whatever it held before the call.
			assert Debug.logExceptionAndAssert(e);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the format of a range on the current sheet.
	 *
	 * @param cellFormat object to receive the format information
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column coordinate (0-based)
	 * @throws F1Exception
	 */
	@Override
	public void getCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2)
		throws F1Exception
	{
		getLock();

		try {
			cellFormat.getCellFormats(sheetImpl(), row1, col1, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell format.
	 *
	 * @param cellFormat object to receive the format information
	 * @param sheet1 starting sheet number (0-based)
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param sheet2 ending sheet number (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column number (0-based)
	 * @throws F1Exception
	 */
	@Override
	public void getCellFormat(CellFormat cellFormat,
		int sheet1, int row1, int col1, int sheet2, int row2, int col2)
		throws F1Exception
	{
		getLock();

		try {
			cellFormat.getCellFormats(book(), sheet1, row1, col1, sheet2, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell/selection cell format Object.
	 */
	@Override
	public CellFormat getCellFormat() {
		getLock();

		try {
			return new CellFormat(action());
		} catch (F1Exception e) {
			// On F1Exception this method returns null instead of throwing, and the exception is
			// logged only when assertions are enabled.
			assert Debug.logExceptionAndAssert(e);
		} finally {
			releaseLock();
		}

		return null;
	}

	/**
	 * Get cell format Object.
	 *
	 * @param sheet1 starting sheet number (0-based)
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param sheet2 ending sheet number (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column number (0-based)
	 *
	 * @return cell format object
	 *
	 * @throws F1Exception
	 */
	@Override
	public CellFormat getCellFormat(int sheet1, int row1, int col1,
		int sheet2, int row2, int col2)
		throws F1Exception
	{
		getLock();

		try {
			return book().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell format Object.
	 *
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column number (0-based)
	 *
	 * @return cell format object
	 *
	 * @throws F1Exception
	 */
	@Override
	public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws F1Exception {
		getLock();

		try {
			// The current sheet number is used as both start and end sheet, so the range never
			// spans sheets.
			final int sheetNum = sheet().getSheetNumber();
			return book().getCellFormat(sheetNum, row1, col1, sheetNum, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell's text.
	 *
	 * @return active cell's text
	 * @throws F1Exception
	 */
	@Override
	public String getCellText() throws F1Exception {
		getLock();

		try {
			// Requires at least one selection rather than an active cell, unlike getCol and
			// getFormattedText, which call checkActiveCell.
			checkAtLeastOneSelection();

			return sheet().getText(getActiveRow(), getActiveCol());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the clipboard contents.
	 *
	 * @return clipboard contents (entries)
	 * @throws F1Exception
	 */
	@Override
	public String getClip() throws F1Exception {
		// false requests entries; getClipValues passes true for values.
		return getClip(false);
	}

	/**
	 * Get the clipboard contents (values).
	 *
	 * @return clipboard contents (values)
	 * @throws F1Exception
	 */
	@Override
	public String getClipValues() throws F1Exception {
		return getClip(true);
	}

	/**
	 * Get the active cell column.
	 *
	 * @return active cell column number (0-based)
	 * @throws F1Exception
	 */
	@Override
	public int getCol() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return getActiveCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column outline level.
	 *
	 * @param col column number (0-based)
	 *
	 * @return column outline level
	 * @throws F1Exception
	 */
	@Override
	public int getColOutlineLevel(int col) throws F1Exception {
		// The column is validated before locking, so a bad column throws without the lock ever
		// being taken. The same order holds in the other column and row getters.
		Helpers.checkCol(col);

		getLock();

		try {
			return sheet().getColOutlineLevel(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column text.
	 *
	 * @param col column number (0-based)
	 *
	 * @return column text
	 * @throws F1Exception
	 */
	@Override
	public String getColText(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			return sheet().getColText(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column width.
	 *
	 * @param col column number (0-based)
	 *
	 * @return column width
	 * @throws F1Exception
	 */
	@Override
	public int getColWidth(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			return sheet().getColWidth(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column width in twips (1/1440th of an inch).
	 *
	 * @param col column number (0-based)
	 *
	 * @return column width in twips (1/1440th of an inch)
	 * @throws F1Exception
	 */
	@Override
	public int getColWidthTwips(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			int width = sheet().getColWidth(col);

			// Widths stored in character units are converted; widths already kept in twips pass
			// through unchanged.
			if (!book().isColWidthInTwips()) {
				width = charWidthToTwips(width);
			}

			return width;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column width units.
	 *
	 * @return column width units
	 */
	@Override
	public short getColWidthUnits() {
		getLock();

		try {
			return book().getColWidthUnits();
		} finally {
			releaseLock();
		}
	}

	/**
	 * @return the compatibility mode of the book
	 */
	@Override
	public CompatibilityMode getCompatibilityMode() {
		getLock();
		try {
			return book().getCompatibilityMode();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Copy the areas of an area array into a plain array (called by getConditionalFormats)
	 *
	 * @param areaArray the array of cell ranges
	 * @return plain array of the cell ranges
	 */
	private TAreaConst[] getAreaArray(TArea.Array areaArray) {
		// Exactly size entries are copied, so the result has no trailing slots whatever the length
		// of the backing array. That array must hold at least size entries or arraycopy throws. An
		// empty area list gives a zero-length array.
		final int size = areaArray.getSize();
		TAreaConst areas[] = new TAreaConst[size];
		System.arraycopy(areaArray.getObjects(), 0, areas, 0, size);
		return areas;
	}

	/**
	 * Returns an array of conditional formats in the selection area.
	 *
	 * @return Array of conditional formats for the cell ranges
	 * @throws F1Exception
	 */
	@Override
	public ConditionalFormat[] getConditionalFormats() throws F1Exception {
		getLock();

		try {
			checkAtLeastOneSelection();

			// The selection's areas are copied into a plain array before the sheet is queried.
			TAreaConst areas[] = getAreaArray(selection().getAreas());
			return sheet().getConditionalFormats(areas);
		} finally {
			releaseLock();
		}
	}

	/**
	 * @see Sheet#getDefaultColWidth()
	 */
	@Override
	public int getDefaultColWidth() {
		getLock();

		try {
			return sheet().getDefaultColWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get default font name.
	 *
	 * @return default font name
	 */
	@Override
	public String getDefaultFontName() {
		getLock();

		try {
			return book().getDefaultFont().getName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get default font size in twips (1/1440th of inch),
	 * font size can be obtained by dividing this value by 20.
	 *
	 * @return default font size in twips (1/1440th of inch)
	 */
	@Override
	public int getDefaultFontSize() {
		getLock();

		try {
			// Twips are twentieths of a point: 240 means 12-point and 200 means 10-point.
			return book().getDefaultFont().getHeightTwips();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get default font char set.
	 *
	 * @return default font char set
	 */
	public int getDefaultFontCharSet() {
		getLock();

		try {
			return book().getDefaultFont().getCharSet();
		} finally {
			releaseLock();
		}
	}

	/**
	 * @see Sheet#getDefaultRowHeight()
	 */
	@Override
	public int getDefaultRowHeight() {
		getLock();

		try {
			return sheet().getDefaultRowHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get defined name. (en-US format)
	 *
	 * @param name defined name
	 * @return defined name
	 * @throws F1Exception
	 */
	@Override
	public String getDefinedName(String name) throws F1Exception {
		getLock();

		try {
			// The name is resolved relative to the active cell, so a definition with relative
			// references reads differently as the active cell moves.
			return book().getDefinedName(name, getActiveRow(), getActiveCol());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get defined name.
	 *
	 * @param num defined name number (1-based)
	 * @return defined name
	 * @throws F1Exception
	 */
	@Override
	public String getDefinedName(int num) throws F1Exception {
		getLock();

		try {
			// Names are numbered from 1 for callers but stored from 0. With a count of 3, num 3
			// reads index 2, while 0 or 4 throws InvalidArgumentException.
			if (num > 0 && num <= book().getDefinedNameCount()) {
				final DefinedName defName = bookImpl().getDefinedName(num - 1);
				String definedName = defName.getName();
				final SheetImpl sheet = defName.m_sheet;

				// A sheet-scoped name is qualified with its sheet name and "!", as in
				// "Sheet2!Total"; a book-level name is returned bare.
				if (sheet != null) {
					definedName = sheet.getName() + "!" + definedName;
				}

				return definedName;
			} else {
				throw new com.f1j.util.InvalidArgumentException();
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get all Defined names en-us format,
	 * internal names are filtered out.
	 *
	 * @return a list of defined names
	 */
	public List<String> getDefinedNameList() {
		// No outer lock is taken. Each getDefinedNameCount and getDefinedName call locks on its
		// own, and the count is reread on every pass, so names added or removed meanwhile change
		// how far the loop runs.
		ArrayList<String> result = new ArrayList<String>(getDefinedNameCount());

		for (int i = 1; i <= getDefinedNameCount(); i++) {
			try {
				// Names hidden from the dialog and virtual names are left out. A name whose lookup
				// fails is skipped, and it is logged only when assertions are enabled.
				if (isShowDefinedNameInDlg(i) && !isVirtualDefinedName(i)) {
					result.add(getDefinedName(i));
				}
			} catch (F1Exception e) {
				assert getLogger().logException(e);
			}
		}

		return result;
	}

	/**
	 * Get number of defined names.
	 *
	 * @return number of defined names
	 */
	@Override
	public int getDefinedNameCount() {
		getLock();

		try {
			return book().getDefinedNameCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get defined name definition in localized format.
	 *
	 * @param name defined name
	 * @return defined name definition in localized format
	 * @throws F1Exception
	 */
	@Override
	public String getDefinedNameLocal(String name) throws F1Exception {
		getLock();

		try {
			final DefinedName definedName = bookImpl().findDefinedName(name);

			// An unknown name throws exception code 6 rather than returning null.
			if (definedName == null) {
				throw new F1Exception((short) 6);
			}
			// The definition is rendered relative to the active cell, using the group's localized
			// locale info.
			return definedName.getFormula(bookImpl(), getActiveRow(), getActiveCol(),
				bookImpl().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get DrawingModel instance.
	 *
	 * @return drawing model instance
	 */
	@Override
	public DrawingModel getDrawing() {
		getLock();

		try {
			// The drawing model's API object is cast to DrawingModel.
			return (DrawingModel)getDrawingModelImpl().getAPI();
		} finally {
			releaseLock();
		}
	}
	/**
	 * Get a cell text or entry (en-US format).
	 *
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return text or entry (en-US) of the requested cell,
	 *         regardless of cell type it is returned in
	 *         string format.
	 *
	 * @throws SelectionException
	 * @throws F1Exception
	 *
	 */
	@Override
	public String getEntry(int row, int col)
		throws SelectionException, F1Exception
	{
		getLock();

		try {
			return getEntry(sheet(), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the active cell range's entries.
	 *
	 * @return a string containing entries
	 * @throws SelectionException
	 * @throws F1Exception
	 */
	@Override
	public String getEntry() throws SelectionException, F1Exception {
		getLock();
		try {
			// Reads the view's active cell range rather than the selection areas.
			return m_ssView.getActiveCellRange().getEntry();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell text or entry (en-US format).
	 *
	 * @param sheetNum sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return text or entry (en-US) of the requested cell,
	 *         regardless of cell type it is returned in
	 *         string format.
	 *
	 * @throws SelectionException
	 * @throws F1Exception
	 */
	@Override
	public String getEntry(int sheetNum, int row, int col)
		throws SelectionException, F1Exception
	{
		getLock();

		try {
			return getEntry(checkSheet(sheetNum), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a range of cells' entries (en-US format).
	 *
	 * @param address range address, eg: A1:B4
	 * @return a string containing the range's entries
	 *
	 * @throws InvalidArgumentException
	 * @throws SelectionException
	 * @throws F1Exception
	 */
	@Override
	public String getEntry(String address)
		throws SelectionException, InvalidArgumentException, F1Exception
	{
		getLock();

		try {
			return getAPIRange(address).getEntry();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the file name of the currently open spreadsheet.
	 *
	 * @return file name of currently open spreadsheet
	 */
	@Override
	public String getFileName() {
		// Returns the stored name without taking the lock.
		return m_fileName;
	}

	/**
	 * Get number format for active cell / selection.
	 * (BookModel should have at least one lock in place
	 * prior to get() and next() calls).
	 *
	 * @return first NumberFormat bean if successful, null if no formats.
	 */
	@Override
	public NumberFormat getFirstNumberFormat() throws F1Exception {
		// Unlike the other getters this does not take the lock itself, because the iteration spans
		// several calls. The caller must hold it across getFirstNumberFormat and every
		// getNextNumberFormat, otherwise exception code 47 is thrown.
		if (!hasLock()) {
			throwException((short) 47);
		}

		// A fresh format object is advanced once, so the result is null when the active cell or
		// selection yields no format.
		return getNextNumberFormat(new NumberFormat(m_ssView));
	}

	/**
	 * Get the first graphic object on the sheet
	 *
	 * @return the first graphical object on the drawing sheet
	 */
	@Override
	public GRObject getFirstObject() {
		getLock();

		try {
			return sheet().getFirstGRObject();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get fixed column split coordinate.
	 *
	 * @return fixed column horizontal split coordinate
	 */
	@Override
	public int getFixedCol() {
		getLock();

		try {
			return sheetViewInfo().getFixedCol1();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get number of fixed columns.
	 *
	 * @return number of fixed columns
	 */
	@Override
	public int getFixedCols() {
		getLock();

		try {
			return sheetViewInfo().getFixedCols();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get fixed row split coordinate.
	 *
	 * @return fixed row vertical split coordinate
	 */
	@Override
	public int getFixedRow() {
		getLock();

		try {
			return sheetViewInfo().getFixedRow1();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get number of fixed rows.
	 *
	 * @return number of fixed rows
	 */
	@Override
	public int getFixedRows() {
		getLock();

		try {
			return sheetViewInfo().getFixedRows();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell edit text in default worksheet.
	 * Returns Text that is "formatted" according to the
	 * cell's number format.
	 *
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return edit string
	 * @throws F1Exception
	 */
	@Override
	public String getFormattedText(int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormattedText(sheet(), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell edit text.
	 * Returns Text that is "formatted" according to the
	 * cell's number format.
	 *
	 * @param sheetNum sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return edit string
	 * @throws F1Exception
	 */
	@Override
	public String getFormattedText(int sheetNum, int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormattedText(checkSheet(sheetNum), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell edit text.
	 * Returns Text that is "formatted" according to the
	 * cell's number format.
	 *
	 * @return cell edit text
	 * @throws F1Exception
	 */
	@Override
	public String getFormattedText() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return getFormattedText(sheet(), getActiveRow(), getActiveCol());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell formula (en-US format).
	 *
	 * @return Get active cell formula (en-US format).
	 * @throws F1Exception
	 */
	@Override
	public String getFormula() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			// Differs from getFormulaLocal only in the locale info passed: this form takes the
			// argument and gives the en-US text, while the local form uses the no-argument locale
			// info.
			return sheetImpl().getFormula(getActiveRow(), getActiveCol(),
				getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (en-US format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormula(int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(sheet(), row, col, getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (en-US format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormula(int sheetNum, int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(checkSheet(sheetNum), row, col, getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (localized format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormulaLocal(int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(sheet(), row, col, getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (localized format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormulaLocal(int sheetNum, int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(checkSheet(sheetNum), row, col, getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the active cell formula (localized format).
	 *
	 * @return active cell formula (localized format)
	 * @throws F1Exception
	 */
	@Override
	public String getFormulaLocal() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return sheetImpl().getFormula(getActiveRow(), getActiveCol(),
				getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get group name containing the loaded book.
	 *
	 * @return group name
	 */
	@Override
	public String getGroup() {
		getLock();

		try {
			return book().getGroupName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get header row height.
	 *
	 * @return header row height
	 */
	@Override
	public int getHeaderHeight() {
		getLock();

		try {
			return sheet().getHeaderHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get header column width.
	 *
	 * @return header column width
	 */
	@Override
	public int getHeaderWidth() {
		getLock();

		try {
			return sheet().getHeaderWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get maximum number of iteration loops.
	 *
	 * @return maximum number of iteration loops
	 */
	@Override
	public int getIterationMax() {
		getLock();

		try {
			return book().getIterationMax();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get max delta for circular reference iteration.
	 *
	 * @return max delta for circular reference iteration
	 */
	@Override
	public double getIterationMaxChange() {
		getLock();

		try {
			return book().getIterationMaxChange();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get last occupied column for any row on the
	 * current worksheet.
	 *
	 * @return last occupied column for any row on the
	 *         current worksheet (0-based)
	 */
	@Override
	public int getLastCol() {
		getLock();

		try {
			return sheet().getLastCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the last used column for a given row.
	 *
	 * @param row row number (0-based)
	 *
	 * @return the last used column for a given row
	 *
	 * @throws F1Exception
	 */
	@Override
	public int getLastColForRow(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();

		try {
			return sheet().getLastColForRow(row);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get last occupied row on the current worksheet.
	 *
	 * @return last occupied row on the current worksheet (0-based)
	 */
	@Override
	public int getLastRow() {
		getLock();

		try {
			return sheet().getLastRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get leftmost column in the active pane.
	 *
	 * @return leftmost column in the active pane
	 * @throws F1Exception
	 */
	@Override
	public int getLeftCol() throws F1Exception {
		getLock();

		try {
			return m_ssView.getLeftCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get leftmost column in the requested pane.
	 *
	 * @param pane pane number
	 *
	 * @return leftmost column in the specified pane (0-based)
	 * @throws F1Exception
	 */
	@Override
	public int getLeftCol(int pane) throws F1Exception {
		getLock();

		try {
			// The pane number is validated under the lock before its left column is read.
			checkPane(pane);

			return m_ssView.getLeftCol(pane);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Lock internals at convenience of caller and
	 * prevent external access.
	 */
	@Override
	public void getLock() {
		// The lock is the view's own; this model keeps no lock state. Methods such as getCellText
		// and getFormattedText call getActiveRow and getActiveCol while already holding it, so it
		// must be reentrant or those calls would deadlock.
		m_ssView.getLock();
	}

	/**
	 * Get maximum column index.
	 *
	 * @return maximum column index
	 */
	@Override
	public int getMaxCol() {
		getLock();

		try {
			return sheetViewInfo().getMaxCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get maximum row index.
	 *
	 * @return maximum row index
	 */
	@Override
	public int getMaxRow() {
		getLock();

		try {
			return sheetViewInfo().getMaxRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get minimum column index.
	 *
	 * @return minimum column index
	 */
	@Override
	public int getMinCol() {
		getLock();

		try {
			return sheetViewInfo().getMinCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get minimum row index.
	 *
	 * @return minimum row index
	 */
	@Override
	public int getMinRow() {
		getLock();

		try {
			return sheetViewInfo().getMinRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get mouse handler mode.
	 * Only valid if the book contains drawing information.
	 *
	 * @return mouse handler mode, 0 when not in drawing mode,
	 *         otherwise derived from the drawing mode shape
	 */
	@Override
	public short getMode() {
		getLock();

		try {
			// The || short-circuits, so drawing mode is only asked for when the book has a
			// drawing.
			if (!hasDrawing() || !getDrawingModelImpl().isDrawingMode()) {
				return 0;
			}

			// The drawing shape is remapped, not passed through: 0 gives 2, 1 gives 3, 2 gives 1
			// and 3 gives 6. An unknown shape fails the assertion when assertions are on and
			// otherwise reports 0, the same as not drawing.
			switch (getDrawingModelImpl().getDrawingModeShape()) {
			case 0:
				return 2;

			case 1:
				return 3;

			case 2:
				return 1;

			case 3:
				return 6;

			default:
				assert false;
				return 0;
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get next column page break.
	 *
	 * @param col column index (0-based)
	 *
	 * @return next column page break (0-based)
	 *
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public int getNextColPageBreak(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			return printInfo().getColBreaks().getNextBreak(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Iterate to next number format in the active cell/range of selected cells.
	 *
	 * @param fp previously obtained format object
	 *
	 * @return next NumberFormat object if successful, null if no more formats.
	 *
	 * @throws F1Exception
	 */
	@Override
	public NumberFormat getNextNumberFormat(NumberFormat fp) throws F1Exception {
		// Same lock precondition as getFirstNumberFormat, so this may be called only while the
		// caller holds the lock.
		if (!hasLock()) {
			throwException((short) 47);
		}

		// Returns the same object moved forward, not a new one; null marks the end, so a loop
		// stops on the first null.
		return fp.next() ? fp : null;
	}

	/**
	 * Get the read results.
	 *
	 * @return read results
	 */
	@Override
	public ReadResults getReadResults() {
		getLock();

		try {
			return bookImpl().getReadResults();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get next row page break.
	 *
	 * @param row row index (0-based)
	 *
	 * @return next row page break (0-based)
	 *
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public int getNextRowPageBreak(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();

		try {
			return printInfo().getRowBreaks().getNextBreak(row);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell numeric value.
	 *
	 * @param sheetNum sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return cell value
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public double getNumber(int sheetNum, int row, int col) throws F1Exception {
		// Row and column are checked before the lock; the sheet number is checked later, inside
		// it, by checkSheet.
		Helpers.checkRowAndCol(row, col);
		getLock();
		try {
			// The cast assumes checkSheet returns a SheetImpl.
			final SheetImpl sheet = (SheetImpl) checkSheet(sheetNum);
			return sheet.getNumber(row, col, true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell numeric value.
	 *
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return cell value
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public double getNumber(int row, int col) throws F1Exception {
		Helpers.checkRowAndCol(row, col);
		getLock();
		try {
			return sheetImpl().getNumber(row, col, true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell numeric value.
	 *
	 * @return active cell value
	 *
	 * @throws F1Exception
	 */
	@Override
	public double getNumber() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return sheetImpl().getNumber(getActiveRow(), getActiveCol(), true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get number of worksheets in the workbook.
	 *
	 * @return number of worksheets
	 */
	@Override
	public int getNumSheets() {
		getLock();

		try {
			return book().getSheetCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the graphics object with a given name.
	 *
	 * @param objectName the name of the object
	 *
	 * @return the graphics object with the given name
	 */
	@Override
	public GRObject getObject(String objectName) {
		getLock();

		try {
			return sheet().getGRObject(objectName);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the graphics object with a given index.
	 *
	 * @param index the index of the object
	 *
	 * @return the graphics object with the given index
	 */
	@Override
	public GRObject getObject(int index) {
		getLock();

		try {
			return sheet().getGRObject(index);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get palette color value.
	 *
	 * @param index palette color index
	 *
	 * @return color value if successful
	 * @throws F1Exception
	 */
	@Override
	public int getPaletteRGB(int index) throws F1Exception {
		getLock();

		try {
			// Caller indices are shifted by 8 before reading the palette: index 0 reads entry 8
			// and index 3 reads entry 11.
			return bookImpl().getPalette().getRGB(8+index);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get polygon edit mode, which is always 0.
	 */
	@Override
	public short getPolyEditMode() {
		getLock();
		// Nothing here can throw, so the lock is released without try and finally; the result is
		// always 0.
		short my = 0;
		releaseLock();
		return my;
	}

	/**
	 * Get worksheet print area.
	 *
	 * @return worksheet print area (en-US formatted definition)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintArea() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintArea(sheetImpl(),
				getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get worksheet print area.
	 *
	 * @return worksheet print area (localized format)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintAreaLocal() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintArea(sheetImpl(), getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer bottom margin.
	 *
	 * @return printer bottom margin
	 */
	@Override
	public double getPrintBottomMargin() {
		getLock();

		try {
			return printInfo().getBottomMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer footer text.
	 *
	 * @return printer footer text
	 */
	@Override
	public String getPrintFooter() {
		getLock();

		try {
			return printInfo().getFooter();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer footer margin.
	 *
	 * @return printer footer margin
	 */
	@Override
	public double getPrintFooterMargin() {
		getLock();

		try {
			return printInfo().getFooterMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer header text.
	 *
	 * @return printer header text
	 */
	@Override
	public String getPrintHeader() {
		getLock();

		try {
			return printInfo().getHeader();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer header margin.
	 *
	 * @return printer header margin
	 */
	@Override
	public double getPrintHeaderMargin() {
		getLock();

		try {
			return printInfo().getHeaderMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer left margin.
	 *
	 * @return printer left margin
	 */
	@Override
	public double getPrintLeftMargin() {
		getLock();

		try {
			return printInfo().getLeftMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the number of copies in a print job.
	 *
	 * @return number of copies to be printed
	 */
	@Override
	public int getPrintNumberOfCopies() {
		getLock();

		try {
			return printInfo().getNumCopies();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer paper size.
	 *
	 * @return printer paper size
	 */
	@Override
	public short getPrintPaperSize() {
		getLock();

		try {
			return printInfo().getPaperSize();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer paper height.
	 *
	 * @return printer paper height
	 */
	@Override
	public int getPrintPaperHeight() {
		getLock();

		try {
			return printInfo().getPaperHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer paper width.
	 *
	 * @return printer paper width
	 */
	@Override
	public int getPrintPaperWidth() {
		getLock();

		try {
			return printInfo().getPaperWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer right margin.
	 *
	 * @return printer right margin
	 */
	@Override
	public double getPrintRightMargin() {
		getLock();

		try {
			return printInfo().getRightMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer scale, the returned value defines
	 * what percentage of the spreadsheet gets printed.
	 *
	 * @return printer scale
	 */
	@Override
	public int getPrintScale() {
		getLock();

		try {
			return printInfo().getScale();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get print fit pages horizontal.
	 *
	 * @return print fit pages horizontal
	 */
	@Override
	public int getPrintScaleFitHPages() {
		getLock();

		try {
			return printInfo().getFitWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get print fit pages vertical.
	 *
	 * @return print fit pages vertical
	 */
	@Override
	public int getPrintScaleFitVPages() {
		getLock();

		try {
			return printInfo().getFitHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the starting page number for this sheet.
	 *
	 * @return the starting page number
	 */
	@Override
	public int getPrintStartPageNumber() {
		getLock();
		try {
			return printInfo().getStartPageNumber();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the starting page number; a number greater than 1
	 * turns off automatic page numbering.
	 *
	 * @param pageNumber desired starting page number
	 * @throws F1Exception
	 */
	@Override
	public void setPrintStartPageNumber(int pageNumber) throws F1Exception {
		getLock();
		try {
			// The start number is stored before automatic numbering is switched off.
			printInfo().setStartPageNumber(pageNumber);
			// Only a start above 1 turns automatic numbering off. A value of 1 or less leaves that
			// setting as it was and never turns it back on.
			if (pageNumber > 1) {
				printInfo().setAutoPageNumbering(false);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the print titles selected on the current worksheet.
	 *
	 * @return print titles selected on the current worksheet (en-US format)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintTitles() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintTitles(sheetImpl(), getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the print titles selected on the current worksheet.
	 *
	 * @return print titles selected on the current worksheet
	 *         (localized format)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintTitlesLocal() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintTitles(sheetImpl(), getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer top margin.
	 *
	 * @return printer top margin
	 */
	@Override
	public double getPrintTopMargin() {
		getLock();

		try {
			return printInfo().getTopMargin();
		} finally {
			releaseLock();
		}
	}


	@Override
	public int getRow() throws F1Exception {
		// Every accessor in this class follows this pattern: take the book lock, do the work,
		// release it in finally. Several methods call other locked methods while holding the lock,
		// so getLock must allow the same thread to enter again.
		getLock();
		try {
			// The active cell is checked first, so getActiveRow is only reached when there is an
			// active cell to report.
			checkActiveCell();
			return getActiveRow();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the height of the specified row
	 * @param row the zero-based row number of the row you want to find
	 * out the height for
	 */
	@Override
	public int getRowHeight(int row) throws F1Exception {
		// The row is validated before the lock is taken, so a bad row throws without ever
		// acquiring the lock.
		Helpers.checkRow(row);

		getLock();
		try {
			SheetImpl sheetImpl = sheetImpl();
			// Row lies in the range still awaiting a height update: request the painter of the active pane first
			if (row >= sheetImpl.m_nUpdateHeightRow1 && row <= sheetImpl.m_nUpdateHeightRow2) {
				// The returned painter is discarded; the call is made only for its effect before
				// the height is read below. Both range bounds are inclusive, so a row equal to
				// m_nUpdateHeightRow1 or m_nUpdateHeightRow2 also triggers it.
				m_ssView.getPainter(m_ssView.getActivePane(), 40);
			}

			return sheet().getRowHeight(row);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 *  Returns the outline level for the specified row.
	 *
	 *@param  row                     The row whose outline level you want.
	 *@return                         The outline level for the specified row.
	 */
	@Override
	public int getRowOutlineLevel(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();
		try {
			return sheet().getRowOutlineLevel(row);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return all the text in the specified row
	 * @param row the zero-based row number
	 */
	@Override
	public String getRowText(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();
		try {
			return sheet().getRowText(row);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a reference to the graphical object in the specified position in the set of selected objects
	 * @param index the index to the selected object
	 * @exception F1Exception indicates that the index specified is not a valid position
	 */
	@Override
	public GRObject getSelectedObject(int index) throws F1Exception {
		ShapeImpl shape;

		getLock();
		try {
			shape = getDrawingSelection().getSelection(index);
			if (shape == null) {
				// An index with no selected shape comes back as null, and that null is reported to
				// the caller as an exception rather than returned.
				throw new F1Exception((short) 38);
			}

			// Each selected shape's client data is assumed to be a ClientDataImpl. Any other type
			// fails with a ClassCastException while the lock is held, and finally still releases
			// the lock.
			return ((ClientDataImpl)shape.m_cd).getGRObject();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the number of drawing objects currently selected
	 */
	@Override
	public int getSelectedObjectCount() {
		getLock();
		try {
			// The count is read from the drawing model's view selection, not from
			// getDrawingSelection as getSelectedObject does.
			return getDrawingModelImpl().m_view.getSelection().getSelectionCount();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Typesafe version of {@link #getSelectedRange(Range)}.
	 *
	 * @return a Range object containing the current active cell and the selection extents.
	 * @see     #getSelectedRangeImpl(RangeImpl)
	 * @see     #getSelectedRangeImpl()
	 * @see     #getSelectedRange(Range)
	 */
	public RangeImpl getSelectedRangeImpl() {
		return getSelectedRangeImpl(null);
	}


	/**
	 * @param range a range to reuse, or null to create a new one.
	 * @return a Range object containing the current active cell and the selection extents.
	 * @see     #getSelectedRangeImpl()
	 * @see     #getSelectedRange(Range)
	 */
	// Typesafe version of getSelectedRange()
	public RangeImpl getSelectedRangeImpl(RangeImpl range) {
		getLock();
		try {
			// A caller-supplied range is reused and overwritten. Only a null argument allocates a
			// new RangeImpl.
			if (range == null) {
				range = new RangeImpl(m_ssView.getGroup());
			}
			// The range is cleared before copying, so a reused range keeps none of its earlier
			// areas or sheets.
			range.clear();
			range.copy(m_ssView.getSelection(),
					getBook().getNullCopyInfo());
			// This adds the view's sheets to the range, so the result carries both the selected
			// areas and the sheets they apply to.
			m_ssView.getSheets(range);
		}
		finally {
		   releaseLock();
		}
		// The range is returned after the lock is released. From then on the caller owns it, and
		// later selection changes do not update it.
		return range;
	}


	/**
	 * Returns a Range object containing the current active cell and the selection extents.
	 * @return a Range object containing the current active cell and the selection extents.
	 * @see     #getSelectedRange(Range)
	 */
	@Override
	public Range getSelectedRange() {
		return getSelectedRange(null);
	}


	/**
	 * Returns a Range object containing the current active cell and the selection extents.
	 * The optional argument can be given so that a new Range object will not be created.
	 * (The old one will be used and reinitialized to the new settings.)
	 * @param old a Range object that will be reused.
	 * @return a Range object containing the current active cell and the selection extents.
	 */
	@Override
	// Conditionally create a new API Range
	public Range getSelectedRange(Range old) {
		getLock();
		try {
			// The nested getSelectedRangeImpl call takes the lock a second time. The Range passed
			// in is converted to its RangeImpl so its object can be refilled instead of a new one
			// being made.
			final RangeImpl range = getSelectedRangeImpl(RangeImpl.fromAPI(old));
			return range.getRangeAPI();
		}
		finally {
			releaseLock();
		}
	}


	/*
	 * @return A RangeRef object containing the specified selection of cells
	 * @param selectionIndex a zero-based index into all the multiple selections
	 */
	@Override
	public RangeRef getSelection(int selectionIndex) throws F1Exception {
		Selection sel;

		getLock();
		try {
			sel = selection();
			// Valid indexes run from 0 to getAreaCount() - 1. For a selection of 3 areas, index 3
			// is rejected.
			if (selectionIndex < 0 || selectionIndex >= sel.getAreaCount()) {
				throw new com.f1j.util.InvalidArgumentException();
			}

			// The area is always paired with the view's current sheet, even when the selection
			// spans several sheets.
			return new RangeRef(sel.getAreaConst(selectionIndex), m_ssView.getSheet());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a string representing the active cell and the selection extents.
	 */
	@Override
	public String getSelection() {
		getLock();
		try {
			// This passes a flag value to getBasicLocaleInfo, while getSelectionLocal uses the
			// overload with no argument. The two text forms can therefore differ.
			return (selection().areasToText(
				bookImpl().getGroup().getBasicLocaleInfo(536870912)).toString());
		}
		finally {
			releaseLock();
		}
	}


	/*
	 * @return the number of cell ranges currently selected
	 */
	@Override
	public int getSelectionCount() {
		getLock();
		try {
			return selection().getAreaCount();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a formula for the current selection
	 */
	@Override
	public CalcFormula getSelectionFormula() throws F1Exception {
		getLock();
		try {
			// The cast assumes getBook() always returns a BookImpl.
			return ((BookImpl)getBook()).getCalcEngine().regionToFormula(selection());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether a selection for applying formats exists
	 */
	@Override
	public boolean isSelectionFormatUsed() {
		getLock();
		try {
			View ssView = getSSView();
			// The conditions are evaluated in order and stop at the first true one. The last check
			// is true only if action 4 is allowed on every sheet the action covers.
			return ssView.getEditInfo() != null
					|| ssView.getSelection().isDrawingSelection()
					|| isAllowedSheetAction(4);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a selection format
	 */
	@Override
	public SelectionFormat getSelectionFormat() {
		getLock();
		try {
			return new SelectionFormatImpl(getSSView());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @param selectionFormat the format to use for the selection
	 */
	@Override
	public void setSelectionFormat(SelectionFormat selectionFormat) {
		getLock();
		try {
			SelectionFormatImpl newSelectionFormat = (SelectionFormatImpl)selectionFormat;
			// The undoable edit is taken before update() runs and is fired only after update()
			// returns; keep this order. A SelectionFormat not created as a SelectionFormatImpl
			// fails with a ClassCastException at the cast above.
			com.f1j.mvc.UndoableEdit undoableEdit = newSelectionFormat.getUndoableEdit();
			newSelectionFormat.update();
			getSSController().fireUndoableEdit(undoableEdit);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the current selection as text, using the group's basic locale info
	 */
	@Override
	public String getSelectionLocal() {
		getLock();
		try {
			return (selection().areasToText(bookImpl().getGroup().getBasicLocaleInfo()).toString());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the column number of the endpoint of the selection
	 */
	@Override
	public int getSelEndCol() throws F1Exception {
		getLock();
		try {
			// Area 0 is read below, so at least one area must exist. These four selection getters
			// report only the first area of a multi-area selection.
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getCol2();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the row number of the endpoint of the selection
	 */
	@Override
	public int getSelEndRow() throws F1Exception {
		getLock();
		try {
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getRow2();
		}
		finally {
		   releaseLock();
		}
	}


	/**
	 * @return the starting column number of the selection
	 */
	@Override
	public int getSelStartCol() throws F1Exception {
		getLock();
		try {
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getCol1();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the starting row number of the selection
	 */
	@Override
	public int getSelStartRow() throws F1Exception {
		getLock();
		try {
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getRow1();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the current active sheet number
	 */
	@Override
	public int getSheet() {
		getLock();
		try {
			return sheet().getSheetNumber();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the name associated with the specified sheet
	 * @param sheetNumber the zero-based number of the sheet
	 */
	@Override
	public String getSheetName(int sheetNumber) throws F1Exception {
		getLock();
		try {
			return checkSheet(sheetNumber).getName();
		}
		finally {
			releaseLock();
		}
	}
	/**
	 * @return the sheet view information for the current sheet.
	 */
	@Override
	public SheetViewInfo getSheetViewInfo() {
		getLock();
		try {
			return m_ssView.getSheetViewInfo();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the horizontal scrollbar is visible
	 */
	@Override
	public short getShowHScrollBar() {
		getLock();
		try {
			return sheetViewInfo().getShowHScrollbar();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether any selections are visible
	 */
	@Override
	public short getShowSelections() {
		getLock();
		try {
			return sheetViewInfo().getShowSelections();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the sheet tabs are visible
	 */
	@Override
	public short getShowTabs() {
		getLock();
		try {
			return bookViewInfo().getShowTabs();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the vertical scrollbar is visible
	 */
	@Override
	public short getShowVScrollBar() {
		getLock();
		try {
			return sheetViewInfo().getShowVScrollbar();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the panes are frozen
	 * @param pt a <code>Point</code> that was defined by the caller; receives the split position.
	 */
	@Override
	public boolean getSplitPos(Point pt) {
		getLock();
		try {
			// The caller's Point is filled in place, so pt must not be null. Both coordinates are
			// written whether or not the panes are frozen.
			pt.x = sheetViewInfo().getSplitX();
			pt.y = sheetViewInfo().getSplitY();
			return sheetViewInfo().isFrozenPanes();
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public Controller getSSController() {
		return m_ssController;
	}


	/**
	 * @return the view
	 */
	@Override
	public View getSSView() {
		return m_ssView;
	}


	/**
	 * @return the cell entries within the specified range as tab delimited text
	 * @param top the top row of the range
	 * @param left the left column of the range
	 * @param bottom the bottom row of the range
	 * @param right the right column of the range
	 * @param bStripQuotes whether to strip double quotes around string cell entries
	 */
	@Override
	public String getTabbedText(int top, int left, int bottom, int right, boolean bStripQuotes) throws F1Exception {
		getLock();
		try {
			// Unlike most methods here, the bounds check runs inside the lock; a failure still
			// releases it through finally.
			Helpers.checkRowsAndCols(top, left, bottom, right);
			// The recalculation check runs before the clip text is read.
			book().checkRecalc();
			return sheetImpl().getClipText(top, left, bottom, right, bStripQuotes);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the formatted text at the specified cell position of the current sheet
	 * @param row the zero-based cell row number
	 * @param col the zero-based cell column number
	 */
	@Override
	public String getText(int row, int col) throws F1Exception {
		Helpers.checkRowAndCol(row, col);

		getLock();
		try {
			// The buffer is turned into a String before the lock is released, so the returned
			// value does not change afterwards.
			CharBuffer buf = getAPICharBuffer();
			sheetImpl().getText(row, col, true, buf);
			return buf.toString();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the formatted text at the specified cell position of the specified sheet
	 * @param sheetNumber the zero-based sheet number
	 * @param row the zero-based cell row number
	 * @param col the zero-based cell column number
	 */
	@Override
	public String getText(int sheetNumber, int row, int col) throws F1Exception {
		// Row and column are checked before the lock, but the sheet number is checked only inside
		// it by checkSheet.
		Helpers.checkRowAndCol(row, col);

		getLock();
		try {
			CharBuffer buf = getAPICharBuffer();
			((SheetImpl)checkSheet(sheetNumber)).getText(row, col, true, buf);
			return buf.toString();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell text formats for the active cell
	 */
	@Override
	public CellFormat[] getTextFormats() throws F1Exception {
		getLock();
		try {
			// The format runs are taken from the current action, measured against the full length
			// of the active cell's text.
			return CellFormat.getTextFormats(action(), getCellText().length());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the positions where text formats start in the active cell
	 */
	@Override
	public int[] getTextFormatPositions() throws F1Exception {
		getLock();
		try {
			return CellFormat.getTextFormatPositions(action(), getCellText().length());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the ending character position of the selected text
	 */
	@Override
	public int getTextSelectionEnd() throws F1Exception {
		getLock();
		try {
			return m_ssView.getTextSelectionEnd();
		}
		finally {
		   releaseLock();
		}
	}


	/**
	 * @return the starting character position of the selected text
	 */
	@Override
	public int getTextSelectionStart() throws F1Exception {
		getLock();
		try {
			return m_ssView.getTextSelectionStart();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the text of the top left header cell
	 */
	@Override
	public String getTopLeftText() {
		getLock();
		try {
			return sheet().getTopLeftText();
		}
		finally {
			releaseLock();
        }
	}


	/**
	 * @return the current top row
	 */
	@Override
	public int getTopRow() throws F1Exception {
		getLock();
		try {
			return m_ssView.getTopRow();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Use this method to get the current top row for the specified pane.
	 *
	 * @return the top row for a window pane
	 * @param pane the pane number
	 */
	@Override
	public int getTopRow(int pane) throws F1Exception {
		getLock();
		try {
			checkPane(pane);
			return m_ssView.getTopRow(pane);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell type
	 * @param row the zero-based cell row number
	 * @param col the zero-based cell column number
	 */
	@Override
	public short getType(int row, int col) throws F1Exception {
		getLock();
		try {
			return sheet().getType(row, col);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell type of the specified cell
	 * @param sheetNumber the zero-based sheet number
	 * @param row the zero-based row number of a cell
	 * @param col the zero-based column number of a cell
	 */
	@Override
	public short getType(int sheetNumber, int row, int col) throws F1Exception {
		getLock();
		try {
			return checkSheet(sheetNumber).getType(row, col);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell type of the active cell
	 */
	@Override
	public short getType() throws F1Exception {
		getLock();
		try {
			checkActiveCell();
			return sheet().getType(
					getActiveRow(),
					getActiveCol());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the view scale
	 */
	@Override
	public int getViewScale() {
		getLock();
		try {
			return sheetViewInfo().getScale();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the current workbook name
	 */
	@Override
	public String getWorkbookName() {
		getLock();
		try {
			return book().getName();
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public boolean hasDrawing() {
		getLock();
		try {
			return (getSSView().getBook().hasDrawingGroup());
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public boolean hasPivotGroup() {
		getLock();
		try {
			return (getSSView().getBook().hasPivotGroup());
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public boolean hasReportFunctionsGroup() {
		getLock();
		try {
			return (getSSView().getBook().hasReportFunctionsGroup());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Initialize workbook.
	 *
	 * @exception OutOfMemoryError
	 */
	@Override
	public void initWorkbook() throws F1Exception, OutOfMemoryError {
		getLock();
		try {
			book().initBook();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @param row1 int
	 * @param col1 int
	 * @param row2 int
	 * @param col2 int
	 * @param shiftType short
	 */
	@Override
	public void insertRange(int row1, int col1, int row2, int col2, short shiftType) throws F1Exception {
		Helpers.checkRowsAndCols(row1, col1, row2, col2);
		// Bits 0x30 are masked off before validation only; the full value still goes to
		// insertRange. For example, 0x31 is checked as 0x01 but passed on as 0x31.
		Helpers.checkShiftType((short)(shiftType & ~0x30));

		getLock();
		try {
			action().insertRange(row1, col1, row2, col2, shiftType);
		}
		catch (RuntimeException ex) {
			throw new F1Exception(ex);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Inserts sheets and makes the first inserted position the current sheet.
	 * @param sheetNumber The position the new sheets are to occupy.
	 * @param numSheets The number of new sheets to be added.
	 */
	@Override
	public void insertSheets(int sheetNumber, int numSheets) throws F1Exception {
		getLock();
		try {
			// The prohibition check runs before anything is inserted, so a refused call leaves the
			// book unchanged.
			book().checkProhibited(Integer.MIN_VALUE);
			book().insertSheets(sheetNumber, numSheets);
			// The current sheet moves to the first inserted position only after the insertion
			// succeeds.
			setSheet(sheetNumber);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @exception SelectionException
	 * @exception AccessDeniedException
	 */
	@Override
	public void insertSheet() throws SelectionException, AccessDeniedException {
		getLock();
		try {
			book().insertSheet(getBookView());
		}
		catch (com.f1j.util.InvalidArgumentException e) {
			// An invalid argument from the book here is treated as an internal error and rethrown
			// unchecked, because only the selection and access exceptions are declared.
			throw new F1InternalError(e);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether arrows are allowed
	 */
	@Override
	public boolean isAllowArrows() {
		getLock();
		try {
			return sheetViewInfo().isAllowArrows();
		}
		finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAllowAutoFill() {
		getLock();
		try {
			return sheetViewInfo().isAllowAutoFill();
		}
		finally {
			releaseLock();
		}
	}

	
	/**
	 * @return whether the cell text dialog is allowed
	 */
	@Override
	public boolean isAllowCellTextDlg() {
		getLock();
		try {
			return sheetViewInfo().isAllowCellTextDlg();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether delete operations are allowed
	 */
	@Override
	public boolean isAllowDelete() {
		getLock();
		try {
			return sheetViewInfo().isAllowDelete();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the designer is allowed
	 */
	@Override
	public boolean isAllowDesigner() {
		getLock();
		try {
			return bookViewInfo().isAllowDesigner();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether editing of row and column headers is allowed
	 */
	@Override
	public boolean isAllowEditHeaders() {
		getLock();
		try {
			return sheetViewInfo().isAllowEditHeaders();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether filling ranges is allowed
	 */
	@Override
	public boolean isAllowFillRange() {
		getLock();
		try {
			return sheetViewInfo().isAllowFillRange();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether formulas are allowed
	 */
	@Override
	public boolean isAllowFormulas() {
		getLock();
		try {
			return sheetViewInfo().isAllowFormulas();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if In-Cell Editing is enabled
	 */
	@Override
	public boolean isAllowInCellEditing() {
		getLock();
		try {
			return sheetViewInfo().isAllowInCellEditing();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if the locked cells error message is displayed when editing a locked cell
	 */
	@Override
	public boolean isAllowLockedCellsErrMsg() {
		getLock();
		try {
			return sheetViewInfo().isAllowLockedCellsErrMsg();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if moving ranges is enabled
	 */
	@Override
	public boolean isAllowMoveRange() {
		getLock();
		try {
			return sheetViewInfo().isAllowMoveRange();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if new shapes are allowed
	 */
	@Override
	public boolean isAllowNewShapes() {
		getLock();
		try {
			// A refusal is signalled by an exception, not by a return value.
			getSSView().getSheet().getDrawingClient().checkAllowNewShapes();
			return (true);
		}
		catch (Throwable t) {
			// Any Throwable from the check, errors included, is reported as false.
			return (false);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether selection of drawing objects is allowed
	 */
	@Override
	public boolean isAllowObjSelections() {
		getLock();
		try {
			return sheetViewInfo().isAllowObjectSelections();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether resizing of rows/columns is allowed
	 */
	@Override
	public boolean isAllowResize() {
		getLock();
		try {
			return sheetViewInfo().isAllowResize();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether range selections are allowed
	 */
	@Override
	public boolean isAllowSelections() {
		getLock();
		try {
			return sheetViewInfo().isAllowSelections();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether shortcut menus are enabled
	 */
	@Override
	public boolean isAllowShortcutMenus() {
		getLock();
		try {
			return bookViewInfo().isAllowShortcutMenus();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether use of the sheet tabs is allowed
	 */
	@Override
	public boolean isAllowTabs() {
		getLock();
		try {
			return sheetViewInfo().isAllowTabs();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the workbook is automatically recalculated
	 */
	@Override
	public boolean isAutoRecalc() {
		getLock();
		try {
			return book().isAutoRecalc();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the border is shown
	 */
	@Override
	public boolean isBorder() {
		getLock();
		try {
			return bookViewInfo().isBorder();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the current selection includes column headers
	 */
	@Override
	public boolean isColHeaderSelected() {
		getLock();
		try {
			return selection().isColHeaderSelected();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified column is hidden
	 * @param col the zero-based column number
	 */
	@Override
	public boolean isColHidden(int col) throws F1Exception {
		Helpers.checkCol(col);
		getLock();
		try {
			return sheetImpl().isColHidden(col);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether column summaries are placed before the detail
	 */
	@Override
	public boolean isColSummaryBeforeDetail() {
		getLock();
		try {
			// The flag is read directly from the column info of the current sheet.
			return sheetImpl().m_colInfo.m_bSummaryBeforeDetail;
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the current sheet's default row height is adjusted automatically
	 */
	@Override
	public boolean isDefaultRowHeightAutomatic() {
		getLock();
		try {
			return sheetImpl().isDefaultRowHeightAutomatic();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified sheet is protected; same as isSheetProtected(sheetNumber).
	 */
	@Override
    public boolean isEnableProtection(int sheetNumber) throws F1Exception {
		// This delegates to isSheetProtected, which also takes and releases the lock.
		return isSheetProtected(sheetNumber);
	}


	/**
	 * @return whether the current sheet is protected
	 */
	@Override
	public boolean isEnableProtection() {
		getLock();
		try {
			return sheet().isProtected();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified sheet is protected
	 * @param sheetNumber the zero-based sheet number
	 */
	@Override
	public boolean isSheetProtected(int sheetNumber) throws com.f1j.util.InvalidArgumentException {
		getLock();
		try {
			return checkSheet(sheetNumber).isProtected();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * @return whether any of the sheets the action covers is protected
	 */
	@Override
	public boolean isSheetProtected() {
		Action sheetView;

		getLock();
		try {
			sheetView = action();

			// start() resets the iteration over the sheets the action covers, and the loop returns
			// at the first protected sheet. If the action covers no sheets, the result is false.
			for (sheetView.start(); sheetView.getNext();) {
				if (sheetView.m_sheet.isProtected()) {
					return true;
				}
			}

			return false;
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified action is permitted for the given sheet
	 * @param sheetNumber is the zero-based sheet number
	 * @param allowCode a protected workbook feature code
	 */
	@Override
	public boolean isAllowedSheetAction(int sheetNumber, int allowCode) throws com.f1j.util.InvalidArgumentException {
		getLock();
		try {
			return checkSheet(sheetNumber).isAllowed(allowCode);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the action is permitted across all sheets, i.e. whether the action isn't prevented on any sheet
	 * @param allowCode a protected workbook feature code
	 */
	@Override
	public boolean isAllowedSheetAction(int allowCode) {
		getLock();
		try {
			Action sheetView = action();
			// One sheet that disallows the code is enough to return false. If the action covers no
			// sheets, the result is true.
			for (sheetView.start(); sheetView.getNext(); ) {
				if (!sheetView.m_sheet.isAllowed(allowCode)) {
					return false;
				}
			}
			return true;
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether Enter moves down
	 */
	@Override
	public boolean isEnterMovesDown() {
		getLock();
		try {
			return sheetViewInfo().isEnterMovesDown();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether format painting is activated
	 */
	@Override
	public boolean isFormatPaintMode() {
		getLock();
		try {
			return controller().isFormatPaintMode();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the panes are frozen
	 */
	@Override
	public boolean isFrozenPanes() {
		getLock();
		try {
			return (m_ssView.getSheetViewInfo().isFrozenPanes());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether iteration for resolving interdependent formulas is enabled
	 */
	@Override
	public boolean isIterationEnabled() {
		getLock();
		try {
			return book().isIterationEnabled();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the cell contains either the logical value TRUE or FALSE
	 */
	@Override
	public boolean isLogical() throws F1Exception {
		getLock();
		try {
			checkActiveCell();
			return sheetImpl().getLogical(
					getActiveRow(),
					getActiveCol(),
					true);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * True if logical
	 * @return whether the specified cell contains either the logical value TRUE or FALSE.
	 * @param row the zero-based row number of a cell
	 * @param col the zero-based column number of a cell
	 */
	@Override
	public boolean isLogical(int row, int col) throws F1Exception {
		Helpers.checkRowAndCol(row, col);
		getLock();
		try {
			return sheetImpl().getLogical(
					row,
					col,
					true);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified cell contains either the logical value TRUE or FALSE.
	 * @param sheetNumber the zero-based sheet number
	 * @param row the zero-based row number of a cell
	 * @param col the zero-based column number of a cell
	 */
	@Override
	public boolean isLogical(int sheetNumber, int row, int col) throws F1Exception {
		getLock();
		try {
			// This checkSheet overload receives the row and column too, so unlike isLogical(row,
			// col) there is no separate Helpers check first.
			return ((SheetImpl)checkSheet(sheetNumber, row, col)).getLogical(
					row, col, true);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether Lotus evaluation is selected
	 */
	@Override
	public boolean isLotusEvaluation() {
		getLock();
		try {
			return sheet().isLotusEvaluation();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @see     #isSheetPasswordProtected
	 */
	@Override
    public boolean isPasswordProtected(int sheetNumber) throws F1Exception {
		try {
			// Runtime failures from the sheet lookup are rethrown as F1Exception, matching the
			// declared exception of this older method.
			return isSheetPasswordProtected(sheetNumber);
		}
		catch (RuntimeException e) {
			throw new F1Exception(e);
		}
	}


	/**
	 * @return whether the specified sheet is password protected
	 * @param sheetNumber the zero-based sheet number
	 */
	@Override
	public boolean isSheetPasswordProtected(int sheetNumber) throws com.f1j.util.InvalidArgumentException {
		getLock();
		try {
			return checkSheet(sheetNumber).isPasswordProtected();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether values are used in their displayed precision
	 */
	@Override
	public boolean isPrecisionAsDisplayed() {
		getLock();
		try {
			return book().isPrecisionAsDisplayed();
		}
		finally {
			releaseLock();
		}
	}


   /**
    * @return True if automatically numbering pages.
    */
	@Override
	public boolean isPrintAutoPageNumbering() {
		getLock();
		try {
			return printInfo().isAutoPageNumbering();
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public void setPrintAutoPageNumbering(boolean automatic) {
		getLock();
		try {
			printInfo().setAutoPageNumbering(automatic);
			// Turning automatic numbering on resets the start page to 1. Turning it off leaves the
			// stored start page as it was.
			if (automatic) {
			   printInfo().setStartPageNumber(1);
			}
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether column headings are printed
	 */
	@Override
	public boolean isPrintColHeading() {
		getLock();
		try {
			return printInfo().isShowColHeading();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether gridlines are printed
	 */
	@Override
	public boolean isPrintGridLines() {
		getLock();
		try {
			return printInfo().isShowGridLines();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printed pages are centered horizontally
	 */
	@Override
	public boolean isPrintHCenter() {
		getLock();
		try {
			return printInfo().isHCenter();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether pages are printed in landscape orientation
	 */
	@Override
	public boolean isPrintLandscape() {
		getLock();
		try {
			return printInfo().isLandscape();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printing is left to right if print range spans multiple pages across and down
	 */
	@Override
	public boolean isPrintLeftToRight() {
		getLock();
		try {
			return printInfo().isLeftToRight();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printing all colors as black
	 */
	@Override
	public boolean isPrintNoColor() {
		getLock();
		try {
			return printInfo().isNoColor();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether row headings are printed
	 */
	@Override
	public boolean isPrintRowHeading() {
		getLock();
		try {
			return printInfo().isShowRowHeading();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether fit to page printing is enabled.
	 *
	 */
	@Override
	public boolean isPrintScaleFitToPage() {
		getLock();
		try {
			return printInfo().isFitToPage();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printed pages are centered vertically
	 */
	@Override
	public boolean isPrintVCenter() {
		getLock();
		try {
			return printInfo().isVCenter();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the window is split
	 */
	@Override
	public boolean isSplitView() {
		getLock();
		try {
			SheetViewInfo sheetViewInfo = m_ssView.getSheetViewInfo();
			// Panes that are frozen without a split do not count as a split view, even when
			// isSplit() is true.
			return sheetViewInfo.isSplit() && !sheetViewInfo.isFrozenWithoutSplit();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns true if the screen display is invalid, and the UI should repaint.
	 */
	public boolean isRepaint()
	{
		// The lock is taken before the try block, so a failure in getLock never triggers a
		// releaseLock for a lock that was not acquired. Every locked method in this class follows
		// this pattern.
		getLock();
		try
		{
			return m_ssView.isRepaint();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the sheet is oriented with right-to-left reading order. Returns false if the sheet is oriented with left-to-right reading order.
	 */
	public boolean isRightToLeft()
	{
		getLock();
		try
		{
			return sheetViewInfo().isRightToLeft();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if row headers are selected, false otherwise.
	 */
	public boolean isRowHeaderSelected()
	{
		getLock();
		try
		{
			return selection().isRowHeaderSelected();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if specified row height is automatically calculated.
	 */
	public boolean isRowHeightAutomatic(int nRow) throws F1Exception
	{
		// The row is validated before locking, so an invalid row fails without taking the lock.
		Helpers.checkRow(nRow);
		getLock();
		try
		{
			return sheetImpl().isRowHeightAutomatic(nRow);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the row is hidden.
	 */
	public boolean isRowHidden(int nRow) throws F1Exception
	{
		Helpers.checkRow(nRow);
		getLock();
		try
		{
			return sheetImpl().isRowHidden(nRow);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if selecting a cell or cell range has the side effect of selecting the row or rows containing those cells.
	 */
	public boolean isRowMode()
	{
		getLock();
		try
		{
			return sheetViewInfo().isRowMode();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if summary (subtotal) rows are displayed above sets of detail rows.
	 */
	public boolean isRowSummaryBeforeDetail()
	{
		getLock();
		try
		{
			return sheetImpl().m_rowInfo.m_bSummaryBeforeDetail;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns the ScrollToLastRC setting of the book view.
	 */
	public boolean isScrollToLastRC()
	{
		getLock();
		try
		{
			return bookViewInfo().isScrollToLastRC();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the specified sheet is selected.
	 */
	public boolean isSheetSelected(int nIndex) throws F1Exception
	{
		getLock();
		try
		{
			// The sheet index is checked while the lock is held, so it is tested against the same
			// book state that is then read.
			checkSheet(nIndex);
			return bookViewInfo().isSheetSelected(nIndex);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if column headers are displayed at the top.
	 */
	public boolean isShowColHeading()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowColHeading();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns the status of a defined name in the active workbook: true for displayed, false for hidden.
	 */
	public boolean isShowDefinedNameInDlg(int nIndex) throws F1Exception
	{
		getLock();
		try
		{
			// Defined-name indexes here are one-based: 1..count maps to entries 0..count-1. With 3
			// names, nIndex 3 reads entry 2 and nIndex 4 throws.
			if (nIndex > book().getDefinedNameCount())
				throw new com.f1j.util.InvalidArgumentException();

			DefinedName name = bookImpl().getDefinedName(nIndex - 1);
			return name.showInDlg();
		}
		finally
		{
			releaseLock();
		}
	}

	public boolean isShowEditBar()
	{
		getLock();
		try
		{
			return bookViewInfo().isShowEditBar();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Return whether the edit pane displays cell references.
	 */
	public boolean isShowEditBarCellRef()
	{
		getLock();
		try
		{
			return bookViewInfo().isShowEditBarCellRef();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Headers are always displayed flat.
	 */
	public boolean isShowFlatHeaders()
	{
		// Returns a constant and reads no state, so no lock is taken.
		return true;
	}

	/**
	 * Returns true if the sheet is formatted to display formulas, false if set to display the formula results.
	 */
	public boolean isShowFormulas()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowFormulas();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if grid lines are displayed on the sheet.
	 */
	public boolean isShowGridLines()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowGridLines();
		}
		finally
		{
			releaseLock();
		}
	}

	public boolean isShowOutlines()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowOutlines();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if row headers are displayed on the left side.
	 */
	public boolean isShowRowHeading()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowRowHeading();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if type markers are shown.
	 */
	public boolean isShowTypeMarkers()
	{
		getLock();
		try
		{
			return bookViewInfo().isShowTypeMarkers();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if zero values will be displayed.
	 */
	public boolean isShowZeroValues()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowZeroValues();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if top left header is selected
	 */
	public boolean isTopLeftHeaderSelected()
	{
		getLock();
		try
		{
			return selection().isTopLeftHeaderSelected();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the defined name in the active workbook is virtual.
	 */
	public boolean isVirtualDefinedName(int nIndex) throws F1Exception
	{
		getLock();
		try
		{
			// Uses the same one-based index as isShowDefinedNameInDlg.
			if (nIndex > book().getDefinedNameCount())
				throw new com.f1j.util.InvalidArgumentException();

			DefinedName name = bookImpl().getDefinedName(nIndex - 1);
			return name.isVirtual();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Prints the version string found in the default-locale resources, then ends the JVM with
	 * status 0.
	 */
	public static void main(String[] args)
	{
		com.f1j.util.Resources resources = com.f1j.util.Resources.getResources(null, Locale.getDefault());
		System.out.println(Obj.getVersionNumberString(resources.getString(1073742047)));
		System.exit(0);
	}

	/**
	 * Moves a range of cells. Essentially a cut and paste.
	 * Moves the source range to the destination range defined by applying the row and column offsets, replacing any data already in the destination range.
	 * @param row1Source First row index of the source range.
	 * @param col1Source First column index of the source range.
	 * @param row2Source Last row index of the source range.
	 * @param col2Source Last column index of the source range.
	 * @param rowOffset Row offset, positive or negative.
	 * @param colOffset Column offset, positive or negative.
	 */
	public void moveRange(int row1Source, int col1Source, int row2Source, int col2Source, int rowOffset, int colOffset)
		throws F1Exception
	{
		Helpers.checkRowsAndCols(row1Source, col1Source, row2Source, col2Source);

		// The destination range must stay within rows 0..1073741823 and columns 0..32767. For
		// example, row1Source 5 with rowOffset -6 gives row -1 and is rejected. This check runs
		// before the lock is taken.
		if (row1Source + rowOffset < 0 || row2Source + rowOffset > 1073741823
			 || col1Source + colOffset < 0 || col2Source + colOffset > 32767)
			throw new com.f1j.util.InvalidArgumentException();

		getLock();
		try
		{
			action().moveRange(row1Source, col1Source, row2Source, col2Source, rowOffset, colOffset, false, false, 0);
		}

		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Handles four cases. A chart sheet is either renamed in place or moved onto the target sheet.
	 * An embedded chart is either moved onto a newly inserted chart sheet or onto the target
	 * sheet. Every path ends by clearing the undo history.
	 */
	public void setChartLocation(GraphicFrameImpl gf, int targetSheet, boolean bNewSheet, 
		String strName) throws F1Exception
	{
		assert gf.getGraphic() instanceof ChartGraphicImpl;
		ChartGraphicImpl chart = (ChartGraphicImpl)gf.getGraphic();

		SheetImpl sourceSheet = chart.m_sheet;
		if (sourceSheet.isChartSheet())
		{
			if (bNewSheet)
			{
				// Make the chart into a sheet.
				sourceSheet.setName(strName);
			}
			else
			{
				// The frame is moved before the chart sheet is deleted, because the frame being
				// copied still belongs to that sheet until the move completes.
				gf = move(gf, targetSheet);
				// Delete the chart sheet.
				deleteSheets(sourceSheet.getSheetNumber(), 1);
				gf.setClientAnchor(m_ssView.getDefaultFCChartClientAnchor());
			}
		}
		else
		{
			if (bNewSheet)
			{
				// The new sheet is inserted at the currently selected index and then looked up at
				// that same index, so sourceSheet now refers to the inserted sheet rather than the
				// chart's old sheet.
				int nSelected = getSheet();
				insertSheets(nSelected, 1);
				sourceSheet=sourceSheet.m_book.getSheetImpl(nSelected);
				sourceSheet.initChartSheet();

				// The returned frame must replace gf, since the original frame may have been
				// deleted by move.
				gf = move(gf, nSelected);
				sourceSheet.setName(strName);
				assert gf.getGraphic() instanceof ChartGraphicImpl;
				((ChartGraphicImpl)gf.getGraphic()).initChartSheet();
			}
			else
			{
				// move returns null when the target is already the chart's sheet; in that case
				// nothing is moved or re-anchored.
				gf = move(gf, targetSheet);
				if (gf != null)
				{
					gf.setClientAnchor(m_ssView.getDefaultFCChartClientAnchor());
				}
			}
		}
		// The chart move and chart into sheet operation does NOT support the undo edits.
		controller().getUndoAdapter().clearUndoableEdits();

	}
	
	/**
	 * Copies the chart frame onto the target sheet's drawing and returns the copy. Returns null,
	 * doing nothing, when the target is the chart's current sheet.
	 */
	private GraphicFrameImpl move(GraphicFrameImpl gf, int targetSheet) throws F1Exception
	{
		assert gf.getGraphic() instanceof ChartGraphicImpl;
		ChartGraphicImpl chart = (ChartGraphicImpl)gf.getGraphic();
		SheetImpl sourceSheet = chart.m_sheet;
		if (targetSheet != sourceSheet.m_nSheet)
		{
			SheetImpl targetSheetImpl = sourceSheet.m_book.getSheetImpl(targetSheet);
			com.f1j.drawing.DrawingImpl drawing = targetSheetImpl.getDrawingImpl();
			// Copy info built from the source and target sheets is used both to clone the chart
			// graphic and to copy the frame's settings into the new frame.
			com.f1j.util.CopyInfo ci = Helpers.getCopyInfoForDrawing(sourceSheet, targetSheetImpl);
			ChartGraphicImpl chartGraphic= chart.clone(ci);
			GraphicFrameImpl gfClone = new GraphicFrameImpl(targetSheetImpl.getDrawingImpl(), 
					drawing.getPatriarchGroupShape(), chartGraphic);
			gfClone.copy(gf, ci);
			drawing.addShape(gfClone);				
			// The original frame is deleted only when its m_cd is set.
			if (gf.m_cd != null)
				gf.delete();
			// Leaves the target sheet as the current sheet after the move.
			setSheet(targetSheet);
			return gfClone;
		}
		return null;
	}

	/**
	 * Moves the selected objects to the top.
	 */
	public void objectBringToFront()
	{
		// Failures are not propagated to the caller. The logging call sits inside an assert, so it
		// runs only when assertions are enabled. With no drawing, nothing happens.
		getLock();
		try
		{
			if (hasDrawing())
			{
				getDrawing().getSelectedShapes().bringToFront();
			}
		}
		catch (F1Exception e)
		{
			assert Debug.logExceptionAndAssert(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts an object position to its equivalent pixel rectangle.
	 * @param rectPixels (output parameter) The Rectangle object to be filled with the equivalent rectangle in pixel coordinates.
	 * @return The value returned by the view, as a short.
	 */
	public short objectPosToPixels(double nObjIndex, double nObjRow, double nObjCol, double nPlacement, Rectangle rectPixels)
		throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect r = new com.f1j.impl.paint.Rect();		
			// The view's result is narrowed to short, so values outside -32768..32767 wrap. The
			// caller's rectangle is overwritten with left, top, width and height.
			short nRow = (short)m_ssView.objectPosToPixels(nObjIndex, nObjRow, nObjCol, nPlacement, r);
			rectPixels.setBounds(r.left,r.top,r.getWidth(),r.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts an object position to its equivalent twip rectangle.
	 * @param rectTwips (output parameter) The Rectangle object to be filled with the equivalent rectangle in twip units.
	 * @return The value returned by the view, as a short.
	 */
	public short objectPosToTwips(double nObjIndex, double nObjRow, double nObjCol, double nPlacement, Rectangle rectTwips)
		throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect tr = new com.f1j.impl.paint.Rect();
			// Same narrowing and overwrite as objectPosToPixels, but in twips.
			short nRow = (short)m_ssView.objectPosToTwips(nObjIndex, nObjRow, nObjCol, nPlacement, tr);
			rectTwips.setBounds(tr.left,tr.top,tr.getWidth(),tr.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Moves the selected objects to the back.
	 */
	public void objectSendToBack()
	{
		getLock();
		try
		{
			if (hasDrawing())
			{
				getDrawing().getSelectedShapes().sendToBack();
			}
		}
		catch (F1Exception e)
		{
			assert Debug.logExceptionAndAssert(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts a range of cells to a rectangle in pixels.
	 * @param rowBegin First row index of the range.
	 * @param colBegin First column index of the range.
	 * @param rowEnd Last row index of the range.
	 * @param colEnd Last column index of the range.
	 * @param rectPixels The Rectangle object to be filled with the corresponding pixel rectangle.
	 * @return The value returned by the view, as a short.
	 */
	public short rangeToPixels(int rowBegin, int colBegin, int rowEnd, int colEnd, Rectangle rectPixels) throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect r= new com.f1j.impl.paint.Rect();
			// Same narrowing to short as objectPosToPixels. The caller's rectangle must be
			// non-null.
			short nRow = (short)m_ssView.rangeToPixels(rowBegin, colBegin, rowEnd, colEnd, r);
			rectPixels.setBounds(r.left,r.top,r.getWidth(),r.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts a range of cells to a rectangle in twips.
	 * @param rowBegin First row index of the range.
	 * @param colBegin First column index of the range.
	 * @param rowEnd Last row index of the range.
	 * @param colEnd Last column index of the range.
	 * @param rectTwips The Rectangle object to be filled with the corresponding twip rectangle.
	 * @return The value returned by the view, as a short.
	 */
	public short rangeToTwips(int rowBegin, int colBegin, int rowEnd, int colEnd, Rectangle rectTwips) throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect r= new com.f1j.impl.paint.Rect();
			short nRow = (short)m_ssView.rangeToTwips(rowBegin, colBegin, rowEnd, colEnd, r);
			rectTwips.setBounds(r.left,r.top,r.getWidth(),r.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the file specified by the InputStream.
	 */
	public short read(InputStream dataStream) throws IOException, F1Exception
	{
		getLock();
		try
		{
			return book().read(dataStream);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the InputStream with the given parameters.
	 */
	public ReadResults read(InputStream dataStream, ReadParams params) throws IOException, F1Exception
	{
		return read(dataStream, null, params);
	}
	
	/**
	 * Same as read(InputStream dataStream, ReadParams readParams) but also takes the source location.
	 */
	public ReadResults read(InputStream dataStream, ARL arl, ReadParams params) throws IOException, F1Exception
	{
		getLock();
		try
		{
			return ((BookImpl)this.book()).read(dataStream, arl, params);
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Reads the file specified by the strNameOrURL parameter.
	 */
	public short read(String strNameOrURL) throws IOException, F1Exception
	{
		getLock();
		try
		{
			// Only the exact lower-case prefixes http:, https: and file: are read as URLs, because
			// startsWith is case-sensitive. Any other string goes to the book as a name. readURL
			// takes the lock again, nested inside the lock already held here.
			if (strNameOrURL.startsWith("http:") || strNameOrURL.startsWith("https:") || strNameOrURL.startsWith("file:"))
			{
				return readURL(strNameOrURL);
			}

			return book().read(strNameOrURL);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the file or URL specified by the strNameOrURL parameter with the given parameters.
	 */
	public ReadResults read(String strNameOrURL, ReadParams params) throws IOException, F1Exception
	{
		getLock();
		try
		{
			// Routes input the same way as read(String). Unlike read(String), this overload
			// rethrows runtime failures as F1Exception.
			if (strNameOrURL.startsWith("http:") || strNameOrURL.startsWith("https:") || strNameOrURL.startsWith("file:"))
			{
				return readURL(strNameOrURL, params);
			}

			return book().read(strNameOrURL, params);
		}
		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the book from the blob.
	 */
	public short readFromBlob(byte [] bufBlob) throws F1Exception, IOException {
		getLock();
		try {
			return book().readFromBlob(bufBlob);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the book from the blob with the given parameters.
	 */
	public ReadResults readFromBlob(byte [] bufBlob, ReadParams params) throws F1Exception, IOException {
		getLock();
		try {
			return book().readFromBlob(bufBlob, params);
		}
		finally
		{
			releaseLock();
		}
	}
	

	/**
	 * Reads the file specified by the strUrl argument and returns the file type.
	 */
	public short readURL(String strUrl) throws MalformedURLException, IOException, F1Exception
	{
		// A malformed string throws MalformedURLException from the URL constructor before any lock
		// is taken. The file type is taken from the results of a read with default parameters.
		return readURL(new URL(strUrl),new ReadParams()).getFileType();
	}

	/**
	 * Reads the file specified by the strUrl parameter.
	 */
	public ReadResults readURL(String strUrl, ReadParams params) throws MalformedURLException, IOException, F1Exception
	{
		return readURL(new URL(strUrl), params);
	}

	/**
	 * Reads the file specified by strHost, nPort and strFile and returns the file type.
	 */
	public short readURL(String strHost, int nPort, String strFile) throws MalformedURLException, IOException, F1Exception
	{
		// The URL is always built with the http scheme.
		return readURL(new URL("http", strHost, nPort, strFile),new ReadParams()).getFileType();
	}

	/**
	 * Reads the file specified by the strHost, nPort and strFile parameters.
	 */
	public ReadResults readURL(String strHost, int nPort, String strFile,ReadParams params) throws MalformedURLException,IOException,F1Exception
	{
		return readURL(new URL("http", strHost, nPort, strFile), params);
	}

	/**
	 * Reads from the given URL.
	 */
	public ReadResults readURL(URL url, ReadParams params) throws IOException, F1Exception
	{
		getLock();
		try
		{
			// The stream is opened while the lock is held, handed to the book's read and closed
			// after it. The source location comes from the URL.
			try (InputStream inputStream = url.openStream())
			{
				return ((BookImpl)getBook()).read(inputStream, ARL.getARL(url), params);
			}
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Recalculates the workbook.
	 */
	public void recalc()
		throws F1Exception
	{
		getLock();
		try
		{
			book().recalc();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Must be called exactly once for each getLock.
	 */
	public void releaseLock()
	{
		m_ssView.releaseLock();
	}

	/**
	 * Removes the page break at the specified column.
	 */
	public void removeColPageBreak(int nCol) throws F1Exception
	{
		Helpers.checkCol(nCol);
		getLock();
		try
		{
			printInfo().getColBreaks().remove(nCol);
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeObject(GRObject grObject) throws F1Exception
	{
		getLock();
		try
		{
			sheet().removeGRObject(grObject);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Removes the row and column page breaks at the active cell.
	 */
	public void removePageBreak() throws F1Exception
	{
		getLock();
		try
		{
			// Both the column break and the row break at the active cell are removed, and an
			// active cell is required first.
			checkActiveCell();
			printInfo().getColBreaks().remove(getActiveCol());
			printInfo().getRowBreaks().remove(getActiveRow());
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Removes the page break at the specified row.
	 */
	public void removeRowPageBreak(int nRow) throws F1Exception
	{
		Helpers.checkRow(nRow);
		getLock();
		try
		{
			printInfo().getRowBreaks().remove(nRow);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Removes any splits from a window.
	 */
	public void removeSplit()
	{
		getLock();
		try
		{
			SheetViewInfo svi = m_ssView.getSheetViewInfo();

			// Only perform the operation if the window is split and not
			// merely frozen without a split.
			if (svi.isSplit() && !svi.isFrozenWithoutSplit())
			{
				// Remove any splits
				m_ssView.setSplitTwips(0, 0);
			}
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Replaces instances of search with replacement.
	 * @param search The string to be searched for.
	 * @param replacement The string to be used as the replacement.
	 * @param options The find options.
	 * @param frInfo The object holding the state of the search.
	 * @return The result of the replace operation.
	 */
	public boolean replace(String search, String replacement, int options, FindReplaceInfo frInfo) throws F1Exception
	{
		getLock();
		try
		{
			return frInfo.replace(search, replacement, options);
		}
		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Stores current view information.
	 */
	public void saveViewInfo()
	{
		getLock();
		try
		{
			m_ssView.saveViewInfo();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Moves the selection to a given cell.
	 */
	public void setActiveCell(int iRow, int iCol) throws F1Exception
	{
		getLock();
		try
		{
			Helpers.checkRowAndCol(iRow, iCol);
			selection().setActiveCell(iRow, iCol);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the active cell to the specified single-cell range.
	 */
	public void setActiveCell(Range range) throws SelectionException
	{
		getLock();
		try
		{
			// Accepts only a range of one area that is exactly one row by one column. For example,
			// A1:A2 is rejected with eOnlyOneCell.
			RangeImpl rangeImpl = RangeImpl.fromAPI(range);
			if (rangeImpl.getAreaCount() != 1)
				throw new SelectionException(SelectionException.eOnlyOneCell);

			TAreaConst area = rangeImpl.getAreaConst(0);
			if (area.getNrRows() !=1 || area.getNrCols() != 1)
				throw new SelectionException(SelectionException.eOnlyOneCell);

			selection().setActiveCell(area.getRow1(), area.getCol1());
		}
		finally
		{
			releaseLock();
		}
	}

	void checkPane(int nPane) throws F1Exception
	{
		// Panes are numbered 0..3. An out-of-range number is reported before pane visibility is
		// tested. This method takes no lock itself, so callers must already hold it.
		if (nPane < 0 || nPane > 3)
			throw new com.f1j.util.InvalidArgumentException();

		if (m_ssView.isVisiblePane(nPane) == false)
			throw new ViewException(ViewException.ePaneNotVisible);
	}

	/**
	 * Makes the specified pane the active pane.
	 */
	public void setActivePane(int nPane) throws F1Exception
	{
		getLock();
		try
		{
			// Frozen panes are rejected before the pane number is checked.
			if (getSheetViewInfo().isFrozenPanes())
				throw new F1Exception((short) 84);

			checkPane(nPane);
			m_ssView.setActivePane(nPane);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether the arrow keys may be used.
	 */
	public void setAllowArrows(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowArrows(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether auto-fill functionality can occur.
	 */
	public void setAllowAutoFill(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowAutoFill(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether the cell text dialog is allowed.
	 */
	public void setAllowCellTextDlg(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowCellTextDlg(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether deletion is allowed.
	 */
	public void setAllowDelete(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowDelete(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	public void setAllowDesigner(boolean bSet)
	{
		getLock();
		try
		{
			bookViewInfo().setAllowDesigner(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether headers can be edited.
	 */
	public void setAllowEditHeaders(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowEditHeaders(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether filling a range is allowed.
	 */
	public void setAllowFillRange(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowFillRange(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether formulas can be entered.
	 */
	public void setAllowFormulas(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowFormulas(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether cells can be edited in place on the worksheet.
	 */
	public void setAllowInCellEditing(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowInCellEditing(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether a message saying that the selected cells are locked will be shown.
	 */
	public void setAllowLockedCellsErrMsg(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowLockedCellsErrMsg(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether moving (cut and paste) range to another range is allowed.
	 */
	public void setAllowMoveRange(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowMoveRange(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether an object on the worksheet can be selected.
	 */
	public void setAllowObjectSelections(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowObjectSelections(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether rows or columns can be resized.
	 */
	public void setAllowResize(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowResize(bSet);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Determines whether selections can be made on the worksheet.
	 */
	public void setAllowSelections(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowSelections(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether shortcut menus are enabled.
	 */
	public void setAllowShortcutMenus(boolean bSet)
	{
		getLock();
		try
		{
			bookViewInfo().setAllowShortcutMenus(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether sheet tabs are allowed.
	 */
	public void setAllowTabs(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowTabs(bSet);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the application name.
	 */
	public void setApplicationName(String strName)
	{
		getLock();
		try
		{
			m_ssView.getGroup().setApplicationName(strName);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the itemized list of auto fill items for the indicated auto fill list.
	 */
	public void setAutoFillItems(int nIndex, String strItems) throws F1Exception
	{
		getLock();
		try
		{
			// An index equal to the current count is accepted. With 4 lists, indexes 0..4 pass.
			if (nIndex < 0 || nIndex > getAutoFillItemsCount())
				throw new com.f1j.util.InvalidArgumentException();

			book().getAutoFiller().setItems(nIndex, strItems);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether to automatically recalculate formulas.
	 */
	public void setAutoRecalc(boolean bAuto)
	{
		getLock();
		try
		{
			book().setAutoRecalc(bAuto);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the border setting of the book view.
	 */
	public void setBorder(boolean bSet)
	{
		getLock();
		try
		{
			bookViewInfo().setBorder(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the specified cell format in the specified range.
	 */
	public void setCellFormat(CellFormat cellFormat, int rowFrom,  int colFrom,  int rowTo,  int colTo)
		throws F1Exception
	{
		getLock();
		try
		{
			cellFormat.setCellFormats(sheetImpl(), rowFrom, colFrom, rowTo, colTo);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the specified cell format in the specified range in the specified worksheet.
	 */
	public void setCellFormat(CellFormat cellFormat, int nSheet, int rowFrom,  int colFrom,  int rowTo,  int colTo)
		throws F1Exception
	{
		getLock();
		try
		{
			cellFormat.setCellFormats(book(), nSheet, rowFrom, colFrom, rowTo, colTo);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the specified cell format in the specified range in the specified worksheet.
	 */
	public void setCellFormat(CellFormat cellFormat, int nSheet1, int rowFrom,  int colFrom,  int nSheet2,  int rowTo,  int colTo)
		throws F1Exception
	{
		getLock();
		try
		{
			cellFormat.setCellFormats(book(), nSheet1, rowFrom, colFrom, nSheet2, rowTo, colTo);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the specified cell format in the currently selected range.
	 */
	public void setCellFormat(CellFormat cellFormat)
		throws com.f1j.util.AccessDeniedException,
			DataConflictException,
			SelectionException,
			F1Exception
	{
		getLock();
		try
		{
			// Applies the format through the action object to the current selection, not to a
			// given range.
			cellFormat.setCellFormats( action() );
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Sets the text of the active cell.
	 */
	public void setCellText(String strText) throws F1Exception
	{
		getLock();
		try
		{
			// At least one selection is required; the text is written to the active cell.
			checkAtLeastOneSelection();
			setText(getActiveRow(),getActiveCol(),strText);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Does nothing.
	 */
	public void setClip(int nActiveRow, int nActiveCol, int nSheet, int nCRE)
	{
	}

	/**
	 * Sets the clip from tabular text data.
	 */
	public void setClip(String strData) throws F1Exception
	{
		setClip(strData, false);
	}

	/**
	 * Sets Clip to paste values, not formulas.
	 */
	public void setClipValues(String strData) throws F1Exception
	{
		setClip(strData, true);
	}

	/**
	 * Sets col to be the active column. Passing -1 selects the full rows of the first selected area.
	 */
	public void setCol(int nCol) throws F1Exception
	{
		getLock();
		try
		{
			checkActiveCell();
			// -1 spans columns 0..32767 over the rows of the first selected area and puts the
			// active cell in column 0. For a first area of rows 3..7, the result is rows 3..7
			// across all columns with the active cell at row 3, column 0. An active cell is
			// required in either case.
			if (nCol == -1)
			{
				TAreaConst area = selection().getAreaConst(0);
				setSelection(area.getRow1(), 0, area.getRow2(), 32767, area.getRow1(), 0, true);
			}
			else
			{
				Helpers.checkCol(nCol);
				setActiveCell(this.getActiveRow(), nCol);
			}
		}
		finally
		{
			releaseLock();
		}
	}

    public void setColHeaderSelected(boolean selected)
    {
        getLock();
        try
        {
            selection().setColHeaderSelected(selected);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHidden(int col1, int col2, boolean hidden)
        throws F1Exception
    {
        // Column range checks run before the lock is taken, so a bad range fails without locking.
        Helpers.checkCols(col1, col2);
        getLock();
        try
        {
            action().setColHidden(col1, col2, hidden);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColHidden(int col, boolean hidden)
        throws F1Exception
    {
        // A single column is handled as the range col..col.
        setColHidden(col, col, hidden);
    }

    public void setColOutlineLevel(int col1, int col2, int level, boolean increment)
        throws F1Exception
    {
        Helpers.checkCols(col1, col2);
        Helpers.checkOutlineLevel(level, increment);
        getLock();
        try
        {
            sheet().setColOutlineLevel(col1, col2, level, increment);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColSummaryBeforeDetail(boolean beforeDetail)
    {
        getLock();
        try
        {
            sheetImpl().setColSummaryBeforeDetail(beforeDetail);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColText(int col, String text)
        throws F1Exception
    {
        Helpers.checkCol(col);
        // A null text is passed on; only text longer than 255 characters is rejected.
        if(text != null && text.length() > 255)
            throwException((short)25);
        getLock();
        try
        {
            action().setColText(col, text);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidth(int col1, int col2, int width, boolean defaultWidth)
        throws F1Exception
    {
        Helpers.checkCols(col1, col2);
        getLock();
        try
        {
            action().setColWidth(col1, col2, width, defaultWidth);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidth(int col, int width)
        throws F1Exception
    {
        // Sets the width of column col alone, with defaultWidth false.
        setColWidth(col, col, width, false);
    }

    public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
        throws F1Exception
    {
        getLock();
        try
        {
            m_ssView.setColWidthAuto(row1, col1, row2, col2, setDefaults);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidthTwips(int col1, int col2, int width, boolean defaultWidth)
        throws F1Exception
    {
        Helpers.checkCols(col1, col2);
        getLock();
        try
        {
            // The width arrives in twips. When the book stores widths in character units it is
            // converted first, so action() always receives the book's current unit.
            if(!book().isColWidthInTwips())
                width = twipsToCharWidth(width);
            action().setColWidth(col1, col2, width, defaultWidth);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setColWidthTwips(int col, int width)
        throws F1Exception
    {
        setColWidthTwips(col, col, width, false);
    }

    public void setColWidthUnits(short units)
        throws F1Exception
    {
        getLock();
        try
        {
            // Only the value 1 selects twips; any other value switches the book to character
            // units.
            bookImpl().setColWidthInTwips(units == 1);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setConditionalFormats(ConditionalFormat conditionalformat[])
        throws F1Exception
    {
        getLock();
        try
        {
            // The formats are applied to every selected area, so at least one selection must
            // exist.
            checkAtLeastOneSelection();
            sheet().setConditionalFormats(conditionalformat, getAreaArray(selection().getAreas()));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultColWidth(int width)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setDefaultColWidth(width);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFont(String name, int size)
    {
    	// Uses character set 0.
    	setDefaultFont(name, size, 0);
    }

    /**
     * @param fontName Font name
     * @param fontSize Font size
     * @param fontCharSet Font character set
     */
    public void setDefaultFont(String fontName, int fontSize, int fontCharSet)
    {
        getLock();
        try
        {
            bookImpl().setDefaultFont(fontName, fontSize, fontCharSet);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFontName(String name)
    {
        getLock();
        try
        {
            // The current size and character set are read under the same lock as the write. A
            // concurrent change cannot slip in between, and only the name changes.
            setDefaultFont(name, getDefaultFontSize(), getDefaultFontCharSet());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultFontSize(int size)
    {
        getLock();
        try
        {
            // Reads the name and character set under the lock so that only the size changes.
            setDefaultFont(getDefaultFontName(), size, getDefaultFontCharSet());
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Sets default font character set. 
     * 
     * @param charSet Character set
     */
    public void setDefaultFontCharSet(int charSet)
    {
        getLock();
        
        try
        {
            // Reads the name and size under the lock so that only the character set changes.
            setDefaultFont(getDefaultFontName(), getDefaultFontSize(), charSet);
        }
        finally
        {
            releaseLock();
        }
    }
    
    public void setDefaultRowHeight(int height)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setDefaultRowHeight(height, false);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefaultRowHeightAutomatic(boolean automatic)
        throws F1Exception
    {
        getLock();
        try
        {
            // Passes -1 as the height because only the automatic flag is being set.
            action().setDefaultRowHeight(-1, automatic);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedName(String name, String formula)
        throws F1Exception
    {
        getLock();
        try
        {
            // Passes the current sheet and the active row and column along with the name and its
            // definition.
            book().setDefinedName(name, formula, sheet(), getActiveRow(), getActiveCol());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedName(String name, String formula, short type)
        throws F1Exception
    {
        getLock();
        try
        {
            book().setDefinedName(name, formula, sheet(), getActiveRow(), getActiveCol(), type);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedName(String name, String formula, boolean showInDialog, boolean virtual, short type)
        throws F1Exception
    {
        getLock();
        try
        {
            book().setDefinedName(name, formula, sheet(), getActiveRow(), getActiveCol(), showInDialog, virtual, type);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedNameLocal(String name, String formula)
        throws F1Exception
    {
        getLock();
        try
        {
            // The Local variants use the locale info from the no-argument getBasicLocaleInfo().
            // The non-Local variants pass 0x20000000.
            bookImpl().setDefinedName(null, sheetImpl(), getActiveRow(), getActiveCol(), name, formula, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedNameLocal(String name, String formula, short type)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setDefinedName(null, sheetImpl(), getActiveRow(), getActiveCol(), name, formula, getBook().getGroup().getBasicLocaleInfo(), type);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setDefinedNameLocal(String name, String formula, boolean showInDialog, boolean virtual, short type)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setDefinedName(null, sheetImpl(), getActiveRow(), getActiveCol(), name, formula, getBook().getGroup().getBasicLocaleInfo(), showInDialog, virtual, type, false);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnableProtection(boolean enable)
    {
        getLock();
        try
        {
            action().setEnableProtection(enable);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEnableProtection(int sheet, boolean enable, String password)
        throws F1Exception
    {
        getLock();
        try
        {
            checkSheet(sheet).setEnableProtection(enable, password);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setSheetProtection(int sheetIndex, boolean protect, String password, int options) throws com.f1j.util.InvalidArgumentException, F1Exception
    {
        getLock();
        
        try
        {
            Sheet sheet = checkSheet(sheetIndex);
            // Protection must change before the selection re-checks it, so the check sees the new
            // state. The view is invalidated last so it is redrawn with the result.
            sheet.setProtection(protect, password, options);
            m_ssView.getSelection().checkProtection();
            m_ssView.invalidateSelection();
        }
        finally
        {
            releaseLock();
        }
    }

    public int getSheetProtectionFlags(int sheetIndex) throws com.f1j.util.InvalidArgumentException
    {
        getLock();
        
        try
        {
            Sheet sheet = checkSheet(sheetIndex);
            // The sheet index is validated by checkSheet before its flags are read.
            return sheet.getProtectionFlags();
        }
        finally
        {
            releaseLock();
        }
    }
    
    public void setEnterMovesDown(boolean movesDown)
    {
        getLock();
        try
        {
            sheetViewInfo().setEnterMovesDown(movesDown);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(int row, int col, String entry)
        throws SelectionException, F1Exception
    {
        getLock();
        try
        {
            Helpers.checkRowAndCol(row, col);
            getAPIRange(row, col).setEntry(entry);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(String entry)
        throws SelectionException, F1Exception
    {
        getLock();
        try
        {
            checkAtLeastOneSelection();
            m_ssView.getActiveCellRange().setEntry(entry);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(int sheet, int row, int col, String entry)
        throws SelectionException, F1Exception
    {
        getLock();
        try
        {
            checkSheet(sheet, row, col);
            getAPIRange(sheet, row, col).setEntry(entry);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setEntry(String cellRef, String entry)
        throws SelectionException, InvalidArgumentException, F1Exception
    {
        getLock();
        try
        {
            getAPIRange(cellRef).setEntry(entry);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFileName(String fileName)
        throws IOException
    {
        getLock();
        try
        {
            m_fileName = fileName;
            // The name is stored even when it is null or empty; only a non-empty name triggers
            // loading. attachToFileName is tried first, and the file is read only when attaching
            // returns false.
            if(fileName != null && fileName.length() > 0)
                if(!attachToFileName(fileName))
                    read(fileName);
        }
        catch(F1Exception f1exception) { throw new IOException(f1exception.getMessage()); }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedCol(int col)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the current fixed-column count and moves only the first fixed column.
            setFixedCols(col, sheetViewInfo().getFixedCols());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedCols(int col, int count)
        throws F1Exception
    {
        getLock();
        try
        {
            // Rejects negatives and any first column plus count above 32768. For example, 32760
            // plus 8 passes and 32760 plus 9 fails.
            if(col < 0 || count < 0 || col + count > 32768)
                throwException((short)7);
            SheetViewInfo sheetviewinfo = sheetViewInfo();
            // These values are stored before the freeze is recomputed, so they persist even if
            // setFrozen later throws.
            sheetviewinfo.setFixedCol1(col);
            sheetviewinfo.setFixedCols(count);
            int topRow = 0;
            int splitY = 0;
            // When panes are already frozen, the existing row freeze (top row and split height) is
            // read, so changing columns keeps the frozen rows.
            if(sheetViewInfo().isFrozenPanes())
            {
                topRow = sheetViewInfo().getTopRowInUpperPane();
                splitY = sheetViewInfo().getSplitY();
            }
            // Panes stay frozen while either rows or columns remain fixed. Each axis with a zero
            // count falls back to the active pane's top row or left column and passes 0 as its
            // end. Example: col=2, count=3 with no row freeze gives a column end of 5 and a row end of
            // 0. When both counts are zero the view is unfrozen.
            if(splitY > 0 || count > 0)
                m_ssView.setFrozen(splitY == 0 ? sheetviewinfo.getTopRowInActivePane() : topRow, count == 0 ? sheetviewinfo.getLeftColInActivePane() : col, splitY != 0 ? topRow + splitY : 0, count != 0 ? col + count : 0, false);
            else
                m_ssView.unfreeze();
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedCols(int count)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the first fixed column and changes only the count.
            setFixedCols(sheetViewInfo().getFixedCol1(), count);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRow(int row)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the current fixed-row count and moves only the first fixed row.
            setFixedRows(row, sheetViewInfo().getFixedRows());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRows(int row, int count)
        throws F1Exception
    {
        getLock();
        try
        {
            // Same rule as for columns, with 0x40000000 (1073741824) as the limit for first row
            // plus count.
            if(row < 0 || count < 0 || row + count > 0x40000000)
                throwException((short)7);
            SheetViewInfo sheetviewinfo = sheetViewInfo();
            sheetviewinfo.setFixedRow1(row);
            sheetviewinfo.setFixedRows(count);
            int leftCol = 0;
            int splitX = 0;
            // Preserves an existing column freeze (left column and split width) while rows change.
            if(sheetViewInfo().isFrozenPanes())
            {
                leftCol = sheetViewInfo().getLeftColInLeftPane();
                splitX = sheetViewInfo().getSplitX();
            }
            // Mirrors setFixedCols(int, int) with the axes swapped; with no fixed rows or columns
            // the view is unfrozen.
            if(count > 0 || splitX > 0)
                m_ssView.setFrozen(count == 0 ? sheetviewinfo.getTopRowInActivePane() : row, splitX == 0 ? sheetviewinfo.getLeftColInActivePane() : leftCol, count != 0 ? row + count : 0, splitX != 0 ? leftCol + splitX : 0, false);
            else
                m_ssView.unfreeze();
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFixedRows(int count)
        throws F1Exception
    {
        getLock();
        try
        {
            // Keeps the first fixed row and changes only the count.
            setFixedRows(sheetViewInfo().getFixedRow1(), count);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormatPaintMode(boolean formatPaintMode)
        throws F1Exception
    {
        getLock();
        try
        {
            if(formatPaintMode)
                m_ssController.startFormatPaint();
            else
                m_ssController.cancelFormatPaint();
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(int row, int col, String formula)
        throws F1Exception
    {
        Helpers.checkRowAndCol(row, col);
        getLock();
        try
        {
            // The non-Local setters parse with getBasicLocaleInfo(0x20000000); setFormulaLocal and
            // setPrintAreaLocal use the no-argument form. Keep each pair in step.
            action().setFormula(row, col, false, formula, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(int sheet, int row, int col, String formula)
        throws F1Exception
    {
        // Only row and col are checked here; the sheet index is checked under the lock by
        // checkSheet.
        Helpers.checkRowAndCol(row, col);
        getLock();
        try
        {
            ((SheetImpl)checkSheet(sheet)).setFormula(row, col, formula, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormula(String formula)
        throws F1Exception
    {
        getLock();
        try
        {
            // Writing to the active cell requires one to exist.
            checkActiveCell();
            action().setFormula(getActiveRow(), getActiveCol(), false, formula, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(int row, int col, String formula)
        throws F1Exception
    {
        Helpers.checkRowAndCol(row, col);
        getLock();
        try
        {
            action().setFormula(row, col, false, formula, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(int sheet, int row, int col, String formula)
        throws F1Exception
    {
        Helpers.checkRowAndCol(row, col);
        getLock();
        try
        {
            ((SheetImpl)checkSheet(sheet)).setFormula(row, col, formula, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setFormulaLocal(String formula)
        throws F1Exception
    {
        getLock();
        try
        {
            checkActiveCell();
            action().setFormula(getActiveRow(), getActiveCol(), false, formula, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setGroup(String group)
        throws F1Exception
    {
        getLock();
        try
        {
            book().setGroupName(group);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderHeight(int height)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setHeaderHeight(height);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderSelection(boolean topLeft, boolean rows, boolean cols)
    {
        getLock();
        try
        {
            selection().setHeadersSelected(topLeft, rows, cols);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setHeaderWidth(int width)
        throws F1Exception
    {
        getLock();
        try
        {
            action().setHeaderWidth(width);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationEnabled(boolean enabled)
    {
        getLock();
        try
        {
            book().setIterationEnabled(enabled);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMax(int max)
    {
        getLock();
        try
        {
            book().setIterationMax(max);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setIterationMaxChange(double maxChange)
    {
        getLock();
        try
        {
            book().setIterationMaxChange(maxChange);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLeftCol(int col)
        throws F1Exception
    {
        Helpers.checkCol(col);
        getLock();
        try
        {
            m_ssView.setLeftCol(col);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLeftCol(int pane, int col)
        throws F1Exception
    {
        Helpers.checkCol(col);
        getLock();
        try
        {
            // The pane index is validated under the lock before the column is applied.
            checkPane(pane);
            m_ssView.setLeftCol(pane, col);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(int row, int col, boolean value)
        throws F1Exception
    {
        Helpers.checkRowAndCol(row, col);
        getLock();
        try
        {
            action().setLogical(row, col, value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(int sheet, int row, int col, boolean value)
        throws F1Exception
    {
        getLock();
        try
        {
            checkSheet(sheet, row, col).setLogical(row, col, value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLogical(boolean value)
        throws F1Exception
    {
        getLock();
        try
        {
            checkActiveCell();
            action().setLogical(getActiveRow(), getActiveCol(), value);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setLotusEvaluation(boolean lotusEvaluation)
    {
        getLock();
        try
        {
            sheet().setLotusEvaluation(lotusEvaluation);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMaxCol(int col)
        throws F1Exception
    {
        // The upper bound is checked against the current minimum column, and both checks run
        // before the lock is taken. The largest accepted value is 32767.
        if(col < getMinCol() || col > 32767)
        {
            throw new com.f1j.util.InvalidArgumentException();
        } else
        {
            getLock();
            try
            {
                sheetViewInfo().setMaxCol(col);
            }
            finally
            {
                releaseLock();
            }
            return;
        }
    }

    public void setMaxRow(int row)
        throws F1Exception
    {
        // Same rule for rows: at least the current minimum row, at most 0x3fffffff (1073741823).
        if(row < getMinRow() || row > 0x3fffffff)
        {
            throw new com.f1j.util.InvalidArgumentException();
        } else
        {
            getLock();
            try
            {
                sheetViewInfo().setMaxRow(row);
            }
            finally
            {
                releaseLock();
            }
            return;
        }
    }

    public void setMinCol(int col)
        throws F1Exception
    {
        Helpers.checkCol(col);
        getLock();
        try
        {
            sheetViewInfo().setMinCol(col);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMinRow(int row)
        throws F1Exception
    {
        Helpers.checkRow(row);
        getLock();
        try
        {
            sheetViewInfo().setMinRow(row);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setMode(short mode)
        throws com.f1j.util.InvalidArgumentException, UnsupportedFeatureException
    {
        getLock();
        try
        {
            // Modes that pass isValidMode but have no case below still end in
            // UnsupportedFeatureException. Mode 0 cancels drawing; the other handled modes each
            // start a drawing shape.
            if(!isValidMode(mode))
                throw new com.f1j.util.InvalidArgumentException();
            switch(mode)
            {
            case 1:
                getDrawingModelImpl().m_dgController.drawShape((short)2);
                break;

            case 3:
                getDrawingModelImpl().m_dgController.drawShape((short)1);
                break;

            case 2:
                getDrawingModelImpl().m_dgController.drawShape((short)0);
                break;

            case 6:
                getDrawingModelImpl().m_dgController.drawShape((short)3);
                break;

            case 0:
                getDrawingModelImpl().m_dgController.cancelDrawingMode();
                break;

            default:
                throw new UnsupportedFeatureException();
            }
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(int row, int col, double number)
        throws F1Exception
    {
        Helpers.checkRowAndCol(row, col);
        getLock();
        try
        {
            action().setNumber(row, col, number);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(int sheet, int row, int col, double number)
        throws F1Exception
    {
        getLock();
        try
        {
            checkSheet(sheet, row, col).setNumber(row, col, number);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumber(double number)
        throws F1Exception
    {
        getLock();
        try
        {
            checkActiveCell();
            action().setNumber(getActiveRow(), getActiveCol(), number);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setNumSheets(int count)
        throws F1Exception
    {
        getLock();
        try
        {
            // The prohibition check runs before the sheet count changes, so a refusal leaves the
            // count as it was.
            book().checkProhibited(0x80000000);
            book().setNumSheets(count);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPaletteRGB(int index, int red, int green, int blue)
        throws F1Exception
    {
        getLock();
        try
        {
            // Palette entries are offset by 8, so index 0 writes entry 8 and index 5 writes entry
            // 13.
            bookImpl().setPaletteEntry(0x8 + index, red, green, blue);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPaletteRGB(int index, int rgb)
        throws F1Exception
    {
        getLock();
        try
        {
            // The packed value is split into red, green and blue bytes, and bits above 23 are
            // ignored. Example: 0x123456 gives red 0x12, green 0x34 and blue 0x56.
            bookImpl().setPaletteEntry(0x8 + index, (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPolyEditMode(short mode)
        throws UnsupportedFeatureException
    {
        // Only mode 0 is accepted, and accepting it changes nothing.
        if(mode != 0)
            throw new UnsupportedFeatureException();
        else
            return;
    }

    public void setPrecisionAsDisplayed(boolean precisionAsDisplayed)
    {
        getLock();
        try
        {
            book().setPrecisionAsDisplayed(precisionAsDisplayed);
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintArea(String area)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setPrintArea(sheetImpl(), area, getBook().getGroup().getBasicLocaleInfo(0x20000000));
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintAreaLocal(String area)
        throws F1Exception
    {
        getLock();
        try
        {
            bookImpl().setPrintArea(sheetImpl(), area, getBook().getGroup().getBasicLocaleInfo());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintArea()
        throws F1Exception
    {
        getLock();
        try
        {
            CharBuffer cb = getAPICharBuffer();
            // Builds a comma-separated list from the selected areas, writing each as its first
            // corner, a colon, then its second corner. Whole-sheet areas are skipped, so if every
            // area is whole-sheet the list stays empty.
            for(int i = 0; i < selection().getAreaCount(); i++)
            {
                TAreaConst areaconst = selection().getAreaConst(i);
                if(!areaconst.isWholeSheet())
                {
                    if(cb.length() > 0)
                        cb.append(',');
                    Helpers.formatRCNr(areaconst.getRow1(), areaconst.getCol1(), true, true, cb);
                    cb.append(':');
                    Helpers.formatRCNr(areaconst.getRow2(), areaconst.getCol2(), true, true, cb);
                }
            }

            // Delegates to setPrintArea(String), which takes the lock again while this method
            // still holds it.
            setPrintArea(cb.toString());
        }
        finally
        {
            releaseLock();
        }
    }

    public void setPrintBottomMargin(double margin)
    {
        getLock();
        try
        {
            printInfo().setBottomMargin(margin);
        }
        finally
        {
            releaseLock();
        }
    }

    @Override
    public void setPrintColHeading(boolean _v) {
        getLock();
        try {
            printInfo().setShowColHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintFooter(String _v) {
        getLock();
        try {
            printInfo().setFooter(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintFooterMargin(double _v) {
        getLock();
        try {
            printInfo().setFooterMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintGridLines(boolean _v) {
        getLock();
        try {
            printInfo().setShowGridLines(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintHCenter(boolean _v) {
        getLock();
        try {
            printInfo().setHCenter(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintHeader(String _v) {
        getLock();
        try {
            printInfo().setHeader(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintHeaderMargin(double _v) {
        getLock();
        try {
            printInfo().setHeaderMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLandscape(boolean _v) {
        getLock();
        try {
            printInfo().setLandscape(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLeftMargin(double _v) {
        getLock();
        try {
            printInfo().setLeftMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLeftToRight(boolean _v) {
        getLock();
        try {
            printInfo().setLeftToRight(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintNoColor(boolean _v) {
        getLock();
        try {
            printInfo().setNoColor(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintNumberOfCopies(int _v) {
        getLock();
        try {
            printInfo().setNumCopies(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintPaperSize(short _v) throws F1Exception {
        getLock();
        try {
            printInfo().setPaperSize(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintPaperSize(int _w, int _h) throws F1Exception {
        getLock();
        try {
            printInfo().setPaperSize(_w, _h);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintRightMargin(double _v) {
        getLock();
        try {
            printInfo().setRightMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintRowHeading(boolean _v) {
        getLock();
        try {
            printInfo().setShowRowHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScale(int _v) throws F1Exception {
        // The scale must be within 10..400. It is validated outside the lock, so nothing is
        // changed when it is rejected.
        if ((_v < 10) || (_v > 400)) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            printInfo().setScale(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScale(int _v, boolean _fitToPage, int _scaleHeight, int _scaleWidth) throws F1Exception {
        // Page counts must be at least 1 only when fitting to the page. Without fit-to-page they
        // are stored unchecked.
        if (((_v < 10) || (_v > 400)) ||
                (_fitToPage && ((_scaleHeight < 1) || (_scaleWidth < 1)))) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            // All four values are set under one lock, so the print settings are never seen half
            // updated.
            printInfo().setScale(_v);
            printInfo().setFitToPage(_fitToPage);
            printInfo().setFitHeight(_scaleHeight);
            printInfo().setFitWidth(_scaleWidth);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScaleFitHPages(int _v) throws F1Exception {
        // Zero is accepted here, unlike the four-argument setPrintScale, which needs at least 1
        // when fitting to the page.
        if (_v < 0) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            printInfo().setFitWidth(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScaleFitToPage(boolean _fitToPage) {
        getLock();
        try {
            printInfo().setFitToPage(_fitToPage);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScaleFitVPages(int _v) throws F1Exception {
        if (_v < 0) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            printInfo().setFitHeight(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTitles(String _v) throws F1Exception {
        getLock();
        try {
            // This passes the same fixed locale argument as setSelection(String). The Local
            // variant uses the group's default locale instead.
            bookImpl().setPrintTitles(sheetImpl(), _v, getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTitlesLocal(String _v) throws F1Exception {
        getLock();
        try {
            bookImpl().setPrintTitles(sheetImpl(), _v, getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTitles() throws F1Exception {
        getLock();
        try {
            // Each kept area is written as two row/column references joined by ':', and areas are
            // separated by ','. For example, two areas give "ref1:ref2,ref3:ref4".
            CharBuffer aRCBuf = getAPICharBuffer();
            TAreaConst aArea;
            for (int i = 0; i < selection().getAreaCount(); i++) {
                aArea = selection().getAreaConst(i);
                boolean bWholeCols = aArea.isWholeCols();
                boolean bWholeRows = aArea.isWholeRows();
                // This is the same as bWholeCols != bWholeRows: only areas that are whole rows or
                // whole columns, not both, become titles. An area that is both, such as the whole
                // sheet, is skipped.
                if ((bWholeCols || bWholeRows) && (bWholeCols != bWholeRows)) {
                    if (aRCBuf.length() > 0) {
                        aRCBuf.append(',');
                    }
                    Helpers.formatRCNr(aArea.getRow1(), aArea.getCol1(), true, true, aRCBuf);
                    aRCBuf.append(':');
                    Helpers.formatRCNr(aArea.getRow2(), aArea.getCol2(), true, true, aRCBuf);
                }
            }
            // With no qualifying area the buffer is still empty, so an empty string is passed on.
            // This call takes the lock again while it is already held, so getLock must allow the
            // same caller to nest.
            setPrintTitles(aRCBuf.toString());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTopMargin(double _v) {
        getLock();
        try {
            printInfo().setTopMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintVCenter(boolean _v) {
        getLock();
        try {
            printInfo().setVCenter(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRepaint(boolean _v) {
        getLock();
        try {
            m_ssView.setRepaint(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRightToLeft(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setRightToLeft(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRow(int _row) throws F1Exception {
        getLock();
        try {

            checkActiveCell();
            // -1 is handled before Helpers.checkRow runs. It selects rows 0 through 1073741823
            // across the columns of the first selected area and puts the active cell at row 0 of
            // its first column.
            if (_row == -1) {
                TAreaConst aArea = selection().getAreaConst(0);
                setSelection(0, aArea.getCol1(), 1073741823, aArea.getCol2(), 0, aArea.getCol1(), true);
                return;
            }
            Helpers.checkRow(_row);
            setActiveCell(_row, getActiveCol());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeaderSelected(boolean _v) {
        getLock();
        try {
            selection().setRowHeaderSelected(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeight(int _rowA, int _rowB, int _height, boolean _def, boolean _auto) throws F1Exception {
        Helpers.checkRows(_rowA, _rowB);
        getLock();
        try {
            action().setRowHeight(_rowA, _rowB, _height, _def, _auto);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeight(int _row, int _height) throws F1Exception {
        // This sets a single row with an explicit height, not the default and not automatic.
        setRowHeight(_row, _row, _height, false, false);
    }

    @Override
    public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean setDefaults) throws F1Exception {
        getLock();
        try {
            // The recalculation check runs before the view measures the rows.
            bookImpl().checkRecalc(true);
            m_ssView.setRowHeightAuto(row1, col1, row2, col2, setDefaults, false);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeightAutomatic(int _row, boolean _auto) throws F1Exception {
        // Height -1 is passed with _auto, so only the automatic flag is meant to apply.
        setRowHeight(_row, _row, -1, false, _auto);
    }

    @Override
    public void setRowHidden(int _rowA, int _rowB, boolean _v) throws F1Exception {
        Helpers.checkRows(_rowA, _rowB);
        getLock();
        try {
            action().setRowHidden(_rowA, _rowB, _v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHidden(int _row, boolean _v) throws F1Exception {
        setRowHidden(_row, _row, _v);
    }

    @Override
    public void setRowMode(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setRowMode(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowOutlineLevel(int _rowA, int _rowB, int _level, boolean _collapsed) throws F1Exception {
        Helpers.checkRows(_rowA, _rowB);
        // The level is validated together with the collapsed flag before any rows change.
        Helpers.checkOutlineLevel(_level, _collapsed);
        getLock();
        try {
            sheet().setRowOutlineLevel(_rowA, _rowB, _level, _collapsed);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowSummaryBeforeDetail(boolean _v) {
        getLock();
        try {
            sheetImpl().setRowSummaryBeforeDetail(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowText(int _row, String _text) throws F1Exception {
        Helpers.checkRow(_row);
        // Null text is allowed. Anything longer than 255 characters is refused with code 25 before
        // the lock is taken.
        if ((_text != null) && (_text.length() > 255)) {
            throwException((short) 25);
        }
        getLock();
        try {
            action().setRowText(_row, _text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setScrollToLastRC(boolean _v) {
        getLock();
        try {
            bookViewInfo().setScrollToLastRC(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(RangeRef _range) throws F1Exception {
        getLock();
        try {
            setSelection(_range.getRow1(), _range.getCol1(), _range.getRow2(), _range.getCol2());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(String _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSelection(_v, getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(int _row1, int _col1, int _row2, int _col2) throws F1Exception {
        getLock();
        try {

            Helpers.checkRowsAndCols(_row1, _col1, _row2, _col2);
            // The active cell is placed at the top-left corner of the new area.
            setSelection(_row1, _col1, _row2, _col2, _row1, _col1, true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(Range _v) throws InvalidArgumentException, F1Exception {
        getLock();
        try {
            RangeImpl v = RangeImpl.fromAPI(_v);
            Book book = getBook();
            BookViewInfo bookViewInfo = getBookViewInfo();

            // The range must belong to this book. It is rejected before the active sheet or the
            // sheet selection flags change.
            if (_v.getSheet(0).getBook() != book) {
                throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
            }
            m_ssView.setSheet(v.getSheet(0));
            // Each sheet is marked selected exactly when the range contains it, so sheets outside
            // the range are deselected.
            for (int i = 0; i < book.getSheetCount(); i++) {
                bookViewInfo.setSheetSelected(i,
                        v.contains(SheetImpl.fromAPI(book.getSheet(i))));
            }
            Selection selection = selection();
            selection.copy(RangeImpl.fromAPI(_v), getBook().getNullCopyInfo());
            // clearSheets runs inside a refresh bracket. The finally block makes sure the bracket
            // is closed even if clearing fails.
            selection.beginSheetRefresh();
            try {
                selection.clearSheets();
            } finally {
                selection.endSheetRefresh();
            }

        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelectedCells(Range _v) {
        getLock();
        try {
            setSelectedCells(RangeImpl.fromAPI(_v));
        } finally {
            releaseLock();
        }
    }

    public void setSelectedCells(RangeImpl _v) {
        Selection selection = selection();
        selection.copy(_v, getBook().getNullCopyInfo());
        selection.beginSheetRefresh();
        try {
            selection.clearSheets();
        } finally {
            selection.endSheetRefresh();
        }
    }

    @Override
    public void setSelection(GRObject _v) {
        getLock();
        try {

            com.f1j.drawing.Selection selection = getDrawingSelection();
            selection.setSelection(_v.getShapeImpl(), selection.getSelectionType());
        } catch (com.f1j.util.AccessDeniedException err) {
            // The exception is only logged when assertions are enabled. Otherwise it is dropped,
            // and the drawing selection stays as it was.
            assert Debug.logExceptionAndAssert(err);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelectionLocal(String _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSelection(_v, getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(CalcFormula _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSelection(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelEndCol(int _col) throws F1Exception {
        Helpers.checkCol(_col);
        getLock();
        try {
            // The check comes before getAreaConst(0), so there is always a first area to read.
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iCol1 = aArea.getCol1();
            // The start column is pulled back so the area never runs right to left. For example,
            // columns 5..9 with end 3 become 3..3. Only the first area is kept, because
            // setSelection replaces the whole selection.
            if (iCol1 > _col) {
                iCol1 = _col;
            }
            setSelection(aArea.getRow1(), iCol1, aArea.getRow2(), _col);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelEndRow(int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iRow1 = aArea.getRow1();
            // Same clamping as setSelEndCol, applied to rows.
            if (iRow1 > _row) {
                iRow1 = _row;
            }
            setSelection(iRow1, aArea.getCol1(), _row, aArea.getCol2());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelStartCol(int _col) throws F1Exception {
        Helpers.checkCol(_col);
        getLock();
        try {
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iCol2 = aArea.getCol2();
            // The end column is pushed forward so start <= end still holds. For example, columns
            // 5..9 with start 12 become 12..12.
            if (iCol2 < _col) {
                iCol2 = _col;
            }
            setSelection(aArea.getRow1(), _col, aArea.getRow2(), iCol2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelStartRow(int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iRow2 = aArea.getRow2();
            // Same clamping as setSelStartCol, applied to rows.
            if (iRow2 < _row) {
                iRow2 = _row;
            }
            setSelection(_row, aArea.getCol1(), iRow2, aArea.getCol2());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSheet(int _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSheet(checkSheet(_v));
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSheetName(int _iSheet, String _v) throws F1Exception {
        getLock();
        try {
            // The book's prohibition check comes before the sheet lookup and rename. If it fails,
            // the name stays unchanged.
            book().checkProhibited(Integer.MIN_VALUE);
            checkSheet(_iSheet).setName(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSheetSelected(int _iSheet, boolean _select) throws F1Exception {
        getLock();
        try {
            bookViewInfo().setSheetSelected(_iSheet, _select);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowColHeading(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowColHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowEditBar(boolean _v) {
        getLock();
        try {
            bookViewInfo().setShowEditBar(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowEditBarCellRef(boolean _v) {
        getLock();
        try {
            bookViewInfo().setShowEditBarCellRef(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowFlatHeaders(boolean _v) {
    }

    @Override
    public void setShowFormulas(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowFormulas(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowGridLines(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowGridLines(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowHScrollBar(short _scrollBar) throws F1Exception {
        Helpers.checkOffOnAuto(_scrollBar);
        getLock();
        try {
            sheetViewInfo().setShowHScrollbar(_scrollBar);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowOutlines(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowOutlines(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowRowHeading(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowRowHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowSelections(short _v) throws F1Exception {
        Helpers.checkOffOnAuto(_v);
        getLock();
        try {
            sheetViewInfo().setShowSelections(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowTabs(short _v) throws F1Exception {
        Helpers.checkOffOnAuto(_v);
        getLock();
        try {
            bookViewInfo().setShowTabs(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowTypeMarkers(boolean _v) {
        getLock();
        try {
            bookViewInfo().setShowTypeMarkers(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowVScrollBar(short _scrollBar) throws F1Exception {
        Helpers.checkOffOnAuto(_scrollBar);
        getLock();
        try {
            sheetViewInfo().setShowVScrollbar(_scrollBar);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowZeroValues(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowZeroValues(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public RangeRef setTabbedText(int _row, int _col, boolean _asColumn, String _text) throws F1Exception {
        Helpers.checkRowAndCol(_row, _col);
        getLock();
        try {
            SheetImpl sheet = sheetImpl();
            // The returned range is anchored at (_row, _col) on the current sheet.
            // Row-versus-column placement follows _asColumn.
            RangeRef range = new RangeRef(_row, _col, sheet);
            sheet.setClipText(_text, range, _asColumn, !_asColumn);
            return range;
        } finally {
            releaseLock();
        }
    }

    private void updateCellFormat(int _sheet, int _row, int _col, String _text) throws F1Exception {
        // Only text containing a newline changes the format. It turns on word wrap for that single
        // cell, and null text is skipped.
        if ((_text != null) && (_text.indexOf("\n") >= 0)) {
            Sheet sheet = checkSheet(_sheet, _row, _col);
            CellFormat format = sheet.getCellFormat(_row, _col, _row, _col);
            AlignFormat afmt = format.align();
            afmt.setWordWrap(true);
            setCellFormat(format, _sheet, _row, _col, _sheet, _row, _col);
        }
    }

    @Override
    public void setText(int _sheet, int _row, int _col, String _text) throws F1Exception {
        getLock();
        try {
            checkSheet(_sheet, _row, _col).setText(_row, _col, _text);
            // This runs after the text is stored, so the wrap setting is applied to the cell's new
            // contents.
            updateCellFormat(_sheet, _row, _col, _text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setText(int _row, int _col, String _text) throws F1Exception {
        Helpers.checkRowAndCol(_row, _col);
        getLock();
        try {
            action().setText(_row, _col, _text);
            // The format change goes to the active sheet index, because the text was written
            // through action().
            updateCellFormat(getSheet(), _row, _col, _text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTextSelection(int _start, int _end) throws F1Exception {
        getLock();
        try {
            m_ssView.setTextSelection(_start, _end);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopLeftHeaderSelected(boolean _v) {
        getLock();
        try {
            selection().setTopLeftHeaderSelected(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopLeftText(String _text) throws F1Exception {
        // Same 255-character limit and code 25 as setRowText.
        if ((_text != null) && (_text.length() > 255)) {
            throwException((short) 25);
        }
        getLock();
        try {
            action().setTopLeftText(_text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopRow(int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            m_ssView.setTopRow(_row);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopRow(int _pane, int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            // The row is validated before the lock, and the pane is validated under it.
            checkPane(_pane);
            m_ssView.setTopRow(_pane, _row);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setViewScale(int _v) throws F1Exception {
        // The range is 10..400, checked before the lock is taken, so a bad value throws without
        // touching the view.
        if ((_v < 10) || (_v > 400)) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            sheetViewInfo().setScale(_v);
            Action action = action();
            Sheet thisSheet = sheet();
            for (action.start(); action.getNext();) {
                // The current sheet was already set through sheetViewInfo above, so it is skipped
                // here. Every other sheet visited by the action gets the same scale.
                if (action.m_sheet != thisSheet) {
                    action.m_sheet.getSheetViewInfo(action.m_bookViewInfo).setScale(_v);
                }
            }
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setWorkbookName(String _name) {
        getLock();
        try {
            book().setName(_name);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void showActiveCell() throws F1Exception {
        getLock();
        try {
            m_ssView.showCell(getRow(), getCol());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void sort(int _topRow, int _leftCol, int _bottomRow, int _rightCol, boolean _horizontal, int[] _keys) throws F1Exception {
        Helpers.checkRowsAndCols(_topRow, _leftCol, _bottomRow, _rightCol);
        getLock();
        try {
            sheet().sort(_topRow, _leftCol, _bottomRow, _rightCol,
                    _horizontal, _keys);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void sort3(int _topRow, int _leftCol, int _bottomRow, int _rightCol, boolean _horizontal, int _key1, int _key2, int _key3) throws F1Exception {
        Helpers.checkRowsAndCols(_topRow, _leftCol, _bottomRow, _rightCol);
        getLock();
        try {
            int nkeys = 3;
            int[] keys = new int[nkeys];
            keys[0] = _key1;
            keys[1] = _key2;
            keys[2] = _key3;
            // count the leading non-zero keys
            for (nkeys = 0; (nkeys < 3) && (keys[nkeys] != 0); nkeys++) {
            }
            // Only the first nkeys entries are used, so a zero key ends the list. For example,
            // keys (2, 0, 5) give nkeys 1 and 5 is ignored, while a zero first key gives nkeys 0.
            sheetImpl().sort(_topRow, _leftCol, _bottomRow, _rightCol,
                    _horizontal, keys, nkeys);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void splitView(int x, int y) throws F1Exception
    {
        getLock();
        try {
            m_ssView.setSplitTwips(x, y);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void startEdit(boolean clear, boolean removeDefaultValue, boolean startAppendMode)
    {
        getLock();
        try {
            m_ssController.startCellEdit(clear, removeDefaultValue, startAppendMode, 0, null);
        } finally {
            releaseLock();
        }
    }

    /**
     * This starts (if not already started) editing a sheet name on the sheet
     * tab in the tab bar.
     */
    @Override
    public void startSheetNameEdit()
    {
        getLock();
        try {
            // Acts like a double click on the current sheet's tab.
            getSSController().onDblClickTab(getSheet());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void swapWorkbooks(BookModel oBook)
    {
    }

    //
    // Transactions
    //

    @Override
    public void transactCommit() throws F1Exception
    {
        getLock();
        try {
            bookImpl().transactCommit();
        } finally {
            releaseLock();
        }
    }

    @Override
    public void transactRollback() throws F1Exception
    {
        getLock();
        try {
            bookImpl().transactRollback();
        } finally {
            releaseLock();
        }
    }

    @Override
    public void transactStart() throws F1Exception
    {
        getLock();
        try {
            // View state is saved first, so it reflects the moment before the transaction starts.
            saveViewInfo();
            bookImpl().transactStart();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int twipsToCharWidth(int width) throws F1Exception
    {
        getLock();
        try {
            // The conversion uses the column sizer of the active pane's painter.
            int hit = m_ssView.getPainter(m_ssView.getActivePane(), 32).m_colSizer.convertColWidth(width, false);
            return hit;
        } finally {
            releaseLock();
        }
    }

    @Override
    public CellRef twipsToRC(int ptX, int ptY)
    {
        getLock();
        try {
            TCell oCell = new TCell();
            m_ssView.twipsToRC(ptX, ptY, oCell);
            // The pane in the result is always the active pane, paired with the row and column
            // found for the point.
            return new CellRef(getActivePane(), oCell.getRow(), oCell.getCol());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void unfreezePanes()
    {
        getLock();
        try {
            SheetViewInfo sSVI = sheetViewInfo();
            // On a sheet whose panes are not frozen this does nothing.
            if (sSVI.isFrozenPanes()) {
                m_ssView.unfreeze();
            }
        } finally {
            releaseLock();
        }
    }

    @Override
    public void write(String aFileName, int s1, int r1, int c1, int s2,
                      int r2, int c2, short eFileType)
        throws IOException, F1Exception
    {
        write(aFileName, s1, r1, c1, s2, r2, c2, new WriteParams(eFileType));
    }

    @Override
    public void write(String aFileName, int s1, int r1, int c1, int s2,
                      int r2, int c2, WriteParams wParams)
        throws IOException, F1Exception
    {
        // The file is created before anything is written. If the write throws, the finally block
        // closes the stream and deletes the file, so a failed export leaves no truncated file
        // behind. aFOS is set to null only after a successful close, and that is how the finally
        // block tells success from failure.
        FileOutputStream aFOS = new FileOutputStream(aFileName);
        try {
            write(aFOS, s1, r1, c1, s2, r2, c2, wParams);
            aFOS.close();
            aFOS = null;
        } finally {
            if (aFOS != null) {
                aFOS.close();
                Obj.deleteFile(aFileName);
            }
        }
    }

    @Override
    public void write(String aFileName, short eFileType)
        throws IOException, F1Exception
    {
        write(aFileName, new WriteParams(eFileType));
    }

    @Override
    public void write(String aFileName, WriteParams wParams)
        throws IOException, F1Exception
    {
        // The type is checked before locking, so an invalid type throws without ever taking the
        // lock.
        checkFileType(wParams.m_eFileType);
        getLock();
        try {
            book().write(sheet(), aFileName, wParams);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void write(OutputStream aOS, short eFileType)
        throws IOException, F1Exception
    {
        write(aOS, new WriteParams(eFileType));
    }

    @Override
    public void write(OutputStream aOS, WriteParams wParams)
        throws IOException, F1Exception
    {
        checkFileType(wParams.m_eFileType);
        getLock();
        try {
            book().write(sheet(), aOS, wParams);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void write(OutputStream aOS, int s1, int r1, int c1, int s2, int r2,
                      int c2, short eFileType)

        throws IOException, F1Exception
    {
        write(aOS, s1, r1, c1, s2, r2, c2, new WriteParams(eFileType));
    }

    @Override
    public void write(OutputStream aOS, int s1, int r1, int c1, int s2, int r2,
                      int c2, WriteParams wParams)
        throws IOException, F1Exception
    {
        // Only these four types are accepted for a sheet-and-cell range write. Other types that
        // checkFileType allows are rejected here. Types 6 and 16 write values only.
        if (wParams.m_eFileType != 3 && wParams.m_eFileType != 6
            && wParams.m_eFileType != 15 && wParams.m_eFileType != 16) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        boolean bValuesOnly = wParams.m_eFileType == 6 || wParams.m_eFileType == 16;
        int nCodePage = wParams.m_nCodePage;
        if (wParams.m_eFileType == 15 || wParams.m_eFileType == 16) {
            // these types accept only code pages 1200 and 1201, defaulting to 1200
            if (nCodePage == 0) {
                nCodePage = 1200;
            } else if (nCodePage != 1200 && nCodePage != 1201) {
                throw new com.f1j.util.InvalidArgumentException();
            }
        }

        // Row and column bounds are checked before the lock is taken. Sheet bounds are checked
        // afterwards, because checkSheets reads the sheet count through book(), which requires the
        // lock.
        Helpers.checkRowsAndCols(r1, c1, r2, c2);
        getLock();
        // Any exception other than IOException or F1Exception is rethrown as an IOException that
        // carries only its message. Callers therefore see just the two declared types.
        try {
            checkSheets(s1, s2);
            OSOutputStream os = new OSOutputStream(aOS);
            try {
                // Every sheet from s1 to s2 inclusive is written in order to the same stream, each
                // with the same cell rectangle. The wrapper is released whether or not a sheet
                // fails.
                for (int s = s1; s <= s2; s++) {
                    SheetImpl aSheet = (SheetImpl) book().getSheet(s);
                    aSheet.writeTabbedText(r1, c1, r2, c2, bValuesOnly, os, null,
                                               (short) nCodePage);
                }
            } finally {
                os.release();
            }
        } catch(IOException e) { throw e; }
        catch(F1Exception e) { throw e; }
        catch(Exception e) { throw new IOException(e.getMessage()); }
        finally {
            releaseLock();
        }
    }

    @Override
    public byte[] writeToBlob() throws IOException, F1Exception
    {
        return writeToBlob(new WriteParams());
    }

    @Override
    public byte[] writeToBlob(WriteParams wParams) throws IOException, F1Exception
    {
        getLock();
        try {
            return book().writeToBlob(sheet(), wParams);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void writeURL(String aFN, short eFileType)
        throws MalformedURLException, IOException, F1Exception
    {
        writeURL(aFN, new WriteParams(eFileType));
    }

    @Override
    public void writeURL(String aFN, WriteParams wParams)
        throws MalformedURLException, IOException, F1Exception
    {
        checkFileType(wParams.m_eFileType);
        getLock();
        try {
            bookImpl().writeURL(sheet(), aFN, wParams);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void writeURL(String aProtocol, int nPort, String aHost,
                         String aFN, short eFileType)
        throws MalformedURLException, IOException, F1Exception
    {
        writeURL(aProtocol, nPort, aHost, aFN, new WriteParams(eFileType));
    }

    @Override
    public void writeURL(String aProtocol, int nPort, String aHost,
                         String aFN, WriteParams wParams)
        throws MalformedURLException, IOException, F1Exception
    {
        checkFileType(wParams.m_eFileType);
        getLock();
        try {
            bookImpl().writeURL(sheet(), aProtocol, nPort, aHost, aFN, wParams);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void writeURL(URL theURL, short eFileType)
        throws IOException, F1Exception
    {
        writeURL(theURL, new WriteParams(eFileType));
    }

    @Override
    public void writeURL(URL theURL, WriteParams wParams)
        throws IOException, F1Exception
    {
        checkFileType(wParams.m_eFileType);
        getLock();
        try {
            bookImpl().writeURL(sheet(), theURL, wParams);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void writeURL(String aFN,
                         int s1, int r1, int c1, int s2, int r2, int c2,
                         short eFileType) throws MalformedURLException, IOException, F1Exception {
        writeURL(aFN, s1, r1, c1, s2, r2, c2, new WriteParams(eFileType));
    }

    @Override
    public void writeURL(String aFN,
                         int s1, int r1, int c1, int s2, int r2, int c2,
                         WriteParams wParams) throws MalformedURLException, IOException, F1Exception {
        // URL parse
        URL theURL = new URL(aFN);
        String aProto = theURL.getProtocol();
        String aHost = theURL.getHost();
        String aFile = theURL.getFile();
        URL finalURL = new URL(aProto, aHost, theURL.getPort(), "/servlet/f1j_writeurl?file=" + aFile);
        ServletConnection conn = new ServletConnection(finalURL);
        writeURLCore(conn, s1, r1, c1, s2, r2, c2, wParams);
        // Only this overload records the target as the book's working file, and only after
        // writeURLCore returns without throwing.
        bookImpl().setWorkingFile(ARL.getARL(theURL));
    }

    @Override
    public void writeURL(String aProto, int nPort, String aHost, String aFN,
                         int s1, int r1, int c1, int s2, int r2, int c2,
                         short eFileType) throws MalformedURLException, IOException, F1Exception {
        writeURL(aProto, nPort, aHost, aFN, s1, r1, c1, s2, r2, c2, new WriteParams(eFileType));
    }

    @Override
    public void writeURL(String aProto, int nPort, String aHost, String aFN,
                         int s1, int r1, int c1, int s2, int r2, int c2,
                         WriteParams wParams) throws MalformedURLException, IOException, F1Exception {
        // Unlike the String-only overload, no servlet path is put in front here. Only "?file="
        // plus aFN is passed, together with the given protocol, port and host.
        ServletConnection conn = new ServletConnection(aProto, nPort, aHost, "?file=" + aFN);
        writeURLCore(conn, s1, r1, c1, s2, r2, c2, wParams);
    }

    @Override
    public void writeURL(URL theURL,
                         int s1, int r1, int c1, int s2, int r2, int c2,
                         short eFileType) throws IOException, F1Exception {
        writeURL(theURL, s1, r1, c1, s2, r2, c2, new WriteParams(eFileType));
    }

    @Override
    public void writeURL(URL theURL,
                         int s1, int r1, int c1, int s2, int r2, int c2,
                         WriteParams wParams) throws IOException, F1Exception {
        ServletConnection conn = new ServletConnection(theURL);
        writeURLCore(conn, s1, r1, c1, s2, r2, c2, wParams);
    }

    private void writeURLCore(ServletConnection conn,
                              int s1, int r1, int c1, int s2, int r2, int c2,
                              WriteParams wParams) throws IOException, F1Exception {
        // This runs without holding the lock, because write takes and releases it itself. The
        // servlet's result is read only after every sheet has been written. disconnect runs even
        // when writing or reading fails.
        try {
            write(conn.getOutputStream(), s1, r1, c1, s2, r2, c2, wParams);
            conn.readResultString();
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void writeVTF(OutputStream os, int version) throws Exception
    {
        throw new UnsupportedFeatureException();
    }

    @Override
    public byte[] writeParametersFileToBlob(short eFileType)
        throws F1Exception
    {
        throw new UnsupportedFeatureException();
    }

    @Override
    public void writeParametersFile(String aFileName, short eFileType)
        throws F1Exception, IOException
    {
        throw new UnsupportedFeatureException();
    }

    @Override
    public void writeParametersFile(OutputStream aOS, short eFileType)
        throws F1Exception, IOException
    {
        throw new UnsupportedFeatureException();
    }

    //
    // Book/Sheet Protection
    //

    @Override
    public void setBookProtection(boolean bProtected, String aPassword, int oProtectFlags)
        throws F1Exception
    {
        getLock();
        try {
            book().setProtection(bProtected, aPassword, oProtectFlags);
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isBookProtected()
    {
        getLock();
        try {
            return book().isProtected();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isBookPasswordProtected()
    {
        getLock();
        try {
            return book().isPasswordProtected();
        } finally {
            releaseLock();
        }
    }

    @Override
    public int getBookProtectionFlags()
    {
        getLock();
        try {
            return book().getProtectionFlags();
        } finally {
            releaseLock();
        }
    }

    @Override
    public boolean isProhibitedBookAction(int oProhibitFlags)
    {
        getLock();
        try {
            return book().isProhibited(oProhibitFlags);
        } finally {
            releaseLock();
        }
    }

    void setSelection(int r1, int c1, int r2, int c2,
                      int activeRow, int activeCol, boolean noScroll)
    {
        selection().setSelection(r1, c1, r2, c2,
                                 activeRow, activeCol, activeRow, activeCol);
        // Scrolling happens after the selection is replaced, so it targets the new active cell.
        // With noScroll set, the view stays where it is.
        if (!noScroll) {
            // show active cell
            m_ssView.showCell(getActiveRow(), getActiveCol());
        }
    }

    String getClip(boolean bFormat) throws F1Exception
    {
        getLock();
        try {
            // Only the first selected area is copied, and any further areas are ignored. Throws
            // SelectionException when nothing is selected.
            checkAtLeastOneSelection();
            Selection aSelection = selection();
            TAreaConst aArea = aSelection.getAreaConst(0);
            return getTabbedText(aArea.getRow1(), aArea.getCol1(),
                                 aArea.getRow2(), aArea.getCol2(), bFormat);
        } finally {
            releaseLock();
        }
    }

    String getEntry(Sheet aSheet, int r, int c)
        throws SelectionException, F1Exception
    {
        RangePvt aRange = getAPIRange(aSheet, r, c);
        return aRange.getEntry();
    }

    //
    // Assertion functions in case some internal function is called without a lock
    //

    public final Sheet sheet()
    {
        // These accessors only assert the lock, so a missing lock is caught only when assertions
        // are enabled. Callers must already hold it through getLock.
        assert hasLock();
        return m_ssView.getSheet();
    }

    public final SheetImpl sheetImpl()
    {
        assert hasLock();
        return m_ssView.getSheet();
    }

    public final Controller controller()
    {
        assert hasLock();
        return m_ssController;
    }

    public final Selection selection()
    {
        assert hasLock();
        return m_ssView.getSelection();
    }

    public final Action action()
    {
        assert hasLock();
        return m_ssController.getAction();
    }

    public final Book book()
    {
        assert hasLock();
        return m_ssView.getBook();
    }

    public final BookImpl bookImpl()
    {
        assert hasLock();
        return m_ssView.getBook();
    }

    public final SheetViewInfo sheetViewInfo()
    {
        assert hasLock();
        return m_ssView.getSheetViewInfo();
    }

    final BookViewInfo bookViewInfo()
    {
        assert hasLock();
        return m_ssView.getBookViewInfo();
    }

    public final PrintInfo printInfo()
    {
        assert hasLock();
        return sheetImpl().getPrintInfo();
    }

    public final PaletteImpl palette()
    {
        assert hasLock();
        return book().getPalette();
    }

    final boolean hasLock()
    {
        // The lock state belongs to the book's group, not to this model.
        return m_ssView.getBook().getGroup().hasLock();
    }

    //
    // Selection checks
    //

    void checkActiveCell() throws SelectionException
    {
        if (selection().getAreaCount() == 0) {
            throw new SelectionException();
        }
    }

    void checkAtLeastOneSelection() throws SelectionException
    {
        if (selection().getAreaCount() == 0) {
            throw new SelectionException();
        }
    }

    void checkAutoFillItems(int item) throws F1Exception
    {
        // Valid items are 0 to count - 1. When the count is 0, every item is rejected.
        if (item < 0 || item >= getAutoFillItemsCount()) {
            throw new com.f1j.util.InvalidArgumentException();
        }
    }

    void checkOnlyOneCellSelected() throws SelectionException
    {
        // A single area is required first, so a multi-area selection fails with eOnlyOneArea
        // before the single-cell test runs.
        checkOnlyOneSelection();
        TAreaConst aArea = selection().getAreaConst(0);
        if (!aArea.isSingleCell()) {
            throw new SelectionException(SelectionException.eOnlyOneCell);
        }
    }

    void checkOnlyOneSelection() throws SelectionException
    {
        if(selection().getAreaCount() != 1) {
            throw new SelectionException(SelectionException.eOnlyOneArea);
        }
    }

    void checkOnlyOneSheetSelected() throws SelectionException
    {
        // Exactly one selected sheet is required. No selected sheet also throws eNoMultipleSheets.
        int count = 0;
        int cSheets = bookImpl().getSheetCount();
        for (int s = 0; s < cSheets; s++) {
            if (getBookViewInfo().isSheetSelected(s)) {
                count++;
            }
        }
        if (count != 1) {
            throw new SelectionException(SelectionException.eNoMultipleSheets);
        }
    }

    @Override
    public Sheet checkSheet(int iSheet) throws com.f1j.util.InvalidArgumentException
    {
        if (iSheet < 0 || iSheet >= book().getSheetCount()) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        return book().getSheet(iSheet);
    }

    Sheet checkSheet(int iSheet, int iRow, int iCol) throws F1Exception
    {
        if (iSheet < 0 || iSheet >= book().getSheetCount()) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        // Rows must lie in 0..1073741823 and columns in 0..32767, both inclusive. The sheet index
        // is tested first, so a bad sheet is reported ahead of a bad cell.
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throwException((short) 7);
        }
        return book().getSheet(iSheet);
    }

    public void checkSheets(int iSheet1, int iSheet2) throws InvalidIndexException
    {
        // Both ends are inclusive and must be in order, so s1 == s2 selects a single sheet. With 3
        // sheets, (0,2) passes, while (2,1) and (0,3) throw.
        if (iSheet1 < 0 || iSheet2 >= book().getSheetCount() || iSheet1 > iSheet2) {
            throw new InvalidIndexException();
        }
    }

    public final FormatBuffer getAPICharBuffer()
    {
        assert hasLock();
        // The buffer is shared and cleared on every call. Whatever an earlier caller wrote into it
        // is lost the next time this is called.
        m_apiCharBuffer.clear();
        return m_apiCharBuffer;
    }

    final RangePvt getAPIRange(int iRow, int iCol)
    {
        //
        // Note: Always return a range with a single cell even if it might span multiple sheets
        //

        assert hasLock();
        // Each call rebuilds the one shared m_apiRange and discards the areas and sheets set by
        // the previous call. Finish with the result of one getAPIRange call before making another.
        m_ssView.initRange(m_apiRange, false, true, false, false);

        m_apiRange.clearAreas();
        m_apiRange.add(iRow, iCol);

        return m_apiRange.getRangeAPI();
    }

    final RangePvt getAPIRange(int iSheet, int iRow, int iCol)
    {
        return getAPIRange(getBook().getSheet(iSheet), iRow, iCol);
    }

    final RangePvt getAPIRange(Sheet aSheet, int iRow, int iCol)
    {
        //
        // Note: Always return a range with a single cell even if it might span multiple sheets
        //

        assert hasLock();
        m_ssView.initRange(m_apiRange, false, false, false, false);

        m_apiRange.clearSheets();
        // The sheets set by initRange are replaced by aSheet alone, so the cell refers only to
        // that sheet.
        m_apiRange.add(SheetImpl.fromAPI(aSheet));

        m_apiRange.clearAreas();
        m_apiRange.add(iRow, iCol);

        return m_apiRange.getRangeAPI();
    }

    final RangePvt getAPIRange(String aAddr) throws InvalidArgumentException
    {
        assert hasLock();
        // The range is cleared completely because the parsed address may add sheets of its own.
        m_apiRange.clear();
        m_ssView.initRange(m_apiRange, false, false, false, false);
        BookImpl aBook = (BookImpl)getBook();
        SheetImpl aSheet = m_ssView.getSheet();

        // The address is evaluated relative to the current sheet at row 0, column 0, using the
        // group's locale. Any text that does not yield a range throws eGeneric.
        if (!aBook.getCalcEngine().evaluate(
                aAddr, aSheet, 0, 0, false,
                aBook.getGroup().getBasicLocaleInfo()).getRange(m_apiRange)) {
            throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        }
        // When the parsed address brought no sheet, the view's current sheet is used.
        if (m_apiRange.getSheetCount() == 0) {
            m_apiRange.add(aSheet);
        }

        return m_apiRange.getRangeAPI();
    }

    String getFormattedText(Sheet aSheet, int iRow, int iCol) throws F1Exception
    {
        Helpers.checkRowAndCol(iRow, iCol);

        return aSheet.getFormattedText(iRow, iCol);
    }

    String getFormula(Sheet aSheet, int iRow, int iCol, BasicLocaleInfo aLocaleInfo)
        throws F1Exception
    {
        Helpers.checkRowAndCol(iRow, iCol);

        return ((SheetImpl)aSheet).getFormula(iRow, iCol, aLocaleInfo);
    }

    void setClip(String aString, boolean bJustText) throws F1Exception
    {
        getLock();
        try {
            // Pasting starts at the active cell. The selection then becomes the area actually
            // filled, as returned by setTabbedText.
            checkActiveCell();

            // Set the text
            RangeRef aArea = setTabbedText(getActiveRow(), getActiveCol(), bJustText, aString);

            // Set the selection
            setSelection(aArea);
        } finally {
            releaseLock();
        }
    }

    /**
     * @param sNum Exception number
     * @throws F1Exception
     */
    public static void throwException(short sNum) throws F1Exception
    {
        throw new F1Exception(sNum);
    }

    //
    // Help functions
    //
    void checkFileType(short eType) throws F1Exception
    {
        // Only these types may be written by the whole-book and URL overloads. The range overload
        // narrows them further.
        if (eType == 5    ||
            eType == 12   ||
            eType == 13   ||
            eType == 17   ||
            eType == 18   ||
            eType == 20   ||
            eType == 4    ||
            eType == 11   ||
            eType == 19   ||
            eType == 3    ||
            eType == 6    ||
            eType == 15   ||
            eType == 16) {
            return;
        }
        throw new com.f1j.util.InvalidArgumentException();
    }

    boolean isValidMode(short nMode)
    {
        return (nMode >= 0 && nMode <= 9) ||
            nMode == 102 ||
            nMode == 101 ||
            nMode == 11 ||
            nMode == 13;
    }

    //
    // Attach to the model of another cached book whose file name matches this model's file name.
    public boolean attachToFileName(String filename) throws F1Exception
    {
        BookImpl book = bookImpl();
        // The search covers every other book in this book's cache and attaches to the first
        // listener model whose file name equals m_fileName. A null m_fileName never matches,
        // because equals with a null argument returns false. Returns false when nothing matches.
        for (int b = 0; b < book.m_cache.getBookCount(); b++) {
            BookImpl another = book.m_cache.getBook(b);
            if (another == book) continue;
            for (int bl = 0; bl < another.getBookListenerCount(); bl++) {
                BookModel bookModel = (BookModel)another.getBookListener(bl).getBookModel();
                if (bookModel != null
                    && bookModel.getFileName() != null
                    && bookModel.getFileName().equals(m_fileName)) {
                    attach(bookModel);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void addHyperlink(int nSheet, int nRow1, int nCol1, int nRow2, int nCol2, String address, int type, String displayText) throws com.f1j.util.AccessDeniedException, DataConflictException, com.f1j.util.InvalidArgumentException, F1Exception
    {
        getLock();
        try {
            SheetImpl sheet = (SheetImpl)checkSheet(nSheet);
            sheet.addHyperlink(nRow1, nCol1, nRow2, nCol2, address, type, displayText);
        } finally {
            releaseLock();
        }
    }

    @Override
    public Hyperlink[] getHyperlinks(int nSheet) throws F1Exception
    {
        getLock();
        try {
            return checkSheet(nSheet).getHyperlinks();
        } finally {
            releaseLock();
        }
    }

    @Override
    public Hyperlink[] getHyperlinks(int r1, int c1, int r2, int c2)
    {
        getLock();
        try {
            HyperlinkList aList = getSSView().getSheet().getHyperlinks(r1, c1, r2, c2);

            // Null, not an empty array, is returned when the sheet yields no list for the
            // rectangle.
            if (aList == null)
                return null;

            Hyperlink[] retList = new Hyperlink[aList.getHyperlinkCount()];
            for (int i = 0; i < retList.length; i++) {
                retList[i] = aList.getHyperlink(i).getAPI();
            }

            return retList;
        } finally {
            releaseLock();
        }
    }

    @Override
    public void removeHyperlink(Hyperlink hyperlink) throws F1Exception
    {
        getLock();
        try {
            HyperlinkImpl hyperlinkImpl = HyperlinkImpl.fromAPI(hyperlink);
            hyperlinkImpl.getSheet().removeHyperlink(hyperlinkImpl);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setHyperlinkBase(String base)
    {
        getLock();
        try {
            getBook().setHyperlinkBase(base);
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getHyperlinkBase()
    {
        getLock();
        try {
            return getBook().getHyperlinkBase();
        } finally {
            releaseLock();
        }
    }

    public Object getBookModel() {
        return this;
    }

    public void clearDrawingModel() {
        m_drawingModel = null;
    }

    public DrawingModelImpl getDrawingModelImpl() {
        // The model is created on first use and kept until clearDrawingModel. After that, the next
        // call builds a new one for the current client view.
        if (m_drawingModel == null) {
            m_drawingModel = new DrawingModelImpl(getSSView().getClientView());
        }
        return m_drawingModel;
    }

    private com.f1j.drawing.Selection getDrawingSelection() {
        com.f1j.drawing.Selection selection = getDrawingModelImpl().m_view.getSelection();
        return selection;
    }
    private static void copySheetViewInfo(SheetViewInfo oNew, SheetViewInfo oOld) {
        oNew.copy(oOld);
    }

    @Override
    public TArea getSingleSelectedRange() throws F1Exception {

        // With exactly one area, that whole area is returned. With no area or several areas, the
        // result is the single active cell, e.g. active cell (4,2) gives TArea(4,2,4,2).
        boolean oneArea = getSelectionCount() == 1;
        int r1 = oneArea ? getSelStartRow() : getActiveRow();
        int c1 = oneArea ? getSelStartCol() : getActiveCol();
        int r2 = oneArea ? getSelEndRow() : r1;
        int c2 = oneArea ? getSelEndCol() : c1;

        return new TArea(r1, c1, r2, c2);
    }

    /**
     * The controller maps to this model. Other objects are looked up in the drawing, and the
     * result is null when there is no drawing.
     */
    public Object getAPIObject(Object impl) {
        Object apiObject = null;
        if (impl == m_ssController)
            apiObject = this;
        else
        if(hasDrawing())
            apiObject = getDrawing().getDrawingModelImpl().getAPIObject(impl);
        return apiObject;
    }

	public DataRangeModel getDataRangeModel()
	{
		getLock();
		try{
			// The model is created lazily while the lock is held, so concurrent callers share one
			// instance.
			if (m_matrixRangeModel == null)
				m_matrixRangeModel = new MatrixRangeModelImpl(this);
			return m_matrixRangeModel.getAPI();
		}
		finally{
			releaseLock();
		}
	}

	public DataRange getSelectedDataRange()
	{
		MatrixRangeImpl matrixrangeimpl;
		getLock();
		try{
			// Null when there is no matrix range view or nothing is selected in it.
			matrixrangeimpl = m_ssView.hasMatrixRangeView()?m_ssView.getMatrixRangeView().getSelectedMatrixRange():null;
			return matrixrangeimpl == null?null:matrixrangeimpl.getAPI();
		}
		finally{
			releaseLock();
		}
	}

	public PivotRangeModel getPivotRangeModel()
	{
		getLock();
		try{
			// Same lazy creation under the lock as the data range model.
			if (m_pivotRangeModel == null)
				m_pivotRangeModel = new PivotRangeModelImpl(this);
			return m_pivotRangeModel.getAPI();
		}
		finally{
			releaseLock();
		}
	}

	public PivotRange getSelectedPivotRange()
	{
		PivotRangeImpl pivotrangeimpl;
		getLock();
		try{
			// Null when there is no pivot range view or nothing is selected in it.
			pivotrangeimpl = m_ssView.hasPivotRangeView()?m_ssView.getPivotRangeView().getSelectedPivotRange():null;
			return pivotrangeimpl == null?null:pivotrangeimpl.getAPI();
		}
		finally{
			releaseLock();
		}
	}
	 
	public boolean canEditCut()
	{
		getLock();
		try{
			return action().canEditCut() || hasDrawing() && getDrawing().canEditCut();
		}
		finally{
			releaseLock();
		}
	}

	public boolean canEditCopy()
	{
		getLock();
		try{
			return action().canEditCopy() || hasDrawing() && getDrawing().canEditCopy();
		}
		finally{
			releaseLock();
		}
	}

	public boolean canEditPaste()
	{
		getLock();
		try{
			// Paste is offered for sheet clipboard data, for drawing data when the sheet allows
			// it, or for clipboard text.
			return action().canEditPaste() || sheet().isAllowed(1) && DrawingModelImpl.canEditPaste(m_drawingModel, getSSView().getAdapter().getClipboardAdapter()) || ClipboardData.canEditPaste(getSSView());
		}
		finally{
			releaseLock();
		}
	}

	public boolean canEditPasteSpecial()
	{
		getLock();
		try{
			return action().canEditPasteSpecial();
		}
		finally{
			releaseLock();
		}
	}

	public void cancelClipboard()
	{
		getLock();
		try{
			action().cancelClipboard();
		}
		finally{
			releaseLock();
		}
	}

	public void editCopy() throws F1Exception
	{
		getLock();
		try{
			// The sheet copy runs before ClipboardData is built from the view and placed on the
			// clipboard.
			if (action().canEditCopy()){
				// Copy and cut need a single selected area, because only area 0 is used.
				checkOnlyOneSelection();
				TAreaConst tareaconst = selection().getAreaConst(0);
				sheet().editCopy(tareaconst.getRow1(), tareaconst.getCol1(), tareaconst.getRow2(), tareaconst.getCol2());
				ClipboardData clipboarddata = new ClipboardData();
				clipboarddata.copy(getSSView());
				getSSView().getAdapter().getClipboardAdapter().setContents(clipboarddata);
			}else if (hasDrawing() && getDrawing().canEditCopy())
				getDrawing().editCopy();
			else
				throw new SelectionException(SelectionException.eGeneric);
		}
		finally{
			releaseLock();
		}
	}

	public void editCut() throws F1Exception
	{
		getLock();
		try{
			// Sheet cells take priority. The drawing is tried only when the sheet cannot cut, and
			// a SelectionException is thrown when neither can.
			if (action().canEditCut()){
				checkOnlyOneSelection();
				ClipboardData clipboarddata = new ClipboardData();
				// ClipboardData captures the view and goes to the clipboard before the sheet cut
				// runs. The cache then records this view as the clipboard source.
				clipboarddata.cut(getSSView());
				getSSView().getAdapter().getClipboardAdapter().setContents(clipboarddata);
				TAreaConst tareaconst = selection().getAreaConst(0);
				sheet().editCut(tareaconst.getRow1(), tareaconst.getCol1(), tareaconst.getRow2(), tareaconst.getCol2());
				bookImpl().m_cache.m_clipboard.setSSView(getSSView());
			}else if (hasDrawing() && getDrawing().canEditCut()){
				getDrawing().editCut();
			}else{
				throw new SelectionException(SelectionException.eGeneric);
			}
		}
		finally{
			releaseLock();
		}
	}

    private void pasteClipboard() throws InvalidStateException {
        BookModelImpl modelImpl = this; // All accesses go to the ModelImpl
        // The edit is taken before the paste and fired after it. It is null when the controller
        // does not want undoable edits.
        UndoableEdit editObject = modelImpl.getUndoableSheetEdit(Resources.getResources(
                modelImpl.getBook().getGroup()).getString(1073741936));
        // The cast relies on callers first checking ClipboardData.isValidClipboardForEditPaste.
        ClipboardString clipboardEntry = (ClipboardString) modelImpl.getSSView().getAdapter()
                .getClipboardAdapter().getContents(ClipboardDataFlavor.eStringFlavor);
        ClipboardData.paste(modelImpl.getSSView(), clipboardEntry.getText());
        modelImpl.getSSController().fireUndoableEdit(editObject);
    }

	public void editPaste() throws DataConflictException, SelectionException, F1Exception
	{
		editPaste(false);
	}

	public void editPaste(boolean pasteValues) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception
	{
		getLock();
		try{
			// The sheet's own clipboard comes first, then clipboard text, then drawing data.
			// Anything else throws ClipboardDataException.
			if (action().isValidClipboardForEditPaste()){
				action().editPaste(pasteValues);
			}else if (ClipboardData.isValidClipboardForEditPaste(getSSView())){
				pasteClipboard();
			}else if (DrawingModelImpl.isValidClipboardForEditPaste(m_drawingModel, getSSView().getAdapter().getClipboardAdapter())){
				getDrawing().editPaste();
			}else{
				throw new ClipboardDataException();
			}
		}
		finally{
			releaseLock();
		}
	}

    public void editPaste(short flags) throws com.f1j.util.AccessDeniedException, DataConflictException,
            InvalidArgumentException, SelectionException, F1Exception, IllegalStateException {
        BookModelImpl modelImpl = this;
        modelImpl.getLock();
        try {
            if (modelImpl.action().isValidClipboardForEditPasteSpecial()) {
              // As in pasteClipboard, the undo edit is taken before pasting and fired afterwards.
              UndoableEdit editObject = modelImpl.getUndoableSheetEdit(Resources.getResources(
                   modelImpl.getBook().getGroup()).getString(1073741937));
              modelImpl.action().editPasteSpecial(flags);
              modelImpl.getSSController().fireUndoableEdit(editObject);
             }
             else if (modelImpl.action().isValidClipboardForEditPaste()) {
                  // Only a plain paste is allowed here
                  if (flags != 7) {
                     throw new InvalidStateException();
                  }
                  modelImpl.editPaste(true);
             }  else if (  ClipboardData.isValidClipboardForEditPaste(modelImpl.getSSView())) {
                  modelImpl.pasteClipboard();
             } else
                  throw new ClipboardDataException();
        } finally {
             modelImpl.releaseLock();
        }
    }

    /**
     * Returns null when the controller does not want undoable edits.
     */
    private UndoableEdit getUndoableSheetEdit(String presentationName) {
        if (getSSController().wantsUndoableEdit())
     	    return UndoableEdit.getSheetEdit(getSSView(), presentationName);
        else
            return null;
    }

	public Range getRange(int row1, int col1, int row2, int col2)
	{
		getLock();
		try{
			return sheetImpl().getRange(row1, col1, row2, col2);
		}
		finally{
			releaseLock();
		}
	}

	public Range getRange(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws InvalidIndexException
	{
		getLock();
		try{
			// The sheet span is checked before any sheet is fetched, so a bad index fails before a
			// range is built.
			checkSheets(sheet1, sheet2);
			BookImpl bookimpl = bookImpl();
			RangeImpl rangeimpl = bookimpl.getSheetImpl(sheet1).getRangeImpl(row1, col1, row2, col2);
			// Sheet sheet1 already seeds the range, so the pre-increment adds only sheets sheet1+1
			// through sheet2. For example, sheet1=2 and sheet2=4 adds sheets 3 and 4, and sheet1
			// equal to sheet2 adds none.
			for(int sheet = sheet1; ++sheet <= sheet2;)
				rangeimpl.add(bookimpl.getSheetImpl(sheet));

			return rangeimpl.getRangeAPI();
		}
		finally{
			releaseLock();
		}
	}

	public AutoFilter getAutoFilter()
	{
		getLock();
		try{
			return sheetImpl().getAutoFilter();
		}
		finally{
			releaseLock();
		}
	}

	public boolean hasAutoFilter()
	{
		getLock();
		try{
			return sheetImpl().hasAutoFilter();
		}
		finally{
			releaseLock();
		}
	}

	public boolean isFiltering()
	{
		getLock();
		try{
			return sheetImpl().isFiltering();
		}
		finally{
			releaseLock();
		}
	}

	public void showAllData() throws F1Exception
	{
		getLock();
		try{
			sheetImpl().showAllData();
		}
		finally{
			releaseLock();
		}
	}

	/**
	 * This is a preference for the whole group, set without the book lock.
	 */
	public void setScreenResolution(int horizontal, int vertical)
	{
		PreferencesImpl.getPreferences(getBook().getGroup()).getAPI().setScreenResolution(horizontal, vertical);
	}

	public void moveSheet(int index) throws com.f1j.util.InvalidArgumentException
	{
		getLock();
		try{
			bookImpl().moveSheet(index, getBookView());
		}
		finally{
			releaseLock();
		}
	}

	public void moveSheet(int index, Range range) throws com.f1j.util.InvalidArgumentException
	{
		getLock();
		try{
			bookImpl().moveSheet(index, range);
		}
		finally{
			releaseLock();
		}
	}

	public void copySheet(int index) throws com.f1j.util.InvalidArgumentException
	{
		getLock();
		try{
			bookImpl().copySheet(index, getBookView());
		}
		finally{
			releaseLock();
		}
	}

	public void copySheet(int index, Range range) throws com.f1j.util.InvalidArgumentException
	{
		getLock();
		try{
			bookImpl().copySheet(index, range);
		}
		finally{
			releaseLock();
		}
	}

	public BookView getBookView() {
		return getBookViewInfo().getAPI();
	}

	/**
	 * Returns null for a null view, a view with no listener, or a listener whose model is not a
	 * BookModel.
	 */
	static BookModel fromBookView(BookView bookview) {
	    BookListener booklistener = bookview == null?null:BookViewInfo.fromAPI(bookview).getBookListener();
       Object model = booklistener == null?null:booklistener.getBookModel();
       return (model instanceof BookModel ? (BookModel) model : null);
	}

	/**
	 * A BookModel that is not itself an impl is swapped for the impl it reports before the cast.
	 */
	static BookModelImpl fromBookModel(BookModel bookmodel) {
        if (bookmodel != null && !(bookmodel instanceof BookModelImpl) && bookmodel.getBookModelImpl() != null)
            bookmodel = bookmodel.getBookModelImpl();
        return bookmodel == null?null:(BookModelImpl)bookmodel;
    }

	public void setQueryJobListener(JobListener joblistener) {
		getLock();
		try{
			bookImpl().setQueryJobListener(joblistener);
		}
		finally{
			releaseLock();
		}
	}

	public DataRangeCollection getDataRangeCollection(int sheet) throws F1Exception
	{
		getLock();
		try{
			return checkSheet(sheet).getDataRangeCollection();
		}
		finally{
			releaseLock();
		}
	}

    public DataSourceCollection getDataSourceCollection() {
		getLock();
		try{
			return book().getDataSourceCollection();
		}
		finally{
			releaseLock();
		}
    }

    public void checkForUnsupportedDataSources() throws F1Exception {
		getLock();
		try{
			bookImpl().checkForUnsupportedDataSources();
		}
		finally{
			releaseLock();
		}
    }

    public void closeDataSourceConnections() {
		// Entry and exit are logged only when assertions are enabled.
		assert getLogger().entering();
		getLock();
		try{
				bookImpl().closeDataSourceConnections();
		}
		finally{
			releaseLock();
		}
		assert getLogger().exiting();
    }

	private class ReportParameters {

		private ReportParameterCollection getReportParameterCollection() {
			getLock();
			try{
				return getBook().getReportParameterCollection();
			}
			finally{
				releaseLock();
			}
		}

		private short getParameterType(int index) throws F1Exception {
			getLock();
			try{
				// Indexes are 1-based: getDefinedName takes index - 1, so index equal to the count
				// gives the last name and anything above it throws.
				if (index > book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return bookImpl().getDefinedName(index - 1).getType();
			}
			finally{
				releaseLock();
			}
		}

		private boolean isParameter(int index) throws F1Exception {
			getLock();
			try{
				if (index > book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return bookImpl().getDefinedName(index - 1).isParameter();
			}
			finally{
				releaseLock();
			}
		}

		private boolean isSystemParameter(int index) throws F1Exception {
			getLock();
			try{
				if (index > book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return bookImpl().getDefinedName(index - 1).isSystemParameter();
			}
			finally{
				releaseLock();
			}
		}

		private boolean isParameterStripped(int index) throws F1Exception {
			getLock();
			try{
				if (index > book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return bookImpl().getDefinedName(index - 1).isStripped();
			}
			finally{
				releaseLock();
			}
		}

	}

	/**
	 * Each call makes a new wrapper. All state lives on the outer object, so nothing is kept
	 * between calls.
	 */
	private ReportParameters reportParameters() {
        return new ReportParameters();
	}

	public ReportParameterCollection getReportParameterCollection() {
		return reportParameters().getReportParameterCollection();
	}

	public short getParameterType(int index) throws F1Exception {
        return reportParameters().getParameterType(index);
	}

	public boolean isParameter(int index) throws F1Exception {
        return reportParameters().isParameter(index);
	}

	public boolean isSystemParameter(int index) throws F1Exception {
        return reportParameters().isSystemParameter(index);
	}

	public boolean isParameterStripped(int index) throws F1Exception {
        return reportParameters().isParameterStripped(index);
	}

	private class ReportMode {

		private void setReportMode(short newMode, boolean broadcastingResults) throws Exception {
			BookModel bookModel = BookModelImpl.this;
			setReportMode(newMode, broadcastingResults, bookModel);
		}

		private void setReportMode(short newMode, boolean broadcastingResults, BookModel reportModel) throws Exception {
			getLock();
			try{
				Report report = new Report(bookImpl(), DocumentRole.VIEW);
				DocumentCacheUse docCacheUse = broadcastingResults ? DocumentCacheUse.USE_ALWAYS : DocumentCacheUse.USE_NEVER;
				ReportState reportState = (ReportState) BookModelImpl.this.getReportState(report, docCacheUse);
				try{
					reportState.run(newMode, broadcastingResults, reportModel);
				}
				catch(Exception exception){
				    throw exception;
				}
				catch(Throwable throwable){
		            assert com.obvivio.util.Debug.logException(throwable);
				}
			}
			finally{
				releaseLock();
			}
		}

		private void setReportMode(ReportState reportState, short newMode, boolean broadcastingResults, BookModel reportModel) throws Exception {
			getLock();
			try
			{
				// The mode and view are left unchanged unless the pending edit can be ended first.
				if (controller().endEdit(true, false))
				{
					/* Save editing information.
					the information will be restored if the view changed
					*/
					SheetViewInfo svinfo = m_ssView.getSheetViewInfo();
					// The copy is taken before anything changes, because svinfo itself is
					// overwritten when a saved view is restored.
					SheetViewInfo curView = new SheetViewInfo(svinfo.getSheet(),svinfo.getBookViewInfo());
					copySheetViewInfo(curView, svinfo);
					int iTR = getTopRow();
					int iLC = getLeftCol();

					// get current report mode
					short reportMode = getBook().getReportMode();
					// set new report mode
					short newMode2 = changeModes(reportState, newMode, broadcastingResults, reportModel);
					// change of report mode's appearance
					if (newMode2 != reportMode || newMode2 == 0 && !broadcastingResults)
					{
						//set the view back to the last change's state
						if (m_lastSheetViewInfo != null)
						{
							// Restores the view saved at the previous switch. curView, copied
							// before this switch, becomes the one saved for the next switch.
							copySheetViewInfo(svinfo, m_lastSheetViewInfo);
							if (selection().isDrawingSelection())
								getDrawingModelImpl().getView().updatePrivateState();
							svinfo.modified();
							setTopRow(m_iLastTopRow);
							setLeftCol(m_iLastLeftCol);
						}
						else
						{
							// On the first switch there is no saved view. Each of the four
							// selections loses its drawing selection and falls back to cell 0,0 if
							// it has nothing selected.
							for(int i=0; i<4; ++i)
							{
								Selection sel = svinfo.getSelection(i);
								sel.clearDrawingSelection();
								if (!sel.hasSelection())
									sel.setSelection(0,0);
							}
						}
						//remember the last view changes
						m_lastSheetViewInfo = curView;
						m_iLastTopRow = iTR;
						m_iLastLeftCol = iLC;
						selection().invalidateSelection();
					}
				}
			}
			finally
			{
				releaseLock();
			}
		}

		private short changeModes(ReportState reportState, short newMode, boolean broadcastingResults, BookModel reportModel) throws Exception {
			BookImpl book = (BookImpl)BookModelImpl.this.getBook();
			short reportMode = book.getReportMode();
			// The new mode is stored before the report runs, so the code run by the switch already
			// sees the book in that mode.
			book.setReportMode(newMode);
			try
			{
				// Mode 0 runs the report. Mode 1 calls setDesignMode only when the book was not
				// already in mode 1.
				switch (newMode) {
					case 0:
							reportState.run(reportModel, broadcastingResults);
					break;
					case 1:
						if (reportMode != 1)
						((BookImpl)BookModelImpl.this.getBook()).setDesignMode();
					break;
					default:
						assert false : "Invalid mode.("+newMode+")";
				}
			}
			catch (Exception ex)
			{
		        assert com.obvivio.util.Debug.logException(ex);
				if( reportMode != newMode )
				{
					// The book is put back at the failed mode so that the nested call below reads
					// it as the current mode. That call then treats the switch back as a real
					// change and restores the saved view.
					book.setReportMode(newMode);
					// Errors from switching back are dropped, so the caller sees the original
					// exception thrown below.
					try{setReportMode(reportMode, broadcastingResults);}
					catch(Exception ex2){}
				}
				throw ex;
			}
			return newMode;
		}

		private void setReportPreviewMode(boolean broadcastingResults) throws Exception {
			setReportMode((short) 0, broadcastingResults);
		}

		private void setReportPreviewMode() throws Exception {
			// The preview flag follows whether any query data is already cached.
			setReportMode((short) 0, 
					BookModelImpl.this.getDataSourceCollection().getDataCacheStatus().isAnyQueryDataCached());
		}

		/**
		 * Failures are logged only when assertions are enabled; the caller never sees them.
		 */
		private void setReportDesignMode() {
			try{
				setReportMode((short) 1, false);
			}
			catch(Exception exception){
			    assert com.obvivio.util.Debug.logException(exception);
			}
		}

		private short getReportMode() {
			getLock();
			try{
				return getBook().getReportMode();
			}
			finally{
				releaseLock();
			}
		}

		private boolean isReportModeDesign() {
			getLock();
			try{
				return getBook().isReportModeDesign();
			}
			finally{
				releaseLock();
			}
		}

		private boolean isReportModePreview() {
			// Mode 0 is preview, the same value setReportPreviewMode passes.
			return getReportMode() == 0;
		}

	}
	
	/**
	 * Like reportParameters, this is stateless; the saved view fields belong to the outer object.
	 */
	private ReportMode reportMode() {
		return new ReportMode();
	}

	public void setReportMode(short newMode, boolean broadcastingResults, BookModel reportModel)
		throws Exception {
		reportMode().setReportMode(newMode, broadcastingResults, reportModel);
	}

	public void setReportDesignMode() {
		reportMode().setReportDesignMode();
	}

	public void setReportPreviewMode(boolean preview) throws Exception {
		// When preview is already showing, the book goes back to design first, so preview always
		// starts from design mode.
		if (reportMode().isReportModePreview())
			setReportDesignMode();
		reportMode().setReportPreviewMode(preview);
	}

	public short getReportMode() {
		return reportMode().getReportMode();
	}

	public boolean isReportModeDesign() {
		return reportMode().isReportModeDesign();
	}

	public boolean isReportModePreview() {
		return reportMode().isReportModePreview();
	}

	public CallbackManager getCallbackManager() {
		return getBook().getCallbackManager();
	}

	private class ReportState implements com.f1j.ss.reports.ReportState {

		private final Report m_report;
		private final DocumentCacheUse m_cacheUse;

		private ReportState(Report report, DocumentCacheUse docCacheUse) {
			m_report = report;
			m_cacheUse = docCacheUse;
		}

		private DocumentCacheUse getCacheUse() {
			return m_cacheUse;
		}

		private void run(BookModel reportModel, boolean broadcastingResults) throws Exception {
			// The report model is set only for the run and is cleared in finally, even if the
			// report fails.
			BookModelImpl.this.bookImpl().getReportEventManager().getCallbackManager().setBookModel(reportModel);
        try {
            m_report.run(broadcastingResults);
        } finally {
            BookModelImpl.this.bookImpl().getReportEventManager().getCallbackManager().setBookModel(null);
        }
		}

		private void run(short newMode, boolean broadcastingResults, BookModel reportModel) throws Exception {
			BookModelImpl.this.reportMode().setReportMode(this, newMode, broadcastingResults, reportModel);
		}


		/**
		 * USE_AUTO is resolved at run time from whether any query data is cached. Otherwise only
		 * USE_ALWAYS turns the flag on.
		 */
		public void run(BookModel reportModel) throws Exception {
			run((short) 0, 
				 getCacheUse() == DocumentCacheUse.USE_AUTO ? 
				 	BookModelImpl.this.getDataSourceCollection().getDataCacheStatus().isAnyQueryDataCached() : 
				 	getCacheUse() == DocumentCacheUse.USE_ALWAYS, reportModel);
		}

	}

	com.f1j.ss.reports.ReportState getReportState(Report report, DocumentCacheUse docCacheUse) {
		return new ReportState(report, docCacheUse);
	}
}
