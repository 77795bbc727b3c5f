package com.f1j.io.ole;

import java.io.IOException;

/**
 * The directory of a compound document: a chain of 128-byte entries, entry 0 being the root
 * storage. The directory is also the container of the open root storage, and references on it are
 * references on the document.
 */
final class DirChain extends FatChain implements Container
{
	private Element m_firstChild;

	DirChain(Fat fat) throws IOException
	{
		super(fat, 0L);

		if (fat.m_nSectDirStart < 0)
		{
			// A new document: one sector of unused entries, with the root storage in entry 0.
			grow();
			DirEntry root = new DirEntry();
			root.clear();
			root.m_cbName.append("Root Entry");
			root.m_type = 5;
			root.m_color = 1 /* black */;
			root.m_nSectStart = -2;
			writeEntry(0, root);
		}
		else
		{
			m_sectors = fat.getSectorChain(fat.m_nSectDirStart, 0);
			int count = 0;
			while (count < m_sectors.length && m_sectors[count] >= 0)
				count++;
			m_nSize = (long)count * m_buf.length;
		}
	}

	/**
	 * Reads entry sid into entry, or into a new entry if entry is null.
	 */
	DirEntry readEntry(int sid, DirEntry entry) throws IOException
	{
		if (sid < 0 || (long)(sid + 1) * DirEntry.kSize > m_nSize)
			throw new IOException("Corrupt compound document");
		if (entry == null)
			entry = new DirEntry();
		entry.read(m_buf, seekExisting((long)sid * DirEntry.kSize));
		return entry;
	}

	void writeEntry(int sid, DirEntry entry) throws IOException
	{
		entry.write(m_buf, seekExisting((long)sid * DirEntry.kSize));
		setDirty();
	}

	/**
	 * Answers the id of an unused entry, growing the directory by a sector when all are used.
	 */
	int findEmpty() throws IOException
	{
		DirEntry entry = new DirEntry();
		int count = (int)(m_nSize / DirEntry.kSize);
		for (int sid = 1; sid < count; sid++)
		{
			if (readEntry(sid, entry).m_type == 0)
				return sid;
		}
		grow();
		return count;
	}

	/**
	 * Adds a sector of unused entries.
	 */
	private void grow() throws IOException
	{
		long start = m_nSize;
		setSize(m_nSize + m_buf.length);
		m_fat.m_nSectDirStart = m_sectors[0];
		DirEntry empty = new DirEntry();
		empty.clear();
		for (long pos = start; pos < m_nSize; pos += DirEntry.kSize)
			writeEntry((int)(pos / DirEntry.kSize), empty);
	}

	/**
	 * Flushes the open elements, then records the mini stream in the root entry.
	 */
	void _flushChildren() throws IOException
	{
		for (Element child = m_firstChild; child != null; child = child.getNextSibling())
			child._flush();

		DirEntry root = readEntry(0, null);
		if (m_fat.m_miniChain == null || m_fat.m_miniChain.m_sectors == null)
		{
			root.m_nSectStart = -2;
			root.m_nSize = 0;
		}
		else
		{
			root.m_nSectStart = m_fat.m_miniChain.m_sectors[0];
			root.m_nSize = m_fat.m_miniChain.m_nSize;
		}
		writeEntry(0, root);
	}

	// Container methods
	public int addRef()
	{
		return m_fat.addRef();
	}

	public int release() throws IOException
	{
		return m_fat.release();
	}

	public void addChild(Element child)
	{
		child.setNextSibling(m_firstChild);
		m_firstChild = child;
	}

	public void removeChild(Element child)
	{
		if (m_firstChild == child)
			m_firstChild = child.setNextSibling(null);
		else
		{
			for (Element previous = m_firstChild; previous != null; previous = previous.getNextSibling())
			{
				if (previous.getNextSibling() == child)
				{
					previous.setNextSibling(child.setNextSibling(null));
					break;
				}
			}
		}
	}

	public Element getFirstChild()
	{
		return m_firstChild;
	}
}
