package com.f1j.chart;

import com.f1j.impl.paint.FormatHolder;
import com.f1j.paint.FillFormat;
import com.f1j.util.CopyInfo;
import com.f1j.util.InvalidArgumentException;

/**
 * The fill part of a chart format. set reads a chart part's Fill into it and get writes the
 * defined properties back. An automatic fill reports the color it stands for, which the part
 * passes in through setAutoValues.
 */
public class FillFormatImpl
	extends com.f1j.impl.paint.FillFormatImpl<FillFormatImpl, FillFormat>
{
	private int m_iAutoForeColor = Fill.kAutoForeColor;

	public FillFormatImpl(FormatHolder formatHolder)
	{
		super(formatHolder);
	}

	public FillFormatImpl newInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	protected FillFormat createAPI()
	{
		return new API()
		{
		};
	}

	public int getForeColor()
	{
		return isAuto() ? getRGB(m_iAutoForeColor) : super.getForeColor();
	}

	public int getForeColorIndex()
	{
		return isAuto() ? m_iAutoForeColor : super.getForeColorIndex();
	}

	/**
	 * The back color is taken as it is; the fore color is only reported while the fill is
	 * automatic.
	 */
	void setAutoValues(int iForeColor, int iBackColor)
	{
		m_iAutoForeColor = iForeColor;
		if (isAuto())
			setBackColorIndexNoSetVisible(iBackColor);
	}

	/**
	 * Marks every property as defined. A pattern code the format does not know shows as solid.
	 */
	void set(Fill fill)
	{
		if (fill.isNone())
		{
			setVisible(false, fill.getForeColor(), fill.getBackColor());
			setDefineProp(FillFormat.eFillType, true);
		}
		else
		{
			try
			{
				setPattern(fill.getType(), fill.getForeColor(), fill.getBackColor());
			}
			catch (InvalidArgumentException e)
			{
				setSolid(fill.getForeColor(), fill.getBackColor());
			}
			if (fill.isAuto())
				setAuto(true);
		}
		setDefineProp(FillFormat.eAuto, true);
	}

	/**
	 * Copies only the defined properties into the Fill, and nothing at all if the format is unused.
	 * The automatic flag wins over the others, visibility over the pattern and colors.
	 */
	void get(Fill fill)
	{
		if (!isUsed())
			return;
		if (isDefineProp(FillFormat.eAuto) && isAuto())
			fill.setAuto();
		else if (isDefineProp(FillFormat.eVisible) && !isVisible())
			fill.setNone();
		else if (isDefineProp(FillFormat.eFillType) || isDefineProp(FillFormat.eForeColor)
			|| isDefineProp(FillFormat.eBackColor))
		{
			short sType = fill.getType();
			if (isDefineProp(FillFormat.eFillType) || sType == 0)
				sType = isSolid() || getPattern() == null ? 1 : getPattern().getValue();
			int iForeColor = isDefineProp(FillFormat.eForeColor) ?
				getPalette().asPaletteIndex(super.getForeColorIndex(), Fill.kAutoForeColor) :
				fill.getForeColor();
			int iBackColor = isDefineProp(FillFormat.eBackColor) ?
				getPalette().asPaletteIndex(getBackColorIndex(), Fill.kAutoBackColor) :
				fill.getBackColor();
			fill.set(sType, iForeColor, iBackColor);
		}
	}
}
