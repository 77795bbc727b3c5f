package com.f1j.io;

import com.obvivio.io.Stream;
import com.obvivio.util.RefCounter;
import com.f1j.util.GUID;

import java.io.IOException;

/**
 * A storage of a compound document: a directory of named streams and sub-storages. Elements are
 * opened and created with a mode whose bit 0x10 is always set; 16 opens read-only and 18
 * read-write. Each open element is released by its holder.
 */
public interface Storage extends RefCounter
{
	Storage createStorage(String name, int mode) throws IOException;

	Stream createStream(String name, int mode) throws IOException;

	Storage openStorage(String name, int mode) throws IOException;

	Stream openStream(String name, int mode) throws IOException;

	String[] getElementNames() throws Exception;

	/**
	 * Copies an element to another storage. Only flags 1 (copy) is supported.
	 */
	void moveElementTo(String src, Storage destStorage, String dest, int flags) throws Exception;

	/**
	 * Copies every element of this storage to dest.
	 */
	void copyTo(Storage dest) throws Exception;

	void setClass(GUID clsid) throws IOException;

	void flush() throws IOException;
}
