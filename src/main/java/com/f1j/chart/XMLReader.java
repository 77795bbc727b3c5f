/*
 * Reads a chart definition from an XML stream into the chart bound by init, writing formats to
 * m_chart and m_plot and data values, names and titles to m_datasource. The read method parses the
 * document and hands off to readChart, which dispatches each top-level child by its index in
 * chartElementList; readPlot then dispatches plot children to series, plot group, axis and 3D
 * readers, and the legend is applied last. Inside one series presentation element, per-data-point
 * format and datalabel nodes are queued in m_xmlFormats and formatted together at the end of that
 * element. m_sLastChartType carries the first series type across the whole read so checkChartType
 * can promote the chart when types differ. readSetupInfo is a separate pass that only collects
 * size, DPI and locale settings and leaves the chart alone.
 */
package com.f1j.chart;

import com.obvivio.util.Debug;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.FontBasis;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Locale;
import com.f1j.util.ObjectArray;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;
import com.f1j.xml.dom.Element;
import com.f1j.xml.dom.Node;
import com.f1j.xml.dom.NodeList;

import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Adds reader state to XMLChartBase: m_xmlFormats holds the data point formats queued while one
 * series element is read, and m_sLastChartType remembers the first series type seen in the current
 * document.
 */
public class XMLReader extends XMLChartBase
{
    /**
     * Leaves the reader unbound; init must be called before read, because readChart and every
     * reader below it act on m_chart, m_plot and m_datasource.
     */
    public XMLReader()
    {
    }

    /**
     * Binds the reader to the given chart and resets it, passing false for bKeepDefault.
     */
    public XMLReader(Chart chart)
    {
        init(chart, false);
    }

    @Override
    public void init(Chart chart, boolean bKeepDefault)
    {
        // The base init runs first because the lines below act on m_chart and m_datasource, and
        // this class never assigns those fields itself.
        super.init(chart, bKeepDefault);

        // The chart is reset before reading, and font scaling and selections are switched off for
        // the chart being loaded.
        m_chart.init(false);

        m_chart.setAllowFontScale(false);
        m_chart.setAllowSelections(false);

        m_chart.clearDefaultFontBasis();

        // Emptying the data source means the values, names and titles that read stores start from
        // nothing instead of merging with an earlier document.
        m_datasource.clear();
    }

    /**
     * Parses the stream and collects only setup values into a new XMLSetupInfo, leaving the chart
     * untouched. Each attribute falls back to the value init() put into the field, so when
     * initDocument returns false, or an attribute is missing, the returned object simply carries
     * those starting values.
     */
    public XMLSetupInfo readSetupInfo(InputStream is) throws F1Exception
    {
        XMLSetupInfo setupInfo = new XMLSetupInfo();
        setupInfo.init();

        if (initDocument(is)) {
            NodeList nodeList = getDocumentElement().getChildNodes();
            int nChildren = nodeList.getLength();
            for (int i = 0; i < nChildren; i++) {
                Node child = nodeList.item(i);
                String nodeName = child.getNodeName();

                // Both handled elements write digit substitution and the two locale strings, under
                // different attribute names ("uilocale"/"ui", "formatlocale"/"format"); when both
                // appear, whichever comes later in the document wins for those three fields.
                // Indexes without a case are skipped.
                switch (chartElementList.find(nodeName)) {
                case 3:
                    {
                        setupInfo.m_iWidth = getIntegerAttribute(child, "width", setupInfo.m_iWidth);
                        setupInfo.m_iHeight = getIntegerAttribute(child, "height", setupInfo.m_iHeight);
                        setupInfo.m_iType = getIntegerAttribute(child, "type", setupInfo.m_iType);
                        setupInfo.m_iXDPI = getIntegerAttribute(child, "xdpi", setupInfo.m_iXDPI);
                        setupInfo.m_iYDPI = getIntegerAttribute(child, "ydpi", setupInfo.m_iYDPI);

                        // The narrowing cast keeps only the low 16 bits, so an attribute of 70000
                        // would be stored as 4464.
                        setupInfo.m_sDigitSubstitution = (short)getIntegerAttribute(child, "digitsubstitution", setupInfo.m_sDigitSubstitution);
                        setupInfo.m_strUILocale = getStringAttribute(child, "uilocale", setupInfo.m_strUILocale);
                        setupInfo.m_strFormatLocale = getStringAttribute(child, "formatlocale", setupInfo.m_strFormatLocale);

                        break;
                    }

                case 5:
                    {
                        setupInfo.m_sDigitSubstitution = (short)getIntegerAttribute(child, "digitsubstitution", setupInfo.m_sDigitSubstitution);
                        setupInfo.m_strUILocale = getStringAttribute(child, "ui", setupInfo.m_strUILocale);
                        setupInfo.m_strFormatLocale = getStringAttribute(child, "format", setupInfo.m_strFormatLocale);

                        break;
                    }
                }
            }
        }

        return setupInfo;
    }

    /**
     * When initDocument returns false nothing more is read and the chart keeps the reset state
     * from init.
     */
    public void read(InputStream is) throws F1Exception
    {
        if (initDocument(is)) {
            readChart();
        }
    }

    private void readChart()
    {
        // Reset at the start of each document so the first series presentation read sets the chart
        // type through checkChartType.
        m_sLastChartType = -1;

        ExtendedFeatures extInfo = m_chart.getExtendedFeatures();

        Element documentElement = getDocumentElement();
        // Missing name or description attributes set the value to null, clearing anything set
        // before.
        extInfo.setName(getStringAttribute(documentElement, "name", null));
        extInfo.setDescription(getStringAttribute(documentElement, "description", null));

        if (m_bJavaChart) {
            extInfo.initJavaCharts();
        }

        // Antialiasing is always written: it becomes false unless the root element says otherwise.
        m_chart.m_bAntiAliasing = getBooleanAttribute(documentElement, "antialias", false);

        NodeList nodeList = documentElement.getChildNodes();
        int nChildren = nodeList.getLength();
        // Holds the legend element until every other top-level child has been processed.
        Node legendNode = null;
        // Data label lines start at style 255; only a plot child handled by readLines replaces
        // this, and readLines first sets style 1 and then applies any format it finds.
        m_plot.m_dataLabelLines.m_line.setStyle(255);
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            // Each child name is looked up in chartElementList and its index selects the reader;
            // any index without a case is ignored, so unknown elements are skipped silently.
            switch (chartElementList.find(nodeName)) {
            case 7:
                {
                    // readTitle formats the chart title and returns its text as a Value, or null
                    // when there is no non-empty text, which is then stored in the data source.
                    m_datasource.setTitleValue(readTitle(child, m_chart.m_title));
                    break;
                }

            case 2:
                {
                    LabelImpl chartLabelImpl = m_chart.m_label;
                    // The chart label supplies background, font and line targets; alignment and
                    // value format are passed as null so those child elements are skipped.
                    readFormat(child, null, chartLabelImpl, chartLabelImpl, chartLabelImpl.m_line, null);

                    m_plot.m_label.font2Default();
                    break;
                }

            case 4:
                {
                    // the legend is read after the plot, the last legend node wins
                    legendNode = child;
                    break;
                }

            case 6:
                {
                    readPlot(child);
                    break;
                }

            case 0:
                {
                    // The node itself is kept on the extended features rather than parsed.
                    extInfo.setCommentNode(child);
                    break;
                }
            }
        }

        // Legend items look up series, data points and trend lines by id, and auto font colour
        // copies from their fills, so the legend is applied only after all plot children,
        // including series formats, are in place.
        if (legendNode != null) {
            readLegend(legendNode);
        }

