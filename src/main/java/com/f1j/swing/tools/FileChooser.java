package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.stdgui.tools.Resources;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * JFileChooser that warns before overwriting in save mode, requires an existing file in open mode
 * and fixes up extensions from this package's FileFilter.
 */
public class FileChooser extends JFileChooser implements KeyListener {

    /**
     * Open a file.
     */
    public static final short kOpen = 0;
    /**
     * Save a file.
     */
    public static final short kSave = kOpen + 1;
    /**
     * Save a file with a new name.
     */
    public static final short kSaveAs = kOpen + 2;
    /**
     * We remember here for the key listener and for warnings about saving
     * over existing files.
     */
    private boolean m_bIsSave;
    /**
     * Resources used for dialog titles and messages.
     **/
    private Resources m_rsc;

    /**
     * Constructor.
     * @param currentdir where to start, or use default
     * @param lcid the language we want to display
     * @param nSaveOpen kOpen or kSave or kSaveAs
     */
    public FileChooser(int lcid, File currentdir, int nSaveOpen) {
        super(currentdir);
        m_rsc = Resources.getResources(null, lcid);

        int nDialogText;
        // Any mode other than kSave or kSaveAs, including unknown values, gives an open dialog.
        m_bIsSave = false;

        // Pick the dialog title resource for the requested mode.
        switch (nSaveOpen) {
            case kSave:
                nDialogText = 1073741893;
                m_bIsSave = true;
                break;

            case kSaveAs:
                nDialogText = 1073741894;
                m_bIsSave = true;
                break;

            case kOpen:
            default:
                nDialogText = 1073741895;
        }

        setDialogTitle(m_rsc.getString(nDialogText));
        // Registers the key listener on every component present now; children added later get no
        // listener.
        recurseComponents(this);
    }

    /**
     * Constructor.
     * @param currentdir where to start, or use default
     * @param lcid the language we want to display
     * @param bIsSave true if this is used as Save dialog
     */
    public FileChooser(int lcid, File currentdir, boolean bIsSave) {
        this(lcid, currentdir, (bIsSave ? kSave : kOpen));
    }

    /**
     * Constructor for calling the file chooser with a custom title.
     * @param currentdir where to start, or use default
     * @param lcid the language we want to display
     * @param strDialogTitle if not mapped to resources, directly use this title
     */
    public FileChooser(int lcid, File currentdir, String strDialogTitle) {
        super(currentdir);
        // This constructor leaves m_bIsSave false, so selections are checked as for an open
        // dialog.
        m_rsc = Resources.getResources(null, lcid);
        setDialogTitle(strDialogTitle);
        recurseComponents(this);
    }

    /**
     * Add a filter.
     * @param filter The filter to be added.
     */
    public void addFilter(FileFilter filter) {
        addChoosableFileFilter(filter);
    }

    /**
     * This is called when the selection is approved.
     * For save dialogs the user confirms overwriting an existing file,
     * for open dialogs the file has to exist.
     */
    public void approveSelection() {
        // The file checked is the one with the filter extension appended, not the raw typed name.
        File f = getSelectedFileWithExtension();

        // If it is a save dialog, verify if we have to overwrite the
        // file.
        if (m_bIsSave) {
            if (f != null && f.exists()) {
                Toolkit.getDefaultToolkit().beep();
                if (OptionPane.showConfirmDialog(this, m_rsc.getString(1073741892),
                        m_rsc.getString(1073741893),
                        0,
                        3)
                        != 0) // 0 -> Yes-button
                {
                    // Anything but Yes keeps the dialog open and the selection unapproved.
                    return;
                }
            }
        } else {
            // Here we are in an open dialog, so verify if the file exists.
            if (f == null || !f.exists()) {
                Toolkit.getDefaultToolkit().beep();
                OptionPane.showMessageDialog(this,
                        m_rsc.formatString(1073741896,
                        (f == null ? "" : f.getAbsolutePath())),
                        m_rsc.getString(1073741895),
                        1);
                // Keeps the dialog open; nothing is approved.
                return;
            }
        }

        // Ok to store the result
        super.approveSelection();
    }

