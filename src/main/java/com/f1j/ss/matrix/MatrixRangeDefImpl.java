package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.SharedDataSet;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.Entry;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeOptions;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.datarange.InvalidNameException;
import com.f1j.ss.datarange.SelectionException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;

/**
 * This class represents a definition of a Matrix range. A Matrix range is defined by a location, a location type and various options held in an associated
 * <code>MatrixRangeOptionsImpl</code>.
 * 
 * The definition is applied to an actual <code>MatrixRangeImpl</code> with get() and filled from one with put(). Accessors lock the home sheet.
 */
public class MatrixRangeDefImpl implements MatrixRangeDef {
    
    /**
     * Home sheet. Its lock guards every locking accessor in this class.
     */
    private final SheetImpl m_sheet;
    /**
     * Never replaced, only changed in place by setLocation, get and put.
     */
    private final TArea m_locationArea;
    private SheetImpl m_locationSheet;
    private ELocationType m_locationType;
    /**
     * Parse buffer that is reused by each string setLocation and kept between calls.
     */
    private Entry m_entry;
    private SharedDataSet m_defaultDataSet;
    private MatrixRangeOptionsImpl m_options;

    /**
     * Creates new Definition object. This class defines the Name, Location, Options etc of a Matrix range. Without a location sheet the location type is
     * a new sheet, otherwise an existing sheet.
     */
    protected MatrixRangeDefImpl(SheetImpl sheetImpl, TArea locationArea, SheetImpl locationSheet) {
        m_sheet = sheetImpl;
        m_locationArea = locationArea;
        m_locationSheet = locationSheet;
        m_locationType = (m_locationSheet == null) ? ELocationType.eNewSheet : ELocationType.eExistingSheet;
        m_options = new MatrixRangeOptionsImpl(this);
    }

    /**
     * Creates a definition initialised from the given Matrix range.
     */
    protected MatrixRangeDefImpl(MatrixRangeImpl matrixRange) {
        // The -1 placeholders are overwritten at once by put(), which also sets the sheet and the
        // existing-sheet location type.
        this(matrixRange.getSheet(), new TArea(-1, -1, -1, -1), null);
        put(matrixRange);
    }

    @Override
    public void getLock() {
        m_sheet.getLock();
    }

    @Override
    public void releaseLock() {
        m_sheet.releaseLock();
    }

    /**
     * Returns the home sheet of this matrix range.
     */
    protected final SheetImpl getSheet() {
        return m_sheet;
    }

    /**
     * Returns the book of this matrix range.
     */
    protected final BookImpl getBook() {
        return (BookImpl) m_sheet.getBook();
    }

