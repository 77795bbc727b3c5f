package com.f1j.io.ole;

import java.io.IOException;

/**
 * A chain of big sectors seen as one run of bytes of m_nSize. One sector at a time is held in
 * m_buf, which covers the bytes from m_nBufStart to m_nBufEnd; m_nBufStart is -1 until a sector is
 * loaded. Sectors are allocated as soon as the size grows, so flushing only writes data.
 */
class FatChain
{
	final Fat m_fat;

	/** The chain's sectors, followed by -1 entries. Null while the chain has none. */
	int[] m_sectors;
	long m_nSize;

	byte[] m_buf;
	long m_nBufStart = -1L;
	long m_nBufEnd = -1L;
	private boolean m_bDirty;

	/**
	 * The existing chain starting at sector sectStart.
	 */
	FatChain(Fat fat, int sectStart, long size) throws IOException
	{
		m_fat = fat;
		m_buf = new byte[fat.getSectorSize()];
		m_nSize = size;
		m_sectors = fat.getSectorChain(sectStart, fat.getSectorsRequired(size));
	}

	/**
	 * A new chain with sectors for size bytes.
	 */
	FatChain(Fat fat, long size) throws IOException
	{
		m_fat = fat;
		m_buf = new byte[fat.getSectorSize()];
		m_nSize = 0L;
		setSize(size);
	}

	/**
	 * Grows or shrinks the chain to hold size bytes.
	 */
	void setSize(long size) throws IOException
	{
		int needed = m_fat.getSectorsRequired(size);

		if (needed == 0)
		{
			if (m_sectors != null && m_sectors[0] >= 0)
				m_fat.freeChain(m_sectors[0]);
			m_sectors = null;
		}
		else if (m_sectors == null || m_sectors[0] < 0)
			m_sectors = m_fat.createSectorChain(needed);
		else
			m_sectors = m_fat.setChainSize(m_sectors, needed);

		m_nSize = size;
	}

	void setDirty()
	{
		m_bDirty = true;
	}

	/**
	 * Loads the sector holding pos and answers the offset of pos in m_buf. A position at the end
	 * of a full last sector loads the empty sector after it.
	 */
	int seekExisting(long pos) throws IOException
	{
		if (pos < m_nBufStart || pos >= m_nBufEnd)
			load(pos - pos % m_buf.length, true);
		return (int)(pos - m_nBufStart);
	}

	/**
	 * Like seekExisting, but for bytes about to be written, so nothing is read.
	 */
	int seekNew(long pos) throws IOException
	{
		if (pos < m_nBufStart || pos >= m_nBufEnd)
			load(pos - pos % m_buf.length, false);
		return (int)(pos - m_nBufStart);
	}

	/**
	 * Loads the sector after the current one and answers offset 0.
	 */
	int seekNextExisting() throws IOException
	{
		load(m_nBufEnd, true);
		return 0;
	}

	int seekNextNew() throws IOException
	{
		load(m_nBufEnd, false);
		return 0;
	}

	/**
	 * Writes the current sector if it was changed.
	 */
	void _flush() throws IOException
	{
		if (m_bDirty && m_nBufStart >= 0)
		{
			int index = (int)(m_nBufStart / m_buf.length);
			if (m_sectors != null && index < m_sectors.length && m_sectors[index] >= 0)
				m_fat.writeSectorDirect(m_sectors[index], m_buf);
		}
		m_bDirty = false;
	}

	private void load(long start, boolean read) throws IOException
	{
		_flush();
		int index = (int)(start / m_buf.length);
		if (read && start < m_nSize && m_sectors != null && index < m_sectors.length && m_sectors[index] >= 0)
			m_fat.readSectorDirect(m_sectors[index], m_buf);
		else
			java.util.Arrays.fill(m_buf, (byte)0);
		m_nBufStart = start;
		m_nBufEnd = start + m_buf.length;
	}
}