    /**
     * Return the selected file.
     */
    public File getSelectedFile() {
        File f = super.getSelectedFile();
        if (f != null) {
            // Canonicalize the path.
            try {
                // Resolves "..", "." and links, so callers get one spelling of the path.
                f = new File(f.getCanonicalPath());
            } catch (IOException exc) {
                // The log call sits inside assert, so it runs only with assertions enabled.
                // Otherwise the path is kept as selected, not canonicalized.
                assert(Debug.logExceptionAndAssert(exc));
            }
        }
        return f;
    }

    /**
     * Return the selected file and append the correct extension.
     * @return selected file
     */
    public File getSelectedFileWithExtension() {
        File f = getSelectedFile();

        if (f != null) {
            // Check ends with a period, which can happen when typed
            // directly into the filename edit field.
            if (f.getName().toLowerCase().endsWith(".")) {
                // Remove the last character
                String strFile = f.getPath();
                f = new File(strFile.substring(0, strFile.length() - 1));
            } else

            // If not accepted by the selected filter, append the default
            // extension of the selected file type.
            if (!getSelectedFilter().accept(f)) {
                String strFile = f.getPath();
                String strExt = getSelectedFilterExtension(0);

                // The extension is appended as returned, with no separator added; "report" plus
                // the first filter extension.
                String strF = strFile + strExt;
                f = new File(strF);
            }
        }

        return f;
    }

    /**
     * Return the selected filter.
     */
    public FileFilter getSelectedFilter() {
        return (FileFilter) getFileFilter();
    }

    /**
     * Get the selected file extension.
     * The i parameter refers to the i-th valid file extension.
     * @param i the index of the possible extensions (0 -> first extension)
     * @return the extension
     */
    public String getSelectedFilterExtension(int i) {
        return getSelectedFilter().getExtension(i);
    }

    /**
     * Get the type of the selected filter.
     */
    public short getSelectedFilterType() {
        return getSelectedFilter().getType();
    }

    /**
     * Get the type object of the selected filter.
     */
    public Object getSelectedFilterTypeObj() {
        return getSelectedFilter().getTypeObj();
    }

    /**
     * Implement key listener for keys like Escape and Backspace.
     */
    public void keyPressed(java.awt.event.KeyEvent e) {
        int kcode = e.getKeyCode();

        if (kcode == java.awt.event.KeyEvent.VK_ESCAPE)
            cancelSelection();
        else if (kcode == java.awt.event.KeyEvent.VK_BACK_SPACE
                && !(e.getSource() instanceof javax.swing.text.JTextComponent)) {
            changeToParentDirectory();
        }
    }

    /**
     * Implement key listener for keys like Escape and Backspace.
     */
    public void keyTyped(java.awt.event.KeyEvent e) {
    }


    /**
     * Implement key listener for keys like Escape and Backspace.
     */
    public void keyReleased(java.awt.event.KeyEvent e) {
    }

    /**
     * Set the default selected file.
     */
    public void setSelectedFileAndCheckExtension(File f) {
        setSelectedFile(f);
    }

    /**
     * Return true if str refers to an extension recognized by
     * our file filters.
     */
    private boolean isF1JExtension(String str) {
        str = str.toLowerCase();
        return (str.endsWith(".vts") || str.endsWith(".sod")
                || str.endsWith(".xls") || str.endsWith(".xlsx") || str.endsWith(".xlsm")
                || str.endsWith(".pdf")
                || str.endsWith(".txt") || str.endsWith(".htm") || str.endsWith(".html"));
    }

    /**
     * Set the selected filter type.
     */
    public void setSelectedFilterType(short type) {
        // Select the right file filter
        javax.swing.filechooser.FileFilter afilter[] = getChoosableFileFilters();

        for (int i = 0; i < afilter.length; i++) {
            if (afilter[i] instanceof FileFilter) {
                FileFilter ff = (FileFilter) afilter[i];
                if (ff.getType() == type) {
                    this.setFileFilter(ff);
                    break;
                }
            }
        }

        // Select the first filter if none is set
        if (getFileFilter() == null && afilter.length > 0)
            this.setFileFilter(afilter[0]);
    }

