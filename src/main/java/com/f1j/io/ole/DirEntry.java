package com.f1j.io.ole;

import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;

/**
 * One 128-byte directory entry. The type is 0 for an unused entry, 1 for a storage, 2 for a
 * stream and 5 for the root storage. Sids below 0 mean no entry.
 */
final class DirEntry
{
	static final int kSize = 128;

	CharBuffer m_cbName = new CharBuffer();
	byte m_type;
	byte m_color;
	int m_sidLeftSib = -1;
	int m_sidRightSib = -1;
	int m_sidChild = -1;
	GUID m_clsid = GUID.UNDEFINED;
	int m_nUserFlags;
	long m_createTime;
	long m_modifyTime;
	int m_nSectStart = -2;
	long m_nSize;

	/**
	 * Reads the entry from buf at offset. The name is stored as UTF-16LE with its length in bytes,
	 * the terminating null included.
	 */
	void read(byte[] buf, int offset)
	{
		int cb = getShort(buf, offset + 64);
		m_cbName.clear();
		// A name takes at most 31 characters plus the null.
		int nChars = cb >= 2 && cb <= 64 ? cb / 2 - 1 : 0;
		for (int i = 0; i < nChars; i++)
			m_cbName.append((char)getShort(buf, offset + 2 * i));
		m_type = buf[offset + 66];
		m_color = buf[offset + 67];
		m_sidLeftSib = getInt(buf, offset + 68);
		m_sidRightSib = getInt(buf, offset + 72);
		m_sidChild = getInt(buf, offset + 76);
		m_clsid = new GUID(buf, offset + 80);
		m_nUserFlags = getInt(buf, offset + 96);
		m_createTime = getLong(buf, offset + 100);
		m_modifyTime = getLong(buf, offset + 108);
		m_nSectStart = getInt(buf, offset + 116);
		// Version 3 documents leave the high half of the size undefined, and no stream of 512-byte
		// sectors may exceed 2 GB, so only the low half is read.
		m_nSize = getInt(buf, offset + 120) & 0xFFFFFFFFL;
	}

	void write(byte[] buf, int offset)
	{
		java.util.Arrays.fill(buf, offset, offset + kSize, (byte)0);
		int nChars = Math.min(m_cbName.length(), 31);
		for (int i = 0; i < nChars; i++)
			putShort(buf, offset + 2 * i, m_cbName.charAt(i));
		putShort(buf, offset + 64, m_type == 0 ? 0 : 2 * nChars + 2);
		buf[offset + 66] = m_type;
		buf[offset + 67] = m_color;
		putInt(buf, offset + 68, m_sidLeftSib);
		putInt(buf, offset + 72, m_sidRightSib);
		putInt(buf, offset + 76, m_sidChild);
		System.arraycopy((m_clsid == null ? GUID.UNDEFINED : m_clsid).getBytes(), 0, buf, offset + 80, 16);
		putInt(buf, offset + 96, m_nUserFlags);
		putLong(buf, offset + 100, m_createTime);
		putLong(buf, offset + 108, m_modifyTime);
		putInt(buf, offset + 116, m_nSectStart);
		putInt(buf, offset + 120, (int)m_nSize);
	}

	/**
	 * Makes this an unused entry.
	 */
	void clear()
	{
		m_cbName.clear();
		m_type = 0;
		m_color = 0;
		m_sidLeftSib = m_sidRightSib = m_sidChild = -1;
		m_clsid = GUID.UNDEFINED;
		m_nUserFlags = 0;
		m_createTime = m_modifyTime = 0;
		m_nSectStart = 0;
		m_nSize = 0;
	}

	private static int getShort(byte[] buf, int i)
	{
		return buf[i] & 0xFF | (buf[i + 1] & 0xFF) << 8;
	}

	private static int getInt(byte[] buf, int i)
	{
		return buf[i] & 0xFF | (buf[i + 1] & 0xFF) << 8 | (buf[i + 2] & 0xFF) << 16 | (buf[i + 3] & 0xFF) << 24;
	}

	private static long getLong(byte[] buf, int i)
	{
		return getInt(buf, i) & 0xFFFFFFFFL | (long)getInt(buf, i + 4) << 32;
	}

	private static void putShort(byte[] buf, int i, int v)
	{
		buf[i] = (byte)v;
		buf[i + 1] = (byte)(v >>> 8);
	}

	private static void putInt(byte[] buf, int i, int v)
	{
		putShort(buf, i, v);
		putShort(buf, i + 2, v >>> 16);
	}

	private static void putLong(byte[] buf, int i, long v)
	{
		putInt(buf, i, (int)v);
		putInt(buf, i + 4, (int)(v >>> 32));
	}
}
