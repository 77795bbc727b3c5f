package com.f1j.ss;

import com.obvivio.io.OSOutputStream;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.io.ARL;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.ss.matrix.MatrixRangeModelImpl;
import com.f1j.ss.pivot.PivotRangeModelImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Obj;
import com.f1j.util.ServletConnection;
import com.f1j.util.UnsupportedFeatureException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BookModelImpl implements BookModel
{
    transient View m_ssView;             // last sheet view
    transient Controller m_ssController; // last sheet controller
    transient String m_fileName;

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
        URL finalURL = new URL(aProto, aHost, "/servlet/f1j_writeurl?file=" + aFile);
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

    // for API
    transient FormatBuffer m_apiCharBuffer = new FormatBuffer();
    transient RangeImpl     m_apiRange;

    transient DrawingModelImpl m_drawingModel;
    transient MatrixRangeModelImpl m_matrixRangeModel;
    transient PivotRangeModelImpl m_pivotRangeModel;

    private SheetViewInfo m_lastSheetViewInfo;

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
            eType == 14   ||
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

    private int m_iLastTopRow = -1;
    private int m_iLastLeftCol = -1;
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
}
