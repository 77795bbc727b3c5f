package com.f1j.ss;

import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;
import com.f1j.util.TextConverter;

/**
 * The state that the BIFF readers and writers share: the book, the document type with the F1,
 * BIFF and Excel versions it gives, the limits of rows and columns, the record buffer, the string
 * conversion and the cipher of an encrypted file.
 *
 * <p>The record buffer fields carry the suffix _seeJavaDoc because a reader and a writer use them
 * differently. In a reader m_buf_seeJavaDoc holds the data of the current record only, without its
 * 4-byte header; m_nBuf_seeJavaDoc is the read position in it and m_nRecordLength_seeJavaDoc its
 * end. In a writer m_buf_seeJavaDoc holds the record being written from its header on, and
 * m_nBuf_seeJavaDoc is the write position; the header is filled in when the record is written.
 * Either way the buffer holds iRwBufSize_seeJavaDoc bytes, the longest record with its header.</p>
 *
 * <p>F1 versions are numbered 0xMMmp: major version, minor version and patch, so 11.0.2 is
 * 0x0B02. F1 3 files have no version and count as 0, as do the files of other programs. An F1
 * file of version 11 or later carries its version in the BOF record as a word; older files carry
 * it in record 0xF7E9.</p>
 */
public abstract class Bif implements BifRecords
{
    /** Versions of the F1 files that the readers tell apart. */
    public static final int kF1ReadVersion6 = 0x0600;
    public static final int kF1ReadVersion6_0_1 = 0x0601;
    public static final int kF1ReadVersion6_1 = 0x0610;
    public static final int kF1ReadVersion7 = 0x0700;
    public static final int kF1ReadVersion11 = 0x0B00;
    public static final int kF1ReadVersion11_0_1 = 0x0B01;
    public static final int kF1ReadVersion11_0_2 = 0x0B02;
    public static final int kF1ReadVersion12 = 0x0C00;
    public static final int kF1ReadVersion12_1 = 0x0C10;
    public static final int kF1ReadVersion12_2 = 0x0C20;
    public static final int kF1ReadVersion12_3 = 0x0C30;
    /** The first version of the Actuate 10 workbooks. */
    public static final int kAcReadVersion10 = 0x0D00;

    /**
     * The version written for the current format, and the newest one read. A file that needs a
     * newer reader than this is refused.
     */
    public static final int kF1CurrentVersion = kAcReadVersion10;

    /**
     * The versions written for the older native formats. Each is the last release of its major
     * version, so files written here carry everything its readers look for. Version 6.2 files
     * keep their validation rules in the new record only, 7.0 files in the old one.
     */
    public static final int kF1WriteVersion6 = 0x0620;
    public static final int kF1WriteVersion7 = kF1ReadVersion7;
    public static final int kF1WriteVersion11 = kF1ReadVersion11_0_2;
    public static final int kF1WriteVersion12 = kF1ReadVersion12_3;

    /** The longest record with its 4-byte header: 8224 bytes of data, as in BIFF 8. */
    public static final int iRwBufSize_seeJavaDoc = 8228;

    /** The largest row and column of each kind of file. */
    private static final int kMaxRowF1 = 1073741823;
    private static final int kMaxColF1 = 32767;
    private static final int kMaxRowBiff8 = 65535;
    private static final int kMaxRowBiff5 = 16383;
    private static final int kMaxColBiff = 255;

    /**
     * The record types of record 0xF7DE, which F1 files before version 11 use for the report
     * records, by the subtype word that starts it. Subtypes 6 and 7 are not used.
     */
    static final int[] s_OldReportRecMap = {
        0xF7DD,     // 0: report options
        0xF7E3,     // 1: shared field
        0xF7E2,     // 2: shared grouping
        0xF7E1,     // 3: shared virtual name
        0xF7E0,     // 4: shared virtual reference
        0xF7DC,     // 5: data range
        -1,
        -1,
        0xF7DA,     // 8: cache sheets
        0xF7D9,     // 9: data range group indices
    };

