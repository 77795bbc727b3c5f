package com.f1j.chart;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.UndoClient;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.RWBase;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWSetBuilderImpl;
import com.f1j.util.RWValueFormat;
import com.f1j.util.ShareableImpl;
import com.f1j.util.ValueFormat;

import java.util.ArrayList;

/**
 * The model source of a chart that stands alone, outside a workbook: a chart model of its own or
 * a chart template. It keeps its own lists of fonts and value formats and its own palette, and
 * takes the default theme of its group. Such a chart holds no shapes and has no undo.
 */
public class ModelSourceAdapter
	extends ShareableImpl<ModelSourceAdapter>
	implements ModelSource<ModelSourceAdapter>
{
	private ChartImpl				m_chart;
	private Group					m_group;
	private DataSource				m_dataSource;
	private ChartModel				m_chartModel;
	private PaletteImpl				m_palette = new PaletteImpl();
	private ThemeImpl				m_theme;
	private DrawingGroupImpl		m_drawingGroup;
	private ArrayList<Font>			m_fonts = new ArrayList<Font>();
	private ArrayList<ValueFormat>	m_valueFormats = new ArrayList<ValueFormat>();
	private Font					m_defaultFont;
	private ValueFormat				m_defaultValueFormat;
	private boolean					m_bPlotVisibleValuesOnly;
	private boolean					m_bSizeWithWindow;

	public ModelSourceAdapter(ChartImpl chart, Group group)
	{
		m_chart = chart;
		m_group = group;
		m_dataSource = new DataSourceAdapter(this);
		// 10 point Arial and the general number format
		m_defaultFont = makeFont(new Font(group, "Arial", 200, false, false));
		m_defaultValueFormat = makeValueFormat(new ValueFormat());
	}

	protected ModelSourceAdapter(ModelSourceAdapter src, CopyInfo ci)
	{
		super(src, ci);
	}

	protected ModelSourceAdapter sharedNewInstance(CopyInfo ci)
	{
		return new ModelSourceAdapter(this, ci);
	}

	/**
	 * The copy shares the group and the lists of fonts and formats; the chart is looked up in ci.
	 */
	protected void sharedCopy(ModelSourceAdapter src, CopyInfo ci)
	{
		super.sharedCopy(src, ci);
		m_chart = com.f1j.util.Helpers.getDstCopy(src.m_chart, ci);
		m_group = src.m_group;
		m_dataSource = com.f1j.util.Helpers.clone(src.m_dataSource, ci);
		m_palette = src.m_palette;
		m_theme = src.m_theme;
		m_fonts = src.m_fonts;
		m_valueFormats = src.m_valueFormats;
		m_defaultFont = src.m_defaultFont;
		m_defaultValueFormat = src.m_defaultValueFormat;
		m_bPlotVisibleValuesOnly = src.m_bPlotVisibleValuesOnly;
		m_bSizeWithWindow = src.m_bSizeWithWindow;
	}

	public ChartImpl getChart()
	{
		return m_chart;
	}

	/**
	 * Made on first use, on this source's chart and group.
	 */
	public ChartModel getChartModel()
	{
		if (m_chartModel == null)
			m_chartModel = new ChartModelImpl(m_chart, m_group);
		return m_chartModel;
	}

	public Object getChartModelLink()
	{
		return getChartModel();
	}

	public DataSource getDataSource()
	{
		return m_dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		if (m_dataSource != dataSource)
		{
			m_dataSource = dataSource;
			m_chart.invalidateData();
		}
	}

	public Group getGroup()
	{
		return m_group;
	}

	public PaletteImpl getPalette()
	{
		return m_palette;
	}

	public ThemeImpl getTheme()
	{
		if (m_theme == null)
			m_theme = ThemeImpl.getDefault(m_group, m_group.getBasicLocaleInfo());
		return m_theme;
	}

	public ColorSchemeImpl getColorScheme()
	{
		return getTheme().getColorScheme();
	}

	/**
	 * Made on first use, with the chart as its client.
	 */
	public DrawingGroupImpl getDrawingGroupImpl()
	{
		if (m_drawingGroup == null)
			m_drawingGroup = new DrawingGroupImpl(m_chart);
		return m_drawingGroup;
	}

	// ---------------------------------------------------------------- fonts and formats

	public Font getDefaultFont()
	{
		return m_defaultFont;
	}

	public ValueFormat getDefaultValueFormat()
	{
		return m_defaultValueFormat;
	}

	/**
	 * The font of the list equal to the given one; the given one joins the list when there is
	 * none.
	 */
	public Font makeFont(Font font)
	{
		for (Font f : m_fonts)
		{
			if (f.equals(font))
				return f;
		}
		m_fonts.add(font);
		return font;
	}

	public ValueFormat makeValueFormat(ValueFormat valueFormat)
	{
		for (ValueFormat vf : m_valueFormats)
		{
			if (vf.equals(valueFormat))
				return vf;
		}
		m_valueFormats.add(valueFormat);
		return valueFormat;
	}

	/**
	 * The formats of the type, 0 for all, that are not hidden, as text in the locale.
	 */
	public String[] getValueFormats(int index, BasicLocaleInfo basicLocaleInfo)
	{
		ArrayList<String> formats = new ArrayList<String>();
		CharBuffer cb = new CharBuffer();
		for (ValueFormat vf : m_valueFormats)
		{
			if (!vf.isHidden() && (index == 0 || index == vf.getType()))
			{
				vf.unparse(m_group, basicLocaleInfo, cb);
				formats.add(cb.toString());
			}
		}
		return formats.toArray(new String[formats.size()]);
	}

	// ---------------------------------------------------------------- the chart's container

	public PivotGraphSource getPivotGraphSource()
	{
		return null;
	}

	public boolean isPivotGraph()
	{
		return false;
	}

	public boolean isChartSheet()
	{
		return false;
	}

	public boolean isDrawingClient()
	{
		return false;
	}

	public boolean isResizable()
	{
		return true;
	}

	public boolean isSizeWithWindow()
	{
		return m_bSizeWithWindow;
	}

	public void setSizeWithWindow(boolean sizeWithWindow)
	{
		m_bSizeWithWindow = sizeWithWindow;
	}

	public boolean isPlotVisibleValuesOnly()
	{
		return m_bPlotVisibleValuesOnly;
	}

	public void setPlotVisibleValuesOnly(boolean plotVisibleValuesOnly)
	{
		if (m_bPlotVisibleValuesOnly != plotVisibleValuesOnly)
		{
			m_bPlotVisibleValuesOnly = plotVisibleValuesOnly;
			m_chart.invalidateData();
		}
	}

	/**
	 * There is no container to mark as changed.
	 */
	public void modified()
	{
	}

	public UndoClient getUndoClient(com.f1j.drawing.UndoableEdit undoableEdit)
	{
		return null;
	}

	public void initNewShape(ShapeImpl shape)
	{
	}

	public void onAddShape(ShapeImpl shape)
	{
	}

	public void onDeleteShape(ShapeImpl shape)
	{
	}

	public void onGroupShape(ShapeImpl shape)
	{
	}

	public void onPlacingShape(ShapeImpl shape)
	{
	}

	public void onPlacedShape(ShapeImpl shape)
	{
	}

	public void onUngroupShape(ShapeImpl shape)
	{
	}

	// ---------------------------------------------------------------- RW

	public RWModelSource getRWModelSource(RWBase rwb)
	{
		return new RWModelSourceImpl(rwb);
	}

	private BasicLocaleInfo getFileLocaleInfo()
	{
		return m_group.getBasicLocaleInfo(1073741828);
	}

	/**
	 * Value formats read from a file go into this source's list; equal ones are shared.
	 */
	private final class RWModelSourceImpl extends RWBase implements RWModelSource
	{
		private RWSetBuilder<RWValueFormat> m_valueFormatBuilder;

		private RWModelSourceImpl(RWBase rwb)
		{
			super(rwb);
		}

		public RWSetBuilder<RWValueFormat> getValueFormatBuilder()
		{
			if (m_valueFormatBuilder == null)
			{
				m_valueFormatBuilder = new RWSetBuilderImpl<RWValueFormat>()
				{
					protected RWValueFormat addElementIfNew(RWValueFormat element)
					{
						return makeValueFormat(ValueFormat.fromRWValueFormat(element))
							.getRWValueFormat(RWModelSourceImpl.this);
					}
				};
			}
			return m_valueFormatBuilder;
		}

		public RWValueFormat parseValueFormat(String sFmt)
		{
			ValueFormat valueFormat = new ValueFormat();
			valueFormat.parse(m_group, new CharBuffer(sFmt), null, getFileLocaleInfo());
			return makeValueFormat(valueFormat).getRWValueFormat(this);
		}

		public String unparseValueFormat(RWValueFormat vf)
		{
			return ValueFormat.fromRWValueFormat(vf).unparse(m_group, getFileLocaleInfo());
		}
	}
}
