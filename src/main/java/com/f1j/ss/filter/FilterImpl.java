/*
 * Keeps one auto-filter column of a sheet's data filter: the criteria it applies, the sorted list
 * of distinct cell values offered in its drop-down, and the combo-box control and anchor that
 * place that drop-down on the sheet. The value list is rebuilt lazily: invalidate marks it stale,
 * and validate re-reads the column, sorts it with the group's collation and folds entries whose
 * formatted text matches, keeping a count per kept entry. Criteria live in two DOPER objects, set
 * from the public API, from a binary record in read, or from the RWFilter initializers; filter
 * turns them into an extraction over the data filter's current range, and write encodes them back.
 * m_tmpRange is scratch space shared by getRange callers, attachFilterControl and filter, so its
 * contents hold only until the next such call.
 */
package com.f1j.ss.filter;

import com.f1j.ss.AreaAnchor;
import com.f1j.ss.Bif;
import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.ClientAnchorImpl;
import com.f1j.ss.ClientDataImpl;
import com.f1j.ss.Constants;
import com.f1j.ss.FcComboBox;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.SortedArray;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.array.IntegerArray;
import java.util.Iterator;

public class FilterImpl extends SharedObj implements Constants {
    /**
     * Type codes kept in DOPER.m_vt and in the binary record; readDOPER, writeDOPER and
     * DOPER.updateType switch on the same literal codes.
     */
    private static final int eTypeNotUsed = 0;
    private static final int eTypeRK = 2;
    private static final int eTypeIEEENumber = 4;
    private static final int eTypeString = 6;
    /**
     * Logical and error operands share code 8; the record tells them apart by a flag byte, which
     * readDOPER reads and writeDOPER writes.
     */
    private static final int eTypeBoolean = 8;
    private static final int eTypeError = 8;
    private static final int eTypeEmpty = 10;
    private static final int eTypeBlanks = 12;
    private static final int eTypeNonBlanks = 14;
    /**
     * getNumUniqueValues never reports more than this, even when m_values holds more entries.
     */
    private static final int kMaxEntries = 1000;
    /**
     * Count used by API.apply when a top-ten request gives no number.
     */
    private static final int kDefaultTopTen = 10;
    /**
     * Indexed by DOPER.m_op. Index 0 has no text, so initConditionValue adds no prefix for op 0,
     * and readDOPER resets any op past the last index to 0 to keep this lookup in bounds.
     */
    private static final String[] m_strOps = {null, "<", "=", "<=", ">", "<>", ">="};
    /**
     * Token sequences tried in this order by criteriaParser; the two-token rows come first, so a
     * two-token operator is clipped before a single token that starts it could match alone.
     */
    private static final short[][] m_parserOps = {{60, 61}, {62, 61}, {60, 62}, {60}, {61}, {62}};
    /**
     * Row i of m_parserOps yields filter op m_parseOpsToFilterOps[i], which is itself an index
     * into m_strOps; for example row 0 yields op 3, the "<=" entry.
     */
    private static final short[] m_parseOpsToFilterOps = {3, 6, 5, 1, 2, 4};
    private final TArea m_tmpRange = new TArea();
    final Value m_tempValue = new Value();
    final FormatBuffer m_tempFB = new FormatBuffer();
    private transient CollateInfo m_collateInfo;
    /**
     * Parallel to m_values after removeDuplicates: entry i counts how many column cells were
     * folded into value i. filter sums these to size a top-ten selection.
     */
    private int[] m_valueFrequencies;
    /**
     * Guards re-entry: validate calls getNumUniqueValues, which calls validate again; with this
     * set, the inner call returns at once and the old list size is used.
     */
    private boolean m_bValidating;
    /**
     * Starts true so the first read of the value list rebuilds it.
     */
    private boolean m_bNeedsValidated = true;
    /**
     * Set when an RWFilterImpl is created; attachFilterControl then pushes the criteria loaded
     * through it into the handler.
     */
    private boolean m_needsToSyncControl = false;
    /**
     * Set by Anchor.onDie; removeFilterControl then skips deleting an anchor the sheet has already
     * removed.
     */
    private transient boolean m_hasBeenKilled;
    private final Anchor m_anchor;
    private final SortedArray m_values;
    private final DOPER m_doper1;
    private final DOPER m_doper2;
    /**
     * True when validate met an empty cell, a null cell or a type-2 value with no text; such cells
     * are counted here instead of being added to m_values.
     */
    private boolean m_bBlankEntries;
    private boolean m_bShowAll;
    /**
     * Formatted text of the column's header cell (the first row of the range), filled by validate.
     */
    private final CharBuffer m_name;
    private boolean m_bTopTenFilter;
    private boolean m_bTop;
    private boolean m_bPercent;
    private int m_iTopTen;
    /**
     * True means both criteria must hold (AND); false means either may (OR). Bit 0 of the record's
     * option word holds the inverse.
     */
    private boolean m_bJoin;
    /**
     * Owning data filter; getSheet, getRange and the extraction steps all go through it, so it
     * must be set before the sheet is asked for.
     */
    private final transient DataFilter m_dataFilter;
    private FcComboBox m_comboBox;
    private FilterComboBoxHandler m_handler;
    private transient API m_api;

    /**
     * Builds empty members for a copy; sharedCopy fills them from the source afterwards.
     */
    protected FilterImpl(FilterImpl src, CopyInfo copyInfo) {
        super(src, copyInfo);
        this.m_values = new SortedArray<>(Value.class);
        this.m_doper1 = new DOPER();
        this.m_doper2 = new DOPER();
        this.m_name = new CharBuffer();
        this.m_handler = new FilterComboBoxHandler((FilterImpl) null);
        // The destination copy of the data filter is stored before the Anchor is built, because
        // getSheet reads m_dataFilter and must resolve to the destination sheet.
        this.m_dataFilter = Helpers.getDstCopy(src.m_dataFilter, copyInfo);
        this.m_anchor = new Anchor(getSheet());
    }

    FilterImpl(DataFilter df) {
        this.m_values = new SortedArray<>(Value.class);
        this.m_doper1 = new DOPER();
        this.m_doper2 = new DOPER();
        this.m_name = new CharBuffer();
        // The handler starts without a filter; attachFilterControl links it back through
        // setAutoFilter.
        this.m_handler = new FilterComboBoxHandler((FilterImpl) null);
        this.m_dataFilter = df;
        // Needs m_dataFilter set on the line above, since getSheet reads it.
        this.m_anchor = new Anchor(getSheet());
        // A new filter shows all rows with both criteria cleared and AND joining.
        init(true);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new FilterImpl(this, copyInfo);
    }

