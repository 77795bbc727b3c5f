package com.f1j.swing.engine.chart;

import com.f1j.chart.XMLWriter;
import com.f1j.impl.paint.ImageMapElement;
import com.f1j.util.F1Exception;
import com.f1j.xml.XMLBase;

import java.io.OutputStream;

/**
 * Writes an XML description of the first chart of a canvas: the chart model as the chart's XML
 * writer gives it, its layout (the areas of its parts in twips), or its image map (the same areas
 * in device pixels at the canvas resolution).
 */
class XMLDescriptionWriter extends XMLBase
  {
  /**
   * @param sType one of eModel, eLayout, eImageMap
   */
  XMLDescriptionWriter(Canvas canvas, short sType)
    {
    m_canvas = canvas;
    m_sType = sType;
    }

  /**
   * Writes the description to the stream; a canvas without a chart writes nothing.
   */
  void write(OutputStream stream) throws F1Exception
    {
    Canvas.ChartElement chartElem = m_canvas.getFirstChartElement();
    if (chartElem == null)
      return;
    JChart jChart = chartElem.getJChart();
    jChart.getLock();
    try
      {
      if (m_sType == eModel)
        new XMLWriter(jChart.getChartModel().getChart()).write(stream);
      else
        {
        // The layout is taken at 1440 per inch, the image map at the device resolution.
        ImageMapElement imageMap = chartElem.getImageMap(m_sType == eLayout);
        initDocument();
        imageMap.toXML(getDocument(), getDocument());
        processDocument(null, stream);
        }
      }
    finally {jChart.releaseLock();}
    }

  static final short eModel = 0;
  static final short eLayout = 1;
  static final short eImageMap = 2;

  private final Canvas m_canvas;
  private final short m_sType;
  }
