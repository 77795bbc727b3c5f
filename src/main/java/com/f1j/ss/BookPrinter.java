package com.f1j.ss;

import com.f1j.mvc.PrintCallback;
import com.f1j.mvc.PrintJob;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PrintException;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * An instance of <code>BookPrinter</code> is used to print
 * selected sheets in a workbook, or only Table objects, or only selected
 * Areas. <code>BookPrinter</code> allows clients to walk through print
 * ranges and control all the printing parameters for each sheet in the
 * workbook.
 * 
 * @see Book
 */
public class BookPrinter implements PrintCallback
{

  /**
   * The <code>PrintWhat</code> enumeration constants determine what
   * portion of the book to print.
   */
  public static enum PrintWhat {

    /** Print only selected sheets */
    ActiveSheets,

    /** Print the entire workbook */
    EntireWorkbook,

    /** Print only Table objects */
    Table,

    /** Print only selected areas */
    Selection
  };

  //---------------------------------------------------------------------------

  private boolean m_isPreview = false;
  private Object m_job;

  private PrintJob m_printJob;

  /**
   * Null until filePrint, page counting or a page callback picks a sheet printer. Every margin,
   * paper and orientation getter dereferences it, so they must not be called before then.
   */
  private SheetPrinter m_activeSheetPrinter;

  private PrintWhat m_printWhat = PrintWhat.EntireWorkbook;

  private boolean m_ignorePrintAreas = false;

  public BookPrinter(BookModel bookModel, boolean isPreview, Object job)
  {
    m_bookModel = bookModel;
    m_view = m_bookModel.getSSView();
    m_book = m_view.getBook();
    m_isPreview = isPreview;
    m_job = job;

    // A preview job and a print job both get this object as their callback. Only the print job is
    // also given the caller's job object.
    if (isPreview) {
      m_printJob = m_view.getAdapter().createPreviewJob(this);
    } else {
      m_printJob = m_view.getAdapter().createPrintJob(this, m_job);
    }
  }

  public BookPrinter(BookModel bookModel, Object job, PrintWhat what)
  {
    // This constructor always creates a non-preview print job. The given PrintWhat replaces the
    // EntireWorkbook default.
    this(bookModel, false, job);
    m_printWhat = what;
  }

  /**
   * Specifies whether to print only the selected sheets, only Table objects, or
   * only Areas.
   * 
   * @param what
   *          One of the <code>PrintWhat</code> constants.
   * 
   * @see #PrintWhat
   */
  public void setPrintWhat(PrintWhat what)
  {
    m_printWhat = what;
  }

  /**
   * Specifies whether to ignore print areas during the printing.
   * 
   * @param value
   *          <code>true</code> to ignore print areas; otherwise
   *          <code>false</code>.
   */
  public void setIgnorePrintAreas(boolean value)
  {
    m_ignorePrintAreas = value;
  }

  /**
   * Obtains whether to ignore print areas during the printing.
   * 
   * @return The setting value.
   */
  boolean getIgnorePrintAreas()
  {
    return m_ignorePrintAreas;
  }

  /*-------------------------------------------------------------------------*/

  /**
   * Prints the workbook. A PrintRequestAttributeSet is used for printer properties.
   * 
   * @param attrs
   *          Printer properties.
   * 
   * @exception com.f1j.util.F1Exception
   */
  public void filePrint(PrintRequestAttributeSet attrs) throws F1Exception
  {
    // The view lock is held across mapping, recalculation and the print job, and is released even
    // if any of these throws.
    getLock();
    try {
      mapSheetPages();
      // An empty map, as PrintWhat.Table gives, has nothing to print.
      if (m_sheetPrinters.isEmpty())
        throw new F1PrintException(F1PrintException.eNothingToPrint);
      // Set before the job starts so the getters have a sheet to fall back to.
      m_activeSheetPrinter = m_sheetPrinters.get(0);
      m_book.checkRecalc();
      m_printJob.filePrint(false, true, attrs);
    } finally {
      releaseLock();
    }
  }

  View getView()
  {
    return m_view;
  }

  BookModel getBookModel()
  {
    return m_bookModel;
  }

  /*-------------------------------------------------------------------------*/