    @Override
    protected void sharedCopy(Const copyFrom, CopyInfo copyInfo) {
        // Copies criteria, flags and anchor position from the source; the combo box and handler
        // are swapped for their destination copies only after the base copy has run.
        FilterImpl src = (FilterImpl) copyFrom;
        this.m_hasBeenKilled = src.m_hasBeenKilled;
        this.m_anchor.copy(src.m_anchor, copyInfo);
        this.m_values.copy(src.m_values, copyInfo);
        this.m_doper1.copy(src.m_doper1, copyInfo);
        this.m_doper2.copy(src.m_doper2, copyInfo);
        this.m_bBlankEntries = src.m_bBlankEntries;
        this.m_bShowAll = src.m_bShowAll;
        this.m_name.copy(src.m_name);
        this.m_bTopTenFilter = src.m_bTopTenFilter;
        this.m_bTop = src.m_bTop;
        this.m_bPercent = src.m_bPercent;
        this.m_iTopTen = src.m_iTopTen;
        this.m_bJoin = src.m_bJoin;
        super.sharedCopy(copyFrom, copyInfo);
        this.m_comboBox = Helpers.getDstCopy(src.m_comboBox, copyInfo);
        this.m_handler = Helpers.getDstCopy(src.m_handler, copyInfo);
    }

    /**
     * Created on first use; the field is transient, so it is not serialized and is rebuilt here
     * when needed.
     */
    private CollateInfo getCollateInfo() {
        if (this.m_collateInfo == null) {
            this.m_collateInfo = new CollateInfo(getGroup());
        }
        return this.m_collateInfo;
    }

    private SheetImpl getSheet() {
        return this.m_dataFilter.getSheet();
    }

    private BookImpl getBook() {
        return (BookImpl) getSheet().getBook();
    }

    private Group getGroup() {
        return getBook().getGroup();
    }

    /**
     * Zero-based offset of this column inside the database range; with the range starting at
     * column 3 and the handler on column 5 the index is 2.
     */
    int getIndex() {
        return getHandler().getColumn() - this.m_dataFilter.getDatabaseRange().getCol1();
    }

    /**
     * Validates first so the count reflects the current column, then caps it: 1500 stored values
     * report 1000.
     */
    int getNumUniqueValues() {
        validate();
        return this.m_values.getSize() > kMaxEntries ? kMaxEntries : this.m_values.getSize();
    }

    /**
     * Starts from the database range, lets the data filter narrow it to its current extent, then
     * reduces it to the handler's single column; row1 of the result is the header row.
     */
    void getRange(TArea range) {
        range.copy(this.m_dataFilter.getDatabaseRange());
        this.m_dataFilter.getCurrentRange(range);
        range.setCol1(getHandler().getColumn());
        range.setCol2(getHandler().getColumn());
    }

    private CharBuffer getFormattedText(int valueIndex) {
        return getFormattedText(getValue(valueIndex));
    }

    /**
     * A null value gives an empty buffer, so callers can compare without a null check.
     */
    private CharBuffer getFormattedText(Value value) {
        FormatBuffer tmp = new FormatBuffer();
        if (value != null) {
            value.getFormattedText(tmp, getGroup());
        }
        return tmp;
    }

    protected String getName() {
        validate();
        return this.m_name.toString();
    }

    /**
     * Only asserts the list is non-empty; index bounds are left to SortedArray.
     */
    Value getValue(int i) {
        assert !this.m_values.isEmpty();
        Value val = (Value) this.m_values.getObject(i);
        return val;
    }

    boolean hasBlankEntries() {
        return this.m_bBlankEntries;
    }

    boolean isAllowUseAutoFilter() {
        SheetImpl sheet = getSheet();
        return sheet.isAllowed(4096);
    }

    boolean isJoin() {
        return this.m_bJoin;
    }

    protected boolean isTopTenFilter() {
        return this.m_bTopTenFilter;
    }

    protected boolean wantsTop() {
        return this.m_bTop;
    }

    protected boolean wantsPercentage() {
        return this.m_bPercent;
    }

