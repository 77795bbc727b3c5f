/*
 * Serializes a whole workbook into a binary record stream: either an Excel BIFF5/7/8 file or the
 * F1 format, whose record set and layouts change with getF1Version. writeExcel drives the run. It
 * starts the style indexers, then writes the globals section: BOF, passwords, window, fonts,
 * formats, XFs, styles, palette, sheet directory, shared strings, names, validation, report data
 * and cache sheets. It then writes each sheet body through writeSheet or writeChartSheet and, for
 * Excel, seeks back to patch the sheet offsets. Every record shares the base class buffer through
 * start, put* and write, so one record must be finished before the next starts. Drawing output
 * interleaves bytes from an EscherWriter, which calls back here to mark where OBJ and TXO records
 * are spliced in, and features a target cannot hold are dropped through setLostData.
 */
package com.f1j.ss;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.GrantExpressionsImpl;
import com.f1j.data.SharedDataSet;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.RSML;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.Oda3DataSet;
import com.f1j.data.query.Oda3ParameterImpl;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.query.OdaParameter;
import com.f1j.data.query.QueryInput;
import com.f1j.data.query.QueryInputLiteralImpl;
import com.f1j.data.query.QueryInputRPImpl;
import com.f1j.data.query.QueryOutput;
import com.f1j.data.query.QueryOutputDefNameImpl;
import com.f1j.data.query.QueryOutputRPImpl;
import com.f1j.data.source.DriverTemplateInfo;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Oda3Source;
import com.f1j.data.source.OdaConnection;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.EscherWriter;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.drawing.FormControl;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.GroupShapeImpl;
import com.f1j.drawing.Image;
import com.f1j.drawing.PictureImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.image.Decoder;
import com.f1j.image.DibDecoder;
import com.f1j.image.DibEncoder;
import com.f1j.image.Encoder;
import com.f1j.image.GenericBitmap;
import com.f1j.image.PngDecoder;
import com.f1j.imagex.EFormat;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.RTree;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.io.EncryptedOutputStream;
import com.f1j.io.Storage;
import com.f1j.nio.DynamicByteBuffer;
import com.f1j.office.PaletteMode;
import com.f1j.ss.biff.DXFN;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.matrix.Commands;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.reports.CallbackManagerImpl;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BuiltInStyleImpl;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.ss.styles.StyleImpl;
import com.f1j.ss.styles.StyleSheetImpl;
import com.f1j.util.AbstractIndexable;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.IndexedContainer;
import com.f1j.util.Indexer;
import com.f1j.util.Locale;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;
import com.f1j.util.RWSetIndexer;
import com.f1j.util.RWValueFormat;
import com.f1j.util.ShareableMap;
import com.f1j.util.ShareableSet;
import com.f1j.util.ValueFormat;
import com.obvivio.data.oda1.Oda1Param;
import com.obvivio.data.oda1.Oda1ParameterImpl;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.NameValue;
import com.obvivio.util.NativeDataType;
import com.obvivio.util.PropertiesHelper;
import com.obvivio.util.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Deflater;

/**
 * One instance writes one book. The lazily created sub-writers, the shared string table, the
 * shared-formula index and the drawing counters all keep state between the records of that single
 * run, so an instance is not meant to be shared between saves.
 */
