/*
 * Buffers written bytes in memory until a write would push the position past a threshold. At that
 * point it copies the buffer into a temporary file and keeps using the file; reads, seeks and
 * length then go to whichever backing stream is current. The instance is reference counted, and
 * the final release frees the backing stream and deletes any temporary file. getJavaInputStream
 * returns a reader that holds its own reference and rewinds the shared position to zero, so
 * reading and writing move the same position.
 */
package com.obvivio.io;

import com.obvivio.util.FileHelper;
import com.f1j.io.ARL;
import com.f1j.io.ByteArrayStream;

import java.io.File;
import java.io.IOException;

public class TempOutputStream extends java.io.OutputStream implements Stream {
	// 1 meg is the threshold default where the stream stops being inmem and
	// becomes a file
	private long m_lFileThreshold = 1024 * 1024;

	public void setThreshold(long threshold) {
		m_lFileThreshold = threshold;
	}

	public long getThreshhold() {
		return m_lFileThreshold;
	}

	private Stream m_os = new ByteArrayStream();
	private File m_tmpFile = null;

	public void flush() throws IOException {
		m_os.flush();
	}

	public int read() throws IOException {
		return m_os.read();
	}

	public int read(byte[] o, int off, int len) throws IOException {
		return m_os.read(o, off, len);
	}

	private byte[] m_tmpBuf = new byte[1];

	/**
	 * Routes a single byte through the array write so that the threshold check in updateSize still
	 * runs.
	 */
	public void write(int b) throws IOException {
		m_tmpBuf[0] = (byte) b;
		write(m_tmpBuf, 0, 1);
	}

	public void write(byte[] o, int off, int len) throws IOException {
		updateSize(len);
		m_os.write(o, off, len);
	}

	/*
	 * Implementation of the RefCounter interface
	 */

	private int m_iRef = 1;

	public int addRef() {
		return ++m_iRef;
	}

	/**
	 * Flushes on every call; only the last release drops the backing stream and deletes the
	 * temporary file, including one supplied through setTempFile.
	 */
	public int release() throws IOException {
		assert m_iRef > 0;
		m_os.flush();
		if (--m_iRef == 0) {
			m_os.release();
			m_os = null;
			if (m_tmpFile != null) {
				m_tmpFile.delete();
				m_tmpFile = null;
			}
		}
		return m_iRef;
	}

	public long getPosition() throws IOException {
		return m_os.getPosition();
	}

	public boolean isSeekable() {
		return m_os.isSeekable();
	}

	public long length() throws IOException {
		return m_os.length();
	}

	public void seek(long pos) throws IOException {
		m_os.seek(pos);
	}

	// //////////////////////////////////////////////////
	// building the temp File for write streams

	private static final Object s_lock = new Object();

	private static long s_lLastTime = 0;

	private static File getTempFile(File tmpDir) {
		File f;
		synchronized (s_lock) {
			if (tmpDir == null) {
				tmpDir = new File(FileHelper.getTempDirectory(), "TempStream");
				if (!tmpDir.exists()) {
					tmpDir.mkdirs();
					assert tmpDir.exists() : tmpDir.getAbsolutePath() + " does not exist.";
				}
			}
			// Each name is Temp plus a counter that is at least the current time and strictly
			// above the last one issued, so two calls in millisecond 1000 give Temp1000 and then
			// Temp1001; the loop skips names already on disk.
			do {
				s_lLastTime = Math.max(System.currentTimeMillis(), s_lLastTime + 1);
				f = new File(tmpDir, "Temp" + s_lLastTime);
			} while (f.exists());
			f.deleteOnExit();
		}
		return f;
	}

	private File m_fTmpPath = null;

	public void setTempPath(File path) {
		m_fTmpPath = path;
		if (m_fTmpPath != null) {
			m_fTmpPath.mkdirs();
		}
	}

	private File m_fTmpFileToUse = null;

	private File getTempFile() {
		return m_fTmpFileToUse == null ? getTempFile(m_fTmpPath) : m_fTmpFileToUse;
	}

	public void setTempFile(File tmpFile) {
		m_fTmpFileToUse = tmpFile;
	}

	private void updateSize(int writeLen) throws IOException {
		if (m_tmpFile == null) {
			// The switch is decided before the bytes are written: with the default threshold
			// 1048576, position 1048000 and a 1000-byte write, 1049000 exceeds it, so that whole
			// write goes to the file.
			if (m_os.getPosition() + writeLen > m_lFileThreshold) {
				// When the threshold has been crossed.. dump ourselves to a
				// file
				File tmpFile = getTempFile();
				RandomAccessFile raf = RandomAccessFile.create(ARL.getARL(tmpFile).getFile(), "rw");
				// This cast holds because m_tmpFile is still null, which means m_os is still the
				// in-memory stream created with the instance.
				ByteArrayStream bas = (ByteArrayStream) m_os;
				boolean copied = false;
				try {
					bas.flush();
					bas.writeTo(raf);
					copied = true;
				} finally {
					// If the copy fails, the file is released and deleted and m_os stays the
					// in-memory stream.
					if (!copied) {
						raf.release();
						tmpFile.delete();
					}
				}
				bas.release();
				m_os = raf;
				m_tmpFile = tmpFile;
			}
		}
	}

	public void close() throws IOException {
		release();
	}

	public void writeTo(java.io.OutputStream os) throws IOException {
		m_os.flush();
		if (m_os.length() > 0) {
			long oldPos = m_os.getPosition();
			try {
				m_os.seek(0);
				if (m_tmpFile == null) {
					((ByteArrayStream) m_os).writeTo(os);
				} else {
					byte[] b = new byte[8192];
					int len;
					// The loop ends on the first read that returns fewer bytes than the 8192-byte
					// buffer, and the finally block then restores the previous position.
					do {
						len = m_os.read(b, 0, b.length);
						if (len > 0)
							os.write(b, 0, len);
					} while (len == b.length);
				}
			} finally {
				// restore the position
				m_os.seek(oldPos);
			}
		}
	}

	public java.io.InputStream getJavaInputStream() throws IOException {
		return new InputStream();
	}

	// simple implementation of input stream that refcounts.
	private class InputStream extends java.io.InputStream {
		// get the addref, preflush and seek to beginning
		InputStream() throws IOException {
			// This extra reference keeps the data alive until the reader's close, which releases
			// it through the outer close.
			TempOutputStream.this.addRef();
			TempOutputStream.this.flush();
			TempOutputStream.this.seek(0);
		}

		public int read() throws IOException {
			return TempOutputStream.this.read();
		}

		public int read(byte[] o, int off, int len) throws IOException {
			return TempOutputStream.this.read(o, off, len);
		}

		public void close() throws IOException {
			TempOutputStream.this.close();
		}
	}
}