    /**
     * Set the selected filter type.
     */
    public void setSelectedFilterType(Object type) {
        // Select the right file filter
        javax.swing.filechooser.FileFilter afilter[] = getChoosableFileFilters();

        for (int i = 0; i < afilter.length; i++) {
            if (afilter[i] instanceof FileFilter) {
                FileFilter ff = (FileFilter) afilter[i];
                // Matching is by identity, not equals, so the caller must pass the same type
                // object the filter holds.
                if (ff.getTypeObj() == type) {
                    this.setFileFilter(ff);
                    break;
                }
            }
        }

        // Select the first filter if none is set
        if (getFileFilter() == null && afilter.length > 0)
            this.setFileFilter(afilter[0]);
    }

    // overrides getAcceptAllFileFilter
    public javax.swing.filechooser.FileFilter getAcceptAllFileFilter() {
        // With no accept-all filter, a chooser whose filter was never set has none, which the
        // first-filter fallbacks above handle.
        return null;
    }

    // Register this as key listener on the component and all its children.
    private void recurseComponents(Component c) {
        c.addKeyListener(this);
        if (c instanceof java.awt.Container) {
            java.awt.Container cc = (java.awt.Container) c;
            int cnt = cc.getComponentCount();
            for (int i = 0; i < cnt; i++)
                recurseComponents(cc.getComponent(i));
        }
    }

    // Change the filter.
    public void setFileFilter(javax.swing.filechooser.FileFilter filter) {
        // Read before the superclass call, which may clear a selection the new filter rejects.
        File f = getSelectedFile();
        super.setFileFilter(filter);

        if (f != null && m_bIsSave) {
            // If the filename has an extension that is NOT a standard F1J
            // extension, leave it alone. Otherwise replace the extension with
            // the first valid extension of the current filter type.
            String strName = f.getName();
            // Only save dialogs, and only names ending in a recognized extension, are renamed.
            // "book.xls" gets the new filter's first extension; "notes.csv" is left as is.
            if (strName.lastIndexOf(".") != -1 && isF1JExtension(strName)) {
                strName = strName.substring(0, strName.lastIndexOf("."));

                // Try to set the default extension.
                strName += getSelectedFilterExtension(0);
                setSelectedFile(new File(f.getParentFile(), strName));
            }
        }
    }

    /**
     * Browse for a file.
     * @param parent - the parent GUI object
     * @param group - the group which is used for resources and such things
     * @param oldPath - the old value of the document path, might be empty
     * @param defaultPath - the filepath to be displayed in case nothing is selected
     * @param aFileFilters - the filters available
     * @param filterNameNo - the index of the filter to preselect
     * @return the new or old path.
     */
    static public String browse(Component parent,
                                Group group, String oldPath, String defaultPath,
                                FileFilter[] aFileFilters, int filterNameNo) {
        // oldPath must not be null, since only emptiness is tested, and filterNameNo must be a
        // valid index into aFileFilters.
        assert(aFileFilters != null && aFileFilters.length > 0): "Filters should not be null or empty";

        // Let the user choose a file.
        FileChooser chooser = new FileChooser(group.getUILocale(), null, false);
        for (FileFilter aFileFilter : aFileFilters)
            chooser.addFilter(aFileFilter);

        // Preselect the requested filter.
        chooser.setSelectedFilterType(aFileFilters[filterNameNo].getType());

        // A non-empty oldPath takes precedence over defaultPath as the starting directory; no file
        // is preselected either way.
        if (oldPath.length() > 0) {
            chooser.setCurrentDirectory(new File(oldPath));
            chooser.setSelectedFile(null);
        } else if (defaultPath != null) {
            chooser.setCurrentDirectory(new File(defaultPath));
            chooser.setSelectedFile(null);
        }
        chooser.rescanCurrentDirectory();

        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            chooser.cancelSelection();
            File f = chooser.getSelectedFile();
            assert(f != null);
            oldPath = f.getPath();
        }

        // When the dialog is cancelled or closed, oldPath comes back unchanged.
        return oldPath;
    }


    public static FileFilter createFilter(String extension, String description, short type) {
        return new FileFilter(extension, description, type);
    }
}