    /**
     * The records of a compressed file, which names each record by its index in this table in one
     * byte. A record of fixed length stores no length; the others store theirs. The table is the
     * same for every version of the compressed files, and a record that is not in it cannot be
     * written compressed.
     */
    private static final int[] s_compressedRecords = {
        0x0809, 0x000A, 0xF7E9, 0xF7F1, 0x003C, 0x002F, 0x0085, 0x0031, 0x00E0, 0x0293,
        0x041E, 0x0092, 0x0042, 0x0022, 0x005C, 0x005B, 0x0086, 0x0017, 0x0018, 0x0023,
        0x01AE, 0x000C, 0x000D, 0x000E, 0x000F, 0x0010, 0x0011, 0x005F, 0x005E, 0x0012,
        0x0013, 0x0019, 0x003D, 0x0014, 0x0015, 0x001A, 0x001B, 0x001D, 0x0026, 0x0027,
        0x0028, 0x0029, 0x002A, 0x002B, 0x0041, 0x007D, 0x007F, 0x0081, 0x0083, 0x0084,
        0x0099, 0x009B, 0x009D, 0x009E, 0x00A0, 0x00A1, 0x0200, 0x0208, 0x0225, 0x023E,
        0x0005, 0x0205, 0x0006, 0x0201, 0x0203, 0x0204, 0x0207, 0x027E, 0x00BD, 0x00BE,
        0x00D6, 0x00FC, 0x00FD, 0x00E5, 0x01B0, 0x01B1, 0x01BA, 0x04BC, 0x0161, 0x005D,
        0x00EC, 0x00ED, 0x01B6, 0x0867, 0xF1B7, 0xF1BA, 0xF7C5, 0xF7C8, 0xF7C9, 0xF7CA,
        0xF7D1, 0xF7D2, 0xF7D3, 0xF7DA, 0xF7DD, 0xF7DE, 0xF7E0, 0xF7E1, 0xF7E2, 0xF7E3,
        0xF7E6, 0xF7EA, 0xF7EB, 0xF7EC, 0xF7ED, 0xF7EE, 0xF7EF, 0xF7F0, 0xF7F2, 0xF7F3,
        0xF7F4, 0xF7F8, 0xF7FA, 0xF7FC, 0xF7FD, 0xF7FE, 0xF7FF,
    };

    /**
     * The length of each record of s_compressedRecords, or -1 where the record stores it. Only EOF
     * has a fixed length; every other record stores its own.
     */
    private static final short[] s_compressedLengths = new short[s_compressedRecords.length];
    static {
        for (int i = 0; i < s_compressedLengths.length; i++)
            s_compressedLengths[i] = (short) (s_compressedRecords[i] == 0x000A ? 0 : -1);
    }

    public BookImpl m_book;

    private DocumentType m_documentType;
    private int m_nF1Version;
    private int m_nBiffVersion;
    private int m_nExcelVersion;

    /** Whether the records are stored by their index in the record table. */
    public boolean m_bCompressed;
    /** Whether the records after FILEPASS are encrypted with m_cipher. */
    public boolean m_bEncrypted;
    /** Whether strings are stored as Unicode, as from BIFF 8 on. */
    public boolean m_bUnicode;

    public byte[] m_buf_seeJavaDoc = new byte[iRwBufSize_seeJavaDoc];
    public int m_nBuf_seeJavaDoc;
    public int m_nRecordLength_seeJavaDoc;

    /** Room for one value of up to 8 bytes. */
    byte[] m_littleBuf = new byte[8];
    /** A string buffer that the readers and writers reuse. */
    public MFCharBuffer m_cb = new MFCharBuffer();

    /** Converts the strings of files that store them in a code page. */
    TextConverter m_tc;
    short m_eCodePage;
    /** The bytes of a string in the code page. */
    byte[] m_cvtStringBuf;

    BifCipher m_cipher;

    /** The first record, when it was taken from the stream before the reader was made. */
    byte[] m_firstRecord;

    public int m_iMaxRow;
    public int m_iMaxCol;

    /** The record table of a compressed file, set by initRecordTables. */
    int[] m_oldRecords;
    short[] m_oldLengths;

    Bif(BookImpl book, boolean bCompressed, DocumentType documentType, boolean bWriting)
    {
        m_book = book;
        m_bCompressed = bCompressed;
        setDocumentType(documentType, bWriting);
    }

    public BookImpl getBook()
    {
        return m_book;
    }

    public DocumentType getDocumentType()
    {
        return m_documentType;
    }

    public DocumentRole getDocumentRole()
    {
        return m_documentType.getDocumentRole();
    }

    /**
     * Sets the type of the file and with it the versions, the limits and the string conversion. A
     * writer gets the version that it writes; a reader gets the first version of the type, which
     * the file's own version record may then change.
     */
    void setDocumentType(DocumentType documentType, boolean bWriting)
    {
        m_documentType = documentType;
        boolean bNative = documentType.isNative();
        m_nBiffVersion = bNative || documentType.isExcelSpreadsheet() ? documentType.getBiffVersion() : 8;
        m_nExcelVersion = bNative ? 0 : m_nBiffVersion;

        double actuateVersion = bNative ? documentType.getActuateVersion() : 0;
        if (actuateVersion >= DocumentType.ACTUATE_10)
            m_nF1Version = bWriting ? kF1CurrentVersion : kAcReadVersion10;
        else if (actuateVersion >= DocumentType.ACTUATE_9)
            m_nF1Version = bWriting ? kF1WriteVersion12 : kF1ReadVersion12;
        else if (actuateVersion >= DocumentType.ACTUATE_8)
            m_nF1Version = bWriting ? kF1WriteVersion11 : kF1ReadVersion11;
        else if (actuateVersion >= DocumentType.ACTUATE_7)
            m_nF1Version = bWriting ? kF1WriteVersion7 : kF1ReadVersion7;
        else if (actuateVersion >= DocumentType.ACTUATE_6)
            m_nF1Version = bWriting ? kF1WriteVersion6 : kF1ReadVersion6_0_1;
        else
            m_nF1Version = 0;

        m_bUnicode = m_nBiffVersion >= 8;
        m_eCodePage = m_book.getGroup().getCodePage();
        m_tc = m_bUnicode ? null : Locale.getTextConverter(m_eCodePage);
        if (!m_bUnicode)
            growCvtStringBuf(64); // the converter fills it, or says that it is too small
        setLimits();
        initRecordTables();
    }

