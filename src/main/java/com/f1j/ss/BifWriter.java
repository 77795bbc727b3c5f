package com.f1j.ss;

import com.obvivio.io.OutputStream;
import com.obvivio.util.IndirectValue;
import com.obvivio.util.Writer;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.io.ARL;
import com.f1j.io.ByteArrayStream;
import com.f1j.util.BitWriter;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.Debug;
import com.f1j.util.Obj;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.Deflater;

/**
 * A class which represents a BIFF writer.
 */
public class BifWriter extends Bif implements Writer, com.f1j.util.Writer {

	/**
	 * Constructor. Create a BifWriter object for an output stream.
	 * 
	 * @param book
	 *            BookImpl object
	 * @param outputStream
	 *            the stream to write
	 * @param compressed
	 *            whether the file should be compressed
	 * @throws Exception
	 *             I/O error
	 */
	public BifWriter(BookImpl book, OutputStream outputStream, boolean compressed, DocumentType documentType,
			boolean buffered, DocumentSaveOptionsImpl documentSaveOptions, DocumentSaveCallback documentSaveCallback)
					throws Exception {
		super(book, compressed, documentType, true);

		// Get the open password
		m_strOpenPassword = documentSaveOptions.getDesignProtection().getOpenPassword();

		// If the open password wasn't specified, use the default password
		// if the design password is present to retain encryption ability.
		if ((m_strOpenPassword == null || m_strOpenPassword.length() == 0) && book.isPasswordProtected()) {
			// The substituted default is within the 15-character limit checked below, so it never
			// triggers the invalid password error.
			m_strOpenPassword = "VelvetSweatshop";
		}

		// Get the save password
		m_strSavePassword = documentSaveOptions.getDesignProtection().getModifyPassword();

		// Get the encryption algorithm and set the default if not present.
		m_eEncryption = documentSaveOptions.getDesignProtection().getDocumentEncryption().getOldEncryption();
		if (m_eEncryption == 0) {
			// Zero means no type was chosen: BIFF 8 and later default to type 2, older versions to
			// type 1.
			m_eEncryption = getBiffVersion() >= 8 ? (short) 2 : (short) 1;
		}

		// Verify the password isn't more than 15 characters.
		if ((m_strOpenPassword != null && m_strOpenPassword.length() > 15)
				|| (m_strSavePassword != null && m_strSavePassword.length() > 15)) {
			throwInvalidPassword();
		}

		m_documentSaveOptions = documentSaveOptions;
		m_documentSaveCallback = documentSaveCallback;

		m_outputStream = outputStream;
		if (outputStream != null) {
			// The writer holds its own reference on the caller's stream; releaseStream gives it
			// back.
			m_outputStream.addRef();
		}

		try {
			// An uncompressed, buffered save to a non-seekable stream is routed through a
			// ByteArrayStream so later seek and getPosition calls, which encryption relies on,
			// still work. The wrapper replaces the caller's stream in m_outputStream, so the
			// reference taken above is dropped.
			if (!compressed && buffered && !outputStream.isSeekable()) {
				ByteArrayStream byteStream = new ByteArrayStream(outputStream);
				m_outputStream.release();
				m_outputStream = byteStream;
			}
		} catch (Exception e) {
			// On failure the held reference is released before rethrowing, so a failed constructor
			// keeps no reference on the stream.
			if (m_outputStream != null) {
				m_outputStream.release();
			}

			throw e;
		}
	}

	/**
	 * Construct another BifWriter for outputting the same data into another
	 * stream.
	 * 
	 * @param writer
	 *            original writer object
	 * @param outputStream
	 *            the output stream
	 * @throws Exception
	 *             any error
	 */
	public BifWriter(BifWriter writer, OutputStream outputStream, boolean buffered) throws Exception {
		this(writer.getBook(), outputStream, writer.m_bCompressed, writer.getDocumentType(), buffered,
				writer.getDocumentSaveOptions(), writer.getDocumentSaveCallback());

		if (writer.m_bEncrypted) {
			// The cipher is cloned and reset so this writer encrypts its stream from the start
			// without disturbing the original writer's cipher state.
			m_cipher = (BifCipher) writer.m_cipher.clone();
			m_cipher.reset();
			m_bEncrypted = true;
		}
	}

	/**
	 * <p>
	 * Returns the current position within the underlying stream. For certain
	 * streams like ByteArrayStream, this function cannot be used immediately
	 * after all the stream contents are written. BifWriter.write() must firstly
	 * be called to move the internal buffer to the underlying stream.
	 * </p>
	 * 
	 * @return the current position within the underlying stream
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public int getPosition() throws IOException {
		// Positions beyond the int range are truncated by the cast.
		return (int) m_outputStream.getPosition();
	}

	/**
	 * <p>
	 * Returns whether the underlying stream is seekable.
	 * </p>
	 * 
	 * @return whether the underlying stream is seekable
	 */
	public boolean isSeekable() {
		return m_outputStream.isSeekable();
	}

