package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Obj;
import com.f1j.xml.Adapter;
import com.f1j.xml.dom.Element;
import com.f1j.xml.dom.Node;
import com.f1j.xml.dom.NodeList;
import com.f1j.xml.dom.Text;
import com.f1j.xml.parsers.DocumentBuilder;
import com.f1j.xml.xslt.XSLTProcessor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The XMLWriter class is used to create XML from a book in combination with an
 * XSL style sheet. You can then apply the style sheet to the XML to convert
 * the book data to an XML format that is compatible with the style sheet.
 */
public class XMLWriter
        extends Obj {
    //***********************
    // Private Data Members
    //***********************

    private BookImpl m_originalBook; // this is the original book where the data comes from
    /**
     * In row merge mode this is a temporary book and differs from m_originalBook; it is null
     * between writes.
     */
    private BookImpl m_walkBook; // this is the book where we walk, which might be different from the original book if we are merging ranges
    private Element m_bookElement;
    private com.f1j.xml.dom.Document m_document;
    private XSLTProcessor m_xsltProcessor;
    private DocumentBuilder m_documentBuilder;
    private FormatBuffer m_frmtBuffer;
    private FormatBuffer m_frmtBuffer2;
    private boolean m_bSkipEmptyCells;
    private boolean m_bWriteFormatAttributes;
    private boolean m_bWriteKeyAttributes;
    private short m_sMergeRangeType;

    //*************
    // XML Strings
    //*************

    // Element Strings
    private static final String kBookElement = "book";
    /**
     * The output nests as book, sheet, range, row, cell.
     */
    private static final String kSheetElement = "sheet";
    private static final String kRangeElement = "range";
    private static final String kRowElement = "row";
    private static final String kCellElement = "cell";

    // Attribute Strings
    private static final String kNameAttribute = "name";
    private static final String kIndexAttribute = "index";
    private static final String kSkipAttribute = "skip";
    private static final String kHeightTwipsAttribute = "height-twips";
    private static final String kWidthTwipsAttribute = "width-twips";
    private static final String kHiddenAttribute = "hidden";
    private static final String kLockedAttribute = "locked";
    private static final String kKeysAttribute = "keys";
    private static final String kAlignHorzAttribute = "alignment-horizontal";
    private static final String kAlignVertAttribute = "alignment-vertical";
    private static final String kFontBoldAttribute = "font-bold";
    private static final String kFontItalicAttribute = "font-italic";
    private static final String kFontColorAttribute = "font-color";
    private static final String kFontSizeTwipsAttribute = "font-size-twips";
    private static final String kMergeHorzAttribute = "merge-horizontal";
    private static final String kMergeVertAttribute = "merge-vertical";
    private static final String kPatternFGAttribute = "pattern-fg";
    private static final String kWrapAttribute = "wrap";
    private static final String kAlignLeft = "left";
    private static final String kAlignRight = "right";
    private static final String kAlignCenter = "center";
    private static final String kAlignBottom = "bottom";
    private static final String kAlignTop = "top";
    private static final String kKeySeperator = ";";

    //*************
    // Defaults
    //*************

    private static final boolean kDefaultLocked = true;
    private static final boolean kDefaultHidden = false;
    private static final boolean kDefaultWrap = false;
    private static final boolean kDefaultFontBold = false;
    private static final boolean kDefaultFontItalic = false;
    /**
     * Font height in twips; the size attribute is omitted when a font has this height.
     */
    private static final int kDefaultFontSize = 200;
    private static final int kDefaultFontColor = 0xFF000000;
    private static final int kDefaultPatternFG = 0xFFFFFFFF;
    private static final String kDefaultAlignHorz = "left";
    private static final String kDefaultAlignVert = "bottom";
    private static final String kDefaultKeys = "";
    /**
     * Marks a range with no index attribute.
     */
    private static final int kDefaultIndex = -1;
    /**
     * A skip count of 0 is never written.
     */
    private static final int kDefaultSkip = 0;
    private static final int kDefaultMerge = 1;

    //*********************************
    // Special sheet and range Strings
    // When we merge ranges we need to have sheet and range names
    //*********************************

    private static final String kMergedSheet = "MergedSheet";
    private static final String kMergedRange = "MergedRange";

    //*******************
    // Merge Range Types
    //*******************

    public static final short eMergeRangeNone = 0;
    public static final short eMergeRangeRows = 1;

    //**********************************
    // Defined Name Unique Key Variables
    // These are used to walk all of the defined names, but don't
    // want to have to do it for each call to write so store them here
    //**********************************

    private Array m_defNameRegions; // this array is filled with regions that can be used to evaluate defined names
    private Array m_defNameNames; // this array is filled with the names for the defined names

    //**********************
    // XMLWriter Constructor
    //**********************

    /**
     * Creates an XMLWriter object for a book.
     *
     * @param book [in] book to write
     */
    public XMLWriter(Book book) {
        m_originalBook = (BookImpl) book;
        m_frmtBuffer = new FormatBuffer();
        m_frmtBuffer2 = new FormatBuffer();
        m_sMergeRangeType = eMergeRangeNone;
    }

    //*******************************************
    // Public Methods
    //*******************************************

    /**
     * Get the method used to merge ranges.
     *
     * @return merge range type
     * @see XMLWriter#setMergeRangeType(short)
     */
    public short getMergeRangeType() {
        return m_sMergeRangeType;
    }

    /**
     * Specifies whether empty cells and rows are skipped instead of being
     * written to the output stream. By default they are written. When they
     * are skipped, XMLWriter keeps count of them in the
     * <CODE>kSkipAttribute</CODE> attribute.
     *
     * @return true if empty cells and rows are skipped, otherwise false
     * @see XMLWriter#setSkipEmptyCells
     * @see XMLWriter#setWriteFormatAttributes
     * @see XMLWriter#kSkipAttribute
     */
    public boolean isSkipEmptyCells() {
        return m_bSkipEmptyCells;
    }

    /**
     * Returns true if format information will be written to the XML
     * document.
     *
     * @return true if format information will be written to the XML
     * document
     * @see XMLWriter#setWriteFormatAttributes
     */
    public boolean isWriteFormatAttributes() {
        return m_bWriteFormatAttributes;
    }

    /**
     * Returns true if is written Key Attributes to the XML document
     *
     * @return false if no {@code kKeysAttribute} are written out
     * @see XMLWriter#setWriteKeyAttributes
     * @see XMLWriter#kKeysAttribute
     */
    public boolean isWriteKeyAttributes() {
        return m_bWriteKeyAttributes;
    }

    /**
     * Set the method that this XMLWriter uses to merge ranges.
     * <CODE>eMergeRangeNone</CODE> and <CODE>eMergeRangeRows</CODE> are
     * currently the only valid options.
     *
     * @param sMergeRangeType - The merge range method to use
     * @see XMLWriter#eMergeRangeNone
     * @see XMLWriter#eMergeRangeRows
     * @see XMLWriter#getMergeRangeType
     */
    public void setMergeRangeType(short sMergeRangeType)
            throws F1Exception {
        // Only eMergeRangeNone and eMergeRangeRows are accepted; anything else throws and keeps
        // the current type.
        if (sMergeRangeType < eMergeRangeNone || sMergeRangeType > eMergeRangeRows) {
            throwF1BadArgument();
        }

        m_sMergeRangeType = sMergeRangeType;
    }

    /**
     * Toggles whether empty cells and rows are written to the XML document
     * or if empty cells and rows are skipped.
     *
     * @param bSkipEmptyCells Specify true to have empty cells and rows
     *                        skipped and their count stored in the <CODE>kSkipAttribute</CODE>
     *                        attribute, false to write empty cells and rows to the
     *                        XML document
     * @see XMLWriter#isSkipEmptyCells
     * @see XMLWriter#setWriteFormatAttributes
     * @see XMLWriter#kSkipAttribute
     */
    public void setSkipEmptyCells(boolean bSkipEmptyCells) {
        m_bSkipEmptyCells = bSkipEmptyCells;
    }

    /**
     * Toggles whether format information is written to the XML document.
     *
     * @param bWriteFormatAttributes [in] Specify true to write format
     *                               information to the XML document, false to ignore format
     *                               information
     * @see XMLWriter#isWriteFormatAttributes
     * @see XMLWriter#setSkipEmptyCells
     */
    public void setWriteFormatAttributes(boolean bWriteFormatAttributes) {
        m_bWriteFormatAttributes = bWriteFormatAttributes;
    }

    /**
     * Toggles whether Key information is written out to the XML document.
     *
     * @param bWriteKeyAttributes [in] Specify true to write key
     *                            information to the XML document, false to not write keys out
     * @see XMLWriter#isWriteKeyAttributes
     */
    public void setWriteKeyAttributes(boolean bWriteKeyAttributes) {
        m_bWriteKeyAttributes = bWriteKeyAttributes;
    }

    /**
     * Writes XML to an output stream.
     *
     * @param rangeName     Defined Name identifying the range of cells to write
     * @param outputStream  The XML will be written to the output stream which
     *                      must be open before calling write.
     * @throws F1Exception If the range name cannot be evaluated to a range
     */
    public void write(String rangeName, OutputStream outputStream)
            throws F1Exception {
        String rangeNames[] = new String[1];
        rangeNames[0] = rangeName;
        writeCore(rangeNames, null, outputStream);
    }

    /**
     * Writes XML to an output stream.
     *
     * @param rangeNames    Defined Names identifying the range of cells to write
     * @param outputStream  The XML will be written to the output stream which
     *                      must be open before calling write.
     * @throws F1Exception If no range names are given or one cannot be
     *                     evaluated to a range
     */
    public void write(String rangeNames[], OutputStream outputStream)
            throws F1Exception {
        writeCore(rangeNames, null, outputStream);
    }

    /**
     * Writes XML to an output stream, using a given XSL style sheet to
     * transform the XML.
     *
     * @param rangeName    Defined Name identifying the range of cells to write
     * @param styleSheet   If style sheet is null, the
     *                     XMLWriter writes the contents of the region as it would without a
     *                     style sheet.
     * @param outputStream The XML will be written to the output stream which
     *                     must be open before calling write.
     * @throws F1Exception If the range name cannot be evaluated to a range
     */
    public void write(String rangeName, InputStream styleSheet, OutputStream outputStream)
            throws F1Exception {
        String rangeNames[] = new String[1];
        rangeNames[0] = rangeName;
        writeCore(rangeNames, styleSheet, outputStream);
    }

    /**
     * Writes XML to an output stream, using a given XSL style sheet to
     * transform the XML.
     *
     * @param rangeNames   Defined Names identifying the range of cells to write
     * @param styleSheet   If style sheet is null, the
     *                     XMLWriter writes the contents of the region as it would without a
     *                     style sheet.
     * @param outputStream The XML will be written to the output stream which
     *                     must be open before calling write.
     * @throws F1Exception If no range names are given or one cannot be
     *                     evaluated to a range
     */
    public void write(String rangeNames[], InputStream styleSheet, OutputStream outputStream)
            throws F1Exception {
        writeCore(rangeNames, styleSheet, outputStream);
    }

    //*******************************************
    // Private Methods
    //*******************************************

    /**
     * Inner Write Method.
     *
     * @param rangeNames [in] Defined Names identifying one or more range of cells to write
     * @param xslSheet   [in] If style sheet is null, the
     *                   XMLWriter writes the contents of the region as it would without a
     *                   style sheet.
     * @param os         [in] The XML will be written to the output stream which
     *                   must be open before calling write.
     * @see XMLWriter#write(String, InputStream, OutputStream)
     */
    private void writeCore(String rangeNames[], InputStream xslSheet, OutputStream os)
            throws F1Exception {
        // The book lock is held for the whole walk and the style sheet transform, and the finally
        // block releases it even when either throws.
        m_originalBook.getLock();

        try {
            // An empty name array is rejected; a null array fails here too, and the lock is still
            // released.
            if (rangeNames.length == 0) {
                throwF1BadArgument();
            }

            // Get XSLTProcessor the first time writeCore() is called
            if (m_xsltProcessor == null || m_documentBuilder == null) {
                Adapter adapter = new Adapter();
                m_xsltProcessor = adapter.getProcessor();
                m_documentBuilder = adapter.getDocumentBuilder();
            }

            // Create a document
            m_document = m_documentBuilder.createDocument();

            // Walk the book to fill the tree
            walkDocument(rangeNames);

            // Process document
            m_xsltProcessor.process(m_document, xslSheet, os);

            // Reset variables
            m_walkBook = null;
            m_bookElement = null;
            m_document = null;
        }
        finally {
            m_originalBook.releaseLock();
        }
    }

    /**
     * Walks the book the we're currently writing.
     *
     * @param rangeNames [in] Defined Names identifying one or more range of cells to write
     */
    private void walkDocument(String rangeNames[])
            throws F1Exception {
        int rangeIndex;

        DefinedName definedName;
        Region region;

        // Check if ranges and sheets exist for all defined names
        Array definedNameRanges = new Array<Region>(Region.class);
        for (int iName = 0; iName < rangeNames.length; iName++) {
            String rangeName = rangeNames[iName];
            definedName = m_originalBook.findDefinedName(rangeName);

            // Get Region
            region = new Region();
            if (definedName != null) {
                // Defined names are evaluated with the first sheet as context.
                definedName.evaluate(m_originalBook.getSheetImpl(0), region);
            } else {
                // A string that is not a defined name is evaluated as a reference expression at
                // row 0, column 0 of the first sheet.
                m_originalBook.m_cache.getCalcEngine().evaluate(rangeName,
                        m_originalBook.getSheetImpl(0), 0, 0, false, m_originalBook.getGroup().getBasicLocaleInfo()).getRegion(region);
            }

            // A name that yields no areas or no sheet aborts the whole write before any element is
            // built.
            if (region.getAreaCount() > 0 && region.m_sheet != null) {
                definedNameRanges.add(region);
            } else {
                assert actraceSimple("Formula Error: Name=" + rangeName + " nRanges=" + region.getAreaCount() + " Sheet=" + region.m_sheet);
                throwF1BadFormula();
            }
        }

        // We filled the cache at the top now we need to create the shell document
        m_bookElement = createElement(kBookElement);
        m_document.appendChild(m_bookElement);

        // we support multiple merging types, pick-up your poison here
        switch (m_sMergeRangeType) {
            case eMergeRangeNone:
                // write the defined name with the output ranges
                m_walkBook = m_originalBook;
                Region workRegion;
                int areaCount;
                String definedNameName;
                for (rangeIndex = 0; rangeIndex < definedNameRanges.getSize(); rangeIndex++) {
                    workRegion = (Region) definedNameRanges.getObject(rangeIndex);
                    // Names and regions share an index because every name either adds exactly one
                    // region or throws.
                    definedNameName = rangeNames[rangeIndex];
                    areaCount = workRegion.getAreaCount();
                    for (int areaIndex = 0; areaIndex < areaCount; areaIndex++) {
                        // The index attribute is written only when one name covers more than one
                        // area; otherwise -1 suppresses it.
                        writeRange(workRegion.getArea(areaIndex), workRegion.m_sheet, definedNameName, (areaCount > 1) ? areaIndex : kDefaultIndex);
                    }
                }
                break;

            case eMergeRangeRows:
                // this is the original merging method, walk all of the ranges and place them side by side
                // on one sheet, each range to the right of the previous one
                m_walkBook = new BookImpl(m_originalBook.getGroup());

                m_walkBook.getLock();

                try {
                    int nActiveCol = 0;
                    // This stays 0, so every area is placed from the top row and areas sit side by
                    // side.
                    int nActiveRow = 0;

                    // copy the column width unit flag and the defaults of the original book
                    m_walkBook.initBook();
                    // The width unit, default format and palette must match the original, because
                    // cell width conversion, color lookup and the default-format test for empty
                    // cells all read from the walk book.
                    m_walkBook.m_bColWidthInTwips = m_originalBook.m_bColWidthInTwips;
                    m_walkBook.getStyleSheetImpl().setDefaultFormat(m_originalBook.getStyleSheetImpl().getDefaultFormat());
                    m_walkBook.setPalette(m_originalBook.getPalette());

                    // the first sheet receives the copied data
                    SheetImpl oSheet = m_walkBook.getSheetImpl(0);
                    oSheet.setName(kMergedSheet);

                    // first copy the data over to the new sheet using the row and cell info the compute the new active region
                    int nRow1, nCol1, nRow2, nCol2;
                    TArea tWorkArea;
                    TArea tDstArea = new TArea();
                    TArea tActiveArea = new TArea();

                    // evaluate defined name
                    for (rangeIndex = 0; rangeIndex < definedNameRanges.getSize(); rangeIndex++) {
                        workRegion = (Region) definedNameRanges.getObject(rangeIndex);
                        SheetImpl originalSheet = workRegion.m_sheet;

                        for (int areaIndex = 0; areaIndex < workRegion.getAreaCount(); areaIndex++) {
                            // get the tworkarea to the active cell for now to workout the realtive rows and cols
                            tWorkArea = workRegion.getArea(areaIndex);
                            nRow1 = nActiveRow;
                            nCol1 = nActiveCol;
                            // For example, a 4-row, 3-column area placed while the active column
                            // is 5 lands on rows 0 to 3 and columns 5 to 7.
                            nRow2 = nActiveRow + tWorkArea.getNrRows() - 1;
                            nCol2 = nActiveCol + tWorkArea.getNrCols() - 1;

                            // Check values
                            Helpers.checkRowsAndCols(nRow1, nCol1, nRow2, nCol2);

                            // copy the data into this sheet at the calculated location
                            tDstArea.set(nRow1, nCol1, nRow2, nCol2);

                            // The data is copied before the row and column sizing loops below,
                            // which then overwrite the destination row heights and column widths.
                            oSheet.copyRange(tDstArea, originalSheet, tWorkArea, null, (short) 6, false, (short) 7, false);

                            int nActiveSourceRow = tDstArea.getRow1();

                            // dimension the row height at the destination
                            for (int iRow = 0; iRow < tWorkArea.getNrRows(); iRow++) {
                                int nSrcRowSize = originalSheet.getRowInfo(tWorkArea.getRow1() + iRow).m_nSize;
                                int nDstRowSize = oSheet.getRowInfo(nActiveSourceRow + iRow).m_nSize;
                                // Every area is pasted starting at row 0, so rows are shared
                                // between areas; keeping the larger of the existing and source
                                // heights lets the tallest area win on each row.
                                oSheet.setRowHeight(nActiveSourceRow + iRow, nActiveSourceRow + iRow, Math.max(nDstRowSize, nSrcRowSize), false, false);
                            }

                            // dimension the col widths at the destination
                            int nActiveSourceCol = tDstArea.getCol1();
                            for (int iCol = 0; iCol < tWorkArea.getNrCols(); iCol++) {
                                int nSrcColSize = originalSheet.getColInfo(tWorkArea.getCol1() + iCol).m_nSize;
                                oSheet.setColWidth(nActiveSourceCol + iCol, nActiveSourceCol + iCol, nSrcColSize, false);
                            }

                            // resize the bounding area
                            tActiveArea.set(0, 0, Math.max(tActiveArea.getRow2(), tDstArea.getRow2()), Math.max(tActiveArea.getCol2(), tDstArea.getCol2()));

                            // increment the active cell location
                            nActiveCol = nCol2 + 1;
                        }
                    }

                    // write out the region
                    this.writeRange(tActiveArea, oSheet, kMergedRange, kDefaultIndex);
                }
                finally {
                    // finished with the book so release the lock and free it
                    m_walkBook.releaseLock();
                    m_walkBook = null;
                }
                break;

            // Not reached, since setMergeRangeType accepts only the two types above.
            default:
                break;
        }
    }

    /**
     * Walks and writes a single range.
     *
     * @param tArea      [in] TArea to write
     * @param oSheet     [in] Sheet of the TArea listed above as well as Sheet of the book
     * @param sTagName   [in] Text used by the stylesheet to identify the Range
     * @param nRangeType [in] - Indicates The index of the range when multiple ranges
     *                   share the same name.
     */
    private void writeRange(TArea tArea, SheetImpl oSheet, String sTagName, int nRangeType)
            throws F1Exception {
        Element sheetElement, rangeElement, rowElement;
        Row row;
        Cell cell;
        RCInfoItem zRCInfoItem;
        TArea tMergedArea;
        Format fmt;
        String strKeys = "";
        int nSkipRows = 0;
        int nSkipCols = 0;
        int nRow;
        int nCol;

        // Check ativeRange
        if (tArea.isWholeSheet()) {
            // A whole-sheet area is overwritten in place with the sheet's active range.
            oSheet.getActiveRange(tArea);
        }

        // Create sheet element
        sheetElement = createSheetElement(m_bookElement, oSheet.getName());

        // range elements are always always different
        rangeElement = createRangeElement(sTagName, nRangeType);
        sheetElement.appendChild(rangeElement);

        // process the active cells at the position to write out a range element and its children
        for (nRow = tArea.getRow1(); nRow <= tArea.getRow2(); nRow++) {
            row = oSheet.getRow(nRow);

            // A missing row counts as skipped only in skip mode; otherwise it is written with an
            // empty cell for every column.
            if (m_bSkipEmptyCells && row == null) {
                nSkipRows++;
            } else {
                rowElement = createRowElement(oSheet.getRowInfo(nRow), nSkipRows);
                // The column skip count starts over on each row.
                nSkipCols = 0;

                for (nCol = tArea.getCol1(); nCol <= tArea.getCol2(); nCol++) {
                    cell = (row == null) ? null : row.getCell(nCol);
                    fmt = null;
                    tMergedArea = null;

                    if (m_bWriteFormatAttributes) {
                        // Get Format
                        fmt = oSheet.addConditionalFormatting(cell, nRow, nCol, oSheet.getTmpFormat(cell, nRow, nCol, 0));

                        // for merged cells only write out the top left node and the true attributes for it
                        if (fmt.isMergedCell()) {
                            tMergedArea = oSheet.getMergedCell(nRow, nCol);
                            assert tMergedArea != null && oSheet.hasMergedCells();
                            assert tMergedArea.contains(nRow, nCol);
                            boolean bTopMergedCell = (tMergedArea.getRow1() == nRow);
                            boolean bLeftMergedCell = (tMergedArea.getCol1() == nCol);

                            // not one of the first cells so skip its processing
                            if (!bTopMergedCell || !bLeftMergedCell) {
                                nSkipCols = 0;
                                continue;
                            } else {
                                assert actraceSimple("Cell Merged: " + nRow + ", " + nCol + " Range=" + tMergedArea.toString());
                            }
                        }
                    }

                    if (m_bSkipEmptyCells && (cell == null || cell.isEmpty()) &&
                            (fmt == null || fmt == m_walkBook.getDefaultFormat())) {
                        nSkipCols++;
                    } else {
                        // Keys are computed only for cells that are written.
                        strKeys = getDefinedNameKeys(oSheet, nRow, nCol, sTagName);
                        zRCInfoItem = oSheet.getColInfo(nCol);
                        rowElement.appendChild(createCellElement(oSheet, cell, tMergedArea, fmt, zRCInfoItem, nSkipCols, strKeys));
                        nSkipCols = 0;
                    }
                }

                // need to ensure something in the row
                if (nSkipCols == tArea.getNrCols()) {
                    nSkipRows++;
                } else {
                    rangeElement.appendChild(rowElement);
                    nSkipRows = 0;
                }
            }
        }
    }

    private Element createSheetElement(Node parent, String sheetName) {
        Node child;
        Element childElement;
        String childName;

        NodeList childNodes = parent.getChildNodes();

        for (int iChild = 0; iChild < childNodes.getLength(); iChild++) {
            child = childNodes.item(iChild);
            childName = child.getAttribute(kNameAttribute);

            if (childName != null && childName.equals(sheetName)) {
                return (Element) child;
            }
        }

        childElement = createElement(kSheetElement);
        childElement.setAttribute(kNameAttribute, sheetName);
        parent.appendChild(childElement);

        return childElement;
    }

    private Element createRangeElement(String rangeName, int nRangeType) {
        Element childElement;

        childElement = createElement(kRangeElement);
        childElement.setAttribute(kNameAttribute, rangeName);

        // -1 means a single-area range, which gets no index attribute.
        if (nRangeType != kDefaultIndex) {
            childElement.setAttribute(kIndexAttribute, nRangeType);
        }

        return childElement;
    }

    private Element createRowElement(RCInfoItem zRCInfoItem, int nSkipRows) {
        Element rowElement;

        rowElement = createElement(kRowElement);
        // The skip attribute appears only in skip mode and only when rows were skipped before this
        // one.
        if (m_bSkipEmptyCells && nSkipRows != kDefaultSkip) {
            rowElement.setAttribute(kSkipAttribute, nSkipRows);
        }

        if (m_bWriteFormatAttributes) {
            // Row height
            rowElement.setAttribute(kHeightTwipsAttribute, zRCInfoItem.getSize());

            // Additional format information hidden
            boolean isHidden = zRCInfoItem.isHidden();

            if (isHidden != kDefaultHidden) {
                rowElement.setAttribute(kHiddenAttribute, isHidden);
            }
        }

        return rowElement;
    }

    private Element createCellElement(SheetImpl oSheet, Cell cell, TArea tMergedArea, Format fmt, RCInfoItem zRCInfoItem, int nSkipCols, String strKeys) {
        Element cellElement = createElement(kCellElement);

        // A null cell gives a cell element with no text child. The text is turned into a String
        // here because getRGBHexString clears and reuses m_frmtBuffer below.
        if (cell != null) {
            // Get formatted text of this cell.
            cell.getFormattedText(m_frmtBuffer, m_walkBook.getGroup());
            // Append the formatted text as a child of cellElement.
            cellElement.appendChild(createText(m_frmtBuffer.toString()));
        }

        if (m_bSkipEmptyCells && nSkipCols != kDefaultSkip) {
            // Append attribute indicating how many column to skip if non-zero
            cellElement.setAttribute(kSkipAttribute, nSkipCols);
        }

        // write out the keys attributes here, these are very useful to the xsl transforms
        if (strKeys != "") {
            cellElement.setAttribute(kKeysAttribute, strKeys);
        }

        // Write additional format information
        if (fmt != null) {
            // Bold text
            Font font = fmt.getFont();
            if (font.isBold()) {
                cellElement.setAttribute(kFontBoldAttribute, font.isBold());
            }

            // Italic text
            if (font.isItalic()) {
                cellElement.setAttribute(kFontItalicAttribute, font.isItalic());
            }

            // Font color ARGB = 0xAARRGGBB AA is not used
            int argb = font.getColor().getRGBA(m_walkBook.getStyleSheetImpl());
            // Colors are AARRGGBB, so the default is opaque black; the attribute is written only
            // when the color differs and holds six hex digits without alpha.
            if (argb != kDefaultFontColor) {
                cellElement.setAttribute(kFontColorAttribute, getRGBHexString(argb));
            }

            // Font size
            int fontHeightTwips = font.getHeightTwips();
            if (fontHeightTwips != kDefaultFontSize) {
                cellElement.setAttribute(kFontSizeTwipsAttribute, fontHeightTwips);
            }

            // Horizontal alignment
            String halignment = getHorizontalAlignment(cell, fmt);
            // Identity comparison holds because getHorizontalAlignment returns only these constant
            // fields.
            if (halignment != kDefaultAlignHorz) {
                cellElement.setAttribute(kAlignHorzAttribute, halignment);
            }

            // Vertical alignment
            String valignment = getVerticalAlignment(fmt);
            // Identity comparison holds because getVerticalAlignment returns only these constant
            // fields.
            if (valignment != kDefaultAlignVert) {
                cellElement.setAttribute(kAlignVertAttribute, valignment);
            }

            // Hidden
            if (fmt.isHidden()) {
                cellElement.setAttribute(kHiddenAttribute, fmt.isHidden());
            }

            // Locked
            if (!fmt.isLocked()) {
                // Cells are locked by default, so the attribute is written only for unlocked
                // cells, with value false.
                cellElement.setAttribute(kLockedAttribute, fmt.isLocked());
            }

            // Wrapped
            if (fmt.isWrap()) {
                cellElement.setAttribute(kWrapAttribute, fmt.isWrap());
            }

            // Pattern foreground
            Fill fill = fmt.getFill();
            // for now we have only pattern fills
            assert (fill instanceof PatternFill) :
                    "we need to support a new pattern type " + fill.getClass();
            // use the pattern foreground, otherwise fall back to the sheet's background color
            argb = (!fill.isEmptyFill() && fill instanceof PatternFill)
                    ? ((PatternFill) fill).getForegroundColor().getRGBA(m_walkBook.getStyleSheetImpl())
                    : getRGB(oSheet.getHeadlessSheetViewInfo().getBackColor());

            if (argb != kDefaultPatternFG) {
                cellElement.setAttribute(kPatternFGAttribute, getRGBHexString(argb));
            }

            // Write the merged attributes, if cell is in a merged region
            if (tMergedArea != null) {
                // merged across columns
                int nNumColumnsInMergedCell = tMergedArea.getNrCols();
                // Merge spans are written only above 1 and only on the top-left cell of the merged
                // area.
                if (nNumColumnsInMergedCell > 1) {
                    cellElement.setAttribute(kMergeHorzAttribute, nNumColumnsInMergedCell);
                }

                // merge rows
                int nNumRowsInMergedCell = tMergedArea.getNrRows();
                if (nNumRowsInMergedCell > 1) {
                    cellElement.setAttribute(kMergeVertAttribute, nNumRowsInMergedCell);
                }
            }

            // Column width in twips, converted if the book stores widths in other units
            cellElement.setAttribute(kWidthTwipsAttribute, (m_walkBook.m_bColWidthInTwips) ? zRCInfoItem.getSize() : m_walkBook.convertColWidth(zRCInfoItem.getSize(), true));
        }

        return cellElement;
    }

    // this does a full scan of all of the defined names to workout which ranges this cell is within
    private String getDefinedNameKeys(Sheet sheet, int nRow, int nCol, String sActiveName) {
        int nRegionCnt;
        String strKeys = "";

        // don't add any keys when we have merged books
        if (m_bWriteKeyAttributes && !isMergingRanges()) {
            // cache the defined name regions for faster access

            if (m_defNameRegions == null) {
                // setup some persistent compile defined name data
                int definedNamesCnt = m_walkBook.getDefinedNameCount();
                m_defNameRegions = new Array<Region>(Region.class);
                m_defNameNames = new Array<CharBuffer>(CharBuffer.class);

                for (int i = 0; i < definedNamesCnt; i++) {
                    DefinedName definedName = m_walkBook.getDefinedName(i);

                    // ## this could be very costly, but am willing to suffer here to not cache the cell addresses and parsed regions
                    // get the defined names region so as this can be quickly used in a look up location
                    Region workDefNameRegion = new Region();
                    definedName.evaluate(m_walkBook.getSheetImpl(0), workDefNameRegion);

                    // save the regions to a named look up array
                    if (workDefNameRegion.getAreaCount() > 0) {
                        // only add defined name regions that contain valid references ( ## we might have to filter out whole sheet references here )
                        m_defNameRegions.add(workDefNameRegion);
                        m_defNameNames.add(new CharBuffer(definedName.getName()));
                    }
                }
            }

            // evaluate the defined name
            nRegionCnt = m_defNameRegions.getSize();

            for (int iRegionNames = 0; iRegionNames < nRegionCnt; iRegionNames++) {
                // get the current range name to check
                CharBuffer buf = (CharBuffer) m_defNameNames.getObject(iRegionNames);
                String sRangeName = buf.toString();

                // we dont have to add the key value for the current active range name, this is actually quite complications for writing and reading when duplicate
                // defined name ranges are given, names should be unique but 2 names ( book names and sheet names named the same thing would allow naming duplication )
                if (!sRangeName.equals(sActiveName)) {
                    Region region = (Region) m_defNameRegions.getObject(iRegionNames);
                    // have located a region that we have to check
                    if (region.m_sheet == sheet) {
                        // compare only regions on the current sheet
                        int nAreaCnt = region.getAreaCount();
                        boolean bFoundRef = false;

                        // Stopping at the first matching area adds each name at most once, even
                        // when several of its areas contain the cell.
                        for (int iArea = 0; iArea < nAreaCnt && !bFoundRef; iArea++) {
                            TArea checkArea = region.getArea(iArea);

                            if (checkArea.contains(nRow, nCol)) {
                                // A cell inside names A and B builds "A;B;", which is trimmed to
                                // "A;B" below.
                                strKeys += sRangeName + kKeySeperator;
                                bFoundRef = true;
                            }
                        }
                    }
                }
            }

            // remove the end seperator if its present
            if (strKeys.endsWith(kKeySeperator)) {
                strKeys = strKeys.substring(0, strKeys.length() - 1);
            }
        }

        return strKeys;
    }

    private String getHorizontalAlignment(Cell cell, Format fmt) {
        String alignment = kDefaultAlignHorz;
        switch (fmt.getHorizontalAlignment()) {
            case 0:     // general
            case 4:     // fill
            case 5: {   // justify
                // guess the alignment based on the value type
                if (cell != null && cell.isValue() && !cell.isText()) {
                    alignment = (cell.isNumber()) ? kAlignRight : kAlignCenter;
                }
            }
            break;

            case 3:     // right
                alignment = kAlignRight;
                break;
            case 2:     // center
            case 6:     // center across selection
                alignment = kAlignCenter;
                break;
            default:
                // left is the default alignment
                break;
        }
        return alignment;
    }

    private String getVerticalAlignment(Format fmt) {
        String alignment = kDefaultAlignVert;
        switch (fmt.getVerticalAlignment()) {
            case 0:     // Top
                alignment = kAlignTop;
                break;
            case 1:     // Middle
                alignment = kAlignCenter;
                break;
            default:
                // bottom is the default
                break;
        }

        return alignment;
    }

    private int getRGB(int rgbIndex) {
        return m_walkBook.getPalette().getRGB(rgbIndex);
    }

    private String getRGBHexString(int rgb) {
        m_walkBook.getPalette();
        // m_frmtBuffer is shared with the cell text, so every hex string must be read before the
        // buffer is used again.
        m_frmtBuffer.clear();

        appendHex(PaletteImpl.getRValue(rgb));
        appendHex(PaletteImpl.getGValue(rgb));
        appendHex(PaletteImpl.getBValue(rgb));

        return (m_frmtBuffer.toString());
    }

    // appends the value as exactly two hex digits
    private void appendHex(int input) {
        m_frmtBuffer2.init('0');
        m_frmtBuffer2.appendHex(input);

        int nStartAppend = 0;
        // The pad character covers values below 16; when the buffer then holds more than two
        // characters the pad is skipped. For example 5 gives "05" and 18 gives "012", written as
        // "12".
        if (m_frmtBuffer2.length() > 2) {
            nStartAppend = 1;
        }

        m_frmtBuffer.append(m_frmtBuffer2, nStartAppend, 2);
    }

    // these create* methods are just convenience methods so that you don't have
    // to remember which Document creates elements, comments, text, etc.
    private Element createElement(String sTagName) {
        return (m_document.createElement(sTagName));
    }

    private Text createText(String sText) {
        return (m_document.createTextNode(sText));
    }

    // private handy methods for shorting code
    private boolean isMergingRanges() {
        return m_sMergeRangeType != eMergeRangeNone;
    }
}
