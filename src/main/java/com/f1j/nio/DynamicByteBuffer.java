package com.f1j.nio;

import java.nio.ByteBuffer;

/**
 * A little-endian byte buffer that grows as it is written. Writing past the limit moves the limit
 * to the end of what was written, so the limit is the length of the data.
 */
public final class DynamicByteBuffer
{
	private ByteBuffer m_buf;

	/** The marked position, kept here since growing replaces the buffer. */
	private int m_nMark = -1;

	private DynamicByteBuffer(int capacity)
	{
		m_buf = Helpers.allocate(capacity);
	}

	public static DynamicByteBuffer allocate(int capacity)
	{
		return new DynamicByteBuffer(capacity);
	}

	/**
	 * @return the buffer now written into, whose content ends at the limit. Growing replaces it.
	 */
	public ByteBuffer getByteBuffer()
	{
		return m_buf;
	}

	public int limit()
	{
		return m_buf.limit();
	}

	/**
	 * Sets the limit, growing the buffer if needed.
	 */
	public DynamicByteBuffer limit(int limit)
	{
		ensureCapacity(limit);
		if (m_buf.position() > limit)
			m_buf.position(limit);
		m_buf.limit(limit);
		return this;
	}

	public int position()
	{
		return m_buf.position();
	}

	/**
	 * Sets the position; a position past the limit moves the limit there.
	 */
	public DynamicByteBuffer position(int position)
	{
		if (position > m_buf.limit())
			limit(position);
		m_buf.position(position);
		return this;
	}

	public DynamicByteBuffer skip(int n)
	{
		return position(m_buf.position() + n);
	}

	public DynamicByteBuffer mark()
	{
		m_nMark = m_buf.position();
		return this;
	}

	/**
	 * Goes back to the marked position.
	 */
	public DynamicByteBuffer reset()
	{
		if (m_nMark < 0)
			throw new java.nio.InvalidMarkException();
		return position(m_nMark);
	}

	public DynamicByteBuffer rewind()
	{
		m_nMark = -1;
		m_buf.rewind();
		return this;
	}

	public DynamicByteBuffer put(byte b)
	{
		makeRoom(1);
		m_buf.put(b);
		return this;
	}

	public DynamicByteBuffer put(byte[] bytes)
	{
		makeRoom(bytes.length);
		m_buf.put(bytes);
		return this;
	}

	/**
	 * Puts the remaining bytes of src.
	 */
	public DynamicByteBuffer put(ByteBuffer src)
	{
		makeRoom(src.remaining());
		m_buf.put(src);
		return this;
	}

	public DynamicByteBuffer putChar(char c)
	{
		makeRoom(2);
		m_buf.putChar(c);
		return this;
	}

	public DynamicByteBuffer putShort(short n)
	{
		makeRoom(2);
		m_buf.putShort(n);
		return this;
	}

	public DynamicByteBuffer putInt(int n)
	{
		makeRoom(4);
		m_buf.putInt(n);
		return this;
	}

	/**
	 * Puts n at index, leaving the position as it is.
	 */
	public DynamicByteBuffer putInt(int index, int n)
	{
		if (index + 4 > m_buf.limit())
			limit(index + 4);
		m_buf.putInt(index, n);
		return this;
	}

	/**
	 * Makes room for n bytes at the position, moving the limit past them.
	 */
	private void makeRoom(int n)
	{
		final int end = m_buf.position() + n;
		if (end > m_buf.limit())
			limit(end);
	}

	private void ensureCapacity(int n)
	{
		if (n > m_buf.capacity())
		{
			final ByteBuffer buf = Helpers.allocate(Math.max(n, 2 * m_buf.capacity()));
			final int position = m_buf.position();
			final int limit = m_buf.limit();
			m_buf.clear();
			buf.put(m_buf);
			buf.limit(limit);
			buf.position(position);
			m_buf = buf;
		}
	}
}
