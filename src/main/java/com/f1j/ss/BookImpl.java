package com.f1j.ss;

import com.obvivio.io.ISInputStream;
import com.obvivio.io.OSOutputStream;
import com.obvivio.io.RandomAccessFile;
import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.DataQueryMasterCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSet;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.MergeProperties;
import com.f1j.data.SharedDataSet;
import com.f1j.data.XMLOptions;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.QueryPool;
import com.f1j.data.query.QueryPoolFactory;
import com.f1j.data.query.RWDataCache;
import com.f1j.data.source.SourceImpl;
import com.f1j.drawing.DrawingGroup;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.GroupClient;
import com.f1j.drawing.UndoClient;
import com.f1j.drawing.UndoableObject;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.TextLayout;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.io.ARL;
import com.f1j.io.ByteArrayStream;
import com.f1j.io.OOSOutputStream;
import com.f1j.io.ReadDataIO;
import com.f1j.io.ZipFileReader;
import com.f1j.io.ole.CompoundDoc;
import com.f1j.mvc.ModelImplEx;
import com.f1j.office.CompatibilityMode;
import com.f1j.ooxml.office.sml.RWSharedStrings;
import com.f1j.ss.matrix.MatrixGroupImpl;
import com.f1j.ss.pivot.PivotGroup;
import com.f1j.ss.pivot.PivotGroupImpl;
import com.f1j.ss.pivot.RWPivotCache;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterCollectionImpl;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.ss.report.functions.ReportFunctionsGroup;
import com.f1j.ss.reports.ReportEventManager;
import com.f1j.ss.reports.ReportModel;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.ss.styles.StyleSheet;
import com.f1j.ss.styles.StyleSheetImpl;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyStrategy;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;
import com.f1j.util.JobListener;
import com.f1j.util.Locale;
import com.f1j.util.MessageLogger;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;
import com.f1j.util.OnDemandFactory;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.RecoverableFileException;
import com.f1j.util.ServletConnection;
import com.f1j.util.SharedObj;
import com.f1j.util.SharedWithClient;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringParser;
import com.f1j.util.Trial;
import com.f1j.util.ValueFormat;
import com.f1j.util.WeightTableBase;
import com.f1j.util.Writer;

import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is the main driver of the F1Book SpreadSheet API.
 */
public class BookImpl extends ModelImplEx implements Book, Constants, Runnable, com.f1j.util.Member {
  public static Logger s_logger;

  /**
   * Creates the shared logger on the first call and returns that same instance on every later
   * call.
   */
  public static Logger getLogger() {
    if (s_logger == null) {
      s_logger = new Logger();
    }
    return s_logger;
  }

  static final int kMaxInfixLen = 1023;
  static final int kMaxPostfixLen = 2048;
  static final int kEvalStackDepth = 50;
  static final int kMaxFormatIndex = 4094;
  static final int kMaxValFormatIndex = 511;
  static final int kMaxFontIndex = 255;
  static final int kMaxDefinedNameIndex = 16383;
  static final int kMaxInputMaskIndex = 4094;
  static final int kMaxValidationRuleIndex = 4094;

  static final int kDefFontIndex = 0;
  static final int kDefValFormatIndex = 0;
  static final int kDefValidationRuleIndex = 0;

  static final int kDefRowHeight = 19;
  static final int kDefColWidth = 85;
  static final int kDefHdrHeight = 19;
  static final int kDefHdrWidth = 41;

  public static final int kMaxDefinedNameLength = 255;

  public static final String REPORT_EVENT_HANDLER_FACTORY_NAME = "report";
  public static final String DATA_SET_EVENT_HANDLER_FACTORY_NAME = "data_set";

  /**
   * Holds every view of this book. Slot 0 is filled with the headless view by the constructor. A
   * slot freed by gc is set to null and reused by add, so the views that remain keep their
   * indexes.
   */
  private class BookViewInfoArray extends Array {
    private BookViewInfo[] m_objects;

    /**
     * This runs while BookImpl's fields are being initialized. m_headlessBookViewInfo, and
     * m_bUndoCopy (read through gc), must therefore be declared above m_bookViewInfos.
     */
    private BookViewInfoArray() {
      super(BookViewInfo.class);
      m_headlessBookViewInfo.init();
      add(m_headlessBookViewInfo);
    }

    /**
     * Destroys views that are no longer used and nulls their slots. Undo copies skip this, so
     * their view slots stay exactly as they were copied.
     */
    private void gc() {
      if (!m_bUndoCopy) {
        for (int i = getSize(); i-- > 0; ) {
          final BookViewInfo bvi = get(i);
          if (bvi != null && !bvi.isUsed()) {
            bvi.destroy();
            setObject(i, null);
          }
        }
      }
    }

    /**
     * Always throws; use {@link #add(BookViewInfo)} instead.
     */
    @Override
    public int add(final Object obj) {
      throw new UnsupportedOperationException();
    }

    /**
     * Unused slots are reclaimed first. The highest-indexed null slot is then reused, and the
     * array grows only when no slot is free. In both paths the view is told its slot index through
     * init.
     */
    private BookViewInfo add(final BookViewInfo bvi) {
      gc();

      for (int i = getSize(); i-- > 0; ) {
        if (get(i) == null) {
          setObject(i, bvi);
          bvi.init(i);
          return bvi;
        }
      }

      final int i = super.add(bvi);
      bvi.init(i);
      return bvi;
    }

    /**
     * Keeps a typed alias of the backing array so get can index it without casting each element.
     * It has to be refreshed every time the base class swaps arrays.
     */
    @Override
    protected void setObjects(final Object[] objs) {
      super.setObjects(objs);
      m_objects = (BookViewInfo[]) objs;
    }

    /**
     * An index at or past the current size yields null instead of throwing.
     */
    private BookViewInfo get(final int i) {
      return i >= getSize() ? null : m_objects[i];
    }
  }

  /**
   * Lets the drawing layer reach this book. Each call is forwarded to the enclosing BookImpl or to
   * its style sheet.
   */
  private class GroupClientImpl extends SharedObj.InnerAdapter implements GroupClient, UndoableObject {

    /**
     * Maps an outer BookImpl to that book's own client instance.
     */
    @Override
    protected Object fromOuter(final Object insideThis) {
      return ((BookImpl) insideThis).m_drawingGroupClient;
    }

    /**
     * Returns itself.
     */
    @Override
    public UndoableObject getUndoableObject() {
      return this;
    }

    private BookImpl getBookImpl() {
      return BookImpl.this;
    }

    @Override
    public DrawingGroupImpl getDrawingGroup() {
      return getDrawingGroupImpl();
    }

    @Override
    public Group getGroup() {
      return BookImpl.this.getGroup();
    }

    @Override
    public PaletteImpl getPalette() {
      return getStyleSheetImpl().getPalette();
    }

    @Override
    public GroupClient makeDrawingClipboardInstance(final com.f1j.drawing.DrawingImpl drawing, final com.f1j.util.CopyInfo copyInfo) {
      return BookImpl.this.makeDrawingClipboardInstance(drawing, copyInfo);
    }

    @Override
    public UndoClient getUndoClient(final com.f1j.drawing.UndoableEdit undoableEdit) {
      return BookImpl.this.getUndoClient(undoableEdit);
    }

    @Override
    public CompatibilityMode getCompatibilityMode() {
      return BookImpl.this.getCompatibilityMode();
    }

    @Override
    public ThemeImpl getTheme() {
      return getStyleSheetImpl().getTheme();
    }

    @Override
    public void dispose() {
      BookImpl.this.dispose();
    }

    @Override
    public ColorSchemeImpl getColorScheme() {
      return getStyleSheetImpl().getColorScheme();
    }
  }

  /**
   * Bridge handed to readers and writers. It sets and reads the book's fields directly. Only one
   * exists per book at a time, held in m_rwBook until dispose clears it.
   */
  private class RWBookImpl extends RWBase implements RWBook {

    private RWBookImpl(final Reader reader) {
      super(reader);
    }

    private RWBookImpl(final Writer writer) {
      super(writer);
    }

    private RWBookImpl(final RWBase rwInfo) {
      super(rwInfo);
    }

    BookImpl getBookImpl() {
      return BookImpl.this;
    }

    /**
     * Clearing m_rwBook makes the next getRWBook call build a fresh bridge for its reader or
     * writer.
     */
    @Override
    public void dispose() {
      m_rwBook = null;
    }

    @Override
    public Group getGroup() {
      return BookImpl.this.getGroup();
    }

    /**
     * The settings are copied exactly as given. Unlike setIterationMax and setIterationMaxChange,
     * nothing is clamped here and no recalc invalidation follows.
     */
    @Override
    public void setCalcPr(final boolean automatic, final boolean recalcBeforeSave, final boolean precisionAsDisplayed, final boolean iteration, final int maxIterations, final double maxChange) {
      m_bAutomaticRecalc = automatic;
      m_bRecalcBeforeSave = recalcBeforeSave;
      m_bPrecisionAsDisplayed = precisionAsDisplayed;
      m_bIteration = iteration;
      m_nMaxIterations = maxIterations;
      m_nMaxChange = maxChange;
    }

    @Override
    public RWBookView getHeadlessBookView() {
      return getHeadlessBookViewInfo().getRWBookView(this);
    }

    /**
     * A view that fromAPI cannot resolve falls back to the headless view.
     */
    @Override
    public RWBookView getBookView(final BookView api) {
      final BookViewInfo info = BookViewInfo.fromAPI(api);
      return info == null ? getHeadlessBookView() : info.getRWBookView(this);
    }

    @Override
    public void setCodeName(final String codeName) {
      BookImpl.this.setCodeName(codeName, m_reader);
    }

    /**
     * Any missing sheets up to index i are created, so a reader may ask for sheets in any order.
     */
    @Override
    public RWSheet makeSheet(final int i) {
      return BookImpl.this.makeSheet(i, true, m_reader).getRWSheet(this);
    }

    @Override
    public RWSheet getSheet(final int i) {
      return getSheetImpl(i).getRWSheet(this);
    }

    @Override
    public RWDefinedName makeDefinedName(final int i) {
      return BookImpl.this.makeDefinedName(i).getRWDefinedName(this);
    }

    /**
     * The formula is parsed at row 0, column 0, with no sheet to parse near.
     */
    @Override
    public RWFormula parseFormula(final StringParser sp, final BasicLocaleInfo bli) throws InvalidArgumentException {
      final CalcEngine calcEngine = getCalcEngine();
      return new RWFormulaImpl(calcEngine, calcEngine.parse(sp, BookImpl.this, null, 0, 0, 4198400, null, bli), this);
    }

    @Override
    public RWFormula getNullFormula() {
      return new RWFormulaImpl(null, null, this);
    }

    @Override
    public void setWriteReservationPassword(final short p) {
      m_readResults.m_nSavePassword = p;
    }

    /**
     * The password is encrypted through the group, and the writing user is recorded as the group's
     * current user name.
     */
    @Override
    public void setWriteReservationPassword(final String pw) {
      m_readResults.m_nSavePassword = EncryptPassword.encryptPassword(pw, true, getGroup());
      m_readResults.m_strSavePasswordUser = getGroup().getUserName();
    }

    @Override
    public void setWriteReservationUser(final String user) {
      m_readResults.m_strSavePasswordUser = user;
    }

    /**
     * Compaction rebuilds the style, validation-rule and cache-sheet tables. It has to run before
     * a writer reads their indexes.
     */
    @Override
    public void prepareForWrite() {
      compact();
    }

    /**
     * Marks every formula and defined name as used, compacts the defined names and, with order 1,
     * sorts them by the group's collation. Pivot data is collected only if a pivot group already
     * exists, so writing never creates one.
     */
    @Override
    public void prepareAllFormulasForWrite() {
      try {
        visitAllFormulas(true, true, null, true, false, false, (short) 1);
        if (hasPivotGroup()) {
          getPivotGroupImpl().gc();
        }
      } catch (final InterruptedException e) {
        // An interruption during this visit is reported as an internal error rather than passed
        // on.
        throw new F1InternalError(e);
      }
    }

    @Override
    public boolean isAutoRecalc() {
      return BookImpl.this.isAutoRecalc();
    }

    @Override
    public boolean isRecalcBeforeSave() {
      return BookImpl.this.isRecalcBeforeSave();
    }

    @Override
    public boolean isPrecisionAsDisplayed() {
      return BookImpl.this.isPrecisionAsDisplayed();
    }

    @Override
    public boolean isIterationEnabled() {
      return BookImpl.this.isIterationEnabled();
    }

    @Override
    public int getIterationMax() {
      return BookImpl.this.getIterationMax();
    }

    @Override
    public double getIterationMaxChange() {
      return BookImpl.this.getIterationMaxChange();
    }

    @Override
    public String getCodeName() {
      return BookImpl.this.getCodeName();
    }

    @Override
    public int getSheetCount() {
      return BookImpl.this.getSheetCount();
    }

    @Override
    public int getDefinedNameCount() {
      return BookImpl.this.getDefinedNameCount();
    }

    @Override
    public RWDefinedName getDefinedName(final int i) {
      return BookImpl.this.getDefinedName(i).getRWDefinedName(this);
    }

    /**
     * Formulas are finished first, then pivot data, then data-filter controls. onNewBook comes
     * last because it marks the book as inited. getPivotGroupImpl creates a pivot group if none
     * exists. An F1Exception is logged, not thrown back to the reader.
     */
    @Override
    public void finishRead() {
      try {
        getCalcEngine().finishRead(this, BookImpl.this);
        getPivotGroupImpl().finishRead();
        for (int i = 0; i < getSheetCount(); i++) {
          if (m_sheets.get(i).hasDataFilter()) {
            m_sheets.get(i).getDataFilter().createFilterControls();
          }
        }
        onNewBook();
      } catch (final F1Exception e) {
        BookImpl.getLogger().logException(e);
      }
    }

    /**
     * Queries are finished before data sources.
     */
    @Override
    public void finishDataSourceInfo() {
      try {
        getDataQueryMasterCollection().finishRead();
        getDataSourceCollectionImpl().finishRead(DocumentHelper.isInstance(getDocument()));
      } catch (final F1Exception e) {
        BookImpl.getLogger().logException(e);
      }
    }

    @Override
    public RWPivotCache makePivotCache() {
      return getPivotGroupImpl().addCache(this);
    }

    @Override
    public void removePivotCache(final RWPivotCache p) {
      getPivotGroupImpl().remove(p);
    }

    /**
     * Returns 0 without creating a pivot group. makePivotCache and getPivotCache, by contrast,
     * create one on demand.
     */
    @Override
    public int getPivotCacheCount() {
      return hasPivotGroup() ? getPivotGroupImpl().getCacheCount() : 0;
    }

    @Override
    public RWPivotCache getPivotCache(final int i) {
      return getPivotGroupImpl().getRWPivotCache(i, this);
    }

    @Override
    public CharBuffer unparseFormula(final RWFormula f, final BasicLocaleInfo bli) {
      return getCalcEngine().unparse(((RWFormulaImpl) f).getFormula(), BookImpl.this, null, 0, 0, bli);
    }

    @Override
    public short getWriteReservationPassword() {
      return m_readResults.m_nSavePassword;
    }

    @Override
    public String getWriteReservationUser() {
      return m_readResults.getSavePasswordUser();
    }

    @Override
    public void setProtection(final short nPassword, final int nFlags) {
      m_bEnableProtection = true;
      m_protectionFlags = nFlags;
      m_nProtectionPassword = nPassword;
    }

    @Override
    public boolean isProtectionEnabled() {
      return m_bEnableProtection;
    }

    @Override
    public int getProtectionFlags() {
      return m_protectionFlags;
    }

    @Override
    public short getProtectionPassword() {
      return m_nProtectionPassword;
    }

    @Override
    public RWStyleSheet getStyleSheet() {
      return m_styleSheet.getRWStyleSheet(this);
    }

    @Override
    public RWSharedStrings getSharedStrings() {
      return new RWSharedStringsImpl(this, getStyleSheet());
    }

    @Override
    public void setBookLocator(final RWBookLocator locator) {
      getCalcEngine().setBookLocator(this, locator);
    }

    /**
     * External books may be created or added only while reading; this is checked under assertions.
     */
    @Override
    public RWExternalBook makeExternalBook() {
      assert this.isReading();
      return getCalcEngine().makeExternalBook(this);
    }

    @Override
    public RWExternalBook addExternalBook(final RWExternalBook b) {
      assert this.isReading();
      return getCalcEngine().addExternalBook(this, b, BookImpl.this);
    }

    @Override
    public int getExternalBookCount() {
      return getCalcEngine().getExternalBookCount(this, BookImpl.this);
    }

    @Override
    public RWExternalBook getExternalBook(final int i) {
      return getCalcEngine().getExternalBook(this, i, BookImpl.this);
    }

    @Override
    public Document getDocument() {
      return BookImpl.this.getDocument();
    }

    @Override
    public ARL getExcelTemplate(final boolean bComputeIfMissing) {
      return BookImpl.this.getExcelTemplate(bComputeIfMissing);
    }

    @Override
    public void setExcelTemplate(final ARL arl) {
      BookImpl.this.setExcelTemplate(arl);
    }

    @Override
    public ARL getOpenXMLTemplate(final boolean bComputeIfMissing) {
      return BookImpl.this.getOpenXMLTemplate(bComputeIfMissing);
    }

    @Override
    public void setOpenXMLTemplate(final ARL arl) {
      BookImpl.this.setOpenXMLTemplate(arl);
    }

    @Override
    public RWDataCache getDataCache() {
      return BookImpl.this.getDataSourceCollectionImpl().getDataCache().getRWDataCache(this);
    }

    @Override
    public void setOpenPasswordForView(final String password) {
      getReadResults().setOpenPasswordForView(password);
    }

    @Override
    public void setModifyPasswordForView(final String password) {
      getReadResults().setModifyPasswordForView(password);
    }

    @Override
    public void setEncryptionForView(final DocumentEncryption encryption) {
      getReadResults().setEncryptionForView(encryption);
    }

    @Override
    public void addUnsupportedFeature(final EUnsupportedFeature feature) {
      getReadResults().addUnsupportedFeature(feature);
    }
  }

  /**
   * Grows by doubling in addBookListener. Only the first listenerCount entries are live.
   */
  BookListener[] listeners = new BookListener[2];
  int listenerCount;
  /**
   * Listener of the headless view. It answers every failed validation with flags 0.
   */
  private final BookListener m_headlessBookListener = new BookListener.Adapter() {
    @Override
    public short validationFailed(final Sheet s, final int r, final int c, final short f, final CharBuffer entry, final CharBuffer message) {
      return 0;
    }
  };

  /**
   * Must come after m_headlessBookListener and before m_bookViewInfos, whose constructor puts this
   * view into slot 0.
   */
  final BookViewInfo m_headlessBookViewInfo = new BookViewInfo(this, m_headlessBookListener);

  /**
   * Declared before m_bookViewInfos because BookViewInfoArray's constructor reads it through gc.
   */
  private boolean m_bUndoCopy = false;
  public RelatedBooks m_relatedBooks;
  public Cache m_cache;
  Group m_group;
  public boolean m_bForceRecalc;
  boolean m_bWasForceRecalc;
  /**
   * True for undo copies and when the trial check has timed out. Such books skip every recalc,
   * recalc and order invalidation, and related-book invalidation, and they never cancel the
   * clipboard.
   */
  public final boolean m_bNeverRecalc;
  boolean m_bIsReading;
  int m_nModified;
  /**
   * Counts listener registrations plus the reference held by a transaction stack. When decRefCount
   * brings it to zero, the book quits its group.
   */
  short m_nRefCount;

  ReadResults m_readResults;
  private MessageLogger m_ml = new MessageLogger();

  AutoFiller m_autoFiller;  // instance (or null if never called) autoFiller for this book

  int m_nPrepareForCopyHint;

  /**
   * Nesting depth of restrictAPI. Each level also holds one acquisition of the group lock.
   */
  private int m_apiRestrictedCount = 0;

  boolean m_bAlwaysFailInBifWriter = false;

  /*
   * Maintain a serial number for the BookViewInfo objects which are assigned a serial number as they are initialized.
   */
  private int m_nNextViewInfoSerialNumber = 0;

  private final GroupClientImpl m_drawingGroupClient = new GroupClientImpl();

  private final Document m_document;

  /**
   * Shared by all getRWBook calls until dispose clears it.
   */
  private RWBookImpl m_rwBook = null;

  private final BookViewInfoArray m_bookViewInfos = new BookViewInfoArray();
  private XMLOptions m_xmlOpt = new XMLOptions();
  private final StyleSheetImpl m_styleSheet = new StyleSheetImpl(this);
  /**
   * Index 0 holds the default rule, which onNewBook creates when the table is empty.
   */
  public final IndexArray<ValidationRule> m_validationRules = new IndexArray<>(ValidationRule.class, kMaxValidationRuleIndex);

  final DefinedNames m_definedNames = new DefinedNames(kMaxDefinedNameIndex);
  private SheetImpl.Array m_sheets = new SheetImpl.Array();
  private DataQueryMasterCollection m_dataQueryMasterCollection;
  private final DataSourceCollectionImpl m_dataSourceCollection;
  private ReportParameterCollectionImpl m_reportParameterCollection;
  private final ReportModel m_reportModel = new ReportModel(this);
  private ARL m_workingFile = null;

  /**
   * Each of the three group factories creates its object only on first request and then
   * invalidates the book with flag 16384.
   */
  private final OnDemandFactory m_drawingGroupFactory = new OnDemandFactory() {
    @Override
    protected SharedWithClient createObject() {
      final DrawingGroupImpl dgi = new DrawingGroupImpl(m_drawingGroupClient);
      BookImpl.this.invalidate(16384);
      return dgi;
    }
  };

  private final OnDemandFactory m_pivotGroupFactory = new OnDemandFactory() {
    @Override
    protected SharedWithClient createObject() {
      assert actraceSimple("BOOKIMPL CREATING PIVOTGROUPIMPL");
      final PivotGroupImpl pgi = new PivotGroupImpl(BookImpl.this);
      BookImpl.this.invalidate(16384);
      return pgi;
    }
  };

  private final OnDemandFactory m_matrixGroupFactory = new OnDemandFactory() {
    @Override
    protected SharedWithClient createObject() {
      assert actraceSimple("BOOKIMPL CREATING MATRIXGROUPIMPL");
      final MatrixGroupImpl mgi = new MatrixGroupImpl(BookImpl.this);
      BookImpl.this.invalidate(16384);
      return mgi;
    }
  };

  final IndexArray m_cacheSheets = new IndexArray<>(SheetImpl.CacheSheet.class);
  boolean m_bEnableProtection;
  int m_protectionFlags;
  short m_nProtectionPassword;
  String m_name;
  String m_strCodeName;
  ARL m_excelTemplate;
  ARL m_openXMLTemplate;
  public double m_nMaxChange;
  boolean m_bAutomaticRecalc;
  public boolean m_bPrecisionAsDisplayed;
  boolean m_bRecalcBeforeSave;
  public boolean m_bIteration;
  boolean m_bInited;
  boolean m_bColWidthInTwips;
  public int m_nMaxIterations;

  boolean m_bEditedByExcelWin;
  boolean m_bEditedByExcelMac;
  boolean m_bEditedByExcelBeta;
  boolean m_bEditedByExcelRISC;
  boolean m_bEditedByF1J;
  boolean m_bEditedByF1ActiveX;
  boolean m_bEditedByStarOffice;

  boolean m_bWasPreF181;
  boolean m_bWasPreExcel97;

  private SharedDataSet m_defaultDataSet;

  private JobListener m_queryJobListener;

  /**
   * Top of the transaction backup stack. Each backup links to the one saved before it.
   */
  BookImpl m_prevTransaction;

  Vector<UndoableFormulaContainer> m_undoableFormulaContainers;

  /**
   * Creates a book.
   */
  public BookImpl() {
    this(null, false);
  }

  /**
   * Creates a book in the specified <code>Group</code>.
   */
  public BookImpl(final Group group) {
    this(group, false);
  }

  /**
   * Creates a book in the specified <code>Group</code>.
   */
  public BookImpl(final Group group, final boolean bUndoCopy) {
    this(null, group, bUndoCopy);
  }

  BookImpl(final Document doc, final Group group, final boolean bUndoCopy) {
    m_bNeverRecalc = bUndoCopy
        || Trial.isTrialTimedOut("If using the free API, setting Document.getBook().setAutoRecalc(false) is recommended to prevent inconsistent behavior since recalc is not supported.");
    m_name = "Workbook";
    m_readResults = new ReadResults(this);
    // getCalcEngine goes through m_cache, so the group is joined before the engine is asked for
    // anything.
    joinGroup(group);
    m_relatedBooks = getCalcEngine().getRelatedBooks(this);
    // When no Document is supplied, a new one wrapping this book is made.
    m_document = doc == null ? new Document(this) : doc;
    m_dataSourceCollection = new DataSourceCollectionImpl(this);
    m_dataQueryMasterCollection = new DataQueryMasterCollection(this);
    createReportParameterCollection();
  }

  /**
   * Passes the undo-save flag on, so a copy made for undo is also a never-recalc book.
   */
  @Override
  protected Mutable newInstanceEx(final com.f1j.util.CopyInfo nullInfo) {
    return new BookImpl(m_group, nullInfo.isUndoSave());
  }

