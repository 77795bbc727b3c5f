/*
 * Reads, keeps and writes the sector allocation tables of a compound document. These are the
 * header, the FAT that chains fixed-size sectors, the DIF list that locates the FAT's own sectors,
 * and a mini FAT whose small sectors live inside a stream held by a FatChain. The constructor
 * either builds a fresh one-sector layout or parses the header and loads every table into int
 * arrays, then opens the directory through DirChain and the mini stream from directory entry 0.
 * Callers walk, create, resize and free chains through the chain methods, which grow the tables on
 * demand. flush writes directory children, header, DIF sectors, FAT sectors, mini FAT sectors,
 * mini stream and directory in that order. One byte buffer m_buf with cursor m_nBuf serves all
 * little-endian encoding and decoding, so callers set the cursor before each use.
 */
package com.f1j.io.ole;

import com.obvivio.io.InputStream;
import com.obvivio.io.OutputStream;
import com.f1j.io.Constants;
import com.f1j.util.Arrays;
import com.f1j.util.GUID;
import com.f1j.util.Obj;

import java.io.IOException;

/**
 * Reference counted through addRef and release, starting with one reference.
 */
final class Fat extends Obj implements Constants
{
	GUID m_clsid;

	/**
	 * Special FAT entry values: -1 free, -2 end of chain, -3 a sector holding FAT entries, -4 a
	 * sector holding DIF entries.
	 */
	static final int kDifSect = -4;
	static final int kFatSect = -3;
	static final int kEndOfChain = -2;
	static final int kFreeSect = -1;

	InputStream m_is;
	OutputStream m_os;
	int m_eMode;
	boolean m_bRead;
	boolean m_bWrite;

	/**
	 * Power of two giving m_nSectorSize; readHeader accepts 9 to 12, so sectors of 512 to 4096
	 * bytes.
	 */
	short m_nSectorShift;

	int m_nSectorSize;

	int[] m_fat;
	int m_nFatSects;
	/**
	 * Four-byte entries per sector, e.g. 128 for 512-byte sectors.
	 */
	int m_nFatEntriesPerSector;

	/**
	 * m_dif lists the sector number of each FAT sector: the first 109 come from the header, the
	 * rest from the DIF sectors in m_difChain, each holding m_nDifEntriesPerSector entries plus a
	 * link to the next.
	 */
	int[] m_dif;
	int m_nSectDifStart;
	int m_nDifSects;
	int[] m_difChain;
	int m_nDifEntriesPerSector;

	short m_nMiniSectorShift;
	int m_nMiniSectorSize;
	int m_nMiniSectorCutoff;
	/**
	 * Mini FAT entries index mini sectors in the mini stream m_miniChain; m_miniFatChain lists the
	 * ordinary sectors that hold the mini FAT, and both stay null in a new file until the first
	 * mini sector is allocated.
	 */
	int[] m_miniFat;
	int[] m_miniFatChain;
	int m_nMiniFatSects;
	FatChain m_miniChain;

	DirChain m_dirChain;
	int m_nSectDirStart;

	/**
	 * Shared buffer, one header or sector in size; m_nBuf is the cursor that readInt, writeInt and
	 * the other helpers advance.
	 */
	byte[] m_buf;
	int m_nBuf;

	/**
	 * All-zero sector used to pad the file when a seek goes past its end.
	 */
	byte[] m_nullSector;

	/**
	 * Index where the next free-slot search starts; wraps to 0 at the table end.
	 */
	int m_nFreeSectorHunter;
	int m_nFreeMiniSectorHunter;

	Fat(com.obvivio.io.InputStream is, com.obvivio.io.OutputStream os, int mode) throws java.io.IOException
	{
		try
		{
			m_is = is;
			m_os = os;
			m_eMode = mode;
			m_bRead = (mode & 1) == 0;
			m_bWrite = (mode & 3) != 0;

			assert m_is != null;
			assert !m_bWrite || m_os != null;

			// Opening fails unless mode bit 0x10 is set.
			if ((m_eMode & 0x10) == 0)
				throwUnsupportedFeature();

			m_nFreeSectorHunter = 0;
			m_nFreeMiniSectorHunter = 0;

			// Mode bit 0x1000 builds a new layout; otherwise the existing header and tables are
			// loaded.
			if ((mode & 0x1000) != 0)
				createNew();
			else
				readHeader();

			m_dirChain = new DirChain(this);
			// Directory entry 0 describes the mini stream; with no start sector or zero size it
			// stays null and allocateMiniSector creates it on first use.
			DirEntry de = m_dirChain.readEntry(0, null);

			if (de.m_nSectStart == -2 || de.m_nSize == 0)
				m_miniChain = null;
			else
				m_miniChain = new FatChain(this, de.m_nSectStart, de.m_nSize);
		}
		catch (java.io.IOException e)
		{
			// A failed open holds no reference, so a later release drops below zero instead of
			// reaching zero and flushing a half-built object.
			m_nRefs = 0;
			throw e;
		}
	}

