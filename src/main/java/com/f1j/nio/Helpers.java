package com.f1j.nio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte buffers in the little-endian order of the binary file formats.
 */
public final class Helpers
{
	private Helpers()
	{
	}

	public static ByteBuffer wrap(byte[] bytes)
	{
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static ByteBuffer allocate(int capacity)
	{
		return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Moves the buffer's position n bytes on.
	 */
	public static void skip(ByteBuffer buffer, int n)
	{
		buffer.position(buffer.position() + n);
	}
}