        // Flagging the data source and invalidating the chart makes it rebuild from the values
        // just stored in m_datasource.
        m_chart.m_bDataSourceNeedsValidated = true;
        m_chart.invalidate(true);
    }

    /**
     * Applies one datalabel element to a data label. Position, type and separator are each written
     * only when recognised, and the style object is created through createStyleImpl only when one
     * of them, or a text child, actually sets something, so an element with none of these leaves
     * the label without a style.
     */
    void readDataLabelPresentation(Node dataLabel, DataLabelImpl dataLabelImpl)
    {
        // getDataLabelPosition returns -1 for a missing or unknown name, which leaves the position
        // untouched.
        short position = getDataLabelPosition(dataLabel.getAttribute("position"));
        if (position != -1) {
            if (m_bJavaChart && position == 11 && dataLabelImpl.hasLabel()) {
                // turn off character wrap so automatic labels can be sized
                dataLabelImpl.getLabelImpl().m_bAllowCharacterWrap = false;
            }
            dataLabelImpl.createStyleImpl().m_sPosition = position;
        }

        // getDataLabelType returns -1 only when the attribute holds no tokens; tokens that match
        // no entry still give 0, which is written.
        short type = getDataLabelType(dataLabel.getAttribute("type"));
        if (type != -1) {
            // allocate the style if needed
            dataLabelImpl.createStyleImpl().m_sType = type;
        }

        // Unknown separator text comes back unchanged, so an empty attribute gives an empty string
        // and is skipped here, while any other unknown text becomes a custom separator.
        String separator = getDataLabelSeparator(dataLabel.getAttribute("separator"));
        if (separator != null && separator.length() > 0) {
            // allocate the style if needed
            dataLabelImpl.createStyleImpl().m_separator = separator;
        }

        NodeList nodeList = dataLabel.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            // The format child is read into the label with every target, including value format;
            // bounds children are accepted and ignored.
            if (nodeName.equalsIgnoreCase("format")) {
                LabelImpl labelImpl = dataLabelImpl.createLabelImpl();
                readFormat(child, labelImpl, labelImpl, labelImpl, labelImpl.m_line, labelImpl);
            } else if (nodeName.equalsIgnoreCase("bounds")) {
            } else if (nodeName.equalsIgnoreCase("text")) {
                String text = findNodeText(child, false);
                if (text != null) {
                    // Only non-null text is applied, so an empty text child leaves any previous
                    // label text in place.
                    dataLabelImpl.createStyleImpl().setTextDirect(text, false);
                }
            }
        }
    }

    /**
     * Sets the shadow flag (false when absent) and applies each pattern child in order, so with
     * several patterns the last one wins; other children are ignored.
     */
    void readFill(Node fill, BackDropImpl backDropImpl, int defaultColor)
    {
        assert backDropImpl != null;

        backDropImpl.m_line.setShadow(getBooleanAttribute(fill, "shadow", false));

        Fill fillFormat = backDropImpl.m_fill;

        NodeList nodeList = fill.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);

            if (child.getNodeName().equalsIgnoreCase("pattern")) {
                readPattern(child, fillFormat, defaultColor);
            }
        }
    }

    /**
     * Turns a pattern element into fill settings: "none" clears the fill, "solid" sets colours,
     * and any other name is looked up through getPattern. The bg colour falls back to defaultColor
     * and fg to palette index 64 whenever the hex text cannot be read.
     */
    private void readPattern(Node pattern, Fill fillFormat, int defaultColor)
    {
        String name = pattern.getAttribute("name");
        String bg = pattern.getAttribute("bg");
        String fg = pattern.getAttribute("fg");

        // Name matching is case-insensitive, so "Solid" and "SOLID" both select the solid branch.
        if (name.equalsIgnoreCase("none")) {
            fillFormat.setNone();
        } else if (name.equalsIgnoreCase("solid")) {
            fillFormat.setSolid(hex2Palette(bg, defaultColor),
                                hex2Palette(fg, 64));
        } else {
            com.f1j.paint.FillFormat.EPattern ePattern = getPattern(name);

            if (ePattern == null) {
                // backup plan if the name doesn't match a known value
                fillFormat.setSolid(hex2Palette(bg, defaultColor),
                                    hex2Palette(fg, 64));
            } else {
                // the pattern is set on a FillFormatImpl and then copied into the fill
                FillFormatImpl fillFormatImpl = new FormatImpl(m_chart).m_fill;
                fillFormatImpl.setPattern(ePattern);

                // The same colour fallbacks as the solid branch are used, so a patterned fill and
                // its solid fallback agree on colours for the same attributes.
                final int backColorIndex = hex2Palette(bg, defaultColor);
                final int foreColorIndex = hex2Palette(fg, 64);

                fillFormatImpl.setBackColorIndex(backColorIndex);
                fillFormatImpl.setForeColorIndex(foreColorIndex);

                // copy over the data from the one into the other.
                fillFormatImpl.get(fillFormat);
            }
        }
    }

    /**
     * Maps the index of a pattern name in patternStyleValueList to a fill pattern constant,
     * covering indexes 0 through 47; any other index, including a name not in the list, returns
     * null and makes readPattern fall back to a solid fill.
     */
    private com.f1j.paint.FillFormat.EPattern getPattern(String value)
    {
        switch (patternStyleValueList.find(value)) {
        case 0:
            return com.f1j.drawing.FillFormat.ePattern10Percent;

        case 1:
            return com.f1j.drawing.FillFormat.ePattern20Percent;

        case 2:
            return com.f1j.drawing.FillFormat.ePattern25Percent;

        case 3:
            return com.f1j.drawing.FillFormat.ePattern30Percent;

        case 4:
            return com.f1j.drawing.FillFormat.ePattern40Percent;

        case 5:
            return com.f1j.drawing.FillFormat.ePattern50Percent;

        case 6:
            return com.f1j.drawing.FillFormat.ePattern5Percent;

        case 7:
            return com.f1j.drawing.FillFormat.ePattern60Percent;

        case 8:
            return com.f1j.drawing.FillFormat.ePattern70Percent;

        case 9:
            return com.f1j.drawing.FillFormat.ePattern75Percent;

        case 10:
            return com.f1j.drawing.FillFormat.ePattern80Percent;

        case 11:
            return com.f1j.drawing.FillFormat.ePattern90Percent;

        case 12:
            return com.f1j.drawing.FillFormat.ePatternDarkDownwardDiagonal;

        case 13:
            return com.f1j.drawing.FillFormat.ePatternDarkHorizontal;

        case 14:
            return com.f1j.drawing.FillFormat.ePatternDarkVertical;

        case 15:
            return com.f1j.drawing.FillFormat.ePatternDashedDownwardDiagonal;

        case 16:
            return com.f1j.drawing.FillFormat.ePatternDashedHorizontal;

        case 17:
            return com.f1j.drawing.FillFormat.ePatternDashedUpwardDiagonal;

        case 18:
            return com.f1j.drawing.FillFormat.ePatternDashedVertical;

        case 19:
            return com.f1j.drawing.FillFormat.ePatternDiagonalBrick;

        case 20:
            return com.f1j.drawing.FillFormat.ePatternDivot;

        case 21:
            return com.f1j.drawing.FillFormat.ePatternDottedDiamond;

        case 22:
            return com.f1j.drawing.FillFormat.ePatternDottedGrid;

        case 23:
            return com.f1j.drawing.FillFormat.ePatternHorizontalBrick;

        case 24:
            return com.f1j.drawing.FillFormat.ePatternLargeCheckerBoard;

        case 25:
            return com.f1j.drawing.FillFormat.ePatternLargeConfetti;

        case 26:
            return com.f1j.drawing.FillFormat.ePatternLargeGrid;

        case 27:
            return com.f1j.drawing.FillFormat.ePatternLightDownwardDiagonal;

        case 28:
            return com.f1j.drawing.FillFormat.ePatternLightHorizontal;

        case 29:
            return com.f1j.drawing.FillFormat.ePatternLightUpwardDiagonal;

        case 30:
            return com.f1j.drawing.FillFormat.ePatternLightVertical;

        case 31:
            return com.f1j.drawing.FillFormat.ePatternNarrowHorizontal;

        case 32:
            return com.f1j.drawing.FillFormat.ePatternNarrowVertical;

        case 33:
            return com.f1j.drawing.FillFormat.ePatternOutlinedDiamond;

        case 34:
            return com.f1j.drawing.FillFormat.ePatternPlaid;

        case 35:
            return com.f1j.drawing.FillFormat.ePatternShingle;

        case 36:
            return com.f1j.drawing.FillFormat.ePatternSmallCheckerBoard;

        case 37:
            return com.f1j.drawing.FillFormat.ePatternSmallConfetti;

        case 38:
            return com.f1j.drawing.FillFormat.ePatternSmallGrid;

        case 39:
            return com.f1j.drawing.FillFormat.ePatternSolidDiamond;

        case 40:
            return com.f1j.drawing.FillFormat.ePatternSphere;

        case 41:
            return com.f1j.drawing.FillFormat.ePatternTrellis;

        case 42:
            return com.f1j.drawing.FillFormat.ePatternDarkUpwardDiagonal;

        case 43:
            return com.f1j.drawing.FillFormat.ePatternWave;

        case 44:
            return com.f1j.drawing.FillFormat.ePatternWeave;

        case 45:
            return com.f1j.drawing.FillFormat.ePatternWideDownwardDiagonal;

        case 46:
            return com.f1j.drawing.FillFormat.ePatternWideUpwardDiagonal;

        case 47:
            return com.f1j.drawing.FillFormat.ePatternZigZag;

        }

        return null;
    }

    /**
     * Applies a linestyle element. The colour falls back to defaultColor and the style to the
     * line's current style, but the weight falls back to 0 rather than the current weight, so an
     * element without a weight attribute resets it, within the bounds 0 to 1440.
     */
    void readLineStyle(Node lineStyle, LineStyle lineStyleImpl, int defaultColor)
    {
        assert lineStyleImpl != null;

        lineStyleImpl.setColor(hex2Palette(lineStyle.getAttribute("color"), defaultColor));
        lineStyleImpl.setStyle(getLineStyle(lineStyle.getAttribute("style"), lineStyleImpl.getStyle()));
        lineStyleImpl.setWeight(getIntegerAttributeCheckRange(lineStyle, "weight", 0, 0, 1440));
    }

    /**
     * Translates the index of a style name in lineStyleValueList into a line style code; for
     * example the entry at index 4 gives 255 and the one at index 5 gives 1. Unknown names return
     * defaultStyle.
     */
    private int getLineStyle(String value, int defaultStyle)
    {
        switch (lineStyleValueList.find(value)) {
        case 0:
            return 6;

        case 1:
            return 7;

        case 2:
            return 8;

        case 3:
            return 3;

        case 4:
            return 255;

        case 5:
            return 1;

        }

        return defaultStyle;
    }

    /**
     * Reading a marker element always turns automatic markers off. Size takes 100 as its default
     * with bounds 40 to 1440, while style and both colours keep the marker's current values when
     * the attribute is missing or unrecognised; a colour of "none" gives -1.
     */
    void readMarker(Node markerNode, Marker marker)
    {
        assert marker != null;

        marker.m_bAuto = false;
        marker.m_iSize = getIntegerAttributeCheckRange(markerNode, "size", 100, 40, 1440);
        marker.m_sStyle = getMarkerStyle(markerNode.getAttribute("style"), marker.m_sStyle);
        marker.m_iBackground = hex2PaletteOrNoColor(markerNode.getAttribute("bg"), marker.m_iBackground);
        marker.m_iForeground = hex2PaletteOrNoColor(markerNode.getAttribute("fg"), marker.m_iForeground);
    }

    /**
     * Missing attributes are not ignored: each getter returns its own fallback code (2, 1 and 0
     * respectively), so an alignment element always overwrites all three settings.
     */
    private void readAlignment(Node alignment, LabelImpl labelImpl)
    {
        MFTextStyle textStyle = labelImpl.m_textStyle;
        textStyle.setHorizontalAlignment(getHorizAlignment(alignment.getAttribute("horiz")));
        textStyle.setVerticalAlignment(getVertAlignment(alignment.getAttribute("vert")));
        textStyle.setReadingOrder(getReadingOrder(alignment.getAttribute("readingorder")));
    }

    /**
     * Picks the target axis from the type attribute and then applies its child elements. Only y
     * axes are chosen by index; z and x always use index 0, and a missing or unknown type selects
     * the x axis.
     */
    private void readAxis(Node axisNode)
    {
        AxisImpl axisImpl;
        short type = getAxisType(axisNode.getAttribute("type"));
        switch (type) {
        case 1:
            {
                // An index outside the current y-axis count falls back to 0 through
                // getYAxisIndexChecked, so the plot's yaxiscount must already be set, which
                // readPlot does before reading its children.
                int iIndex = getIntegerAttribute(axisNode, "index", 0);
                YAxisImpl yAxisImpl = m_plot.getYAxisImpl(getYAxisIndexChecked(iIndex));
                yAxisImpl.m_bShowAdjacent = getBooleanAttribute(axisNode, "adjacentvisible", yAxisImpl.m_bShowAdjacent);
                // The length ratio has no keep-current fallback: a y-axis element without it gets
                // 1, within 1 to 100.
                yAxisImpl.m_iLengthRatio = getIntegerAttributeCheckRange(axisNode, "lengthratio", 1, 1, 100);
                axisImpl = yAxisImpl;
                break;
            }

        case 2:
            axisImpl = m_plot.getZAxisImpl(0);
            break;

        default:
            axisImpl = m_plot.getXAxisImpl(0);
            break;
        }

        // Visibility keeps the axis's current value when the attribute is absent.
        axisImpl.m_bVisible = getBooleanAttribute(axisNode, "visible", axisImpl.m_bVisible);

        NodeList nodeList = axisNode.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            // Child names are looked up in axisElementList and dispatched by index; several
            // children of the same kind are applied in document order.
            switch (axisElementList.find(nodeName)) {
            case 0:
                {
                    readAxisCategoryScale(child, axisImpl);
                    break;
                }

            case 1:
                {
                    readAxisCross(child, axisImpl);
                    break;
                }

            case 2:
                {
                    // Axis labels receive alignment, font and value format, while the axis line
                    // receives the line style; no background target is passed.
                    readFormat(child, axisImpl.m_labels, null, axisImpl.m_labels, axisImpl.m_line, axisImpl.m_labels);
                    break;
                }

            case 3:
                {
                    readAxisGrid(child, axisImpl);
                    break;
                }

            case 4:
                {
                    readAxisLine(child, axisImpl);
                    break;
                }

            case 5:
                {
                    readAxisTick(child, axisImpl);
                    break;
                }

            case 6:
                {
                    // Type and index are taken from the chosen axis, not from the attributes, so a
                    // y-axis index that was corrected to 0 also stores the title under 0.
                    short actualType = axisImpl.getType();
                    int actualIndex = axisImpl.getIndex();
                    Value titleValue = readTitle(child, axisImpl.m_title);

                    m_datasource.setAxisTitleValue(actualType, actualIndex, titleValue);

                    break;
                }

            case 7:
                {
                    readAxisValueScale(child, axisImpl);
                    break;
                }
            }
        }
    }

    /**
     * Applies a category scale element: tick frequency is always written (default 1, bounds 1 to
     * 31999), while label frequency turns off its automatic mode only when the attribute is
     * present. Scale values are stored next, and any time child then converts the axis to a time
     * scale.
     */
    private void readAxisCategoryScale(Node categoryScale, AxisImpl axisImpl)
    {
        SeriesScaleImpl seriesScaleImpl = axisImpl.getSeriesScaleImpl();

        seriesScaleImpl.m_iTickFrequency = getIntegerAttributeCheckRange(categoryScale, "tickfrequency", 1, 1, 31999);

        String labelFreqStr = categoryScale.getAttribute("labelfrequency");
        if (labelFreqStr.length() > 0) {
            seriesScaleImpl.m_bAutoLabelFrequency = false;
            seriesScaleImpl.m_iLabelFrequency = getIntegerCheckRange(labelFreqStr, 1, 1, 31999);
        }
        seriesScaleImpl.m_bReverseOrder = getBooleanAttribute(categoryScale, "reversed", seriesScaleImpl.m_bReverseOrder);

        readAxisScaleValues(categoryScale, axisImpl);

        NodeList nodeList = categoryScale.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            if (child.getNodeName().equalsIgnoreCase("time")) {
                readAxisTimeScale(child, axisImpl);
            }
        }
    }

    /**
     * Applies the crossing settings. Min and max fall back to the scale's own defaults, and
     * "between" is read only for category or time scales, defaulting to true. A text value is
     * parsed as a number and passed to setIntersection; if that throws, only a debug trace is
     * written and the intersection is left as it was.
     */
    private void readAxisCross(Node cross, AxisImpl axisImpl)
    {
        ScaleImpl scaleImpl = axisImpl.m_scale;
        scaleImpl.m_bCrossMin = getBooleanAttribute(cross, "min", scaleImpl.getDefaultCrossMin());
        scaleImpl.m_bCrossMax = getBooleanAttribute(cross, "max", scaleImpl.getDefaultCrossMax());

        if (axisImpl.isCategoryScale() || axisImpl.isTimeScale()) {
            ((CategoryScaleImpl)scaleImpl).m_bCrossBetween = getBooleanAttribute(cross, "between", true);
        }

        String valueText = findNodeText(cross, true);
        if (valueText != null) {
            final double dValue = getDouble(valueText);
            try {
                scaleImpl.setIntersection(dValue, false);
            } catch (F1Exception e) {
                assert Debug.actraceSimple("com.f1j.chart.XMLReader.readAxisCross - Invalid Intersection=" + dValue);
            }
        }
    }

    /**
     * Only the exact type "major", ignoring case, selects the major grid; "minor", a typo or
     * anything else formats the minor grid, and a missing type counts as major.
     */
    private void readAxisGrid(Node grid, AxisImpl axisImpl)
    {
        String typeStr = getStringAttribute(grid, "type", "major");

        LineImpl format = typeStr.equalsIgnoreCase("major") ? axisImpl.m_majorGrid : axisImpl.m_minorGrid;

        readLines(grid, format);
    }

    /**
     * Applies one axis line. The index defaults to 0 and a negative index also falls back to 0;
     * "infrontofpoints" can only move a line in front, since false or absent leaves its current
     * placement unchanged.
     */
    private void readAxisLine(Node axisLine, AxisImpl axisImpl)
    {
        int iIndex = getIntegerAttribute(axisLine, "index", 0);
        AxisLineImpl axisLineImpl = getAxisLineChecked(axisImpl, iIndex);

        if (getBooleanAttribute(axisLine, "infrontofpoints", false)) {
            axisLineImpl.setBehindPoints(false);
        }

        NodeList nodeList = axisLine.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("format")) {
                readFormat(child, null, null, null, axisLineImpl.m_line, null);
            } else if (nodeName.equalsIgnoreCase("name")) {
                String strName = readTextChild(child);
                if (strName != null)
                    axisLineImpl.setName(strName);
                else // if no text, got to hide the legend entry
                    axisLineImpl.m_legendItem.m_bVisible = false;
            } else if (nodeName.equalsIgnoreCase("value")) {
                // readValue gives null for empty text, and that null is passed on to setValue as
                // it stands.
                Value value = readValue(child);
                axisLineImpl.setValue(value);
            }
        }
    }

    /**
     * Stores text and value children as axis scale values in the data source, keyed by axis type,
     * axis index, slot 0 and the child's index attribute. The index defaults to 0, so several
     * children without one overwrite the same entry, and children whose text is empty produce null
     * and are skipped.
     */
    private void readAxisScaleValues(Node scale, AxisImpl axisImpl)
    {
        final short axisType = axisImpl.getType();
        final int axisIndex = axisImpl.getIndex();
        NodeList nodeList = scale.getChildNodes();
        final int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            Value value = null;
            String nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("text")) {
                value = getTextValue(findNodeText(child, false));
            } else if (nodeName.equalsIgnoreCase("value")) {
                value = readValue(child);
            }
            if (value != null) {
                int index = getIntegerAttribute(child, "index", 0);
                m_datasource.setAxisScaleValue(axisType, axisIndex, 0, index, value);
            }
        }
    }

    /**
     * As with grids, only "major" selects the major tick. Style and label position are always
     * written, falling back to codes 2 and 3 when missing or unknown.
     */
    private void readAxisTick(Node tick, AxisImpl axisImpl)
    {
        String typeStr = getStringAttribute(tick, "type", "major");
        TickImpl tickImpl = typeStr.equalsIgnoreCase("major") ? axisImpl.m_majorTick : axisImpl.m_minorTick;

        tickImpl.m_sStyle = getTickStyle(tick.getAttribute("style"));
        tickImpl.m_sLabelPosition = getTickLabelPosition(tick.getAttribute("labelposition"));
    }

    private void readAxisTimeScale(Node timeScale, AxisImpl axisImpl)
    {
        // need to save the old settings
        final CategoryScaleImpl catImpl = axisImpl.getCategoryScaleImpl();

        // The category scale is fetched before this call switches the axis to time scale type 2,
        // so init can take over its settings.
        axisImpl.updateScaleType((short)2);
        TimeScaleImpl timeScaleImpl = axisImpl.getTimeScaleImpl();
        timeScaleImpl.init(catImpl);

        double minimum = 0.0;
        double maximum = 0.0;
        boolean bSetMin = false;
        boolean bSetMax = false;

        String minStr = timeScale.getAttribute("min");
        String maxStr = timeScale.getAttribute("max");
        // A minimum or maximum is kept only if present and a valid date; if both are valid but the
        // minimum is larger, for example min 45000 and max 44000, both are dropped and stay
        // automatic.
        if (minStr.length() > 0) {
            minimum = getDouble(minStr);
            bSetMin = DateTime.isValidDate(minimum);
        }
        if (maxStr.length() > 0) {
            maximum = getDouble(maxStr);
            bSetMax = DateTime.isValidDate(maximum);
        }

        if (bSetMin && bSetMax && minimum > maximum) {
            bSetMin = bSetMax = false;
        }

        if (bSetMin) {
            timeScaleImpl.m_bAutoMin = false;
            timeScaleImpl.setMinimum(minimum);
        }
        if (bSetMax) {
            timeScaleImpl.m_bAutoMax = false;
            timeScaleImpl.setMaximum(maximum);
        }

        boolean bSetBase = false;
        boolean bSetMajor = false;

        // units are only applied when base and major are consistent with each other
        short sBaseUnit = 0;
        short sMajorUnit = 0;
        int iBaseUnitInterval = 0;
        int iMajorUnitInterval = 0;

        String baseUnitStr = timeScale.getAttribute("baseunit");
        String baseIntervalStr = timeScale.getAttribute("baseunitinterval");
        String majorUnitStr = timeScale.getAttribute("majorunit");
        String majorIntervalStr = timeScale.getAttribute("majorunitinterval");

        // A unit is applied only when both its name and its interval are present; the interval
        // text takes 1 as default within 1 to 31999.
        if (baseUnitStr.length() > 0 && baseIntervalStr.length() > 0) {
            bSetBase = true;
            sBaseUnit = getTimeUnit(baseUnitStr);
            iBaseUnitInterval = getIntegerCheckRange(baseIntervalStr, 1, 1, 31999);
        }

        if (majorUnitStr.length() > 0 && majorIntervalStr.length() > 0) {
            bSetMajor = true;
            sMajorUnit = getTimeUnit(majorUnitStr);
            iMajorUnitInterval = getIntegerCheckRange(majorIntervalStr, 1, 1, 31999);
        }

        // have to check if they were both set
        if (bSetBase && bSetMajor && (sBaseUnit > sMajorUnit || iBaseUnitInterval > iMajorUnitInterval)) {
            bSetBase = bSetMajor = false;
        }

        // so we have some good values, now set the time scale
        if (bSetBase) {
            timeScaleImpl.m_bAutoBase = false;
            timeScaleImpl.m_sBaseUnit = sBaseUnit;
            timeScaleImpl.m_iBaseUnitInterval = iBaseUnitInterval;
        }

        if (bSetMajor) {
            timeScaleImpl.m_bAutoMajor = false;
            timeScaleImpl.m_sMajorUnit = sMajorUnit;
            timeScaleImpl.m_iMajorUnitInterval = iMajorUnitInterval;
        }
    }

    /**
     * Switches the axis to value scale type 1 and applies its settings. Logarithmic and reversed
     * keep current values when absent; min, max, major and minor are written only when present,
     * each turning off its automatic mode. Scale values are read after the try block, so they are
     * stored even when a setter throws.
     */
    private void readAxisValueScale(Node scale, AxisImpl axisImpl)
    {
        axisImpl.updateScaleType((short)1);
        ValueScaleImpl valueScaleImpl = axisImpl.getValueScaleImpl();

        valueScaleImpl.m_bLogarithmic = getBooleanAttribute(scale, "logarithmic", valueScaleImpl.m_bLogarithmic);
        valueScaleImpl.m_bReverseOrder = getBooleanAttribute(scale, "reversed", valueScaleImpl.m_bReverseOrder);

        try {
            double dMin = 0.0;
            double dMax = 0.0;
            boolean bSetMin = false;
            boolean bSetMax = false;

            String strMin = scale.getAttribute("min");
            String strMax = scale.getAttribute("max");

            if (strMin.length() > 0) {
                bSetMin = true;
                dMin = getDouble(strMin);
            }

            if (strMax.length() > 0) {
                bSetMax = true;
                dMax = getDouble(strMax);
            }

            // A range that is empty or inverted cancels both ends; for example min 10 with max 10
            // leaves minimum and maximum automatic.
            if (bSetMin && bSetMax && dMax <= dMin) {
                bSetMin = bSetMax = false;
            }

            if (bSetMin) {
                valueScaleImpl.m_bAutoMin = false;
                valueScaleImpl.setMinimum(dMin);
            }
            if (bSetMax) {
                valueScaleImpl.m_bAutoMax = false;
                valueScaleImpl.setMaximum(dMax);
            }

            String majorStr = scale.getAttribute("major");
            String minorStr = scale.getAttribute("minor");
            if (majorStr.length() > 0) {
                valueScaleImpl.m_bAutoMajor = false;
                // The major and minor units are converted with actual2ScaleValueAPI before being
                // stored instead of being kept as the raw attribute values.
                valueScaleImpl.m_dMajorUnit = valueScaleImpl.actual2ScaleValueAPI(getDouble(majorStr), true, true);
            }

            if (minorStr.length() > 0) {
                valueScaleImpl.m_bAutoMinor = false;
                valueScaleImpl.m_dMinorUnit = valueScaleImpl.actual2ScaleValueAPI(getDouble(minorStr), true, true);
            }

            assert !valueScaleImpl.isScaleValidated() : "VALUE SCALE NEEDS VALIDATED";
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
        }

        readAxisScaleValues(scale, axisImpl);
    }

    /**
     * Flags the data point named by datapointid (default 0) as a secondary value; an index outside
     * 0 to 31999 lands on point 0.
     */
    private void readCustomSplit(Node seriesSplit, SeriesImpl seriesImpl)
    {
        int iIndex = getIntegerAttribute(seriesSplit, "datapointid", 0);
        getDataPointChecked(seriesImpl, iIndex).m_bSecondaryValue = true;
    }

    /**
     * Stores the values of one datapoint element in the data source for the given series. The id
     * defaults to 0 within 0 to 31999; yvalue, xvalue and sizevalue go to value slots 0, 1 and 2,
     * and an empty value text passes null to setDataPointValue.
     */
    private void readDataPointData(Node dataPoint, SeriesImpl seriesImpl)
    {
        NodeList nodeList = dataPoint.getChildNodes();

        int seriesIndex = seriesImpl.getIndex();
        int dataPointIndex = getIntegerAttributeCheckRange(dataPoint, "id", 0, 0, 31999);

        // make sure the data source has enough data point slots.
        if (dataPointIndex >= m_datasource.getDataPointCount(seriesIndex)) {
            m_datasource.setDataPointCount(seriesIndex, dataPointIndex + 1);// 0 based.
        }

        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            Value value = null;

            // Non-element children such as whitespace text are skipped before the name tests.
            if (child.isTypeElement()) {
                String nodeName = child.getNodeName();
                if (nodeName.equalsIgnoreCase("yvalue")) {
                    value = getNumberValue(findNodeText(child, true));
                    m_datasource.setDataPointValue(seriesIndex, dataPointIndex, 0, value);
                } else if (nodeName.equalsIgnoreCase("xvalue")) {
                    value = getNumberValue(findNodeText(child, true));
                    m_datasource.setDataPointValue(seriesIndex, dataPointIndex, 1, value);
                } else if (nodeName.equalsIgnoreCase("sizevalue")) {
                    value = getNumberValue(findNodeText(child, true));
                    m_datasource.setDataPointValue(seriesIndex, dataPointIndex, 2, value);
                }
            }
        }
    }

    /**
     * Reads an integer explosion from the element text; nothing happens when there is none. The
     * accepted range differs by target, 0 to 1000 for the plot and -1 to 32767 for one point, and
     * an amount outside its range is silently ignored.
     */
    private void readExplosion(Node explosion, SeriesImpl seriesImpl)
    {
        String valueText = findNodeText(explosion, true);
        if (valueText != null) {
            int amount = getInteger(valueText);
            String dataPointIndex = explosion.getAttribute("datapointid");
            if (dataPointIndex.length() == 0) {
                // without a data point the explosion applies to the whole plot
                if (amount >= 0 && amount <= 1000)
                    m_plot.m_iExplosion = amount;
            } else {
                if (amount >= -1 && amount <= 32767)
                    getDataPointChecked(seriesImpl, getInteger(dataPointIndex)).setExplosionDirect(amount);
            }
        }
    }

    /**
     * Builds a new font from a font element and installs it on the label. Every attribute has a
     * fixed default rather than the label's current value, so a font element always replaces the
     * whole font: colour index 64, minsize -1, all styles off, the face from the UI locale's
     * sans-serif font.
     */
    private void readFont(Node fontNode, LabelImpl labelImpl)
    {
        assert labelImpl != null;

        Font font = new Font(m_chart.getGroup());

        labelImpl.setFontColorIndex(hex2Palette(fontNode.getAttribute("color"), 64));
        labelImpl.m_iReduceFontHeight = getIntegerAttribute(fontNode, "minsize", -1);

        font.setBold(getBooleanAttribute(fontNode, "bold", false));
        font.setItalic(getBooleanAttribute(fontNode, "italic", false));
        font.setOutline(getBooleanAttribute(fontNode, "outline", false));
        font.setShadow(getBooleanAttribute(fontNode, "shadow", false));
        // the default height is adjusted for the group
        font.setHeightTwips(getIntegerAttribute(fontNode, "size", com.f1j.impl.paint.Font.adjustHeight(200, getGroup())));
        font.setStrikeout(getBooleanAttribute(fontNode, "strikeout", false));
        font.setUnderline(getBooleanAttribute(fontNode, "underline", false) ? UnderlineStyle.SINGLE : UnderlineStyle.NONE);
        // The face default depends on the group's UI locale, so the same document can produce
        // different fonts under different locales.
        font.setName(getStringAttribute(fontNode, "face", Locale.getDocFontSansSerif(getGroup().getUILocale())));

        NodeList nodeList = fontNode.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {

            Node child = nodeList.item(i);

            // automatically ignores case
            if (child.getNodeName().equalsIgnoreCase("fontbasis")) {
                readFontBasis(child, font);
            }
        }

        // Font basis children are applied to the font before makeFont turns it into the label's
        // font.
        labelImpl.setFont(labelImpl.makeFont(font));
    }

    /**
     * Attaches a font basis to the font and fills in width and height, each defaulting to 0 within
     * 0 to Short.MAX_VALUE before the cast to short.
     */
    private void readFontBasis(Node fontBasis, Font font)
    {
        FontBasis fb = font.createFontBasis();

        fb.m_sWidth = (short)getIntegerAttributeCheckRange(fontBasis, "width", 0, 0, Short.MAX_VALUE);
        fb.m_sHeight = (short)getIntegerAttributeCheckRange(fontBasis, "height", 0, 0, Short.MAX_VALUE);
    }

    /**
     * Handles only the "auto" font colour, which readFont cannot express: for each font under a
     * format child whose colour is "auto", the fill colour is copied to the data label font or
     * legend item font. A null seriesImpl means the data point is the target, so one of the two
     * must be non-null.
     */
    void readFontAutoColor(Node node, SeriesImpl seriesImpl, DataPointImpl dataPointImpl, boolean isDataLabel)
    {
        NodeList nodeList = node.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);

            // automatically ignore case
            if (child.getNodeName().equalsIgnoreCase("format")) {
                NodeList expectedList = child.getChildNodes();
                int expectedCount = expectedList.getLength();
                for (int j = 0; j < expectedCount; j++) {
                    Node grandchild = expectedList.item(j);
                    String nodeName = grandchild.getNodeName();
                    if (nodeName.equalsIgnoreCase("font")) {
                        if (grandchild.getAttribute("color").equalsIgnoreCase("auto")) {
                            if (isDataLabel) {
                                if (seriesImpl == null)
                                    dataPointImpl.fillColor2DataLabelFont();
                                else
                                    seriesImpl.fillColor2DataLabelFont();
                            } else {
                                if (seriesImpl == null)
                                    dataPointImpl.fillColor2LegendItemFont();
                                else
                                    seriesImpl.fillColor2LegendItemFont();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes each child of a format element to its reader. A null target disables that kind of
     * child, so callers choose what a format may change; the alignment target also receives
     * orientation. Fills default to colour 65 and line styles to 64, and repeated children apply
     * in order, so the last one wins.
     */
    private void readFormat(Node format, LabelImpl alignment, BackDropImpl background, LabelImpl font, LineStyle line, LabelImpl valueFormat)
    {
        NodeList nodeList = format.getChildNodes();
        int nChildren = nodeList.getLength();

        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            switch (formatElementList.find(nodeName)) {
            case 0:
                {
                    if (alignment != null) {
                        readAlignment(child, alignment);
                    }
                    break;
                }

            case 1:
                {
                    if (background != null) {
                        readFill(child, background, 65);
                    }
                    break;
                }

            case 2:
                {
                    if (font != null) {
                        readFont(child, font);
                    }
                    break;
                }

            case 3:
                {
                    if (line != null) {
                        readLineStyle(child, line, 64);
                    }
                    break;
                }

            case 4:
                {
                    if (alignment != null) {
                        readOrientation(child, alignment);
                    }
                    break;
                }

            case 5:
                {
                    if (valueFormat != null) {
                        readValueFormat(child, valueFormat);
                    }

                    break;
                }
            }
        }
    }

    /**
     * The presence of a legend element always makes the legend visible; placement falls back to
     * the legend's default when missing or unknown. Bounds children are accepted and ignored, and
     * checkVertical runs once items and placement are set.
     */
    private void readLegend(Node legend)
    {
        LegendImpl legendImpl = m_chart.m_legend;
        legendImpl.m_sPlacement = getLegendPlacement(legend.getAttribute("placement"), legendImpl.getDefaultPlacement());
        legendImpl.m_bVisible = true;

        NodeList nodeList = legend.getChildNodes();
        int nChildren = nodeList.getLength();

        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("format")) {
                readFormat(child, null, legendImpl, legendImpl, legendImpl.m_line, null);
            } else if (nodeName.equalsIgnoreCase("bounds")) {
            } else if (nodeName.equalsIgnoreCase("legenditem")) {
                readLegendItem(child);
            }
        }

        legendImpl.checkVertical();
    }

    /**
     * Chooses the legend item a legenditem element refers to: datapointid wins over trendlineid,
     * and when both are missing the series' own item is used. The series id defaults to 0, and
     * indexes out of range fall back to 0.
     */
    private void readLegendItem(Node legendItem)
    {
        boolean isVisible = getBooleanAttribute(legendItem, "visible", true);

        int seriesIndex = getIntegerAttribute(legendItem, "seriesid", 0);
        int dataPointIndex = getIntegerAttribute(legendItem, "datapointid", -1);
        int trendLineIndex = getIntegerAttribute(legendItem, "trendlineid", -1);
        LegendItemImpl legendItemImpl = null;
        SeriesImpl seriesImpl = getSeriesChecked(seriesIndex);
        DataPointImpl dataPointImpl = null;

        if (dataPointIndex > -1) {
            dataPointImpl = getDataPointChecked(seriesImpl, dataPointIndex);
            legendItemImpl = dataPointImpl.m_legendItem;
        } else if (trendLineIndex > -1) {
            legendItemImpl = getTrendLineChecked(seriesImpl, trendLineIndex).m_legendItem;
        } else {
            legendItemImpl = seriesImpl.m_legendItem;
        }

        // A hidden item only gets its visibility cleared; its format and auto colour children are
        // not read.
        if (isVisible) {
            NodeList nodeList = legendItem.getChildNodes();
            int nChildren = nodeList.getLength();

            for (int i = 0; i < nChildren; i++) {
                Node child = nodeList.item(i);
                String nodeName = child.getNodeName();
                if (nodeName.equalsIgnoreCase("format")) {
                    // Only the font is read for legend items, and createLabelImpl provides the
                    // label it goes into.
                    readFormat(child, null, null, legendItemImpl.createLabelImpl(), null, null);
                }
            }

            // Auto font colour is applied to data point and series items only; trend line items
            // skip it.
            if (dataPointImpl != null && legendItemImpl == dataPointImpl.m_legendItem) {
                readFontAutoColor(legendItem, null, dataPointImpl, false);
            } else if (legendItemImpl == seriesImpl.m_legendItem) {
                readFontAutoColor(legendItem, seriesImpl, null, false);
            }
        } else {
            legendItemImpl.m_bVisible = false;
        }
    }

    /**
     * Style 1 is set before any format is read, so a lines element without a format still replaces
     * the earlier style, such as the 255 set on the data label lines in readChart.
     */
    private void readLines(Node lines, LineImpl lineImpl)
    {
        lineImpl.m_line.setStyle(1);

        NodeList nodeList = lines.getChildNodes();
        int nChildren = nodeList.getLength();

        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            if (child.getNodeName().equalsIgnoreCase("format")) {
                readFormat(child, null, null, null, lineImpl.m_line, null);
            }
        }
    }

    /**
     * Either up or down bars being present turns open-close bars on for the whole stock group;
     * bUpBars picks which bar set receives the fill and line format.
     */
    private void readOpenCloseBars(Node openClose, StockOptionsImpl stockOptionsImpl, boolean bUpBars)
    {
        stockOptionsImpl.m_bOpenCloseBarsVisible = true;

        OpenCloseBarImpl openCloseBarImpl = bUpBars ? stockOptionsImpl.m_upBars : stockOptionsImpl.m_downBars;

        NodeList nodeList = openClose.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            if (child.getNodeName().equalsIgnoreCase("format")) {
                readFormat(child, null, openCloseBarImpl, null, openCloseBarImpl.m_line, null);
            }
        }
    }

    /**
     * Turning automatic orientation off happens first, so any orientation element fixes the
     * orientation even when it carries nothing usable.
     */
    private void readOrientation(Node orientation, LabelImpl labelImpl)
    {
        MFTextStyle textStyle = labelImpl.m_textStyle;

        textStyle.setOrientationAuto(false);

        String valueStr = findNodeText(orientation, true);
        // Text content takes precedence over the type attribute; the type is used only when there
        // is no text.
        if (valueStr == null) {
            short orientationType = getOrientation(orientation.getAttribute("type"));
            // set by the type
            textStyle.setOrientationType(orientationType);
        } else {
            // set by the value
            final int value = getIntegerCheckRange(valueStr, 0, -90, 92);
            textStyle.setOrientationValue(value);
        }
    }

    /**
     * Applies the plot element. The empty value mode is written first, with none and unknown both
     * giving 0, and the y-axis count (default 1, bounds 1 to 100) is set before any child so that
     * the yaxisindex checks in series, axis and plot group readers test against it.
     */
    private void readPlot(Node plot)
    {
        m_plot.m_sEmptyValuesType = getEmptyValue(plot.getAttribute("emptyvalue"));

        m_plot.setAxesCount(getIntegerAttributeCheckRange(plot, "yaxiscount", 1, 1, 100));

        NodeList nodeList = plot.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            // Each plotElementList index pairs a reader with a series type code; series and plot
            // group elements of the same kind pass the same code.
            switch (plotElementList.find(nodeName)) {
            case 0:
                readSeriesPresentation(child, (short)2);
                break;

            case 1:
                readSeriesPlotGroupPresentation(child, (short)2);
                break;

            case 2:
                readAxis(child);
                break;

            case 3:
                readSeriesPresentation(child, (short)4);
                break;

            case 4:
                readSeriesPlotGroupPresentation(child, (short)4);
                break;

            case 5:
                readSeriesPresentation(child, (short)10);
                break;

            case 6:
                readSeriesPlotGroupPresentation(child, (short)10);
                break;

            case 8:
                readSeriesPresentation(child, (short)9);
                break;

            case 9:
                readSeriesPlotGroupPresentation(child, (short)9);
                break;

            case 10:
                readSeriesPresentation(child, (short)0);
                break;

            case 11:
                readSeriesPlotGroupPresentation(child, (short)0);
                break;

            case 12:
                readLines(child, m_plot.m_dataLabelLines);
                break;

            case 13:
                readSeriesPresentation(child, (short)7);
                break;

            case 14:
                readSeriesPlotGroupPresentation(child, (short)7);
                break;

            case 15:
                readFormat(child, null, m_plot.m_label, null, m_plot.m_label.m_line, null);
                break;

            case 16:
                readSeriesPresentation(child, (short)1);
                break;

            case 17:
                readSeriesPlotGroupPresentation(child, (short)1);
                break;

            case 18:
                readSeriesPresentation(child, (short)6);
                try {
                    // For this type the data source is cut to a single series after the
                    // presentation is read, so data for other series ids is not kept.
                    m_datasource.setSeriesCount(1);
                } catch (InvalidArgumentException e) {
                    assert false : "Calling this with a constant 1 should not throw.";
                    Debug.printStackTrace(e);
                }
                break;

            case 19:
                readSeriesPlotGroupPresentation(child, (short)6);
                try {
                    m_datasource.setSeriesCount(1);
                } catch (InvalidArgumentException e) {
                    assert false : "Calling this with a constant 1 should not throw.";
                    Debug.printStackTrace(e);
                }
                break;

            case 20:
                readSeriesPresentation(child, (short)8);
                break;

            case 21:
                readSeriesPlotGroupPresentation(child, (short)8);
                break;

            case 22:
                readSeriesData(child);
                break;

            case 23:
                readSeriesPresentation(child, (short)3);
                break;

            case 24:
                readSeriesPlotGroupPresentation(child, (short)3);
                break;

            case 25:
                readStockSeriesPresentation(child);
                break;

            case 26:
                readStockSeriesPlotGroupPresentation(child);
                break;

            case 27:
                readThreed(child);
                break;
            }
        }

        // Plot groups left without series after all children are read are removed from the plot.
        m_plot.removeEmptyPlotGroups();
    }

    /**
     * Reads one seriesdata element: data point children fill the data source, and the name
     * attribute is the starting series name that a name child replaces. A name child without text
     * gives null, which hides the legend entry, so no name value is stored; series ids outside 0
     * to 254 fall back to series 0.
     */
    private void readSeriesData(Node seriesData)
    {
        int index = getIntegerAttribute(seriesData, "id", 0);
        SeriesImpl seriesImpl = getSeriesChecked(index);
        String seriesName = seriesData.getAttribute("name");

        NodeList nodeList = seriesData.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String name = child.getNodeName();

            if (name.equalsIgnoreCase("datapoint")) {
                readDataPointData(child, seriesImpl);
            } else if (name.equalsIgnoreCase("name")) {
                seriesName = readTextChild(child);
                if (seriesName == null) {
                    seriesImpl.m_legendItem.m_bVisible = false;
                }
            }
        }

        Value temp = getTextValue(seriesName);
        if (temp != null)
            m_datasource.setSeriesNameValue(seriesImpl.getIndex(), temp);
    }

    /**
     * Reads one series presentation element of the given type. The order matters: the series is
     * found, the chart type is checked and the series is switched to the type before attributes
     * are applied, then series formats are read directly while point formats are queued and
     * applied at the end.
     */
    private void readSeriesPresentation(Node seriesPresentation, short sTypeID)
    {
        final int seriesID = getIntegerAttribute(seriesPresentation, "seriesid", 0);

        SeriesImpl seriesImpl = getSeriesChecked(seriesID);

        checkChartType(sTypeID);

        seriesImpl.swapType(sTypeID, false);
        switch (sTypeID) {
        case 0:
        case 4:
            {
                readSeriesYAxisIndex(seriesPresentation, seriesImpl);
                seriesImpl.m_bBarAsLine = getBooleanAttribute(seriesPresentation, "showbarsasline", seriesImpl.m_bBarAsLine);
                seriesImpl.m_iTopRatio = getIntegerAttributeCheckRange(seriesPresentation, "topratio", 100, 1, 100);

                // Any side count other than 4 is stored as 48, so numsides="6" and numsides="360"
                // give the same result.
                seriesImpl.m_iNumSides = getIntegerAttributeCheckRange(seriesPresentation, "numsides", 4, 2, 360);
                if (seriesImpl.m_iNumSides != 4) {
                    seriesImpl.m_iNumSides = 48;
                }
                break;
            }

        case 1:
        case 2:
        case 3:
        case 8:
        case 9:
            {
                readSeriesYAxisIndex(seriesPresentation, seriesImpl);
                break;
            }
        }

        NodeList nodeList = seriesPresentation.getChildNodes();

        // point level formats are collected here and applied after the series format
        assureXMLFormatSize(0);
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            if (nodeName.equalsIgnoreCase("format")) {
                String pointIndex = child.getAttribute("datapointid");
                if (pointIndex.length() == 0) {
                    // special code for series

                    NodeList expectedList = child.getChildNodes();
                    int expectedCount = expectedList.getLength();
                    for (int j = 0; j < expectedCount; j++) {
                        Node grandchild = expectedList.item(j);
                        String grandchildName = grandchild.getNodeName();

                        // Series-level formats read only line style, marker and fill; defaults
                        // come from the series' own palette colours, and other format children
                        // such as font or alignment are ignored at this level.
                        if (grandchildName.equalsIgnoreCase("linestyle")) {
                            readLineStyle(grandchild, seriesImpl.m_backDrop.m_line, seriesImpl.getDefaultPenColorPaletteIndex());
                        } else if (grandchildName.equalsIgnoreCase("marker")) {
                            readMarker(grandchild, seriesImpl.m_marker);
                        } else if (grandchildName.equalsIgnoreCase("fill")) {
                            readFill(grandchild, seriesImpl.m_backDrop, seriesImpl.getDefaultFillColorPaletteIndex());
                        }
                    }
                } else {
                    // The node is queued rather than read, so a point format is applied after the
                    // series-level format even when it comes earlier in the document; type 0 marks
                    // a format node and type 1 a datalabel node.
                    addXMLFormat(getDataPointChecked(seriesImpl, getInteger(pointIndex)), child, (short)0);
                }
            } else if (nodeName.equalsIgnoreCase("datalabel")) {
                String pointIndex = child.getAttribute("datapointid");
                if (pointIndex.length() == 0) {
                    // special code for series
                    readDataLabelPresentation(child, seriesImpl.m_dataLabel);
                    readFontAutoColor(child, seriesImpl, null, true);
                } else {
                    addXMLFormat(getDataPointChecked(seriesImpl, getInteger(pointIndex)), child, (short)1);
                }
            } else if (nodeName.equalsIgnoreCase("explosion")) {
                readExplosion(child, seriesImpl);
            } else if (nodeName.equalsIgnoreCase("customsplit")) {
                readCustomSplit(child, seriesImpl);
            } else if (nodeName.equalsIgnoreCase("trendline")) {
                readTrendLine(child, seriesImpl);
            }
        }

        updateXMLFormats();
    }

    /**
     * Creates or fetches the plot group for the given type on the axis named by yaxisindex, then
     * reads the attributes that apply to that type. Types 1, 2 and 3 also hand the same element to
     * the stock group reader, which makes its own plot group of type 1 on the same axis index.
     */
    private void readSeriesPlotGroupPresentation(Node plotGroupPresentation, short sTypeID)
    {
        PlotGroupImpl plotGroupImpl = makePlotGroup(plotGroupPresentation, sTypeID);

        switch (sTypeID) {
        case 0:
        case 4:
            {
                // Bar gap ratio defaults to 0 with bounds -100 to 100; series lines children are
                // read only for these two types and for type 10.
                plotGroupImpl.m_iBarGapRatio = getIntegerAttributeCheckRange(plotGroupPresentation, "bargapratio", 0, -100, 100);

                readXGapRatio(plotGroupPresentation, plotGroupImpl);
                readStackedPercent(plotGroupPresentation, plotGroupImpl);

                NodeList nodeList = plotGroupPresentation.getChildNodes();
                int nChildren = nodeList.getLength();
                for (int i = 0; i < nChildren; i++) {
                    Node child = nodeList.item(i);
                    if (child.getNodeName().equalsIgnoreCase("serieslines")) {
                        readLines(child, plotGroupImpl.m_seriesLines);
                    }
                }

                break;
            }

        case 1:
        case 2:
        case 3:
            {
                readStackedPercent(plotGroupPresentation, plotGroupImpl);
                readStockSeriesPlotGroupPresentation(plotGroupPresentation);
                break;
            }

        case 6:
            {
                // Pie groups: fixedsize has no bounds and defaults to -1, while maxshrinkpercent
                // defaults to 35 within 0 to 100.
                plotGroupImpl.m_bPieWeighting = getBooleanAttribute(plotGroupPresentation, "weighting", false);
                plotGroupImpl.m_iFixedPieWidth = getIntegerAttribute(plotGroupPresentation, "fixedsize", -1);
                plotGroupImpl.m_iMaxPieShrinkPercent = getIntegerAttributeCheckRange(plotGroupPresentation, "maxshrinkpercent", 35, 0, 100);

                readVaryColors(plotGroupPresentation, plotGroupImpl);
                readStartAngle(plotGroupPresentation, plotGroupImpl);

                break;
            }

        case 7:
            {
                // The doughnut hole defaults to 50 percent within 10 to 90.
                plotGroupImpl.m_iDoughnutPercent = getIntegerAttributeCheckRange(plotGroupPresentation, "doughnuthole", 50, 10, 90);

                readVaryColors(plotGroupPresentation, plotGroupImpl);
                readStartAngle(plotGroupPresentation, plotGroupImpl);

                break;
            }

        case 8:
            {
                break;
            }

        case 9:
            {
                // The bubble size defaults to 100 within 0 to 300.
                plotGroupImpl.m_iBubbleSize = getIntegerAttributeCheckRange(plotGroupPresentation, "bubblesize", 100, 0, 300);

                break;
            }

        case 10:
            {
                // Any such element turns automatic splitting off, and every split parameter is
                // written whatever the split type, each falling back to its default when absent.
                plotGroupImpl.m_boppop.m_bAutoSplit = false;
                plotGroupImpl.m_boppop.m_sSplitType = getBopPopSplitType(plotGroupPresentation.getAttribute("splittype"));
                plotGroupImpl.m_boppop.m_iSplitPosition = getIntegerAttributeCheckRange(plotGroupPresentation, "splitposition", 2, 0, 32000);
                plotGroupImpl.m_boppop.m_dSplitValue = getDoubleAttribute(plotGroupPresentation, "splitvalue", 0.0);
                plotGroupImpl.m_boppop.m_iSplitPercent = getIntegerAttributeCheckRange(plotGroupPresentation, "splitpercent", 33, 0, 100);
                plotGroupImpl.m_boppop.m_iSizePercent = getIntegerAttributeCheckRange(plotGroupPresentation, "size", 75, 5, 200);

                readVaryColors(plotGroupPresentation, plotGroupImpl);

                plotGroupImpl.m_boppop.m_bBarOfPie = getBooleanAttribute(plotGroupPresentation, "barofpie", true);
                plotGroupImpl.m_boppop.m_iGapRatio = getIntegerAttributeCheckRange(plotGroupPresentation, "gapwidth", 100, 0, 200);

                NodeList nodeList = plotGroupPresentation.getChildNodes();
                int nChildren = nodeList.getLength();
                for (int i = 0; i < nChildren; i++) {
                    Node child = nodeList.item(i);
                    if (child.getNodeName().equalsIgnoreCase("serieslines")) {
                        readLines(child, plotGroupImpl.m_seriesLines);
                    }
                }

                break;
            }

        default:
            {
                // Types without a case fail this assertion when assertions are enabled; otherwise
                // only the plot group made above remains.
                assert false;

                break;
            }
        }
    }

    /**
     * Reads a stock series element: volume children are read as type 0 series, and open, high, low
     * and close children as type 1 series; other children are ignored.
     */
    private void readStockSeriesPresentation(Node stock)
    {
        NodeList nodeList = stock.getChildNodes();

        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("volume")) {
                readSeriesPresentation(child, (short)0);
            } else if (nodeName.equalsIgnoreCase("open") || nodeName.equalsIgnoreCase("high") || nodeName.equalsIgnoreCase("low") || nodeName.equalsIgnoreCase("close")) {
                SeriesImpl seriesImpl = getSeriesChecked(getIntegerAttribute(child, "seriesid", 0));

                // These defaults, style 255 for the line and a fixed marker style 0, are set
                // before readSeriesPresentation, so a format child in the same element can still
                // override them.
                seriesImpl.m_backDrop.m_line.setStyle(255);
                seriesImpl.m_marker.m_bAuto = false;
                seriesImpl.m_marker.m_sStyle = 0;

                readSeriesPresentation(child, (short)1);
            }
        }
    }

    /**
     * Makes the type 1 plot group on the axis named by yaxisindex and applies gap ratio and stock
     * children: stockElementList index 0 is the down bars, 3 the up bars, 1 the drop lines and 2
     * the high-low lines.
     */
    private void readStockSeriesPlotGroupPresentation(Node stockGroup)
    {
        PlotGroupImpl plotGroupImpl = makePlotGroup(stockGroup, (short)1);

        StockOptionsImpl stockOptionsImpl = plotGroupImpl.m_stock;

        readXGapRatio(stockGroup, plotGroupImpl);

        NodeList nodeList = stockGroup.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();
            switch (stockElementList.find(nodeName)) {
            case 0:
                readOpenCloseBars(child, stockOptionsImpl, false);
                break;

            case 1:
                readLines(child, stockOptionsImpl.m_dropLines);
                break;

            case 2:
                readLines(child, stockOptionsImpl.m_highLowLines);
                break;

            case 3:
                readOpenCloseBars(child, stockOptionsImpl, true);
                break;
            }
        }
    }

    /**
     * An index outside the current y-axis count becomes 0, and axis 0 is taken as the starting
     * axis, so only a non-zero index moves the series.
     */
    private void readSeriesYAxisIndex(Node format, SeriesImpl seriesImpl)
    {
        int yAxisIndex = getYAxisIndexChecked(getIntegerAttribute(format, "yaxisindex", 0));

        if (yAxisIndex != 0)
            seriesImpl.swapAxes(yAxisIndex, false);
    }

    /**
     * The flags are OR-ed in, so once set they stay set; a later element with stacked or percent
     * false cannot clear a flag already set on the same plot group object.
     */
    private void readStackedPercent(Node plotGroup, PlotGroupImpl plotGroupImpl)
    {
        plotGroupImpl.m_bStacked |= getBooleanAttribute(plotGroup, "stacked", false);
        plotGroupImpl.m_bPercent |= getBooleanAttribute(plotGroup, "percent", false);
    }

    /**
     * The start angle defaults to 0 within 0 to 360.
     */
    private void readStartAngle(Node pieGroup, PlotGroupImpl plotGroupImpl)
    {
        plotGroupImpl.m_iStartAngle = getIntegerAttributeCheckRange(pieGroup, "startangle", 0, 0, 360);
    }

    /**
     * Returns the content of the first text child only, ignoring any later ones; the result is
     * null when there is no text child or findNodeText returns null.
     */
    private String readTextChild(Node parent)
    {
        NodeList nodeList = parent.getChildNodes();
        int nChildren = nodeList.getLength();

        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            if (child.getNodeName().equalsIgnoreCase("text")) {
                String temp = findNodeText(child, false);
                return temp;
            }
        }

        return null;
    }

    /**
     * Formats the title with alignment, background, font and line, never value format, and returns
     * its text as a Value; with several text children the last wins, and missing or empty text
     * returns null.
     */
    private Value readTitle(Node title, TitleImpl titleImpl)
    {
        String title_text = null;

        NodeList nodeList = title.getChildNodes();
        int nChildren = nodeList.getLength();

        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            if (nodeName.equalsIgnoreCase("format")) {
                readFormat(child, titleImpl, titleImpl, titleImpl, titleImpl.m_line, null);
            } else if (nodeName.equalsIgnoreCase("bounds")) {
            } else if (nodeName.equalsIgnoreCase("text")) {
                title_text = findNodeText(child, false);
            }
        }

        return getTextValue(title_text);
    }

    private void readThreed(Node threed)
    {
        // mark plot as 3d
        m_plot.check3Dimensional(true);

        // Any threed element marks the plot as 3D, even one without attributes.
        ThreedImpl threedImpl = m_plot.m_threed;

        // perspective, distance, rotation and elevation are read but not applied
        m_chart.getChartType();
        getBooleanAttribute(threed, "perspective", false);
        getIntegerAttribute(threed, "distance", 30);
        getIntegerAttribute(threed, "rotation", 20);
        getIntegerAttribute(threed, "elevation", 15);

        // The height ratio passes through Helpers.checkHeightRatioBounds instead of a fixed range;
        // depth ratio and z gap ratio use 20 to 2000 and 0 to 500, both defaulting to 100.
        threedImpl.m_iHeightRatio = Helpers.checkHeightRatioBounds(getIntegerAttribute(threed, "heightratio", 100));

        threedImpl.m_iDepthRatio = getIntegerAttributeCheckRange(threed, "depthratio", 100, 20, 2000);
        threedImpl.m_iZGapRatio = getIntegerAttributeCheckRange(threed, "zgapratio", 100, 0, 500);
        threedImpl.m_bClustered = getBooleanAttribute(threed, "clustered", false);
        threedImpl.m_bAutoScaling = getBooleanAttribute(threed, "autoscaling", true);

        NodeList nodeList = threed.getChildNodes();
        int nChildren = nodeList.getLength();

        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();
            // Walls and floor use the same reader and differ only in the target object.
            if (nodeName.equalsIgnoreCase("walls")) {
                readWalls(child, m_plot.m_walls);
            } else if (nodeName.equalsIgnoreCase("floor")) {
                readWalls(child, m_plot.m_floor);
            }
        }
    }

    /**
     * Applies one trendline element to the trend line with the given id (default 0; ids outside 0
     * to 254 become 0). Order takes 2 to 6 and period at least 2, while forecast backward has no
     * bounds; an unknown type name gives -1.
     */
    private void readTrendLine(Node trendLine, SeriesImpl seriesImpl)
    {
        int index = getIntegerAttribute(trendLine, "id", 0);
        TrendLineImpl trendLineImpl = getTrendLineChecked(seriesImpl, index);

        trendLineImpl.m_sType = getTrendLineType(trendLine.getAttribute("type"));
        trendLineImpl.m_iOrder = getIntegerAttributeCheckRange(trendLine, "order", 2, 2, 6);
        trendLineImpl.m_iPeriod = getIntegerAttributeCheckRange(trendLine, "period", 2, 2, Integer.MAX_VALUE);
        trendLineImpl.m_dForecastForward = getDoubleAttributeCheckRange(trendLine, "forecastforward", 0.0d, 0.0d, Double.MAX_VALUE);
        trendLineImpl.m_dForecastBackward = getDoubleAttribute(trendLine, "forecastbackward", 0.0d);

        String intercept = trendLine.getAttribute("intercept");

        // without an intercept attribute the intercept is automatic
        boolean bAutoIntercept = (intercept.length() == 0);
        // For example intercept="1.5" calls setIntercept(1.5, false, false), while a missing
        // attribute passes 0.0 with the automatic flag set.
        trendLineImpl.setIntercept(bAutoIntercept ? 0.0d : getDouble(intercept), bAutoIntercept, false);

        NodeList nodeList = trendLine.getChildNodes();
        int nChildren = nodeList.getLength();

        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            if (nodeName.equalsIgnoreCase("format")) {
                readFormat(child, null, null, null, trendLineImpl.m_line, null);
            } else if (nodeName.equalsIgnoreCase("name")) {
                String textName = readTextChild(child);
                if (textName != null)
                    trendLineImpl.setName(textName, false, false);
                else // if no text, got to hide the legend entry
                    trendLineImpl.m_legendItem.m_bVisible = false;
            }
        }
    }

    /**
     * Any type other than "number", such as "text", produces a text Value; empty content gives
     * null in both cases.
     */
    private Value readValue(Node v)
    {
        String name = getStringAttribute(v, "type", "number");

        boolean bNumber = name.equalsIgnoreCase("number");
        String valueText = findNodeText(v, false);

        return bNumber ? getNumberValue(valueText) : getTextValue(valueText);
    }

    /**
     * Parses the element text as a number format using the group's parser and locale info; on
     * success it becomes the label's value format, and on failure only a debug trace is written
     * and the label keeps its current format.
     */
    private void readValueFormat(Node numberFormat, LabelImpl labelImpl)
    {
        assert labelImpl != null;

        String value = findNodeText(numberFormat, true);
        if (value != null) {

            Group group = getGroup();

            // the parser comes from the group and must be handed back to it via group.release
            StringParser parser = group.getStringParser(value);
            ValueFormat doubleValueFormat = new ValueFormat();

            try {
                if (doubleValueFormat.parse(group, parser, null, group.getBasicLocaleInfo(1073807362))) {
                    labelImpl.m_valueFormat = m_chart.getModelSource().makeValueFormat(doubleValueFormat);
                    // since we're explicitly setting the value format of the label, we're saying not-linked.
                    labelImpl.m_bValueFormatLinked = false;
                } else {
                    assert Debug.actraceSimple("com.f1j.chart.XMLReader.readValueFormat() got invalid double value=" + value);
                }
            } finally {
                // Releasing in finally returns the parser to the group even when parse throws.
                group.release(parser);
            }
        }
    }

    private void readVaryColors(Node varyParent, PlotGroupImpl plotGroupImpl)
    {
        // Vary colours defaults to true, so a pie, doughnut or bar-of-pie group without the
        // attribute varies its colours.
        plotGroupImpl.m_bVaryColors = getBooleanAttribute(varyParent, "varycolors", true);
    }

    /**
     * Only format children are read, and only background and line are taken from them.
     */
    private void readWalls(Node walls, WallImpl wallImpl)
    {
        NodeList nodeList = walls.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node child = nodeList.item(i);
            if (child.getNodeName().equalsIgnoreCase("format"))
                readFormat(child, null, wallImpl, null, wallImpl.m_line, null);
        }
    }

    private void readXGapRatio(Node plotGroup, PlotGroupImpl plotGroupImpl)
    {
        // The gap ratio defaults to 100 within 0 to 500.
        plotGroupImpl.m_iXGapRatio = getIntegerAttributeCheckRange(plotGroup, "xgapratio", 100, 0, 500);
    }

    /**
     * Matching ignores case; anything other than "yaxis" or "zaxis", including an empty string,
     * gives 0 and thus the x axis.
     */
    private short getAxisType(String axisTypeStr)
    {
        short type = 0;

        if (axisTypeStr.equalsIgnoreCase("yaxis")) {
            type = 1;
        } else if (axisTypeStr.equalsIgnoreCase("zaxis")) {
            type = 2;
        }

        return type;
    }

    /**
     * "position" and any unknown text both give 0.
     */
    private short getBopPopSplitType(String splitType)
    {
        short sBopPopSplitType = 0;

        if (splitType.equalsIgnoreCase("position")) {
            sBopPopSplitType = 0;
        } else if (splitType.equalsIgnoreCase("value")) {
            sBopPopSplitType = 1;
        } else if (splitType.equalsIgnoreCase("percent")) {
            sBopPopSplitType = 2;
        } else if (splitType.equalsIgnoreCase("custom")) {
            sBopPopSplitType = 3;
        }

        return sBopPopSplitType;
    }

    /**
     * Maps the index of a unit name in baseUnitValueList to a time unit code; index 0 has no case
     * and, like unknown names, gives 3. These codes are what readAxisTimeScale compares when
     * checking base against major.
     */
    private short getTimeUnit(String timeUnitStr)
    {
        switch (baseUnitValueList.find(timeUnitStr)) {
        case 1:
            return 2;

        case 2:
            return 1;

        case 3:
            return 5;

        case 4:
            return 6;

        case 5:
            return 0;

        case 6:
            return 4;

        case 7:
            return 7;

        }

        return 3;
    }

    /**
     * Eleven list entries map to position codes; everything else, including an empty attribute,
     * gives -1 so the caller leaves the position alone.
     */
    private short getDataLabelPosition(String position)
    {
        switch (dataLabelPositionValueList.find(position)) {
        case 0:
            return 5;

        case 1:
            return 9;

        case 2:
            return 4;

        case 3:
            return 6;

        case 4:
            return 3;

        case 5:
            return 0;

        case 6:
            return 2;

        case 7:
            return 7;

        case 8:
            return 1;

        case 9:
            return 8;

        case 10:
            return 11;

        }

        return -1;
    }

    /**
     * Combines the semicolon-separated tokens into a bit set. Example: tokens at list indexes 1
     * and 5 give 2 | 1 = 3. Index 0 adds 0x10 only for charts with size values, and indexes 2 and
     * 4 add bits only for charts without axes, with 0xa setting both 8 and 2; unknown tokens add
     * nothing.
     */
    private short getDataLabelType(String type)
    {
        StringTokenizer tokenizer = new StringTokenizer(type, ";");

        // An empty string or one made only of separators has no tokens and gives -1, which differs
        // from the 0 returned when tokens match nothing.
        if (!tokenizer.hasMoreTokens())
            return -1;

        short answer = 0;

        while (tokenizer.hasMoreTokens()) {
            switch (dataLabelTypeValueList.find(tokenizer.nextToken())) {
            case 0:
                if (m_chart.usesSizeValues())
                    answer |= 0x10;
                break;

            case 1:
                answer |= 2;
                break;

            case 2:
                if (!m_chart.usesAxes())
                    answer |= 0xa;
                break;

            case 4:
                if (!m_chart.usesAxes())
                    answer |= 8;
                break;

            case 5:
                answer |= 1;
                break;

            case 6:
                answer |= 4;
                break;

            default:
                break;
            }
        }

        return answer;
    }

    /**
     * Five names map to fixed separator strings; any other text is returned as given.
     */
    private String getDataLabelSeparator(String separator)
    {
        switch (dataLabelSeparatorValueList.find(separator)) {
        case 0:
            return ", ";

        case 1:
            return "\n";

        case 2:
            return ". ";

        case 3:
            return "; ";

        case 4:
            return " ";

            // any other text is used as a custom separator
        }

        return separator;
    }

    /**
     * "none" and any unknown value, including an empty attribute, both give 0.
     */
    private short getEmptyValue(String emptyValue)
    {
        if (emptyValue.equalsIgnoreCase("none"))
            return 0;
        if (emptyValue.equalsIgnoreCase("zero"))
            return 1;
        if (emptyValue.equalsIgnoreCase("interpolated"))
            return 2;

        return 0;
    }

    /**
     * List indexes 1, 2 and 3 map to codes 5, 1 and 3; index 0 and unknown names give 2.
     */
    private short getHorizAlignment(String alignment)
    {
        switch (horizAlignmentValueList.find(alignment)) {
        case 1:
            return 5;
        case 2:
            return 1;
        case 3:
            return 3;
        }

        return 2;
    }

    /**
     * Nine list entries map to placement codes; unknown or missing names return the caller's
     * default.
     */
    private short getLegendPlacement(String placement, short defaultPlacement)
    {

        switch (legendPlacementValueList.find(placement)) {
        case 0:
            return 0;

        case 1:
            return 9;

        case 2:
            return 6;

        case 3:
            return 1;

        case 4:
            return 4;

        case 5:
            return 3;

        case 6:
            return 2;

        case 7:
            return 8;

        case 8:
            return 5;

        }

        return defaultPlacement;
    }

    /**
     * Twelve list entries map to marker style codes; unknown or missing names return the caller's
     * default, usually the marker's current style.
     */
    private short getMarkerStyle(String style, short defaultStyle)
    {
        switch (markerStyleValueList.find(style)) {
        case 0:
            return 8;
        case 1:
            return 2;
        case 2:
            return 6;
        case 3:
            return 11;
        case 4:
            return 10;
        case 5:
            return 0;
        case 6:
            return 9;
        case 7:
            return 1;
        case 8:
            return 5;
        case 9:
            return 7;
        case 10:
            return 3;
        case 11:
            return 4;
        }

        return defaultStyle;
    }

    /**
     * List indexes 0, 1 and 3 map to codes 3, 2 and 1; every other case gives 0.
     */
    private short getOrientation(String orientation)
    {
        switch (orientationValueList.find(orientation)) {
        case 0:
            return 3;
        case 1:
            return 2;
        case 3:
            return 1;
        }

        return 0;
    }

    /**
     * Matching ignores case; anything else, including a missing attribute, gives 0.
     */
    private short getReadingOrder(String readingOrder)
    {
        if (readingOrder.equalsIgnoreCase("lefttoright")) {
            return 1;
        } else if (readingOrder.equalsIgnoreCase("righttoleft")) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * List indexes 0, 1 and 3 map to codes 2, 1 and 0; every other case gives 3.
     */
    private short getTickLabelPosition(String position)
    {
        switch (tickLabelPositionList.find(position)) {
        case 0:
            return 2;
        case 1:
            return 1;
        case 3:
            return 0;
        }

        return 3;
    }

    /**
     * List indexes 0, 1 and 2 map to codes 3, 1 and 0; every other case gives 2.
     */
    private short getTickStyle(String style)
    {
        switch (tickStyleValueList.find(style)) {
        case 0:
            return 3;
        case 1:
            return 1;
        case 2:
            return 0;
        }

        return 2;
    }

    /**
     * List indexes 0, 2, 3, 4 and 5 map to trend line type codes; any other index gives -1.
     */
    private short getTrendLineType(String type)
    {
        switch (trendLineValueList.find(type)) {
        case 0:
            return 1;

        case 2:
            return 2;

        case 3:
            return 4;

        case 4:
            return 0;

        case 5:
            return 3;

        }

        return -1;
    }

    /**
     * Returns null for null or empty text, so callers can tell an absent value from zero;
     * otherwise the text is parsed with getDouble.
     */
    private Value getNumberValue(String s)
    {
        if (s != null && s.length() > 0) {
            Value value = new Value();
            value.setValue(getDouble(s));

            return value;
        }

        return null;
    }

    /**
     * Returns null for null or empty text, so an empty name or title stores nothing in the data
     * source.
     */
    private Value getTextValue(String s)
    {
        if (s != null && s.length() > 0) {
            Value value = new Value();
            value.setText(s);

            return value;
        }

        return null;
    }

    /**
     * List indexes 0, 2 and 3 map to codes 2, 3 and 0; every other case gives 1.
     */
    private short getVertAlignment(String alignment)
    {
        switch (vertAlignmentValueList.find(alignment)) {
        case 0:
            return 2;
        case 2:
            return 3;
        case 3:
            return 0;
        }

        return 1;
    }

    /**
     * Queue of point-level formats for the series element being read; its size is the number of
     * entries in use, and slots are filled with XMLFormat objects only when empty.
     */
    private ObjectArray m_xmlFormats = new ObjectArray<>(XMLFormat.class);
    /**
     * First series type seen in the current document, or -1 before any; readChart resets it.
     */
    private short m_sLastChartType;

    /**
     * Appends one entry: with 2 queued entries the size becomes 3 and the object at index 2 is
     * initialised with the point, node and kind.
     */
    private void addXMLFormat(DataPointImpl dataPointImpl, Node format, short type)
    {
        int newSize = getXMLFormatCount() + 1;
        assureXMLFormatSize(newSize);

        // the new entry is the last one, size is 1 based and the index 0 based.
        getXMLFormat(newSize - 1).init(dataPointImpl, format, type);
    }

    /**
     * Sets the queue to exactly the given size and puts a new XMLFormat into each newly exposed
     * slot that is null, so an object already in a slot is reused and reinitialised by
     * addXMLFormat.
     */
    private void assureXMLFormatSize(int size)
    {
        int currentCount = getXMLFormatCount();

        if (currentCount != size) {
            m_xmlFormats.setSize(size, false);
            for (int i = currentCount; i < size; i++) {
                if (m_xmlFormats.getObject(i) == null) {
                    m_xmlFormats.setObject(i, new XMLFormat(this));
                }
            }
        }
    }

    private XMLFormat getXMLFormat(int i)
    {
        return (XMLFormat)m_xmlFormats.getObject(i);
    }

    private int getXMLFormatCount()
    {
        return m_xmlFormats.getSize();
    }

    /**
     * A yaxisindex outside the current y-axis count becomes 0 before the plot makes or returns the
     * group.
     */
    private PlotGroupImpl makePlotGroup(Node plotNode, short type)
    {
        int axisIndex = getYAxisIndexChecked(getIntegerAttribute(plotNode, "yaxisindex", 0));
        return m_plot.makePlotGroup(axisIndex, type);
    }

    /**
     * Applies queued formats in queue order, which is document order, so for the same point a
     * later format overrides an earlier one.
     */
    private void updateXMLFormats()
    {
        int count = getXMLFormatCount();
        for (int i = 0; i < count; i++) {
            getXMLFormat(i).format();
        }
    }

    /**
     * The first type seen sets the chart type and is remembered; a later different type sets type
     * 5. The remembered type is not updated there, so series of types 2, 4, 2 set 2 and then 5,
     * and the third, equal to the first, changes nothing.
     */
    private void checkChartType(short sTypeID)
    {
        if (m_sLastChartType != sTypeID) {
            if (m_sLastChartType == -1) {
                ChartImpl chartImpl = m_chart;

                m_sLastChartType = sTypeID;
                chartImpl.setChartType(sTypeID, false, false);
            } else {
                // a second, different type makes the chart a combination chart
                m_chart.setChartType((short)5, false, false);
            }
        }
    }

    /**
     * getRGBFromHex gives -1 for text it cannot read, in which case the default index is returned;
     * otherwise the colour is matched against the palette.
     */
    private int hex2Palette(String s, int defIndex)
    {
        final int rgbValue = getRGBFromHex(s);
        return rgbValue != -1 ? getPaletteIndexOrRGB(rgbValue, defIndex) : defIndex;
    }

    /**
     * "none" gives -1 for no colour, which only marker colours use.
     */
    private int hex2PaletteOrNoColor(String s, int defIndex)
    {
        return s.equalsIgnoreCase("none") ? -1 : hex2Palette(s, defIndex);
    }

    /**
     * For an RGB of 0x123456 that is not exactly in the palette, a Java chart gets 0xff123456, the
     * value with its top byte set, while other charts get the nearest palette index.
     */
    private int getPaletteIndexOrRGB(int rgbValue, int defIndex)
    {
        final int paletteIndex = getPalette().getNearestPaletteIndex(rgbValue, defIndex);
        // java charts keep colors that are not exactly in the palette as opaque rgb values
        return !m_bJavaChart ? paletteIndex : (getPalette().getRGB(paletteIndex) == rgbValue) ? paletteIndex : 0xff000000 | rgbValue;
    }

    /**
     * Only negative indexes are corrected here, falling back to 0; larger indexes are passed on to
     * getAxisLineImpl unchecked.
     */
    private AxisLineImpl getAxisLineChecked(AxisImpl axisImpl, int index)
    {
        if (index < 0) {
            assert Debug.actraceSimple("com.f1j.chart.XMLReader.getAxisLineChecked found problem with axis line index=" + index);
            index = DEFAULT_ARRAY_SIZE;
        }

        return axisImpl.getAxisLineImpl(index);
    }

    /**
     * Series ids must be 0 to 254; for example an id of 300 reads into series 0.
     */
    private SeriesImpl getSeriesChecked(int index)
    {
        if (index < 0 || index >= 255) {
            assert Debug.actraceSimple("com.f1j.chart.XMLReader.getSeriesChecked found problem with series index=" + index);
            index = DEFAULT_ARRAY_SIZE;
        }

        return m_plot.getSeriesImplFromID(index);
    }

    /**
     * Trend line ids use the same 0 to 254 range, falling back to 0.
     */
    private TrendLineImpl getTrendLineChecked(SeriesImpl seriesImpl, int index)
    {
        if (index < 0 || index >= 255) {
            assert Debug.actraceSimple("com.f1j.chart.XMLReader.getTrendLineChecked found problem with trend line index=" + index);
            index = DEFAULT_ARRAY_SIZE;
        }

        return seriesImpl.getTrendLineImpl(index);
    }

    /**
     * Point indexes must be 0 to 31999; anything else falls back to point 0.
     */
    private DataPointImpl getDataPointChecked(SeriesImpl seriesImpl, int index)
    {
        if (index < 0 || index >= 32000) {
            assert Debug.actraceSimple("com.f1j.chart.XMLReader.getDataPointChecked found problem with datapoint index=" + index);
            index = DEFAULT_ARRAY_SIZE;
        }

        return seriesImpl.getDataPointImpl(index);
    }

    /**
     * The limit is the plot's current y-axis count, so results depend on readPlot having applied
     * yaxiscount first.
     */
    private int getYAxisIndexChecked(int iYAxisIndex)
    {
        if (iYAxisIndex < 0 || iYAxisIndex >= m_plot.getYAxisCount()) {
            assert Debug.actraceSimple("com.f1j.chart.XMLReader.getYAxisIndexChecked found problem with yaxis index=" + iYAxisIndex);
            iYAxisIndex = DEFAULT_ARRAY_SIZE;
        }

        return iYAxisIndex;
    }

    /**
     * Fallback index, 0, that every checked getter substitutes for an index out of range.
     */
    private static final int DEFAULT_ARRAY_SIZE = 0;

}