	private int m_nRefs = 1;

	public int addRef()
	{
		return ++m_nRefs;
	}

	public int release() throws java.io.IOException
	{
		// Flushes only when the last reference goes and the file is writable; the count after the
		// decrement is returned.
		if (--m_nRefs == 0 && m_bWrite)
			flush();

		return m_nRefs;
	}

	int getSectorSize()
	{
		return m_nSectorSize;
	}

	private boolean m_bDoingFlush = false;

	void flush() throws java.io.IOException
	{
		// A flush requested while one is running returns at once; the finally block clears the
		// flag even when writing throws.
		if (m_bDoingFlush) return;
		
		try
		{
			m_bDoingFlush = true;
			
			if (!m_bWrite)
				throwAccessDenied();

			m_dirChain._flushChildren();
			writeHeader();
			// The header holds DIF entries 0 to 108, so DIF sectors carry the rest from index 109.
			int n = 109;

			for (int i = 0; i < m_nDifSects; i++)
			{
				m_nBuf = 0;

				for (int j = 0; j < m_nDifEntriesPerSector; j++)
					writeInt(m_dif[n++]);

				// Each DIF sector holds m_nDifEntriesPerSector entries, and its last four bytes
				// link to the next DIF sector, or -2 for the last one.
				assert m_nBuf == m_nSectorSize - 4;
				writeInt(i == m_nDifSects - 1 ? -2 : m_difChain[i + 1]);
				writeSectorDirect(m_difChain[i], m_buf);
			}

			// Encodes the FAT entries of FAT sector i and writes them to sector m_dif[i].
			for (int i = 0; i < m_nFatSects; i++)
				writeFatSector(i);

			n = 0;

			// Mini FAT sectors are written in m_miniFatChain order, m_nFatEntriesPerSector entries
			// each.
			for (int i = 0; i < m_nMiniFatSects; i++)
			{
				m_nBuf = 0;

				for (int j = 0; j < m_nFatEntriesPerSector; j++)
					writeInt(m_miniFat[n++]);

				writeSectorDirect(m_miniFatChain[i], m_buf);
			}

			if (m_miniChain != null)
				m_miniChain._flush();
			
			m_dirChain._flush();
			// Finds the highest in-use FAT entry and seeks to the end of that sector, which pads
			// the output with zero sectors; e.g. last used sector 5 with 512-byte sectors pads to
			// offset 512 + 6*512 = 3584.
			int i = m_fat.length;

			while (i-- > 0)
			{
				if (m_fat[i] != -1)
				{
					seekOutputSector(i + 1);
					break;
				}
			}

			m_os.flush();
		}
		finally
		{
			m_bDoingFlush = false;
		}
	}

	/**
	 * Follows m_fat links from sect until -2; each step checks the sector is in range, and a count
	 * past m_fat.length means a loop, which is reported as corrupt.
	 */
	int getChainSize(int sect) throws java.io.IOException
	{
		int ret = 1;

		while (sect != -2)
		{
			checkSector(sect, m_fat);

			if (ret > m_fat.length)
				throwCorruptFile();

			ret++;
			sect = m_fat[sect];
		}

		return ret;
	}

	private void checkSector(int sect, int[] fat) throws java.io.IOException
	{
		if (sect < 0 || sect >= fat.length)
			throwCorruptFile();
	}

	/**
	 * Capacity is a multiple of 256 at least 64 above cSect; e.g. cSect 300 gives 512. The result
	 * holds the chain's sectors in order, then -1 padding.
	 */
	int[] getSectorChain(int sect, int cSect) throws java.io.IOException
	{
		int len = 256;

		while (len < cSect + 64)
			len += 256;

		return _getSectorChain(sect, len);
	}

	/**
	 * A chain with more than len sectors, including a cyclic one, is reported as corrupt.
	 */
	private int[] _getSectorChain(int sect, int len) throws java.io.IOException
	{
		int[] ret = new int[len];
		Arrays.fill(ret, -1);
		int i = 0;

		while (true)
		{
			if (i == len)
				throwCorruptFile();

			checkSector(sect, m_fat);
			ret[i++] = sect;
			int next = m_fat[sect];

			if (next == -2)
				break;

			sect = next;
		}

		return ret;
	}

	int[] createSectorChain(int cSect) throws java.io.IOException
	{
		return createSectorChain(cSect, null);
	}