	/**
	 * <p>
	 * Moves the underlying stream to a given position and resets the buffer
	 * position.
	 * </p>
	 * 
	 * @param position
	 *            the new position to start writting
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void seek(int position) throws IOException {
		assert isSeekable();
		m_outputStream.seek(position);
		// Any bytes still in the record buffer are discarded by resetting its position.
		position(0);
	}

	/**
	 * Dumps all buffer content to the output stream.
	 */
	public void dumpToStream() throws IOException {
		assert isSeekable();
		// The raw buffer is written as is, without the header length patching done by write().
		m_outputStream.write(m_buf_seeJavaDoc, 0, position());
		m_outputStream.flush();
	}

	/**
	 * Write a row value. If the version number of the file is 7 or greater it
	 * writes a int to the file, otherwise, writes a short. If the writer is
	 * writing a F1 file, the row is allowed to be greater than that supported
	 * by Excel.
	 * 
	 * @param nRow
	 *            row number
	 * @throws Exception
	 *             any error
	 */
	public void writeRow(int nRow) throws Exception {
		// From F1 write version 7 the row is written as a full int with no clamping.
		if (getF1Version() >= kF1WriteVersion7) {
			putInt(nRow);
		} else { // checking file version independently.
			if (nRow > m_iMaxRow) {
				// The value 1073741823 is clamped without reporting lost data; any other row
				// beyond m_iMaxRow is reported.
				if (nRow != 1073741823) {
					// lost data at this point
					setLostData();
				}

				nRow = m_iMaxRow;
			}
			putShort((short) nRow);
		}
	}

	/**
	 * Write a column value. If the version number of the file is 7 or greater
	 * it writes a short to the file, otherwise, writes a short clamped to the
	 * maximum column.
	 * 
	 * @param nCol
	 *            column number
	 * @throws Exception
	 *             any error
	 */
	public void writeCol(int nCol, boolean fromEnd) throws Exception {
		if (getF1Version() >= kF1WriteVersion7) {
			putShort((short) nCol);
		} else { // checking file version independently.
			if (nCol > m_iMaxCol) {
				// The value 32767 is clamped silently; any other column beyond m_iMaxCol is
				// reported as lost data.
				if (nCol != 32767)
					setLostData();

				nCol = m_iMaxCol;
			}

			// an end column at the maximum is written one past it
			if (nCol == m_iMaxCol && fromEnd)
				++nCol;

			putShort((short) nCol);
		}
	}

	/**
	 * Write a column value.
	 * 
	 * @param nCol
	 * @throws Exception
	 *             any error
	 */
	public void writeCol(int nCol) throws Exception {
		writeCol(nCol, false);
	}

	public void writeExcelShortOrF1IntWithMinMaxValues(int value) throws Exception {
		if (isExcelFile()) {
			// Integer extremes map to the short extremes; other values are truncated by the cast,
			// e.g. 40000 is written as -25536.
			putShort(value == Integer.MAX_VALUE ? Short.MAX_VALUE
					: value == Integer.MIN_VALUE ? Short.MIN_VALUE : (short) value);
		} else {
			putInt(value);
		}
	}

	public void writeExcelShortOrF1Int(int value) throws Exception {
		if (isExcelFile()) {
			// Only the low 16 bits are kept by the cast.
			putShort((short) value);
		} else {
			putInt(value);
		}
	}

	public void writeExcelByteOrF1Int(int value) throws Exception {
		if (isExcelFile()) {
			// Only the low 8 bits are kept by the cast.
			putByte((byte) value);
		} else {
			putInt(value);
		}
	}

	/**
	 * Write a column value with old maxcol.
	 * 
	 * @param nCol
	 *            column number
	 * @throws Exception
	 *             any error
	 */
	public void writeOldCol(int nCol) throws Exception {
		if (getF1Version() >= kF1WriteVersion7) {
			putShort((short) nCol);
		} else { // checking file version independently.
			if (nCol > m_iMaxCol) {
				if (nCol != 32767)
					setLostData();

				nCol = m_iMaxCol;
			}
			// Older versions store this column as a single byte.
			put((byte) nCol);
		}
	}

	public void startContinueRecord() throws Exception {
		write();
		// Finishes the current record and starts a CONTINUE record, type 60.
		start(60);

		/*
		 * Excel puts the option flags for long strings at the beginning of each
		 * CONTINUE record.
		 */
		if (getBiffVersion() >= 8 && m_bDoingStringChars) {
			// Only the character width flag is kept in m_iStringOptionFlags, so the rich-text flag
			// is never repeated here.
			m_buf_seeJavaDoc[m_nBuf_seeJavaDoc++] = (byte) m_iStringOptionFlags;
		}
	}

	public void forceContinue() throws Exception {
		if (getExcelVersion() >= 8) {
			startContinueRecord();
			// The position is taken after the CONTINUE record has been started; below version 8
			// nothing happens at all.
			m_nLastForcedContinuePos = getPosition();
		}
	}

	/**
	 * Start to write a record which should be ended by write() later.
	 * 
	 * @param nRecType
	 *            the type of the record
	 * @throws Exception
	 *             any error
	 */
	public void start(int nRecType) throws Exception {
		start(nRecType, 0, 1073741823);
	}