  @Override
  public int getNumPages(com.f1j.impl.paint.DC dc)
  {
    assert dc instanceof com.f1j.impl.drawing.paint.DC;
    // Each sheet's page count must be computed before the counts are summed.
    calculatePageCount((com.f1j.impl.drawing.paint.DC)dc);
    int numPages = 0;
    for (SheetPrinter sheetPrinter : m_sheetPrinters) {
      numPages += sheetPrinter.getPageCount();
    }

    // Negative start and end mean unset and are filled in here; explicit values are kept. Example:
    // sheet counts 2, 0 and 3 give 5 pages, start 0 and end 4.
    if (m_startPage < 0) {
      m_startPage = 0;
    }
    if (m_endPage < 0) {
      m_endPage = numPages - 1;
    }
    return numPages;
  }

  boolean isPreview()
  {
    return m_isPreview;
  }

  Object getJob()
  {
    return m_job;
  }

  /*-------------------------------------------------------------------------*/

  private BookImpl m_book;
  private BookModel m_bookModel;
  private View m_view;
  private ArrayList<SheetPrinter> m_sheetPrinters;

  private void mapSheetPages()
  {
    // If the map's already been made, return.
    if (m_sheetPrinters != null)
      return;

    // Built only on the first call, so a later setPrintWhat does not change which sheets are
    // printed.
    m_sheetPrinters = new ArrayList<SheetPrinter>();

    // PrintWhat.Table matches no branch and leaves the list empty, so filePrint reports nothing to
    // print.
    if (m_printWhat == PrintWhat.EntireWorkbook) {
      int numSheets = m_book.getSheetCount();
      for (int i = 0; i < numSheets; i++) {
        SheetImpl sheet = (SheetImpl)m_book.getSheet(i);
        addSheetPrinter(sheet, null); // add the entire sheet for printing
      }
    } else if (m_printWhat == PrintWhat.ActiveSheets) {
      // Get the selected sheets in the view
      SheetImpl[] sheetsArray = m_view.getSelectedRange(null).getSheets();

      for (SheetImpl sheet : sheetsArray) {
        addSheetPrinter(sheet, null); // add the entire sheet for printing
      }
    } else if (m_printWhat == PrintWhat.Selection) {
      // Get the selection range in the view
      RangeImpl selectedRange = m_view.getSelectedRange(null);

      // Get the active selected sheets in the view
      SheetImpl[] sheetsArray = m_view.getSelectedRange(null).getSheets();

      // One printer per sheet per selected area, in sheet-major order. For example, 2 selected
      // sheets with 3 areas give 6 printers.
      for (SheetImpl sheet : sheetsArray) {
        for (TArea area : selectedRange.getAreas()) {
          addSheetPrinter(sheet, area);
        }
      }
    }
  }

  // Add sheet printer to the map
  private void addSheetPrinter(SheetImpl sheet, TArea area)
  {
    // A chart sheet ignores the area and is skipped when it has no graphic. Any failure while a
    // printer is built is caught, so with assertions off that sheet is left out of the output.
    try {
      // Add separately a chart sheet to print
      if (sheet.isChartSheet()) {
        ChartGraphicImpl chartGraphic = sheet.getChartSheetGraphic();
        if (chartGraphic != null) {
          SheetPrinter sheetPrinter = new ChartSheetPrinterImpl(this, chartGraphic);
          m_sheetPrinters.add(sheetPrinter);
        }
      } else {
        // Add area (selection) arg
        SheetPrinter sheetPrinter = new SheetPrinterImpl(this, sheet, area);
        m_sheetPrinters.add(sheetPrinter);
      }
    } catch (Throwable th) {
      assert false : "assertion: exception occurred when creating sheet printer";
    }
  }

  private void calculatePageCount(com.f1j.impl.drawing.paint.DC dc)
  {
    for (SheetPrinter sheetPrinter : m_sheetPrinters) {
      // Each printer is made active while it counts, so getters called meanwhile read that sheet's
      // print info. Afterwards the last printer stays active.
      m_activeSheetPrinter = sheetPrinter;
      sheetPrinter.calculatePageCount(dc);
    }
  }

  @Override
  public void print(com.f1j.impl.paint.DC dc, int pageIndex)
  {
    assert dc instanceof com.f1j.impl.drawing.paint.DC;
    int numPages = 0;
    // pageIndex is global across all sheets. The sheet's own index is found by subtracting the
    // pages before it. Example: counts 2, 0, 3 and pageIndex 3 print page 1 of the third sheet.
    // Zero-page printers are passed over, and an index past the end prints nothing.
    for (SheetPrinter sheetPrinter : m_sheetPrinters) {
      int pageCount = sheetPrinter.getPageCount();
      if (pageIndex < numPages + pageCount) {
        m_activeSheetPrinter = sheetPrinter;
        sheetPrinter.print((com.f1j.impl.drawing.paint.DC)dc, pageIndex - numPages, pageIndex);
        return;
      }
      numPages += pageCount;
    }
  }

