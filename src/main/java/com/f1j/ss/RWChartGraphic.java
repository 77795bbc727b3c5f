package com.f1j.ss;

import com.f1j.chart.RWChart;
import com.f1j.drawing.RWGraphic;
import com.f1j.util.Disposable;

/**
 * Reader/Writer interface for a chart graphic. It is not exposed to an end user.
 */
public interface RWChartGraphic extends RWGraphic, Disposable {
  RWChart makeChart();
  int getChartNumber();
}
