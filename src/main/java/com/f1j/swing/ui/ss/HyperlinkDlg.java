/*
 * Lets the user attach a hyperlink to the single selected region of a book, as a range reference,
 * a URL, a file name or an e-mail address. init() reads the region and the one existing link
 * there, picks the matching radio choice and strips the link into the edit field. update() then
 * fits the label and the e-mail subject row to the choice, and it reruns on every action. set()
 * rebuilds a full link string from the field, adds it for the saved region and rewrites cells
 * whose text equals the old link, between taking and firing one undoable edit. set() acts on the
 * region fields that init() fills, so init() must run first.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.Hyperlink;
import com.f1j.ss.RangeRef;
import com.f1j.ss.Sheet;
import com.f1j.ss.UndoableEdit;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// Hyperlinks
public class HyperlinkDlg extends Dialog
//======================================
{
//--------------------------------------------------------------------------
// Private Data Members
//--------------------------------------------------------------------------
    private JRadioButton m_rdbRange;
    private JRadioButton m_rdbURL;
    private JRadioButton m_rdbFileName;
    private JRadioButton m_rdbEMailName;
    private JTextField   m_edtLink;
    private Label
           m_lblLink;
    private JTextField   m_edtEMailSubject;
    private Label
           m_lblEMailSubject;

    /**
     * Sheet number and row/column bounds of the selection saved by init(); set() reads and writes
     * links only inside this region.
     */
    private int m_iSheet;
    private int m_iRow1;
    private int m_iRow2;
    private int m_iCol1;
    private int m_iCol2;
    /**
     * Decoded body parameter of an existing mailto link, or null when it has none; it has no field
     * of its own, so set() appends it back as it was read.
     */
    private String m_strBody;

    /**
     * Kept lowercase because findString() lowercases only the text it tests, not these entries;
     * index 0 is the scheme added to URLs that lack one.
     */
    private static final String m_strURLStarts[] =
    {
        "http://",  //NON-NLS
        "ftp://",   //NON-NLS
    };
    private static final String m_strMailStarts[] =
    {
        "mailto:",  //NON-NLS
    };
    private static final String m_strSubjectParam = "subject";  //NON-NLS
    private static final String m_strMessageParam = "body";     //NON-NLS

//--------------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------------

    // Constructor
    public HyperlinkDlg(JBook bookModel)
    //----------------------------------------
    {
        super(bookModel, true, 1073741884);

    } // constructor

//--------------------------------------------------------------------------
// Public Methods
//--------------------------------------------------------------------------

    protected void initLayout()
    {
        super.initLayout();
        m_rdbRange       = getJRadioButton(1073872971);
        m_rdbURL         = getJRadioButton(1073872972);
        m_rdbFileName    = getJRadioButton(1073872973);
        m_rdbEMailName   = getJRadioButton(1073872974);
        m_lblLink        = getLabel(1073872976);
        m_edtLink        = getJTextField(1073872977);
        m_lblEMailSubject= getLabel(1073872978);
        m_edtEMailSubject= getJTextField(1073872979);

    } // initLayout

    /**
     * Shows the subject row only for the e-mail choice and picks one resource id per radio choice,
     * used for both the link label's text and its mnemonic; repack() follows because the visible
     * rows may have changed.
     */
    protected void update()
    {
        int
            iLabel = 0;

        if (m_rdbEMailName.isSelected())
        {
            iLabel = 1073741888;
            m_edtEMailSubject.setVisible(true);
            m_lblEMailSubject.setVisible(true);
        } // if E-Mail selected
        else
        {
            m_edtEMailSubject.setVisible(false);
            m_lblEMailSubject.setVisible(false);
            if (m_rdbRange.isSelected())
            {
                iLabel = 1073741885;
            } // if range selected
            else
            if (m_rdbURL.isSelected())
            {
                iLabel = 1073741886;
            } // if url
            else
            if (m_rdbFileName.isSelected())
            {
                iLabel = 1073741887;
            } // if file selected
        } // else no e-mail selected

        m_lblLink.setText(getImplString(iLabel));
        m_lblLink.setDisplayedMnemonic(getResources().getChar(iLabel));

        repack();

    } // update

