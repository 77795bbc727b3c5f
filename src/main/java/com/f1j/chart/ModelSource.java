/*
 * Declares what chart code needs from the object that hosts a chart. This covers the chart, its
 * model, data source, drawing group and pivot source, default fonts and value formats, undo
 * clients, and sizing and visibility flags. It also declares callbacks for shapes being added,
 * deleted, grouped, ungrouped and placed.
 */
package com.f1j.chart;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.UndoClient;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Group;
import com.f1j.util.RWBase;
import com.f1j.util.Shareable;
import com.f1j.util.ValueFormat;

/**
 * T is bound to the implementing type and passed as all three Shareable arguments, and theme
 * lookups come from ThemeSource.
 */
public interface ModelSource<T extends ModelSource<T>> extends Shareable<T, T, T>, ThemeSource {
	ChartImpl getChart();
	ChartModel getChartModel();
	Object getChartModelLink();
	DataSource getDataSource();
	Font getDefaultFont();
	ValueFormat getDefaultValueFormat();
	DrawingGroupImpl getDrawingGroupImpl();
	Group getGroup();
	PivotGraphSource getPivotGraphSource();
	UndoClient getUndoClient(com.f1j.drawing.UndoableEdit undoableEdit);
	String[] getValueFormats(int index, BasicLocaleInfo basicLocaleInfo);
	void initNewShape(ShapeImpl retVal);
	boolean isChartSheet();
	boolean isDrawingClient();
	boolean isPivotGraph();
	boolean isPlotVisibleValuesOnly();
	boolean isResizable();
	boolean isSizeWithWindow();
	Font makeFont(Font font);
	ValueFormat makeValueFormat(ValueFormat valueFormat);
	void modified();
	void onAddShape(ShapeImpl theShape);
	void onDeleteShape(ShapeImpl theShape);
	void onGroupShape(ShapeImpl theShape);
	void onPlacingShape(ShapeImpl theShape);
	void onPlacedShape(ShapeImpl theShape);
	void onUngroupShape(ShapeImpl theShape);
	void setDataSource(DataSource dataSource);
	void setPlotVisibleValuesOnly(boolean plotVisibleValuesOnly);
	void setSizeWithWindow(boolean sizeWithWindow);
	public RWModelSource getRWModelSource(RWBase rwb);		
}
