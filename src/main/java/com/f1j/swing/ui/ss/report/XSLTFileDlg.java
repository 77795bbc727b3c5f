/*
 * Lets the user choose a book's XSLT source, either as a file path or as typed document text, and
 * writes that choice into an XSLTDocument. The constructor either adopts the given document or
 * builds a new one for the book. initLayout binds the controls, init copies the document into
 * them, and set validates the controls and copies them back. The radio buttons decide which
 * controls are enabled and which branch set takes. Paths under the book's own directory are shown
 * and stored relative to it, using static helpers that work from the directory of the book's file
 * name.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.XSLTDocument;
import com.f1j.data.XSLTDocumentImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.FileFilter;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog for choosing the XSLT document of a book, either as a file path
 * or as inline document text.
 */

class XSLTFileDlg extends Dialog
{
    XSLTFileDlg(final JBook book, final XSLTDocument xsltDocument)
    {
        super(book, 1073741887);

        // A null document means a new one is being created: it is built for the book's underlying
        // model, and init then preselects the path option.
        if (xsltDocument == null) {
            m_bCreating                = true;
            m_xsltDocument             = new XSLTDocumentImpl((BookImpl)book.getBook());
        } else {
            m_xsltDocument = xsltDocument;
        }
    }

    XSLTDocument getXSLTDocument()
    {
        // Returns the adopted or newly built document, which set fills in place.
        return m_xsltDocument;
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();

        // Binds the controls by resource id. init, set and enableComponents all dereference these
        // fields, so they rely on this having run first.
        m_txtXSLTFilename   = getJTextField(1073872961);
        m_btnBrowse         = getJButton(1073872962);
        m_txtXSLTDocument   = getScrollText(1073872965);
        m_rdoPath           = getJRadioButton(1073872960);
        m_rdoDocument       = getJRadioButton(1073872964);
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        final Object source = event.getSource();

        if (source == m_btnBrowse) {
            // the middle slot is left empty
            final FileFilter[] filters = new FileFilter[] {
                              createFilter(new String[] { "xsl", "xslt" }, getResources().getString(1073742038), (short)0), 
                              null,
                              createFilter("*", getResources().getString(1073742039), (short)1)};
            // A browsed file inside the book's directory is shown relative to it: for a book at
            // /docs/a.xls, /docs/x/s.xsl becomes x/s.xsl.
            final String filename = browse(m_txtXSLTFilename.getText(), filters, 0);

            if (isRelativePath(getJBook(), filename)) {
                m_txtXSLTFilename.setText(getRelativePath(getJBook(), filename));
            } else {
                m_txtXSLTFilename.setText(filename);
            }
            m_txtXSLTFilename.requestFocus();
        } else {
            // Other events, such as radio clicks, refresh which controls are enabled before the
            // base dialog handles them.
            enableComponents();
            super.actionPerformed(event);
        }

    }

    @Override
    protected void enableComponents()
    {
        // The path option enables the filename field and browse button and disables the document
        // text; any other state does the opposite.
        boolean bEnabled = m_rdoPath.isSelected();

        enableControls(m_txtXSLTFilename , m_btnBrowse, bEnabled);
        m_txtXSLTDocument.setEnabled(!bEnabled);
    }

    /**
     * Initialize the dialog's on-screen data.
     */
    @Override
    public void init()
    {
        if (m_bCreating) {
            m_rdoPath.setSelected(true);
        } else {
            // source types: 1 = inline document, 2 = document path
            switch (m_xsltDocument.getSourceType()) {
                // Sources 0 and 3 carry neither a path nor text to show, so only the path option
                // is selected.
                case 0:
                case 3: {
                    m_rdoPath.setSelected(true);
                } break;

                case 1:
                    final StringBuffer doc = m_xsltDocument.getDocument();

                    if (doc != null) {
                        m_txtXSLTDocument.setText(doc.toString());
                    }

                    m_rdoDocument.setSelected(true);
                    break;

                case 2:
                    m_txtXSLTFilename.setText(m_xsltDocument.getDocumentPath());
                    m_rdoPath.setSelected(true);
                    break;

            }
        }

        // Runs last so the enabled controls match whichever radio button was just selected.
        enableComponents();
    }

