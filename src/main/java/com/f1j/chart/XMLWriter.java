/*
 * Builds an XML description of a chart's appearance and, optionally, its data, then hands the
 * finished document to the base class for output, with an optional stylesheet. A write call builds
 * the tree from the top down: chart attributes and format, then legend, chart title, and the plot
 * with its 3-D settings, series data, axes and per-plot-group presentation. Most attributes and
 * many elements are written only when a property differs from a literal default compared here.
 * Format elements built detached are attached only if they got children. Two shared FormatBuffer
 * fields hold intermediate text, so every helper turns its buffer into a String before another
 * helper reuses it.
 */
package com.f1j.chart;

import com.obvivio.util.Debug;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.FontBasis;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Value;
import com.f1j.xml.dom.Element;
import com.f1j.xml.dom.Node;

import java.io.InputStream;
import java.io.OutputStream;

public class XMLWriter extends XMLChartBase
{
	/**
	 * When false, the series data, axis label values and title text are left out, while all
	 * presentation elements are still written.
	 */
	private boolean m_bWriteData = true;
	/**
	 * Shared scratch buffer for formatted values, value formats and colour strings; each user
	 * copies it out with toString before the next user clears or overwrites it.
	 */
	private FormatBuffer m_frmtBuffer = new FormatBuffer();
	/**
	 * Second scratch buffer used only by appendHex, so a hex byte can be built while
	 * getRGBHexString is still filling m_frmtBuffer.
	 */
	private FormatBuffer m_frmtBuffer2 = new FormatBuffer();
	
	/**
	 * Binds the chart through the base class; nothing is written until write is called.
	 */
	public XMLWriter(Chart chart)
	{
		init(chart, false);
	}
	
	/**
	 * Must be set before write to take effect, since the flag is read while the tree is built.
	 */
	public void setWriteData(boolean bWriteData)
	{
		m_bWriteData = bWriteData;
	}
	
	public void write(OutputStream out) throws F1Exception
	{
		write(null, out);
	}
	
	/**
	 * The tree is built only when initDocument succeeds; if it returns false, nothing is written
	 * to the stream and no exception is raised here.
	 */
	public void write(InputStream stylesheet, OutputStream out) throws F1Exception
	{
		if (initDocument())
		{
			writeChart();
			processDocument(stylesheet, out);
		}
	}
	
	/**
	 * Builds the root "chart" element and its children in a fixed order: name, description and
	 * antialias attributes, the chart format, then legend, title and plot. Data is validated first
	 * so the data source reads made later see consistent values.
	 */
	private void writeChart()
	{
		ExtendedFeatures features = m_chart.getExtendedFeatures();
		m_chart.validateData();
		
		// create chart element
		Element chartEl = createDocumentElement("chart");
		
		// give chart a name
		String name = features.getName();
		if (name != null && name.length() > 0)
		{
			chartEl.setAttribute("name", name);
		}
		
		// give chart a description
		String description = features.getDescription();
		if (description != null && description.length() > 0)
		{
			chartEl.setAttribute("description", description);
		}
		
		// set anti-aliasing
		if (m_chart.m_bAntiAliasing)
		{
			// Only true is written; a false setting leaves the attribute out.
			chartEl.setAttribute("antialias", m_chart.m_bAntiAliasing);
		}
		
		// Attached straight to the root, so a "format" element is written even when no fill, line
		// or font is added to it.
		Element formatEl = createFormatElement(chartEl);
		
		LabelImpl label = m_chart.m_label;
		// Fill and line are written only when the chart backdrop differs from its default; the
		// font is checked on its own inside writeFont.
		if (!label.isDefaultBackDropFormat(true))
		{
			writeFill(formatEl, label.m_fill);
			writeLineStyle(formatEl, label.m_line);
		}
		writeFont(formatEl, label);
		
		writeLegend(chartEl);
		writeTitle(chartEl, m_chart.m_title);
		writePlot(chartEl);
	}
	
	/**
	 * Always writes all three attributes; callers decide whether alignment is worth writing, such
	 * as writeAxis and writeTitle only doing so when it is not the default.
	 */
	private void writeAlignment(Node node, MFTextStyle textStyle)
	{
		Element alignmentEl = createElement("alignment", node);
		
		alignmentEl.setAttribute("horiz",		 getHorizAlignment(textStyle.getHorizontalAlignment()));
		alignmentEl.setAttribute("vert",		 getVertAlignment(textStyle.getVerticalAlignment()));
		alignmentEl.setAttribute("readingorder", getReadingOrder(textStyle.getReadingOrder()));
	}
	
	/**
	 * When the chart does not use axes, the x axis is still written, but with bDoWriteFormat
	 * false, so only its type, index and scale data appear.
	 */
	private void writeAxes(Node node)
	{
		// write the first x-axis, followed by each y-axis, in that order
		boolean bWriteYAxis = m_chart.usesAxes();
		writeAxis(node, m_plot.getXAxisImpl(0), bWriteYAxis);
		if (bWriteYAxis)
		{
			int nCount = m_plot.getYAxisCount();
			for (int iYAxis = 0; iYAxis < nCount; iYAxis++)
			{
				writeAxis(node, m_plot.getYAxisImpl(iYAxis), true);
			}
		}
	}
	
	/**
	 * Writes one "axis" element: type and index, then (when formatting is requested) visibility,
	 * y-axis options and a detached format, then the scale element chosen by the scale type, and
	 * lastly cross, ticks, grids and title. With bDoWriteFormat false only the scale element and
	 * its data are produced.
	 */
	private void writeAxis(Node node, AxisImpl axis, boolean bDoWriteFormat)
	{
		ScaleImpl scale = axis.m_scale;
		LabelImpl label = axis.m_labels;
		
		short sType = scale.getType();
		short sAxisType = axis.getType();
		int iAxisIndex = axis.getIndex();
		
		Element axisEl = createElement("axis", node);
		axisEl.setAttribute("type", getAxisType(sAxisType));
		axisEl.setAttribute("index", iAxisIndex);
		
		if (bDoWriteFormat)
		{
			if (!axis.isVisible())
			{
				axisEl.setAttribute("visible", false);
			}
			
			// y axis props
			if (sAxisType == 1)
			{
				YAxisImpl yAxis = (YAxisImpl)axis;
				if (!yAxis.m_bShowAdjacent) 
					axisEl.setAttribute("adjacentvisible", yAxis.m_bShowAdjacent);
				// A length ratio of 1 is the value left unwritten.
				if (yAxis.m_iLengthRatio != 1) 
					axisEl.setAttribute("lengthratio", yAxis.m_iLengthRatio);
			}
			
			Element formatEl = createFormatElement();
			if (!axis.isDefaultLineFormat())
			{
				writeLineStyle(formatEl, axis.m_line);
			}
			writeFont(formatEl, label);
			writeValueFormat(formatEl, label);
			if (!label.isDefaultAlignment())
			{
				writeAlignment(formatEl, label.m_textStyle);
			}
			if (!label.m_textStyle.isOrientationAuto())
			{
				writeOrientation(formatEl, label.m_textStyle);
			}
			// The format is attached only if one of the writers above added a child; a fully
			// default axis format leaves no empty element.
			checkAppendElement(axisEl, formatEl);
		}

		// Scale type 0 writes a category scale, 1 a value scale, 2 a category scale with a nested
		// "time" element, and 3 writes no scale element.
		switch (sType)
		{
			case 0:
				writeAxisCategoryScale(axisEl, axis.getCategoryScaleImpl(), bDoWriteFormat);
				break;

			case 1:
				writeAxisValueScale(axisEl, axis.getValueScaleImpl());
				break;
			
			case 2:
				TimeScaleImpl timeScaleImpl = axis.getTimeScaleImpl();
				// The time element is nested inside the returned "categoryscale" element rather
				// than directly under the axis.
				Element timeEl = writeAxisCategoryScale(axisEl, timeScaleImpl, bDoWriteFormat);
				if (bDoWriteFormat) writeAxisTimeScale(timeEl, timeScaleImpl);
				break;
			
			case 3:
				break;
				
			default:
				assert(false);
		}
		
		if (bDoWriteFormat)
		{
			// Cross, ticks, grids and title follow the scale element in this order. Minor ticks
			// and minor grid lines are written only for value scales (type 1).
			writeAxisCross(axisEl, scale);
			writeAxisTick(axisEl, axis.m_majorTick);
			if (sType == 1)
			{
				writeAxisTick(axisEl, axis.m_minorTick);
			}
			writeAxisGrid(axisEl, axis.m_majorGrid);
			if (sType == 1)
			{
				writeAxisGrid(axisEl, axis.m_minorGrid);
			}
			
			// write title after other axis scale info
			writeTitle(axisEl, axis.m_title);
		}
	}
	
