package com.obvivio.io;

import java.io.File;
import java.io.IOException;

/**
 * This is a wrapper around java.io.RandomAccessFile which implements
 * com.actauate.io.Stream. A call to create() should be made to obtain an
 * instance of the class. This allows a parent directory to be created for the
 * given File, if necessary.
 */
public class RandomAccessFile extends java.io.RandomAccessFile implements Stream {
	/**
	 * Private so instances come from create(), which makes the parent directory first.
	 */
	private RandomAccessFile(File arg0, String arg1) throws IOException {
		super(arg0, arg1);
	}

	/**
	 * Left empty because writes go straight to the file and nothing is buffered here.
	 */
	public void flush() throws IOException {
	}

	public long getPosition() throws IOException {
		return super.getFilePointer();
	}

	public boolean isSeekable() {
		return true;
	}

	/*
	 * Implementation of the RefCounter interface
	 */
	public int addRef() {
		return ++m_nRefs;
	}

	/**
	 * The count starts at 1. The file is closed when it drops to zero.
	 */
	public int release() throws IOException {
		assert m_nRefs > 0;
		if (--m_nRefs == 0)
			close();
		return m_nRefs;
	}

	protected int m_nRefs = 1;

	public static RandomAccessFile create(File file, String mode) throws IOException {
		// A bare file name has no parent, so nothing is created. A failed mkdirs is ignored and
		// shows up as the constructor's IOException instead.
		if (file != null && file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		return new RandomAccessFile(file, mode);
	}

	public static RandomAccessFile create(String filename, String mode) throws IOException {
		return create(new File(filename), mode);
	}
}
