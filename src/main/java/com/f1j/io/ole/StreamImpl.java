package com.f1j.io.ole;

import com.obvivio.io.Stream;
import com.f1j.io.Constants;
import com.f1j.util.Obj;

import java.io.IOException;

final class StreamImpl extends Obj
	implements Stream, Constants, Element
{
	StreamImpl(Container parent, Fat fat, int sid, boolean bRead, boolean bWrite) throws IOException
	{
		m_parent = parent;
		// The parent reference is taken before the try block so cleanupAfterError can always undo
		// it when construction fails.
		parent.addRef();
		m_parent.addChild(this);

		try {
			m_bRead = bRead;
			m_bWrite = bWrite;

			m_fat = fat;
			m_dirChain = m_fat.m_dirChain;
			m_sid = sid;

			m_entry = m_dirChain.readEntry(m_sid, m_entry);
			// 2 is the directory entry type of a stream
			if (m_entry.m_type != 2)
				throwNotAStream();

			if (m_entry.m_nSize < 0L)
				throw new IOException("Invalid stream size");

			// A stream is held in memory as a mini stream only while its size is below the cutoff;
			// m_miniBuf is sized to the cutoff, so any mini stream fits in it whole.
			if ((m_bMiniStream = m_entry.m_nSize < m_fat.m_nMiniSectorCutoff) == true) {
				m_nMiniSize = (int)m_entry.m_nSize;
				m_miniBuf = new byte[m_fat.m_nMiniSectorCutoff];

				if (m_entry.m_nSectStart >= 0) {
					int nRequired = m_fat.getMiniSectorsRequired(m_entry.m_nSize);
					m_miniSectors = m_fat.getMiniSectorChain(m_entry.m_nSectStart, nRequired);

					// This stops at the end of the chain, at a negative sector, or where a sector
					// would overrun m_miniBuf. With a cutoff of 4096 and 64-byte mini sectors, at
					// most 64 sectors are read.
					for (int i = 0; i < m_miniSectors.length && i < nRequired
						&& m_miniSectors[i] >= 0
						&& (long)(i + 1) * m_fat.m_nMiniSectorSize <= m_miniBuf.length; i++)
						m_fat.readMiniSectorDirect(m_miniSectors[i],
							m_miniBuf, i * m_fat.m_nMiniSectorSize);
				}
			} else {
				if (m_entry.m_nSectStart >= 0)
					m_fatChain = new FatChain(m_fat, m_entry.m_nSectStart, m_entry.m_nSize);
				else
					m_fatChain = new FatChain(m_fat, 0L);
			}

			// A readable stream starts at 0. A write-only stream starts at its end, so writes
			// append.
			seek(m_bRead ? 0L : length());
		
		} catch (RuntimeException e) { 
			cleanupAfterError();
			throw e;
		} catch (IOException e) {
			cleanupAfterError();
			throw e;
		}
	}

	// reset the reference count to 0, detach from the parent and release it
	private void cleanupAfterError() throws IOException
	{
		m_nRefCount = 0;
		m_parent.removeChild(this);
		m_parent.release();
	}

	// Element methods
	public Element getNextSibling() { return m_nextSibling; }
	public int getSid() {return m_sid;}
	public Element setNextSibling(Element sibling)
	{
		Element oldNext = m_nextSibling;
		m_nextSibling = sibling;
		return oldNext;
	}


	// Obj methods
	public int addRef() { return ++m_nRefCount; }
	public int release() throws IOException
	{
		// The last release flushes written data while m_fat and m_parent are still set, since
		// flush needs them.
		if (--m_nRefCount == 0) {
			try {
				if (m_bWrite)
					flush();
			} finally {
				m_parent.removeChild(this);
				assert(getNextSibling() == null);
				m_miniBuf = null;
				m_miniSectors = null;
				m_fatChain = null;
				m_fat = null;
				m_dirChain = null;
				m_parent.removeChild(this);
				m_parent.release();
				m_parent = null;
			}
		}

		return m_nRefCount;
	}

	// Stream methods
	public boolean isSeekable() { return true;}

	public long length() throws IOException
	{
		return m_bMiniStream ? m_nMiniSize : m_fatChain.m_nSize;
	}

	public int read()	throws IOException
	{
		if (!m_bRead)
			throwAccessDenied();

		if (m_bMiniStream) {
			// if we're attempting to read more than is available, throw an error
			if (m_nOffset + 4 > m_nMiniSize)
				throwReadPastEnd();

			return (m_miniBuf[m_nOffset++] & 0xff) |
				((m_miniBuf[m_nOffset++] & 0xff) << 8) |
				((m_miniBuf[m_nOffset++] & 0xff) << 16) |
				((m_miniBuf[m_nOffset++] & 0xff) << 24);
		} else {
			// if no buffer of the chain is loaded yet, position at the start
			if (m_fatChain.m_nBufStart < 0)
				m_nOffset = m_fatChain.seekExisting(0L);

			// if we're attempting to read past the end, throw an error
			if (m_nOffset + m_fatChain.m_nBufStart + 4 > m_fatChain.m_nSize)
				throwReadPastEnd();

			int n = 0;
			// The fast path is taken only when more than four bytes remain in the current buffer.
			// Otherwise bytes are read one at a time, moving into the next buffer as needed.
			if (m_nOffset < m_fatChain.m_buf.length - 4) {
				n = (m_fatChain.m_buf[m_nOffset++] & 0xff) |
					((m_fatChain.m_buf[m_nOffset++] & 0xff) << 8) |
					((m_fatChain.m_buf[m_nOffset++] & 0xff) << 16) |
					((m_fatChain.m_buf[m_nOffset++] & 0xff) << 24);
				// When a buffer is consumed exactly, this moves to the next one, so m_nOffset
				// stays inside the loaded buffer.
				if (m_nOffset == m_fatChain.m_buf.length)
					m_nOffset = m_fatChain.seekNextExisting();
			} else {
				for (int i = 0; i < 4; i++) {
					n |= (m_fatChain.m_buf[m_nOffset++] & 0xff) << (i*8);
					if (m_nOffset == m_fatChain.m_buf.length)
						m_nOffset = m_fatChain.seekNextExisting();
				}
			}
			return n;
		}
	}

	public int read(byte[] buf, int offset, int len) throws IOException
	{
		if (!m_bRead)
			throwAccessDenied();

		if (m_bMiniStream) {
			if (m_nOffset + len > m_nMiniSize)
				len = m_nMiniSize - m_nOffset;

			System.arraycopy(m_miniBuf, m_nOffset, buf, offset, len);
			m_nOffset += len;
		} else {
			// if no buffer of the chain is loaded yet, position at the start
			if (m_fatChain.m_nBufStart < 0)
				m_nOffset = m_fatChain.seekExisting(0L);

			// if we read past the end, decrease the length read so that we don't
			if (m_nOffset + m_fatChain.m_nBufStart + len > m_fatChain.m_nSize)
				len = (int)(m_fatChain.m_nSize - m_fatChain.m_nBufStart - m_nOffset);

			// if the entire amount of len can be read with a System.arraycopy
			if (m_nOffset + len <= m_fatChain.m_buf.length) {
				System.arraycopy(m_fatChain.m_buf, m_nOffset, buf, offset, len);
				advance(len);
			} else {
				int remaining = len;
				do {
					int n = remaining;
					if (n > m_fatChain.m_buf.length - m_nOffset)
						n = m_fatChain.m_buf.length - m_nOffset;

					System.arraycopy(m_fatChain.m_buf, m_nOffset, buf, offset, n);
					remaining -= n;
					offset += n;
					advance(n);
				} while (remaining > 0);
			}
		}
		return len;
	}

	private void advance(int n) throws IOException
	{
		// This never moves past the last buffer of the data. At the end of the stream, m_nOffset
		// may equal the buffer length.
		if ((m_nOffset += n) == m_fatChain.m_buf.length
			&& m_fatChain.m_nBufEnd < m_fatChain.m_nSize)
		{
			m_nOffset = m_fatChain.seekNextExisting();
		}
	}

	public void seek(long pos) throws IOException
	{
		if (m_bMiniStream) {
			if (pos > m_nMiniSize)
				throwSeekPastEnd();
			m_nOffset = (int)pos;
		} else {
			if (pos > m_fatChain.m_nSize)
				throwSeekPastEnd();
			m_nOffset = m_fatChain.seekExisting(pos);
		}
	}

	public long getPosition() throws IOException
	{
		if (m_bMiniStream)
			return m_nOffset;
		else {
			if (m_fatChain.m_nBufStart < 0)
				m_nOffset = m_fatChain.seekExisting(0L);
			// The absolute position is the loaded buffer's start plus the offset within it.
			return m_fatChain.m_nBufStart + m_nOffset;
		}
	}

	public void flush() throws IOException
	{
		if (!m_bWrite)
			throwAccessDenied();
		m_fat.flush();
	}

	// write out the stream data and update its directory entry
	public void _flush() throws IOException
	{
		if (!m_bWrite)
			return;

		m_entry = m_dirChain.readEntry(m_sid, m_entry);

		// if the data is held in a fatchain that is below the cutoff, move it into the mini-stream
		if (!m_bMiniStream) {
			if (m_fatChain.m_nSize >= m_fat.m_nMiniSectorCutoff) {
				// here, we flush the fat chain, and save the new chain information
				m_fatChain._flush();
				// The directory entry records the chain by its first sector.
				m_entry.m_nSectStart = m_fatChain.m_sectors[0];
				m_entry.m_nSize = m_fatChain.m_nSize;
			} else
				convertToMiniStream();
		}

		if (m_bMiniStream) {
			if (m_nMiniSize == 0) {
				// An emptied mini stream gives back any mini sectors it held.
				if (m_miniSectors != null)
					m_fat.freeMiniChain(m_miniSectors[0]);

				// -2 marks the end of a chain
				m_entry.m_nSectStart = -2;
				m_entry.m_nSize = 0L;
			} else {
				int needed = m_fat.getMiniSectorsRequired(m_nMiniSize);

				// create a chain if one does not already exist.  Otherwise, expand or collapse it
				if (m_miniSectors == null)
					m_miniSectors = m_fat.createMiniSectorChain(needed);
				else
					m_miniSectors = m_fat.setMiniChainSize(m_miniSectors, needed);

				// write out the data
				for (int i = 0; i < needed; i++) {
					m_fat.writeMiniSectorDirect(m_miniSectors[i], m_miniBuf,
						i * m_fat.m_nMiniSectorSize);
				}

				// save the start position, and size
				m_entry.m_nSectStart = m_miniSectors[0];
				m_entry.m_nSize = m_nMiniSize;
			}
		}

		// write out the information back again
		m_dirChain.writeEntry(m_sid, m_entry);
	}

	public void write(byte[] buf, int offset, int len) throws IOException
	{
		if (!m_bWrite)
			throwAccessDenied();

		if (m_bMiniStream) {
			// Strict less-than means a write whose end reaches the cutoff converts the stream.
			// With a cutoff of 4096, offset 4000 and len 96 give 4096, so the data moves to a fat
			// chain.
			if (m_nOffset + len < m_fat.m_nMiniSectorCutoff) {
				if (m_nOffset + len > m_nMiniSize)
					m_nMiniSize = m_nOffset + len;

				System.arraycopy(buf, offset, m_miniBuf, m_nOffset, len);
				m_nOffset += len;
				return;
			}
			// if writing past the cutoff, write the data to a fatchain
			convertFromMiniStream();
		}

		boolean bGrown = false;

		// If no buffer is loaded yet, this positions at the current end of the data.
		if (m_fatChain.m_nBufStart < 0L)
			m_nOffset = m_fatChain.seekExisting(m_fatChain.m_nSize);

		if (m_nOffset + m_fatChain.m_nBufStart + len > m_fatChain.m_nSize)
		{
			// This records, before the resize, whether the loaded buffer already extends past the
			// old end. If it does, filling that buffer moves to new sectors instead of existing
			// ones.
			bGrown = m_fatChain.m_nBufEnd > m_fatChain.m_nSize;
			m_fatChain.setSize(m_nOffset + m_fatChain.m_nBufStart + len);
		}

		if (m_nOffset + len <= m_fatChain.m_buf.length) {
			System.arraycopy(buf, offset, m_fatChain.m_buf, m_nOffset, len);
			m_fatChain.setDirty();
			if ((m_nOffset += len) == m_fatChain.m_buf.length)
				m_nOffset = bGrown ? m_fatChain.seekNextNew() : m_fatChain.seekNextExisting();
		} else {
			do {
				int n = len;
				if (n > m_fatChain.m_buf.length - m_nOffset)
					n = m_fatChain.m_buf.length - m_nOffset;

				System.arraycopy(buf, offset, m_fatChain.m_buf, m_nOffset, n);
				m_fatChain.setDirty();

				len -= n;
				offset += n;
				if ((m_nOffset += n) == m_fatChain.m_buf.length)
					m_nOffset = bGrown ? m_fatChain.seekNextNew() : m_fatChain.seekNextExisting();
			} while (len > 0);
		}
	}

	// Implementation
	private void throwNotAStream() throws IOException
	{ throw new IOException("Not a stream"); }
	private void throwSeekPastEnd() throws IOException
	{ throw new IOException("Seek past end"); }
	private void throwReadPastEnd() throws IOException
	{ throw new IOException("Read past end"); }
	private void throwAccessDenied() throws IOException
	{ throw new IOException("Access denied"); }

	// called by _flush to transfer the data from
	// a fatstream into a mini stream.
	private void convertToMiniStream() throws IOException
	{
		assert(!m_bMiniStream);

		if (m_miniBuf == null)
			m_miniBuf = new byte[m_fat.m_nMiniSectorCutoff];

		long nPos = getPosition();
		seek(0);
		// m_nMiniSize is set here, but the flag flips only afterwards, so this read still pulls
		// from the fat chain.
		read(m_miniBuf, 0, m_nMiniSize = (int)m_fatChain.m_nSize);
		m_bMiniStream = true;
		// The chain is freed only after its data has been copied into m_miniBuf.
		m_fat.freeChain(m_fatChain.m_sectors[0]);
		m_fatChain = null;
		seek(nPos);
	}

	// called by the write method to transfer the data from
	// a mini stream into a fatstream.
	private void convertFromMiniStream() throws IOException
	{
		assert(m_bMiniStream);

		// The position must be read while m_bMiniStream is still true, because getPosition then
		// returns m_nOffset directly.
		m_fatChain = new FatChain(m_fat, m_nMiniSize);
		long nPos = getPosition();
		m_nOffset = m_fatChain.seekNew(0L);
		// The flag must be cleared before the write below, or write would call this conversion
		// again.
		m_bMiniStream = false;

		if (m_miniSectors != null) {
			m_fat.freeMiniChain(m_miniSectors[0]);
			m_miniSectors = null;
		}

		// This copies the old mini data into the new chain, starting at offset 0.
		write(m_miniBuf, 0, m_nMiniSize);
		m_nMiniSize = 0;
		seek(nPos);
	}

	DirEntry m_entry;
	Container m_parent;
	Element m_nextSibling;
	int m_sid;
	DirChain m_dirChain;
	Fat m_fat;

	int m_nOffset;
	boolean m_bWrite;
	boolean m_bRead;
	boolean m_bMiniStream;

	// stream data storage
	FatChain	m_fatChain;
	int[]		m_miniSectors;
	byte[]		m_miniBuf;
	int			m_nMiniSize;

	/**
	 * The creator holds the first reference.
	 */
	int m_nRefCount = 1;
}