	/**
	 * Allocates cSect sectors, each appended to the previous one by allocateSector; the returned
	 * array is padded as in getSectorChain.
	 */
	int[] createSectorChain(int cSect, byte[] pBuf) throws java.io.IOException
	{
		int len = 256;

		while (len < cSect + 64)
			len += 256;

		int[] ret = new int[len];
		Arrays.fill(ret, -1);
		assert cSect >= 1;

		// Fills m_buf with repeated copies of pBuf so every new sector is written with that
		// pattern.
		if (pBuf != null)
			for (int i = 0; i < m_buf.length; i += pBuf.length)
				System.arraycopy(pBuf, 0, m_buf, i, pBuf.length);

		ret[0] = allocateSector(-1);

		if (pBuf != null)
			writeSectorDirect(ret[0], m_buf);

		for (int i = 1; i < cSect; i++)
		{
			ret[i] = allocateSector(ret[i - 1]);

			if (pBuf != null)
				writeSectorDirect(ret[i], m_buf);
		}

		return ret;
	}

	int[] setChainSize(int[] pSect, int cSect) throws java.io.IOException
	{
		return setChainSize(pSect, cSect, null);
	}

	int[] setChainSize(int[] pSect, int cSect, byte[] pBuf) throws java.io.IOException
	{
		assert cSect >= 1;
		
		// Grows the array so index cSect exists, with -1 still marking unused slots; e.g. length
		// 256 and cSect 256 gives 512.
		if (cSect >= pSect.length)
		{
			int len = pSect.length;

			while (len <= cSect + 64)
				len += 256;

			int[] tmp = new int[len];
			System.arraycopy(pSect, 0, tmp, 0, pSect.length);
			Arrays.fill(tmp, pSect.length, tmp.length, -1);
			pSect = tmp;
		}

		// A -1 at slot cSect means the chain has at most cSect sectors; otherwise it is longer and
		// its tail is cut below.
		if (pSect[cSect] == -1)
		{
			if (pBuf != null)
				for (int i = 0; i < m_buf.length; i += pBuf.length)
					System.arraycopy(pBuf, 0, m_buf, i, pBuf.length);

			// When the slot before is also empty the chain is short: walk back to the first empty
			// slot and allocate from there, each sector linked after the previous one. E.g. a
			// 2-sector chain and cSect 5 give i = 2, then sectors for slots 2, 3 and 4.
			if (pSect[cSect - 1] == -1)
			{
				int i = cSect - 1;

				while (i > 0 && pSect[i - 1] == -1)
					i--;

				for (; i < cSect; i++)
				{
					pSect[i] = allocateSector(pSect[i - 1]);

					if (pBuf != null)
						writeSectorDirect(pSect[i], m_buf);
				}
			}
		}
		else
		{
			// Frees the tail from slot cSect on and ends the chain at slot cSect-1.
			freeChain(pSect[cSect]);
			m_fat[pSect[cSect - 1]] = -2;
		}

		return pSect;
	}

	/**
	 * Marks each sector from sect to the end of its chain free; an out-of-range link throws before
	 * anything past it is touched.
	 */
	void freeChain(int sect) throws java.io.IOException
	{
		while (true)
		{
			checkSector(sect, m_fat);
			int next = m_fat[sect];
			m_fat[sect] = -1;

			if (next == -2)
				return;

			sect = next;
		}
	}

	/**
	 * The mini methods below mirror the FAT ones but index m_miniFat.
	 */
	int getMiniChainSize(int sect) throws java.io.IOException
	{
		int ret = 1;

		while (sect != -2)
		{
			checkSector(sect, m_miniFat);

			if (ret > m_miniFat.length)
				throwCorruptFile();

			ret++;
			sect = m_miniFat[sect];
		}

		return ret;
	}

	int[] getMiniSectorChain(int sect, int cSect) throws java.io.IOException
	{
		int len = 256;

		while (len < cSect + 64)
			len += 256;

		return _getMiniSectorChain(sect, len);
	}

	private int[] _getMiniSectorChain(int sect, int len) throws java.io.IOException
	{
		int[] ret = new int[len];
		Arrays.fill(ret, -1);
		int i = 0;

		while (true)
		{
			if (i == len)
				throwCorruptFile();

			checkSector(sect, m_miniFat);
			ret[i++] = sect;
			int next = m_miniFat[sect];

			if (next == -2)
				break;

			sect = next;
		}

		return ret;
	}

