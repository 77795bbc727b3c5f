package com.f1j.ss;

import com.f1j.drawing.EscherWriter;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.io.Storage;
import java.util.Hashtable;

public class BifBookWriter extends BifWriter
	implements com.obvivio.util.Writer, EscherWriterClient, com.f1j.io.Constants, com.f1j.ss.DrawingConstants
{
	private Hashtable m_sst;

	private boolean m_bDoubleStream;

	private Storage m_storage;

	private boolean m_bHasVBA;

	// The callback's view when it belongs to the book being written, otherwise the book's headless view.
	final BookViewInfo m_bookViewInfo;

	private static final int kSharedRangeCacheGrowBy = 256;

	private AnchorIndex m_sharedFormulas;
	private TArea[] m_sharedRangeCache = new TArea[kSharedRangeCacheGrowBy];

	private com.f1j.ss.hyperlink.BifWriter m_hyperlinkWriter;
	private com.f1j.ss.matrix.BifWriter m_matrixWriter;
	private com.f1j.ss.pivot.BifWriter m_pivotWriter;
	private com.f1j.data.BifWriter m_dataRangeWriter;

	public static final int kFormulaIndexLen = 4;

	private SheetImpl m_objSheet;
	private int m_nObjIndex;
	private EscherWriter m_escherWriter;
	private int m_nMSODrawingBytes;

	public BifBookWriter(BookImpl book, Storage storage,  com.obvivio.io.OutputStream out, boolean bExternxFormat, DocumentType eInputWorkbookFormat, boolean bDoubleStream, boolean bHasVBA, DocumentSaveOptionsImpl saveOptions, DocumentSaveCallback callback) throws Exception {
		super(book, out, bExternxFormat, eInputWorkbookFormat, true, saveOptions, callback);
		// The callback must not be null, since its view is read unconditionally.
		BookViewInfo bvi = BookViewInfo.fromAPI(callback.getBookView());
		m_bookViewInfo = (bvi != null && bvi.getBook() == book) ? 
			bvi : book.getHeadlessBookViewInfo();
		m_storage = storage;
		m_bDoubleStream = bDoubleStream;
		m_bHasVBA = bHasVBA;
	}

	/**
	 * The sub-writers are created on first use and then reused for the life of this writer.
	 */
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
		// Bit 0 is set only for files that are not F1 files.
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
			// For F1 files the result always has bits 0x80000000 and 0x4000000 set and bit 0
			// clear, whatever the edit history.
			flags = f1Flags | 0x4000000;
		}
		return flags;
	}

	public void writeBOF(short docType, boolean bShortForm) throws Exception {
		start(2057);
		// The F1 version is checked before the BIFF version, so the native layout wins even when
		// the BIFF version is 8 or higher.
		if (getF1Version() >= kF1WriteVersion11) {
			// native F1 layout
			put((byte) 65);
			put((byte) 99);
			// Version 12 and later adds a zero short, then writes both the writing and the reading
			// version.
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
			// The short form drops these two shorts and the history flags, but the trailing int is
			// always written.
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
}
