/*
 * Holds the designer's user settings in memory, loads them from a properties file in the
 * preferences directory, saves them back, and tells one registered listener after each change. The
 * constructor sets defaults first. read() then overwrites them from the file named for the current
 * major version, or from an earlier file if that one is missing. write() serializes every field
 * into a fresh file. Composite values such as rectangles, toolbar placements, dock settings and
 * file lists are stored as ';'-joined strings. The class also mirrors a few values held by
 * attached pivot, data and theme preference objects, whose change events flow back through
 * onChanged.
 */
package com.f1j.swing.designer;

import com.f1j.office.CompatibilityMode;
import com.f1j.office.PaletteMode;
import com.f1j.swing.tools.ToolbarPlacement;
import com.f1j.util.ChangeListener;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Locale;
import com.f1j.util.ObjConst;
import com.f1j.util.OsUtils;
import com.f1j.util.StringHelpers;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.UIManager;

/**
 * Extends the base preferences class for its path helpers such as getPreferencesPath, and
 * implements ChangeListener so it can follow the pivot, data and theme preference objects attached
 * through the init methods.
 */
public class Preferences extends com.f1j.util.Preferences implements ChangeListener {

    /**
     * The three pivot toolbar modes kept in m_tbPivot; setShowPivotToolbar maps any other value to
     * kPivotIfAnyShowToolbar.
     */
    public static final int kPivotDoNotShowToolbar = 0;
    public static final int kPivotIfAnyShowToolbar = 1;
    public static final int kPivotAlwayShowToolbar = 2;
    /**
     * The string constants below are the property names used in the file; renaming one makes
     * read() miss values saved under the old name, which then take a fallback or end the read.
     */
    private static final String kUndoLimit = "UndoLimit";
    private static final String kToolbarStandard = "ToolbarStandard";
    private static final String kToolbarFormat = "ToolbarFormat";
    private static final String kToolbarDrawing = "ToolbarDrawing";
    private static final String kToolbarForms = "ToolbarForms";
    /**
     * write() stores the current look and feel under both this key and kDefaultLookAndFeel, but
     * read() only consults kDefaultLookAndFeel.
     */
    private static final String kLookAndFeel = "LookAndFeel";
    private static final String kDefaultLookAndFeel = "DefaultLookAndFeel";
    private static final String kDesignerBounds = "DesignerBounds";
    private static final String kHelpBounds = "HelpBounds";
    private static final String kShowTips = "ShowTips";
    private static final String kLanguage = "Language";
    private static final String kRecentFileMaxCount = "RecentFileMaxCount";
    private static final String kRecentFiles = "RecentFiles";
    private static final String kDefaultFileLocation = "DefaultDocumentLocation";
    private static final String kUTF8 = "UTF8";
    private static final String kBigEndian = "BigEndian";
    private static final String kRefreshAllMode = "RefreshAllMode";
    private static final String kDigitSubstitution = "DigitSubstitution";
    private static final String kValidateXML = "ValidateXML";
    private static final String kDisplayMessagesOnErr = "DisplayMessagesOnError";
    private static final String kMessageDlgBounds = "MessagesBounds";
    private static final String kLogDRML = "LogDataRangeXML";
    private static final String kDRMLLogOnlyOnErr = "LogDataRangeXMLOnErrorOnly";
    private static final String kXMLLogPath = "XMLLogPath";
    private static final String kExtendedState = "ExtendedState";
    private static final String kBrowser = "Browser";
    private static final String kHelpFilePath = "HelpFilePath";
    private static final String kCallbackDir = "CallbackDir";
    private static final String kCallbackClass = "CallbackClass";
    private static final String kVTFParamVersion = "VTFParameterVersion";
    private static final String kShowFlatHeaders = "ShowFlatHeaders";
    private static final String kCacheQuery = "CacheQuery";
    private static final String kToolbarPivot = "ToolbarPTable";
    private static final String kPivotFieldList = "PivotFieldList";
    private static final String kPivotAllowSelection = "PivotAllowSelection";
    private static final String kPivotFieldListPlacement = "PTableFieldListPlacement";
    private static final String kPivotToolbarPlacement = "PTableToolbarPlacement";
    private static final String kFormsToolbarPlacement = "FormsToolbarPlacement";
    private static final String kDrawingToolbarPlacement = "DrawingToolbarPlacement";
    private static final String kFormattingToolbarPlacement = "FormattingToolbarPlacement";
    private static final String kStandardToolbarPlacement = "StandardToolbarPlacement";
    private static final String kWideDockSettings = "WideDockSettings";
    private static final String kInnerTallDockSettings = "InnerTallDockSettings";
    private static final String kOuterTallDockSettings = "OuterTallDockSetttings";
    private static final String kReportOutputWindowShowOnOutput = "ReportOutputWindowShowOnOutput";
    private static final String kReportViewType = "ReportViewType";
    private static final String kShowReportInExcel = "ShowReportInExcel";
    /**
     * Only consulted by read() when kReportViewType is absent, to derive the report view type;
     * write() never stores it.
     */
    private static final String kDefaultReportViewer = "DefaultReportViewer";
    private static final String kWantsReportRangeWarning = "WantsReportRangeWarning";
    private static final String kWantsGroupSelectWarning = "WantsGroupSelectWarning";
    private static final String kWantsNoSecurityIdWarning = "WantsNoSecurityWarning";
    private static final String kPreviousDisplayBounds = "PreviousDisplayBounds";
    private static final String kWantsDefaultAppConfirm = "WantsDefaultAppConfirm";
    private static final String kWantsGettingStartedDialog = "WantsGettingStartedDialog";
    private static final String kMenuToolbarPlacement = "MenuToolBarPlacement";
    private static final String kDataSetPreviewRowLimit = "DataSetPreviewRowLimit";
    private static final String kDataSetPreviewUseUniversalFont = "DataSetPreviewUseUniveralFont";
    private static final String kCompatibilityMode = "CompatibilityMode";
    private static final String kPDFUseCustomFontSearchPaths = "PDFUseCustomFontSearchPaths";
    private static final String kPDFCustomFontSearchPaths = "PDFCustomFontSearchPaths";
    private static final String kDefaultPaletteMode = "DefaultPaletteMode";
    private static final String kPDFLaunchViewer = "PDFLaunchViewer";
    private static final String kOfficeThemesLocation = "OfficeThemesLocation";
    private static final String kCustomThemesLocation = "CustomThemesLocation";
    /**
     * Fallback file, located through getPreviousPreferencesFile when the versioned file is not
     * found.
     */
    private static final String OLD_PROPERTIES_FILENAME = "f1j.properties";
    /**
     * Versioned file name that read() looks for first and write() always overwrites; a major
     * version of 14, for example, gives "f1j.14.properties".
     */
    private static final String PROPERTIES_FILENAME = "f1j." + Integer.toString(ObjConst.getMajorVersionNumber()) + ".properties";
    /**
     * Read only by loadDefaultXmlIntermediateOptions; nothing in this class writes it.
     */
    private static final String XML_PROPERTIES_FILENAME = "f1j." + Integer.toString(ObjConst.getMajorVersionNumber()) + ".xmldefault.properties";
    /**
     * The single party told about changes; null until setListener, and then preferencesChanged
     * does nothing.
     */
    private Listener m_listener;
    /**
     * When false, read() and write() do no file I/O, and the path checks keep the values they are
     * given.
     */
    private final boolean m_isApplication;
    private boolean m_bChartTips;
    private int m_iUndoLimit;
    private int m_lcidUI;
    private short m_eDigitSubstitution;
    private int m_iRecentFileMaxCount;
    private String m_lookAndFeel;
    private String m_defaultFileLocation;
    /**
     * Recent files, most recent first; the add and truncate paths keep it no longer than
     * m_iRecentFileMaxCount.
     */
    private String m_recentFiles[];
    private boolean m_bTbStandard;
    private boolean m_bTbFormat;
    private boolean m_bTbDrawing;
    private boolean m_bTbForms;
    /**
     * Expected to hold one of the kPivot constants; setShowPivotToolbar enforces that, but read()
     * stores the file's value unchecked.
     */
    private int m_tbPivot;
    private boolean m_bPivotFieldList;
    private boolean m_allowPivotSelections;
    private ToolbarPlacement m_menuToolbarPlacement;
    private ToolbarPlacement m_pivotFieldListPlacement;
    private ToolbarPlacement m_pivotToolbarPlacement;
    private ToolbarPlacement m_formsToolbarPlacement;
    private ToolbarPlacement m_drawingToolbarPlacement;
    private ToolbarPlacement m_formattingToolbarPlacement;
    private ToolbarPlacement m_standardToolbarPlacement;
    /**
     * Dock defaults, passed in the same argument order that readDockSettings uses; read() replaces
     * them only when the file has a non-empty value for the key.
     */
    private Dock.DockSettings m_wideDockSettings = new Dock.DockSettings(false, true, 200, "bottom");
    private Dock.DockSettings m_outerTallDockSettings = new Dock.DockSettings("left");
    private Dock.DockSettings m_innerTallDockSettings = new Dock.DockSettings("right");
    private boolean m_bUTF8;
    private boolean m_bBigEndian;
    private int m_VTFParamVer;
    /**
     * readBounds writes into this Rectangle in place, so it must be non-null before read();
     * setDefaults creates it.
     */
    private Rectangle m_helpRect;
    private Rectangle m_designerRect;
    private int m_nRefreshAllMode;
    private boolean m_bValidateXML;
    private boolean m_bDisplayMessagesOnErr;
    private Rectangle m_messageDlgRect;
    private boolean m_bLogDRML;
    private boolean m_bDRMLLogOnErrOnly;
    private String m_xmlLogPath;
    private String m_browser;
    private String m_helpPath;
    private String m_callbackDir;
    private String m_callbackClass;
    private boolean m_bShowFlatHeaders;
    private boolean m_bCacheQuery;
    private int m_nExtendedState;
    /**
     * Attached preference objects, null until the matching init method runs; onChanged tells them
     * apart by reference identity.
     */
    private com.f1j.ss.pivot.Preferences m_pivotPrefs;
    private com.f1j.data.Preferences m_dataPrefs;
    private com.f1j.drawing.theme.Preferences m_themePrefs;
    private boolean m_showReportInExcel;
    private boolean m_wantsReportRangeWarning;
    private boolean m_wantsGroupSelectWarning;
    private boolean m_wantsNoSecurityIdWarning;
    private boolean m_wantsDefaultAppWarning;
    private boolean m_wantsGettingStartedDialog = true;
    private boolean m_reportOutputWindowShowOnOutput;
    /**
     * Snapshot of the screen layout taken when this object is built; write() saves it, and read()
     * compares it with the saved one.
     */
    private final DisplayBounds m_displayBounds = new DisplayBounds();
    /**
     * True when no earlier layout was saved or the saved one differs from the current screens.
     */
    private boolean m_displayBoundsChanged;
    private int m_dataSetPreviewRowLimit;
    private boolean m_dataSetPreviewUseUniversalFont;
    private CompatibilityMode m_compatibilityMode;
    private boolean m_useCustomFontSearchPaths;
    /**
     * Final list changed in place; getCustomFontSearchPaths hands out copies.
     */
    private final List<String> m_customFontSearchPaths = new ArrayList<>();
    private boolean m_launchPDFViewer;
    private PaletteMode m_defaultPaletteMode;
    /**
     * Theme folder locations, null until read() or a theme change event sets them; initThemePrefs
     * pushes them into the theme preferences.
     */
    private String m_officeThemesLocation = null;
    private String m_customThemesLocation = null;