	/**
	 * Like createSectorChain, without a fill pattern.
	 */
	int[] createMiniSectorChain(int cSect) throws java.io.IOException
	{
		int len = 256;

		while (len < cSect + 64)
			len += 256;

		int[] ret = new int[len];
		Arrays.fill(ret, -1);
		assert cSect >= 1;
		ret[0] = allocateMiniSector(-1);

		for (int i = 1; i < cSect; i++)
			ret[i] = allocateMiniSector(ret[i - 1]);

		return ret;
	}

	int[] setMiniChainSize(int[] pSect, int cSect) throws java.io.IOException
	{
		assert cSect >= 1;
		
		if (cSect >= pSect.length)
		{
			int len = pSect.length;

			while (len <= cSect + 64)
				len += 256;

			int[] tmp = new int[len];
			System.arraycopy(pSect, 0, tmp, 0, pSect.length);
			Arrays.fill(tmp, pSect.length, tmp.length, -1);
			pSect = tmp;
		}

		if (pSect[cSect] == -1)
		{
			if (pSect[cSect - 1] == -1)
			{
				int i = cSect - 1;

				while (i > 0 && pSect[i - 1] == -1)
					i--;

				for (; i < cSect; i++)
					pSect[i] = allocateMiniSector(pSect[i - 1]);
			}
		}
		else
		{
			freeMiniChain(pSect[cSect]);
			m_miniFat[pSect[cSect - 1]] = -2;
		}

		return pSect;
	}

	void freeMiniChain(int sect) throws java.io.IOException
	{
		while (true)
		{
			checkSector(sect, m_miniFat);
			int next = m_miniFat[sect];
			m_miniFat[sect] = -1;

			if (next == -2)
				return;

			sect = next;
		}
	}

	/**
	 * Scans m_fat circularly from the hunter for a -1 entry; a full lap without one grows the FAT
	 * and takes its first free entry. The sector is marked -2, linked after nPrevSect when that is
	 * not negative, and the hunter moves one past it. E.g. hunter 10 with entry 12 free returns 12
	 * and leaves the hunter at 13.
	 */
	int allocateSector(int nPrevSect) throws java.io.IOException
	{
		int i = m_nFreeSectorHunter;

		while (true)
		{
			if (m_fat[i] == -1)
				break;

			if (++i == m_fat.length)
			{
				i = 0;
			}

			if (i == m_nFreeSectorHunter)
			{
				i = growFat();
				break;
			}
		}

		if (nPrevSect >= 0)
			m_fat[nPrevSect] = i;

		m_fat[i] = -2;
		m_nFreeSectorHunter = i + 1;

		if (m_nFreeSectorHunter == m_fat.length)
			m_nFreeSectorHunter = 0;

		return i;
	}

	/**
	 * Rounds up: 1000 bytes with 512-byte sectors gives (1000+511)/512 = 2.
	 */
	int getSectorsRequired(long cb)
	{
		return ((int)cb + m_nSectorSize - 1) / m_nSectorSize;
	}

	void readSectorDirect(int sect, byte[] pBuf) throws java.io.IOException
	{
		seekInputSector(sect);

		// A short read of a sector is reported as corrupt.
		if (m_is.read(pBuf, 0, m_nSectorSize) < m_nSectorSize)
			throwCorruptFile();
	}

	void writeSectorDirect(int sect, byte[] pBuf) throws java.io.IOException
	{
		if (!m_bWrite)
			throwAccessDenied();

		seekOutputSector(sect);
		m_os.write(pBuf, 0, m_nSectorSize);
	}

	/**
	 * Creates the mini stream and mini FAT on first use, then allocates like allocateSector. The
	 * mini stream then grows in whole sectors until it covers the new mini sector: index 10 with
	 * 64-byte mini sectors needs 704 bytes, so a 512-byte stream grows to 1024.
	 */
	int allocateMiniSector(int nPrevSect) throws java.io.IOException
	{
		if (m_miniChain == null)
		{
			m_miniChain = new FatChain(this, m_nSectorSize);
		}

		if (m_miniFat == null)
		{
			growMiniFat();
			m_nFreeMiniSectorHunter = 0;
		}

		int i = m_nFreeMiniSectorHunter;

		while (true)
		{
			if (m_miniFat[i] == -1)
				break;

			if (++i == m_miniFat.length)
			{
				i = 0;
			}

			if (i == m_nFreeMiniSectorHunter)
			{
				i = growMiniFat();
				break;
			}
		}

		if (nPrevSect >= 0)
			m_miniFat[nPrevSect] = i;

		m_miniFat[i] = -2;
		m_nFreeMiniSectorHunter = i + 1;

		if (m_nFreeMiniSectorHunter == m_miniFat.length)
			m_nFreeMiniSectorHunter = 0;

		long targetsize = (long)i * m_nMiniSectorSize + m_nMiniSectorSize;

		if (m_miniChain.m_nSize < targetsize)
		{
			long newsize = m_miniChain.m_nSize;

			while (newsize < targetsize)
				newsize += m_nSectorSize;

			m_miniChain.setSize(newsize);
		}

		return i;
	}