    private void setLimits()
    {
        if (isF1File() && m_nF1Version >= kF1ReadVersion7) {
            m_iMaxRow = kMaxRowF1;
            m_iMaxCol = kMaxColF1;
        } else {
            m_iMaxRow = m_nBiffVersion >= 8 ? kMaxRowBiff8 : kMaxRowBiff5;
            m_iMaxCol = kMaxColBiff;
        }
    }

    public int getBiffVersion()
    {
        return m_nBiffVersion;
    }

    /** The BIFF version of an Excel file; 0 for the others. */
    public int getExcelVersion()
    {
        return m_nExcelVersion;
    }

    public int getF1Version()
    {
        return m_nF1Version;
    }

    void setF1Version(int nF1Version)
    {
        m_nF1Version = nF1Version;
        setLimits();
    }

    public boolean isF1File()
    {
        return m_documentType.isNative();
    }

    public boolean isExcelFile()
    {
        return m_documentType.isExcelSpreadsheet();
    }

    public boolean isF1BeforeVersion11()
    {
        return isF1File() && m_nF1Version < kF1ReadVersion11;
    }

    public boolean isCompressed()
    {
        return m_bCompressed;
    }

    /** Whether the file keeps the data of the queries, which depends on the role of the document. */
    public boolean storesCache()
    {
        return getDocumentRole().storesCache();
    }

    /**
     * The kind of formulas that the calc engine reads and writes: 1 for Excel 5, 2 for Excel 97,
     * 3 for F1 files from version 7 on, 4 for older F1 files in BIFF 5 and 5 for those in BIFF 8.
     */
    public short getCalcEngineFileType()
    {
        if (!isF1File())
            return m_nBiffVersion >= 8 ? (short) 2 : (short) 1;
        if (m_nF1Version >= kF1ReadVersion7)
            return 3;
        return m_nBiffVersion >= 8 ? (short) 5 : (short) 4;
    }

    public int getMaxRow()
    {
        return m_iMaxRow;
    }

    public int getMaxCol()
    {
        return m_iMaxCol;
    }

    /**
     * Whether a row of the given height has the sheet's default height: both follow their
     * contents, or neither does and the heights are equal.
     */
    public static boolean isDefaultSize(boolean bDefAuto, int nDefSize, boolean bAuto, int nSize)
    {
        return bAuto == bDefAuto && (bAuto || nSize == nDefSize);
    }

    /**
     * Sets the record table of a compressed file. Every file gets it, since a file that starts
     * uncompressed may go on compressed after record 0xF7F1.
     */
    void initRecordTables()
    {
        m_oldRecords = s_compressedRecords;
        m_oldLengths = s_compressedLengths;
    }

    void growCvtStringBuf(int nSize)
    {
        if (m_cvtStringBuf == null || m_cvtStringBuf.length < nSize)
            m_cvtStringBuf = new byte[Math.max(nSize, 64)];
    }

    public static int b2i(boolean b)
    {
        return b ? 1 : 0;
    }

    /** The position in the record buffer. */
    public int position()
    {
        return m_nBuf_seeJavaDoc;
    }

    public void position(int nPosition)
    {
        m_nBuf_seeJavaDoc = nPosition;
    }

    public int capacity()
    {
        return iRwBufSize_seeJavaDoc;
    }

    /** The end of the current record in the record buffer. */
    public int limit()
    {
        return m_nRecordLength_seeJavaDoc;
    }

    /** Reads a little-endian short at an index of the record buffer. */
    short getShort(int nIndex)
    {
        return (short) ((m_buf_seeJavaDoc[nIndex] & 0xFF) | (m_buf_seeJavaDoc[nIndex + 1] << 8));
    }

    int getInt(int nIndex)
    {
        return (m_buf_seeJavaDoc[nIndex] & 0xFF)
            | ((m_buf_seeJavaDoc[nIndex + 1] & 0xFF) << 8)
            | ((m_buf_seeJavaDoc[nIndex + 2] & 0xFF) << 16)
            | (m_buf_seeJavaDoc[nIndex + 3] << 24);
    }

    static void throwInvalidPassword() throws AccessDeniedException
    {
        throw new AccessDeniedException(AccessDeniedException.eInvalidPassword);
    }

    /** The file holds something that cannot be read, such as a record of a newer version. */
    static void throwNotSupported() throws F1Exception
    {
        throw new F1Exception((short) 45);
    }
}
