/*
 * Turns the pivot-table records of a workbook stream into pivot caches and pivot ranges on the
 * book, one record id at a time through read, which returns false for ids it does not handle. A
 * short state value kept in the base class enforces record order. Cache records move it through 1,
 * 2 and 3, a view record sets 4, field records 5, the row/column/page/data field lists 6, line
 * items 7, and the extension record 14. After 14, selection, format, auto-format and 2148 records
 * are accepted. State -1 marks a view or cache being skipped, so later records of that group
 * return without reading, while records out of order raise a corrupt-file error. m_field and the
 * per-view counts tie field, item and line-item records to the view read just before them, and
 * onBookFinished lets the pivot group complete once all records are in.
 */
package com.f1j.ss.pivot;

import com.f1j.io.Constants;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifRecords;
import com.f1j.ss.BookImpl;
import com.f1j.ss.ConsolidationProducer;
import com.f1j.ss.FcComboBox;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.util.Array;
import com.f1j.util.BitIterator;
import com.f1j.util.BitReader;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

/**
 * A <code>PivotTable</code> BIF parsing class.  This class parses records associated
 * with the pivot group.
 */
public class BifReader
        extends BifReaderBase
        implements com.f1j.ss.BifReader.SubReader, BifRecords, Constants, BifConstants
{

    /**
     * The library book
     */
    final private BookImpl m_book;

    /**
     * The field currently being parsed
     */
    private FieldImpl m_field;
    /**
     * File format version; read handles no record at all when it is below 8.
     */
    private final int m_bifVersion;

    /**
     * The <code>PivotRangeImpl</code>s read so far
     */
    private final Array<PivotRangeImpl> m_pivotRanges;

    /**
     * Index of the field given by the latest field record; readSxView resets it to -1, so the
     * first field record yields index 0 and each later one adds 1.
     */
    private int m_fieldCount;
    /**
     * Field counts from the view record; readSxIVD, readSxPI and readSxLI read no counts of their
     * own and use these as their loop bounds.
     */
    private int m_numRowFields;
    private int m_numColumnFields;
    private int m_numPageFields;
    /**
     * Line-item count from the view record: readSxLI reads this many items for the row area and
     * m_numDataColumns items for the column area.
     */
    private int m_numDataRows;
    private int m_numDataColumns;
    /**
     * Number of format records announced by the extension record; readSxFormat fails the file once
     * the range already holds this many format rules.
     */
    private int m_numFormats;
    /**
     * Length limit checked by readSxVDEx: only a record longer than this carries the subtotal
     * alias string after the value-format index.
     */
    private static final short kExcel97SxVDExLength = 14;

    /**
     * Starts in state 0, which readSxIDStm requires for the first cache, and with no current
     * cache.
     */
    public BifReader(BookImpl book, BifBookReader reader, int bifVersion)
    {
        super(reader);
        setState((short) 0);
        m_book = book;
        m_bifVersion = bifVersion;
        m_pivotRanges = new Array<>(PivotRangeImpl.class);
        setCache(null);
    }

    /**
     * The base class holds the reader under its general type; this cast gives access to book-level
     * helpers such as value formats, the calc reader and differential formats.
     */
    BifBookReader getBookReader()
    {
        return (BifBookReader) getReader();
    }

    protected BookImpl getBook()
    {
        return m_book;
    }

    /**
     * Switches on a set of BIF record identifiers and processes the information contained within the registered
     * {@link com.f1j.io.BifStream BifStream} of a {@link com.f1j.ss.BifBookReader BifBookReader} that corresponds
     * to the opened file.  The results of the data parsed will fill F1Book structures representing <code>PivotTable</code>s.
     * @param id the record id
     * @return true if the BIF id was recognized and processed, otherwise false (the default)
     * @throws Exception if parsing errors or corrupt files are encountered.
     */
    @Override
    public boolean read(int id)
            throws Exception
    {
        // Sheet the reader is currently on; the view, page-field and extension records attach
        // their results to it.
        SheetImpl sheet = ((BifBookReader) getReader()).getSheet();

        // Below version 8 every id is reported as not handled.
        if (m_bifVersion < 8)
        {
            return false;
        }

        // Stays true for every id that reaches a reading method; only the listed ids and the
        // default case clear it.
        boolean didRead = true;

        switch (id)
        {
            // These ids are normally consumed inside readSxIDStm right after a cache; met on their
            // own they are reported as not handled.
            case 81:
            case 82:
            case 227:
            case 437:
                didRead = false;
                break;
            case 176:
                readSxView(sheet);
                break;
            case 177:
                readSxVD();
                break;
            case 178:
                readSxVI();
                break;
            case 180:
                readSxIVD();
                break;
            case 181:
                readSxLI();
                break;
            case 182:
                readSxPI(sheet);
                break;
            case 197:
                readSxDI();
                break;
            case 213:
                readSxIDStm();
                break;
            case 240:
                readSxRule();
                break;
            case 241:
                readSxEx(sheet);
                break;
            case 247:
                readSxSelect();
                break;
            case 251:
                readSxFormat();
                break;
            case 256:
                readSxVDEx();
                break;
            case 2064:
                readSxAutoFmt();
                break;
            case 2148:
                readSxUnk864();
                break;
            default:
                didRead = false;
        }

        return didRead;
    }

    /**
     * Only a book that holds a pivot group gets finishRead, and only after all records have been
     * read.
     */
    @Override
    public void onBookFinished() throws F1Exception
    {
        if (m_book.hasPivotGroup())
        {
            m_book.getPivotGroupImpl().finishRead();
        }
    }

    /**
     * Reads one cache, accepted first, after a finished cache (state 3) or after a skipped one
     * (-1). The new cache is added to the pivot group before its contents are read, then record
     * 227 must follow and is read through readSxVS. The peeked next record picks the data source:
     * 81, 82 and 437 attach a range producer, 63448 a producer built from two strings. 208 and 220
     * consume their trailing records, drop the current cache (220 also clears it from the group)
     * and set state -1. Any other record fails the file.
     */
    private void readSxIDStm()
            throws Exception
    {
        if (getState() != 0 &&
                getState() != 3 &&
                getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        setState((short) 1);
        setCache(new CacheImpl(m_book));
        short maxQ = getReader().getShort();

        m_book.getPivotGroupImpl().addCache(getCache());

        BifCacheReader cacheReader = new BifCacheReader(this, maxQ);

        try
        {
            cacheReader.read(getCache());
        }
        finally
        {
            // Runs on both the normal and the exception path, before any further record is read.
            cacheReader.releaseStream();
        }

        // The cache contents must be followed directly by record 227, handled while the state is
        // still 1.
        nextRecord(227);
        readSxVS();

        switch (getReader().peekRecord())
        {
            case 81:
                nextRecord(81);
                readCache(0);
                break;
            case 82:
                nextRecord(82);
                readCache(0);
                break;
            case 208:
                nextRecord(208);
                // Any number of 81 records may follow 208, including none; all are consumed and
                // discarded.
                while (getReader().peekRecord() == 81)
                {
                    nextRecord(81);
                }
                setCache(null);
                setState((short) -1);
                break;
            case 220:
                nextRecord(220);
                // Likewise any run of 205 records after 220 is consumed and discarded.
                while (getReader().peekRecord() == 205)
                {
                    nextRecord(205);
                }
                m_book.getPivotGroupImpl().clearCache(getCache());
                setCache(null);
                setState((short) -1);
                break;
            case 437:
                nextRecord(437);
                readCache(0);
                break;
            case 63448:
                nextRecord(63448);
                readCache(3);
                break;
            default:
                com.f1j.ss.BifReader.throwCorruptFile();
        }
    }

    /**
     * Attaches a producer only when the cache's data source type equals readType; otherwise it
     * returns false and leaves the state at 2. For type 3 two strings are read and handed, in
     * order, to F1DataSource.create; other types read a consolidation range through the calc
     * reader. On success the state is 3, which lets another cache record follow.
     */
    private boolean readCache(int readType)
            throws Exception
    {
        if (getCache().getDataSourceType() != readType)
        {
            return false;
        }

        setState((short) 3);
        ConsolidationProducer producer;

        if (readType == 3)
        {
            String dbQ = getReader().getString();
            String dbC = getReader().getString();

            producer = F1DataSource.create(getBook(), getCache(), dbQ, dbC);
        }
        else
        {
            producer = getBookReader().getCalcReader().readConsolidationRange(getBookReader(), true);
        }

        getCache().setProducer(producer);

        return true;
    }

    /**
     * Accepted only straight after the cache contents (state 1); moves to 2 and discards the
     * data-source word.
     */
    private void readSxVS()
            throws InvalidFileException, IOException
    {
        if (getState() != 1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        setState((short) 2);
        getReader().getShort();  // dataSource
    }

    /**
     * Reads the record that opens a pivot range and has no state check, so it also ends a skipped
     * group. If the cache index names no cache, the state becomes -1 and no range is built, so
     * every later field, item and extension record is ignored. Otherwise a new range on the sheet
     * is stored in m_pivotRanges, its areas are sized from the four field counts and its options
     * are set from the flag word.
     */
    private void readSxView(SheetImpl sheet)
            throws InvalidFileException, IOException
    {
        int rMic = getReader().readRow();
        int rMac = getReader().readRow();
        int cMic = getReader().readCol();
        int cMac = getReader().readCol();
        int rwHead = getReader().readRow();
        // A heading row read as smaller than the first row is lifted by 0x10000000; for example
        // rMic 5 and rwHead 2 give 0x10000002, keeping it above rMic.
        if (rwHead < rMic)
        {
            rwHead += 0x10000000;
        }
        int rwFirst = getReader().readRow();
        // Same lift as for rwHead, for the first data row.
        if (rwFirst < rMic)
        {
            rwFirst += 0x10000000;
        }
        int colFirst = getReader().readCol();
        int idCache = getReader().getWord();
        setCache(m_book.getPivotGroupImpl().getCacheImpl(idCache));

        if (getCache() == null)
        {
            setState((short) -1);
            setPivotRange(null);
            return;
        }

        setState((short) 4);

        setPivotRange(new PivotRangeImpl(m_book, sheet, getCache()));
        m_pivotRanges.add(getPivotRange());

        getPivotRange().setBounds(rMic, cMic, rMac, cMac);
        getPivotRange().setFirstHeadingRow(rwHead);
        getPivotRange().setFirstDataRow(rwFirst);
        getPivotRange().setFirstDataColumn(colFirst);

        getReader().skip(2);  // irstAutoLabel

        // Word 1 selects default data area 1; every other value selects 2.
        getPivotRange().setDataDefaultArea(getReader().getWord() == 1 ? (short) 1 : (short) 2);
        getPivotRange().setDataDefaultIndex(getReader().getShort());

        getReader().getWord();  // isubtMic

        m_numRowFields = getReader().getWord();
        m_numColumnFields = getReader().getWord();
        m_numPageFields = getReader().getWord();

        int numDataFields = getReader().getWord();

        getPivotRange().getRowArea().setFieldsSize(m_numRowFields);
        getPivotRange().getColumnArea().setFieldsSize(m_numColumnFields);
        getPivotRange().getPageArea().setFieldsSize(m_numPageFields);
        getPivotRange().getDataArea().setFieldsSize(numDataFields);

        m_numDataRows = getReader().readExcelWordOrF1Int();
        m_numDataColumns = getReader().getWord();
        int optFlags = getReader().readExcelWordOrF1Int();

        // Each option bit sets one flag; for example optFlags 0x0009 turns on the row grand total
        // and the auto-format flag and leaves the others off.
        getPivotRange().setHasRowGrandTotal((optFlags & 0x0001) != 0);
        getPivotRange().setHasColumnGrandTotal((optFlags & 0x0002) != 0);
        getPivotRange().setHasAutoFormatApplied((optFlags & 0x0008) != 0);
        getPivotRange().setHasWidthHeightAutoFormatApplied((optFlags & 0x0010) != 0);
        getPivotRange().setHasFontAutoFormatApplied((optFlags & 0x0020) != 0);
        getPivotRange().setHasAlignAutoFormatApplied((optFlags & 0x0040) != 0);
        getPivotRange().setHasBorderAutoFormatApplied((optFlags & 0x0080) != 0);
        getPivotRange().setHasPatternAutoFormatApplied((optFlags & 0x0100) != 0);
        getPivotRange().setHasNumberAutoFormatApplied((optFlags & 0x0200) != 0);

        getReader().skip(2);   //flags

        short idxAutoLabel = getReader().getShort();
        short idxData = getReader().getShort();

        // A length of zero or less leaves the range name unset; the same holds for the data field
        // name below.
        if (idxAutoLabel > 0)
        {
            getPivotRange().setName(new CharBuffer(getReader().readString(idxAutoLabel)));
        }
        if (idxData > 0)
        {
            getPivotRange().getDataField().setName(new CharBuffer(getReader().readString(idxData)));
        }

        // Reset so the first field record of this view gets index 0.
        m_fieldCount = -1;
    }

    /**
     * Reads one field of the current view, accepted after the view or another field (4 or 5) and
     * ignored while skipping. It moves to state 5 so item and extension records that follow attach
     * to m_field. The field comes from the range's factory with the running index, the cache field
     * index ido and an optional name (-1 means none).
     */
    private void readSxVD()
            throws F1Exception, IOException
    {
        if (getState() != 4 && getState() != 5 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        setState((short) 5);

        m_fieldCount++;
        int grfitemsW = getReader().readExcelWordOrF1Int();
        short subtotalCount = getReader().getShort();
        int grfsubtWList = getReader().getWord();

        int ido = getReader().readExcelWordOrF1Int();	// ido

        short isrcName = getReader().getShort();

        CharBuffer name = null;
        if (isrcName != -1)
        {
            name = new CharBuffer(getReader().readString(isrcName));
        }

        m_field = getPivotRange().factory(m_fieldCount, ido, name);
        m_field.setSubtotalCount(subtotalCount);
        // Subtotal word: 0 means none, bit 0 means automatic whatever the other bits hold,
        // otherwise custom with each set bit enabling one subtotal.
        if (grfsubtWList == 0)
        {
            m_field.setSubtotalType(FieldSettings.ESubtotalType.eNone);
        }
        else if ((grfsubtWList & 1) != 0)
        {
            m_field.setSubtotalType(FieldSettings.ESubtotalType.eAutomatic);
        }
        else
        {
            m_field.setSubtotalType(FieldSettings.ESubtotalType.eCustom);
            BitIterator iterator = new BitIterator(grfsubtWList);
            while (iterator.hasNext())
            {
                // Mask value 2 enables subtotal index 0, 4 index 1, and so on up to 2048 for index
                // 10; any other value enables nothing.
                switch (1 << (iterator.next() - 1))
                {
                    case 2:
                        m_field.setSubtotalEnabled(0, true);
                        break;
                    case 4:
                        m_field.setSubtotalEnabled(1, true);
                        break;
                    case 8:
                        m_field.setSubtotalEnabled(2, true);
                        break;
                    case 16:
                        m_field.setSubtotalEnabled(3, true);
                        break;
                    case 32:
                        m_field.setSubtotalEnabled(4, true);
                        break;
                    case 64:
                        m_field.setSubtotalEnabled(5, true);
                        break;
                    case 128:
                        m_field.setSubtotalEnabled(6, true);
                        break;
                    case 256:
                        m_field.setSubtotalEnabled(7, true);
                        break;
                    case 512:
                        m_field.setSubtotalEnabled(8, true);
                        break;
                    case 1024:
                        m_field.setSubtotalEnabled(9, true);
                        break;
                    case 2048:
                        m_field.setSubtotalEnabled(10, true);
                        break;
                }
            }
        }

        // The first of the row, column and page bits found wins; with none set the field gets a
        // null area. The data bit is tested separately, so a field can sit in an axis and in the
        // data area at once.
        AreaImpl area = null;
        if ((grfitemsW & 0x0001) != 0)
        {
            area = getPivotRange().getRowArea();
        }
        else if ((grfitemsW & 0x0002) != 0)
        {
            area = getPivotRange().getColumnArea();
        }
        else if ((grfitemsW & 0x0004) != 0)
        {
            area = getPivotRange().getPageArea();
        }
        m_field.setAreaMember(area);

        m_field.setInDataArea((grfitemsW & 0x0008) != 0);
    }

    /**
     * Adds one item to m_field, so a field record must come first (state 5). iCache indexes the
     * base items of the field's cache field; an optional string (-1 means none) becomes the
     * calculated-item formula.
     */
    private void readSxVI()
            throws InvalidFileException, IOException
    {
        if (getState() != 5 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        short iItm = getReader().getShort();		// iItm
        int grbitItm = getReader().readExcelWordOrF1Int();	// grbitItm
        int iCache = getReader().readExcelShortOrF1Int();
        short isrcItm = getReader().getShort();

        CharBuffer calcFormula = null;
        if (isrcItm != -1)
        {
            calcFormula = new CharBuffer(getReader().readString(isrcItm));
        }

        // A calculated-item flag on an item whose base cache item is not yet calculated also marks
        // that base item, as a CacheString, as a calculated item.
        if (((grbitItm & 0x0008) != 0) && !m_field.getCacheField().getBaseItem(
                iCache).isCalculated())
        {
            ((CacheString) m_field.getCacheField().getBaseItem(iCache)).setCalcItem(
                    true);
        }

        ItemImpl item = m_field.createItem(iItm, iCache, calcFormula);
        item.setIsHidden((grbitItm & 0x0001) != 0);
        item.setHasHiddenDetail((grbitItm & 0x0002) != 0);
        item.setIsCalcItem((grbitItm & 0x0008) != 0);
        item.setIsMissing((grbitItm & 0x0010) != 0);
    }

    /**
     * Adds options to m_field from a flag word and a flag byte, then the auto-show count, the
     * auto-sort and auto-show field indexes and a value format looked up by index through the book
     * reader; state 5 is required.
     */
    private void readSxVDEx()
            throws InvalidFileException, IOException
    {
        if (getState() != 5 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        int fields = getReader().readExcelWordOrF1Int();
        m_field.setShowAllItems((fields & 0x0001) != 0);
        m_field.setCanDragToRow((fields & 0x0002) != 0);
        m_field.setCanDragToColumn((fields & 0x0004) != 0);
        m_field.setCanDragToPage((fields & 0x0008) != 0);
        m_field.setCanDragToHide((fields & 0x0010) != 0);
        m_field.setWantAutoSort((fields & 0x0200) != 0);
        m_field.setWantAutoSortAscending((fields & 0x0400) != 0);
        m_field.setWantAutoShow((fields & 0x0800) != 0);
        m_field.setWantAutoShowTopN((fields & 0x1000) != 0);
        m_field.setIsCalcField((fields & 0x2000) != 0);
        m_field.setWantPageBreaks((fields & 0x4000) != 0);

        int fields2 = getReader().get();
        m_field.setIsIndented((fields2 & 0x20) != 0);
        m_field.setWantBlankLine((fields2 & 0x40) != 0);
        m_field.setWantsTopSubtotals((fields2 & 0x80) != 0);

        int autoShow = getReader().readExcelUnsignedByteOrF1Int();	//autoshow
        int isxdiAutoSort = getReader().getWord();
        // 0xffff becomes -1 so that both indexes use one value for none; 3 stays 3.
        if (isxdiAutoSort == 0xffff)
        {
            isxdiAutoSort = -1;
        }
        int isxdiAutoShow = getReader().getWord();
        if (isxdiAutoShow == 0xffff)
        {
            isxdiAutoShow = -1;
        }
        m_field.setAutoShowCount(autoShow);
        m_field.setAutoShowFieldIndex(isxdiAutoShow);
        m_field.setAutoSortFieldIndex(isxdiAutoSort);
        int ixvvResult = getReader().getWord();					// IXVV
        m_field.setValueFormat(getBookReader().getValueFormat(ixvvResult));

        // Excel 1997 files will truncate the rest of this record
        if (getReader().limit() > kExcel97SxVDExLength)
        {
            // A double between the length and the alias is read and discarded; a length of -1
            // gives a null alias.
            short isrcAtr = getReader().getShort();	// isrcAtr
            getReader().getDouble();	// number
            String alias = isrcAtr == -1 ? null : getReader().readString(isrcAtr);

            m_field.setSubtotalAlias(alias);
        }
    }

    /**
     * Fills the row or column field list of the view. In state 5 the record goes to rows when the
     * view has row fields, otherwise to columns; once the state is 6, set here or by readSxPI and
     * readSxDI, every later one goes to columns. For example with 0 row fields and 2 column
     * fields, the first record reads two ids into the column area.
     */
    private void readSxIVD()
            throws F1Exception, IOException
    {
        if (getState() != 5 && getState() != 6 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        boolean rows = getState() != 6 && m_numRowFields > 0;
        setState((short) 6);
        int numFields = rows ? m_numRowFields : m_numColumnFields;
        RCArea area = getPivotRange().getRCArea(rows);

        for (int i = 0; i < numFields; i++)
        {
            int ido = getReader().getWord();

            if (ido == 0xFFFE)
            {
                // We have a lone, unsummarized data field.  Go to
                // the data area to retrieve it.
                area.addField(getPivotRange().getDataArea().getDataField());
            }
            else
            {
                area.addField(getPivotRange().getField(ido));
            }
        }
    }

    /**
     * Each of the m_numPageFields entries holds a field index, the selected page item and a sheet
     * shape index, and that shape is taken as the field's filter drop-down combo box.
     */
    private void readSxPI(SheetImpl sheet)
            throws F1Exception, IOException
    {
        if (getState() != 5 && getState() != 6 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        setState((short) 6);
        AreaImpl area = getPivotRange().getPageArea();

        for (int i = 0; i < m_numPageFields; i++)
        {
            short ido = getReader().getShort();
            FieldImpl field = getPivotRange().getField(ido);
            assert field != null;

            area.addField(field);
            field.setPageItem(getReader().getShort());
            field.setFilterDropDown((FcComboBox) sheet.getShape(getReader().getWord()));
        }
    }

    /**
     * Reads one data summary: the source field, two values passed to createSummary, a display
     * field and item used by calculation kinds 1 to 4, a value format and an optional name (-1
     * means none).
     */
    private void readSxDI()
            throws F1Exception, IOException
    {
        if (getState() != 5 && getState() != 6 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        setState((short) 6);
        short ido = getReader().getShort();
        FieldImpl field = getPivotRange().getField(ido);

        short isxdiMic = getReader().getShort();
        int isxundiSxDI = getReader().getWord();
        int ido2 = getReader().getWord();
        int ido3 = getReader().readExcelShortOrF1Int();	// ical
        int ifmt = getReader().getWord();
        short isrcName = getReader().getShort();
        CharBuffer name = isrcName == -1 ? null : new CharBuffer(
                getReader().readString(isrcName));

        Summary summary = getPivotRange().getDataArea().createSummary(field, isxdiMic, isxundiSxDI, name);
        // Kinds 1 to 4 take a display field from ido2; only 1 to 3 also take a display item, which
        // relies on that field having been set.
        if (isxundiSxDI == 1 || isxundiSxDI == 2 || isxundiSxDI == 3
                || isxundiSxDI == 4)
        {
            summary.setDisplayField(getPivotRange().getField(ido2));
        }
        if (isxundiSxDI == 1 || isxundiSxDI == 2 || isxundiSxDI == 3)
        {
            summary.setDisplayItemIndex(ido3);
            // Excel files store the two special item codes as 32763 and 32764, other files as -1
            // and -2; both map to -1 and -2. Any other value picks a concrete item from the
            // display field and sets the index to 0.
            if ((getReader().isExcelFile() && ido3 == 32763) || (!getReader().isExcelFile() && ido3 == -1))
            {
                summary.setDisplayItemIndex(-1);
            }
            else if ((getReader().isExcelFile() && ido3 == 32764) || (!getReader().isExcelFile() && ido3 == -2))
            {
                summary.setDisplayItemIndex(-2);
            }
            else
            {
                summary.setDisplayItemIndex(0);
                summary.setDisplayItem(summary.getDisplayField().getItem(ido3));
            }
        }
        summary.setValueFormat(getBookReader().getValueFormat(ifmt));
    }

    /**
     * Reads the line items of the row area and, on a later record, those of the column area: a
     * record in state 5 or 6 is taken as rows, one in state 7 as columns. Each line item gets one
     * element per field of that area.
     */
    private void readSxLI()
            throws InvalidFileException, IOException
    {
        if (getState() != 5 && getState() != 6 && getState() != 7 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        boolean rows = getState() != 7;
        setState((short) 7);
        RCArea area = getPivotRange().getRCArea(rows);
        int fieldCount = rows ? m_numRowFields : m_numColumnFields;

        int countItems = rows ? m_numDataRows : m_numDataColumns;

        area.setLineItemsSize(countItems);

        for (int li = 0; li < countItems; li++)
        {
            short ver10Info = getReader().getShort();	// ver10Info
            BitReader reader = getReader().readShortBits();

            // 15 bits go to cNmIdx, then one bit is skipped.
            short cNmIdx = reader.getShort(15);
            reader.skip(1);
            int ido = getReader().getWord();
            assert ido <= (rows ? m_numRowFields : m_numColumnFields);
            int iisxviParent = getReader().readExcelWordOrF1Int(); //iiSxciParent

            LineItem item = area.factory(ver10Info, cNmIdx, ido);
            item.setOptionFlags(iisxviParent);
            // In Excel files the summary index is bits 1 to 8 of the option word, so 0x0006 gives
            // 3; other files store it in an extra short.
            item.setSummaryIndex(getReader().isExcelFile() ? (iisxviParent & 0x01FE) >> 1 : getReader().getShort());
            // Marked as indented data only for a data item whose ido is below the area's field
            // count.
            item.setIsIndentedData(item.isData() && ido < fieldCount);

            for (int col = 0; col < fieldCount; col++)
            {
                int iItmMic = getReader().readExcelShortOrF1IntWithMinMaxValues();
                // 32767 in Excel files means no item and becomes -1, which then falls to the null
                // item below.
                if (getReader().isExcelFile() && iItmMic == 32767) iItmMic = -1;

                PivotField field = area.getField(col);

                // Only fields before ido, plus data fields, carry real elements; the other columns
                // get the field's null item.
                if (col < ido || field.isDataField())
                {
                    if (item.isGrandTotal() && field.isDataField())
                    {
                        DataArea.DataField dfield = (DataArea.DataField) field;
                        // Grand-total data elements take the summaries from the end: with 10 line
                        // items and 3 summaries, items 7, 8 and 9 take summaries 0, 1 and 2.
                        item.addElement(
                                dfield.getSummary(
                                li - countItems + dfield.getSummaryCount()));
                    }
                    else if (iItmMic >= 0 && iItmMic < field.getFieldAPI().getItemCount())
                    {
                        // Item indexes outside the field's item count fall through to the null
                        // item.
                        item.addElement(field.getAbstractItem(iItmMic));
                    }
                    else
                    {
                        item.addElement(field.getNullItem());
                    }
                }
                else
                {
                    item.addElement(field.getNullItem());
                }
            }
        }
    }

    /**
     * Ends the view part of a pivot range: it reads counts, two option words and up to six
     * strings, then calls finishPivotRead and moves to state 14, where the format-level records
     * are accepted.
     */
    private void readSxEx(SheetImpl sheet)
            throws F1Exception, IOException
    {
        if (getState() != 5 && getState() != 6 && getState() != 7 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        setState((short) 14);

        // Bounds how many format records readSxFormat will accept for this range.
        m_numFormats = getReader().getWord();
        short isrcErrorString = getReader().getShort();
        short isrcNullLabel = getReader().getShort();
        short isrcTag = getReader().getShort();
        getReader().getWord();	// ifldDataAxisType
        // Java evaluates the two reads left to right, so the first word goes to the first
        // argument.
        getPivotRange().setPageFieldInfo(getReader().getWord(), getReader().getWord());

        int opt = getReader().readExcelWordOrF1Int();
        getPivotRange().setUseAcrossPageLayout((opt & 1) != 0);
        getPivotRange().setPreserveFormattingNow((opt & 0x200) != 0);
        getPivotRange().setWantManualUpdate((opt & 0x400) != 0);
        // The page wrap count is bits 1 to 8 of opt; opt 0x0009 gives across-page layout and a
        // wrap count of 4.
        getPivotRange().setPageWrapCount((opt & 0x01FE) >> 1);

        int flags = getReader().getWord();

        getPivotRange().setWizardEnabled((flags & 0x01) != 0);
        getPivotRange().setDrillDownEnabled((flags & 0x02) != 0);
        getPivotRange().setFieldDialogEnabled((flags & 0x04) != 0);
        getPivotRange().setPreserveFormatting((flags & 0x08) != 0);
        getPivotRange().setWantMergedLabels((flags & 0x10) != 0);
        getPivotRange().setDisplayErrorString((flags & 0x20) != 0);
        getPivotRange().setDisplayNullString((flags & 0x40) != 0);
        getPivotRange().setSubtotalHiddenPageItems((flags & 0x80) != 0);

        short isrcCompactStyle = getReader().getShort();
        short isrcTableStyle = getReader().getShort();
        short isrcTableAutoFormat = getReader().getShort();

        // The strings follow all fixed fields in the order their lengths were read: error, null,
        // tag, compact style, table style, auto-format; -1 reads nothing and gives null.
        getPivotRange().setErrorString(isrcErrorString == -1 ? null : new CharBuffer(
                getReader().readString(isrcErrorString)));
        getPivotRange().setNullString(isrcNullLabel == -1 ? null : new CharBuffer(
                getReader().readString(isrcNullLabel)));
        getPivotRange().setTagString(isrcTag == -1 ? null : new CharBuffer(getReader().readString(
                isrcTag)));
        getPivotRange().setPageFieldStyle(isrcCompactStyle == -1 ? null : new CharBuffer(
                getReader().readString(isrcCompactStyle)));
        getPivotRange().setTableStyle(isrcTableStyle == -1 ? null : new CharBuffer(
                getReader().readString(isrcTableStyle)));
        getPivotRange().setVacateStyle(isrcTableAutoFormat == -1 ? null : new CharBuffer(
                getReader().readString(isrcTableAutoFormat)));

        getPivotRange().finishPivotRead();
    }

    /**
     * Accepted only after the extension record (state 14) or while skipping.
     */
    private void readSxSelect()
            throws InvalidFileException, IOException
    {
        if (getState() != 14 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        // the selection record is read and ignored
        getReader().getWord();	// iVer
        getReader().getWord();	// fRefs
        getReader().getWord();	// irwMac
        getReader().getWord();	// irwMic
        getReader().getWord();	// icolMac
        getReader().getWord();	// icolMic
        getReader().getWord();	// irwAnchor
        getReader().getWord();	// icolAnchor
        getReader().getWord();	// irwVisible
        getReader().getWord();	// irwVisibleMic
        getReader().getWord();	// icolVisibleMac
        getReader().getWord();	// icolVisibleMic
        getReader().getWord();	// cSelections
    }

    /**
     * Reads one format rule, limited to m_numFormats per range. Record 240 must follow and is read
     * through readSxRule. When bit 0 of typeItem is set, record 244 must follow as well, holding a
     * differential format. Format and rule are linked both ways before the rule is added to the
     * range.
     */
    private void readSxFormat()
            throws Exception
    {
        if (getState() != 14 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        // For example with m_numFormats 2, a third format record finds 2 rules and fails the file.
        if (getPivotRange().getFormatRulesCount() >= m_numFormats)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        BitReader reader = getReader().readShortBits();
        short typeItem = reader.getShort(4);
        reader.skip(12); // the rest is not relevant
        int gGI = 0;
        // Excel files carry an extra word here, which is read and ignored
        if (getReader().isExcelFile())
        {
            BitReader extraBits = getReader().readShortBits();
            extraBits.getUInt(16);
        }
        Format format = new Format(getPivotRange());
        format.setIsApplied((typeItem & 1) != 0);

        nextRecord(240);
        Rule rule = readSxRule();
        // now, connect the format, differential format, and rule together
        format.setRule(rule);
        rule.setData(format);

        if (format.isApplied())
        {
            nextRecord(244);
            DifferentialFormat sxDXF = new DifferentialFormat();
            ((BifBookReader) getReader()).readDifferentialFormat(sxDXF);
            format.setDifferentialFormat(sxDXF);
        }

        getPivotRange().addFormatRule(rule);
    }


    /**
     * Sets the range's auto format from a flag word, a format word and an optional total alias,
     * then invalidates the range with 1.
     */
    private void readSxAutoFmt()
            throws F1Exception, IOException
    {
        if (getState() != 14 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        getReader().getWord();	// data_len
        getReader().skip(2);	// cFmtExt
        getReader().skip(2);	// cbIcv
        int grbit = getReader().readExcelWordOrF1Int();
        getReader().skip(2);
        int fmt = getReader().getWord();
        short isrcAtrTotaling = getReader().getShort();
        // Here a length of 0, not -1, means there is no total alias.
        String atrTotaling = isrcAtrTotaling == 0 ? null : getReader().readString(isrcAtrTotaling);
        // A format word without bit 0x1000 is classic; otherwise all three 0x15 bits give type 21,
        // and anything else gives the low byte plus 1, so 0x1003 gives type 4 and 0x1015 gives
        // type 21.
        boolean classic = (fmt & 0x1000) == 0;
        AutoFormat autoFormat = getPivotRange().getAutoFormat();
        if (classic)
        {
            autoFormat.setIsClassic();
        }
        else if ((fmt & 0x15) == 0x15)
        {
            autoFormat.setType((short) 21);
        }
        else
        {
            autoFormat.setType((short) ((fmt & 0xff) + 1));
        }
        autoFormat.setGTAlias(atrTotaling);
        autoFormat.setWantsPrintedTitles((grbit & 2) != 0);
        autoFormat.setRepeatLabelsWhenPrinting((grbit & 0x20) != 0);

        getPivotRange().invalidate(1);
    }

    /**
     * Reads the row word and op code first; when either of the two low op-code bits is set it
     * returns before the state check, so such records are accepted in any state.
     */
    private void readSxUnk864()
            throws InvalidFileException, IOException
    {
        getReader().skip(2);            // rw
        int opCode = getReader().getWord();
        if ((opCode & 0x03) != 0)
        {
            return;
        }

        if (getState() != 14 && getState() != -1)
        {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if (getState() == -1)
        {
            return;
        }

        short sxi = 0;
        switch (opCode)
        {
            case 0x0000:
            {
                // setSxI
                sxi = getReader().getShort();
                break;
            }
            // Bit 0x0100 of this flag word sets whether items are always displayed.
            case 0x0200:
            {
                short flags = getReader().getShort();
                getPivotRange().setAlwaysDisplayItems((flags & 0x0100) != 0);
                break;
            }
            case 0xFF00:
            {
                getReader().skip(2);
                break;
            }
            default:
                break;
        }

        // Four bytes are skipped for every op code, before the optional title.
        getReader().skip(2);
        getReader().skip(2);
        // Only a positive value from op code 0 leads to a title string.
        if (sxi > 0)
        {
            // the auto title is read and discarded
            short isrcAutoTitle = getReader().getShort();
            getReader().readString(isrcAutoTitle);
        }
    }
}