	int getMiniSectorsRequired(long cb)
	{
		return ((int)cb + m_nMiniSectorSize - 1) / m_nMiniSectorSize;
	}

	void readMiniSectorDirect(int sect, byte[] pBuf) throws java.io.IOException
	{
		readMiniSectorDirect(sect, pBuf, 0);
	}

	void readMiniSectorDirect(int sect, byte[] pBuf, int nOffset) throws java.io.IOException
	{
		// Mini sectors live inside the mini stream; the value seekExisting returns is used as the
		// offset into m_miniChain.m_buf.
		int offset = m_miniChain.seekExisting(sect * m_nMiniSectorSize);
		System.arraycopy(m_miniChain.m_buf, offset, pBuf, nOffset, m_nMiniSectorSize);
	}

	void writeMiniSectorDirect(int sect, byte[] pBuf) throws java.io.IOException
	{
		writeMiniSectorDirect(sect, pBuf, 0);
	}

	void writeMiniSectorDirect(int sect, byte[] pBuf, int nOffset) throws java.io.IOException
	{
		int offset = m_miniChain.seekExisting(sect * m_nMiniSectorSize);
		System.arraycopy(pBuf, nOffset, m_miniChain.m_buf, offset, m_nMiniSectorSize);
		m_miniChain.setDirty();
	}

	private void throwCorruptFile() throws java.io.IOException
	{
		throw new java.io.IOException("Corrupt compound document");
	}

	private void throwUnsupportedByteOrder() throws java.io.IOException
	{
		throw new java.io.IOException("Unsupported byte order");
	}

	private void throwAccessDenied() throws java.io.IOException
	{
		throw new java.io.IOException("Access denied");
	}

	private void throwUnsupportedFeature() throws java.io.IOException
	{
		throw new java.io.IOException("Unsupported feature");
	}

	/**
	 * Brings the DIF in line with m_fat, where newdifsize is the number of FAT sectors. If m_dif
	 * is too small, whole DIF sectors are added, each allocated and marked -4. Then each trailing
	 * -1 slot below newdifsize gets a new sector marked -3; e.g. a FAT grown from 128 to 256
	 * entries gives newdifsize 2 and fills m_dif[1].
	 */
	private void updateDif() throws java.io.IOException
	{
		int newdifsize = m_fat.length / m_nFatEntriesPerSector;

		if (newdifsize > m_dif.length)
		{
			int difsize = m_dif.length;
			int difsects = m_nDifSects;

			while (difsize < newdifsize)
			{
				difsize += m_nDifEntriesPerSector;
				difsects += 1;
			}

			int[] dif = new int[difsize];
			System.arraycopy(m_dif, 0, dif, 0, m_dif.length);
			Arrays.fill(dif, m_dif.length, dif.length, -1);
			m_dif = dif;
			int[] difchain = new int[difsects];
			if (m_difChain != null)
				System.arraycopy(m_difChain, 0, difchain, 0, m_difChain.length);

			for (int i = m_nDifSects; i < difsects; i++)
			{
				int j = allocateSector(-1);
				m_fat[j] = -4;
				difchain[i] = j;
			}

			m_nDifSects = difsects;
			m_difChain = difchain;
			m_nSectDifStart = m_difChain[0];
		}

		int i = newdifsize;

		while (i > 0 && m_dif[--i] == -1)
		{
			int j = allocateSector(-1);
			m_fat[j] = -3;
			m_dif[i] = j;
		}
	}

	/**
	 * Extends m_fat by whole FAT sectors until it reaches minLen; e.g. 128 entries and minLen 129
	 * give 256 and one more FAT sector. updateDif may take some of the new free entries, so the
	 * first entry still free at or after the old length is returned.
	 */
	private int growFat(int minLen) throws java.io.IOException
	{
		int len = m_fat.length;

		while (len < minLen)
		{
			len += m_nFatEntriesPerSector;
			m_nFatSects++;
		}

		int[] fat = new int[len];
		System.arraycopy(m_fat, 0, fat, 0, m_fat.length);
		Arrays.fill(fat, m_fat.length, fat.length, -1);
		int nextFree = m_fat.length;
		m_fat = fat;
		updateDif();

		while (m_fat[nextFree] != -1)
			nextFree++;

		return nextFree;
	}

	private int growFat() throws java.io.IOException
	{
		return growFat(m_fat.length + 1);
	}

