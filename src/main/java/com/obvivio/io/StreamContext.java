package com.obvivio.io;

import com.obvivio.util.FileHelper;

import java.io.File;
import java.io.IOException;

/**
 * StreamContext encapsulates streams used by an object reading / writing from /
 * two a cache file. If streams are passed to this, they removed when close() is
 * called.
 * 
 * 
 */
public class StreamContext {
	private File m_fileInputStream, m_fileOutputStream; // Temp source and
														// temp sink files

	private DataInputStream m_inputStream; // Temp source stream
	private DataOutputStream m_outputStream; // Temp sink stream

	private final String m_baseOutputFileName;

	private boolean m_bDeleteInputFile, m_bDeleteOutputFile;

	/**
	 * No file and an empty base name. A temp file is then created on first use.
	 */
	public StreamContext() throws IOException {
		this((File) null, "");
	}

	/**
	 * Constructor taking a base output file name. Note that StreamContext is
	 * not cleaned up until close() is called.
	 */
	public StreamContext(File file, String baseOutputFileName) {
		// The same file is used for input and output, so data written can later be read back.
		this(file, file, baseOutputFileName);
	}

	public StreamContext(File input, File output, String baseOutputName) {
		m_fileInputStream = input;
		m_fileOutputStream = output;
		m_outputStream = null;
		m_inputStream = null;
		m_baseOutputFileName = baseOutputName;
	}

	/**
	 * Streams passed here are released by close(). No files are deleted, because none are created.
	 */
	public StreamContext(DataInputStream input, DataOutputStream output, String baseOutputName) {
		m_fileInputStream = m_fileOutputStream = null;
		m_inputStream = input;
		m_outputStream = output;
		m_baseOutputFileName = baseOutputName;
	}

	public DataInputStream getInputStream() throws IOException {
		if (m_inputStream == null)
			m_inputStream = new DataInputStream(RandomAccessFile.create(getInputFile(), "r"));

		return m_inputStream;
	}

	public DataOutputStream getOutputStream() throws IOException {
		if (m_outputStream == null)
			m_outputStream = new DataOutputStream(RandomAccessFile.create(getOutputFile(), "rw"));

		return m_outputStream;
	}

	/**
	 * Creates a temp file on demand and flags it for deletion. If no output file was set, the same
	 * file serves both sides, so later output goes where input was read. Only the creating side's
	 * delete flag is set.
	 */
	private File getInputFile() throws IOException {
		if (m_fileInputStream == null) {
			m_fileInputStream = FileHelper.createTempFile("cache", "tmp");
			m_bDeleteInputFile = true;
			if (m_fileOutputStream == null)
				m_fileOutputStream = m_fileInputStream;
		}

		return m_fileInputStream;
	}

	private File getOutputFile() throws IOException {
		if (m_fileOutputStream == null) {
			m_fileOutputStream = FileHelper.createTempFile("cache", "tmp");
			m_bDeleteOutputFile = true;
			if (m_fileInputStream == null)
				m_fileInputStream = m_fileOutputStream;
		}

		return m_fileOutputStream;
	}

	/**
	 * The name is the base name plus the row number, e.g. "row" and 42 give "row42". This stream
	 * is not tracked, so close() leaves it alone.
	 */
	public DataOutputStream createOutputStream(long rowNumber) throws IOException {
		return new DataOutputStream(RandomAccessFile.create(m_baseOutputFileName + rowNumber, "rw"));
	}

	/**
	 * Streams are released before their files are deleted, so the files are closed first.
	 */
	public void close() throws IOException {
		if (m_outputStream != null)
			m_outputStream.release();

		if (m_inputStream != null)
			m_inputStream.release();

		if (m_bDeleteInputFile && m_fileInputStream != null && m_fileInputStream.exists())
			m_fileInputStream.delete();

		if (m_bDeleteOutputFile && m_fileOutputStream != null && m_fileOutputStream.exists())
			m_fileOutputStream.delete();
	}
}