    /**
     * Apply the dialog's on-screen data to the XSLT document.
     */
    @Override
    public void set() throws Throwable
    {
        if (m_rdoPath.isSelected()) {
            String path = m_txtXSLTFilename.getText().trim();

            // path is the value that gets stored and fullPath the one checked on disk. A file
            // under the book's directory keeps its absolute fullPath but is stored relative. Any
            // other non-absolute path is stored as typed and checked against the book's directory.
            String fullPath = path;
            if (isRelativePath(getJBook(), path)) {
                path         = getRelativePath(getJBook(), path);
            } else if (isRelativePath(path)) {
                fullPath     = createPath(getJBook(), path);
            }

            // A missing file raises DialogDataException tied to the filename field, so nothing is
            // written to the document.
            if (!new File(fullPath).isFile()) {
                throw new DialogDataException(m_txtXSLTFilename,
                    new Throwable(RscBase.formatString(getImplString(1073742031), path)));
            }
            m_xsltDocument.setDocumentPath(path);
        } else if (m_rdoDocument.isSelected()) {
            // Text that the helper reduces to null is rejected against the document area instead
            // of being stored.
            final String xsltDocString = StringHelpers.toNullIfPossible(m_txtXSLTDocument.getText(), true);

            if (xsltDocString == null) {
                throw new DialogDataException(m_txtXSLTDocument,
                    new Throwable(getImplString(1073742032)));
            }
            m_xsltDocument.setDocument(xsltDocString);
        }
    }

    private static boolean isRelativePath(final String filePath)
    {
        if (filePath == null) {
            return false;
        }
        // java.io.File decides absoluteness on the trimmed text, so the result follows the
        // platform's path rules.
        return !new File(filePath.trim()).isAbsolute();
    }

    private static String getPath(final String filePath)
    {
        try {
            // Returns the canonical directory of the path with its trailing separator, so
            // /docs/a.xls gives /docs/. A name with no separator gives an empty string, and any
            // failure is logged and gives null.
            String absolutePath = new File(filePath).getCanonicalPath();
            int nOffset = absolutePath.lastIndexOf(File.separator);

            return (nOffset < 0) ? "" : absolutePath.substring(0, nOffset + File.separator.length());
        } catch (final Throwable e) {
            assert Debug.logException(e);
            return null;
        }
    }

    private static String createPath(final String bookpath,
                                           final String fileName
                                    )
    {
        if (bookpath == null) {
            return (fileName == null ? null : fileName.trim());
        }
        String thepath = bookpath.trim();

        if (fileName == null) {
            return thepath;
        }
        String thefile = fileName.trim();

        // Joins with exactly one separator: /docs/ with /s.xsl and /docs with s.xsl both give
        // /docs/s.xsl.
        if (thepath.endsWith(File.separator)) {
            if (thefile.startsWith(File.separator)) {
                thefile = thefile.substring(File.separator.length());
            }
        } else if (!thefile.startsWith(File.separator)) {
            thepath = thepath + File.separator;
        }
        return thepath + thefile;
    }

    private static String getRelativePath(final String bookpath,
                                                final String fileName
                                         )
    {
        if (fileName == null) {
            return null;
        }

        // Returns null for files outside bookpath, so callers test isRelativePath first.
        if (!isRelativePath(bookpath, fileName)) {
            return null;
        }
        String thefile = fileName.trim();

        if (bookpath != null) {
            // Strips the directory prefix and then any leading separator, leaving only the part
            // below the book's directory.
            thefile      = thefile.substring(bookpath.trim().length()).trim();
        }
        if (thefile.startsWith(File.separator)) {
            thefile      = thefile.substring(File.separator.length());
        }
        return thefile;
    }

    private static boolean isRelativePath(final String bookpath,
                                                final String fileName
                                         )
    {
        if (fileName == null) {
            return false;
        }
        String thefile = fileName.trim();

        // With no directory, as when getPath failed, this falls back to a plain not-absolute test.
        // Otherwise "relative" means the trimmed name starts with the directory text.
        if (bookpath == null) {
            return isRelativePath(thefile);
        }
        return thefile.startsWith(bookpath.trim());
    }

    private static boolean isRelativePath(final BookModel bookmodel,
                                                final String fileName
                                         )
    {
        // Each BookModel overload recomputes the directory from the book's file name on every
        // call.
        return isRelativePath(getPath(bookmodel.getBook().getName()), fileName);
    }

    private static String getRelativePath(final BookModel bookmodel,
                                                final String fileName
                                         )
    {

        return getRelativePath(getPath(bookmodel.getBook().getName()), fileName);
    }

    private static String createPath(final BookModel bookmodel,
                                           final String fileName
                                    )
    {
        return createPath(getPath(bookmodel.getBook().getName()), fileName);
    }

    private JTextField    m_txtXSLTFilename;
    private JRadioButton  m_rdoPath;
    private JRadioButton  m_rdoDocument;
    private JButton       m_btnBrowse;
    private ScrollText    m_txtXSLTDocument;

    private XSLTDocument  m_xsltDocument;

    /**
     * Set only by the constructor, when no document was passed in.
     */
    private boolean       m_bCreating = false;
}