	/**
	 * Extends the mini FAT by whole sectors and allocates ordinary sectors for them, linking the
	 * first new one after the last existing one so m_miniFatChain stays a single chain.
	 */
	private int growMiniFat(int minLen) throws java.io.IOException
	{
		int nextFree = m_miniFat == null ? 0 : m_miniFat.length;
		int len = nextFree;

		while (len < minLen)
		{
			len += m_nFatEntriesPerSector;
			m_nMiniFatSects++;
		}

		int[] fat = new int[len];

		if (m_miniFat == null)
		{
			Arrays.fill(fat, -1);
		}
		else
		{
			System.arraycopy(m_miniFat, 0, fat, 0, m_miniFat.length);
			Arrays.fill(fat, m_miniFat.length, fat.length, -1);
		}

		m_miniFat = fat;
		int[] fatchain = new int[m_nMiniFatSects];
		int i = 0;
		int prev = -1;

		if (m_miniFatChain != null)
		{
			System.arraycopy(m_miniFatChain, 0, fatchain, 0, m_miniFatChain.length);
			i = m_miniFatChain.length;
			prev = fatchain[i - 1];
		}

		while (i < m_nMiniFatSects)
		{
			int j = allocateSector(prev);
			prev = j;
			fatchain[i++] = j;
		}

		m_miniFatChain = fatchain;

		while (m_miniFat[nextFree] != -1)
			nextFree++;

		return nextFree;
	}

	private int growMiniFat() throws java.io.IOException
	{
		return growMiniFat(m_miniFat == null ? 1 : m_miniFat.length + 1);
	}

	/**
	 * Builds a layout with 512-byte sectors and 64-byte mini sectors: one FAT sector at sector 0,
	 * recorded in m_dif[0] and marked -3 in its own entry, with no directory, mini FAT or DIF
	 * sectors yet. The header can be written before m_fat exists because writeHeader reads only
	 * counts, m_miniFatChain and m_dif.
	 */
	private void createNew() throws java.io.IOException
	{
		if (!m_bWrite)
			throwAccessDenied();

		m_buf = new byte[0x1FF + 1];
		m_nBuf = 0;
		m_clsid = GUID.UNDEFINED;
		m_nSectorShift = 9;
		m_nSectorSize = 1 << m_nSectorShift;
		m_nFatEntriesPerSector = m_nSectorSize / 4;
		m_nDifEntriesPerSector = m_nFatEntriesPerSector - 1;
		m_nullSector = new byte[m_nSectorSize];
		Arrays.fill(m_nullSector, (byte)0);
		m_nMiniSectorShift = 6;
		m_nMiniSectorSize = 1 << m_nMiniSectorShift;
		m_nFatSects = 1;
		m_nSectDirStart = -2;
		m_nMiniSectorCutoff = 0x1000;
		m_nMiniFatSects = 0;
		m_miniFatChain = null;
		m_miniFat = null;
		m_nSectDifStart = -2;
		m_nDifSects = 0;
		m_difChain = null;
		m_dif = new int[109];
		Arrays.fill(m_dif, -1);
		m_dif[0] = 0;
		writeHeader();
		m_fat = new int[m_nFatEntriesPerSector];
		Arrays.fill(m_fat, -1);
		m_fat[0] = -3;
		writeFatSector(0);
	}