//--------------------------------------------------------------------------
// Private Methods
//--------------------------------------------------------------------------
    private boolean isRange(String range)
    //---------------------------------
    {
        // formulaToRangeRef throws for text that is not a range, so any exception is read as "not
        // a range" instead of propagating.
        try
        {
            //throws - which is good in this case...
            return m_bookModel.formulaToRangeRef(range) != null;
        } // try
        catch (Exception e2)
        {
            return false;
        } // catch
    } // isRange

    private static String combine(String prefix, String main, String sepa)
    {
        int
            iPrefix = prefix.length() - sepa.length(),
            iMain = main.indexOf(sepa),
            iLast = prefix.lastIndexOf(sepa);

        boolean
            lastSepa = iPrefix ==  iLast,
            firstSepa = iMain == 0;

        if (lastSepa != firstSepa)
            return prefix + main;

        if (!lastSepa)
            return prefix + sepa + main;

        return prefix+main.substring(sepa.length());

    } // combine

    public void init()
    //----------------------------------
    {
        try
        {
            // Nothing is read unless exactly one region is selected; otherwise only update() runs
            // and the fields keep their previous contents.
            if (m_bookModel.getSelectionCount() == 1)
            {
                RangeRef range =
                    m_bookModel.getSelection(0);

                m_iSheet = m_bookModel.getSSView().
                    getSheet().getSheetNumber();
                m_iRow1 = range.getRow1();
                m_iCol1 = range.getCol1();
                m_iRow2 = range.getRow2();
                m_iCol2 = range.getCol2();

                Hyperlink links[] =
                    m_bookModel.getHyperlinks(m_iRow1, m_iCol1, m_iRow2, m_iCol2);
                int iLinkCount =
                    (links == null ? 0 : links.length);
                String strOldLink = null;
                m_strBody = null;
                if (links != null && iLinkCount == 1)
                    strOldLink = links[0].getLinkString();

                // A link is loaded only when the region holds exactly one with non-empty text;
                // with none, several or an empty string the dialog starts on the range choice with
                // an empty field.
                if (strOldLink == null || strOldLink.length() <= 0 || iLinkCount != 1)
                {
                    m_rdbRange.setSelected(true);
                    m_edtLink.setText("");  //NON-NLS
                } // if no link
                else
                {
                    // Type 0 selects the range choice, types 1 and 2 become URL or e-mail
                    // depending on the link text, and any other type is shown as a file name.
                    switch (links[0].getType())
                    {
                        case 0:
                        {
                            m_rdbRange.setSelected(true);
                            break;
                        } // case Range
                        case 1:
                        case 2:
                        {
                            if (isMail(strOldLink))
                            {
                                int
                                    iQuery;

                                m_rdbEMailName.setSelected(true);
                                if ((iQuery = strOldLink.indexOf("?")) >= 0)  //NON-NLS
                                {
                                    int
                                        iParam,
                                        iStart,
                                        iEnd;

                                    if ((iParam = findParam(strOldLink, m_strSubjectParam)) >= 0)
                                    {
                                        // iParam is the index of the '?' or '&' before the name,
                                        // so the 2 skips that character and the '='. Example: in
                                        // "mailto:a@b?subject=Hi" the '?' is at 10, so the value
                                        // starts at 10 + 2 + 7 = 19 and runs to the next '&' or
                                        // the end, giving "Hi".
                                        iStart = iParam + 2 +
                                            m_strSubjectParam.length();
                                        iEnd   = strOldLink.indexOf("&", iStart);  //NON-NLS
                                        if (iEnd < 0)
                                            iEnd   = strOldLink.length();
                                        m_edtEMailSubject.setText(decodeParam(strOldLink.substring(iStart, iEnd)));
                                    } // if subject
                                    if ((iParam = findParam(strOldLink, m_strMessageParam)) >= 0)
                                    {
                                        iStart = iParam + 2 +
                                            m_strMessageParam.length();
                                        iEnd   = strOldLink.indexOf("&", iStart);  //NON-NLS
                                        if (iEnd < 0)
                                            iEnd   = strOldLink.length();
                                        m_strBody = decodeParam(strOldLink.substring(iStart, iEnd));
                                    } // if message
                                    // The query is dropped so the link field shows only the
                                    // address; the subject is already in its own field and the
                                    // body is kept for set().
                                    strOldLink = strOldLink.substring(0, iQuery);
                                } // if params

                                // isMail() has already matched, so findString() returns a valid
                                // index and the "mailto:" scheme is cut off, leaving e.g. "a@b".
                                strOldLink = strOldLink.substring(
                                        m_strMailStarts[findString(m_strMailStarts, strOldLink)].length());
                            } // if mail
                            else
                            {
                                m_rdbURL.setSelected(true);
                                int iString = findString(m_strURLStarts, strOldLink);
                                if (links[0].getType() == 1)
                                {
                                    if (iString < 0)
                                        strOldLink = combine(m_strURLStarts[0], strOldLink, "/");  //NON-NLS
                                } // if url
                                else
                                    if (iString >= 0)
                                        strOldLink = strOldLink.substring(m_strURLStarts[iString].length());
                            }

                            break;
                        } // case URL
                        default:
                        {
                            m_rdbFileName.setSelected(true);
                        } // case file
                    } // switch link
                    m_edtLink.setText(strOldLink);
                } // else has link
            } // if range selected

            // Runs after the radio choice is set so the label and subject row match it.
            update();

        } // try
        catch (F1Exception e)
        {
            assert Debug.logExceptionAndAssert(e);
        } // catch

    } // init

    // Case insensitive Search for parameter
    private int findParam(String url, String param)
    //---------------------------------------------
    {
        // Lowercases both strings and looks for the name right after '?' first, then after '&',
        // returning the index of that character or -1; the trailing '=' in the pattern stops
        // "subject" from matching "subjectx".
        if (param == null)
            return -1;

        url = url.trim().toLowerCase();
        param = param.trim().toLowerCase();

        int iParam = url.indexOf("?"+param+"=");  //NON-NLS
        if (iParam >= 0)
            return iParam;

        return url.indexOf("&"+param+"=");  //NON-NLS

    } // findParam

    // Case insensitive Search for parameter
    private boolean hasParam(String url, String param)
    //---------------------------------------------
    {
        return findParam(url, param) >= 0;
    } // hasParam

    // Add parameter, if not already present
    private String addParam(String url, String param, String value)
    //-------------------------------------------------------------
    {
        // A null or empty value adds nothing, and a parameter already in the link wins, so a
        // subject typed into the link field is kept over the subject field. Example: "mailto:a@b"
        // with subject "Hi" becomes "mailto:a@b?subject=Hi"; a body added next is joined with '&'.
        if (value == null || value.length() < 1)
            return url;
        if (hasParam(url, param))
            return url;

        return url+(url.indexOf("?") >= 0 ? "&" : "?")+param+"="+encodeParam(value);  //NON-NLS

    } // addParam

    protected javax.swing.JComponent getFocusControl()
    //------------------------------------------------
    {
        return m_edtLink;

    } // getFocusControl

    public void set()
        throws Throwable
    //--------------
    {
        String
            strToolTip = null,
            strOldLink = null;

        // Taken before anything changes and fired at the end, so it brackets every change this
        // call makes to links and cells.
        UndoableEdit edit = createUndoableRegionEdit(1073741838);

        Hyperlink links[] =
                m_bookModel.getHyperlinks(m_iRow1, m_iCol1, m_iRow2, m_iCol2);
        int iLinkCount =
            (links == null ? 0 : links.length);

        // Only the first existing link supplies the old text and tooltip; the tooltip is reused
        // for the new link.
        if (iLinkCount > 0)
        {
            Hyperlink link = links[0];
            strToolTip = link.getToolTipString();
            strOldLink = link.getLinkString();
        } // if link

        String strNewLink =
            m_edtLink.getText().trim();

        boolean
            bOK = true;

        // An empty field removes every link in the region instead of adding one.
        if (strNewLink == null || strNewLink.length() <= 0)
        {
            for (int i = 0; i < iLinkCount; i ++)
            {
                m_bookModel.removeHyperlink(links[i]);
            } // for links
        } // if no link
        else
        {
            int iType = -1;
            if (m_rdbRange.isSelected())
            {
                // An invalid range reference ends set() with an exception before any link is
                // removed or added.
                bOK = isRange(strNewLink);
                if (!bOK)
                    throw new F1Exception((short) 4);
                iType = 0;
            } // if range selected
            else
            if (m_rdbURL.isSelected())
            {
                strNewLink = replace(replace(strNewLink,"\\", "/"), File.separator, "/");  //NON-NLS
                if (isRelativeURL(strNewLink))
                {
                    iType =  2;
                } // if relative url
                else
                {
                    iType =  1;
                    if (findString(m_strURLStarts, strNewLink) < 0)
                        strNewLink = combine(m_strURLStarts[0], strNewLink, "/");  //NON-NLS
                } // else normal url
            } // if url selected
            else
            if (m_rdbFileName.isSelected())
            {
                // The relative test uses the name as typed, before slashes and backslashes are
                // turned into the platform separator.
                iType =  isRelativeFile(strNewLink) ?
                    4 : 3;
                strNewLink = replace(replace(strNewLink, "\\", File.separator), "/", File.separator);  //NON-NLS
            } // if file selected
            else
            if (m_rdbEMailName.isSelected())
            {
                // E-mail links always get the "mailto:" scheme, then the subject from its field
                // and the body kept by init(), and they are stored with type 1 like absolute URLs.
                if (!isMail(strNewLink))
                    strNewLink = (m_strMailStarts[0] + strNewLink);

                strNewLink = addParam(replace(replace(strNewLink, "\\", "/"), File.separator, "/"),  //NON-NLS
                    m_strSubjectParam, m_edtEMailSubject.getText());
                strNewLink = addParam(strNewLink, m_strMessageParam, m_strBody);

                iType = 1;

            } // if e-mail

            if (bOK)
            {
                m_bookModel.addHyperlink(m_iSheet, m_iRow1, m_iCol1, m_iRow2, m_iCol2, strNewLink, iType, strToolTip);
                // Cells whose text is exactly the old link string get the new one; the lock is
                // released in finally even if a cell update throws.
                if (strOldLink != null) //replace the old link with the new link in the cells
                {
                    getLock();
                    try
                    {
                        Sheet sheet =
                            m_bookModel.getBook().getSheet(m_iSheet);

                        for (int row = m_iRow1; row <= m_iRow2; row ++)
                        {
                            for (int col = m_iCol1; col <= m_iCol2; col ++)
                            {
                                String strCell =
                                    sheet.getText(row, col);
                                if (strCell != null && strCell.equals(strOldLink))
                                {
                                    sheet.setText(row, col, strNewLink);
                                } // if link is old link
                            } // for col
                        } // for row
                    } // try
                    finally
                    {
                        releaseLock();
                    } // finally
                } // if old link
            } // if still OK
        } // else link

        fireUndoableEdit(edit);

    } // set

    public void actionPerformed(ActionEvent e)
    //-----------------------------------------------------
    {
        // Runs before the base handling so a radio change at once relabels the field and shows or
        // hides the subject row.
        update();
        super.actionPerformed(e);

    } // actionPerformed

    // Case insensitive Search for element
    private int findString(String array[], String str)
    //---------------------------------------------
    {
        // Only the tested text is trimmed and lowercased; the prefixes are compared as stored.
        // Returns the index of the first prefix that matches, or -1.
        str = str.trim().toLowerCase();
        for (int i = 0; i < array.length; i ++)
        {
            if (str.startsWith(array[i]))
                return i;
        } // for elements

        return -1;

    } // findString

    // Case insensitive Search for element
    private boolean checkString(String array[], String str)
    //---------------------------------------------
    {
        return findString(array, str) >= 0;
    } // checkString

    // Case insensitive Search for e-mail elements
    private boolean isMail(String str)
    //---------------------------------------------
    {
        return checkString(m_strMailStarts, str);
    } // isMail

    // Case insensitive Search for url elements
    private boolean isURL(String str)
    //---------------------------------------------
    {
        return checkString(m_strURLStarts, str);
    } // isURL

    // Case insensitive check for relative url
    private boolean isRelativeURL(String str)
    //---------------------------------------------
    {
        str = str.toLowerCase();
        return isURL(str) == false && str.startsWith("//") == false && str.startsWith("www") == false;  //NON-NLS
    } // isRelativeURL

    // Replaces every occurrence of strFind in strOld by strReplace
    static String replace(String strOld, String strFind, String strReplace)
    //-------------------------------------------------------------
    {
        // Each search restarts at index 0, so equal find and replace strings are skipped here, and
        // strReplace must not contain strFind.
        if (!strFind.equals(strReplace))
        {
            int
                iIndex = strOld.indexOf(strFind),
                iLength = strFind.length();

            while (iIndex >= 0)
            {
                strOld = strOld.substring(0, iIndex) +
                    strReplace + strOld.substring(iIndex + iLength);

                iIndex = strOld.indexOf(strFind);

            } // while not all replaced
        } // if replacment needed

        return strOld;

    } // replace

    // Percent-encodes a parameter value for use in a link; spaces stay spaces, as the book's
    // links hold them
    private static String encodeParam(String value)
    {
        try
        {
            // URLEncoder writes a space as '+' and a literal '+' as "%2B", so turning '+' back
            // into ' ' touches only spaces: "a b+c" becomes "a+b%2Bc", then "a b%2Bc". If encoding
            // fails, the raw value is returned.
            return replace(URLEncoder.encode(value, "UTF-8"), "+", " ");  //NON-NLS
        }
        catch (Exception e)
        {
            return value;
        }
    } // encodeParam

    // Decodes a percent-encoded parameter value, keeping a literal "+"
    private static String decodeParam(String value)
    {
        try
        {
            // URLDecoder reads '+' as a space, so each '+' is first escaped to "%2B": "a b%2Bc"
            // decodes to "a b+c", and a '+' in the stored link stays a '+'.
            return URLDecoder.decode(replace(value, "+", "%2B"), "UTF-8");  //NON-NLS
        }
        catch (Exception e)
        {
            return value;
        }
    } // decodeParam

    /**
     * Resolves a file name against the folder in the book's own name, choosing the case by which
     * separator that name holds: the platform separator, a backslash or a slash; with none the
     * name comes back unchanged. Example where the separator is "/": book "/data/b.xls" and name
     * "a.txt" give iPos 5, so "/data/" + "a.txt", which File then makes absolute. In the
     * slash-only case the result keeps '/' and is not passed to File.
     */
    private String getAbsolutePath(String strName)
    //--------------------------------------------
    {
        String
            strBookFileName =
                m_bookModel.getBook().getName();

        boolean
            bAbsolute = true;

        int
            iPos = 1,
            iSepaLength = 1;
        if ((iPos = strBookFileName.lastIndexOf(File.separator)) >= 0)
        {
            iSepaLength = File.separator.length();
            strName = replace(strName, "\\", File.separator);  //NON-NLS
            strName = replace(strName, "/", File.separator);  //NON-NLS
        } // if absolute path
        else
        {
            if ((iPos = strBookFileName.lastIndexOf("\\")) >= 0)  //NON-NLS
            {
                strBookFileName = replace(strBookFileName, "\\", File.separator);  //NON-NLS

                strName = replace(strName, "\\", File.separator);  //NON-NLS
                strName = replace(strName, "/", File.separator);  //NON-NLS
            } // if Windows path
            else
            {
                if ((iPos = strBookFileName.lastIndexOf("/")) < 0)  //NON-NLS
                {
                    return strName;
                } // if no path
                strName = replace(strName, "\\", "/");  //NON-NLS
                strName = replace(strName, File.separator, "/");  //NON-NLS
                bAbsolute = false;
            } // if Unix path
        } // else no path separator

        strBookFileName = strBookFileName.substring(0, iPos + iSepaLength)+strName;
        if (bAbsolute)
            strBookFileName = new File(strBookFileName).getAbsolutePath();

        return strBookFileName;

    } // getAbsolutePath

    /**
     * When resolving changed the name, it counts as relative if the resolved file exists; when the
     * name came back unchanged, it counts as relative only if no such file exists. Example:
     * "a.txt" beside "/data/b.xls" is relative when "/data/a.txt" exists.
     */
    private boolean isRelativeFile(String strName)
    //--------------------------------------------
    {
        String
            strFileName = getAbsolutePath(strName);

        if (strFileName == null)
        {
            return true;
        } // if no file
        else
        {
            boolean
                bOK = false;

            try
            {
                //throws
                File file =
                    new File(strFileName);

                bOK = file != null && file.exists();
            } // try
            catch (Exception e)
            {
            } // catch

            if (strFileName.equals(strName))
                bOK = !bOK;

            return bOK;
        } // else has file name

    } // isRelativeFile

    /**
     * Tries the name as given first, then resolved against the book's folder; any exception counts
     * as not found.
     */
    private boolean isFile(String strName)
    //--------------------------------------------
    {
        try
        {
            //throws
            File file =
                new File(strName);

            if (file != null && file.exists())
                return true;
        } // try
        catch (Exception e)
        {
        } // catch

        try
        {
            File file =
                new File(getAbsolutePath(strName));

            return file != null && file.exists();
        } // try
        catch (Exception e)
        {
            return false;
        } // catch
    } // isFile

} // HyperlinkDlg