    /**
     * Reports true when filtering is off. Otherwise it scans the sorted values and decides on the
     * first error or number met: an error first gives false, a number first gives true, and a
     * column with neither gives false.
     */
    boolean checkTopTen() {
        if (!shouldFilter()) {
            return true;
        }
        for (int i = 0; i < this.m_values.getSize(); i++) {
            Value value = (Value) this.m_values.getObject(i);
            if (value.isError()) {
                return false;
            }
            if (value.isNumber()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Points a database at this column's current range and extracts using the two condition
     * strings and the AND/OR flag.
     */
    void extract() throws F1Exception {
        getRange(this.m_tmpRange);
        DatabaseImpl db = this.m_dataFilter.getDB(true, false);
        db.setDatabase(getSheet(), this.m_tmpRange.toString());
        db.extract(db.getFilterInfo(this.m_doper1.m_conditionValue, this.m_doper2.m_conditionValue, getHandler().getColumn(), this.m_bJoin));
    }

    private void validate() {
        validate(false);
    }

    /**
     * Rebuilds the value list when marked stale, keeping the drop-down selection on the same
     * entry. The old selection is read before the list is cleared, because its index refers to the
     * old list. An index at or past the old count lies past the values, so it is kept as an
     * offset: with 4 old values, selection 5 becomes offset 1.
     */
    private void validate(boolean forced) {
        if (this.m_bNeedsValidated && !this.m_bValidating) {
            try {
                assert actraceSimple("validating auto filter");
                FilterComboBoxHandler handler = getHandler();
                // Set before getNumUniqueValues is called below, so those calls reuse the old list
                // instead of recursing.
                this.m_bValidating = true;
                getRange(this.m_tmpRange);
                int selection = handler.getAdjustedSelection();
                Value oldSelectedValue = null;
                if (selection > -1 && selection < getNumUniqueValues()) {
                    oldSelectedValue = getValue(selection);
                } else if (selection >= getNumUniqueValues()) {
                    selection -= getNumUniqueValues();
                }
                boolean adjustSelection = false;
                this.m_values.clear();
                setBlankEntries(false);
                // With filtering off and no force, the list stays empty but is still marked valid
                // below.
                if (forced || shouldFilter()) {
                    // Unsorted while collecting so each addItem appends; the list is sorted once
                    // at the end.
                    this.m_values.setSorted(false);
                    int lastRowToSearch = this.m_tmpRange.getNrRows() - 1;
                    this.m_name.init(getFormattedText(getSheet().getCell(this.m_tmpRange.getRow1(), handler.getColumn())));
                    AutoFilterPopupList autoFilterList = this.m_dataFilter.getAutoFilterPopupList(getIndex());
                    // Either every data row of the range (rows after the header) is read, or only
                    // the rows the popup list yields; the selection is remapped only in the second
                    // case.
                    if (autoFilterList.isShowAllRows()) {
                        for (int i = 1; i <= lastRowToSearch; i++) {
                            setValue(getSheet().getCell(this.m_tmpRange.getRow1() + i, handler.getColumn()));
                        }
                    } else {
                        // Remap when the old selection named a value or a position past the
                        // values.
                        adjustSelection = (oldSelectedValue == null && selection <= -1) ? false : true;
                        while (autoFilterList.hasMoreRows()) {
                            setValue(getSheet().getCell(autoFilterList.getNextRow(), handler.getColumn()));
                        }
                    }
                    this.m_values.setSorted(true, false, getCollateInfo());
                    // Must follow the sort, since folding only merges neighbours.
                    this.m_valueFrequencies = removeDuplicates();
                    if (adjustSelection) {
                        CharBuffer selectedName = getFormattedText(oldSelectedValue);
                        adjustSelection(selection, oldSelectedValue, selectedName);
                    }
                }
                // Cleared even when the list was not rebuilt, so later reads skip the work until
                // invalidate is called.
                this.m_bNeedsValidated = false;
            } finally {
                this.m_bValidating = false;
            }
        }
    }

    /**
     * Empty cells, null cells and type-2 values with no text only set the blank-entries flag, so
     * the list never holds an empty entry.
     */
    private void setValue(Value v) {
        if (v == null || v.isEmpty()) {
            setBlankEntries(true);
        } else if (v.m_eType == 2 && (v.m_text == null || v.m_text.length() == 0)) {
            setBlankEntries(true);
        } else {
            this.m_values.addItem(v);
        }
    }

    /**
     * Maps the old selection onto the rebuilt list. A position past the values maps past the new
     * values: 6 new values and offset 1 give 7. Otherwise the old value is looked up by collation;
     * when the entry found shows different text, collate-equal neighbours above and then below are
     * searched for the same text, and -1 is used if none matches. A value not found at all passes
     * findItem's negative result straight on.
     */
    private void adjustSelection(int selection, Value oldSelectedValue, CharBuffer selectedName) {
        if (selection > -1 && oldSelectedValue == null) {
            getHandler().adjustSelection(getNumUniqueValues() + selection);
            return;
        }
        int index = this.m_values.findItem(oldSelectedValue);
        int i = index;
        // search neighbours that collate equal for the entry with the same formatted text
        if (index >= 0 && selectedName.compare(getGroup(), getFormattedText(index), true) != 0) {
            boolean foundIt = false;
            CollateInfo info = getCollateInfo();
            for (i = index + 1; i < getNumUniqueValues() && oldSelectedValue.compare(getValue(i), info) == 0; i++) {
                if (selectedName.compare(getGroup(), getFormattedText(i), true) == 0) {
                    foundIt = true;
                    break;
                }
            }
            if (!foundIt) {
                for (i = index - 1; i >= 0 && oldSelectedValue.compare(getValue(i), info) == 0; i--) {
                    if (selectedName.compare(getGroup(), getFormattedText(i), true) == 0) {
                        foundIt = true;
                        break;
                    }
                }
            }
            if (!foundIt) {
                i = -1;
            }
        }
        getHandler().adjustSelection(i);
    }

    int getColumn() {
        return this.m_anchor.getCol1();
    }

    FcComboBox getComboBox() {
        return this.m_comboBox;
    }

    FcComboBox.Model getModel() {
        return (FcComboBox.Model) getComboBox().getModel();
    }

    /**
     * The assertion holds only when the handler and the combo model were linked both ways, as
     * addFilterControl does.
     */
    FilterComboBoxHandler getHandler() {
        assert getComboBox() == null || this.m_handler == getModel().getHandler();
        return this.m_handler;
    }

    void setHandler(FilterComboBoxHandler handler) {
        this.m_handler = handler;
    }

    DOPER getDOper1() {
        return this.m_doper1;
    }

    DOPER getDOper2() {
        return this.m_doper2;
    }

    /**
     * Resets every criterion to its default: both DOPERs cleared, AND joining, top-ten off with
     * top, count 10 and items rather than percent.
     */
    private void init(boolean showAll) {
        this.m_bShowAll = showAll;
        this.m_bTopTenFilter = false;
        this.m_bTop = true;
        this.m_bPercent = false;
        this.m_iTopTen = 10;
        this.m_bJoin = true;
        this.m_doper1.clear();
        this.m_doper2.clear();
    }

    void invalidate() {
        this.m_bNeedsValidated = true;
    }

    /**
     * Record layout: an option word, two 10-byte DOPER blocks, then the text of each string
     * operand. Both blocks come before any text, so the lengths are collected first. In the
     * options, bit 0 set means OR, 16 marks top-ten, 32 top, 64 percent, and bits 7 to 15 hold the
     * count: options 1328 (1280+32+16) read as top ten items. Top-ten fields keep their old values
     * when bit 16 is clear.
     */
    void read(BifReader r) throws Exception {
        short options = r.getShort();
        int cch1 = readDOPER(r, this.m_doper1);
        int cch2 = readDOPER(r, this.m_doper2);
        if (cch1 > 0) {
            this.m_doper1.m_value.setValue(new CharBuffer(r.readString(cch1)));
        }
        if (cch2 > 0) {
            this.m_doper2.m_value.setValue(new CharBuffer(r.readString(cch2)));
        }
        this.m_doper1.initConditionValue();
        this.m_doper2.initConditionValue();
        this.m_bTopTenFilter = (options & 16) != 0;
        if (this.m_bTopTenFilter) {
            this.m_bTop = (options & 32) != 0;
            this.m_bPercent = (options & 64) != 0;
            this.m_iTopTen = (options & 65408) >> 7;
        }
        this.m_bJoin = (options & 1) == 0;
    }

    /**
     * Reads one block: type byte, op byte, then 8 data bytes laid out by type. It returns the
     * string length for type 6 and 0 otherwise, so read knows how much text follows.
     */
    private int readDOPER(BifReader r, DOPER doper) throws Exception {
        int length = 0;
        doper.m_vt = r.get();
        doper.m_op = r.get();
        if (doper.m_op >= m_strOps.length) {
            doper.m_op = 0;
        }
        switch (doper.m_vt) {
            case 0:
            case 12:
            case 14:
                r.skip(8);
                break;
            case 2:
                // An RK number is stored as a plain number (code 4), so writeDOPER never meets
                // code 2 from a read record.
                doper.m_value.setValue(r.getRK());
                r.skip(4);
                doper.m_vt = 4;
                break;
            case 4:
                doper.m_value.setValue(r.getDouble());
                break;
            case 6:
                r.skip(4);
                // Only the length byte is read here; the text itself comes after both blocks.
                length = r.get();
                r.skip(3);
                break;
            case 8:
                // Flag byte 0 means the next byte is a logical (1 for true); any other flag means
                // it is an error code.
                if (r.get() == 0) {
                    doper.m_value.setValue(r.get() == 1);
                } else {
                    doper.m_value.setExcelError(r.get());
                }
                r.skip(6);
                break;
            case 10:
                r.skip(8);
                break;
        }
        return length;
    }

    private void setBlankEntries(boolean bBlanks) {
        this.m_bBlankEntries = bBlanks;
    }

    /**
     * Order matters: the combo box is stored and linked to the handler, loaded criteria are synced
     * into the handler when m_needsToSyncControl is set, and only then is the show-all state read
     * back from it. The anchor is placed on the control's top-left cell and inserted, and the
     * value list is marked stale.
     */
    void attachFilterControl(FcComboBox fcComboBox) {
        assert this.m_comboBox == null;
        this.m_comboBox = fcComboBox;
        getHandler().setAutoFilter(this);
        if (this.m_needsToSyncControl) {
            getHandler().syncWithFilter();
        }
        this.m_bShowAll = getHandler().isShowAllSelected();
        ClientAnchorImpl anchor = (ClientAnchorImpl) this.m_comboBox.getClientAnchorReadOnly();
        this.m_tmpRange.set(anchor.getRow1(), anchor.getCol1(), anchor.getRow1(), anchor.getCol1());
        this.m_anchor.init(this.m_tmpRange);
        this.m_anchor.insertAnchor(getSheet(), false);
        invalidate();
    }

    /**
     * Creates a drop-down spanning one cell from (row1, col1) to (row1+1, col1+1), links its model
     * and the handler both ways, and adds it to the sheet's drawing. With addAnchor false the
     * control is added but m_comboBox stays null until attachFilterControl is called.
     */
    void addFilterControl(int row1, int col1, boolean addAnchor) {
        assert this.m_comboBox == null;
        ClientAnchorImpl anchor = new ClientAnchorImpl();
        anchor.setRow1(row1);
        anchor.setCol1(col1);
        anchor.setRow2(row1 + 1);
        anchor.setCol2(col1 + 1);
        anchor.m_bDontMove = true;
        FcComboBox fc = new FcComboBox(getSheet(), anchor);
        FcComboBox.Model model = (FcComboBox.Model) fc.getModel();
        model.setType(2);
        model.setHandler(this.m_handler);
        model.setUse3dShading(true);
        this.m_handler.setModel(model);
        getSheet().getDrawingImpl().addShape(fc);
        ((ClientDataImpl) fc.m_cd).setAlwaysLocked(true);
        if (addAnchor) {
            attachFilterControl(fc);
        }
    }

    /**
     * Does nothing when no control is attached. The anchor is deleted only while the sheet has not
     * already killed it.
     */
    void removeFilterControl(boolean makeUndo) throws F1Exception {
        if (this.m_comboBox != null) {
            getSheet().getDrawingImpl().deleteShape(this.m_comboBox);
            this.m_comboBox = null;
            if (!this.m_hasBeenKilled) {
                this.m_anchor.deleteAnchor(getSheet(), makeUndo);
            }
        }
    }

    /**
     * Writes nothing when both criteria are unused. Otherwise the record holds the column index,
     * an option word built as read decodes it, two DOPER blocks, then each string operand in
     * order. A top 10 percent filter gives 16|32|64|(10<<7) = 1392. Outside top-ten, bits 4 and 8
     * flag a first or second criterion using op 2.
     */
    void write(BifWriter w, int index) throws Exception {
        if (this.m_doper1.m_vt == 0 && this.m_doper2.m_vt == 0) {
            return;
        }
        w.start(158);
        w.putShort((short) index);
        short options = 0;
        if (!this.m_bJoin) {
            options = (short) (0 | 1);
        }
        if (this.m_bTopTenFilter) {
            options = (short) (options | 16);
            if (this.m_bTop) {
                options = (short) (options | 32);
            }
            if (this.m_bPercent) {
                options = (short) (options | 64);
            }
            // Only bits 7 to 15 are kept, so counts above 511 lose their high bits.
            options = (short) (options | ((((short) this.m_iTopTen) << 7) & 65408));
        } else {
            if (this.m_doper1.m_vt != 0 && this.m_doper1.m_op == 2) {
                options = (short) (options | 4);
            }
            if (this.m_doper2.m_vt != 0 && this.m_doper2.m_op == 2) {
                options = (short) (options | 8);
            }
        }
        w.putShort(options);
        int cch1 = writeDOPER(w, this.m_doper1);
        int cch2 = writeDOPER(w, this.m_doper2);
        if (cch1 > 0) {
            w.clearPrepareString();
            int count = w.prepareString(this.m_doper1.m_value.m_text);
            // The text length must match the length byte already written inside the block by
            // writeDOPER.
            assert count == cch1;
            w.writeString();
        }
        if (cch2 > 0) {
            w.clearPrepareString();
            int count2 = w.prepareString(this.m_doper2.m_value.m_text);
            assert count2 == cch2;
            w.writeString();
        }
        w.write();
    }

    /**
     * Writes one 10-byte block mirroring readDOPER and returns the string length it wrote, or 0.
     */
    private int writeDOPER(BifWriter w, DOPER doper) throws Exception {
        int cch = 0;
        switch (doper.m_vt) {
            case 0:
                w.putZeros(10);
                break;
            case 2:
                assert false;
                break;
            case 4:
                w.put((byte) doper.m_vt);
                w.put((byte) doper.m_op);
                w.putDouble(doper.m_value.m_nNumber);
                break;
            case 10:
                // An empty code-10 operand is written as an unused block. Any other code-10
                // operand falls through with codes 12 and 14, whose value is emptied first, so
                // each of these writes a length byte of 0 and leaves the DOPER holding an empty
                // value afterwards.
                if (doper.m_value.isEmpty()) {
                    w.putZeros(10);
                    break;
                }
                // falls through
            case 12:
            case 14:
                doper.m_value.setEmpty();
                // falls through
            case 6:
                w.put((byte) doper.m_vt);
                w.put((byte) doper.m_op);
                w.putZeros(4);
                if (!doper.m_value.isEmpty()) {
                    w.clearPrepareString();
                    cch = w.prepareString(doper.m_value.m_text);
                }
                w.put((byte) cch);
                w.putZeros(3);
                break;
            case 8:
                w.put((byte) doper.m_vt);
                w.put((byte) doper.m_op);
                boolean isError = doper.m_value.isError();
                // Flag byte 1 marks an error code and 0 a logical, the same split readDOPER
                // decodes.
                w.put((byte) Bif.b2i(isError));
                w.put(isError ? (byte) doper.m_value.getExcelError() : (byte) Bif.b2i(doper.m_value.getLogical()));
                w.putZeros(6);
                break;
        }
        return cch;
    }

    /**
     * Folds runs of neighbours whose formatted text compares equal into the first entry and
     * returns one count per kept entry. Texts [a, a, b, c, c, c] leave [a, b, c] with counts [2,
     * 1, 3]: the run of two deletes one entry and steps i back by one. With 0 or 1 values the
     * result is a single entry equal to the size, so an empty list gives [0].
     */
    private int[] removeDuplicates() {
        IntegerArray frequencyList = new IntegerArray();
        frequencyList.realloc(this.m_values.getSize());
        if (this.m_values.getSize() > 1) {
            int i = 0;
            while (i < this.m_values.getSize()) {
                int j = i;
                int i2 = i;
                i++;
                CharBuffer lastStr = getFormattedText(i2);
                while (i < this.m_values.getSize() && lastStr.compare(getGroup(), getFormattedText(i), true) == 0) {
                    i++;
                }
                int count = i - j;
                if (count > 1) {
                    this.m_values.delete(j + 1, count - 1);
                    i -= count - 1;
                }
                frequencyList.add(count);
            }
            frequencyList.shrink();
        } else {
            frequencyList.add(this.m_values.getSize());
        }
        return frequencyList.getArray();
    }

    /**
     * Turns a computed top-ten threshold into a numeric first criterion: op 6 keeps values at or
     * above it and op 3 values at or below it.
     */
    private void setTopTenCriteria(short op, Value criterion) {
        this.m_doper1.m_op = op;
        this.m_doper1.m_value.copy(criterion);
        this.m_doper1.initConditionValue();
        this.m_doper1.m_vt = 4;
    }

    private boolean shouldFilter() {
        return this.m_dataFilter.shouldFilter();
    }

    private void filterData() throws F1Exception {
        if (shouldFilter()) {
            filter(false);
        }
    }

    /**
     * Validates first so m_valueFrequencies matches m_values. For top-ten it finds the numeric
     * entries, sums their counts and walks from the largest (top) or smallest (bottom) entry until
     * the running count reaches the target, then uses that entry as the threshold. With numbers
     * 1,2,3,4 counted 1,1,2,1, top 2 items stops at 3 (1+2 cells) and keeps values >= 3. A target
     * larger than all counts falls back to the far end, keeping every number.
     */
    void filter(boolean force) throws F1Exception {
        validate(force);
        if (this.m_bTopTenFilter) {
            int start = -1;
            int finish = -1;
            int freq = 0;
            for (int i = 0; i < this.m_values.getSize(); i++) {
                if (getValue(i).isNumber()) {
                    if (start < 0) {
                        start = i;
                    }
                    freq += this.m_valueFrequencies[i];
                    finish = i;
                }
            }
            if (freq > 0) {
                // Percent targets use integer division: 10 percent of 5 cells is 0, which the
                // first step already meets, so only the extreme value is kept.
                int percentTopTen = this.m_bPercent ? (this.m_iTopTen * freq) / 100 : this.m_iTopTen;
                int sum = 0;
                if (this.m_bTop) {
                    for (int i2 = finish; i2 >= start; i2--) {
                        sum += this.m_valueFrequencies[i2];
                        if (sum >= percentTopTen) {
                            setTopTenCriteria((short) 6, getValue(i2));
                            // Setting the index to the loop's end stops the walk after this step.
                            i2 = start;
                        }
                    }
                    if (sum > 0 && sum < percentTopTen) {
                        setTopTenCriteria((short) 6, getValue(start));
                    }
                } else {
                    for (int i3 = start; i3 <= finish; i3++) {
                        sum += this.m_valueFrequencies[i3];
                        if (sum >= percentTopTen) {
                            setTopTenCriteria((short) 3, getValue(i3));
                            i3 = finish;
                        }
                    }
                    if (sum > 0 && sum < percentTopTen) {
                        setTopTenCriteria((short) 3, getValue(finish));
                    }
                }
            }
        }
        // Whatever the criteria, the data filter's database is refreshed and extracted, the
        // drop-down's highlight follows the show-all state, and the data filter is marked stale.
        this.m_dataFilter.getCurrentRange(this.m_tmpRange);
        this.m_dataFilter.updateDatabase(this.m_tmpRange);
        this.m_dataFilter.autoFilterExtract();
        setUseSpecialColor(!this.m_bShowAll);
        this.m_dataFilter.invalidate();
    }

    protected void setUseSpecialColor(boolean bUse) {
        getModel().setUseSpecialColor(bUse);
    }

    protected int getTopTenValue() {
        return this.m_iTopTen;
    }

    boolean isShowAll() {
        return this.m_bShowAll;
    }

    /**
     * A single criterion; op 0 for the second leaves it cleared and joining as AND.
     */
    void setFilterCriteria(short filterOp1, String criteria1) throws F1Exception {
        setFilterCriteria(filterOp1, criteria1, false, (short) 0, null);
    }

    /**
     * Replaces all criteria and refilters. An empty criterion becomes an empty operand; op 2 keeps
     * the text as given; other ops first try to read a number and keep text if that fails, so "10"
     * under op 4 becomes the number 10 but under op 2 stays the text "10".
     */
    void setFilterCriteria(short filterOp1, String criteria1, boolean bJoin, short filterOp2, String criteria2) throws F1Exception {
        init(false);
        this.m_doper1.m_op = filterOp1;
        if (criteria1 == null || criteria1.length() == 0) {
            this.m_doper1.m_value.setEmpty();
        } else if (filterOp1 == 2) {
            this.m_doper1.m_value.setText(criteria1);
        } else if (!this.m_doper1.m_value.stringToNumber(getGroup(), criteria1, null)) {
            this.m_doper1.m_value.setText(criteria1);
        }
        this.m_doper1.updateType();
        this.m_doper1.initConditionValue();
        if (filterOp2 == 0) {
            this.m_bJoin = true;
        } else {
            this.m_doper2.m_op = filterOp2;
            if (criteria2 == null || criteria2.equals("")) {
                this.m_doper2.m_value.setEmpty();
            } else if (filterOp2 == 2) {
                this.m_doper2.m_value.setText(criteria2);
            } else if (!this.m_doper2.m_value.stringToNumber(getGroup(), criteria2, null)) {
                this.m_doper2.m_value.setText(criteria2);
            }
            this.m_doper2.updateType();
            this.m_doper2.initConditionValue();
            this.m_bJoin = bJoin;
        }
        filterData();
    }

    /**
     * Only records the request; the numeric threshold is computed by filter, so while filtering is
     * off the first criterion stays cleared.
     */
    protected void setTopTenCriteria(boolean bTop, int percentTopTen, boolean bPercent) throws F1Exception {
        this.m_bTopTenFilter = true;
        this.m_doper1.clear();
        this.m_doper2.clear();
        this.m_bTop = bTop;
        this.m_iTopTen = percentTopTen;
        this.m_bPercent = bPercent;
        this.m_bShowAll = false;
        this.m_bJoin = true;
        filterData();
    }

    /**
     * Clears all criteria and refilters when filtering is on.
     */
    void showAll() throws F1Exception {
        init(true);
        filterData();
    }

    void updateSpecialColorForReportRange() {
        setSpecialColorForReportRange(!shouldFilter());
    }

    /**
     * Outside report design mode this recomputes show-all from the criteria; in design mode it
     * forces show-all and drops the highlight.
     */
    void initSpecialColorForReportRange() {
        setSpecialColorForReportRange(!getSheet().m_book.isReportModeDesign());
    }

    /**
     * When used, show-all is true only with no top-ten request and both operands empty; the
     * model's highlight is left as it is. Otherwise show-all is forced and the highlight turned
     * off.
     */
    private void setSpecialColorForReportRange(boolean bShouldUse) {
        if (bShouldUse) {
            this.m_bShowAll = (this.m_bTopTenFilter || !this.m_doper1.isEmpty() || !this.m_doper2.isEmpty()) ? false : true;
            return;
        }
        this.m_bShowAll = true;
        setUseSpecialColor(false);
    }

    /**
     * One comparison: m_op indexes m_strOps, m_vt holds the type code, m_value the operand, and
     * m_conditionValue the operator plus operand as text, used by extract and the API getters.
     */
    class DOPER extends Obj {
        private int m_op;
        private int m_vt;
        private Value m_value = new Value();
        Value m_conditionValue = new Value();

        private DOPER() {
        }

        @Override
        public void clear() {
            this.m_op = 0;
            this.m_vt = 0;
            this.m_value.clear();
            this.m_conditionValue.clear();
        }

        /**
         * Emptiness depends on the operand alone, not on the op.
         */
        @Override
        public boolean isEmpty() {
            return this.m_value.isEmpty();
        }

        /**
         * Created on the destination copy of the outer filter, so the new DOPER belongs to the
         * copied filter.
         */
        @Override
        public Mutable newInstance(CopyInfo dstParent) {
            FilterImpl dstCopy = (FilterImpl) FilterImpl.this.getDstCopy(dstParent);
            return (Mutable) dstCopy.new DOPER();
        }

        @Override
        public void copy(Const copyFrom, CopyInfo copyInfo) {
            DOPER src = (DOPER) copyFrom;
            this.m_op = src.m_op;
            this.m_vt = src.m_vt;
            this.m_value.copy(src.m_value);
            this.m_conditionValue.copy(src.m_conditionValue);
        }

        /**
         * An empty operand gets the blanks code under op 2, the non-blanks code under op 5, and
         * code 10 otherwise. A non-empty one takes its code from the value's type: 1 gives the
         * number code, 3 and 4 give code 8, and every other type is stored as a string.
         */
        protected void updateType() {
            if (this.m_value.isEmpty()) {
                if (this.m_op == 2) {
                    this.m_vt = FilterImpl.eTypeBlanks;
                } else if (this.m_op == 5) {
                    this.m_vt = FilterImpl.eTypeNonBlanks;
                } else {
                    this.m_vt = 10;
                }
                return;
            }
            switch (this.m_value.getType()) {
                case 1:
                    this.m_vt = 4;
                    return;
                case 2:
                case 5:
                default:
                    this.m_vt = FilterImpl.eTypeString;
                    return;
                case 3:
                    this.m_vt = 8;
                    return;
                case 4:
                    this.m_vt = 8;
                    return;
            }
        }

        /**
         * Builds the condition text by prefixing the operator's text: op 4 with the number 10
         * gives ">10", op 0 gives the operand text alone, and op 2 with an empty operand gives
         * "=".
         */
        protected void initConditionValue() {
            CharBuffer temp = new CharBuffer();
            this.m_value.getText(temp, FilterImpl.this.getGroup());
            if (this.m_op != 0) {
                temp.insert(FilterImpl.m_strOps[this.m_op], 0);
            }
            this.m_conditionValue.setValue(temp);
        }
    }

    /**
     * Keeps the typed backing array handed to setObjects, so get returns entries without a cast.
     */
    public static class Array extends com.f1j.util.Array {
        private FilterImpl[] m_filters;

        public Array() {
            super(FilterImpl.class);
        }

        @Override
        protected void setObjects(Object[] a) {
            super.setObjects(a);
            this.m_filters = (FilterImpl[]) a;
        }

        FilterImpl get(int i) {
            return this.m_filters[i];
        }
    }

    /**
     * Ties the filter to a sheet position; it starts at (0, 0) and attachFilterControl moves it
     * onto the control's cell.
     */
    public class Anchor extends AreaAnchor {
        private static final int kFlags = 254;

        Anchor(SheetImpl sheet) {
            super(sheet, 0, 0, 0, 0, eAutoFilter, kFlags);
        }

        /**
         * Undo reuses this anchor. A copy between sheets returns the anchor of the filter at the
         * same position in the destination sheet's data filter.
         */
        @Override
        public com.f1j.ss.Anchor getClonedAnchor(CopyInfo copyInfo) {
            if (copyInfo.isUndo()) {
                return this;
            }
            com.f1j.ss.CopyInfo ssCopyInfo = (com.f1j.ss.CopyInfo) copyInfo;
            assert ssCopyInfo.isCopyBetweenSheets();
            SheetImpl dstSheet = ssCopyInfo.getDstSheet();
            return dstSheet.getDataFilter()
                    .getAutoFilter(FilterImpl.this.m_dataFilter.findAutoFilter(FilterImpl.this)).m_anchor;
        }

        @Override
        protected void onDie() {
            FilterImpl.this.m_hasBeenKilled = true;
        }

        @Override
        public boolean diesWithCells(short reason) {
            // The anchor dies only when the base rule agrees and the reason has bit 4 set.
            return super.diesWithCells(reason) && (reason & 4) != 0;
        }
    }

    /**
     * One API object per filter, created on first request.
     */
    public Filter getAPI() {
        if (this.m_api == null) {
            this.m_api = new API();
        }
        return this.m_api;
    }

    /**
     * Works only on objects returned by getAPI, since it casts to the inner API class.
     */
    public static FilterImpl fromAPI(Filter api) {
        return ((API) api).getFilterImpl();
    }

    /**
     * Each public method holds the sheet lock while it runs. m_filterOp and m_criteria are
     * one-element output slots for criteriaParser, shared by all calls on this object.
     */
    protected class API extends Obj implements Filter {
        private StringParser m_stringParser;
        private final short[] m_filterOp = new short[1];
        private final String[] m_criteria = new String[1];

        @Override
        public final void getLock() {
            FilterImpl.this.getSheet().getLock();
        }

        @Override
        public final void releaseLock() {
            FilterImpl.this.getSheet().releaseLock();
        }

        protected FilterImpl getFilterImpl() {
            return FilterImpl.this;
        }

        /**
         * The count is passed as text with no operator prefix, so the parser yields op 2, the case
         * the top-ten branch of apply accepts.
         */
        @Override
        public void apply(boolean top, int value, boolean percent) throws F1Exception {
            getLock();
            try {
                EOperator eOperator = null;
                if (top) {
                    eOperator = percent ? EOperator.eTop10Percent : EOperator.eTop10Items;
                } else {
                    eOperator = percent ? EOperator.eBottom10Percent : EOperator.eBottom10Items;
                }
                apply(Integer.toString(value), eOperator, null);
            } finally {
                releaseLock();
            }
        }

        /**
         * Tries each token sequence in order and takes the op of the first one clipToken accepts;
         * whatever the parser still holds becomes the criterion text. If no sequence matches, the
         * op stays 2 and the whole text is the criterion.
         */
        private void criteriaParser(String criteria, short[] eParserOp, String[] criteriaString) {
            if (this.m_stringParser == null) {
                this.m_stringParser = new StringParser(FilterImpl.this.getGroup());
            }
            short psrOp = 2;
            this.m_stringParser.init(criteria);
            short i = 0;
            while (true) {
                if (i < FilterImpl.m_parserOps.length) {
                    if (!this.m_stringParser.clipToken(FilterImpl.m_parserOps[i])) {
                        i = (short) (i + 1);
                    } else {
                        psrOp = FilterImpl.m_parseOpsToFilterOps[i];
                        break;
                    }
                } else {
                    break;
                }
            }
            eParserOp[0] = psrOp;
            criteriaString[0] = this.m_stringParser.getString();
        }

        /**
         * An empty or null criterion gives 0, meaning no second condition in setFilterCriteria.
         */
        @Override
        public short getFilterOp(String criteria) {
            getLock();
            try {
                if (criteria == null || criteria.length() == 0) {
                    return 0;
                }
                criteriaParser(criteria, this.m_filterOp, this.m_criteria);
                return this.m_filterOp[0];
            } finally {
                releaseLock();
            }
        }

        @Override
        public String getFilterStr(String criteria) {
            getLock();
            try {
                if (criteria == null || criteria.length() == 0) {
                    return null;
                }
                criteriaParser(criteria, this.m_filterOp, this.m_criteria);
                return this.m_criteria[0];
            } finally {
                releaseLock();
            }
        }

        /**
         * AND or OR sets a custom filter from both criteria. Any other operator is a top-ten
         * request and requires a first criterion without an operator prefix; its count defaults to
         * 10 and must lie in 1..500. Integer.parseInt throws for non-digit text, and a prefixed
         * criterion with a top-ten operator raises InvalidArgumentException.
         */
        @Override
        public void apply(String criteria1, EOperator operator, String criteria2) throws F1Exception {
            getLock();
            try {
                short filterOp1 = getFilterOp(criteria1);
                short short_op = getFilterOp(criteria2);
                String str_f1 = getFilterStr(criteria1);
                String str_f2 = getFilterStr(criteria2);
                if (operator == EOperator.eAnd || operator == EOperator.eOr) {
                    boolean isAnd = operator == EOperator.eAnd;
                    FilterImpl.this.getModel().setSelection(2, true);
                    FilterImpl.this.setFilterCriteria(filterOp1, str_f1, isAnd, short_op, str_f2);
                } else if (filterOp1 == 2) {
                    int topTenCount = FilterImpl.kDefaultTopTen;
                    if (str_f1 != null && str_f1.length() > 0) {
                        topTenCount = Integer.parseInt(str_f1, 10);
                    }
                    // Checked before any state changes, so a count of 0 or 501 leaves the filter
                    // as it was.
                    if (topTenCount < 1 || topTenCount > 500) {
                        throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
                    }
                    boolean top = operator == EOperator.eTop10Items || operator == EOperator.eTop10Percent;
                    boolean percent = operator == EOperator.eTop10Percent || operator == EOperator.eBottom10Percent;
                    FilterImpl.this.getModel().setSelection(1, true);
                    FilterImpl.this.setTopTenCriteria(top, topTenCount, percent);
                } else {
                    throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
                }
            } finally {
                releaseLock();
            }
        }

        @Override
        public void apply(String criteria) throws F1Exception {
            apply(criteria, EOperator.eAnd, null);
        }

        @Override
        public String getCriteria1() {
            getLock();
            try {
                // Returns the condition text with its operator prefix, such as ">10", or null when
                // there is none.
                if (FilterImpl.this.getDOper1().m_conditionValue.isEmpty()) {
                    return null;
                }
                assert FilterImpl.this.getDOper1().m_conditionValue.isText();
                return FilterImpl.this.getDOper1().m_conditionValue.m_text.toString();
            } finally {
                releaseLock();
            }
        }

        @Override
        public String getCriteria2() {
            getLock();
            try {
                if (FilterImpl.this.getDOper2().m_conditionValue.isEmpty()) {
                    return null;
                }
                assert FilterImpl.this.getDOper2().m_conditionValue.isText();
                return FilterImpl.this.getDOper2().m_conditionValue.m_text.toString();
            } finally {
                releaseLock();
            }
        }

        /**
         * Top-ten state takes precedence; only otherwise does the AND/OR flag decide.
         */
        @Override
        public EOperator getOperator() {
            getLock();
            try {
                if (FilterImpl.this.isTopTenFilter()) {
                    if (FilterImpl.this.wantsTop()) {
                        return FilterImpl.this.wantsPercentage() ? EOperator.eTop10Percent : EOperator.eTop10Items;
                    }
                    return FilterImpl.this.wantsPercentage() ? EOperator.eBottom10Percent : EOperator.eBottom10Items;
                }
                return FilterImpl.this.isJoin() ? EOperator.eAnd : EOperator.eOr;
            } finally {
                releaseLock();
            }
        }

        @Override
        public String getName() {
            getLock();
            try {
                return getFilterImpl().getName();
            } finally {
                releaseLock();
            }
        }

        @Override
        public int getNumUniqueValues() {
            getLock();
            try {
                return getFilterImpl().getNumUniqueValues();
            } finally {
                releaseLock();
            }
        }

        @Override
        public int getTop10Criteria() {
            getLock();
            try {
                return FilterImpl.this.m_iTopTen;
            } finally {
                releaseLock();
            }
        }

        /**
         * Reads m_values as last built without validating; getNumUniqueValues validates, so call
         * it first to get a current list and a valid index range.
         */
        @Override
        public String getUniqueValue(int uniqueValIndex) {
            getLock();
            try {
                Value val = FilterImpl.this.getValue(uniqueValIndex);
                assert val != null;
                // Formats into the shared m_tempFB and converts it at once while the lock is held.
                val.getFormattedText(FilterImpl.this.m_tempFB, FilterImpl.this.getGroup());
                return FilterImpl.this.m_tempFB.toString();
            } finally {
                releaseLock();
            }
        }

        @Override
        public boolean isOn() {
            getLock();
            try {
                // Returns m_bShowAll, which init(true), showAll and the report-range helpers set.
                return FilterImpl.this.m_bShowAll;
            } finally {
                releaseLock();
            }
        }

        @Override
        public void showAll() throws F1Exception {
            getLock();
            try {
                getFilterImpl().showAll();
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * Creating the returned object sets m_needsToSyncControl, so a control attached later picks up
     * criteria set through it.
     */
    public RWFilter getRWFilter(RWBase rWbase) {
        return new RWFilterImpl(rWbase);
    }

    /**
     * Sets and reads criteria directly on the outer filter without running filter or touching the
     * control.
     */
    private final class RWFilterImpl extends RWBase implements RWFilter {
        private RWFilterImpl(RWBase rwBase) {
            super(rwBase);
            FilterImpl.this.m_needsToSyncControl = true;
        }

        @Override
        public void initializeCustomFilter(int filterOp1, int filterOp2, String criteria1, String criteria2, boolean isAnd) {
            initializeFilter(filterOp1, filterOp2, criteria1, criteria2, isAnd);
        }

        /**
         * The threshold arrives as text and is parsed as a double, so non-numeric text throws
         * NumberFormatException. Top uses op 6 and bottom op 3, the same ops filter's top-ten step
         * sets.
         */
        @Override
        public void initializeTop10Filter(String criteria, boolean isTop, boolean isPercent, int itemCount) {
            FilterImpl.this.m_bShowAll = false;
            FilterImpl.this.m_bTopTenFilter = true;
            if (isTop) {
                FilterImpl.this.m_doper1.m_op = 6;
            } else {
                FilterImpl.this.m_doper1.m_op = 3;
            }
            FilterImpl.this.m_doper1.m_value.setValue(Double.parseDouble(criteria));
            FilterImpl.this.m_doper1.m_vt = 4;
            FilterImpl.this.m_bTop = isTop;
            FilterImpl.this.m_bPercent = isPercent;
            FilterImpl.this.m_iTopTen = itemCount;
            FilterImpl.this.m_doper1.initConditionValue();
            FilterImpl.this.m_doper2.initConditionValue();
        }

        @Override
        public void initializeFilterCriteriaValues(String filterCriteria1, String filterCriteria2) {
            // Both criteria use op 2; the second is added only when present, and the two join as
            // OR.
            initializeFilter(2, filterCriteria2 == null ? 0 : 2, filterCriteria1, filterCriteria2, false);
        }

        @Override
        public boolean isTopTenFilter() {
            return FilterImpl.this.isTopTenFilter();
        }

        @Override
        public String getFirstFilterValue() {
            return getValueAsString(FilterImpl.this.m_doper1.m_value);
        }

        @Override
        public String getSecondFilterValue() {
            return getValueAsString(FilterImpl.this.m_doper2.m_value);
        }

        @Override
        public boolean isPercent() {
            return FilterImpl.this.wantsPercentage();
        }

        @Override
        public boolean isTop() {
            return FilterImpl.this.wantsTop();
        }

        @Override
        public int getTopValue() {
            return FilterImpl.this.getTopTenValue();
        }

        @Override
        public int getFirstOperation() {
            return FilterImpl.this.m_doper1.m_op;
        }

        @Override
        public int getSecondOperation() {
            return FilterImpl.this.m_doper2.m_op;
        }

        @Override
        public boolean columnContainsFirstValue() {
            return columnContainsValue(FilterImpl.this.m_doper1.m_value);
        }

        @Override
        public boolean columnContainsSecondValue() {
            return columnContainsValue(FilterImpl.this.m_doper2.m_value);
        }

        @Override
        public boolean isShowAll() {
            return FilterImpl.this.isShowAll();
        }

        @Override
        public boolean isAndOperation() {
            return FilterImpl.this.isJoin();
        }

        /**
         * Uses the same operand rules as setFilterCriteria but without init or filtering, and sets
         * the join, top-ten and show-all flags directly.
         */
        private void initializeFilter(int filterOp1, int filterOp2, String criteria1, String criteria2, boolean isAnd) {
            FilterImpl.this.m_doper1.m_op = filterOp1;
            if (criteria1 == null || criteria1.length() == 0) {
                FilterImpl.this.m_doper1.m_value.setEmpty();
            } else if (filterOp1 == 2) {
                FilterImpl.this.m_doper1.m_value.setText(criteria1);
            } else if (!FilterImpl.this.m_doper1.m_value.stringToNumber(FilterImpl.this.getGroup(), criteria1, null)) {
                FilterImpl.this.m_doper1.m_value.setText(criteria1);
            }
            FilterImpl.this.m_doper1.updateType();
            FilterImpl.this.m_doper2.m_op = filterOp2;
            if (criteria2 == null || criteria2.length() == 0) {
                FilterImpl.this.m_doper2.m_value.setEmpty();
            } else if (filterOp2 == 2) {
                FilterImpl.this.m_doper2.m_value.setText(criteria2);
            } else if (!FilterImpl.this.m_doper2.m_value.stringToNumber(FilterImpl.this.getGroup(), criteria2, null)) {
                FilterImpl.this.m_doper2.m_value.setText(criteria2);
            }
            FilterImpl.this.m_doper2.updateType();
            FilterImpl.this.m_doper1.initConditionValue();
            FilterImpl.this.m_doper2.initConditionValue();
            FilterImpl.this.m_bJoin = isAnd;
            FilterImpl.this.m_bTopTenFilter = false;
            FilterImpl.this.m_bShowAll = false;
        }

        /**
         * Searches the current value list. An empty operand matches when the column had blank
         * cells. A number matches an entry of the same type and value. Text matches same-type text
         * ignoring case, a number entry when the text parses to that number ("5" matches 5), or a
         * logical entry when the text is "true" or "false" and agrees. A logical matches a
         * same-type entry of the same value; other operands never match.
         */
        private boolean columnContainsValue(Value valueToCheck) {
            if (valueToCheck.isEmpty()) {
                return FilterImpl.this.hasBlankEntries();
            }
            if (valueToCheck.isNumber()) {
                double numberToCheck = valueToCheck.getNumber();
                Iterator it = FilterImpl.this.m_values.iterator();
                while (it.hasNext()) {
                    Value v2 = (Value) it.next();
                    if (v2.getType() == valueToCheck.getType() && v2.getNumber() == numberToCheck) {
                        return true;
                    }
                }
                return false;
            } else if (valueToCheck.isText()) {
                CharBuffer tempStringToCheck = new CharBuffer();
                valueToCheck.getText(tempStringToCheck, FilterImpl.this.getGroup());
                CharBuffer tempString = new CharBuffer();
                Iterator it2 = FilterImpl.this.m_values.iterator();
                while (it2.hasNext()) {
                    Value v3 = (Value) it2.next();
                    if (v3.getType() == valueToCheck.getType()) {
                        v3.getText(tempString, FilterImpl.this.getGroup());
                        if (tempStringToCheck.equalsIgnoreCase(tempString)) {
                            return true;
                        }
                    } else if (v3.isNumber()) {
                        // text that is not a number cannot match a numeric entry
                        try {
                            if (Double.parseDouble(tempStringToCheck.toString()) == v3.getNumber()) {
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            // not numeric
                        }
                    }
                    // This check also runs after the type test above. Only the texts "true" and
                    // "false" (ignoring case) can match a logical entry.
                    if (v3.isLogical()) {
                        String boolText = tempStringToCheck.toString();
                        if ((boolText.equalsIgnoreCase("true") || boolText.equalsIgnoreCase("false")) && Boolean.parseBoolean(boolText) == v3.getLogical()) {
                            return true;
                        }
                    }
                }
                return false;
            } else if (valueToCheck.isLogical()) {
                boolean booleanToCheck = valueToCheck.getLogical();
                Iterator it3 = FilterImpl.this.m_values.iterator();
                while (it3.hasNext()) {
                    Value v4 = (Value) it3.next();
                    if (v4.getType() == valueToCheck.getType() && booleanToCheck == v4.getLogical()) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }

        /**
         * Whole numbers print without a fraction: 3.0 gives "3" and 2.5 gives "2.5". Values
         * outside int range saturate in intValue, fail the comparison and print as doubles, so
         * 1e10 gives "1.0E10".
         */
        private String getValueAsString(Value value) {
            if (value == null || value.isEmpty()) {
                return null;
            }
            if (value.isText()) {
                CharBuffer tempValue = new CharBuffer();
                value.getText(tempValue, FilterImpl.this.getGroup());
                return tempValue.toString();
            } else if (value.isNumber()) {
                double temp = value.getNumber();
                int intValue = Double.valueOf(temp).intValue();
                return ((double) intValue) == temp ? String.valueOf(intValue) : String.valueOf(temp);
            } else if (value.isLogical()) {
                return String.valueOf(value.getLogical());
            } else {
                return null;
            }
        }
    }
}