  // ---------------------------------------------------------------------------

  @Override
  public void getPageFormat(int pageIndex, PageFormat pageFormat) throws IndexOutOfBoundsException
  {
    // The job's pageIndex is relative to the start page, so it is first shifted to a global index.
    // For example, start page 2 and pageIndex 1 select global page 3.
    int pageIndexAll = pageIndex + getStartPage();
    int numPages = 0;
    for (SheetPrinter sheetPrinter : m_sheetPrinters) {
      int pageCount = sheetPrinter.getPageCount();
      if (pageIndexAll < numPages + pageCount) {
        m_activeSheetPrinter = sheetPrinter;
        // The matching printer is made active first because adjustPageFormat reads its paper size
        // and orientation.
        adjustPageFormat(pageFormat);
        return;
      }
      numPages += pageCount;
    }

    // Reached when the index is at or beyond the total page count.
    throw new IndexOutOfBoundsException();
  }

  // ---------------------------------------------------------------------------

  /**
   * Applies the paper size and orientation of the active sheet printer to the
   * PageFormat. The imageable area is set to cover the whole paper.
   */
  private void adjustPageFormat(PageFormat pageFormat)
  {
    Paper paper = pageFormat.getPaper();

    double paperWidth = getPaperWidth();
    // A non-positive size falls back to the paper already in the PageFormat.
    if (paperWidth <= 0) {
      paperWidth = paper.getWidth();
    }

    double paperHeight = getPaperHeight();
    if (paperHeight <= 0) {
      paperHeight = paper.getHeight();
    }

    paper.setSize(paperWidth, paperHeight);

    // No margin is reserved in the imageable area.
    paper.setImageableArea(0, 0, paperWidth, paperHeight);

    pageFormat.setPaper(paper);
    // Any orientation other than 1 maps to portrait.
    pageFormat.setOrientation(getOrientation() == 1 ? PageFormat.LANDSCAPE
        : PageFormat.PORTRAIT);
  }

  // ---------------------------------------------------------------------------
  void getLock()
  {
    m_view.getLock();
  }

  void releaseLock()
  {
    m_view.releaseLock();
  }

  /*-------------------------------------------------------------------------*/
  private int m_startPage = -1;
  private int m_endPage = -1;
  private boolean m_modified;
  private int m_numCopies = 1;

  // Settings are negative when not set. The getters then fall back to the
  // current sheet's printer-setup settings for those attributes not
  // explicitly set via the set methods.
  private double m_topMargin = -1;
  /**
   * Margins are held in inches and paper sizes in twips. The getters convert both to points.
   */
  private double m_bottomMargin = -1;
  private double m_leftMargin = -1;
  private double m_rightMargin = -1;
  private double m_paperWidth = -1;
  private double m_paperHeight = -1;
  private int m_orientation = -1;

  // ---------------------------------------------------------------------------
  public void finished(Throwable reason)
  {
  }

  // ---------------------------------------------------------------------------
  public void setStartPage(int page)
  {
    m_startPage = page;
  }

  // ---------------------------------------------------------------------------
  public void setEndPage(int page)
  {
    m_endPage = page;
  }

  // ---------------------------------------------------------------------------
  public void setNumCopies(int copies)
  {
    m_numCopies = copies;
  }

  // ---------------------------------------------------------------------------
  public void setTopMargin(double gap)
  {
    // Points to inches: 36 points store 0.5. A negative argument stores a negative value, which
    // restores the sheet's default.
    m_topMargin = convertPointsToInches(gap);
  }

  // ---------------------------------------------------------------------------
  public void setBottomMargin(double gap)
  {
    m_bottomMargin = convertPointsToInches(gap);
  }

  // ---------------------------------------------------------------------------
  public void setLeftMargin(double gap)
  {
    m_leftMargin = convertPointsToInches(gap);
  }

  // ---------------------------------------------------------------------------
  public void setRightMargin(double gap)
  {
    m_rightMargin = convertPointsToInches(gap);
  }

  // ---------------------------------------------------------------------------
  public void setPaperWidth(double points) throws F1Exception
  {
    // Stored in twips, rounded to the nearest whole twip: 612 points store 12240.
    m_paperWidth = convertPointstoTwips(points);
  }

  // ---------------------------------------------------------------------------
  public void setPaperHeight(double points) throws F1Exception
  {
    m_paperHeight = convertPointstoTwips(points);
  }

  // ---------------------------------------------------------------------------
  public void setOrientation(int orient)
  {
    m_orientation = orient;
  }

