/*
 * Builds and reuses the designer's file choosers for opening, saving and saving designs, plus a
 * fresh picture chooser on each request, and remembers the folders the user last used. The filters
 * are created once in the constructor from resource strings. The three document choosers are built
 * together on the first getFile call and kept until clearChoosers drops them. getFile blocks
 * reentry with m_bGettingFile, reports failures through the frame, and returns null on cancel,
 * error or reentry. The current directory is static and shared by every FileHelper, while the last
 * file and the picture folder belong to one instance; static helpers classify file types.
 */
package com.f1j.swing.designer;

import com.f1j.ss.Constants;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentType;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

class FileHelper implements Constants {

    /**
     * Three fixed chooser kinds, compared by reference in getFile and getChooser; the private
     * constructor keeps the set closed.
     */
    static class EChooserType extends F1Enum {
        private EChooserType(short v) {
            super(v);
        }

        static final EChooserType eOpen = new EChooserType((short)0);
        static final EChooserType eSave = new EChooserType((short)1);
        static final EChooserType eSaveDesignOnly = new EChooserType((short)2);
    };

    private final DesignFrame m_designFrame;

    /**
     * Each filter pairs extensions with a resource label and a type tag, which the choosers use to
     * select a filter and to report the chosen format.
     */
    private final FileFilter m_ffF1;
    private final FileFilter m_ffAllF1;
    private final FileFilter m_ffXL;
    private final FileFilter m_ffXL97;
    private final FileFilter m_ffPDF;
    private final FileFilter m_ffXL2007;
    private final FileFilter m_ffXL2007MacroEnabled;
    private final FileFilter m_ffText;
    private final FileFilter m_ffTextVal;
    private final FileFilter m_ffUnicode;
    private final FileFilter m_ffUnicodeVal;
    private final FileFilter m_ffHTML;
    private final FileFilter m_ffHTMLData;
    private final FileFilter m_ffAll;
    private final FileFilter m_ffAllWorkbooks;

    private FileChooser m_openChooser;
    private FileChooser m_saveChooser;
    private FileChooser m_saveDesignChooser;

    /**
     * Static, so an accepted dialog in one helper moves the starting folder for all of them; while
     * null, getCurrentDirectory falls back to the preference default.
     */
    private static File m_currentDirectory = null;
    private File m_lastFile = null;

    private boolean m_bGettingFile;            // prevents recursion

    private Resources m_rsc;

    /**
     * Distinct marker objects used as type tags for the filters that stand for no single document
     * type.
     */
    private static final Object ALL_FILES = new Object();
    private static final Object ALL_WORKBOOKS = new Object();

    /** preferred directory for picture files */
    private File m_picDirectory;


    FileHelper(DesignFrame designFrame) {
        m_designFrame = designFrame;
        m_rsc = Resources.getResources(Designer.getInstance().ensureGroup());

        // Hard codes some basic valid extensions
        m_ffF1 = new FileFilter("sod", getRscString(1073741955),
                DocumentType.ACTUATE_10_WORKBOOK);
        // The open side accepts both native extensions through this filter, while saving offers
        // m_ffF1 with one extension.
        m_ffAllF1 = new FileFilter(new String[] { "sod", "vts" }, getRscString(1073741955),
                DocumentType.ACTUATE_10_WORKBOOK);
        m_ffXL = new FileFilter(new String[] { "xlsx", "xls" }, getRscString(1073741956),
                DocumentType.OPEN_XML_WORKBOOK);
        m_ffXL2007 = new FileFilter("xlsx", getRscString(1073741958), DocumentType.OPEN_XML_WORKBOOK);
        m_ffXL2007MacroEnabled = new FileFilter("xlsm", getRscString(1073741959),
        		DocumentType.OPEN_XML_MACRO_ENABLED_REPORT_VIEW);
        m_ffXL97 = new FileFilter("xls", getRscString(1073741957), DocumentType.EXCEL_97_WORKBOOK);
        m_ffPDF = new FileFilter("pdf", getRscString(1073741910), DocumentType.PDF);
        m_ffText = new FileFilter("txt", getRscString(1073741960), DocumentType.TABBED_TEXT);
        m_ffTextVal = new FileFilter("txt", getRscString(1073741961), DocumentType.TABBED_TEXT_VALUES_ONLY);
        m_ffUnicode = new FileFilter("txt", getRscString(1073741962), DocumentType.UNICODE_TEXT);
        m_ffUnicodeVal = new FileFilter("txt", getRscString(1073741963), DocumentType.UNICODE_TEXT_VALUES_ONLY);
        m_ffHTML = new FileFilter(new String[] { "htm", "html" }, getRscString(1073741964),
                DocumentType.HTML);
        m_ffHTMLData = new FileFilter(new String[] { "htm", "html" },
                getRscString(1073741965), DocumentType.HTML_DATA_ONLY);

        // The all-files and all-workbooks filters carry the marker tags instead of a document
        // type.
        m_ffAll = new FileFilter("*", getRscString(1073741900), ALL_FILES);
        m_ffAllWorkbooks =
                new FileFilter(new String[] { "sod", "vts", "xlsx", "xls" },
                        getRscString(1073741954), ALL_WORKBOOKS);
    }