  @Override
  public boolean assertValid() {
    assert super.assertValid();
    assert m_styleSheet.assertValid();
    return true;
  }

  /**
   * Null or empty input is returned unchanged. Input starting with '=' is evaluated as a formula
   * on the first sheet at row 0, column 0, and a parse failure gives "". Any other input loses one
   * leading backslash, so "\=1" comes back as the literal text "=1". The group lock is held for
   * the whole evaluation.
   */
  public String evaluateExternalValue(final String externalValue) {
    String result;

    if (!StringHelpers.isNullOrEmpty(externalValue, true)) {
      getLock();
      final StringParser sp = getGroup().getStringParser(externalValue);
      try {
        // If it's a formula, execute it
        if (sp.clipChar((short) 61)) {
          // We got a formula
          try {
            // clipChar has already consumed the '=' (character 61), so only the formula text
            // remains.
            final String strFormula = sp.toString();

            final CalcEngine calcEngine = getCalcEngine();
            final CalcFormula formula = calcEngine.parse(strFormula, this, //
            null, 0, 0, 1085440, null, getGroup().getBasicLocaleInfo(536870912));

            final SheetImpl firstSheet = (SheetImpl) getSheet(0);
            final CalcValue calcValue = calcEngine.evaluate(formula, firstSheet, 0, 0, true);

            final CharBuffer charBuffer = new CharBuffer();
            calcValue.getText(charBuffer);
            result = charBuffer.toString();
          } catch (final InvalidArgumentException noEx) {
            assert Debug.logExceptionAndAssert(noEx);
            result = "";
          }
        } else {
          // A literal: strip any leading backslash and return the remaining text
          sp.clipChar((short) 92);
          result = sp.toString();
        }
      } finally {
        getGroup().release(sp);
        releaseLock();
      }
    } else {
      result = externalValue;
    }

    return result;
  }

  /**
   * Returns a RWBook object for a Reader. Data is transferred between the RWBook and this book by direct method calls.
   */
  public RWBook getRWBook(final Reader reader) {
    // An existing bridge is returned as it is, even if it was built for a different reader, writer
    // or RWBase.
    if (m_rwBook == null) {
      m_rwBook = new RWBookImpl(reader);
    }
    return m_rwBook;
  }

  /**
   * Returns a RWBook object for a Writer. Data is transferred between the RWBook and this book by direct method calls.
   */
  public RWBook getRWBook(final Writer writer) {
    if (m_rwBook == null) {
      m_rwBook = new RWBookImpl(writer);
    }
    return m_rwBook;
  }

  /**
   * Returns a RWBook object for an RWBase. Used to transfer information between Book objects.
   */
  public RWBook getRWBook(final RWBase rwInfo) {
    if (m_rwBook == null) {
      m_rwBook = new RWBookImpl(rwInfo);
    }
    return m_rwBook;
  }

  /**
   * Null maps to null. Any other RWBook must be this class's bridge.
   */
  public static BookImpl fromRWBook(final RWBook rwBook) {
    return (rwBook == null) ? null : ((RWBookImpl) rwBook).getBookImpl();
  }

  private void createReportParameterCollection() {
    m_reportParameterCollection = new ReportParameterCollectionImpl(this);
  }

  @Override
  public Document getDocument() {
    return m_document;
  }

  @Override
  public CompatibilityMode getCompatibilityMode() {
    return m_document.getCompatibilityMode();
  }

  /**
   * Only recalculate if anything is waiting to be calculated.
   */
  @Override
  public void checkRecalc() {
    checkRecalc(false);
  }

  /**
   * Marks everything for recalculation and then calculates. checkRecalc(false) runs whatever the
   * auto-recalc setting is.
   */
  public void recalcAllNow() {
    forceRecalc();
    checkRecalc();
  }

  /**
   * Deep copies one instance to the next.
   */
  @Override
  public void copyAll(final Book s) throws F1Exception {
    // copy compacts the source book before copying it.
    final BookImpl other = (BookImpl) s;
    copy(other);
  }

  /**
   * Creates an instance of a DataBase.
   *
   * @see DataBase
   */
  @Override
  public DataBase createDatabase() {
    return getCalcEngine().createDatabase();
  }

  /**
   * The name may carry a "Sheet!" prefix to select a sheet-local name. An unknown name throws
   * error 33. A known name keeps its entry in the list and only loses its formula.
   */
  @Override
  public void deleteDefinedName(final String name) throws F1Exception {
    final int nameNr = findDefinedNameIndex(name);

    if (nameNr == -1) {
      throwF1Exception((short) 33);
    }

    deleteDefinedName(nameNr);
  }

  /**
   * Deletes the range of sheets specified.
   *
   * @param nFirstSheet
   *          The first sheet to delete.
   * @param nSheetCount
   *          The number of sheets to delete.
   */
  @Override
  public void deleteSheets(final int nFirstSheet, final int nSheetCount) throws F1Exception {
    int nSheet;
    final int nSheetMin = nFirstSheet;
    // The last index is inclusive. For example, first 2 and count 3 deletes sheets 2, 3 and 4.
    final int nSheetMax = nFirstSheet + nSheetCount - 1;

    // At least one sheet must remain, and the range must stay within 0..32767.
    if (nSheetMin < 0 || nSheetMax > 32767 || nSheetMax >= getSheetCount() || nSheetCount < 1 || getSheetCount() - nSheetCount < 1) {
      throwF1BadArgument();
    }

    // check that there will visible sheets left
    boolean bVisible = false;
    // Looks for a sheet with hidden state 0, first before the range and then after it. If none is
    // found, error 55 is thrown before anything has changed.
    for (nSheet = 0; nSheet < nFirstSheet; nSheet++) {
      if (m_sheets.get(nSheet).getHiddenState() == 0) {
        bVisible = true;
        break;
      }
    }

    for (nSheet = nSheetMax + 1; nSheet < getSheetCount(); nSheet++) {
      if (bVisible) {
        break;
      }
      if (m_sheets.get(nSheet).getHiddenState() == 0) {
        bVisible = true;
        break;
      }
    }

    if (!bVisible) {
      throw new F1Exception((short) 55);
    }

    // delete data range on the sheets before deleting the sheets
    for (nSheet = nSheetMin; nSheet <= nSheetMax; nSheet++) {
      final DataRangeCollection dataRanges = m_sheets.get(nSheet).getDataRangeCollection();
      if (dataRanges != null) {
        final DataRange[] ranges = dataRanges.get();
        if (ranges != null && ranges.length > 0) {
          for (int i = 0; i < ranges.length; i++) {
            dataRanges.delete(ranges[i]);
          }
        }
      }
    }

    // Tell pivot ranges that the sheet is gone.
    for (nSheet = nSheetMin; nSheet <= nSheetMax; nSheet++) {
      final SheetImpl sheetToDelete = m_sheets.get(nSheet);
      int r = sheetToDelete.getPivotRangeCount();
      while (--r >= 0) {
        sheetToDelete.getPivotRangeImpl(r).die(true);
      }
    }

    // Each sheet is torn down while its index is still valid: die first, then the drawing is
    // removed, then the cells are cleared.
    for (nSheet = nSheetMin; nSheet <= nSheetMax; nSheet++) {
      final SheetImpl sheetToDelete = m_sheets.get(nSheet);
      sheetToDelete.die();
      sheetToDelete.deleteDrawing();
      sheetToDelete.clear(true);
    }

    final CalcEngine calcEngine = getCalcEngine();

    // The calc engine is brought up to date before the sheet list changes, and again after the
    // fixups below.
    calcEngine.checkEverything();

    m_sheets.delete(nSheetMin, nSheetCount);
    super.shrink();

    /*
     * Find any defined names which belonged to the deleted sheets.
     */
    for (nSheet = getDefinedNameCount(); --nSheet >= 0; ) {
      // The loop walks backward because matching names are removed from m_definedNames, which
      // shifts the indexes of later names.
      final DefinedName dName = getDefinedName(nSheet);

      SheetImpl dNameSheet = dName.m_sheet;

      if (dNameSheet != null && find(dNameSheet) < 0) {
        // This name references a deleted sheet: find someplace else for it to reference
        final DefinedName sharedName = findDefinedName(dName.getName(), null);

        if (sharedName != null) {
          // another name exists which can be referenced
          m_definedNames.delete(nSheet, 1);
          // Formulas that referenced the removed local name are fixed up. The global name with the
          // same name is the one left for them to match.
          calcEngine.fixupRefsTo(dName);
        } else {
          // With no global name of the same name, this name stays in the list but is emptied and
          // made book-level.
          dName.clearFormula();
          dName.m_sheet = null;
        }
      }
    }

    // View infos drop the removed sheets first. The engine then shifts sheet references from
    // nSheetMin by -nSheetCount.
    fixupViewInfos();
    calcEngine.fixupSheets(this, nSheetMin, nSheetMax, -nSheetCount);

    // Reassigns each remaining sheet's m_nSheet to its new list position.
    invalidateSheets(256);

    calcEngine.checkEverything();

    scheduleGC();
  }

  private void deleteSheet(final SheetImpl[] sheetsToDelete) throws SelectionException {
    // Sorted ascending so the loop below can delete from the highest index down. Each deletion
    // then leaves the positions of the lower selected sheets unchanged.
    Helpers.sort(sheetsToDelete, Helpers.getSheetIndexComparator());

    // Starts from the count of visible sheets: all sheets minus the hidden ones.
    int nNumSheetsLeft = getSheetCount();
    for (int j = getSheetCount(); j-- > 0; ) {
      if (getSheetImpl(j).getHiddenState() != 0) {
        nNumSheetsLeft--;
      }
    }

    // Subtracts the visible sheets being deleted. For example, 3 sheets with 1 hidden, and both
    // visible ones selected, leaves 0, which is refused.
    for (int j = sheetsToDelete.length; j-- > 0; ) {
      final SheetImpl curSheet = sheetsToDelete[j];
      if (curSheet.getHiddenState() == 0) {
        nNumSheetsLeft--;
      }
    }

    if (nNumSheetsLeft <= 0) {
      throw new SelectionException(SelectionException.eCannotDeleteLastSheet);
    }

    try {
      for (int j = sheetsToDelete.length; j-- > 0; ) {
        deleteSheets(sheetsToDelete[j].getSheetNumber(), 1);
      }
    } catch (final F1Exception f1Ex) {
      // The arguments were checked above, so an F1Exception here is treated as an internal error.
      throw new F1InternalError(f1Ex);
    }
  }

  /**
   * @throws SelectionException
   *           if there is only one sheet in the book or if the sheet selection includes all sheets in the book.
   */
  @Override
  public void deleteSheet(final BookView bookView) throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException {
    final BookViewInfo bvi = BookViewInfo.fromAPI(bookView);

    if (bvi.getBook() != this) {
      throwF1BadArgument();
    }

    // Integer.MIN_VALUE tests bit 31 of the protection flags. init sets exactly that bit, so
    // enabling protection blocks this by default.
    checkProhibited(Integer.MIN_VALUE);

    // Sized by the view's selected count and filled from the per-sheet view infos; the two must
    // agree.
    final SheetImpl[] impls = new SheetImpl[bvi.getSelectedSheetCount()];

    int k = 0;
    for (int j = 0; j < getSheetCount(); j++) {
      final SheetViewInfo svi = bvi.getSheetViewInfo(j);

      if (svi.isSelected()) {
        impls[k++] = getSheetImpl(j);
      }
    }

    deleteSheet(impls);
  }

  /**
   * @throws SelectionException
   *           if there is only one sheet in the book or if the sheet selection includes all sheets in the book.
   */
  @Override
  public void deleteSheet(final Range sheetSelection) throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException {
    final RangeImpl rangeImpl = RangeImpl.fromAPI(sheetSelection);
    // An empty range, or one whose first sheet belongs to another book, is rejected.
    if (rangeImpl.getSheetCount() == 0 || rangeImpl.getSheet(0).m_book != this) {
      throwF1BadArgument();
    }

    checkProhibited(Integer.MIN_VALUE);

    deleteSheet(rangeImpl.getSheets());
  }

  @Override
  public void moveSheet(final int nDestSheetIndex, final Range sheetSelection) throws com.f1j.util.InvalidArgumentException {
    final RangeImpl rangeImpl = RangeImpl.fromAPI(sheetSelection);
    if (rangeImpl.getSheetCount() == 0 || rangeImpl.getSheet(0).m_book != this) {
      throwF1BadArgument();
    }

    final SheetImpl[] sheets = new SheetImpl[rangeImpl.getSheetCount()];
    for (int j = 0; j < rangeImpl.getSheetCount(); j++) {
      final SheetImpl si = rangeImpl.getSheet(j);
      sheets[j] = si;
    }

    // The private moveSheet requires ascending sheet order.
    Helpers.sort(sheets, Helpers.getSheetIndexComparator());

    moveSheet(nDestSheetIndex, sheets);
  }

  @Override
  public void moveSheet(final int nDestSheetIndex, final BookView bookView) throws com.f1j.util.InvalidArgumentException {
    final BookViewInfo bvi = BookViewInfo.fromAPI(bookView);
    if (bvi.getBook() != this) {
      throwF1BadArgument();
    }

    final int nSelectedSheetCount = bvi.getSelectedSheetCount();
    // With nothing selected, nothing is moved and no notification is sent.
    if (nSelectedSheetCount > 0) {
      final SheetImpl[] sheets = new SheetImpl[nSelectedSheetCount];
      for (int selectedSheetIndex = 0, sheetIndex = 0; sheetIndex < getSheetCount(); sheetIndex++) {
        if (bvi.isSheetSelected(sheetIndex)) {
          sheets[selectedSheetIndex++] = m_sheets.get(sheetIndex);
        }
      }

      moveSheet(nDestSheetIndex, sheets);
    }
  }

  /**
   * Move a group of sheets into a new location within the same book.
   *
   * @param nDestSheetIndex
   *          Index of new location of first sheet in group.
   * @param sheets
   *          Group of sheets. Must be sorted into ascending order of current sheet position.
   */
  private void moveSheet(final int nDestSheetIndex, final SheetImpl[] sheets) throws com.f1j.util.InvalidArgumentException {
    // Checks the preconditions under assertions only: non-empty, all sheets from this book,
    // strictly ascending.
    assert new Debug.AssertBlock() {
      @Override
      protected void run() {
        assert sheets.length > 0;
        int nPrev = -1;
        for (int i = 0; i < sheets.length; i++) {
          assert sheets[i].m_book == BookImpl.this;
          assert sheets[i].getSheetNumber() > nPrev;
          nPrev = sheets[i].getSheetNumber();
        }
      }
    }.result();

    // A destination past the last sheet is clamped to the end just below.
    if (nDestSheetIndex < 0 || nDestSheetIndex > 32767) {
      throwF1BadArgument();
    }

    /*
     * nFixedSheetCount is the position of the first moved sheet once the moved sheets are taken out of the book.
     */
    int nFixedSheetCount = Math.min(nDestSheetIndex, getSheetCount());
    final int nDestSheet = nFixedSheetCount;

    // Each moved sheet that sits in front of the destination frees one slot. For example, with 5
    // sheets, moving sheets 1 and 3 to 4 gives nFixedSheetCount 2, so the group starts at index 2.
    for (int i = 0; i < sheets.length && sheets[i].getSheetNumber() < nDestSheet; i++) {
      nFixedSheetCount--;
    }

    // newIndex[old position] holds the new position; 0 means not yet assigned.
    int[] newIndex = new int[getSheetCount()];
    int nNextSheet = nFixedSheetCount;

    for (int i = 0; i < sheets.length; i++) {
      // Bit 31 marks a moved sheet, so a moved sheet whose target is 0 still reads as assigned. In
      // the example, sheets 1 and 3 get 2 and 3.
      newIndex[sheets[i].getSheetNumber()] = nNextSheet++ | 0x80000000;
    }

    // The remaining sheets fill the gaps in their current order and jump over the group's slots.
    // In the example, sheets 0, 2 and 4 get 0, 1 and 4, so the final order is 0, 2, 1, 3, 4.
    for (int i = 0, i2 = 0; i < getSheetCount(); i++) {
      final SheetImpl origSheet = m_sheets.get(i);
      // Relies on each sheet's number equalling its list position.
      final int nOrigSheet = origSheet.getSheetNumber();

      if (newIndex[nOrigSheet] != 0) {
        continue;
      }

      // If the current sheet is the insertion place for the group of sheets being moved, move i2 beyond the group.
      if (i2 == nFixedSheetCount) {
        i2 += sheets.length;
      }

      newIndex[nOrigSheet] = i2++;
    }

    arrangeSheets(newIndex);
  }

  /**
   * Rearranges sheets as part of a move. In the event that there is no change, this does nothing.
   *
   * @param newIndex
   *          Array of length getSheetCount(), holding the new index of each sheet. Bit 31 marks a sheet that is part of the moved group.
   */
  private void arrangeSheets(final int[] newIndex) {
    // Check if the move is really being done.
    for (int i = 0; i < newIndex.length; i++) {
      // Bit 31 is masked off before comparing. An identity mapping changes nothing and sends no
      // notification.
      if ((newIndex[i] & 0x7FFFFFFF) != i) {
        // It will be moved!

        final CalcEngine calcEngine = getCalcEngine();

        calcEngine.checkEverything();

        // The whole rearrangement happens once, on the first sheet found out of place; hence the
        // break below.
        m_sheets.arrangeSheets(newIndex);
        super.shrink();

        fixupViewInfos();

        calcEngine.fixupSheets(this, newIndex);

        invalidateSheets(768);
        scheduleGC();
        break;
      }
    }
  }

  @Override
  public Book findBook(final String bookName) {
    return m_cache.findBook(bookName);
  }

  /**
   * Force all formulas to be recalculated the next time recalculation is done.
   *
   * @see #checkRecalc
   */
  @Override
  public void forceRecalc() {
    m_bForceRecalc = true;
    invalidateOrder();
  }

  /**
   * Garbage collect unused data structures.
   *
   * @see #compact
   */
  @Override
  public void gc(final boolean bCompact, final boolean bCalcEngineGC) {
    // The caller must hold the group lock; otherwise ConcurrentModificationException is thrown.
    if (!getGroup().hasLock()) {
      throw new ConcurrentModificationException();
    }
    if (bCompact) {
      compact();
    }
    if (bCalcEngineGC && m_cache.m_calcEngine != null) {
      m_cache.m_calcEngine.gc();
    }
  }

  /**
   * Returns the AutoFiller of this book, creating it on first use.
   */
  @Override
  public AutoFiller getAutoFiller() {
    // A failure other than OutOfMemoryError leaves m_autoFiller null and is logged only under
    // assertions. This method then returns null, and the next call tries again.
    if (m_autoFiller == null) {
      try {
        m_autoFiller = new AutoFiller(this);
      } catch (final OutOfMemoryError e) {
        throw e;
      } catch (final Throwable t) {
        assert logExceptionAndAssert(t);
      }
    }
    return m_autoFiller;
  }

  /**
   * @return the headless BookViewInfo.
   */
  @Override
  public BookViewInfo getHeadlessBookViewInfo() {
    return m_headlessBookViewInfo;
  }