	/**
	 * Start to write a record which should be ended by write(boolean) later.
	 * 
	 * @param nRecType
	 *            the type of the record
	 * @param nStealthLevel
	 *            stealth level of the record
	 * @throws Exception
	 *             any error
	 */
	public void start(int nRecType, int nStealthLevel) throws Exception {
		start(nRecType, nStealthLevel, 1073741823);
	}

	public void start(int nRecType, int nStealthLevel, int nBofOffsetForRename) throws Exception {
		// CONTINUE records do not move m_nLastForcedContinuePos, and getPosition is only asked of
		// seekable streams.
		if (isSeekable() && nRecType != 60) {
			m_nLastForcedContinuePos = getPosition();
		}
		m_nStealthLevel = nStealthLevel;

		m_nBuf_seeJavaDoc = 0;
		// A stealth record gets an 8-byte prefix; write() then treats those bytes as the header
		// and stores the inner record's data length at offset 10.
		if (nStealthLevel > 0) {
			assert (nStealthLevel == 10);
			putShort((short) 0x851, m_nBuf_seeJavaDoc);
			putShort((short) 0, m_nBuf_seeJavaDoc + 2);
			putShort((short) 0x851, m_nBuf_seeJavaDoc + 4);
			putShort((short) 0f, m_nBuf_seeJavaDoc + 6);
			m_nBuf_seeJavaDoc += 8;
		}
		putShort((short) nRecType, m_nBuf_seeJavaDoc);
		putShort((short) 0, m_nBuf_seeJavaDoc + 2);
		m_nBuf_seeJavaDoc += 4;
		// Types with the 0x800 bit, except 2057, repeat their type right after the 4-byte header.
		if ((nRecType & 0x800) != 0 && (nRecType != 2057)) // record type 2057
															// is written as a
															// plain record
		{
			putShort((short) nRecType, m_nBuf_seeJavaDoc);
			m_nBuf_seeJavaDoc += 2;
		}
		// The rename threshold is measured from the end of the header; with the default 1073741823
		// a record is renamed only if it grows past that many bytes.
		m_nRenameToContinue = m_nBuf_seeJavaDoc + nBofOffsetForRename;
	}

	public void clearPrepareString() {
		m_cbWrite = null;
	}

	/**
	 * Prepare to write a String. Clients writing a string to disk should always
	 * call this function first.
	 * 
	 * @param cbWrite
	 *            a CharBuffer object
	 * @param nMaxLen
	 *            max length to write
	 * @return length to write
	 * @throws Exception
	 *             any error
	 */
	public int prepareString(CharBuffer cbWrite, int nMaxLen) throws Exception {
		assert (m_cbWrite == null);
		m_cbWrite = cbWrite;

		if (m_bUnicode) {
			m_nWriteLen = cbWrite.length();

			// Make sure there's atleast room for the length and options
			if ((iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) < 7) {
				// At least 7 free bytes are kept so the length and option bytes of a string start
				// in the same record.
				forceContinue();
			}
		} else {
			// fromUnicode returns a negative value when m_cvtStringBuf is too small; called with
			// null it returns the size needed.
			m_nWriteLen = m_tc.fromUnicode(m_cvtStringBuf, cbWrite, 0, cbWrite.length());

			if (m_nWriteLen < 0) {
				// make the buffer big enough and try again
				growCvtStringBuf(m_tc.fromUnicode(null, cbWrite, 0, cbWrite.length()));
				m_nWriteLen = m_tc.fromUnicode(m_cvtStringBuf, cbWrite, 0, cbWrite.length());

				assert (m_nWriteLen >= 0);
			}
		}

		// In Unicode mode the length counts characters, otherwise converted bytes; either way it
		// is cut to nMaxLen and lost data is reported.
		if (m_nWriteLen > nMaxLen) {
			m_nWriteLen = nMaxLen;
			setLostData(); // lost data at this point
		}

		return m_nWriteLen;
	}

	public int prepareString(CharBuffer cbWrite) throws Exception {
		return prepareString(cbWrite, m_iMaxStrLen);
	}

	public int prepareString(String strWrite, int nMaxLen) throws Exception {
		// Convert the string to a CharBuffer,
		// and then call the existing method.
		m_cb.init(strWrite);

		return prepareString(m_cb, nMaxLen);
	}

	public int prepareString(String strWrite) throws Exception {
		// Convert the string to a CharBuffer,
		// and then call the existing method.
		m_cb.init(strWrite);

		return prepareString(m_cb);
	}

	/**
	 * Write string without length as byte or short
	 * 
	 * @throws Exception
	 *             any error
	 */
	public void writeString() throws Exception {
		// Just call the expanded version without a parameter.
		writeString((IndirectValue<Boolean>) null);
	}