    /**
     * Access to the options object of this definition
     * 
     * @return The matrix range options object for this definition
     */
    @Override
    public DataRangeOptions getOptions() {
        getLock();
        try {
            return m_options;
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setOptions(final DataRangeOptions options) {
        getLock();
        try {
            m_options = (MatrixRangeOptionsImpl) options;
        } finally {
            releaseLock();
        }
    }

    /**
     * @return the default dataSet.
     */
    @Override
    public DataSet getDataSet() {
        return m_defaultDataSet;
    }

    /**
     * Returns the first column in the location area.
     */
    @Override
    public int getFirstColumn() {
        getLock();
        try {
            return m_locationArea.getCol1();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the first row in the location area.
     */
    @Override
    public int getFirstRow() {
        getLock();
        try {
            return m_locationArea.getRow1();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the last column in the location area.
     */
    @Override
    public int getLastColumn() {
        getLock();
        try {
            return m_locationArea.getCol2();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the last row in the location area.
     */
    @Override
    public int getLastRow() {
        getLock();
        try {
            return m_locationArea.getRow2();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the Sheet location for this Matrix range.
     * 
     * @return The location Sheet of this Matrix range. May be null if the location has not been set.
     */
    @Override
    public Sheet getLocationSheet() {
        getLock();
        try {
            return m_locationSheet;
        } finally {
            releaseLock();
        }
    }

    private String getLocation(final BasicLocaleInfo basicLocaleInfo) {
        // Caller must hold the group lock. The public getLocation variants take it first.
        assert getBook().getGroup().hasLock();

        if (m_locationSheet == null) {
            return "";
        } else {
            // Get the location as a calc formula.
            final CalcFormula locationFormula = getLocationFormula();

            // Convert the location formula to a string representation.
            return getBook().getCalcEngine().unparse(locationFormula, getBook(), null, 0, 0, basicLocaleInfo).toString();
        }
    }

    @Override
    public String getLocation() {
        getLock();
        try {
            // get the international format
            final BasicLocaleInfo localeInfo = getBook().getGroup().getBasicLocaleInfo(536870912);
            // Uses the same locale request as setLocation(String), so a location string read here
            // can be set back unchanged.
            return getLocation(localeInfo);
        } finally {
            releaseLock();
        }
    }

    @Override
    public CalcFormula getLocationFormula() {
        getLock();
        try {
            if (m_locationSheet == null) {
                return null;
            } else {
                // Returns an absolute reference, as MatrixRangeDef promises.
                return getBook().getCalcEngine().areaToFormula(m_locationSheet, getBook(), m_locationArea);
            }
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getLocationLocal() {
        getLock();
        try {
            // get the current locale in use
            final BasicLocaleInfo localeInfo = getBook().getGroup().getBasicLocaleInfo();
            return getLocation(localeInfo);
        } finally {
            releaseLock();
        }
    }

    @Override
    public ELocationType getLocationType() {
        getLock();
        try {
            return m_locationType;
        } finally {
            releaseLock();
        }
    }

    @Override
    public String getName() {
        getLock();
        try {
            return m_options.getName();
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setDataSet(DataSet dataSet) {
        m_defaultDataSet = (SharedDataSet) dataSet;
    }

    @Override
    public void setLocation(Sheet sheet, int row1, int col1, int row2, int col2) {
        getLock();
        try {
            if (sheet == null) {
                // A null sheet means the home sheet.
                sheet = this.getSheet();
            }
            // Changes only the sheet and area. The location type is left as it was.
            m_locationSheet = (SheetImpl) sheet;
            m_locationArea.setRow1(row1);
            m_locationArea.setCol1(col1);
            m_locationArea.setRow2(row2);
            m_locationArea.setCol2(col2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setLocation(CalcFormula locationFormula) throws InvalidArgumentException {
        getLock();
        try {
            if (locationFormula == null)
                throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
            TArea locationArea = new TArea();
            locationFormula.getRange(locationArea);
            // A null sheet from the formula falls back to the home sheet in the setter above.
            setLocation(locationFormula.get3dSheet(), locationArea.getRow1(), locationArea.getCol1(), locationArea.getRow2(), locationArea.getCol2());
        } finally {
            releaseLock();
        }
    }

    private void setLocation(final String location, final BasicLocaleInfo locale) throws F1Exception {
        assert getBook().getGroup().hasLock();

        // Reuse this entry as we'll only want a formula back
        m_entry = getSheet().parseEntry(location, 0, 0, 1076887552, m_entry, locale);

        // A null formula from the entry is rejected with InvalidArgumentException.
        setLocation(m_entry.getFormula());
    }

    @Override
    public void setLocation(String location) throws F1Exception {
        getLock();
        try {
            // get the international format
            final BasicLocaleInfo localeInfo = getBook().getGroup().getBasicLocaleInfo(536870912);
            setLocation(location, localeInfo);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setLocationLocal(String location) throws F1Exception {
        getLock();
        try {
            // get the current locale in use
            final BasicLocaleInfo localeInfo = getBook().getGroup().getBasicLocaleInfo();
            setLocation(location, localeInfo);
        } finally {
            releaseLock();
        }
    }

    /**
     * Set the current type of Location storage. This decides whether get() places the Matrix range on a new Sheet or on the location Sheet.
     */
    @Override
    public void setLocationType(final ELocationType type) {
        getLock();
        try {
            m_locationType = type;
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setName(final String name) throws InvalidNameException, DuplicateNameException {
        getLock();
        try {
            m_options.setName(name);
        } finally {
            releaseLock();
        }
    }

    /**
     * Applies this definition to a Matrix range. For a new sheet location type a sheet is inserted at the front of the book and used as location.
     * 
     * @throws F1Exception
     *             thrown when the name is already used by another range or the location overlaps another range.
     * @param matchRange
     *            If null, or if it lives on another sheet than the location, a new Matrix range is created on the location sheet (copying matchRange's
     *            attributes if it is non null). The bounds, data set and options of this definition are then applied and the range is returned.
     */
    protected MatrixRangeImpl get(MatrixRangeImpl matchRange) throws F1Exception {
        BookImpl book = getBook();

        if (m_locationType == ELocationType.eNewSheet) {
            // Inserting at index 0 shifts every existing sheet up by one. The new range gets a 4x4
            // area, rows 0-3 and columns 0-3.
            book.insertSheets(0, 1);
            // The location type stays eNewSheet, so each further get() inserts yet another sheet.
            m_locationSheet = (SheetImpl) book.getSheet(0);
            m_locationArea.setRow1(0);
            m_locationArea.setCol1(0);
            m_locationArea.setRow2(3);
            m_locationArea.setCol2(3);
        } else {
            // Looks up the name on the location sheet only.
            MatrixRangeImpl tMatrixRange = m_locationSheet.getMatrixRangeImpl(new CharBuffer(m_options.getName()));
            if (tMatrixRange != null) {
                // When creating a range, a name clash is resolved by renaming. When updating, a
                // clash is an error only if the name belongs to a different range.
                if (matchRange == null) {
                    // name is taken, use a default name instead
                    m_options.setName(m_locationSheet.getMatrixRangeDefaultName(null).toString());
                } else if (tMatrixRange != matchRange)
                    throw new DuplicateNameException(DuplicateNameException.eDuplicateDataRangeName);
            }
        }

        assert (m_locationSheet != null);
        // A new range, or one moving to another sheet, is rebuilt on the location sheet. An update
        // on the same sheet skips the overlap check.
        if (matchRange == null || m_locationSheet != matchRange.getSheet()) {
            // new range or changing Sheet - the location must not overlap another range
            MatrixRangeImpl areaP = m_locationSheet.getMatrixRange(m_locationArea);
            if (areaP != null)
                throw new SelectionException(SelectionException.eOverlapAnotherDataRange);

            BookImpl locationBook = (BookImpl) m_locationSheet.getBook();
            MatrixRangeImpl newRange = new MatrixRangeImpl(locationBook, m_locationSheet);
            if (matchRange != null) {
                // Copy first, then kill the old range, so its attributes are still intact while
                // being copied.
                newRange.copy(matchRange, new CopyInfo(m_locationSheet, matchRange.getSheet()));
                matchRange.die(true,false);
            }
            newRange.attachToSheet();
            // From here on the bounds, data set and options go to the new range.
            matchRange = newRange;
            m_locationSheet.addMatrixRange(matchRange);
        }

        // An existing-sheet location must have been set before get(). The -1 placeholders from
        // construction would fail these checks.
        assert (m_locationArea.getRow1() >= 0);
        assert (m_locationArea.getCol1() >= 0);
        assert (m_locationArea.getRow2() >= 0);
        assert (m_locationArea.getCol2() >= 0);

        matchRange.setBounds(m_locationArea);
        matchRange.setDefaultDataSet(m_defaultDataSet);
        // Options are applied last, after the range has been registered and bounded.
        m_options.get(matchRange);

        return matchRange;
    }

    /**
     * Copies the bounds, sheet, default data set and options of matchRange into this definition and sets the location type to an existing sheet.
     * 
     * Updating the definition via a put() does not update the <code>MatrixRange</code>.
     * 
     * @param matchRange
     *            A Matrix range containing values to be copied into this one; nothing happens if it is null.
     */
    protected void put(MatrixRangeImpl matchRange) {
        if (matchRange == null)
            return;

        // Refills the kept area object in place, since m_locationArea is final.
        m_locationArea.copy(matchRange.getBounds());
        m_locationSheet = matchRange.getSheet();
        m_locationType = ELocationType.eExistingSheet;
        m_defaultDataSet = matchRange.getDefaultDataSet(false);
        // put() takes no lock, and changing this definition later never touches matchRange.
        m_options.put(matchRange);
    }
}