  /**
   * Creates a <code>CellFormat</code> object for a range.
   *
   * @see CellFormat
   */
  @Override
  public CellFormat getCellFormat(final int nSheet1, final int nRow1, final int nCol1, final int nSheet2, final int nRow2, final int nCol2) //
  throws F1Exception {
    getLock();
    try {
      return new CellFormat(this, nSheet1, nRow1, nCol1, nSheet2, nRow2, nCol2);
    } finally {
      releaseLock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getColWidthUnits() {
    return isColWidthInTwips() ? (short) 1 : (short) 0;
  }

  /**
   * Commands are revalidated only if the report functions group already exists, so setting the
   * default never creates that group. The book is marked modified without notifying listeners.
   */
  protected final void setSharedDefaultDataSet(SharedDataSet dataSet) {
    assert dataSet == null || getDataQueryMasterCollection().exists(dataSet.getName()) : "DataSet does not exist in master collection";
    m_defaultDataSet = dataSet;
    if (hasReportFunctionsGroup()) {
      getMatrixGroupImpl().revalidateCommands();
    }
    modified(false);
  }

  /**
   * A remembered default that is no longer in the master collection is dropped. The first data set
   * whose source can be persisted then becomes the default and is remembered. The result is null
   * if no data set qualifies.
   */
  public final SharedDataSet getSharedDefaultDataSet() {
    // Check for the existence of the default DataSet - discard if it doesn't exist.
    if (m_defaultDataSet != null && !getDataQueryMasterCollection().exists(m_defaultDataSet.getName())) {
      m_defaultDataSet = null;
    }
    // Find the first useable DataSet unless one already exists.
    if (m_defaultDataSet == null) {
      final java.util.Iterator it = getDataQueryMasterCollection().iterator();
      while (it.hasNext()) {
        final DataQueryImpl dataSet = (DataQueryImpl) it.next();
        if (DataSourceCollectionImpl.canBePersisted((SourceImpl) dataSet.getDataSource())) {
          m_defaultDataSet = dataSet;
          break;
        }
      }
    }
    return m_defaultDataSet;
  }

  /**
   * Returns the default <code>DataSet</code>.
   *
   * @return null if no useable <code>DataSet</code> has any <code>DataSource</code> which can be persisted.
   */
  @Override
  public DataSet getDefaultDataSet() {
    getLock();
    try {
      return getSharedDefaultDataSet();
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets or clears the default <code>DataSet</code> for this book.
   *
   * @param dataSet
   *          sets the default <code>DataSet</code> for this book.
   *          <p/>
   *          Pass <code>null</code> to indicate that the book should not have a default <code>DataSet</code>.
   */
  @Override
  public void setDefaultDataSet(final DataSet dataSet) throws InvalidArgumentException {
    getLock();
    try {
      // Only data sets known to the master collection are accepted. Null clears the default.
      if (dataSet != null && !getDataQueryMasterCollection().exists(dataSet.getName())) {
        throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
      }
      setSharedDefaultDataSet((SharedDataSet) dataSet);
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns the DataSourceCollection associated with this Book.
   */
  @Override
  public DataSourceCollection getDataSourceCollection() {
    return getDataSourceCollectionImpl().getAPI();
  }

  /**
   * Gets the implementation object behind the DataSourceCollection.
   */
  public DataSourceCollectionImpl getDataSourceCollectionImpl() {
    return m_dataSourceCollection;
  }

  @Override
  public DataQueryMasterCollection getDataQueryMasterCollection() {
    return m_dataQueryMasterCollection;
  }

  public NameSpace getDataQueryNameSpace() {
    return getDataQueryMasterCollection().getQueryNameSpace();
  }

  /**
   * Returns true if the book has the dataset, false otherwise.
   */
  public boolean hasDataSet(final DataSet dataSet) {
    return getDataQueryMasterCollection().exists(dataSet.getName());
  }

  /**
   * Gets the formula of a defined name.
   *
   * @return A formula that evaluates to the value of the defined name.
   */
  @Override
  public String getDefinedName(final String sName, final int nRow, final int nCol) throws F1Exception {
    return getDefinedName(sName, nRow, nCol, getGroup().getBasicLocaleInfo(536870912));
  }

  /**
   * Returns the drawing group associated with this book.
   */
  @Override
  public DrawingGroup getDrawingGroup() {
    return getDrawingGroupImpl();
  }

  /**
   * Returns the DrawingGroupImpl for this book, creating it on demand.
   *
   * @return DrawingGroupImpl for this book.
   */
  public final DrawingGroupImpl getDrawingGroupImpl() {
    return (DrawingGroupImpl) m_drawingGroupFactory.getObject();
  }

  /**
   * Returns the pivot table group - the set of <code>PivotTable</code>s and <code>PivotCache</code>s on <code>Book</code>. This method will
   * create a pivot group if one doesn't exist.
   */
  @Override
  public PivotGroup getPivotGroup() {
    return getPivotGroupImpl().getAPI();
  }

  /**
   * Return the PivotGroup for this book, creating it on demand.
   *
   * @return PivotGroup for this book.
   */
  public final PivotGroupImpl getPivotGroupImpl() {
    return (PivotGroupImpl) m_pivotGroupFactory.getObject();
  }

  /**
   * Removes all Matrix Instance Sheets from the Book.
   */
  public void removeMatrixInstanceSheets() throws F1Exception {
    // Runs only when matrix script is enabled. It walks backward so that deleting a sheet does not
    // shift sheets not yet visited. When the instance sheet is the only sheet, a blank sheet is
    // inserted first, because deleteSheets never removes the last sheet.
    if (isMatrixScriptEnabled()) {
      for (int i = getSheetCount(); --i >= 0; ) {
        if (getSheetImpl(i).isMatrixScriptInstance()) {
          if (getSheetCount() == 1) {
            insertSheets(1, 1);
          }
          deleteSheets(i, 1);
        }
      }
    }
  }

  /**
   * Returns the <code>ReportFunctionsGroup</code> for this <code>Book</code>.
   */
  @Override
  public ReportFunctionsGroup getReportFunctionsGroup() {
    return getMatrixGroupImpl().getAPI();
  }

  /**
   * Return the MatrixGroupImpl for this Book, creating it on demand.
   *
   * @return MatrixGroupImpl for this book.
   */
  public final MatrixGroupImpl getMatrixGroupImpl() {
    return (MatrixGroupImpl) m_matrixGroupFactory.getObject();
  }

  /**
   * Gets the user defined name of Group associated with the Book.
   *
   * @see Group#setName
   */
  @Override
  public String getGroupName() {
    return getGroup().getName();
  }

  /**
   * Gets maximum number of iterations when <code>isIterationEnabled</code> returns <code>true</code>.
   *
   * @return Maximum number of iterations.
   * @see #isIterationEnabled
   * @see #setIterationEnabled
   * @see #getIterationMaxChange
   * @see #checkRecalc
   */
  @Override
  public int getIterationMax() {
    return m_nMaxIterations;
  }

  /**
   * Gets maximum permissible change between iterations.
   * <p/>
   * This property only has an effect if <code>isIterationEnabled</code> returns <code>true</code>.
   *
   * @return Maximum permissible change between iterations.
   * @see #isIterationEnabled
   * @see #setIterationEnabled
   * @see #getIterationMax
   * @see #checkRecalc
   */
  @Override
  public double getIterationMaxChange() {
    return m_nMaxChange;
  }

  @Override
  public long getModifiedCount() {
    return m_nModified;
  }

  @Override
  public void setModifiedCount(final long modifiedCount) {
    // Truncated to int, since the counter itself is an int.
    m_nModified = (int) modifiedCount;
  }

  /**
   * Gets the name of the book.
   */
  @Override
  public String getName() {
    return m_name;
  }

  @Override
  public String getCodeName() {
    return m_strCodeName;
  }

  @Override
  public ARL getExcelTemplate(final boolean bComputeIfMissing) {
    // The template path is derived from the working file and is not stored. A missing working
    // file, or any other failure, yields null.
    if (m_excelTemplate == null && bComputeIfMissing) {
      try {
        final ARL relBookFileName = m_workingFile.relativize(m_workingFile);
        // The working name plus ".xls"; for example, "a.sod" gives "a.sod.xls".
        final ARL template = ARL.getARL(relBookFileName.getRelativePath() + ".xls");
        final ARL templateFileName = m_workingFile.resolve(template);

        final File f = templateFileName.getFile();
        if (f != null) {
          // If not found, look for .vts.xls instead
          final String vtsXlsPath = f.getPath();
          // If "a.sod.xls" does not exist but "a.vts.xls" does, the latter is returned. 8 is the
          // length of ".sod.xls".
          if (vtsXlsPath.endsWith(".sod.xls") && !f.exists()) {
            final String xlsPath = vtsXlsPath.substring(0, vtsXlsPath.length() - 8) + ".vts.xls";
            final File tmplFile = new File(xlsPath);
            if (tmplFile.exists()) {
              return ARL.getARL(tmplFile);
            }
          }
        }
        return templateFileName;
      } catch (final Exception e) {
        return null;
      }
    }
    return m_excelTemplate;
  }

  @Override
  public ARL getOpenXMLTemplate(final boolean bComputeIfMissing) {
    if (m_openXMLTemplate == null && bComputeIfMissing) {
      try {
        final String workingPath = m_workingFile.getNativePath();

        // A working file ending in xlsx or xlsm is its own template. Otherwise ".xlsm" is
        // appended, so "a.sod" gives "a.sod.xlsm". Nothing is stored, and any Throwable yields
        // null.
        final String workingFileExtension = workingPath.endsWith("xlsx") || workingPath.endsWith("xlsm") ? "" : ".xlsm";

        if (workingFileExtension.length() == 0) {
          return m_workingFile;
        }

        return ARL.getARL(new File(workingPath + workingFileExtension));
      } catch (final Throwable e) {
        return null;
      }
    }
    return m_openXMLTemplate;
  }

  /**
   * Gets palette of current book.
   */
  @Override
  public PaletteImpl getPalette() {
    return m_styleSheet.getPalette();
  }

  @Override
  public ReadResults getReadResults() {
    return m_readResults;
  }

  private Region getRegion(final CalcValue calcValue) throws F1Exception {
    final Region region = new Region();

    // The value must be a region on a sheet of this book; anything else raises error 7.
    if (!calcValue.getRegion(region) || region.m_sheet == null || region.m_sheet.getBook() != this) {
      throwF1Exception((short) 7);
    }

    return region;
  }

  /**
   * Obtains a region from a formula.
   *
   * @param sName
   *          String containing the formula.
   * @param nNameSheet
   *          Sheet number used when evaluating the formula.
   * @param groupLocaleInfo
   *          Locale of <i>sName</i>.
   */
  @Override
  public Region getRegion(final String sName, final int nNameSheet, final int nNameRow, final int nNameCol, final BasicLocaleInfo groupLocaleInfo) throws F1Exception {
    final CalcEngine calcEngine = m_cache.getCalcEngine();
    final CalcValue calcValue = calcEngine.evaluate(sName, m_sheets.get(nNameSheet), nNameRow, nNameCol, false, groupLocaleInfo);
    return getRegion(calcValue);
  }

  /**
   * Obtains a region from a formula.
   *
   * @param formula
   *          CalcFormula
   * @param nNameSheet
   *          Sheet number used when evaluating the formula.
   */
  public Region getRegion(final CalcFormula formula, final int nNameSheet, final int nNameRow, final int nNameCol) throws F1Exception {
    final CalcEngine calcEngine = m_cache.getCalcEngine();
    final CalcValue calcValue = calcEngine.evaluate(formula, m_sheets.get(nNameSheet), nNameRow, nNameCol, false);

    return getRegion(calcValue);
  }

  /**
   * Get the <code>Sheet</code>.
   *
   * @param index
   *          The index of the <code>Sheet</code> to be retrieved.
   */
  @Override
  public Sheet getSheet(final int index) {
    // An index at or past the count returns null instead of throwing.
    return m_sheets == null ? null : index >= m_sheets.getSize() ? null : m_sheets.get(index);
  }

  /**
   * Get the <code>SheetImpl</code>.
   *
   * @param index
   *          The index of the <code>SheetImpl</code> to be retrieved.
   */
  public SheetImpl getSheetImpl(final int index) {
    return m_sheets.get(index);
  }

  /**
   * Returns the number of Sheets.
   */
  @Override
  public int getSheetCount() {
    return m_sheets == null ? 0 : m_sheets.getSize();
  }

  /**
   * Get the <code>Sheet</code>.
   *
   * @param s
   *          The name of the <code>Sheet</code> to be retrieved.
   */
  public Sheet getSheet(final String s) {
    Sheet r = null;
    // The first exact, case-sensitive match wins (String.equals). findSheet, by contrast, uses the
    // sheet's own name comparison.
    for (int i = 0; i < m_sheets.getSize() && r == null; i++) {
      if (m_sheets.get(i).getName().equals(s)) {
        r = m_sheets.get(i);
      }
    }
    return r;
  }

  /**
   * Gets the version of the F1Book SDK.
   *
   * @see #getVersionString
   */
  @Override
  public int getVersion() {
    return Obj.getVersionNumber();
  }

  /**
   * Gets the version string.
   *
   * @return Returns the version string detailing the version of F1Book.
   */
  @Override
  public String getVersionString() {
    return Obj.getVersionNumberString(getGroup().getApplicationName());
  }

  /**
   * The <code>ARL</code> representing the target of a <code>read</code> or the destination of a <code>write</code>.
   */
  public ARL getWorkingFile() {
    return m_workingFile;
  }

  /**
   * Identifies the target of <code>read</code> or destination of <code>write</code>.
   */
  public void setWorkingFile(final ARL nwf) {
    // Only absolute locations or null are accepted; this is checked under assertions.
    assert nwf == null || nwf.isAbsolute();
    m_workingFile = nwf;
  }

  /**
   * Returns true if the <code>DrawingGroupImpl</code> for this book has already been instantiated.
   */
  @Override
  public boolean hasDrawingGroup() {
    return m_drawingGroupFactory.hasObject();
  }

  /**
   * Returns true if the <code>PivotGroupImpl</code> for this book has already been instantiated.
   */
  @Override
  public boolean hasPivotGroup() {
    return m_pivotGroupFactory.hasObject();
  }

  /**
   * Returns true if the <code>MatrixGroupImpl</code> for this book has already been instantiated.
   */
  @Override
  public boolean hasReportFunctionsGroup() {
    return m_matrixGroupFactory.hasObject();
  }

  /**
   * Clears all <code>Sheet</code>s, and add one new <code>Sheet</code>.
   *
   * @see #insertSheets
   */
  @Override
  public void initBook() {
    init(true, false);
  }

  /**
   * Tests for automatic recalculation on changes.
   *
   * @see #setAutoRecalc
   * @see #checkRecalc
   */
  @Override
  public boolean isAutoRecalc() {
    return m_bAutomaticRecalc;
  }

  /**
   * Tests for allowing iterative calculations.
   *
   * @see #setIterationEnabled
   * @see #setIterationMax
   * @see #setIterationMaxChange
   */
  @Override
  public boolean isIterationEnabled() {
    return m_bIteration;
  }

  /**
   * Gets the precision as displayed setting.
   *
   * @see #setPrecisionAsDisplayed
   */
  @Override
  public boolean isPrecisionAsDisplayed() {
    return m_bPrecisionAsDisplayed;
  }

  /**
   * Reads in a document from a byte array.
   */
  @Override
  public short read(final byte[] blob) throws F1Exception {
    return read(blob, new ReadParams()).getFileType();
  }

  /**
   * Reads in a document.
   *
   * @param blob
   *          a blob containing the document
   * @param readParameters
   *          contains parameters to control how the document is read
   */
  @Override
  public ReadResults read(final byte[] blob, final ReadParams readParameters) throws F1Exception {
    try {
      final com.obvivio.io.InputStream blobStream = new ByteArrayStream(blob);
      try {
        return read(blobStream, null, null, readParameters.getDocumentOpenCallback());
      } finally {
        blobStream.release();
      }
    }
    // F1Exceptions and Errors are rethrown unchanged; only other exceptions are wrapped.
    catch (final F1Exception ex) {
      throw ex;
    } catch (final Error e) {
      throw e;
    } catch (final Exception e) {
      // Any other exception becomes error 12, keeping the original as its cause.
      throw new F1Exception((short) 12, e.getMessage(), e);
    }
  }

  @Override
  public short read(final InputStream inStream) throws IOException, F1Exception {
    return read(inStream, new ReadParams()).getFileType();
  }

  @Override
  public short read(final InputStream inputStream, final short sCodePage) throws IOException, F1Exception {
    final com.obvivio.io.InputStream inStream = new ISInputStream(inputStream);
    try {
      // Masking treats the code page as unsigned, so (short) -1 becomes 65535.
      final DocumentOpenCallback documentOpenCallback = new DocumentOpenCallback().setCodePage(sCodePage & 0xFFFF);
      return readX(inStream, null, null, documentOpenCallback).getFileType();
    } finally {
      try {
        inStream.release();
      } catch (final Exception noex) {
        // Ignore
      }
    }
  }

  /**
   * Reads in a document.
   *
   * @param readParameters
   *          contains parameters to control how the document is read
   */
  @Override
  public ReadResults read(final InputStream inputStream, final ReadParams readParameters) throws IOException, F1Exception {
    return read(inputStream, null, readParameters);
  }

  /**
   * Reads in a document, using the given file name as the working file.
   */
  public ReadResults read(final InputStream inputStream, final ARL fileName, final ReadParams readParameters) throws IOException, F1Exception {
    final com.obvivio.io.InputStream blobStream = new ISInputStream(inputStream);
    try {
      return readX(blobStream, null, fileName, readParameters.getDocumentOpenCallback());
    } finally {
      try {
        blobStream.release();
      } catch (final Exception noex) {
        // Ignore
      }
    }
  }

  /**
   * Reads in a document.
   *
   * @param fileName
   *          the name of the file to read in
   */
  @Override
  public short read(final String fileName) throws IOException, F1Exception {
    return read(fileName, new ReadParams()).getFileType();
  }

  /**
   * Reads in a document.
   *
   * @param fileName
   *          the name of the file to read in
   * @param readParameters
   *          specifies parameters controlling how the file is read
   */
  @Override
  public ReadResults read(final String fileName, final ReadParams readParameters) throws IOException, F1Exception {
    final File file = new File(fileName);
    final RandomAccessFile ra = RandomAccessFile.create(file, "r");
    try {
      // A sibling cache file, when present, is passed to the reader as cached data;
      // getDataCacheFile derives its name.
      final File dataCacheFile = getDataCacheFile(fileName);
      InputStream cacheInput = null;
      if (dataCacheFile.exists()) {
        cacheInput = new BufferedInputStream(new FileInputStream(dataCacheFile));
      }

      try {
        // NOTE: the ReadResults member data is filled in by readX() as a side effect
        readX(ra, cacheInput, ARL.getARL(new File(file.getAbsolutePath())), readParameters.getDocumentOpenCallback());
      } finally {
        if (cacheInput != null) {
          cacheInput.close();
        }
      }
      // Find out if the file is read-only, and save that information
      m_readResults.m_bReadOnly = !file.canWrite();
      return m_readResults;
    } finally {
      try {
        ra.release();
      } catch (final Exception noex) {
        // Ignore
      }
    }
  }

  /**
   * Reads data from a blob.
   *
   * @param blob
   *          the byte array containing the document
   */
  @Override
  public short readFromBlob(final byte[] blob) throws IOException, F1Exception {
    return read(blob);
  }

  /**
   * Reads data from a blob.
   *
   * @param blob
   *          the byte array containing the document
   * @param readParameters
   *          specifies parameters controlling how the file is read
   */
  @Override
  public ReadResults readFromBlob(final byte[] blob, final ReadParams readParameters) throws IOException, F1Exception {
    return read(blob, readParameters);
  }

  /**
   * Performs a full recalc of all formula cells.
   */
  @Override
  public void recalc() throws F1Exception {
    try {
      invalidateRecalc();
      if (m_cache.m_calcEngine != null) {
        m_cache.m_calcEngine.recalc(this, false, true);
      }
    } catch (final InterruptedException e) {
      assert logExceptionAndAssert(e);
    }
  }

  /**
   * Tests for recalculation before saving.
   */
  public boolean isRecalcBeforeSave() {
    return m_bRecalcBeforeSave;
  }

  /**
   * Sets the automatic recalculation flag.
   *
   * @param autoRecalc
   *          If <code>true</code> causes recalculation on all changes.
   * @see #isAutoRecalc
   * @see #checkRecalc
   */
  @Override
  public void setAutoRecalc(final boolean autoRecalc) {
    // Counts as a modification and notifies listeners before the flag changes. The recalc then
    // runs only if auto recalc is now on.
    modified(true);
    m_bAutomaticRecalc = autoRecalc;
    checkRecalc(true);  // if anything is dirty, force a recalc
  }

  /**
   * Sets the contents of a defined name.
   */
  @Override
  public void setDefinedName(final String defNameName, final String strFormula, final int row, final int col, final boolean incremental, final boolean move,
      final short flags) throws F1Exception {
    setDefinedName(null, null, row, col, defNameName, strFormula, getGroup().getBasicLocaleInfo(536870912), incremental, move, flags, false);
  }

  /**
   * Sets the contents of a defined name local to the sheet specified.
   */
  @Override
  public void setDefinedName(final String defNameName, final String strFormula, final Sheet s, final int row, final int col, final boolean incremental,
      final boolean move, final short flags) throws F1Exception {
    setDefinedName(null, (SheetImpl) s, row, col, defNameName, strFormula, getGroup().getBasicLocaleInfo(536870912), incremental, move, flags,
        false);
  }

  /**
   * Sets the contents of a defined name.
   */
  @Override
  public void setDefinedName(final String defNameName, final String strFormula, final int row, final int col) throws F1Exception {
    setDefinedName(null, null, row, col, defNameName, strFormula, getGroup().getBasicLocaleInfo(536870912));
  }

  /**
   * Sets the contents of a defined name.
   */
  @Override
  public void setDefinedName(final String defNameName, final String strFormula, final int row, final int col, final short builtinType) //
  throws F1Exception {
    setDefinedName(null, null, row, col, defNameName, strFormula, getGroup().getBasicLocaleInfo(536870912), builtinType);
  }

  /**
   * Sets the contents of a defined name local to the sheet specified.
   *
   * @param defNameName
   *          Defined name.
   * @param strFormula
   *          Contents of the name.
   * @param s
   *          Local sheet.
   */
  @Override
  public void setDefinedName(final String defNameName, final String strFormula, final Sheet s, final int row, final int col) throws F1Exception {
    setDefinedName(null, (SheetImpl) s, row, col, defNameName, strFormula, getGroup().getBasicLocaleInfo(536870912));
  }

  /**
   * Sets the contents of a defined name local to the sheet specified.
   *
   * @param defNameName
   *          Defined name.
   * @param strFormula
   *          Contents of the name.
   * @param s
   *          Local sheet.
   */
  @Override
  public void setDefinedName(final String defNameName, final String strFormula, final Sheet s, final int row, final int col, final short builtinType) //
  throws F1Exception {
    setDefinedName(null, (SheetImpl) s, row, col, defNameName, strFormula, getGroup().getBasicLocaleInfo(536870912), builtinType);
  }

  @Override
  public void setGroupName(final String name) throws F1Exception {
    getGroup().setName(name, this);
  }

  /**
   * Enables or disables iterative calculations.
   *
   * @param bIteration
   *          <code>true</code> to enable iteration.
   *          <p/>
   *          <code>false</code> to disable iteration.
   * @see #isIterationEnabled
   * @see #setIterationMax
   * @see #setIterationMaxChange
   */
  @Override
  public void setIterationEnabled(final boolean bIteration) {
    m_bIteration = bIteration;
    invalidateRecalc();
  }

  /**
   * Sets maximum number of iterations.
   *
   * @param maxIterations
   *          Maximum number of iterations for iterative calculations. Values less than <code>1</code> are interpreted as <code>0</code>.
   * @see #getIterationMax
   * @see #getIterationMaxChange
   * @see #isIterationEnabled
   */
  @Override
  public void setIterationMax(final int maxIterations) {
    // Values below 1 become 0; for example, -5 becomes 0.
    m_nMaxIterations = maxIterations > 0 ? maxIterations : 0;
    invalidateRecalc();
  }

  /**
   * Sets maximum permissible change between iterations.
   *
   * @param maxChange
   *          Maximum permissible change between iterations. Any value not greater than 0 is interpreted as 0.
   * @see #isIterationEnabled
   * @see #getIterationMax
   * @see #getIterationMaxChange
   */
  @Override
  public void setIterationMaxChange(final double maxChange) {
    m_nMaxChange = maxChange > 0 ? maxChange : 0;
    invalidateRecalc();
  }

  /**
   * Sets the number of sheets in the book.
   *
   * @param sheetCount
   *          New number of <code>Sheet</code>s for the book.
   * @see #getSheetCount
   * @see #getSheet
   * @see #deleteSheets
   * @see #insertSheets
   */
  @Override
  public void setNumSheets(final int sheetCount) throws F1Exception {
    // Sheets are removed from the end or appended at the end. A count below 1 is refused by
    // deleteSheets.
    if (sheetCount < getSheetCount()) {
      deleteSheets(sheetCount, getSheetCount() - sheetCount);
    } else if (sheetCount > getSheetCount()) {
      insertSheets(getSheetCount(), sheetCount - getSheetCount());
    }
  }

  /**
   * Sets the precision as displayed setting.
   *
   * @param bPrecisionAsDisplayed
   *          When set, number cell values are rounded according to their value formats.
   */
  @Override
  public void setPrecisionAsDisplayed(final boolean bPrecisionAsDisplayed) {
    // Turning the setting on rounds every constant number cell to its value format immediately.
    // Turning it off does not restore the earlier values.
    if (m_bPrecisionAsDisplayed != bPrecisionAsDisplayed) {
      m_bPrecisionAsDisplayed = bPrecisionAsDisplayed;
      if (bPrecisionAsDisplayed) {
        final BookIteratorSheets i = new BookIteratorSheets(this);
        if (i.getFirst()) {
          do {
            if (!i.m_cell.isFormula() && i.m_cell.isNumber()) {
              i.m_cell.getFormat().getValueFormat().setPrecisionAsDisplayed(getGroup(), i.m_cell);
            }
          } while (i.getNext());
        }
      }
      invalidateRecalc();
      invalidate(128);
    }
  }

  boolean equalsCodeName(final String codeName) {
    return getGroup().equalsIgnoreCase(m_strCodeName, codeName);
  }

  @Override
  public void setName(final String name) {
    setName(name, true);
  }

  /**
   * A code name coming from a reader is stored without validation or duplicate checks.
   */
  public void setCodeName(final String codeName, final Reader reader) {
    // The code name is not validated when set by a reader
    m_strCodeName = codeName;
  }

  @Override
  public void setCodeName(final String codeName) throws F1Exception {
    checkCodeName(codeName, null);
    m_strCodeName = codeName;
  }

  /**
   * Validates the code name argument and checks for duplicates.
   *
   * @param codeName
   *          New codename.
   * @param sheet2Ignore
   *          Sheet to ignore during scans for duplicates. Specify the sheet which would receive the new name.
   * @throws F1Exception
   *           Code name is invalid or duplicate.
   */
  public void checkCodeName(final String codeName, final SheetImpl sheet2Ignore) throws F1Exception {
    boolean badCodeName;
    SheetImpl scannedSheet;

    if (codeName == null) {
      throw new InvalidNameException(InvalidNameException.eInvalidCodeName);
    }

    final StringParser sp = getGroup().getStringParser(codeName);
    final WeightTableBase wt = sp.m_wt;

    // The first character must be a letter, and each later one a letter, a digit or '_'. For
    // example, "Sheet_1" passes, while "1Sheet" and "My Sheet" fail.
    badCodeName = !isValidCodeNameStartCharacter(wt, sp.getNextWeight());

    if (!badCodeName) {
      for (int i = 1; i < codeName.length(); i++) {
        if (!isValidCodeNameCharacter(wt, wt.getParseWeight(codeName.charAt(i)))) {
          badCodeName = true;
          break;
        }
      }
    }

    if (badCodeName) {
      throw new InvalidNameException(InvalidNameException.eInvalidCodeName);
    }

    // The book's own code name counts as a clash only when a sheet is being named, that is, when
    // sheet2Ignore is not null.
    if (sheet2Ignore != null && equalsCodeName(codeName)) {
      // Codename matches the book's code name
      throw new DuplicateNameException(DuplicateNameException.eDuplicateCodeName);
    }

    /*
     * Visit all other sheets
     */
    for (int sheet = getSheetCount(); sheet-- > 0; ) {
      scannedSheet = getSheetImpl(sheet);
      if ((scannedSheet != sheet2Ignore) && scannedSheet.getCodeName() != null) {
        if (scannedSheet.equalsCodeName(codeName)) {
          throw new DuplicateNameException(DuplicateNameException.eDuplicateCodeName);
        }
      }
    }
  }

  private static boolean isValidCodeNameStartCharacter(final WeightTableBase parser, final short charOfInterest) {
    return parser.isLetter(charOfInterest);
  }

  private static boolean isValidCodeNameCharacter(final WeightTableBase parser, final short charOfInterest) {
    return parser.isLetterOrDigit(charOfInterest) || charOfInterest == '_';
  }

  @Override
  public void setExcelTemplate(final ARL excelTemplate) {
    m_excelTemplate = excelTemplate;
  }

  @Override
  public void setOpenXMLTemplate(final ARL openXMLTemplate) {
    m_openXMLTemplate = openXMLTemplate;
  }

  /**
   * Replaces the contents of the headless BookViewInfo.
   *
   * @param rhs
   *          the BookViewInfo to copy from.
   */
  @Override
  public void setHeadlessBookViewInfo(final BookViewInfo rhs) {
    m_headlessBookViewInfo.copy(rhs);
    modified(false);
  }

  /**
   * Writes a spreadsheet document.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
   * @param documentFormatCode
   *          the format used for the file. For more information on document format codes, see <code>Constants.java</code>.
   */
  @Override
  public byte[] write(final Sheet sheetToBeSelected, final short documentFormatCode) throws F1Exception {
    return write(sheetToBeSelected, new WriteParams(documentFormatCode));
  }

  /**
   * Writes a document.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass
   *          <code>null</code>.
   * @param writeParameters
   *          contains parameters to control how the document is written
   *
   * @return the contents of the document as a byte array
   */
  @Override
  public byte[] write(final Sheet sheetToBeSelected, final WriteParams writeParameters) throws F1Exception {
    // Pending work is calculated before the byte stream is produced.
    checkRecalc(false);
    final ByteArrayStream blobStream = new ByteArrayStream();
    try {
      try {
        write(sheetToBeSelected, blobStream, writeParameters.getDocumentType(), //
            writeParameters.getDocumentSaveOptions(m_document), writeParameters.getDocumentSaveCallback());
        return blobStream.toByteArray();
      } finally {
        blobStream.release();
      }
    } catch (final F1Exception ex) {
      // The debug dump happens only with assertions enabled. F1Exceptions and Errors propagate
      // unchanged; other exceptions become error 19.
      assert dumpDebugInfo(ex, "Error while writing.");
      throw ex;
    } catch (final Error e) {
      assert dumpDebugInfo(e, "Error while writing.");
      throw e;
    } catch (final Exception e) {
      assert dumpDebugInfo(e, "Error while writing.");
      throw new F1Exception((short) 19, e);
    }
  }

  /**
   * Writes a spreadsheet document.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
   * @param outputStream
   *          the <code>OutputStream</code> to write to
   * @param documentFormatCode
   *          the format used for the file. For more information on document format codes, see <code>Constants.java</code>.
   */
  @Override
  public boolean write(final Sheet sheetToBeSelected, final OutputStream outputStream, final short documentFormatCode) //
  throws IOException, F1Exception {
    return write(sheetToBeSelected, outputStream, new WriteParams(documentFormatCode));
  }

  /**
   * Writes a spreadsheet document using the given code page.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, <code>null</code>.
   * @param outputStream
   *          the <code>OutputStream</code> to write to
   * @param fileFormatCode
   *          the code describing the type of file (see <code>Constants</code>)
   * @param sCodePage
   *          the code page for mapping internal Unicode to external 8 bit codes
   */
  @Override
  public boolean write(final Sheet sheetToBeSelected, final OutputStream outputStream, final short fileFormatCode, final short sCodePage) //
  throws IOException, F1Exception {
    // The code page is masked to treat it as unsigned.
    final WriteParams writeParameters = new WriteParams().setCodePage(sCodePage & 0xFFFF);
    final com.obvivio.io.OutputStream blobStream = new OSOutputStream(outputStream);
    try {
      try {
        return writeX(sheetToBeSelected, blobStream, DocumentType.fromOldFileType(fileFormatCode), //
            writeParameters.getDocumentSaveOptions(m_document), writeParameters.getDocumentSaveCallback());
      } finally {
        blobStream.release();
      }
    } catch (final Exception e) {
      throw new F1Exception((short) 19, e);
    }
  }

  /**
   * Writes a spreadsheet document.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
   * @param outputStream
   *          is the <code>OutputStream</code> to write to.
   * @param documentType
   *          is set to the type of file.
   */
  public boolean write(final Sheet sheetToBeSelected, final OutputStream outputStream, final DocumentType documentType, //
      final DocumentSaveOptionsImpl saveOptions, final DocumentSaveCallback saveCallback) //
  throws IOException, F1Exception {
    // Wrap plain streams; actuate streams are used directly and not released here.
    final com.obvivio.io.OutputStream blobStream = outputStream instanceof com.obvivio.io.OutputStream ? (com.obvivio.io.OutputStream) outputStream
        : new OSOutputStream(outputStream);
    try {
      try {
        return writeX(sheetToBeSelected, blobStream, documentType, saveOptions, saveCallback);
      } finally {
        // Only the wrapper made here is released. A stream passed in by the caller is left to the
        // caller.
        if (blobStream != outputStream) {
          blobStream.release();
        }
      }
    } catch (final Exception e) {
      assert dumpDebugInfo(e, "Error writing book.");
      throw new F1Exception((short) 19, e);
    }
  }

  /**
   * Writes a spreadsheet document.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
   * @param outputStream
   *          the <code>OutputStream</code> to write to.
   * @param writeParameters
   *          contains parameters to control how the document is written
   */
  @Override
  public boolean write(final Sheet sheetToBeSelected, final OutputStream outputStream, final WriteParams writeParameters) //
  throws IOException, F1Exception {
    return write(sheetToBeSelected, outputStream, writeParameters.getDocumentType(), //
        writeParameters.getDocumentSaveOptions(m_document), writeParameters.getDocumentSaveCallback());
  }

  /**
   * Writes a spreadsheet document.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
   * @param fileName
   *          the name of the file to write to. If the file already exists, write will replace it.
   * @param fileFormatCode
   *          the format used for the file. For more information on document format codes, see <code>Constants.java</code>.
   */
  @Override
  public boolean write(final Sheet sheetToBeSelected, final String fileName, final short fileFormatCode) throws IOException, F1Exception {
    return write(sheetToBeSelected, fileName, new WriteParams(fileFormatCode));
  }

  /**
   * @param fileName
   *          the current file name
   */
  private static File getDataCacheFile(final String fileName) {
    // The extension after the last '.' is replaced with "cache"; for example, "C:\dir\book.xls"
    // gives "C:\dir\book.cache". If the file-name part has no '.', "cache" is appended, so
    // "C:\dir.v\book" gives "C:\dir.v\bookcache". Only the backslash counts as a path separator
    // here.
    final String dirName = fileName;
    int lastSegment = dirName.lastIndexOf('.');
    final int pathSeparatorIndex = dirName.lastIndexOf('\\');

    if (pathSeparatorIndex > lastSegment || lastSegment < 0) {
      lastSegment = dirName.length() - 1; // append after last file char
    }

    final String dataCacheFileName = dirName.substring(0, lastSegment + 1) + "cache";

    return new File(dataCacheFileName);
  }

  /**
   * The temp file is placed in the target's directory, so the final renameTo stays within that
   * directory.
   */
  File getTempFileForWrite(final java.io.File file) throws IOException {
    String name;
    File tempFile = null;

    java.io.File tempDir = file.getAbsoluteFile().getParentFile();
    if (tempDir == null) {
      throw new IOException(Resources.getResources(getGroup()).formatString(1073741828, file.toString()));
    }

    // Names tried are "x.$$$", then "x.$$$$", and so on, five attempts in all. If all of them
    // exist, or the target has no parent directory, an IOException is thrown.
    name = file.getName() + ".$$$";

    for (int i = 0, j = 5; i < j; i++) // try 'n' times.
    {
      tempFile = new File(tempDir, name);
      if (!tempFile.exists()) {
        return tempFile;
      }
      name = name + '$';
    }

    throw new IOException(Resources.getResources(getGroup()).formatString(1073741828, file.toString()));
  }

  /**
   * Writes a spreadsheet document to a file.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
   * @param fileName
   *          the name of the file to write to. If the file already exists, write will replace it.
   * @param writeParameters
   *          contains parameters to control how the document is written
   */
  @Override
  public boolean write(final Sheet sheetToBeSelected, final String fileName, final WriteParams writeParameters) //
  throws IOException, F1Exception {
    final java.io.File outputFile = new java.io.File(fileName);
    boolean writeSuccessful = false;
    boolean bWritten = false;

    final java.io.File tempOutputFile = getTempFileForWrite(outputFile);

    // An existing read-only target fails before anything is written.
    if (outputFile.exists() && !outputFile.canWrite()) {
      throw new IOException(Resources.getResources(getGroup()).formatString(1073741828, outputFile.toString()));
    }

    try {
      final RandomAccessFile outRAF = RandomAccessFile.create(tempOutputFile, "rw");
      try {
        writeSuccessful = writeX(sheetToBeSelected, outRAF, writeParameters.getDocumentType(), //
            writeParameters.getDocumentSaveOptions(m_document), writeParameters.getDocumentSaveCallback());
        bWritten = true;
      } finally {
        outRAF.release();
      }
    } finally {
      // Remove the temporary file if the write threw.
      if (!bWritten) {
        tempOutputFile.delete();
      }
    }

    // Since && binds tighter than ||, this fails when an existing target cannot be deleted or when
    // the rename fails. The temp file is removed only when both files still exist, and then error
    // 19 is thrown.
    if (outputFile.exists() && !outputFile.delete() || !tempOutputFile.renameTo(outputFile)) {
      if (outputFile.exists() && tempOutputFile.exists()) {
        try {
          tempOutputFile.delete();
        } catch (final Throwable t) {
          assert printStackTrace(t);
        }
      }
      throw new F1Exception((short) 19);
    }

    // The working file changes only after a completed replace.
    m_workingFile = ARL.getARL(outputFile.getAbsoluteFile());

    return writeSuccessful;
  }

  /**
   * Writes a document.
   *
   * @return the contents of the document as a byte array
   */
  @Override
  public byte[] writeToBlob() throws F1Exception {
    return write(null, new WriteParams());
  }

  /**
   * Writes a document.
   *
   * @param sheetToBeSelected
   *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
   * @param writeParameters
   *          contains parameters to control how the document is written
   *
   * @return the contents of the document as a byte array
   */
  @Override
  public byte[] writeToBlob(final Sheet sheetToBeSelected, final WriteParams writeParameters) //
  throws F1Exception {
    return write(sheetToBeSelected, writeParameters);
  }

  public static BookImpl fromDrawingGroupClient(final GroupClient c) {
    return ((GroupClientImpl) c).getBookImpl();
  }

  /**
   * clear wipes everything, and init(invalidate) restores the defaults and one sheet. onNewBook
   * runs only when defSheets is true, but notifyInited is sent either way.
   */
  public void init(final boolean defSheets, final boolean invalidate) {
    clear();
    init(invalidate);
    if (defSheets) {
      onNewBook();
      invalidateAll();
    }
    notifyInited();
  }

  String getDefinedName(final String sName, final int nRow, final int nCol, final BasicLocaleInfo groupLocaleInfo) throws F1Exception {
    final DefinedName dn = findDefinedName(sName);
    if (dn == null) {
      throwF1Exception((short) 6);
    }
    return dn.getFormula(this, nRow, nCol, groupLocaleInfo);
  }

  /**
   * Get a defined name formula for a print area specific to a given sheet of this workbook.
   *
   * @param sheet
   *          Sheet to which the print area applies.
   * @param localeInfo
   *          Locale as might be specified to the parser and unparser.
   * @return The print area or empty string if none is defined.
   */
  public String getPrintArea(final SheetImpl sheet, final BasicLocaleInfo localeInfo) {
    return getBuiltinName(sheet, (short) 6, localeInfo);
  }

  /**
   * Define the area to be printed on a given sheet of this workbook.
   *
   * @param sheet
   *          Sheet to which the print area applies.
   * @param printAreaToDefine
   *          The defined area or empty string for none.
   * @param localeInfo
   *          Locale as might be specified to the parser and unparser.
   */
  public void setPrintArea(final SheetImpl sheet, final String printAreaToDefine, final BasicLocaleInfo localeInfo) throws F1Exception {
    setDefinedName(sheet, sheet, 0, 0, DefinedName.getBuiltinName(6), printAreaToDefine, localeInfo);
  }

  /**
   * Get a defined name formula for the print titles of a given sheet of this workbook.
   *
   * @param sheet
   *          Sheet to which the print titles apply.
   * @param localeInfo
   *          Locale as might be specified to the parser and unparser.
   * @return The print titles or empty string if none is defined.
   */
  public String getPrintTitles(final SheetImpl sheet, final BasicLocaleInfo localeInfo) {
    return getBuiltinName(sheet, (short) 7, localeInfo);
  }

  /**
   * Define the print titles for a given sheet of this workbook.
   *
   * @param titleRangesToDefine
   *          The defined ranges or empty string for none.
   * @param localeInfo
   *          Locale as might be specified to the parser and unparser.
   *
   * @see #getPrintTitles
   */
  public void setPrintTitles(final SheetImpl sheet, final String titleRangesToDefine, final BasicLocaleInfo localeInfo) throws F1Exception {
    setDefinedName(sheet, sheet, 0, 0, DefinedName.getBuiltinName(7), titleRangesToDefine, localeInfo);
  }

  private String getBuiltinName(final SheetImpl sheet, final short builtinNameType, final BasicLocaleInfo localeInfo) {
    final String aName = DefinedName.getBuiltinName(builtinNameType);
    final DefinedName dn = findBestDefinedName(aName, sheet);
    // A local name on the sheet wins over a global one; see findBestDefinedName.
    return dn == null ? "" : dn.getFormula(this, 0, 0, localeInfo);
  }

  public void setDefaultFont(final String fontName, final int fontSize) {
    setDefaultFont(fontName, fontSize, 0 /* charSet */);
  }

  public void setDefaultFont(final String fontName, final int fontSize, final int charSet) {
    /*
     * Set the default font for the style sheet.
     */
    final Font font;

    // Works on a clone, so the style sheet's current default font is not changed in place.
    font = m_styleSheet.getDefaultFont().clone(null);

    font.setName(fontName);
    // Negative sizes are points and others are twips: -10 gives 10 pt, and 200 gives 200 twips.
    if (fontSize < 0) {
      font.setHeightPoints(-fontSize);
    } else {
      font.setHeightTwips(fontSize);
    }
    font.setCharSet(charSet);

    m_styleSheet.setDefaultFont(font);

    /*
     * Tell all drawing objects that the fonts may have changed.
     */

    recalcObjects();

    /*
     * Change the default header row height for each sheet.
     */

    int nSheet;
    int nSheetCount;

    nSheetCount = getSheetCount();
    for (nSheet = 0; nSheet < nSheetCount; nSheet++) {
      final int fontType = (font.isBold() ? java.awt.Font.BOLD : 0) | (font.isItalic() ? java.awt.Font.ITALIC : 0);
      final java.awt.Font javaFont = new java.awt.Font(font.getName(), fontType, font.getHeightPoints());
      final FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(javaFont);

      // Each sheet's header height is the Java font-metric height times 20; for example, 16 gives
      // 320 twips.
      getSheetImpl(nSheet).setHdrHeight(fm.getHeight() * 20 /* in twips */, false);
    }

    invalidate(152);
  }

  public CalcEngine getCalcEngine() {
    return m_cache.getCalcEngine();
  }

  /**
   * The engine is stored on the group-wide cache, so every book of the group sees it.
   */
  public boolean setCalcEngine(final CalcEngine calcEngine) {
    m_cache.m_calcEngine = calcEngine;
    return true;
  }

  public QueryPool getQueryPool() {
    return QueryPoolFactory.getQueryPool(getGroup(), m_queryJobListener);
  }

  public void setQueryJobListener(final JobListener queryJobListener) {
    m_queryJobListener = queryJobListener;
  }

  /**
   * Returns the default font size in twips, scaled by the font scale of the UI locale.
   */
  int getDefaultFontSize() {
    // 10pt at default scale is 200 twips
    return (int) (Locale.getFontScale(getGroup().getUILocale()) * 200 + 0.5);
  }

  @Override
  public final CopyInfo getNullCopyInfo() {
    return m_cache.getNullCopyInfo();
  }

  /**
   * Sets the hint of the copy that the book is being prepared for, as a view's undo copy gives
   * it, and returns the previous one so that it can be put back.
   */
  int setCopyHint(final int nCopyHint) {
    final int nPrevious = m_nPrepareForCopyHint;
    m_nPrepareForCopyHint = nCopyHint;
    return nPrevious;
  }

  @Override
  public void run() {
    assert actrace("uncomment BookImpl.run() after calcengine is finished");
  }

  @Override
  public void setGroup(final Group group) {
    // Leaves the old group's cache before switching, and re-registers with the new group's cache.
    if (group != m_group && m_cache != null) {
      m_cache.remove(this);
      assert actrace("After remove, Cache now has " + m_cache.getBookCount() + " Books");
    }
    m_cache = null; // clear cache reference while group is changing
    m_group = group;
    super.setGroup(group);
    // A null group leaves the book without a cache.
    if (group != null) {
      m_cache = Cache.getCache(group);
      m_cache.add(this);
      assert actrace("After append, Cache now has " + m_cache.getBookCount() + " Books");
    }
  }

  /**
   * Recalculation runs first, so listeners see current values. Interruptible updates check for
   * interruption before each listener.
   */
  public void update(final boolean bInterruptable) throws InterruptedException {
    if (isInited()) {
      if (m_bAutomaticRecalc && m_cache.m_calcEngine != null) {
        m_cache.m_calcEngine.checkRecalc(this, bInterruptable, true);
      }
      for (int i = 0; i < listenerCount; i++) {
        if (bInterruptable) {
          m_group.checkForInterrupt();
        }
        listeners[i].bookUpdate(bInterruptable);
      }
    }
  }

  /**
   * Takes the group lock and keeps it until the matching unrestrictAPI, so the two calls must
   * always pair.
   */
  public void restrictAPI() {
    getLock();
    m_apiRestrictedCount++;
  }

  public void unrestrictAPI() {
    assert hasLock();
    assert m_apiRestrictedCount > 0;
    m_apiRestrictedCount--;
    releaseLock();
  }

  @Override
  public boolean isAPIRestricted() {
    assert hasLock();
    return m_apiRestrictedCount > 0;
  }

  void decRefCount() {
    assert hasLock();
    assert m_nRefCount > 0;
    // The last reference gone makes the book quit its group.
    if (--m_nRefCount == 0) {
      quitGroup();
    }
  }

  public void init(final boolean b) {
    resetInited();

    // Reading results start fresh on every init.
    m_readResults = new ReadResults(this);

    // calculation settings
    m_bColWidthInTwips = false;
    m_bAutomaticRecalc = true;
    m_bRecalcBeforeSave = true;
    m_bIteration = false;

    // data sources, report parameters and queries
    closeDataSourceConnections();
    m_dataSourceCollection.init();
    createReportParameterCollection();
    m_dataQueryMasterCollection = new DataQueryMasterCollection(this);

    // other settings
    m_nMaxIterations = 100;
    // Default maximum change is 0.001.
    m_nMaxChange = 1.0 / 1000;
    m_bEnableProtection = false;
    // Only bit 31 is set; checkProhibited(Integer.MIN_VALUE) tests exactly this bit.
    m_protectionFlags = Integer.MIN_VALUE;
    m_nProtectionPassword = 0;
    m_strCodeName = "ThisWorkbook";
    m_excelTemplate = null;
    m_openXMLTemplate = null;

    m_styleSheet.init();

    // The headless view is reset before the first sheet is added. fixupViewInfos then gives it
    // that sheet's view info.
    m_headlessBookViewInfo.init();
    addSheet(false, b);
    fixupViewInfos(); // creates sheet view info for the headless view info

    invalidateAll();

  }

  void invalidateSheets(final int nInvalidateBy) {
    // Sheet numbers are reset to list positions before listeners and the engine are told, because
    // both index by them.
    for (int i = 0; i < getSheetCount(); i++) {
      m_sheets.get(i).m_nSheet = i;
    }
    invalidate(4, nInvalidateBy);
    invalidateOrder();
    modified(false);
  }

  /**
   * Deletes everything but the calculation engine.
   *
   * @see #init
   */
  @Override
  public void clear() {
    assert getLogger().entering();

    resetInited();
    closeDataSourceConnections();
    m_dataSourceCollection.clear();
    m_reportParameterCollection.clear();
    m_dataQueryMasterCollection.clear();
    m_validationRules.clear();
    m_cacheSheets.clear();
    m_styleSheet.clear();
    m_definedNames.clear();
    m_headlessBookViewInfo.clear();
    getReportModel().clear();

    // The three factories drop their objects, so the next getter creates fresh ones.
    m_drawingGroupFactory.clear();
    m_pivotGroupFactory.clear();
    m_matrixGroupFactory.clear();

    // Pops and releases every saved transaction backup.
    while (m_prevTransaction != null) {
      transactDelete();
    }

    m_sheets.clear();
    super.clear();
    // -1 invalidates every aspect.
    invalidate(-1);

    assert getLogger().exiting();
  }

  void clearSheets() {
    for (final SheetImpl sheet : (Iterable<SheetImpl>) m_sheets) {
      sheet.clearAllCells();
    }
    m_sheets.clear();
  }

  void releaseExternalResources() {
    assert getLogger().entering();
    getDataSourceCollection().getDataSourceCollectionImpl().releaseExternalResources();
    m_dataQueryMasterCollection.dispose();
    clearSheets();
    assert getLogger().exiting();
  }

  public void onNewBook() {
    // While not inited, listeners receive no notifications; setInited below ends that.
    resetInited();
    // Index 0 must always hold the default validation rule.
    if (getValidationRuleCount() < 1) {
      m_validationRules.growSize(1);
      m_validationRules.setObject(kDefValidationRuleIndex, new ValidationRule());
    }
    m_group.getLock();
    try {
      m_styleSheet.onNewBook();
    } finally {
      m_group.releaseLock();
    }
    // After this, a book always has at least one sheet.
    if (getSheetCount() < 1) {
      addSheet(false, false);
    }
    for (int i = 0; i < getSheetCount(); i++) {
      m_sheets.get(i).checkTopLeftHdrFormat();
      m_sheets.get(i).m_rowInfo.update();
      m_sheets.get(i).m_colInfo.update();
      m_sheets.get(i).initializeCodeName();
    }

    fixupViewInfos();
    // The book must be inited before filter controls are attached and conditional formats applied.
    setInited();

    //attach filter controls on worksheets to the spreadsheet
    for (int i = 0; i < getSheetCount(); i++) {
      if (m_sheets.get(i).hasDataFilter()) {
        m_sheets.get(i).getDataFilter().attachFilterControls();
      }
    }
    // attach filter controls on cached worksheets to the spreadsheet
    for (int i = 0; i < getCacheSheetCount(); i++) {
      final SheetImpl sheetImpl = (getCacheSheet(i)).getSheet();
      if (sheetImpl.hasDataFilter()) {
        sheetImpl.getDataFilter().attachFilterControls();
      }
    }

    // Ensure that after init all sheets have appropriate display of conditional formats
    for (int i = 0; i < getSheetCount(); i++) {
      getSheetImpl(i).reapplyConditionalFormats();
    }
  }

  private void addSheet(final boolean bNew, final boolean bInvalidate) {
    // The new sheet's index is the current sheet count, so it is appended.
    final SheetImpl sheet = newSheet(getSheetCount());

    sheet.init(bNew, bInvalidate);
    m_sheets.add(sheet);
    invalidateSupBooks();
  }

  public Format newFormat(final Format format) {
    return m_styleSheet.addIfNew(format);
  }

  public Font newFont(final Font font) {
    return m_styleSheet.addIfNew(font);
  }

  /**
   * Formats column/row numbers into a string.
   *
   * @param nRow
   *          Row number.
   * @param nCol
   *          Column number.
   * @return Column/row string.
   */
  public String formatRCNr(final int nRow, final int nCol) {
    return formatRCNr(nRow, nCol, false, false);
  }

  /**
   * Formats column/row numbers into a string.
   *
   * @param nRow
   *          Row number.
   * @param nCol
   *          Column number.
   * @param bRowAbs
   *          true if <i>nRow</i> is an absolute row.
   * @param bColAbs
   *          true if <i>nCol</i> is an absolute column.
   * @return Column/row string.
   */
  @Override
  public String formatRCNr(final int nRow, final int nCol, final boolean bRowAbs, final boolean bColAbs) {
    final CharBuffer cb = new CharBuffer(8);
    Helpers.formatRCNr(nRow, nCol, bRowAbs, bColAbs, cb);
    return cb.toString();
  }

  @Override
  public void addBookListener(final BookListener listener) {
    assert listener != null;
    // Capacity doubles when full: 2, 4, 8, and so on.
    if (listenerCount == listeners.length) {
      final BookListener[] newListeners = new BookListener[listeners.length * 2];
      System.arraycopy(listeners, 0, newListeners, 0, listenerCount);
      listeners = newListeners;
    }
    listeners[listenerCount++] = listener;
    // Each registration holds one reference on the book, so the same listener added twice holds
    // two.
    incRefCount();
  }

  /**
   * Removes a <code>BookListener</code> instance from the list of objects interested in changes to this <code>Book</code>.
   *
   * @param listener
   *          The <code>BookListener</code> that is no longer interested in changes.
   */
  @Override
  public void removeBookListener(final BookListener listener) {
    // Forgets the listener as the cache's current listener.
    if (m_cache.m_currentBookListener == listener) {
      m_cache.m_currentBookListener = null;
    }
    // Removes every occurrence and keeps the rest in order. One reference is dropped per removed
    // entry, which may make the book quit its group.
    int j = 0;
    for (int i = 0; i < listenerCount; i++) {
      if (listeners[i] != listener) {
        listeners[j++] = listeners[i];
      }
    }
    while (listenerCount > j) {
      listenerCount--;
      listeners[listenerCount] = null; // release the reference for it
      decRefCount();
    }
  }

  /**
   * Returns the number of the <code>BookListener</code> objects currently registered with this <code>Book</code>.
   *
   * @return the number of the <code>BookListener</code> objects currently registered with this <code>Book</code>.
   */
  public int getBookListenerCount() {
    return listenerCount;
  }

  /**
   * Returns the <code>BookListener</code> object registered at the specific position in the <code>Book</code>'s list of listeners.
   *
   * @param i
   *          Index of list
   * @return the <code>BookListener</code> object registered at the specific position in the <code>Book</code>'s list of listeners.
   */
  public BookListener getBookListener(final int i) {
    return listeners[i];
  }

  void notifyInited() {
    for (int i = 0; i < listenerCount; i++) {
      listeners[i].bookInited();
    }
  }

  /**
   * Each listener receives the flags returned by the previous one, and the last result is
   * returned. Before init, the input flags come back unchanged.
   */
  short notifyValidationFailed(final SheetImpl s, final int row, final int col, short flags, final CharBuffer entry, final CharBuffer message) {
    if (isInited()) {
      for (int i = 0; i < listenerCount; i++) {
        flags = listeners[i].validationFailed(s, row, col, flags, entry, message);
      }
    }
    return flags;
  }

  /**
   * Notifies all listeners that the book has changed.
   */
  public void notifyModified(final int nInvalidate, final int nInvalidateBy, final int nSheet) {
    // Covers the whole sheet: rows 0..1073741823 and columns 0..32767.
    notifyModified(nInvalidate, nInvalidateBy, nSheet, 0 /* first row */, 0 /* first col */, nSheet, 1073741823 /* last row */,
        32767 /* last col */);
  }

  /**
   * Notifies all listeners the book has changed.
   */
  public void notifyModified(final int nInvalidate, final int nInvalidateBy, final int nFirstSheet, final int nFirstRow, final int nFirstCol,
      final int nLastSheet, final int nLastRow, final int nLastCol) {
    if (isInited()) {
      // Changes cancel the clipboard unless they happen inside beginKeepClipboard/endKeepClipboard
      // or the book never recalcs.
      if ((m_nKeepClipboard == 0) && (!m_bNeverRecalc)) {
        m_cache.m_clipboard.cancel();
      }

      for (int i = 0; i < listenerCount; i++) {
        listeners[i].modified(nInvalidate, nInvalidateBy, nFirstSheet, nFirstRow, nFirstCol, nLastSheet, nLastRow, nLastCol);
      }
    }
  }

  /**
   * Notifies all listeners that a report range has changed.
   */
  public void notifyReportRangeChanged(final ReportRange rr) {
    if (isInited()) {
      for (int i = 0; i < listenerCount; i++) {
        listeners[i].reportRangeChanged(rr);
      }
    }
  }

  /**
   * Notify all listeners that a recalculation starts.
   */
  public void notifyStartRecalc() {
    if (isInited()) {
      // Remembers whether this recalc was forced, so notifyEndRecalc can restore that state.
      m_bWasForceRecalc = m_bForceRecalc;
      for (int i = 0; i < listenerCount; i++) {
        listeners[i].startRecalc();
      }
    }
  }

  /**
   * Notify all listeners that a recalculation ended.
   * <p/>
   * Conditional formats and data filters are updated here.
   */
  public void notifyEndRecalc(final boolean bSuccess, final boolean bIsInterruptable) {
    if (isInited()) {
      // On success the force flag returns to its value at the start of the recalc. On failure both
      // flags are cleared and drawing objects are recalculated. Conditional formats and data
      // filters are refreshed before listeners receive endRecalc.
      if (bSuccess) {
        m_bForceRecalc = m_bWasForceRecalc;
      } else {
        m_bWasForceRecalc = false;
        m_bForceRecalc = false;
        recalcObjects();
      }
      int nSheet;
      for (nSheet = getSheetCount(); nSheet-- > 0; ) {
        final SheetImpl sheet = m_sheets.get(nSheet);
        int r;
        for (r = sheet.getConditionalFormatInfoCount(); r-- > 0; ) {
          sheet.updateFor(sheet.getConditionalFormatInfo(r), bIsInterruptable);
        }
        if (sheet.hasDataFilter()) {
          sheet.getDataFilter().recalc();
        }
      }
      for (int i = 0; i < listenerCount; i++) {
        listeners[i].endRecalc(bSuccess);
      }
    }
  }

  /**
   * Invalidates all row heights.
   */
  void invalidateRowHeight() {
    for (int i = 0; i < getSheetCount(); i++) {
      m_sheets.get(i).invalidateRowHeight(0 /* row */, 1073741823 /* last row */);
    }
  }

  /**
   * Notifies all listeners that the book has changed.
   *
   * @see BookViewInfo#getInvalidateFlags
   */
  void invalidate(final int nInvalidateFor, int nInvalidateBy, final int nFirstSheet, final int nFirstRow, final int nFirstCol,
      final int nLastSheet, final int nLastRow, final int nLastCol) {
    // Flag 0x80 also invalidates every row height.
    if ((nInvalidateFor & 0x80) != 0) {
      invalidateRowHeight();
    }
    // Flags 2 and 8 add 0x40 and 0x80 to the invalidate-by mask.
    if ((nInvalidateFor & 2) != 0) {
      nInvalidateBy |= 0x40;
    }
    if ((nInvalidateFor & 8) != 0) {
      nInvalidateBy |= 0x80;
    }

    notifyModified(nInvalidateFor, nInvalidateBy, nFirstSheet, nFirstRow, nFirstCol, nLastSheet, nLastRow, nLastCol);
  }

  /**
   * Notifies all listeners that the book has changed.
   *
   * @see BookViewInfo#getInvalidateFlags
   */
  public void invalidate(final int nInvalidateFor) {
    // Uses 63 as the invalidate-by mask and the whole book as the range.
    invalidate(nInvalidateFor, 63, 0, 0, 0, 32767, 1073741823, 32767);
  }

  /**
   * Notifies all listeners that the book has changed.
   *
   * @see BookViewInfo#getInvalidateFlags
   */
  void invalidate(final int nInvalidateFor, final int nInvalidateBy) {
    invalidate(nInvalidateFor, nInvalidateBy, 0, 0, 0, 32767, 1073741823, 32767);
  }

  /**
   * Notifies all listeners that the book has changed.
   *
   * @see BookViewInfo#getInvalidateFlags
   */
  void invalidateAll() {
    invalidate(-1, 255);
  }

  /**
   * Informs book that something about it has changed.
   *
   * @param bInvalidate
   *          if <code>true</code>, listeners are to be notified.
   */
  public void modified(final boolean bInvalidate) {
    modified(bInvalidate, 0);
  }

  /**
   * Informs book that something about it has changed.
   *
   * @param bInvalidate
   *          if <code>true</code>, listeners are to be notified.
   */
  public void modified(final boolean bInvalidate, final int nInvalidateFor) {
    // The counter increments even when listeners are not notified.
    m_nModified++;
    if (bInvalidate) {
      invalidate(nInvalidateFor);
    }
  }

  /**
   * Gets actual name of this <code>Book</code> without any path prefix.
   *
   * @see #setName
   */
  public String getRealName() {
    final StringParser sp = m_group.getStringParser(m_name);
    skipToRealName(sp);
    m_group.release(sp);
    return sp.toString();
  }

  /**
   * Sets the name of the book.
   *
   * @param name
   *          Usually the file name of the <code>Book</code>.
   * @param bInvalidate
   *          if <code>true</code>, external references are invalidated when the name changes.
   * @see #getName
   */
  void setName(final String name, final boolean bInvalidate) {
    if (((m_name == null) != (name == null)) || (name != null && !name.equals(m_name))) {
      if (bInvalidate) {
        invalidateSupBooks();
      }
      m_name = name;
    }
  }

  /**
   * Positions <code>StringParser</code> sp after the path prefix of the book name.
   *
   * @param sp
   *          {@link StringParser String parser}.
   */
  private static void skipToRealName(final StringParser sp) {
    /*
     * Scan backwards for first path separator.
     */
    int i;
    // Leaves m_nNext on the first character after the last path separator, or where it was if
    // there is no separator.
    for (i = sp.m_nLength; i > sp.m_nNext && !isPathSeparator(sp.getChar(i - 1)); i--) {
    }

    sp.m_nNext = i; // Next char to be parsed
  }

  /**
   * Compares two book names without their path prefixes, ignoring case.
   *
   * @param sp1
   *          {@link StringParser String parser} of the first name
   * @param sp2
   *          {@link StringParser String parser} of the second name; left unchanged.
   */
  public static boolean matchBookNames(StringParser sp1, StringParser sp2, final boolean bExtensionCheck) {
    boolean bRet;

    bRet = false;

    // An empty name on either side never matches.
    if (sp1.m_nLength != 0 && sp2.m_nLength != 0) {
      int nNextSB = sp2.m_nNext;

      skipToRealName(sp1);
      skipToRealName(sp2);

      // With extension checking, when both names had a path prefix, the full strings are compared
      // instead of the bare names.
      if (bExtensionCheck && sp2.m_nNext > nNextSB && sp1.m_nNext > 0) {
        sp2.m_nNext = nNextSB;
        sp1.m_nNext = 0;
      }

      bRet = sp2.equalsSafeIgnoreCase(sp1);

      sp2.m_nNext = nNextSB; // Parser must be retained unchanged
    }

    return bRet;
  }

  /**
   * Compares the name of this book with the given name.
   *
   * @param sp
   *          {@link StringParser String parser}.
   * @param bExtensionCheck
   *          passed to {@link #matchBookNames}.
   */
  boolean matchName(StringParser sp, final boolean bExtensionCheck) {
    boolean bRet = false;
    // An empty book name never matches.
    if (m_name.length() != 0) {
      StringParser spName = m_group.getStringParser(m_name);

      bRet = matchBookNames(spName, sp, bExtensionCheck);

      m_group.release(spName);
    }

    return bRet;
  }

  /**
   * Find sheet in sheets container.
   *
   * @param checkSheet
   *          to check if it this book
   * @return sheet index
   */
  public int find(SheetImpl checkSheet) {
    return m_sheets.find(checkSheet);
  }

  /**
   * Find sheet in this workbook.
   *
   * @param name
   *          to check if it is same as sheetname
   * @return sheet object
   */
  public SheetImpl findSheet(String name) {
    for (int index = 0; index < getSheetCount(); index++) {
      SheetImpl sh = m_sheets.get(index);
      if (sh != null && sh.equalsSheetName(name)) {
        return sh;
      }
    }
    return null;
  }

  /**
   * Find sheet in this workbook by Code Name.
   *
   * @param codeName
   *          to check if it is same as codeName
   * @return sheet object
   */
  public SheetImpl findSheetByCodeName(String codeName) {
    for (int index = 0; index < getSheetCount(); index++) {
      SheetImpl sh = m_sheets.get(index);
      if (sh != null && sh.equalsCodeName(codeName)) {
        return sh;
      }
    }
    return null;
  }

  /**
   * Recalculates if anything is waiting to be calculated.
   *
   * @param bForce
   *          If true, only recalculates when auto recalc is on.
   */
  public void checkRecalc(final boolean bForce) {
    // Books that are reading or never recalc are skipped. Any exception from the engine is
    // swallowed and traced only under assertions.
    if (((bForce == false) || (m_bAutomaticRecalc)) && (m_cache.m_calcEngine != null) && (m_bIsReading == false)) {
      if (!m_bNeverRecalc) {
        try {
          m_cache.m_calcEngine.checkRecalc(this, false /* !bInterruptable */, bForce);
        } catch (final Throwable ex) {
          assert actrace("Book.checkRecalc(...) got exception e=" + ex);
        }
      }
    }
  }

  /**
   * Finds the best defined name, given a reference point. Local names take precedence over global ones.
   */
  public DefinedName findBestDefinedName(final String sName, final SheetImpl s) {
    int nNameGlobal = findDefinedNameIndex(sName, null);
    DefinedName dnBest = nNameGlobal < 0 ? null : getDefinedName(nNameGlobal);

    if (s != null) {
      final int nNameLocal = findDefinedNameIndex(sName, s);
      if (nNameLocal >= 0) {
        final DefinedName dn = getDefinedName(nNameLocal);
        // A local name replaces the global one only if it has a formula or there is no global one.
        // A local name without a formula therefore does not hide a defined global name.
        if (dnBest == null || dn.m_formula != null) {
          dnBest = dn;
        }
      }
    }
    return dnBest;
  }

  /**
   * Finds the defined name object.
   */
  public DefinedName findDefinedName(final String sName) {
    final int nName = findDefinedNameIndex(sName);
    return nName != -1 ? getDefinedName(nName) : null;
  }

  /**
   * Finds the defined name index. A "Sheet!" prefix naming an existing sheet selects the local name of that sheet.
   *
   * @return The name's index, or -1 if not found.
   * @see #findDefinedName(String, SheetImpl)
   */
  public int findDefinedNameIndex(String sName) {
    SheetImpl s = null;
    // "Sheet1!Total" looks up the local name Total on Sheet1. If no sheet has that name, or '!' is
    // the first character, the whole string is looked up as a global name.
    int nPos = sName.indexOf('!');

    if (nPos > 0 && (s = this.findSheet(sName.substring(0, nPos))) != null) {
      sName = sName.substring(nPos + 1);
    }

    return findDefinedNameIndex(sName, s);
  }

  public DefinedName findDefinedNameDirect(final String sName, final SheetImpl s) {
    for (int i = 0; i < m_definedNames.getSize(); i++) {
      final DefinedName dn = (DefinedName) m_definedNames.getObject(i);
      if (dn.equalsDirect(sName, s)) {
        return dn;
      }
    }
    return null;
  }

  /**
   * Finds the defined name object.
   *
   * @param sName
   *          Name to find
   * @param s
   *          Sheet within which the name was defined (or null for a global name).
   */
  public DefinedName findDefinedName(final String sName, final SheetImpl s) {
    final int n = findDefinedNameIndex(sName, s);
    return n != -1 ? getDefinedName(n) : null;
  }

  /**
   * Finds the defined name index.
   *
   * @param sName
   *          Name to find
   * @param s
   *          Sheet within which the name was defined (or null for a global name).
   */
  public int findDefinedNameIndex(final String sName, final SheetImpl s) {
    // Linear search; the first match wins.
    for (int i = 0; i < m_definedNames.getSize(); i++) {
      if (((DefinedName) m_definedNames.getObject(i)).equals(sName, s)) {
        return i;
      }
    }
    return -1;
  }

  void recalcObjects() {
    int nSheet;
    int nObject;

    for (nSheet = getSheetCount(); nSheet-- > 0; ) {
      final SheetImpl sheet = m_sheets.get(nSheet);
      if (sheet.hasDrawing()) {
        final com.f1j.drawing.DrawingImpl drawing = sheet.getDrawingImpl();
        for (nObject = 0; nObject < drawing.getShapeCount(); nObject++) {
          ((ClientDataImpl) drawing.getShapeImpl(nObject).m_cd).recalc();
        }
      }
    }
  }

  /**
   * Informs listeners that a report range has been added.
   */
  public void reportRangeAdded(final ReportRangeImpl rr) {
    notifyReportRangeChanged(rr);
  }

  /**
   * Informs drawings and listeners that a report range is deleted.
   */
  public void reportRangeDeleted(final ReportRangeImpl rr) {
    int nSheet;
    int nObject;
    for (nSheet = getSheetCount(); nSheet-- > 0; ) {
      final SheetImpl sheet = m_sheets.get(nSheet);
      if (sheet.hasDrawing()) {
        final com.f1j.drawing.DrawingImpl drawing = sheet.getDrawingImpl();
        for (nObject = 0; nObject < drawing.getShapeCount(); nObject++) {
          ((ClientDataImpl) drawing.getShapeImpl(nObject).m_cd).reportRangeDeleted(rr);
        }
      }
    }

    notifyReportRangeChanged(rr);
  }

  private void incRefCount() {
    m_nRefCount++;
  }

  /**
   * Gets a <code>Row</code>.
   *
   * @return <code>Row</code> object or <code>null</code>.
   */
  Row getRow(final int nSheet, final int nRow) {
    return (nSheet < m_sheets.getSize()) ? m_sheets.get(nSheet).getRow(nRow) : null;
  }

  /**
   * Gets a <code>Cell</code>.
   *
   * @return <code>Cell</code> object or <code>null</code>.
   */
  Cell getCell(final int nSheet, final int nRow, final int nCol) {
    return (nSheet < m_sheets.getSize()) ? m_sheets.get(nSheet).getCell(nRow, nCol) : null;
  }

  /**
   * Invalidates the recalculation state of this book.
   */
  public void invalidateRecalc() {
    if (m_bNeverRecalc == false) {
      if (m_cache.m_calcEngine != null) {
        m_cache.m_calcEngine.invalidateRecalc(this);
      }
    }
  }

  /**
   * Invalidates order of calculation.
   */
  void invalidateOrder() {
    if (m_bNeverRecalc == false) {
      if (m_cache.m_calcEngine != null) {
        m_cache.m_calcEngine.invalidateOrder(this);
      }
    }
  }

  /**
   * Invalidates external references to this book.
   */
  public void invalidateSupBooks() {
    if (m_bNeverRecalc == false) {
      m_cache.invalidateSupBooks();
    }
  }

  /**
   * @return true if calculation needs to be performed.
   */
  public boolean isNeedsRecalc() {
    return m_cache.m_calcEngine != null && m_cache.m_calcEngine.isNeedsRecalc(this);
  }

  /**
   * Returns the number of defined name objects in workbook.
   */
  @Override
  public int getDefinedNameCount() {
    return m_definedNames.getSize();
  }

  /**
   * Returns the defined name object with the specific index.
   *
   * @param index
   *          the specific index.
   * @return the defined name object with the specific index.
   */
  public DefinedName getDefinedName(final int index) {
    return (DefinedName) m_definedNames.getObject(index);
  }

  /**
   * Returns the defined name object with the specific index, creating it if needed.
   *
   * @param index
   *          the specific index.
   * @return the defined name object with the specific index.
   */
  public DefinedName makeDefinedName(final int index) {
    DefinedName dn = getDefinedName(index);
    if (dn == null) {
      // Grows the table so the index exists; an existing entry is returned unchanged.
      m_definedNames.growSize(index + 1);
      m_definedNames.setObject(index, dn = new DefinedName(this));
    }
    return dn;
  }

  public ValidationRule makeValidationRule(final int i) {
    ValidationRule vr = getValidationRule(i);
    if (vr == null) {
      m_validationRules.growSize(i + 1);
      m_validationRules.setObject(i, vr = new ValidationRule());
    }
    return vr;
  }

  public SheetImpl.CacheSheet makeCacheSheet() {
    final SheetImpl.CacheSheet cacheSheet = SheetImpl.createCacheSheet(this);
    m_cacheSheets.add(cacheSheet);
    return cacheSheet;
  }

  public void initCacheSheets(final int count) {
    // Only slots from the current size up to count are filled; existing cache sheets are kept.
    int i = m_cacheSheets.getSize();
    m_cacheSheets.growSize(count);
    while (i < count) {
      m_cacheSheets.setObject(i++, SheetImpl.createCacheSheet(this));
    }
  }

  public SheetImpl.CacheSheet getCacheSheet(final int i) {
    return (SheetImpl.CacheSheet) m_cacheSheets.getObject(i);
  }

  public int getCacheSheetCount() {
    return m_cacheSheets.getSize();
  }

  public StyleSheetImpl getStyleSheetImpl() {
    return m_styleSheet;
  }

  public int getValidationRuleCount() {
    return m_validationRules.getSize();
  }

  @Override
  public String[] getValueFormats(final int formatType, final BasicLocaleInfo localeInfo) {
    final ArrayList valueFormats = new ArrayList();
    final CharBuffer charBuffer = new CharBuffer();
    for (final ValueFormat valueFormat : getStyleSheetImpl().getValueFormatSet()) {
      // Type 0 selects every type, and hidden formats are skipped. Each format is unparsed in the
      // given locale.
      if (!valueFormat.isHidden() && (formatType == 0 || (formatType == valueFormat.getType()))) {
        valueFormat.unparse(getGroup(), localeInfo, charBuffer);
        valueFormats.add(charBuffer.toString());
      }
    }
    return (String[]) valueFormats.toArray(new String[valueFormats.size()]);
  }

  @Override
  public String[] getValueFormats(final int formatType, final int localeId) {
    return getValueFormats(formatType, Locale.getBasicLocaleInfo(getGroup(), localeId));
  }

  /**
   * Returns the validation rule with the specific index.
   *
   * @param i
   *          the specific index.
   * @return the validation rule with the specific index.
   */
  public ValidationRule getValidationRule(final int i) {
    return m_validationRules.getObject(i);
  }

  void setReading() {
    m_bIsReading = true;
  }

  /**
   * Marks the book as finished reading and initialized.
   */
  void setInited() {
    // Marks the book as no longer reading, then lets the engine check whether a GC is due.
    m_bIsReading = false;
    m_bInited = true;
    if (m_cache.m_calcEngine != null) {
      try {
        m_cache.m_calcEngine.checkGC(false);
      } catch (final InterruptedException e) {
        assert logExceptionAndAssert(e);
      }
    }
  }

  void resetInited() {
    // Leaving the inited state schedules an engine GC only if the book was inited.
    if (m_bInited && m_cache.m_calcEngine != null) {
      m_cache.m_calcEngine.scheduleGC();
    }
    m_bInited = false;
  }

  public boolean isInited() {
    return m_bInited;
  }

  public short readURL(final String sURL) throws MalformedURLException, IOException, F1Exception {
    return readURL(new URL(sURL), new ReadParams()).getFileType();
  }

  public ReadResults readURL(final String sURL, final ReadParams readParameters) throws MalformedURLException, IOException, F1Exception {
    return readURL(new URL(sURL), readParameters);
  }

  public short readURL(final String sHost, final int nPort, final String sPath) throws MalformedURLException, IOException, F1Exception {
    // Builds an http URL from the host, port and path.
    return readURL(new URL("http", sHost, nPort, sPath), new ReadParams()).getFileType();
  }

  public ReadResults readURL(final String sHost, final int nPort, final String sPath, final ReadParams readParameters) throws //
  MalformedURLException, IOException, F1Exception {
    return readURL(new URL("http", sHost, nPort, sPath), readParameters);
  }

  public ReadResults readURL(final URL url, final ReadParams readParameters) throws IOException, F1Exception {
    try (InputStream inputStream = url.openStream()) {
      return read(inputStream, readParameters);
    }
  }

  /**
   * Copies colors from a palette.
   */
  public void setPalette(final PaletteImpl palette) {
    m_styleSheet.setPalette(palette);
  }

  @Override
  public String toString() {
    return getName();
  }

  protected SheetImpl newSheet(final int nIndex) {
    return new SheetImpl(this, nIndex, m_bNeverRecalc);
  }

  /**
   * Reads a spreadsheet document from an InputStream.
   *
   * @param document
   *          the parent document (if null, will create a new one)
   * @param group
   *          used when creating a new BookImpl
   * @param inputStream
   *          an input stream containing the document
   * @param workingFile
   *          the file, if any, that was the source
   * @param documentOpenCallback
   *          callback that may be used to control how the document is read
   * @return the newly opened BookImpl that was created by reading the document
   */
  static BookImpl read(final Document document, final Group group, final InputStream inputStream, final ARL workingFile, final DocumentOpenCallback documentOpenCallback) //
  throws Exception {
    final com.obvivio.io.InputStream blobStream = new ISInputStream(inputStream, /* ownStream */false); // don't release
    try {
      return read(document, group, blobStream, workingFile, documentOpenCallback);
    } finally {
      blobStream.release();
    }
  }

  /**
   * Reads a document from an InputStream.
   *
   * @param document
   *          the parent document (if null, will create a new one)
   * @param group
   *          used when creating a new BookImpl
   * @param blobStream
   *          the stream containing the document
   * @param workingFile
   *          the file, if any, that was the source
   * @param documentOpenCallback
   *          callback that may be used to control how the document is read
   * @return the newly opened BookImpl that was created by reading the document
   */
  static BookImpl read(final Document document, final Group group, com.obvivio.io.InputStream blobStream, final ARL workingFile, final DocumentOpenCallback documentOpenCallback) //
  throws Exception {
    boolean own = false;
    try {
      // Look at the first bytes to determine the format of the document.
      final byte[] firstFewBytes = new byte[128];
      // Peeks at up to 128 bytes. rewind returns a stream that yields those bytes again; from then
      // on that stream is owned here and released in finally.
      int nRead = blobStream.read(firstFewBytes, 0, firstFewBytes.length);
      blobStream = com.obvivio.io.Helpers.rewind(blobStream, firstFewBytes, nRead, own, false);
      own = true;

      AbstractDocumentReader documentReader = null;

      // Formats are tested in this order, and the first recognizer wins.
      if (AcDocumentReader.isActuateFile(firstFewBytes, nRead)) {
        documentReader = new AcDocumentReader(document, group, blobStream, workingFile, documentOpenCallback);
      }
      if (documentReader == null && ZipFileReader.isZipFile(firstFewBytes, nRead)) {
        documentReader = new OOXMLDocumentReader(document, group, blobStream, workingFile, documentOpenCallback);
      }
      if (documentReader != null) {
        try {
          read(documentReader);
        } finally {
          documentReader.close();
        }
        final BookImpl book = documentReader.m_book;
        return book;
      } else {
        // Anything else is read into a new book in the given group while holding the group lock.
        final BookImpl book = new BookImpl(document, group, false);

        final Group readGroup = book.getGroup();

        // the group lock is held while reading
        readGroup.getLock();

        try {
          book.readX(blobStream, documentOpenCallback.getCacheStream(), workingFile, documentOpenCallback);
        } catch (final Exception e) {
          // On a failed read the new book quits its group before the exception is rethrown.
          book.quitGroup();
          throw e;
        } finally {
          readGroup.releaseLock();
        }
        return book;
      }
    } finally {
      if (own) {
        blobStream.release();
      }
    }
  }

  /**
   * Reads a document with the given document reader.
   *
   * @param documentReader
   *          the document reader holding the state of the current document read
   *
   * @return the read results object
   * @throws Exception
   *           if something goes wrong with the read
   */
  static ReadResults read(final AbstractDocumentReader documentReader) throws Exception {
    final DocumentOpenCallback documentOpenCallback = documentReader.m_documentOpenCallback;

    try {
      final DocumentType documentType = documentReader.read();
      // Formats other than the three workbook types go through the trial check.
      checkTrialForReadWrite(documentType);
      final BookImpl book = documentReader.m_book;
      book.m_readResults.m_eFileType = documentType.getOldFileType();

      // Associate the imported document with the book
      documentReader.m_book.getDocument().setDocumentType(documentType, documentReader);

      final String datapipesFile = //
      documentReader.m_documentOpenCallback.getDataPipesOverrideFile();
      final Properties datapipesProperties = //
      documentReader.m_documentOpenCallback.getDataPipesOverrideProperties();

      // A merge is wanted when either a file or properties were given.
      final boolean mergefileSpecified = !(datapipesFile == null && datapipesProperties == null);

      if (mergefileSpecified) {
        Properties mergeFileProperties = datapipesProperties;
        if (datapipesFile != null) {
          // A file, when given, takes precedence; a file which can't be read is ignored.
          mergeFileProperties = null;
          try {
            mergeFileProperties = MergeProperties.getPropertiesFromFile(datapipesFile);
          } catch (final IOException ioex) {
            mergeFileProperties = null;
          }
          if (mergeFileProperties != null) {
            // Fixup mergefile.dir to be the directory of the merge file itself.
            final File mergeFile = new File(datapipesFile);
            // "mergefile.dir" values are set to the directory of the merge file.
            MergeProperties.fixupPropertyValues(mergeFileProperties, new File(mergeFile.getAbsolutePath()).getParent(), "mergefile.dir");
          }
        }
        if (mergeFileProperties != null) {
          MergeProperties.doMerge(mergeFileProperties, book);
          // A read that merged properties counts as modified.
          book.m_readResults.m_bModified = true;
        }
      }

      book.invalidateAll();

      return book.m_readResults;
    } catch (final Exception e) {
      // Without a recorded recoverable exception, the original is rethrown.
      if (documentOpenCallback.getRecoverableFileException() == null) {
        throw e;
      }

      // Otherwise the innermost cause of nested RecoverableFileExceptions is thrown in place of e.
      // A cause that is neither an Exception nor an Error is wrapped.
      Throwable cause = documentOpenCallback.getRecoverableFileException().getCause();
      while (cause instanceof RecoverableFileException && cause.getCause() != null) {
        cause = cause.getCause();
      }

      if (cause instanceof Error) {
        throw (Error) cause;
      } else if (cause instanceof Exception) {
        throw (Exception) cause;
      } else {
        throw new UndeclaredThrowableException(cause);
      }
    }
  }

  private static void checkTrialForReadWrite(final DocumentType documentType) {
    // Only these three workbook types skip the trial check.
    if (!(documentType == DocumentType.EXCEL_5_WORKBOOK || documentType == DocumentType.EXCEL_97_WORKBOOK || documentType == DocumentType.OPEN_XML_WORKBOOK)) {
      Trial.checkTrial("Non-Excel file formats are not supported in the free API");
    }
  }

  /**
   * Reads in a document.
   * <p/>
   * Text documents are read top left justified and TAB separated.
   */
  public ReadResults read(final com.obvivio.io.InputStream blobStream, final InputStream pstmData, final ARL workingFile) throws Exception {
    final DocumentOpenCallback documentOpenCallback = new DocumentOpenCallback();
    return read(blobStream, pstmData, workingFile, documentOpenCallback);
  }

  /**
   * Internal method to read in the document stream.
   *
   */
  ReadResults read(final com.obvivio.io.InputStream blobStream, final InputStream pstmData, //
      final ARL workingFile, DocumentOpenCallback documentOpenCallback) throws Exception {

    final ReadResults readResults = m_readResults;

    // The current results are saved and replaced by a copy. On failure the saved results come back
    // and the working file is cleared.
    m_readResults = new ReadResults(readResults, true /* copy */);

    m_workingFile = workingFile;
    com.obvivio.io.InputStream inputStream = blobStream;
    boolean own = false;

    try {
      // The buffer is 256 bytes, but only the first 128 are read.
      byte buf[] = new byte[256];
      boolean bUnicode = false;
      boolean bDrop = false;

      // An empty stream gives a non-positive nRead. No format matches, the text checks skip, and
      // the book is left unchanged.
      int nRead = inputStream.read(buf, 0, 128);

      AbstractDocumentReader documentReader = null;

      // Recognizers run in order: compound document, then the two container checks, then
      // UncontainedDocReader. Each rewind is told whether the current stream is already owned
      // here.
      if (CompoundDoc.isCompoundDoc(buf, nRead)) {
        inputStream = com.obvivio.io.Helpers.rewind(inputStream, buf, nRead, own, true);
        own = true;
        documentReader = new CompoundDocReader(this, inputStream, documentOpenCallback);
      }
      if (documentReader == null && AcDocumentReader.isActuateFile(buf, nRead)) {
        inputStream = com.obvivio.io.Helpers.rewind(inputStream, buf, nRead, own, false);
        own = true;
        documentReader = new AcDocumentReader(this, inputStream, workingFile, documentOpenCallback);
      }
      if (documentReader == null && ZipFileReader.isZipFile(buf, nRead)) {
        inputStream = com.obvivio.io.Helpers.rewind(inputStream, buf, nRead, own, false);
        own = true;
        documentReader = new OOXMLDocumentReader(this, inputStream, workingFile, documentOpenCallback);
      }
      if (documentReader == null) {
        documentReader = UncontainedDocReader.getReader(this, buf, nRead, inputStream, workingFile, documentOpenCallback);
      }
      if (documentReader != null) {
        try {
          return read(documentReader);
        } finally {
          documentReader.close();
        }
      }

      /*
       * No document reader recognized the stream: read it as a tabbed text file.
       */

      // Identify Unicode text by its byte order mark
      if (buf[0] == -1 && buf[1] == -2) // Little endian
      {
        // A fresh callback replaces the caller's and carries only the code page.
        final DocumentOpenCallback documentOpenCallback2 = new DocumentOpenCallback();

        m_readResults.m_nCodePage = 1200;
        documentOpenCallback = documentOpenCallback2.setCodePage(1200);
        bUnicode = true;
      } else if (buf[0] == -2 && buf[1] == -1) // Big endian
      {
        final DocumentOpenCallback documentOpenCallback2 = new DocumentOpenCallback();

        m_readResults.m_nCodePage = 1201;
        documentOpenCallback = documentOpenCallback2.setCodePage(1201);
        bUnicode = true;
      } else {
        // Reject the stream if it contains control characters other than tab and line breaks
        for (int i = 0; i < nRead; i++) {
          // Only the first nRead bytes are checked. Input with a byte order mark skips this test.
          final char c = (char) (buf[i] & 0xFF);
          if (c < ' ') {
            switch (c) {
            case '\t':
            case '\n':
            case '\r':
              break;
            default:
              bDrop = true;
              break;
            }
          }
        }
      }

      // A control character other than tab, CR or LF makes the stream unreadable as text (error
      // 12).
      if (bDrop) {
        throwF1Exception((short) 12);
      }

      // If there's anything to read read it.
      if (nRead > 0) {
        // A seekable stream is rewound to byte 0. Otherwise the consumed bytes and the original
        // stream are handed to a new stream, which replaces it.
        if (inputStream.isSeekable()) {
          inputStream.seek(0);
        } else {
          if (nRead >= 0) {
            final com.obvivio.io.InputStream inputStreamX = new ByteArrayStream(buf, nRead, inputStream);
            if (own) {
              inputStream.release(); // release the original one when it is owned here
            }
            inputStream = inputStreamX;
            own = true;
          }
        }

        final ReadDataIO rdio = new ReadDataIO();
        try {
          // From here on, the book's contents are replaced even if pasting fails. The catch below
          // restores only m_readResults and the working file.
          init(true, false); // clear all data in the book

          rdio.set(inputStream, (short) documentOpenCallback.getCodePage());

          // Pasted at the top left of the only sheet, with formulas off.
          getSheetImpl(0).pasteFromDataIO(new RangeRef(0, 0), rdio, false /* formulas */, true /* isRead */);
        } finally {
          rdio.release();
        }
      }

      // 15 marks text read through a byte order mark; 3 marks other text.
      m_readResults.m_eFileType = bUnicode ? (short) 15 : (short) 3;
      return m_readResults;
    } catch (final Exception e) {
      m_readResults = readResults;
      m_workingFile = null;
      throw e;
    } finally {
      if (own) {
        inputStream.release();
      }
    }
  }

  public ReadResults readX(final com.obvivio.io.InputStream blobStream, final InputStream pstmData, final ARL workingFile, //
      final DocumentOpenCallback documentOpenCallback) throws IOException, F1Exception {
    // Checked exceptions other than IOException and F1Exception become an IOException that keeps
    // the original as its cause.
    try {
      return read(blobStream, pstmData, workingFile, documentOpenCallback);
    } catch (final IOException e) {
      throw e;
    } catch (final F1Exception e) {
      throw e;
    } catch (final java.lang.Error e) {
      throw e;
    } catch (final java.lang.RuntimeException e) {
      throw e;
    } catch (final Exception e) {
      final IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
  }

  /**
   * Writes in the given document type.
   */
  public boolean write(final Sheet sheetToBeSelected, final com.obvivio.io.OutputStream blobStream, final DocumentType documentType, //
      final DocumentSaveOptionsImpl saveOptions, final DocumentSaveCallback saveCallback) throws Exception {
    checkTrialForReadWrite(documentType);

    // Only these types can be written; any other gives error 45.
    if (false == //
    (DocumentHelper.isCurrentActuateVersion(documentType) //
        || documentType == DocumentType.OPEN_XML_WORKBOOK //
        || documentType == DocumentType.OPEN_XML_REPORT_VIEW //
        || documentType == DocumentType.OPEN_XML_MACRO_ENABLED_REPORT_VIEW //
        || documentType == DocumentType.EXCEL_97_WORKBOOK //
        || documentType == DocumentType.EXCEL_97_REPORT_VIEW //
        || documentType == DocumentType.TABBED_TEXT //
        || documentType == DocumentType.TABBED_TEXT_VALUES_ONLY //
        || documentType == DocumentType.UNICODE_TEXT //
        || documentType == DocumentType.UNICODE_TEXT_VALUES_ONLY //
    )) {
      throw new F1Exception((short) 45);
    }

    // An open password requires a type that supports password protection (error 65), and so does a
    // modify password (error 45).
    if (saveOptions.getDesignProtection().getOpenPassword() != null //
        && saveOptions.getDesignProtection().getOpenPassword().length() > 0) {
      if (!documentType.supportsPasswordProtection()) {
        throw new F1Exception((short) 65);
      }
    }

    if (saveOptions.getDesignProtection().getModifyPassword() != null //
        && saveOptions.getDesignProtection().getModifyPassword().length() > 0) {
      if (!documentType.supportsPasswordProtection()) {
        throw new F1Exception((short) 45);
      }

      // Strong encryption with a modify password is refused for format locales that match this
      // mask.
      if (saveOptions.getDesignProtection().getDocumentEncryption().isStrongEncryption() //
          && ((getGroup().getFormatLocale() & 0x3ff800) == 430080)) {
        throw new F1Exception((short) 45);
      }
    }

    final ReadResults readResults = m_readResults;
    // Same save-and-replace as in read, but only an F1Exception restores the original results.
    m_readResults = new ReadResults(readResults, true /* copy */);

    try {
      m_readResults.m_eFileType = documentType.getOldFileType();
      final SheetImpl selectedSheet = (SheetImpl) sheetToBeSelected;
      boolean writeSuccessful = false;

      // Pending recalc runs first when auto recalc or recalc-before-save is on.
      if (isAutoRecalc() || m_bRecalcBeforeSave) {
        checkRecalc(false); // before write
      }

      if (DocumentHelper.isActuate9OrLater(documentType) || documentType.isExcelSpreadsheet()) {
        final AbstractDocumentWriter documentWriter = AbstractDocumentWriter.createDocumentWriter(this, blobStream, documentType, saveOptions, saveCallback);
        try {
          writeSuccessful = documentWriter.write();
        } finally {
          documentWriter.close();
          // The engine's book locator is cleared even when the writer fails.
          getCalcEngine().setBookLocator(null, null);
        }

      } else if (documentType == DocumentType.TABBED_TEXT || documentType == DocumentType.TABBED_TEXT_VALUES_ONLY) {
        // Text formats write only the selected sheet, over the full row and column range.
        selectedSheet.writeTabbedText(0, 0, 1073741823 /* rLast */, 32767 /* cLast */, (documentType == DocumentType.TABBED_TEXT_VALUES_ONLY), blobStream,
            null, (short) saveOptions.getCodePage());
      } else if (documentType == DocumentType.UNICODE_TEXT || documentType == DocumentType.UNICODE_TEXT_VALUES_ONLY) {
        // Code page 0 defaults to 1200. Only 1200 and 1201 are accepted; anything else gives error
        // 2.
        final int codePage = (saveOptions.getCodePage() == 0) ? 1200 : saveOptions.getCodePage();
        if (codePage == 1200 || codePage == 1201) {
          selectedSheet.writeTabbedText(0, 0, 1073741823 /* rLast */, 32767 /* cLast */, (documentType == DocumentType.UNICODE_TEXT_VALUES_ONLY),
              blobStream, null, (short) codePage);
        } else {
          throw new F1Exception((short) 2);
        }
      }
      // The text paths return false, since only the document writer sets writeSuccessful.
      blobStream.flush();
      return writeSuccessful;
    } catch (final F1Exception e) {
      m_readResults = readResults; // restore original
      throw e;
    }
  }

  public boolean writeX(final Sheet sheetToBeSelected, final com.obvivio.io.OutputStream blobStream, final DocumentType documentType, //
      final DocumentSaveOptionsImpl saveOptions, final DocumentSaveCallback saveCallback) throws IOException, F1Exception {
    try {
      return write(sheetToBeSelected, blobStream, documentType, saveOptions, saveCallback);
    } catch (final IOException e) {
      throw e;
    } catch (final F1Exception e) {
      throw e;
    } catch (final java.lang.Error e) {
      throw e;
    } catch (final java.lang.RuntimeException e) {
      throw e;
    } catch (final Exception e) {
      final IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
  }

  /**
   * Creates or sets the contents of a defined name local to the sheet specified.
   *
   * @param s
   *          Sheet to attach defined name. Null for Book level.
   * @param sInsertNear
   *          Sheet used when parsing the formula.
   * @param newCell
   *          Row location to use when parsing.
   * @param newChild
   *          Column location to use when parsing.
   * @param sName
   *          Defined name.
   * @param sFormula
   *          Contents of the name.
   * @param groupLocaleInfo
   *          locale info to use for parsing the formula
   */
  public void setDefinedName(final SheetImpl s, final SheetImpl sInsertNear, final int newCell, final int newChild, final String sName, final String sFormula, //
      final BasicLocaleInfo groupLocaleInfo) throws F1Exception {
    setDefinedName(s, sInsertNear, newCell, newChild, sName, sFormula, groupLocaleInfo, false);
  }

  public void setDefinedName(final SheetImpl s, final CalcFormula formula, final String sName, final boolean bSkipNameCheck, //
      final boolean bHidden) //
  throws F1Exception {
    // Hidden maps to flag 0x400.
    setDefinedName(s, formula, sName, bHidden ? 1024 : 0, bSkipNameCheck);
  }

  /**
   * Creates or sets the contents of a defined name local to the sheet specified, keeping the parameter settings of an existing name.
   */
  public void setDefinedName(final SheetImpl s, final SheetImpl sInsertNear, final int newCell, final int newChild, final String sName, final String sFormula, //
      final BasicLocaleInfo groupLocaleInfo, final boolean skipNameCheck) //
  throws F1Exception {
    boolean isInvisibleParam = false;
    boolean isStripParam = false;
    short curType = 0;
    // An existing parameter name keeps its parameter bit 0x200, its strip bit 0x100 and its low 4
    // type bits; for example, a parameter of type 2 keeps 0x202. New names and non-parameters get
    // 0.
    final DefinedName dn = findDefinedName(sName, s);
    if (dn != null) {
      isInvisibleParam = dn.isParameter();
      if (isInvisibleParam) {
        isStripParam = dn.isStripped();
        curType = dn.getType();
      }
    }
    setDefinedName(s, sInsertNear, newCell, newChild, sName, sFormula, groupLocaleInfo, (short) ((short) ((isInvisibleParam ? 512
        : 0) | (isStripParam ? 256 : 0)) | (curType & 0xf)), skipNameCheck);
  }

  /**
   * Creates or sets the contents of a defined name local to the sheet specified.
   */
  public void setDefinedName(final SheetImpl s, final SheetImpl sInsertNear, final int newCell, final int newChild, final String sName, final String sFormula, //
      final BasicLocaleInfo groupLocaleInfo, final short builtinType) //
  throws F1Exception {
    setDefinedName(s, sInsertNear, newCell, newChild, sName, sFormula, groupLocaleInfo, builtinType, false);
  }

  /**
   * Creates or sets the contents of a defined name local to the sheet specified.
   */
  public void setDefinedName(final SheetImpl s, final SheetImpl sInsertNear, final int newCell, final int newChild, final String sName, final String sFormula, //
      final BasicLocaleInfo groupLocaleInfo, final boolean parameter, final boolean out, final short type, final boolean hidden) //
  throws F1Exception {
    // Packs the options into flag bits: for example, a parameter of type 4 gives 0x204, out adds
    // 0x100 and hidden adds 0x400.
    setDefinedName(s, sInsertNear, newCell, newChild, sName, sFormula, groupLocaleInfo, //
        (short) ((short) ((short) ((parameter ? 512 : 0) //
            | (out ? 256 : 0)) //
            | (hidden ? 1024 : 0)) //
            | (type & 0xf)), false);
  }

  /**
   * Creates or sets the contents of a defined name local to the sheet specified.
   * <p/>
   * For parameters, the value is checked against the parameter type and converted.
   */
  public void setDefinedName(final SheetImpl s, final SheetImpl sInsertNear, final int newCell, final int newChild, final String sName, String sFormula, //
      final BasicLocaleInfo groupLocaleInfo, final short builtinType, final boolean skipNameCheck) //
  throws F1Exception {
    // The low 4 bits are the parameter type.
    final short docType = (short) (builtinType & 0xf);
    // Conversion runs only with the parameter bit set and a non-null formula.
    if ((builtinType & 0x200) != 0) {
      if (sFormula != null) {
        StringParser sp = null;
        try {
          switch (docType) {
          case 6:
            break;
          // Integer: surrounding quotes are removed, the rest must parse fully as an int, and it
          // is rewritten with Integer.toString; for example, "\"12\"" becomes 12.
          case 2: {
            sFormula = sFormula.trim();
            if (sFormula.startsWith("\"") && sFormula.endsWith("\"")) {
              sFormula = sFormula.substring(1, sFormula.length() - 1);
            }
            sp = getGroup().getStringParser(sFormula);
            if (!sp.clipInt() || !sp.atEnd()) {
              ReportParameterImpl.throwInvalidValueForParameterType(null, sFormula, sName, sName);
            }
            sFormula = Integer.toString(sp.m_nInt);
          }
          break;
          // Date: text that parses as a date becomes its serial number, written with the locale's
          // decimal separator. Otherwise the text must be a number that is a valid date serial,
          // and then sFormula is left as given.
          case 4: {
            String sValue = sFormula.trim();
            if (sValue.startsWith("\"") && sValue.endsWith("\"")) {
              sValue = sValue.substring(1, sValue.length() - 1);
            }
            sp = getGroup().getStringParser(sValue);
            final DateTime dt = new DateTime();
            final boolean success = dt.stringToDateTime(getGroup(), sp, null, getGroup().getExtendedLocaleInfo(groupLocaleInfo.m_lcidFormat, groupLocaleInfo.m_lcidUI));
            if (success) {
              if (!dt.dateTimeToNumber()) {
                ReportParameterImpl.throwInvalidValueForParameterType(null, sValue, sName, sName);
              }
              final CharBuffer cb = new CharBuffer();
              getGroup().append(dt.m_nNumber, cb, groupLocaleInfo.m_ctDecimalSeparator);
              sFormula = cb.toString();
            } else {
              // If it was not a date, it must be a number which is a valid date.
              final StringParser spDateTime = getGroup().getStringParser(sFormula);
              try {
                if (!spDateTime.clipDouble(groupLocaleInfo.m_ctThousandsSeparator, groupLocaleInfo.m_ctDecimalSeparator)
                    || !spDateTime.atEnd() || !DateTime.isValidDate(spDateTime.m_nDouble)) {
                  ReportParameterImpl.throwInvalidValueForParameterType(null, sValue, sName, sName);
                }
              } finally {
                getGroup().release(spDateTime);
              }
            }
          }
          break;
          // Number types 3 and 5 are reparsed with the locale's separators and rewritten with its
          // decimal separator.
          case 3:
          case 5: {
            sFormula = sFormula.trim();
            if (sFormula.startsWith("\"") && sFormula.endsWith("\"")) {
              sFormula = sFormula.substring(1, sFormula.length() - 1);
            }
            sp = getGroup().getStringParser(sFormula);
            if (!sp.clipDouble(groupLocaleInfo.m_ctThousandsSeparator, groupLocaleInfo.m_ctDecimalSeparator) || !sp.atEnd()) {
              ReportParameterImpl.throwInvalidValueForParameterType(null, sFormula, sName, sName);
            }
            final CharBuffer cb = new CharBuffer();
            getGroup().append(sp.m_nDouble, cb, groupLocaleInfo.m_ctDecimalSeparator);
            sFormula = cb.toString();
          }
          break;
          // String: the text is wrapped in quotes unless it already starts and ends with one.
          case 1: {
            if (!sFormula.startsWith("\"") || !sFormula.endsWith("\"")) {
              sFormula = "\"" + sFormula + "\"";
            }
          }
          break;
          // Boolean: "0" or "false", in any case, become "0"; everything else, including "no",
          // becomes "1".
          case 7: {
            sFormula = sFormula.trim();
            if (sFormula.startsWith("\"") && sFormula.endsWith("\"")) {
              sFormula = sFormula.substring(1, sFormula.length() - 1);
            }
            sFormula = sFormula.equalsIgnoreCase("0") || sFormula.equalsIgnoreCase("false") ? "0" : "1";
          }
          break;
          // Any other parameter type gives error 72.
          default: {
            throwF1Exception((short) 72);
          }
          }
        } finally {
          if (sp != null) {
            getGroup().release(sp);
          }
        }
      }
    }
    CalcFormula calcFormula = null;

    if (sFormula != null) {
      final CalcEngine calcEngine = m_cache.getCalcEngine();
      calcFormula = calcEngine.parse(sFormula, this, //
          sInsertNear, newCell, newChild, 1085440, null, groupLocaleInfo);
    }

    setDefinedName(s, calcFormula, sName, builtinType, skipNameCheck);

    // Parameters are then handed to the report parameter collection.
    if ((builtinType & 0x200) != 0) {
      getReportParameterCollection().factory(findDefinedName(sName));
    }
  }

  private void setDefinedName(final SheetImpl s, CalcFormula f, final String sNameIn, final int builtinType, final boolean skipNameCheck) //
  throws F1Exception {
    String sName = sNameIn;
    SheetImpl sInsertNear = s;
    boolean bCreate = false;

    // Without a sheet, a "Sheet!Name" prefix that names an existing sheet makes the name local to
    // that sheet. An unknown prefix stays part of the name.
    if (sInsertNear == null) {
      StringParser sp = null;
      try {
        sp = m_group.getStringParser();
        sp.init(sName);
        final int nEnd = sp.findChar((short) '!');
        if (nEnd > 0) {
          final SheetImpl sheet = findSheet(sName.substring(0, nEnd));
          if (sheet != null) {
            sInsertNear = sheet;
            sName = sName.substring(nEnd + 1);
          }
        }
      } finally {
        if (sp != null) {
          m_group.release(sp);
        }
      }
    }

    DefinedName dn = findDefinedName(sName, sInsertNear);
    CalcFormula dnOldFormula = null;

    // A new name must be valid unless skipNameCheck is set; otherwise error 31. The name is added
    // to the list before its formula is set.
    if (dn == null) {
      if (skipNameCheck || DefinedName.isValidName(m_group, sName) == true) {
        dn = new DefinedName(this);

        dn.setName(sName, true /* bInvalidate */);
        dn.m_sheet = sInsertNear;
        m_definedNames.add(dn);

        bCreate = true;
      } else {
        throwF1Exception((short) 31);
      }
    } else {
      dnOldFormula = dn.m_formula;
    }

    // If setting the formula throws, the finally block deletes the name that was just created.
    try {
      if (f == null) {
        dn.m_formula = null;
      } else {
        dn.setFormula(f);
      }

      if (sInsertNear != null) {
        int iGlobalIndex;
        // A local name that had no formula before: references that were bound to the global name
        // of the same name are fixed up.
        if ((iGlobalIndex = findDefinedNameIndex(dn.getName(), null)) >= 0 && dnOldFormula == null) {
          getCalcEngine().fixupRefsTo(getDefinedName(iGlobalIndex));
        }
      }

      // Flag bits: 0x200 parameter, 0x100 strip, low 4 bits type, 0x1000 virtual, 0x400 hidden.
      dn.m_bParameter = ((builtinType & 0x200) != 0);
      dn.m_bStripParameter = ((builtinType & 0x100) != 0);
      dn.m_sType = ((short) (builtinType & 0xf));
      dn.m_bVirtual = ((builtinType & 0x1000) != 0);
      dn.m_bHidden = ((builtinType & 0x400) != 0);
      bCreate = false;
    } finally {
      if (bCreate) {
        deleteDefinedName(sName);
      }
    }

    if (bCreate == false && (0x200 & builtinType) != 0) {
      getReportParameterCollection().register(sName, dn.isOutputParameter(), false, false, false);
    }

    invalidateSupBooks();
    invalidateOrder();

    // The replaced formula is no longer referenced, so a GC is scheduled.
    if (dnOldFormula != null && dnOldFormula != dn.m_formula) {
      // the old formula is no longer used
      scheduleGC();
    }

    modified(true);
  }

  void scheduleGC() {
    m_cache.scheduleGC();
  }

  /**
   * Ends in gc, so the caller must hold the group lock.
   */
  void cleanupAfterError() {
    int nSheet;

    for (nSheet = 0; nSheet < getSheetCount(); nSheet++) {
      final SheetImpl sheet = m_sheets.get(nSheet);
      sheet.m_rowInfo.update();
      sheet.m_colInfo.update();
    }

    shrink();

    gc(true /* bCompact */, true /* bCalcEngineGC */);
  }

  /**
   * Clears the hit flag of all cell formats.
   *
   * @see #clearFormatHit2s
   */
  void clearFormatHits() {
    for (final Format f : m_styleSheet.getCellFormatSet()) {
      f.clearHit();
    }
  }

  /**
   * Clears the second hit flag of all cell formats.
   *
   * @see #clearFormatHits
   */
  void clearFormatHit2s() {
    for (final Format f : m_styleSheet.getCellFormatSet()) {
      f.clearHit2();
    }
  }

  void addUndoFormulaContainer(final UndoableFormulaContainer c) {
    if (m_undoableFormulaContainers == null) {
      m_undoableFormulaContainers = new Vector<>();
    }
    // Each container may be registered only once.
    assert !m_undoableFormulaContainers.contains(c);
    m_undoableFormulaContainers.addElement(c);
  }

  void removeUndoFormulaContainer(final UndoableFormulaContainer c) {
    final boolean ok = m_undoableFormulaContainers.removeElement(c);
    verify(ok);
  }

  public void visitAllFormulas(boolean bTouch, //
      final boolean bClr, //
      SheetImpl sSheetPointOfView, //
      final boolean bFindIndices, final boolean bUndoContainers, final boolean bCalcEngineDependencies, //
      final short nOrder) throws InterruptedException {

    // Used only by the assertion blocks, to check that the defined-name count does not change.
    final IndirectValue iStartDefinedNameCount = new IndirectValue(0);

    assert new Debug.AssertBlock() {
      @Override
      protected void run() {
        iStartDefinedNameCount.set(getDefinedNameCount());
      }
    }.result();

    // With bFindIndices every sheet is visited, cache sheets first. Otherwise only the given sheet
    // is visited, if there is one.
    if (bFindIndices) {
      if (bTouch) {
        for (int i = 0; i < getDefinedNameCount(); i++) {
          final DefinedName dn = getDefinedName(i);
          // Names without a formula that are neither parameters nor run are flagged unused. The
          // compaction below relies on these flags.
          if (dn.getFormula() == null && !dn.isParameter() && !dn.isRun()) {
            dn.setUnusedIndexFlag();
          } else {
            dn.setUsedIndexFlag();
          }
        }
      }
      int nSheet = m_cacheSheets.getSize();
      while (nSheet-- > 0) {
        final SheetImpl sheetImpl = getCacheSheet(nSheet).getSheet();
        sheetImpl.visitAllFormulas(bTouch, bClr, bCalcEngineDependencies, nOrder);
      }
      nSheet = getSheetCount();
      while (nSheet-- > 0) {
        m_sheets.get(nSheet).visitAllFormulas(bTouch, bClr, bCalcEngineDependencies, nOrder);
      }
    } else if (sSheetPointOfView != null) {
      sSheetPointOfView.visitAllFormulas(bTouch, bClr, bCalcEngineDependencies, nOrder);
    }
    if (hasPivotGroup()) {
      getPivotGroupImpl().visitAllFormulas();
    }

    if (bUndoContainers && (m_undoableFormulaContainers != null)) {
      for (int i = m_undoableFormulaContainers.size(); i-- > 0; ) {
        final UndoableFormulaContainer c = (m_undoableFormulaContainers.elementAt(i));
        c.visitAllFormulas(bTouch, bClr, bCalcEngineDependencies, nOrder);
      }
    }

    // Defined-name and validation-rule formulas are marked used only in a whole-book touch.
    if (sSheetPointOfView == null && bTouch) {
      for (int i = getDefinedNameCount(); i-- > 0; ) {
        final CalcFormula formula = getDefinedName(i).getFormula();
        if (formula != null) {
          formula.setUsed();
        }
      }

      for (int i = getValidationRuleCount(); i-- > 0; ) {
        final CalcFormula formula = (getValidationRule(i)).m_formula;
        if (formula != null) {
          formula.setUsed();
        }
      }
    }

    // Undo copies keep their name table as it is. Compaction must not change the defined-name
    // count, which is checked under assertions.
    if (!m_bUndoCopy) {
      if (bFindIndices) {
        m_definedNames.compact(0);
        assert new Debug.AssertBlock() {
          @Override
          protected void run() {
            assert (Integer) iStartDefinedNameCount.get() == getDefinedNameCount() || Debug.actrace("DefinedNameCount " + iStartDefinedNameCount + "->"
                + getDefinedNameCount());
          }
        }.result();
      }
      // Order 1 sorts the names by the group's collation.
      if (nOrder == 1) {
        final CollateInfo ci = new CollateInfo(m_group);
        m_definedNames.sort(ci);
      }
    }

    // Reset every time, so later lookups use the current positions.
    m_definedNames.setNewIndexToIdentity();
  }

  void compact() {
    // Unused views are reclaimed first.
    m_bookViewInfos.gc();

    final IndirectValue iStartValidationRuleCount = new IndirectValue(0);

    assert new Debug.AssertBlock() {
      @Override
      protected void run() {
        iStartValidationRuleCount.set(getValidationRuleCount());
      }
    }.result();

    // Order matters: new indexes are prepared, everything in use is marked, and then the tables
    // are compacted.
    m_validationRules.prepareNewIndex(0);
    m_styleSheet.startCompacting();
    m_cacheSheets.prepareNewIndex(0);
    try {
      if (hasPivotGroup()) {
        getPivotGroupImpl().prepareForCompact();
      }
      setUsed();

      m_cacheSheets.compact(0);
      m_validationRules.compact(0);

      if (hasPivotGroup()) {
        getPivotGroupImpl().compact();
      }

      assert new Debug.AssertBlock() {
        @Override
        protected void run() {

          assert ((Integer) iStartValidationRuleCount.get() == getValidationRuleCount()) || Debug.actrace("ValidationRuleCount "
              + iStartValidationRuleCount.get() + "->" + getValidationRuleCount());
        }
      }.result();
    } finally {
      // Closes the style sheet's compaction even when a step above throws.
      m_styleSheet.finishCompacting();
    }
  }

  /**
   * Marks all things used in the book.
   */
  public void setUsed() {
    for (int i = getSheetCount(); i-- > 0; ) {
      m_sheets.get(i).setUsed();
    }

    // A cache sheet counts only when an earlier formula visit flagged it as used.
    for (int i = m_cacheSheets.getSize(); i-- > 0; ) {
      final SheetImpl.CacheSheet cacheSheet = getCacheSheet(i);
      if (cacheSheet.isUsedIndexFlag()) {
        cacheSheet.getSheet().setUsed();
      }
    }
  }

  /**
   * Copies a view into all other views of the book.
   */
  public void propagateViewInfo(final BookViewInfo bookViewInfo) {
    final BookImpl book = bookViewInfo.getBook();
    // A view from another book needs a cross-book CopyInfo.
    final CopyInfo copyInfo = book == this ? new CopyInfo() : new CopyInfo(this, book);

    for (int i = m_bookViewInfos.getSize(); i-- > 0; ) {
      final BookViewInfo info = m_bookViewInfos.get(i);

      if (info != null && info != bookViewInfo) {
        copyInfo.beginIteration();
        try {
          info.copy(bookViewInfo, copyInfo);
        } finally {
          copyInfo.endIteration();
        }
      }
    }

    // Both books must have the same sheet count; this is checked under assertions.
    assert book.getSheetCount() == getSheetCount();
    for (int i = getSheetCount(); i-- > 0; ) {
      getSheetImpl(i).propagateViewInfo(bookViewInfo.getSheetViewInfo(i), copyInfo);
    }
  }

  @Override
  protected void copyEx(final Const rhs, com.f1j.util.CopyInfo copyInfo, final CopyStrategy strategy) {
    // A new instance needs nothing copied.
    if (strategy.isNewInstance()) {
      return;
    }

    // No subset means a full copy. The drawing-group subset copies only the drawing group, view
    // infos, sheets and working file.
    final boolean bFullMethod = copyInfo.getSubset() == null;
    final boolean bCopyDrawingGroup = bFullMethod || copyInfo.getSubset() == DrawingGroupImpl.COPY_SUBSET;

    // Once an undo copy, the book stays one.
    m_bUndoCopy |= copyInfo.isUndoSave();

    final BookImpl book = (BookImpl) rhs;
    if (!(copyInfo instanceof CopyInfo)) {
      copyInfo = new CopyInfo(copyInfo);
    }
    ((CopyInfo) copyInfo).init(this, book);

    final CopyStrategy.CopyMethod assignOnly = strategy.peculiar();

    // These shared objects are assigned, not duplicated.
    if (bFullMethod) {
      assignOnly.copy(book.m_relatedBooks, m_relatedBooks, copyInfo);
      assignOnly.copy(book.m_cache, m_cache, copyInfo);
      assignOnly.copy(book.m_group, m_group, copyInfo);
      assignOnly.copy(book.m_autoFiller, m_autoFiller, copyInfo);
      assignOnly.copy(book.m_drawingGroupClient, m_drawingGroupClient, copyInfo);
    }
    // View infos are copied in every mode.
    strategy.identity(copyInfo).copy(book.m_bookViewInfos, m_bookViewInfos, copyInfo);
    final CopyStrategy.CopyMethod full = strategy.full();

    // Skipped when both books already share the same options object.
    if (bFullMethod && m_xmlOpt != book.m_xmlOpt) {
      full.copy(book.m_xmlOpt, m_xmlOpt, copyInfo);
    }
    if (bFullMethod) {
      full.copy(book.m_styleSheet, m_styleSheet, copyInfo);
      full.copy(book.m_validationRules, m_validationRules, copyInfo);
      full.copy(book.m_definedNames, m_definedNames, copyInfo);
      full.copy(book.m_dataSourceCollection, m_dataSourceCollection, copyInfo);
      full.copy(book.m_reportParameterCollection, m_reportParameterCollection, copyInfo);
      full.copy(book.m_dataQueryMasterCollection, m_dataQueryMasterCollection, copyInfo);
      full.copy(book.m_reportModel, m_reportModel, copyInfo);
    }
    if (bCopyDrawingGroup) {
      full.copy(book.m_drawingGroupFactory, m_drawingGroupFactory, copyInfo);
    }
    if (bFullMethod) {
      full.copy(book.m_pivotGroupFactory, m_pivotGroupFactory, copyInfo);
      full.copy(book.m_matrixGroupFactory, m_matrixGroupFactory, copyInfo);
    }
    full.copy(book.m_sheets, m_sheets, copyInfo);
    m_workingFile = (ARL) full.assign(book.m_workingFile, m_workingFile, copyInfo);
    if (bFullMethod) {

      full.copy(book.m_cacheSheets, m_cacheSheets, copyInfo);

      m_bEnableProtection = full.assign(book.m_bEnableProtection, m_bEnableProtection, copyInfo);
      m_protectionFlags = full.assign(book.m_protectionFlags, m_protectionFlags, copyInfo);
      m_nProtectionPassword = full.assign(book.m_nProtectionPassword, m_nProtectionPassword, copyInfo);

      m_name = (String) full.assign(book.m_name, m_name, copyInfo);
      m_strCodeName = (String) full.assign(book.m_strCodeName, m_strCodeName, copyInfo);
      m_excelTemplate = (ARL) full.assign(book.m_excelTemplate, m_excelTemplate, copyInfo);
      m_openXMLTemplate = (ARL) full.assign(book.m_openXMLTemplate, m_openXMLTemplate, copyInfo);

      m_nMaxChange = full.assign(book.m_nMaxChange, m_nMaxChange, copyInfo);
      m_bAutomaticRecalc = full.assign(book.m_bAutomaticRecalc, m_bAutomaticRecalc, copyInfo);
      m_bPrecisionAsDisplayed = full.assign(book.m_bPrecisionAsDisplayed, m_bPrecisionAsDisplayed, copyInfo);
      m_bRecalcBeforeSave = full.assign(book.m_bRecalcBeforeSave, m_bRecalcBeforeSave, copyInfo);
      m_bIteration = full.assign(book.m_bIteration, m_bIteration, copyInfo);
      m_bInited = full.assign(book.m_bInited, m_bInited, copyInfo);
      m_bColWidthInTwips = full.assign(book.m_bColWidthInTwips, m_bColWidthInTwips, copyInfo);
      m_nMaxIterations = full.assign(book.m_nMaxIterations, m_nMaxIterations, copyInfo);

      m_bEditedByExcelWin = full.assign(book.m_bEditedByExcelWin, m_bEditedByExcelWin, copyInfo);
      m_bEditedByExcelMac = full.assign(book.m_bEditedByExcelMac, m_bEditedByExcelMac, copyInfo);
      m_bEditedByExcelBeta = full.assign(book.m_bEditedByExcelBeta, m_bEditedByExcelBeta, copyInfo);
      m_bEditedByExcelRISC = full.assign(book.m_bEditedByExcelRISC, m_bEditedByExcelRISC, copyInfo);
      m_bEditedByF1J = full.assign(book.m_bEditedByF1J, m_bEditedByF1J, copyInfo);
      m_bEditedByF1ActiveX = full.assign(book.m_bEditedByF1ActiveX, m_bEditedByF1ActiveX, copyInfo);
      m_bEditedByStarOffice = full.assign(book.m_bEditedByStarOffice, m_bEditedByStarOffice, copyInfo);

      m_bWasPreF181 = full.assign(book.m_bWasPreF181, m_bWasPreF181, copyInfo);
      m_bWasPreExcel97 = full.assign(book.m_bWasPreExcel97, m_bWasPreExcel97, copyInfo);
    }

    // The base class state is copied after the members.
    super.copyEx(rhs, copyInfo, strategy);

    final CopyStrategy.CopyMethod assignment = strategy.borrowed();
    if (bFullMethod) {
      // Reading the source's default may first pick one for the source.
      m_defaultDataSet = assignment.clone(book.getSharedDefaultDataSet(), m_defaultDataSet, copyInfo);
    }

    if (strategy.isCopy()) {
      invalidateAll();
      invalidateSupBooks();
    }
  }

  public GroupClient makeDrawingClipboardInstance(final com.f1j.drawing.DrawingImpl oldDrawing, final com.f1j.util.CopyInfo copyInfo) {
    // A throwaway one-sheet book in the drawing's group holds the cut or copied drawing.
    final BookImpl bookCompatible = new BookImpl(oldDrawing.m_dgg.getGroup());
    bookCompatible.initBook();
    bookCompatible.m_sheets.get(0).initForDrawingClipboardCutCopy(SheetImpl.fromDrawingClient(oldDrawing.getClient()), copyInfo);

    return bookCompatible.m_drawingGroupClient;
  }

  public UndoClient getUndoClient(final com.f1j.drawing.UndoableEdit undoableEdit) {
    return new UndoClientImpl(undoableEdit);
  }

  /**
   * Copies an existing book into this book.
   */
  public void copy(final BookImpl rhs) throws F1Exception {
    // Compacting the source first means copying also changes the source's internal indexes.
    rhs.compact();
    final CopyInfo copyInfo = new CopyInfo();
    copyInfo.setCopyEntireBook();
    copy(rhs, copyInfo);

    // The headless view is copied and then pushed into every other view.
    m_headlessBookViewInfo.copy(rhs.m_headlessBookViewInfo);
    propagateViewInfo(m_headlessBookViewInfo);

    assert assertValid();
  }

  /**
   * Deletes a defined name by clearing its formula.
   */
  public void deleteDefinedName(final int nName) throws F1Exception {
    final DefinedName dn = getDefinedName(nName);

    // Parameter and output flags are always cleared.
    dn.m_bParameter = false;
    dn.m_bOutputParam = false;

    // The entry stays in the list. Only a name that had a formula triggers invalidation, a GC and,
    // for local names, reference fixups.
    if (dn.m_formula != null) {
      dn.clearFormula();

      invalidateSupBooks();
      invalidateOrder();
      modified(true);
      if (dn.m_sheet != null) {
        getCalcEngine().fixupRefsTo(dn);
      }

      scheduleGC();
    }
  }

  /**
   * Inserts blank <code>Sheet</code>s immediately before the <code>Sheet</code> number specified.
   *
   * @param nSheetMin
   *          Position to insert blank sheets immediately before.
   * @param nSheetCount
   *          Number of <code>Sheet</code>s to insert.
   * @see #deleteSheets
   */
  @Override
  public void insertSheets(final int nSheetMin, final int nSheetCount) throws F1Exception {
    insertSheetsEx(nSheetMin, nSheetCount);
  }

  /**
   * Inserts blank sheets immediately before the sheet number specified.
   *
   * @param nSheetMin
   *          First sheet that is new.
   * @param nSheetCount
   *          Number of new sheets.
   */
  public void insertSheetsEx(final int nSheetMin, final int nSheetCount) throws InvalidArgumentException {
    final int nSheetMax = nSheetMin + nSheetCount - 1;

    // At most 32768 sheets in all, at positions 0..32767. Inserting at getSheetCount() appends.
    if (nSheetMin < 0 || nSheetMin > getSheetCount() || nSheetCount < 1 || nSheetMax > 32767 || getSheetCount() + nSheetCount > 32768) {
      throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
    }

    final CalcEngine calcEngine = getCalcEngine();

    // External book references are brought up to date before the list changes.
    calcEngine.checkSupBooks();

    // All new sheets are placed before any is initialized, so each one sees its final position.
    m_sheets.insert(nSheetMin, nSheetCount);

    for (int i = nSheetMin; i <= nSheetMax; i++) {
      final SheetImpl sheet = newSheet(i);
      m_sheets.setObject(i, sheet);
    }

    // The keep-clipboard bracket stops these changes from cancelling the clipboard.
    beginKeepClipboard();
    try {
      for (int i = nSheetMin; i <= nSheetMax; i++) {
        final SheetImpl sheet = (SheetImpl) getSheet(i);
        sheet.init(true, false);
      }

      fixupViewInfos();

      calcEngine.fixupSheets(this, nSheetMin, nSheetMax, nSheetCount);

      invalidateSheets(512);
    } finally {
      endKeepClipboard();
    }
  }

  /**
   * Inserts blank sheets immediately before the sheet selection.
   *
   * @param bookView
   *          the view whose sheet selection is used
   */
  @Override
  public void insertSheet(final BookView bookView) throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException {
    final BookViewInfo bookViewInfo = BookViewInfo.fromAPI(bookView);

    if (bookViewInfo.getBook() != this) {
      throwF1BadArgument();
    }

    checkProhibited(Integer.MIN_VALUE);

    if (!bookViewInfo.isContiguousSheetSelection()) {
      throw new SelectionException(SelectionException.eSheetsMustBeAdjacent);
    }

    try {
      // Inserts as many blank sheets as are selected, in front of the active sheet. The active
      // index is then set to the first new sheet.
      final int nSheet = bookViewInfo.getActiveSheetIndex();

      insertSheetsEx(nSheet, bookViewInfo.getSelectedSheetCount());

      bookViewInfo.setActiveSheet(nSheet);
    } catch (final InvalidArgumentException e) {
      throw new F1InternalError(e);
    }
  }

  /**
   * Copies a sheet selection to a new location in the same book.
   */
  @Override
  public void copySheet(final int nDestSheetIndex, final BookView bookView) throws com.f1j.util.InvalidArgumentException {
    final BookViewInfo bookViewInfo = BookViewInfo.fromAPI(bookView);
    if (bookViewInfo.getBook() != this) {
      throwF1BadArgument();
    }

    if (nDestSheetIndex < 0 || nDestSheetIndex > 32767) {
      throwF1BadArgument();
    }

    // A destination past the last sheet is clamped to the end.
    final int nFixedSheetCount = Math.min(nDestSheetIndex, getSheetCount());
    final int nDestSheet = nFixedSheetCount;

    /*
     * The copies are inserted one after another starting at nDestSheet.
     */

    final SheetImpl sheetsToCopy[] = new SheetImpl[bookViewInfo.getSheetTabsSelected()];
    int j = 0;
    // The selected sheets are collected in ascending order.
    for (int i = 0; i < getSheetCount(); i++) {
      if (bookViewInfo.isSheetSelected(i)) {
        sheetsToCopy[j++] = getSheetImpl(i);
      }
    }

    final SheetImpl curSheet = bookViewInfo.getActiveSheet();
    for (int i = 0; i < sheetsToCopy.length; i++) {
      final SheetImpl sheet = sheetsToCopy[i];
      // Each copy goes right after the previous one; for example, destination 1 with two selected
      // sheets puts the copies at 1 and 2.
      final int nSheetNumberBeforeInsert = nDestSheet + i;

      _copySheet(nSheetNumberBeforeInsert, sheet, false);

      bookViewInfo.setSheetSelected(nSheetNumberBeforeInsert, true);

      if (sheet == curSheet) {
        bookViewInfo.setActiveSheet(nSheetNumberBeforeInsert);
      }
      // The source is deselected by its current number, which the insert may have shifted.
      bookViewInfo.setSheetSelected(sheet.m_nSheet, false, false);
    }

    getCalcEngine().checkSupBooks();

    // Indexed by source sheet number, mapping each source to its copy for fixupCopySheets.
    final SheetImpl[] sheetsNew = new SheetImpl[getSheetCount()];
    for (int i = 0; i < sheetsToCopy.length; i++) {
      sheetsNew[sheetsToCopy[i].getSheetNumber()] = getSheetImpl(nDestSheet + i);
    }

    getCalcEngine().fixupCopySheets(this, this, sheetsNew);
  }

  /**
   * Copies a sheet selection to a new location in this book.
   */
  @Override
  public void copySheet(final int nDestSheetIndex, final Range sheetSelection) throws com.f1j.util.InvalidArgumentException {
    final RangeImpl rangeImpl = RangeImpl.fromAPI(sheetSelection);

    if (nDestSheetIndex < 0 || nDestSheetIndex > 32767) {
      throwF1BadArgument();
    }

    final int nFixedSheetCount = Math.min(nDestSheetIndex, getSheetCount());
    final int nDestSheet = nFixedSheetCount;

    /*
     * The copies are inserted one after another starting at nDestSheet.
     */

    final SheetImpl sheetsToCopy[] = new SheetImpl[rangeImpl.getSheetCount()];
    for (int i = 0; i < rangeImpl.getSheetCount(); i++) {
      sheetsToCopy[i] = rangeImpl.getSheet(i);
    }

    // Sorted so the copies keep the sources' relative order.
    Helpers.sort(sheetsToCopy, Helpers.getSheetIndexComparator());

    for (int i = 0; i < sheetsToCopy.length; i++) {
      final SheetImpl sheet = sheetsToCopy[i];
      final int nSheetNumberBeforeInsert = nDestSheet + i;

      _copySheet(nSheetNumberBeforeInsert, sheet, false);
    }

    getCalcEngine().checkSupBooks();

    // The selection may belong to another book, so the map is sized by that book's sheet count.
    final SheetImpl[] sheetsNew = new SheetImpl[sheetsToCopy[0].m_book.getSheetCount()];
    for (int i = 0; i < sheetsToCopy.length; i++) {
      sheetsNew[sheetsToCopy[i].getSheetNumber()] = getSheetImpl(nDestSheet + i);
    }

    getCalcEngine().fixupCopySheets(sheetsToCopy[0].m_book, this, sheetsNew);
  }

  /**
   * Copies a sheet and inserts it immediately before the sheet number specified.
   *
   * @param nSheetBeforeInsert
   *          Insertion location.
   * @param sIn
   *          Sheet to insert.
   * @see #copyAll
   * @see #insertSheets
   */
  public SheetImpl copySheet(final int nSheetBeforeInsert, final SheetImpl sIn) throws InvalidArgumentException {
    return _copySheet(nSheetBeforeInsert, sIn, true);
  }

  /**
   * Copies a sheet and inserts it immediately before the sheet number specified.
   *
   * @param nSheetBeforeInsert
   *          Insertion location.
   * @param sIn
   *          Sheet to insert.
   * @see #copyAll
   * @see #insertSheets
   */
  public SheetImpl copySheet(final int nSheetBeforeInsert, final SheetImpl sIn, final boolean bUseDestSheetProtection) throws InvalidArgumentException {
    return _copySheet(nSheetBeforeInsert, sIn, bUseDestSheetProtection);
  }

  /**
   * @param nSheetBeforeInsert
   *          Position of the new sheet.
   */
  private SheetImpl _copySheet(final int nSheetBeforeInsert, final SheetImpl sIn, final boolean bUseDestSheetProtection) throws InvalidArgumentException {
    String sName = sIn.getName();
    final SheetImpl remnant = findSheet(sName);

    // A clashing name gets a numbered suffix: "Sheet1" becomes "Sheet1 (2)", "Sheet1 (2)" becomes
    // "Sheet1 (3)", and "Data(4)" becomes "Data(5)".
    if (remnant != null) {
      String sPrefix = sName;
      String sDecorator = " (";
      int nStart = 2;

      // If the sheet already has a (%d) decoration, swap it out in favor of an unused number.
      if (sPrefix.charAt(sPrefix.length() - 1) == ')') {
        final int nParen = sPrefix.lastIndexOf('(');
        if (nParen > 0) {
          try {
            final String sDec = sPrefix.substring(nParen + 1, sPrefix.length() - 1);
            // Integer.decode also accepts octal and hex, so the round-trip test turns away forms
            // like "007" or "0x5". Such names keep their text and get " (2)" appended. Text that
            // is not a number is ignored the same way.
            final int nTemp = Integer.decode(sDec);
            if (Integer.toString(nTemp).equals(sDec)) {
              if (nParen > 1 && sPrefix.charAt(nParen - 1) == ' ') {
                sPrefix = sPrefix.substring(0, nParen - 1);
              } else {
                sDecorator = "(";
                sPrefix = sPrefix.substring(0, nParen);
              }
              nStart = nTemp + 1;
            }
          } catch (final Throwable t) {
          }
        }
      }

      // Numbers count up until a name is free.
      do {
        final String sUnused = Integer.toString(nStart++);
        // The prefix is trimmed one character at a time until the whole name is shorter than 32
        // characters.
        while ((sName = sPrefix + sDecorator + sUnused + ')').length() >= 32) {
          sPrefix = sPrefix.substring(0, sPrefix.length() - 1);
        }
      } while (findSheet(sName) != null);
    }

    // The blank sheet is inserted first; the copy fills it below.
    insertSheetsEx(nSheetBeforeInsert, 1);

    final SheetImpl curSheet = m_sheets.get(nSheetBeforeInsert);

    try {
      curSheet.setName(sName);
    } catch (final Exception ignore) {
      /*
       * sName is guaranteed to be legal.
       */
      throw new F1InternalError(ignore);
    }

    curSheet.copyAll(sIn, bUseDestSheetProtection);

    // The copy starts unselected in every view.
    for (int i = 0; i < m_bookViewInfos.getSize(); i++) {
      m_bookViewInfos.get(i).setSheetSelected(nSheetBeforeInsert, false, false);
    }
    return curSheet;
  }

  /**
   * Returns true if column widths are measured in twips.
   *
   * @see #setColWidthInTwips
   */
  @Override
  public boolean isColWidthInTwips() {
    return m_bColWidthInTwips;
  }

  /**
   * Sets whether column widths are measured in twips, converting the existing column widths of all sheets.
   *
   * @see #isColWidthInTwips
   */
  public void setColWidthInTwips(final boolean bTwips) {
    int nSheets;
    int nSheet;

    if (bTwips != m_bColWidthInTwips) {
      // Existing widths are converted so columns keep their size under the new unit.
      m_bColWidthInTwips = bTwips;
      nSheets = getSheetCount();
      for (nSheet = 0; nSheet < nSheets; nSheet++) {
        final SheetImpl sheet = m_sheets.get(nSheet);
        final SheetViewInfo svi = sheet.getHeadlessSheetViewInfo();
        final Sizer sizer = new Sizer(3, sheet, svi, svi, false /* shiftKeyDown */, getTextLayout());

        // Default, header and every explicit column width are converted the same way.
        sheet.m_colInfo.m_nDefSize = (short) sizer.convertColWidth(sheet.m_colInfo.m_nDefSize, bTwips);
        sheet.m_colInfo.m_nHdrSize = (short) sizer.convertColWidth(sheet.m_colInfo.m_nHdrSize, bTwips);

        for (RCInfoItem item = sheet.m_colInfo.m_firstItem; item != null; item = item.m_next) {
          item.m_nSize = sizer.convertColWidth(item.m_nSize, bTwips);
        }
      }

      invalidate(128);
    }
  }

  /**
   * Sets the RGB contents of a palette entry.
   */
  public void setPaletteEntry(final int nColor, final int r, final int g, final int b) {
    getPalette().setRGB(nColor, r, g, b);

    invalidate(656);
  }

  @Override
  public void shrink() {
    for (int i = 0; i < getSheetCount(); i++) {
      m_sheets.get(i).shrink();
    }

    m_definedNames.shrink();
    m_cacheSheets.shrink();
    m_styleSheet.shrink();
    m_validationRules.shrink();
    m_dataSourceCollection.shrink();
    m_reportParameterCollection.shrink();
    m_dataQueryMasterCollection.shrink();
    super.shrink();
  }

  /**
   * Writes the document to an <code>ObjectOutputStream</code>.
   *
   * @param s
   *          if non-null, tells the saver which sheet is highlighted
   * @param oos
   *          the <code>ObjectOutputStream</code> to write to
   * @param nFormat
   *          the type of file @see #write
   */
  public void write(final Sheet s, final ObjectOutputStream oos, final short nFormat) throws IOException, F1Exception {
    final WriteParams writeParameters = new WriteParams(nFormat);
    final com.obvivio.io.OutputStream blobStream = new OOSOutputStream(oos);

    try {
      try {
        writeX(s, blobStream, writeParameters.getDocumentType(), //
            writeParameters.getDocumentSaveOptions(m_document), writeParameters.getDocumentSaveCallback());
      } finally {
        blobStream.release();
      }
    } catch (final Exception e) {
      throw new F1Exception((short) 19, e);
    }
  }

  /**
   * Writes the document to an <code>ObjectOutputStream</code>.
   *
   * @param s
   *          if non-null, tells the saver which sheet is highlighted
   * @param oos
   *          the <code>ObjectOutputStream</code> to write to
   * @param writeParameters
   *          contains parameters to control how the document is written
   */
  public void write(final Sheet s, final ObjectOutputStream oos, final WriteParams writeParameters) //
  throws IOException, F1Exception {
    final com.obvivio.io.OutputStream blobStream = new OOSOutputStream(oos);
    try {
      try {
        writeX(s, blobStream, writeParameters.getDocumentType(), //
            writeParameters.getDocumentSaveOptions(m_document), writeParameters.getDocumentSaveCallback());
      } finally {
        blobStream.release();
      }
    } catch (final Exception e) {
      throw new F1Exception((short) 19, e);
    }
  }

  /**
   * Writes the book to the write servlet on the host of the given URL.
   *
   * @return true if the book was written successfully.
   */
  boolean writeURL(final Sheet s, final String sURL, final WriteParams writeParameters) //
  throws IOException, F1Exception {
    final URL url = new URL(sURL);
    URL urlWriteURL;
    int nPort;

    nPort = url.getPort();
    // -1 means the URL gives no port, so the protocol's default port is used. The servlet path is
    // on the same host, with the original path passed as the file parameter.
    if (nPort == -1) {
      urlWriteURL = new URL(url.getProtocol(), url.getHost(), "/servlet/f1j_writeurl?file=" + url.getFile());
    } else {
      urlWriteURL = new URL(url.getProtocol(), url.getHost(), nPort, "/servlet/f1j_writeurl?file=" + url.getFile());
    }

    // The working file is updated only after a successful write.
    if (writeURLCore(s, new ServletConnection(urlWriteURL), writeParameters)) {
      m_workingFile = ARL.getARL(url);
      return true;
    }

    return false;
  }

  /**
   * Writes the book to a servlet on the given host.
   */
  boolean writeURL(final Sheet s, final String sHost, final int nPort, final String sPath, final String sPathTranslated, final WriteParams writeParameters)
      throws IOException, F1Exception {
    return writeURLCore(s, new ServletConnection(sHost, nPort, sPath, "?file=" + sPathTranslated), writeParameters);
  }

  /**
   * Writes to a servlet specified by a URL.
   *
   * @param s
   *          if non-null, tells the saver which sheet is highlighted
   */
  public boolean writeURL(final Sheet s, final URL url, final WriteParams writeParameters) throws IOException, F1Exception {
    return writeURLCore(s, new ServletConnection(url), writeParameters);
  }

  /**
   * Writes to a servlet specified by a ServletConnection.
   */
  private boolean writeURLCore(final Sheet s, final ServletConnection servletConnection, final WriteParams writeParameters) //
  throws MalformedURLException, IOException, F1Exception {
    boolean writeSuccessful;

    try {
      writeSuccessful = write(s, servletConnection.getOutputStream(), writeParameters);
      // The servlet's reply is read after writing, and the connection is closed even on failure.
      servletConnection.readResultString();
    } finally {
      servletConnection.disconnect();
    }

    return writeSuccessful;
  }

  public void transactCommit() throws F1Exception {
    // Discards the newest backup. With no backup, error 20 is thrown.
    if (m_prevTransaction != null) {
      transactDelete();
    } else {
      throwF1Exception((short) 20);
    }
  }

  public void transactDelete() {
    // Pops the top backup and drops its reference. Callers check m_prevTransaction first.
    final BookImpl trash = m_prevTransaction;
    m_prevTransaction = trash.m_prevTransaction;
    trash.m_prevTransaction = null;
    trash.decRefCount();
  }

  public void transactRollback() throws F1Exception {
    if (m_prevTransaction == null) {
      throwF1Exception((short) 20);
    }

    // Restores the newest backup into this book, then discards it.
    copy(m_prevTransaction);
    transactDelete();
  }

  /**
   * Starts a transaction. A backup copy of the book is saved in order to do a roll back.
   */
  public void transactStart() throws F1Exception {
    // The backup is an undo copy, so it never recalcs.
    BookImpl transaction = new BookImpl(m_group, true /* undo copy */);

    transaction.init(false /* invalidate */);
    transaction.copy(this);
    // The reference taken here keeps the backup alive until transactDelete.
    transaction.incRefCount();
    transaction.m_prevTransaction = m_prevTransaction;
    m_prevTransaction = transaction;
  }

  boolean isArrayFormulas() {
    return true;
  }

  public TextLayout getTextLayout() {
    // The first listener that supplies a layout wins. The result is null when none does.
    for (int i = 0; i < listenerCount; i++) {
      final TextLayout layout = listeners[i].createTextLayout();
      if (layout != null) {
        return layout;
      }
    }
    return null;
  }

  /**
   * Returns the default format.
   */
  @Override
  public Format getDefaultFormat() {
    return m_styleSheet.getDefaultFormat();
  }

  /**
   * Returns the default font.
   */
  @Override
  public Font getDefaultFont() {
    return m_styleSheet.getDefaultFont();
  }

  /**
   * Returns the default value format.
   */
  public ValueFormat getDefaultValueFormat() {
    return getStyleSheetImpl().getStandardValueFormat(kDefValFormatIndex);
  }

  /**
   * Returns the default validation rule.
   */
  public ValidationRule getDefaultValidationRule() {
    return getValidationRule(kDefValidationRuleIndex);
  }

  // check if a start and end sheet is valid
  public void checkSheets(final int startSheet, final int endSheet) throws F1Exception {
    // Both ends are inclusive: 0..getSheetCount() - 1.
    if (startSheet < 0 || endSheet >= getSheetCount() || startSheet > endSheet) {
      throwF1BadArgument();
    }
  }

  SheetImpl makeSheet(final int n, final boolean bInvalidate, final Reader r) {
    assert new Debug.AssertBlock() {
      @Override
      protected void run() {
        Reader.Auditor.verify(r, BookImpl.class);
      }
    }.result();
    // Appends sheets until index n exists.
    while (getSheetCount() <= n) {
      addSheet(false, bInvalidate);
    }
    return m_sheets.get(n);
  }

  /**
   * -1 means not yet measured. The width is measured once and kept after that.
   */
  int m_iDefaultCharWidth = -1;

  @Override
  public int convertColWidth(final int values, final boolean convertToTwips) {
    // Width of '0', from the text layout when a listener provides one.
    if (m_iDefaultCharWidth == -1) {
      final Font defFont = m_styleSheet.getDefaultFont();

      final TextLayout textLayout = getTextLayout();
      if (textLayout != null) {
        textLayout.setFont(defFont, 100);
        m_iDefaultCharWidth = textLayout.width('0');
        textLayout.releaseFont();
      } else {
        // Without a layout the width is estimated from the font height; for example, 200 twips
        // gives 7.
        m_iDefaultCharWidth = (int) (0.035 * defFont.getHeightTwips() + 0.5);
      }
    }

    // Values are in 1/256 of the character width. With width 7 at 96 dpi (vertical resolution),
    // 256 units convert to 105 twips, and 105 converts back to 256.
    return convertToTwips ? (int) (((double) m_iDefaultCharWidth / 256) / (getScreenResolutionY() / 1440.0) * (double) values + 0.5)
        : (int) ((getScreenResolutionY() / 1440.0 / ((double) m_iDefaultCharWidth / 256)) * (double) values + 0.5);
  }

  /**
   * Returns the style sheet
   */
  @Override
  public StyleSheet getStyleSheet() {
    return m_styleSheet.getAPI();
  }

  int getScreenResolutionX() {
    return PreferencesImpl.getPreferences(getGroup()).getScreenResolutionX();
  }

  int getScreenResolutionY() {
    return PreferencesImpl.getPreferences(getGroup()).getScreenResolutionY();
  }

  /**
   * The base used in resolving relative hyperlinks
   */
  private String m_strHyperlinkBase = null;

  @Override
  public void setHyperlinkBase(final String hyperlinkBase) {
    // An empty string is stored as null.
    m_strHyperlinkBase = (hyperlinkBase == null || hyperlinkBase.length() <= 0) ? null : hyperlinkBase;
  }

  @Override
  public String getHyperlinkBase() {
    return m_strHyperlinkBase;
  }

  public MessageLogger getMessageLogger() {
    return m_ml;
  }

  public void setXMLOptions(final XMLOptions xmlOpt) {
    m_xmlOpt = xmlOpt;
  }

  public XMLOptions getXMLOptions() {
    return m_xmlOpt;
  }

  @Override
  public ReportParameterCollection getReportParameterCollection() {
    // Parameters are not updated while the group is reading a file.
    final boolean bUpdate = !getGroup().isReadingFile();
    return getReportParameterCollection(bUpdate); // no update while a file is being read
  }

  /**
   * Get the book's report parameter collection, optionally updating it against the data source collection.
   *
   * @param bUpdateParameters
   *          Update the parameter list against the data source collection.
   */
  @Override
  public ReportParameterCollection getReportParameterCollection(final boolean bUpdateParameters) {
    if (bUpdateParameters) {
      updateReportParameterCollection();
    }
    return m_reportParameterCollection;
  }

  private void updateReportParameterCollection() {
    // A failed update is only dumped, and the collection stays as it was.
    if (m_reportParameterCollection.needsUpdate()) {
      try {
        m_reportParameterCollection.updateParameters(getDataSourceCollection());
      } catch (final Exception e) {
        dumpDebugInfo(e, "Exception while updating initial parameters");
      }
    }
  }

  public void setReportParameterCollection(final ReportParameterCollectionImpl newParameterCollection) throws F1Exception {
    // Stores a new collection built from the given one, not the given instance.
    m_reportParameterCollection = new ReportParameterCollectionImpl(newParameterCollection);
  }

  void setDesignMode() {
    int nSheet, nRange, nRanges;
    DataRangeCollection ranges;
    DataRange dr;
    try {
      for (nSheet = 0; nSheet < getSheetCount(); nSheet++) {
        ranges = getSheet(nSheet).getDataRangeCollection();
        nRanges = (ranges == null ? 0 : ranges.getSize());
        for (nRange = 0; nRange < nRanges; nRange++) {
          dr = ranges.getDataRange(nRange);
          dr.invokeDesignMode();
        }
      }
      invalidate(0);
    } finally {
      // Recalculates everything even if a data range fails to switch modes.
      recalcAllNow();
    }
  }

  public boolean hasDataRange() {
    int nSheet;
    int nRange;
    int nRanges;
    for (nSheet = 0; nSheet < getSheetCount(); nSheet++) {
      final DataRangeCollection ranges = getSheet(nSheet).getDataRangeCollection();
      nRanges = (ranges == null ? 0 : ranges.getSize());
      for (nRange = 0; nRange < nRanges; nRange++) {
        if (ranges.getDataRange(nRange) != null) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasReportRange() {
    int nSheet;
    int nRange;
    int nRanges;
    for (nSheet = 0; nSheet < getSheetCount(); nSheet++) {
      final DataRangeCollection ranges = getSheet(nSheet).getDataRangeCollection();
      nRanges = (ranges == null ? 0 : ranges.getSize());
      for (nRange = 0; nRange < nRanges; nRange++) {
        final DataRange r = ranges.getDataRange(nRange);
        // A range counts only when it reports itself as a report range and also implements
        // ReportRange.
        if (r != null && r.isReportRange() && r instanceof ReportRange) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasReportRangeTemplate() {
    int nSheet;
    int nRange;
    int nRanges;
    DataRange r;
    for (nSheet = 0; nSheet < getSheetCount(); nSheet++) {
      final DataRangeCollection ranges = getSheet(nSheet).getDataRangeCollection();
      nRanges = (ranges == null ? 0 : ranges.getSize());
      for (nRange = 0; nRange < nRanges; nRange++) {
        r = ranges.getDataRange(nRange);
        if (r != null && r.isReportRange() && r instanceof ReportRange) {
          if (((ReportRange) r).hasTemplate()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void setReportMode(final short mode) {
    // 1 is design mode, which is also the default.
    m_sViewMode = mode;
  }

  private short m_sViewMode = 1;

  @Override
  public short getReportMode() {
    return m_sViewMode;
  }

  @Override
  public boolean isReportModeDesign() {
    return getReportMode() == 1;
  }

  public void setCalcDataExtensionSourcesAsUsed() {
    int nSheet;
    for (nSheet = m_cacheSheets.getSize(); nSheet-- > 0; ) {
      getCacheSheet(nSheet).getSheet().setCalcDataExtensionSourcesAsUsed();
    }
    for (nSheet = getSheetCount(); nSheet-- > 0; ) {
      ((SheetImpl) getSheet(nSheet)).setCalcDataExtensionSourcesAsUsed();
    }
  }

  @Override
  public boolean isContainsDataRange() {
    // Any data source counts, even when no sheet has a data range.
    if (getDataSourceCollection().getSize() > 0) {
      return true;
    }

    int sheetCount = this.getSheetCount();
    for (int i = 0; i < sheetCount; i++) {
      final DataRangeCollection ranges = getSheet(i).getDataRangeCollection();
      if (ranges != null && ranges.getSize() > 0) {
        return true;
      }
    }

    return false;
  }

  @Override
  public CallbackManager getCallbackManager() {
    return getReportEventManager().getCallbackManager().getAPI();
  }

  public boolean isDoingCallback() {
    return getReportEventManager().getCallbackManager().isDoingCallback();
  }

  int m_nKeepClipboard = 0;

  void beginKeepClipboard() {
    // Nesting counter read by notifyModified; it must be balanced by endKeepClipboard.
    m_nKeepClipboard++;
  }

  void endKeepClipboard() {
    assert m_nKeepClipboard > 0;
    m_nKeepClipboard--;
  }

  public boolean contains(final SheetImpl sheet) {
    int index = getSheetCount();
    while (index-- > 0) {
      if (m_sheets.get(index) == sheet) {
        return true;
      }
    }
    return false;
  }

  public boolean contains(final DefinedName definedName) {
    int nIndex = getDefinedNameCount();
    while (nIndex-- > 0) {
      if (m_definedNames.getObject(nIndex) == definedName) {
        return true;
      }
    }
    return false;
  }

  public void closeDataSourceConnections() {
    assert getLogger().entering();

    getDataSourceCollection().releaseConnections();
    getDataSourceCollection().getDataSourceCollectionImpl().deleteConnections();

    assert getLogger().exiting();
  }

  // parameters - password - The new password to set.  Set to null to remove password protection.
  // parameters - protection - The protection flags to set.  Set to true to enable protection.
  // throws InvalidArgumentException - If any protection bits are set that aren't allowed.
  // throws AccessDeniedException - If the book has protection enabled and a new valid password isn't provided
  @Override
  public void setProtection(final boolean enableProtection, final String password, final int protectionFlags) //
  throws AccessDeniedException, InvalidArgumentException, ReportPreviewException {
    short nPwd = 0;

    // A null or empty password encrypts to 0, meaning no password.
    if (password != null && password.length() > 0) {
      nPwd = EncryptPassword.encryptPassword(password, false /* not case sensitive */, getGroup());
    }

    // When a password is set, any change, including turning protection off, needs that same
    // password.
    if (m_bEnableProtection && m_nProtectionPassword != 0 && m_nProtectionPassword != nPwd) {
      throw new AccessDeniedException(AccessDeniedException.eInvalidPassword);
    }

    m_bEnableProtection = enableProtection;

    if (m_bEnableProtection) {
      // Only bits 30 and 31 may be set; for example, Integer.MIN_VALUE passes and 1 fails. When
      // protection is turned off, the flags are left unchanged.
      if ((protectionFlags & 0x3fffffff) != 0) {
        throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
      }
      m_protectionFlags = protectionFlags;
    }

    // Store the new password
    m_nProtectionPassword = m_bEnableProtection ? nPwd : (short) 0;

    modified(true);
    invalidate(131072);
  }

  public int suspendProtection() {
    // Packs the password into the low 16 bits and the enabled state into bit 31; password 0x1234
    // with protection on gives 0x80001234.
    final int state = (m_nProtectionPassword & 0xFFFF) | (m_bEnableProtection ? 0x80000000 : 0);
    m_bEnableProtection = false;
    m_nProtectionPassword = 0;
    return state;
  }

  public void resumeProtection(final long state) {
    // The int sign-extends to 0xFFFFFFFF80001234L. The mask keeps only the enabled bits, so either
    // state round-trips.
    m_nProtectionPassword = (short) (state & 0xFFFFL);
    m_bEnableProtection = (state & 0xFFFFFFFF80000000L) != 0;
  }

  @Override
  public boolean isProtected() {
    // Protection is ignored while a callback is running.
    return m_bEnableProtection && !isDoingCallback();
  }

  @Override
  public boolean isPasswordProtected() {
    return m_bEnableProtection && m_nProtectionPassword != 0;
  }

  @Override
  public int getProtectionFlags() {
    return m_protectionFlags;
  }

  @Override
  public boolean isProhibited(final int protectionBits) {
    int nFlags = 0;
    // During a callback nothing is prohibited.
    if (!isDoingCallback() && m_bEnableProtection) {
      nFlags |= getProtectionFlags();
    }
    return (nFlags & protectionBits) != 0;
  }

  @Override
  public void checkProhibited(final int protectionBits) throws AccessDeniedException {
    if (isProhibited(protectionBits)) {
      throw new AccessDeniedException(AccessDeniedException.eBookIsProtected);
    }
  }

  @Override
  public void setMatrixScriptEnabled(final boolean enableMatrixScript) {
    getReportEventManager().getCallbackManager().setMatrixScriptEnabled(enableMatrixScript);
  }

  @Override
  public boolean isMatrixScriptEnabled() {
    return getReportEventManager().getCallbackManager().isMatrixScriptEnabled();
  }

  protected void checkForUnsupportedDataSources() throws F1Exception {
    m_dataSourceCollection.checkForUnsupportedDriver();
  }

  boolean isUndoCopy() {
    return m_bUndoCopy;
  }

  /**
   * Creates a view of this <code>Book</code>.
   *
   * @param bookListener
   *          is attached as a target for messages from this <code>Book</code>.
   * @return the new <code>BookViewInfo</code> instance.
   */
  public BookViewInfo createBookViewInfo(final BookListener bookListener) {
    BookViewInfo bookViewInfo = new BookViewInfo(this, bookListener);

    if (m_headlessBookViewInfo != null) {
      // A new view starts as a copy of the headless view.
      bookViewInfo.copy(m_headlessBookViewInfo);
    }

    bookViewInfo = m_bookViewInfos.add(bookViewInfo);
    return bookViewInfo;
  }

  int getBookViewInfoCount() {
    return m_bookViewInfos.getSize();
  }

  BookViewInfo getBookViewInfo(final int n) {
    return m_bookViewInfos.get(n);
  }

  SheetViewInfo getSheetViewInfo(final BookViewInfo bookViewInfo, final int nSheet) {
    return getSheetImpl(nSheet).getSheetViewInfo(bookViewInfo);
  }

  void fixupViewInfos() {
    int n;

    for (n = m_bookViewInfos.getSize(); n-- > 0; ) {
      final BookViewInfo bvi = m_bookViewInfos.get(n);
      if (bvi != null) {
        bvi.fixupSheets();
      }
    }
  }

  int getNextViewInfoSerialNumber() {
    // Serial numbers start at 0 and are never reused.
    return m_nNextViewInfoSerialNumber++;
  }

  public ReportEventManager getReportEventManager() {
    return m_reportModel.getEventManager();
  }

  public ReportModel getReportModel() {
    return m_reportModel;
  }

  private boolean m_bAdjustNumberForPercentage = false;

  public boolean isAdjustNumberForPercentageFormat() {
    return m_bAdjustNumberForPercentage;
  }

  public void setAdjustNumberForPercentageFormat(final boolean bAdjustNumberForPercentage) {
    m_bAdjustNumberForPercentage = bAdjustNumberForPercentage;
  }

  UndoableObject getDrawingUndoableObject() {
    return m_drawingGroupClient;
  }

}