	/**
	 * Write string without length as byte or short
	 * 
	 * @param boSingleByte
	 *            returns if this is a single byte string
	 * @throws Exception
	 */
	public void writeString(IndirectValue<Boolean> boSingleByte) throws Exception {
		// prepareString must run first; it sets m_cbWrite and m_nWriteLen.
		assert (m_cbWrite != null);
		assert (m_nWriteLen <= m_iMaxStrLen);

		try {
			if (m_bUnicode) {
				// Make sure there's atleast room for one length character
				// and and options. Otherwise start a new record
				if ((iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) < 5) {
					forceContinue();
				}

				boolean bHighBits = m_cbWrite.usesHiByte();
				if (boSingleByte != null) {
					// Return if this is a single byte string
					boSingleByte.set(!bHighBits);
				}

				MFTextRuns textRuns = MFCharBuffer.getTextRuns(m_cbWrite);

				short grfFlags = 0;

				if (bHighBits) {
					// Flag 1 marks two-byte characters and 8 is added when text runs follow, e.g.
					// a two-byte string with runs gets 9.
					grfFlags = 1;
				}

				// only the character width flag is repeated in CONTINUE records
				m_iStringOptionFlags = grfFlags;

				if (textRuns != null) {
					grfFlags += 8;
				}

				put((byte) grfFlags);

				int cFonts = 0;

				if (textRuns != null) {
					putShort((short) (cFonts = textRuns.getNumFonts()));
				}

				// While set, each CONTINUE record started by put() begins with the width flag
				// byte, so characters carried into the next record still state their width.
				m_bDoingStringChars = true;

				if (bHighBits) {
					for (int i = 0; i < m_nWriteLen; i++) {
						// A two-byte character is never split across records: a CONTINUE is forced
						// when fewer than 2 bytes remain.
						if ((iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) < 2) {
							forceContinue();
						}

						putShort((short) m_cbWrite.charAt(i));
					}
				} else {
					for (int i = 0; i < m_nWriteLen; i++) {
						put((byte) m_cbWrite.charAt(i));
					}
				}

				// Cleared before the runs so no flag byte is inserted among them.
				m_bDoingStringChars = false;

				if (textRuns != null) {
					for (int ifnt = 0; ifnt < cFonts; ifnt++) {
						// Each run is a 4-byte position and font index pair, kept whole within one
						// record.
						if ((iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) < 4) {
							forceContinue();
						}

						putShort((short) textRuns.getFontPos(ifnt));
						putShort((short) textRuns.getFont(ifnt).getIndexerIndex());
					}
				}
			} else {
				put(m_cvtStringBuf, 0, m_nWriteLen);
			}
		} finally {
			// Just to make sure we don't call prepareString more than once
			// without calling writeString
			m_cbWrite = null;
		}
	}

	/**
	 * Writes a string prefixed by one or two bytes representing its length
	 * 
	 * @param cbWrite
	 * @throws Exception
	 *             any error
	 */
	public void writeString(CharBuffer cbWrite) throws Exception {
		// Just make the call without returning if this is a byte string.
		writeString(cbWrite, (IndirectValue<Boolean>) null);
	}

	/**
	 * Writes a string prefixed by one or two bytes representing its length
	 * 
	 * @param cbWrite
	 *            the CharBuffer to write
	 * @param boSingleByte
	 *            if one byte string is written
	 * @throws Exception
	 *             any error
	 */
	public void writeString(CharBuffer cbWrite, IndirectValue<Boolean> boSingleByte) throws Exception {
		int nMaxLen = prepareString(cbWrite);

		if (m_bUnicode) {
			// The prefix is the possibly truncated length from prepareString: 2 bytes in Unicode
			// mode, 1 byte otherwise.
			putShort((short) nMaxLen);
		} else {
			put((byte) nMaxLen);
		}

		writeString(boSingleByte);
	}

	/**
	 * Writes a string prefixed by one or two bytes representing its length
	 * 
	 * @throws Exception
	 *             any error
	 */
	public void writeString(String strWrite) throws Exception {
		// Convert the string to a CharBuffer,
		// and then call the existing method.
		m_cb.init(strWrite);

		writeString(m_cb);
	}

	// Copies bytes from the ByteBuffer straight into the record buffer,
	// starting CONTINUE records as needed.
	public void writeByteBuffer(ByteBuffer in, int lim) throws Exception {
		int iPos = 0;

		while (true) {
			int iLeft = (lim - iPos);
			int iBufLeft = iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc;

			if (iLeft > iBufLeft) {
				iLeft = iBufLeft;
			}

			// Reads from the ByteBuffer's current position; lim is a byte count, not an absolute
			// limit.
			in.get(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, iLeft);
			m_nBuf_seeJavaDoc += iLeft;
			iPos += iLeft;

			if (iPos == lim) {
				break;
			} else {
				// The record buffer is full, so the rest goes into a CONTINUE record.
				startContinueRecord();
			}
		}
	}

	/**
	 * Write a Properties object to disk.
	 * 
	 * @param p
	 *            the Properties object
	 * @throws Exception
	 *             any error
	 */
	public void writeProperties(Properties p) throws Exception {
		int nProps = p.size();
		int nWrote = 0;

		// Write the number of properties.
		putInt(nProps);

		// Write each property.
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = p.getProperty(key);

			writeString(key);
			writeString(value);
			++nWrote;
		}

