package com.f1j.drawing;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.FormatBaseImpl;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.OldFormatBaseImpl;

/**
 * Inner margins of a shape's text. Margins are kept in points here and in EMUs on the shape; each property carries a define flag that says whether the value holds.
 */
public abstract class TextboxFormatImpl<
		T extends TextboxFormatImpl<T, TAPI>,
		TAPI extends TextboxFormat>
		extends OldFormatBaseImpl<T, TAPI>
		implements PropertyConstants
{
	public TextboxFormatImpl(FormatHolder cellHolder)
	{
		super(cellHolder);
	}

	protected boolean		m_bAutoMargins;
	protected double		m_dMarginBottom;
	protected double		m_dMarginLeft;
	protected double		m_dMarginRight;
	protected double		m_dMarginTop;

    public T newInstance(CopyInfo ci)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(T f, CopyInfo ci)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Determines whether the margins are chosen automatically.
	 */
	public boolean isAutoMargins()
	{
		return m_bAutoMargins;
	}

	/**
	 * Set whether the margins are chosen automatically.
	 */
	public void setAutoMargins(boolean newVal)
	{
		m_bAutoMargins = newVal;
		setDefineProp(TextboxFormat.eAutoMargins, true);
	}

	/**
	 * Returns the margin at the bottom, in points.
	 */
	public double getMarginBottom()
	{
		return m_dMarginBottom;
	}

	/**
	 * Set the margin at the bottom, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setMarginBottom(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dMarginBottom = newVal;
		setDefineProp(TextboxFormat.eMarginBottom, true);
	}

	/**
	 * Returns the margin at the left, in points.
	 */
	public double getMarginLeft()
	{
		return m_dMarginLeft;
	}

	/**
	 * Set the margin at the left, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setMarginLeft(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dMarginLeft = newVal;
		setDefineProp(TextboxFormat.eMarginLeft, true);
	}

	/**
	 * Returns the margin at the right, in points.
	 */
	public double getMarginRight()
	{
		return m_dMarginRight;
	}

	/**
	 * Set the margin at the right, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setMarginRight(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dMarginRight = newVal;
		setDefineProp(TextboxFormat.eMarginRight, true);
	}

	/**
	 * Returns the margin at the top, in points.
	 */
	public double getMarginTop()
	{
		return m_dMarginTop;
	}

	/**
	 * Set the margin at the top, in points.
	 * @throws InvalidArgumentException If the value is negative.
	 */
	public void setMarginTop(double newVal) throws InvalidArgumentException
	{
		if (newVal < 0)
			throw new InvalidArgumentException();
		m_dMarginTop = newVal;
		setDefineProp(TextboxFormat.eMarginTop, true);
	}

    @Override
    public void validateProperty(FormatBase.EProperty p) throws InvalidArgumentException {
        if (!(p instanceof TextboxFormat.EProperty)) {
            throw new InvalidArgumentException();
        }
    }

    /**
     * Writes the defined properties of this format onto the shape.
     */
    public void get(ShapeImpl si)
	{
		if (si.isAllowText())
		{
            if (isDefineProp(TextboxFormat.eAutoMargins))
                si.putBool((short)188, m_bAutoMargins);
            if (isDefineProp(TextboxFormat.eMarginBottom))
                si.putInt((short)132, (int)(m_dMarginBottom * 12700.0 + 0.5));
            if (isDefineProp(TextboxFormat.eMarginLeft))
                si.putInt((short)129, (int)(m_dMarginLeft * 12700.0 + 0.5));
            if (isDefineProp(TextboxFormat.eMarginRight))
                si.putInt((short)131, (int)(m_dMarginRight * 12700.0 + 0.5));
            if (isDefineProp(TextboxFormat.eMarginTop))
                si.putInt((short)130, (int)(m_dMarginTop * 12700.0 + 0.5));
			si.invalidateObjLayout();
		}
	}

	/**
	 * Reads the shape's properties into this format and marks every property as defined.
	 */
	public void put(ShapeImpl si)
	{
		if (si.isAllowText())
		{
            setDefineProp(TextboxFormat.eAutoMargins, true);
            m_bAutoMargins = si.getBool((short)188);
            setDefineProp(TextboxFormat.eMarginBottom, true);
            m_dMarginBottom = si.getInt((short)132) / 12700.0;
            setDefineProp(TextboxFormat.eMarginLeft, true);
            m_dMarginLeft = si.getInt((short)129) / 12700.0;
            setDefineProp(TextboxFormat.eMarginRight, true);
            m_dMarginRight = si.getInt((short)131) / 12700.0;
            setDefineProp(TextboxFormat.eMarginTop, true);
            m_dMarginTop = si.getInt((short)130) / 12700.0;
		}
	}

	/**
	 * Merges one more shape into this format. A property stays defined only while this shape's
	 * value equals the stored one.
	 */
	public void add(ShapeImpl si)
	{
		if (si.isAllowText())
		{
            if (isDefineProp(TextboxFormat.eAutoMargins))
                setDefineProp(TextboxFormat.eAutoMargins, m_bAutoMargins == si.getBool((short)188));
            if (isDefineProp(TextboxFormat.eMarginBottom))
                setDefineProp(TextboxFormat.eMarginBottom, m_dMarginBottom == si.getInt((short)132) / 12700.0);
            if (isDefineProp(TextboxFormat.eMarginLeft))
                setDefineProp(TextboxFormat.eMarginLeft, m_dMarginLeft == si.getInt((short)129) / 12700.0);
            if (isDefineProp(TextboxFormat.eMarginRight))
                setDefineProp(TextboxFormat.eMarginRight, m_dMarginRight == si.getInt((short)131) / 12700.0);
            if (isDefineProp(TextboxFormat.eMarginTop))
                setDefineProp(TextboxFormat.eMarginTop, m_dMarginTop == si.getInt((short)130) / 12700.0);
		}
	}

    public static TextboxFormatImpl<?, TextboxFormat> fromAPI(TextboxFormat f) {
        return (f == null) ? null : ((TextboxFormatImpl.API) f).getTextboxFormatImpl();
    }

    /**
     * Public view that forwards every call to the enclosing format.
     */
    protected class API extends FormatBaseImpl.API implements TextboxFormat {

        protected API() {
            super();
        }

        TextboxFormatImpl getTextboxFormatImpl() {
            return TextboxFormatImpl.this;
        }

        public boolean isAutoMargins()
        {
            return TextboxFormatImpl.this.isAutoMargins();
        }

        public void setAutoMargins(boolean newVal)
        {
            TextboxFormatImpl.this.setAutoMargins(newVal);
        }

        public double getMarginBottom()
        {
            return TextboxFormatImpl.this.getMarginBottom();
        }

        public void setMarginBottom(double newVal) throws InvalidArgumentException, F1Exception
        {
            TextboxFormatImpl.this.setMarginBottom(newVal);
        }

        public double getMarginLeft()
        {
            return TextboxFormatImpl.this.getMarginLeft();
        }

        public void setMarginLeft(double newVal) throws InvalidArgumentException, F1Exception
        {
            TextboxFormatImpl.this.setMarginLeft(newVal);
        }

        public double getMarginRight()
        {
            return TextboxFormatImpl.this.getMarginRight();
        }

        public void setMarginRight(double newVal) throws InvalidArgumentException, F1Exception
        {
            TextboxFormatImpl.this.setMarginRight(newVal);
        }

        public double getMarginTop()
        {
            return TextboxFormatImpl.this.getMarginTop();
        }

        public void setMarginTop(double newVal) throws InvalidArgumentException, F1Exception
        {
            TextboxFormatImpl.this.setMarginTop(newVal);
        }
    }

	// Concrete subclass to allow instantiation.
	public static class Final extends TextboxFormatImpl<Final, TextboxFormat>
	{
		public Final(FormatHolder cellHolder) {
			super(cellHolder);
		}

        @Override
        protected TextboxFormat createAPI() {
            return new API();
        }
	}
}
