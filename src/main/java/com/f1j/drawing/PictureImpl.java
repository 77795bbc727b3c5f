package com.f1j.drawing;

import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture. Its image stands in the drawing group's image table; the shape's blip property holds
 * the image's index plus one, or is not set for a picture without an image.
 */
public class PictureImpl extends ShapeImpl
{
    /**
     * The blip property, pib.
     */
    private static final short kBlipPid = 260;

    protected PictureImpl(PictureImpl with, CopyInfo ci)
    {
        super(with, ci);
    }

    public PictureImpl(DrawingImpl dg, ClientAnchor anchor)
    {
        super(dg, anchor, (short) 3);
        initDefaultName();
    }

    public PictureImpl(DrawingImpl dg, int nID, GroupShapeImpl parent, Reader rvrd) throws Exception
    {
        super(dg, nID, parent, (short) 3, rvrd);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo ci)
    {
        return new PictureImpl(this, ci);
    }

    /**
     * A picture keeps its aspect ratio when it is sized.
     */
    public void initProperties()
    {
        putBool((short) 120, true);
    }

    /**
     * Returns the image, or null when the picture has none.
     */
    public Image getImageObj()
    {
        int nBlip = getInt(kBlipPid);
        if (nBlip <= 0 || nBlip > m_dg.m_dgg.m_imageTable.getSize())
            return null;
        return m_dg.m_dgg.m_imageTable.getImage(nBlip - 1);
    }

    public boolean hasImage()
    {
        Image image = getImageObj();
        return image != null && !image.isFormatError();
    }

    /**
     * Returns the bytes of the image as they are stored.
     */
    public byte[] getImage()
    {
        Image image = getImageObj();
        return image == null ? null : image.getImageArray();
    }

    /**
     * Sets the picture's image from the bytes of a GIF, PNG, JPEG, DIB or metafile; null leaves
     * the picture without an image.
     */
    public void initFromOldObj(byte[] data)
    {
        if (data == null)
        {
            deleteProperty(kBlipPid);
        }
        else
        {
            Image image = new Image(data, false);
            image.addRef();
            int index = m_dg.m_dgg.m_imageTable.makeNewIndex(image);
            putBlipID(kBlipPid, index + 1);
        }
        invalidate();
        m_dg.setModified();
    }

    /**
     * Reads the image from the stream, which is closed afterwards.
     */
    public void initFromOldObj(InputStream is) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0)
                out.write(buf, 0, n);
            initFromOldObj(out.toByteArray());
        }
        finally
        {
            is.close();
        }
    }

    @Override
    boolean usesPictureFormat()
    {
        return true;
    }

    @Override
    public String getDefaultName(int nInstance)
    {
        return Resources.getResources(getGroup()).getString(Resources.rscPicture) + " " + nInstance;
    }
}