  // ---------------------------------------------------------------------------
  public void setModified(boolean modified)
  {
    m_modified = modified;
  }

  // ---------------------------------------------------------------------------
  public int getStartPage()
  {
    return m_startPage;
  }

  // ---------------------------------------------------------------------------
  public int getEndPage()
  {
    return m_endPage;
  }

  // ---------------------------------------------------------------------------
  public int getNumCopies()
  {
    return m_numCopies;
  }

  // ---------------------------------------------------------------------------
  public double getLeftMargin()
  {
    // An explicit margin of 0 is honoured, since only negative values fall back to the sheet.
    double defVal = m_activeSheetPrinter.getPrintInfo().getLeftMargin();
    return convertInchesToPoints((m_leftMargin >= 0) ? m_leftMargin : defVal);
  }

  // ---------------------------------------------------------------------------
  public double getRightMargin()
  {
    double defVal = m_activeSheetPrinter.getPrintInfo().getRightMargin();
    return convertInchesToPoints((m_rightMargin >= 0) ? m_rightMargin : defVal);
  }

  // ---------------------------------------------------------------------------
  public double getTopMargin()
  {
    double defVal = m_activeSheetPrinter.getPrintInfo().getTopMargin();
    return convertInchesToPoints((m_topMargin >= 0) ? m_topMargin : defVal);
  }

  // ---------------------------------------------------------------------------
  public double getBottomMargin()
  {
    double defVal = m_activeSheetPrinter.getPrintInfo().getBottomMargin();
    return convertInchesToPoints((m_bottomMargin >= 0) ? m_bottomMargin : defVal);
  }

  // ---------------------------------------------------------------------------
  public double getPaperWidth()
  {
    double defVal = 0;
    // Only a positive explicit size is used; 0 falls back. The sheet's width and height are
    // swapped for a landscape sheet, but an explicit size never is. 12240 twips return 612 points.
    if (m_paperWidth > 0) {
      defVal = m_paperWidth;
    } else if (m_activeSheetPrinter.getPrintInfo().isLandscape()) {
      defVal = m_activeSheetPrinter.getPrintInfo().getPaperHeight();
    } else {
      defVal = m_activeSheetPrinter.getPrintInfo().getPaperWidth();
    }
    return convertTwipsToPoints(defVal);
  }

  // ---------------------------------------------------------------------------
  public double getPaperHeight()
  {
    double defVal = 0;
    if (m_paperHeight > 0) {
      defVal = m_paperHeight;
    } else if (m_activeSheetPrinter.getPrintInfo().isLandscape()) {
      defVal = m_activeSheetPrinter.getPrintInfo().getPaperWidth();
    } else {
      defVal = m_activeSheetPrinter.getPrintInfo().getPaperHeight();
    }
    return convertTwipsToPoints(defVal);
  }

  // ---------------------------------------------------------------------------
  // 1 is landscape, 0 is portrait
  public int getOrientation()
  {
    int defVal = m_activeSheetPrinter.getPrintInfo().isLandscape() ? 1 : 0;
    // An explicit value of 0 or more overrides the sheet's landscape flag.
    return (m_orientation >= 0) ? m_orientation : defVal;
  }

  // ---------------------------------------------------------------------------
  public boolean isModified()
  {
    return m_modified;
  }

  // ---------------------------------------------------------------------------
  double getPrintableWidth()
  {
    // Orientation 0 yields the paper width; any other value yields the paper height.
    if (getOrientation() == 0) {
      return getPaperWidth();
    } else {
      return getPaperHeight();
    }
  }

  // ---------------------------------------------------------------------------
  double getPrintableHeight()
  {
    if (getOrientation() == 0) {
      return getPaperHeight();
    } else {
      return getPaperWidth();
    }
  }

  // ---------------------------------------------------------------------------
  public static double convertInchesToPoints(double inches)
  {
    return inches * 72; // 72 points per inch
  }

  // ---------------------------------------------------------------------------
  public static double convertPointsToInches(double points)
  {
    return (points / 72); // 72 points per inch
  }

  // ---------------------------------------------------------------------------
  public static double convertTwipsToPoints(double twips)
  {
    return (twips / 20); // 20 twips per points
  }

  // ---------------------------------------------------------------------------
  public static int convertPointstoTwips(double points)
  {
    // Adding 0.5 before the int cast rounds non-negative values half up. Negatives truncate toward
    // zero, so -1 point gives -19, not -20.
    return (int)((points * 20) + 0.5); // 20 twips per points
  }

  // ---------------------------------------------------------------------------
}
