package com.f1j.ooxml.office.dml;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.BinaryEngine;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the whole stream as the theme's image; write produces no output.
 */
public class ThumbnailRW
	extends AbstractRW<RWTheme, InputStream, RWTheme, OutputStream, BinaryEngine>
{
	public ThumbnailRW()
	{
		super(BinaryEngine.getInstance(),
				com.f1j.ooxml.actuate.essml.Constants.CONTENT_ESS_INSTANCE_CACHE);
	}

	@Override
	protected RWTheme read(RWTheme p_model, InputStream p_reader,
			ReaderContext p_context)
		throws Throwable
	{
		assert p_model != null;

		// Read byte data from input stream (acts as a sort of buffered array)
		byte[] data = new byte[ALLOC_STEP];
		int dataLength = 0;
		int bytesRead = 0;
		do
		{
			final byte[] bytes = new byte[READ_STEP];
			bytesRead = p_reader.read(bytes);
			if (bytesRead != -1)
			{
				// One growth step always makes room for a single read, since a read returns at
				// most READ_STEP bytes. For example, four full reads fill 40000 bytes, and the
				// fifth grows the buffer to 80000.
				if ((dataLength + bytesRead) > data.length)
				{
					final byte[] increasedData = new byte[data.length + ALLOC_STEP];
					System.arraycopy(data, 0, increasedData, 0, data.length);
					data = increasedData;
				}
				System.arraycopy(bytes, 0, data, dataLength, bytesRead);
				dataLength += bytesRead;
			}
		} while (bytesRead != -1);

		// Copy data from stream into temporary buffered array to a new destination array of correct
		// length
		final byte[] imgData = new byte[dataLength];
		System.arraycopy(data, 0, imgData, 0, dataLength);
		p_model.setImage(imgData);

		return p_model;
	}

	@Override
	protected void write(RWTheme p_model, OutputStream p_writer,
			WriterContext p_context)
		throws Throwable
	{
	}
	
	
	private static final int READ_STEP = 10000;
	
	/** multiple of {@link #READ_STEP} */
	private static final int ALLOC_STEP = 4*READ_STEP;
}