    void clearChoosers() {
        // Dropping all three makes the next getFile rebuild them, reading the UI locale again.
        m_saveDesignChooser = m_saveChooser = m_openChooser = null;
    }

    File getFile(EChooserType nChooserType, Document s) {
        // A reentrant call skips straight to returning null instead of opening a second dialog.
        if (!m_bGettingFile) {
            m_bGettingFile = true;
            try {
                m_designFrame.childIsActive();
                if (m_openChooser == null) {
                    // The starting folder is read here only when the choosers are built;
                    // afterwards each accepted dialog updates it.
                    m_currentDirectory = getCurrentDirectory();

                    m_openChooser = new FileChooser(Designer.getInstance().ensureGroup().getUILocale(), null, false);
                    m_openChooser.addFilter(m_ffAllWorkbooks);
                    m_openChooser.addFilter(m_ffAllF1);
                    m_openChooser.addFilter(m_ffXL);

                    m_openChooser.addFilter(m_ffText);
                    m_openChooser.addFilter(m_ffUnicode);

                    m_openChooser.addFilter(m_ffAll);
                    // The open chooser starts on the all-workbooks filter, while both save
                    // choosers start on the same native document type.
                    m_openChooser.setSelectedFilterType(ALL_WORKBOOKS);
                    m_openChooser.invalidate();

                    m_saveChooser = new FileChooser(Designer.getInstance().ensureGroup().getUILocale(), null, true);
                    m_saveChooser.addFilter(m_ffF1);
                    m_saveChooser.addFilter(m_ffXL2007);
                    m_saveChooser.addFilter(m_ffXL2007MacroEnabled);
                    m_saveChooser.addFilter(m_ffXL97);
                    m_saveChooser.addFilter(m_ffPDF);
                    m_saveChooser.addFilter(m_ffText);
                    m_saveChooser.addFilter(m_ffTextVal);
                    m_saveChooser.addFilter(m_ffUnicode);
                    m_saveChooser.addFilter(m_ffUnicodeVal);
                    m_saveChooser.addFilter(m_ffHTML);
                    m_saveChooser.addFilter(m_ffHTMLData);
                    m_saveChooser.setSelectedFilterType(DocumentType.ACTUATE_10_WORKBOOK);
                    m_saveChooser.invalidate();

                    m_saveDesignChooser = new FileChooser(Designer.getInstance().ensureGroup().getUILocale(), null, true);
                    m_saveDesignChooser.addFilter(m_ffF1);
                    m_saveDesignChooser.setSelectedFilterType(DocumentType.ACTUATE_10_WORKBOOK);
                    m_saveDesignChooser.invalidate();
                }

                if (nChooserType == EChooserType.eOpen) {
                    // A remembered folder that no longer exists is skipped, leaving the chooser on
                    // the folder it already shows.
                    if (m_currentDirectory.exists()) {
                        m_openChooser.setCurrentDirectory(m_currentDirectory);
                    }

                    m_openChooser.setSelectedFile(m_lastFile);
                    m_openChooser.rescanCurrentDirectory();

                    // On a zero result the folder is remembered and the selection cancelled before
                    // the selected file is read back and returned.
                    if (m_openChooser.showOpenDialog(m_designFrame) == 0) {
                        m_currentDirectory = m_openChooser.getCurrentDirectory();
                        m_openChooser.cancelSelection();

                        return m_openChooser.getSelectedFile();
                    }

                } else {
                    // Any type other than eOpen uses a save chooser; eSaveDesignOnly gets the one
                    // that offers only the native filter.
                    FileChooser chooser = (nChooserType == EChooserType.eSave) ? m_saveChooser : m_saveDesignChooser;

                    if (m_currentDirectory.exists()) {
                        chooser.setCurrentDirectory(m_currentDirectory);
                    }

                    File file = null;

                    if (s != null) {
                        final DocumentType fmt = s.getDocumentType();
                        // The document's own type is selected, then the type actually selected is
                        // read back from the chooser and used to add the extension.
                        chooser.setSelectedFilterType(fmt);

                        final DocumentType fmtReal = (DocumentType) chooser.getSelectedFilterTypeObj();

                        file = s.getFile();

                        if (file == null) {
                            // A document with no file gets its book name as the suggested file
                            // name.
                            file = new File(s.getBook().getName());
                        }

                        file = fmtReal.appendFileExtension(file);
                        chooser.setSelectedFileAndCheckExtension(file);
                    }

                    chooser.rescanCurrentDirectory();

                    // A minimized frame is not used as the dialog parent; null is passed instead.
                    final Component showCom =
                            (m_designFrame.getState() == Frame.ICONIFIED) ? null
                                    : m_designFrame;
                    if (chooser.showSaveDialog(showCom) == 0) {
                        m_currentDirectory = chooser.getCurrentDirectory();
                        chooser.cancelSelection();
                        // Returns the chosen file with the extension of the selected filter.
                        return chooser.getSelectedFileWithExtension();
                    }

                }
            } catch (Throwable e) {
                // Any failure, including one while building the choosers, is reported with a
                // resource message, and the method then returns null.
                m_designFrame.showMessageAndError(getRscString(1073741920), e);

            } finally {
                // Cleared in finally so a failed or cancelled dialog does not block later calls.
                m_bGettingFile = false;
            }
        }
        return null;
    }

