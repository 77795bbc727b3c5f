package com.f1j.chart;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.util.Group;
import com.f1j.util.StringArray;
import com.f1j.xml.XMLBase;
import com.f1j.xml.dom.Element;

/**
 * Shared part of the chart XML reader and writer: the chart being read or written, and the names
 * of the elements and values of the chart XML. Each list is kept sorted, so a name's position in
 * it is the number the reader switches on.
 */
public class XMLChartBase extends XMLBase
{
    static final StringArray chartElementList = sorted(new String[] {
        "comment", "data", "format", "image", "legend", "locale", "plot", "title" });

    static final StringArray axisElementList = sorted(new String[] {
        "categoryscale", "cross", "format", "grid", "line", "tick", "title", "valuescale" });

    static final StringArray formatElementList = sorted(new String[] {
        "alignment", "fill", "font", "linestyle", "orientation", "valueformat" });

    static final StringArray plotElementList = sorted(new String[] {
        "area", "areaoptions", "axis", "bar", "baroptions", "boppop", "boppopoptions", "border",
        "bubble", "bubbleoptions", "column", "columnoptions", "datalabellines", "doughnut",
        "doughnutoptions", "format", "line", "lineoptions", "pie", "pieoptions", "scatter",
        "scatteroptions", "series", "step", "stepoptions", "stock", "stockoptions", "threed" });

    static final StringArray stockElementList = sorted(new String[] {
        "downbars", "droplines", "highlowlines", "upbars" });

    static final StringArray patternStyleValueList = sorted(new String[] {
        "10percent", "20percent", "25percent", "30percent", "40percent", "50percent", "5percent",
        "60percent", "70percent", "75percent", "80percent", "90percent", "darkdownwarddiagonal",
        "darkhorizontal", "darkvertical", "dasheddownwarddiagonal", "dashedhorizontal",
        "dashedupwarddiagonal", "dashedvertical", "diagonalbrick", "divot", "dotteddiamond",
        "dottedgrid", "horizontalbrick", "largecheckerboard", "largeconfetti", "largegrid",
        "lightdownwarddiagonal", "lighthorizontal", "lightupwarddiagonal", "lightvertical",
        "narrowhorizontal", "narrowvertical", "outlineddiamond", "plaid", "shingle",
        "smallcheckerboard", "smallconfetti", "smallgrid", "soliddiamond", "sphere", "trellis",
        "upwarddiagonal", "wave", "weave", "widedownwarddiagonal", "wideupwarddiagonal", "zigzag" });

    static final StringArray lineStyleValueList = sorted(new String[] {
        "dash", "dashdot", "dashdotdot", "dot", "none", "solid" });

    static final StringArray baseUnitValueList = sorted(new String[] {
        "days", "hours", "minutes", "months", "quarters", "seconds", "weeks", "years" });

    static final StringArray dataLabelPositionValueList = sorted(new String[] {
        "above", "auto", "axis", "below", "center", "default", "inside", "left", "outside", "right",
        "stacked" });

    static final StringArray dataLabelTypeValueList = sorted(new String[] {
        "bubblesize", "category", "categorypercent", "none", "percent", "seriesname", "value" });

    static final StringArray dataLabelSeparatorValueList = sorted(new String[] {
        "comma", "newline", "period", "semicolon", "space" });

    static final StringArray horizAlignmentValueList = sorted(new String[] {
        "center", "justify", "left", "right" });

    static final StringArray legendPlacementValueList = sorted(new String[] {
        "bottom", "bottomleft", "bottomright", "corner", "left", "right", "top", "topleft",
        "topright" });

    static final StringArray markerStyleValueList = sorted(new String[] {
        "circle", "diamond", "dowjonesclose", "dowjonesopen", "downtriangle", "none", "plus",
        "square", "star", "stddeviation", "triangle", "x" });

    static final StringArray orientationValueList = sorted(new String[] {
        "clockwise", "counterclockwise", "none", "toptobottom" });

    static final StringArray tickLabelPositionList = sorted(new String[] {
        "high", "low", "nexttoaxis", "none" });

    static final StringArray tickStyleValueList = sorted(new String[] {
        "cross", "inside", "none", "outside" });

    static final StringArray trendLineValueList = sorted(new String[] {
        "exponential", "linear", "logarithmic", "movingaverage", "polynomial", "power" });

    static final StringArray vertAlignmentValueList = sorted(new String[] {
        "bottom", "center", "justify", "top" });

    protected ChartImpl m_chart;

    protected PlotImpl m_plot;

    protected DataSource m_datasource;

    /**
     * Set for a chart of the chart bean, whose colors need not be in the palette.
     */
    protected boolean m_bJavaChart;

    private static StringArray sorted(String[] names)
    {
        return new StringArray(names, true, true, false);
    }

    /**
     * @param bJavaChart whether the chart is a chart bean's, which keeps colors outside the palette
     */
    public void init(Chart chart, boolean bJavaChart)
    {
        m_chart = (ChartImpl) chart;
        m_plot = m_chart.m_plot;
        m_datasource = m_chart.getDataSource();
        m_bJavaChart = bJavaChart;
    }

    /**
     * Lets go of the chart once reading or writing is done.
     */
    public void uninit()
    {
        m_chart = null;
        m_plot = null;
        m_datasource = null;
    }

    /**
     * @return a new element that is not yet in the document
     */
    protected Element createElement(String name)
    {
        return getDocument().createElement(name);
    }

    boolean do3Dimensional()
    {
        return m_plot.do3Dimensional();
    }

    Group getGroup()
    {
        return m_chart.getGroup();
    }

    PaletteImpl getPalette()
    {
        return m_chart.getPalette();
    }

    /**
     * Reads a color written as six hex digits, red, green and blue, optionally after a '#'.
     *
     * @return the color, or -1 when the text is not a color
     */
    static int getRGBFromHex(String hex)
    {
        if (hex == null)
            return -1;
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        if (digits.length() != 6)
            return -1;
        try
        {
            int rgb = Integer.parseInt(digits, 16);
            return PaletteImpl.RGB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
