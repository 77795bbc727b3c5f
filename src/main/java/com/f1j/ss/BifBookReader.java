/*
 * Reads a workbook from a binary record stream into a BookImpl. read() pulls one record at a time
 * with readRecord and switches on m_nRecordType to build fonts, value formats, cell and style
 * formats, sheets, cells, defined names, drawings, data sources and report parameters; the
 * sub-readers get each record first and also take any type the switch has no case for. Globals
 * come first, then cache sheets, then regular sheets: each EOF record finishes the current part
 * and seeks to the next sheet's BOF position stored by BOUNDSHEET. Because fields and loop locals
 * such as the current sheet, row cache, shared string table, XF counter and format builders carry
 * over between records, records must arrive in stream order. Drawing records go through an
 * EscherReader that calls back into this class for anchors, client data, text boxes and
 * continuation bytes, and after the loop palette mode, data ranges, sheet trimming, recalc state
 * and report parameters are finalized.
 */
package com.f1j.ss;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSet;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.jdbc.ConnectionInfo;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParamCollectionImpl;
import com.f1j.data.query.DatabaseQueryParameterImpl;
import com.f1j.data.source.DriverTemplateInfo;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Oda3Source;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.ParameterizedQuery;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Query;
import com.f1j.data.source.Source;
import com.f1j.drawing.AutoShapeImpl;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.EscherReader;
import com.f1j.drawing.EscherReaderClient;
import com.f1j.drawing.FormControl;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.PictureImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.io.EncryptedInputStream;
import com.f1j.io.Storage;
import com.f1j.io.ZipInflaterInputStream;
import com.f1j.office.PaletteMode;
import com.f1j.ss.biff.DXFALC;
import com.f1j.ss.biff.DXFBdr;
import com.f1j.ss.biff.DXFFntD;
import com.f1j.ss.biff.DXFN;
import com.f1j.ss.biff.DXFNum;
import com.f1j.ss.biff.DXFPat;
import com.f1j.ss.biff.DXFProt;
import com.f1j.ss.filter.FilterComboBoxHandler;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ParameterGroupDefinition;
import com.f1j.ss.report.ParameterGroupDefinitionImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.reports.CallbackManagerImpl;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.BuiltInStyleImpl;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.ss.styles.StyleImpl;
import com.f1j.ss.styles.StyleSheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;
import com.f1j.util.QuickStream;
import com.f1j.util.RecoverableFileException;
import com.f1j.util.StringHelpers;
import com.f1j.util.TextConverter;
import com.f1j.util.ValueFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BifBookReader 
extends BifReader
implements com.f1j.io.Constants, EscherReaderClient, DrawingConstants
{
    /**
     * Created on first use by getCalcReader and reused after that. It stays null while the engine
     * returns no reader, so those calls ask the engine again.
     */
    private CalcReader m_calcReader;
    /**
     * Assigned from the book's cache at the start of read(). getCalcReader and updateDataRanges
     * depend on it, so neither may run before read() has reached that point.
     */
    private CalcEngine m_calcEngine;
	/**
	 * Resource bundle for the book's group; read() takes from it the placeholder text it writes
	 * into sheets whose substream type is not supported.
	 */
	protected Resources m_rsc;
	/**
	 * Fixed set of helper readers built in the constructor. Each one shares this reader's record
	 * buffer, so a sub-reader that consumes a record leaves the buffer position wherever it
	 * stopped.
	 */
	private final BifReader.SubReaders m_subReaders;
	/**
	 * Sheet that currently receives records. read() keeps its local sheet variable in step with
	 * it. The Escher callbacks compare their client argument against it to decide whether a record
	 * belongs to this reader.
	 */
	private SheetImpl m_sheet;
	/**
	 * Row cache used by initRow so that a run of cells in one row looks the row up only once.
	 * m_iCurrentRow is set to -1 whenever the target sheet changes, which forces a fresh lookup on
	 * the next cell.
	 */
	private Row m_currentRow;
	private int m_iCurrentRowSize;
	private int m_iCurrentRow;

    /**
     * Storage handed to the constructor; the reader only exposes it through getRootStorage.
     */
    private Storage m_rootStorage;

    /**
     * Optional stream of cached query data. When it is not null, readQueryCache reads query caches
     * even if the open callback does not ask for them.
     */
    private final InputStream   m_dataCacheStream;

	/**
	 * Set once the F1 book window record (0xF7EA) is read. From then on WINDOW2 uses setF1Window2,
	 * WINDOW1 keeps the show-tabs value already set on the view, and PRINTHEADERS is ignored.
	 */
	private boolean m_bGotMyRec = false;
	/**
	 * Scroll bar display states taken from the WINDOW1 options: 2 when the option bit is set and 0
	 * when it is clear. Before any WINDOW1 record is read, both hold 2.
	 */
	private short m_eShowHScrollBar = 2;
	private short m_eShowVScrollBar = 2;
	/**
	 * Shape built by the last readOldObj call, or null when that object type was skipped. A later
	 * IMDATA record fills this shape's picture data, and a later object-name record names it.
	 */
	private ShapeImpl m_spLastOldObj;
	/**
	 * Created on first use by getEscherReader and kept for the rest of the read, so drawing-group,
	 * drawing and selection records share one parser.
	 */
	private EscherReader m_escherReader;

    /**
     * ORs the bits into the read results, so flags from several records add up and none clears
     * another.
     */
    public void setDeprecatedDataFlag(int flag) {
        m_book.m_readResults.m_deprecatedDataFlags |= flag;
    }

    public BifBookReader(
        BookImpl book,
        com.obvivio.io.InputStream content,
        InputStream dataCacheStream,
        boolean debugRecords,
        DocumentType documentType,
        DocumentOpenCallback callback,
        Storage rootStorage,
        Object useSite) {
		// The base reader gets the content stream and the document type. Version queries such as
		// getBiffVersion come from it.
		super(book, content, debugRecords, documentType, callback, useSite);
		m_rsc = Resources.getResources(book.getGroup());
        m_rootStorage = rootStorage;
        m_dataCacheStream = dataCacheStream;

        // Each sub-reader is built with the BIFF version known at construction time, and gets this
        // reader as its source of bytes.
        m_subReaders = new BifReader.SubReaders(
            new SubReader[]{
                  new com.f1j.ss.hyperlink.BifReader(
                      book, this, getBiffVersion()),
                   new com.f1j.ss.matrix.BifReader(
                       book, this, getBiffVersion()),
                  new com.f1j.ss.pivot.BifReader(
                      book, this, getBiffVersion()),
                  new com.f1j.data.BifReader(
                      book, this, getBiffVersion()),
                  new CustomViewReader(),
                }
            );
		}

	final CalcEngine getCalcEngine() {
        return m_calcEngine;
    }

	/**
	 * Asks the engine for a reader matching the file type, opened read-only when the document role
	 * is VIEW. Callers test the result for null, and a null result is not cached.
	 */
	public final CalcReader getCalcReader() {
        if (m_calcReader != null) {
            return m_calcReader;
        }
        return m_calcReader = getCalcEngine().getReader(m_book,
            getCalcEngineFileType(), getDocumentRole() == DocumentRole.VIEW);
    }

    public Storage getRootStorage() {
        return m_rootStorage;
    }

    public final SheetImpl getSheet() {
        return m_sheet;
    }

    /**
     * Reads the sheet zoom as a fraction and rounds it to a whole percentage by adding half the
     * denominator before dividing. Example: 3/4 gives (300+2)/4 = 75 and 2/3 gives (200+1)/3 = 67.
     * A zero denominator makes the long division throw ArithmeticException.
     */
    void readScale(SheetImpl sheet) throws Exception {
        short numerator = getShort();
        short denominator = getShort();
        sheet.getHeadlessSheetViewInfo().setScaleDirect(
            (short) (int) ((numerator * 100L + denominator / 2) / denominator), this);
    }

	/**
	 * Reads the per-sheet window options word, the top row and the left column, and hands them to
	 * one of three setters. The setter is chosen by file version and by whether the F1 book window
	 * record was seen.
	 */
	void readWindow2(BookImpl book, SheetImpl sheet) throws Exception {
		SheetViewInfo svi = sheet.getHeadlessSheetViewInfo();

		int nFlags = getWord();
		int row = readRow();
		int col = getWord();

        // A left column beyond the sheet's column limit is tolerated only on chart sheets, where
        // it is reset to 0. On any other sheet it is a corrupt file.
        if (col > m_iMaxCol) {
            if (sheet.isChartSheet()) {
                col = 0;
            } else {
                throwCorruptFile();
            }
        }

		// Each of the low ten bits of the options word is a separate display flag. The setters
		// below take different subsets of them.
		boolean bShowFormulas = (nFlags & 0x0001) != 0;
		boolean bShowGridLines = (nFlags & 0x0002) != 0;
		boolean bShowSheetHeadings = (nFlags & 0x0004) != 0;
		boolean bFrozenPane = (nFlags & 0x0008) != 0;
		boolean bShowZeroValues = (nFlags & 0x0010) != 0;
		boolean bDefaultHeaderColors = (nFlags & 0x0020) != 0;
		boolean bMirrored = (nFlags & 0x0040) != 0;
		boolean bArabic = (nFlags & 0x0080) != 0;
		boolean bSnap2Grid = (nFlags & 0x0100) != 0;
		boolean bSelected = (nFlags & 0x0200) != 0;

        // Old F1 files use the setter that takes no sheet-heading, frozen-pane or snap-to-grid
        // flags. The F1 variant takes everything except the sheet-heading flag.
        if (isF1BeforeVersion11()) {
    		svi.setOldWindow2(
    			bShowFormulas,
    			bShowGridLines,
    		    bShowZeroValues,
    			bDefaultHeaderColors,
    			bMirrored,
    			bArabic,
    			bSelected,
    			row,
    		   	col,
                this);
        } else if (m_bGotMyRec){
    		svi.setF1Window2(
    			bShowFormulas,
    			bShowGridLines,
    			bFrozenPane,
    		    bShowZeroValues,
    			bDefaultHeaderColors,
    			bMirrored,
    			bArabic,
    			bSnap2Grid,
    		   	bSelected,
    			row,
    		   	col,
                this);
    	} else {
    		svi.setWindow2(
    			bShowFormulas,
    			bShowGridLines,
    			bShowSheetHeadings,
    			bFrozenPane,
    		    bShowZeroValues,
    			bDefaultHeaderColors,
    			bMirrored,
    			bArabic,
    			bSnap2Grid,
                bSelected,
    			row,
    		   	col,
                this);
            }
		}
	
	/**
	 * Read cell flags at current buffer position
	 * @return WORD represented as int may have extra flags
	 * in high order bytes if F1 version >= 12
	 * @throws Exception
	 */
	private int readCellFlags() throws Exception {
	    // Reads a variable-length flags value. From version 12 on, bit 4 of each byte says another
	    // byte follows. Example: bytes 0x05, 0x80, 0x01 give 0x05, then 0x8005 because bit 4 is
	    // set, then 0x18005 because bit 0x8000 is set; bit 0x800000 is clear, so reading stops
	    // there.
	    int nCellFlags =   get();
	    if (getF1Version() >= kF1ReadVersion12) {
	        if ((nCellFlags & 4) != 0){
	            nCellFlags |=  get() << 8;
	            if ((nCellFlags & 0x8000) != 0) {
	                nCellFlags |= get() << 16;
	                if ((nCellFlags & 0x800000) != 0) {
	                    nCellFlags |= get() << 24;
	                }
	            }
	        }
	    } else {
	        // translate to a word with equivalent bits
	        if (nCellFlags == 0xff) {
	            // end-of-cells marker
	            nCellFlags = 0x400000;
	        } else if ((nCellFlags & 4) != 0) {
	            nCellFlags |= 0x100;
	        }
	    }
	    return nCellFlags;
	}

	/**
	 * Builds a Border from the five edge styles, five colors and the two diagonal flags. It then
	 * returns the style sheet's shared instance from addIfNew, so equal borders read from
	 * different XF records end up as one object.
	 */
	private Border makeBorder(
        BorderStyleImpl left,
        BorderStyleImpl top,
        BorderStyleImpl right,
        BorderStyleImpl bottom,
        BorderStyleImpl diag,
        ColorImpl c1,
        ColorImpl c2,
        ColorImpl c3,
        ColorImpl c4,
        ColorImpl c5,
        boolean diagUp,
        boolean diagDown) {

        Border newBorder = new Border();
        newBorder.set(left, top, right, bottom, diag, c1, c2, c3, c4, c5,
            diagUp, diagDown);

        return m_book.getStyleSheetImpl().addIfNew(newBorder);
        }

    /**
     * Main read loop; returns the document type, which BOF and F1 version records can change while
     * reading.
     */
    public DocumentType read() throws Exception {
        // Counts validation rule records. The count is the index given both to makeValidationRule
        // and to the validation rule builder, so old and new rule records share one numbering.
        int nValidationRuleIndex = 0;
        // Last formula cell created. A STRING record that follows stores its text result in this
        // cell; a STRING record that comes before any formula is treated as a corrupt file.
        Cell currentFormulaCell = null;
		DocumentType documentType = getDocumentType();
		// Locale used to parse FORMAT strings. It is switched to another locale once an F1 version
		// record or a compressed-stream record is read.
		BasicLocaleInfo bli = m_book.getGroup().getBasicLocaleInfo(1073741825);

		int recCount = 0;
		// Sheet 0 exists from the start, so globals records that need a sheet, such as NAME
		// formulas, headers and print settings, have a target before any BOUNDSHEET is read.
		SheetImpl sheet = m_sheet = m_book.makeSheet(0, true, this);
		SheetViewInfo svi = sheet.getHeadlessSheetViewInfo();
		// Running XF number shared by style and cell formats. XF 0 always takes every attribute,
		// and each XF record, style or cell, uses up one number.
		int nXFIndex = 0;
		// Stays -1 while globals are being read. PROTECT, PASSWORD, CODENAME and EXTERNSHEET test
		// it to decide whether a record belongs to the book or to the current sheet.
		int nSheetIndex = -1;
		// -1 until the cache sheets record (0xF7DA). Each later EOF moves it forward through the
		// cache sheets before regular sheets are visited.
		int nCacheSheetIndex =  -1;
		int nBoundSheetIndex = 0;
		int nNameIndex = 0;
		boolean bRecalcAll = false;
        // Shared string table from SST. The byte array is a bitmap with one bit per string, set
        // once that string's buffer has been handed to a cell.
        byte[] abIsAString = null;
        CharBuffer[] acbStrings = null;
		CharBuffer cbName  = new CharBuffer();
		PaletteImpl palette = m_book.getPalette();
        ConditionalFormatInfo conditionalFormatInfo = null;
        DataRangeImpl dataRange = null;
        // Number of sheets the workbook itself owns, from the report options record. It stays -1
        // when that record is absent, and then no sheets are trimmed after reading.
        int nWorkbookTabCount = -1;
        short reportMode = 1;
        
		// beginReadingFile is paired with endReadingFile in the finally block, so the group leaves
		// reading mode even when the read throws.
		m_book.setReading();
		m_book.getGroup().beginReadingFile();

        m_rwStyleSheet = m_book.getStyleSheetImpl().getRWStyleSheet(this);
        try {
            // OpenXML documents use the style sheet's own builders and get no style format
            // builder, which is why FONT, XF, STYLE and FORMAT records throw InvalidFileException
            // for them.
            if (documentType.isOpenXML()) {
                m_styleFormatBuilder = null;
                m_cellFormatBuilder = m_rwStyleSheet.getCellFormatBuilder();
                m_valueFormatBuilder = m_rwStyleSheet.getValueFormatBuilder();
                m_fontBuilder = m_rwStyleSheet.getFontBuilder();
                m_validationRuleBuilder = m_rwStyleSheet.getValidationRuleBuilder();
            } else {
                // Binary files collect style XFs and cell XFs separately. The cell format builder
                // is given the style builder so that cell formats can point to their parent
                // styles.
                m_styleFormatBuilder = new StyleFormatBuilder();
                m_cellFormatBuilder = new CellFormatBuilder(m_styleFormatBuilder);
                m_rwStyleSheet.startBuilders(25, true); // value formats
                m_valueFormatBuilder = m_rwStyleSheet.getValueFormatBuilder();
                m_fontBuilder = m_rwStyleSheet.getFontBuilder();
                m_validationRuleBuilder = m_rwStyleSheet.getValidationRuleBuilder();
            }

            m_calcEngine = m_book.m_cache.getCalcEngine();
            assert (m_calcEngine != null);

            // Resets calc and history flags so that only records in this stream set them; several
            // cases below only OR bits into these fields.
            m_book.m_bAutomaticRecalc = false;
            m_book.m_readResults.m_nSavePassword = 0;
            m_book.m_readResults.m_strSavePasswordUser = null;
            m_book.m_bEditedByExcelMac = m_book.m_bEditedByExcelWin = false;
            m_book.m_bEditedByExcelRISC = m_book.m_bEditedByExcelBeta = false;
            m_book.m_bEditedByStarOffice = m_book.m_bEditedByF1ActiveX = m_book.m_bEditedByF1J = false;
            m_book.m_bWasPreExcel97 = m_book.m_bWasPreF181 = false;

            // Eight-byte buffer that keeps a formula's cached value when the next record (shared
            // or array formula data) overwrites the record buffer. It is allocated once and
            // reused.
            byte[] lastAlloc = null;

            // Runs until the EOF case finds no further sheet and breaks out with the label; every
            // other case handles one record and loops again.
            READ_LOOP : while (true) {

                readRecord();
                recCount++;

                if (m_nRecordType == 0xF7DE) {
                    // old-style report record: translate the subtype
                    // to the new-style report record type
                    short nSubType = getShort();
                    // Subtypes beyond the end of the map keep the old record type, which no case
                    // matches, so they reach the sub-readers through the default branch.
                    if (nSubType < s_OldReportRecMap.length)
                        m_nRecordType = s_OldReportRecMap[nSubType];
                }

                // A record consumed by the sub-readers here is not seen by the switch at all.
                if (m_subReaders.readWithLastSubReader(m_nRecordType)) {
                    continue;
                }

                switch (m_nRecordType) {
                case 0x0005: // BOOLERR (old)
                case 0x0205: // BOOLERR
                    {
                        // Java evaluates arguments from left to right, so row, column and format
                        // are read in the order they are stored.
                        Cell bec = initCell(readRow(), readCol(), readFormat());

                        // The value byte comes before a flag byte; a nonzero flag means the value
                        // is an error code, otherwise it is a boolean.
                        int val = get();

                        if (get() != 0) {
                            bec.setExcelError(val);
                        } else {
                            bec.setValue(val != 0);
                        }

                        break;
                    }

                case 0x0006: // FORMULA
                    {
                        // Only files from before F1 version 7 contain this record; newer files
                        // store formulas through the F1 formulas record.
                        assert getF1Version() < kF1ReadVersion7;
						int iRow = readRow();
						int iCol = readCol();

						Format format = Format.fromRWFormat(m_cellFormatBuilder.get(getWord()));

						// Saves where the eight-byte cached value starts, because readRecord below
						// may replace the buffer before the value is used.
						int nValueOffset = m_nBuf_seeJavaDoc;
						byte[] abAlloc = m_buf_seeJavaDoc;
						// Layout after the format index: eight-byte value, option word, four
						// reserved bytes, then the token length.
						skip(8);
						int nBits = getWord();
						skip(4);
						CalcFormula fmla = null;
						int nFormulaLen = getWord();

						// The token bytes must fit in what is left of the record; otherwise
						// reading would run past the buffer.
						int cb = bytesLeft();
						if (cb < nFormulaLen)
						    throwCorruptFile();
						int iFormula = m_nBuf_seeJavaDoc;
						initRow(iRow, iCol);

                        boolean isShared = false;
                        int formulaFirstRow = 0;
                        int formulaFirstCol = 0;
                        int formulaLastRow = 0;
                        int formulaLastCol = 0;

						// A first token byte of 0x01 refers to a formula stored at another cell.
						// With option bit 0x08 clear it is handled as shared, with the bit set as
						// not shared, and the anchor row and column follow the token byte.
						if (m_buf_seeJavaDoc[iFormula] == 0x01) {
                            if ((nBits & 0x08) == 0)
								isShared = true;
							formulaFirstRow = getWord(1 + iFormula);
							formulaFirstCol = getWord(3 + iFormula);
                            formulaLastRow = formulaFirstRow;
                            formulaLastCol = formulaFirstCol;

							// When this cell is the anchor itself, the next record must be a
							// 0x04BC or 0x0221 record that gives the full range and the real
							// tokens. Otherwise the formula object is taken from the anchor cell,
							// which must already have been read.
							if (formulaFirstRow == iRow && formulaFirstCol == iCol) {
                                // keep the cell value, the next record replaces the buffer
                                if (lastAlloc == null) {
                                    lastAlloc = new byte[8];
                                }
                                // Copies the value before readRecord replaces the buffer; abAlloc
                                // and the offset are then pointed at the copy.
                                System.arraycopy(abAlloc, nValueOffset, lastAlloc, 0, 8);
                                abAlloc  = lastAlloc;
                                nValueOffset = 0;

								readRecord();
								if (m_nRecordType != 0x04BC && m_nRecordType != 0x0221) {
									throwCorruptFile();
								} else {
				    			    formulaFirstRow = getWord();
				    			    formulaLastRow = getWord();
				    			    formulaFirstCol = get();
                                    formulaLastCol = get();
                                    getWord(); // reserved

                                    // Shared-formula records carry four extra bytes before the
                                    // token length, which the other kind does not.
                                    if (isShared) {
                                        skip(4);
                                    }
								    nFormulaLen = getWord();

								    cb = bytesLeft();
								    if (cb < nFormulaLen)
								        throwCorruptFile();
								    iFormula = m_nBuf_seeJavaDoc;
								}
							} else {
								// shared formula, defined at the first cell of its range
								fmla = sheet.getUncheckedRow(formulaFirstRow).m_cells[formulaFirstCol].getFormula();
							}
                        }
                        else {
							assert((nBits & 0x08) == 0 || Debug.actrace("BifRW Got nBits & 8 without eExp"));
                        }
						if (fmla == null) {
							// The reference-mode argument differs for shared formulas, so the calc
							// reader can decode their references relative to each cell.
							CalcFormula newFormula = readFormula(
                                sheet, iRow, iCol, iFormula, nFormulaLen,
                                cb, isShared ? 24576 : 8192);
                            currentFormulaCell = getCalcEngine().getFormulaCell(sheet, format, iRow, iCol, newFormula);
						    // Only shared formulas that turn out to be array formulas get the full
						    // range that was read from the following record.
						    if (isShared && newFormula != null && newFormula.isArrayFormula()) {
						        newFormula.setArrayRange(getCalcEngine(), formulaFirstRow, formulaFirstCol, formulaLastRow, formulaLastCol);
						    }
						} else {
                            currentFormulaCell = getCalcEngine().getFormulaCell(sheet, format, iRow, iCol, fmla);
						}

						m_currentRow.m_cells[iCol] = currentFormulaCell;
                        // Bytes 6 and 7 both equal to 0xFF (-1 as a signed byte) mark a result
                        // that is not a number. Byte 0 then gives the kind: 1 is a boolean in byte
                        // 2, 2 is an error code in byte 2, and any other kind leaves the text to a
                        // following STRING record.
                        if (abAlloc[nValueOffset + 6] == -1 && abAlloc[nValueOffset + 7] == -1) {
                            // String, Boolean, or Error
                            switch (abAlloc[nValueOffset]) {
                            case 1: // Boolean cell
                                currentFormulaCell.setValue(abAlloc[nValueOffset + 2] != 0);
                                break;
                            case 2: // Error cell
                                currentFormulaCell.setExcelError(abAlloc[nValueOffset + 2]);
                                break;
                            default:
                                break;
                            }
                        } else {
                            // Any other bit pattern is the little-endian double result, and the
                            // cell type is set to numeric.
                            currentFormulaCell.m_nNumber =
                                com.f1j.math.Math.bytesToDouble(abAlloc, nValueOffset);
                            currentFormulaCell.m_eType = 1;
                        }

                        break;
                    }

                case 0x000A: // EOF
                    {
                        // A well-formed EOF carries no data.
                        if (m_nRecordLength_seeJavaDoc != 0)
                            throwCorruptFile();
                        boolean bReadSubstream = false;
                        // Moves to the next part of the file. The loop only repeats for chart
                        // sheets and unsupported substreams, which are handled here in place; it
                        // breaks out when a part has records for the main loop to read or when no
                        // sheets remain.
                        while (true) {
        					if (nSheetIndex < 0) {
                                // Files before BIFF 8 store a legacy sheet number in NAME records,
                                // which can be resolved to a sheet only now that all BOUNDSHEET
                                // records have been read.
                                if (getBiffVersion() < 8 && getCalcReader() != null) {
                                    // fixup Defined names, need sheet info
                                    for (int i = 0; i < m_book.getDefinedNameCount(); i++) {
                                        DefinedName dn =
                                            m_book.getDefinedName(i);
                                        if (dn.getLegacyNewIndex() > 0) {
                                            dn.m_sheet = getCalcReader().getSheetFromOldIndex(dn.getLegacyNewIndex());
                                        }
                                    }
                                }
	        					getCalcReader().finishGlobals();
                            }
                            else
        					    getCalcReader().finishSheet(sheet);

                            // Cache sheets are visited before the regular ones, one EOF at a time.
                            int cnt = m_book.m_cacheSheets.getSize();

                            if (++nCacheSheetIndex < cnt) {
                                sheet = m_sheet = m_book.getCacheSheet(
                                    nCacheSheetIndex).getSheet();
                                svi = sheet.getHeadlessSheetViewInfo();
                            } else {
                                // Once the last cache sheet ends, the target goes back to sheet 0
                                // as at the start of read(), and reading continues in the
                                // enclosing stream without seeking; nSheetIndex is still -1, so
                                // following records still count as globals.
                                if (nCacheSheetIndex == cnt && cnt > 0) {
                                    // read first sheet again
                                    sheet = m_sheet  = m_book.getSheetImpl(0);
                                    svi = sheet.getHeadlessSheetViewInfo();
                                    bReadSubstream = true;
                                    break;
                                }
                                nSheetIndex++;
                                // Past the last regular sheet: leave the inner loop without
                                // setting bReadSubstream, so the read ends.
                                if (nSheetIndex == m_book.getSheetCount()) {
                                    break;
                                }
                                sheet = m_sheet = m_book.getSheetImpl(nSheetIndex);
                                svi = sheet.getHeadlessSheetViewInfo();
                            }
                            // Forces initRow to look up rows on the new sheet instead of using the
                            // previous sheet's cached row.
                            m_iCurrentRow = -1;
                            PrintInfo pi;
                            pi = sheet.m_printInfo;
                            // Clears header and footer so that a sheet without HEADER or FOOTER
                            // records ends with empty strings.
                            sheet.m_printInfo.m_footer="";
                            pi.m_header="";

                            // restore the file position before re-reading the BOF record
                            if (isExcelFile()
                                    && sheet.m_nBOFRecordPos != 0) {
                                try {
                                    if (m_bEncrypted) {
                                        assert(sheet.m_nBOFRecordPos >=
                                            m_inputStream.getPosition());
                                        m_cipher.cycle(sheet.m_nBOFRecordPos -
                                            (int)m_inputStream.getPosition());
                                    }
                                    m_inputStream.seek(sheet.m_nBOFRecordPos);
                                } catch (Exception e) {
                                    // position may not be available, ignore
                                }
                            }

                            // re-read embedded substream type
                            readRecord();
                            // The record at the seek position must be a BOF, whose substream type
                            // decides how the sheet is read.
                            if (m_nRecordType != 0x0809)
                                throwCorruptFile();
                            // F1 version 11 and later files have two extra leading bytes, and a
                            // zero first word means an extended header whose extra fields are
                            // skipped before the substream type.
                            if (getF1Version() >= kF1ReadVersion11)
                                skip(2);
                            if (getWord() == 0) {
                                getWord();
                                skip(2);
                            }
                            int substreamType = getWord();
                            // These two substream types are read as normal sheet records by the
                            // main loop.
                            if (substreamType == 0x0010 || substreamType == 0x0040) {
                                bReadSubstream = true;
                                break;
                            }
                            if (substreamType == 0x0020) {
                                // chart sheet
                                if (getCalcReader() != null) {
                                    ChartGraphicImpl g = new ChartGraphicImpl(sheet);
                                    GraphicFrameImpl s = new GraphicFrameImpl(sheet.getDrawingImpl(), new ClientAnchorImpl(), g);
                                    sheet.getDrawingImpl().addShape(s);

                                    new BifChartReader(g, this, true).read();

                                    if (!isF1File()) {
                                        s.setName(sheet.getName());
                                    }
                                    // Old F1 chart sheets store WINDOW2 after the chart, so the
                                    // rest of the substream up to EOF is scanned for it.
                                    if (isF1BeforeVersion11()) {
                                        while (m_nRecordType != 0x0A) {
                                            readRecord();
                                            if (m_nRecordType == 0x023E) { // window2
                                                readWindow2(m_book, sheet);
                                            }
                                        }
                                    }

                                }
                                // The chart substream is done, so go straight on to the next
                                // sheet.
                                continue;
                            }
                            // unsupported
                            String t = m_rsc.getString(1073741886);
                            switch (substreamType) {
                            case 0x0006:
                                t = m_rsc.getString(1073741887);
                                break;
                            case 0x0040:
                                t = m_rsc.getString(1073741888);
                                break;
                            default:
                                break;
                            }

                            // Cell formats are finalized before a cell is written with setText.
                            m_cellFormatBuilder.finishedBuilding();
                            sheet.setText(0, 0, t);

                            svi.clearMaxRowAndCol(this);
                            sheet.setColWidth(0, 0, 10240, false);
                        }

                        if (bReadSubstream) {
                            break;
                        }

                        // Keeps the active sheet index inside the sheet count, since sheets may be
                        // fewer than the window record stated.
                        if (m_book.m_headlessBookViewInfo.getActiveSheetIndex() >= m_book.getSheetCount()) {
                            m_book.m_headlessBookViewInfo.setActiveSheetDirect(0, this);
                        }

                        m_book.propagateViewInfo(
                            m_book.m_headlessBookViewInfo);

                        m_book.shrink();

						break READ_LOOP;
                    }

                case 0x000C: // CALCCOUNT
                    m_book.m_nMaxIterations = getWord();
                    break;

                case 0x000D: // CALCMODE
                    // Old F1 files store the mode in bit 0 of a word. Later files OR the flag in,
                    // so once any CALCMODE record turns automatic recalc on, it stays on.
                    if (isF1BeforeVersion11())
                        m_book.m_bAutomaticRecalc = (getWord() & 0x01) != 0;
                    else
                        m_book.m_bAutomaticRecalc |= getShortBoolean();
                    break;

                case 0x000E: // PRECISION
					// The record's flag is the opposite of precision-as-displayed, so it is
					// inverted here.
					m_book.m_bPrecisionAsDisplayed = !(getShortBoolean());
					break;

                case 0x0010: // DELTA
                    m_book.m_nMaxChange = getDouble();
                    break;

                case 0x0011: // ITERATION
					m_book.m_bIteration = getShortBoolean();
					break;

                case 0x0012: // PROTECT
                    // At book level, the first nonzero PROTECT clears any leftover flags if
                    // protection was off and then sets the top bit. Example: with protection off,
                    // the flags become 0x80000000; a WINDOWPROTECT after it adds 0x40000000
                    // without clearing, giving 0xC0000000.
                    if (nSheetIndex < 0) {
                        if (getWord() != 0) {
                            if (m_book.m_bEnableProtection == false)
                                m_book.m_protectionFlags = 0;
                            m_book.m_protectionFlags |= 0x80000000;
                            m_book.m_bEnableProtection = true;
                        }
                    } else
                        sheet.m_bEnableProtection = (getWord() != 0);
                    break;

                case 0x0013: // PASSWORD
                    if (nSheetIndex < 0) {
                        // Password hash words are stored as short, so values above 0x7FFF become
                        // negative.
                        m_book.m_nProtectionPassword = (short)getWord();
                    } else
                        sheet.m_nProtectionPassword = (short)getWord();
                    break;

                case 0x0014: // HEADER
                    // Zero-length records carry no string at all, so readString is not called for
                    // them.
                    if (m_nRecordLength_seeJavaDoc > 0)
                        sheet.m_printInfo.setHeader(readString());
                    break;

                case 0x0015: // FOOTER
                    if (m_nRecordLength_seeJavaDoc > 0)
                        sheet.m_printInfo.setFooter(readString());
                    break;

                case 0x0017: // EXTERNSHEET
                    {
                        CalcReader cr = getCalcReader();
                        if (cr != null) {
                            // From BIFF 8 on the record is a count followed by entries of book
                            // index, first sheet and last sheet, all given to the calc reader
                            // together with their position.
                            if (getBiffVersion() >= 8) {
                                int nBooks = getWord();
                                for (int i = 0; i < nBooks; i++)
                                    cr.readExternSheet(
                                        nBooks, i, getWord(), getShort(), getShort());
                                break;
                            }

                            get();
                            int iStart = m_nBuf_seeJavaDoc;

                            skip(m_nRecordLength_seeJavaDoc - 1);

                            int i = iStart;
                            cbName.clear();
                            short answer = (short)(m_buf_seeJavaDoc[i++] & 0xFF);
                            switch (answer) {
                            case 0:
                            case 0x3a:
                                // Same sheet or add-in library
                                break;

                            // Encoded path: control bytes mark a drive, directory ends, parent
                            // folders and ignored markers, and '[' moves to the front. Example:
                            // bytes 1,'C','d',3,'x' give "C:\" then "d", a separator, then "x".
                            case 1: {
                                // Encoded file name: drive, path and file name
                                while (i < m_nBuf_seeJavaDoc) {
                                    char c = (char)(m_buf_seeJavaDoc[i++] & 0xFF);
                                    switch (c) {
                                    case 1:
                                        cbName.append(
                                            (char)(m_buf_seeJavaDoc[i++] & 0xFF));
                                        cbName.append(':');
                                        cbName.append('\\');
                                        break;
                                    // Code 4 writes ".." and then falls into the directory-end
                                    // handling, which appends a separator unless the name already
                                    // ends with one or with '['.
                                    case 4:
                                        cbName.append("..");
                                        // falls through
                                    case 2:
                                    case 3:
                                        // end of directory
                                        char last =
                                            cbName.getLastChar();
                                        if (!Obj.isPathSeparator(last) &&
                                                last != '[')
                                            cbName.append(File.separatorChar);
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        break;
                                    case '[':
                                        cbName.insert('[', 0);
                                        break;
                                    default:
                                        cbName.append(c);
                                        break;
                                    }
                                }
                                break;
                            }

                            case 2:
                            case 3:
                            case 4:
                                cbName.append(m_buf_seeJavaDoc, i, m_nBuf_seeJavaDoc - i);
                                break;

                            // Unknown kinds are handled as kind 1, and the name is copied raw
                            // starting with the kind byte itself.
                            default:
                                answer = 1;
                                cbName.append(m_buf_seeJavaDoc, i-1, m_nBuf_seeJavaDoc - (i-1));
                                break;
                            }
                            // must create new each time
                            OldExternSheet os = new OldExternSheet();
                            os.setWholeName(cbName.toString(), answer);

                            // Names read inside a sheet substream are passed with that sheet and
                            // its index; globals pass null.
                            cr.readExternSheet(nSheetIndex > -1 ? sheet : null, nSheetIndex, os);
                        }
                        break;
                    }
                case 0x0018: // NAME
                    {
                        // Flag word: bits 0 to 5 are single flags and bits 6 to 11 a function
                        // group. F1 files also use bits 12 to 15.
                        int xti = getWord();

                        get(); // keyboard shortcut
                        int len = get();	// length of name
                        CalcFormula fmla= null;
                        int fmlaLen = 0;
                        // From F1 version 7 the formula is an index into the formula table. Older
                        // files store the tokens after the name, so only their length is read
                        // here.
                        if (getF1Version() >= kF1ReadVersion7) {
                             fmla = readFormulaFromIndex(32768);
                        } else {
                            fmlaLen = getWord();
                        }
                        int sheetNumOld = getWord();
                        int sheetNumNew = getWord();
                        int menuLen = get();
                        int descriptionLen = get();
                        int helpLen = get();
                        int statusLen = get();
                        DefinedName name = m_book.makeDefinedName(nNameIndex++);

                        name.m_bHidden = (xti & 0x01) != 0;
                        name.m_bFunc = (xti & 0x02) != 0;
                        name.m_bRun = (xti & 0x04) != 0;
                        name.m_bProc = (xti & 0x08) != 0;
                        name.m_bCalcExp = (xti & 0x10) != 0;
                        name.m_bBuiltIn = (xti & 0x20) != 0;
                        name.m_nFuncGroup = (xti & 0xFC0) >> 6;
                        if (isF1File()) {
                            name.m_bNotesFX = (xti & 0x8000) != 0;
                            name.m_bParameter = (xti & 0x1000) != 0;
                            name.m_bStripParameter = (xti & 0x2000) != 0;
                            // When the parameter bit is set, bit 0x4000 means output parameter;
                            // otherwise it means virtual, so a name is never both.
                            name.m_bVirtual = name.m_bParameter ? false : (xti & 0x4000) != 0;
                            name.m_bOutputParam = name.m_bParameter ? (xti & 0x4000) != 0 : false;
                        }

                        // The name text follows the fixed header, so it has to be read before any
                        // tokens stored inline.
                        name.setNameDirect(readString(len));

                        // F1 parameter and run names keep only the indexed formula, which may be
                        // null; inline tokens are never parsed for them.
                        if (isF1File() && (name.m_bParameter || name.isRun()))
                            name.m_formula = fmla;
                        else
                            name.m_formula = (fmla != null) ? fmla : readFormula(
                                sheet, 0, 0,
                                m_nBuf_seeJavaDoc, fmlaLen,
                                bytesLeft(), 32768);
                        // The menu, description, help and status strings are read only to move
                        // past them; their text is not kept.
                        if (getF1Version() >= kF1ReadVersion7) {
                            if (menuLen != 0)
                                readString(menuLen);
                            if (descriptionLen != 0)
                                readString(descriptionLen);
                            if (helpLen != 0)
                                readString(helpLen);
                            if (statusLen != 0)
                                readString(statusLen);

                            // Optional trailer: the low four bits give the parameter type and the
                            // high 16 bits a data range index plus one. Example: 0x00030002 gives
                            // type 2 and data range "2"; a high half of 0 gives no data range.
                            if (bytesLeft() >= 4) {
                                int dataSource = getInt();
                                if (name.m_bParameter) {
                                    name.m_sType = (short)(dataSource & 0xf);
                                }
                                int dataRangeIndex = (dataSource >>> 16) - 1;
                                name.setDataRange(dataRangeIndex >= 0 ? Integer.toString(dataRangeIndex) : null);
                            }
                        }

                        // Files before version 12 declare parameters only through names, so they
                        // are registered here. Newer files use the report parameter record.
                        if (name.m_bParameter && getF1Version() < kF1ReadVersion12) {
                            ReportParameterCollection rpc =
                                m_book.getReportParameterCollection(false);
                            rpc.register(name.getName(),
                                name.isOutputParameter(), false, false, false);
                        }

                        // BIFF 8 stores a one-based sheet number, 0 meaning book scope. makeSheet
                        // creates the sheet early if no BOUNDSHEET has made it yet.
                        if (getBiffVersion() >= 8) {
                            // New 0-based index
                            if (sheetNumNew > 0) {
                                name.m_sheet = m_book.makeSheet(sheetNumNew - 1, true, this);
                            }
                        } else {
                            // Older files store a legacy index instead, which the EOF of the
                            // globals resolves once all sheets exist.
                            name.setLegacyNewIndex(sheetNumOld);
                        }
                        break;
                    }

					case 0x0019:	// WINDOWPROTECT
						if (getWord() != 0) {
							// Same reset rule as PROTECT, with the next-highest bit for window
							// protection.
							if (m_book.m_bEnableProtection == false)
								m_book.m_protectionFlags = 0;
							m_book.m_protectionFlags |= 0x40000000;
							m_book.m_bEnableProtection = true;
						}
						break;

					case 0x001A:	// VERTICALPAGEBREAKS
						// Vertical breaks split columns and span rows, so the row limit is the
						// value that means a full span.
						readPageBreaks(sheet.m_printInfo.m_colBreaks, m_iMaxRow);
						break;

					case 0x01A5:
						throwNotSupported();
						// falls through
					case 0x001B:	// HORIZONTALPAGEBREAKS
						// Horizontal breaks split rows and span columns, so the column limit is
						// the value that means a full span.
						readPageBreaks(sheet.m_printInfo.m_rowBreaks, m_iMaxCol);
						break;

					case 0x001D:	// SELECTION
						{
							// One SELECTION record per pane. It replaces any areas the pane
							// already has, then adds each referenced area and finally sets the
							// active cell.
							int nPane = get();
							int activeRow = readRow();
							int activeCol = readCol();
							int activeRef = getWord();
							int nRefs = getWord();
							Selection selection = svi.getSelection(nPane);
							if (selection.getAreaCount() > 0) {
								selection.clear();
							}
							while (nRefs-- > 0) {
								int row1;
								int row2;
								int col1;
								int col2;
								// From F1 version 7 rows and columns use the wider readRow and
								// readCol forms; older ranges store word rows and byte columns.
								if (getF1Version() >= kF1ReadVersion7) {
									row1 = readRow();
									row2 = readRow();
									col1 = readCol();
									col2 = readCol();
								} else {
									row1 = getWord();
									row2 = getWord();
									col1 = get();
									col2 = get();
								}
								selection.addAreaDirect(row1, col1, row2, col2, this);
							}
							selection.setActiveCellDirect(activeRow, activeCol, activeRef, this);
							break;
						}

					case 0x0023:	// EXTERNNAME
						{
							CalcReader cr = getCalcReader();
							if (cr != null) {
								int options = getWord();
								// The stored sheet number is one-based, so 0 becomes -1.
								int iSheet = getShort() - 1;
								getShort();
								cr.readExternName(readString(get()), (options & 1) != 0, iSheet);
							}
							break;
						}

					case 0x0026:	// LEFTMARGIN
						sheet.m_printInfo.m_dLeftMargin = getDouble();
						break;
					case 0x0027:	// RIGHTMARGIN
						sheet.m_printInfo.m_dRightMargin = getDouble();
						break;
					case 0x0028:	// TOPMARGIN
						sheet.m_printInfo.m_dTopMargin = getDouble();
						break;
					case 0x0029:	// BOTTOMMARGIN
						sheet.m_printInfo.m_dBottomMargin = getDouble();
						break;

					case 0x002A:	// PRINTHEADERS
						// Once the F1 window record has been read, this record no longer sets the
						// row and column heading print flags.
						if (!m_bGotMyRec) {
							sheet.m_printInfo.m_bShowRowHeading = sheet.m_printInfo.m_bShowColHeading = getShortBoolean();
						}
						break;

					case 0x002B:	// PRINTGRIDLINES
						sheet.m_printInfo.m_bShowGridLines = getShortBoolean();
						break;

					case 0x002F:	// FILEPASS
						// The cipher takes the record's remaining bytes and their stream position,
						// which is the current position minus the unread bytes. Setting
						// m_bEncrypted changes how BOUNDSHEET and the sheet seeks behave from here
						// on.
						m_cipher = new BifCipher(m_book.getGroup(),
							(int) m_inputStream.getPosition() - bytesLeft(), m_buf_seeJavaDoc,
							m_nBuf_seeJavaDoc, bytesLeft(), m_documentOpenCallback, getDocumentType());
						// For BIFF versions before 8, cipher kind 1 is reported as no encryption
						// in the read results.
						if (getBiffVersion() < 8 && m_cipher.m_eCipher == 1) {
							m_book.m_readResults.m_eEncryption = 0;
						} else {
							m_book.m_readResults.m_eEncryption = m_cipher.m_eCipher;
						}
						m_book.m_readResults.m_strOpenPassword = m_cipher.m_strPassword;
						m_bEncrypted = true;
						break;

					case 0x0031: // FONT
						{
							// OpenXML documents take their fonts from the style sheet builders, so
							// a binary FONT record is an invalid file for them.
							if (documentType.isOpenXML()) {
                                throw new com.f1j.util.InvalidFileException();
                            }

							short nFontHeight = getShort(); //font height in 1/20 th of a point
							int nOptions = getWord();
							int nColor = getWord();

                            // Weight value; 700 or more is treated as bold.
                            int bold = getWord(); // bold
                            getWord(); // script

                            int underline = get();
                            // The low four bits give the underline style and bit 0x20 is passed as
                            // an extra flag.
                            UnderlineStyle ule = UnderlineStyle.getValue(underline & 0xF, (underline & 0x20) != 0);

                            // family, ignore
                            get();

                            int charset = get();

                            // A specific marker byte at this position sets the book's
                            // StarOffice-edited flag.
                            if (get() == 0xA5) {
                                // marks a file written by StarOffice
                                m_book.m_bEditedByStarOffice = true;
                            }

                            String name = readString(get());

                            RWFont  newFont = m_rwStyleSheet.createFont();
							newFont.setSize(nFontHeight);
							newFont.setBold(  bold >= 700 );
							newFont.setItalics((nOptions & 0x02) != 0);
							newFont.setUnderlineStyle(ule);
							newFont.setStrikethrough((nOptions & 0x08) != 0);
							newFont.setOutline((nOptions & 0x10) != 0);
							newFont.setShadow((nOptions & 0x20) != 0);
							newFont.setColor(getColorImpl(nColor));
                            newFont.setName(name);
                            newFont.setCharset(charset);
                            // Fonts are indexed in the order their records arrive; XF records and
                            // text runs refer to them by that position.
                            m_fontBuilder.add(newFont);
							break;
						}

					case 0x003C:	// CONTINUE
					case 0x0086:
					case 0x0161:
					case 0x04BC:	// SHRFMLA
						// ignore
						break;

					case 0x003D:	// WINDOW1
						{
				            BookViewInfo bvi = m_book.m_headlessBookViewInfo;
							short xs = getShort();
							short ys = getShort();
							// The record stores the window origin and size; right and bottom are
							// origin plus size.
							int xe = xs + getWord();
							int ye = ys + getWord();
							int options = getWord();
							int activeTab = getWord();
							int firstTab = getWord();
							getWord();
							// Tab ratio is stored in thousandths, so 600 becomes 0.6.
							double tabRatio = getWord() / 1000.0;

							boolean bHidden = (options & 1) != 0;
							boolean bIconic = (options & 2) != 0;
							m_eShowVScrollBar = (options & 0x10) != 0 ? (short) 2 : (short) 0;
							m_eShowHScrollBar = (options & 0x8) != 0 ? (short) 2 : (short) 0;
				            // Show-tabs comes from option bit 0x20, unless the F1 book window
				            // record already set it.
				            bvi.setWindowInfoDirect(xs, ys, xe, ye, activeTab, firstTab, tabRatio,
								bHidden, bIconic,
								m_bGotMyRec ? bvi.getShowTabs()
								    : (options & 0x20) != 0 ? (short) 1 : (short) 0,
								this);
				            break;
						}

					case 0x0041:	// PANE
						// F1 version 7 and later store the split positions as ints, older files as
						// words.
						svi.setPane(getF1Version() >= kF1ReadVersion7 ? getInt() : getWord(),
							getF1Version() >= kF1ReadVersion7 ? getInt() : getWord(),
							readRow(), readCol(), getWord(), this);
						break;

					case 0x005B:	// FILESHARING
						skip(2);
						// The save password hash is followed by the user name only when the hash
						// is nonzero.
						m_book.m_readResults.m_nSavePassword = (short) getWord();
						if (m_book.m_readResults.m_nSavePassword != 0) {
							m_book.m_readResults.m_strSavePasswordUser = readString();
						}
						break;

					case 0x005D:	// OBJ
						// An OBJ right after MSODRAWING describes the shape the Escher reader has
						// just built; otherwise it is an old-style object and falls through.
						if (m_nPrevRecordType == 0x00EC) {
							readObj(getEscherReader().m_sp);
							break;
						}
						// falls through
					case 0xF7FE:
						// F1 files up to version 6 skip these object records entirely.
						if (isF1File() && getF1Version() <= kF1ReadVersion6) {
							break;
						}
						readOldObj();
						break;

					case 0x005E:	// UNCALCED
						bRecalcAll = true;
						break;

					case 0x005F:	// SAVERECALC
						m_book.m_bRecalcBeforeSave = getShortBoolean();
						break;

					case 0x007D:	// COLINFO
						{
							int firstCol = getWord();
							int lastCol = getWord();
							int width = getWord();
							int formatIndex = getWord();
							int options = getWord();
							// A last column one past the limit is clamped (with a limit of 255,
							// 256 becomes 255). A range whose end comes before its start is a
							// corrupt file.
							if (lastCol == m_iMaxCol + 1) {
								lastCol = m_iMaxCol;
							}
							if (lastCol < firstCol) {
								throwCorruptFile();
							}
							// Bits 8 to 10 are passed as a level value, and bits 12 and 0 as two
							// separate flags.
							sheet.setColInfo(firstCol, lastCol, false, width,
								Format.fromRWFormat(m_cellFormatBuilder.get(formatIndex)), (options & 0x700) >> 8,
								(options & 0x1000) != 0, (options & 1) != 0);
							break;
						}

					case 0x007F:	// IMDATA
						// Picture data applies only when the last old object was a picture (shape
						// type 3); otherwise the record is left unread.
						if (m_spLastOldObj != null && m_spLastOldObj.getType() == 3) {
	                        PictureImpl picImpl = (PictureImpl) m_spLastOldObj;
	                        short type = getShort();
	                        getShort();
	                        int size = getInt();
	                        byte[] data = new byte[size];
	                        get(data, 0, size);
	                        // For these two types the data is a file name. It is resolved against
	                        // the canonical working directory, and a real path outside that
	                        // directory is rejected. The file is read in one call sized by
	                        // available(), and a short read or any exception leaves the picture
	                        // with null data.
	                        if (type == 129 || type == 130) {
	                            try {
	                                // earlier versions write a file name for these types; only a
	                                // file inside the working folder is read
	                                String s = new String(data);
	                                assert (Debug.actraceSimple("BifBookReader.eRecImData attempting to read from file " + s + " - converting to blob."));
	                                Path dir = new File("").getCanonicalFile().toPath();
	                                Path path = dir.resolve(s).toRealPath();
	                                if (!path.startsWith(dir))
	                                    throw new IOException(s);
	                                try (InputStream is = new FileInputStream(path.toFile())) {
	                                    int available = is.available();
	                                    data = new byte[available];
	                                    if (is.read(data) != available)
	                                        data = null;
	                                }
	                            } catch (Exception ex) {
                                    data = null;
	                            }
	                        }
	                        picImpl.initFromOldObj(data);
	                    }
						break;

					case 0x0081:	// WSBOOL
						{
							int options = getWord();
							// Bits 6 and 7 clear mean summary rows and columns come before the
							// detail.
							sheet.m_printInfo.m_bFitToPage = (options & 0x100) != 0;
							sheet.m_bLotusEvaluation = (options & 0x4000) != 0;
							sheet.m_rowInfo.m_bSummaryBeforeDetail = (options & 0x40) == 0;
							sheet.m_colInfo.m_bSummaryBeforeDetail = (options & 0x80) == 0;
							break;
						}

					case 0x0083:	// HCENTER
						sheet.m_printInfo.m_bHCenter = getShortBoolean();
						break;

					case 0x0084:	// VCENTER
						sheet.m_printInfo.m_bVCenter = getShortBoolean();
						break;

					case 0x0085:	// BOUNDSHEET
						{
							// Compressed streams store no BOF position, so 0 is kept and the later
							// EOF handling does not seek.
							int bofPos = m_bCompressed ? 0 : getInt();
							// In encrypted files the BOF position is stored unencrypted, so only
							// the rest of the record is decrypted here, after the cipher is moved
							// to this offset.
							if (m_bEncrypted) {
								m_cipher.cycle(m_nBuf_seeJavaDoc);
								m_cipher.decrypt(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc,
									m_nRecordLength_seeJavaDoc);
							}
							int hiddenState = get();
							int sheetType = get();
							String name = readString(get());
							SheetImpl newSheet = m_book.makeSheet(nBoundSheetIndex, true, this);
							newSheet.setName(name, false, false);
							newSheet.m_nBOFRecordPos = bofPos;
							// Only the low two bits of the state byte are kept.
							newSheet.m_eHiddenState = (short) (hiddenState & 3);
							switch (sheetType) {
							case 1:
								newSheet.m_eSheetType = 2;
								break;
							case 2:
								// Sheet type 2 becomes a chart sheet only when a calc reader
								// exists, since chart sheets are read only then.
								if (getCalcReader() != null) {
									newSheet.initChartSheet();
								}
								break;
							default:
								break;
							}
							nBoundSheetIndex++;
							break;
						}

					case 0x0092:	// PALETTE
						{
							int count = getWord();
							// Colors start at palette slot 8, each stored as red, green, blue and
							// one padding byte. Example: count 2 sets slots 8 and 9.
							for (int i = 0; i < count; i++) {
								int red = get();
								int green = get();
								int blue = get();
								skip(1);
								palette.setRGB(i + 8, red, green, blue);
							}
							palette.setInit(true);
							// Files that define a palette are read in legacy palette mode; after
							// the read, files without one may get themed mode.
							m_book.getStyleSheetImpl().setPaletteMode(PaletteMode.LEGACY);
							break;
						}

					case 0x0099:	// STANDARDWIDTH
						sheet.m_colInfo.setDefSize(getWord(), false);
						break;

                    case 0x009B: // FILTERMODE
                        sheet.getDataFilter().setHidingData(true);
                        break;

                    case 0x009D: // AUTOFILTERINFO
                        sheet.getDataFilter().createAutoFilters(getShort());
                        break;

                    case 0x009E: // AUTOFILTER
                        sheet.getDataFilter().read(this);
                        break;

					case 0x00A0:	// SCL
						readScale(sheet);
						break;

					case 0x00A1:	// SETUP
						{
							// Paper size, scale, resolution, copies and orientation are applied
							// only when option bit 4 is clear; the page start, fit and margin
							// fields are always stored.
							short paperSize = getShort();
							short scale = getShort();
							sheet.m_printInfo.m_iPageStart = getWord();
							sheet.m_printInfo.m_iFitWidth = getWord();
							sheet.m_printInfo.m_iFitHeight = getWord();
							int options = getWord();
							short hRes = getShort();
							short vRes = getShort();
							sheet.m_printInfo.m_dHeaderMargin = getDouble();
							sheet.m_printInfo.m_dFooterMargin = getDouble();
							int copies = getWord();
							sheet.m_printInfo.m_bNew = (options & 4) != 0;
							sheet.m_printInfo.m_bNoColor = (options & 8) != 0;
							if (!sheet.m_printInfo.m_bNew) {
								sheet.m_printInfo.setPaperSizeFromRead(paperSize);
								sheet.m_printInfo.setScaleDirect(scale);
								sheet.m_printInfo.m_bLeftToRight = (options & 1) != 0;
								// Landscape is the case where option bit 2 is clear.
								sheet.m_printInfo.m_bLandscape = (options & 2) == 0;
								sheet.m_printInfo.m_sRes = hRes;
								sheet.m_printInfo.m_sVRes = vRes;
								sheet.m_printInfo.setNumCopiesDirect(copies);
								sheet.m_printInfo.m_bAutoPageNumbering = (options & 0x80) == 0;
							}
							break;
						}

					case 0x00BD:	// MULRK
						{
							int iRow = readRow();
							int iCol = readCol();
							// Each entry is six bytes (format plus RK value), and the trailing
							// two-byte last-column field is dropped by the integer division.
							// Example: 20 bytes left gives 20/6 = 3 cells starting at iCol.
							int lastCol = iCol + bytesLeft() / 6 - 1;
							initRow(iRow, lastCol);
							Cell[] cells = m_currentRow.m_cells;
							while (iCol <= lastCol) {
								(cells[iCol++] = new Cell(sheet, readFormat())).setValue(getRK());
							}
							break;
						}

					case 0x00BE:	// MULBLANK
						{
							int iRow = readRow();
							int iCol = readCol();
							// Each entry is a two-byte format, with a two-byte last column at the
							// end. Example: 8 bytes left gives (8-1)/2 - 1 = 2, so cells iCol to
							// iCol+2.
							int lastCol = iCol + (bytesLeft() - 1) / 2 - 1;
							initRow(iRow, lastCol);
							Cell[] cells = m_currentRow.m_cells;
							while (iCol <= lastCol) {
								cells[iCol++] = new Cell(sheet, readFormat());
							}
							break;
						}

					case 0x00D6:	// RSTRING
					case 0x00FD:	// LABELSST
					case 0x0204:	// LABEL
						{
							Cell bsc = initCell(readRow(), readCol(), readFormat());

                            CharBuffer string;
                            MFTextRuns tr;
                            // LABELSST refers to the shared string table built by SST, so SST must
                            // come earlier in the stream.
                            if (m_nRecordType == 0x00FD) {
                                int iString = getInt();
	        				    string = acbStrings[iString];
                                tr = MFCharBuffer.getTextRuns(string);
                                // Locates the string's bit in the bitmap. Example: index 11 is
                                // byte 1 with mask 0x08.
                                int iByte = iString / 8;
                                int mask = 1 << iString % 8;

                                if ((abIsAString[iByte] & mask) == 0) {
                                    // first use of this string, share it
                                    abIsAString[iByte] |= mask;
            					    bsc.m_text = string;
    	        				    bsc.m_eType = 2;

                                    if (tr != null) {
                                        // A text run list whose first font is missing gets the
                                        // cell format's font, so the text always starts with a
                                        // font.
                                        if (tr.getFont(0) == null) tr.setFont(0, bsc.getFormat().getFont());
                                        bsc.setMultiFont(true);
                                    }
    	        				    break;
                                }
                            } else {
                                // Inline labels are read into the reusable buffer m_cb, which the
                                // next label overwrites.
                                readString(m_cb, getWord());
                                string = m_cb;
                                tr = m_cb.m_textRuns;
                            }
					        if (tr == null) {
	    				        // Without text runs the cell gets plain text sized to the string;
	    				        // with runs it gets a multi-font buffer.
	    				        bsc.makeEmptyText(string.length()).init(string);
	    				        break;
					        }
                            if (tr.getFont(0) == null) tr.setFont(0, bsc.getFormat().getFont());

    					    bsc.setMFCharBuffer(new MFCharBuffer(string, tr));
					        break;
						}

					case 0x00E0:	// XF
						{
							if (documentType.isOpenXML()) {
                                throw new com.f1j.util.InvalidFileException();
                            }

                            // First four words: font index, value format index, type and
                            // protection with parent index, and alignment. The remaining words are
                            // read before the layout is known, since their meaning depends on the
                            // BIFF version.
                            int fontIndex = getWord();
                            int valueFormatIndex = getWord();
                            int typeProt = getWord();
                            int alignment = getWord();
                            // remaining XF words, layout depends on the BIFF version
                            int xfWord4 = getWord();
                            int xfWord5 = getWord();
                            int xfWord6 = getWord();
                            int xfWord7 = getWord();
                            Format format = new Format();
                            int parentIndex;
                            boolean bStyle;
                            if (getBiffVersion() >= 8) {
                                // BIFF 8 packs border line colors and the fill pattern into a
                                // 32-bit value made of the seventh word and the next one.
                                int borderColors = xfWord7 | getWord() << 16;
                                int fillColors = getWord();
                                // Fill colors are two seven-bit palette indexes.
                                int foreColor = fillColors & 0x7F;
                                int backColor = (fillColors & 0x3F80) >> 7;
                                // Foreground and background are swapped when the version test
                                // matches and the fill type is a pattern brush.
                                if ((getBiffVersion() < 8 || isF1File() && getF1Version() < kF1ReadVersion12_3)
                                        && Brush.isPattern((borderColors & 0xFC000000) >> 26)) {
                                    int temp = foreColor;
                                    foreColor = backColor;
                                    backColor = temp;
                                }
                                // The high byte of the alignment word is converted with
                                // calculateOrientation.
                                short rotation = (short) calculateOrientation((alignment & 0xFF00) >> 8);
                                int patternType = (borderColors & 0xFC000000) >>> 26;
                                // Non-spreadsheet-application files before F1 11.0.2 with
                                // foreground 1 and no pattern are changed to foreground 0, and
                                // background 0 becomes 1.
                                if (!isExcelFile() && getF1Version() < kF1ReadVersion11_0_2 && foreColor == 1
                                        && patternType == 0) {
                                    foreColor = 0;
                                    if (backColor == 0) {
                                        backColor = 1;
                                    }
                                }
                                // Bits 4 to 15 hold the parent XF index, passed to fixupSigned
                                // with a width of 12.
                                parentIndex = fixupSigned((typeProt & 0xFFF0) >> 4, 12);
                                RWFont font = m_fontBuilder.get(fontIndex);
                                ValueFormat valueFormat = ValueFormat.fromRWValueFormat(m_valueFormatBuilder.get(valueFormatIndex));
                                // Validation rule 0 is the default for every XF; F1 files may
                                // replace it for custom formats below.
                                ValidationRule rule = ValidationRule.fromRWValidationRule(m_validationRuleBuilder.get(0));
                                boolean bLocked = (typeProt & 1) != 0;
                                boolean bHidden = (typeProt & 2) != 0;
                                bStyle = (typeProt & 4) != 0;
                                boolean bPrefix = (typeProt & 8) != 0;
                                short horzAlign = (short) (alignment & 7);
                                int indent = xfWord4 & 0xF;
                                boolean bWrap = (alignment & 8) != 0;
                                short vertAlign = (short) ((alignment & 0x70) >> 4);
                                short readingOrder = (short) ((xfWord4 & 0xC0) >> 6);
                                boolean bValueFormatUsed = (xfWord4 & 0x400) != 0;
                                boolean bFontUsed = (xfWord4 & 0x800) != 0;
                                boolean bAlignUsed = (xfWord4 & 0x1000) != 0;
                                boolean bBorderUsed = (xfWord4 & 0x2000) != 0;
                                boolean bFillUsed = (xfWord4 & 0x4000) != 0;
                                boolean bProtUsed = (xfWord4 & 0x8000) != 0;
                                boolean bPivotButton = (fillColors & 0x4000) != 0;
                                Fill fill = m_book.getStyleSheetImpl().addIfNew(
                                    new PatternFill(BifHelpers.bif2PatternType(patternType),
                                        getColorImpl(foreColor), getColorImpl(backColor)));
                                // Border styles come from the four nibbles of the sixth word plus
                                // the diagonal bits of the combined value. Colors are seven-bit
                                // palette indexes from several positions.
                                Border border = makeBorder(
                                    BifHelpers.bif2BorderStyle(xfWord5 & 0xF),
                                    BifHelpers.bif2BorderStyle((xfWord5 & 0xF00) >> 8),
                                    BifHelpers.bif2BorderStyle((xfWord5 & 0xF0) >> 4),
                                    BifHelpers.bif2BorderStyle((xfWord5 & 0xF000) >> 12),
                                    BifHelpers.bif2BorderStyle((borderColors & 0x1E00000) >> 21),
                                    getColorImpl(xfWord6 & 0x7F),
                                    getColorImpl(borderColors & 0x7F),
                                    getColorImpl((xfWord6 & 0x3F80) >> 7),
                                    getColorImpl((borderColors & 0x3F80) >> 7),
                                    getColorImpl((borderColors & 0x1FC000) >> 14),
                                    (xfWord6 & 0x8000) != 0, (xfWord6 & 0x4000) != 0);
                                // The last argument is true for XF 0, for every cell XF, and for a
                                // style XF whose used bit for that attribute is clear.
                                format.setFont(Font.fromRWFont(font), nXFIndex == 0 || !bFontUsed || !bStyle);
                                format.setValueFormat(valueFormat, rule, (short) 0, nXFIndex == 0 || !bValueFormatUsed || !bStyle);
                                format.setProtection(bLocked, bHidden, nXFIndex == 0 || !bProtUsed || !bStyle);
                                format.set123Prefix(bPrefix);
                                format.setParentFormat(null);
                                format.setAlignment(horzAlign, indent, bWrap, vertAlign, rotation, false, readingOrder,
                                    nXFIndex == 0 || !bAlignUsed || !bStyle);
                                format.setIsPivotRangeButton(bPivotButton);
                                format.setFill(fill, nXFIndex == 0 || !bFillUsed || !bStyle);
                                format.setBorder(border, nXFIndex == 0 || !bBorderUsed || !bStyle);
                            } else {
                                // Pre-BIFF-8 layout: colors, pattern and borders sit in different
                                // bit positions of words four to seven.
                                int foreColor = xfWord4 & 0x7F;
                                int backColor = (xfWord4 & 0x1F80) >> 7;
                                if ((getBiffVersion() < 8 || getF1Version() < kF1ReadVersion7)
                                        && Brush.isPattern(xfWord5 & 0x3F)) {
                                    int temp = foreColor;
                                    foreColor = backColor;
                                    backColor = temp;
                                }
                                int rotation = 0;
                                // Only two rotation values exist here: code 2 is -90 and code 3 is
                                // 90, anything else 0.
                                switch ((alignment & 0x300) >> 8) {
                                case 2:
                                    rotation = -90;
                                    break;
                                case 3:
                                    rotation = 90;
                                    break;
                                default:
                                    break;
                                }
                                parentIndex = fixupSigned((typeProt & 0xFFF0) >> 4, 12);
                                RWFont font = m_fontBuilder.get(fontIndex);
                                ValueFormat valueFormat = ValueFormat.fromRWValueFormat(m_valueFormatBuilder.get(valueFormatIndex));
                                ValidationRule rule = ValidationRule.fromRWValidationRule(m_validationRuleBuilder.get(0));
                                boolean bLocked = (typeProt & 1) != 0;
                                boolean bHidden = (typeProt & 2) != 0;
                                bStyle = (typeProt & 4) != 0;
                                boolean bPrefix = (typeProt & 8) != 0;
                                short horzAlign = (short) (alignment & 7);
                                boolean bWrap = (alignment & 8) != 0;
                                short vertAlign = (short) ((alignment & 0x70) >> 4);
                                // Reading order comes from the alignment bit when set, otherwise
                                // from bit 15 of the fourth word.
                                int readingOrder = (alignment & 0x80) != 0 ? 1 : (xfWord4 & 0x8000) != 0 ? 2 : 0;
                                boolean bValueFormatUsed = (alignment & 0x400) != 0;
                                boolean bFontUsed = (alignment & 0x800) != 0;
                                boolean bAlignUsed = (alignment & 0x1000) != 0;
                                boolean bBorderUsed = (alignment & 0x2000) != 0;
                                boolean bFillUsed = (alignment & 0x4000) != 0;
                                boolean bProtUsed = (alignment & 0x8000) != 0;
                                boolean bPivotButton = (xfWord4 & 0x2000) != 0;
                                Fill fill = m_book.getStyleSheetImpl().addIfNew(
                                    new PatternFill(BifHelpers.bif2PatternType(xfWord5 & 0x3F),
                                        getColorImpl(foreColor), getColorImpl(backColor)));
                                Border border = makeBorder(
                                    BifHelpers.bif2BorderStyle((xfWord6 & 0x38) >> 3),
                                    BifHelpers.bif2BorderStyle(xfWord6 & 7),
                                    BifHelpers.bif2BorderStyle((xfWord6 & 0x1C0) >> 6),
                                    BifHelpers.bif2BorderStyle((xfWord5 & 0x1C0) >> 6),
                                    BorderStyleImpl.NONE,
                                    getColorImpl(xfWord7 & 0x7F),
                                    getColorImpl((xfWord6 & 0xFE00) >> 9),
                                    getColorImpl((xfWord7 & 0x3F80) >> 7),
                                    getColorImpl((xfWord5 & 0xFE00) >> 9),
                                    getColorImpl(0), false, false);
                                // In this layout the flag is true when the used bit differs from
                                // the style bit, or for XF 0.
                                format.setFont(Font.fromRWFont(font), nXFIndex == 0 || bFontUsed != bStyle);
                                format.setValueFormat(valueFormat, rule, (short) 0, nXFIndex == 0 || bValueFormatUsed != bStyle);
                                format.setProtection(bLocked, bHidden, nXFIndex == 0 || bProtUsed != bStyle);
                                format.set123Prefix(bPrefix);
                                format.setParentFormat(null);
                                format.setAlignment(horzAlign, 0, bWrap, vertAlign, (short) rotation, false,
                                    (short) readingOrder, nXFIndex == 0 || bAlignUsed != bStyle);
                                format.setIsPivotRangeButton(bPivotButton);
                                format.setFill(fill, nXFIndex == 0 || bFillUsed != bStyle);
                                format.setBorder(border, nXFIndex == 0 || bBorderUsed != bStyle);
                            }
                            // F1 files add a validation rule index and an input mask index. Both
                            // are always read so the record stays in step, but they are used only
                            // for custom formats.
                            if (isF1File()) {
                                int ruleIndex = getWord();
                                int inputMaskIndex = getWord();
                                if (format.isCustomFormat()) {
                                    format.setValidationRule(ValidationRule.fromRWValidationRule(
                                        m_validationRuleBuilder.get(ruleIndex)));
                                    format.setInputMaskIndex(inputMaskIndex);
                                }
                            }
                            // Style XFs and cell XFs share nXFIndex, so the numbering matches the
                            // XF indexes used by cells and STYLE records.
                            if (bStyle) {
                                m_styleFormatBuilder.setStyleFormat(nXFIndex++, format);
                                break;
                            }
                            ((BifReader.CellFormatBuilder) m_cellFormatBuilder).setCellFormat(nXFIndex++, format, parentIndex);
                            break;
                        }

					case 0x00E5:	// MERGECELLS
						{
							int count = getF1Version() >= kF1ReadVersion7 ? getInt() : getWord();
							for (int i = 0; i < count; i++) {
								int row1 = readRow();
								int row2 = readRow();
								int col1 = readCol();
								int col2 = readCol();
								MergedCellsAnchor anchor = new MergedCellsAnchor(sheet, row1, col1, row2, col2);
								// Merges covering whole rows or whole columns are not anchored,
								// and their cells keep their formats.
								if (!(anchor.isWholeRows() | anchor.isWholeCols())) {
									anchor.insertAnchor(sheet, false);
									// Each existing cell in the merged area gets the merged
									// variant of its format.
									BookIterator iterator = new BookIterator(sheet, row1, col1, row2, col2);
									if (iterator.getFirst()) {
										do {
											iterator.m_cell.setFormat(iterator.m_cell.getFormat()
												.getMergedFormat(m_book, true));
										} while (iterator.getNext());
									}
								}
							}
							break;
						}

					case 0x00EB : // MSODRAWINGGROUP
						{
							int iStart = m_nBuf_seeJavaDoc;
							// The record is marked as fully consumed before its bytes go to the
							// Escher reader, which asks for continuation records through
							// getMoreBytes.
							m_nBuf_seeJavaDoc = m_nRecordLength_seeJavaDoc;
							getEscherReader().read(m_book.getDrawingGroupImpl(), m_book, m_buf_seeJavaDoc,
								iStart, m_nRecordLength_seeJavaDoc);
							break;
						}

					case 0x00EC : // MSODRAWING
						{
							int iStart = m_nBuf_seeJavaDoc;
							m_nBuf_seeJavaDoc = m_nRecordLength_seeJavaDoc;
							m_sheet.setDrawing((DrawingImpl) getEscherReader().readDrawing(m_sheet,
								m_sheet.getDrawingClient(), m_buf_seeJavaDoc,
								iStart, m_nRecordLength_seeJavaDoc), this);
							// Stores the record type so the next OBJ record is parsed with readObj
							// against this drawing's last shape.
							m_nPrevRecordType = 0x00EC;
							break;
						}

					case 0x00ED : // MSODRAWINGSELECTION
						{
							int iStart = m_nBuf_seeJavaDoc;
							m_nBuf_seeJavaDoc = m_nRecordLength_seeJavaDoc;
							getEscherReader().readSelection(svi.getSelection().getDrawingSelection(), m_sheet,
								m_buf_seeJavaDoc, iStart, m_nRecordLength_seeJavaDoc);
							break;
						}

					case 0x00FC:	// SST
						{
							assert(getBiffVersion() >= 8);
							// Skips the total reference count; only the unique string count sizes
							// the table.
							skip(4);   // total number of ref to strings in shared string table
                            int stringCount = getInt();   // unique strings in shared string table
                            acbStrings = new CharBuffer[stringCount];
                            // One bit per string, rounded up to whole bytes. Example: 10 strings
                            // take 2 bytes.
                            abIsAString = new byte[(stringCount + 7) / 8];
							for (int i = 0; i < stringCount; ++i) {
								acbStrings[i] = readString(null, getWord());
							}

                            assert(bytesLeft() == 0);

							break;
						}

                    case 0x01AD: // QSI
                        // Only F1 version 7 and later files use this record. The data range it
                        // returns is kept for a following 0xF7E6 record.
                        if (getF1Version() >= kF1ReadVersion7)
                            dataRange = readQSI(m_book, sheet);
                        break;

					case 0x01AE: // SUPBOOK
						{
                            CalcReader cr = getCalcReader();
                            if (cr == null)
                                break;
                            boolean selfRef = false;
                            boolean addIn = false;

                            int nCount = getWord();
                            String bookName = null;
                            String[] defNames = null;
                            // A body of just the count word followed by a 0x01 marker and then 4
                            // or 0x3A means this same book or add-in functions; no path or names
                            // follow.
                            if (bytesLeft() == 2 &&
                                m_buf_seeJavaDoc[2] ==  1) {
                                if (m_buf_seeJavaDoc[3] == 4) {
                                    // Same book
                                    selfRef = true;
                                } else if (m_buf_seeJavaDoc[3] == 0x3A) {
                                    // Add-in functions
                                    addIn = true;
                                }
                            }

                            if (!selfRef && !addIn) {
                                readString(m_cb, getWord());

                                // A leading code 1 marks an encoded path. It is removed, and the
                                // control codes are then replaced from the end backwards, so that
                                // inserting characters does not shift positions still to be
                                // visited. Example: code 1 followed by 'C' and "x" becomes "C:\x".
                                if (m_cb.charAt(0) == 1) {
                                    // encoded path name
                                    m_cb.delete(0, 1);
                                    int c = m_cb.length();
                                    while (c-- > 0) {
                                        switch (m_cb.charAt(c)) {
                                        // Drive Letter
                                        case 1:
                                            // An '@' after the drive code marks a UNC path, so
                                            // both characters become separators.
                                            if (m_cb.charAt(c + 1) == '@') {
                                                // UNC path
                                                m_cb.setCharAt(c, File.separatorChar);
                                                m_cb.setCharAt(c+1, File.separatorChar);
                                            }
                                            else {
                                                m_cb.setCharAt(c, m_cb.charAt(c + 1));
                                                m_cb.setCharAt(c + 1, ':');
                                                m_cb.insert('\\', c + 2);
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                            m_cb.setCharAt(c, File.separatorChar);
                                            break;
                                        case 4: // Parent folder ..
                                            m_cb.setCharAt(c, '.');
                                            m_cb.setCharAt(c + 1, '.');
                                            m_cb.insert(File.separatorChar,
                                                c + 2);
                                            break;
                                        // Ignored characters
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            m_cb.delete(c, 1);
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                                bookName = m_cb.toString();

                                // Each external name string follows the book name.
                                defNames = new String[nCount];
                                for (int i = 0; i < nCount; i++) {
                                    defNames[i] = readString();
                                }
                            }

                           cr.readSupBook(selfRef, addIn, bookName, defNames);
                           break;
                        }

                    case 0x01B0 :// CONDFMT
                        {
                            // The first word is skipped, bit 0 of the second marks tough recalc,
                            // and the enclosing bounding range is read only to move past it.
                            ConditionalFormatInfo cfi = ConditionalFormatInfo.create(sheet);
                            getWord();
                            cfi.setIsToughRecalc((getWord() & 1) != 0);
                            readRow();
                            readRow();
                            readCol();
                            readCol();

                            Region reg = new Region();

                            int cnt = getF1Version() >= kF1ReadVersion7 ? getInt() : getWord();
                            // An empty range list clears the current info, so CF records that
                            // follow are dropped.
                            if (cnt == 0) {
                                conditionalFormatInfo = null;
                                break;
                            }
                            for (int i = 0; i < cnt; i++) {
                                int firstRow = readRow();
                                int lastRow = readRow();
                                reg.add(firstRow, readCol(), lastRow, readCol());
                            }
                            cfi.add(reg);
                            // Kept so the CF records that follow attach their rules to this range
                            // list.
                            conditionalFormatInfo  = cfi;
                            sheet.addConditionalFormatInfo(cfi);
                            break;
                        }

                    case 0x01B1: // CF
                        if (conditionalFormatInfo != null) {
                            ConditionalFormat cf = new ConditionalFormat(
                                sheet);

                            cf.setType((short) get());
                            cf.setOperator((short) get());
                            int f1Len = 0;
                            int f2Len = 0;

                            // F1 version 7 formulas are indexes read here. Older files store only
                            // lengths, and their tokens come after the differential format.
                            if (getF1Version() >= kF1ReadVersion7) {
                                cf.m_formula1.m_formula = readFormulaFromIndex(0);
                                cf.m_formula2.m_formula = readFormulaFromIndex(0);
                            } else {
                                f1Len = getWord();
                                f2Len = getWord();
                            }

                            DifferentialFormat fmt =
                                new DifferentialFormat();
                            readDifferentialFormat(fmt);

                            cf.setDifferentialFormat(fmt);

                            if (f1Len > 0) {
                                cf.m_formula1.m_formula = readFormula(sheet, 0, 0, m_nBuf_seeJavaDoc, f1Len, f1Len, 0);
                            }

                            if (f2Len > 0) {
                                // The second formula starts right after the first formula's bytes.
                                cf.m_formula2.m_formula = readFormula(sheet, 0, 0, m_nBuf_seeJavaDoc + f1Len, f2Len, f2Len, 0);
                            }

                            conditionalFormatInfo.add(cf);
                        }

                        break;

                    case 0x01BA: // CODENAME
                        if (nSheetIndex < 0) {
                            m_book.m_strCodeName = readString();
                        } else {
                            sheet.m_strCodeName = readString();
                        }
                        break;

					case 0x0200:	// DIMENSIONS
						{
                            int iLastRow;
                            // BIFF 8 stores 32-bit rows. The last row is one past the final used
                            // row, so rows up to last - 1 are set up in advance; 0 sets up none.
                            if (getBiffVersion() >= 8) {
                                getInt(); // first row
                                iLastRow = getInt();
                            }
                            else {
                                getWord(); // first row
                                iLastRow = getWord();
                            }
                            if (iLastRow > 0) {
                                sheet.initRow(iLastRow - 1);
                            }
						}
						break;

					case 0x0201:	// BLANK
						{
							initCell(readRow(), readCol(), readFormat());
							break;
						}

					case 0x0203:	// NUMBER
						{
                            initCell(readRow(), readCol(), readFormat()).setValue(getDouble());
							break;
						}

					case 0x0207:	// STRING, value of the preceding formula
						{
							int nLen = getWord();

							// A STRING record must follow a formula cell, since it holds that
							// formula's text result.
							if (currentFormulaCell == null)
								throwCorruptFile();
							readString(m_cb, nLen);
							currentFormulaCell.makeEmptyText(nLen).init(m_cb);
							break;
						}

					case 0x0208:	// ROW
						{
							// F1 version 7 packs several entries, each covering the rows after the
							// previous entry up to its own row. Example: entries for rows 4 and 9
							// set rows 0 to 4 and then 5 to 9.
							if (getF1Version() >= kF1ReadVersion7) {
								int iFirstRow = 0;
								while (bytesLeft() > 0) {
									int nRow = readRow();
									int nHeightData = getWord();
									int nOptions = getWord();
									int nFormatIndex = getWord();
									boolean bAutoRow = (nOptions & 0x0040) == 0;
									int nHeight = nHeightData & 0x7FFF;
									// An entry for the last row while the default height is 255
									// and the entry's height differs changes the sheet default.
									if (nRow == getMaxRow() && sheet.getDefaultRowHeight() == 255 && nHeight != 255) {
										sheet.m_rowInfo.setDefSizeAlways(nHeight, bAutoRow);
									}
									sheet.setRowInfo(iFirstRow, nRow, (nHeightData & 0x8000) != 0, bAutoRow, nHeight,
										(nOptions & 0x0080) != 0 ?
											Format.fromRWFormat(m_cellFormatBuilder.get(nFormatIndex)) :
											m_book.getDefaultFormat(),
										nOptions & 0x0007, (nOptions & 0x0010) != 0, (nOptions & 0x0020) != 0);
									iFirstRow = nRow + 1;
								}
								break;
							}
							int nRow = readRow();
							int nFirstCol = getWord();
							int nLastCol = getWord();
							int nHeightData = getWord();
							getWord();
							getWord();
							int nOptions = getWord();
							int nFormatIndex = getWord() & 0x0FFF;

							// The column range must be ordered and no larger than 0x4000.
							if (nFirstCol < 0 || nFirstCol > nLastCol || nLastCol > 0x4000) {
								throwCorruptFile();
						    }

                            // The last column is exclusive, so the row is made big enough to hold
                            // lastCol - 1.
                            if (nLastCol > 0) {
                                sheet.initRow(nRow).growCells(nLastCol - 1);
                            }

							boolean bAutoRow = (nOptions & 0x0040) == 0;
							int nHeight = nHeightData & 0x7FFF;
							sheet.setRowInfo(nRow, nRow,
                                isDefaultSize(
                                    sheet.m_rowInfo.m_bAuto, sheet.m_rowInfo.m_nDefSize,
                                    bAutoRow, nHeight),
								(nOptions & 0x0040) == 0,
								nHeight,
								(nOptions & 0x0080) != 0 ?
									Format.fromRWFormat(m_cellFormatBuilder.get(nFormatIndex)) :
									m_book.getDefaultFormat(),
								nOptions & 0x0007, (nOptions & 0x0010) != 0, (nOptions & 0x0020) != 0);
							break;
						}

					case 0x0225:	// DEFAULTROWHEIGHT
						{
							int options = getWord();
							int height = getWord();
							// A clear bit 0 means rows size themselves; bit 1 hides every row.
							sheet.m_rowInfo.setDefSizeAlways(height, (options & 1) == 0);
							if ((options & 2) != 0) {
								sheet.m_rowInfo.setHidden(0, 1073741823, true);
							}
							break;
						}

					case 0x023E:	// WINDOW2
						readWindow2(m_book, sheet);
						break;

					case 0x027E:	// RK
						initCell(readRow(), readCol(), readFormat()).setValue(getRK());
						break;

					case 0x0293:	// STYLE
						{
							if (documentType.isOpenXML()) {
                                throw new com.f1j.util.InvalidFileException();
                            }
							int xfIndex = getWord();
							StyleImpl style;
							// With the high bit set, a built-in style id byte and a level byte
							// follow; otherwise a style name string follows.
							if ((xfIndex & 0x8000) != 0) {
								BuiltInStyleImpl builtInStyle = BifHelpers.bif2BuiltInStyle(getByte());
								if (builtInStyle == null) {
									style = null;
								} else {
									int level = getByte();
									// Row-level and column-level styles add one to the stored
									// level; every other built-in style gets level 0.
									if (level >= 0 && (builtInStyle == BuiltInStyleImpl.ROW_LEVEL
											|| builtInStyle == BuiltInStyleImpl.COL_LEVEL)) {
										level++;
									} else {
										level = 0;
									}
									style = new StyleImpl(m_book.getGroup(), builtInStyle, level);
								}
							} else {
								style = new StyleImpl(readString());
							}
							if (style != null) {
								// The low twelve bits of the index give the style XF that this
								// style names.
								m_styleFormatBuilder.setStyle(xfIndex & 0xFFF, style);
							}
							break;
						}

					case 0x041E: // FORMAT
						{
							if (documentType.isOpenXML()) {
                                throw new com.f1j.util.InvalidFileException();
                            }

							int nNumFmt = getWord();
							readStringParser();
							// Parses the format string with the current locale and stores it at
							// its format index, where XF records will look it up.
							m_valueFormatBuilder.set(nNumFmt,
                                m_rwStyleSheet.parseValueFormat(m_stringParser,
                                bli));

							break;
						}

					case 0x0809:	// BOF
						// Only the stream's own BOF among the first two records is read as a
						// header; any later BOF starts an embedded substream that is skipped up to
						// its EOF.
						if (recCount <= 2) {
							if (getF1Version() >= kF1ReadVersion11) {
								skip(2);
								short version = getShort();
								// A zero version means an extended header whose next short is the
								// version. A file needing a newer reader than this one throws
								// F1Exception 45.
								if (version == 0) {
									version = getShort();
									if ((getShort() & 0xFFFF) > kF1CurrentVersion) {
										throw new F1Exception((short) 45);
									}
								}
								// The version ranges decide the document type returned, and a
								// version below 11 here is a corrupt file.
								setF1Version(version & 0xFFFF);
								if (getF1Version() >= kAcReadVersion10) {
									documentType = DocumentType.ACTUATE_10_WORKBOOK;
								} else if (getF1Version() >= kF1ReadVersion12) {
									documentType = DocumentType.ACTUATE_9_WORKBOOK;
								} else if (getF1Version() >= kF1ReadVersion11) {
									documentType = DocumentType.ESPREADSHEET_11_WORKBOOK;
								} else {
									throwCorruptFile();
								}
								skip(6);
								// The history bits record which applications have edited the file.
								int history = getInt();
								m_book.m_bEditedByExcelWin = (history & 8) != 0;
								m_book.m_bEditedByExcelMac = (history & 0x10) != 0;
								m_book.m_bEditedByExcelBeta = (history & 0x20) != 0;
								m_book.m_bEditedByExcelRISC = (history & 0x100) != 0;
								m_book.m_bEditedByF1J = (history & 0x80000000) != 0;
								m_book.m_bEditedByF1ActiveX = (history & 0x40000000) != 0;
								m_book.m_bEditedByStarOffice = (history & 0x20000000) != 0;
								m_book.m_bWasPreF181 = (history & 0x10000000) != 0;
								m_book.m_bWasPreExcel97 = (history & 0x8000000) != 0;
								break;
							}
							if (getBiffVersion() >= 8) {
								if (!m_bCompressed && bytesLeft() >= 12) {
									skip(8);
									int history = getInt();
									m_book.m_bEditedByExcelWin = (history & 8) != 0;
									m_book.m_bEditedByExcelMac = (history & 0x10) != 0;
									m_book.m_bEditedByExcelBeta = (history & 0x20) != 0;
									m_book.m_bEditedByExcelRISC = (history & 0x100) != 0;
								}
								break;
							}
							// Before BIFF 8, whether the stream was compressed decides the two
							// "was earlier" flags.
							m_book.m_bWasPreF181 = m_bCompressed;
							m_book.m_bWasPreExcel97 = !m_bCompressed;
							break;
						}
						// skip embedded substream
						do {
							readRecord();
						} while (m_nRecordType != 0x000A);
						break;

                    case 0x0867: // sheet protection
                        // Seventeen bytes are skipped; the protection flags int follows only when
                        // the record is long enough.
                        skip(17);
                        if (bytesLeft() >= 4) {
                            sheet.m_protectionFlags = getInt();
                        }
                        break;

					case 0xF1B7:
						readDataSourceTemplateInfo();
						break;

					case 0xF1BA:
						readGrantExpression();
						break;

					case 0xF7C5:
						readNameSpace(m_book.getDataQueryNameSpace());
						break;

					case 0xF7C8:
						readParameterDisplayOrder();
						break;

					case 0xF7C9:
						readParameterGroup();
						break;

					case 0xF7CA: // default data set
						{
							short index = getShort();
							// The data set name is looked up through the data query namespace
							// using the stored hash.
							NameSpace.Name name = m_book.getDataQueryNameSpace().get(getInt());
							String dataSetName = null;
							DataSet set = dataSetName != null
								? (DataQueryImpl) m_book.getDataQueryMasterCollection().findDataSet(dataSetName)
								: m_book.getDataQueryMasterCollection().findDataSet(name);
							// Index -1 sets the book's default data set and 0 or more sets that
							// sheet's; other negative values are only asserted against.
							if (index == -1) {
								m_book.setDefaultDataSet(set);
								break;
							}
							if (index >= 0) {
								m_book.getSheetImpl(index).setDefaultDataSet(set);
								break;
							}
							assert false : "Odd indexes other than -1 can be used to extend this record if needed.";
							break;
						}

					case 0xF7D1: // matrix script
						{
							short flags = getShort();
							sheet.setIsMatrixScriptInstance((flags & 1) != 0);
							// Bit 0 marks a matrix script instance and bit 1 says a command string
							// follows; an empty command string is not applied.
							if ((flags & 2) != 0) {
								String commands = readString();
								if (StringHelpers.isNotNullOrEmpty(commands)) {
									sheet.getMatrixInfo().setCommands(commands,
										m_book.getGroup().getBasicLocaleInfo(1073741824));
								}
							}
							break;
						}

					case 0xF7D2:
						readQueryCache();
						break;

					case 0xF7D3:
						readReportParameter();
						break;

					case 0xF7DA: // cache sheets
						{
							short count = getShort();
							// Cell formats are finalized before cache sheets receive cells. The
							// counter must move from -1 to 0, so a second cache sheets record is a
							// corrupt file.
							if (count > 0) {
								m_cellFormatBuilder.finishedBuilding();
								m_book.initCacheSheets(count);
								if (++nCacheSheetIndex != 0) {
									throwCorruptFile();
								}
								sheet = m_sheet = m_book.getCacheSheet(nCacheSheetIndex).getSheet();
								svi = sheet.getHeadlessSheetViewInfo();
								m_iCurrentRow = -1;
								PrintInfo pi = sheet.m_printInfo;
								sheet.m_printInfo.m_footer = "";
								pi.m_header = "";
								// The first cache sheet's BOF must come straight after.
								readRecord();
								if (m_nRecordType != 0x0809) {
									throwCorruptFile();
								}
							}
							break;
						}

					case 0xF7DD: // report options
						{
							getInt();
							CallbackManagerImpl callbackManager = m_book.getReportEventManager().getCallbackManager();
							String callback = readString();
							callbackManager.setUserSpecifiedCallback(callback);
							// A directory string is present only when a callback name was given.
							if (callback != null && callback.length() > 0) {
								callbackManager.setDirectory(readString());
							}
							reportMode = getShort();
							nWorkbookTabCount = getInt();
							// The matrix script flag exists from 11.0.1; older files have it
							// turned off.
							if (getF1Version() >= kF1ReadVersion11_0_1) {
								m_book.setMatrixScriptEnabled((getInt() & 1) != 0);
								break;
							}
							m_book.setMatrixScriptEnabled(false);
							break;
						}

					case 0xF7E0:
						{
							short sheetIndex = getShort();
							short refIndex = getShort();
							getCalcReader().readSharedVRef(sheetIndex, refIndex);
							break;
						}

					case 0xF7E1:
						getCalcReader().readSharedVName(readString());
						break;

					case 0xF7E2:
						getCalcReader().readSharedGrouping(readString());
						break;

					case 0xF7E3:
						getCalcReader().readSharedField(readString());
						break;

					case 0xF7E6:
						dataRange = readUnknowns(m_book, dataRange);
						break;

					case 0xF7E9: // F1 version
						{
							int version = getInt();
							// A version below 7 in a file not yet known to be version 7 sets the
							// pre-F1-8.1 flag. A version in the excluded band is rejected, then
							// the version is stored and the record tables are rebuilt for it.
							if (version < kF1ReadVersion7 && getF1Version() < kF1ReadVersion7) {
								m_book.m_bWasPreF181 = true;
								if ((version >= kF1ReadVersion6 || getBiffVersion() >= 8) && version < kF1ReadVersion6_0_1) {
									throwCorruptFile();
								}
								setF1Version(version);
								initRecordTables();
							} else {
								// Newer files may add history bits; without them the file is still
								// marked as pre-8.1.
								if (bytesLeft() >= 4) {
									int history = getInt();
									m_book.m_bEditedByExcelWin = (history & 8) != 0;
									m_book.m_bEditedByExcelMac = (history & 0x10) != 0;
									m_book.m_bEditedByExcelBeta = (history & 0x20) != 0;
									m_book.m_bEditedByExcelRISC = (history & 0x100) != 0;
									m_book.m_bEditedByF1J = (history & 0x80000000) != 0;
									m_book.m_bEditedByF1ActiveX = (history & 0x40000000) != 0;
									m_book.m_bEditedByStarOffice = (history & 0x20000000) != 0;
									m_book.m_bWasPreF181 = (history & 0x10000000) != 0;
									m_book.m_bWasPreExcel97 = (history & 0x8000000) != 0;
								} else {
									m_book.m_bWasPreF181 = true;
								}
							}
							// Version records can change the document type, and later FORMAT
							// strings are parsed with the F1 locale.
							documentType = getDocumentType();
							bli = m_book.getGroup().getBasicLocaleInfo(1073741824);
							break;
						}

					case 0xF7EA: // F1 book window info
						{
							assert isF1File();
							m_bGotMyRec = true;
							short[] options = new short[14];
							for (int i = 0; i < 10; i++) {
								options[i] = getShort();
							}
							BookViewInfo bvi = m_book.m_headlessBookViewInfo;
							// Show-tabs is bits 1 to 3 of the tenth short, and values above 2
							// become 1. Example: 0x0D gives 6, which becomes 1.
							short showTabs = (short) (options[9] >> 1 & 7);
							if (showTabs > 2) {
								showTabs = 1;
							}
							bvi.setF1WindowInfoDirect((options[9] & 1) != 0, showTabs, (options[9] & 0x10) != 0,
								(options[9] & 0x20) != 0, (options[9] & 0x40) != 0, (options[9] & 0x80) != 0,
								(options[4] & 2) != 0, (options[4] & 4) != 0, this);
							m_book.m_bColWidthInTwips = (options[4] & 1) != 0;
							// Four more shorts are optional; the ratio is stored in units of
							// 1/500, so 300 becomes 0.6.
							if (bytesLeft() >= 8) {
								for (int i = 10; i < 14; i++) {
									options[i] = getShort();
								}
								double ratio = options[12] / 500.0;
								bvi.setF1WindowInfoDirect(options[10], options[11], ratio, options[13], this);
							}
							break;
						}

					case 0xF7EB: // F1 sheet window info 2
						{
							assert isF1File();
							int col;
							int row;
							// F1 version 7 stores column and row with the wide readers.
							if (getF1Version() >= kF1ReadVersion7) {
								col = readCol();
								row = readRow();
							} else {
								col = getWord();
								row = getWord();
							}
							getWord();
							svi.setF1WindowInfo2(col, row, this);
							// The optional tail holds header colors, applied only when bit 15 of
							// the color word is set, and three more view flags.
							if (bytesLeft() != 0) {
								getWord();
								getWord();
								getWord();
								int nColors = getWord();
								int nOptions2 = getWord();
								if ((nColors & 0x8000) != 0) {
									svi.setF1WindowInfo2Colors(fixClr((nColors & 0x7F00) >> 8, 65),
										fixClr(nColors & 0x7F, 67), this);
								}
								svi.setF1WindowInfo2Ex((nOptions2 & 1) != 0, (nOptions2 & 2) != 0,
									(nOptions2 & 4) != 0, this);
							}
							break;
						}

					case 0xF7EC: // column header text
						assert(isF1File());
						sheet.setColText(readCol(), readString());
						break;

					case 0xF7ED: // row header text
						assert(isF1File());
                        sheet.setRowText(readRow(), readString());
						break;

					case 0xF7EE: // top left header text
						assert(isF1File());
						sheet.setTopLeftText(readString());
						break;

					case 0xF7EF: // header formats
						assert(isF1File());
						// Three format indexes for the header areas, then header height and width.
						sheet.m_topLeftHdrFormat = Format.fromRWFormat(
                            m_cellFormatBuilder.get(getWord()));
						sheet.m_rowHdrFormat = Format.fromRWFormat(
                            m_cellFormatBuilder.get(getWord()));
						sheet.m_colHdrFormat = Format.fromRWFormat(
                            m_cellFormatBuilder.get(getWord()));
						sheet.setHdrHeight(getWord(), false);
						sheet.setHdrWidth(getWord(), false);
						break;

					case 0xF7F0: // F1 sheet window info
						{
							assert isF1File();
							// Three three-bit option fields, then up to sixteen view flag bits
							// split among the view, the sheet and the print settings.
							int nOptions = getWord();
							int nViewOptions = getWord();
							int color1 = getRGB();
							int color2 = getRGB();
							int col = readCol();
							int row = readRow();
							// Only files before version 11 store frozen pane positions here, with
							// wider fields from version 7.
							if (isF1BeforeVersion11()) {
								int frozenCol;
								int frozenColOffset;
								int frozenRow;
								int frozenRowOffset;
								if (getF1Version() >= kF1ReadVersion7) {
									frozenCol = readCol();
									frozenColOffset = getInt();
									frozenRow = readRow();
									frozenRowOffset = getInt();
								} else {
									frozenCol = getWord();
									frozenColOffset = getWord();
									frozenRow = getWord();
									frozenRowOffset = getWord();
								}
								svi.setOldFrozenPanes(frozenCol, frozenColOffset, frozenRow, frozenRowOffset, this);
							}
							short option0 = (short) (nOptions & 7);
							short option1 = (short) (nOptions >> 3 & 7);
							short option2 = (short) (nOptions >> 6 & 7);
							// view option bits
							boolean bView0 = (nViewOptions & 1) != 0;
							boolean bView1 = (nViewOptions & 2) != 0;
							boolean bView2 = (nViewOptions & 4) != 0;
							boolean bView3 = (nViewOptions & 8) != 0;
							boolean bView4 = (nViewOptions & 0x10) != 0;
							boolean bView5 = (nViewOptions & 0x20) != 0;
							boolean bView6 = (nViewOptions & 0x40) != 0;
							boolean bView7 = (nViewOptions & 0x80) != 0;
							boolean bView8 = (nViewOptions & 0x100) != 0;
							boolean bView9 = (nViewOptions & 0x200) != 0;
							boolean bView10 = (nViewOptions & 0x400) != 0;
							boolean bView11 = (nViewOptions & 0x800) != 0;
							boolean bView12 = (nViewOptions & 0x1000) != 0;
							boolean bView13 = (nViewOptions & 0x2000) != 0;
							svi.setF1WindowInfo(color1, color2, col, row, option0, option1, option2,
								bView0, bView1, bView2, bView3, bView4, bView5, bView6, bView7,
								bView10, bView11, bView12, (nViewOptions & 0x4000) != 0, (nViewOptions & 0x8000) != 0,
								this);
							sheet.setF1WindowInfo(bView13, this);
							sheet.m_printInfo.setF1WindowInfo(bView8, bView9, this);
							break;
						}

					case 0xF7F1: // compressed and optionally encrypted stream follows
						{
							// Only F1 files use this record, so a non-F1 document is switched to
							// the F1 version 7 type and the record tables are rebuilt.
							if (!isF1File()) {
								setDocumentType(DocumentType.FORMULA_ONE_7_WORKBOOK, false);
								initRecordTables();
							}
							if (bytesLeft() >= 2) {
								// A nonzero key length means the key bytes follow. The input is
								// then wrapped in a decrypting stream, and the original stream
								// reference is released.
								int nKeyLen = getWord();
								if (nKeyLen > 0) {
									m_cipher = new BifCipher(m_book.getGroup(), nKeyLen, m_buf_seeJavaDoc,
										m_nBuf_seeJavaDoc, nKeyLen, m_documentOpenCallback, getDocumentType());
									m_book.m_readResults.m_eEncryption = m_cipher.m_eCipher;
									m_book.m_readResults.m_strOpenPassword = m_cipher.m_strPassword;
									m_nBuf_seeJavaDoc += nKeyLen;
									EncryptedInputStream encryptedStream = new EncryptedInputStream(m_inputStream, m_cipher);
									m_inputStream.release();
									m_inputStream = encryptedStream;
								}
							}
							bli = m_book.getGroup().getBasicLocaleInfo(1073741824);
							// The inflater wraps the current stream, so when a key was present the
							// data is decrypted before it is inflated.
							ZipInflaterInputStream inflaterStream = new ZipInflaterInputStream(m_inputStream);
							m_inputStream.release();
							m_inputStream = inflaterStream;
							break;
						}

					case 0xF7F2: // F1 cell table
						{
							assert isF1File();
							assert getF1Version() >= kF1ReadVersion7;
							// Type, value, text, format and formula carry over from one cell to
							// the next until a flag supplies a new value, so repeated values are
							// stored once.
							short eType = 1;
							m_cellFormatBuilder.finishedBuilding();
							Format format = m_book.getDefaultFormat();
							double dValue = 0.0;
							MFCharBuffer text = new MFCharBuffer();
							CalcFormula fmla = null;
							int iRow = -1;
							int iCol = -1;
							Cell[] cells = null;
							while (true) {
								int nCellFlags = readCellFlags();
								if ((nCellFlags & 0x400000) != 0) {
									break;
								}
								if ((nCellFlags & 1) != 0) {
									eType = (short) get();
								}
								if ((nCellFlags & 2) != 0) {
									dValue = getDouble();
								}
								if ((nCellFlags & 0x100) != 0) {
									readString(text);
								}
								if ((nCellFlags & 8) != 0) {
									format = readFormat();
								}
								if ((nCellFlags & 0x10) != 0) {
									fmla = readFormulaFromIndex(0);
								}
								String matrixText = (nCellFlags & 0x200) != 0 ? readString() : null;
								// Row: bit 0x20 reads a new row, bit 0x80 steps up one row,
								// otherwise the row stays the same. Column: bit 0x40 reads one,
								// otherwise it steps left by one, so cells run right to left.
								int iNewRow = (nCellFlags & 0x20) != 0 ? readRow()
									: (nCellFlags & 0x80) != 0 ? iRow - 1 : iRow;
								iCol = (nCellFlags & 0x40) != 0 ? readCol() : iCol - 1;
								if (iNewRow != iRow) {
									iRow = iNewRow;
									Row row = sheet.initRow(iNewRow);
									// The first cell read for a row has that row's largest column,
									// so the row is grown to fit it.
									row.growCells(iCol, true);
									cells = row.m_cells;
								}
								Cell newCell;
								if (fmla != null) {
									newCell = getCalcEngine().getFormulaCell(sheet, format, iRow, iCol, fmla);
								} else if (matrixText != null) {
									// Matrix text makes a matrix cell only inside an existing
									// matrix range; otherwise a plain cell is made.
									MatrixRangeImpl matrixRange = sheet.getMatrixRange(iRow, iCol);
									if (matrixRange != null) {
										BasicLocaleInfo f1Bli = m_book.getGroup().getBasicLocaleInfo(1073741824);
										newCell = new com.f1j.ss.matrix.Cell(sheet, matrixRange, format, iRow,
											iCol, matrixText, f1Bli);
									} else {
										newCell = new Cell(sheet, format);
									}
								} else {
									newCell = new Cell(sheet, format);
								}
								cells[iCol] = newCell;
								// Type 2 is text, stored either plain or as multi-font text
								// depending on whether runs exist.
								if ((newCell.m_eType = (byte) eType) == 2) {
									MFTextRuns textRuns = text.getTextRuns();
									if (textRuns == null) {
										newCell.m_text = new CharBuffer(text);
										continue;
									}
									newCell.m_text = new MFCharBuffer(text, textRuns);
									newCell.setMultiFont(true);
									continue;
								}
								// Type 0 leaves the number unset; any other non-text type takes
								// the carried value.
								if (eType != 0) {
									newCell.m_nNumber = dValue;
								}
							}
							break;
						}

					case 0xF7F3: // F1 formulas
						{
							assert isF1File();
							CalcReader cr = getCalcReader();
							if (cr != null) {
								cr.readFormulas(this);
							}
							break;
						}

					case 0xF7F4:
						readDataQueryIntermediateXmlOptions();
						break;

					case 0xF7F8:
						readJdbcQueryParameter();
						break;

					case 0xF7FA:
						readDataSource();
						break;

					case 0xF7FC: // old validation rule
						{
							if (documentType.isOpenXML()) {
                                throw new com.f1j.util.InvalidFileException();
                            }
							assert(isF1File());
							// Only versions up to 6.1, or exactly 7, use this record; newer files
							// skip it.
							if (getF1Version() > kF1ReadVersion6_1 && getF1Version() != kF1ReadVersion7) {
								break;
							}
		    			    int nTextLen = getWord();
							CalcFormula fmla = null;
			    			int fmlaLen = 0;
			    			if (getF1Version() >= kF1ReadVersion7) {
								fmla = readFormulaFromIndex(0);
			    			} else {
			    			    fmlaLen = getWord();
			    			}
                            // The text must fit in the record. It is read as one byte per
                            // character and is followed by a null terminator.
                            if (m_nBuf_seeJavaDoc + nTextLen > m_nRecordLength_seeJavaDoc)
                                throwCorruptFile();
                            m_nBuf_seeJavaDoc += nTextLen;
				    		String txt = new String(m_buf_seeJavaDoc, 0, m_nBuf_seeJavaDoc - nTextLen, nTextLen);
				    		skip(1);	// null terminator

                            ValidationRule rule = m_book.makeValidationRule(nValidationRuleIndex);
                            rule.m_text = txt;
                            // Without an indexed formula, the tokens that follow are parsed in
                            // place.
                            rule.m_formula = fmla != null ? fmla
                                : readFormula(sheet, 0, 0, m_nBuf_seeJavaDoc, fmlaLen, bytesLeft(), 0);
                            m_validationRuleBuilder.set(nValidationRuleIndex,
                                rule.getRWValidationRule(this));
				    		nValidationRuleIndex++;
							break;
						}

					case 0xF7FD: // validation rule
						if (documentType.isOpenXML()) {
                            throw new com.f1j.util.InvalidFileException();
                        }

						assert(isF1File());
						// Versions from 6.1 on, except exactly 7, use this record, so each file
						// uses only one of the two validation records.
						if (getF1Version() >= kF1ReadVersion6_1 && getF1Version() != kF1ReadVersion7) {
                            ValidationRule rule = m_book.makeValidationRule(nValidationRuleIndex);
                            rule.m_text = readString();
                            if (getF1Version() >= kF1ReadVersion7) {
                                rule.m_formula = readFormulaFromIndex(0);
                            } else {
                                int fmlaLen = getWord();
                                rule.m_formula = readFormula(sheet, 0, 0,
                                    m_nBuf_seeJavaDoc, fmlaLen,
                                    bytesLeft(), 0);
                            }
                            m_validationRuleBuilder.set(nValidationRuleIndex, rule.getRWValidationRule(this));
				    		nValidationRuleIndex++;
						}
						break;

					case 0xF7FF: // object name
						// Names the last old object; when that object type was skipped, the name
						// is dropped.
						if (m_spLastOldObj != null) {
							m_spLastOldObj.setName(readString());
							break;
						}
						assert Debug.actrace("BifBookReader RECMYOBJNAME - got null object");
						break;

					default:
						// Record types with no case above go to the sub-readers.
						m_subReaders.read(m_nRecordType);
						break;
    			}
    		}

        } finally {
            // Runs even when reading throws, so the style sheet helpers are disposed and the
            // group's reading state ends.
            m_valueFormatBuilder = null; // free memory
            m_rwStyleSheet.dispose();
            m_book.getGroup().endReadingFile();
        }

        StyleSheetImpl styleSheet = m_book.getStyleSheetImpl();
        // Files older than 12.3 always use the legacy palette; newer ones fall back to themed
        // colors only if no palette record set a mode.
        if (getF1Version() < Bif.kF1ReadVersion12_3 ) {
            styleSheet.setPaletteMode(PaletteMode.LEGACY);
        } else if (styleSheet.getPaletteMode() == null) {
            // no color palettes defined, use themed
            styleSheet.setPaletteMode(PaletteMode.THEMED);
        }

        m_book.onNewBook();

        // Data ranges are updated only once the book is complete.
        updateDataRanges();

        if (isF1File() && nWorkbookTabCount > 0) {
            // Deletes sheets past the workbook's own tab count. Example: 5 sheets with a tab count
            // of 3 deletes 2 sheets starting at index 3.
            m_book.deleteSheets(
                    nWorkbookTabCount,
                    m_book.getSheetCount() - nWorkbookTabCount);
        }

        // An UNCALCED record makes the whole book recalculate.
        if (bRecalcAll)
            m_book.invalidateRecalc();
        if (!isF1File()) {
			// Other files carry history in a marker defined name: characters 1 to 5 of its formula
			// text set five flags, and the name is then deleted.
			DefinedName marker = m_book.findDefinedName("\uFFFCF1\uFFFC");
            if (marker != null) {
			    String str = marker.getFormula(m_book, 0, 0,
				    m_book.getGroup().getBasicLocaleInfo(536870912));
			    if (str.length() >= 9) {
					if (str.charAt(1) == '1')
						m_book.m_bEditedByF1J = true;
					if (str.charAt(2) == '1')
						m_book.m_bEditedByF1ActiveX = true;
					if (str.charAt(3) == '1')
						m_book.m_bEditedByStarOffice = true;
					if (str.charAt(4) == '1')
						m_book.m_bWasPreF181 = true;
					if (str.charAt(5) == '1')
						m_book.m_bWasPreExcel97 = true;
                }
			    m_book.deleteDefinedName("\uFFFCF1\uFFFC");
		    }
	    }

        m_subReaders.onBookFinished();

        m_book.getReportParameterCollection(false).finishRead();
        m_book.setReportMode(reportMode);
        // Filters read with a sheet get their data range now that all cells exist.
        for (int i = 0; i < m_book.getSheetCount(); i++) {
            if (m_book.getSheetImpl(i).hasDataFilter()) {
                m_book.getSheetImpl(i).getDataFilter().initDataRange();
            }
        }

        assert(m_book.assertValid());

        return documentType;
    }

    /**
     * Invalidates data extensions, sets up the sources, updates every query, then the report
     * parameters, and finally every data range, so ranges are updated after queries and
     * parameters.
     */
    private void updateDataRanges() throws F1Exception {
        m_calcEngine.invalidateAllDataExtensions();
        DataSourceCollection dsc = m_book.getDataSourceCollection();
        dsc.initialize();
        Source[] sources = dsc.get();
        int sourceCount = sources == null ? 0 : sources.length;
        if (sourceCount > 0) {
            for (int i = 0; i < sourceCount; i++) {
                DataQuery[] queries = sources[i].getDataQueryCollection().get();
                for (int j = 0; j < (queries != null ? queries.length : 0); j++) {
                    queries[j].update();
                }
            }
        }
        m_book.getReportParameterCollection().updateParameters(m_book.getDataSourceCollection());
        for (int i = 0; i < sourceCount; i++) {
            DataQuery[] queries = sources[i].getDataQueryCollection().get();
            for (int j = 0; j < (queries != null ? queries.length : 0); j++) {
                DataRange[] dataRanges = queries[j].getDataRanges();
                for (int k = 0; k < (dataRanges != null ? dataRanges.length : 0); k++) {
                    dataRanges[k].update();
                }
            }
        }
    }

    private void readPageBreaks(PageBreaks breaks, int maxIndex) throws Exception {
        int count = getWord();
        // Entries with start and end fields take six bytes each; otherwise each entry is a
        // two-byte index covering the whole span. Example: 2 breaks and 12 bytes left is the
        // ranged form.
        boolean bReadCols = bytesLeft() == 6 * count;
        assert bReadCols == getBiffVersion() >= 8
                || Debug.actrace("readPageBreaks(...) bReadCols=" + bReadCols + " getBiffVersion()=" + getBiffVersion());
        for (int i = 0; i < count; i++) {
            int index = getWord();
            int start = bReadCols ? getWord() : 0;
            int end = bReadCols ? getWord() : maxIndex;
            // An end equal to the limit is stored as -1, meaning the break runs to the end.
            breaks.add(index, start, end == maxIndex ? -1 : end, false);
        }
    }

    /**
     * Reads a format index word and looks it up in the cell format builder filled by earlier XF
     * records.
     */
    private final Format readFormat() throws Exception {
        return Format.fromRWFormat(m_cellFormatBuilder.get(getWord()));
    }

    private final void readStringParser() throws com.f1j.util.InvalidFileException, IOException {
        // BIFF 8 uses a word length prefix, older versions a byte.
        readString(m_cb, getBiffVersion() >= 8 ? getWord() : get());
        m_stringParser.init(m_cb);
    }

    /**
     * Switches the cached row only when the row changes, then grows the row if the column is past
     * its current size.
     */
    private final void initRow(int iRow, int iCol) {
        if (iRow != m_iCurrentRow) {
            assert iRow < m_sheet.getRowCount()
                    || Debug.actrace("initRow called without enough rows preallocated iRow=" + iRow
                    + " current size=" + m_sheet.getRowCount());
            m_iCurrentRow = iRow;
            m_currentRow = m_sheet.initRow(iRow);
            m_iCurrentRowSize = m_currentRow.getSize();
        }
        if (iCol >= m_iCurrentRowSize) {
            assert Debug.actrace("initRow called without enough cols preallocated iCol=" + iCol + " current size="
                    + m_iCurrentRowSize);
            m_currentRow.setSize(m_iCurrentRowSize = iCol + 1, true);
        }
    }

    /**
     * Makes sure the row and column slot exist, then stores a new cell there, replacing anything
     * already at that position.
     */
    private final Cell initCell(int iRow, int iCol, Format format) throws F1Exception {
        initRow(iRow, iCol);
        return m_currentRow.m_cells[iCol] = new Cell(m_sheet, format);
    }

    /**
     * -1 means no formula. A null calc reader also gives null, so callers must accept a missing
     * formula.
     */
    final CalcFormula readFormulaFromIndex(int eRefStart) throws Exception {
        int index = getInt();
        if (index == -1) {
            return null;
        }
        CalcReader cr = getCalcReader();
        if (cr == null) {
            return null;
        }
        return cr.getFormulaFromIndex(index, eRefStart);
    }

    /**
     * Zero bytes available gives null. Otherwise the length must fit in what is available, and the
     * available bytes must end inside the record, before the calc reader parses them.
     */
    final CalcFormula readFormula(SheetImpl sheet, int iRow, int iCol, int iStart, int nLen, int cbAvail,
            int eRefStart) throws Exception {
        if (cbAvail > 0) {
            if (cbAvail < nLen || iStart + cbAvail > m_nRecordLength_seeJavaDoc) {
                throwCorruptFile();
            }
            CalcReader cr = getCalcReader();
            if (cr != null) {
                return cr.readFormula(m_buf_seeJavaDoc, iStart, nLen, cbAvail, sheet, iRow, iCol, eRefStart);
            }
        }
        return null;
    }
	
    /**
     * Reads a data range definition. It needs a 0xF7E8 record with its anchor cell and a 0xF7E7
     * record with the source details, each read here with readRecord.
     */
    private DataRangeImpl readQSI(BookImpl book, SheetImpl sheet) throws Exception {

		int flag = getWord();

		getShort();
		getShort();
		getInt();
		String rangeName = readString(getWord()); // dataRangeName String
        getShort();

		DataRangeCollectionImpl drc = (DataRangeCollectionImpl)sheet.getDataRangeCollection();
		// Without a data range collection, only this record is read, and the records that follow
		// are left to the main loop.
		if (drc == null)
			return null;

		readRecord();
		if (m_nRecordType != 0xF7E8) {
		    assert(Debug.actrace("Record MYQSIF1 not found"));
			throwCorruptFile();
		}

		int row = getInt();
		int col = getInt();

		DataRangeImpl dri = (DataRangeImpl)drc.factory(
                rangeName, row, col, row, col, false, 0);
		if (dri == null)
			return null;
		dri.setIncludeFieldNames((flag & 1) != 0);
		dri.setIncludeRowNumbers((flag & 2) != 0);

		boolean bBackgroundRefresh = (flag & 8) != 0;
		boolean bFlag20 = (flag & 0x20) != 0;
		dri.setFillDownFormulasAdjacentToRange((flag & 128) != 0);

		// Insert mode is 2 unless bit 64 gives 1 or bit 8192 gives 3; bit 64 wins when both are
		// set.
		int insertMode = 2;
		if ((flag & 64) != 0)
			insertMode = 1;
		else  if ((flag & 8192) != 0) 
			insertMode = 3;

		dri.setInsertMode((short) insertMode);

		// formatting to apply
		switch (getWord() & 7) {
		case 1:
			dri.setCellFormattingMode((short) 2);
			break;
		case 2:
			dri.setCellFormattingMode((short) 3);
			break;
		case 3:
			dri.setCellFormattingMode((short) 1);
			break;
		case 4:
		case 5:
			dri.setCellFormattingMode((short) 5);
			break;
		default:
			break;
		}

		int pathLength = getWord();
        String bindDocPath = readString(pathLength);
		int docLength = getWord();
        String bindDoc = readString(docLength);

		// A length of 1 or less is treated as no value, so the XSLT document is set only from
		// longer strings.
		if (pathLength > 1 || docLength > 1) {
			XSLTDocument document = dri.getXSLTDocument();
			if (pathLength > 1) {
				document.setDocumentPath(bindDocPath);
			}
			if (docLength > 1) {
				document.setDocument(bindDoc);
			}
		}
		readRecord();
		if (m_nRecordType == 0xF7E7)
			readSXEXTF1(book, drc, dri, bBackgroundRefresh, bFlag20);
		else {
    		assert(Debug.actrace("Record MYSXEXTF1  not found"));
			throwCorruptFile();
		}

		return dri;
	}

    private void readSXEXTF1(BookImpl book, DataRangeCollection drc, DataRangeImpl dri, boolean bBackgroundRefresh, boolean bFlag20) throws Exception {

        // Files before F1 version 7 cannot contain this record.
        if (getF1Version() < kF1ReadVersion7) {
            assert(Debug.actrace("Invalid file format "));
            throwCorruptFile();
        }
        int type = getWord();

        int flags = getWord();
        int start = getInt();
        // The start row is at least 1.
        start = (start < 1) ? 1 : start;

        int lineLimit = -1;
        if (getF1Version() >= kF1ReadVersion11)
            lineLimit = getInt();

        char delimd = (char)get();

        // number of positions
        int numPositions = getInt();
        int[] pos = null;
        if (numPositions > 0) {
            pos = new int[numPositions];
        }
        for (int i = 0; i < numPositions; ++i) {
            pos[i] = getInt();
        }

        String stData = readString(getWord());
        DataSourceCollectionImpl dc = book.getDataSourceCollectionImpl();
        Source ds = null;
        boolean bCreate = true;
        // checkIfNameExists throws error 57 when the name is taken; in that case the existing
        // source is reused instead of a new one being made.
        try {
            dc.checkIfNameExists(stData);
        } catch (F1Exception e) {
            if (e.getError() == 57)
                bCreate = false;
        }

        if (bCreate) {
            // Source type 1 creates kind 0 and type 3 kind 2; any other type is a corrupt file.
            switch (type & 7) {
            case 1:
                ds = dc.factory(stData, 0);
                break;
            case 3:
                ds = dc.factory(stData, 2);
                break;
            default:
                assert(Debug.actrace("invalid dataSource type"));
                throwCorruptFile();
                break;
            }
        }
        else {
            ds = dc.find(stData);
        }

        // The low three bits choose the data handler; delimited and positional handlers also get
        // start row, line limit and their delimiter or positions.
        switch (flags & 7) {
        case 1:
            ds.setDataHandler(0);
            break;
        case 2:
            break;
        case 3:
            // delimited text
            {
            ds.setDataHandler(2);
            DelimitedText dt = (DelimitedText)ds.getDataHandler();
            dt.setDelimiter( delimd);
            dt.setStartRow( start);
            dt.setLineLimit( lineLimit);
            }
            break;
        case 4:
            ds.setDataHandler(3);
            break;
        case 5:
            // positional text
            {
            ds.setDataHandler(4);
            PositionalText pt = (PositionalText)ds.getDataHandler();
            pt.setStartRow( start);
            pt.setLineLimit( lineLimit);
            pt.setDataPositions( pos);
            break;
            }

        default:
            assert(Debug.actrace("invalid handler type"));
            throwCorruptFile();
            break;
        }

        // query string
        readRecord();
        // Two SXSTRING records follow: the query text, then the connection string or file path.
        if (m_nRecordType != 0x00CD) {
            assert(Debug.actrace("Record SXSTRING not found"));
            throwCorruptFile();
        }
        int length = getWord();
        if (length > 0) {
            String q = readString(length);
            ((Query)ds).setQuery(q);
        }

        // connection string or file path
        readRecord();
        if (m_nRecordType != 0x00CD) {
            assert(Debug.actrace("Record SXSTRING not found"));
            throwCorruptFile();
        }
        String conn = readString(getWord());
        // Kind 2 sources are files and take a path; others are queries and take connection
        // parameters.
        if (ds.getType() == 2) {
            ((com.f1j.data.source.File)ds).setFilePath(conn);
        } else {
            ((Query)ds).setConnectionParameters(conn);
        }

        // Set parameters in the datasource if its a query
        readRecord();
        if (m_nRecordType != 0xF7E5) {
            assert(Debug.actrace("Record MYPARAMRECORD not found"));
            throwCorruptFile();
        }

        // Parameters are applied only to parameterized sources, but all of them are read so the
        // stream stays in step.
        int count = getInt();
        for(int i = 0; i < count; i++) {
            int paramType = getInt();
            String value = readString();
            if (ds instanceof ParameterizedQuery) {
                ((ParameterizedQuery)ds).setParameter(i, paramType, value);
            }
        }

        ds.setEnableBackgroundRefresh(bBackgroundRefresh);
        drc.setDataSource(dri, ds);
    }

	/**
	 * Apart from the column width bit, this record and the 0x33 record after it are read only to
	 * move past them.
	 */
	private DataRangeImpl readUnknowns(BookImpl book, DataRangeImpl dri) throws Exception {
        if (getF1Version() < kF1ReadVersion7) {
            assert(Debug.actrace("Invalid file format "));
            throwCorruptFile();
 	        }
        if (dri == null)
            return null;

        getShort();
        getShort();
        getShort();
        getShort();
        dri.setAdjustColWidth((getWord() & 0x2) != 0);
        getShort();
        getShort();
        get();
        get();
        readString(get());

        readRecord();
        if (m_nRecordType != 0x33) {
            assert(Debug.actrace("Record MYUNKNOWN2 not found"));
            throwCorruptFile();
        }
        getShort();
        getShort();
        getShort();
        getShort();
        getShort();
        getInt();
        getInt();
        getInt();
        getShort();
        getInt();
        return dri;
	}

	private void readReportParameter() throws Exception {
    	ReportParameterCollection rpc =
    		m_book.getReportParameterCollection(false);

        // Files before version 12 tell the collection to read the older layout.
        rpc.readParameter(this, getF1Version() < kF1ReadVersion12);
    }

    private void readParameterGroup() throws Exception {
        ParameterDisplayModel displayModel =
            m_book.getReportParameterCollection(false)
                .getParameterDisplayModel();

        // flags
        int flags = getInt();
        // group name
        String groupName = getString();
        // display name or null
        String displayName = StringHelpers.toNullIfPossible(getString(), true);

        // Bit 0 of the flags hides the group.
        boolean fHidden = (flags & 1) != 0;

        ParameterGroupDefinition groupDefn = new ParameterGroupDefinitionImpl();
        groupDefn.setName(groupName);
        groupDefn.setDisplayName(displayName);
        displayModel.createAndAddGroup(groupDefn, fHidden);
    }

    private void readParameterDisplayOrder() throws Exception {
        ReportParameterCollection rpc =
            m_book.getReportParameterCollection(false);
        ParameterDisplayModel displayModel =
            rpc.getParameterDisplayModel();

        // Bit 0 hides every entry added by this record.
        boolean fHidden = (getInt() & 1) != 0;

        ParameterGroup grp = null;
        while (true) {
            String paramOrGroupName = getString();
            // An empty string closes the open group, or ends the list when no group is open.
            // Example: "A", "G", "B", "", "C", "", "" puts A at the top, B inside group G, and C
            // at the top.
            if (paramOrGroupName.length() == 0) {
                // If no group, then the group terminator just ends the group.
                if (grp == null) {
                    break;
                }
                grp = null;
                continue;
            }

            // Parameter names are tried first; any other name is taken as a group that must
            // already exist, and it becomes the open group.
            ReportParameter param =
                rpc.findParameter(paramOrGroupName);
            if (param != null) {
                // Got a parameter name
                if (grp != null) {
                    // Add to active group
                    grp.append(param);
                } else {
                    // Add as top-level
                    displayModel.append(param, fHidden);
                }
            } else {
                // Got a group name
                grp = (ParameterGroup)
                    displayModel.iteratorAt(paramOrGroupName).next();
                displayModel.append(grp, fHidden);
            }
        }
    }

    private void readDataSource() throws Exception {
        Source ds;

        // The low four bits give the source type; higher bits carry type-specific flags.
        int rd = getInt();

        // refresh Dataset index returned by last refresh
        int refreshIndex = get();
    	// Refresh index 255 means none and is stored as -1 below.
    	String name = readString().trim();

        short type = (short) (rd & 0x0F);
        switch (type) {
        case 0  :
            {
            String driver = ConnectionInfo.convertOldActuateDriverToNewActuateDriver(
                    readString());
            String db = readString();
            String user = readString();
            String pass = readString();
            // Bits 16 to 18 hold the connection optimization setting, and bit 0x100000 says
            // connection properties follow.
            int tranOptimization = (rd & 0x70000) >> 16;

            Properties props = null;
            if ((rd & 0x100000) > 0) {
                props = readProperties();
            }
            ds = m_sheet.getBook().
                getDataSourceCollection().factory(name, type);
            JDBC j = (JDBC)ds;
            j.setDriverName(driver);
            j.setDatabase(db);
            j.setUserName(user);
            j.setPassword(pass);
            j.setConnectionUseOptimizationFlag(tranOptimization);
            if (props != null && !props.isEmpty())
                j.setAdvancedConnectionProperties(props);
            break;
            }
        case 2  :
            {
            String fName = readString();
            ds = m_sheet.getBook().
                    getDataSourceCollection().factory(name, type);
            com.f1j.data.source.File f = (com.f1j.data.source.File)ds;
            f.setFilePath(fName);
            // Bit 0x10000 says a code page and handler type follow the path.
            if ((rd & 0x10000) != 0) {
                // codePage
                f.saveCodePage(getShort());
                // handler type
                f.saveHandlerType(getInt());
            }
            break;
            }

        case 3 :
            {
              ds = m_sheet.getBook().
                  getDataSourceCollection().factory(name, type);

              OdaConnection con = (OdaConnection)ds;
              con.get(this);
            }
            break;

        case 4 :
            {
              ds = m_sheet.getBook().
                  getDataSourceCollection().factory(name, type);

              Oda3Source source = (Oda3Source)ds;
              source.get(this);
            }
            break;

        // Plug-in sources: the named class is loaded without running its initializers, must
        // implement DataPlugIn, and is created with its no-argument constructor; the saved bytes
        // are then given to it.
        case 7 :
            {
                String className = readString();
                int size = getInt();
                byte[] bytes = null;
                if (size > 0) {
                    bytes = new byte[size];
                    get(bytes, 0, size);
                }

                Class<?> plugInClass = Class.forName(
                    className, false, BifBookReader.class.getClassLoader());
                if (!DataPlugIn.class.isAssignableFrom(plugInClass)) {
                    throwCorruptFile();
                }
                DataPlugIn dpb =
                    (DataPlugIn)plugInClass.newInstance();
                ds = m_sheet.getBook().
                    getDataSourceCollection().factory(name, type, dpb);
                ((PlugInSourceHolder)ds).getPlugInSource().read(bytes);
            }
            break;
        case 8:
            ds = null;
            m_sheet.getBook().getDataSourceCollection().addDataSetCache();
            break;

        default:
            ds = null;
            break;
        }
        if (ds != null) {
            ds.setRefreshIndex(refreshIndex == 255 ? -1 : refreshIndex);
        }

        // Bytes this reader does not use are skipped, so longer records still read.
        skip( bytesLeft());
    }

    private void readDataSourceTemplateInfo() throws Exception {
        getInt(); // flags not used

    	String dsName = readString();
        String driverName = readString();
    	String xmlDTEId = readString();
    	int attrcount = getInt();
        // Attribute pairs are read in full; they are applied only when the named source exists and
        // is of kind 0.
        Map templateAtrribs = new HashMap(attrcount);

        for (int i = 0; i < attrcount; i++) {
            templateAtrribs.put(readString(), readString());
        }

        Source ds = getBook().getDataSourceCollection().getDataSource(dsName);
        if (ds != null && ds.getType() == 0) {
            DriverTemplateInfo dti =
                new DriverTemplateInfo(driverName, xmlDTEId,
                    templateAtrribs);
            ((JDBC)ds).setDriverTemplateInfo(dti);
        }
    }

	private void readQueryCache() throws Exception {

        // Caches are read only when the callback asks for them or a cache stream was given;
        // otherwise the record is left unread.
        if (getDocumentOpenCallback().isReadQueryCache() ||
            getDataCacheStream() != null) {
            String sourceName = readString();
            String queryName = readString();

    		Source source = getBook().getDataSourceCollection().find(sourceName);
    		if (source != null) {
    			DataQuery query = source.getDataQueryCollection().find(queryName);
    			if (query != null) {
    				query.readCache(this);
    			}
    		}
        }
    }

    private void readDataQueryIntermediateXmlOptions() throws Exception {

        String sourceName = readString();
        String queryName = readString();
        int count = getInt();
        getInt();
        Source source = m_sheet.getBook().getDataSourceCollection().find(sourceName);
        if (source != null) {
            DataQuery query = source.getDataQueryCollection().find(queryName);
            if (query != null) {
                // The options are name and value pairs, applied only when the source and query
                // both exist.
                for (int i = 0; i < count; i++) {
                    query.setIntermediateXmlOption(readString(), readString());
                }
            }
        }

        skip(bytesLeft());
    }

    private void readJdbcQueryParameter() throws Exception {
			int index = get();

			short options = getShort();
			// Bit 8 means a type name string follows, bit 1 marks an input parameter and bit 2 an
			// output parameter.
			boolean hasExtType = (options & 8) > 0;

			int eParamType = getInt(); // type
			String validValues = readString();
			String value = readString();
			String queryName = readString();
			String sourceName = readString();
			String typeName = hasExtType ? readString() : null;

			// A trailing int, when present, replaces the type read earlier.
			if (bytesLeft()> 3) {
				eParamType = getInt(); // SQL type
			}

        	Source dataSource = m_sheet.getBook().getDataSourceCollection().find(sourceName);

            if (dataSource != null) {
                DataQuery q =
                    dataSource.getDataQueryCollection().find(queryName);
                DatabaseQuery query = (DatabaseQuery)q;
                if (query != null) {
                    DatabaseQueryParamCollectionImpl params =
                        (DatabaseQueryParamCollectionImpl)query.getParameterCollection();

                    DatabaseQueryParameterImpl p;

                    if ((options & 0x1) != 0) {
                        // Input parameter
                        if ((options & 0x4) == 0 &&
                            (value.length() == 0 ||
                             (options & 0x20) == 0)) {
                            value = DatabaseQueryParameterImpl.
                            createName(m_book, q, index);
                        }

                        p = params.addInputParameterInternal(
                            index, options, (options & 0x20) == 0 ? 16390 : eParamType,
                            validValues, typeName, value, null, false, false);
                    } else if ((options& 0x2) != 0) {
                        // Output parameter
                        p = params.addParameterInternal(
                            index, options, eParamType, value);
                    } else {
                        p = null;
                    }
                    // An optional trailing data type name is stored, with empty values possibly
                    // turned into null.
                    if(p != null && bytesLeft() > 0) {
                        p.setDataTypeName(
                            StringHelpers.toNullIfPossible(readString(), true));
                    }
                }
            }
            skip( bytesLeft());
        }

    private void readGrantExpression() throws Exception {
			getInt(); // flag
			String program = getString();
            String refs = getString();
            m_book.getDataSourceCollectionImpl().
                getDataCache().getGrantExpressions().add(program, refs);
		}

	public final void read(QuickStream output) throws Exception {
		// Copies the unread rest of the record to the output and marks it consumed.
		output.write(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc);
		m_nBuf_seeJavaDoc = m_nRecordLength_seeJavaDoc;
	}

    /**
     * Reads an old-style drawing object: common header, anchor cells with offsets, then
     * type-specific data. The result is stored as the last old object for IMDATA and name records.
     */
    private void readOldObj() throws Exception {
        ShapeImpl sp = null;
        ClientAnchorImpl ca = new ClientAnchorImpl();
        ClientDataImpl cd = new ClientDataImpl();

        skip(4);
        cd.m_eType = getShort();   //  type
        cd.m_nID = getWord();    //  Object Identifier
        int flags = getWord();  // flags
        // Bit 1 clear means the object does not resize; bits 1 and 2 both clear mean it does not
        // move either.
        ca.m_bDontSize = (flags & 0x0002) == 0;
        ca.m_bDontMove = (flags & 0x0006) == 0;

        ca.setCol1(getWord());
        ca.m_nC1 = getShort();
        ca.setRow1(getWord());
        ca.m_nR1 = getShort();
        ca.setCol2(getWord());
        ca.m_nC2 = getShort();
        ca.setRow2(getWord());
        ca.m_nR2 = getShort();

        int nObjDataLen = getWord();
        skip(2);
        int nMacroLen = get();
        skip(3);

        switch (cd.m_eType) {
        case 0x01: // Line
            {
                AutoShapeImpl autoshape = new AutoShapeImpl(m_sheet.getDrawingImpl(), ca, (short) 2);
                autoshape.initProperties();
                sp = autoshape;
                readOldObjPen(sp, cd);
                readOldObjArrows(sp);
                // The flip byte: 1 flips horizontally, 2 both ways, 3 vertically, and 0 or
                // anything else leaves or clears the flips.
                switch (get()) {
                case 0:
                    sp.setHorizontalFlip(false);
                    sp.setVerticalFlip(false);
                    break;
                case 1:
                    sp.setHorizontalFlip(true);
                    sp.setVerticalFlip(false);
                    break;
                case 2:
                    sp.setHorizontalFlip(true);
                    sp.setVerticalFlip(true);
                    break;
                case 3:
                    sp.setHorizontalFlip(false);
                    sp.setVerticalFlip(true);
                    break;
                default:
                    break;
                }
                skip(1);
                readOldObjMacro(sp, nObjDataLen, nMacroLen);
                break;
            }
        case 0x02: // Rectangle
            {
                AutoShapeImpl autoshape = new AutoShapeImpl(m_sheet.getDrawingImpl(), ca, (short) 0);
                autoshape.initProperties();
                sp = autoshape;
                readOldObjRectangleBase(sp, cd);
                readOldObjMacro(sp, nObjDataLen, nMacroLen);
                break;
            }
        case 0x03: // Ellipse
            {
                AutoShapeImpl autoshape = new AutoShapeImpl(m_sheet.getDrawingImpl(), ca, (short) 1);
                autoshape.initProperties();
                sp = autoshape;
                readOldObjRectangleBase(sp, cd);
                readOldObjMacro(sp, nObjDataLen, nMacroLen);
                break;
            }
        case 0x05: // Chart
            {
                ChartGraphicImpl g = new ChartGraphicImpl(m_sheet);
                GraphicFrameImpl t = new GraphicFrameImpl(m_sheet.getDrawingImpl(), ca, g);
                t.initProperties();
                sp = t;
                readOldObjRectangleBase(sp, cd);
                // Chart data is skipped, and the chart itself then follows as a separate substream
                // read by the chart reader.
                skip(2);
                skip(16);
                readOldObjMacro(sp, nObjDataLen, nMacroLen);
                new BifChartReader(g, this, false).read();
                break;
            }
        case 0x06: // Text Box
            {
                AutoShapeImpl autoshape = new AutoShapeImpl(m_sheet.getDrawingImpl(), ca, (short) 3);
                autoshape.initProperties();
                sp = autoshape;
                readOldObjRectangleBase(sp, cd);
                short baseTextLen = getShort();
                skip(2);
                short runs = getShort();
                skip(4);
                ClientTextboxImpl ct = (ClientTextboxImpl)sp.m_ct;
                readTXOFormats(ct);
                skip(12);
                readOldObjMacro(sp, nObjDataLen, nMacroLen);
                assert(runs > 0);
                String s;
                // Files identified by isExcelFile store this text as one byte per character, so
                // Unicode decoding is turned off around the read.
                if (isExcelFile()) {
                    TextConverter tc = beginNoUnicode();
                    s = readString(baseTextLen);
                    endNoUnicode(tc);
                }
                else {
                    s = readString(baseTextLen);
                }

                // The text is padded to an even offset before the run records.
                if (m_nBuf_seeJavaDoc % 2 != 0) {
                    skip(1);
                }

                readTXORuns(ct.m_txt, s, runs);
                break;
            }

        case 0x08: // Picture
            {
                PictureImpl spi = new PictureImpl(m_sheet.getDrawingImpl(), ca);
                spi.initProperties();
                sp = spi;
                readOldObjRectangleBase(sp, cd);
                skip(16);
                readOldObjMacro(sp, nObjDataLen, nMacroLen);
                skip(4);
                break;
            }

        // Unknown types add no shape and leave the last old object null.
        default:
            assert((Debug.actraceSimple("BifBookReader.readOldObj() ignoring object type=" + cd.m_eType)));
            break;
    }

        if (sp != null) {
            cd.setShape(sp);
            sp.m_cd = cd;
            m_sheet.getDrawingImpl().addShape(sp);
            // Bit 0x400 of the header flags makes the object print.
            cd.setPrint((flags & 0x400) != 0);
        }
        m_spLastOldObj = sp;
	}

	/**
	 * Only files identified by isExcelFile carry macro names and object data; for other files
	 * nothing is read here.
	 */
	private void readOldObjMacro(ShapeImpl sp, int nObjDataLen, int nMacroLen)  throws Exception {
	    if (isExcelFile()) {
	        if (nMacroLen > 0) {
	            int len;
                // Version 8 and later use a two-byte name length, older versions one byte; the
                // name is padded to an even offset, then the object data is skipped.
                if (getExcelVersion() >= 8) {
                    len = getShort();
                }
                else {
                    len = get();
                }
                TextConverter tc = beginNoUnicode();
                sp.setName(readString(len));
                endNoUnicode(tc);
                if (m_nBuf_seeJavaDoc % 2 != 0) {
                    skip(1);
                }
	        }
	        skip(nObjDataLen);
	    }
	}

    /**
     * Brush, then pen, then one word that is read and ignored.
     */
    private void readOldObjRectangleBase(ShapeImpl t, ClientDataImpl ct) throws Exception {
        readOldObjBrush(t, ct);
        readOldObjPen(t, ct);
        getWord();
    }

    private void readOldObjBrush(ShapeImpl t, ClientDataImpl ct) throws Exception {
        byte back = getByte();
        byte fore = getByte();
        byte mode = getByte();
        // Automatic fill sets fixed fill properties. Otherwise the mode decides which byte becomes
        // the fill color and which the background: mode 1 uses foreground first, other modes swap
        // them.
        boolean bAuto = (get() & 0x1) != 0;
        if (bAuto) {
            t.putBool((short) 443, true);
            t.putInt((short) 384, 0);
            t.putInt((short) 385,
                com.f1j.drawing.Helpers.getMsoColor(m_book.getPalette(), 65));
            t.putInt((short) 387,
                com.f1j.drawing.Helpers.getMsoColor(m_book.getPalette(), 65));

        } else {
            t.putInt((short) 385,
                com.f1j.drawing.Helpers.getMsoColor(m_book.getPalette(),
                    fixClr(mode == 1 ? (int) fore : (int) back, 64)));
            t.putInt((short) 387,
                com.f1j.drawing.Helpers.getMsoColor(m_book.getPalette(),
                    fixClr(mode == 1 ? (int) back : (int) fore, 64)));
            GRObjectCompatibility.setDrawingPattern( t, (short)mode );
        }
        ct.m_bAutoFill = bAuto;
    }

    private void readOldObjPen(ShapeImpl t, ClientDataImpl ct) throws Exception {
        int penColor = fixClr(get(), 64);
        t.putInt((short) 448, com.f1j.drawing.Helpers.getMsoColor
                (m_book.getPalette(), penColor));
        // F1 files pass the raw pen style and weight to the compatibility helpers. Other files map
        // the pen type to a dash value and the weight code to a line width.
        if (isF1File()) {
            GRObjectCompatibility.setDrawingPenStyle( t, get() );
            GRObjectCompatibility.setDrawingPenWeight(t, getShort() );
        } else {
            int penType = get();
            // Pen types 5 and 255 mean no line, so line display is turned off instead of a dash
            // being set.
            if (penType != 5 &&
                penType != 255) {

                int dash;
                switch (penType) {
                case 1:
                    dash = 6;
                    break;
                case 2:
                    dash = 2;
                    break;
                case 3:
                    dash = 8;
                    break;
                case 4:
                    dash = 10;
                    break;
                case 6:
                case 7:
                case 8:
                    dash = 2;
                    break;
                default:
                    dash = 0;
                    break;
                }
                t.putInt((short) 462, dash);
            } else {
                // no line
                t.putBool((short) 508, false);
            }
            int penWeight;
            // Weight codes 1 to 3 map to 12700 times the code; any other code gives 0.
            switch (get()) {
            case 1:
                penWeight = 12700;
                break;
            case 2:
                penWeight = 25400;
                break;
            case 3:
                penWeight = 38100;
                break;
            default:
                penWeight = 0;
                break;
            }
            t.putInt((short) 459, penWeight);
        }
        // The last pen byte marks an automatic line color.
        ct.m_bAutoLine = (get() & 0x1) != 0;
    }

    private void readOldObjArrows(ShapeImpl t) throws Exception {
        // The arrow word holds style in bits 0 to 3, width in bits 4 to 7 and length in bits 8 to
        // 11. Each style sets a head at the start, the end or both.
        int w = getWord();
        int arrowStyle = (w & 0xF);
        int arrowWidth = (w & 0xF0) >> 4;
        int arrowLength = (w & 0xF00) >> 8;
        int startArrow = 0;
        int endArrow = 0;

        switch (arrowStyle) {
        case 1:
            endArrow = 5;
            break;
        case 2:
            endArrow = 1;
            break;
        case 3:
            endArrow = 5;
            startArrow = 5;
            break;
        case 4:
            endArrow = 1;
            startArrow = 1;
            break;
        case 5:
            endArrow = 2;
            break;
        case 6:
            endArrow = 3;
            break;
        case 7:
            endArrow = 4;
            break;
        case 8:
            startArrow = 5;
            break;
        case 9:
            startArrow = 1;
            break;
        case 10:
            startArrow = 2;
            break;
        case 11:
            startArrow = 3;
            break;
        case 12:
            startArrow = 4;
            break;
        case 13:
            endArrow = 2;
            startArrow = 2;
            break;
        case 14:
            endArrow = 3;
            startArrow = 3;
            break;
        case 15:
            endArrow = 4;
            startArrow = 4;
            break;
        default:
            break;
        }

        // Width and length are written only for ends that have a head.
        if (startArrow != 0) {
            t.putInt((short) 464, startArrow);
            t.putInt((short) 466, arrowWidth);
            t.putInt((short) 467, arrowLength);
        }

        if (endArrow != 0) {
            t.putInt((short) 465, endArrow);
            t.putInt((short) 468, arrowWidth);
            t.putInt((short) 469, arrowLength);
        }
    }

    /**
     * Turns off Unicode string decoding and makes sure a converter for the book's code page and a
     * conversion buffer exist. The returned converter must be passed to endNoUnicode.
     */
    protected TextConverter beginNoUnicode() {
        assert getBiffVersion() >= 8;
        m_bUnicode = false;
        TextConverter savedConverter = m_tc;
        if (m_tc == null) {
            m_tc = Locale.getTextConverter(m_sheet.getBook().getGroup().getCodePage());
        }
        if (m_cvtStringBuf == null) {
            m_cvtStringBuf = new byte[64];
        }
        return savedConverter;
    }

    /**
     * Restores the saved converter and always turns Unicode decoding back on, whatever it was
     * before beginNoUnicode.
     */
    protected void endNoUnicode(TextConverter savedConverter) {
        m_bUnicode = true;
        m_tc = savedConverter;
    }

    /**
     * Parses the sub-records of an OBJ that follows MSODRAWING. Each is a type word and a length;
     * after each one the buffer jumps to its end, so fields not read are skipped and reading past
     * the end is a corrupt file.
     */
    private ShapeImpl readObj(ShapeImpl sp) throws Exception {
        if (sp == null) {
            return null;
        }
        FormControl.Stub stub = null;
        ClientDataImpl cd = null;
        SUBRECORDS: while (bytesLeft() >= 4) {
            short ft = getShort();
            int cb = getWord();
            // Lengths longer than what is left are clamped.
            if (cb > bytesLeft()) {
                cb = bytesLeft();
            }
            int iEnd = cb + m_nBuf_seeJavaDoc;
            switch (ft) {
            case 0x00: // end
                break SUBRECORDS;
            case 0x04: // macro
                if (sp instanceof FormControl) {
                    FormControl control = (FormControl) sp;
                    skip(9);
                    FormControlImpl.Model model = (FormControlImpl.Model) control.getModel();
                    if (model != null) {
                        // The macro is a one-based defined name index. The name is marked as a
                        // runnable procedure and given to the control's model.
                        int iName = getInt() - 1;
                        assert iName < m_book.getDefinedNameCount();
                        DefinedName dn = m_book.getDefinedName(iName);
                        dn.m_bRun = true;
                        dn.m_bProc = true;
                        dn.m_nFuncGroup = 0;
                        model.setMacro(dn.getName());
                    }
                }
                break;
            case 0x0C: // scroll bar
                // Sub-records that need the common data (0x15) are ignored until it has been read,
                // since cd is null before that.
                if (cd != null && cd.m_fc != null && cd.m_fc.getModel() instanceof ScrollableFormControl) {
                    skip(4);
                    ScrollableFormControl model = (ScrollableFormControl) cd.m_fc.getModel();
                    model.setScrollbarValue(getShort());
                    model.setScrollbarMinValue(getShort());
                    model.setScrollbarMaxValue(getShort());
                    model.setScrollbarIncrement(getShort());
                    model.setScrollbarPage(getShort());
                    model.setScrollbarIsHorizontal(getShort() != 0);
                    model.setScrollbarWidth(getShort());
                    int flags = getWord();
                    model.setScrollbarIsDraw((flags & 1) != 0);
                    model.setScrollbarIsDrawSliderOnly((flags & 2) != 0);
                    model.setScrollbarIsTrackElevator((flags & 4) != 0);
                    model.setScrollbarIsNo3D((flags & 8) != 0);
                }
                break;
            case 0x0D:
                // This sub-record type makes the whole object return null.
                return null;
            case 0x0E: // cell link
                if (cd != null && cd.m_fc != null && cd.m_fc.getModel() instanceof FormControlListBoxModel) {
                    CalcFormula formula;
                    // F1 version 7 uses a formula index, older files inline tokens after a length
                    // and four skipped bytes.
                    if (getF1Version() >= kF1ReadVersion7) {
                        formula = readFormulaFromIndex(0);
                    } else {
                        short fmlaLen = getShort();
                        skip(4);
                        formula = readFormula(m_sheet, 0, 0, m_nBuf_seeJavaDoc, fmlaLen, bytesLeft(), 0);
                    }
                    if (formula != null) {
                        ((FormControlListBoxModel) cd.m_fc.getModel()).setCellLink(formula, false, false);
                    }
                }
                break;
            case 0x13: // list box data
                if (cd != null && cd.m_fc != null && cd.m_fc.getModel() instanceof FormControlListBoxModel) {
                    FormControlListBoxModel model = (FormControlListBoxModel) cd.m_fc.getModel();
                    CalcFormula formula = null;
                    if (getF1Version() >= kF1ReadVersion7) {
                        formula = readFormulaFromIndex(0);
                        if (formula != null) {
                            model.setRange(formula, false);
                        }
                    } else {
                        // Older files give the formula block its own size, and the buffer jumps to
                        // the end of that block after the formula is parsed.
                        short cbFmla = getShort();
                        if (cbFmla > 0) {
                            int iFmlaEnd = cbFmla + m_nBuf_seeJavaDoc;
                            short fmlaLen = getShort();
                            skip(4);
                            formula = readFormula(m_sheet, 0, 0, m_nBuf_seeJavaDoc, fmlaLen, bytesLeft(), 0);
                            if (formula != null) {
                                model.setRange(formula, false);
                            }
                            if (m_nBuf_seeJavaDoc > iEnd) {
                                throwCorruptFile();
                            }
                            m_nBuf_seeJavaDoc = iFmlaEnd;
                        }
                    }
                    getShort();
                    short iSel = getShort();
                    short lbsFlags = getShort();
                    model.setUse3dShading((lbsFlags & 8) == 0);
                    switch (cd.m_eType) {
                    case 20:
                        {
                            // Bit 0 marks a combo box with its own model. Handler type 1 keeps the
                            // model's handler and type 3 installs a filter handler; any other type
                            // drops the object.
                            if ((lbsFlags & 1) != 0) {
                                FcComboBox.Model comboModel = (FcComboBox.Model) model;
                                getShort();
                                short style = getShort();
                                comboModel.setType(style & 3);
                                comboModel.setUseSpecialColor((style & 8) != 0);
                                comboModel.setMaxLines(getShort());
                                comboModel.setMinWidth(getShort());
                                short handlerType = (short) ((lbsFlags & 0xF00) >> 8);
                                switch (handlerType) {
                                case 1:
                                    comboModel.getHandler().setType((short) 1);
                                    break;
                                case 3:
                                    comboModel.setHandler(new FilterComboBoxHandler(comboModel));
                                    break;
                                default:
                                    assert Debug.actrace("unsupported combobox handler type: " + handlerType);
                                    return null;
                                }
                                break;
                            }
                            // plain combo box, replace the shape
                            assert stub != null;
                            // Without that bit, the shape is replaced by a plain combo box built
                            // from the saved stub, and the macro, cell link and range already read
                            // are copied to the new model.
                            FormControlListBoxModel oldModel = model;
                            cd.setShape(sp = new FormControlComboBox(m_sheet, stub));
                            model = (FormControlListBoxModel) cd.m_fc.getModel();
                            model.setUse3dShading((lbsFlags & 8) == 0);
                            if (oldModel.getMacro() != null) {
                                sp.setMacro(oldModel.getMacro());
                            }
                            if (oldModel.getCellLinkFormula() != null) {
                                model.setCellLink(oldModel.getCellLinkFormula(), false, false);
                            }
                            if (formula != null) {
                                model.setRange(formula, false);
                            }
                            break;
                        }
                    default:
                        break;
                    }
                    // The stored selection is one-based.
                    model.setSelectionOneBased(iSel, false);
                }
                break;
            case 0x15: // common object data
                {
                    cd = new ClientDataImpl(sp);
                    cd.m_eType = getShort();
                    // Object type 30 on a group shape throws a recoverable exception, unless
                    // recovery for that case is already under way, in which case the type becomes
                    // 0.
                    if (cd.m_eType == 30 && sp.m_eType == 4) {
                        if (getFileRecoveryCookie() != FileRecovery.BAD_GROUP_OBJECT_TYPE) {
                            throw new RecoverableFileException(FileRecovery.BAD_GROUP_OBJECT_TYPE);
                        }
                        cd.m_eType = 0;
                    }
                    cd.m_nID = getWord();
                    int flags = getWord();
                    cd.m_bLocked = (flags & 1) != 0;
                    cd.setPrint((flags & 0x10) != 0);
                    cd.m_bAlwaysLocked = (flags & 0x100) != 0;
                    cd.m_bAutoFill = (flags & 0x2000) != 0;
                    cd.m_bAutoLine = (flags & 0x4000) != 0;
                    // Keeps the sheet's highest object ID so new objects get IDs that are not in
                    // use.
                    m_sheet.m_nLastObjID = Math.max(m_sheet.m_nLastObjID, cd.m_nID);
                    // Charts, buttons, list boxes and combo boxes replace the stub shape with a
                    // concrete class; a shape that is not a stub is a corrupt file.
                    switch (cd.m_eType) {
                    case 5:
                        {
                            if (!(sp instanceof FormControl.Stub)) {
                                throwCorruptFile();
                            }
                            ChartGraphicImpl g = new ChartGraphicImpl(m_sheet);
                            cd.setShape(sp = new GraphicFrameImpl((FormControl.Stub) sp, g));
                            break;
                        }
                    case 7:
                        if (!(sp instanceof FormControl.Stub)) {
                            throwCorruptFile();
                        }
                        cd.setShape(sp = new FormControlButton(m_sheet, (FormControl.Stub) sp));
                        break;
                    case 18:
                        if (!(sp instanceof FormControl.Stub)) {
                            throwCorruptFile();
                        }
                        cd.setShape(sp = new FormControlListBox(m_sheet, (FormControl.Stub) sp));
                        break;
                    case 20:
                        if (!(sp instanceof FormControl.Stub)) {
                            throwCorruptFile();
                        }
                        stub = (FormControl.Stub) sp;
                        cd.setShape(sp = new FcComboBox(m_sheet, (FormControl.Stub) sp));
                        break;
                    default:
                        break;
                    }
                    break;
                }
            default:
                break;
            }
            if (m_nBuf_seeJavaDoc > iEnd) {
                throwCorruptFile();
            }
            m_nBuf_seeJavaDoc = iEnd;
        }
        sp.m_cd = cd;
        // A chart's data follows as a substream, which is read now that the frame exists.
        switch (cd.m_eType) {
        case 5:
            {
                GraphicFrameImpl frame = (GraphicFrameImpl) sp;
                assert frame.getGraphic() instanceof ChartGraphicImpl;
                new BifChartReader((ChartGraphicImpl) frame.getGraphic(), this, false).read();
                break;
            }
        default:
            break;
        }
        return sp;
    }

    EscherReader getEscherReader() {
        if (m_escherReader == null) {
            m_escherReader = new EscherReader(this);
        }
        return m_escherReader;
    }

    @Override
    public int getMoreBytes(Object client) throws Exception {
        readRecord();
        if (m_nRecordType == 0x005D) {
            assert Debug.actrace("skipping OBJ record during MSODRAWING");
            readRecord();
        }
        if (m_nRecordType == 0x01B6) {
            assert Debug.actrace("skipping TXO record during MSODRAWING");
            skip(10);
            if (getWord() != 0) {
                readRecord();
                if (m_nRecordType != 0x003C) {
                    throwCorruptFile();
                }
                readRecord();
                if (m_nRecordType != 0x003C) {
                    throwCorruptFile();
                }
            }
            readRecord();
        }
        if (m_nRecordType == 0x007F) {
            assert Debug.actrace("skipping IMDATA record during MSODRAWING");
            getWord();
            getWord();
            skip(getInt());
            readRecord();
        }
        if (m_nRecordType == 0x0809) {
            skipBOFRec();
            readRecord();
        }
        if (m_nRecordType != 0x00EC && m_nRecordType != 0x00EB && m_nRecordType != 0x1066 && m_nRecordType != 0x003C) {
            throwCorruptFile();
        }
        // The whole record is handed over at once, and its length is returned.
        return m_nBuf_seeJavaDoc = m_nRecordLength_seeJavaDoc;
    }

    /**
     * Reads up to the matching EOF, recursing for each nested BOF so that an inner EOF does not
     * end the outer substream.
     */
    private void skipBOFRec() throws Exception {
        assert Debug.actrace("recursively skipping BOF records");
        while (m_nRecordType != 0x000A) {
            readRecord();
            if (m_nRecordType == 0x0809) {
                skipBOFRec();
            }
        }
    }

	/**
	 * Little-endian read of num bytes, up to four. Example: bytes 0x34, 0x12 with num 2 give
	 * 0x1234.
	 */
	public final int getInt(byte[] srcArray, int src, int num) {
		int result = 0;
		int shift = 0;
		while (shift < num) {
			result |= (srcArray[src] & 0xff) << (shift * 8);
			++shift;
			++src;
			}
		return result;
		}

    @Override
    public void initDrawingClient(DrawingClient client, com.f1j.drawing.DrawingImpl drawing) {
        SheetImpl.fromDrawingClient(client).setDrawing((DrawingImpl) drawing, this);
    }

    @Override
    public ClientAnchor readClientAnchor(Object client, byte[] data, int offset, int length) throws Exception {
        // Eighteen bytes: a flags word, then column, offset, row and offset words for each of the
        // two corners.
        if (length < 18) {
            throwCorruptFile();
        }
        ClientAnchorImpl ca = new ClientAnchorImpl();
        int flags = getInt(data, offset, 2);
        // Here bit 0 means do not move and bit 1 do not size, unlike the old object header.
        ca.m_bDontMove = (flags & 1) != 0;
        ca.m_bDontSize = (flags & 2) != 0;
        ca.setCol1(getInt(data, offset + 2, 2));
        ca.m_nC1 = (short) getInt(data, offset + 4, 2);
        ca.setRow1(getInt(data, offset + 6, 2));
        ca.m_nR1 = (short) getInt(data, offset + 8, 2);
        ca.setCol2(getInt(data, offset + 10, 2));
        ca.m_nC2 = (short) getInt(data, offset + 12, 2);
        ca.setRow2(getInt(data, offset + 14, 2));
        ca.m_nR2 = (short) getInt(data, offset + 16, 2);
        return ca;
    }

    @Override
    public ShapeImpl readClientData(Object client, ShapeImpl sp, byte[] data, int offset, int length) throws Exception {
        // Only this sheet's drawing is handled. The current record must be used up, and the next
        // must be an OBJ, whose parse may replace or drop the shape.
        if (client == m_sheet) {
            if (bytesLeft() != 0) {
                throwCorruptFile();
            }
            readRecord();
            if (m_nRecordType != 0x005D) {
                throwCorruptFile();
            }
            sp = readObj(sp);
            m_nBuf_seeJavaDoc = m_nRecordLength_seeJavaDoc;
        }
        return sp;
    }

    @Override
    public void readClientTextbox(Object client, ShapeImpl sp, byte[] data, int offset, int length) throws Exception {
        // Expects a TXO record. When there is text, two CONTINUE records follow, the first with
        // the text and the second with the runs.
        if (client == m_sheet) {
            if (bytesLeft() != 0) {
                throwCorruptFile();
            }
            readRecord();
            if (m_nRecordType != 0x01B6) {
                throwCorruptFile();
            }
            ClientTextboxImpl ct = new ClientTextboxImpl();
            readTXOFormats(ct);
            skip(6);
            short textLen = getShort();
            short cbRuns = getShort();
            skip(4);
            if (textLen > 0) {
                readRecord();
                if (m_nRecordType != 0x003C) {
                    throwCorruptFile();
                }
                String text = readString(textLen);
                readRecord();
                if (m_nRecordType != 0x003C) {
                    throwCorruptFile();
                }
                readTXORuns(ct.m_txt, text, cbRuns);
            }
            sp.setClientTextbox(ct, this);
            m_nBuf_seeJavaDoc = m_nRecordLength_seeJavaDoc;
        }
    }

    private void readTXOFormats(ClientTextboxImpl ct) throws Exception {
        MFText t = ct.m_txt;

		short align = getShort();

        // Bits 1 to 3 are horizontal alignment, bits 4 to 6 vertical, and bit 9 locks the text.
        short halign = (short)((align & 14) >> 1);
        short valign = (short)((align & 112) >> 4);
		t.setHorizontalAlignment(MFTextStyle.fixHorzAlignment(halign));
		t.setVerticalAlignment(MFTextStyle.fixVertAlignment(valign));

        ct.m_bLocked = (align & 0x200) != 0;
        t.setOrientationType(getShort());
    }

    private void readTXORuns(MFText t, String text, int cbRuns) throws Exception {
        // Each run takes eight bytes and the last eight bytes end the list. Example: 24 bytes give
        // 2 runs.
        int num = cbRuns > 0 ? (cbRuns / 8 - 1) : 0;
        Font[] f = new Font[num];
		int[] charPos = new int[num];
		for (int i = 0; i < num; i++) {
			charPos[i] = getWord();
			f[i]= Font.fromRWFont(m_fontBuilder.get(getWord()));
			skip(4);
		}
		skip(8);

        t.setText(text, f, charPos);
    }

    /**
     * The first area names its sheet; every further area is added without a sheet name, so all
     * share the first one's sheet. A count of 0 gives an empty region.
     */
    public Region readRegion() throws com.f1j.util.InvalidFileException, IOException {
        Region result = new Region();
        int count = getInt();
        if (count > 0) {
            String name = readString();
            int r1 = getInt();
            int c1 = getInt();
            int r2 = getInt();
            int c2 = getInt();

            result.set(m_book.findSheet(name), r1, c1, r2, c2);

            for (int i = 1; i < count; ++i) {
                result.add(getInt(), getInt(), getInt(), getInt());
            }
        }
        return result;
    }

    // CONDITIONAL FORMAT support

    public void readDifferentialFormat(DifferentialFormat fmt) throws Exception {
        // The DXFN object parses the record. Each of its parts is then copied into the
        // differential format property by property.
        DXFN dxfn = new DXFN(this);

        // number format
        DXFNum df = dxfn.dxfnum;
        fmt.setProperty(DifferentialProperty.NUMBER_FORMAT, df.ifmt, null);

        // font info
        DXFFntD font = dxfn.dxffntd;
        fmt.setProperty(DifferentialProperty.FONT_NAME, Helpers.toString(font.stFontName), null);
        fmt.setProperty(DifferentialProperty.FONT_SIZE_TWIPS, font.stxp.twpHeight, null);
        fmt.setProperty(DifferentialProperty.FONT_ITALIC, font.stxp.ts.ftsItalic, null);
        fmt.setProperty(DifferentialProperty.FONT_STRIKETHROUGH, font.stxp.ts.ftsStrikeout, null);
        fmt.setProperty(DifferentialProperty.FONT_BOLD, font.stxp.bls, null);
        fmt.setProperty(DifferentialProperty.FONT_UNDERLINE, font.stxp.uls, null);
        fmt.setProperty(DifferentialProperty.FONT_FAMILY, font.stxp.bFamily, null);
        fmt.setProperty(DifferentialProperty.FONT_CHARSET, font.stxp.bCharSet, null);
        fmt.setProperty(DifferentialProperty.FONT_COLOR, font.icvFore, null);

        // alignment
        DXFALC align = dxfn.dxfalc;
        fmt.setProperty(DifferentialProperty.ALIGNMENT_HORIZONTAL, align.alc, null);
        fmt.setProperty(DifferentialProperty.ALIGNMENT_WRAP, align.fWrap, null);
        fmt.setProperty(DifferentialProperty.ALIGNMENT_VERTICAL, align.alcv, null);
        // convert rotation to Format rotation angle
        Short orientationAngle = align.trot != null ?
            new Short((short) calculateOrientation(align.trot.shortValue())) : null;

        fmt.setProperty(DifferentialProperty.ALIGNMENT_ROTATION, orientationAngle, null);
        fmt.setProperty(DifferentialProperty.ALIGNMENT_ABSOLUTE_INDENT, align.cIndent, null);
        fmt.setProperty(DifferentialProperty.ALIGNMENT_SHRINK_TO_FIT, align.fShrinkToFit, null);
        fmt.setProperty(DifferentialProperty.ALIGNMENT_MERGE_CELLS, align.fMergeCell, null);
        fmt.setProperty(DifferentialProperty.ALIGNMENT_READING_ORDER, align.iReadingOrder, null);
        fmt.setProperty(DifferentialProperty.ALIGNMENT_RELATIVE_INDENT, align.iIndent, null);

        // borders
        DXFBdr border = dxfn.dxfbdr;
        fmt.setProperty(DifferentialProperty.BORDER_LEFT,
            SingleBorder.newInstance(border.dgLeft, border.icvLeft), null);

        fmt.setProperty(DifferentialProperty.BORDER_RIGHT,
            SingleBorder.newInstance(border.dgRight, border.icvRight), null);

        fmt.setProperty(DifferentialProperty.BORDER_TOP,
            SingleBorder.newInstance(border.dgTop, border.icvTop), null);

        fmt.setProperty(DifferentialProperty.BORDER_BOTTOM,
            SingleBorder.newInstance(border.dgBottom, border.icvBottom), null);

        // The leading argument is true when neither diagonal direction bit is present.
        fmt.setProperty(border.bitDiagDown == null && border.bitDiagUp == null,
            DifferentialProperty.BORDER_DIAGONAL,
            SingleBorder.newInstance(border.dgDiag, border.icvDiag), null);

        // Here the leading argument is true when the diagonal style or color is missing.
        fmt.setProperty(border.dgDiag == null || border.icvDiag == null,
            DifferentialProperty.BORDER_DIAGONAL_DOWN,
            border.bitDiagDown, null);

        fmt.setProperty(border.dgDiag == null || border.icvDiag == null,
            DifferentialProperty.BORDER_DIAGONAL_UP,
            border.bitDiagUp, null);

        // fill pattern
        DXFPat pat = dxfn.dxfpat;
        fmt.setProperty(DifferentialProperty.FILL_PATTERN, pat.fls, null);
        fmt.setProperty(DifferentialProperty.FILL_BACKGROUND_COLOR, pat.icvBackground, null);
        fmt.setProperty(DifferentialProperty.FILL_FOREGROUND_COLOR, pat.icvForeground, null);

        // protection
        DXFProt prot = dxfn.dxfprot;
        fmt.setProperty(DifferentialProperty.PROTECTION_LOCKED, prot.fLocked, null);
        fmt.setProperty(DifferentialProperty.PROTECTION_HIDDEN, prot.fHidden, null);
    }

    /**
     * Converts a stored rotation to an angle: 0 to 90 are unchanged, 91 to 180 become 90 - value
     * (135 gives -45), 255 becomes 91, and other values above 180 become 0.
     */
    private int calculateOrientation(int orient) {
        int angle;
        // convert rotation to Format rotation angle
        if (orient > 90) {
            if (orient > 180) {
                if (orient == 0xff)
                    angle = 91;
                else
                    angle = 0;
            } else {
                angle = 90 - orient;
            }
        } else {
            angle = orient;
        }
        return angle;
    }
    
    public InputStream getDataCacheStream() {
        return m_dataCacheStream;
    }

    /**
     * Fills an empty namespace with hash and name pairs; other records look names up by hash.
     */
    public void readNameSpace(NameSpace names) throws Exception {
        assert(names.getCount() == 0);
        int cntNames = getInt();
        for (int i = 0; i < cntNames; i++) {
            int nHash = getInt();
            names.addDirect(getString(), nHash);
        }
    }
    
    /**
     * Looks the index up in the value format builder, which the finally block of read() sets to
     * null.
     */
    public ValueFormat getValueFormat(int index) {
        return ValueFormat.fromRWValueFormat(m_valueFormatBuilder.get(index));
    }
}