	/**
	 * Nothing is written for the default crossing. Otherwise "between" is always written, "min"
	 * and "max" only when true, and the crossing value becomes the element text only when it is
	 * not automatic.
	 */
	private void writeAxisCross(Node node, ScaleImpl scale)
	{
		if (scale.isDefaultCross()) return;
		
		Element crossEl = createElement("cross", node);
		
		if (scale.m_bCrossMin) 
			crossEl.setAttribute("min", scale.m_bCrossMin);
		if (scale.m_bCrossMax) 
			crossEl.setAttribute("max", scale.m_bCrossMax);
		crossEl.setAttribute("between", scale.doCrossBetween());

		if (!scale.m_bAutoIntersection)
			appendText(scale.m_dIntersection, crossEl);
	}
	
	/**
	 * Returns the new element so writeAxis can nest a time element in it. Frequency and order
	 * attributes are format data and need bDoWriteFormat, but the label data below is written
	 * either way, subject to m_bWriteData.
	 */
	private Element writeAxisCategoryScale(Node node, SeriesScaleImpl seriesScale, 
		boolean bDoWriteFormat)
	{
		Element categoryScaleEl = createElement("categoryscale", node);

		if (bDoWriteFormat)
		{
			// A tick frequency of 1 is the value left unwritten; the label frequency is written
			// only when it is not automatic.
			if (seriesScale.m_iTickFrequency != 1)
				categoryScaleEl.setAttribute("tickfrequency", seriesScale.m_iTickFrequency);
			if (!seriesScale.m_bAutoLabelFrequency)
				categoryScaleEl.setAttribute("labelfrequency", seriesScale.m_iLabelFrequency);
			if (seriesScale.m_bReverseOrder)
				categoryScaleEl.setAttribute("reversed", seriesScale.m_bReverseOrder);
		}
		
		writeAxisScaleData(categoryScaleEl, seriesScale.m_axis);
		return categoryScaleEl;
	}
	
	/**
	 * Each bound is written only when it is not automatic; a base or major unit writes both its
	 * unit name and interval together.
	 */
	private void writeAxisTimeScale(Node node, TimeScaleImpl scale)
	{
		Element timeEl = createElement("time", node);
		
		if (!scale.m_bAutoMin)
			timeEl.setAttribute("min", scale.m_dMinimum); 
		if (!scale.m_bAutoMax)
			timeEl.setAttribute("max", scale.m_dMaximum);
		if (!scale.m_bAutoBase)
		{
			timeEl.setAttribute("baseunit", getTimeUnit(scale.m_sBaseUnit));
			timeEl.setAttribute("baseunitinterval", scale.m_iBaseUnitInterval);
		}
		if (!scale.m_bAutoMajor)
		{
			timeEl.setAttribute("majorunit", getTimeUnit(scale.m_sMajorUnit));
			timeEl.setAttribute("majorunitinterval", scale.m_iMajorUnitInterval);
		}
	}
	
	/**
	 * Writes "valuescale" with logarithmic and reversed flags only when true, then each bound or
	 * unit only when it is not automatic, then the label data.
	 */
	private void writeAxisValueScale(Node node, ValueScaleImpl scale)
	{
		Element valueEl = createElement("valuescale", node);
		
		if (scale.m_bLogarithmic)
			valueEl.setAttribute("logarithmic", scale.m_bLogarithmic);
		if (scale.m_bReverseOrder)
			valueEl.setAttribute("reversed", scale.m_bReverseOrder);
		
		// The getters can throw F1Exception; the exception is only logged in the assertion, and
		// attributes already set stay on the element.
		try
		{
			if (!scale.m_bAutoMin)
				valueEl.setAttribute("min", scale.getMinimum());
			if (!scale.m_bAutoMax)
				valueEl.setAttribute("max", scale.getMaximum());
			if (!scale.m_bAutoMajor)
				valueEl.setAttribute("major",	scale.getMajorUnit());
			if (!scale.m_bAutoMinor)
				valueEl.setAttribute("minor",	 scale.getMinorUnit());
		}
		catch (F1Exception ex)
		{
			assert(Debug.logExceptionAndAssert(ex));
		}

		writeAxisScaleData(valueEl, scale.m_axis);
	}
	
	/**
	 * Value-scale axes take their label levels from the data source by axis type and index; other
	 * axes take them from the scale's own label levels. Each level is an Array of Value objects.
	 */
	private void writeAxisScaleData(Node node, AxisImpl axis)
	{
		if (!m_bWriteData) return;
		
		Array levels;
		if (axis.isValueScale())
		{
			levels = m_datasource.getAxisScaleValues(axis.getType(), axis.getIndex(), 
				new Array(Array.class));
		}
		else
		{
			// get axis levels from chart
			levels = axis.m_scale.getLabelLevelsArray();
		}
		
		int nLevels = levels.getSize();
		// Every level writes under the same parent node in level order, and each "text" element
		// carries its position within its own level as "index".
		for (int iLevel = 0; iLevel < nLevels; iLevel++)
		{
			Array labelValues = (Array)levels.getObject(iLevel);
			
			// write axis labels
			int nLabels = labelValues.getSize();
			for (int iLabel = 0; iLabel < nLabels; iLabel++)
			{
				Value value = (Value)labelValues.getObject(iLabel);
				// Null entries and values of type 0 are skipped, so the index sequence can have
				// gaps; for example labels at positions 0 and 2 with an empty position 1 yield
				// indexes 0 and 2.
				if (value == null) continue;
				
				if (value.getType() != 0)
				{
					Element valueEl = createElement("text", node);
					valueEl.setAttribute("index", iLabel);
					// The context type 2 means text labels get no "type" attribute while numeric
					// labels are marked type="number" by appendValue.
					appendValue(value, valueEl, (short) 2);
				}
			}
		}
	}
	
	/**
	 * Default ticks write nothing; otherwise all three attributes are written.
	 */
	private void writeAxisTick(Node node, TickImpl tick)
	{
		if (tick.isDefault()) return;
		
		Element tickEl = createElement("tick", node);
		
		tickEl.setAttribute("type", tick.isMajor() ? "major" : "minor");
		tickEl.setAttribute("style", getTickStyle(tick.getStyle()));
		tickEl.setAttribute("labelposition", getTickLabelPosition(tick.getLabelPosition()));
	}
	
	/**
	 * writeLines returns null for invisible grid lines, in which case no type attribute is set and
	 * nothing else happens.
	 */
	private void writeAxisGrid(Node node, GridLineImpl lines)
	{
		Element lineEl = writeLines(node, lines, "grid");
		if (lineEl != null)
		{
			lineEl.setAttribute("type", lines.isMajor() ? "major" : "minor");
		}
	}
	
	/**
	 * Writes every part of a data label format unconditionally, including alignment and
	 * orientation; callers check for a non-default label first where they need to.
	 */
	private void writeDataLabelFormat(Node node, LabelImpl label)
	{
		Element formatEl;
		formatEl = createFormatElement(node);
		writeFill(formatEl, label.m_fill, label.m_line.isShadow());
		writeLineStyle(formatEl, label.m_line);
		writeFont(formatEl, label);
		writeValueFormat(formatEl, label);
		writeAlignment(formatEl, label.m_textStyle);
		writeOrientation(formatEl, label.m_textStyle);
	}
	
	/**
	 * Only points with their own backdrop write a format, tagged with the point index. The fill's
	 * automatic colours come from the point's auto palette entry as foreground and 9 as
	 * background.
	 */
	private void writeDataPointBackDrop(Node node, DataPointImpl point)
	{
		if (point.hasBackDrop())
		{
			int iAutoPaletteEntry;
			Element formatEl;
			
			formatEl = createFormatElement(node);
			
			formatEl.setAttribute("datapointid", point.getIndex());
			iAutoPaletteEntry = point.getAutoPaletteIndex();
			writeFill(formatEl, point.getBackDropImpl().m_fill, false,
				iAutoPaletteEntry, 9);
			writeLineStyle(formatEl, point.getBackDropImpl().m_line);
		}
	}
	
	/**
	 * Requires m_bWriteData, since callers skip data writing when it is off. Each point gets a
	 * "datapoint" element with its index, followed by one child per value slot that holds a
	 * non-empty value.
	 */
	private void writeDataPointData(Node node, SeriesImpl series)
	{
		assert(m_bWriteData);
		getGroup();

		int iSeries = series.getIndex();
		
		// The actual data point count drives the loop here, while the presentation pass uses
		// getDataPointCount.
		int nNumPoints = series.getActualDataPointCount();
		for (int iPoint = 0; iPoint < nNumPoints; iPoint++)
		{
			Element dataEl = createElement("datapoint", node);
			DataPointImpl dataPoint = series.getDataPointImpl(iPoint);
			
			// write data point id
			dataEl.setAttribute("id", iPoint);
			
			// write each data value type
			int nNumValues = dataPoint.getDataPointValueCount();
			for (int iValue = 0; iValue < nNumValues; iValue++)
			{
				createDataPointValue(dataEl, iSeries, iPoint, iValue);
			}
		}
	}
	
