package com.f1j.drawing;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.paint.LSize;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.FormatBaseImpl;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.OldFormatBaseImpl;

/**
 * Cropping of a picture shape. Crops are kept in points here and as fractions of the picture's original size on the shape; each property carries a define flag that says whether the value holds.
 */
public abstract class PictureFormatImpl<
		T extends PictureFormatImpl<T, TAPI>,
		TAPI extends PictureFormat>
		extends OldFormatBaseImpl<T, TAPI>
		implements PropertyConstants
{
	public PictureFormatImpl(FormatHolder cellHolder)
	{
		super(cellHolder);
	}

	protected double		m_dCropBottom;
	protected double		m_dCropLeft;
	protected double		m_dCropRight;
	protected double		m_dCropTop;

    public T newInstance(CopyInfo ci)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(T f, CopyInfo ci)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the crop bottom, in points.
	 */
	public double getCropBottom()
	{
		return m_dCropBottom;
	}

	/**
	 * Set the crop bottom, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setCropBottom(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dCropBottom = newVal;
		setDefineProp(PictureFormat.eCropBottom, true);
	}

	/**
	 * Returns the crop left, in points.
	 */
	public double getCropLeft()
	{
		return m_dCropLeft;
	}

	/**
	 * Set the crop left, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setCropLeft(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dCropLeft = newVal;
		setDefineProp(PictureFormat.eCropLeft, true);
	}

	/**
	 * Returns the crop right, in points.
	 */
	public double getCropRight()
	{
		return m_dCropRight;
	}

	/**
	 * Set the crop right, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setCropRight(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dCropRight = newVal;
		setDefineProp(PictureFormat.eCropRight, true);
	}

	/**
	 * Returns the crop top, in points.
	 */
	public double getCropTop()
	{
		return m_dCropTop;
	}

	/**
	 * Set the crop top, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setCropTop(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dCropTop = newVal;
		setDefineProp(PictureFormat.eCropTop, true);
	}

    @Override
    public void validateProperty(FormatBase.EProperty p) throws InvalidArgumentException {
        if (!(p instanceof PictureFormat.EProperty)) {
            throw new InvalidArgumentException();
        }
    }

    /**
     * Writes the defined properties of this format onto the shape.
     */
    public void get(ShapeImpl si)
	{
		if (si.usesPictureFormat())
		{
            // Crops are kept as fractions of the picture's original size.
            LSize s = new LSize();
            si.getOriginalSizeEMUs(s);
            double width = s.cx / 12700.0;
            double height = s.cy / 12700.0;
            if (width <= 0 || height <= 0)
                return;
            if (isDefineProp(PictureFormat.eCropBottom))
                si.putDouble((short)257, m_dCropBottom / height);
            if (isDefineProp(PictureFormat.eCropLeft))
                si.putDouble((short)258, m_dCropLeft / width);
            if (isDefineProp(PictureFormat.eCropRight))
                si.putDouble((short)259, m_dCropRight / width);
            if (isDefineProp(PictureFormat.eCropTop))
                si.putDouble((short)256, m_dCropTop / height);
			si.invalidateObjLayout();
		}
	}

	/**
	 * Reads the shape's properties into this format and marks every property as defined.
	 */
	public void put(ShapeImpl si)
	{
		if (si.usesPictureFormat())
		{
            LSize s = new LSize();
            si.getOriginalSizeEMUs(s);
            double width = s.cx / 12700.0;
            double height = s.cy / 12700.0;
            setDefineProp(PictureFormat.eCropBottom, true);
            m_dCropBottom = si.getDouble((short)257) * height;
            setDefineProp(PictureFormat.eCropLeft, true);
            m_dCropLeft = si.getDouble((short)258) * width;
            setDefineProp(PictureFormat.eCropRight, true);
            m_dCropRight = si.getDouble((short)259) * width;
            setDefineProp(PictureFormat.eCropTop, true);
            m_dCropTop = si.getDouble((short)256) * height;
		}
	}

	/**
	 * Merges one more shape into this format. A property stays defined only while this shape's
	 * value equals the stored one.
	 */
	public void add(ShapeImpl si)
	{
		if (si.usesPictureFormat())
		{
            LSize s = new LSize();
            si.getOriginalSizeEMUs(s);
            double width = s.cx / 12700.0;
            double height = s.cy / 12700.0;
            if (isDefineProp(PictureFormat.eCropBottom))
                setDefineProp(PictureFormat.eCropBottom, m_dCropBottom == si.getDouble((short)257) * height);
            if (isDefineProp(PictureFormat.eCropLeft))
                setDefineProp(PictureFormat.eCropLeft, m_dCropLeft == si.getDouble((short)258) * width);
            if (isDefineProp(PictureFormat.eCropRight))
                setDefineProp(PictureFormat.eCropRight, m_dCropRight == si.getDouble((short)259) * width);
            if (isDefineProp(PictureFormat.eCropTop))
                setDefineProp(PictureFormat.eCropTop, m_dCropTop == si.getDouble((short)256) * height);
		}
	}

    public static PictureFormatImpl<?, PictureFormat> fromAPI(PictureFormat f) {
        return (f == null) ? null : ((PictureFormatImpl.API) f).getPictureFormatImpl();
    }

    /**
     * Public view that forwards every call to the enclosing format.
     */
    protected class API extends FormatBaseImpl.API implements PictureFormat {

        protected API() {
            super();
        }

        PictureFormatImpl getPictureFormatImpl() {
            return PictureFormatImpl.this;
        }

        public double getCropBottom()
        {
            return PictureFormatImpl.this.getCropBottom();
        }

        public void setCropBottom(double newVal) throws InvalidArgumentException, F1Exception
        {
            PictureFormatImpl.this.setCropBottom(newVal);
        }

        public double getCropLeft()
        {
            return PictureFormatImpl.this.getCropLeft();
        }

        public void setCropLeft(double newVal) throws InvalidArgumentException, F1Exception
        {
            PictureFormatImpl.this.setCropLeft(newVal);
        }

        public double getCropRight()
        {
            return PictureFormatImpl.this.getCropRight();
        }

        public void setCropRight(double newVal) throws InvalidArgumentException, F1Exception
        {
            PictureFormatImpl.this.setCropRight(newVal);
        }

        public double getCropTop()
        {
            return PictureFormatImpl.this.getCropTop();
        }

        public void setCropTop(double newVal) throws InvalidArgumentException, F1Exception
        {
            PictureFormatImpl.this.setCropTop(newVal);
        }
    }

	// Concrete subclass to allow instantiation.
	public static class Final extends PictureFormatImpl<Final, PictureFormat>
	{
		public Final(FormatHolder cellHolder) {
			super(cellHolder);
		}

        @Override
        protected PictureFormat createAPI() {
            return new API();
        }
	}
}
