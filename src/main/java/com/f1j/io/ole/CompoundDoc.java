package com.f1j.io.ole;

import com.obvivio.io.InputStream;
import com.obvivio.io.OutputStream;
import com.obvivio.io.Stream;
import com.f1j.io.Storage;

import java.io.IOException;

/**
 * Opens and creates compound documents. The storage returned is the document's root storage; the
 * document is written out when its last open element is released.
 *
 * Modes: bit 0x10 must be set; with neither of the low two bits set the storage is read-only, with
 * bit 1 (as in 18) it is read-write.
 */
public final class CompoundDoc
{
	private static final byte[] s_signature = {(byte)0xD0, (byte)0xCF, (byte)0x11, (byte)0xE0, (byte)0xA1, (byte)0xB1, (byte)0x1A, (byte)0xE1};

	private CompoundDoc()
	{
	}

	/**
	 * @return whether the first n bytes of buf begin a compound document.
	 */
	public static boolean isCompoundDoc(byte[] buf, int n)
	{
		if (n < s_signature.length)
			return false;
		for (int i = 0; i < s_signature.length; i++)
			if (buf[i] != s_signature[i])
				return false;
		return true;
	}

	/**
	 * Opens the root storage of the document in is. A writable mode needs a Stream.
	 */
	public static Storage openStorage(InputStream is, int mode) throws IOException
	{
		OutputStream os = null;
		if ((mode & 3) != 0)
		{
			if (!(is instanceof Stream))
				throw new IOException("Access denied");
			os = (Stream)is;
		}
		return open(is, os, mode);
	}

	/**
	 * Creates a new document in s, which is overwritten, and answers its root storage.
	 */
	public static Storage createStorage(Stream s, int mode) throws IOException
	{
		return open(s, s, mode | 0x1000);
	}

	private static Storage open(InputStream is, OutputStream os, int mode) throws IOException
	{
		Fat fat = new Fat(is, os, mode);
		try
		{
			// The root storage takes its own reference on the document.
			return new StorageImpl(fat.m_dirChain, fat, 0, (mode & 1) == 0, (mode & 3) != 0);
		}
		finally
		{
			fat.release();
		}
	}
}
