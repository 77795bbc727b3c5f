package com.f1j.chart;

import com.f1j.xml.dom.Node;

/**
 * The chart's name, description and comment from its XML form, and the behaviours that charts
 * written for the Java chart engine expect. A new or initialized chart has none of them; reading
 * a Java chart turns them all on.
 */
public class ExtendedFeatures {

    private String m_strName;
    private String m_strDescription;
    private Node m_commentNode;

    private boolean m_bAllowAutoRotateAxisLabels3D;
    private boolean m_bAllowLegendTypeDataPointSingleSeries;
    private boolean m_bAllowMultiColVerticalLegend;
    private boolean m_bAllowNegativeStacked2DAreaValues;
    private boolean m_bAllowTextIntersect;
    private boolean m_bAllowTrueInterpolation;
    private boolean m_bShowMissingTextIndicator;
    private boolean m_bShowNoDataLabel;

    public void copy(ExtendedFeatures src) {
        m_strName = src.m_strName;
        m_strDescription = src.m_strDescription;
        m_commentNode = src.m_commentNode;
        m_bAllowAutoRotateAxisLabels3D = src.m_bAllowAutoRotateAxisLabels3D;
        m_bAllowLegendTypeDataPointSingleSeries = src.m_bAllowLegendTypeDataPointSingleSeries;
        m_bAllowMultiColVerticalLegend = src.m_bAllowMultiColVerticalLegend;
        m_bAllowNegativeStacked2DAreaValues = src.m_bAllowNegativeStacked2DAreaValues;
        m_bAllowTextIntersect = src.m_bAllowTextIntersect;
        m_bAllowTrueInterpolation = src.m_bAllowTrueInterpolation;
        m_bShowMissingTextIndicator = src.m_bShowMissingTextIndicator;
        m_bShowNoDataLabel = src.m_bShowNoDataLabel;
    }

    /**
     * The comment element of the chart's XML form, handed on to image maps; null if there is none.
     */
    public Node getCommentNode() {
        return m_commentNode;
    }

    public String getDescription() {
        return m_strDescription;
    }

    public String getName() {
        return m_strName;
    }

    /**
     * Clears the name, description and comment and turns every behaviour off.
     */
    public void init() {
        m_strName = null;
        m_strDescription = null;
        m_commentNode = null;
        setJavaChartFeatures(false);
    }

    /**
     * Turns on every behaviour that charts of the Java chart engine expect.
     */
    public void initJavaCharts() {
        setJavaChartFeatures(true);
    }

    public boolean isAllowAutoRotateAxisLabels3D() {
        return m_bAllowAutoRotateAxisLabels3D;
    }

    public boolean isAllowLegendTypeDataPointSingleSeries() {
        return m_bAllowLegendTypeDataPointSingleSeries;
    }

    public boolean isAllowMultiColVerticalLegend() {
        return m_bAllowMultiColVerticalLegend;
    }

    public boolean isAllowNegativeStacked2DAreaValues() {
        return m_bAllowNegativeStacked2DAreaValues;
    }

    public boolean isAllowTextIntersect() {
        return m_bAllowTextIntersect;
    }

    public boolean isAllowTrueInterpolation() {
        return m_bAllowTrueInterpolation;
    }

    public boolean isShowMissingTextIndicator() {
        return m_bShowMissingTextIndicator;
    }

    public boolean isShowNoDataLabel() {
        return m_bShowNoDataLabel;
    }

    public void setCommentNode(Node commentNode) {
        m_commentNode = commentNode;
    }

    public void setDescription(String description) {
        m_strDescription = description;
    }

    public void setName(String name) {
        m_strName = name;
    }

    private void setJavaChartFeatures(boolean bOn) {
        m_bAllowAutoRotateAxisLabels3D = bOn;
        m_bAllowLegendTypeDataPointSingleSeries = bOn;
        m_bAllowMultiColVerticalLegend = bOn;
        m_bAllowNegativeStacked2DAreaValues = bOn;
        m_bAllowTextIntersect = bOn;
        m_bAllowTrueInterpolation = bOn;
        m_bShowMissingTextIndicator = bOn;
        m_bShowNoDataLabel = bOn;
    }
}