	/**
	 * For every data point, writes the type-specific format first and then any point-level data
	 * label. Series types follow getSeriesElementName: 0 column, 1 line, 2 area, 3 step, 4 bar, 6
	 * pie, 7 doughnut, 8 scatter, 9 bubble, 10 boppop.
	 */
	private void writeDataPointPresentation(Node seriesEl, SeriesImpl series)
	{
		int nNumPoints = series.getDataPointCount();
		short sType = series.getType();
		DataLabelImpl seriesDataLabel = series.m_dataLabel;
		
		for (int iPoint = 0; iPoint < nNumPoints; iPoint++)
		{
			DataPointImpl dataPoint = series.getDataPointImpl(iPoint);
			
			switch (sType)
			{
				case 3:
				case 2:
					writeDataPointBackDrop(seriesEl, dataPoint);
					break;
					
				// Line and scatter points in 3-D are drawn as solids and use the backdrop path; in
				// 2-D they get a line style and a marker, written only when the point has its own
				// backdrop or marker.
				case 1:
				case 8:
					if (do3Dimensional())
					{
						writeDataPointBackDrop(seriesEl, dataPoint);
					}
					else
					{
						if (dataPoint.hasBackDrop() || dataPoint.hasMarker())
						{
							Element formatEl = createFormatElement(seriesEl);
							formatEl.setAttribute("datapointid", iPoint);
							// An automatic point line is replaced by the auto line style for the
							// point's auto index, so the written style is always explicit.
							LineStyle line = getDataPointLineStyle(dataPoint); 
							writeLineStyle(formatEl, line);
							writeMarker(formatEl, dataPoint.getMarker(), series.getIndex());
						} 
					}
					break;
					
				case 4:
				case 9:
				case 0:
					writeDataPointBackDrop(seriesEl, dataPoint);
					break;
					
				case 6:
				case 10:
				case 7:
					// Pie, boppop and doughnut points write their explosion amount as element text
					// when set, then their backdrop.
					if (dataPoint.hasExplosion())
					{
						Element explosionEl = createElement("explosion", seriesEl);
						explosionEl.setAttribute("datapointid", iPoint);
						appendText(dataPoint.getExplosion(), explosionEl);
					}
					writeDataPointBackDrop(seriesEl, dataPoint);
					// Only a boppop point in a group with split type 3 (custom) that is marked as
					// a secondary value gets a "customsplit" marker, so the custom split can be
					// rebuilt point by point.
					if (sType == 10 &&
						series.getPlotGroupImpl().m_boppop.m_sSplitType == 3 
						&& dataPoint.isSecondaryValue()) 
					{
						Element customEl = createElement("customsplit", seriesEl);
						customEl.setAttribute("datapointid", dataPoint.getIndex());
					}
					break;
					
				default:
					assert(false);
			}
			
			// write data point data label
			DataLabelImpl dataLabel;
			dataLabel = dataPoint.m_dataLabel;
			// A point label is written when it has its own label or its own style; position and
			// type are always written, the separator only when set, and literal text only when the
			// text is not automatic.
			if (dataLabel.hasLabel() || dataLabel.hasStyle())
			{
				Element dataLabelEl = createElement("datalabel", seriesEl);
				DataLabelStyleImpl dataLabelStyle = dataLabel.getStyleImpl();
				
				dataLabelEl.setAttribute("datapointid", iPoint);
				dataLabelEl.setAttribute("position", getDataLabelPosition(dataLabelStyle.m_sPosition));
				dataLabelEl.setAttribute("type", getDataLabelType(dataLabelStyle.m_sType));
				if (dataLabelStyle.m_separator != null)
				{
					dataLabelEl.setAttribute("separator", dataLabelStyle.m_separator);
				}

				if (!dataLabelStyle.isAutoText())
				{
					appendText(dataLabelStyle.getText(), dataLabelEl);
				}
				
				// The label format is written only when the point has its own label object; a
				// style-only override writes no format.
				if (dataLabel.hasLabel())
				{
					LabelImpl label = dataLabel.getLabelImpl();
				
					writeDataLabelFormat(dataLabelEl, label);
					
					// manual location is not written
					if (!label.m_location.isAutoLocation())
					{
					}
				}
			}
		}
	}
	
	/**
	 * Shortest overload: no shadow and the default automatic palette indexes 65 and 64.
	 */
	private Element writeFill(Node node, Fill fill)
	{
		return writeFill(node, fill, false);
	}
	
	private Element writeFill(Node node, Fill fill, boolean bShadow)
	{
		return writeFill(node, fill, bShadow, 65, 64);
	}
	
	/**
	 * The two automatic indexes are used only when the fill is automatic; an explicit fill writes
	 * its own colours.
	 */
	private Element writeFill(Node node, Fill fill, boolean bShadow, 
		int autoForeIndex, int autoBackIndex)
	{
		Element fillEl = createElement("fill", node);
		writePattern(fillEl, fill, autoForeIndex, autoBackIndex);
		if (bShadow) fillEl.setAttribute("shadow", bShadow);
		return fillEl;
	}
	
	private void writePattern(Node node, Fill pattern, int nAutoFGPalette,
		int nAutoBGPalette)
	{
		Element patternEl = createElement("pattern", node);
		
		// Only two pattern names are written: a fill that is not none is written as "solid".
		String strPattern = pattern.isNone() ? "none" : "solid";
		
		// get foreground and background colors
		int nFGColorIndex = pattern.isAuto() ? nAutoFGPalette : pattern.getForeColor();
		int nBGColorIndex = pattern.isAuto() ? nAutoBGPalette : pattern.getBackColor();

		// the fill's fore color is written as "bg", its back color as "fg"
		patternEl.setAttribute("name", strPattern);
		patternEl.setAttribute("bg", getRGBHexString(nFGColorIndex));
		patternEl.setAttribute("fg", getRGBHexString(nBGColorIndex));
	}
	
	/**
	 * Writes a "font" element only when the label has its own font or a non-default font colour.
	 * Face, size in twips and colour are always written then; the style flags appear only when
	 * set.
	 */
	private void writeFont(Node node, LabelImpl label) 
	{
		label.getFontColorIndex();
		boolean bExists = label.isFont();
		
		// if labels have not changed from default then don't create font tag
		if (!bExists && label.isDefaultFontColorIndex()) return;
		
		Font font = (label).getFont();

		Element fontEl = createElement("font", node);
		
		fontEl.setAttribute("face", font.getName());
		fontEl.setAttribute("size", font.getHeightTwips());
		fontEl.setAttribute("color", getRGBHexString(label.getFontColorIndex()));
		if (!label.isDefaultReduceFontHeight()) 
			fontEl.setAttribute("minsize", label.m_iReduceFontHeight);
		
		if (font.isBold()) 
			fontEl.setAttribute("bold", font.isBold());
		if (font.isItalic())
			fontEl.setAttribute("italic", font.isItalic());
		if (font.isOutline())
			fontEl.setAttribute("outline", font.isOutline());
		if (font.isShadow())
			fontEl.setAttribute("shadow", font.isShadow());
		if (font.isStrikeout()) 
			fontEl.setAttribute("strikeout", font.isStrikeout());
		// Any underline style other than NONE is written as underline="true", so the kind of
		// underline is not kept.
		if (font.getUnderline() != UnderlineStyle.NONE) 
			fontEl.setAttribute("underline", true);
		// When the font has a basis, its stored width and height go into a nested "fontbasis"
		// element.
		if (font.isFontBasis())
		{
			FontBasis fontBasis = font.getFontBasis();
			Element fontFitEl = createElement("fontbasis", fontEl);
			fontFitEl.setAttribute("width", fontBasis.m_sWidth);
			fontFitEl.setAttribute("height",fontBasis.m_sHeight); 
		}
	}
	
	/**
	 * An invisible legend writes nothing at all, including its legend items.
	 */
	private void writeLegend(Node node)
	{
		LegendImpl legend = m_chart.m_legend;
		if (!legend.isVisible()) return;
		
		Element legendEl = createElement("legend", node);
		if (!legend.isDefaultPlacement())
		{
			legendEl.setAttribute("placement", getLegendPlacement(legend.getPlacement()));
		}
		
		// format element
		Element formatEl = createFormatElement();
		if (!legend.isDefaultBackDropFormat(false))
		{
			writeFill(formatEl, legend.m_fill, legend.m_line.isShadow());
			writeLineStyle(formatEl, legend.m_line);
		}
		writeFont(formatEl, legend);
		checkAppendElement(legendEl, formatEl);
		
		// manual location is not written
		if (!legend.m_location.isAuto()) 
		{
		}
		
		writeLegendItems(legendEl, legend);
	}
	
