package com.f1j.chart;

import com.f1j.xml.dom.Node;
import com.f1j.xml.dom.NodeList;

/**
 * A format or data label element of one data point, which XMLReader keeps until the whole series
 * is read and then applies, so the point's settings win over the series'.
 */
class XMLFormat
{
    static final short eTypeFormat = 0;
    static final short eTypeDataLabel = 1;

    private XMLReader m_reader;
    private DataPointImpl m_dataPoint;
    private Node m_node;
    private short m_sType;

    XMLFormat(XMLReader reader)
    {
        m_reader = reader;
    }

    void init(DataPointImpl dataPoint, Node node, short type)
    {
        m_dataPoint = dataPoint;
        m_node = node;
        m_sType = type;
    }

    /**
     * A format gives the point its own line style, marker and fill; a data label its own label.
     */
    void format()
    {
        if (m_sType == eTypeDataLabel)
        {
            m_reader.readDataLabelPresentation(m_node, m_dataPoint.m_dataLabel);
            m_reader.readFontAutoColor(m_node, null, m_dataPoint, true);
            return;
        }

        SeriesImpl series = m_dataPoint.m_series;
        NodeList nodeList = m_node.getChildNodes();
        int nChildren = nodeList.getLength();
        for (int i = 0; i < nChildren; i++)
        {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();

            if (nodeName.equalsIgnoreCase("linestyle"))
                m_reader.readLineStyle(child, m_dataPoint.createBackDrop().m_line, series.getDefaultPenColorPaletteIndex());
            else if (nodeName.equalsIgnoreCase("marker"))
                m_reader.readMarker(child, m_dataPoint.createMarker());
            else if (nodeName.equalsIgnoreCase("fill"))
                m_reader.readFill(child, m_dataPoint.createBackDrop(), series.getDefaultFillColorPaletteIndex());
        }
    }
}