	/**
	 * Skips the first 8 bytes and reads the class id, then byte order at 28, shifts at 30 and 32,
	 * FAT sector count at 44, directory start at 48, cutoff at 56, mini FAT start and count at 60
	 * and 64, DIF start and count at 68 and 72, and 109 DIF entries from 76 to 512.
	 */
	private void readHeader() throws java.io.IOException
	{
		assert m_is != null;

		m_buf = new byte[0x1FF + 1];
		m_is.seek(0);
		m_is.read(m_buf, 0, 0x1FF + 1);
		m_nBuf = 0x8;
		m_clsid = readGUID();
		m_nBuf += 4;

		// Only the byte-order value -2 is accepted.
		if (readShort() != -2)
			throwUnsupportedByteOrder();

		m_nSectorShift = readShort();

		if (m_nSectorShift < 9 || m_nSectorShift > 12)
			throwCorruptFile();

		m_nSectorSize = 1 << m_nSectorShift;
		m_nFatEntriesPerSector = m_nSectorSize / 4;
		m_nDifEntriesPerSector = m_nFatEntriesPerSector - 1;
		m_nullSector = new byte[m_nSectorSize];
		Arrays.fill(m_nullSector, (byte)0);
		m_nMiniSectorShift = readShort();

		if (m_nMiniSectorShift < 0 || m_nMiniSectorShift > m_nSectorShift)
			throwCorruptFile();

		m_nMiniSectorSize = 1 << m_nMiniSectorShift;
		m_nBuf += 10;
		m_nFatSects = readInt();
		m_nSectDirStart = readInt();
		m_nBuf += 4;
		m_nMiniSectorCutoff = readInt();
		int nMiniFatStart = readInt();
		m_nMiniFatSects = readInt();
		m_nSectDifStart = readInt();
		m_nDifSects = readInt();

		// Counts sectors after the 512-byte header, rounding up; a 2048-byte file gives
		// (1536+511)/512 = 3, and any larger count read from the header is corrupt.
		long nFileSects = (m_is.length() - 512 + m_nSectorSize - 1) / m_nSectorSize;

		if (m_nFatSects < 0 || m_nFatSects > nFileSects || m_nDifSects < 0 || m_nDifSects > nFileSects ||
			m_nMiniFatSects < 0 || m_nMiniFatSects > nFileSects)
			throwCorruptFile();

		long nDifLen = 109 + (long)m_nDifSects * m_nDifEntriesPerSector;

		// Rejects tables whose int array sizes would overflow, and more FAT sectors than DIF
		// slots.
		if (nDifLen * m_nFatEntriesPerSector > Integer.MAX_VALUE || m_nFatSects > nDifLen ||
			(long)m_nMiniFatSects * m_nFatEntriesPerSector > Integer.MAX_VALUE)
			throwCorruptFile();

		// Larger sectors need a larger buffer; otherwise the 512-byte header buffer is reused.
		if (m_nSectorSize != 0x1FF + 1)
			m_buf = new byte[m_nSectorSize];

		m_dif = new int[109 + m_nDifSects * m_nDifEntriesPerSector];
		m_difChain = m_nDifSects > 0 ? new int[m_nDifSects] : null;
		int n = m_nSectDifStart;
		int i = 0;
		int j = 0;

		while (i < 109)
			m_dif[i++] = readInt();

		// Walks the DIF chain: each sector adds m_nDifEntriesPerSector entries and its final int
		// is the next sector.
		while (j < m_nDifSects)
		{
			assert actrace("nChainIndex==" + j + "   nSect==" + n);

			if (n < 0 || n >= nFileSects)
				throwCorruptFile();

			m_difChain[j++] = n;
			readSectorDirect(n, m_buf);
			m_nBuf = 0;

			for (int k = 0; k < m_nDifEntriesPerSector; k++)
				m_dif[i++] = readInt();

			n = readInt();
		}

		// Sized for the FAT sectors in use; growFat adds FAT sectors when more entries are needed.
		m_fat = new int[m_nFatSects * m_nFatEntriesPerSector];
		int k = 0;

		for (i = 0; i < m_nFatSects; i++)
		{
			// Each FAT sector location must lie inside the file before it is read.
			if (m_dif[i] < 0 || m_dif[i] >= nFileSects)
				throwCorruptFile();

			readSectorDirect(m_dif[i], m_buf);
			m_nBuf = 0;

			for (j = 0; j < m_nFatEntriesPerSector; j++)
				m_fat[k++] = readInt();
		}

		Arrays.fill(m_fat, k, m_fat.length, -1);

		if (m_nMiniFatSects != 0)
		{
			// Mini FAT sectors are found by following the ordinary FAT from nMiniFatStart; a start
			// sector given with a zero count is corrupt.
			m_miniFatChain = _getSectorChain(nMiniFatStart, m_nMiniFatSects);
			m_miniFat = new int[m_nMiniFatSects * m_nFatEntriesPerSector];
			k = 0;

			for (i = 0; i < m_nMiniFatSects; i++)
			{
				readSectorDirect(m_miniFatChain[i], m_buf);
				m_nBuf = 0;

				for (j = 0; j < m_nFatEntriesPerSector; j++)
					m_miniFat[k++] = readInt();
			}
		}
		else if (nMiniFatStart != -2)
			throwCorruptFile();
		else
		{
			m_miniFatChain = null;
			m_miniFat = null;
		}
	}

	/**
	 * Little-endian, low byte first, as for every on-disk int here.
	 */
	private void writeInt(int v)
	{
		m_buf[m_nBuf++] = (byte)v;
		m_buf[m_nBuf++] = (byte)(v >>> 8);
		m_buf[m_nBuf++] = (byte)(v >>> 16);
		m_buf[m_nBuf++] = (byte)(v >>> 24);
	}

	private void writeShort(short v)
	{
		m_buf[m_nBuf++] = (byte)v;
		m_buf[m_nBuf++] = (byte)(v >>> 8);
	}

