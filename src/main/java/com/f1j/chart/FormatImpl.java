package com.f1j.chart;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.impl.drawing.paint.AlignFormatImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.office.CompatibilityMode;
import com.f1j.paint.FillFormat;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.ValueFormat;

/**
 * The format of a chart part: the font, fill, alignment and number formats of the general format,
 * and the line, marker and data label formats of a chart. The parts read their values into it
 * with getFormatValues and take the defined ones back with setFormatValues. The palette, theme
 * and group are the chart's.
 */
public class FormatImpl
	extends com.f1j.impl.drawing.paint.FormatImpl<FormatImpl>
	implements Format, FormatHolder<FormatImpl>
{
	final ChartImpl m_chart;

	public final FontFormatImpl m_font = new FontFormatImpl(this);
	public final FillFormatImpl m_fill = new FillFormatImpl(this);
	public final AlignFormatImpl.Final m_align = new AlignFormatImpl.Final(this);
	public final NumberFormatImpl m_number = new NumberFormatImpl(this);
	public final LineFormatImpl.Final m_line = new LineFormatImpl.Final(this);
	public final MarkerFormatImpl.Final m_marker = new MarkerFormatImpl.Final(this);
	public final DataLabelFormatImpl m_dataLabel = new DataLabelFormatImpl(this);

	public FormatImpl(ChartImpl chart)
	{
		m_chart = chart;
	}

	/*-------------------------------------------------------------------------
	| Sub-formats
	-------------------------------------------------------------------------*/

	public DataLabelFormat dataLabel()
	{
		return m_dataLabel.getAPI();
	}

	public void setDataLabelPosition(short position) throws F1Exception
	{
		m_dataLabel.setPosition(DataLabelFormatImpl.getEPosition(position));
	}

	public FillFormat fill()
	{
		return m_fill.getAPI();
	}

	public FontFormat font()
	{
		return m_font.getAPI();
	}

	public LineFormat line()
	{
		return m_line.getAPI();
	}

	public MarkerFormat marker()
	{
		return m_marker.getAPI();
	}

	public NumberFormat number()
	{
		return m_number.getAPI();
	}

	protected FontFormatImpl getFontFormat()
	{
		return m_font;
	}

	protected FillFormatImpl getFillFormat()
	{
		return m_fill;
	}

	protected AlignFormatImpl.Final getAlignFormat()
	{
		return m_align;
	}

	protected NumberFormatImpl getNumberFormat()
	{
		return m_number;
	}

	/**
	 * The line, marker and data label formats count along with the general ones.
	 */
	public void setAllUsed(boolean used)
	{
		super.setAllUsed(used);
		m_line.setAllUsed(used);
		m_marker.setAllUsed(used);
		m_dataLabel.setAllUsed(used);
	}

	public void setAllDefined(boolean defined)
	{
		super.setAllDefined(defined);
		m_line.setAllDefined(defined);
		m_marker.setAllDefined(defined);
		m_dataLabel.setAllDefined(defined);
	}

	/**
	 * Colors given as RGB values become palette indexes, since the chart parts keep indexes.
	 */
	public void values2Indexes()
	{
		m_fill.values2Indexes();
	}

	/**
	 * Merges the font of another part into the font format.
	 */
	void addFont(Font font)
	{
		m_font.add(font);
	}

	/**
	 * A number format linked to its data shows the number format the data has.
	 */
	void checkLinkedValueFormat(ValueFormat linkedFormat)
	{
		if (m_number.isLinkedToDataSource() && linkedFormat != null)
			m_number.setValueFormatObject(linkedFormat);
	}

	/*-------------------------------------------------------------------------
	| Line and marker properties
	-------------------------------------------------------------------------*/

	public int getLineColor()
	{
		return m_line.getColor();
	}

	public int getLineColorIndex()
	{
		return m_line.getColorIndex();
	}

	/**
	 * 255 stands for no line.
	 */
	public short getLineStyle()
	{
		return m_line.isNone() ? (short)255 : m_line.getStyle().getValue();
	}

	public int getLineWeight()
	{
		return m_line.getWeight().getValue();
	}

	public boolean isLineAuto()
	{
		return m_line.isAuto();
	}

	public void setLineAuto(boolean bAuto)
	{
		if (bAuto)
			m_line.setAuto();
		else
			m_line.setCustom();
	}

	public void setLineColor(int color)
	{
		m_line.setColor(color);
	}

	public void setLineColorIndex(int colorIndex)
	{
		m_line.setColorIndex(colorIndex);
	}

	/**
	 * 255 hides the line; other codes are the line styles of LineFormatImpl.getEStyle.
	 */
	public void setLineStyle(short lineStyle) throws F1Exception
	{
		if (lineStyle == 255)
			m_line.setNone();
		else
			m_line.setStyle(LineFormatImpl.getEStyle(lineStyle));
	}

	public void setLineWeight(int lineWeight) throws F1Exception
	{
		m_line.setWeight(LineFormatImpl.getEWeight(lineWeight));
	}

	void setMarkerAuto(boolean bAuto)
	{
		if (bAuto)
			m_marker.setAuto();
		else
			m_marker.setCustom();
	}

	/**
	 * 0 hides the marker; other codes are the marker styles 1 to 11.
	 */
	void setMarkerStyle(short sStyle) throws InvalidArgumentException
	{
		m_marker.setOldStyle(sStyle);
	}

	void setMarkerForegroundIndex(int iColorIndex)
	{
		m_marker.setForeColorIndex(iColorIndex);
	}

	void setMarkerBackgroundIndex(int iColorIndex)
	{
		m_marker.setBackColorIndex(iColorIndex);
	}

	/*-------------------------------------------------------------------------
	| FormatHolder implementation
	-------------------------------------------------------------------------*/

	public Group getGroup()
	{
		return m_chart.getGroup();
	}

	public PaletteImpl getPalette()
	{
		return m_chart.getPalette();
	}

	public ThemeImpl getTheme()
	{
		return m_chart.getTheme();
	}

	public ColorSchemeImpl getColorScheme()
	{
		return m_chart.getColorScheme();
	}

	public DrawingGroupImpl getDrawingGroup()
	{
		return m_chart.getModelSource().getDrawingGroupImpl();
	}

	public CompatibilityMode getCompatibilityMode()
	{
		return m_chart.getCompatibilityMode();
	}
}
