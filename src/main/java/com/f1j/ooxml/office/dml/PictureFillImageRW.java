/*
 * Copies the raw bytes of a picture-fill image between a stream and an RWTheme, keyed by the id
 * given at construction. read collects the whole stream, then stores both the bytes and the last
 * segment of the context path as the image name. write sends the stored bytes back out, or nothing
 * when none are stored under the id.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.BinaryEngine;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.InvalidFileException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureFillImageRW
	extends AbstractRW<RWTheme, InputStream, RWTheme, OutputStream, BinaryEngine>
{
	private final String m_id;

	public PictureFillImageRW(String id)
	{
		super(BinaryEngine.getInstance(), com.f1j.ooxml.actuate.essml.Constants.CONTENT_ESS_INSTANCE_CACHE);
		m_id = id;
	}

	@Override
	protected RWTheme read(
			RWTheme theme, InputStream argument, ReaderContext context) throws Throwable
	{
		assert theme != null;
		byte[] data = new byte[40000];
		int length = 0;
		for(;;)
		{
			int bytesRead;
			byte[] buff = new byte[10000];
			bytesRead = argument.read(buff);
			if (bytesRead != -1)
			{
				// The buffer grows by 40000 bytes on overflow. Each read returns at most 10000
				// bytes, so one growth always makes room: length 35000 plus 10000 read grows the
				// capacity to 80000.
				if (length + bytesRead > data.length)
				{
					byte[] newBuff = new byte[data.length + 40000];
					System.arraycopy(data, 0, newBuff, 0, data.length);
					data = newBuff;
				}
				System.arraycopy(buff, 0, data, length, bytesRead);
				length += bytesRead;
			}
			else
			{
				// size the picture data
				byte[] sizeData = new byte[length];
				System.arraycopy(data, 0, sizeData, 0, sizeData.length);
				theme.putPictureFillImage(m_id, sizeData);
				String path = context.getPath();
				// A null path throws after the image bytes have already been stored in the theme.
				if (path == null)
				{
					throw new InvalidFileException();
				}
				int index = path.lastIndexOf("/");
				// For example, "media/image1.png" gives "image1.png". A path with no slash is used
				// whole.
				String name = index == -1 ? path : path.substring(index + 1);
				theme.putPictureFillName(m_id, name);
				break;
			}
		}
		return theme;
	}

	@Override
	protected void write(RWTheme theme, OutputStream out, WriterContext context) throws IOException
	{
		assert theme != null;
		byte[] data = theme.getPictureFillImage(m_id);
		if (data != null)
		{
			out.write(data);
		}
	}
}