		// The count is written before the pairs, so the enumeration must yield exactly nProps
		// keys.
		assert (nWrote == nProps) : "Properties object had wrong number of elements";
	}

	/**
	 * Write a byte value to disk.
	 * 
	 * @param b
	 *            byte value
	 * @throws Exception
	 *             any error
	 */
	public void put(byte b) throws Exception {
		m_littleBuf[0] = b;
		put(m_littleBuf, 0, 1);
	}

	/**
	 * Write a byte value to disk.
	 * 
	 * @param i
	 *            byte value
	 * @throws Exception
	 *             any error
	 */
	public void putByte(Number i) throws Exception {
		// A null value is written as zero.
		putByte(i == null ? (byte) 0 : i.byteValue());
	}

	@Override
	public void putByte(byte b) throws Exception {
		put(b);
	}

	/**
	 * Write a short value to disk in little endian
	 * 
	 * @param i
	 *            short value
	 * @throws Exception
	 *             any error
	 */
	public void putShort(Number i) throws Exception {
		putShort(i == null ? (short) 0 : i.shortValue());
	}

	@Override
	public void putShort(short i) throws Exception {
		m_littleBuf[0] = (byte) i;
		m_littleBuf[1] = (byte) (i >> 8);
		put(m_littleBuf, 0, 2);
	}

	/**
	 * Write an int value to disk in little endiant format.
	 * 
	 * @param i
	 *            int value
	 * @throws Exception
	 *             any error
	 */
	public void putInt(Number i) throws Exception {
		putInt(i == null ? 0 : i.intValue());
	}

	/**
	 * Write an int value to disk in little endiant format.
	 * 
	 * @param i
	 *            int value
	 * @throws Exception
	 *             any error
	 */
	@Override
	public void putInt(int i) throws Exception {
		m_littleBuf[0] = (byte) i;
		m_littleBuf[1] = (byte) (i >> 8);
		m_littleBuf[2] = (byte) (i >> 16);
		m_littleBuf[3] = (byte) (i >> 24);
		put(m_littleBuf, 0, 4);
	}

	/**
	 * Write an long value to disk in little endiant format.
	 * 
	 * @param l
	 *            long value
	 * @throws Exception
	 *             any error
	 */
	@Override
	public void putLong(long l) throws Exception {
		m_littleBuf[0] = (byte) l;
		m_littleBuf[1] = (byte) (l >> 8);
		m_littleBuf[2] = (byte) (l >> 16);
		m_littleBuf[3] = (byte) (l >> 24);
		m_littleBuf[4] = (byte) (l >> 32);
		m_littleBuf[5] = (byte) (l >> 40);
		m_littleBuf[6] = (byte) (l >> 48);
		m_littleBuf[7] = (byte) (l >> 56);
		put(m_littleBuf, 0, 8);
	}

	/**
	 * Write a float value to disk in little endian
	 * 
	 * @param f
	 *            float value
	 * @throws Exception
	 *             any error
	 */
	@Override
	public void putFloat(float f) throws Exception {
		// Floats are written as doubles.
		putDouble(f);
	}

	/**
	 * Write a double value to disk in little endian
	 * 
	 * @param d
	 *            double value
	 * @throws Exception
	 *             any error
	 */
	@Override
	public void putDouble(double d) throws Exception {
		com.f1j.math.Math.doubleToBytes(d, m_littleBuf, 0);
		put(m_littleBuf, 0, 8);
	}

	@Override
	public void putString(String str) throws Exception {
		writeString(str);
	}

	/**
	 * Finish writing a record to the file and ajust the record header with the
	 * actual record size.
	 * 
	 * @throws Exception
	 *             any error
	 */
	public final void write() throws Exception {
		write(false);
	}

	/**
	 * Finish writing a record to the file and ajust the record header with the
	 * actual record size.
	 * 
	 * @param bIgnoreCompression
	 *            ignore compression setting while writing
	 * @throws Exception
	 *             any error
	 */
	public void write(boolean bIgnoreCompression) throws Exception {
		if (m_nBuf_seeJavaDoc > 0) {
			int iFirst = 0;
			// The type is read back from the buffer start; for a stealth record this is the
			// prefix, not the inner record.
			int nType = getShort(0) & 0xFFFF;
			int nLength = m_nBuf_seeJavaDoc - 4;
			int skip = 4;
			// skip is the header size before the data: 4 normally, 6 for type 2048, and 8 for
			// other 0x800 types except 2057, whose type is then the 32-bit value at offset 4.
			if ((nType & 0x800) != 0) {
				if (nType == 2048) {
					skip = 6;
				} else if (nType != 2057) // record type 2057 is handled as a
											// plain record
				{
					skip = 8;
					nType = getInt(4);
				}
			}
			int len = m_nBuf_seeJavaDoc - skip;

			if (m_nStealthLevel > 0) {
				// len counts the inner record's 4-byte header plus its data; the inner length
				// excludes that header, and the whole is padded to 8 bytes, e.g. 2 data bytes give
				// len 6, inner length 2 and 2 padding bytes.
				assert (len >= 4);

				// containing cell content
				putShort((short) (len - 4), skip + 2);
				// pad to 8 bytes;
				for (; len < 8; len++) {
					m_buf_seeJavaDoc[m_nBuf_seeJavaDoc++] = 0;
					nLength++;
				}
			}

			// Store the record length.
			putShort((short) nLength, 2);

			if (m_nBuf_seeJavaDoc > m_nRenameToContinue) // rename continue if
															// there is
															// something
															// following
			{
				// The CONTINUE header is placed to end where the data starts, and bytes before it
				// are not written; its length is the data length including any padding.
				iFirst = skip - 4;

				putShort((short) 60, iFirst);
				putShort((short) len, iFirst + 2);
			}

			/*
			 * Look up the record type in list of Bif records known to have small
			 * fixed lengths and if found write its index as a single byte.
			 * Otherwise the index is followed by the length as a byte, or, if the
			 * length is 255 or more, by 0xff and a two-byte length.
			 */
			if (m_bCompressed && !bIgnoreCompression) {
				if (m_nStealthLevel > 0) {
					// if this is an obfuscated cell, we cannot compress
					return;
				}

				int i;
				for (i = 0; i < m_oldRecords.length && m_oldRecords[i] != nType; i++) {
					// Do Nothing
				}

				if (i >= m_oldRecords.length) {
					assert (false);
					return;
				}

				int nOldLen = (int) m_oldLengths[i];

				// check to make sure it should be compressed
				if (nOldLen >= 0) {
					assert (len == nOldLen) : "Length mismatch: nType==0x" + Integer.toHexString(nType);

					// A fixed-length record shrinks to one index byte just before its data, so its
					// length must match the table entry.
					iFirst = skip - 1;
					m_buf_seeJavaDoc[iFirst] = (byte) i;
				} else if (len < 0xFF) {
					iFirst = skip - 2;
					m_buf_seeJavaDoc[iFirst] = (byte) i;
					m_buf_seeJavaDoc[iFirst + 1] = (byte) len;
				} else {
					// e.g. len 300 is written as the index, 0xFF, then 300 as two bytes.
					iFirst = skip - 4;
					m_buf_seeJavaDoc[iFirst] = (byte) i;
					m_buf_seeJavaDoc[iFirst + 1] = (byte) 0xFF;
					putShort((short) len, iFirst + 2);
				}
			} else if (m_bEncrypted) {
				// A compressed record is never encrypted. The cipher is positioned from
				// getPosition(), so the stream must be seekable.
				assert (m_outputStream.isSeekable());

				// The cipher covers only the bytes after the 4-byte header, e.g. a 20-byte buffer
				// with iFirst 0 gives 16.
				m_cipher.nextRecord(getPosition(), m_nBuf_seeJavaDoc - iFirst - 4);

				switch (nType) {
				// should not encrypt
				case 47:
				// These types are passed to cycle with the same length instead of encrypt, so
				// their bytes are written as they are.
				case 225:
				case 2057:
					m_cipher.cycle(m_nBuf_seeJavaDoc - iFirst - 4);
					break;
				default:
					m_cipher.encrypt(m_buf_seeJavaDoc, iFirst + 4, m_nBuf_seeJavaDoc);
					break;
				}
			}

			if (m_deflater != null) {
				// When a deflater is set every record goes through it, and output is drained until
				// it asks for more input.
				m_deflater.setInput(m_buf_seeJavaDoc, iFirst, m_nBuf_seeJavaDoc - iFirst);
				while (!m_deflater.needsInput()) {
					int nbytes = m_deflater.deflate(m_deflaterBuf);
					if (nbytes > 0) {
						m_outputStream.write(m_deflaterBuf, 0, nbytes);
					}
				}
			} else {
				m_outputStream.write(m_buf_seeJavaDoc, iFirst, m_nBuf_seeJavaDoc - iFirst);
			}

			// Resetting the buffer ends the record; the next start() begins again at offset 0.
			m_nBuf_seeJavaDoc = 0;
		} else {
			assert Debug.actrace("BifWriter.write() with no data");
		}
	}

	/**
	 * Write a byte array to disk.
	 * 
	 * @param buf
	 *            The byte array
	 * @throws Exception
	 *             any error
	 */
	public void put(byte[] buf) throws Exception {
		put(buf, 0, buf.length);
	}

	/**
	 * Write a character array to disk.
	 * 
	 * @param buf
	 *            The byte array
	 * @param sbuf
	 *            The starting position
	 * @param size
	 *            how many bytes to write
	 * @throws Exception
	 *             any error
	 */
	public void putChars(char[] buf, int sbuf, int size) throws Exception {
		for (int i = 0; i < size; i++) {
			// Only the low 8 bits of each char are kept.
			put((byte) buf[sbuf + i]);
		}
	}

	/**
	 * Writes a short array to the output stream (little endian)
	 * 
	 * @param buf
	 *            the array to be written
	 * @param sbuf
	 *            start position in array to write
	 * @param size
	 *            number of values in the array that should be written
	 * @throws Exception
	 */
	public void putShorts(short[] buf, int sbuf, int size) throws Exception {
		for (int i = 0; i < size; i++) {
			putShort(buf[sbuf + i]);
		}
	}

	/**
	 * Write a byte array to disk.
	 * 
	 * @param buf
	 *            The byte array
	 * @param sbuf
	 *            The starting position
	 * @param size
	 *            how many bytes to write
	 * @throws Exception
	 *             any error
	 */
	public void put(byte[] buf, int sbuf, int size) throws Exception {
		int iPos = 0;

		while (true) {
			int iLeft = (size - iPos);
			int iBufLeft = iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc;

			if (iLeft > iBufLeft) {
				iLeft = iBufLeft;
			}

			System.arraycopy(buf, sbuf, m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, iLeft);
			sbuf += iLeft;
			m_nBuf_seeJavaDoc += iLeft;
			iPos += iLeft;

			if (iPos == size) {
				break;
			} else {
				// rename current continue record
				startContinueRecord();
			}
		}
	}

	/**
	 * Write a string to disk.
	 * 
	 * @param out
	 *            out string
	 * @throws Exception
	 *             any error
	 */
	public void write(String out) throws Exception {
		if (out != null) {
			int len = out.length();

			for (int i = 0; i < len; i++) {
				// Only the low 8 bits of each char are kept; a null string writes nothing.
				put((byte) out.charAt(i));
			}
		}
	}

	/**
	 * Write bytes of 0's.
	 * 
	 * @param n
	 *            number of zero bytes
	 * @throws Exception
	 *             any error
	 */
	public void putZeros(int n) throws Exception {
		Obj.memzero(m_littleBuf, 0, 8);
		// Zeros go out in chunks of 8, e.g. 20 gives 8, 8 and 4; zero or negative n writes
		// nothing.
		while (n > 8) {
			put(m_littleBuf, 0, 8);
			n -= 8;
		}
		if (n > 0) {
			put(m_littleBuf, 0, n);
		}
	}

	public void writeFormula() throws Exception {
		if (m_nTotalLen > 0) {
			// Writes the total size, which may exceed the postfix length returned by
			// prepareFormula.
			put(m_postfix, 0, m_nTotalLen);
		}
	}

	public int prepareFormula(CalcFormula cf, int nRow, int nCol, int nDir) throws Exception {
		m_nTotalLen = 0;
		m_nPostfixLen = 0;

		// A null formula leaves both lengths at zero, so writeFormula then writes nothing.
		if (cf == null) {
			return 0;
		}

		CalcWriter calcWriter = getCalcWriter();
		// The document type's version is passed as a single-bit mask.
		int nWriteResult = calcWriter.prepareFormula(cf, nRow, nCol, nDir, 1 << getDocumentType().getVersionFlagBit());

		if (nWriteResult == 2) {
			setLostData();
		}

		m_postfix = calcWriter.getPostfix();
		m_nPostfixLen = calcWriter.getPostfixSize();
		m_nTotalLen = calcWriter.getTotalSize();

		assert (m_nPostfixLen > 0 && m_nTotalLen >= m_nPostfixLen);

		return m_nPostfixLen;
	}

	final CalcEngine getCalcEngine() {
		return m_calcEngine != null ? m_calcEngine : m_book.m_cache.getCalcEngine();
	}

	public final CalcWriter getCalcWriter() {
		// Created on first use and reused for the rest of this writer's life.
		if (m_calcWriter != null) {
			return m_calcWriter;
		}

		m_calcWriter = getCalcEngine().getWriter(m_book, getCalcEngineFileType(),
				getDocumentRole() == DocumentRole.VIEW);

		return m_calcWriter;
	}

	// Write a Short at a particular place in the buffer.
	void putShort(short nArg, int anPos) {
		// Writes in place without moving the buffer position or starting a CONTINUE record;
		// start() and write() use it to patch headers.
		m_buf_seeJavaDoc[anPos] = (byte) nArg;
		m_buf_seeJavaDoc[anPos + 1] = (byte) (nArg >>> 8);
	}

	// Write an Integer at a particular place in the buffer.
	void putInt(int nArg, int anPos) {
		m_buf_seeJavaDoc[anPos] = (byte) nArg;
		m_buf_seeJavaDoc[anPos + 1] = (byte) (nArg >>> 8);
		m_buf_seeJavaDoc[anPos + 2] = (byte) (nArg >>> 16);
		m_buf_seeJavaDoc[anPos + 3] = (byte) (nArg >>> 24);
	}

	/**
	 * Method clearLostData.
	 */
	public final void clearLostData() {
		m_bLostData = false;
	}

	/**
	 * Method setLostData.
	 */
	public final void setLostData() throws Exception {
		// The callback is told only on the first loss; clearLostData re-arms it.
		if (!m_bLostData) {
			m_bLostData = true;

			if (m_documentSaveCallback != null) {
				m_documentSaveCallback.foreignFileFormatLosesData();
			}
		}

		assert Debug.actrace("setLostData() called");
	}

	/**
	 * Method lostData.
	 * 
	 * @return boolean
	 */
	public final boolean lostData() {
		return m_bLostData;
	}

	/**
	 * Close and release the stream. After this method, this object should not
	 * be used.
	 * 
	 * @throws Exception
	 *             any error
	 */
	public void releaseStream() throws Exception {
		if (m_outputStream == null) {
			return;
		}
		// The field is cleared, so a second call returns at once.
		m_outputStream.release();
		m_outputStream = null;
	}

	// Encode an File object in file full name into URL format
	static StringBuffer encodeARL(StringBuffer sb, File file, boolean bTrailing) {
		// Parents are encoded first by recursion, so the root marker leads and each directory name
		// is followed by char 3, e.g. on Windows C:\dir\a.xls gives char 1, 'C', "dir", char 3,
		// "a.xls".
		File fCP = file.getParentFile();

		if (fCP != null) {
			sb = encodeARL(sb, fCP, true);
		}

		if (fCP == null && file.isAbsolute()) {
			String sPath = file.getPath();

			if (sPath.equals(File.separator)) {
				sb.append((char) 2); // no volume
			} else if (sPath.equals(File.separator + File.separator)) {
				sb.append((char) 1);
				sb.append('@'); // unc
			} else if (sPath.length() == 3 && sPath.charAt(2) == File.separatorChar && sPath.charAt(1) == ':') {
				sb.append((char) 1);
				sb.append(sPath.charAt(0));
			} else {
				// Absolute path needs to be stored as is

				if (sPath.length() > 0) {
					int iChop = sPath.length();

					// A trailing separator is dropped before the length char is written.
					if (sPath.charAt(iChop - 1) == File.separatorChar) {
						--iChop;
					}

					sb.append((char) 5);
					sb.append((char) iChop); // Add char on front to tell length
					sb.append(sPath.substring(0, iChop));
				}
			}
		} else {
			String sName = file.getName();

			// A ".." step becomes char 4 with no trailing marker.
			if (sName.equals("..")) {
				sb.append((char) 4);
			} else {
				sb.append(sName);

				if (bTrailing) {
					sb.append((char) 3); // end unc
				}
			}
		}

		return sb;
	}

	// Encode an URL object into URL format
	static StringBuffer encodeARL(StringBuffer sb, URL url) {
		String path = url.toString();

		sb.append((char) 5);
		// The length is stored as a single char between the char 5 marker and the full URL text.
		sb.append((char) path.length());

		sb.append(path);

		return sb;
	}

	protected static StringBuffer encodeARL(StringBuffer sb, ARL arl) {
		File file = arl.getFile();

		// A file takes precedence over a URL; with neither, null is returned.
		if (file != null) {
			return encodeARL(sb, file, false);
		}

		URL url = arl.getURL();

		if (url != null) {
			return encodeARL(sb, url);
		}

		return null;
	}

	protected static String encodeARL(ARL arl) {
		StringBuffer sb = encodeARL(new StringBuffer(), arl);

		return sb == null ? null : sb.toString();
	}

	/**
	 * Returns a DocumentSaveOptionsImpl object containing save options, such as
	 * design and data protection passwords, or document encryption type.
	 */
	public DocumentSaveOptionsImpl getDocumentSaveOptions() {
		return (m_documentSaveOptions);
	}

	public DocumentSaveCallback getDocumentSaveCallback() {
		return m_documentSaveCallback;
	}

	public boolean isWriteQueryCache() {
		return m_documentSaveCallback.isWriteQueryCache();
	}

	public java.io.OutputStream getDataCacheStream() throws IOException {
		assert storesCache() : "Who is asking about this when we don't even store the cache?";
		return m_documentSaveCallback.getCacheStream();
	}

	public void writeShortBits(BitWriter bw) throws Exception {
		putShort(bw.shortValue());
		// The bit writer is reset once its value is written so it can collect the next set.
		bw.reset();
	}

	public void writeIntBits(BitWriter bw) throws Exception {
		putInt(bw.intValue());
		bw.reset();
	}

	public int getNearestPaletteIndex(ColorImpl clr1, ColorImpl clr2) {
		if (clr1 == null && clr2 == null) {
			return -1;
		} else {
			// The first non-null color is used; -1 is returned when both are null.
			return unfixClr((clr1 == null ? clr2 : clr1).getNearestPaletteIndex(getBook().getStyleSheetImpl(), -1), -1);
		}
	}

	protected int unfixClr(int nClr, int nDef) {
		return getBook().getPalette().f1ToExcel(nClr);
	}

	int m_iMaxStrLen = 32767;
	short[] bits = new short[14];

	// Set while the characters of a string are being written.
	boolean m_bDoingStringChars;
	int m_iStringOptionFlags; // Flags when doing m_bDoingStringChars in
								// writeString
	int m_nRenameToContinue; // If buffer position is this point, rename
								// continue when end record
	int m_nStealthLevel; // stealth level of the current record
	Deflater m_deflater; // Deflater (i.e. compressor) used by this object
	byte[] m_deflaterBuf; // Temporary buffer used by the deflater
	String m_strOpenPassword; // The open password for the document
	String m_strSavePassword; // The save password for the document
	short m_eEncryption; // The document encryption type;
	private final DocumentSaveOptionsImpl m_documentSaveOptions; // Save
																	// options
	private final DocumentSaveCallback m_documentSaveCallback; // callback API
																// for reporting
																// lost data

	DateTime m_dt = new DateTime();
	CharBuffer m_cbWrite; // String that's being written.
	int m_nWriteLen; // Length of the string that's being written.
	byte[] m_postfix;
	public int m_nTotalLen;
	int m_nPostfixLen;
	CalcEngine m_calcEngine;
	// initialized to null. Will be created if necessary.
	CalcWriter m_calcWriter;
	private boolean m_bLostData; // boolean that indicates that data has been
									// lost
	OutputStream m_outputStream = null;

	int m_nLastForcedContinuePos;
}