	/**
	 * Default-format items are skipped. A value of -1 for the trend line or data point index means
	 * that attribute is left out, so an item is identified by series alone, series plus trend
	 * line, or series plus data point.
	 */
	private void writeLegendItem(Node node, LegendItemImpl legendItem, int iSeriesIndex,
		int iTrendLineIndex, int iDataPointIndex)
	{
		if (legendItem.isDefaultFormat()) return;
		
		Element itemEl = createElement("legenditem", node);
		itemEl.setAttribute("seriesid", iSeriesIndex);
		if (iTrendLineIndex != -1)
		{
			itemEl.setAttribute("trendlineid", iTrendLineIndex);
		}
		if (iDataPointIndex != -1)
		{
			itemEl.setAttribute("datapointid", iDataPointIndex);
		}
		
		// A hidden item writes only visible="false"; its font is not kept.
		if (!legendItem.m_bVisible)
		{
			itemEl.setAttribute("visible", false);
		}
		else
		{
			// only the font of a legend item is written
			Element formatEl = createFormatElement(itemEl);
			writeFont(formatEl, legendItem.getLabelImpl());
		}
	}
	
	/**
	 * Legend type 0 writes items per series followed by that series' trend lines; type 1 writes
	 * items per data point of the first series only. Type 2 is not expected here, and other types
	 * write no items.
	 */
	private void writeLegendItems(Node node, LegendImpl legend)
	{
		switch (legend.getType())
		{
			case 0:
			{
				int iNumSeries = m_plot.getSeriesCount();
				for (int iSeries = 0; iSeries < iNumSeries; iSeries++)
				{
					SeriesImpl series = m_plot.getSeriesImpl(iSeries);
					writeLegendItem(node, series.m_legendItem, iSeries, -1, -1);
					
					int iNumTrendLines = series.getTrendLineCount();
					for (int iTrendLine = 0; iTrendLine < iNumTrendLines; iTrendLine++)
					{
						writeLegendItem(node, series.getTrendLineImpl(iTrendLine).m_legendItem, 
							iSeries, iTrendLine, -1);
					}
				}
			}
			break;
			
			case 1:
			{
				// The series index written is the series' own index, not the loop position used in
				// the type 0 case.
				SeriesImpl series = m_plot.getFirstSeries(); // only first series used
				
				int iSeriesIndex = series.getIndex();
				int iNumPoints = series.getActualDataPointCount();
				for (int iPoint = 0; iPoint < iNumPoints; iPoint++)
				{
					DataPointImpl dataPoint = series.getDataPointImpl(iPoint);
					writeLegendItem(node, dataPoint.m_legendItem, iSeriesIndex, -1, iPoint);
				}
			}
			break;
			
			case 2:
				assert(false);
				break;
		}
	}
	
	/**
	 * Returns null without writing anything when the lines are invisible; callers that decorate
	 * the result must check for null. A visible line with default format writes an empty element.
	 */
	private Element writeLines(Node node, LineImpl lines, String strElement)
	{
		if (!lines.isVisible()) return null;
		
		Element lineEl = createElement(strElement, node);
		
		// format element
		if (!lines.isDefaultVisibleFormat())
		{
			Element formatEl = createFormatElement(lineEl);
			writeLineStyle(formatEl, lines.m_line);
		}
		return lineEl;
	}
	
	/**
	 * Always writes colour, style and weight, with the colour converted from a palette index to a
	 * hex string.
	 */
	private void writeLineStyle(Node node, LineStyle line)
	{
		Element lineEl = createElement("linestyle", node);
		
		lineEl.setAttribute("color", getRGBHexString(line.getColor()));
		lineEl.setAttribute("style", getLineStyle(line.getStyle()));
		lineEl.setAttribute("weight", line.getWeight());
	}
	
	/**
	 * Maps line style codes to names; any unmapped code, including the solid one, is written as
	 * "solid".
	 */
	private String getLineStyle(int iStyleIndex)
	{
		switch (iStyleIndex)
		{
			case 3:
				return "dot";
			case 6:
				return "dash";
			case 7:
				return "dashdot";
			case 8:
				return "dashdotdot";
			case 255:
				return "none";
			default:
				return "solid";
		}
	}
	
	/**
	 * Automatic markers are resolved through Helpers by series index, so the output always lists
	 * explicit size, style and colours instead of an auto flag.
	 */
	private void writeMarker(Node node, Marker marker, int iSeriesIndex)
	{
		Element markerEl = createElement("marker", node);
		
		int backColor, foreColor;
		short markerStyle;
		int markerSize;
		
		// add explicit auto settings
		if (marker.m_bAuto)
		{
			backColor = Helpers.getMarkerAutoBackground(iSeriesIndex);
			foreColor = Helpers.getMarkerAutoForeground(iSeriesIndex);
			markerStyle = Helpers.getMarkerAutoStyle(iSeriesIndex);
			markerSize = Helpers.getMarkerAutoSize();
		}
		else
		{
			backColor = marker.m_iBackground;
			foreColor = marker.m_iForeground;
			markerStyle = marker.m_sStyle;
			markerSize = marker.m_iSize;
		}
		
		markerEl.setAttribute("size", markerSize); 
		markerEl.setAttribute("style", getMarkerStyle(markerStyle));
		markerEl.setAttribute("bg", getRGBHexString(backColor));
		markerEl.setAttribute("fg", getRGBHexString(foreColor)); 
	}
	
	/**
	 * Unmapped style codes, such as 0, are written as "none".
	 */
	private String getMarkerStyle(short sStyle)
	{
		switch (sStyle)
		{
			case 1:
				return "square";
				
			case 2:
				return "diamond";
				
			case 3:
				return "triangle";
				
			case 4:
				return "x";
				
			case 5:
				return "star";
				
			case 6:
				return "dowjonesclose";
				
			case 7:
				return "stddeviation";
				
			case 8:
				return "circle";
				
			case 9:
				return "plus";
				
			case 10:
				return "downtriangle";
				
			case 11:
				return "dowjonesopen";
				
			default:
				return "none";
		}
	}
	
	/**
	 * Both up and down bars are skipped together when open-close bars are hidden. When visible,
	 * the element is always written, and a format is added only for a non-default backdrop, using
	 * the bars' own automatic palette indexes for an automatic fill.
	 */
	private void writeOpenCloseBars(Node node, StockOptionsImpl stock, String strBarsName, 
		boolean bUp)
	{
		if (!stock.m_bOpenCloseBarsVisible) return;
		
		Element openCloseBarEl = createElement(strBarsName, node);
		OpenCloseBarImpl bars = bUp ? stock.m_upBars : stock.m_downBars;
		
		if (!bars.isDefaultBackDropFormat(false))
		{
			Element formatEl = createFormatElement(openCloseBarEl);
			writeFill(formatEl, bars.m_fill, false,
				bars.getAutoPaletteForeColorIndex(),
				bars.getAutoPaletteBackColorIndex());
			writeLineStyle(formatEl, bars.m_line);
		}
	}
	
	/**
	 * Orientation type 4 writes the numeric orientation value as element text with no type
	 * attribute; every other type is written by name.
	 */
	private void writeOrientation(Node node, MFTextStyle textStyle)
	{
		Element orientationEl = createElement("orientation", node);
		
		int orientationType = textStyle.getOrientationType();
		if (orientationType == 4)
		{
			// explicit angle is written as the element text
			appendText(textStyle.getOrientationValue(), orientationEl);
		}
		else
		{
			orientationEl.setAttribute("type", getOrientation(orientationType));
		}
	}
	
	/**
	 * Writes the "plot" element with children in this order: 3-D settings, backdrop format, series
	 * data, data label lines, axes, then plot group and series presentation.
	 */
	private void writePlot(Node node)
	{
		Element plotEl = createElement("plot", node);
		
		// plot group properties
		if (m_plot.m_sEmptyValuesType != 0) 
		{
			plotEl.setAttribute("emptyvalue", getEmptyValue(m_plot.m_sEmptyValuesType));
		}
		
		// A y-axis count of 1 is the value left unwritten, and the count is written only for
		// charts that use axes.
		if (m_chart.usesAxes() && m_plot.getYAxisCount() != 1) 
			plotEl.setAttribute("yaxiscount", m_plot.getYAxisCount());
		
		writeThreed(plotEl);
		
		// manual location is not written
		if (!m_plot.m_label.m_location.isAuto()) 
		{
		}
		
		// backdrop format
		BackDropImpl backDrop = m_plot.m_label;
		// Unlike the chart and legend formats, this format element is created under the plot
		// directly and only when the backdrop is not default.
		if (!backDrop.isDefaultBackDropFormat(true))
		{
			Element formatEl = createFormatElement(plotEl);
			writeFill(formatEl, backDrop.m_fill, backDrop.m_line.isShadow());
			writeLineStyle(formatEl, backDrop.m_line);
		}
		
		// write series data
		writeSeriesData(plotEl);
		
		// write data label lines (if possible)
		if (m_chart.usesDataLabelLines())
		writeLines(plotEl, m_plot.m_dataLabelLines, "datalabellines");
		
		// series axis elements
		writeAxes(plotEl);
		
		// series plot group/group elements
		writeSeriesPlotGroups(plotEl);
	}
	
