/*
 * Reads a stream of binary spreadsheet records into a record buffer, one record at a time, and
 * decodes typed values from it. It handles continuation records (type 60), compressed record-index
 * streams, decryption and extended record headers. readRecord or peekRecord loads the next record,
 * and the get* and readString methods then consume that record from its start; a read that runs
 * past the end pulls in the following continuation record itself. peekRecord fills a separate
 * buffer that the next readRecord adopts, so look-ahead is at most one record. The nested builders
 * collect cell and style formats while reading, and they set parents and merge the formats into
 * the book's style sheet only when first queried or finished.
 */
package com.f1j.ss;

import com.obvivio.io.InputStream;
import com.obvivio.util.IndirectValue;
import com.obvivio.util.Reader;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.io.ARL;
import com.f1j.ss.styles.BuiltInStyleImpl;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.RWFormat;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.ss.styles.StyleImpl;
import com.f1j.ss.styles.StyleSheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.BitReader;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidFileException;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWValueFormat;
import com.f1j.util.ShareableMap;
import com.f1j.util.ShareableSet;
import com.f1j.util.StringParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reader for one record stream of a book; the second constructor makes a child reader for another
 * stream that shares the parent's fonts, callback and cipher setup.
 */
public class BifReader extends Bif implements Reader, com.f1j.util.Reader {
     /**
      * Created from the book's group in the constructor and handed out through getStringParser.
      */
     protected StringParser m_stringParser;
     public RWSetBuilder<RWValidationRule> m_validationRuleBuilder;
     /**
      * Resolves the font indexes of rich text runs in readString; reading a string with runs while
      * this is still null trips the assertion there.
      */
     public RWSetBuilder<RWFont> m_fontBuilder = null;
     public StyleFormatBuilder m_styleFormatBuilder;
     public RWSetBuilder<RWFormat> m_cellFormatBuilder;
     
     protected RWStyleSheet m_rwStyleSheet;
     protected RWSetBuilder<RWValueFormat> m_valueFormatBuilder;

    /**
     * Passed on unchanged to child readers; isReadQueryCache calls into it, so that method needs
     * it non-null.
     */
    DocumentOpenCallback m_documentOpenCallback;
    private Object m_fileRecoveryCookie;

    /** Cached locale info, refetched when the required LCID format changes. */
    private BasicLocaleInfo m_bli;

    /**
     * Type of the current record; 60 marks a continuation record that extends the data of the
     * record before it.
     */
    int m_nRecordType;

    /**
     * 0 for a record read straight from the stream and 10 once checkExtendedHeader has unwrapped
     * an embedded record; a second unwrapping while it is non-zero is treated as corrupt.
     */
    private int m_nStealthLevel;

    /**
     * Peek state: buffer, position, length, type, level and previous type of a record read ahead
     * by peekRecord. It mirrors the current-record fields until readRecord adopts it.
     */
    private byte[] m_peekBuf;

    private int m_nPeekBuf;

    private int m_nPeekRecordLength;

    private int m_nPeekRecordType;

    private int m_nPeekStealthLevel;

    private int m_nPeekPrevRecordType;

	/**
	 * Takes a reference on the stream with addRef; releaseStream gives it back with release, so
	 * the two calls pair up.
	 */
	BifReader(BookImpl book, InputStream in, boolean bCompressed, DocumentType docType,
			DocumentOpenCallback documentOpenCallback, Object fileRecoveryCookie) {
		super(book, bCompressed, docType, false);
        m_inputStream = in;
        if (m_inputStream != null)
            m_inputStream.addRef();
        m_stringParser = new StringParser(book.getGroup());
        m_documentOpenCallback = documentOpenCallback;
        m_fileRecoveryCookie = fileRecoveryCookie;
	}

	/**
	 * Opens another record stream of the same book with the parent's settings. The font builder is
	 * shared so rich text in the child resolves fonts. An encrypted parent's cipher is cloned and
	 * reset, so the child decrypts from its own starting state without moving the parent's.
	 */
	public BifReader(BifReader parent, InputStream inputStream) {
		this(parent.m_book, inputStream, parent.m_bCompressed, parent.getDocumentType(), parent.m_documentOpenCallback, parent.m_fileRecoveryCookie);
		
		m_fontBuilder = parent.m_fontBuilder;
		if (parent.m_bEncrypted) {
		    m_cipher = (BifCipher)parent.m_cipher.clone();
		    m_cipher.reset();
		    m_bEncrypted = true;
		}
	}

	public void setFileRecoveryCookie(Object fileRecoveryCookie) {
		m_fileRecoveryCookie = fileRecoveryCookie;
	}

	@Override
	public Object getFileRecoveryCookie() {
		return m_fileRecoveryCookie;
	}

	@Override
	public BasicLocaleInfo getBasicLocaleInfo() {
        // F1 files and all other files ask for different locale-info formats; the cached value is
        // reused only while its m_lcidFormat matches the one this file needs.
        int lcidFormat = isF1File() ? 0x40000000
                                    : 0x40000001;
        if (m_bli == null || m_bli.m_lcidFormat != lcidFormat) { // We don't have the data or we have the wrong data
            m_bli = m_book.getGroup().getBasicLocaleInfo(lcidFormat);
        }
	    
	    return m_bli;
	}

	//----------------------------------------------------------------//
	//---- begin stuff for reading
	@Override
	public final int bytesLeft() { return m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc; }

	/**
	 * Bounds check for code that indexes the buffer directly: it fails unless nSize more bytes lie
	 * in the current record, and it never loads a continuation.
	 */
	public final void checkBuf(int nSize) throws Exception {
		if (m_nBuf_seeJavaDoc + nSize > m_nRecordLength_seeJavaDoc)
			throwCorruptFile();
	}

	/**
	 * Returns an unsigned byte from 0 to 255; at the end of the record the one-byte bulk get loads
	 * the next record, which must be a continuation, and reads from it.
	 */
	public final int get() throws InvalidFileException, IOException {
        if (m_nBuf_seeJavaDoc < m_nRecordLength_seeJavaDoc)
            return m_buf_seeJavaDoc[m_nBuf_seeJavaDoc++] & 0xFF;
        else {
            get(m_littleBuf, 0, 1);
            return m_littleBuf[0] & 0xFF;
        }
	}

	/**
	 * With nullval 0xFF a stored 0xFF gives null and 0x05 gives 5; a nullval outside 0 to 255
	 * never matches.
	 */
	public final Integer getUByteOrNull(int nullval) throws Exception {
	    int r = getByte() & 0xFF;
	    return (r == nullval) ? null : r;
	}