    /**
     * m_isApplication is assigned before setDefaults because the default file and log path checks
     * depend on it. setDefaults calls preferencesChanged, but no listener is set yet, so nobody is
     * notified. Since the logging call sits inside an assert, a failed mkdir is logged only when
     * assertions are enabled and is otherwise ignored.
     */
    Preferences(boolean isApplication) {
        m_isApplication = isApplication;
        if (m_isApplication) {
            try {
                getPreferencesPath().mkdir();
            } catch (Throwable t) {
                assert Debug.logException(t, "Preferences constructor got exception");
            }
        }
        setDefaults();
    }

    /**
     * Returns an empty Properties when not running as an application, when the XML defaults file
     * is absent, or when loading fails early; a load that fails partway returns the entries read
     * so far.
     */
    protected Properties loadDefaultXmlIntermediateOptions() {
        Properties properties = new Properties();
        FileInputStream inputStream = null;
        try {
            if (m_isApplication) {
                File file = new File(getPreferencesPath(), XML_PROPERTIES_FILENAME);
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                    properties.load(inputStream);
                }
            }
        } catch (Throwable t) {
            assert Debug.logException(t, "Preferences.loadDefaultXmlIntermediateOptions() got exception");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable t) {
                assert Debug.logException(t, "Preferences.loadDefaultXmlIntermediateOptions() got exception closing input stream");
            }
        }
        return properties;
    }

    /**
     * Pushes the stored field-list and selection flags into the pivot preferences before
     * registering as a listener, so these initial sets cannot come back through onChanged.
     */
    void initPivotPrefs(com.f1j.ss.pivot.Preferences prefs) {
        m_pivotPrefs = prefs;
        m_pivotPrefs.setIsShowingFieldList(m_bPivotFieldList);
        m_pivotPrefs.setSelectionEnabled(m_allowPivotSelections);
        m_pivotPrefs.addListener(this);
    }

    /**
     * The XML intermediate defaults come from the preferences returned by
     * Designer.getInstance().ensurePreferences(), not directly from this object; the listener is
     * registered last, as in initPivotPrefs.
     */
    void initDataPrefs(com.f1j.data.Preferences prefs) {
        m_dataPrefs = prefs;
        m_dataPrefs.setCacheQuery(m_bCacheQuery);
        m_dataPrefs.setDefaultIntermediateXmlOptions(Designer.getInstance().ensurePreferences().loadDefaultXmlIntermediateOptions());
        m_dataPrefs.addListener(this);
    }

    /**
     * If the office location is rejected, the exception is logged (outside an assert, so always)
     * and the custom location is not set; the listener is still registered.
     */
    void initThemePrefs(com.f1j.drawing.theme.Preferences prefs) {
        m_themePrefs = prefs;
        try {
            m_themePrefs.setOfficeThemesLocation(m_officeThemesLocation);
            m_themePrefs.setCustomThemesLocation(m_customThemesLocation);
        } catch (InvalidArgumentException ex) {
            Debug.logException(ex);
        }
        m_themePrefs.addListener(this);
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    void setListener(Listener listener) {
        m_listener = listener;
    }

    private void preferencesChanged() {
        if (m_listener != null) {
            m_listener.preferencesChanged();
        }
    }

    /**
     * Loads every setting from the file and notifies the listener even when nothing was read.
     * Settings are assigned in order, and any exception ends the loop of assignments: fields
     * already set keep the file's values, the rest keep their defaults, and the error is logged
     * only under assertions.
     */
    void read() {
        FileInputStream inputStream = null;
        try {
            if (m_isApplication) {
                // The help file path is taken only from the current versioned file, not from the
                // fallback file.
                boolean isNewHelpFileUpgrade = true;
                File file = getPreferencesFile(getPreferencesPath(), PROPERTIES_FILENAME);
                if (file == null) {
                    isNewHelpFileUpgrade = false;
                    file = getPreviousPreferencesFile(".properties", OLD_PROPERTIES_FILENAME);
                }
                if (file != null) {
                    inputStream = new FileInputStream(file);
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    // Keys read with Integer.parseInt and no fallback throw when missing, which
                    // ends the read at that point.
                    m_iUndoLimit = Integer.parseInt(properties.getProperty(kUndoLimit));
                    m_bTbStandard = Boolean.valueOf(properties.getProperty(kToolbarStandard));
                    m_bTbFormat = Boolean.valueOf(properties.getProperty(kToolbarFormat));
                    m_bTbDrawing = Boolean.valueOf(properties.getProperty(kToolbarDrawing));
                    m_bTbForms = Boolean.valueOf(properties.getProperty(kToolbarForms));
                    m_lookAndFeel = properties.getProperty(kDefaultLookAndFeel);
                    // readBounds fills the existing rectangle; a missing value yields an empty
                    // token array and an index exception.
                    readBounds(properties.getProperty(kDesignerBounds), m_designerRect);
                    readBounds(properties.getProperty(kHelpBounds), m_helpRect);
                    m_bChartTips = Boolean.valueOf(properties.getProperty(kShowTips));
                    m_lcidUI = Integer.parseInt(properties.getProperty(kLanguage));
                    m_iRecentFileMaxCount = Integer.parseInt(properties.getProperty(kRecentFileMaxCount));
                    // Must follow the max-count assignment above, since adding files checks
                    // against m_iRecentFileMaxCount.
                    readRecentFiles(properties.getProperty(kRecentFiles));
                    // Replaces a stored location that no longer exists with the user document
                    // directory.
                    checkDefaultFileLocation(properties.getProperty(kDefaultFileLocation));
                    m_bUTF8 = Boolean.valueOf(properties.getProperty(kUTF8));
                    m_bBigEndian = Boolean.valueOf(properties.getProperty(kBigEndian));
                    m_nRefreshAllMode = Integer.valueOf(properties.getProperty(kRefreshAllMode));
                    m_bValidateXML = Boolean.valueOf(properties.getProperty(kValidateXML));
                    m_bDisplayMessagesOnErr = Boolean.valueOf(properties.getProperty(kDisplayMessagesOnErr));
                    readBounds(properties.getProperty(kMessageDlgBounds), m_messageDlgRect);
                    m_bLogDRML = Boolean.valueOf(properties.getProperty(kLogDRML));
                    m_bDRMLLogOnErrOnly = Boolean.valueOf(properties.getProperty(kDRMLLogOnlyOnErr));
                    // In application mode a missing key gives new File(null) inside
                    // checkDefaultLogPath, which throws a NullPointerException.
                    checkDefaultLogPath(properties.getProperty(kXMLLogPath));
                    m_browser = properties.getProperty(kBrowser);
                    if (isNewHelpFileUpgrade) {
                        m_helpPath = properties.getProperty(kHelpFilePath);
                    }
                    m_callbackDir = properties.getProperty(kCallbackDir);
                    m_callbackClass = properties.getProperty(kCallbackClass);
                    m_VTFParamVer = Integer.parseInt(properties.getProperty(kVTFParamVersion));
                    // From here on most keys carry a fallback, so a file lacking them still loads.
                    m_bShowFlatHeaders = Boolean.valueOf(properties.getProperty(kShowFlatHeaders, "true"));
                    m_bCacheQuery = Boolean.valueOf(properties.getProperty(kCacheQuery, "true"));
                    m_eDigitSubstitution = Short.valueOf(properties.getProperty(kDigitSubstitution, String.valueOf(2)));
                    m_nExtendedState = Integer.valueOf(properties.getProperty(kExtendedState, String.valueOf(0)));
                    // The stored int is narrowed to short and widened back; for example a stored 2
                    // stays 2, and it is not checked against the kPivot constants.
                    m_tbPivot = Integer.valueOf(properties.getProperty(kToolbarPivot, String.valueOf(1))).shortValue();
                    m_bPivotFieldList = Boolean.valueOf(properties.getProperty(kPivotFieldList, "true"));
                    m_allowPivotSelections = Boolean.valueOf(properties.getProperty(kPivotAllowSelection, "true"));
                    // A missing placement uses the given side and dock flag with -1 for the docked
                    // position, unlike setDefaults, which uses Integer.MAX_VALUE.
                    m_pivotFieldListPlacement = readToolbarPlacement(properties.getProperty(kPivotFieldListPlacement), (short) 3, true);
                    m_pivotToolbarPlacement = readToolbarPlacement(properties.getProperty(kPivotToolbarPlacement), (short) 1, false);
                    m_formsToolbarPlacement = readToolbarPlacement(properties.getProperty(kFormsToolbarPlacement), (short) 0, true);
                    m_drawingToolbarPlacement = readToolbarPlacement(properties.getProperty(kDrawingToolbarPlacement), (short) 1, true);
                    m_formattingToolbarPlacement = readToolbarPlacement(properties.getProperty(kFormattingToolbarPlacement), (short) 0, true);
                    m_standardToolbarPlacement = readToolbarPlacement(properties.getProperty(kStandardToolbarPlacement), (short) 0, true);
                    m_reportOutputWindowShowOnOutput = Boolean.valueOf(properties.getProperty(kReportOutputWindowShowOnOutput));
                    m_wideDockSettings = readDockSettings(properties.getProperty(kWideDockSettings), m_wideDockSettings);
                    m_innerTallDockSettings = readDockSettings(properties.getProperty(kInnerTallDockSettings), m_innerTallDockSettings);
                    m_outerTallDockSettings = readDockSettings(properties.getProperty(kOuterTallDockSettings), m_outerTallDockSettings);
                    // Derives the view type from the stored viewer plus one when no view type is
                    // saved. A stored viewer of 1 gives "2", so defaultShowInExcel becomes true;
                    // with neither key, "0" gives "1", so it is false. The removals only touch
                    // this local Properties.
                    if (properties.getProperty(kReportViewType) == null) {
                        properties.setProperty(kReportViewType, Short.toString((short)(Integer.valueOf(properties.getProperty(kDefaultReportViewer, "0")) + 1)));
                        properties.remove(kDefaultReportViewer);
                    }
                    boolean defaultShowInExcel = false;
                    String reportViewType = properties.getProperty(kReportViewType);
                    if (reportViewType != null) {
                        defaultShowInExcel = Integer.valueOf(reportViewType) == 2;
                        properties.remove(kReportViewType);
                    }
                    // An explicit kShowReportInExcel value takes precedence over the default
                    // derived above.
                    m_showReportInExcel = Boolean.valueOf(properties.getProperty(kShowReportInExcel, Boolean.toString(defaultShowInExcel)));
                    m_wantsReportRangeWarning = Boolean.valueOf(properties.getProperty(kWantsReportRangeWarning, "true"));
                    m_wantsGroupSelectWarning = Boolean.valueOf(properties.getProperty(kWantsGroupSelectWarning, "true"));
                    m_wantsNoSecurityIdWarning = Boolean.valueOf(properties.getProperty(kWantsNoSecurityIdWarning, "true"));
                    // A missing key passes "", which displayBoundsChanged treats as changed.
                    m_displayBoundsChanged = displayBoundsChanged(properties.getProperty(kPreviousDisplayBounds, ""));
                    m_wantsDefaultAppWarning = Boolean.valueOf(properties.getProperty(kWantsDefaultAppConfirm, "true"));
                    m_wantsGettingStartedDialog = Boolean.valueOf(properties.getProperty(kWantsGettingStartedDialog, "true"));
                    m_menuToolbarPlacement = readToolbarPlacement(properties.getProperty(kMenuToolbarPlacement), (short) 0, true);
                    m_dataSetPreviewRowLimit = Integer.valueOf(properties.getProperty(kDataSetPreviewRowLimit, "100"));
                    m_dataSetPreviewUseUniversalFont = Boolean.valueOf(properties.getProperty(kDataSetPreviewUseUniversalFont, "false"));
                    // An unknown stored name makes valueOf throw IllegalArgumentException and ends
                    // the read.
                    m_compatibilityMode = CompatibilityMode.valueOf(properties.getProperty(kCompatibilityMode, CompatibilityMode.OFFICE_97.name()));
                    m_useCustomFontSearchPaths = Boolean.valueOf(properties.getProperty(kPDFUseCustomFontSearchPaths, "false"));
                    readCustomFontSearchPaths(properties.getProperty(kPDFCustomFontSearchPaths));
                    m_defaultPaletteMode = PaletteMode.valueOf(properties.getProperty(kDefaultPaletteMode, PaletteMode.LEGACY.name()));
                    m_launchPDFViewer = Boolean.valueOf(properties.getProperty(kPDFLaunchViewer, "true"));
                    // These may be null; they reach the theme preferences only when initThemePrefs
                    // copies them, or when a later theme event overwrites them.
                    m_officeThemesLocation = properties.getProperty(kOfficeThemesLocation);
                    m_customThemesLocation = properties.getProperty(kCustomThemesLocation);
                }
            }
        } catch (Throwable t) {
            assert Debug.logException(t, "Preferences.read() got exception");
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable t) {
                assert Debug.logException(t, "Preferences.read() got exception closing input stream");
            }
        }
        // Runs after the file is closed, whether the read succeeded, failed partway or was
        // skipped.
        preferencesChanged();
    }

    /**
     * Stores "" in place of null because Properties, being a Hashtable, rejects null values.
     */
    private static void put(Properties properties, String name, String value) {
        try {
            properties.put(name, value == null ? "" : value);
        } catch (Exception e) {
            assert Debug.logException(e, "Preferences.put(" + name + ") got exception");
        }
    }

    /**
     * Also used for the short digit-substitution value, which widens to int.
     */
    private static void put(Properties properties, String name, int value) {
        try {
            put(properties, name, String.valueOf(value));
        } catch (Exception e) {
            assert Debug.logException(e, "Preferences.put(" + name + ") got exception");
        }
    }

    private static void put(Properties properties, String name, boolean value) {
        try {
            put(properties, name, String.valueOf(value));
        } catch (Exception e) {
            assert Debug.logException(e, "Preferences.put(" + name + ") got exception");
        }
    }

    /**
     * Writes every field into a new Properties object and overwrites the versioned file; the old
     * and XML-default files are never written. The migration keys removed during read() are not
     * written back, since kShowReportInExcel now holds that choice. In non-application mode
     * nothing happens.
     */
    void write() {
        FileOutputStream outputStream = null;
        try {
            if (m_isApplication) {
                Properties properties = new Properties();
                put(properties, kUndoLimit, m_iUndoLimit);
                put(properties, kToolbarStandard, m_bTbStandard);
                put(properties, kToolbarFormat, m_bTbFormat);
                put(properties, kToolbarDrawing, m_bTbDrawing);
                put(properties, kToolbarForms, m_bTbForms);
                // Records the look and feel active at save time, not m_lookAndFeel.
                put(properties, kLookAndFeel, UIManager.getLookAndFeel().getClass().getName());
                put(properties, kDefaultLookAndFeel, UIManager.getLookAndFeel().getClass().getName());
                writeBounds(properties, kDesignerBounds, m_designerRect);
                writeBounds(properties, kHelpBounds, m_helpRect);
                put(properties, kShowTips, m_bChartTips);
                put(properties, kLanguage, m_lcidUI);
                put(properties, kRecentFileMaxCount, m_iRecentFileMaxCount);
                writeStringArray(properties, kRecentFiles, m_recentFiles);
                put(properties, kDefaultFileLocation, m_defaultFileLocation);
                put(properties, kUTF8, m_bUTF8);
                put(properties, kBigEndian, m_bBigEndian);
                put(properties, kRefreshAllMode, m_nRefreshAllMode);
                put(properties, kValidateXML, m_bValidateXML);
                put(properties, kDisplayMessagesOnErr, m_bDisplayMessagesOnErr);
                writeBounds(properties, kMessageDlgBounds, m_messageDlgRect);
                put(properties, kLogDRML, m_bLogDRML);
                put(properties, kDRMLLogOnlyOnErr, m_bDRMLLogOnErrOnly);
                put(properties, kXMLLogPath, m_xmlLogPath);
                put(properties, kBrowser, m_browser);
                put(properties, kHelpFilePath, m_helpPath);
                put(properties, kCallbackDir, m_callbackDir);
                put(properties, kCallbackClass, m_callbackClass);
                put(properties, kVTFParamVersion, m_VTFParamVer);
                put(properties, kShowFlatHeaders, m_bShowFlatHeaders);
                put(properties, kCacheQuery, m_bCacheQuery);
                put(properties, kDigitSubstitution, m_eDigitSubstitution);
                put(properties, kExtendedState, m_nExtendedState);
                put(properties, kToolbarPivot, m_tbPivot);
                put(properties, kPivotFieldList, m_bPivotFieldList);
                put(properties, kPivotAllowSelection, m_allowPivotSelections);
                writeToolbarPlacement(properties, kPivotFieldListPlacement, m_pivotFieldListPlacement);
                writeToolbarPlacement(properties, kPivotToolbarPlacement, m_pivotToolbarPlacement);
                writeToolbarPlacement(properties, kFormsToolbarPlacement, m_formsToolbarPlacement);
                writeToolbarPlacement(properties, kDrawingToolbarPlacement, m_drawingToolbarPlacement);
                writeToolbarPlacement(properties, kFormattingToolbarPlacement, m_formattingToolbarPlacement);
                writeToolbarPlacement(properties, kStandardToolbarPlacement, m_standardToolbarPlacement);
                put(properties, kReportOutputWindowShowOnOutput, m_reportOutputWindowShowOnOutput);
                writeDockSettings(properties, kWideDockSettings, m_wideDockSettings);
                writeDockSettings(properties, kInnerTallDockSettings, m_innerTallDockSettings);
                writeDockSettings(properties, kOuterTallDockSettings, m_outerTallDockSettings);
                put(properties, kShowReportInExcel, m_showReportInExcel);
                put(properties, kWantsReportRangeWarning, m_wantsReportRangeWarning);
                put(properties, kWantsGroupSelectWarning, m_wantsGroupSelectWarning);
                put(properties, kWantsNoSecurityIdWarning, m_wantsNoSecurityIdWarning);
                writeDisplayBounds(properties, kPreviousDisplayBounds, m_displayBounds);
                put(properties, kWantsDefaultAppConfirm, m_wantsDefaultAppWarning);
                put(properties, kWantsGettingStartedDialog, m_wantsGettingStartedDialog);
                writeToolbarPlacement(properties, kMenuToolbarPlacement, m_menuToolbarPlacement);
                put(properties, kDataSetPreviewRowLimit, m_dataSetPreviewRowLimit);
                put(properties, kDataSetPreviewUseUniversalFont, m_dataSetPreviewUseUniversalFont);
                put(properties, kCompatibilityMode, m_compatibilityMode.name());
                put(properties, kPDFUseCustomFontSearchPaths, m_useCustomFontSearchPaths);
                // An entry that contains ';', or an empty entry, does not survive the round trip,
                // because tokenize splits on ';' and skips empty tokens.
                writeStringArray(properties, kPDFCustomFontSearchPaths, m_customFontSearchPaths.toArray(new String[m_customFontSearchPaths.size()]));
                put(properties, kDefaultPaletteMode, m_defaultPaletteMode.name());
                put(properties, kPDFLaunchViewer, m_launchPDFViewer);
                put(properties, kOfficeThemesLocation, m_officeThemesLocation);
                put(properties, kCustomThemesLocation, m_customThemesLocation);
                // Creates the directory again in case the constructor's mkdir failed or the folder
                // was removed since.
                File propertiesPath = getPreferencesPath();
                if (!propertiesPath.exists()) {
                    propertiesPath.mkdir();
                }
                outputStream = new FileOutputStream(new File(getPreferencesPath(), PROPERTIES_FILENAME));
                properties.save(outputStream, null);
            }
        } catch (Throwable t) {
            assert Debug.logException(t, "Preferences.write() got exception");
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Throwable t) {
                assert Debug.logException(t, "Preferences.write() got exception closing output stream");
            }
        }
    }

    void setUndoLimit(int undoLimit) {
        m_iUndoLimit = undoLimit;
        preferencesChanged();
    }

    int getUndoLimit() {
        return m_iUndoLimit;
    }

    /**
     * read() can leave m_lookAndFeel null when kDefaultLookAndFeel is missing; the system look and
     * feel is returned in that case.
     */
    String getLookAndFeel() {
        if (m_lookAndFeel == null) {
            return UIManager.getSystemLookAndFeelClassName();
        }
        return m_lookAndFeel;
    }

    void setLookAndFeel(String name) {
        m_lookAndFeel = name;
        preferencesChanged();
    }

    public boolean showReportInExcel() {
        return m_showReportInExcel;
    }

    public void setShowReportInExcel(boolean showReportInExcel) {
        m_showReportInExcel = showReportInExcel;
        preferencesChanged();
    }

    int getLocale() {
        return m_lcidUI;
    }

    void setLocale(int lcidUI) {
        m_lcidUI = lcidUI;
        preferencesChanged();
    }

    short getDigitSubstitution() {
        return m_eDigitSubstitution;
    }

    void setDigitSubstitution(short eDigitSubstitution) {
        m_eDigitSubstitution = eDigitSubstitution;
        preferencesChanged();
    }

    String getDefaultFileLocation() {
        return m_defaultFileLocation;
    }

    void setDefaultFileLocation(String defaultFileLocation) {
        m_defaultFileLocation = defaultFileLocation;
        preferencesChanged();
    }

    public String getCallbackDir() {
        return m_callbackDir;
    }

    public void setCallbackDir(String callbackDir) {
        m_callbackDir = callbackDir;
        preferencesChanged();
    }

    public String getCallbackClass() {
        return m_callbackClass;
    }

    public void setCallbackClass(String callbackClass) {
        m_callbackClass = callbackClass;
        preferencesChanged();
    }

    public void setVTFParamVersion(int paramVer) {
        m_VTFParamVer = paramVer;
        preferencesChanged();
    }

    public int getVTFParamVersion() {
        return m_VTFParamVer;
    }

    boolean isChartTips() {
        return m_bChartTips;
    }

    void setChartTips(boolean chartTips) {
        m_bChartTips = chartTips;
        preferencesChanged();
    }

    boolean isShowStandardToolbar() {
        return m_bTbStandard;
    }

    void setShowStandardToolbar(boolean showStandardToolbar) {
        m_bTbStandard = showStandardToolbar;
        preferencesChanged();
    }

    boolean isShowFormatToolbar() {
        return m_bTbFormat;
    }

    void setShowFormatToolbar(boolean showFormatToolbar) {
        m_bTbFormat = showFormatToolbar;
        preferencesChanged();
    }

    boolean isShowDrawingToolbar() {
        return m_bTbDrawing;
    }

    void setShowDrawingToolbar(boolean showDrawingToolbar) {
        m_bTbDrawing = showDrawingToolbar;
        preferencesChanged();
    }

    boolean isShowFormsToolbar() {
        return m_bTbForms;
    }

    void setShowFormsToolbar(boolean showFormsToolbar) {
        m_bTbForms = showFormsToolbar;
        preferencesChanged();
    }

    /**
     * Both checks are false for kPivotDoNotShowToolbar.
     */
    boolean isAlwaysShowPivotToolbar() {
        return m_tbPivot == kPivotAlwayShowToolbar;
    }

    boolean isShowPivotToolbarIfAny() {
        return m_tbPivot == kPivotIfAnyShowToolbar;
    }

    /**
     * Any value outside the three constants, for example 7, is stored as kPivotIfAnyShowToolbar;
     * the listener is notified in every case.
     */
    void setShowPivotToolbar(int showPivotToolbar) {
        switch (showPivotToolbar) {
            case kPivotDoNotShowToolbar:
            case kPivotIfAnyShowToolbar:
            case kPivotAlwayShowToolbar:
                m_tbPivot = showPivotToolbar;
                break;
            default:
                m_tbPivot = kPivotIfAnyShowToolbar;
        }
        preferencesChanged();
    }

    /**
     * The placement getters return the stored objects themselves, so a caller's changes to them
     * are saved by the next write().
     */
    ToolbarPlacement getPivotFieldListPlacement() {
        return m_pivotFieldListPlacement;
    }

    ToolbarPlacement getPivotToolbarPlacement() {
        return m_pivotToolbarPlacement;
    }

    ToolbarPlacement getFormsToolbarPlacement() {
        return m_formsToolbarPlacement;
    }

    ToolbarPlacement getDrawingToolbarPlacement() {
        return m_drawingToolbarPlacement;
    }

    ToolbarPlacement getFormattingToolbarPlacement() {
        return m_formattingToolbarPlacement;
    }

    ToolbarPlacement getStandardToolbarPlacement() {
        return m_standardToolbarPlacement;
    }

    ToolbarPlacement getMenuToolbarPlacement() {
        return m_menuToolbarPlacement;
    }

    Dock.DockSettings getWideDockSettings() {
        return m_wideDockSettings;
    }

    /**
     * The dock setters do not notify the listener; the new value is only picked up by the next
     * write().
     */
    void setWideDockSettings(Dock.DockSettings wideDockSettings) {
        m_wideDockSettings = wideDockSettings;
    }

    Dock.DockSettings getInnerTallDockSettings() {
        return m_innerTallDockSettings;
    }

    void setInnerTallDockSettings(Dock.DockSettings innerTallDockSettings) {
        m_innerTallDockSettings = innerTallDockSettings;
    }

    Dock.DockSettings getOuterTallDockSettings() {
        return m_outerTallDockSettings;
    }

    void setOuterTallDockSettings(Dock.DockSettings outerTallDockSettings) {
        m_outerTallDockSettings = outerTallDockSettings;
    }

    boolean isUTF8() {
        return m_bUTF8;
    }

    void setUTF8(boolean UTF8) {
        m_bUTF8 = UTF8;
        preferencesChanged();
    }

    boolean isBigEndian() {
        return m_bBigEndian;
    }

    void setBigEndian(boolean bigEndian) {
        m_bBigEndian = bigEndian;
        preferencesChanged();
    }

    /**
     * Returns the live rectangle, which readBounds also updates in place.
     */
    Rectangle getHelpRect() {
        return m_helpRect;
    }

    void setHelpRect(Rectangle helpRect) {
        m_helpRect = helpRect;
        preferencesChanged();
    }

    Rectangle getDesignerRect() {
        return m_designerRect;
    }

    void setDesignerRect(Rectangle designerRect) {
        m_designerRect = designerRect;
        preferencesChanged();
    }

    int getRecentFileMaxCount() {
        return m_iRecentFileMaxCount;
    }

    int getRecentFileCount() {
        return m_recentFiles.length;
    }

    /**
     * Returns a copy, so callers cannot reorder or resize the stored list.
     */
    String[] getRecentFiles() {
        String copy[] = new String[m_recentFiles.length];
        System.arraycopy(m_recentFiles, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Accepts 0 to 9; anything else throws F1Exception with code 2. Lowering the limit keeps only
     * the most recent entries, e.g. four files with rfmc 2 keep the first two, and raising it
     * leaves the list as it is.
     */
    void setRecentFileMaxCount(int rfmc) throws F1Exception {
        if (rfmc < 0 || rfmc > 9) {
            throw new F1Exception((short) 2);
        }
        if (rfmc < m_iRecentFileMaxCount) {
            String tmp[] = new String[Math.min(rfmc, m_recentFiles.length)];
            System.arraycopy(m_recentFiles, 0, tmp, 0, tmp.length);
            m_recentFiles = tmp;
        }
        m_iRecentFileMaxCount = rfmc;
        preferencesChanged();
    }

    /**
     * A valid path that exists moves to the front, e.g. [b, a] opening a gives [b] and then [a,
     * b]; an invalid or missing path is removed if present. Matching ignores case, and the
     * listener may be notified several times per call.
     */
    void updateRecentFileList(String filePath, boolean isValid) {
        File f = new File(filePath);
        boolean alreadyInDatabase = getIndexInRecentFileList(filePath) != -1;
        if (isValid && f.exists()) {
            if (!alreadyInDatabase) {
                addToRecentFileList(filePath);
            } else {
                removeFromRecentFileList(filePath);
                addToRecentFileList(filePath);
            }
        } else if (alreadyInDatabase) {
            removeFromRecentFileList(filePath);
        }
        preferencesChanged();
    }

    int getRefreshAllMode() {
        return m_nRefreshAllMode;
    }

    void setRefreshAllMode(int refreshAllMode) {
        m_nRefreshAllMode = refreshAllMode;
        preferencesChanged();
    }

    boolean getValidateXML() {
        return m_bValidateXML;
    }

    void setValidateXML(boolean validateXML) {
        m_bValidateXML = validateXML;
        preferencesChanged();
    }

    boolean getDisplayMessagesOnErr() {
        return m_bDisplayMessagesOnErr;
    }

    void setDisplayMessagesOnErr(boolean displayMessagesOnErr) {
        m_bDisplayMessagesOnErr = displayMessagesOnErr;
        preferencesChanged();
    }

    boolean wantsReportRangeWarning() {
        return m_wantsReportRangeWarning;
    }

    void setWantsReportRangeWarning(boolean wantsReportRangeWarning) {
        m_wantsReportRangeWarning = wantsReportRangeWarning;
        preferencesChanged();
    }

    public boolean wantsGroupSelectWarning() {
        return m_wantsGroupSelectWarning;
    }

    public void setWantsGroupSelectWarning(boolean wantsGroupSelectWarning) {
        m_wantsGroupSelectWarning = wantsGroupSelectWarning;
        preferencesChanged();
    }

    public boolean wantsNoSecurityIdWarning() {
        return m_wantsNoSecurityIdWarning;
    }

    public void setWantsNoSecurityIdWarning(boolean wantsNoSecurityIdWarning) {
        m_wantsNoSecurityIdWarning = wantsNoSecurityIdWarning;
        preferencesChanged();
    }

    public boolean wantsDefaultAppConfirm() {
        return m_wantsDefaultAppWarning;
    }

    public void setWantsDefaultAppConfirm(boolean wants) {
        m_wantsDefaultAppWarning = wants;
        preferencesChanged();
    }

    public boolean wantsGettingStartedDialog() {
        return m_wantsGettingStartedDialog;
    }

    public void setWantsGettingStartedDialog(boolean wants) {
        m_wantsGettingStartedDialog = wants;
        preferencesChanged();
    }

    void setBrowser(String browser) {
        m_browser = browser;
        preferencesChanged();
    }

    String getBrowser() {
        return m_browser;
    }

    void setHelpFilePath(String helpPath) {
        m_helpPath = helpPath;
        preferencesChanged();
    }

    String getHelpFilePath() {
        return m_helpPath;
    }

    Rectangle getMessageDlgRect() {
        return m_messageDlgRect;
    }

    void setMessageDlgRect(Rectangle messageDlgRect) {
        m_messageDlgRect = messageDlgRect;
        preferencesChanged();
    }

    void setLogDRML(boolean logDRML) {
        m_bLogDRML = logDRML;
        preferencesChanged();
    }

    boolean getLogDRML() {
        return m_bLogDRML;
    }

    void setDRMLLogOnErrOnly(boolean DRMLLogOnlyOnErr) {
        m_bDRMLLogOnErrOnly = DRMLLogOnlyOnErr;
        preferencesChanged();
    }

    boolean getDRMLLogOnErrOnly() {
        return m_bDRMLLogOnErrOnly;
    }

    void setXMLLogPath(String xmlLogPath) {
        m_xmlLogPath = xmlLogPath;
        preferencesChanged();
    }

    String getXMLLogPath() {
        return m_xmlLogPath;
    }

    int getExtendedState() {
        return m_nExtendedState;
    }

    void setExtendedState(int extendedState) {
        m_nExtendedState = extendedState;
        preferencesChanged();
    }

    /**
     * Puts the file at the front. When the list is full, the oldest entry is dropped: limit 4 with
     * [a, b, c, d], adding e, gives [e, a, b, c]. Does nothing to the list when the limit is 0 or
     * the file does not exist, and does not check for duplicates, so callers remove an existing
     * entry first.
     */
    private void addToRecentFileList(String fileName) {
        if (m_iRecentFileMaxCount > 0) {
            if (new File(fileName).exists()) {
                boolean isFull = m_recentFiles.length == m_iRecentFileMaxCount;
                String tmp[] = new String[m_recentFiles.length + (isFull ? 0 : 1)];
                tmp[0] = fileName;
                System.arraycopy(m_recentFiles, 0, tmp, 1, m_recentFiles.length - (isFull ? 1 : 0));
                m_recentFiles = tmp;
            }
        }
        preferencesChanged();
    }

    /**
     * Linear, case-insensitive search; returns the first match or -1.
     */
    private int getIndexInRecentFileList(String fileName) {
        for (int i = 0; i < m_recentFiles.length; i++) {
            if (m_recentFiles[i].equalsIgnoreCase(fileName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Precondition: fileName is in the list, as both callers check first. The new array is sized
     * one shorter, so an absent name would leave no room for all the entries.
     */
    private void removeFromRecentFileList(String fileName) {
        String tmp[] = new String[m_recentFiles.length - 1];
        int indexInRecentFileList = getIndexInRecentFileList(fileName);
        int next = 0;
        for (int i = 0; i < m_recentFiles.length; i++) {
            if (i != indexInRecentFileList) {
                tmp[next++] = m_recentFiles[i];
            }
        }
        m_recentFiles = tmp;
        preferencesChanged();
    }

    /**
     * In application mode, a location that does not exist is replaced by the user document
     * directory; setDefaults passes "" here. Otherwise the value is stored as given.
     */
    private void checkDefaultFileLocation(String defaultFileLocation) {
        if (m_isApplication && !(new File(StringHelpers.toEmptyIfPossible(defaultFileLocation)).exists())) {
            defaultFileLocation = OsUtils.getUserDocumentDirectory();
        }
        m_defaultFileLocation = defaultFileLocation;
        preferencesChanged();
    }

    /**
     * In application mode, a log path that does not exist becomes the canonical "xml_logs" folder
     * under the user home; if canonicalizing fails, the given path is kept.
     */
    private void checkDefaultLogPath(String logPath) {
        if (m_isApplication) {
            if (!(new File(logPath).exists())) {
                File f = new File(getUserHomeDirectory(), "xml_logs");
                try {
                    m_xmlLogPath = f.getCanonicalPath();
                } catch (Exception e) {
                    m_xmlLogPath = logPath;
                }
            } else {
                m_xmlLogPath = logPath;
            }
        } else {
            m_xmlLogPath = logPath;
        }
        preferencesChanged();
    }

    /**
     * Unions the bounds of all screens, e.g. two 1920x1080 screens side by side at x 0 and 1920
     * give (0, 0, 3840, 1080); falls back to 640x480 when no device is reported.
     */
    private static Rectangle getScreenBounds() {
        final GraphicsDevice[] graphicsDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        if (graphicsDevices != null && graphicsDevices.length != 0) {
            Rectangle bounds = graphicsDevices[0].getDefaultConfiguration().getBounds();
            for (int i = 1; i < graphicsDevices.length; i++) {
                bounds = bounds.union(graphicsDevices[i].getDefaultConfiguration().getBounds());
            }
            return bounds;
        } else {
            return new Rectangle(0, 0, 640, 480);
        }
    }

    /**
     * Passes the combined area of all screens, not just the primary one, to the dialog bounds
     * check.
     */
    static void checkBounds(Rectangle rect) {
        com.f1j.swing.tools.Dialog.checkBounds(rect, getScreenBounds());
    }

    /**
     * Toolkit.getScreenSize throws in a headless environment; this method then returns 640x480.
     */
    private Dimension findScreenSize() {
        try {
            return Toolkit.getDefaultToolkit().getScreenSize();
        } catch (Throwable t) {
            assert Debug.logException(t, "Preferences.findScreenSize() got exception" + t);
            return new Dimension(640, 480);
        }
    }

    boolean getReportOutputWindowShowOnOutput() {
        return m_reportOutputWindowShowOnOutput;
    }

    void setReportOutputWindowShowOnOutput(boolean reportOutputWindowShowOnOutput) {
        m_reportOutputWindowShowOnOutput = reportOutputWindowShowOnOutput;
        preferencesChanged();
    }

    int getDataSetPreviewRowLimit() {
        return m_dataSetPreviewRowLimit;
    }

    /**
     * Like the font flag setter below, this does not notify the listener.
     */
    void setDataSetPreviewRowLimit(int dataSetPreviewRowLimit) {
        m_dataSetPreviewRowLimit = dataSetPreviewRowLimit;
    }

    boolean isDataSetPreviewUseUniversalFont() {
        return m_dataSetPreviewUseUniversalFont;
    }

    void setDataSetPreviewUseUniversalFont(boolean dataSetPreviewUseUniversalFont) {
        m_dataSetPreviewUseUniversalFont = dataSetPreviewUseUniversalFont;
    }

    CompatibilityMode getCompatibilityMode() {
        return m_compatibilityMode;
    }

    void setCompatibilityMode(CompatibilityMode mode) {
        m_compatibilityMode = mode;
        preferencesChanged();
    }

    boolean getUseCustomFontSearchPaths() {
        return m_useCustomFontSearchPaths;
    }

    /**
     * Turning the option off also empties the stored path list, so the paths are lost rather than
     * just ignored.
     */
    void setUseCustomFontSearchPaths(boolean use) {
        m_useCustomFontSearchPaths = use;
        if (!m_useCustomFontSearchPaths) {
            m_customFontSearchPaths.clear();
        }
        preferencesChanged();
    }

    List<String> getCustomFontSearchPaths() {
        return new ArrayList<>(m_customFontSearchPaths);
    }

    /**
     * Copies the given paths in, so later changes to the caller's list have no effect; null leaves
     * the list empty.
     */
    void setCustomFontSearchPaths(List<String> paths) {
        m_customFontSearchPaths.clear();
        if (paths != null) {
            m_customFontSearchPaths.addAll(paths);
        }
        preferencesChanged();
    }

    boolean getLaunchPDFViewer() {
        return m_launchPDFViewer;
    }

    void setLaunchPDFViewer(boolean launch) {
        m_launchPDFViewer = launch;
        preferencesChanged();
    }

    PaletteMode getDefaultPaletteMode() {
        return m_defaultPaletteMode;
    }

    void setDefaultPaletteMode(PaletteMode mode) {
        m_defaultPaletteMode = mode;
        preferencesChanged();
    }

    /**
     * True from setDefaults until read() finds a saved screen layout equal to the current one.
     */
    public boolean getDisplayBoundsChanged() {
        return m_displayBoundsChanged;
    }

    public com.f1j.drawing.theme.Preferences getThemePreferences() {
        return m_themePrefs;
    }

    /**
     * Window sizes are derived from the primary screen. For 1920x1080: s = 1248, the designer gets
     * (192, 108, 1248, 810) because its height is min(1248, 1080) * 75 / 100, and help gets (384,
     * 216, 1152, 648). m_bChartTips ends false because the later assignment wins. m_bTbForms and
     * m_launchPDFViewer are not set here, so they stay false until read() supplies them.
     */
    private void setDefaults() {
        m_iUndoLimit = 3;
        m_bChartTips = true;
        m_bTbStandard = true;
        m_bTbFormat = true;
        m_bTbDrawing = true;
        m_lookAndFeel = UIManager.getSystemLookAndFeelClassName();
        final Dimension size = findScreenSize();
        int w = size.width;
        int h = size.height;
        int s = w * 65 / 100;
        m_designerRect = new Rectangle(w * 10 / 100, h * 10 / 100, s, (s < h ? s : h) * 75 / 100);
        m_helpRect = new Rectangle(w * 20 / 100, h * 20 / 100, w * 60 / 100, h * 60 / 100);
        m_bChartTips = false;
        m_lcidUI = Locale.getDefault();
        m_iRecentFileMaxCount = 4;
        m_recentFiles = new String[0];
        checkDefaultFileLocation("");
        m_bUTF8 = false;
        m_bBigEndian = true;
        m_nRefreshAllMode = 2;
        m_bValidateXML = true;
        m_bDisplayMessagesOnErr = true;
        m_bLogDRML = true;
        // An empty rectangle is the default message dialog bounds.
        m_messageDlgRect = new Rectangle(0, 0, 0, 0);
        m_bDRMLLogOnErrOnly = true;
        checkDefaultLogPath("");
        m_browser = "";
        m_helpPath = "";
        m_callbackDir = "";
        m_callbackClass = "";
        m_bShowFlatHeaders = true;
        m_bCacheQuery = true;
        m_eDigitSubstitution = 2;
        m_nExtendedState = 0;
        m_tbPivot = kPivotIfAnyShowToolbar;
        m_bPivotFieldList = true;
        m_allowPivotSelections = true;
        // Each placement starts with -1 position and size values, a docked side, Integer.MAX_VALUE
        // as docked position, and a docked flag.
        m_pivotFieldListPlacement = new ToolbarPlacement(-1, -1, -1, -1, -1, (short) 3, Integer.MAX_VALUE, true);
        m_pivotToolbarPlacement = new ToolbarPlacement(-1, -1, -1, -1, -1, (short) 1, Integer.MAX_VALUE, false);
        m_formsToolbarPlacement = new ToolbarPlacement(-1, -1, -1, -1, -1, (short) 0, Integer.MAX_VALUE, true);
        m_drawingToolbarPlacement = new ToolbarPlacement(-1, -1, -1, -1, -1, (short) 1, Integer.MAX_VALUE, true);
        m_formattingToolbarPlacement = new ToolbarPlacement(-1, -1, -1, -1, -1, (short) 0, Integer.MAX_VALUE, true);
        m_standardToolbarPlacement = new ToolbarPlacement(-1, -1, -1, -1, -1, (short) 0, Integer.MAX_VALUE, true);
        m_menuToolbarPlacement = new ToolbarPlacement(-1, -1, -1, -1, -1, (short) 0, Integer.MAX_VALUE, true);
        m_VTFParamVer = 3;
        m_reportOutputWindowShowOnOutput = true;
        m_displayBoundsChanged = true;
        m_showReportInExcel = false;
        m_wantsReportRangeWarning = true;
        m_wantsGroupSelectWarning = true;
        m_wantsNoSecurityIdWarning = true;
        m_wantsDefaultAppWarning = true;
        m_dataSetPreviewRowLimit = 100;
        m_dataSetPreviewUseUniversalFont = false;
        m_compatibilityMode = CompatibilityMode.OFFICE_97;
        m_useCustomFontSearchPaths = false;
        m_customFontSearchPaths.clear();
        m_defaultPaletteMode = PaletteMode.LEGACY;
        preferencesChanged();
    }

    /**
     * Needs at least four integers, x;y;width;height; fills dest in place and then checks it
     * against the combined screen area.
     */
    private void readBounds(String value, Rectangle dest) {
        int arr[] = parseIntArray(value);
        dest.setBounds(arr[0], arr[1], arr[2], arr[3]);
        checkBounds(dest);
    }

    /**
     * Expects eight integers in the order writeToolbarPlacement stores them (x, y, cx, cy,
     * cxDocked, docked side, docked position, docked flag); any non-zero last value means docked.
     * Fewer than eight throws.
     */
    private ToolbarPlacement readToolbarPlacement(String value, short defaultDockedSide, boolean defaultDock) {
        if (value == null || value.length() == 0) {
            return new ToolbarPlacement(-1, -1, -1, -1, -1, defaultDockedSide, -1, defaultDock);
        }
        int arr[] = parseIntArray(value);
        ToolbarPlacement rv = new ToolbarPlacement(arr[0], arr[1], arr[2], arr[3], arr[4], (short) arr[5], arr[6], arr[7] != 0);
        rv.checkBounds(getScreenBounds());
        return rv;
    }

    /**
     * Stored order is location;size;docked;visible, e.g. "bottom;200;true;false", and it is passed
     * to the constructor in reverse. A non-numeric size throws.
     */
    private Dock.DockSettings readDockSettings(String value, Dock.DockSettings defaultSettings) {
        if (value == null || value.length() == 0) {
            return defaultSettings;
        }
        String arr[] = parseStringArray(value);
        return new Dock.DockSettings(Boolean.valueOf(arr[3]), Boolean.valueOf(arr[2]), Integer.valueOf(arr[1]), arr[0]);
    }

    /**
     * Integer.valueOf throws on any non-numeric token, e.g. "10;x".
     */
    private int[] parseIntArray(String value) {
        String arr[] = parseStringArray(value);
        int rv[] = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            rv[i] = Integer.valueOf(arr[i]);
        }
        return rv;
    }

    /**
     * Used only to parse the saved screen layout.
     */
    private double[] parseDoubleArray(String value) {
        String arr[] = parseStringArray(value);
        double rv[] = new double[arr.length];
        for (int i = 0; i < arr.length; i++) {
            rv[i] = Double.valueOf(arr[i]);
        }
        return rv;
    }

    /**
     * Walks from the last entry to the first because each add goes to the front, so "a;b;c" ends
     * as [a, b, c]. With a limit of 2, adding c, b, a yields [a, b]. Files that no longer exist
     * are dropped.
     */
    private void readRecentFiles(String value) {
        String arr[] = parseStringArray(value);
        for (int i = arr.length; i-- > 0; ) {
            addToRecentFileList(arr[i]);
        }
    }

    /**
     * Inserting at index 0 while walking backwards keeps the stored order; a null value leaves the
     * list empty, and paths are not checked on disk.
     */
    private void readCustomFontSearchPaths(String value) {
        m_customFontSearchPaths.clear();
        String arr[] = parseStringArray(value);
        for (int i = arr.length; i-- > 0; ) {
            m_customFontSearchPaths.add(0, arr[i]);
        }
    }

    private String[] parseStringArray(String value) {
        return tokenize(value);
    }

    /**
     * Produces "x;y;width;height", e.g. "192;108;1248;810".
     */
    private void writeBounds(Properties properties, String key, Rectangle rect) {
        int arr[] = new int[4];
        arr[0] = rect.x;
        arr[1] = rect.y;
        arr[2] = rect.width;
        arr[3] = rect.height;
        writeIntArray(properties, key, arr);
    }

    /**
     * The order of the eight values here must match the indexes readToolbarPlacement reads.
     */
    private void writeToolbarPlacement(Properties properties, String key, ToolbarPlacement tp) {
        int arr[] = new int[8];
        arr[0] = tp.m_x;
        arr[1] = tp.m_y;
        arr[2] = tp.m_cx;
        arr[3] = tp.m_cy;
        arr[4] = tp.m_cxDocked;
        arr[5] = tp.m_eDockedSide;
        arr[6] = tp.m_nDockedPosition;
        arr[7] = tp.m_bDocked ? 1 : 0;
        writeIntArray(properties, key, arr);
    }

    /**
     * The order here must match the reversed reads in readDockSettings.
     */
    private void writeDockSettings(Properties properties, String key, Dock.DockSettings settings) {
        String arr[] = new String[4];
        arr[0] = settings.getDockLocation();
        arr[1] = String.valueOf(settings.getDockSize());
        arr[2] = String.valueOf(settings.isDocked());
        arr[3] = String.valueOf(settings.isVisible());
        writeStringArray(properties, key, arr);
    }

    private void writeIntArray(Properties properties, String key, int arr[]) {
        String tmp[] = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            tmp[i] = String.valueOf(arr[i]);
        }
        writeStringArray(properties, key, tmp);
    }

    private void writeDoubleArray(Properties properties, String key, double arr[]) {
        String tmp[] = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            tmp[i] = String.valueOf(arr[i]);
        }
        writeStringArray(properties, key, tmp);
    }

    private void writeStringArray(Properties properties, String key, String arr[]) {
        put(properties, key, tokenize(arr));
    }

    /**
     * A null value yields an empty array. StringTokenizer skips empty tokens, so "a;;b" gives [a,
     * b] and "" gives an empty array.
     */
    private String[] tokenize(String str) {
        if (str == null) {
            return new String[0];
        }
        StringTokenizer tokenizer = new StringTokenizer(str, ";");
        int tokenCount = tokenizer.countTokens();
        String rv[] = new String[tokenCount];
        for (int i = 0; i < tokenCount; i++) {
            rv[i] = tokenizer.nextToken();
        }
        return rv;
    }

    /**
     * Joins with ';' and no trailing separator, e.g. ["a", "b"] gives "a;b"; a null or empty array
     * gives "".
     */
    private String tokenize(String arr[]) {
        String rv = "";
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (i == 0) {
                    rv = arr[i];
                } else {
                    rv += arr[i];
                }
                if (i < arr.length - 1) {
                    rv += ";";
                }
            }
        }
        return rv;
    }

    /**
     * Copies back only the values this class mirrors from whichever attached object fired, matched
     * by reference. The listener is notified for any source, including one not recognized here.
     */
    @Override
    public void onChanged(Event event, Object hint) {
        if (event.getSource() == m_pivotPrefs) {
            m_bPivotFieldList = m_pivotPrefs.isShowingFieldList();
            m_allowPivotSelections = m_pivotPrefs.isSelectionEnabled();
        } else if (event.getSource() == m_dataPrefs) {
            m_bCacheQuery = m_dataPrefs.isCacheQuery();
        } else if (event.getSource() == m_themePrefs) {
            m_officeThemesLocation = m_themePrefs.getOfficeThemesLocation();
            m_customThemesLocation = m_themePrefs.getCustomThemesLocation();
        }
        preferencesChanged();
    }

    /**
     * A null or empty saved value counts as changed. Otherwise the saved doubles are parsed and
     * compared with the current snapshot; a count that is not a multiple of four throws from the
     * DisplayBounds constructor.
     */
    private boolean displayBoundsChanged(String previousDisplayBounds) {
        boolean rv = true;
        if (previousDisplayBounds != null && previousDisplayBounds.length() > 0) {
            rv = !m_displayBounds.equals(new DisplayBounds(parseDoubleArray(previousDisplayBounds)));
        }
        return rv;
    }

    /**
     * Saves the snapshot taken at construction, not a fresh reading of the screens.
     */
    private void writeDisplayBounds(Properties properties, String key, DisplayBounds bounds) {
        writeDoubleArray(properties, key, bounds.m_setup);
    }

    /**
     * Notified with no details; receivers re-read whichever settings they need.
     */
    interface Listener {
        void preferencesChanged();
    }

    /**
     * Screen layout as a flat array of four doubles per screen: x, y, width, height.
     */
    private static class DisplayBounds {

        private final double m_setup[];

        /**
         * Rejects any length that is not a multiple of four; the array is kept as given, not
         * copied.
         */
        public DisplayBounds(double setup[]) {
            if ((setup.length % 4) != 0) {
                throw new RuntimeException("setup for " + this.getClass().getName() + " did not contains sets of four integers");
            }
            m_setup = setup;
        }

        /**
         * Width and height are computed as max minus min of each device's default configuration
         * bounds.
         */
        private DisplayBounds() {
            final GraphicsDevice[] graphicsDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            if (graphicsDevices != null) {
                m_setup = new double[graphicsDevices.length * 4];
                Rectangle bounds;
                for (int i = 0; i < graphicsDevices.length; i++) {
                    bounds = graphicsDevices[i].getDefaultConfiguration().getBounds();
                    m_setup[(i * 4)] = bounds.getMinX();
                    m_setup[(i * 4) + 1] = bounds.getMinY();
                    m_setup[(i * 4) + 2] = (bounds.getMaxX() - bounds.getMinX());
                    m_setup[(i * 4) + 3] = (bounds.getMaxY() - bounds.getMinY());
                }
            } else {
                m_setup = null;
            }
        }

        /**
         * Equal only when both arrays have the same length and every element matches exactly, or
         * when both are null; one null and one non-null compare unequal.
         */
        @Override
        public boolean equals(Object obj) {
            boolean rv = false;
            if (obj instanceof DisplayBounds) {
                final DisplayBounds other = ((DisplayBounds)obj);
                if (m_setup != null && other.m_setup != null) {
                    rv = m_setup.length == other.m_setup.length;
                    for (int i = 0; rv && i < m_setup.length; i++) {
                        rv = m_setup[i] == other.m_setup[i];
                    }
                } else {
                    rv = m_setup == other.m_setup;
                }
            }
            return rv;
        }
    }
}