	/**
	 * Writes one "series" element per series with its id, name and data points. The id is the loop
	 * position, which is also the id used to fetch the series and its name from the data source.
	 */
	private void writeSeriesData(Node node)
	{
		if (!m_bWriteData) return;
		
		int iNumSeries = m_plot.getSeriesCount();
		for (int iSeries = 0; iSeries < iNumSeries; iSeries++)
		{
			Element seriesEl = createElement("series", node);
			SeriesImpl series = m_plot.getSeriesImplFromID(iSeries);
			
			// write series id
			seriesEl.setAttribute("id", iSeries);
			
			// write series name
			Value value = m_datasource.getSeriesNameValue(iSeries);
			String name = getValueString(value);
			// A null data source name leaves out the attribute; a name formatted to an empty
			// string is still written.
			if (name != null)
			{
				seriesEl.setAttribute("name", name);
			}
			
			// write series data points
			writeDataPointData(seriesEl, series);
		}
	}
	
	/**
	 * Writes nothing for an invisible series label; otherwise position and type are always written
	 * and the format only when the label differs from its default.
	 */
	private void writeSeriesDataLabelPresentation(Node node, SeriesImpl series)
	{
		DataLabelImpl seriesDataLabel = series.m_dataLabel;
		if (!seriesDataLabel.isVisible()) return;
		
		Element dataLabelEl = createElement("datalabel", node);
		
		LabelImpl label = seriesDataLabel.getLabelImpl();
		DataLabelStyleImpl dataLabelStyle = seriesDataLabel.getStyleImpl();
		
		dataLabelEl.setAttribute("position", getDataLabelPosition(dataLabelStyle.m_sPosition));
		dataLabelEl.setAttribute("type", getDataLabelType(dataLabelStyle.m_sType));
		if (dataLabelStyle.m_separator != null)
		{
			dataLabelEl.setAttribute("separator", dataLabelStyle.m_separator);
		}
		
		if (!label.isDefaultLabelFormat())
		{
			writeDataLabelFormat(dataLabelEl, label);
		}
	}
	
	/**
	 * The automatic fill uses the series' auto palette index as foreground and 9 as background.
	 */
	private void writeSeriesBackDrop(Element seriesEl, SeriesImpl series)
	{
		if (series.isDefaultBackDrop()) return;
		Element formatEl = createFormatElement(seriesEl);
		writeFill(formatEl, series.m_backDrop.m_fill, false,
			series.getAutoPaletteIndex(), 9);
		writeLineStyle(formatEl, series.m_backDrop.m_line);
	}
	