	@Override
	public final byte getByte() throws Exception { return (byte)get(); }

	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234. The high byte is not masked because the
	 * char cast drops the sign bits its shift brings in. When the two bytes straddle a record
	 * boundary, the slow path gathers them through the continuation-aware bulk get.
	 */
	public final char getChar() throws Exception {
	    if (m_nBuf_seeJavaDoc + 2 <= m_nRecordLength_seeJavaDoc) {
            m_nBuf_seeJavaDoc += 2;
            return (char)((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 2] & 0xFF)
            		   | (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 1] << 8));
	    } else {
            get(m_littleBuf, 0, 2);
            return (char)((m_littleBuf[0] & 0xFF)
                    | (m_littleBuf[1] << 8));
	    }
	}

	/**
	 * Eight little-endian bytes; the fast path converts them in place, the slow path first gathers
	 * them into m_littleBuf across continuation records.
	 */
	@Override
	public final double getDouble() throws InvalidFileException, IOException {
		if (m_nBuf_seeJavaDoc + 8 <= m_nRecordLength_seeJavaDoc) {
            m_nBuf_seeJavaDoc += 8;
            return com.f1j.math.Math.bytesToDouble(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc - 8);
		} else {
            get(m_littleBuf, 0, 8);
            return com.f1j.math.Math.bytesToDouble(m_littleBuf, 0);
		}
	}

	/**
	 * Consumes eight bytes, the same as getDouble, and narrows the result to float.
	 */
	@Override
    public final float getFloat() throws Exception { return (float)getDouble(); }

    /**
     * Same as getInt, but the sentinel nullval maps to null; for example -1 stored with nullval -1
     * gives null.
     */
    public final Integer getIntOrNull(int nullval) throws InvalidFileException, IOException {
        int r = getInt();
        return (r == nullval) ? null : r;
    }

	/**
	 * Assembled little-endian; the top byte is left unmasked because shifting it by 24 puts its
	 * sign bit in bit 31, which is what the signed result needs.
	 */
	@Override
    public final int getInt() throws InvalidFileException, IOException {
        if (m_nBuf_seeJavaDoc + 4 <= m_nRecordLength_seeJavaDoc) {
            m_nBuf_seeJavaDoc += 4;
            return (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 4] & 0xFF)
                | ((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 3] & 0xFF) << 8)
                | ((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 2] & 0xFF) << 16)
                | (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 1] << 24);
        } else {
            get(m_littleBuf, 0, 4);
            return (m_littleBuf[0] & 0xFF)
                | ((m_littleBuf[1] & 0xFF) << 8)
                | ((m_littleBuf[2] & 0xFF) << 16)
                | (m_littleBuf[3] << 24);
        }
	}

	@Override
    public final String getString() throws Exception { return readString(); }

	/**
	 * Each of the eight bytes comes through get, so the value may span a continuation record. The
	 * bytes are unsigned and land in separate bit ranges, so the additions never carry into each
	 * other.
	 */
	@Override
	public final long getLong() throws Exception {
	   long r = 0;
	    for (int ii = 0; ii < 8; ii++)
	        r += ((long)get()) << (ii * 8);
	    return r;
	}

	/**
	 * The four bytes are returned as stored, first byte in the low bits, with no reordering of
	 * colour channels.
	 */
	public final int getRGB() throws Exception {
	    return getInt();
	}

	/**
	 * Reads four bytes, in place when they lie in the current record and otherwise through getInt,
	 * and decodes them as an RK number whose two low bits are flags.
	 */
	public final double getRK() throws Exception {
	    int r;
	    if(m_nBuf_seeJavaDoc + 4 <= m_nRecordLength_seeJavaDoc){
	    	 r = (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc] & 0xff)
	    	  	 | ((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc + 1] & 0xff) << 8)
	    	  	 | ((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc + 2] & 0xFF) << 16)
	    	  	 | (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc + 3] << 24);
	    	m_nBuf_seeJavaDoc += 4;
	    }else{
	    	r = getInt();
	    }
	    double value;

        // Bit 1 set means a signed integer in the upper 30 bits; the arithmetic shift keeps the
        // sign, so 0x196 (406) gives 101 and 0xFFFFFFFE gives -1.
        if((r & 2) != 0) {
            value = r >> 2;
        } else {
        	// Otherwise the upper 30 bits, with both flag bits cleared, become the high half of a
        	// double whose low half is zero, so 0x3FF00000 gives 1.0.
        	long rAsLong = r & 0xfffffffcL;
        	value = Double.longBitsToDouble(rAsLong << 32);
        }
        // Bit 0 scales either form by 1/100, so 0x3FF00001 gives 0.01 and 0x197 gives 1.01.
        if((r & 1) != 0) {
            value /= 100.0;
        }
        return value;
    }

	/**
	 * Signed 16-bit little-endian: bytes 0xFF 0xFF give -1, whereas getWord gives 65535 for the
	 * same bytes.
	 */
	@Override
	public final short getShort() throws InvalidFileException, IOException {
		if (m_nBuf_seeJavaDoc + 2 <= m_nRecordLength_seeJavaDoc) {
	        m_nBuf_seeJavaDoc += 2;
	        return (short) ((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 2] & 0xFF)
	                      | (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 1] << 8));
		} else {
	        get(m_littleBuf, 0, 2);
	        return (short) ((m_littleBuf[0] & 0xFF)
	                      | (m_littleBuf[1] << 8));
		}
	}

    /**
     * True when either byte is non-zero, so any 16-bit value other than 0 reads as true.
     */
    public final boolean getShortBoolean() throws Exception {
        if (m_nBuf_seeJavaDoc + 2 <= m_nRecordLength_seeJavaDoc) {
            m_nBuf_seeJavaDoc += 2;
            return m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 2] != 0 || m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 1] != 0;
        } else
            return getShort() != 0;
    }

	/**
	 * Unsigned 16-bit value from 0 to 65535. The position is advanced before the bounds test and
	 * moved back when the word straddles the record end, so the bulk get starts from the right
	 * byte.
	 */
	public final int getWord() throws InvalidFileException, IOException {
		if ((m_nBuf_seeJavaDoc += 2) <= m_nRecordLength_seeJavaDoc) {
	        return (char)((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 2] & 0xFF)
	        			| (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc - 1] << 8));
		} else {
		    m_nBuf_seeJavaDoc -= 2;
	        get(m_littleBuf, 0, 2);
	        return (char)((m_littleBuf[0] & 0xFF)
	                    | (m_littleBuf[1] << 8));
		}
	}

	/**
	 * Reads at an absolute offset in the current record without moving the read position; fails
	 * when the word would pass the record end.
	 */
	public final int getWord(int nIndex) throws Exception {
		if (nIndex + 2 > m_nRecordLength_seeJavaDoc)
			throwCorruptFile();
        return (char)((m_buf_seeJavaDoc[nIndex] & 0xFF)
    			| (m_buf_seeJavaDoc[nIndex + 1] << 8));
	}

	/**
	 * Skips nBytes even across continuation records. Each time the current record runs out, one
	 * byte is read through the bulk get, which loads the next record (it must be type 60), and
	 * that byte counts toward the skip. Example: with 5 bytes left and nBytes 8, it moves 5, reads
	 * 1 byte of the next record, then moves the last 2.
	 */
	public final void skip(int nBytes)
    throws InvalidFileException, IOException
    {
	    boolean bContinue = true;

        while(bContinue)
        {
            int nh = nBytes;

            if(nh > bytesLeft())
            {
                nh = bytesLeft();
            }

            m_nBuf_seeJavaDoc += nh;
            if(nBytes == nh)
            {
                bContinue = false;
            }
            else
            {
                nBytes -= nh;
                get(m_littleBuf, 0, 1);
                nBytes--;
            }
        }
	}
    
    /**
     * Same string read without reporting the compression state.
     */
    public final CharBuffer readString(MFCharBuffer cb, int cc) throws InvalidFileException, IOException {
    	return readString(cb, cc, null);
    }

    /** Reads a string of cc characters, possibly spread over CONTINUE records, with optional rich text runs. */
	public final CharBuffer readString(MFCharBuffer cb, int cc, IndirectValue<Boolean> isCompressed)
	        throws InvalidFileException, IOException
	{
	    CharBuffer r = cb;
	    // Unicode layout: a flags byte (bit 0 set for 16-bit characters, bit 2 for extra data, bit
	    // 3 for rich text), then an optional run-count word and extra-data length int, then the
	    // characters, then the runs, then the extra data.
	    if (m_bUnicode) {
	        int nFlags = get();

	        // check if this is the simple case where we can reference the buf without using the string buffer.
	        if (nFlags == 0 && cb == null && cc <= bytesLeft()){
                CharBuffer cb2 = new CharBuffer(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, cc);
                m_nBuf_seeJavaDoc += cb2.length();
                if (isCompressed != null)
                	isCompressed.set(true);
                
                return cb2;
	        }

	        boolean bCompressed = (nFlags & 1) == 0;
	        if (isCompressed != null)
	        	isCompressed.set(bCompressed);
	        boolean bHasRichText = (nFlags & 8) != 0;
	        boolean bHasExt = (nFlags & 4) != 0;
	        int nRichText = bHasRichText ? getWord() : 0;
	        int nRawText = bHasExt ? getInt() : 0;

	        // An MFCharBuffer is created only when runs must be stored. A caller's buffer is
	        // emptied and loses the runs of any earlier string before reuse.
	        if (cb == null) {
	            if (nRichText != 0)
	                r = cb = new MFCharBuffer(cc);
	            else
	                r = new CharBuffer(cc);
	        } else {
	            cb.m_textRuns = null; // Drop any previous runs
	            cb.clear();
	            cb.growSize(cc);
	        }
	        boolean bFirst = false;
	        byte b = 0;
	        // Each pass reads as many characters as the current record holds, then loads the next
	        // continuation record for the rest.
	        for (int nRead = 0;;) {
	            int nReadLeft = cc - nRead;
	            // 8-bit characters map one byte to one char, so 0xE9 becomes U+00E9.
	            if (bCompressed) {
	                if (nReadLeft > m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc)
	                    nReadLeft = m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc;
	                for (int ii = 0; ii < nReadLeft; ii++)
	                    r.append((char)(m_buf_seeJavaDoc[m_nBuf_seeJavaDoc++] & 0xFF));
	            } else {
	                // A 16-bit character split by the record end had its low byte saved in b; the
	                // first byte of the new record supplies its high byte.
	                if (bFirst && m_nRecordLength_seeJavaDoc > m_nBuf_seeJavaDoc) {
	                    r.append((char)((b & 0xff) | (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc++] << 8)));
	                    nReadLeft--;
	                    nRead++;
	                    bFirst = false;
	                }
	                // Only whole two-byte characters of this record are read here; an odd byte
	                // left over is kept below.
	                if (nReadLeft > (m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc) / 2)
	                    nReadLeft = (m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc) / 2;
                    for (int ii = 0; ii < nReadLeft; ii++){
	                    r.append((char)((m_buf_seeJavaDoc[m_nBuf_seeJavaDoc] & 0xFF) | (m_buf_seeJavaDoc[m_nBuf_seeJavaDoc + 1] << 8)));
	                    m_nBuf_seeJavaDoc += 2;
	                }
	                // When characters remain and one byte is left, it is the low half of a
	                // character continued in the next record. Example: cc 5 with 7 bytes left
	                // reads 3 characters and saves 1 byte. After the continuation, that byte and
	                // the next one form character 4, and one more pair gives character 5.
	                if (nRead + nReadLeft < cc && m_nBuf_seeJavaDoc < m_nRecordLength_seeJavaDoc) {
	                    assert m_nBuf_seeJavaDoc + 1 == m_nRecordLength_seeJavaDoc;
	                    b = m_buf_seeJavaDoc[m_nBuf_seeJavaDoc++];
	                    bFirst = true;
	                }
	            }

	            assert m_nBuf_seeJavaDoc <= m_nRecordLength_seeJavaDoc;
	            nRead += nReadLeft;
	            if (nRead == cc)
	                break;
	            assert m_nBuf_seeJavaDoc == m_nRecordLength_seeJavaDoc;
	            // Every record carrying the rest of the string must be a continuation (type 60).
	            // From BIFF version 8 on, each continuation starts with its own flags byte, so a
	            // string can switch between 8-bit and 16-bit characters from one record to the
	            // next.
	            readRecord();
	            if (m_nRecordType != 60)
	                throwCorruptFile();
	            if (getBiffVersion() >= 8)
	                bCompressed = (get() & 1) == 0;
	        }

	        // Runs are pairs of start character index and font index. If the first run starts
	        // after character 0, a run with no font is added at 0 and counted in nRuns. Example: 2
	        // stored runs, the first at character 3, give runs at 0 (no font), at 3, and at the
	        // second start.
	        if (nRichText != 0) {
	            int nChar = getWord();
	            int nFont = getWord();
	            boolean bNormal = nChar > 0;
	            int nRuns = nRichText + (bNormal ? 1 : 0);
	            cb.m_textRuns = new MFTextRuns();
	            if (bNormal)
	                cb.m_textRuns.addFont(null, 0);
	            for (int ii = bNormal ? 1 : 0;;) {
	                assert m_fontBuilder != null : "Fontbulder is still null";
	                cb.m_textRuns.addFont(Font.fromRWFont(m_fontBuilder.get(nFont)),
	                        nChar);
	                if (++ii == nRuns)
	                    break;
	                nChar = getWord();
	                nFont = getWord();
	            }
	        }

	        // The extra data is not interpreted; skipping it leaves the position after the whole
	        // string, even across continuation records.
	        if (nRawText > 0)
	        	skip(nRawText);
	    } else {
	    	// Non-Unicode files store cc one-byte codes, which m_tc converts into r. They are
	    	// gathered through the bulk get, so they may span continuation records, and
	    	// isCompressed is always reported false.
	    	if (isCompressed != null)
	    		isCompressed.set(false);
	        if (r == null)
	            r = new CharBuffer(cc);
	        growCvtStringBuf(cc);
	        get(m_cvtStringBuf, 0, cc);
	        m_tc.toUnicode(r, m_cvtStringBuf, 0, cc);
	    }
	    return r;
	}
    /**
     * The character count precedes the string: a word from BIFF version 8 on, a single byte before
     * that.
     */
    public final CharBuffer readString(MFCharBuffer cb) throws Exception {
        int cc = getBiffVersion() >= 8 ? getWord() : get();
        return readString(cb, cc);
    }
    /**
     * From BIFF version 8 on, the string is decoded into the shared m_cb buffer and copied out as
     * a String, so the next call can reuse m_cb. Older files take cc bytes from the current record
     * only; the String constructor with high byte 0 turns each byte into the char 0 to 255.
     */
    public final String readString(int cc) throws InvalidFileException, IOException {
        if (getBiffVersion() >= 8) {
            readString(m_cb, cc);
            return m_cb.toString();
        }
        if (m_nBuf_seeJavaDoc + cc > m_nRecordLength_seeJavaDoc)
            throwCorruptFile();
        m_nBuf_seeJavaDoc += cc;
        return new String(m_buf_seeJavaDoc, 0, m_nBuf_seeJavaDoc - cc, cc);
    }
	/**
	 * Length-prefixed the same way as readString(MFCharBuffer), returned as a String.
	 */
	public final String readString() throws InvalidFileException, IOException {
        int len = getBiffVersion() >= 8 ? getWord() : get();
        return readString(len);
    }
	//---- end stuff for reading
    //----------------------------------------------------------------//

    private boolean m_bPeek = false;

	/**
	 * Type of the record before the current one, not counting continuation records (60), so during
	 * a run of continuations it names the record they extend.
	 */
	int m_nPrevRecordType;

    /** Gets an array of bytes from this Bif. */
    public final void get(byte[] buf, int nBufOffset, int nBytes)
    throws InvalidFileException, IOException
    {
	    boolean bContinue = true;

        while(bContinue)
        {
            int nh = nBytes;

            // Copies what the current record still holds, then loads the next record, which must
            // be a continuation, until nBytes have been copied; nBytes 0 copies nothing and loads
            // nothing.
            if(nh > m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc)
            {
                nh = m_nRecordLength_seeJavaDoc - m_nBuf_seeJavaDoc;
            }

            System.arraycopy(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, buf, nBufOffset, nh);
            m_nBuf_seeJavaDoc += nh;
            nBufOffset += nh;
            if(nBytes == nh)
            {
                bContinue = false;
            }
            else
            {
                readRecord();
                if (m_nRecordType != 60)
                	throwCorruptFile();
                nBytes -= nh;
            }
        }
    }
	//******************************************************************//

	protected InputStream m_inputStream;

	/**
	 * Debug dump: prints the record type in hex, then the rebuilt little-endian header and body 16
	 * bytes per line. Each line has two groups of 8 hex bytes, padded with "--", followed by the
	 * printable characters 0x20 to 0x7E, with '.' for other bytes. It returns true so it can sit
	 * inside an assert.
	 */
	protected final boolean dumpRecord(int code) {
	    int bk =  0;

	    CharBuffer cb = new CharBuffer();
	    cb.append(":  (");
	    cb.appendHex(code & 0xffff, 4);
	    cb.append("h)");
	    System.out.println(cb);

	    bk = m_nRecordLength_seeJavaDoc + 4;
	    byte[] b = new byte[bk];
	    b[0] = (byte)code;
	    b[1] = (byte)(code >>> 8);

	    b[2] = (byte)m_nRecordLength_seeJavaDoc;
	    b[3] = (byte)(m_nRecordLength_seeJavaDoc >>> 8);

	    System.arraycopy(m_buf_seeJavaDoc, 0, b, 4, m_nRecordLength_seeJavaDoc);

	    for (int i = 0; i < bk; i += 16) {
	       	cb.clear();
	       	cb.append(":  ");

	       	int j = 0;
	       	for (; j < 8; j++) {
	   	        if (i + j < bk) {
	   	            cb.appendHex(b[i + j] & 0xff, 2);
	   	        } else {
	   	            cb.append("--");
	   	        }
	   	        cb.append(' ');
	       	}
	        cb.append(' ');

	       	for (; j < 16; j++) {
	   	        if (i + j < bk) {
	   	            cb.appendHex(b[i + j] & 0xff, 2);
	   	        } else {
	   	            cb.append("--");
	   	        }
	   	        cb.append(' ');
	       	}
	        cb.append(' ');

	       	for (j = 0; j < 16; j++) {
	       	    if (i + j < bk) {
	       	        code = b[i + j] & 0xff;
	       	        if (code >= 0x20 && code < 0x7f) {
	       	            cb.append((char)code);
	       	        } else {
	       	            cb.append('.');
	       	        }
	       	    }
	       	}
	       	System.out.println(cb);
	    }
	    return true;
	}
	
    /**
     * Unwraps an extended record header in the current or peek state, chosen by bPeek. It works on
     * local copies and stores them back in the finally block, so the chosen state is updated even
     * when corruption is thrown.
     */
    private final void checkExtendedHeader(boolean bPeek)
    throws InvalidFileException, IOException
    {
        boolean bFurther = false;
        byte[] tmpBuf = m_buf_seeJavaDoc;
        int tmpNBuf = m_nBuf_seeJavaDoc;
        int tmpNRecLen = m_nRecordLength_seeJavaDoc;
        int tmpNRecType = m_nRecordType;
        int tmpNStealthLevel = m_nStealthLevel;
        int tmpNPrevRecType = m_nPrevRecordType;

        if(bPeek)
        {
            tmpBuf = m_peekBuf;
            tmpNBuf = m_nPeekBuf;
            tmpNRecLen = m_nPeekRecordLength;
            tmpNRecType = m_nPeekRecordType;
            tmpNStealthLevel = m_nPeekStealthLevel;
            tmpNPrevRecType = m_nPeekPrevRecordType;
        }

        try{
        	// An extended record starts by repeating its own record type. Record 0x851 then carries the real
        	// record type and length, and reading continues on the embedded data.
        	if (tmpNRecType != 0x809 && tmpNRecLen >= 2 &&
        			(tmpBuf[tmpNBuf] & 0xFF) == (tmpNRecType & 0xFF) &&
        			((tmpBuf[tmpNBuf + 1] & 0xFF) == ((tmpNRecType >>> 8) & 0xFF))) {

        		// Any record other than 0x809 whose body starts with its own type has just those
        		// two bytes skipped.
        		tmpNBuf += 2;

        		// For 0x851, the repeated type is followed by 2 skipped bytes, the real type, the
        		// real length, then the data. Example: in a 0x851 record of length 20, the real
        		// type is at bytes 4-5, the length at 6-7 and the data from byte 8; a real length
        		// above 12 is corrupt, otherwise the record length becomes 8 plus that length.
        		if (tmpNRecType >= 0x802 &&
        				tmpNRecLen >= 4 &&
        				tmpNRecType == 0x851 &&
        				tmpNRecLen >= tmpNBuf + 6) {

        			// Only one level of embedding is allowed
        			if (tmpNStealthLevel != 0)
        				throwCorruptFile();
        			tmpNBuf += 2;
            		tmpNRecType = (tmpBuf[tmpNBuf] & 0xFF) | ((tmpBuf[tmpNBuf + 1] & 0xFF) << 8); //Get the real record type
        			tmpNBuf += 2;
            		int tmpLen = (tmpBuf[tmpNBuf] & 0xFF) | ((tmpBuf[tmpNBuf + 1] & 0xFF) << 8); //Get the real record length
        			tmpNBuf += 2;
        			if (tmpNBuf + tmpLen > tmpNRecLen) //Check record length is still OK
        				throwCorruptFile();
        			tmpNRecLen = tmpNBuf + tmpLen;
        			// Level 10 marks the record as embedded, so an 0x851 nested inside it fails
        			// the level check above.
        			tmpNStealthLevel = 10;
        			bFurther = true;
        		}
        	}
        }finally{
	        if ( bPeek ) {
	            m_peekBuf = tmpBuf;
	            m_nPeekBuf = tmpNBuf;
	            m_nPeekRecordLength = tmpNRecLen;
	            m_nPeekRecordType = tmpNRecType;
	            m_nPeekStealthLevel = tmpNStealthLevel;
	            m_nPeekPrevRecordType = tmpNPrevRecType;
	            m_bPeek = true;
	        } else {
	            m_buf_seeJavaDoc = tmpBuf;
	            m_nBuf_seeJavaDoc = tmpNBuf;
	            m_nRecordLength_seeJavaDoc = tmpNRecLen;
	            m_nRecordType = tmpNRecType;
	            m_nStealthLevel = tmpNStealthLevel;
	            m_nPrevRecordType = tmpNPrevRecType;
	        }
	        // The embedded record may itself have an extended header
	        if( bFurther )
	        	checkExtendedHeader( bPeek );
        }
    }

    /**
     * Loads the next record into the current state, or into the peek state when bPeek is set, and
     * returns m_nRecordType. A pending peeked record is adopted instead of reading, a stored first
     * record is decoded from memory, and otherwise the stream is read. bChart forces the plain
     * 4-byte header in compressed streams.
     */
    private final int readRecord(boolean bChart, boolean bPeek)
    throws InvalidFileException, IOException
    {
    	// A peeked record is pending: take it over unless peeking again
        if (m_bPeek) {
            if (!bPeek) {
                // The peeked bytes are copied into the existing main buffer, so the two buffers
                // stay separate and a later peek cannot overwrite the current record.
                System.arraycopy(m_peekBuf, 0, m_buf_seeJavaDoc, 0, m_peekBuf.length);
                m_nBuf_seeJavaDoc = m_nPeekBuf;
                m_nRecordLength_seeJavaDoc = m_nPeekRecordLength;
                m_nRecordType = m_nPeekRecordType;
                m_nStealthLevel = m_nPeekStealthLevel;
                m_nPrevRecordType = m_nPeekPrevRecordType;
                m_bPeek = false;
            }
            // While a peeked record is pending, another peek reads nothing more, so look-ahead
            // never goes past one record.
            return m_nRecordType;
        } else if (m_firstRecord != null) {
            // m_firstRecord holds the first record's bytes already taken from the stream;
            // readFirstRecord decodes them and clears the field, so this branch runs once.
            m_nStealthLevel = 0;
            readFirstRecord();
        } else {
        	// Work on local copies; the finally block stores them into the current or the peek state
        	boolean bCheckExtendedHeader = false;
            byte[] tmpBuf = m_buf_seeJavaDoc;
            int tmpNBuf = m_nBuf_seeJavaDoc;
            int tmpNRecLen = m_nRecordLength_seeJavaDoc;
            int tmpNRecType = m_nRecordType;
            int tmpNStealthLevel = m_nStealthLevel;
            int tmpNPrevRecType = m_nPrevRecordType;

            if(bPeek)
            {
                // The peek buffer is allocated on the first peek, as large as the main buffer.
                if ((tmpBuf = m_peekBuf) == null)
                    tmpBuf = m_peekBuf = new byte[m_buf_seeJavaDoc.length];
            }

            try
            {
                tmpNStealthLevel = 0;
                // Continuation records never become the previous record type.
                if (tmpNRecType != 60)
                    tmpNPrevRecType = tmpNRecType;
                // In compressed streams, one byte indexes m_oldRecords and m_oldLengths. A
                // negative table type or length means the length follows as one byte, and 0xFF
                // escapes to a two-byte little-endian length: index, 0xFF, 0x34, 0x12 gives length
                // 0x1234. End of stream (-1) or an index past the tables is corrupt.
                if (m_bCompressed && !bChart)
                {
                    int index = m_inputStream.read();
                    if (index < 0 || index >= m_oldRecords.length)
                        throwCorruptFile();
                    tmpNRecType = m_oldRecords[index];
                    tmpNRecLen = tmpNRecType < 0 ? -1 : m_oldLengths[index];
                    if(tmpNRecLen < 0)
                    {
                        tmpNRecLen = m_inputStream.read();
                        if (tmpNRecLen == -1)
                            throwCorruptFile();

                        if(tmpNRecLen == 0xFF)
                        {
                            if(m_inputStream.read(tmpBuf, 0, 2) != 2)
                            {
                                throwCorruptFile();
                            }
                            tmpNRecLen = (tmpBuf[0] & 0xFF) | ((tmpBuf[1] & 0xFF) << 8);
                        }
                    }

                    // The body must fit the buffer less the 4 header bytes and must be read in
                    // full.
                    if (tmpNRecLen > iRwBufSize_seeJavaDoc - 4 || m_inputStream.read(tmpBuf, 0, tmpNRecLen) != tmpNRecLen)
                        throwCorruptFile();
                    tmpNBuf = 0;
                }
                else
                {
                    // For encrypted files, the cipher is given the stream position where the
                    // record header starts.
                    int streamStart = m_bEncrypted ? (int)m_inputStream.getPosition() : 0;
                    if (m_inputStream.read(tmpBuf, 0, 4) != 4) // read in the record header {TYPE:Length}
                        throwCorruptFile();

                    tmpNRecLen = (tmpBuf[2] & 0xff) | ((tmpBuf[3] & 0xff) << 8);
                    tmpNRecType = (tmpBuf[0] & 0xff) | ((tmpBuf[1] & 0xff) << 8);
                    // In files that are not F1 files, types 0xF1B1 to 0xF7FF trip the assertion
                    // and are replaced with -1.
                    if(!isF1File() && (tmpNRecType >= 0xF1B1) && (tmpNRecType <= 0xF7FF)) {
                        assert false : "Record number clash: 0x"+Integer.toHexString(tmpNRecType);
                        tmpNRecType = -1;
                    }
                    if( (tmpNRecLen > iRwBufSize_seeJavaDoc - 4) || (m_inputStream.read(tmpBuf, 0, tmpNRecLen) != tmpNRecLen))
                        throwCorruptFile();

                    if (m_bEncrypted) {
                        m_cipher.nextRecord(streamStart, tmpNRecLen);
                        // Records 0x2F, 0xE1 and 0x809 go through the cipher's cycle over their
                        // length instead of decrypt, 0x85 goes through neither, and every other
                        // body is decrypted in place.
                        switch (tmpNRecType) {
                        case 0x2F:
                        case 0xE1:
                        case 0x809:
                            m_cipher.cycle(tmpNRecLen);
                            break;
                        case 0x85: // left as stored
                            break;
                        default:
                            m_cipher.decrypt(tmpBuf, 0, tmpNRecLen);
                        }
                    }
                    tmpNBuf = 0;
                    // Only types with bit 0x800 set, read through the plain header, are checked
                    // for an extended header.
                    bCheckExtendedHeader = (tmpNRecType & 0x800) != 0;
                }
            }
            finally
            {
                if ( bPeek ) {
                    m_peekBuf = tmpBuf;
                    m_nPeekBuf = tmpNBuf;
                    m_nPeekRecordLength = tmpNRecLen;
                    m_nPeekRecordType = tmpNRecType;
                    m_nPeekStealthLevel = tmpNStealthLevel;
                    m_nPeekPrevRecordType = tmpNPrevRecType;
                    m_bPeek = true;
                } else {
                    m_buf_seeJavaDoc = tmpBuf;
                    m_nBuf_seeJavaDoc = tmpNBuf;
                    m_nRecordLength_seeJavaDoc = tmpNRecLen;
                    m_nRecordType = tmpNRecType;
                    m_nStealthLevel = tmpNStealthLevel;
                    m_nPrevRecordType = tmpNPrevRecType;
                }
                // The check runs after the write-back because checkExtendedHeader reads the stored
                // current or peek fields, not these locals.
                if (bCheckExtendedHeader)
                	checkExtendedHeader(bPeek);
            }
        }
        return m_nRecordType;
    }

    /**
     * Decodes m_firstRecord the way readRecord decodes the stream, always into the current state,
     * with no decryption and no remapping of 0xF1B1 to 0xF7FF. The finally block clears
     * m_firstRecord even when decoding fails.
     */
    private final void readFirstRecord()
    throws InvalidFileException, IOException
    {
        try {
            int offset = 0;
            if (m_bCompressed) {
                // Uses the same index byte, length byte and 0xFF escape as the compressed stream
                // path.
                int index = m_firstRecord[offset++] & 0xff;
                if (index < 0 || index >= m_oldRecords.length)
                    throwCorruptFile();
                m_nRecordType = m_oldRecords[index];
                m_nRecordLength_seeJavaDoc = m_nRecordType < 0 ? -1 : m_oldLengths[index];

                if (m_nRecordLength_seeJavaDoc < 0) {
                    m_nRecordLength_seeJavaDoc = m_firstRecord[offset++] & 0xff;
                    if (m_nRecordLength_seeJavaDoc == 0xff) {
                        m_nRecordLength_seeJavaDoc = (m_firstRecord[offset] & 0xff)
                                       | ((m_firstRecord[offset + 1] & 0xff) << 8);
                        offset += 2;
                    }
                }
                System.arraycopy(m_firstRecord, offset, m_buf_seeJavaDoc, 0, m_nRecordLength_seeJavaDoc);
                m_nBuf_seeJavaDoc = 0;
            }
            else {
                assert !m_bEncrypted : "Can't already be encrypted on the first record!";
                // Plain header: type in bytes 0-1 and length in bytes 2-3, little-endian, with the
                // body from byte 4.
                m_nRecordLength_seeJavaDoc = (m_firstRecord[offset + 2] & 0xff) | ((m_firstRecord[offset + 3] & 0xff) << 8);
                m_nRecordType = (m_firstRecord[offset + 0] & 0xff) | ((m_firstRecord[offset + 1] & 0xff) << 8);
                offset += 4;

                System.arraycopy(m_firstRecord, offset, m_buf_seeJavaDoc, 0, m_nRecordLength_seeJavaDoc);
                m_nBuf_seeJavaDoc = 0;

                // check for extended header record
                if ((m_nRecordType & 0x800) != 0)
                    checkExtendedHeader( false );
            }
            m_nBuf_seeJavaDoc = 0;
        }
        finally {
            m_firstRecord = null;
        }
    }

    public final int getRecordType() { return m_nRecordType; }

    public final int getPrevRecordType() { return m_nPrevRecordType; }

	/**
	 * Reads the next record into the peek state without disturbing the current record and returns
	 * its type; the next readRecord adopts it without reading the stream.
	 */
	public final int peekRecord()
    throws InvalidFileException, IOException
    {
        readRecord(false, true);
        return m_nPeekRecordType;
    }

    public final int readRecord()
    throws InvalidFileException, IOException
    {
        return readRecord(false, false);
    }

    /**
     * Chart records use the plain type-and-length header even when the stream is compressed.
     */
    final void readChartRecord()
    throws Exception
    {
        readRecord(true, false);
    }

    /**
     * From F1 version 7 on rows are stored as ints, before that as words; any value outside 0 to
     * m_iMaxRow is corrupt.
     */
    public final int readRow()
    throws InvalidFileException, IOException
    {
        int r;

        if(getF1Version() >= kF1ReadVersion7)
        {
            r = getInt();
        }
        else
        {
            r = getWord();
        }

        if(r < 0 || r > m_iMaxRow)
        {
            throwCorruptFile();
        }

        return(r);
    }

    /**
     * A word is never negative, so only the upper bound m_iMaxCol needs checking.
     */
    public final int readCol()
    throws InvalidFileException, IOException
    {
        int nCol = getWord();
        if (nCol > m_iMaxCol)
            throwCorruptFile();
        return nCol;
    }

    /**
     * F1 files store an int. Others store a short whose extremes stand for the int extremes:
     * 0x7FFF gives Integer.MAX_VALUE, 0x8000 gives Integer.MIN_VALUE, and 5 stays 5.
     */
    public final int readExcelShortOrF1IntWithMinMaxValues() throws InvalidFileException, IOException {
    	if (isF1File())
    		return getInt();
    	else {
    		short s = getShort();
    		if(s == 0x7FFF) // MAX_VALUE
    			return Integer.MAX_VALUE;
    		else if(s == (short)0x8000) // MIN_VALUE
    			return Integer.MIN_VALUE;
    		else
    			return s;
    	}
    }

    /**
     * A signed short when isExcelFile is true, so 0xFFFF gives -1; an int otherwise.
     */
    public final int readExcelShortOrF1Int() throws InvalidFileException, IOException {
        return isExcelFile() ? getShort() : getInt();
    }

    /**
     * An unsigned word when isExcelFile is true, so 0xFFFF gives 65535; an int otherwise.
     */
    public final int readExcelWordOrF1Int() throws InvalidFileException, IOException {
        return isExcelFile() ? getWord() : getInt();
    }

    /**
     * A signed byte when isExcelFile is true, so 0xFF gives -1, whereas
     * readExcelUnsignedByteOrF1Int gives 255 for the same byte.
     */
    public final int readExcelByteOrF1Int() throws Exception {
        return isExcelFile() ? getByte() : getInt();
    }

    public final int readExcelUnsignedByteOrF1Int() throws InvalidFileException, IOException {
        return isExcelFile() ? get() : getInt();
    }

    /**
     * Columns are one byte before F1 version 7 and a word from then on, both capped at m_iMaxCol.
     */
    public final int readOldCol()
    throws Exception
    {
        int r;

        if(getF1Version() >= kF1ReadVersion7)
        {
            r = getWord();
        }
        else
        {
            r = get();
        }

        if(r > m_iMaxCol)
        {
            throwCorruptFile();
        }

        return(r);
    }
	//****************************************************************//

    public static final int fixupSigned(int i, int bitcount) {
        return (i & (1 << (bitcount - 1))) == 0 ? i
                                                : i | (-1 << bitcount);
    }

    public InputStream getStream() { return m_inputStream; }

	/**
	 * Gives back the reference taken in the constructor; the field is then nulled, so repeat calls
	 * do nothing.
	 */
	public final void releaseStream()
    throws IOException
    {
        if(m_inputStream == null)
        {
            return;
        }

        m_inputStream.release();
        m_inputStream = null;
    }

	/**
	 * The stack trace is printed inside an assert, so it appears only when assertions are enabled.
	 */
	public static final void throwCorruptFile() throws InvalidFileException {
        InvalidFileException e = new InvalidFileException();
        assert Debug.printStackTrace(e);
		throw e;
	}

	public static final void throwCorruptFile(Throwable cause) throws InvalidFileException {
        InvalidFileException e = new InvalidFileException(cause);
        assert Debug.printStackTrace(e);
		throw e;
	}

	/**
	 * Raises F1Exception with code 45.
	 */
	public static final void throwUnsupportedFeature() throws F1Exception {
        F1Exception e = new F1Exception((short)45);
        assert Debug.printStackTrace(e);
		throw e;
	}

    /**
     * Decodes a path string with control characters into an ARL. 0x01 starts a drive letter ("C"
     * gives "C:" and a separator) or, followed by '@', a UNC prefix of two separators; 0x02 adds a
     * root separator, 0x03 a separator and 0x04 a ".." step. 0x05 starts a length-prefixed
     * segment, 0x06 to 0x08 are ignored, and all other characters are copied. 0x01, 0x02 and 0x05
     * are accepted only at the start.
     */
    protected static ARL decodeARL(String s) throws InvalidFileException {
	    ARL r;
	    char c;
	    boolean bExternal = false;
	    StringBuffer sb = new StringBuffer();
	    for (int ii = 0; ii < s.length(); ii++) {
	        c = s.charAt(ii);
	        switch (c) {
	        case 0x01:
	            if (sb.length() > 0)
	                throw new InvalidFileException();
                ii++;
                c = s.charAt(ii);
	            if (c == '@') { // UNC path
	                sb.append(File.separatorChar);
	                sb.append(File.separatorChar);
	            } else {
	                sb.append(c);
	                sb.append(':');
	                sb.append(File.separatorChar);
	            }
	            break;
	        case 0x02:
                if (sb.length() > 0)
                    throw new InvalidFileException();
	            sb.append(File.separatorChar);
	            break;
	        case 0x03:
	            sb.append(File.separatorChar);
	            break;
	        case 0x04:
	            sb.append("..");
	            sb.append(File.separatorChar);
	            break;
	        case 0x05:
                if (sb.length() > 0)
                    throw new InvalidFileException();
	            // The character after 0x05 gives the segment length; a segment that ends the
	            // string is opened as a URL rather than as a file path.
	            int len = s.charAt(++ii) & 0xffff;
	            ++ii;
	            sb.append(s.substring(ii, ii + len));
	            ii += len;
	            if (ii < s.length())
	                sb.append(File.separatorChar);
	            else
	                bExternal = true;
	            break;
	        case 0x06:
	        case 0x07:
	        case 0x08:
	            break;
	        default:
	            sb.append(c);
	        }
	    }
	    // Any failure creating the URL, File or ARL is rethrown as InvalidFileException.
	    try {
	        if (bExternal)
	            r = ARL.getARL(new URL(sb.toString()));
	        else
	            r = ARL.getARL(new File(sb.toString()));
	    } catch (Exception e) {
	        throw new InvalidFileException(e);
	    }
	    return r;
	}

	public DocumentOpenCallback getDocumentOpenCallback() { return m_documentOpenCallback; }
	public boolean isReadQueryCache() { return m_documentOpenCallback.isReadQueryCache(); }

	/**
	 * An int count followed by key and value strings. Arguments evaluate left to right, so the key
	 * is read first; a repeated key keeps its last value, and a count of 0 or less gives empty
	 * properties.
	 */
	public Properties readProperties() throws InvalidFileException, IOException {
	    Properties out = new Properties();
	    int ii, count = getInt();
	    for(ii = 0; ii < count; ii++)
	        out.setProperty(readString(), readString());
	    return out;
	}

	/**
	 * The bits come from the signed 16-bit value, so bit 15 is the sign bit of what BitReader
	 * receives.
	 */
	public BitReader readShortBits() throws InvalidFileException, IOException {
	    return new BitReader(getShort());
	}
	public BitReader readIntBits() throws InvalidFileException, IOException {
	    return new BitReader(getInt());
	}

    /**
     * F1 files map codes 0 to 7 to 0x40, 0x41, 0x43, 0x800B (24-bit RGB) and 0x8000 to 0x8003
     * (background, text, shadow, 3D face). Other codes, and every code in other files, pass
     * through unchanged. dflt is overwritten on every path, so the value passed in never reaches
     * the result.
     */
    public final int fixClr(int color, int dflt) {
        if (isF1File()) {
            switch (color) {
            case 0x00:
                dflt = 0x40;
                break;
            case 0x01:
                dflt = 0x41;
                break;
            case 0x02:
                dflt = 0x43;
                break;
            case 0x03:
                dflt = 0x800B; // 24-bit rgb;
                break;
            case 0x04:
                dflt = 0x8000; // background
                break;
            case 0x05:
                dflt = 0x8001; // Text
                break;
            case 0x06:
                dflt = 0x8002; // shadow
                break;
            case 0x07:
                dflt = 0x8003; // 3d face
                break;
            default:
                dflt = color;
            }
        } else
            dflt = color;
        return dflt;
    }

    /**
     * Negative indexes give null; for example, code 3 in an F1 file gives palette index 0x800B.
     */
    public ColorImpl getColorImpl(int paletteIndex) {
    	int nPI = fixClr(paletteIndex, -1);
    	return nPI < 0 ? null : new PaletteColorImpl(nPI);
    }

	public RWStyleSheet getStyleSheet() {return m_rwStyleSheet;}
	public RWSetBuilder<RWValueFormat> getValueFormatBuilder() {return m_valueFormatBuilder;}

	public StringParser getStringParser() {return m_stringParser;}

    /**
     * read returns true when the sub-reader handled the record type; SubReaders relies on that to
     * decide who gets the next record first.
     */
    public interface SubReader
    {
        boolean read(int recordType) throws Exception;
        void onBookFinished() throws F1Exception;
    }

    /**
     * Dispatches each record to a list of sub-readers and remembers the one that handled the last
     * record.
     */
    public static class SubReaders
    {
        private final SubReader[] m_subReaders;
        private SubReader m_lastSubReader = null;
        private SubReader m_previousSubReader = null;

        public SubReaders(SubReader[] subReaders)
        {
            m_subReaders = subReaders;
        }

        /**
         * Tries the sub-reader that handled the previous record first and forgets it if it
         * declines. It is stored as m_previousSubReader either way, so a following read does not
         * ask it again for the same record.
         */
        public boolean readWithLastSubReader(int recordType) throws Exception
        {
            boolean result = false;
            m_previousSubReader = m_lastSubReader;
            if (m_lastSubReader != null)
            {
                result = m_lastSubReader.read(recordType);
                if (!result)
                    m_lastSubReader = null;
            }
            return result;
        }
        
        /**
         * Asks the sub-readers in array order, skipping the one readWithLastSubReader just tried,
         * and stops at the first that accepts, which becomes the last sub-reader.
         */
        public boolean read(int recordType) throws Exception
        {
            boolean result = false;
            for (int i = 0; !result && i < m_subReaders.length; i++)
            {
                SubReader subReader = m_subReaders[i];
                if (m_previousSubReader != subReader && subReader.read(recordType))
                {
                    m_lastSubReader = subReader;
                    result = true;
                }
            }
            return result;
        }

        /**
         * Notifies every sub-reader in array order; an exception from one stops the rest.
         */
        public void onBookFinished() throws F1Exception
        {
            for (int i = 0; i < m_subReaders.length; i++)
                m_subReaders[i].onBookFinished();
        }
    }

    /**
     * Collects cell formats by index, with the style-format index of each one's parent. The first
     * get or finishedBuilding sets the parents, merges the formats into the book's cell format set
     * and closes the builder to further additions.
     */
    public class CellFormatBuilder implements RWSetBuilder<RWFormat> {
        private final StyleFormatBuilder m_styleFormatBuilder;
        private final ArrayList<Format> m_cellFormatList = new ArrayList<Format>();
        /**
         * Kept the same length as m_cellFormatList: entry i is the parent style index of cell
         * format i.
         */
        private final ArrayList<Integer> m_parentList = new ArrayList<Integer>();
        private boolean m_isFinished = false;

        CellFormatBuilder(StyleFormatBuilder styleFormatBuilder) {
            m_styleFormatBuilder = styleFormatBuilder;
        }

        @Override
        public RWFormat get(int index)
        {
            try {
                finishedBuilding();
                // Out-of-range or null entries fall back to the format at index 15. If that is
                // missing too, the checked InvalidFileException is wrapped in
                // UndeclaredThrowableException, because this interface method cannot declare it.
                Format format = index >= 0 && index < m_cellFormatList.size() ? m_cellFormatList.get(index) : null;
                if (format == null)
                    format = m_cellFormatList.size() > 15 ? m_cellFormatList.get(15) : null;
                if (format == null)
                    throw new InvalidFileException();
                return format.getRWFormat(BifReader.this);
            } catch (InvalidFileException e)
            {
                throw new UndeclaredThrowableException(e);
            }
        }

        /** Should not be called directly */
        @Override
        public RWFormat set(int i, RWFormat format) {
            throw new UnsupportedOperationException();
        }

        /** Sets a cell format at a specific index. If that index is beyond the cell format count, the cell format
         *  will be filled. Otherwise it is overwritten. Updates the parent cell format pointer too. */
        public void setCellFormat(int i, Format format, int parentIndex) throws InvalidFileException {
            if (m_isFinished)
                throw new InvalidFileException(); // Tried to add a cell format after the workbook content was finished loading

            assert m_cellFormatList.size() == m_parentList.size();
            // Gaps up to i are filled with null formats and parent 0; null entries are skipped
            // when finishing.
            while (m_cellFormatList.size() <= i) {
                m_cellFormatList.add(null);
                m_parentList.add(0);
            }
            assert !format.isStyle();
            m_cellFormatList.set(i, format);
            m_parentList.set(i, parentIndex);
        }

        /** Should not be called directly */
        @Override
        public RWFormat add(RWFormat format) {
            throw new UnsupportedOperationException();
        }

        /** Adds a new cell format, appended the predetermined set of cell xfs. also updates the pointer to its parent. */
        public void addCellFormat(Format format, int parentIndex) throws InvalidFileException {
            // Appends after the last index, so with 21 entries the new format goes to index 21.
            setCellFormat(m_cellFormatList.size(), format, parentIndex);
        }

        @Override
        public RWFormat getForReplacement(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public RWFormat replace(int i, RWFormat format) {
            throw new UnsupportedOperationException();
        }

        /** Finish building: sets each of the cell formats parents and puts the formats in the shareable
         *  cell format set. */
        @Override
        public void finishedBuilding() {
            // While merging, the formats already in the set are switched to static hash codes, and
            // the finally block switches them back even on failure; merged formats join the set
            // and get the same treatment. m_isFinished is set only after a complete pass.
            if (!m_isFinished) {
                StyleSheetImpl styleSheet = getBook().getStyleSheetImpl();
                ShareableSet cellFormatSet = styleSheet.getCellFormatSet();
                for (Format formatToMakeReadOnly : (Iterable<Format>)cellFormatSet) {
                    formatToMakeReadOnly.setStaticHashCode(true);
                }
                try {
                    /* Loop through the list of cell formats in reverse order */
                    assert m_cellFormatList.size() == m_parentList.size();
                    for (int i = m_cellFormatList.size() - 1; i >= 0; i--) {
                        Format cellFormat = m_cellFormatList.get(i);
                        if (cellFormat != null) {
                            try {
                                // Getting the parent first finishes the style formats, so every
                                // style is final before any cell format refers to it.
                                cellFormat.setParentFormat(m_styleFormatBuilder.getStyleFormat(m_parentList.get(i)));
                            } catch (InvalidFileException e) {
                                throw new UndeclaredThrowableException(e);
                            }
                            // The list entry is replaced by the format addIfNew returns from the
                            // set, and get hands out that one.
                            Format formatFomSet = (Format)cellFormatSet.addIfNew(cellFormat);
                            formatFomSet.setStaticHashCode(true);
                            m_cellFormatList.set(i, formatFomSet);
                        }
                    }
                } finally {
                    for (Format formatToMakeReadWrite : (Iterable<Format>)cellFormatSet) {
                        formatToMakeReadWrite.setStaticHashCode(false);
                    }
                }
                assert styleSheet.assertValid();

                m_isFinished = true;
            }
        }
    }

    /** This builds list of Format objects that will eventually be the list of styles in the style sheet. */
    public class StyleFormatBuilder {
        private final ArrayList<Format> m_styleFormatList = new ArrayList<Format>();
        private boolean m_isFinished = false;

        /**
         * Finishes the list first. An out-of-range or null index falls back to index 0, and a null
         * entry there is corrupt.
         */
        public Format getStyleFormat(int i) throws InvalidFileException {
            finishStyleFormats();
            Format styleFormat = i >= 0 && i < m_styleFormatList.size() ? m_styleFormatList.get(i) : null;
            if (styleFormat == null)
                styleFormat = m_styleFormatList.get(0);
            if (styleFormat == null)
                throw new InvalidFileException();
            return styleFormat;
        }

        /** Attaches a style to the style format at the given index; non-normal styles get the normal style format
         *  as parent. */
        public void setStyle(int styleIndex, StyleImpl style) throws InvalidFileException {
            if (m_isFinished)
                throw new InvalidFileException(); // Tried to add a style after the workbook content was finished loading

            // Index 0 takes only the Normal built-in style; any other style for index 0 is
            // ignored, as is a style for an index with no format.
            if (styleIndex != 0 || style.getBuiltInStyle() == BuiltInStyleImpl.NORMAL) {
                Format styleFormat =
                    styleIndex >= 0 && styleIndex < m_styleFormatList.size() ? m_styleFormatList.get(styleIndex) : null;
                if (styleFormat != null) {
                    styleFormat.setStyle(style);
                    if (style.getBuiltInStyle() != BuiltInStyleImpl.NORMAL) {
                        styleFormat.setParentFormat(m_book.getStyleSheetImpl().getNormalStyleFormat());
                    }
                }
            }
        }

        /** Sets the style format, fills in the list of formats with null if formats are missing */
        public void setStyleFormat(int i, Format format) throws InvalidFileException {
            if (m_isFinished)
                throw new InvalidFileException(); // Tried to add a style after the workbook content was finished loading
            // Gaps up to i are filled with null; null entries are skipped when finishing.
            while (m_styleFormatList.size() <= i) {
                m_styleFormatList.add(null);
            }
            m_styleFormatList.set(i, format);
        }

        /** Appends a style format */
        public void addStyleFormat(Format format) throws InvalidFileException {
            setStyleFormat(m_styleFormatList.size(), format);
        }

        /** Once finished the style sheet FormatMap is filled with styles, styles need not be added in any special
         *  order. */
        /*package*/ void finishStyleFormats() throws InvalidFileException {
            // Formats without a style get a built-in one by index: 0 Normal; 1 to 14 alternate row
            // and column outline levels with level (i + 1) / 2, so 1 gives row level 1, 2 column
            // level 1 and 14 column level 7; 16 to 20 comma, comma 0, currency, currency 0 and
            // percent. Any other index gets a style named "_" plus the index, e.g. "_15". Each
            // entry is then replaced by what the style map's putValue returns.
            if (!m_isFinished) {
                ShareableMap styleFormatMap = m_book.getStyleSheetImpl().getStyleFormatMap();
                for (int i = 0; i < m_styleFormatList.size(); i++) {
                    Format styleFormat = m_styleFormatList.get(i);
                    if (styleFormat != null) {
                        if (styleFormat.getStyle() == null) {
                            switch (i) {
                            case 0:
                                styleFormat.setStyle(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.NORMAL));
                                break;
                            case 16:
                                styleFormat.setStyle(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COMMA));
                                break;
                            case 17:
                                styleFormat.setStyle(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.COMMA_0));
                                break;
                            case 18:
                                styleFormat.setStyle(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.CURRENCY));
                                break;
                            case 19:
                                styleFormat.setStyle(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.CURRENCY_0));
                                break;
                            case 20:
                                styleFormat.setStyle(new StyleImpl(m_book.getGroup(), BuiltInStyleImpl.PERCENT));
                                break;
                            default:
                                if (i >= 1 && i <= 14) {
                                    styleFormat.setStyle(new StyleImpl(m_book.getGroup(), i % 2 == 1
                                                                                          ? BuiltInStyleImpl.ROW_LEVEL
                                                                                          : BuiltInStyleImpl.COL_LEVEL,
                                                                      (i + 1) / 2));
                                } else {
                                    styleFormat.setStyle(new StyleImpl("_" + i));
                                }
                            }
                            // As in setStyle, every style but Normal gets the Normal style format
                            // as parent; styles set explicitly already got theirs in setStyle.
                            if (styleFormat.getStyle().getBuiltInStyle() != BuiltInStyleImpl.NORMAL) {
                                styleFormat.setParentFormat(m_book.getStyleSheetImpl().getNormalStyleFormat());
                            }
                        }
                        m_styleFormatList.set(i, (Format)styleFormatMap.putValue(styleFormat));
                    }
                }
                m_isFinished = true;
            }
        }
    }
}