public class BifBookWriter extends BifWriter
	implements com.obvivio.util.Writer, EscherWriterClient, com.f1j.io.Constants, com.f1j.ss.DrawingConstants
{
	/**
	 * Maps each text cell's CharBuffer to its SharedString entry. It is filled while the globals
	 * are written for non-F1 BIFF8 output and read back when LABELSST records need each text
	 * cell's index, so it must be complete before the first sheet is written.
	 */
	private Hashtable m_sst;

	/**
	 * Becomes a 0/1 flag record for BIFF8 targets; for earlier non-F1 targets it only adds an
	 * empty record when true.
	 */
	private boolean m_bDoubleStream;

	private Storage m_storage;

	/**
	 * Adds an extra empty record to the globals, but only when the target is an Excel file.
	 */
	private boolean m_bHasVBA;

	// The callback's view when it belongs to the book being written, otherwise the book's headless view.
	final BookViewInfo m_bookViewInfo;

	private static final int kSharedRangeCacheGrowBy = 256;

	/**
	 * Spatial index of the shared-formula blocks that buildSharedFormulas found on the current
	 * sheet. It is cleared for every sheet, and the pre-version-7 cell loop queries it to find the
	 * block that covers a shared formula cell.
	 */
	private AnchorIndex m_sharedFormulas;
	/**
	 * Per-column memo of the last shared-formula area that matched, indexed by column number.
	 * writeSheet clears it before each sheet, and the cell loop grows it in steps of 256 entries
	 * when a row reaches past its end.
	 */
	private TArea[] m_sharedRangeCache = new TArea[kSharedRangeCacheGrowBy];

	/**
	 * The hyperlink, matrix, pivot and data range sub-writers are each created by their getter on
	 * first use and are given this writer as their output target, so they append to the same
	 * record stream.
	 */
	private com.f1j.ss.hyperlink.BifWriter m_hyperlinkWriter;
	private com.f1j.ss.matrix.BifWriter m_matrixWriter;
	private com.f1j.ss.pivot.BifWriter m_pivotWriter;
	private com.f1j.data.BifWriter m_dataRangeWriter;

	/**
	 * Byte size of the formula index that writeFormulaIndex emits with putInt.
	 */
	public static final int kFormulaIndexLen = 4;

	/**
	 * State for writeOldObj: the sheet whose objects are being numbered and the last index handed
	 * out. Switching to another sheet restarts numbering, so each sheet's objects are numbered
	 * from 1.
	 */
	private SheetImpl m_objSheet;
	private int m_nObjIndex;
	/**
	 * Created on first use by getEscherWriter and reused for the drawing group, every sheet
	 * drawing and the selections.
	 */
	private EscherWriter m_escherWriter;
	/**
	 * Running count of drawing record bytes already closed by breakMSODrawingRecord.
	 * resumeMSODrawingRecord compares it with 8228 to choose how the drawing output is reopened.
	 */
	private int m_nMSODrawingBytes;

	/**
	 * Stores the storage and flags for later use. The callback's book view is used only when it
	 * belongs to this book, so a view from some other book never drives the window or sheet view
	 * records.
	 */
	public BifBookWriter(BookImpl book, Storage storage,  com.obvivio.io.OutputStream out, boolean bExternxFormat, DocumentType eInputWorkbookFormat, boolean bDoubleStream, boolean bHasVBA, DocumentSaveOptionsImpl saveOptions, DocumentSaveCallback callback) throws Exception {
		super(book, out, bExternxFormat, eInputWorkbookFormat, true, saveOptions, callback);
		BookViewInfo bvi = BookViewInfo.fromAPI(callback.getBookView());
		m_bookViewInfo = (bvi != null && bvi.getBook() == book) ? 
			bvi : book.getHeadlessBookViewInfo();
		m_storage = storage;
		m_bDoubleStream = bDoubleStream;
		m_bHasVBA = bHasVBA;
	}

	private com.f1j.data.BifWriter getDataRangeWriter() {
		if (m_dataRangeWriter == null) {
			m_dataRangeWriter = new com.f1j.data.BifWriter(this);
		}
		return m_dataRangeWriter;
	}

	private com.f1j.ss.hyperlink.BifWriter getHyperlinkWriter() {
		if (m_hyperlinkWriter == null) {
			m_hyperlinkWriter = new com.f1j.ss.hyperlink.BifWriter(this);
		}
		return m_hyperlinkWriter;
	}

	private com.f1j.ss.matrix.BifWriter getMatrixWriter() {
		if (m_matrixWriter == null) {
			m_matrixWriter = new com.f1j.ss.matrix.BifWriter(this);
		}
		return m_matrixWriter;
	}

	private com.f1j.ss.pivot.BifWriter getPivotWriter() {
		if (m_pivotWriter == null) {
			m_pivotWriter = new com.f1j.ss.pivot.BifWriter(this);
		}
		return m_pivotWriter;
	}

	public Storage getRootStorage() {
		return m_storage;
	}

	// Builds the file history bits of the BOF record from the book's edit history.
	private int getFileHistoryFlags(boolean bF1File) {
		// Bit 0 marks output that is not an F1 file, and the Excel edit flags add bits 3, 4, 5 and
		// 8. Example: an Excel target last edited by Excel for Windows gives 1 | 8 = 9.
		int flags = bF1File ? 0 : 1;
		if (m_book.m_bEditedByExcelWin) {
			flags |= 8;
		}
		if (m_book.m_bEditedByExcelMac) {
			flags |= 0x10;
		}
		if (m_book.m_bEditedByExcelBeta) {
			flags |= 0x20;
		}
		if (m_book.m_bEditedByExcelRISC) {
			flags |= 0x100;
		}
		// F1 files add their own history bits from bit 27 up, and 0x80000000 and 0x4000000 are set
		// unconditionally. A plain F1 file with no edit flags therefore yields 0x84000000.
		if (bF1File) {
			int f1Flags = flags | 0x80000000;
			if (m_book.m_bEditedByF1ActiveX) {
				f1Flags |= 0x40000000;
			}
			if (m_book.m_bEditedByStarOffice) {
				f1Flags |= 0x20000000;
			}
			if (m_book.m_bWasPreF181) {
				f1Flags |= 0x10000000;
			}
			if (m_book.m_bWasPreExcel97) {
				f1Flags |= 0x8000000;
			}
			flags = f1Flags | 0x4000000;
		}
		return flags;
	}

	/**
	 * Starts, fills and flushes one record in one of three layouts chosen by version: F1 version
	 * 11 and later, BIFF8, or BIFF5/7. bShortForm drops the build fields in the BIFF8 and BIFF5/7
	 * layouts. writeExcel passes its compression flag here, so compressed F1 output always gets
	 * the short form.
	 */
	public void writeBOF(short docType, boolean bShortForm) throws Exception {
		start(2057);
		if (getF1Version() >= kF1WriteVersion11) {
			// native F1 layout
			put((byte) 65);
			put((byte) 99);
			// From F1 version 12 a zero word is followed by both the write version and
			// kF1ReadVersion12_2; version 11 stores only the write version.
			if (getF1Version() >= kF1WriteVersion12) {
				putShort((short) 0);
				putShort((short) getF1Version());
				putShort((short) kF1ReadVersion12_2);
			} else {
				putShort((short) getF1Version());
			}
			putShort(docType);
			putShort((short) -10958);
			putShort((short) 3584);
			putInt(getFileHistoryFlags(true));
		} else if (getBiffVersion() >= 8) {
			// BIFF8 layout
			putShort((short) (getF1Version() >= kF1WriteVersion7 ? 1792 : 1536));
			putShort(docType);
			if (!bShortForm) {
				putShort((short) 6214);
				putShort((short) 1997);
				putInt(getFileHistoryFlags(isF1File()));
			}
			putInt(getF1Version() == kF1WriteVersion6 ? 6 : 518);
		} else {
			// BIFF5/7 layout
			m_iMaxStrLen = 255;
			putShort((short) 1280);
			putShort(docType);
			if (!bShortForm) {
				putInt(130814571);
			}
		}
		write();
	}

	/**
	 * One distinct string of the shared string table. Entries form a singly linked list in the
	 * order they were first seen. m_nIndex is the entry's zero-based position in that list, and
	 * that position becomes the LABELSST index written for each cell holding the text.
	 */
	public class SharedString {
		private CharBuffer m_cb;
		private int m_nIndex;
		private SharedString m_next;
	}

  /**
   * Writes the complete book for targetDocumentType. The style indexers started inside the try
   * must stay active until the finally block, because every font, format and XF index written in
   * sheet records comes from them. Records are emitted strictly in stream order. The only
   * back-patching is of the BOUNDSHEET stream offsets for Excel targets, done after all sheets are
   * written.
   */
  public void writeExcel(DocumentType targetDocumentType) throws Exception {

    assert m_book.assertValid();
    int startSheetIndex = -1;

    // Must run before any record is written, because getBiffVersion, isF1File and every version
    // test below read the document type set here; the next assertion checks the BIFF level agrees.
    setDocumentType(targetDocumentType, true);
    assert (getBiffVersion() < 8) == (targetDocumentType.getBiffVersion() < 8);

    // Formula One 3 and 6 workbook targets refuse any book with a password-protected sheet,
    // throwing F1Exception 65 before a single record is written.
    if (targetDocumentType == DocumentType.FORMULA_ONE_3_WORKBOOK
        || targetDocumentType == DocumentType.FORMULA_ONE_6_WORKBOOK) {
      for (int i = 0; i < m_book.getSheetCount(); i++) {
        if (m_book.getSheet(i).isPasswordProtected()) {
          throw new F1Exception((short) 65);
        }
      }
    }

    BasicLocaleInfo localeInfo = m_book.getGroup().getBasicLocaleInfo(isF1File() ? 1073741824 : 1073741825);

    // Compression applies only to F1 output. The same flag selects the short BOF form and drops
    // the stream-position placeholder from the sheet directory records.
    boolean bWriteCompressed = isF1File() && m_bCompressed;

    // View infos are fixed up and, for binary targets, the book is compacted before the indexers
    // start. The cache sheet numbering is reset to identity before cache sheets are written
    // further down.
    m_book.fixupViewInfos();

    if (!targetDocumentType.isOpenXML()) {
      m_book.compact();
    }

    assert m_book.assertValid();
    m_book.m_cacheSheets.setNewIndexToIdentity();

    // OpenXML targets write no font, format, XF, style or validation records here and so get no
    // indexers. The finally block tests the same condition before stopping them.
    FormatIndexer formatIndexer = targetDocumentType.isOpenXML() ? null : new FormatIndexer();

    RWStyleSheet docSS = m_book.getStyleSheetImpl().getRWStyleSheet(this);

    try {

      RWSetIndexer<RWValueFormat> valueFormatIndexer;
      RWSetIndexer<RWFont> fontIndexer;
      RWSetIndexer<RWValidationRule> validationRuleIndexer;

      if (targetDocumentType.isOpenXML()) {
        valueFormatIndexer = null;
        fontIndexer = null;
        validationRuleIndexer = null;
      } else {

        // Starting the style sheet indexers assigns the font, value format and validation indices
        // that the loops below iterate and that XF and cell records refer to.
        docSS.startIndexers(0x19, true);
        valueFormatIndexer = docSS.getValueFormatIndexer();

        // Gives every style and cell format its XF index (see FormatIndexer). Every later
        // getIndexerIndex call on a Format, in XF, style, column, row and cell records, depends on
        // it.
        formatIndexer.startIndexing();

        fontIndexer = docSS.getFontIndexer();

        validationRuleIndexer = docSS.getValidationRuleIndexer();
      }

      // Make sure the PivotGroupImpl is properly indexed
      if (m_book.hasPivotGroup()) {
        // Pivot indexes are reset here, before the pivot caches and pivot ranges are written later
        // in this method and in writeSheet.
        m_book.getPivotGroupImpl().resetIndexes();
      }

      // BOF.
      writeBOF((short) 5, bWriteCompressed);

      // F1 file version.
      if (isF1BeforeVersion11()) {
        // Only F1 files older than version 11 carry this separate version record. Version 6 and
        // later store the F1 version in it, older ones store zero.
        start(63465);
        if (getF1Version() >= kF1WriteVersion6) {
          putInt(getF1Version());
        }
        else {
          putInt(0);
        }

        // From version 7 the record adds the same history bits that getFileHistoryFlags(true)
        // builds.
        if (getF1Version() >= kF1WriteVersion7) {
          int mask = 0;
          if (m_book.m_bEditedByExcelWin) {
            mask |= 0x8;
          }
          if (m_book.m_bEditedByExcelMac) {
            mask |= 0x10;
          }
          if (m_book.m_bEditedByExcelBeta) {
            mask |= 0x20;
          }
          if (m_book.m_bEditedByExcelRISC) {
            mask |= 0x100;
          }

          mask |= 0x80000000;

          if (m_book.m_bEditedByF1ActiveX) {
            mask |= 0x40000000;
          }

          if (m_book.m_bEditedByStarOffice) {
            mask |= 0x20000000;
          }

          if (m_book.m_bWasPreF181) {
            mask |= 0x10000000;
          }

          if (m_book.m_bWasPreExcel97) {
            mask |= 0x8000000L;
          }

          mask |= 0x4000000L;

          putInt(mask);
        }

        write();
      }

      // Let's write the password.
      if (((getF1Version() < kF1WriteVersion11) && ((getF1Version() < kF1WriteVersion7) || !bWriteCompressed))
          || (getF1Version() >= kF1WriteVersion12)) {
        if ((m_strOpenPassword != null) && (m_strOpenPassword.length() > 0)) {
          // The cipher is given the stream position four bytes past the current one, and
          // m_bEncrypted is set only after the record itself has been written unencrypted.
          m_cipher = new BifCipher(m_book.getGroup(), getBiffVersion(), m_eEncryption, (int) (m_outputStream.getPosition() + 4), m_strOpenPassword);
          start(47);
          m_nBuf_seeJavaDoc += m_cipher.getFILEPASS(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc);
          write();
          m_bEncrypted = true;

          // The password and encryption kind are copied into m_readResults, so the book's read
          // results match what this save produced.
          m_book.m_readResults.m_strOpenPassword = m_strOpenPassword;
          m_book.m_readResults.m_eEncryption = m_eEncryption;
        }
      }
      else {
        // On this branch the record is always written. It holds the FILEPASS size and bytes when
        // an open password is set, or a single zero size word otherwise.
        start(63473);
        if ((m_strOpenPassword != null) && (m_strOpenPassword.length() > 0)) {

          m_cipher = new BifCipher(m_book.getGroup(), getBiffVersion(), m_eEncryption, 0, m_strOpenPassword);

          putShort((short) m_cipher.getSizeOfFILEPASS());
          m_nBuf_seeJavaDoc += m_cipher.getFILEPASS(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc);
          write();

          // From here on every byte goes through an EncryptedOutputStream wrapped around the
          // previous stream. The previous reference is released and replaced, so all later
          // records, including the final deflater output, pass through the cipher.
          EncryptedOutputStream out = new EncryptedOutputStream(m_outputStream, m_cipher);
          m_outputStream.release();
          m_outputStream = out;

          m_book.m_readResults.m_strOpenPassword = m_strOpenPassword;
          m_book.m_readResults.m_eEncryption = m_eEncryption;
        }
        else {
          putShort((short) 0);          // no encryption
          write();
        }
        // The Deflater and its 512-byte buffer exist only on this branch. The end of writeExcel
        // drains whatever compressed output the Deflater still holds.
        m_deflater = new Deflater();
        m_deflaterBuf = new byte[512];
      }

      // Write the user interface language of the creating application.
      if (!isF1File()) {
        // For BIFF8 targets, non-F1 output gets three small fixed records; the user name record
        // that follows is written for every Excel version.
        if (getBiffVersion() >= 8) {
          start(225);
          putShort((short) 1200);
          write();

          start(193);
          put((byte) 0);
          put((byte) 0);
          write();

          start(226);
          write();
        }

        start(92);
        writeString(m_book.getGroup().getUserName());
        // The user name record is padded with spaces to 114 bytes and ended with the characters F
        // and 1 when the name fits, giving 116 bytes in total. A longer name is only padded up to
        // 116. Example: 20 bytes of name data gets 94 spaces plus the two characters.
        if (m_nBuf_seeJavaDoc <= 114) {
          while (m_nBuf_seeJavaDoc < 114) {
            put((byte) ' ');
          }
          put((byte) 'F');
          put((byte) '1');
        }
        else {
          while (m_nBuf_seeJavaDoc < 116) {
            put((byte) ' ');
          }
        }
        write();
      }

      // A stored save password hash is kept when it still matches m_strSavePassword; otherwise a
      // new hash is computed and the current user name stored with it. Without a save password the
      // stored hash and user are cleared, so the read results mirror what this save wrote.
      if ((m_strSavePassword != null) && (m_strSavePassword.length() != 0)) {
        if ((m_book.m_readResults.m_nSavePassword == 0)
            || !m_book.m_readResults.testSavePassword(m_strSavePassword)) {
          m_book.m_readResults.m_nSavePassword = EncryptPassword.encryptPassword(m_strSavePassword, true, m_book.getGroup());
          m_book.m_readResults.m_strSavePasswordUser = m_book.getGroup().getUserName();
        }
        start(91);
        putShort((short) 0);
        putShort(m_book.m_readResults.m_nSavePassword);
        writeString(m_book.m_readResults.getSavePasswordUser());
        write();
      }
      else {
        m_book.m_readResults.m_nSavePassword = 0;
        m_book.m_readResults.m_strSavePasswordUser = null;
      }

      if (!isF1File()) {
        start(66);
        // BIFF8 targets record code page 1200 unconditionally; earlier Excel versions record
        // m_eCodePage.
        putShort(getBiffVersion() >= 8 ? (short) 1200 : m_eCodePage);
        write();

        if (getBiffVersion() >= 8) {
          start(353);
          putShort((short) (m_bDoubleStream ? 1 : 0));
          write();
        }
        else if (m_bDoubleStream) {
          start(354);
          write();
        }
      }

      if (m_bHasVBA && isExcelFile()) {
        start(211);
        write();
      }

      // The code name record exists for F1 version 11 and later and for Excel 8 and later. Each
      // sheet gets the same kind of record at the end of writeSheet.
      if ((getF1Version() >= kF1WriteVersion11) || (getExcelVersion() >= 8)) {
        start(442);
        writeString(m_book.m_strCodeName);
        write();
      }

      // Calculation Section

      CalcWriter cw = getCalcWriter();

      // Before BIFF8, extern sheets and defined names are written here. BIFF8 writes them later,
      // after the country record and the calc writer's supporting tables.
      if ((getBiffVersion() < 8) && (cw != null)) {
        cw.writeExternSheets(null, this);
        writeDefinedNames();
      }

      // Old F1 files cannot hold book protection, so it is only flagged as lost. Newer targets get
      // two flag words taken from protection-flag bits 30 and 31, and the password word. All three
      // are zero unless protection is enabled.
      if (isF1BeforeVersion11()) {
        if (m_book.m_bEnableProtection) {
          setLostData();
        }
      }
      else {
        start(25);
        putShort((short) (m_book.m_bEnableProtection
                          && (((m_book.getProtectionFlags() & 0x40000000) != 0))
                          ? 1
                          : 0));
        write();

        start(18);
        putShort((short) (m_book.m_bEnableProtection
                          && (((m_book.getProtectionFlags() & 0x80000000) != 0))
                          ? 1
                          : 0));
        write();

        // PASSWORD.
        start(19);
        putShort(m_book.m_bEnableProtection ? m_book.m_nProtectionPassword : 0);
        write();
      }

      // Window Section.

      if (isF1File()) {
        // bits is a scratch short array that the XF loop below reuses. Slots 0-4 start at 0 and
        // slots 5-9 at all ones, then the view options clear bits in slot 9 and set bits in slot
        // 4.
        for (int i = 0; i < 10; i++) {
          bits[i] = (short) (i < 5 ? 0 : -1);
        }

        if (!m_bookViewInfo.isScrollToLastRC()) {
          bits[9] &= ~0x01;
        }

        // Keeps only the tab bits that getShowTabs sets. Example: getShowTabs() of 2 gives the
        // mask ~0x0e | 0x04, so bit 0x04 survives while 0x02 and 0x08 are cleared.
        bits[9] &= (~0x0e) | (m_bookViewInfo.getShowTabs() << 1);

        if (!m_bookViewInfo.isShowEditBarCellRef()) {
          bits[9] &= ~0x10;
        }
        if (!m_bookViewInfo.isAllowDesigner()) {
          bits[9] &= ~0x20;
        }
        if (!m_bookViewInfo.isBorder()) {
          bits[9] &= ~0x40;
        }
        if (!m_bookViewInfo.isEditBarMinimized()) {
          bits[9] &= ~0x80;
        }

        if (m_book.m_bColWidthInTwips) {
          bits[4] |= 0x01;
        }

        if (m_bookViewInfo.isShowTypeMarkers()) {
          bits[4] |= 0x02;
        }

        if (m_bookViewInfo.isShowEditBar()) {
          bits[4] |= 0x04;
        }

        bits[10] = (short) m_bookViewInfo.getEditBarRows();
        bits[11] = (short) m_bookViewInfo.getEditBarPositionWidth();

        // The split ratio is stored in units of 1/500 with rounding: 0.5 becomes 250, and 0.3
        // becomes 150.
        bits[12] = (short) (m_bookViewInfo.getEditBarSplitXRatio() * 500 + 0.5);
        bits[13] = (short) m_bookViewInfo.getEditBarSplitRow();

        start(63466);
        putShorts(bits, 0, 14);
        write();
      }

      // Scroll bar flags are set when any sheet's view shows the bar. The loop visits sheets from
      // last to first, but it only ORs bits, so the order makes no difference.
      int flags = 0;

      int sheetCount = m_book.getSheetCount();
      while (sheetCount-- > 0) {
        SheetViewInfo svi = m_book.getSheetImpl(sheetCount).safeGetSheetViewInfo(m_bookViewInfo);
        if (svi.getShowVScrollbar() != 0) {
          flags |= 0x0010;
        }
        if (svi.getShowHScrollbar() != 0) {
          flags |= 0x0008;
        }
      }

      if (m_bookViewInfo.isHidden()) {
        flags |= 0x0001;
      }
      if (m_bookViewInfo.isIconic()) {
        flags |= 0x0002;
      }
      if (m_bookViewInfo.getShowTabs() != 0) {
        flags |= 0x0020;
      }

      // WINDOW1.
      start(61);
      {
        Rect r = m_bookViewInfo.getWindowRect();
        int w = r.right - r.left;
        int h = r.bottom - r.top;
        // A window rectangle with zero width or height is replaced by a 7200 by 4320 size at the
        // same left and top position.
        if ((w == 0) || (h == 0)) {
          w = 7200;
          h = 4320;
        }
        putShort((short) r.left);
        putShort((short) r.top);
        putShort((short) w);
        putShort((short) h);
      }

      // Flags.
      putShort((short) flags);

      // Active sheet.
      putShort((short) m_bookViewInfo.getActiveSheetIndex());

      // First shown sheet tab.
      putShort((short) m_bookViewInfo.getFirstShownSheetTab());

      // Selected sheets.
      putShort((short) m_bookViewInfo.getSheetTabsSelected());

      // Ratio of sheet tab/scroll bar.
      putShort((short) (m_bookViewInfo.getSheetTabRatio() * 1000));
      // The tab ratio just written was scaled by 1000 and truncated, so 0.6 is stored as 600.
      write();

      if (!isF1File()) {
        // HIDEOBJ.
        start(34);
        putShort((short) 0);
        write();
      }

      // PRECISION.
      start(14);
      // The stored flag is the negation of m_bPrecisionAsDisplayed, so a book that calculates with
      // full precision writes 1.
      putShort((short) b2i(!m_book.m_bPrecisionAsDisplayed));
      write();

      if (!targetDocumentType.isOpenXML()) {

        // FONTs.
        for (RWFont f : fontIndexer) {
          // Convert the underline style, including the accounting flag
          int uls = (byte) f.getUnderlineStyle().getStrokeCount();
          // The underline byte is the stroke count, plus 0x20 for accounting underlines when at
          // least one stroke exists. A double accounting underline becomes 2 | 0x20 = 0x22, and
          // any nonzero value also sets bit 0x04 of the flag word below.
          if ((uls > 0)
              && f.getUnderlineStyle().isAccounting()) {
            uls |= 0x20;
          }
          // Convert the RWFont flags to BIFF flags
          int flags2 = 0;
          if (f.isItalics()) {
            flags2 |= 0x02;
          }
          if (uls > 0) {
            flags2 |= 0x04;
          }
          if (f.isStrikethrough()) {
            flags2 |= 0x08;
          }
          if (f.isOutline()) {
            flags2 |= 0x10;
          }
          if (f.isShadow()) {
            flags2 |= 0x20;
          }
          // Font records go out in fontIndexer order, and that order defines the font indices the
          // XF records use. The colour becomes the nearest palette index, with the automatic
          // colour as fallback. The name length is prepared before writeString emits the name.
          start(49);
          putShort((short) f.getSize());
          putShort((short) flags2);
          putShort((short) getNearestPaletteIndex(f.getColor(), Font.automaticColor));
          putShort((short) (f.isBold() ? 700 : 400));  // bold=700, normal=400
          putShort((short) 0);                        // normal script
          put((byte) uls);
          put((byte) f.getFamily());
          put((byte) f.getCharset());
          put((byte) 0);                        // reserved
          put((byte) prepareString(f.getName(), 255));
          writeString();
          write();
        }

        // FORMATs.
        for (RWValueFormat format : valueFormatIndexer) {
          // Each FORMAT record pairs a value format's index with its text, unparsed in the locale
          // chosen at the top of this method for F1 or Excel output.
          start(1054);
          putShort((short) format.getIndex());
          writeString(docSS.unparseValueFormat(format, localeInfo));
          write();
        }

        // XFs.
        final int numBits = (getBiffVersion() >= 8) ? 8 : 6;
        // XFs go out in FormatIndexer order, so the n-th record matches XF index n. BIFF8 packs
        // eight words of bits and older versions six, and the first numBits words are cleared per
        // format so nothing leaks from the previous XF.
        for (Format fmt : formatIndexer) {
          assert fmt != null;

          for (int i = 0; i < numBits; i++) {
            bits[i] = 0;
          }

          if (fmt.isLocked()) {
            bits[0] |= 0x01;
          }
          if (fmt.isHidden()) {
            bits[0] |= 0x02;
          }
          if (fmt.isStyle()) {
            bits[0] |= 0x04;
          }
          if (fmt.is123Prefix()) {
            bits[0] |= 0x08;
          }

          // The parent index fills bits 4-15 of word 0. Styles use 0xfff, and cell formats use
          // their parent's XF index, or 0 when there is none. Example: parent index 15 gives
          // 0x0f0.
          int ixfParent = fmt.isStyle() ? 0xfff : (fmt.getParentFormat() == null ? 0 : fmt.getParentFormat().getIndexerIndex());
          bits[0] |= (ixfParent << 4) & 0xfff0;

          bits[1] = fmt.getHorizontalAlignment();
          if (fmt.isWrap()) {
            bits[1] |= 0x08;
          }

          bits[1] |= fmt.getVerticalAlignment() << 4;

          // Orientation is mapped differently.
          int orientation = fmt.getOrientation();
          // BIFF8 keeps angles: 91 becomes 0xff, and a negative angle a becomes 90 - a, so -45 is
          // stored as 135. Earlier versions only know -90 (2), 90 (3) and none, so every other
          // angle is written as 0.
          if (this.getBiffVersion() >= 8) {
            if (orientation == 91) { // special VERTICAL orientation
              orientation = 0xff;
            }
            else if (orientation < 0) { // rotated UP
              orientation = 90 - orientation;
            }
          }
          else {
            if (orientation == -90) {
              orientation = 2;
            }
            else if (orientation == 90) {
              orientation = 3;
            }
            else {
              orientation = 0;  // default none
            }
          }

          bits[1] |= orientation << 8;

          // The attribute-used bits live in word 2 for BIFF8 and in word 1 before it. XOR with
          // isStyle inverts their sense for styles: a cell format sets a bit when that group is
          // custom, a style sets it when the group is not custom.
          int flags3 = getBiffVersion() >= 8 ? 2 : 1;

          if (fmt.isCustomFormat() ^ fmt.isStyle()) {
            bits[flags3] |= 0x0400;
          }
          if (fmt.isCustomFont() ^ fmt.isStyle()) {
            bits[flags3] |= 0x0800;
          }
          if (fmt.isCustomAlignment() ^ fmt.isStyle()) {
            bits[flags3] |= 0x1000;
          }
          if (fmt.isCustomBorder() ^ fmt.isStyle()) {
            bits[flags3] |= 0x2000;
          }
          if (fmt.isCustomFill() ^ fmt.isStyle()) {
            bits[flags3] |= 0x4000;
          }
          if (fmt.isCustomProtection() ^ fmt.isStyle()) {
            bits[flags3] |= 0x8000;
          }
          // The fill is reduced to a pattern fill so it fits the record's pattern field and two
          // palette colour fields.
          PatternFill patternFill = fmt.getFill().makePatternFill();
          int pat = BifHelpers.patternType2Bif(patternFill.getPatternType());
          int colorForeground = getNearestPaletteIndex(patternFill.getForegroundColor(), PatternFill.automaticForegroundColor);
          int colorBackground = getNearestPaletteIndex(patternFill.getBackgroundColor(), PatternFill.automaticBackgroundColor);
          Border border = fmt.getBorder();
          // BIFF8 packing: word 3 holds four 4-bit border styles; word 4 the left and right
          // colours, 7 bits each, and the two diagonal flags; words 5-6 one 32-bit value built
          // below; word 7 the two fill colours.
          if (getBiffVersion() >= 8) {
            bits[2] |= (short) ((fmt.getIndent() & 0x0f) | ((fmt.getReadingOrder() << 6) & 0xc0));
            bits[3] = (short) (BifHelpers.borderStyle2Bif(border.getLeft().getStyle())
                               | (BifHelpers.borderStyle2Bif(border.getRight().getStyle()) << 4)
                               | (BifHelpers.borderStyle2Bif(border.getTop().getStyle()) << 8)
                               | (BifHelpers.borderStyle2Bif(border.getBottom().getStyle()) << 12));
            bits[4] = (short) (unfixBorderClr(border.getLeft())
                               | (unfixBorderClr(border.getRight()) << 7)
                               | ((border.isDiagonalDown() ? 0x4000 : 0))
                               | ((border.isDiagonalUp() ? 0x8000 : 0)));
            // Bit layout of this value: top colour in bits 0-6, bottom colour in 7-13, diagonal
            // colour in 14-20, diagonal style from 21 and pattern from 26. The low 16 bits go to
            // word 5 and the high 16 bits to word 6.
            int temp = unfixBorderClr(border.getTop())
                       | (unfixBorderClr(border.getBottom()) << 7)
                       | (unfixBorderClr(border.getDiagonal()) << 14)
                       | (BifHelpers.borderStyle2Bif(border.getDiagonal().getStyle()) << 21)
                       | (pat << 26);
            bits[5] = (short) (temp);
            bits[6] = (short) (temp >>> 16);
            bits[7] = (short) (colorForeground | (colorBackground << 7));
            if (fmt.isPivotRangeButton()) {
              bits[7] |= 0x4000;
            }
          }
          else {
            // Before BIFF8 the reading order has no field of its own: order 1 sets 0x80 in word 1,
            // order 2 sets 0x8000 in word 2, and any other value sets nothing.
            switch (fmt.getReadingOrder()) {
              case 1:
                bits[1] |= 0x80;
                break;

              case 2:
                bits[2] |= 0x8000;
                break;

              default:
                break;
            }
            bits[2] |= colorForeground;
            bits[2] |= colorBackground << 7;
            if (fmt.isPivotRangeButton()) {
              bits[2] |= 1 << 13;
            }
            bits[3] = (short) (pat
                               | (BifHelpers.borderStyle2Bif(border.getBottom().getStyle()) << 6)
                               | (unfixBorderClr(border.getBottom()) << 9));
            bits[4] = (short) (BifHelpers.borderStyle2Bif(border.getTop().getStyle())
                               | (BifHelpers.borderStyle2Bif(border.getLeft().getStyle()) << 3)
                               | (BifHelpers.borderStyle2Bif(border.getRight().getStyle()) << 6)
                               | (unfixBorderClr(border.getTop()) << 9));
            bits[5] = (short) (unfixBorderClr(border.getLeft()) | (unfixBorderClr(border.getRight()) << 7));
          }

          start(224);

          // These checks run only with assertions enabled. A failure is traced and logged instead
          // of thrown, so a mismatch never stops the save.
          try {
            assert formatIndexer.getFormat(fmt.getIndexerIndex()) == fmt;
            assert fmt.getParentFormat() == null || formatIndexer.getFormat(fmt.getParentFormat().getIndexerIndex()) == fmt.getParentFormat();
          }
          catch (Throwable e) {
            assert Debug.actrace("Got exception e=" + e);
            assert Debug.logException(e);
          }

          putShort((short) fmt.getFont().getIndexerIndex());
          putShort((short) fmt.getValueFormat().getIndexerIndex());
          putShorts(bits, 0, numBits);
          // F1 files append the legacy validation rule index and the input mask index to every XF.
          if (isF1File()) {
            putShort((short) fmt.getValidationRule().getLegacyNewIndex());
            putShort((short) fmt.getInputMaskIndex());
          }

          write();
        }

        final ShareableMap styleFormatMap = m_book.getStyleSheetImpl().getStyleFormatMap();

        Set keySet = styleFormatMap.keySet();
        StyleImpl[] keys = (StyleImpl[]) keySet.toArray(new StyleImpl[keySet.size()]);
        // Built-in styles first, ordered by their BIFF id (and level), then the others by name
        Arrays.sort(keys, new Comparator<StyleImpl>() {
          public int compare(StyleImpl styleA, StyleImpl styleB) {
            // A style without a BIFF built-in id sorts after every style that has one, and such
            // styles compare by name ignoring case. Two built-ins compare by id, and row or column
            // level styles with the same id compare by level, so COL_LEVEL 2 precedes COL_LEVEL 3.
            if (!styleA.isBuiltInStyle() || (BifHelpers.builtInStyle2Bif(styleA.getBuiltInStyle()) == null)) {
              return styleB.isBuiltInStyle() && (BifHelpers.builtInStyle2Bif(styleB.getBuiltInStyle()) != null)
                     ? 1
                     : styleA.getName().compareToIgnoreCase(styleB.getName());
            }
            if (!styleB.isBuiltInStyle() || (BifHelpers.builtInStyle2Bif(styleB.getBuiltInStyle()) == null)) {
              return -1;
            }
            int result = BifHelpers.builtInStyle2Bif(styleA.getBuiltInStyle()) - BifHelpers.builtInStyle2Bif(styleB.getBuiltInStyle());
            if ((result == 0)
                && ((styleA.getBuiltInStyle() == BuiltInStyleImpl.ROW_LEVEL)
                    || (styleA.getBuiltInStyle() == BuiltInStyleImpl.COL_LEVEL))) {
              result = styleA.getLevel() - styleB.getLevel();
            }

            return result;
          }
        });

        // Each STYLE record points at the style's XF. Built-ins set 0x8000 in the index and then
        // store their id and level minus one, so level 3 is stored as 2. Other styles store their
        // name instead.
        for (StyleImpl key : keys) {
          Format format = (Format) styleFormatMap.get(key);
          start(659);
          Integer builtinBiffByteAsInteger = key.isBuiltInStyle() ? BifHelpers.builtInStyle2Bif(key.getBuiltInStyle()) : null;
          if (builtinBiffByteAsInteger != null) {
            putShort((short) (format.getIndexerIndex() | 0x8000));
            putByte(builtinBiffByteAsInteger.byteValue());
            putByte((byte) key.getLevel() - 1);
          }
          else {
            putShort((short) format.getIndexerIndex());
            putString(key.getName());
          }

          write();
        }
      }


      PaletteImpl pal = m_book.getPalette();
      // The palette is written for F1 only in legacy palette mode, and for Excel only when it
      // differs from the standard palette.
      boolean savePalette = isF1File() ? (m_book.getStyleSheetImpl().getPaletteMode() == PaletteMode.LEGACY)
                                       : (!pal.isStandardPalette());
      if (savePalette) {
        if (isF1File()) {
          assert Debug.actrace("Writing legacy palette");
        } else {
          assert Debug.actrace("Writing non-standard palette");
        }

        // PALETTE.
        // 56 colors
        start(146);
        // Palette entries 8 through 63 are written: 56 colours of four bytes each, holding red,
        // green, blue and a zero byte.
        putShort((short) 56); // count
        for (int i = 8; i <= 63; i++) {
          int rgb = pal.getRGB(i);
          put((byte) PaletteImpl.getRValue(rgb));
          put((byte) PaletteImpl.getGValue(rgb));
          put((byte) PaletteImpl.getBValue(rgb));
          put((byte) 0);     // alpha not used
        }
        write();
      }

      // Excel targets write the pivot caches before the sheet directory; F1 files write them
      // later, after the calc writer's supporting tables.
      if (!isF1File()) {
        // Write the pivot caches.
        if (m_book.hasPivotGroup() && m_book.getPivotGroupImpl().getCacheCount() > 0) {
          getPivotWriter().writeCaches();
        }
      }

      // Write BOUNDSHEETS
      for (int index = 0; index < m_book.getSheetCount(); index++) {
        // For Excel targets the record's start position is saved. The stream offset placeholder
        // sits 4 bytes after it, and the patch loop after the sheets overwrites it with the
        // sheet's BOF position.
        SheetImpl sheet = m_book.getSheetImpl(index);
        if (!isF1File()) {
          // Save the position of the BOUNDSHEET record to be patched later.
          sheet.m_nBoundSheetRecordPos = getPosition();
        }
        start(133);
        if (!bWriteCompressed) {
          // Placeholder for the stream position, patched later.
          putInt(0);        // stream position, 4 bytes
        }
        put((byte) sheet.m_eHiddenState);                 // sheet state
        // Sheet type 1 maps to 2, or to 0 with lost data for F1 before version 7. Type 2 maps to
        // 1, and every other type to 0. The per-sheet BOF below uses the same split, with the
        // values 32, 64 and 16.
        int sheetTypeINT = 0;
        switch (sheet.m_eSheetType) {
          case 1:
            if (isF1File() && (getF1Version() < kF1WriteVersion7)) {
              setLostData();
              sheetTypeINT = 0;
            }
            else {
              sheetTypeINT = 2;
            }
            break;

          case 2:
            sheetTypeINT = 1;
            break;

          default:
            sheetTypeINT = 0;
            break;
        }

        put((byte) sheetTypeINT);                      // sheet type
        put((byte) prepareString(sheet.getName(), 255));
        writeString();
        write();
      }

      // totChars counts every text cell visited, duplicates included, while uniqueStrCount ends up
      // as the length of the SharedString list. Both stay 0 unless the shared string table is
      // built below.
      int totChars = 0;
      int uniqueStrCount = 0;
      int numBuckets = 0;

      if (getExcelVersion() >= 8) {
        m_sst = new Hashtable();
      }

      SharedString list = null;
      SharedString last = null;

      if (getBiffVersion() >= 8) {

        // BIFF8 targets write the UI and format locale country codes. Then, when a calc writer
        // exists, come its external tables, and from F1 version 7 its shared fields, groupings,
        // names, references and formulas. prepareAllTablesForWrite runs before any of them.
        start(140);
        putShort((short) Locale.getCountryCode(m_book.getGroup().getUILocale()));
        putShort((short) Locale.getCountryCode(m_book.getGroup().getFormatLocale()));
        write();

        if (cw != null) {
          cw.prepareAllTablesForWrite();
          cw.writeSupBooks(this);
          if (getF1Version() >= kF1WriteVersion7) {
            cw.writeSharedFields(this);
            cw.writeSharedGroupings(this);
            cw.writeSharedVNames(this);
            cw.writeSharedVRefs(this);
            cw.writeFormulas(this);
          }
        }

        if (isF1File() && m_book.hasPivotGroup() && m_book.getPivotGroupImpl().getCacheCount() > 0) {
          getPivotWriter().writeCaches();
        }

        writeDefinedNames();

        if (!isF1File()) {
          start(0x01c1);
          putShort((short) 449);
          putShort((short) 0);
          putShort((short) -16862);
          putShort((short) 1);
          write();
        }

        // DrawingGroup
        if (m_book.hasDrawingGroup() && !m_book.getDrawingGroupImpl().isTransient() && ((getF1Version() >= kF1WriteVersion11) || !isF1File())) {
          // The drawing group is written only when it exists and is not transient, and only for
          // Excel or F1 version 11 and later. Its bytes come from the shared EscherWriter.
          start(235);
          ByteBuffer bb = getEscherWriter().write(m_book.getDrawingGroupImpl());
          writeByteBuffer(bb, bb.limit());
          write();
        }

        if (!isF1File()) {
          // Builds the shared string table from every sheet's plain text cells, skipping formulas
          // and anything outside m_iMaxRow and m_iMaxCol. Equal texts share one entry. Example:
          // cells holding a, b and a give totChars 3 and the entries a=0 and b=1.
          m_sst.clear();
          for (int si = 0; si < m_book.getSheetCount(); si++) { // must write SST for all sheets
            SheetImpl sheet = m_book.getSheetImpl(si);
            for (int rn = 0; rn < sheet.getRowCount(); rn++) {
              // A row past the row limit ends the scan of its sheet, and a column past the column
              // limit ends the scan of its row; both are flagged as lost data.
              if (rn > m_iMaxRow) {
                setLostData();
                break;
              }
              Row row = sheet.getRow(rn);
              if (row != null) {
                int cn = row.getCell1();
                if (cn != -1) { // -1 means the row has no cells
                  for (int ic = cn; ic <= row.getCell2(); ic++) {
                    Cell cell = row.getCell(ic);
                    if (ic > m_iMaxCol) {
                      setLostData();
                      break;
                    }
                    if ((cell == null) || cell.isFormula() || !cell.isText()) {
                      continue;
                    }
                    totChars++;
                    if (m_sst.get(cell.m_text) == null) {
                      SharedString elem = new SharedString();
                      // init entry
                      elem.m_cb = cell.m_text;
                      elem.m_next = null;
                      if (last == null) {
                        elem.m_nIndex = 0;
                        last = elem;
                        list = elem;
                      }
                      else {
                        // add to list
                        elem.m_nIndex = 1 + last.m_nIndex;
                        last.m_next = elem;
                        last = elem;
                      }
                      m_sst.put(cell.m_text, elem);
                    }
                  }
                }
              }
            }
          }
          // need to calc bucket sizes...
          uniqueStrCount = last == null ? 0 : last.m_nIndex + 1;
          int numStrPerBucket = 0;
          // Bucket sizing for the EXTSST index: about one bucket per 15 strings, at most 127
          // buckets and at least 8 strings per bucket, after which the bucket count is recomputed.
          // Example: 2000 strings give 134 buckets, capped to 127, then 16 strings per bucket and
          // finally 125 buckets. 100 strings give 7 buckets of 15, and 5 strings one bucket of 8.
          numBuckets = uniqueStrCount == 0 ? 1 : (uniqueStrCount + 15 - 1) / 15;
          if (numBuckets > 127) {
            numBuckets = 127;
          }
          numStrPerBucket = (uniqueStrCount + numBuckets - 1) / numBuckets;
          if (numStrPerBucket < 8) {
            numStrPerBucket = 8;
          }

          if (uniqueStrCount != 0) {
            numBuckets =
                (uniqueStrCount + numStrPerBucket - 1)
                / numStrPerBucket;
          }

          int[] bucketRecordPos = new int[numBuckets];
          int[] bucketRecordFirstStr = new int[numBuckets];

          // SST.
          start(252);

          putInt(totChars);       // cstTotal
          putInt(uniqueStrCount); // cstUnique

          // Each bucket records the absolute stream position of its first string and that string's
          // offset inside the current record buffer. Bucket 0 is seeded before the loop so it is
          // set even when there are no strings.
          bucketRecordPos[0] = getPosition() + m_nBuf_seeJavaDoc;
          bucketRecordFirstStr[0] = m_nBuf_seeJavaDoc;

          for (SharedString elem = list; elem != null; elem = elem.m_next) {
            if ((elem.m_nIndex % numStrPerBucket) == 0) {
              int bINT = elem.m_nIndex / numStrPerBucket;
              bucketRecordPos[bINT] = getPosition() + m_nBuf_seeJavaDoc;
              bucketRecordFirstStr[bINT] = m_nBuf_seeJavaDoc;
            }
            CharBuffer cb = elem.m_cb;
            // Worst-case size of the string: 3 header bytes and two bytes per character, plus 2
            // and then 4 per font run for rich text. Example: plain abc needs 9 bytes. When less
            // space than that remains in the buffer, forceContinue is called before the string is
            // written.
            int strSizeAlloc = 3 + 2 * cb.getLength();
            MFTextRuns runs = MFCharBuffer.getTextRuns(cb);
            if ((runs != null) && (runs.getNumFonts() != 0)) {
              strSizeAlloc += 2 + runs.getNumFonts() * 4;
            }
            if ((iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) < strSizeAlloc) {
              forceContinue();
            }

            putShort((short) prepareString(elem.m_cb));
            writeString();
          }

          write();  // flush

          // put bucket record offsets to table
          assert bucketRecordPos[numBuckets - 1] != 0;
          // EXTSST.
          start(255);
          // EXTSST holds the strings-per-bucket count, then for each bucket its stream position,
          // its offset within the record and a zero padding word.
          putShort((short) numStrPerBucket);
          for (int bINT = 0; bINT < numBuckets; bINT++) {
            putInt(bucketRecordPos[bINT]);
            putShort((short) bucketRecordFirstStr[bINT]);
            putShort((short) 0);  // padding
          }
          write();
        }
      }

      // Validation rules.
      if (!targetDocumentType.isOpenXML()) {

        // Validation rules go out in validation indexer order. F1 version 6 and later writes a
        // record with the text and formula. F1 before version 11 also writes the legacy record,
        // with the text stored one byte per character and ended by a zero byte. Excel cannot hold
        // rule formulas, so any rule with one flags lost data.
        for (RWValidationRule rwRule : validationRuleIndexer) {
          ValidationRule vrule = ValidationRule.fromRWValidationRule(rwRule);

          if (isF1File()) {
            if (getF1Version() >= kF1WriteVersion6) {
              start(63485);
              writeString(vrule.m_text);
              if (getF1Version() >= kF1WriteVersion7) {
                writeFormulaIndex(vrule.m_formula);
              }
              else {
                int len = prepareFormula(vrule.m_formula, 0, 0, 0);
                putShort((short) len);
                writeFormula();
              }
              write();
            }

            if (this.isF1BeforeVersion11()) {
              short textLen = (short) (vrule.m_text != null ? vrule.m_text.length() : 0);
              start(63484);
              putShort(textLen);
              if (getF1Version() >= kF1WriteVersion7) {
                writeFormulaIndex(vrule.m_formula);
              }
              else {
                // Below version 7 the prepared formula's length comes first, and writeFormula
                // emits the formula bytes after the zero-terminated text.
                int len = prepareFormula(vrule.m_formula, 0, 0, 0);
                putShort((short) len);
              }
              // write single byte string
              for (int i = 0; i < textLen; i++) {
                // Each character is truncated to its low byte.
                m_buf_seeJavaDoc[ m_nBuf_seeJavaDoc++ ] = (byte) vrule.m_text.charAt(i);
              }
              put((byte) 0);
              if (getF1Version() < kF1WriteVersion7) {
                writeFormula();
              }
              write();
            }
          }
          else { // Excel
            if (vrule.m_formula != null) {
              setLostData();
            }
          }
        }
      }

      // Report globals, parameters, data sources and the book's default data set exist only from
      // F1 version 7, and not for VIEW documents. Other targets flag lost data when the book has
      // more than one data source, or a single source without a data set cache.
      if (getF1Version() >= kF1WriteVersion7 && getDocumentRole() != DocumentRole.VIEW)  {
        writeReportGlobals(startSheetIndex);
        writeReportParameters();
        writeDataSources();
        writeDefaultDataSet(null);
      }
      else {
        Source[] dataSources = m_book.getDataSourceCollection().get();
        if ((dataSources != null) && (  (dataSources.length > 1)
                                      ||((dataSources.length == 1) && !m_book.getDataSourceCollection().hasDataSetCache()))) {
          setLostData();
        }
      }

      // Report functions are written only from F1 version 12 for documents other than VIEW; any
      // other target with a report functions group flags lost data.
      if (getF1Version() >= kF1WriteVersion12 && getDocumentRole() != DocumentRole.VIEW) {
        if (m_book.hasReportFunctionsGroup()) {
          com.f1j.ss.matrix.BifWriter functionWriter = getMatrixWriter();
          functionWriter.write(m_book.getMatrixGroupImpl());
        }
      }
      else {
        if (m_book.hasReportFunctionsGroup()) {
          setLostData();
        }
      }

      // CacheSheets
      if (m_book.m_cacheSheets.getSize() > 0) {
        // Cache sheets are written inside the globals section, each as its own BOF, sheet body and
        // end record. Old F1 versions use the supplemental record with subtype 8 and newer ones
        // their own record; both carry the cache sheet count.
        if ((getF1Version() >= kF1WriteVersion7) && (getDocumentRole() != DocumentRole.VIEW) ) {
          if (this.isF1BeforeVersion11()) {
            start(63454);
            putShort((short) 8);
          }
          else {
            start(63450);
          }
          putShort((short) (m_book.m_cacheSheets.getSize()));
          write();

          for (int ics = 0; ics < m_book.m_cacheSheets.getSize(); ics++) {
            SheetImpl sheet = m_book.getCacheSheet(ics).getSheet();
            assert sheet.m_eSheetType == 3;
            if (!bWriteCompressed) {
              sheet.m_nBOFRecordPos = getPosition();
            }
            writeBOF((short) 16, bWriteCompressed);
            writeSheet(sheet);
            start(10);
            write();
          }
        }
        else {
          setLostData();
        }
      }


      // End of Globals.
      start(10);
      write();


      // Write each sheet.
      for (int index = 0; index < m_book.getSheetCount(); index++) {

        // Sheets follow the globals in book order. Excel targets remember each BOF position for
        // the BOUNDSHEET patch below.
        SheetImpl sheet = m_book.getSheetImpl(index);

        if (!isF1File()) {
          sheet.m_nBOFRecordPos = getPosition();
        }

        // The BOF type is 16 by default, 32 for sheet type 1 (unless old F1 drops it and keeps 16)
        // and 64 for type 2. Only type 32 is routed to writeChartSheet; all others go through
        // writeSheet.
        int bofTypeINT = 16;
        switch (sheet.m_eSheetType) {
          case 1:
            if (isF1File() && (getF1Version() < kF1WriteVersion7)) {
              setLostData();
              break;
            }
            bofTypeINT = 32;
            break;

          case 2:
            bofTypeINT = 64;
            break;

          default:
            break;
        }

        // BOF.
        writeBOF((short) bofTypeINT, bWriteCompressed);

        if (bofTypeINT == 32) {
          writeChartSheet(sheet);
        }
        else {
          writeSheet(sheet);
        }

        // End of this sheet section.
        start(10);
        write();
      }

      // Seeks to 4 bytes past each saved BOUNDSHEET start and overwrites the placeholder with the
      // sheet's BOF position. The record buffer is borrowed as a 4-byte scratch area and reset to
      // empty afterwards, so no partial record remains.
      if (!isF1File()) {
        // Patch the position of the BOUNDSHEET records.
        for (int index = 0; index < m_book.getSheetCount(); index++) {
          SheetImpl sheet = m_book.getSheetImpl(index);

          // Seek to the stream position field of the BOUNDSHEET record
          m_outputStream.seek(sheet.m_nBoundSheetRecordPos + 4);

          m_nBuf_seeJavaDoc = 0;
          putInt(sheet.m_nBOFRecordPos);
          assert m_nBuf_seeJavaDoc == 4;
          m_outputStream.write(m_buf_seeJavaDoc, 0, 4);

          m_nBuf_seeJavaDoc = 0;
        }
      }

      // Finishing the Deflater and looping until it reports finished drains every compressed byte
      // it still holds. This must happen after the last record has been written.
      if (m_deflater != null) {
        m_deflater.finish();

        int size;
        while (!m_deflater.finished()) {
          size = m_deflater.deflate(m_deflaterBuf);
          if (size > 0) {
            m_outputStream.write(m_deflaterBuf, 0, size);
          }
        }
      }

      // Remove any excess sheets from the end.
      if (startSheetIndex > 0) {
        m_book.deleteSheets(startSheetIndex, m_book.getSheetCount() - startSheetIndex);
      }

      // Features the calc writer could not express are reported as lost data once everything else
      // is written.
      if (cw != null && cw.hadUnsupportedFeature()) {
        setLostData();
      }

    } finally {
      // The indexers are released even when writing fails. OpenXML targets never started them, and
      // formatIndexer is null for them.
      if (!targetDocumentType.isOpenXML()) {
        docSS.dispose();
        formatIndexer.stopIndexing();
      }
    }
  }
    /**
     * Writes the shared default data set reference for the book (sheet null, sheet field -1) or
     * for one sheet (its position in the book). Nothing is written when no default data set
     * exists.
     */
    private void writeDefaultDataSet(SheetImpl sheet) throws Exception
    {
        SharedDataSet dataSet;

        if(sheet == null)
            dataSet = getBook().getSharedDefaultDataSet();
        else
            dataSet = sheet.getSharedDefaultDataSet();

        if(null != dataSet)
        {
            this.start(63434);
            this.putShort(sheet==null?-1:(short)this.getBook().find(sheet));
            this.putInt(dataSet.getShareableName().getLegacyNewIndex());
            this.write();
        }
    }

    /**
     * Hands the sheet's chart graphic to a BifChartWriter. A chart sheet without a graphic writes
     * nothing and, with assertions on, fails the assertion.
     */
    private void writeChartSheet(SheetImpl sheet) throws Exception
    {
        ChartGraphicImpl chart = sheet.getChartSheetGraphic();

        if(chart != null)
        {
            BifChartWriter bifChartWriter = new BifChartWriter(chart, this, true);
            bifChartWriter.writeChart();
        }
        else
        {
            assert(false) : "Chart sheet has no objects in it";
        }
    }

    /**
     * Searches for rectangular blocks of identical unshared formulas and
     * marks them as shared.
     */
    public void buildSharedFormulas(SheetImpl sheet)
    {
        // F1 output never uses shared formulas, so only Excel targets search for blocks.
        if(this.isF1File())
            return;

        // The index is reused and cleared for every sheet, so it only ever holds the current
        // sheet's blocks.
        if(m_sharedFormulas == null)
            m_sharedFormulas = new AnchorIndex();
        else
            m_sharedFormulas.clear();

        int row;
        Row row1;
        Row rowLast; // kludge to avoid always fetching the row data twice

        // rowLast carries the next row into the following iteration, so each row is fetched only
        // once. col1Last and col2Last give that next row's cell span, or -1 when there is no next
        // row.
        for(rowLast = sheet.getRow(0), row = 0; row < sheet.getRowCount(); ++row)
        {
            row1 = rowLast;
            rowLast = row < sheet.getRow2() ? sheet.getRow(row+1) : null;

            if(row1 == null)
                continue;

            int col1 = row1.getCell1(), col2 = row1.getCell2();
            // cell range of the next line
            int col1Last = rowLast == null ? -1 : rowLast.getCell1();
            int col2Last = rowLast == null ? -1 : rowLast.getCell2();

            if(col1 == -1)
                continue;

            Cell cell1, cell2;

            for(; col1 <= col2; ++col1)
            {
                cell1 = row1.getCell(col1);
                // skip empty and shared formula cells
                if(cell1 == null || !cell1.isUnsharedFormula())
                    continue;

                // Cells join a block only when they hold the very same CalcFormula object,
                // compared with ==, not merely an equal formula. Formulas marked
                // isNoSharedFormulas never start a block.
                CalcFormula cellFormula = cell1.getFormula();

                if(cellFormula.isNoSharedFormulas())
                    continue;

                // now we search a maximum of 16 columns horizontally
                int cellLeft = col1;
                // The horizontal run grows to the right while cells hold the same formula,
                // covering at most 16 columns. The loop overshoots by one column, which the
                // decrement after it undoes.
                int cellRight = col1 + 1;

                for(int cellMax = col1 + 16; cellRight <= col2 && cellRight < cellMax; ++cellRight)
                {
                    cell2 = row1.getCell(cellRight);
                    if(cell2 != null && cell2.isUnsharedFormula())
                    {
                        CalcFormula formula2 = cell2.getFormula();
                        if(formula2 == cellFormula)
                            continue;
                    }

                    // else the horizontal run ended
                    break;
                }
                --cellRight;

                int rowTop = row;
                int rowBottom = rowTop;
                // Extending downwards is only possible when the next row's cell span covers the
                // whole run. The next row must then hold the same formula at the left end, at the
                // right end and in every column between.
                boolean canMergeVertically = (cellLeft >= col1Last && cellRight <= col2Last);

                if(canMergeVertically)
                {
                    // compare cells in next line
                    cell2 = rowLast.getCell(cellLeft);
                    if(cell2 == null || !cell2.isUnsharedFormula())
                        canMergeVertically = false;
                    else
                    {
                        CalcFormula formula2 = cell2.getFormula();
                        if(formula2 != cellFormula)
                            canMergeVertically = false;
                    }
                }
                if(canMergeVertically)
                {
                    if(cellRight > cellLeft)
                    {
                        // more than one column:
                        // compare last cell in next line
                        cell2 = rowLast.getCell(cellRight);
                        if(cell2 == null || !cell2.isUnsharedFormula())
                            canMergeVertically = false;
                        else
                        {
                            CalcFormula formula2 = cell2.getFormula();
                            if(formula2 != cellFormula)
                                canMergeVertically = false;
                        }
                    }
                    if(canMergeVertically)
                    {
                        // compare middle cells in next line
                        for(int col = cellLeft+1; col < cellRight; ++col)
                        {
                            cell2 = rowLast.getCell(col);
                            if(cell2 != null && cell2.isUnsharedFormula())
                            {
                                CalcFormula formula2 = cell2.getFormula();
                                if(formula2 == cellFormula)
                                    continue;
                            }

                            // else vertical run ends here
                            canMergeVertically = false;
                            break;
                        }
                    }
                }
                if(canMergeVertically)
                {
                    // merge other lines too (until formula changes)
                    rowBottom += 2; // the next line was already compared above
                    // Rows rowTop and rowTop+1 are already known to match, so the scan starts at
                    // rowTop+2. It stops at 16 rows, or 15 when the run is 16 wide, which keeps
                    // the block at 240 cells or fewer.
                    int rowMax = rowTop + 16;
                    if(cellRight - cellLeft + 1 >= 16)
                        --rowMax; // keep the block below 256 cells
                    for(; rowBottom <= sheet.getRowCount() && rowBottom < rowMax; ++rowBottom)
                    {
                        Row row2 = sheet.getRow(rowBottom);
                        // if there's no data from cellLeft to cellRight in this line, we can stop
                        if(row2 == null || cellLeft < row2.getCell1() || cellRight > row2.getCell2())
                            break;

                        cell2 = row2.getCell(cellLeft);
                        if(cell2 == null || !cell2.isUnsharedFormula())
                            break;

                        CalcFormula formula2 = cell2.getFormula();
                        if(formula2 != cellFormula)
                            break;

                        if(cellRight > cellLeft)
                        {
                            cell2 = row2.getCell(cellRight);
                            if(cell2 == null || !cell2.isUnsharedFormula())
                                break;

                            CalcFormula formula3 = cell2.getFormula();
                            if(formula3 != cellFormula)
                                break;
                        }

                        int i;
                        for(i = cellLeft+1; i < cellRight; ++i)
                        {
                            cell2 = row2.getCell(i);
                            if(cell2 == null || !cell2.isUnsharedFormula())
                                break;

                            CalcFormula formula3 = cell2.getFormula();
                            if(formula3 != cellFormula)
                                break;
                        }
                        if(i < cellRight)
                        {
                            canMergeVertically = false;
                            break;
                        }
                    }
                    // The scan ends one row past the last match, and the decrement makes rowBottom
                    // the last matching row. A scan that fails at rowTop+2 therefore leaves a
                    // 2-row block.
                    --rowBottom; // we looked 1 line down too far
                }

                // Only blocks of at least 8 cells become shared. 4 columns by 2 rows (8) or 1
                // column by 8 rows qualify; 3 by 2 (6) does not, and its cells stay unshared and
                // are tried again as starting cells.
                if((rowBottom - rowTop + 1) * (cellRight - cellLeft + 1) >= 8)
                {
                    // mark formulas as shared formulas
                    for(int row3 = rowTop; row3 <= rowBottom; ++row3)
                    {
                        Row row4 = sheet.getRow(row3);
                        for(int i = cellLeft; i <= cellRight; ++i)
                            row4.getCell(i).setSharedFormula();
                    }

                    // The area is indexed for the cell loop, and col1 jumps to the block's right
                    // edge so the loop's increment resumes after it.
                    m_sharedFormulas.insert(new TArea(rowTop, cellLeft, rowBottom, cellRight));

                    // skip all columns that were merged
                    col1 = cellRight;
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------

    private void writeCellFlags(int flags) throws Exception
    {
        // Before F1 version 12 the flags fit one byte: the end marker 0x400000 becomes 0xFF, and
        // the text flag 0x100 is folded into bit 0x04. From version 12 the flags form a chain of
        // up to four bytes, where bit 0x04 announces a second byte, 0x8000 a third and 0x800000 a
        // fourth.
        if(this.getF1Version() < kF1WriteVersion12)
        {
            if((flags & 0x400000) != 0)
            {
                this.put((byte)0xFF);
            }
            else
            {
                if((flags & 0x100) != 0)
                    flags |= 4;

                assert((flags & ~0xFF) == 0);
                this.put((byte)flags);
            }
        }
        else
        {
            // Example: 0x109 (type, format and text flags) gains 0x04 and is written as the bytes
            // 0x0D and 0x01. The end marker 0x400000 gains 0x8000, which in turn triggers 0x04,
            // and is written as 0x04, 0x80 and 0x40.
            if((flags & 0xFF000000) != 0)
                flags |= 0x00800000;
            if((flags & 0x00FF0000) != 0)
                flags |= 0x00008000;
            if((flags & 0x0000FF00) != 0)
                flags |= 0x00000004;

            this.put((byte)flags);

            if((flags & 0x00000004) != 0)
            {
                this.put((byte)(flags >>> 8));

                if((flags & 0x00008000) != 0)
                {
                    this.put((byte)(flags >>> 16));

                    if((flags & 0x00800000) != 0)
                    {
                        this.put((byte)(flags >>> 24));
                    }
                    else
                        assert((flags & ~0x00FFFFFF) == 0);
                }
                else
                    assert((flags & ~0x0000FFFF) == 0);
            }
            else
                assert((flags & ~0x000000FF) == 0);
        }
    }

	/**
	 * Writes one sheet body between its BOF and end records. In order: calculation and print
	 * settings, protection, view records, column and row info, the cell table, drawings, pivots,
	 * window, panes and selections, column set and width, merged cells, conditional formats,
	 * report ranges and hyperlinks. buildSharedFormulas and the cache reset must come first,
	 * because the pre-version-7 cell loop reads both.
	 */
	private void writeSheet(SheetImpl s) throws Exception {
		buildSharedFormulas(s);
		if (m_sharedRangeCache != null) {
			for (int i = m_sharedRangeCache.length; i-- > 0; m_sharedRangeCache[i] = null);
		}
		PrintInfo pi = s.m_printInfo;
		SheetViewInfo svi = s.safeGetSheetViewInfo(m_bookViewInfo);

        // The book-wide calculation settings are repeated in every sheet.
        start(13);
        putShort((short)b2i(m_book.m_bAutomaticRecalc));
        write();

        start(12);
        putShort((short)m_book.m_nMaxIterations);
        write();

		if (!isF1File()) {
	        start(15);
	        putShort((short)1);
	        write();
		}

        start(17);
        putShort((short)b2i(m_book.m_bIteration));
        write();

        start(16);
        putDouble(m_book.m_nMaxChange);
        write();

        start(95);
        putShort((short)b2i(m_book.m_bRecalcBeforeSave));
        write();

        start(42);
        // The flag is set when either row or column heading printing is on.
        putShort((short)b2i(pi.m_bShowRowHeading || pi.m_bShowColHeading));
        write();

        start(43);
        putShort((short)b2i(pi.m_bShowGridLines));
        write();

		// Before version 7 the gutter record stores each used outline depth plus one, and a gutter
		// of 4 plus 13 per level. Example: a maximum row level of 2 gives depth 3 and gutter 43,
		// while 0 keeps both at 0.
		if (getF1Version() < kF1WriteVersion7) {
	        start(128);
	        short a = 0; // outline row gutter size
	        short b = 0; // outline column gutter size
	        short c = (short)s.m_rowInfo.m_nMaxOutlineLevel;
	        short d = (short)s.m_colInfo.m_nMaxOutlineLevel;
	        if (c > 0) {
	            c+=1;
	            a = (short)(4 + c * 13);
	        }
	        if (d > 0) {
	            d+=1;
	            b = (short)(4 + d * 13);
	        }
	        putShort(a);
	        putShort(b);
	        putShort(c);
	        putShort(d);
	        write();
		}

        // Default row height
        RCInfoList rInfo = s.m_rowInfo;
        int nSize = rInfo.getDefSize();
        boolean bAuto = rInfo.m_bAuto;

		// Before version 7 the default row height is taken from the row info item spanning the
		// most rows, so the most common height becomes the default. Example: with items over rows
		// 0-9 and 10-1000, the second one's size and auto flag win.
		if (getF1Version() < kF1WriteVersion7) {
	        int size = 0;
	        int gap = 0;
	        for (RCInfoItem ri = rInfo.m_firstItem; ri != null; ri = ri.m_next) {
	        	if ((gap = ri.getLastRC() - ri.getFirstRC()) > size) {
	        		size = gap;
	        		nSize = ri.m_nSize;
	        		bAuto = ri.m_bAuto;
	        	}
	        }
		}

        boolean bDefaultRowHidden = false;  // Write defaults for default row
        short flags = 0;

        flags |= bAuto ? 0 : 1;
        // The row info item for row 1073741823 is checked. When it starts at or before row
        // 536870911 and is hidden, flag 2 is set and bDefaultRowHidden steers the row loop below.
        RCInfoItem lastRowItem = s.m_rowInfo.getInfo(1073741823);
        if (lastRowItem.getFirstRC() <= 536870911 && lastRowItem.isHidden()) {
            bDefaultRowHidden = true;
            flags |= 2;     // zero height hidden rows
        }

        start(549);
        putShort(flags);
        putShort((short)nSize);
        write();

		if (getBiffVersion() < 8) {
	        start(140);
	        putShort((short)1);
	        putShort((short)1);
	        write();
		}

        start(129);
        // The word starts at 1281 when fitting to page and 1025 otherwise, and the outline summary
        // and Lotus evaluation bits are added to it.
        flags = (short)(pi.m_bFitToPage ? 1281 : 1025);
        if (!s.m_rowInfo.m_bSummaryBeforeDetail) {
            flags |= 64;  // summary rows below
        }
        if (!s.m_colInfo.m_bSummaryBeforeDetail) {
            flags |= 128; // summary cols on R
        }
        if (s.m_bLotusEvaluation) {
            flags |= 0x4000; // Lotus evaluation order
        }
        putShort(flags);
        write();

        // Row breaks default a missing maximum to the last column, and column breaks to the last
        // row.
        writePageBreaks(pi.m_rowBreaks, 0x1b, m_iMaxCol);
        writePageBreaks(pi.m_colBreaks, 0x1a, m_iMaxRow);

        start(20);
        if (pi.m_header != null && pi.m_header.length() > 0) {
        	String sHeader = pi.m_header;
			// For Excel targets, headers and footers longer than 255 characters are cut to 255 and
			// flagged as lost data.
			if (isExcelFile() && sHeader.length() > 255) {
				sHeader = sHeader.substring(0, 255);
                setLostData();
			}
        	writeString(sHeader);
		}
        write();

        start(21);
        if (pi.m_footer != null && pi.m_footer.length() > 0) {
			String sFooter = pi.m_footer;
			if (isExcelFile() && sFooter.length() > 255) {
				sFooter = sFooter.substring(0, 255);
				setLostData();
			}
			writeString(sFooter);
		}
        write();

        start(131);
        putShort((short)b2i(pi.m_bHCenter));
        write();

        start(132);
        putShort((short)b2i(pi.m_bVCenter));
        write();

        start(38); // left margin
        putDouble(pi.m_dLeftMargin);
        write();

        start(39); // right margin
        putDouble(pi.m_dRightMargin);
        write();

        start(40); // top margin
        putDouble(pi.m_dTopMargin);
        write();

        start(41); // bottom margin
        putDouble(pi.m_dBottomMargin);
        write();

        // Bit 1 is set for portrait and 0x80 when automatic page numbering is off, so those two
        // bits store the inverse of their settings.
        short flags2 = 0;
        flags2 |= pi.m_bLeftToRight ? 1 : 0;
        flags2 |= pi.m_bLandscape ? 0 : 2;
        flags2 |= pi.m_bNew ? 4 : 0;
        flags2 |= pi.m_bNoColor ? 8 : 0;
        flags2 |= pi.m_bAutoPageNumbering ? 0 : 128;

        start(161);
		    putShort(pi.m_sPaperSize);
        putShort(Integer.valueOf(pi.getScale()));
        putShort((short)pi.m_iPageStart);
        putShort((short)pi.m_iFitWidth);
        putShort((short)pi.m_iFitHeight);
        putShort(flags2);
        putShort(pi.m_sRes);
        putShort(pi.m_sVRes);
        putDouble(pi.m_dHeaderMargin);
        putDouble(pi.m_dFooterMargin);
        putShort((short)pi.getNumCopies());
        write();

		// Excel gets a protect record only for protected sheets. A second record is written only
		// when isAllowed(1) is false, and its value repeats m_bEnableProtection.
		if (!isF1File()) {

			if (s.m_bEnableProtection) {
	        	start(18);
	        	putShort((short)1);
	        	write();
			}

	        if (!s.isAllowed(1)) {
	        	start(99);
	        	putShort((short)(s.m_bEnableProtection ? 1 : 0));
	        	write();
	        }
		}

		if (s.m_nProtectionPassword != 0) {
        	start(19);
        	putShort(s.m_nProtectionPassword);
        	write();
		}

		if (getBiffVersion() < 8 && getCalcWriter() != null) {
			getCalcWriter().writeExternSheets(s, this);
		}

		if (! isF1File()) {
			start(0x55);
	        putShort((short)0x8);
	        write();
		}

		// A data filter that hides data adds an empty filter mode record before the filter writes
		// itself.
		if (s.hasDataFilter()) {
			if (s.getDataFilter().isHidingData()) {
				start(0x9B); // filter mode
				write();
			}
			s.getDataFilter().write(this);
		}

        // With no active range, the range starts at A1. It is clipped to the writer's limits, and
        // its end row and column are written as exclusive values, so rows 0-9 store 0 and 10.
        // BIFF8 writes rows as 32-bit values.
        TArea active = new TArea();
        s.getActiveRange(active);
        if (active.getRow1() == -1) {
            active.setRow1(0);
            active.setCol1(0);
        }
        start(512);
        if (active.getRow2() > m_iMaxRow) {
            setLostData();
            active.setRow2(m_iMaxRow);
        }
        if (active.getCol2() > m_iMaxCol) {
            setLostData();
            active.setCol2(m_iMaxCol);
        }
        if (getBiffVersion() >= 8) {
            putInt(active.getRow1());
            putInt(active.getRow2() + 1);
        } else {
            putShort((short) active.getRow1());
            putShort((short) (active.getRow2() + 1));
        }
        putShort((short) active.getCol1());
        putShort((short) (active.getCol2() + 1));
        putShort((short) 0); // reserved
        write();

		// options packs selection display and the two scroll bar settings at bit offsets 0, 3 and
		// 6. viewFlags packs 16 booleans, one per bit, in the order listed.
		short options = (short)(svi.getShowSelections() | (svi.getShowHScrollbar() << 3) | (svi.getShowVScrollbar() << 6));
		short viewFlags = (short)(b2i(svi.isAllowResize())
						   | (b2i(svi.isAllowFillRange())	<< 1)
						   | (b2i(svi.isAllowMoveRange())	<< 2)
						   | (b2i(svi.isAllowSelections())	<< 3)
						   | (b2i(svi.isAllowFormulas()) 	<< 4)
						   | (b2i(svi.isAllowInCellEditing()) << 5)
						   | (b2i(svi.isShowRowHeading())	<< 6)
						   | (b2i(svi.isShowColHeading())	<< 7)
						   | (b2i(pi.m_bShowRowHeading)		<< 8)
						   | (b2i(pi.m_bShowColHeading)		<< 9)
						   | (b2i(svi.isAllowArrows()) 		<< 10)
						   | (b2i(svi.isAllowTabs())		<< 11)
						   | (b2i(svi.isRowMode())			<< 12)
						   | (b2i(s.m_bEnableProtection)	<< 13)
						   | (b2i(svi.isAllowDelete())		<< 14)
						   | (b2i(svi.isEnterMovesDown())   << 15));

		if (isF1File()) { // Sheet view info
    		start(63472);
    	    putShort(options);
    	    putShort(viewFlags);
			PaletteImpl pal = m_book.getPalette();
    	    putInt(pal.getRGB(svi.getBackColor()));
    	    putInt(pal.getRGB(svi.getExtraColor()));
    		// The maximum column and row sentinels 32767 and 1073741823 are replaced by the
    		// writer's own limits.
    		writeCol(((svi.getMaxCol() == 32767) ? m_iMaxCol : svi.getMaxCol()));
    	    writeRow(((svi.getMaxRow() == 1073741823) ? m_iMaxRow : svi.getMaxRow()));

    	    // Before version 11 the frozen pane origin and counts live in this record; they are
    	    // zeros unless panes are frozen.
    	    if (isF1BeforeVersion11()) {
    	    	int frozenTopRow = 0, yPartition = 0, frozenLeftCol = 0, xPartition = 0;

    	    	if (svi.isFrozenPanes()) {
    	    		if (svi.isSplitY()) {
    	    			frozenTopRow = svi.getTopRowInUpperPane();
    	    			yPartition = svi.getFrozenRowCount();
    	    		}
    	    		if (svi.isSplitX()) {
    	    			frozenLeftCol = svi.getLeftColInLeftPane();
    	    			xPartition = svi.getFrozenColCount();
    	    		}
    	    	}

    			if (getF1Version() >= kF1WriteVersion7) {
			        writeCol(frozenLeftCol);
			        putInt(xPartition);
			        writeRow(frozenTopRow);
			        putInt(yPartition);
    			}
    			else {
    		    	// Below version 7 positions are clipped to 256 columns and, before BIFF8,
    		    	// 16384 rows, and the count is recomputed between the clipped first and last
    		    	// frozen positions. Example: 10 frozen columns from column 250 give first 250
    		    	// and last 259, clipped to 255, so a count of 6.
    		    	int fixedLeftCol = fixCol(frozenLeftCol);
    		    	int fixedColCount = xPartition;
    		    	if (fixedColCount > 0) {
    		    		fixedColCount = (fixCol(frozenLeftCol + xPartition - 1) - fixedLeftCol) + 1;
    		    	}
    	    		putShort((short)fixedLeftCol);
    	    		putShort((short)fixedColCount);

    		    	int fixedTopRow = fixRow(frozenTopRow);
    		    	int fixedRowCount = yPartition;
    		    	if (fixedRowCount > 0) {
    		    		fixedRowCount = (fixRow(frozenTopRow + yPartition - 1) - fixedTopRow) + 1;
    		    	}
    	    		putShort((short)fixedTopRow);
    	    		putShort((short)fixedRowCount);
    			}
    	    }
        	write();

			start(63467);
			writeCol(svi.getMinCol());
			writeRow(svi.getMinRow());
			putShort((short)0);
			putShort((short)0);
			putShort((short)0);
			putShort((short)0);
			// Colour word: 0x8000 plus the back colour index in the high byte and the extra colour
			// in the low byte, each mapped by unfixClr with its own default.
			putShort((short)(0x8000 | (unfixClr(svi.getBackColor(), 65) << 8) | unfixClr(svi.getExtraColor(), 67)));
			// The upper bits are all set; only the low three bits carry the header editing, object
			// selection and autofill options.
			putShort((short)(0xFFF8 | b2i(svi.isAllowEditHeaders()) | (b2i(svi.isAllowObjectSelections()) << 1) | (b2i(svi.isAllowAutoFill()) << 2)));
        	write();
			
			start(63471);
			putShort((short) s.m_topLeftHdrFormat.getIndexerIndex());
			putShort((short) s.m_rowHdrFormat.getIndexerIndex());
			putShort((short) s.m_colHdrFormat.getIndexerIndex());
			putShort((short) s.getHeaderHeight());
			putShort((short) s.getHeaderWidth());
			write();

			// Documents other than VIEW also get the script flags and the matrix command text,
			// then the sheet's default data set. The text is empty unless the book has a report
			// functions group and this sheet has matrix info.
			if (getDocumentRole() != DocumentRole.VIEW) {
				start(63441);
				putShort((short)((short)(0 | (s.isMatrixScriptInstance() ? 1 : 0)) | 2));
				putString(m_book.hasReportFunctionsGroup() ? (s.hasMatrixInfo() ? s.getMatrixInfo().getUnparsedCommands(m_book.getGroup().getBasicLocaleInfo(1073741824)) : "") : "");
				write();

				writeDefaultDataSet(s);
			}
    	}

        // Top-left, row and column header texts only exist in F1 files. Excel output flags them as
        // lost data, as does F1 output for headers past the limits. Row and column texts are
        // walked from last to first.
        String topLeftText = s.getTopLeftText();
        if (topLeftText != null) {
            if (isF1File()) {
                start(63470);
                writeString(topLeftText);
                write();
            } else {
                setLostData();
            }
        }

        for (int i = s.m_rowNames.getSize(); i-- > 0; ) {
            String rowText = s.getRowText(i);
            if (rowText != null) {
                if (isF1File() && i <= m_iMaxRow) {
                    start(63469);
                    writeRow(i);
                    writeString(rowText);
                    write();
                } else {
                    setLostData();
                }
            }
        }

        for (int i = s.m_colNames.getSize(); i-- > 0; ) {
            String colText = s.getColText(i);
            if (colText != null) {
                if (isF1File() && i <= m_iMaxCol) {
                    start(63468);
                    writeCol(i);
                    writeString(colText);
                    write();
                } else {
                    setLostData();
                }
            }
        }

		if (getF1Version() >= kF1WriteVersion12 && getDocumentRole() != DocumentRole.VIEW) {
			for (int i = 0; i < s.getDataRangeCount(); i++) {
				getMatrixWriter().write(s.getMatrixRangeImpl(i));
			}
		}

        // nMinCol is the first column of the current run: each column info item covers nMinCol to
        // m_nLastRC. A record is skipped when the run has the default size, the default format and
        // no hidden, collapsed or outline bits.
        int nMinCol = 0;
        for (RCInfoItem ri = s.m_colInfo.m_firstItem; ri != null; ri = ri.m_next) {

			short flags0 = (short)(ri.m_nOutlineLevel << 8);

            int nWidth = ri.m_nSize;

				if (ri.isHidden())      flags0 |= 0x0001;
            if (ri.m_bCollapsed)    flags0 |= 0x1000;

            if (!(ri.m_bDefSize && ri.m_format == m_book.getDefaultFormat() && flags0 == 0)) {
                // When the book stores column widths in twips, Excel output converts them through
                // a Sizer before writing.
                if (m_book.m_bColWidthInTwips && !isF1File()) {
                    Sizer sizer = new Sizer(3, s, svi, svi, 
											false, s.m_book.getTextLayout());
					nWidth = sizer.convertColWidth(nWidth, false);
                }

                if (nMinCol <= m_iMaxCol) {
                    start(125);
                    writeCol(nMinCol);
                    writeCol(ri.m_nLastRC, true);
                    putShort((short)nWidth);
                    putShort((short)ri.m_format.getIndexerIndex());
                    putShort(flags0);
                    putShort((short)0);
                    write();
                } else {
                    setLostData();
                }
            }
            nMinCol = ri.m_nLastRC + 1;
        }

        int rowNumber = 0;

		// Before version 7 each row below getRowCount gets its own record when it has cells, a
		// non-default height or flags. The cell span is clipped to 256 columns, and for F1 the
		// height gains 0x8000 when it is the default.
		if (getF1Version() < kF1WriteVersion7) {
	        while (rowNumber < s.getRowCount()) {
	        	RCInfoItem rowItem = rInfo.getInfo(rowNumber);
	            short flags0 = (short)rowItem.m_nOutlineLevel;
	            short iXf = (short)m_book.getDefaultFormat().getIndexerIndex();

					if (rowItem.m_bCollapsed)  {
					    flags0 |= 0x10;
					}
					if (rowItem.isHidden())  {
					    flags0 |= 0x20;
					}
	            if (rowItem.m_format != m_book.getDefaultFormat() && s.modifiesColFormats(rowItem.m_format)) {
	                iXf = (short)rowItem.m_format.getIndexerIndex();
	                flags0 |= 0x80;
	            }

	            int cellMin = 0;
	            int cellMax = -1;
	            Row rowSet = s.getRow(rowNumber);
	            if (rowSet != null) {
	                cellMin = rowSet.getCell1();
	                cellMax = rowSet.getCell2();
	                if (cellMin == -1) {
	                    cellMin = 0;
	                }
	            }

	            boolean bDefaultSize = rowItem.m_bDefSize || isDefaultSize(bAuto, nSize, rowItem.m_bAuto, rowItem.m_nSize);

	            if (rowSet != null || bDefaultSize == false || flags0 != 0) {
			        if (!rowItem.m_bAuto) {
			            flags0 |= 0x40; // custom height
			        }

			        if (rowNumber > m_iMaxRow) {
			            setLostData();
			            break;
			        }

	            	start(520);
	                writeRow(rowNumber);
	                putShort((short)fixCol(cellMin));
	                putShort((short)(fixCol(cellMax) + 1));
	                putShort((short)(rowItem.m_nSize | (isF1File() && bDefaultSize ? 0x8000 : 0)));
	                putShort((short)0);
	                putShort((short)0);
	                putShort((short)(0x100 | flags0));
	                putShort(iXf);
	                write();
	            }
	            rowNumber++;
	        }
		}

		// From version 7 all row info goes into one record, started here and left open until the
		// cell table section flushes it.
		if (getF1Version() >= kF1WriteVersion7) {
        	start(520);
		}

        // The remaining rows, up to m_iMaxRow, are walked by row info runs, and rowNumber jumps to
        // the end of each run. From version 7 every run adds one entry; before it, each row of a
        // run gets its own record, and only when the run differs from the default.
        RCInfoItem ri0 = rInfo.getInfo(1073741823);
        while (rowNumber <= m_iMaxRow) {

        	RCInfoItem rowItem = rInfo.getInfo(rowNumber);

        	short flags0 = (short)rowItem.m_nOutlineLevel;
        	short iXf = 0x0F;  // default format

            if (rowItem.m_bCollapsed)  flags0 |= 0x0010;
            if (rowItem.isHidden())  flags0 |= 0x0020;
            if (rowItem.m_format != m_book.getDefaultFormat() && s.modifiesColFormats(rowItem.m_format)) {
                iXf = (short)rowItem.m_format.getIndexerIndex();
                flags0 |= 0x80;
            }

			if (getF1Version() >= kF1WriteVersion7) {

				if (!rowItem.m_bAuto) {
					flags0 |= 0x40;
				}

	            writeRow(rowItem.getLastRC());
	            putShort((short)(rowItem.m_nSize | (rowItem.m_bDefSize ? 0x8000 : 0)));
	            putShort((short)(0x100 | flags0));
				putShort((short)rowItem.m_format.getIndexerIndex());
			}
			else {
        		boolean isDefault = isDefaultSize(bAuto, nSize, rowItem.m_bAuto, rowItem.m_nSize);

	            // A run is written when its height differs, when it has flags, or when it lies
	            // before the trailing item while the default row is hidden. The trailing item ri0
	            // itself is written only when the default row is hidden.
	            if ((!isDefault || flags0 != 0 || rowNumber < ri0.getFirstRC() && bDefaultRowHidden) && (rowItem != ri0 || bDefaultRowHidden)) {

			        if (!rowItem.m_bAuto) {
	            		flags0 |= 0x40;
	        		}

					for (; rowNumber <= rowItem.getLastRC(); rowNumber++) {

			            if (rowNumber > m_iMaxRow) {
			                setLostData();
			                break;
			            }

	        	    	start(520);
	            	    writeRow(rowNumber);
	                	putShort((short)0);
	                	putShort((short)0);
			            putShort((short)(rowItem.m_nSize | (isF1File() && isDefault ? 0x8000 : 0)));
	                	putShort((short)0);
	                	putShort((short)0);
	                	putShort((short)(0x100 | flags0));
	                	putShort(iXf);
	                	write();
	            	}
	            }
            }
            rowNumber = rowItem.getLastRC();
            rowNumber++;
        }

        // With the book's m_bAlwaysFailInBifWriter set, the save aborts here with an exception
        // after the row records.
        if (m_book.m_bAlwaysFailInBifWriter) {
            throw new Exception();
        }

		// Before version 7 cells are written one record per cell, or one per run for MulRK and
		// MULBLANK, with the record kind chosen from the cell type; each branch ends with
		// continue.
		if (getF1Version() < kF1WriteVersion7) {
	        int[] ab = new int[1];
	        for (int r=0; r < s.getRowCount(); r++) {
	            if (r > m_iMaxRow) {
	                setLostData();
	                break;
	            }
	            Row row = s.getRow(r);
	            if (row != null) {
	                int cellMin;
	                int cellMax;
	                cellMin = row.getCell1();
	                cellMax = row.getCell2();

	                // The shared-range cache grows in steps of 256 entries until it reaches past
	                // the row's last column: a length of 256 with last column 600 becomes 768.
	                if (getF1Version() < kF1WriteVersion7 && cellMax >= m_sharedRangeCache.length) {
	                    int i = m_sharedRangeCache.length;
	                    for (; i <= cellMax; i+=256);
	                    TArea[] tmp = new TArea[i];
	                    System.arraycopy(m_sharedRangeCache, 0, tmp, 0, m_sharedRangeCache.length);
	                    m_sharedRangeCache = tmp;
	                }

	                if (cellMin != -1) {
	                    for (; cellMin <= cellMax; cellMin++) {
	                        Cell cell = row.getCell(cellMin);
	                        if (cellMin > m_iMaxCol) {
	                            setLostData();
	                            break;
	                        }
	                        if (cell != null) {
	                            if (cell.isFormula()) {
	                                CalcFormula formula = cell.getFormula();

	                                // opts bit 0x01 marks an always-calculated cell, and 0x08 is
	                                // added below for a shared formula that is not an array
	                                // formula.
	                                short opts = 0;
	                                if (cell.isAlwaysCalc()) {
	                                    opts |= 0x01;
	                                }

	                                start(6);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                                // getExcelValue writes 8 bytes straight into the record buffer
	                                // at the current offset, so the offset has to be advanced by
	                                // hand.
	                                cell.getExcelValue(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc);
									m_nBuf_seeJavaDoc+=8;

	                                boolean bArrayFormula = formula.isArrayFormula();
	                                boolean bSharedFormula = cell.isSharedFormula();
	                                if (! bArrayFormula && bSharedFormula) {
										opts |= 0x08;
									}
	                                putShort(opts);
	                                putInt(0);

									assert getF1Version() < kF1WriteVersion7;
	                                // Array formula cells store a reference to the array's first
	                                // cell. Only that first cell adds the record holding the array
	                                // range and the formula itself.
	                                if (bArrayFormula) {
	                                    putShort((short) 0x05); // reference to the formula origin
	                                    put((byte) 1);
	                                    writeRow(formula.getArrayRow1());
	                                    writeCol(formula.getArrayCol1());
	                                    write();

	                                    if (r == formula.getArrayRow1() && cellMin == formula.getArrayCol1()) {
	                                        start(545);
	                                        writeRow(formula.getArrayRow1());
	                                        writeRow(formula.getArrayRow2());
	                                        put((byte) formula.getArrayCol1());
	                                        put((byte) formula.getArrayCol2());
	                                        putShort(opts);
	                                        putInt(0);
	                                        putShort((short) prepareFormula(formula, r, cellMin, 0x2000));
	                                        writeFormula();
	                                        write();
	                                    }
	                                } else if (bSharedFormula) {
										assert isExcelFile();
	                                    // The lookup first tries this column's cached area, then
	                                    // the left neighbour's, which often covers the same block,
	                                    // and only then searches m_sharedFormulas. The area found
	                                    // is cached for this column.
	                                    TArea cache = m_sharedRangeCache[cellMin];
	                                    if (cache == null || ! cache.contains(r, cellMin)) {

											boolean bInCache = false;
	                                        if (cellMin > 0) {
	                                         cache = m_sharedRangeCache[cellMin -1];
											 bInCache = cache != null && cache.contains(r, cellMin);
	                                            if (bInCache) {
	                                                m_sharedRangeCache[cellMin] = cache;
	                                            }
	                                        }

	                                        if (! bInCache) {
	                                            m_sharedRangeCache[cellMin] = cache = (TArea) m_sharedFormulas.findItem(r, cellMin, null);
	                                        }
	                                    }
	                                    assert cache != null && cache.contains(r, cellMin);

	                                    putShort((short) 0x05);
	                                    put((byte) 1);
	                                    writeRow(cache.getRow1());
	                                    writeCol(cache.getCol1());
	                                    write();

	                                    // Only the block's top-left cell writes the shared formula
	                                    // record, with the formula prepared relative to row 0,
	                                    // column 0.
	                                    if (r == cache.getRow1() && cellMin == cache.getCol1()) {
	                                        start(1212);
	                                        writeRow(cache.getRow1());
	                                        writeRow(cache.getRow2());
	                                        put((byte) cache.getCol1());
	                                        put((byte) cache.getCol2());
	                                        putShort((short) 0);
	                                        putShort((short) prepareFormula(formula, 0, 0, 0)); // origin at A1
	                                        writeFormula();
	                                        write();
	                                    }
	                                }  else {
	                                    putShort((short) prepareFormula(formula, r, cellMin, 0x2000));
	                                    writeFormula();
	                                    write();
	                                }

	                                // A formula whose value is text is followed by a string record
	                                // holding that text.
	                                if (cell.isText()) {
	                                    start(519);
	                                    putShort((short) prepareString(cell.m_text));
	                                    writeString();
	                                    write();
	                                }
	                                continue;
	                            }


	                            if (cell.isNumber()) {

	                                // Numbers that fit an RK value are written compactly. If the
	                                // next cell is a non-formula RK number, the record becomes a
	                                // MulRK that takes in as many adjacent ones as follow.
	                                // Example: RK numbers in columns 2, 3 and 4 give one record
	                                // with three format/RK pairs and last column 4. Other numbers
	                                // use a full double.
	                                if (cell.getRK(ab)) {
	                                    // rk is copied out of ab here because the neighbour test
	                                    // calls getRK again and overwrites ab[0].
	                                    int rk = ab[0];

	                                    Cell cell2 = ((cellMin < cellMax) && cellMin < m_iMaxCol) ? row.getCell(cellMin + 1) : null;

	                                    boolean bRkv = false;
	                                    if (cell2 != null && !cell2.isFormula() && cell2.getRK(ab)) {
	                                        bRkv = true;
	                                    }

	                                    if (bRkv) { // MulRK
	                                        start(189);
	                                        writeRow(r);
	                                        writeCol(cellMin);

	                                        putShort((short)cell.getFormat().getIndexerIndex());
	                                        putInt(rk);

	                                        putShort((short)cell2.getFormat().getIndexerIndex());
	                                        putInt(ab[0]);

	                                        cellMin++;
	                                        while (cellMin < cellMax && cellMin < m_iMaxCol && ((cell2 = row.getCell(cellMin + 1)) != null && !cell2.isFormula() && cell2.getRK(ab))) {
	                                            putShort((short)cell2.getFormat().getIndexerIndex());
	                                            putInt(ab[0]);
	                                            cellMin++;
	                                        }

	                                        putShort((short)cellMin);
	                                    } else {
	                                        start(638); // RK
	                                        writeRow(r);
	                                        writeCol(cellMin);
	                                        putShort((short)cell.getFormat().getIndexerIndex());
	                                        putInt(rk);
	                                    }
	                                } else {
	                                    start(515);
	                                    writeRow(r);
	                                    writeCol(cellMin);
	                                    putShort((short)cell.getFormat().getIndexerIndex());
	                                    putDouble(cell.m_nNumber);
	                                }
	                                write();
	                                continue;
	                            } // if number


	                            if (cell.isText()) {

									// Excel 8 and later text cells refer to the shared string
									// table by index, so every such text must have been added to
									// m_sst in the globals. Earlier versions write the string
									// inline.
									if (getExcelVersion() >= 8) {
										SharedString sst = (SharedString)m_sst.get(cell.m_text);
										start(253); // LABELSST
										writeRow(r);
										writeCol(cellMin);
										putShort((short)cell.getFormat().getIndexerIndex());
										putInt(sst.m_nIndex);
										write();
									} else {
		                                start(516); // Label
		                                writeRow(r);
		                                writeCol(cellMin);
		                                putShort((short)cell.getFormat().getIndexerIndex());
		                                putShort((short)prepareString(cell.m_text));
		                                writeString();
		                                write();
									}
	                                continue;
	                            }


	                            if (cell.isLogical() || cell.isError()) {

									// Booleans write the value and then 0; errors write the error
									// code and then 1.
									int type = (isF1File() && getF1Version() < kF1WriteVersion11) ? 0x05 : 0x205; // BoolErr : BoolErr2
	                                start(type);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                                if (cell.isLogical()) {
	                                    put((byte)b2i(cell.getLogical()));
	                                    put((byte)0x00);
	                                }
	                                else {
	                                    put((byte)cell.getExcelError());
	                                    put((byte)0x01);
	                                }
	                                write();
	                                continue;
	                            }

	                            assert cell.isEmpty() : "Undetermined cell type";

	                            // Adjacent empty, non-formula cells merge into one MULBLANK
	                            // holding one format per cell and the last column, mirroring the
	                            // MulRK loop; a single empty cell gets the plain blank record.
	                            Cell cell2 = ((cellMin < cellMax) && cellMin < m_iMaxCol) ? row.getCell(cellMin + 1) : null;

	                            boolean bMulBlank = false;
	                            if (cell2 != null && !cell2.isFormula() && cell2.isEmpty()) {
	                                bMulBlank = true;
	                            }

	                            if (bMulBlank) { // MULBLANK
	                                start(190);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                                putShort((short)cell2.getFormat().getIndexerIndex());
	                                cellMin++;
	                                while (cellMin < cellMax && cellMin < m_iMaxCol &&
	                                       ((cell2 = row.getCell(cellMin + 1)) != null && !cell2.isFormula() && cell2.isEmpty())) {
	                                    putShort((short)cell2.getFormat().getIndexerIndex());
	                                    cellMin++;
	                                }
	                                putShort((short)cellMin);
	                            } else {
	                                start(513);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                            }
	                            write();
	                        } // if not null
	                    } // for all cellMins
	                } // if any cells on this row
	            } // if row not null
	        } // for all rows
		}
		else {
			// From version 7 the cells form one record of delta-coded entries, written from the
			// bottom row up and from right to left. Each entry starts with flags naming the fields
			// that differ from the previous entry, and only those fields follow.
			short prevType = 1;
			int prevIndexer = -1;
			double prevNumber = 0;
			double curNumber = 0;
			CharBuffer prevText = CharBuffer.emptyCharBuffer;
			int prevLegacy = -1;
			int prevRow = -1;
			int prevCol = -1;

			// Flushes the row info record opened before the row loop, so the cell table starts in
			// a record of its own.
			write();

    		start(63474);

			for (int r = s.getRowCount(); r-- > 0; ) {
	            Row row = s.getUncheckedRow(r);
	            if (row == null) {
					continue;
				}
	            int c1 = row.getCell1();
	            int c2 = row.getCell2();
	            if (c1 == -1) {
					continue;
				}
				Cell[] cells = row.m_cells;
	            for (; c2 >= c1; c2--) {
	                Cell cell = cells[c2];
	                if (cell == null) {
						continue;
					}

					short type = cell.getType();
					CharBuffer value =	(cell.isText()) ? cell.m_text : CharBuffer.emptyCharBuffer;
					int indexer = cell.getFormat().getIndexerIndex();
	                CalcFormula formula = cell.getFormula();
					Commands commands = cell.getMatrixCommands();

					assert formula == null || formula.isLegacyNewIndexDefined();
					int legacyNewIdx = (formula != null) ? formula.getLegacyNewIndex() : -1;

					int cellFlags = 0;
					if (type != prevType) {
						cellFlags |= 0x01; // type
					}
					if (! cell.isEmpty()) {
						if (cell.isText()) {
							if (!prevText.equalsCharBuffer(value)) {
								cellFlags |= 0x100; // text
							}
						}
						else if ((curNumber = cell.m_nNumber) != prevNumber) {
							cellFlags |= 0x02; // number
						}
					}
					if (indexer != prevIndexer) {
						cellFlags |= 0x08; // format index
					}
					if (legacyNewIdx != prevLegacy) {
						cellFlags |= 0x10; // formula index
					}
					if (commands != null) {
						cellFlags |= 0x200; // matrix commands
					}
					// Row: nothing when unchanged, 0x80 when one row above the previous entry,
					// otherwise an absolute row. Column: absolute unless exactly one left of the
					// previous entry. Example: entries (5,3), (5,2), (4,7) write row and column,
					// then nothing, then 0x80 and column 7.
					if (r != prevRow) {
						cellFlags |= (r == prevRow-1) ? 0x80 : 0x20; // next row up : absolute row
					}
					if (c2 != prevCol-1) {
						cellFlags |= 0x40; // absolute column
					}

					// From version 12 the continuation bits are set here so that the byte chain in
					// writeCellFlags covers every flag byte in use.
					if (getF1Version() >= kF1WriteVersion12) {
						if ((cellFlags & ~0xFFFFFF) != 0) {
							// Flags use a fourth byte.
							cellFlags |= 0x800000;
						}
						if ((cellFlags & 0xFF0000) != 0) {
							// Flags use a third byte.
							cellFlags |= 0x8000;
						}
						if ((cellFlags & 0xFF00) != 0) {
							// Flags use a second byte.
							cellFlags |= 0x04;
						}
					}
					else {
						assert (cellFlags & ~0xFF) == 0;
					}

					writeCellFlags(cellFlags);

					if ((cellFlags & 0x01) != 0) {
						prevType = type;
						put((byte)type);
					}
					// Number and text share one slot: a number is written when 0x02 is set,
					// otherwise text when 0x100 is set. The prev* values change only when a field
					// is written, so the next entry is compared with the last values actually
					// written.
					if ((cellFlags & 0x02) != 0) {
						prevNumber = curNumber;
						putDouble(curNumber);
					}
					else if ((cellFlags & 0x100) != 0) {
						prevText = value;
						writeString(value);
					}
					if ((cellFlags & 0x08) != 0) {
						prevIndexer = indexer;
						putShort((short)indexer);
					}
					if ((cellFlags & 0x10) != 0) {
						prevLegacy = legacyNewIdx;
						putInt(legacyNewIdx);
					}
					if ((cellFlags & 0x200) != 0) {
						writeString(commands.unparse(m_book.getGroup().getBasicLocaleInfo(1073741824)));
					}
					if ((cellFlags & 0x20) != 0) {
						writeRow(r);
					}
					if ((cellFlags & 0x40) != 0) {
						writeCol(c2);
					}

					prevRow = r;
					prevCol = c2;
				}
			}

			// Write end of cell table marker.
			writeCellFlags(0x400000);

			write();
        }


        // F1 before version 11 writes each shape as an old-style object above version 6 and drops
        // drawings at version 6 and older. Other targets write drawing records, together with the
        // current drawing selection when one exists.
        boolean singleDrawing = s.hasDrawing();

        if (singleDrawing) {
        	if (isF1BeforeVersion11()) {
	            if (getF1Version() > kF1WriteVersion6) {
					
		            for (int i = 0; i < s.getDrawingImpl().getShapeCount(); i++) {
		                writeOldObj(s, s.getDrawingImpl().getShapeImpl(i));
		            }
				}
				else {
					assert Debug.actraceSimple("BifBookWriter not writing drawing objects.");
				}
			}
			else {
				Selection sel = svi.getSelection();				
				writeDrawing(s.getDrawingImpl(), 
							 sel.isDrawingSelection() ? sel.getDrawingSelection() : null,
							 s);
			}
        }

		for (int i = 0; i < s.getPivotRangeCount(); i++) { 
			getPivotWriter().write(s.getPivotRangeImpl(i));
		}

        writeWindow2(s);

        // F1 version 7 and later store the split as ints, earlier targets as shorts. With frozen
        // panes the active pane comes from the split axes: 2 with no column split, 1 with no row
        // split, 0 with both.
        if (svi.isSplit()) {
        	start(65);
        	int xSplit = svi.getSplitX();
        	int ySplit = svi.getSplitY();

			if (getF1Version() >= kF1WriteVersion7) {
	        	putInt(xSplit);
	        	putInt(ySplit);
			}
			else {
	        	putShort((short)xSplit);
	        	putShort((short)ySplit);
			}

        	writeRow(svi.getTopRowInLowerPane());
        	writeCol(svi.getLeftColInRightPane());
        	if (svi.isFrozenPanes()) {
	        	putShort((short)(!svi.isSplitX() ? 2 : !svi.isSplitY() ? 1 : 0)); // active pane
			}
			else {
				putShort((short)svi.getActivePane());
			}
        	write();
        }

        // One selection record per visible pane. Frozen panes always export the active pane's
        // selection, and an empty selection is replaced by A1.
        for (int i = 0; i < 4; i ++) {

            if (! svi.isVisiblePane(i)) {
				continue;
			}

			if (getF1Version() >= kF1WriteVersion7) {

		    	start(29);

				// Only export active pane if in freeze mode
				Selection sel = svi.getSelection((svi.isFrozenPanes() ? svi.getActivePane() : i));
		    	if (sel.getAreaCount() == 0) {
		    		sel = new Selection(svi);
		    		sel.setSelection(0, 0);
		    	}

				put((byte)i);
				writeRow(sel.getActiveRow());
				writeCol(sel.getActiveCol());
				putShort((short)sel.getCurArea());
				short tot = (short)sel.getAreaCount();
				putShort(tot);

				for (int ii = 0; ii < tot; ii++) {
					TAreaConst area = sel.getAreaConst(ii);
					writeRow(area.getRow1());
					writeRow(area.getRow2());
					writeCol(area.getCol1());
					writeCol(area.getCol2());
				}
				write();
			}
			else {

				// Only export active pane if in freeze mode
				Selection sel = svi.getSelection((svi.isFrozenPanes() ? svi.getActivePane() : i));
		    	if (sel.getAreaCount() == 0) {
		    		sel = new Selection(svi);
		    		sel.setSelection(0, 0);
		    	}

				// A selection too big for a single record is split into multiple records.

				// How many selections will fit into a SELECTION ?
				int nMaxAreas = (iRwBufSize_seeJavaDoc - 13) / 6;
				int nAreas = sel.getAreaCount();
				for (int ii = 0; ii < nAreas; /* ii is modified in loop */) {

					start(29);
					put((byte)i);
					writeRow(sel.getActiveRow());
					writeCol(sel.getActiveCol());
					putShort((short)sel.getCurArea());

					// Each area takes 6 bytes after 13 header bytes. Example: with room for 100
					// areas, 250 areas go out as records of 100, 100 and 50, each repeating the
					// pane, active cell and current area.
					int nAreasThisRecord = nAreas - ii;
					if (nAreasThisRecord > nMaxAreas) {
						nAreasThisRecord = nMaxAreas;
					}
					putShort((short)nAreasThisRecord);
					for (int j = 0; j < nAreasThisRecord; ++j) {
						TAreaConst area = sel.getAreaConst(ii + j);
						putShort((short)area.getRow1());
						putShort((short)area.getRow2());
						put((byte)area.getCol1());
						put((byte)area.getCol2());
					}
					write();

					ii += nAreasThisRecord;
				}
			}
		}

    	// Old F1 files cannot store sheet protection flags, so any value other than 17408 is
    	// flagged as lost. Newer targets write the flags record.
    	if (s.isProtectionFlagSaveNeeded()) {

    		if (isF1BeforeVersion11()) {

				if (s.m_protectionFlags != 17408) {
					setLostData();
				}
			}
			else {
	    		start(0x867); // sheet protection flags
				putShort((short)0);
           		putInt(0);
           		putInt(0);
           		putShort((short)2);
           		put((byte)0x01);
           		putInt(0xFFFFFFFF);
           		putInt(s.m_protectionFlags);
           		write();
			}
		}

        writeViewScale(svi);

		if (!isF1File()) {

			// A 256-bit column set starts as all ones, and columns with a non-default width or
			// hidden are cleared, up to column 255. Example: column 10 clears bit 2 of byte 1.
			int nBitSets = 32;
    
        	start(171);
        	putShort((short)nBitSets);
        	Obj.memset(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, nBitSets, (byte)0xFF); // all columns packed unless indicated otherwise

        	int nPrev = 0;
        	for (RCInfoItem ri = s.m_colInfo.m_firstItem; ri != null; ri = ri.m_next) {
				if (ri.m_bDefSize == false || ri.isHidden()) {
	                for (int c = nPrev; c <= ri.m_nLastRC && c < 256; ++c) {
	                    // Remove it from the set
						m_buf_seeJavaDoc[m_nBuf_seeJavaDoc +(c/8)] &= ~(1<<(c&7));
	                } 
				}
                nPrev = ri.m_nLastRC+1;
            }
			m_nBuf_seeJavaDoc+=nBitSets;
			write();
		}

        // Standard column width
        start(153);
        int stdColWidth = s.m_colInfo.getDefSize();
        if (m_book.m_bColWidthInTwips && !isF1File()) {
			Sizer sizer = new Sizer(3, s, svi, svi,
									false, s.m_book.getTextLayout());
			stdColWidth = sizer.convertColWidth(stdColWidth, false);
        }
        putShort((short)stdColWidth);
        write();

        // Merged areas are chained through setNextHit in reverse iteration order. The finally
        // block clears the links even when writing fails.
        Anchor firstMergeCell = null;
        try {
			RTree.Iterator iter = s.getMergedCellsIterator();
			try {
				while (iter.next()) {
					Anchor anchor = (Anchor)iter.get();
					anchor.setNextHit(firstMergeCell);
					firstMergeCell = anchor;
				}
			} finally {
				iter.release();
			}

	        if (firstMergeCell != null) {
				if (getBiffVersion() >= 8) {

					int remaining = 0;
					for (Anchor ac = firstMergeCell; ac != null; ac = ac.getNextHit()) {
						++remaining;
					}

					// F1 version 7 writes all areas in one record with a 32-bit count. Other BIFF8
					// targets use batches of at most 1023 areas, so 2500 merges give 1023, 1023
					// and 454.
					if (getF1Version() >= kF1WriteVersion7) {
						start(229);
						putInt(remaining);
						for (Anchor ac = firstMergeCell; ac != null; ac = ac.getNextHit()) {
							writeRow(ac.getRow1());
							writeRow(ac.getRow2());
							writeCol(ac.getCol1());
							writeCol(ac.getCol2());
						}
						write();
					}
					else {
						Anchor ancestor = firstMergeCell;
		
						while (remaining > 0) {
							int batch = 1023;
							if (batch > remaining) {
								batch = remaining;
							}
							start(229);
							putShort((short)batch);
			
							while (batch-- > 0) {
								assert ancestor != null;
								writeRow(ancestor.getRow1());
								writeRow(ancestor.getRow2());
								writeCol(ancestor.getCol1());
								writeCol(ancestor.getCol2());
								ancestor = ancestor.getNextHit();
								remaining--;
							}
							write();
						}
						assert ancestor == null;
					}
				} else {
					setLostData();
				}
			}
        } finally {
        	AnchorIndex.clearAnchorHits(firstMergeCell);
		}

		// Conditional formats need BIFF8; below F1 version 7 at most Short.MAX_VALUE of them are
		// written, the rest flagged as lost.
		int count = s.getConditionalFormatInfoCount();
		if (count > 0) {
			if (getBiffVersion() >= 8) {
				if (getF1Version() < kF1WriteVersion7 && count > Short.MAX_VALUE) {
                	count = Short.MAX_VALUE;
                	setLostData();
            	}
				for (int i = 0; i < count; i++) {
					write(s.getConditionalFormatInfo(i));
				}
			} else {
				setLostData();
			}
		}

		// Report ranges are written only for EXECUTABLE or INSTANCE documents from version 7;
		// otherwise any data range collection flags lost data.
		if (getF1Version() >= kF1WriteVersion7 && (getDocumentRole() == DocumentRole.EXECUTABLE || getDocumentRole() == DocumentRole.INSTANCE)) {
			writeReportRanges(s);
		}
		else if (s.getDataRangeCollection().get() != null) {
			setLostData();
		}

		writeHyperlinks(s);

		if (getF1Version() >= kF1WriteVersion11 || getExcelVersion() >= 8) {
			start(442); // Code name string
			writeString(s.m_strCodeName);
			write();
		}
    }
	/*******************************************************************************************************************
	 * write the Hyperlinks<br>
	 */
	private void writeHyperlinks(SheetImpl sheet) throws Exception {
		// Hyperlinks need F1 version 7 or Excel 8; other targets skip them without flagging lost
		// data.
		if (getF1Version() >= kF1WriteVersion7 || getExcelVersion() >= 8) {
			int linkCount = sheet.getHyperlinkCount();
			for (int i = 0; i < linkCount; i++) {
				HyperlinkImpl link = sheet.getHyperlink(i);
				getHyperlinkWriter().write(link);
			} 
		} 
	} 
	/**
	 * Writes one header record with the bounds and areas, then one record per condition with its
	 * type, operator, formulas and differential format.
	 */
	private void write(ConditionalFormatInfo fmtInfo) throws Exception {
		final int fmtAreaCount = fmtInfo.getAreaCount();
		// Below F1 version 7 a header holds at most 1024 areas, so the info is cut into clones and
		// written recursively, starting from the last areas. Example: 2500 areas are written as
		// areas 1476-2499, then 452-1475, then 0-451.
		if (getF1Version() < kF1WriteVersion7 && fmtAreaCount > 1024) {
			// older formats are limited to 1024 areas per record, so split into chunks
			ConditionalFormatInfo origin = (ConditionalFormatInfo) fmtInfo
				.clone(getBook().getNullCopyInfo());
			for (int fmtAreaCountRemained = fmtAreaCount; fmtAreaCountRemained > 0;) {
				final int fmtAreaMaxToRemain = fmtAreaCountRemained >= 1024 ? 1024
					: fmtAreaCountRemained;
				fmtAreaCountRemained -= fmtAreaMaxToRemain;
				// A full chunk works on a clone from which every area before its range is removed;
				// the last chunk uses origin itself. Areas are removed from the top index down so
				// the remaining indices stay valid, and origin then loses the range just written.
				ConditionalFormatInfo dest = fmtAreaMaxToRemain == 1024 ? (ConditionalFormatInfo) origin
					.clone(getBook().getNullCopyInfo())
					: origin;
				for (int fmtAreaIdx = fmtAreaCountRemained - 1; fmtAreaIdx >= 0; fmtAreaIdx--) {
					dest.remove(dest.getArea(fmtAreaIdx), false);
				} 
				write(dest);
				for (int fmtAreaIdx = fmtAreaCountRemained + fmtAreaMaxToRemain - 1; fmtAreaIdx >= fmtAreaCountRemained; fmtAreaIdx--) {
					origin.remove(origin.getArea(fmtAreaIdx), false);
				} 
			} 
			return;
		} 
		final int conditionalFormatCount = fmtInfo.getConditionalFormatCount();
		start(432);
		putShort((short) conditionalFormatCount);
		putShort((short) (fmtInfo.isToughRecalc() ? 1 : 0));
		TAreaConst bounds = fmtInfo.getBounds();
		writeRow(bounds.getRow1());
		writeRow(bounds.getRow2());
		writeCol(bounds.getCol1());
		writeCol(bounds.getCol2());
		if (getF1Version() >= kF1WriteVersion7) {
			putInt(fmtAreaCount);
		} else {
			putShort((short) fmtAreaCount);
		} 
		for (int areaIdx = 0; areaIdx < fmtAreaCount; areaIdx++) {
			TAreaConst fmtArea = fmtInfo.getArea(areaIdx);
			writeRow(fmtArea.getRow1());
			writeRow(fmtArea.getRow2());
			writeCol(fmtArea.getCol1());
			writeCol(fmtArea.getCol2());
		} 
		write();
		for (int cfIdx = 0; cfIdx < conditionalFormatCount; cfIdx++) {
			ConditionalFormat conditionalFormat = fmtInfo
				.getConditionalFormat(cfIdx);
			start(433);
			put((byte) conditionalFormat.getType());
			put((byte) conditionalFormat.getOperator());
			// Below version 7 four zero bytes are reserved here. They are patched below with the
			// two formula lengths, low byte first, once the formulas have been prepared.
			int formulaSizesOfst = m_nBuf_seeJavaDoc;
			if (getF1Version() >= kF1WriteVersion7) {
				writeFormulaIndex(conditionalFormat.m_formula1.m_formula);
				writeFormulaIndex(conditionalFormat.m_formula2.m_formula);
			} else {
				putInt(0);
			} 
			writeDifferentialFormat(conditionalFormat
				.getDifferentialFormat(),
				new DifferentialFormatValidator() {
					public ValidateAction checkProperty(
							DifferentialProperty property) {
						// Number formats are skipped with a warning for targets below BIFF 12 and
						// F1 read version 12.3. Every other property is written only when
						// ConditionalFormat supports it.
						if (getBiffVersion() < 12
								&& getF1Version() < Bif.kF1ReadVersion12_3)
							switch (property) {
							case NUMBER_FORMAT:
								return ValidateAction.SKIP_WITH_WARNING;
							default:
								break;
							} 
						return ConditionalFormat
							.isSupportedProperty(property) ? ValidateAction.WRITE
							: ValidateAction.SKIP_WITH_WARNING;
					} 
				});
			if (getF1Version() < kF1WriteVersion7) {
				// patch the formula sizes reserved above
				if (conditionalFormat.m_formula1 != null) {
					int formulaLen = prepareFormula(
						conditionalFormat.m_formula1.m_formula, 0, 0, 0);
					m_buf_seeJavaDoc[formulaSizesOfst] = (byte) formulaLen;
					m_buf_seeJavaDoc[formulaSizesOfst + 1] = (byte) (formulaLen >> 8);
					writeFormula();
				} 
				if (conditionalFormat.hasFormulal2()) {
					int formulaLen = prepareFormula(
						conditionalFormat.m_formula2.m_formula, 0, 0, 0);
					m_buf_seeJavaDoc[formulaSizesOfst + 2] = (byte) formulaLen;
					m_buf_seeJavaDoc[formulaSizesOfst + 3] = (byte) (formulaLen >> 8);
					writeFormula();
				} 
			} 
			write();
		} 
	} 
	/**
	 * Empty borders give 0. Palette indices 0-7 are moved to 8-15, and index 0 is first retried
	 * with the automatic colour. Example: index 3 becomes 11.
	 */
	private short unfixBorderClr(SingleBorder border) {
		if (border.isEmptyBorder())
			return 0;
		int cp = getNearestPaletteIndex(border.getColor(),
			SingleBorder.automaticColor);
		if (cp >= 0 && cp < 8) {
			if (cp == 0)
				cp = getNearestPaletteIndex(null, SingleBorder.automaticColor);
			if (cp >= 0 && cp < 8)
				cp += 8;
		} 
		return (short) cp;
	} 
	/*******************************************************************************************************************
	 * write a PageBreaks<br>
	 * 
	 * @param nRecId
	 *            a <code>int</code> value
	 * @param nDefaultMaximum
	 */
	private void writePageBreaks(PageBreaks breaks, int nRecId,
		int nDefaultMaximum) throws Exception {
		// Nothing is written when there are no breaks.
		int nCnt = breaks.getNrBreaks();
		if (nCnt > 0) {
			start(nRecId);
			putShort((short) nCnt);
			for (int i = 0; i < nCnt; i++) {
				putShort((short) breaks.getBreakPosition(i));
				// Excel 8 and F1 version 6 add a minimum and maximum per break. A maximum that is
				// negative when cast to short, such as 0xFFFF, is replaced by nDefaultMaximum.
				if (getExcelVersion() >= 8 || getF1Version() == kF1WriteVersion6) {
					putShort((short) breaks.getBreakMinimum(i));
					int max = breaks.getBreakMaximum(i);
					if ((short) max < 0)
						max = nDefaultMaximum;
					putShort((short) max);
				} 
			} 
			write();
		} 
	} 
	/*******************************************************************************************************************
	 * check if column is within range
	 * 
	 * @param col
	 *            a <code>int</code> value
	 * @return fixed col
	 */
	private int fixCol(int col) throws Exception {
		// Columns past 255 are clamped to 255 and flagged as lost.
		if (col > 255) {
			setLostData();
			col = 255;
		} 
		return col;
	} 
	/*******************************************************************************************************************
	 * check if row is within range
	 * 
	 * @param row
	 *            a <code>int</code> value
	 * @return fixed row
	 */
	private int fixRow(int row) throws Exception {
		// Only targets below BIFF8 clamp rows, to 16383, flagging lost data.
		if (getBiffVersion() < 8 && row > 16383) {
			setLostData();
			row = 16383;
		} 
		return row;
	} 
	/**
	 * Writes the unique index of a CalcFormula or a default value.
	 * 
	 * @param formula
	 *            if defined, the pre-computed unique formula index will
	 *            be persisted, otherwise -1 is written
	 * @throws Exception
	 */
	public void writeFormulaIndex(final CalcFormula formula) throws Exception {
		assert formula == null || formula.isLegacyNewIndexDefined();
		putInt(formula != null ? formula.getLegacyNewIndex() : -1);
	} 
	/*******************************************************************************************************************
	 * Write the defined names<br>
	 */
	private void writeDefinedNames() throws Exception {
		// stripParameter drops the formula when the callback strips parameters or the target is
		// Excel: a null formula is passed instead, which gives index -1 from version 7 on.
		for (int i = 0; i < m_book.getDefinedNameCount(); i++) {
			DefinedName dn = m_book.getDefinedName(i);
			boolean stripParameter = dn.m_bStripParameter
				&& (getDocumentSaveCallback().isStripParameters() || isExcelFile());
			assert dn != null;
			short options = 0;
			if (dn.m_bHidden)
				options |= 0x1;
			if (dn.m_bFunc)
				options |= 0x2;
			if (dn.m_bRun)
				options |= 0x4;
			if (dn.m_bProc)
				options |= 0x8;
			if (dn.m_bCalcExp)
				options |= 0x10;
			if (dn.m_bBuiltIn)
				options |= 0x20;
			// The function group fills bits 6 and up. F1 files add the notes, parameter, strip and
			// virtual-or-output bits at 0x8000, 0x1000, 0x2000 and 0x4000.
			options |= (short) (dn.m_nFuncGroup << 6);
			if (isF1File()) {
				if (dn.m_bNotesFX)
					options |= 0x8000;
				if (dn.m_bParameter)
					options |= 0x1000;
				if (dn.m_bStripParameter)
					options |= 0x2000;
				if (dn.m_bVirtual || dn.m_bOutputParam)
					options |= 0x4000;
			} 
			start(24);
			putShort(options); // grbit
			put(dn.m_bKey); // chKey
			put((byte) prepareString(dn.getNameDirect(), 255)); // cch
			if (getF1Version() >= kF1WriteVersion7)
				writeFormulaIndex(stripParameter ? null : dn.m_formula);
			else
				putShort((short) prepareFormula(stripParameter ? null
					: dn.m_formula, 0, 0, 0)); // cce
			// BIFF8 stores the sheet as its 1-based position, or 0 for book-level names. Earlier
			// versions store the extern sheet index and 1 when a sheet and a calc writer exist,
			// otherwise four zero bytes.
			if (getBiffVersion() >= 8) {
				putShort((short) 0); // reserved
				// the following fields not used if no sheet
				putShort((short) (dn.m_sheet != null ? m_book.find(dn.m_sheet) + 1
					: 0)); // itab
			} else {
				CalcWriter calcWriter = getCalcWriter();
				if (dn.m_sheet != null && calcWriter != null) {
					putShort((short) calcWriter
						.getExternSheetIndex(dn.m_sheet));
					putShort((short) 1);
				} else
					putInt(0); // reserved
			} 
			put((byte) 0);
			put((byte) 0);
			put((byte) 0);
			put((byte) 0); // nXBasic, reserved
			writeString(); // rgchName
			if (getF1Version() < kF1WriteVersion7)
				writeFormula(); // rgce
			if (getF1Version() >= kF1WriteVersion7){
				if (getDocumentRole() != DocumentRole.VIEW) {
					// F1 version 7 documents other than VIEW append a word with the parameter type
					// in the low nibble and the 1-based data range index in the high 16 bits.
					int flags = 0;
					if (isF1File() && dn.m_bParameter)
						flags |= (dn.m_sType & 0xf);
					putInt(flags | (getDataRangeIndex(dn.m_sheet, dn
						.getDataRange()) << 16)); // grbit, itabData
				}
			}
			write();
		} 
	} 
	/*******************************************************************************************************************
	 * write Report Globals<br>
	 * 
	 * @param nMode
	 *            a <code>int</code> value
	 * @exception Exception
	 *                if an error occurs
	 */
	private void writeReportGlobals(int nMode) throws Exception {
		// Before version 11 the supplemental record type is used with a zero padding word.
		if (isF1BeforeVersion11()) {
			start(63454);
			putShort((short) 0); // padding
		} else
			start(63453);
		int i = 0; // flags
		putInt(i);
		CallbackManagerImpl callbackManager = m_book.getReportEventManager()
			.getCallbackManager();
		// The directory string follows only when a user callback is set, so a callback-less book
		// writes a single empty string.
		String s = callbackManager.getUserSpecifiedCallback();
		if (s == null)
			writeString("");
		else {
			writeString(s);
			s = callbackManager.getDirectory();
			if (s == null)
				s = "";
			writeString(s);
		} 
		putShort(m_book.getReportMode()); // display
		putInt(nMode);
		putInt(0); // unused
		write();
	} 
	/*******************************************************************************************************************
	 * write report parameters<br>
	 */
	private void writeReportParameters() throws Exception {
		// Order: one record per parameter, then group records for the run-time and view-time
		// groups, then two display order records with flags 0 for run time and 1 for view time.
		ReportParameterCollection col = m_book
			.getReportParameterCollection(false);
		ReportParameter[] array = col.get();
		if (array != null) {
			// write a record for each parameter
			for (int i = 0; i < array.length; i++) {
				start(63443);
				array[i].write(this);
				write();
			} 
		} 
		ParameterDisplayModel model = col.getParameterDisplayModel();
		// write group record for each top-level group
		ListIterator i = model.runTimeIterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof ParameterGroup)
				writeParameterGroup((ParameterGroup) obj);
		} 
		i = model.viewTimeIterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof ParameterGroup)
				writeParameterGroup((ParameterGroup) obj);
		} 
		// write parameter display order
		start(63432);
		putInt(0); // flags
		writeParameterDisplayOrder(model.runTimeIterator());
		write();
		start(63432);
		putInt(1); // flags
		writeParameterDisplayOrder(model.viewTimeIterator());
		write();
	} 
	/*******************************************************************************************************************
	 * write parameter display order for a parameter display group<br>
	 * 
	 * @param i
	 *            aIterator as returned by display model<br>
	 * @exception Exception
	 *                if an error occurs
	 */
	private void writeParameterDisplayOrder(Iterator i) throws Exception {
		// Writes names depth first and ends each level with an empty string. Example: [p1, G{p2,
		// p3}, p4] gives p1, G, p2, p3, empty, p4, empty.
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof ReportParameter)
				writeString(((ReportParameter) obj).getName());
			else if (obj instanceof ParameterGroup) {
				ParameterGroup g = (ParameterGroup) obj;
				writeString(g.getName());
				writeParameterDisplayOrder(g.listIterator());
			} 
		} 
		writeString("");
	} 
	/*******************************************************************************************************************
	 * write parameter group record<br>
	 * 
	 * @param g
	 *            a <code>ParameterGroup</code> value<br>
	 * @exception Exception
	 *                if an error occurs
	 */
	private void writeParameterGroup(ParameterGroup g) throws Exception {
		start(63433);
		putInt(g.getCascading() ? 1 : 0); // flags
		putString(g.getName());
		putString(g.getDisplayName());
		write();
	} 
	/**
	 * Only sources that DataSourceCollectionImpl.canBePersisted accepts are written.
	 */
	private java.util.Iterator getSourceIterator() {
		return com.obvivio.util.Collections.select(m_book
			.getDataSourceCollection().getDataSourceCollectionImpl()
			.iterator(),
			new com.obvivio.util.Collections.Selector() {
				public boolean select(Object o) {
					return DataSourceCollectionImpl
						.canBePersisted((SourceImpl) o);
				} 
			});
	} 
	/*******************************************************************************************************************
	 * Write the data sources<br>
	 */
	private void writeDataSources() throws Exception {
		// The name space, grant expressions and data cache come before the sources, and each
		// source is followed by its own queries.
		writeNameSpace(m_book.getDataQueryNameSpace());
		GrantExpressionsImpl grantExprs = m_book
			.getDataSourceCollectionImpl().getDataCache()
			.getGrantExpressions();
		writeGrantExpressions(grantExprs);
		writeDataCache();
		java.util.Iterator i = getSourceIterator();
		while (i.hasNext()) {
			writeDataSource((Source) i.next());
		} 
	} 
	private void writeGrantExpressions(GrantExpressionsImpl grantExprs)
		throws Exception {
		for (java.util.Iterator iter = grantExprs.iterator(); iter.hasNext();) {
			GrantExpressionImpl grantExpr = (GrantExpressionImpl) iter.next();
			start(61882);
			putInt(0);
			putString(grantExpr.getName());
			putString(grantExpr.getExpression(m_book.getGroup()
				.getBasicLocaleInfo(1073741824)));
			write();
		} 
	} 
	private void writeDataCache() throws Exception {
		// Needs cache storage, query cache writing, cached data and a data cache stream. The cache
		// directories are created, the cache info written, and the data zipped into the stream,
		// whose writer is closed even on failure.
		if (storesCache() && isWriteQueryCache()
			&& m_book.getDataQueryMasterCollection().hasCachedData()
			&& getDataCacheStream() != null) {
			m_book.getDataQueryMasterCollection().writeQueryCacheInfo();
			start(63438);
			java.io.File cacheInfoOldRootDir = ApplicationContext
				.getCacheInfoRoot(m_book.getDocument());
			java.io.File cacheInfoNewRootDir = ApplicationContext
				.getCacheRoot(m_book.getDocument());
			cacheInfoOldRootDir.mkdirs();
			cacheInfoNewRootDir.mkdirs();
			writeString("");
			putInt(2); // data-cache version
			com.f1j.io.ZipFileWriter w = new com.f1j.io.ZipFileWriter(
				getDataCacheStream());
			try {
				com.f1j.data.query.CacheWriter.writeDataCache(null, w, m_book);
			} finally {
				w.close();
			} 
			write();
		} 
	} 
	private void writeDataSource(Source dataSource) throws Exception {
		short sourceType = dataSource.getType();
		byte refreshIndex = (byte) dataSource.getRefreshIndex();
		// The low nibble is the source type. JDBC adds its 3-bit optimization flag at bit 16, plus
		// 0x100000 when advanced properties follow; file sources add 0x10000. Example: JDBC with
		// optimization 3 and properties gives 0x130000.
		int flags = sourceType & 0xf;
		Properties advProps = null;
		switch (sourceType) {
		case 0:
			JDBC jdbcSource = (JDBC) dataSource;
			int nOptimizationFlag = jdbcSource
				.getConnectionUseOptimizationFlag();
			flags |= ((nOptimizationFlag & 0x7) << 16);
			advProps = jdbcSource.getAdvancedConnectionProperties();
			if (null != advProps) {
				flags |= 0x100000;
			}
			break;
		case 2:
			flags |= 0x10000;
			break;
		} 
		start(63482);
		putInt(flags);
		put(refreshIndex);
		writeString(dataSource.getName());
		// Type-specific payload: JDBC connection strings and optional properties; file path, code
		// page and handler; ODA sources write themselves; plug-ins write their class name and a
		// length-prefixed byte blob, with length 0 for none.
		switch (sourceType) {
		case 0:
			JDBC jdbcSource = (JDBC) dataSource;
			writeString(jdbcSource.getDriverName());
			writeString(jdbcSource.getDatabase());
			writeString(jdbcSource.getUserName());
			writeString(jdbcSource.getPassword());
			if (null != advProps) {
				writeProperties(advProps);
			} 
			break;
		case 2:
			com.f1j.data.source.File fileSource = (com.f1j.data.source.File) dataSource;
			writeString(fileSource.getFilePath());
			putShort(fileSource.getSavedCodePage());
			putInt(fileSource.getSavedHandlerType());
			break;
		case 3:
			OdaConnection oda = (OdaConnection) dataSource;
			oda.put(this);
			break;
		case 4:
			Oda3Source oda3 = (Oda3Source) dataSource;
			oda3.put(this);
			break;
		case 7:
			PlugInSourceHolder dataPlugInDataSourceHolder = (PlugInSourceHolder) dataSource;
			writeString(dataPlugInDataSourceHolder.getDataPlugIn().getClass()
				.getName());
			byte[] dataPlugInSoureHolderBytes = dataPlugInDataSourceHolder
				.getPlugInSource().write();
			if (null == dataPlugInSoureHolderBytes) {
				putInt(0);
			} else {
				putInt(dataPlugInSoureHolderBytes.length);
				put(dataPlugInSoureHolderBytes);
			} 
			break;
		} 
		write();
		// JDBC sources with a driver template get an extra record holding the template and its
		// key/value map, with the count first.
		if (sourceType == 0) {
			JDBC jdbcSource = (JDBC) dataSource;
			DriverTemplateInfo dti = jdbcSource.getDriverTemplateInfo();
			if (dti != null) {
				start(61879);
				putInt(0); // version
				writeString(jdbcSource.getName());
				writeString(dti.getDriverTemplateName());
				writeString(dti.getDriverTemplate());
				Map m = dti.getValueMap();
				int size = m != null ? m.size() : 0;
				putInt(size);
				if (size > 0) {
					assert m != null;
					for (java.util.Iterator it = m.keySet().iterator(); it
						.hasNext();) {
						String key = (String) it.next();
						writeString(key);
						writeString((String) m.get(key));
					} 
				} 
				write();
			} 
		} 
		DataQuery[] qarr = dataSource.getDataQueryCollection().get();
		if (qarr != null)
			for (int i = 0; i < qarr.length; i++)
				writeDataQuery(qarr[i]);
	} 

	private void writeDataQuery(com.f1j.data.query.DataQuery dq) throws Exception {
		byte refreshIndex = (byte) dq.getRefreshIndex();
		short cPage = (short) dq.getDataHandler().getCodePage();
		int iStartRow = 0;
		int iLineLimit = -1; // F1 11.
		String csDelimiters = null;
		int[] pDataPos = null;
		int[] pDataFormats = null;
		String[] sDataNames = null;
		char cTextDelim = '\0';
		DelimitedText delimDH;
		PositionalText posDH;
		int dataHandlerType = dq.getDataHandlerType();

		// Attribute flags: fixed bits plus the data handler type in bits 1-3
		int attributeFlag = 0xC000 | dataHandlerType << 1 & 0xE | 0x2000 | 0x100;

		// Operator precedence makes the flag 0xC000 | ((type << 1) & 0xE) | 0x2000 | 0x100, so
		// delimited text (2) gives 0xE104, and handler types above 7 lose their high bits. View
		// time adds 0x40 and out-of-date metadata adds 0x80.
		if (dq.getViewTime())
			attributeFlag |= 0x40;

		if (((DataQueryImpl) dq).isMetadataOutOfDate())
			attributeFlag |= 0x80;

		// Delimited and positional handlers supply the start row, line limit, column formats and
		// names; RSML reuses the delimiter string for its file path, empty when unset.
		switch (dataHandlerType) {
			case 2 : { // delimited text
				delimDH = (DelimitedText) dq.getDataHandler();
				csDelimiters = delimDH.getDelimiters();
				iStartRow = delimDH.getStartRow();
				iLineLimit = delimDH.getLineLimit();
				attributeFlag |= delimDH.isTreatConsecutiveDelimitersAsOne() ? 32 : 0;
				cTextDelim = delimDH.getTextQualifier();
				pDataFormats = delimDH.getColumnDataFormats();
				sDataNames = delimDH.getColumnNames();
				break;
			}
			case 4 : { // positional text
				posDH = (PositionalText) dq.getDataHandler();
				pDataPos = posDH.getDataPositions();
				iStartRow = posDH.getStartRow();
				iLineLimit = posDH.getLineLimit();
				pDataFormats = posDH.getColumnDataFormats();
				sDataNames = posDH.getColumnNames();
				break;
			}
			case 5 : { // RSML
				RSML xmlDH = (RSML) dq.getDataHandler();
				csDelimiters = xmlDH.getFilePath();
				if (csDelimiters == null)
					csDelimiters = "";
				break;
			}
			default :
				break;
		}

		// Add bit for stored procedure...
		DatabaseQuery dsq = dq instanceof DatabaseQuery ? (DatabaseQuery) dq : null;
		// Stored procedures add 0x10000, and JDBC queries with state info add 0x20000.
		attributeFlag |= dsq != null && dsq.isQueryStoredProcedure() ? 0x10000 : 0;

		if (dsq instanceof JdbcQuery) {
			JdbcQuery jq = (JdbcQuery) dsq;
			if (jq.hasStateInfo()) {
				attributeFlag |= 0x20000;
			}
		}

		start(63481);
		putInt(attributeFlag);
		put((byte) (refreshIndex == -1 ? 0xFF : (int) refreshIndex)); // BYTE
		putInt(0); // reserved
		putShort(cPage);
		putInt(iStartRow); // write how many rows to skip
		// The line limit is written only from version 11; it stays -1 unless a text handler sets
		// it.
		if (getF1Version() >= kF1WriteVersion11)
			putInt(iLineLimit);
		putShort((short) cTextDelim);
		writeString(csDelimiters);

		// Positions, formats and names are each count-prefixed, with 0 for none.
		if (pDataPos == null) {
			putInt(0);
		} else {
			putInt(pDataPos.length);
			for (int iPos : pDataPos)
				putInt(iPos);
		}

		if (pDataFormats == null) {
			putInt(0);
		} else {
			putInt(pDataFormats.length);
			for (int pDataFormat : pDataFormats)
				putInt(pDataFormat);
		}

		if (sDataNames == null) {
			putInt(0);
		} else {
			putInt(sDataNames.length);
			for (String sDataName : sDataNames)
				writeString(sDataName);
		}
		/* Write out additional fields */
		dq.write(getDataRangeWriter());
		write();
		// Extended data goes out after the main record is flushed, followed by calculated fields
		// and the cache configuration.
		dq.writeExtended(getDataRangeWriter());
		/* Write out additional fields after logical extents */
		// Calculated Fields
		getDataRangeWriter().writeCalculatedFields((DataQueryImpl) dq);

		/* Write out cache configuration */
		dq.writeCache(this);

		// Write out any intermediate setting defined for
		// the data query.
		Properties prop = dq.getIntermediateXmlOptions();

		// The properties are counted in a first pass because the count precedes them; result is
		// written as 0.
		if (!prop.isEmpty()) {
			Enumeration propEnum;
			int count = 0;
			int result = 0;

			propEnum = prop.propertyNames();

			while (propEnum.hasMoreElements()) {
				count++;
				propEnum.nextElement();
			}

			propEnum = prop.propertyNames();

			start(63476);
			writeString(dq.getDataSource().getName());
			writeString(dq.getName());
			putInt(count);
			putInt(result);

			while (propEnum.hasMoreElements()) {
				String propertyName = (String) propEnum.nextElement();
				String propertyValue = prop.getProperty(propertyName);
				writeString(propertyName);
				writeString(propertyValue);
			}

			write();
		}

		// ODA3
		if (dq instanceof Oda3DataSet) {
			// ODA3 parameters: one record each with an export flag (0 when exported), index, name,
			// mode, SQL type, precision, scale, nullability and attributes, followed by optional
			// input and output records.
			Oda3DataSet oda3DataSet = (Oda3DataSet) dq;

			for (OdaParameter param : oda3DataSet.getOdaParameters()) {
				Oda3ParameterImpl paramImpl = (Oda3ParameterImpl) param;

				// write parameters
				start(61878);
				putInt(paramImpl.isExported() ? 0 : 1);
				writeString(dq.getName());
				putShort((short) paramImpl.getIndex()); // write param index
				writeString(paramImpl.getName());

				// write mode
				putByte((byte) paramImpl.getMode().getIntValue());

				// write properties
				putInt(paramImpl.getType().getSQLType());
				putString(paramImpl.getTypeName());
				putInt(paramImpl.getPrecision());
				putInt(paramImpl.getScale());

				putByte((byte) paramImpl.getNullable().getIntValue());

				// Write Attributes
				PropertiesHelper.writeProperties(this, paramImpl.getAttributes());

				write();

				// Write query input
				QueryInput queryInput = param.getInput();

				if (queryInput != null) {
					writeQueryInput(dq, param, queryInput);
				}

				// Write query output
				QueryOutput queryOutput = param.getOutput();

				if (queryOutput != null) {
					writeQueryOutput(dq, param, queryOutput);
				}
			}
		}

		// ODA1
		if (dq instanceof OdaDataSet) {
			// ODA1 parameters use their own record holding the full parameter definition from
			// writeOda1ParameterDef.
			OdaDataSet odaDataSet = (OdaDataSet) dq;

			for (OdaParameter param2 : odaDataSet.getOdaParameters()) {
				Oda1ParameterImpl param = (Oda1ParameterImpl) param2;

				start(61873);

				// 0 if the parameter is exported, 1 otherwise
				putInt(param.isExported() ? 0 : 1);

				writeString(dq.getName());
				putByte((byte) param.getMode().getIntValue());

				// writes all parameter data
				writeOda1ParameterDef(param.getParameterData());

				write();

				// Write query input
				QueryInput queryInput = param2.getInput();

				if (queryInput != null) {
					writeQueryInput(dq, param2, queryInput);
				}

				// Write query output
				QueryOutput queryOutput = param2.getOutput();

				if (queryOutput != null) {
					writeQueryOutput(dq, param2, queryOutput);
				}
			}
		}

		// write query parameters
		if (dsq != null) {
			DatabaseQueryParameter params[] = dsq.getParameterCollection().get();

			if (params != null) {
				for (DatabaseQueryParameter param : params) {
					// Parameter flags: input 1, output 2, named 4, ad hoc 8 (plus 0x10 when not ad
					// hoc true), nullable 0x40, hidden 0x80, and 0x20 unconditionally. Output
					// parameters store the SQL type in the type field, others getType; ad hoc ones
					// add their column.
					short flags = 0;

					if (param.isInputParameter()) {
						flags |= 1;
					}

					if (param.isOutputParameter()) {
						flags |= 2;
					}

					if (param.isNamedParameter()) {
						flags |= 4;
					}

					if (param.isHidden()) // "true" if column is hidden
					{
						flags |= 0x80;
					}

					if (param.isAdHocParameter()) {
						flags |= 8;

						if (!param.isAdHocTrue()) {
							flags |= 0x10;
						}
					}

					if (param.isNullable()) {
						flags |= 0x40;
					}

					flags |= 0x20;

					start(63480);
					put((byte) param.getIndex()); // BYTE
					putShort(flags);
					/* Write out the sql type */
					if (param.isOutputParameter()) {
						putInt(param.getSQLType());
					} else {
						putInt(param.getType());
					}
					writeString(param.getValue());

					writeString(param.getName());
					writeString(dq.getName()); // name of the attached data query
					writeString(dq.getDataSource().getName()); // datasource name

					if (param.isAdHocParameter()) {
						writeString(param.getColumn());
					}

					putInt(param.getSQLType());
					writeString(param.getDataTypeName());
					write();
				}
			}
		}

		// Indexes are written last for each query.
		getDataRangeWriter().writeIndexes((DataQueryImpl) dq);
	}

	private void writeQueryOutput(DataQuery dq, OdaParameter param, QueryOutput queryOutput) throws Exception {
		// Both output kinds are checked independently, each with its own record keyed by query and
		// parameter name.
		if (queryOutput instanceof QueryOutputDefNameImpl) {
			QueryOutputDefNameImpl output = (QueryOutputDefNameImpl) param.getOutput();
			start(61874);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putString(output.getDefinedName());
			write();
		}

		if (queryOutput instanceof QueryOutputRPImpl) {
			QueryOutputRPImpl output = (QueryOutputRPImpl) param.getOutput();
			start(61876);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putString(output.getReportParameterName());
			write();
		}
	}

	private void writeQueryInput(DataQuery dq, OdaParameter param, QueryInput queryInput) throws Exception {
		// Any input that is not a report parameter input is written as a literal, with its type
		// and string.
		if (queryInput instanceof QueryInputRPImpl) {
			start(61877);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putString(((QueryInputRPImpl) queryInput).getReportParameterName());
			write();
		} else {
			assert (queryInput instanceof QueryInputLiteralImpl) : "Trying to write an unknown implementation of QueryInput";
			start(61875);
			putInt(0); // reserved
			putString(dq.getName());
			putString(param.getName());
			putInt(queryInput.getType());
			putString(queryInput.getString());
			write();
		}
	}

	/**
	 * Writes Param Def Data
	 */
	private void writeOda1ParameterDef(Oda1Param param) throws Exception {
		// Flags: required 1, password 2, hidden 4, dynamic list 8. The select list and
		// sub-parameters are count-prefixed, with sub-parameters written recursively; a missing
		// native type writes one empty string.
		int flags = 0;
		flags |= param.isRequired() ? 0x1 : 0;
		flags |= param.isPassword() ? 0x2 : 0;
		flags |= param.isHidden() ? 0x4 : 0;
		flags |= param.isDynamicValueListEnabled() ? 0x8 : 0;

		putInt(flags);
		putString(param.getName());
		putInt(param.getDataType().getSQLType());
		putString(param.getTypeName());
		putByte((byte) param.getNullable().getIntValue());
		putString(param.getAdhocQueryColumnName());
		putInt(param.getAdhocQueryColumnType().getSQLType());
		putString(param.getDisplayName());
		putString(param.getDescription());
		putString(param.getGroup());
		putString(param.getDefaultValue());
		putString(param.getDynamicValueDataSet());
		putString(param.getDynamicValueListSQL());

		List list = param.getSelectList();

		if (list != null && list.size() > 0) {
			putInt(list.size());

			for (Iterator it = list.iterator(); it.hasNext();) {
				NameValue nameValue = (NameValue) it.next();
				String name = nameValue.getName();
				String value = nameValue.getValue();
				putString(name != null ? name : "");
				putString(value);
			}
		} else {
			putInt(0);
		}

		putString(param.getControlType().getValue());

		NativeDataType nativeDataType = param.getNativeDataType();

		if (nativeDataType != null) {
			putString(nativeDataType.getNamespace());
			putInt(nativeDataType.getCode());
			putString(nativeDataType.getDisplayName());
		} else {
			putString("");
		}

		List listSubParam = param.getSubParameters();

		if (listSubParam != null && listSubParam.size() > 0) {
			putInt(listSubParam.size());

			for (Iterator it2 = listSubParam.iterator(); it2.hasNext();) {
				Oda1Param item = (Oda1Param) it2.next();
				writeOda1ParameterDef(item);
			}
		} else {
			putInt(0);
		}

	}

	/**
	 * A range without a query is always written; otherwise its source must be persistable.
	 */
	private boolean doWrite(DataRange dataRange) {
		boolean bOk;
		DataQuery dq;
		dq = dataRange.getQuery();

		if (dq == null || DataSourceCollectionImpl.canBePersisted((SourceImpl) dq.getDataSource()))
			bOk = true;
		else
			bOk = false;

		return bOk;
	}

	/**
	 * Returns the range's 1-based position among the ranges that doWrite accepts, or 0 when it is
	 * not found or not written. Example: with ranges A (written), B (skipped) and C (written), C
	 * gives 2 and B gives 0.
	 */
	private int getDataRangeIndex(SheetImpl sheet, final String csSeriesValName) {
		int iIndex = 0;

		if (sheet != null && csSeriesValName != null) {
			DataRangeCollection dataRangeColl = sheet.getDataRangeCollection();
			if (dataRangeColl != null) {
				DataRange[] dataRanges = dataRangeColl.get();
				if (dataRanges != null) {
					int iOutputDataRanges = 1; // written data ranges are 1-based

					for (DataRange dataRange : dataRanges) {
						boolean doWrite = doWrite(dataRange);
						boolean bWasFound = sheet.getBook().getGroup().equalsIgnoreCase(csSeriesValName, dataRange.getName());

						if (bWasFound) {
							if (doWrite)
								iIndex = iOutputDataRanges;
							else
								iIndex = 0;
							break;
						} else {
							if (doWrite)
								iOutputDataRanges++;
						}
					}
				}
			}
		}

		// If DataRange wasn't found or not written, return 0
		return iIndex;
	}

	private void writeReportRanges(SheetImpl sheet) throws Exception {
		DataRange[] dataRanges;

		DataRangeCollection dataRangeColl;

		dataRangeColl = sheet.getDataRangeCollection();
		if (dataRangeColl != null) {
			dataRanges = dataRangeColl.get();

			if (dataRanges != null) {
				for (DataRange dataRange : dataRanges) {
					if (doWrite(dataRange)) {
						writeReportRange(dataRange);
					}
				}
			}
		}
	}

	private void writeReportRange(DataRange dataRange) throws Exception {
		// Only report ranges are written: the grouping model, group indices when there is a
		// template, the range itself, then XSLT when there is a document or path and a nonzero
		// source type. Before version 11 the two records use the supplemental record with subtypes
		// 9 and 5.
		if (dataRange.isReportRange()) {
			boolean hasTemplate = false;
			getDataRangeWriter().writeGroupingModelInfo(dataRange.getGroupingModelInfoModifier().getGroupingModelInfo());

			// Write groups if details template
			ReportRange reportRange = (ReportRange) dataRange;

			hasTemplate = reportRange.hasTemplate();

			if (hasTemplate) {
				if (isF1BeforeVersion11()) {
					// older versions get the group info in a
					// supplemental range properties record
					start(63454);
					putShort((short) 9);
				} else
					start(63449);

				reportRange.writeGroupIndices(this);
				write();
			}

			if (isF1BeforeVersion11()) {
				// older versions get the raw range in a
				// supplemental range properties record
				start(63454);
				putShort((short) 5);
			} else
				start(63452);

			dataRange.write(this);
			write();

			XSLTDocument xsltDoc = dataRange.getXSLTDocument();
			boolean persistXslt = (xsltDoc.getDocument()!=null || xsltDoc.getDocumentPath()!=null) && xsltDoc.getSourceType() != 0;

			// write the XSLT only if there is a document and a source type
			if (persistXslt) {
				((DataRangeImpl) dataRange).writeXSLT(this, (short) 0xF7F6);
			}
		}
	}

	/**
	 *  write all the view defaults
	 */
	void writeWindow2(SheetImpl sheetImpl) throws Exception {
		short flags;
		SheetImpl sheet = sheetImpl;

		SheetViewInfo svi = sheet.safeGetSheetViewInfo(m_bookViewInfo);	
		
		// Show Formulas, Show Grid Lines, Show RowCol Heading,
		// Frozen Panes, Show Zero Values, Use default header RGB,
		// Right-to-left, Show Outlines, Frozen without split, Selected

		flags = (short) (b2i(svi.isShowFormulas())|(b2i(svi.isShowGridLines())<<1)|(b2i(svi.isShowRowHeading()||svi.isShowColHeading())<<2)
		|(b2i(svi.isFrozenPanes())<<3)|(b2i(svi.isShowZeroValues())<<4)|(b2i(svi.isUseDefaultHdrRGB())<<5)|(b2i(svi.isRightToLeft())<<6)
		|(b2i(svi.isShowOutlines())<<7)|(b2i(svi.isFrozenWithoutSplit())<< 8) | (sheet.m_nSheet >= 0 ? (b2i(svi.isSelected()) << 9) : 0));

		// Flag bits 0-9 follow the order of the comment above, and the selected bit is set only
		// for sheets whose m_nSheet is 0 or more. A default header colour writes 64, otherwise 0,
		// and uncompressed BIFF8 adds 8 zero bytes.
		start(574);
		putShort(flags);
		writeRow(svi.getTopRowInUpperPane());
		writeCol(svi.getLeftColInLeftPane());

		if (svi.isUseDefaultHdrRGB())
			putInt(64);
		else
			putInt(0);

		if (getBiffVersion() >= 8 && !m_bCompressed) {
			putShort((short) 0);
			putShort((short) 0);
			putInt(0);
		}

		write();
	}

	/**
	 * Example: a 75 percent zoom writes 75 followed by 100.
	 */
	void writeViewScale(SheetViewInfo svi) throws Exception {
		short currentScale, normalScale;

		// the scale is written as a ratio over 100
		currentScale = (short) svi.getScale();
		normalScale = (short) 100;

		start(160);
		putShort(currentScale);
		putShort(normalScale);
		write();
	}

    /**
     * Writes one shape as an old-style object record: anchor, options and type-specific data, plus
     * chart records for charts, blip data for pictures and a name record when the shape has a
     * name. Unsupported types flag lost data and give their index back, so numbering stays
     * continuous.
     */
    private void writeOldObj(SheetImpl sheetImpl, ShapeImpl shapeImpl) throws Exception {
        if (sheetImpl != m_objSheet) {
            m_objSheet = sheetImpl;
            m_nObjIndex = 0;
        }
        ClientAnchorImpl clientAnchor = (ClientAnchorImpl) shapeImpl.getClientAnchorReadOnly();
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        String sScript = shapeImpl.getName();
        start(63486);
        putInt(++m_nObjIndex); // keep index
        putShort(clientData.m_eType);
        putShort((short) clientData.m_nID);
        // Options: 2 unless the shape is a picture or must not size, 4 unless it must not move,
        // 0x10 when locked, 0x200 unconditionally, and 0x400 when printed.
        int nOptions = 0;
        // no automatic sizing for pictures
        if (clientData.m_eType != 8) {
            if (!clientAnchor.m_bDontSize) {
                nOptions |= 2;
            }
        }
        // always move except if set so
        if (!clientAnchor.m_bDontMove) {
            nOptions |= 4;
        }
        // locked
        if (clientData.m_bLocked) {
            nOptions |= 0x10;
        }
        // always set
        nOptions |= 0x0200;
        // print
        if (clientData.isPrint()) {
            nOptions |= 0x400;
        }
        putShort((short) nOptions);
        // write the client anchor
        putShort((short) clientAnchor.getCol1());
        putShort(clientAnchor.m_nC1);
        putShort((short) clientAnchor.getRow1());
        putShort(clientAnchor.m_nR1);
        putShort((short) clientAnchor.getCol2());
        putShort(clientAnchor.m_nC2);
        putShort((short) clientAnchor.getRow2());
        putShort(clientAnchor.m_nR2);
        putShort((short) 0);
        putZeros(2);
        // The name length byte is filled only for Excel targets.
        put((byte) ((!isExcelFile() || sScript == null) ? 0 : sScript.length()));
        putZeros(3);
        switch (clientData.m_eType) {
            // line: pen and arrows
            case 1: {
                writeOldObjPen(shapeImpl, clientData);
                writeOldObjArrows(shapeImpl);
                int nLineSpecificFlags = 0;
                // Flip flags: horizontal only 1, both 2, vertical only 3.
                if (shapeImpl.isHorizontalFlip()) {
                    nLineSpecificFlags = shapeImpl.isVerticalFlip() ? 2 : 1;
                } else if (shapeImpl.isVerticalFlip()) {
                    nLineSpecificFlags = 3;
                }
                put((byte) nLineSpecificFlags);
                put((byte) 0);
                write();
                break;
            }
            // rectangle (brush, pen and unknown part)
            case 2:
            // ellipse (brush, pen and unknown part)
            case 3:
                writeOldObjRectangleBase(shapeImpl, clientData);
                writeOldObjMacro(sScript);
                write();
                break;
            // chart
            case 5: {
                writeOldObjRectangleBase(shapeImpl, clientData);
                GraphicFrameImpl graphicFrameImpl = (GraphicFrameImpl) shapeImpl;
                assert graphicFrameImpl.getGraphic() instanceof ChartGraphicImpl;
                putShort((short) 8);
                putZeros(16);
                writeOldObjMacro(sScript);
                write();
                new BifChartWriter((ChartGraphicImpl) graphicFrameImpl.getGraphic(), this, false).writeChart();
                break;
            }
            // textbox
            case 6: {
                writeOldObjRectangleBase(shapeImpl, clientData);
                ClientTextboxImpl clientTextbox = (ClientTextboxImpl) shapeImpl.m_ct;
                MFText text = clientTextbox.m_txt;
                // Textbox data: text length, run bytes ((fonts + 1) × 8, so 2 fonts give 24),
                // formats, name, the text padded to an even offset, then the runs.
                int cchText = prepareString(text.getText());
                putShort((short) cchText);
                putZeros(2);
                putShort((short) ((text.getNumFonts() + 1) * 8));
                putZeros(4);
                writeTXOFormats(clientTextbox);
                putZeros(12);
                writeOldObjMacro(sScript);
                writeString();
                if (m_nBuf_seeJavaDoc % 2 != 0) {
                    put((byte) 0);    // padding
                }
                writeTXORuns(clientTextbox, cchText);
                write();
                break;
            }
            // picture
            case 8: {
                PictureImpl picture = (PictureImpl) shapeImpl;
                if (picture.hasImage()) {
                    // write bounding rectangle
                    writeOldObjRectangleBase(shapeImpl, clientData);
                    // get picture binary map
                    Image imageObj = picture.getImageObj();
                    EFormat format = imageObj.getFormat();
                    ByteBuffer imageBuf = imageObj.getImageBuf();
                    // Error and EMF images end the method early. Unknown formats are decoded and
                    // re-encoded as DIB, and so is PNG. PICT and WMF keep their bytes with type 2.
                    // DIB data is re-encoded when shrinking changes it or when it starts with the
                    // characters B and M.
                    byte[] data = (imageBuf == null) ? null : imageBuf.array();
                    // get specific object properties for Excel
                    int nPicType = (data == null) ? 0 : 9;
                    int nLineSpecificFlags = 1;
                    if (data != null) {
                        if (format == Image.eFormatError || format == Image.eFormatEMF) {
                            return;
                        } else if (format == Image.eFormatUnknown) {
                            Decoder dec = Decoder.getBestDecoder(data, 0);
                            if (dec != null) {
                                Encoder bmp = new DibEncoder();
                                data = bmp.encode(dec.decode(data, 0).shrink());
                                if (dec.lostData() || bmp.lostData()) {
                                    setLostData();
                                }
                            } else {
                                return;
                            }
                        } else if (format == Image.eFormatPICT) {
                            nPicType = 2; // compressed PICT
                            nLineSpecificFlags = 2; // PICT
                        } else if (format == Image.eFormatWMF) {
                            nPicType = 2; // compressed WMF
                        } else if (format == Image.eFormatJPG) {
                            nPicType = 0;
                        } else if (format == Image.eFormatPNG) {
                            Decoder png = new PngDecoder();
                            Encoder bmp = new DibEncoder();
                            data = bmp.encode(png.decode(data, 0).shrink());
                            if (png.lostData() || bmp.lostData()) {
                                setLostData();
                            }
                        } else if (format == Image.eFormatDIB) {
                            Decoder bmp = new DibDecoder();
                            GenericBitmap rawImage = bmp.decode(data, 0);
                            GenericBitmap bitmapForLocation = rawImage.shrink();
                            boolean recompress = rawImage != bitmapForLocation;
                            if (data.length > 14 && data[0] == 'B' && data[1] == 'M') {
                                recompress = true;
                            }
                            if (recompress) {
                                Encoder dib = new DibEncoder();
                                data = dib.encode(bitmapForLocation);
                                if (bmp.lostData() || dib.lostData()) {
                                    setLostData();
                                }
                            }
                        }
                    }
                    // picture specific properties
                    putShort((short) nPicType);
                    putZeros(8);
                    putShort((short) 0);
                    putZeros(4);
                    writeOldObjMacro(sScript);
                    putZeros(4);
                    // finish OBJ
                    write();
                    // our picture as "blip image data" record
                    start(127);
                    putShort((short) nPicType);
                    putShort((short) nLineSpecificFlags);
                    if (data != null) {
                        putInt(data.length);
                        // here we loop, 2068 data bytes for each record
                        for (int i = 0; i < data.length; i += 2068) {
                            // Blip data goes in 2068-byte slices with a continue record between
                            // them: 5000 bytes give 2068, 2068 and 864.
                            put(data, i, Math.min(2068, data.length - i));
                            if (i + 2068 < data.length) {
                                startContinueRecord();
                            }
                        }
                    } else {
                        putInt(0);
                    }
                    write();
                } else {
                    setLostData();
                }
                break;
            }
            default:
                assert Debug.actraceSimple("BifBookWriter.writeOldObj() ignoring object type=" + clientData.m_eType);
                setLostData();
                m_nObjIndex--; // this makes continuous object indices
                return;
        }
        // write object name if available
        if (sScript != null && sScript.length() > 0) {
            start(63487);
            writeString(sScript);
            write();
        }
    }

    private void writeOldObjMacro(String sMacro) throws Exception {
        // Excel only: the length as a short for version 8 and later or a byte before, then the
        // name, padded to an even buffer offset.
        if (isExcelFile()) {
            if (sMacro != null && sMacro.length() > 0) {
                int nMacroLen = sMacro.length();
                if (getExcelVersion() >= 8) {
                    putShort((short) nMacroLen); // follow by padding of zero if not even
                } else {
                    put((byte) nMacroLen);
                }
                writeString(sMacro);
                if (m_nBuf_seeJavaDoc % 2 != 0) {
                    put((byte) 0); // yes, zero padding here
                }
            }
        }
    }

    private void writeOldObjRectangleBase(ShapeImpl shapeImpl, ClientDataImpl clientData) throws Exception {
        writeOldObjBrush(shapeImpl);
        writeOldObjPen(shapeImpl, clientData);
        putShort((short) 0); // unknown part
    }

    private void writeOldObjBrush(ShapeImpl shapeImpl) throws Exception {
        // bFilled is true when property 384 is 0; the colour from 387 then goes first, otherwise
        // the one from 385. The last byte is 1 only for an automatic 385 colour on a filled shape
        // with property 443 set.
        boolean bFilled = (shapeImpl.getInt((short) 384) == 0);
        // translate our colors
        int nTranslColor1 = com.f1j.drawing.Helpers.getPaletteIndex(m_book.getPalette(), shapeImpl.getInt((short) 385), 32769);
        int nTranslColor2 = com.f1j.drawing.Helpers.getPaletteIndex(m_book.getPalette(), shapeImpl.getInt((short) 387), 32769);
        // first color
        put((byte) unfixClr((bFilled) ? nTranslColor2 : nTranslColor1, 64));
        // second color
        put((byte) unfixClr((bFilled) ? nTranslColor1 : nTranslColor2, 64));
        // pattern
        put((byte) GRObjectCompatibility.getGRObjectPattern(shapeImpl));
        // 1 for an automatic fill color, otherwise 0
        put((byte) ((com.f1j.drawing.Helpers.isAutomaticColor(m_book.getPalette(), shapeImpl.getInt((short) 385)) && bFilled && shapeImpl.getBool((short) 443)) ? 0x01 : 0x00));
    }

    private void writeOldObjPen(ShapeImpl shapeImpl, ClientDataImpl clientData) throws Exception {
        // Pen colour, style, weight and the auto-line flag.
        int nTranslColor = com.f1j.drawing.Helpers.getPaletteIndex(m_book.getPalette(), shapeImpl.getInt((short) 448), 64);
        put((byte) unfixClr(nTranslColor, 64));
        put((byte) GRObjectCompatibility.getGRObjectPenStyle(shapeImpl));
        putShort((short) GRObjectCompatibility.getGRObjectPenWeight(shapeImpl));
        put((byte) (clientData.m_bAutoLine ? 1 : 0));
    }

    private void writeOldObjArrows(ShapeImpl shapeImpl) throws Exception {
        // properties
        int nLineStartShape = shapeImpl.getInt((short) 464);
        int nLineStartWidth = shapeImpl.getInt((short) 466);
        int nLineStartLength = shapeImpl.getInt((short) 467);
        int nLineEndShape = shapeImpl.getInt((short) 465);
        int nLineEndWidth = shapeImpl.getInt((short) 468);
        int nLineEndLength = shapeImpl.getInt((short) 469);
        // helpers
        int nGRObjectArrowShape = 0;
        int nGRObjectArrowWidth = 0;
        int nGRObjectArrowLength = 0;
        // An end arrow picks a shape code, different when a start arrow also exists, and takes its
        // width and length; a start-only arrow uses codes 8-12. Packing is shape | width << 4 |
        // length << 8, so end shape 2 with a start arrow, width 1 and length 2 gives 13 | 16 | 512
        // = 541.
        boolean bStartArrow = (nLineStartShape != 0);
        boolean bEndArrow = (nLineEndShape != 0);
        // map the arrowhead shapes to the old arrow style
        if (bEndArrow) {
            switch (nLineEndShape) {
                case 1:
                    nGRObjectArrowShape = (bStartArrow) ? 4 : 2;
                    break;
                case 2:
                    nGRObjectArrowShape = (bStartArrow) ? 13 : 5;
                    break;
                case 3:
                    nGRObjectArrowShape = (bStartArrow) ? 14 : 6;
                    break;
                case 4:
                    nGRObjectArrowShape = (bStartArrow) ? 15 : 7;
                    break;
                case 5:
                    nGRObjectArrowShape = (bStartArrow) ? 3 : 1;
                    break;
            }
            nGRObjectArrowWidth = nLineEndWidth;
            nGRObjectArrowLength = nLineEndLength;
        } else if (bStartArrow) {
            switch (nLineStartShape) {
                case 1:
                    nGRObjectArrowShape = 9;
                    break;
                case 2:
                    nGRObjectArrowShape = 10;
                    break;
                case 3:
                    nGRObjectArrowShape = 11;
                    break;
                case 4:
                    nGRObjectArrowShape = 12;
                    break;
                case 5:
                    nGRObjectArrowShape = 8;
                    break;
            }
            nGRObjectArrowWidth = nLineStartWidth;
            nGRObjectArrowLength = nLineStartLength;
        }
        // write some data
        putShort((short) (nGRObjectArrowShape | nGRObjectArrowWidth << 4 | nGRObjectArrowLength << 8));
    }

    /////////////////////////////////////////////////////////////////////
    // BEGIN ESCHER

    /**
     * Creates the Escher writer on first use.
     */
    private EscherWriter getEscherWriter() {
        if (m_escherWriter == null) {
            m_escherWriter = new EscherWriter(this);
        }
        return m_escherWriter;
    }

    /**
     * Writes the drawing and its selection; older F1 files lose the drawing.
     */
    void writeDrawing(com.f1j.drawing.DrawingImpl drawingImpl, com.f1j.drawing.Selection select, Object dataHolder) throws Exception {
        // Order matters: positions are reset; the EscherWriter fills the buffer and marks
        // positions through writeClientData and writeClientTextbox; then writeShapes emits the
        // bytes up to each mark and splices in object records. The record is written only if it
        // holds more than four bytes, and the selection is split over as many records as needed.
        if (isF1BeforeVersion11()) {
            setLostData();
        } else {
            // initialize
            initEscherPos(drawingImpl.getPatriarchGroupShape());
            // open the MsoDrawing record
            start(236);
            // write Escher bytes
            ByteBuffer byteBuffer = getEscherWriter().write(drawingImpl, dataHolder);
            int eschOffset = writeShapes(drawingImpl.getPatriarchGroupShape(), byteBuffer, 0);
            // write last escher bytes
            writeByteBuffer(byteBuffer, byteBuffer.limit() - eschOffset);
            if (position() > 4)
            {
                write();
            }
            // write selection
            if (select != null) {
                ByteBuffer selBuffer = getEscherWriter().write(select);
                // split over as many records as needed
                while (selBuffer.hasRemaining()) {
                    start(237);
                    writeByteBuffer(selBuffer, Math.min(selBuffer.remaining(),
                        capacity() - position()));
                    write();
                }
            }
        }
    }

    private void initEscherPos(GroupShapeImpl groupShape) throws Exception {
        // Resets every shape's marks to -1, recursing through groups, so shapes the EscherWriter
        // does not visit get no OBJ or TXO record.
        for (int i = 0; i < groupShape.getShapeCount(); i++) {
            ShapeImpl sh = groupShape.getShapeImpl(i);
            ((ClientDataImpl) sh.m_cd).m_nEscherPos = -1;
            if (sh.hasClientTextbox()) {
                ((ClientTextboxImpl) sh.m_ct).m_nEscherPos = -1;
            }
            if (sh.isGroup()) {
                initEscherPos((GroupShapeImpl) sh);
            }
        }
    }

    /**
     * Walks shapes in order, recursing into groups. For each marked position it writes the bytes
     * between eschOffset and the mark, then the OBJ or TXO, and returns the new offset. Example:
     * marks at 120 and 300 write 120 bytes, an OBJ, 180 bytes, then a TXO.
     */
    private int writeShapes(GroupShapeImpl groupShape, ByteBuffer byteBuffer, int eschOffset) throws Exception {
        for (int i = 0; i < groupShape.getShapeCount(); i++) {
            ShapeImpl sh = groupShape.getShapeImpl(i);
            int nEscherPos = ((ClientDataImpl) sh.getClientData()).m_nEscherPos;
            if (nEscherPos >= 0) {
                writeByteBuffer(byteBuffer, nEscherPos - eschOffset);
                eschOffset = nEscherPos;
                writeObj(sh);
            }
            if (sh.hasClientTextbox()) {
                nEscherPos = ((ClientTextboxImpl) sh.m_ct).m_nEscherPos;
                if (nEscherPos >= 0) {
                    writeByteBuffer(byteBuffer, nEscherPos - eschOffset);
                    eschOffset = nEscherPos;
                    writeTXO(sh);
                }
            }
            if (sh.isGroup()) {
                eschOffset = writeShapes((GroupShapeImpl) sh, byteBuffer, eschOffset);
            }
        }
        return eschOffset;
    }

    /**
     * Called back by the EscherWriter to write the client anchor.
     */
    @Override
    public void writeClientAnchor(DynamicByteBuffer dynamicMemoryBuf, Object dataHolder, ClientAnchor anchor, DrawingClient drawingClient) throws Exception {
        // Flags: 1 for don't move, 2 for don't size; then four cell positions, each followed by
        // its offset.
        ClientAnchorImpl clientAnchor = (ClientAnchorImpl) anchor;
        int flags = 0;
        if (clientAnchor.m_bDontMove) {
            flags |= 0x01;
        }
        if (clientAnchor.m_bDontSize) {
            flags |= 0x02;
        }
        dynamicMemoryBuf.putShort((short) flags);
        // write the client anchor
        dynamicMemoryBuf.putShort((short) clientAnchor.getCol1());
        dynamicMemoryBuf.putShort(clientAnchor.m_nC1);
        dynamicMemoryBuf.putShort((short) clientAnchor.getRow1());
        dynamicMemoryBuf.putShort(clientAnchor.m_nR1);
        dynamicMemoryBuf.putShort((short) clientAnchor.getCol2());
        dynamicMemoryBuf.putShort(clientAnchor.m_nC2);
        dynamicMemoryBuf.putShort((short) clientAnchor.getRow2());
        dynamicMemoryBuf.putShort(clientAnchor.m_nR2);
    }

    private void breakMSODrawingRecord() throws Exception {
        // Adds the buffer bytes beyond the first four to the running total before closing the
        // record.
        m_nMSODrawingBytes += m_nBuf_seeJavaDoc - 4;
        write();
    }

    private void resumeMSODrawingRecord() throws Exception {
        // Below 8228 bytes the drawing record is reopened with 8228 minus the bytes already
        // written as its third argument; after that a CONTINUE record is used. Example: 8000 bytes
        // written reopen with 228.
        if (m_nMSODrawingBytes < 8228) {
            start(236, 0, 8228 - m_nMSODrawingBytes);
        } else {
            start(60);
        }
    }

    /**
     * Called back by the EscherWriter to write the client data.
     */
    @Override
    public void writeClientData(DynamicByteBuffer dynamicMemoryBuf, Object dataHolder, ShapeImpl shapeImpl) throws Exception {
        // save the escher pointer position for the requesting object
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        // Only records where the client data sits in the buffer; writeShapes splices the OBJ
        // record in there.
        clientData.m_nEscherPos = dynamicMemoryBuf.position();
    }

    /**
     * Ends the current drawing record and writes the OBJ record: common data; scroll bar and macro
     * subrecords for form controls; group and list subrecords. Then it writes any chart and
     * reopens drawing output.
     */
    public void writeObj(ShapeImpl shapeImpl) throws Exception {
        // close the current MsoDrawing record
        breakMSODrawingRecord();
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        start(93);
        putShort((short) 0x15);
        putShort((short) 0x12);
        // object type
        putShort(clientData.m_eType);
        // object id
        putShort((short) clientData.m_nID);
        // Options: locked 1, printed 0x10, always locked 0x100, autofill 0x2000, autoline 0x4000.
        int nOptions = 0;
        // locked
        if (clientData.m_bLocked) {
            nOptions |= 0x01;
        }
        // print object
        if (clientData.isPrint()) {
            nOptions |= 0x10;
        }
        // always locked
        if (clientData.m_bAlwaysLocked) {
            nOptions |= 0x100;
        }
        // autofill
        if (clientData.m_bAutoFill) {
            nOptions |= 0x2000;
        }
        // autoline
        if (clientData.m_bAutoLine) {
            nOptions |= 0x4000;
        }
        putShort((short) nOptions);
        // reserved
        putZeros(12);
        // write optional scroll bar properties and macro
        if (shapeImpl instanceof FormControl) {
            FormControlImpl.Model model = (FormControlImpl.Model) ((FormControl) shapeImpl).getModel();
            if (model instanceof ScrollableFormControl) {
                writeSbs((ScrollableFormControl) model);
            }
            // macro
            String macro = model.getMacro();
            if (macro != null) {
                // macro formula subrecord
                putShort((short) 0x0004);
                putShort(14);
                putShort(7);
                putInt(0);
                putByte((byte) 0x39);
                putZeros(2);
                // The defined name index is stored 1-based, so a macro that is not found (-1) is
                // stored as 0.
                int index = getMacroNameIndex(macro);
                // reference to the defined name index
                putInt(index + 1);
                putZeros(1);
            }
        }
        // write optional subrecords for group
        if (shapeImpl.isGroup()) {
            putShort((short) 6);
            putInt(2);
        }
        // When no list subrecords apply, two zero words close the record.
        if (!writeObjSubrecords(shapeImpl)) {
            putShort((short) 0);
            putShort((short) 0);
        }
        write();
        // chart written as separate record type
        switch (clientData.m_eType) {
            case 5: {
                GraphicFrameImpl graphicFrameImpl = (GraphicFrameImpl) shapeImpl;
                assert graphicFrameImpl.getGraphic() instanceof ChartGraphicImpl;
                new BifChartWriter((ChartGraphicImpl) graphicFrameImpl.getGraphic(), this, false).writeChart();
                break;
            }
            default:
                break;
        }
        // resume the MsoDrawing record
        resumeMSODrawingRecord();
    }

    /**
     * Exact, case-sensitive match against defined names; the first match wins.
     */
    private int getMacroNameIndex(String sMacro) {
        // match the macro name to a defined name index
        for (int i = 0; i < m_book.getDefinedNameCount(); i++) {

            if (m_book.getDefinedName(i).getNameDirect().equals(sMacro)) {
                return i; // define reference to name index
            }
        }

        assert false;

        return -1;
    }

    private boolean writeObjSubrecords(ShapeImpl shapeImpl) throws Exception {
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        // Types 18 and 20 get the link formula and list data subrecords and return true; all other
        // types return false.
        switch (clientData.m_eType) {
            case 18:
            case 20:
                writeFt_Fmla((short) 14, shapeImpl);
                return writeFtLbsData(shapeImpl);
            default:
                return false;
        }
    }

    private void writeSbs(ScrollableFormControl control) throws Exception {
        // Subrecord of 20 bytes: two zero words, value, min, max, increment, page, horizontal
        // flag, width, then the draw flags (draw 1, slider only 2, track 4, no 3D 8).
        if (control != null) {
            // 'sbs'
            putShort((short) 0x000C);
            putShort(20); // cb
            putShort(0);
            putShort(0);
            putShort(control.getScrollbarValue());
            putShort(control.getScrollbarMinValue());
            putShort(control.getScrollbarMaxValue());
            putShort(control.getScrollbarIncrement());
            putShort(control.getScrollbarPage());
            putShort(control.getScrollbarIsHorizontal() ? 1 : 0);
            putShort(control.getScrollbarWidth());
            short us = 0;
            if (control.getScrollbarIsDraw()) {
                us |= 0x0001;
            }
            if (control.getScrollbarIsDrawSliderOnly()) {
                us |= 0x0002;
            }
            if (control.getScrollbarIsTrackElevator()) {
                us |= 0x0004;
            }
            if (control.getScrollbarIsNo3D()) {
                us |= 0x0008;
            }
            putShort(us);
        }
    }

    // END ESCHER
    /////////////////////////////////////////////////////////////////////

    /**
     * Add Ft_Fmla subrecord
     */
    private void writeFt_Fmla(short sid, ShapeImpl shp) throws Exception {
        // Nothing is written without a cell link formula. From version 7 the data is a 4-byte
        // formula index. Before that, the length is 6 plus the formula size, padded to even: a
        // 7-byte formula gives 14 and one pad byte.
        final ClientDataImpl cd = (ClientDataImpl)shp.m_cd;
        final FormControlListBoxModel model = (FormControlListBoxModel)cd.m_fc.getModel();

        final CalcFormula formula = model.getCellLinkFormula();

        if (formula != null) {
            putShort(sid);

            if (getF1Version() >= kF1WriteVersion7) {
                putShort((short)4);
                writeFormulaIndex(formula);
            }
            else {
                int nFmlaLen = prepareFormula(formula, 0, 0, 8192);
                int extra = (nFmlaLen & 1) != 0 ? 1 : 0; // Actual number of extra bytes used to pad this data
                int len = 6 + nFmlaLen;
                if (extra != 0) {
                    ++len; // Pad to even length
                }
                putShort((short)len);

                // Prepfmla for fcbLinkFrom
                putShort((short)nFmlaLen);
                putShort((short)0);
                putShort((short)0);

                writeFormula(); // Arg list

                if (extra != 0) {
                    put((byte)0); // Pad to even length
                }
            }
        }
    }

    /**
     * Add ftLbsData subrecord for a listbox with range
     */
    private boolean writeFtLbsData(ShapeImpl shp) throws Exception {
        // The range formula follows writeFt_Fmla's rules, except that a missing formula writes a
        // zero word. Then come the item count, the 1-based selection and type-specific flags.
        final ClientDataImpl cd = (ClientDataImpl)shp.m_cd;
        final FormControlListBoxModel model = (FormControlListBoxModel)cd.m_fc.getModel();

        putShort((short)19); // ftLbsData

        // Data length
        putShort(Integer.valueOf(
            (short)(iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) - 2
        ));

        final CalcFormula formula = model.getRangeFormula();
        if (getF1Version() >= kF1WriteVersion7) {
            writeFormulaIndex(formula);
        }
        else {
            if (formula == null) {
                putShort((short)0);
            }
            else {
                int nFmlaLen = prepareFormula(formula, 0, 0, 8192);
                int extra = (nFmlaLen & 1) != 0 ? 1 : 0; // Actual number of extra bytes used to pad this data
                int len = 6 + nFmlaLen;
                if (extra != 0) {
                    ++len; // Pad to even length
                }
                putShort((short)len);

                // Prepfmla for fcbLinkFrom
                putShort((short)nFmlaLen);
                putShort((short)0);
                putShort((short)0);

                writeFormula(); // Arg list

                if (extra != 0) {
                    put((byte)0); // Pad to even length
                }
            }
        }

        putShort((short)model.getNumItems()); // C Entries
        putShort((short)model.getSelectionOneBased()); // Default item

        // FDDE (0x0001)
        // [0x0002]
        // FNoIv2D (0x0004)
        // FFlat (0x0008)
        int nFtlbsData = 0;
        // Flag 0x0008 marks no 3D shading. Combo boxes add the handler type in bits 8-15, plus
        // 0x01 when it is nonzero, so type 1 without shading gives 0x0109.
        if (!model.getUse3dShading()) {
            nFtlbsData |= 0x0008;
        }

        switch (cd.m_eType) {
        case 18:
            putShort(Integer.valueOf(nFtlbsData));

            // reserved (2b): must be 0
            putShort(Integer.valueOf(0));

            break;

        case 20:
            if (model instanceof FcComboBox.Model) {
                final FcComboBox.Model comboboxModel = (FcComboBox.Model)model;
                final ComboBoxHandler comboboxHandler = comboboxModel.getHandler();

                nFtlbsData |= (comboboxHandler.getType() & 0xFF) << 8;
                if (comboboxHandler.getType() != 0) {
                    nFtlbsData |= 0x01; // FThumb
                }

                putShort((short)(nFtlbsData)); // Flags

                putShort((short)0); // Edit

                int nDdw = 0;
                nDdw |= comboboxModel.getType();
                if (comboboxModel.getUseSpecialColor()) {
                    nDdw |= 0x0008; // Optional
                }

                putShort((short)nDdw);
                putShort((short)comboboxModel.getMaxLines());
                putShort((short)comboboxModel.getMinWidth());
                putInt(0); // Sel
            }
            else {
                final FormControlComboBoxModel formcontrolComboboxModel = (FormControlComboBoxModel)model;

                putShort((short)(nFtlbsData)); // Flags

                putShort((short)0); // Edit

                int nDdw = 0;
                nDdw |= formcontrolComboboxModel.getType();
                putShort((short)nDdw);
                putShort((short)formcontrolComboboxModel.getMaxLines());
                putShort((short)formcontrolComboboxModel.getMinWidth());
                putInt(0); // Sel
            }

            break;

        default:
            assert cd.m_eType != 20
                : "unhandled ftLbsData";
            break;
        }

        return true;
    }

    /**
     * callback: Drawing objects en bloc (for escher records)
     */
    @Override
    public void writeClientTextbox(
        DynamicByteBuffer buffer, Object context, ShapeImpl shp
    ) throws Exception {
        final ClientTextboxImpl ct = (ClientTextboxImpl)shp.m_ct;

        // Marks where the textbox sits in the buffer, for writeShapes.
        ct.m_nEscherPos = buffer.position();
    }

    /**
     * TXO record for drawing objects
     */
    public void writeTXO(ShapeImpl shp) throws Exception {
        // Ends the drawing record and writes the TXO header with the text length and run bytes (0
        // for empty text). Non-empty text and its runs follow in two CONTINUE records; empty text
        // clears m_cbWrite instead. Drawing output is then reopened.
        breakMSODrawingRecord();

        final ClientTextboxImpl ct = (ClientTextboxImpl)shp.m_ct;
        final MFText txt = ct.m_txt;

        start(438); // TXO
        writeTXOFormats(ct);
        putZeros(6);
        int nText = prepareString(txt.getText());
        putShort((short)nText);
        int nFonts = txt.getNumFonts();
        putShort(nText == 0 ? (short)0 : (short)((nFonts + 1) * 8));
        putZeros(4);
        write();

        if (nText > 0) {
            // Text
            start(60); // CONTINUE
            writeString();
            write();

            // Formatting runs
            start(60); // CONTINUE
            writeTXORuns(ct, nText);
            write();
        }
        else {
            m_cbWrite = null;
        }

        resumeMSODrawingRecord();
    }

    /**
     * write TXO formats
     */
    private void writeTXOFormats(
        final ClientTextboxImpl ct
    ) throws Exception {
        // Horizontal alignment at bit 1, vertical at bit 4, 0x0200 when locked, followed by the
        // orientation.
        final MFText txt = ct.m_txt;
        short sFlags = 0;
        sFlags |= MFTextStyle.unfixHorzAlignment(
            txt.getHorizontalAlignment()) << 1;
        sFlags |= MFTextStyle.unfixVertAlignment(
            txt.getVerticalAlignment()) << 4;
        if (ct.m_bLocked) {
            sFlags |= 0x0200;
        }
        putShort(sFlags);
        putShort((short)txt.getOrientationType());
    }

    /**
     * write TXO format runs
     */
    private void writeTXORuns(
        ClientTextboxImpl ct, int nText
    ) throws Exception {
        // Each run is 8 bytes: position, font index and four zero bytes. A final run at the text
        // length ends the list, which is why headers count (fonts + 1) × 8 bytes.
        MFText txt = ct.m_txt;
        int nFonts = txt.getNumFonts();
        for (int i = 0; i < nFonts; ++i) {
            MFTextRuns runs = txt.getRuns();
            int nPos = runs.getFontPos(i);
            int nFont = runs.getFont(i).getIndexerIndex();
            putShort((short)nPos);
            putShort((short)nFont);
            putZeros(4);
        }
        putShort((short)nText);
        putShort((short)0);
        putZeros(4);
    }

    public void writeRegion(Region rgn) throws Exception {
        // An empty region, or one without a sheet, writes only a zero count. Otherwise come the
        // count, the sheet name and four ints per area: row1, col1, row2, col2.
        final int nAreas = rgn.getAreaCount();

        if (rgn.m_sheet == null || nAreas <= 0) {
            // Empty
            putInt(0); // Number of areas
            return;
        }

        putInt(nAreas); // Number of areas
        writeString(rgn.m_sheet.getName()); // Sheetname

        for (int i = 0; i < nAreas; ++i) {
            final TAreaConst area = rgn.getAreaConst(i);

            putInt(area.getRow1());
            putInt(area.getCol1());
            putInt(area.getRow2());
            putInt(area.getCol2());
        }
    }
	/************************************************/
	/* DifferentialFormatValidator                  */
	/************************************************/
	public static interface DifferentialFormatValidator {
		/**
		 * Lets writeDifferentialFormat ask, per property, whether to write it, skip it with lost
		 * data, or skip it silently.
		 */
		public enum ValidateAction {
			WRITE, SKIP_WITH_WARNING, SKIP_NO_WARNING
		} 
		public ValidateAction checkProperty(DifferentialProperty property);
	} 


    /**
     * Copies each allowed property into one DXFN and writes it once. SKIP_NO_WARNING has no case,
     * so those properties are dropped silently.
     */
    public void writeDifferentialFormat(
        DifferentialFormat fmt,
        DifferentialFormatValidator vf
    ) throws Exception {
        DXFN dxfn = new DXFN();
        for (DifferentialProperty prop : fmt.propertySet()) {
            switch (vf.checkProperty(prop)) {
                case WRITE:
                    applyDifferentialProperty(dxfn, fmt, prop);
                    break;

                case SKIP_WITH_WARNING:
                    this.setLostData();
                    break;
            }
        }
        dxfn.write(this);
    }


    private void applyDifferentialProperty(
        final DXFN dxfn,
        final DifferentialFormat fmt,
        final DifferentialProperty prop
    ) {
        // Maps each property onto its DXFN field. Borders set style and colour together, and
        // rotation goes through convertRotation.
        switch (prop) {
            case NUMBER_FORMAT:
                dxfn.dxfnum.ifmt = fmt.getProperty(prop, ValueFormat.class);
                break;

            case FONT_NAME:
                dxfn.dxffntd.stFontName =
                    new CharBuffer(fmt.getProperty(prop, String.class));
                break;

            case FONT_SIZE_TWIPS:
                dxfn.dxffntd.stxp.twpHeight = fmt.getProperty(prop, Integer.class);
                break;

            case FONT_ITALIC:
                dxfn.dxffntd.stxp.ts.ftsItalic = fmt.getProperty(prop, Boolean.class);
                break;

            case FONT_STRIKETHROUGH:
                dxfn.dxffntd.stxp.ts.ftsStrikeout = fmt.getProperty(prop, Boolean.class);
                break;

            case FONT_BOLD:
                dxfn.dxffntd.stxp.bls = fmt.getProperty(prop, Boolean.class);
                break;

            case FONT_UNDERLINE:
                dxfn.dxffntd.stxp.uls = fmt.getProperty(prop, UnderlineStyle.class);
                break;

            case FONT_FAMILY:
                dxfn.dxffntd.stxp.bFamily = fmt.getProperty(prop, Integer.class);
                break;

            case FONT_CHARSET:
                dxfn.dxffntd.stxp.bCharSet = fmt.getProperty(prop, Integer.class);
                break;

            case FONT_COLOR:
                dxfn.dxffntd.icvFore = fmt.getProperty(prop, ColorImpl.class);
                break;

            case ALIGNMENT_HORIZONTAL:
                dxfn.dxfalc.alc = fmt.getProperty(prop, Short.class);
                break;

            case ALIGNMENT_WRAP:
                dxfn.dxfalc.fWrap = fmt.getProperty(prop, Boolean.class);
                break;

            case ALIGNMENT_VERTICAL:
                dxfn.dxfalc.alcv = fmt.getProperty(prop, Short.class);
                break;

            case ALIGNMENT_ROTATION:
                dxfn.dxfalc.trot = convertRotation(fmt.getProperty(prop, Short.class));
                break;

            case ALIGNMENT_ABSOLUTE_INDENT:
                dxfn.dxfalc.cIndent = fmt.getProperty(prop, Integer.class);
                break;

            case ALIGNMENT_SHRINK_TO_FIT:
                dxfn.dxfalc.fShrinkToFit = fmt.getProperty(prop, Boolean.class);
                break;

            case ALIGNMENT_MERGE_CELLS:
                dxfn.dxfalc.fMergeCell = fmt.getProperty(prop, Boolean.class);
                break;

            case ALIGNMENT_READING_ORDER:
                dxfn.dxfalc.iReadingOrder = fmt.getProperty(prop, Short.class);
                break;

            case ALIGNMENT_RELATIVE_INDENT:
                dxfn.dxfalc.iIndent = fmt.getProperty(prop, Integer.class);
                break;

            case BORDER_LEFT: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgLeft = sb.getStyle();
                    dxfn.dxfbdr.icvLeft = sb.getColor();
                }
                break;

            case BORDER_RIGHT: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgRight = sb.getStyle();
                    dxfn.dxfbdr.icvRight = sb.getColor();
                }
                break;

            case BORDER_TOP: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgTop = sb.getStyle();
                    dxfn.dxfbdr.icvTop = sb.getColor();
                }
                break;

            case BORDER_BOTTOM: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgBottom = sb.getStyle();
                    dxfn.dxfbdr.icvBottom = sb.getColor();
                }
                break;

            case BORDER_DIAGONAL: {
                    final SingleBorder sb = fmt.getProperty(prop, SingleBorder.class);
                    dxfn.dxfbdr.dgDiag = sb.getStyle();
                    dxfn.dxfbdr.icvDiag = sb.getColor();
                }
                break;

            case BORDER_DIAGONAL_DOWN:
                dxfn.dxfbdr.bitDiagDown = fmt.getProperty(prop, Boolean.class);
                break;

            case BORDER_DIAGONAL_UP:
                dxfn.dxfbdr.bitDiagUp = fmt.getProperty(prop, Boolean.class);
                break;

            case FILL_PATTERN:
                dxfn.dxfpat.fls = fmt.getProperty(prop, PatternImpl.class);
                break;

            case FILL_FOREGROUND_COLOR:
                dxfn.dxfpat.icvForeground = fmt.getProperty(prop, ColorImpl.class);
                break;

            case FILL_BACKGROUND_COLOR:
                dxfn.dxfpat.icvBackground = fmt.getProperty(prop, ColorImpl.class);
                break;

            case PROTECTION_LOCKED:
                dxfn.dxfprot.fLocked = fmt.getProperty(prop, Boolean.class);
                break;

            case PROTECTION_HIDDEN:
                dxfn.dxfprot.fHidden = fmt.getProperty(prop, Boolean.class);
                break;
        }
    }

    /**
     * Converts xlsx rotation to xls rotation.
     *
     * @param rotation the rotation to convert
     */
    private short convertRotation(Short rotation) {
        // Same mapping as the XF orientation: 91 becomes 0xFF, a negative angle a becomes 90 - a
        // (-30 gives 120), and other values are unchanged.
        short result;
        if (rotation == 91) { // stacked
            result = (short)0xFF;
        }
        else if (rotation < 0) {
            result = (short)(90 + -rotation);
        }
        else {
            result = rotation;
        }
        return result;
    }

    public void writeNameSpace(NameSpace nms) throws Exception {
        writeNameSpace(nms, 63429);
    }

    public void  writeNameSpace(NameSpace nms, int nRecCode) throws Exception {
        // prepareForWrite runs first so the count and indices are final. Each name stores its
        // original's index, or -1 when it has none, followed by its name.
        nms.prepareForWrite();

        start(nRecCode);

        putInt(nms.getCount()); // Count

        for (int i = 0; i < nms.getCount(); ++i) {
            final NameSpace.Name name = nms.get(i);

            assert name.getOriginal() == null
                || name.getOriginal().getLegacyNewIndex() < name.getLegacyNewIndex()
                : "Namespace alias index " + name.getLegacyNewIndex()
                    + " is not greater than original index "
                    + name.getOriginal().getLegacyNewIndex();

            putInt(name.getOriginal() == null ? -1
                : name.getOriginal().getLegacyNewIndex()); // Alias
            writeString(name.getName()); // Name
        }

        write();
    }

    /**
     * Gives every style and cell format an XF index by listing them in a fixed order: NORMAL, row
     * and column levels 1-7, the default format, five number styles, then all remaining style and
     * cell formats. addToList adds parents first, so a parent's index is below its child's. When
     * each of the first sixteen formats is new and its parents are already listed, NORMAL is 0,
     * the levels 1-14 and the default 15, the iXf the row loop writes.
     */
    private class FormatIndexer extends Indexer implements Iterable<Format> {
        private final ArrayList<Format> m_formatList = new ArrayList<Format>();

        FormatIndexer() {
            super();
        }

        void startIndexing() {
            StyleSheetImpl ss = m_book.getStyleSheetImpl();
            ShareableMap styleFormatMap = ss.getStyleFormatMap();
            ShareableSet fmtSet = ss.getCellFormatSet();

            // Both containers start indexing on this indexer before any cookie is set.
            styleFormatMap.startIndexing(this);
            fmtSet.startIndexing(this);

            m_formatList.clear();
            m_formatList.ensureCapacity(styleFormatMap.size() + fmtSet.size());

            // The NORMAL style format comes first.

            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.NORMAL)));

            // Row and column level styles for outline levels 1 to 7.

            for (int level = 1; level <= 7; ++level) {
                StyleImpl[] builtInStyles = {
                    new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.ROW_LEVEL, level),
                    new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COL_LEVEL, level),
                };

                for (StyleImpl style : builtInStyles) {
                    addToList(ss.getStyleFormat(style));
                }
            }

            // Then the default format and the formats of the other built-in styles.

            addToList(ss.getDefaultFormat());

            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COMMA)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COMMA_0)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.CURRENCY)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.CURRENCY_0)));
            addToList(ss.getStyleFormat(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.PERCENT)));

            for (Format fmt : (Collection<Format>) styleFormatMap.values()) {
                addToList(fmt);
            }

            for (Format fmt : (Iterable<Format>) fmtSet) {
                addToList(fmt);
            }

            setIndexed(styleFormatMap, true);
            setIndexed(fmtSet, true);
        }

        void stopIndexing() {
            StyleSheetImpl ss = m_book.getStyleSheetImpl();
            ShareableMap styleFormatMap = ss.getStyleFormatMap();
            ShareableSet fmtSet = ss.getCellFormatSet();

            styleFormatMap.stopIndexing(this);
            fmtSet.stopIndexing(this);
        }

        @Override
        protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>>
        void startIndexing(C container) {
            assert container == m_book.getStyleSheetImpl().getStyleFormatMap()
                || container == m_book.getStyleSheetImpl().getCellFormatSet();

            super.startIndexing(container);
        }

        private void addToList(Format fmt) {
            // A negative cookie means the format is not listed yet; this skips duplicates and ends
            // the recursion through parents.
            if (getCookie(fmt) < 0) {
                final Format parent = fmt.getParentFormat();
                if (parent != null) {
                    addToList(parent);
                }
                this.setCookie(fmt, m_formatList.size());
                m_formatList.add(fmt);
            }
        }

        @Override
        protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>>
        void stopIndexing(C container) {
            // Stopping either container clears the list.
            m_formatList.clear();
            super.stopIndexing(container);
        }

        @Override
        protected boolean hit(AbstractIndexable element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<Format> iterator() {
            // Iteration and lookup are only valid while both containers are indexed by this
            // indexer.
            assert m_book.getStyleSheetImpl().getStyleFormatMap().getIndexer() == this
                && m_book.getStyleSheetImpl().getCellFormatSet().getIndexer() == this;

            return new Collections.ReadOnlyIterator<Format>(
                m_formatList.iterator());
        }

        public Format getFormat(int index) {
            assert m_book.getStyleSheetImpl().getStyleFormatMap().getIndexer() == this
                && m_book.getStyleSheetImpl().getCellFormatSet().getIndexer() == this;

            return m_formatList.get(index);
        }
    }
}