	/**
	 * Stock groups first write a "stockoptions" element each. If the groups form a recognised
	 * stock layout, a single "stock" element then lists the series by role; otherwise each plot
	 * group writes its options followed by its series presentations.
	 */
	private void writeSeriesPlotGroups(Node node)
	{
		boolean bStockSeries = false;

		Array plotGroups = m_plot.getPlotGroups(false);
		int iNumPlotGroups = plotGroups.getSize();
		
		// stock options are written before the series
		for (int iPlotGroup = 0; iPlotGroup < iNumPlotGroups; iPlotGroup++)
		{
			 PlotGroupImpl plotGroup =
				(PlotGroupImpl)plotGroups.getObject(iPlotGroup);
			
			if (!plotGroup.doStockOptions()) continue;
			
			bStockSeries = true;
			writeStockSeriesPlotGroupPresentation(node, plotGroup);
		}
		
		// When stock options were written but isStockGroups rejects the layout, the generic path
		// below is still taken, so both stockoptions and per-group elements appear.
		if (bStockSeries && isStockGroups(plotGroups))
		{
			Element stockEl = createElement("stock", node);
			
			for (int iPlotGroup = 0; iPlotGroup < iNumPlotGroups; iPlotGroup++)
			{
				 PlotGroupImpl plotGroup =
					(PlotGroupImpl)plotGroups.getObject(iPlotGroup);
				
				if (plotGroup.isStockColumn())
				{
					writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(0), "volume");
				}
				else
				{
					assert (plotGroup.isStockLine());
					
					// Roles follow series order: 2 series give high and low, 3 give high, low and
					// close, 4 give open, high, low and close. Any other count writes no series
					// for that group.
					switch (plotGroup.getSeriesCount())
					{
						case 2:
							// write high and low
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(0), "high");
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(1), "low");
							break;
							
						case 3:
							// write high, low, close
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(0), "high");
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(1), "low");
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(2), "close");
							break;
							
						case 4:
							// write open, high, low, close
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(0), "open");
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(1), "high");
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(2), "low");
							writeStockSeriesPresentation(stockEl, plotGroup.getSeriesImpl(3), "close");
							break;
					}
				}
			}
		}
		else
		{
			// write each plot group and each series
			for (int iPlotGroup = 0; iPlotGroup < iNumPlotGroups; iPlotGroup++)
			{
				 PlotGroupImpl plotGroup =
					(PlotGroupImpl)plotGroups.getObject(iPlotGroup);
				
				writeSeriesPlotGroupPresentation(node, plotGroup);
				
				int iNumSeries = plotGroup.getSeriesCount();
				for (int iSeries = 0; iSeries < iNumSeries; iSeries++)
				{
					writeSeriesPresentation(node, plotGroup.getSeriesImpl(iSeries));
				}
			}
		}
	}
	
	/**
	 * The element name comes from the plot group type. yaxisindex is written only for groups on a
	 * secondary axes set, and each type then writes its own options, mostly only when they differ
	 * from the default compared against.
	 */
	private void writeSeriesPlotGroupPresentation(Node node, PlotGroupImpl plotGroup)
	{
		Element plotGroupEl = createElement(getPlotGroupElementName(plotGroup), node);
		
		if (plotGroup.getAxesIndex() != 0)
		{
			plotGroupEl.setAttribute("yaxisindex", plotGroup.getAxesIndex());
		}
		
		switch (plotGroup.getType())
		{
			// Bar (4) shares the column handling (0).
			case 4:
				// no break
			case 0:
				if (plotGroup.m_iBarGapRatio != 0)
				{
					plotGroupEl.setAttribute("bargapratio", plotGroup.m_iBarGapRatio);
				}
				writeXGapRatio(plotGroupEl, plotGroup);
				writeStackedPercent(plotGroupEl, plotGroup);
				if (plotGroup.usesSeriesLines()) 
				{
					writeLines(plotGroupEl, plotGroup.m_seriesLines, "serieslines");
				}
				break;
				
			case 2:
			case 1:
			case 3:
				writeStackedPercent(plotGroupEl, plotGroup);
				break;
				
			case 9:
				if (plotGroup.m_iBubbleSize != 100)
				{
					plotGroupEl.setAttribute("bubblesize", plotGroup.m_iBubbleSize);
				}
				break;
				
			case 8:
				break;
				
			case 6:
				// For pies, weighting is written only when true, fixed size only when not -1, and
				// maximum shrink only when not 35 percent.
				if (plotGroup.m_bPieWeighting)
				{
					plotGroupEl.setAttribute("weighting", plotGroup.m_bPieWeighting);
				}
				if (plotGroup.m_iFixedPieWidth != -1)
				{
					plotGroupEl.setAttribute("fixedsize", plotGroup.m_iFixedPieWidth);
				}
				if (plotGroup.m_iMaxPieShrinkPercent != 35)
				{
					plotGroupEl.setAttribute("maxshrinkpercent", plotGroup.m_iMaxPieShrinkPercent);
				}
				writeStartAngle(plotGroupEl, plotGroup);
				writeVaryColors(plotGroupEl, plotGroup);
				break;
				
			case 7:
				if (plotGroup.m_iDoughnutPercent != 50)
				{
					plotGroupEl.setAttribute("doughnuthole", plotGroup.m_iDoughnutPercent);
				}
				writeStartAngle(plotGroupEl, plotGroup);
				writeVaryColors(plotGroupEl, plotGroup);
				break;
				
			case 10:
				// Split types 1 (value), 2 (percent) and 3 (custom) write a splittype name; any
				// other type writes only the split position, and only when it is not 2.
				switch (plotGroup.getBOPPOPSplitType())
				{
					case 1:
						plotGroupEl.setAttribute("splittype", getBopPopSplitType(plotGroup.m_boppop.m_sSplitType));
						
						// optionally write split value
						if (plotGroup.m_boppop.m_dSplitValue != 0)
						{
							plotGroupEl.setAttribute("splitvalue", plotGroup.m_boppop.m_dSplitValue);
						}
						break;
					case 2:
						plotGroupEl.setAttribute("splittype", getBopPopSplitType(plotGroup.m_boppop.m_sSplitType));
						
						// optionally write split percent
						if (plotGroup.m_boppop.m_iSplitPercent != 33)
						{
							plotGroupEl.setAttribute("splitpercent", plotGroup.m_boppop.m_iSplitPercent);
						}
						break;
					case 3:
						plotGroupEl.setAttribute("splittype", getBopPopSplitType(plotGroup.m_boppop.m_sSplitType));
						break;
						
					default:
						// optionally write split position
						if (plotGroup.m_boppop.m_iSplitPosition != 2)
						{
							plotGroupEl.setAttribute("splitposition", plotGroup.m_boppop.m_iSplitPosition);
						}
						break;
				}
				// optionally write size
				if (plotGroup.m_boppop.m_iSizePercent != 75)
				{
					plotGroupEl.setAttribute("size", plotGroup.m_boppop.m_iSizePercent);
				}
				
				writeVaryColors(plotGroupEl, plotGroup);
				// optionally write appearance
				if (!plotGroup.m_boppop.m_bBarOfPie)
				{
					plotGroupEl.setAttribute("barofpie", plotGroup.m_boppop.m_bBarOfPie);
				}
				
				// optionally write gap ratio
				if (plotGroup.m_boppop.m_iGapRatio != 100)
				{
					plotGroupEl.setAttribute("gapwidth", plotGroup.m_boppop.m_iGapRatio);
				}
				
				// write connecting lines
				writeLines(plotGroupEl, plotGroup.m_seriesLines, "serieslines");
				break;
			
			default:
				assert(false);
		}
	}
	
	/**
	 * Creates the per-series element named by series type, writes the type-specific options, then
	 * the series data label, trend lines and point-level presentation in that order.
	 */
	private void writeSeriesPresentation(Node node, SeriesImpl series)
	{
		Element seriesEl = createSeriesElement(node, series,
			getSeriesElementName(series));
		
		switch (series.getType())
		{
			case 0:
				// no break
			case 4:
				if (series.m_bBarAsLine)
				{
					seriesEl.setAttribute("showbarsasline", series.m_bBarAsLine);
				}
				// Top ratio and number of sides apply only in 3-D and only when not default.
				if (do3Dimensional())
				{
					if (!series.isDefaultTopRatio()) 
						seriesEl.setAttribute("topratio", series.m_iTopRatio);
					if (!series.isDefaultNumSides())
						seriesEl.setAttribute("numsides", series.m_iNumSides);
				}
				
				writeSeriesBackDrop(seriesEl, series);
				break;
			
			case 2:
				writeSeriesBackDrop(seriesEl, series);
				break;
			
			case 1:
				// no break
			case 8:
				// As with data points, 3-D line and scatter series use the backdrop format, while
				// 2-D ones get a line style and marker format when either differs from default.
				if (do3Dimensional())
				{
					writeSeriesBackDrop(seriesEl, series);
				}
				else
				{
					if (!series.isDefaultBackDrop() || !series.isDefaultMarker())
					{
						Element formatEl = createFormatElement(seriesEl);
						LineStyle line = getSeriesLineStyle(series);
						writeLineStyle(formatEl, line);
						writeMarker(formatEl, series.m_marker, series.getIndex());
					}
				}
				break;

			case 6:
				// no break
			case 10:
				// no break
			case 7:
				if (!series.isDefaultExplosion())
				{
					Element explodeEl = createElement("explosion", seriesEl);
					// The explosion text comes from the plot's explosion value, not from a
					// per-series field.
					appendText(m_plot.m_iExplosion, explodeEl);
				}
				writeSeriesBackDrop(seriesEl, series);
				break;
			
			case 3:
				writeSeriesBackDrop(seriesEl, series);
				break;
			
			case 9:
				writeSeriesBackDrop(seriesEl, series);
				break;
				
			default:
				assert(false);
		}
		
		writeSeriesDataLabelPresentation(seriesEl, series);
		writeTrendLines(seriesEl, series);
		
		writeDataPointPresentation(seriesEl, series);
	}
	
	/**
	 * Stock series are named by role (open, high, low, close or volume) instead of chart type.
	 * Column series write their backdrop and line series their marker only; no line style is
	 * written for stock lines.
	 */
	private void writeStockSeriesPresentation(Node node, SeriesImpl series, String strType)
	{
		Element stockEl = createSeriesElement(node, series, strType);
		
		switch (series.getType())
		{
			case 0:
				writeSeriesBackDrop(stockEl, series);
				break;
				
			case 1:
				if (!series.isDefaultMarker())
				{
					Element formatEl = createFormatElement(stockEl);
					writeMarker(formatEl, series.m_marker,series.getIndex());
				}
				break;
			
			default:
				assert(false);
		}
		
		writeSeriesDataLabelPresentation(stockEl, series);
		writeTrendLines(stockEl, series);
		
		writeDataPointPresentation(stockEl, series);
	}
	
	/**
	 * Children are written in the order gap ratio, down bars, drop lines, high-low lines, up bars.
	 */
	private void writeStockSeriesPlotGroupPresentation(Node node, PlotGroupImpl plotGroup)
	{
		StockOptionsImpl stock = plotGroup.m_stock;
		Element stockEl = createElement("stockoptions", node);
		
		if (plotGroup.getAxesIndex() != 0)
		{
			stockEl.setAttribute("yaxisindex", plotGroup.getAxesIndex());
		}
		
		writeXGapRatio(stockEl, plotGroup);
		writeOpenCloseBars(stockEl, stock, "downbars", false);
		
		writeLines(stockEl, stock.m_dropLines, "droplines");
		writeLines(stockEl, stock.m_highLowLines, "highlowlines");
		
		writeOpenCloseBars(stockEl, stock, "upbars", true);
	}
	
	/**
	 * Each flag is written only when true, so a stacked percent group writes both.
	 */
	private void writeStackedPercent(Element plotGroupEl, PlotGroupImpl plotGroup)
	{
		if (plotGroup.m_bStacked)
		{
			plotGroupEl.setAttribute("stacked", plotGroup.m_bStacked);
		}
		
		if (plotGroup.m_bPercent)
		{
			plotGroupEl.setAttribute("percent", plotGroup.m_bPercent);
		}
	}
	
	private void writeStartAngle(Element plotGroupEl, PlotGroupImpl plotGroup)
	{
		if (plotGroup.m_iStartAngle != 0)
		{
			plotGroupEl.setAttribute("startangle", plotGroup.m_iStartAngle);
		}
	}
	
	/**
	 * Writes nothing for an invisible title. With data writing on, the text comes from the data
	 * source; any title other than the chart's own is treated as an axis title and looked up by
	 * its axis type and index.
	 */
	private void writeTitle(Node node, TitleImpl title)
	{
		if (title.isVisible())
		{
			Element titleEl = createElement("title", node);
		
			// set value specified in the datasource
			if (m_bWriteData)
			{
				Value value;
				
				if (title == m_chart.m_title)
				{
					// chart title
					value = m_datasource.getTitleValue();
				}
				else
				{
					// axis title
					AxisImpl axis = ((AxisTitleImpl) title).m_axis;
					value = m_datasource.getAxisTitleValue(axis.getType(), axis.getIndex());
				}
				String text = getValueString(value);
				appendText(text, titleEl);
			}
			
			// write font and fill
			Element formatEl;
			// Built detached and attached by checkAppendElement only if fill, font, alignment or
			// orientation added a child.
			formatEl = createFormatElement();
			
			if (!title.isDefaultBackDropFormat(true))
			{
				writeFill(formatEl, title.m_fill, title.m_line.isShadow());
				writeLineStyle(formatEl, title.m_line);
			}
			
			writeFont(formatEl, title);
			
			if (!title.isDefaultAlignment())
			{
				writeAlignment(formatEl, title.m_textStyle);
			}
			
			if (!title.isDefaultOrientation())
			{
				writeOrientation(formatEl, title.m_textStyle);
			}
			
			checkAppendElement(titleEl, formatEl);
			
			// manual location is not written
			if (!title.m_location.isAutoLocation()) 
			{
			}
		}
	}
	
	/**
	 * Writes a "threed" element only for 3-D charts. Numeric settings are written when they differ
	 * from the defaults compared here (rotation 20, elevation 15, distance 30, and 100 for the
	 * ratios), perspective and clustering only when true, and auto scaling only when false.
	 */
	private void writeThreed(Node node)
	{
		if (!do3Dimensional()) return;
		
		ThreedImpl threed = m_plot.m_threed;
		Element threedEl = createElement("threed", node);
		
		// write properties that have changed from default
		if (threed.m_iRotation != 20)
			threedEl.setAttribute("rotation", threed.m_iRotation);
		if (threed.m_iElevation != 15)
			threedEl.setAttribute("elevation", threed.m_iElevation);
		if (threed.m_iDistance != 30)
			threedEl.setAttribute("distance", threed.m_iDistance);
		if (threed.m_iHeightRatio != 100)
			threedEl.setAttribute("heightratio", threed.m_iHeightRatio);
		if (threed.m_iDepthRatio != 100)
			threedEl.setAttribute("depthratio", threed.m_iDepthRatio);
		if (threed.m_iZGapRatio != 100)
			threedEl.setAttribute("zgapratio", threed.m_iZGapRatio);
		if (threed.m_bUsePerspective)
			threedEl.setAttribute("perspective", threed.m_bUsePerspective);
		if (threed.m_bClustered)
			threedEl.setAttribute("clustered", threed.m_bClustered);
		
		if (!threed.m_bAutoScaling)
			threedEl.setAttribute("autoscaling", threed.m_bAutoScaling);
		
		Element wallEl;
		Element formatEl;
		
		// write walls
		WallImpl walls = m_plot.m_walls;
		// Walls use the default automatic fill indexes, while the floor below uses its own
		// automatic palette indexes.
		if (!walls.isDefaultBackDropFormat(false))
		{
			wallEl = createElement("walls", threedEl);
			formatEl = createFormatElement(wallEl);
			
			writeFill(formatEl, walls.m_fill);
			writeLineStyle(formatEl, walls.m_line);
		}
		
		// write floor
		WallImpl floor = m_plot.m_floor;
		if (!floor.isDefaultBackDropFormat(false))
		{
			wallEl = createElement("floor", threedEl);
			formatEl = createFormatElement(wallEl);
			
			writeFill(formatEl, floor.m_fill, false,
				floor.getAutoPaletteForeColorIndex(),
				floor.getAutoPaletteBackColorIndex());
			writeLineStyle(formatEl, floor.m_line);
		}
	}
	
	/**
	 * Nothing is written when the series' plot group does not use trend lines. Each trend line
	 * gets its loop position as id, its type, and optional attributes that differ from defaults:
	 * order and period 2, forecasts 0.
	 */
	private void writeTrendLines(Node node, SeriesImpl series)
	{
		PlotGroupImpl plotGroup = series.getPlotGroupImpl();
		if (!plotGroup.usesTrendLines()) return;
		
		int iTrendLine;
		TrendLineImpl trend;
		int iNumTrendLines;
		Element trendEl;
		
		iNumTrendLines = series.getTrendLineCount();
		
		for (iTrendLine = 0; iTrendLine < iNumTrendLines; iTrendLine++)
		{
			trendEl = createElement("trendline", node);
			trend = series.getTrendLineImpl(iTrendLine);
			
			trendEl.setAttribute("type", getTrendLineType(trend.getType()));
			trendEl.setAttribute("id", iTrendLine);
			// The intercept is written only when it is fixed rather than automatic.
			if (!trend.isAutoIntercept())
			{
				trendEl.setAttribute("intercept", trend.m_dIntercept);
			}
			
			// optional meta info (use defaults if not present)
			if (trend.m_iOrder != 2)
				trendEl.setAttribute("order", trend.m_iOrder);
			if (trend.m_iPeriod != 2)
				trendEl.setAttribute("period", trend.m_iPeriod);
			if (!trend.isAutoText())
				trendEl.setAttribute("name", trend.getName());
			if (trend.m_dForecastForward != 0)
				trendEl.setAttribute("forecastforward", trend.m_dForecastForward);
			if (trend.m_dForecastBackward != 0)
				trendEl.setAttribute("forecastbackward", trend.m_dForecastBackward);
			
			// optional format
			if (!trend.isDefaultFormat())
			{
				writeLineStyle(createFormatElement(trendEl), trend.m_line);
			}
		}
	}
	
	/**
	 * A value format linked to the source is not written; an unlinked one is turned into its
	 * pattern text through the group with a fixed locale id and written as element text.
	 */
	private void writeValueFormat(Node node, LabelImpl label)
	{
		if (!label.m_bValueFormatLinked)
		{
			assert(label.m_valueFormat != null);
			
			Element valueFormatEl = createElement("valueformat", node);
			
			Group group = getGroup();

			label.m_valueFormat.unparse(group, group.getBasicLocaleInfo(1073807362), m_frmtBuffer);
			// m_frmtBuffer is copied into a String here before any later helper can overwrite it.
			appendText(m_frmtBuffer.toString(), valueFormatEl);
		}
	}
	
	private void writeVaryColors(Element plotGroupEl, PlotGroupImpl plotGroup)
	{
		if (plotGroup.m_bVaryColors)			// Pie, Doughnut, BoP/PoP
		{
			plotGroupEl.setAttribute("varycolors", plotGroup.m_bVaryColors);
		}
	}
	
	private void writeXGapRatio(Element plotGroupEl, PlotGroupImpl plotGroup)
	{
		if (plotGroup.m_iXGapRatio != 100)	// Column/Bar Stock
		{
			plotGroupEl.setAttribute("xgapratio", plotGroup.m_iXGapRatio);
		}
	}
	
	/**
	 * Writes one colour channel as two hex characters into buffer. The scratch buffer is reset,
	 * the value is appended in hex, and when that leaves more than two characters the copy starts
	 * at offset 1, else at 0, so exactly two characters are appended.
	 */
	private void appendHex(int iValue, FormatBuffer buffer)
	{
		m_frmtBuffer2.init('0');
		m_frmtBuffer2.appendHex(iValue);

		int offset;
		if (m_frmtBuffer2.length() > 2)
			offset = 1; 
		else
			offset = 0;
		buffer.append(m_frmtBuffer2, offset, 2);
	}
	
	/**
	 * A number value is written from its numeric field; any other type is written as formatted
	 * text. The "type" attribute is written only when the value's kind differs from the context
	 * type, 1 for number and 2 for text, so valueType 2 with a numeric value writes type="number".
	 */
	private void appendValue(Value value, Element parent, short valueType)
	{
		switch (value == null ? valueType : value.getType())
		{
			case 1:
				/* NUMBER VALUE */
				
				// write explicit type attribute if not already implied by context
				if (valueType != 1)
				{
					parent.setAttribute("type", "number");
				}
				
				appendText(value.m_nNumber, parent);
				break;
				
			default:
				/* TEXT VALUE */
				
				// write explicit type attribute if not already implied by context
				if (valueType != 2)
				{
					parent.setAttribute("type", "text");
				}
				
				// write value of element
				value.getText(m_frmtBuffer, getGroup());
				appendText(m_frmtBuffer.toString(), parent);
				break;
		}
	}
	
	/**
	 * Value slot 0 becomes "yvalue", 1 "xvalue" and 2 "sizevalue". Null or empty (type 0) values
	 * write nothing, and a value is always written as its number.
	 */
	private void createDataPointValue(Node node, int iSeries, int iPoint, int iType)
	{
		String strName;
		
		switch (iType)
		{
			case 0:
				strName = "yvalue";
				break;
				
			case 1:
				strName = "xvalue";
				break;
				
			case 2:
				strName = "sizevalue";
				break;
				
			default:
				strName = null;
				assert(false);
		}
		
		Value value = m_datasource.getDataPointValue(iSeries, iPoint, iType);
		if (value == null || value.getType() == 0) return;
		
		Element newEl = createElement(strName, node);
		appendText(value.m_nNumber, newEl);
	}
	
	/**
	 * The element is created without a parent; checkAppendElement decides later whether it is
	 * attached.
	 */
	private Element createFormatElement()
	{
		return createElement("format");
	}
	
	private Element createFormatElement(Node node)
	{
		return createElement("format", node);
	}
	
	/**
	 * Every series element carries its series index, plus yaxisindex when the series sits on a
	 * secondary axes set, which the assertion says only charts with axes may have.
	 */
	private Element createSeriesElement(Node node, SeriesImpl series, 
		String strElement)
	{
		Element seriesEl = createElement(strElement, node);
		
		seriesEl.setAttribute("seriesid", series.getIndex());
		
		if (series.getAxesIndex() != 0)
		{
			assert(m_chart.usesAxes());
			seriesEl.setAttribute("yaxisindex", series.getAxesIndex());
		}
		
		return seriesEl;
	}
	
	/**
	 * Attaches el only when it has at least one child, so default formats leave no empty element;
	 * a childless el is only traced and dropped.
	 */
	private void checkAppendElement(Node node, Element el)
	{
		if (el.getFirstChild() != null)
		{
			node.appendChild(el);
		}
		else
		{
			Debug.actraceSimple("No children in element");
		}
	}
	
	/**
	 * Looks up the palette entry and writes its red, green and blue channels as two hex digits
	 * each, giving six characters such as "FF8000". m_frmtBuffer is cleared first and the String
	 * is taken before any caller writes it again.
	 */
	private String getRGBHexString(int iPaletteIndex)
	{
		// get color
		int rgbColor = getPalette().getRGB(iPaletteIndex);
		
		m_frmtBuffer.clear();
		
		// get hex values
		appendHex(PaletteImpl.getRValue(rgbColor), m_frmtBuffer);
		appendHex(PaletteImpl.getGValue(rgbColor), m_frmtBuffer);
		appendHex(PaletteImpl.getBValue(rgbColor), m_frmtBuffer);
		
		return m_frmtBuffer.toString();
	}
	
	/**
	 * An automatic point line is replaced by the series auto line style for the point's auto
	 * index; an explicit line is returned as is.
	 */
	private LineStyle getDataPointLineStyle(DataPointImpl dataPoint)
	{
		LineStyle line = dataPoint.getBackDropImpl().m_line;
		return line.isAuto() ? 
			Helpers.getSeriesAutoLineStyle(dataPoint.getAutoIndex()) : line;
	}
	
	/**
	 * Same choice as for data points, but the auto style is picked by series index.
	 */
	private LineStyle getSeriesLineStyle(SeriesImpl series)
	{
		LineStyle line = series.m_backDrop.m_line;
		return line.isAuto() ? 
			Helpers.getSeriesAutoLineStyle(series.getIndex()) : line;
	}

	/**
	 * Returns null for a null value, which callers use to leave out a name; otherwise the
	 * formatted text copied out of m_frmtBuffer.
	 */
	private String getValueString(Value value)
	{
		String text;
		
		if (value != null)
		{
			value.getFormattedText(m_frmtBuffer, getGroup());
			text = m_frmtBuffer.toString();
		}
		else
		{
			text = null;
		}
		
		return text;
	}

	/**
	 * Axis type 1 is "yaxis", 2 "zaxis", and any other value "xaxis".
	 */
	private String getAxisType(short sAxisType)
	{
		switch (sAxisType)
		{
			case 1:
				return "yaxis";
			
			case 2:
				return "zaxis";
				
			default:
				return "xaxis";
		}
	}
	
	/**
	 * Type 0 and any unknown value both give "position".
	 */
	private String getBopPopSplitType(short sSplitType)
	{
		switch (sSplitType)
		{
			case 0:
				return "position";
				
			case 1:
				return "value";
				
			case 2:
				return "percent";
				
			case 3:
				return "custom";
				
			default:
				return "position";							
		}
	}
	
	/**
	 * Type 3 and any unmapped type both give "days".
	 */
	private String getTimeUnit(short iType)
	{
		if (iType == 0) 
		{
			return "seconds";
		}
		else if (iType == 1) 
		{
			return "minutes";
		}
		else if (iType == 2) 
		{
			return "hours";
		}
		else if (iType == 4) 
		{
			return "weeks";
		}
		else if (iType == 5) 
		{
			return "months";
		}
		else if (iType == 6) 
		{
			return "quarters";
		}
		else if (iType == 7) 
		{
			return "years";
		}
		else
		{
			return "days";
		}
	}
	
	/**
	 * Unmapped positions, including 10, are written as "default".
	 */
	private String getDataLabelPosition(short sPosition)
	{
		switch(sPosition)
		{
			case 1:
				return "outside";
			
			case 2:
				return "inside";
			
			case 3:
				return "center";
			
			case 4:
				return "axis";
			
			case 5:
				return "above";
			
			case 6:
				return "below";
			
			case 7:
				return "left";
			
			case 8:
				return "right";
			
			case 9:
				return "auto";
			
			case 11:
				return "stacked";
			
			default:
				return "default";
		}
	}
	
	/**
	 * Joins the names of the set bit flags with ';' in a fixed order. For example 6 (bits 2 and 4)
	 * gives "category;value", and 0 gives "none". The separator test uses length greater than 1,
	 * which holds once any name has been added.
	 */
	private String getDataLabelType(short sType)
	{
		String type = "";
		
		if ((sType & 1) != 0) 
		{
			type += "seriesname";
		}
		if ((sType & 2) != 0)
		{
			if (type.length() > 1) type += ';';
			type += "category";
		}
		if ((sType & 4) != 0)
		{
			if (type.length() > 1) type += ';';
			type += "value";
		}
		if ((sType & 8) != 0) 
		{
			if (type.length() > 1) type += ';';
			type += "percent";
		}
		if ((sType & 0x10) != 0) 
		{
			if (type.length() > 1) type += ';';
			type += "bubblesize";
		}
		
		if (type.length() > 1)
		{
			return type;
		}
		else
		{
			return "none";
		}
	}
	
	private String getEmptyValue(short sEmptyValuesType)
	{
		switch (sEmptyValuesType)
		{
			case 1:
				return "zero";
				
			case 2:
				return "interpolated";
				
			default:
				return "none";
		}
	}
	
	/**
	 * Codes 5 and 7 both give "justify"; unmapped codes give "left".
	 */
	private String getHorizAlignment(int iAlignment)
	{
		switch (iAlignment)
		{
			case 2:
				return "center";
				
			case 3:
				return "right";			

			case 5:
				// no break;
			case 7:
				return "justify";

			default:
				return "left";
		}
	}
	
	/**
	 * Unmapped placement codes, such as 3, are written as "right".
	 */
	private String getLegendPlacement(short sPlacement)
	{
		switch (sPlacement)
		{
			case 2:
				return "top";
				
			case 0:
				return "bottom";
				
			case 4:
				return "left";
				
			case 1:
				return "corner";
				
			case 5:
				return "topright";
				
			case 8:
				return "topleft";
				
			case 6:
				return "bottomright";
				
			case 9:
				return "bottomleft";
				
			default:
				return "right";
		}
	}
	
	/**
	 * Types 0 and 4 and other unmapped types give "none"; type 4 never reaches here because
	 * writeOrientation writes it as a number.
	 */
	private String getOrientation(int iOrientationType)
	{
		switch (iOrientationType)
		{
			case 1:
				return "toptobottom";
				
			case 3:
				return "clockwise";
				
			case 2:
				return "counterclockwise";
				
			default:
				return "none";
		}
	}
	
	/**
	 * Unknown plot group types assert and return null.
	 */
	private String getPlotGroupElementName(PlotGroupImpl plotGroup)
	{
		switch (plotGroup.getType())
		{
			case 2:
				return "areaoptions";

			case 4:
				return "baroptions";
				
			case 10:
				return "boppopoptions";
				
			case 0:
				return "columnoptions";
				
			case 9:
				return "bubbleoptions";
				
			case 7:
				return "doughnutoptions";
				
			case 1:
				return "lineoptions";
				
			case 6:
				return "pieoptions";
				
			case 8:
				return "scatteroptions";
				
			case 3:
				return "stepoptions";
				
			default:
				assert(false);
				return null;
		}
	}
	
	private String getReadingOrder(int iReadingOrderType)
	{
		switch (iReadingOrderType)
		{
			case 1:
				return "lefttoright";
				
			case 2:
				return "righttoleft";
				
			default:
				return "context";
		}
	}
	
	/**
	 * Uses the same type codes as getPlotGroupElementName; unknown types assert and return null.
	 */
	private String getSeriesElementName(SeriesImpl series)
	{
		switch (series.getType())
		{
			case 2:
				return "area";

			case 4:
				return "bar";
				
			case 10:
				return "boppop";
				
			case 0:
				return "column";
				
			case 9:
				return "bubble";
				
			case 7:
				return "doughnut";
				
			case 1:
				return "line";
				
			case 6:
				return "pie";
				
			case 8:
				return "scatter";
				
			case 3:
				return "step";
				
			default:
				assert(false);
				return null;
		}
	}
	
	private String getTickStyle(short sStyle)
	{
		switch (sStyle)
		{
			case 1:
				return "inside";
				
			case 2:
				return "outside";
				
			case 3:
				return "cross";

			default:
				return "none";
		}
	}
	
	private String getTickLabelPosition(short sPosition)
	{
		switch (sPosition)
		{
			case 1:
				return "low";
				
			case 2:
				return "high";
				
			case 3:
				return "nexttoaxis";
				
			default:
				return "none";
		}
	}
	
	private String getTrendLineType(short sType)
	{
		switch (sType)
		{
			case 1:
				return "exponential";
				
			case 2:
				return "logarithmic";
				
			case 3:
				return "power";
				
			case 0:
				return "polynomial";
				
			case 4:
				return "movingaverage";
				
			default:
				return "linear";
				
		}
	}
	
	/**
	 * Codes 3 and 4 both give "justify"; unmapped codes, including 1, give "center".
	 */
	private String getVertAlignment(int iAlignment)
	{
		switch (iAlignment)
		{
			case 0:
				return "top";

			case 3:
				// no break;
			case 4:
				return "justify";
				
			case 2:
				return "bottom";
				
			default:
				return "center";			

		}
	}
	
	/**
	 * Accepts exactly two layouts: one stock line group, or two groups made of one stock column
	 * and one stock line in either order. Any other group count, or three groups, returns false.
	 */
	private boolean isStockGroups(Array plotGroups)
	{
		int nCount = plotGroups.getSize();
		if (nCount == 1)
		{
			return ((PlotGroupImpl)plotGroups.getObject(0)).isStockLine();
		}
		else if (nCount == 2)
		{
			PlotGroupImpl plotGroup0 = (PlotGroupImpl)plotGroups.getObject(0);
			PlotGroupImpl plotGroup1 = (PlotGroupImpl)plotGroups.getObject(1);
			return (plotGroup0.isStockColumn() && plotGroup1.isStockLine() ||
				plotGroup1.isStockColumn() && plotGroup0.isStockLine());
		}
		else return false;
	}
}