    /**
     * Returns null for every type until getFile has built the choosers, and again after
     * clearChoosers.
     */
    FileChooser getChooser(EChooserType nChooserType) {
        if (nChooserType == EChooserType.eOpen) {
            return m_openChooser;
        }
        if (nChooserType == EChooserType.eSave) {
            return m_saveChooser;
        }
        if (nChooserType == EChooserType.eSaveDesignOnly) {
            return m_saveDesignChooser;
        }
        assert (false) : "unhandled chooser type";
        return null;
    }

    File getCurrentDirectory() {
        // Until a folder is remembered, each call builds a new File from the preferences.
        return (m_currentDirectory != null) ? m_currentDirectory : getDefaultDirectory();
    }

    File getDefaultDirectory() {
        return new File(Designer.getInstance().ensurePreferences().getDefaultFileLocation());
    }

    static boolean isPreviousF1FileType(DocumentType ft) {
        // Native types other than the current format count as older native formats.
        return ft.isNative() && ft != DocumentType.CURRENT_FORMAT;
    }

    /**
     * A fixed set of six numeric type codes; isSpreadsheetFileType adds three more codes, and
     * isForeignSpreadsheetFileType removes code 20 from that union.
     */
    static boolean isF1FileType(short ft) {
        return ((ft == 5) || (ft == 12) || (ft == 13)
                || (ft == 17) || (ft == 18) || (ft == 20));
    }

    static boolean isSpreadsheetFileType(short ft) {
        return (isF1FileType(ft) || (ft == 4) || (ft == 11) || (ft == 14));
    }

    static boolean isForeignSpreadsheetFileType(short ft) {
        return isSpreadsheetFileType(ft) && (ft != 20);
    }

    static boolean isVTFCompatibleFileType(short ft) {
        // Only codes 13 and 17, both of which are also in the native set.
        return ((ft == 13) || (ft == 17));
    }

    void setDefaultFileLocation(String path) throws F1Exception {
        File dir = new File(path);

        if (!dir.exists()) {
            // A missing path goes to the bad-argument helper before anything is saved; a valid one
            // is stored in the preferences and becomes the shared current folder.
            Obj.throwF1BadArgument();
        }

        Designer.getInstance().ensurePreferences().setDefaultFileLocation(path);
        m_currentDirectory = dir;
    }

    void setLastFile(File file) {
        // In the code shown, only the open dialog reads this, to preselect a file.
        m_lastFile = file;
    }


    /*
     * Getters
     */

    private String getRscString(int rscid) {
        return m_rsc.getString(rscid);
    }

    File getPictureFile() {
		FileFilter allFiles = new FileFilter("*", getRscString(1073741900));

		FileFilter filesImage = new FileFilter(new String[] { "jpg", "jpeg", "jfif", "jpe", "png", "bmp", "dib", "gif" },
				getRscString(1073741905));
		FileFilter filesJPEG = new FileFilter(new String[] { "jpg", "jpeg", "jfif", "jpe" },
				getRscString(1073741906));
		FileFilter filesPNG = new FileFilter("png", getRscString(1073741907));
		FileFilter filesBMP = new FileFilter(new String[] { "bmp", "dib" }, getRscString(1073741908));
		FileFilter filesGIF = new FileFilter("gif", getRscString(1073741909));

        // A new chooser is built on every call, so picture filters and their selection are never
        // kept between requests.
        FileChooser chooser = new FileChooser(Designer.getInstance().ensureGroup().getUILocale(), null, getRscString(1073741942));
        chooser.addFilter(allFiles);
        chooser.addFilter(filesImage);
        chooser.addFilter(filesJPEG);
        chooser.addFilter(filesPNG);
        chooser.addFilter(filesBMP);
        chooser.addFilter(filesGIF);

        chooser.setFileFilter(filesImage);

        if (m_picDirectory == null) {
            // The picture folder is tracked apart from document folders and starts at the default
            // location.
            m_picDirectory = getDefaultDirectory();
        }

        if (m_picDirectory.exists()) {
            chooser.setCurrentDirectory(m_picDirectory);
        }

        // On a zero result the folder is remembered for the next picture; any other result returns
        // null and keeps the old folder.
        if (chooser.showOpenDialog(m_designFrame) == 0) {
            m_picDirectory = chooser.getCurrentDirectory();
            return chooser.getSelectedFile();
        }

        return null;
    }
    }