	private void write(byte[] pBuf, int nOffset, int nBytes)
	{
		System.arraycopy(pBuf, nOffset, m_buf, m_nBuf, nBytes);
		m_nBuf += nBytes;
	}

	int readInt() throws java.io.IOException
	{
		return (m_buf[m_nBuf++] & 0xFF | (m_buf[m_nBuf++] & 0xFF) << 8 | (m_buf[m_nBuf++] & 0xFF) << 16 |
			(m_buf[m_nBuf++] & 0xFF) << 24);
	}

	short readShort() throws java.io.IOException
	{
		return (short)(m_buf[m_nBuf++] & 0xFF | (m_buf[m_nBuf++] & 0xFF) << 8);
	}

	private GUID readGUID() throws java.io.IOException
	{
		GUID ret = new GUID(m_buf, m_nBuf);
		m_nBuf += 16;
		return ret;
	}

	private void read(byte[] pBuf, int nOffset, int nBytes)
	{
		System.arraycopy(m_buf, m_nBuf, pBuf, nOffset, nBytes);
		m_nBuf += nBytes;
	}

	private static final byte[] s_hdrSig = {(byte)0xD0, (byte)0xCF, (byte)0x11, (byte)0xE0, (byte)0xA1, (byte)0xB1, (byte)0x1A, (byte)0xE1};

	/**
	 * Encodes the 512-byte header in the layout readHeader expects and writes it at offset 0; the
	 * mini FAT start is -2 when there is no mini FAT.
	 */
	private void writeHeader() throws java.io.IOException
	{
		if (!m_bWrite)
			throwAccessDenied();

		m_nBuf = 0;
		write(s_hdrSig, 0, 8);
		write(m_clsid.getBytes(), 0, 16);
		writeShort((short)0x0021); //minor version
		writeShort((short)0x0003); //major version
		writeShort((short)-2);     //byte order, always 0xFFFE
		writeShort(m_nSectorShift);
		writeShort(m_nMiniSectorShift);
		writeShort((short)0);
		writeInt(0);
		writeInt(0);
		writeInt(m_nFatSects);
		writeInt(m_nSectDirStart);
		writeInt(0);                           // transaction signature
		writeInt(m_nMiniSectorCutoff);
		writeInt(m_miniFatChain == null ? -2 : m_miniFatChain[0]);
		writeInt(m_nMiniFatSects);
		writeInt(m_nSectDifStart);
		writeInt(m_nDifSects);

		for (int i = 0; i < 109; i++)
			writeInt(m_dif[i]);

		assert m_nBuf == 0x1FF + 1;
		m_os.seek(0);
		m_os.write(m_buf, 0, 0x1FF + 1);
	}

	/**
	 * FAT sector nDifSect holds the entries from nDifSect*m_nFatEntriesPerSector on; e.g. sector 1
	 * with 128 per sector covers entries 128 to 255.
	 */
	private void writeFatSector(int nDifSect) throws java.io.IOException
	{
		m_nBuf = 0;
		int i = nDifSect * m_nFatEntriesPerSector;

		for (int j = 0; j < m_nFatEntriesPerSector; j++)
			writeInt(m_fat[i++]);

		flushSector(m_dif[nDifSect]);
	}

	private void flushSector(int sect) throws java.io.IOException
	{
		assert m_nBuf == m_nSectorSize;
		writeSectorDirect(sect, m_buf);
		m_nBuf = 0;
	}

	/**
	 * Sector n starts at 512 + n*sectorSize, after the header; when writable and the file ends
	 * before this sector, zero sectors are first appended through the output stream.
	 */
	private void seekInputSector(int sect) throws java.io.IOException
	{
		long offset = (512 + (long)sect * m_nSectorSize);
		long end = offset + m_nSectorSize;
		long size = m_is.length();

		if (size < end && m_bWrite)
		{
			m_os.seek(size);

			while (true)
			{
				m_os.write(m_nullSector, 0, m_nSectorSize);
				size += m_nSectorSize;

				if (size >= end)
					break;
			}
		}

		m_is.seek(offset);
	}

	/**
	 * Pads the output with zero sectors up to the sector's start, so writing past the current end
	 * leaves no gap.
	 */
	private void seekOutputSector(int sect) throws java.io.IOException
	{
		if (!m_bWrite)
			throwAccessDenied();

		long offset = (512 + (long)sect * m_nSectorSize);
		long size = m_os.length();

		if (size < offset)
		{
			m_os.seek(size);

			while (true)
			{
				m_os.write(m_nullSector, 0, m_nSectorSize);
				size += m_nSectorSize;

				if (size >= offset)
					break;
			}
		}

		assert offset != 0;
		m_os.seek(offset);
	}
}
