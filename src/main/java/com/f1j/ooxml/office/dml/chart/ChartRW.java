/*
 * Converts between a chart object model and DrawingML chart XML, a c:chartSpace document, in both
 * directions. Reading walks child elements through a ReaderDecorator and sends each one to a read
 * method that fills the chart, its plot groups, series, axes and data source. Chart groups bind
 * file axis ids in m_axisMap so that the axis elements later in the plot area can find their axes.
 * Series order, the combined chart type and the axes list build up in instance fields until
 * readPlotArea and readChart apply them at the end. Writing runs the other way through a
 * WriterDecorator, in schema sequence, and the enum maps serve both directions.
 */
package com.f1j.ooxml.office.dml.chart;

import static com.f1j.ooxml.office.dml.chart.ChartRW.Element.*;

import com.f1j.chart.Helpers;
import com.f1j.chart.RWAxes;
import com.f1j.chart.RWAxis;
import com.f1j.chart.RWCategoryScale;
import com.f1j.chart.RWChart;
import com.f1j.chart.RWChartElement;
import com.f1j.chart.RWDataLabel;
import com.f1j.chart.RWDataPoint;
import com.f1j.chart.RWDataSource;
import com.f1j.chart.RWErrorBar;
import com.f1j.chart.RWLegend;
import com.f1j.chart.RWLegendItem;
import com.f1j.chart.RWLine;
import com.f1j.chart.RWLocation;
import com.f1j.chart.RWMarker;
import com.f1j.chart.RWModelSource;
import com.f1j.chart.RWPlot;
import com.f1j.chart.RWPlotGroup;
import com.f1j.chart.RWScale;
import com.f1j.chart.RWSeries;
import com.f1j.chart.RWSeriesScale;
import com.f1j.chart.RWThreeD;
import com.f1j.chart.RWTimeScale;
import com.f1j.chart.RWTitle;
import com.f1j.chart.RWTrendLine;
import com.f1j.chart.RWValueScale;
import com.f1j.drawing.RWShapeProperties;
import com.f1j.drawing.RWTextContainer;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.PrintInfo;
import com.f1j.mvc.RWPrintInfo;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.dml.AbstractDmlRW;
import com.f1j.ooxml.office.dml.Constants;
import com.f1j.ooxml.office.dml.ReaderDecorator;
import com.f1j.ooxml.office.dml.ShapePropertiesRW;
import com.f1j.ooxml.office.dml.TextContainerRW;
import com.f1j.ooxml.office.dml.WriterDecorator;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidFileException;
import com.f1j.util.RWValueFormat;
import com.f1j.util.StringHelpers;
import com.f1j.util.TwoWayEnumAndArrayMap;
import com.f1j.util.TwoWayEnumAndEnumMap;
import com.f1j.util.TwoWayEnumMap;
import com.f1j.util.TwoWayMap;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The same RWChart type is both the object filled on reading and the source on writing. Element
 * and Attribute list every tag and attribute name the decorators hand to this class. The state
 * fields below are shared by the read helpers, so one read must finish before its results are
 * used.
 */
public class ChartRW extends AbstractDmlRW<RWChart, RWChart, ChartRW.Element, ChartRW.Attribute> {
    // this must match the value associated with s_namespaceMap
    public final static String CHART_NAMESPACE_PREFIX = "c";
    /**
     * Registers the chart namespace under CHART_NAMESPACE_PREFIX and the main DrawingML namespace
     * under a. The base class constructor receives this map together with the two name enums.
     */
    public final static NamespaceMap s_namespaceMap = new NamespaceMap()
            .add(CHART_NAMESPACE_PREFIX, "http://schemas.openxmlformats.org/drawingml/2006/chart")
            .add("a", "http://schemas.openxmlformats.org/drawingml/2006/main");

    /**
     * One delegate handles every txPr and rich text body. Each call passes
     * context.getSubContext(), so nested text is read and written in a child context rather than
     * the chart's own.
     */
    private final TextContainerRW m_textContainerRW;
    /**
     * One delegate handles every spPr element: chart, plot, legend, series, points, lines, bars,
     * axes, titles and markers. Each call passes the current sub-context.
     */
    private final ShapePropertiesRW m_shapePropertiesRW;

    /**
     * Names every chart element the read and write methods switch on. The switches list only the
     * elements they handle, so any other child falls through and is skipped.
     */
    public enum Element {
        c_chartSpace,
        c_chart,
        c_autoTitleDeleted,
        c_dispBlanksAs,
        c_legend,
        c_layout,
        c_layoutTarget,
        c_manualLayout,
        c_h,
        c_hMode,
        c_w,
        c_wMode,
        c_x,
        c_xMode,
        c_y,
        c_yMode,
        c_legendEntry,
        c_delete,
        c_idx,
        c_legendPos,
        c_plotArea,
        c_barChart,
        c_axId,
        c_ser,
        c_cat,
        c_val,
        c_multiLvlStrRef,
        c_numRef,
        c_strRef,
        c_f,
        c_barDir,
        c_gapWidth,
        c_grouping,
        c_order,
        c_numLit,
        c_strLit,
        c_pt,
        c_ptCount,
        c_formatCode,
        c_v,
        c_tx,
        c_dLbls,
        c_dLbl,
        c_dLblPos,
        c_showLeaderLines,
        c_rich,
        c_separator,
        c_showBubbleSize,
        c_showCatName,
        c_showPercent,
        c_showSerName,
        c_showVal,
        c_catAx,
        c_dateAx,
        c_serAx,
        c_valAx,
        c_crossAx,
        c_area3DChart,
        c_areaChart,
        c_bar3DChart,
        c_bubbleChart,
        c_doughnutChart,
        c_line3DChart,
        c_lineChart,
        c_ofPieChart,
        c_pie3DChart,
        c_pieChart,
        c_radarChart,
        c_scatterChart,
        c_stockChart,
        c_surface3DChart,
        c_surfaceChart,
        c_auto,
        c_scaling,
        c_orientation,
        c_axPos,
        c_crosses,
        c_crossesAt,
        c_majorGridlines,
        c_minorGridlines,
        c_majorTickMark,
        c_minorTickMark,
        c_tickLblPos,
        c_tickLblSkip,
        c_tickMarkSkip,
        c_title,
        c_crossBetween,
        c_majorUnit,
        c_minorUnit,
        c_logBase,
        c_max,
        c_min,
        c_baseTimeUnit,
        c_majorTimeUnit,
        c_minorTimeUnit,
        c_errBars,
        c_errBarType,
        c_errDir,
        c_errValType,
        c_noEndCap,
        c_trendline,
        c_backward,
        c_dispEq,
        c_dispRSqr,
        c_forward,
        c_intercept,
        c_name,
        c_period,
        c_trendlineType,
        c_invertIfNegative,
        c_bubbleSize,
        c_xVal,
        c_yVal,
        c_marker,
        c_size,
        c_symbol,
        c_explosion,
        c_dPt,
        c_varyColors,
        c_dropLines,
        c_gapDepth,
        c_shape,
        c_overlap,
        c_serLines,
        c_bubbleScale,
        c_showNegBubbles,
        c_firstSliceAng,
        c_holeSize,
        c_hiLowLines,
        c_upDownBars,
        c_upBars,
        c_downBars,
        c_custSplit,
        c_secondPiePt,
        c_ofPieType,
        c_secondPieSize,
        c_splitPos,
        c_splitType,
        c_scatterStyle,
        c_view3D,
        c_depthPercent,
        c_hPercent,
        c_perspective,
        c_rAngAx,
        c_rotX,
        c_rotY,
        c_plotVisOnly,
        c_numCache,
        c_printSettings,
        c_pageMargins,
        c_pageSetup,
        c_txPr,
        c_backWall,
        c_floor,
        c_sideWall,
        c_spPr,
        c_leaderLines,
        c_numFmt
    }

    /**
     * Attribute names carry no prefix. val carries the value of most single-valued elements. b, l,
     * r, t, header and footer belong to pageMargins, and the page setup names to pageSetup.
     * formatCode and sourceLinked belong to numFmt, and idx to literal points.
     */
    public enum Attribute {
        val,
        idx,
        formatCode,
        b,
        footer,
        header,
        l,
        r,
        t,
        blackAndWhite,
        copies,
        firstPageNumber,
        horizontalDpi,
        orientation,
        paperSize,
        useFirstPageNumber,
        verticalDpi,
        sourceLinked
    }

    /**
     * Both delegates get the same palette source, so colors in text and shape properties resolve
     * against one palette.
     */
    public ChartRW(PaletteSource paletteSource) {
        super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_DML_CHART_XML);
        m_textContainerRW = new TextContainerRW(paletteSource);
        m_shapePropertiesRW = new ShapePropertiesRW(paletteSource);
    }

    // reading -------------------------------------------------------------------------------------------------------

    // chart properties
    private final HashMap<Integer, RWAxis> m_axisMap = new HashMap<>(); // map axis id to axis
    /**
     * Holds the chart's combined type: -1 until the first chart group, then that group's type
     * while all groups agree, and 5 once a group of a different type appears. It can also change
     * in readPlotGroup when barDir is bar. readChart passes it to setType only after all children
     * are read. m_axisMap, declared above, maps each file axis id to the RWAxis that a chart
     * group's c_axId bound it to. readAxis looks axes up there.
     */
    private short m_chartType = -1; // initializes to -1
    /**
     * Holds the distinct RWAxes found through each chart group's first c_axId, in file order.
     * readPlotArea puts them into plot slots by isPrimary, unless a pie-family group recorded its
     * own order.
     */
    private ArrayList<RWAxes> m_axes = new ArrayList<>(); // used to build the list of axes in the same order that they are found in the source file
    /**
     * Holds series by display position. A series with c_order is set at that index, and the vector
     * grows with null gaps when needed. A series without c_order is appended. readPlotArea then
     * gives each series its position as its display order.
     */
    private final Vector<RWSeries> m_displayOrder = new Vector<>();

    // enum maps
    // Multiple entries (one-to-many) map several internal values to the same file value.
    private final TwoWayEnumAndArrayMap<Types.ST_DispBlanksAs> m_emptyValuesMap = new TwoWayEnumAndArrayMap<Types.ST_DispBlanksAs>(new Types.ST_DispBlanksAs[]{
            Types.ST_DispBlanksAs.gap,
            Types.ST_DispBlanksAs.zero,
            Types.ST_DispBlanksAs.span
    },
            new Integer[]{
                    0,
                    1,
                    2
            });
    /**
     * Maps cross↔3, in↔1, none↔0 and out↔2. Writers index reverseToArray() with the model's tick
     * style, so a style of 2 is written as out.
     */
    private final TwoWayEnumAndArrayMap<Types.ST_TickMark> m_tickMarksMap = new TwoWayEnumAndArrayMap<Types.ST_TickMark>(new Types.ST_TickMark[]{
            Types.ST_TickMark.cross,
            Types.ST_TickMark.in,
            Types.ST_TickMark.none,
            Types.ST_TickMark.out
    },
            new Integer[]{
                    3,
                    1,
                    0,
                    2
            });
    /**
     * Maps high↔2, low↔1, nextTo↔3 and none↔0. Readers use get on the file enum; writers index
     * reverseToArray() with the model position.
     */
    private final TwoWayEnumAndArrayMap<Types.ST_TickLblPos> m_tickLabelPositionMap = new TwoWayEnumAndArrayMap<Types.ST_TickLblPos>(new Types.ST_TickLblPos[]{
            Types.ST_TickLblPos.high,
            Types.ST_TickLblPos.low,
            Types.ST_TickLblPos.nextTo,
            Types.ST_TickLblPos.none
    },
            new Integer[]{
                    2,
                    1,
                    3,
                    0
            });
    /**
     * Identifies the four axis element kinds. The order here is also the order of the codes
     * m_scaleMap assigns.
     */
    private enum ScaleTypes { cat, val, date, ser}
    /**
     * Because the codes are 0 to 3 in declaration order, reverseToArray()[scale.getType()]
     * recovers the kind. For example, scale type 2 gives date, so writeAxis emits c_dateAx.
     */
    private final TwoWayEnumAndArrayMap<ScaleTypes> m_scaleMap = new TwoWayEnumAndArrayMap<ScaleTypes>(new ScaleTypes[]{
            ScaleTypes.cat, ScaleTypes.val, ScaleTypes.date, ScaleTypes.ser
    },
            new Integer[]{
                    0,
                    1,
                    2,
                    3
            });
    /**
     * Maps x↔0, y↔1 and z↔2, the values RWAxis.getType returns. readPlotArea compares an axis type
     * with get(y) to detect Y axes. readAxis indexes reverseToArray() to go back.
     */
    private final TwoWayEnumAndArrayMap<RWDataSource.AxisType> m_axisTypeMap = new TwoWayEnumAndArrayMap<RWDataSource.AxisType>(
            new RWDataSource.AxisType[] {
                    RWDataSource.AxisType.x,
                    RWDataSource.AxisType.y,
                    RWDataSource.AxisType.z
            },
            new Integer[] {
                    0,
                    1,
                    2
            });
    /**
     * Several model units share one file unit: 3, 0, 1, 2 and 4 are all written as days, 5 and 6
     * as months, and 7 as years. Reading a file unit yields one short through get, so a unit that
     * is not the one get returns does not survive a round trip.
     */
    private final TwoWayMap<Types.ST_TimeUnit, Short> m_timeUnitMap = new TwoWayMap<Types.ST_TimeUnit, Short>()
            .add(Types.ST_TimeUnit.days, new Short[]{(short) 3, (short) 0, (short) 1, (short) 2, (short) 4})
            .add(Types.ST_TimeUnit.months, new Short[]{(short) 5, (short) 6})
            .add(Types.ST_TimeUnit.years, (short) 7);
    /**
     * Several values map to one in each direction. Styles 7 and 11 are both written as dash, and 3
     * and 10 both as triangle. The file symbols none and picture both read as style 0.
     */
    private final TwoWayMap<Types.ST_MarkerStyle, Short> m_markerStyleMap = new TwoWayMap<Types.ST_MarkerStyle, Short>()
            .add(Types.ST_MarkerStyle.circle,     (short) 8)
            .add(Types.ST_MarkerStyle.dash,       new Short[]{(short) 7, (short) 11})
            .add(Types.ST_MarkerStyle.diamond,    (short) 2)
            .add(Types.ST_MarkerStyle.dot,        (short) 6)
            .add(new Types.ST_MarkerStyle[]{Types.ST_MarkerStyle.none, Types.ST_MarkerStyle.picture}, (short) 0)
            .add(Types.ST_MarkerStyle.plus,       (short) 9)
            .add(Types.ST_MarkerStyle.square,     (short) 1)
            .add(Types.ST_MarkerStyle.star,       (short) 5)
            .add(Types.ST_MarkerStyle.triangle,   new Short[]{(short) 3, (short) 10})
            .add(Types.ST_MarkerStyle.x,          (short) 4);
    /**
     * Maps b↔0, tr↔1, t↔2, r↔3 and l↔4. For example, a legendPos of tr becomes placement 1, and
     * placement 1 is written back as tr.
     */
    private final TwoWayEnumAndArrayMap<Types.ST_LegendPos> m_legendPositionMap = new TwoWayEnumAndArrayMap<Types.ST_LegendPos>(new Types.ST_LegendPos[]{
            Types.ST_LegendPos.b,
            Types.ST_LegendPos.l,
            Types.ST_LegendPos.r,
            Types.ST_LegendPos.t,
            Types.ST_LegendPos.tr
    },
            new Integer[]{
                    0,
                    4,
                    3,
                    2,
                    1
            });
    /**
     * Maps fixedVal↔2, percentage↔1 and stdDev↔3. cust and stdErr have no entry here, which is why
     * readErrorBars stops before it reaches this map for them.
     */
    private final TwoWayEnumAndArrayMap<Types.ST_ErrValType> m_errorBarTypeMap = new TwoWayEnumAndArrayMap<Types.ST_ErrValType>(new Types.ST_ErrValType[]{
            Types.ST_ErrValType.fixedVal,
            Types.ST_ErrValType.percentage,
            Types.ST_ErrValType.stdDev
    },
            new Integer[]{
                    2,
                    1,
                    3
            });
    // exp, linear, log, movingAvg, poly, power
    private final TwoWayEnumMap<Types.ST_TrendlineType, Integer> m_trendlineTypeMap = new TwoWayEnumMap<Types.ST_TrendlineType, Integer>(new Types.ST_TrendlineType[]{
            Types.ST_TrendlineType.exp,
            Types.ST_TrendlineType.linear,
            Types.ST_TrendlineType.log,
            Types.ST_TrendlineType.movingAvg,
            Types.ST_TrendlineType.poly,
            Types.ST_TrendlineType.power
    },
            new Integer[]{
                    1,
                    -1,
                    2,
                    4,
                    0,
                    3
            });
    /**
     * A scratch buffer that writeLiteralArray clears and refills for each text point. It carries
     * nothing from one point to the next.
     */
    private final CharBuffer m_tmpCharBuffer = new CharBuffer();
    /**
     * Maps b↔6, bestFit↔9, ctr↔3, inBase↔4, inEnd↔2, l↔7, outEnd↔1, r↔8 and t↔5. Position 0 has no
     * entry, and writeDataLabel writes no dLblPos for it.
     */
    private final TwoWayEnumAndArrayMap<Types.ST_DLblPos> m_dataLabelPositionMap = new TwoWayEnumAndArrayMap<Types.ST_DLblPos>(new Types.ST_DLblPos[]{
            Types.ST_DLblPos.b,
            Types.ST_DLblPos.bestFit,
            Types.ST_DLblPos.ctr,
            Types.ST_DLblPos.inBase,
            Types.ST_DLblPos.inEnd,
            Types.ST_DLblPos.l,
            Types.ST_DLblPos.outEnd,
            Types.ST_DLblPos.r,
            Types.ST_DLblPos.t
    },
            new Integer[]{
                    6,
                    9,
                    3,
                    4,
                    2,
                    7,
                    1,
                    8,
                    5
            });
    /**
     * Maps cust↔3, percent↔2, pos↔0 and val↔1. auto has no entry. readPlotGroup turns it into
     * setAutoSplit, and writeOfPieChart omits splitType when isAutoSplit is true.
     */
    private final TwoWayEnumAndArrayMap<Types.ST_SplitType> m_splitTypeMap = new TwoWayEnumAndArrayMap<Types.ST_SplitType>(new Types.ST_SplitType[]{
            Types.ST_SplitType.cust,
            Types.ST_SplitType.percent,
            Types.ST_SplitType.pos,
            Types.ST_SplitType.val
    },
            new Integer[]{
                    3,
                    2,
                    0,
                    1
            });
    /**
     * Maps autoZero↔auto, max↔max and min↔min. It converts one enum straight into the other.
     * writeCrossing falls back to crossesAt when the model's crossing is null.
     */
    private final TwoWayEnumAndEnumMap<Types.ST_Crosses, RWScale.Crosses> m_crossesMap = new TwoWayEnumAndEnumMap<Types.ST_Crosses, RWScale.Crosses>(new Types.ST_Crosses[]{
            Types.ST_Crosses.autoZero,
            Types.ST_Crosses.max,
            Types.ST_Crosses.min
    },
            new RWScale.Crosses[]{
                    RWScale.Crosses.auto,
                    RWScale.Crosses.max,
                    RWScale.Crosses.min
            });

    // special values
    private static final int s_defaultSeconaryAxisID = 1;

    // chart references
    private RWDataSource m_dataSource;
    /**
     * Set from the chart at the start of both read and write, alongside m_dataSource above. Every
     * helper that stores titles, series data, formulas or number formats uses them, so those
     * helpers work only inside a read or write call.
     */
    private RWModelSource m_modelSource;

    /**
     * Entry point for parsing. It prepares the chart, caches its data and model sources, then
     * handles the four chartSpace children it knows. The chart is filled in place and the same
     * object is returned.
     */
    @Override
    protected RWChart read(RWChart result, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws Throwable {
        assert result != null;

        result.forceAutoLayout();
        result.disableFontScale();
        // These sources must be set before readChart runs, because readChart and its helpers write
        // title text and series data into them.
        m_dataSource = result.getDataSource();
        m_modelSource = result.getModelSource();

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_chart:
                    readChart(result, decorator, context);
                    break;
                case c_printSettings:
                    readPrintSettings(result.getPrintInfo(), decorator);
                    break;
                case c_txPr:
                    m_textContainerRW.read(result, context.getSubContext());
                    result.getPlot().setFontToDefault(); // MAKE SURE THIS CALL IS HERE! Do not remove!
                    break;
                case c_spPr:
                    m_shapePropertiesRW.read(result, context.getSubContext());
                    break;
            }
        }
        return result;
    }

    /**
     * Applies chart-level defaults first, so that values from the file land on top of them, and
     * then reads each child. A title's text goes both to the RWTitle and to the data source. The
     * chart type is applied only after the loop, because readPlotArea is what sets m_chartType.
     */
    private void readChart(RWChart chart, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        chart.setExcel2007Defaults();
        RWTitle title;
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_autoTitleDeleted:
                    // getBoolean is given true as its fallback. An autoTitleDeleted element with
                    // val true removes the data source title, and one with val false leaves it
                    // alone.
                    if (decorator.getBoolean(Attribute.val, true))
                        m_dataSource.deleteTitle();
                    break;
                case c_dispBlanksAs:
                    // The file enum goes through m_emptyValuesMap, so gap, zero and span are
                    // stored as 0, 1 and 2.
                    chart.setDisplayBlanksAs(m_emptyValuesMap.get(decorator.getEnum(Attribute.val, Types.ST_DispBlanksAs.class)).shortValue());
                    break;
                case c_legend:
                    readLegend(chart.getLegend(), decorator, context);
                    break;
                case c_plotArea:
                    readPlotArea(chart.getPlot(), decorator, context);
                    break;
                case c_view3D:
                    readView3D(chart.getPlot().getThreeD(), decorator);
                    break;
                case c_plotVisOnly:
                    chart.setPlotVisibleOnly(decorator.getBoolean(Attribute.val, true));
                    break;
                case c_title:
                    title = chart.getTitle();
                    readTitle(title, chart.getAutoTitleText(), decorator, context);
                    // The title buffer decides how the data source keeps the title. It is stored
                    // as a formula when the buffer is a formula buffer, and as plain text
                    // otherwise. Plain text includes the auto text readTitle appends when no c_tx
                    // exists.
                    if (title.isFormulaBuffer())
                        m_dataSource.setTitleAsFormula(title.getBuffer().toString());
                    else
                        m_dataSource.setTitle(title.getBuffer().toString());
                    break;
                case c_backWall:
                    // createWalls and createFloor supply the target, and only the spPr child of
                    // backWall or floor is applied. sideWall is not handled on reading.
                    readShapeProperties(chart.createWalls(), decorator, context);
                    break;
                case c_floor:
                    readShapeProperties(chart.createFloor(), decorator, context);
                    break;
            }
        }
        chart.setType(m_chartType);
    }

    /**
     * Makes the legend visible, since writeLegend emits the element only for visible legends. It
     * then resets legend and item defaults before reading children. Legend entries address items
     * by position, so those items must already exist in getLegendItems.
     */
    private void readLegend(RWLegend legend, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        legend.setVisible(true);
        legend.setExcel2007Defaults();
        for (RWLegendItem item : legend.getLegendItems())
            item.setExcel2007Defaults();

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_txPr:
                    m_textContainerRW.read(legend, context.getSubContext());
                    break;
                case c_spPr:
                    m_shapePropertiesRW.read(legend, context.getSubContext());
                    break;
                case c_layout:
                    readLayout(legend, decorator);
                    break;
                case c_legendEntry:
                    readLegendEntry(legend.getLegendItems(), decorator, context);
                    break;
                case c_legendPos:
                    // The position is looked up in m_legendPositionMap. For example, r becomes
                    // placement 3.
                    legend.setPlacement(m_legendPositionMap.get(decorator.getEnum(Attribute.val, Types.ST_LegendPos.class)).shortValue());
                    break;
            }
        }
    }

    /**
     * Only c_manualLayout has an effect. A layout with no manual part leaves the element's
     * location as it was.
     */
    private void readLayout(RWChartElement chartElement, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_manualLayout:
                    readManualLayout(chartElement, decorator);
                    break;
            }
        }
    }

    /**
     * Each mode starts as factor and affects only the values read after it, so a mode element must
     * come before its value. In factor mode, x and y go to the offset setters and w and h to width
     * and height. In edge mode, x and y are absolute, h sets the bottom edge and w the right edge.
     * Example: hMode edge followed by h 0.9 calls setBottom(0.9), while h 0.9 on its own calls
     * setHeight(0.9).
     */
    private void readManualLayout(RWChartElement chartElement, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        // due to the nature of the way we read layouts, we need to establish a few defaults.
        Types.ST_LayoutMode hMode = Types.ST_LayoutMode.factor;
        Types.ST_LayoutMode wMode = Types.ST_LayoutMode.factor;
        Types.ST_LayoutMode xMode = Types.ST_LayoutMode.factor;
        Types.ST_LayoutMode yMode = Types.ST_LayoutMode.factor;
        RWLocation location = chartElement.createLocation();

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_h:
                    double height = decorator.getDouble(Attribute.val);
                    if (hMode == Types.ST_LayoutMode.factor)
                        location.setHeight(height);
                    else
                        location.setBottom(height);
                    break;
                case c_hMode:
                    hMode = readLayoutMode(decorator);
                    break;
                case c_w:
                    double width = decorator.getDouble(Attribute.val);
                    if (wMode == Types.ST_LayoutMode.factor)
                        location.setWidth(width);
                    else
                        location.setRight(width);
                    break;
                case c_wMode:
                    wMode = readLayoutMode(decorator);
                    break;
                case c_x:
                    if (xMode == Types.ST_LayoutMode.factor)
                        location.setXOffset(decorator.getDouble(Attribute.val));
                    else
                        location.setX(decorator.getDouble(Attribute.val));
                    break;
                case c_xMode:
                    xMode = readLayoutMode(decorator);
                    break;
                case c_y:
                    if (yMode == Types.ST_LayoutMode.factor)
                        location.setYOffset(decorator.getDouble(Attribute.val));
                    else
                        location.setY(decorator.getDouble(Attribute.val));
                    break;
                case c_yMode:
                    yMode = readLayoutMode(decorator);
                    break;
                case c_layoutTarget:
                    // Any layoutTarget other than inner calls setInner(false).
                    location.setInner(decorator.getEnum(Attribute.val, Types.ST_LayoutTarget.class) == Types.ST_LayoutTarget.inner);
                    break;
            }
        }
    }

    /**
     * Looks through the current element's attributes for val and parses it as a layout mode. A
     * mode element without val raises InvalidFileException.
     */
    private Types.ST_LayoutMode readLayoutMode(ReaderDecorator<Element, Attribute> decorator) throws XMLException, InvalidFileException {
        for (Attribute attribute : decorator.attributes()) {
            if (attribute == Attribute.val) {
                return decorator.getEnum(Types.ST_LayoutMode.class);
            }
        }
        throw new InvalidFileException();
    }

    /**
     * entryIndex stays -1 until c_idx is read. c_delete or c_txPr arriving before c_idx therefore
     * raises InvalidFileException. The index is used directly as a position in legendItems.
     */
    private void readLegendEntry(ArrayList<RWLegendItem> legendItems, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        int entryIndex = -1;

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_delete:
                    if (entryIndex < 0)
                        throw new InvalidFileException();
                    else {
                        // Visibility is the inverse of delete, so delete with val false keeps the
                        // item shown.
                        legendItems.get(entryIndex).setVisible(!decorator.getBoolean(Attribute.val, true));
                    }
                    break;
                case c_idx:
                    entryIndex = decorator.getInt(Attribute.val);
                    break;
                case c_txPr:
                    if (entryIndex < 0)
                        throw new InvalidFileException();
                    else {
                        RWLegendItem item = legendItems.get(entryIndex);
                        // A label is created first so the text reader has something to fill.
                        // writeLegendEntry writes txPr only for items whose hasLabel is true,
                        // which lets the label survive a round trip.
                        item.createLabel();
                        m_textContainerRW.read(item, context.getSubContext());
                    }
                    break;
            }
        }
    }

    /**
     * Reads layout, shape properties, chart groups and axes in file order, then completes the
     * plot. It finishes the axis scales, assigns display orders, reindexes the series and installs
     * axes into the plot's slots. Chart groups must come before axis elements, because readAxis
     * looks up the ids that readPlotGroup put into m_axisMap.
     */
    private void readPlotArea(RWPlot plot, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        plot.setExcel2007Defaults();
        // Pie, doughnut and of-pie groups add their axes here. If any did, those axes fill plot
        // slots 0 and 1, and m_axes is not used.
        ArrayList<RWAxes> correctOrder = new ArrayList<RWAxes>(2); // tmp list to allow for flexibility in reading chart types
        // Turns true after the first Y axis element is read. From then on, readAxis treats each
        // later Y axis as secondary: it marks its axes non-primary and uses title index 1.
        boolean secondaryYFound = false;

        for (Element element : decorator.childElements()) {
            // per-element state
            boolean is3D = false;
            RWPlotGroup plotGroup = null;
            int stocks = 0;
            ScaleTypes scaleType = null;

            switch (element) {
                case c_layout:
                    readLayout(plot, decorator);
                    break;
                case c_spPr:
                    m_shapePropertiesRW.read(plot, context.getSubContext());
                    break;
                // chart types
                case c_area3DChart:
                case c_surface3DChart:
                    // Each 3D case sets is3D and then falls through to the creation code of its 2D
                    // form. Area and surface groups are both created as type 2.
                    is3D = true;
                case c_areaChart:
                case c_surfaceChart:
                    plotGroup = createPlotGroup(plot.createAxes(), (short) 2);
                    break;
                case c_bar3DChart:
                    is3D = true;
                case c_barChart:
                    plotGroup = createPlotGroup(plot.createAxes(), (short) 0);
                    break;
                case c_bubbleChart:
                    plotGroup = createPlotGroup(plot.createAxes(), (short) 9);
                    break;
                case c_doughnutChart:
                    // The doughnut's axes are recorded in correctOrder, so pie-family charts take
                    // their slot order from the order of these groups rather than from m_axes.
                    RWAxes curAxes = plot.createAxes();
                    plotGroup = createPlotGroup(curAxes, (short) 7);
                    correctOrder.add(curAxes);
                    break;
                case c_line3DChart:
                    is3D = true;
                case c_lineChart:
                case c_radarChart: // radar group placed with line chart
                    plotGroup = createPlotGroup(plot.createAxes(), (short) 1);
                    break;
                case c_ofPieChart:
                    curAxes = plot.createAxes();
                    plotGroup = createPlotGroup(curAxes, (short) 10);
                    correctOrder.add(curAxes);
                    break;
                case c_pie3DChart:
                    is3D = true;
                case c_pieChart:
                    curAxes = plot.createAxes();
                    plotGroup = createPlotGroup(curAxes, (short) 6);
                    correctOrder.add(curAxes);
                    break;
                case c_scatterChart:
                    plotGroup = createPlotGroup(plot.createAxes(), (short) 8);
                    break;
                case c_stockChart:
                    // A stock group is created as a line group of type 1. The stocks marker makes
                    // the code after the switch call setStock once the group's children are read.
                    plotGroup = createPlotGroup(plot.createAxes(), (short) 1);
                    stocks = 1;
                    break;
                // axis types
                case c_catAx:
                    scaleType = ScaleTypes.cat;
                    break;
                case c_valAx:
                    scaleType = ScaleTypes.val;
                    break;
                case c_dateAx:
                    scaleType = ScaleTypes.date;
                    break;
                case c_serAx:
                    scaleType = ScaleTypes.ser;
                    break;
            }
            if (plotGroup != null) {
                // set3D comes before the group's children are read, and setStock comes after them.
                plotGroup.set3D(is3D);
                readPlotGroup(plot, plotGroup, decorator, context);
                if (stocks != 0)
                    plotGroup.setStock();
            }
            if (scaleType != null) {
                // readAxis returns the axis it bound. If that axis is a Y axis, every later Y axis
                // is read as secondary.
                RWAxis currAxis = readAxis(scaleType, secondaryYFound, decorator, context);
                if (currAxis.getType() == m_axisTypeMap.get(RWDataSource.AxisType.y)) {
                    secondaryYFound = true;
                }
            }
        }

        // Each bound scale is finished only after all axis elements have been read. This includes
        // crosses and crossesAt, which readAxis stores on the crossing axis's scale rather than
        // its own.
        for (RWAxis axis : m_axisMap.values()) {
            axis.getScale().finish();
        }

        try {
            // A series' position in m_displayOrder becomes its display order. For example, the
            // vector [s2, s0] gives s2 order 0 and s0 order 1.
            for (int i = 0; i < m_displayOrder.size(); ++i) {
                m_displayOrder.get(i).setDisplayOrder(i);
            }
        } catch (F1Exception e) {
            // Data-model errors raised while setting display orders are reported as invalid input.
            throw new InvalidFileException(e);
        }

        // Series indexes are reordered only after every display order is known. The data source's
        // deleteNullSeries is called after that.
        plot.reorderSeriesIndexes();
        m_dataSource.deleteNullSeries();

        // The first pie-family axes go to slot 0 and a second one, if any, to slot 1. Any further
        // entries in correctOrder are not installed.
        if (correctOrder.size() > 0) {
            plot.setAxes(correctOrder.get(0), 0);

            if (correctOrder.size() > 1) {
                plot.setAxes(correctOrder.get(1), 1);
            }
        } else {
            // Without pie-family groups, each collected axes goes to slot 0 when primary and slot
            // 1 when readAxis marked it secondary. The assert expects one or two axes.
            assert m_axes.size() == 1 || m_axes.size() == 2;
            for (RWAxes axes : m_axes) {
                plot.setAxes(axes, axes.isPrimary() ? 0 : 1);
            }
        }
    }

    // create a plot group and set the chart type (taking into account multiple chart types)
    private RWPlotGroup createPlotGroup(RWAxes axes, short newChartType) {
        // The first chart group's type is kept. A later group of a different type makes the chart
        // type 5.
        short previousChartType = m_chartType;
        if (newChartType != previousChartType) {
            if (m_chartType == -1) {
                m_chartType = newChartType;
            } else {
                m_chartType = 5;
            }
        }
        // In a combined chart, a new type that Helpers rejects for combinations is created as type
        // 0 instead. If the previous chart type was also 0, the chart type returns to 0. Example:
        // bar (0) then a rejected type: m_chartType goes 0 → 5 → 0, and the second group is
        // created as a bar group.
        if ((m_chartType == 5) && !Helpers.checkValidCombinationType(newChartType)) {
            newChartType = 0;
            if (newChartType == previousChartType) {
                m_chartType = newChartType;
            }
        }
        return axes.createPlotGroup(newChartType);
    }

    private void readView3D(RWThreeD view3D, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        // 3D view settings are not read
    }

    /**
     * Reads one chart group into plotGroup. axisNum, axes, splitType and seriesList live across
     * children because later elements depend on earlier ones. splitPos depends on splitType, the
     * group shape on the series already read, and the second and third c_axId on the axes found by
     * the first. At the end, the group and its axes are linked both ways.
     */
    private void readPlotGroup(RWPlot plot, RWPlotGroup plotGroup, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        short plotGroupType = plotGroup.getType();

        // Define variables at the Plot Group level because they persist between elements
        int axisNum = 0;
        RWAxes axes = null;
        Types.ST_SplitType splitType = Types.ST_SplitType.auto; // cannot be null
        ArrayList<SeriesReadInfo> seriesList = new ArrayList<SeriesReadInfo>(); // List of the series in the chart, and whether shape was read
        plotGroup.setExcel2007Defaults();

        for (Element element : decorator.childElements()) {
            switch (element) {
                // optionals
                case c_varyColors:
                    plotGroup.setVaryColors(decorator.getBoolean(Attribute.val, true));
                    break;
                case c_dropLines:
                    readLine(plotGroup.getDropLines(), decorator, context);
                    break;
                case c_gapDepth:
                    plotGroup.setGapDepth(decorator.getInt(Attribute.val));
                    break;
                case c_grouping:
                    // Bar groups, types 0 and 4, use ST_BarGrouping, which adds clustered and
                    // standard. barDir precedes grouping in the schema, so a horizontal bar group
                    // already has type 4 here. Other groups use ST_Grouping, where standard leaves
                    // the flags as the defaults set them.
                    if ((plotGroupType != 4) && (plotGroupType != 0)) {
                        switch (decorator.getEnum(Attribute.val, Types.ST_Grouping.class)) {
                            case percentStacked:
                                plotGroup.setPercent(true);
                                plotGroup.setStacked(true);
                                break;
                            case stacked:
                                plotGroup.setStacked(true);
                                break;
                        }
                    }
                    // bar charts use the bar grouping values
                    else {
                        switch (decorator.getEnum(Attribute.val, Types.ST_BarGrouping.class)) {
                            case percentStacked:
                                plotGroup.setPercent(true);
                                plotGroup.setStacked(true);
                                break;
                            case stacked:
                                plotGroup.setStacked(true);
                                break;
                            case clustered:
                                plotGroup.setClustered(true);
                                break;
                            case standard:
                                plotGroup.setClustered(false);
                                break;
                        }
                    }
                    break;
                case c_barDir:
                    // A horizontal direction turns the group into type 4. The chart type follows
                    // only while it is plain type 0, so a combined chart stays 5.
                    if (decorator.getEnum(Attribute.val, Types.ST_BarDir.class) == Types.ST_BarDir.bar) {
                        plotGroup.setType((short) 4);
                        if (m_chartType == 0) {
                            m_chartType = 4;
                        }
                    }
                    break;
                case c_gapWidth:
                    plotGroup.setGapWidth(decorator.getInt(Attribute.val));
                    break;
                case c_overlap:
                    // Overlap is stored with its sign flipped, and writeBarChart flips it back.
                    // For example, overlap 100 is stored as -100.
                    plotGroup.setOverlap(-decorator.getInt(Attribute.val));
                    break;
                case c_serLines:
                    readLine(plotGroup.getSeriesLines(), decorator, context);
                    break;
                case c_shape:
                    Types.ST_Shape shape = decorator.getEnum(Attribute.val, Types.ST_Shape.class);
                    // c_shape follows the series in a group. It therefore reaches only series read
                    // so far that had no c_shape of their own, leaving series-level shapes intact.
                    for (SeriesReadInfo read : seriesList) { // apply shape to all series if not already applied
                        if (!read.wasShapeRead()) {
                            setShape(read.getSeries(), shape);
                        }
                    }
                    break;
                case c_bubbleScale:
                    plotGroup.setBubbleScale(decorator.getInt(Attribute.val));
                    break;
                case c_firstSliceAng:
                    plotGroup.setFirstSliceAngle(decorator.getInt(Attribute.val));
                    break;
                case c_holeSize:
                    plotGroup.setHoleSize(decorator.getInt(Attribute.val));
                    break;
                case c_hiLowLines:
                    readLine(plotGroup.getHighLowLines(), decorator, context);
                    break;
                case c_upDownBars:
                    readUpDownBars(plotGroup, decorator, context);
                    break;
                case c_custSplit:
                    // The assert records that custSplit follows a cust splitType. With assertions
                    // disabled, the custom split is read whatever the split type.
                    assert splitType == Types.ST_SplitType.cust;
                    readCustomSplit(plotGroup, decorator);
                    break;
                case c_ofPieType:
                    plotGroup.setBarOfPie(decorator.getEnum(Attribute.val, Types.ST_OfPieType.class) == Types.ST_OfPieType.bar);
                    break;
                case c_secondPieSize:
                    plotGroup.setSecondPieSize(decorator.getInt(Attribute.val));
                    break;
                case c_splitType:
                    // auto has no code in m_splitTypeMap, so it sets the auto flag instead of a
                    // split type.
                    splitType = decorator.getEnum(Attribute.val, Types.ST_SplitType.class);
                    if (splitType == Types.ST_SplitType.auto) {
                        plotGroup.setAutoSplit(true);
                    } else {
                        plotGroup.setSplitType(m_splitTypeMap.get(splitType).shortValue());
                    }
                    break;
                case c_splitPos:
                    // How splitPos is read depends on the last splitType seen. percent and pos
                    // take an integer, val takes a double, and cust or the initial auto ignore it.
                    switch (splitType) {
                        case percent:
                            plotGroup.setSplitPercent(decorator.getInt(Attribute.val));
                            break;
                        case pos:
                            plotGroup.setSplitPosition(decorator.getInt(Attribute.val));
                            break;
                        case val:
                            plotGroup.setSplitValue(decorator.getDouble(Attribute.val));
                            break;
                    }
                    break;
                // required for all
                case c_axId:
                    // The first c_axId chooses the axes. It reuses the axes that own an axis
                    // already bound to this id, or else creates new axes, and binds the id to the
                    // X axis. The second and third ids bind to Y and Z. Example: ids 500 and 501
                    // in one group create axes A with 500→X and 501→Y. A later group listing 500
                    // again shares A.
                    int axisID = decorator.getInt(Attribute.val);
                    RWAxis axis;
                    if (axisNum == 0) {
                        axes = m_axisMap.get(axisID) == null ? plot.createAxes() : m_axisMap.get(axisID).getAxes();
                        if (!m_axes.contains(axes)) {
                            m_axes.add(axes);
                        }
                        assert m_axes.size() <= 2;
                        axis = axes.getXAxis();
                    } else {
                        assert axes != null;
                        axis = (axisNum == 1 ? axes.getYAxis() : axes.getZAxis());
                    }
                    m_axisMap.put(axisID, axis);
                    axisNum++;
                    assert axisNum <= 3;
                    break;
                case c_ser:
                    SeriesReadInfo curr = readSeries(plot, decorator, context);
                    seriesList.add(curr);
                    plotGroup.addSeries(curr.getSeries());
                    break;
            }
        }
        // A group without any c_axId has no axes and is not attached to any.
        if (axes != null) {
            plotGroup.setAxes(axes);
            axes.addPlotGroup(plotGroup);
        }
    }

    /**
     * Creates a series, applies its shape defaults and reads the children. Data, name and formula
     * calls are keyed by series.getIndex(), so c_idx must come before c_tx, c_cat, c_val and the
     * others, as the schema order has it. The returned flags tell readPlotGroup whether this
     * series set its own shape.
     */
    private SeriesReadInfo readSeries(RWPlot plot, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        RWSeries series = plot.createSeries();
        series.setExcel2007ShapePropertiesDefaults();
        SeriesReadInfo currentSeries = new SeriesReadInfo(series);
        boolean addToVector = true;

        for (Element element : decorator.childElements()) {
            switch (element) {
                // optionals
                case c_cat:
                case c_xVal:
                    readXValueData(series, decorator);
                    break;
                case c_dLbls:
                    readSeriesDataLabel(series, decorator, context);
                    currentSeries.setDataLabelsRead();
                    break;
                case c_errBars:
                    readErrorBars(series, decorator, context);
                    break;
                case c_explosion:
                    series.setExplosion(decorator.getInt(Attribute.val));
                    break;
                case c_invertIfNegative:
                    series.setInvertNegative(decorator.getBoolean(Attribute.val, true));
                    break;
                case c_order:
                    // c_order places the series at that position, and gaps stay null until another
                    // series fills them. Example: an empty vector and order 1 gives [null, s]. A
                    // later order 0 fills slot 0.
                    int manualPosition = decorator.getInt(Attribute.val);
                    if (manualPosition >= m_displayOrder.size()) {
                        m_displayOrder.setSize(manualPosition + 1);
                    }
                    m_displayOrder.set(manualPosition, series);
                    addToVector = false;
                    break;
                case c_shape:
                    setShape(series, decorator.getEnum(Attribute.val, Types.ST_Shape.class));
                    currentSeries.setShapeRead();
                    break;
                case c_spPr:
                    m_shapePropertiesRW.read(series, context.getSubContext());
                    break;
                case c_tx:
                    readSeriesText(series, decorator);
                    break;
                case c_trendline:
                    readTrendline(series.addTrendline(), decorator, context);
                    break;
                case c_dPt:
                    readDataPoint(series, decorator, context);
                    break;
                case c_marker:
                    readMarker(series.getMarker(), decorator, context);
                    break;
                // required
                case c_idx:
                    series.setIndex(decorator.getInt(Attribute.val));
                    break;
                case c_val:
                case c_yVal:
                    readYValueData(series, decorator);
                    break;
                // bubble charts
                case c_bubbleSize:
                    readSizeValueData(series, decorator);
                    break;
            }
        }
        assert series != null;

        // A series without c_order is appended after everything already present, including series
        // placed explicitly.
        if (addToVector) {
            m_displayOrder.add(series);
        }
        return currentSeries;
    }

    /**
     * Turns a bar shape into a side count and top ratio. cylinder gets 48 sides. cone and
     * coneToMax get 48 sides with top ratio 1. pyramid and pyramidToMax get 4 sides with top ratio
     * 1. box gets 4 sides with top ratio 100.
     */
    private void setShape(RWSeries series, Types.ST_Shape shape) {
        switch (shape) {
            case cylinder:
                series.setNumSides(48);
                break;
            case cone:
            case coneToMax:
                series.setTopRatio(1);
                series.setNumSides(48);
                break;
            case pyramid:
            case pyramidToMax:
                series.setTopRatio(1);
                series.setNumSides(4);
                break;
            case box:
                series.setTopRatio(100);
                series.setNumSides(4);
        }
    }

    /**
     * Each secondPiePt marks one point index for the second pie, so several children mark several
     * points.
     */
    private void readCustomSplit(RWPlotGroup plotGroup, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_secondPiePt:
                    plotGroup.setCustomSplit(decorator.getInt(Attribute.val));
                    break;
            }
        }
    }

    /**
     * Category or X data can be a string or multi-level reference, stored as a formula, or a
     * string literal. Numeric literals and references go to readNumericValueData. Data is keyed by
     * series index and the x value type.
     */
    private void readXValueData(RWSeries series, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_multiLvlStrRef:
                case c_strRef:
                    m_dataSource.setValueFormula(series.getIndex(), RWDataSource.SeriesValueType.x, readRef(decorator));
                    break;
                case c_strLit:
                    readLiteralArray(m_dataSource, series.getIndex(), RWDataSource.SeriesValueType.x, RWDataSource.DataType.text, decorator);
                    break;
                case c_numLit:
                case c_numRef:
                    readNumericValueData(element, series, RWDataSource.SeriesValueType.x, decorator);
                    break;
            }
        }
    }

    /**
     * Builds a ValueArray with one row. ptCount must come before any pt, because each idx is
     * checked against the column count that ptCount sets. Example: ptCount 3 accepts idx 0 to 2,
     * while idx 3, or a pt without idx, raises InvalidFileException. formatCode is rejected for
     * text data. An index that has no pt keeps whatever setSize left in that cell.
     */
    private void readLiteralArray(RWDataSource dataSource, int index, RWDataSource.SeriesValueType type, RWDataSource.DataType dataType, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        ValueArray valueArray = new ValueArray();

        for (Element element : decorator.childElements()) {
            switch (element) {
                // optionals
                case c_ptCount:
                    valueArray.setSize(1, decorator.getInt(Attribute.val));
                    break;
                case c_formatCode:
                    if (dataType != RWDataSource.DataType.numeric) {
                        throw new InvalidFileException();
                    }
                    break;
                case c_pt:
                    int dataPointIndex = -1;
                    // Each point gets its own Value, so no two array cells share one object.
                    Value currentValue = new Value();

                    for (Attribute attribute : decorator.attributes()) {
                        switch (attribute) {
                            case idx:
                                dataPointIndex = decorator.getInt();
                                if (valueArray.getColCount() <= dataPointIndex) {
                                    throw new InvalidFileException();
                                }
                                break;
                            case formatCode:
                                if (dataType != RWDataSource.DataType.numeric) {
                                    throw new InvalidFileException();
                                }
                                break;
                        }
                    }
                    if (dataPointIndex < 0) {
                        throw new InvalidFileException();
                    }

                    for (Element child : decorator.childElements()) {
                        switch (child) {
                            case c_v:
                                switch (dataType) {
                                    case numeric:
                                        currentValue.setValue(decorator.getDouble());
                                        break;
                                    case text:
                                        currentValue.setText(decorator.getText());
                                        break;
                                }
                                valueArray.m_rows[0][dataPointIndex] = currentValue;
                                break;
                        }
                    }
                    break;
            }
        }

        // Rejections from the data source are reported as InvalidFileException.
        try {
            dataSource.setValueArray(index, type, valueArray);
        } catch (F1Exception e) {
            throw new InvalidFileException(e);
        }
    }

    /**
     * Every child of val or yVal goes to readNumericValueData, which acts only on numRef and
     * numLit.
     */
    private void readYValueData(RWSeries series, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            readNumericValueData(element, series, RWDataSource.SeriesValueType.y, decorator);
        }
    }

    /**
     * Bubble sizes are stored under the size value type, the same key writeSeries reads for
     * bubbleSize.
     */
    private void readSizeValueData(RWSeries series, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            readNumericValueData(element, series, RWDataSource.SeriesValueType.size, decorator);
        }
    }

    private void readNumericValueData(Element element, RWSeries series, RWDataSource.SeriesValueType type, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        switch (element) {
            case c_numRef:
                m_dataSource.setValueFormula(series.getIndex(), type, readRef(decorator));
                break;
            case c_numLit:
                readLiteralArray(m_dataSource, series.getIndex(), type, RWDataSource.DataType.numeric, decorator);
                break;
        }
    }

    /**
     * The series name must be exactly one of strRef or v. A second one, or none at all, raises
     * InvalidFileException. strRef stores the name as a formula, and v stores it as literal text.
     */
    private void readSeriesText(RWSeries series, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        boolean foundElement = false;

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_strRef:
                    if (foundElement) {
                        throw new InvalidFileException();
                    }
                    foundElement = true;
                    m_dataSource.setValueFormula(series.getIndex(), RWDataSource.SeriesValueType.name, readRef(decorator));
                    break;
                case c_v:
                    if (foundElement) {
                        throw new InvalidFileException();
                    }
                    foundElement = true;
                    m_dataSource.setValueText(series.getIndex(), RWDataSource.SeriesValueType.name, decorator.getText());
                    break;
            }
        }
        if (!foundElement) {
            throw new InvalidFileException();
        }
    }

    /**
     * Moves the decorator onto the first c_f child and returns that element's text. A reference
     * without c_f raises InvalidFileException.
     */
    private String readRef(ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        // only one c:f element should ever occur with c:strRef and c:multiLvlStrRef elements, so we only care if 1 element exists!
        Iterator<Element> iter = decorator.childElements(Element.c_f).iterator();
        if (iter.hasNext()) {
            Element e = iter.next();
            assert (e != null);
        } else {
            throw new InvalidFileException();
        }
        return decorator.getText();
    }

    /**
     * Reads series-level dLbls. Each dLbl child is a per-point label. Leader line visibility and
     * format apply to the series label, and every other child goes to readDataLabel for that same
     * label.
     */
    private void readSeriesDataLabel(RWSeries series, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        RWDataLabel seriesDataLabel = series.createDataLabel();
        seriesDataLabel.setExcel2007Defaults();

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_dLbl: // data point data label info
                    readDataPointDataLabel(series, decorator, context);
                    break;
                case c_showLeaderLines:
                    seriesDataLabel.getLeaderLines().setVisible(decorator.getBoolean(Attribute.val, true));
                    break;
                case c_leaderLines:
                    readShapeProperties(seriesDataLabel.getLeaderLines(), decorator, context);
                    break;
                default:
                    readDataLabel(element, seriesDataLabel, decorator, context);
                    break;
            }
        }
    }

    /**
     * c_idx must come first, since it creates the label for that point. Any child before it raises
     * InvalidFileException. c_tx holds custom text and c_layout its manual position.
     */
    private void readDataPointDataLabel(RWSeries series, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        RWDataLabel dataLabel = null;
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_idx:
                    dataLabel = series.createDataLabel(decorator.getInt(Attribute.val));
                    dataLabel.setExcel2007Defaults();
                    break;
                case c_layout:
                    if (dataLabel == null) throw new InvalidFileException();
                    readLayout(dataLabel, decorator);
                    break;
                case c_tx:
                    if (dataLabel == null) throw new InvalidFileException();
                    readChartText(dataLabel, decorator, context);
                    break;
                default:
                    if (dataLabel == null) throw new InvalidFileException();
                    readDataLabel(element, dataLabel, decorator, context);
                    break;

            }
        }
    }

    /**
     * errDir and errBarType must come before errValType, because that is where the plus and minus
     * bars are fetched and made visible using the direction and type seen so far. val, noEndCap
     * and spPr, which follow, act on whichever bars were chosen. Slots are 3 and 4 for y plus and
     * minus, and 1 and 2 for x, the same numbers writeSeries passes to writeErrorBars.
     */
    private void readErrorBars(RWSeries series, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        // error-specific parameters
        Types.ST_ErrBarType barType = Types.ST_ErrBarType.both;
        Types.ST_ErrDir errorDir = Types.ST_ErrDir.y;
        Types.ST_ErrValType errorType = Types.ST_ErrValType.fixedVal;

        RWErrorBar plusBar = null;
        RWErrorBar minusBar = null;

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_spPr:
                    // A single spPr formats the plus bar when there is one, and the minus bar
                    // otherwise. This mirrors writeErrorBars, which writes the formatting of the
                    // visible bar.
                    if (plusBar != null) {
                        m_shapePropertiesRW.read(plusBar, context.getSubContext());
                    } else if (minusBar != null) {
                        m_shapePropertiesRW.read(minusBar, context.getSubContext());
                    }
                    break;
                case c_val:
                    double errorValue = decorator.getDouble(Attribute.val);
                    if (plusBar != null) {
                        plusBar.setValue(errorValue);
                    }
                    if (minusBar != null) {
                        minusBar.setValue(errorValue);
                    }
                    break;

                case c_errDir:
                    errorDir = decorator.getEnum(Attribute.val, Types.ST_ErrDir.class);
                    break;
                case c_errBarType:
                    barType = decorator.getEnum(Attribute.val, Types.ST_ErrBarType.class);
                    break;
                case c_errValType:
                    Types.ST_ErrValType currType = decorator.getEnum(Attribute.val, Types.ST_ErrValType.class);

                    // cust and stdErr have no code in m_errorBarTypeMap. Returning here stops this
                    // errBars element before any bar is fetched or made visible.
                    if ((currType == Types.ST_ErrValType.cust) || (currType == Types.ST_ErrValType.stdErr)) {
                        assert Debug.actraceSimple("Ignoring Series Error Bar due to un-supported source.");
                        return; // unsupported error value types - stop reading this error bar
                    }
                    errorType = currType;

                    if (barType == Types.ST_ErrBarType.both) {
                        // both fetches the pair for the direction: slots 3 and 4 for y, and 1 and
                        // 2 for x.
                        plusBar = series.getErrorBar(errorDir == Types.ST_ErrDir.y ? (short) 3 : (short) 1);
                        minusBar = series.getErrorBar(errorDir == Types.ST_ErrDir.y ? (short) 4 : (short) 2);

                    } else if (barType == Types.ST_ErrBarType.plus) {
                        plusBar = series.getErrorBar(errorDir == Types.ST_ErrDir.y ? (short) 3 : (short) 1);

                    } else if (barType == Types.ST_ErrBarType.minus) {
                        minusBar = series.getErrorBar(errorDir == Types.ST_ErrDir.y ? (short) 4 : (short) 2);
                    }

                    if (plusBar != null) {
                        plusBar.setVisible(true);
                        plusBar.setValueType(m_errorBarTypeMap.get(errorType).shortValue());
                    }
                    if (minusBar != null) {
                        minusBar.setVisible(true);
                        minusBar.setValueType(m_errorBarTypeMap.get(errorType).shortValue());
                    }
                    break;
                case c_noEndCap:
                    // noEndCap true hides the end caps on every bar chosen so far, and false shows
                    // them.
                    boolean noEndCap = decorator.getBoolean(Attribute.val, true);
                    if (plusBar != null) {
                        plusBar.setShowEndCap(!noEndCap);
                    }
                    if (minusBar != null) {
                        minusBar.setShowEndCap(!noEndCap);
                    }
                    break;
            }
        }
    }

    /**
     * The type goes through m_trendlineTypeMap, so poly becomes 0 and linear -1. order and period
     * are stored for any type, but writeTrendline writes them back only for poly and movingAvg.
     * Defaults are applied before spPr so the file's formatting wins.
     */
    private void readTrendline(RWTrendLine trendline, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        trendline.setExcel2007ShapePropertiesDefaults();

        for (Element element : decorator.childElements()) {
            switch (element) {
                // optionals
                case c_trendlineType: // exp, linear, log, movingAvg, poly, power
                    Types.ST_TrendlineType trendlineType = decorator.getEnum(Attribute.val, Types.ST_TrendlineType.class);
                    trendline.setType(m_trendlineTypeMap.get(trendlineType).shortValue());
                    break;
                case c_backward:
                    trendline.setForecastBackward(decorator.getDouble(Attribute.val));
                    break;
                case c_dispEq:
                    trendline.setDisplayEquation(decorator.getBoolean(Attribute.val, true));
                    break;
                case c_dispRSqr:
                    trendline.setDisplayRSquared(decorator.getBoolean(Attribute.val, true));
                    break;
                case c_forward:
                    trendline.setForecastForward(decorator.getDouble(Attribute.val));
                    break;
                case c_intercept:
                    trendline.setIntercept(decorator.getDouble(Attribute.val));
                    break;
                case c_name:
                    trendline.setName(decorator.getText());
                    break;
                case c_order:
                    trendline.setOrder(decorator.getInt(Attribute.val));
                    break;
                case c_period:
                    trendline.setPeriod(decorator.getInt(Attribute.val));
                    break;
                case c_spPr:
                    m_shapePropertiesRW.read(trendline, context.getSubContext());
                    break;
            }
        }
    }

    /**
     * symbol goes through m_markerStyleMap, so circle becomes 8, square 1, and both none and
     * picture become 0. The marker object belongs to the caller, either the series or a data
     * point.
     */
    private void readMarker(RWMarker marker, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            switch (element) {
                // optionals for all
                case c_spPr:
                    m_shapePropertiesRW.read(marker, context.getSubContext());
                    break;
                // required
                case c_size:
                    marker.setSize(decorator.getInt(Attribute.val));
                    break;
                case c_symbol:
                    marker.setStyle(m_markerStyleMap.get(decorator.getEnum(Attribute.val, Types.ST_MarkerStyle.class)).shortValue());
                    break;
            }
        }
    }

    /**
     * c_idx creates the point at that index, and explosion, invertIfNegative and marker require it
     * first. A point without spPr has its format cleared, so only points whose entry carries shape
     * properties keep a format. writeDataPoints checks this through isDefaultFormat.
     */
    private void readDataPoint(RWSeries series, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        RWDataPoint dataPoint = null;
        boolean formatImported = false;
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_idx: // required
                    int index = decorator.getInt(Attribute.val);
                    dataPoint = series.createDataPoint(index);
                    break;
                // optionals
                case c_explosion:
                    if (dataPoint == null) throw new InvalidFileException();
                    dataPoint.setExplosion(decorator.getInt(Attribute.val));
                    break;
                case c_invertIfNegative:
                    if (dataPoint == null) throw new InvalidFileException();
                    dataPoint.setInvertNegative(decorator.getBoolean(Attribute.val, true));
                    break;
                case c_marker:
                    if (dataPoint == null) throw new InvalidFileException();
                    readMarker(dataPoint.createMarker(), decorator, context);
                    break;
                case c_spPr:
                    m_shapePropertiesRW.read(dataPoint, context.getSubContext());
                    formatImported = true;
                    break;
            }
        }
        if (!formatImported) {
            dataPoint.clearFormat();
        }
    }

    /**
     * A rich body is passed to the text reader, and a strRef sets the container's formula from its
     * c_f text.
     */
    private void readChartText(RWTextContainer textContainer, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_rich:
                    m_textContainerRW.read(textContainer, context.getSubContext());
                    break;
                case c_strRef:
                    textContainer.setFormula(readRef(decorator));
                    break;
            }
        }
    }

    /**
     * Handles the children shared by series and point labels. Show flags are bits OR'd in by
     * addShowType: series name 1, category name 2, value 4, percent 8, bubble size 16. Only the
     * presence of a show element is checked, not its val. delete removes the label only when val
     * is true.
     */
    private void readDataLabel(Element element, RWDataLabel dataLabel, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        switch (element) {
            case c_delete:
                if (decorator.getBoolean(Attribute.val, true)) {
                    dataLabel.delete();
                }
                break;
            case c_dLblPos:
                dataLabel.setPosition(m_dataLabelPositionMap.get(decorator.getEnum(Attribute.val, Types.ST_DLblPos.class)).shortValue());
                break;
            case c_numFmt:
                readNumberFormat(dataLabel, decorator);
                break;
            case c_spPr:
                m_shapePropertiesRW.read(dataLabel, context.getSubContext());
                break;
            case c_txPr:
                m_textContainerRW.read(dataLabel, context.getSubContext());
                break;
            case c_separator:
                dataLabel.setSeparator(decorator.getText());
                break;
            case c_showBubbleSize:
                dataLabel.addShowType((short) 16);
                break;
            case c_showCatName:
                dataLabel.addShowType((short) 2);
                break;
            case c_showPercent:
                dataLabel.addShowType((short) 8);
                break;
            case c_showSerName:
                dataLabel.addShowType((short) 1);
                break;
            case c_showVal:
                dataLabel.addShowType((short) 4);
                break;
        }
    }

    /**
     * c_axId must come first. It finds the axis bound by readPlotGroup, derives the axis type,
     * marks the axes secondary for a later Y axis, and sets the scale type and defaults. c_crossAx
     * must come before crosses and crossesAt, which set the crossing axis's scale rather than this
     * axis's; writeCrossing reads them back from the same place.
     */
    private RWAxis readAxis(ScaleTypes scaleType, boolean secondYAxisFound, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        RWAxis result = null;
        RWDataSource.AxisType currAxisType = null;
        RWAxis crossingAxis = null;
        int axisID = -1;

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_axId: // required for all
                    axisID = decorator.getInt(Attribute.val);
                    result = m_axisMap.get(axisID);
                    assert result != null;
                    // The axis type code indexes the x, y, z array: 0 gives x, 1 gives y and 2
                    // gives z.
                    currAxisType = m_axisTypeMap.reverseToArray()[result.getType()];
                    if ((currAxisType == RWDataSource.AxisType.y) && secondYAxisFound) {
                        result.getAxes().setPrimary(false);
                    }
                    result.setScaleType(m_scaleMap.get(scaleType).shortValue());
                    result.setExcel2007Defaults();
                    break;
                case c_crossAx:
                    int crossAxisID = decorator.getInt(Attribute.val);
                    crossingAxis = m_axisMap.get(crossAxisID);
                    assert crossingAxis != null;
                    break;
                case c_delete:
                    result.setVisible(false);
                    break;
                case c_scaling: // INCLUDING both (cat/date) and (val) c_scaling tags
                    readScaling(result, decorator);
                    break;
                // reading as title because depending on the axis, value vs. other title, we set different values and different indexes.
                case c_title:
                    RWTitle curTitle = result.getTitle();
                    // Vertical axes get text orientation type 2 before the title is read, so a
                    // txPr inside the title can still change it.
                    if (result.isVertical()) {
                        curTitle.getTextStyle().setOrientationType(2);
                    }
                    readTitle(curTitle, result.getAutoTitleText(), decorator, context);
                    int index = 0;
                    // index for setAxisTitle (takes title index, not axis type) that corresponds to this element
                    if ((currAxisType == RWDataSource.AxisType.y) && secondYAxisFound)
                        index = 1;
                    if (curTitle.isFormulaBuffer()) {
                        m_dataSource.setAxisTitleAsFormula(currAxisType, index, curTitle.getBuffer().toString());
                    } else {
                        m_dataSource.setAxisTitle(currAxisType, index, curTitle.getBuffer().toString());
                    }
                    break;
                case c_majorGridlines:
                    readLine(result.getMajorGridlines(), decorator, context);
                    break;
                case c_minorGridlines:
                    readLine(result.getMinorGridlines(), decorator, context);
                    break;
                // optionals
                case c_crosses:
                    crossingAxis.getScale().setCrosses(m_crossesMap.get(decorator.getEnum(Attribute.val, Types.ST_Crosses.class)));
                    break;
                case c_crossesAt:
                    crossingAxis.getScale().setCrossesAt(decorator.getDouble(Attribute.val));
                    break;
                case c_numFmt:
                    readNumberFormat(result, decorator);
                    break;
                case c_majorTickMark:
                    result.setMajorTickStyle(m_tickMarksMap.get(decorator.getEnum(Attribute.val, Types.ST_TickMark.class)).shortValue());
                    break;
                case c_minorTickMark:
                    result.setMinorTickStyle(m_tickMarksMap.get(decorator.getEnum(Attribute.val, Types.ST_TickMark.class)).shortValue());
                    break;
                case c_tickLblPos:
                    result.setTickLabelPosition(m_tickLabelPositionMap.get(decorator.getEnum(Attribute.val, Types.ST_TickLblPos.class)).shortValue());
                    break;
                // shape properties
                case c_spPr:
                    m_shapePropertiesRW.read(result, context.getSubContext());
                    break;
                case c_txPr:
                    m_textContainerRW.read(result, context.getSubContext());
                    break;
                // scale specific elements
                default:
                    // The remaining children depend on the axis kind. cat and ser share tick-skip
                    // handling, val handles units and crossBetween, and date handles time units.
                    switch (scaleType) {
                        case cat: // category axes
                            readSeriesAxis(element, result.getCategoryScale(), decorator);
                            break;
                        case ser: // series axes
                            readSeriesAxis(element, result.getSeriesScale(), decorator);
                            break;
                        case val: // value axes
                            // Find the opposing axis if the crossing axis is a category axis
                            RWCategoryScale catScale = null;
                            // The file puts crossBetween on the value axis, but the model keeps it
                            // on the category scale of the axis that crosses it.
                            if ((crossingAxis != null) && crossingAxis.getScale().getType() == m_scaleMap.get(ScaleTypes.cat)) {
                                catScale = crossingAxis.getCategoryScale();
                            }
                            readValueAxis(element, result.getValueScale(), catScale, decorator);
                            break;
                        case date: // time axes
                            readDateAxis(element, result.getTimeScale(), decorator);
                            break;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * tickLblSkip sets the label frequency and tickMarkSkip the tick frequency.
     */
    private void readSeriesAxis(Element element, RWSeriesScale scale, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        switch (element) {
            case c_tickLblSkip:
                scale.setTickLabelFrequency(decorator.getInt(Attribute.val));
                break;
            case c_tickMarkSkip:
                scale.setTickFrequency(decorator.getInt(Attribute.val));
                break;
        }
    }

    /**
     * crossBetween is ignored when no category axis crosses this value axis. between turns
     * cross-between on, and midCat turns it off.
     */
    private void readValueAxis(Element element, RWValueScale scale, RWCategoryScale cat, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        switch (element) {
            case c_crossBetween:
                if (cat != null) {
                    // in Excel, value axes have a crossBetween attribute, but category axes don't.
                    cat.setCrossBetween(decorator.getEnum(Attribute.val, Types.ST_CrossBetween.class) == Types.ST_CrossBetween.between);
                }
                break;
            // optionals
            case c_majorUnit:
                scale.setMajorUnit(decorator.getDouble(Attribute.val));
                break;
            case c_minorUnit:
                scale.setMinorUnit(decorator.getDouble(Attribute.val));
                break;
        }
    }

    /**
     * Numeric units are truncated to int, so a majorUnit of 2.7 becomes 2. Time units go through
     * m_timeUnitMap, so years becomes 7.
     */
    private void readDateAxis(Element element, RWTimeScale scale, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        switch (element) {
            // optionals
            case c_majorUnit:
                scale.setMajorUnitInterval((int) decorator.getDouble(Attribute.val));
                break;
            case c_minorUnit:
                scale.setMinorUnitInterval((int) decorator.getDouble(Attribute.val));
                break;
            case c_baseTimeUnit:
                scale.setBaseUnit(m_timeUnitMap.get(decorator.getEnum(Attribute.val, Types.ST_TimeUnit.class)).shortValue());
                break;
            case c_majorTimeUnit:
                scale.setMajorUnit(m_timeUnitMap.get(decorator.getEnum(Attribute.val, Types.ST_TimeUnit.class)).shortValue());
                break;
            case c_minorTimeUnit:
                scale.setMinorUnit(m_timeUnitMap.get(decorator.getEnum(Attribute.val, Types.ST_TimeUnit.class)).shortValue());
                break;
        }
    }

    /**
     * orientation applies to every scale kind, and maxMin reverses the order. Other scaling
     * children are read only for val and date scales, so cat and ser axes ignore min, max and
     * logBase.
     */
    private void readScaling(RWAxis axis, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        ScaleTypes scaleType = m_scaleMap.reverseToArray()[axis.getScale().getType()];

        for (Element element : decorator.childElements()) {
            if (element == Element.c_orientation) {
                Types.ST_Orientation orient = decorator.getEnum(Attribute.val, Types.ST_Orientation.class);
                axis.getScale().setReverseOrder(orient == Types.ST_Orientation.maxMin);
            } else {
                switch (scaleType) {
                    case val:
                        readValueScaling(element, axis.getValueScale(), decorator);
                        break;
                    case date:
                        readDateScaling(element, axis.getTimeScale(), decorator);
                        break;
                }
            }
        }
    }

    /**
     * logBase only switches logarithmic on. Its value is not kept, and writeValueScaling writes
     * 10.
     */
    private void readValueScaling(Element element, RWValueScale scale, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        switch (element) {
            case c_logBase:
                scale.setLogarithmic(true);
                break;
            case c_max:
                scale.setMaximum(decorator.getDouble(Attribute.val));
                break;
            case c_min:
                scale.setMinimum(decorator.getDouble(Attribute.val));
                break;
        }
    }

    private void readDateScaling(Element element, RWTimeScale scale, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        switch (element) {
            case c_max:
                scale.setMaximum(decorator.getDouble(Attribute.val));
                break;
            case c_min:
                scale.setMinimum(decorator.getDouble(Attribute.val));
                break;
        }
    }

    /**
     * Resets the title's defaults and then reads layout, spPr, text and txPr. Without c_tx, the
     * caller's standardString is appended so the title still has text. readChart and readAxis then
     * copy that text into the data source.
     */
    private void readTitle(RWTitle title, String standardString, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        title.setExcel2007Defaults();
        boolean textRead = false;

        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_layout:
                    readLayout(title, decorator);
                    break;
                case c_spPr:
                    m_shapePropertiesRW.read(title, context.getSubContext());
                    break;
                case c_tx:
                    readChartText(title, decorator, context);
                    textRead = true;
                    break;
                case c_txPr:
                    m_textContainerRW.read(title, context.getSubContext());
                    break;
            }
        }
        if (!textRead) {
            title.appendText(standardString);
        }
    }

    /**
     * Only pageMargins and pageSetup are read; other print setting children are skipped.
     */
    private void readPrintSettings(RWPrintInfo printInfo, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_pageMargins:
                    readPageMargins(printInfo, decorator);
                    break;
                case c_pageSetup:
                    readPageSetup(printInfo, decorator);
                    break;
            }
        }
    }

    /**
     * Each margin attribute that is present overwrites its margin, in any order. Margins without
     * an attribute keep their current values.
     */
    private void readPageMargins(RWPrintInfo printInfo, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Attribute attribute : decorator.attributes()) {
            switch (attribute) {
                case b:
                    printInfo.setBottomPageMargin(decorator.getDouble());
                    break;
                case footer:
                    printInfo.setFooterPageMargin(decorator.getDouble());
                    break;
                case header:
                    printInfo.setHeaderPageMargin(decorator.getDouble());
                    break;
                case l:
                    printInfo.setLeftPageMargin(decorator.getDouble());
                    break;
                case r:
                    printInfo.setRightPageMargin(decorator.getDouble());
                    break;
                case t:
                    printInfo.setTopPageMargin(decorator.getDouble());
                    break;
            }
        }
    }

    /**
     * A paperSize outside kPaperLetter to kPaperFanfoldLglGerman is ignored. Any orientation other
     * than portrait sets landscape. useFirstPageNumber true turns automatic numbering off. DPI
     * values are narrowed to short.
     */
    private void readPageSetup(RWPrintInfo printInfo, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Attribute attribute : decorator.attributes()) {
            switch (attribute) {
                case blackAndWhite:
                    printInfo.setNoColor(decorator.getBoolean());
                    break;
                case copies:
                    printInfo.setNumberOfCopies(decorator.getInt());
                    break;
                case firstPageNumber:
                    printInfo.setFirstPageNumber(decorator.getInt());
                    break;
                case horizontalDpi:
                    printInfo.setHorizontalDPI((short)decorator.getInt());
                    break;
                case orientation:
                    printInfo.setLandscape(decorator.getEnum(Types.ST_PageSetupOrientation.class) != Types.ST_PageSetupOrientation.portrait);
                    break;
                case paperSize:
                    short paperSize = (short)decorator.getInt();
                    if (paperSize >= PrintInfo.kPaperLetter && paperSize <= PrintInfo.kPaperFanfoldLglGerman)
                        printInfo.setPaperSize(paperSize);
                    break;
                case useFirstPageNumber:
                    printInfo.setAutoPageNumbering(!decorator.getBoolean());
                    break;
                case verticalDpi:
                    printInfo.setVerticalDPI((short)decorator.getInt());
                    break;
            }
        }
    }

    /**
     * Only spPr children of the current element are read, and each one is applied to renderable in
     * order.
     */
    private void readShapeProperties(RWShapeProperties renderable, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        for (Element element : decorator.childElements(c_spPr)) {
            assert element == c_spPr;
            m_shapePropertiesRW.read(renderable, context.getSubContext());
        }
    }

    // Up/Down bars are a combination of shape property formatting in OOXML.
    // In Excel, their format is set by a shape property choice.
    private void readUpDownBars(RWPlotGroup plotGroup, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        // The upDownBars element being present makes the bars visible. Its gapWidth is skipped,
        // and writeUpDownBars writes 150.
        plotGroup.setUpDownBarsVisible(true);
        for (Element element : decorator.childElements()) {
            switch (element) {
                case c_downBars:
                    readShapeProperties(plotGroup.getDownBars(), decorator, context);
                    break;
                case c_gapWidth:
                    break;
                case c_upBars:
                    readShapeProperties(plotGroup.getUpBars(), decorator, context);
                    break;
            }
        }
    }

    /**
     * The element being present makes the line visible. Defaults are applied before spPr so the
     * file's formatting overrides them. writeLine writes the element only for visible lines, so
     * the two mirror each other.
     */
    private void readLine(RWLine line, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        line.setVisible(true);
        line.setExcel2007ShapePropertiesDefaults();
        readShapeProperties(line, decorator, context);
    }

    /**
     * formatCode is parsed by the model source, and the format that the value format builder's add
     * returns is the one stored. sourceLinked sets the linked flag.
     */
    private void readNumberFormat(RWChartElement renderable, ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException, IOException {
        for (Attribute attribute : decorator.attributes()) {
            switch (attribute) {
                case formatCode:
                    RWValueFormat valueFormat = m_modelSource.parseValueFormat(decorator.getText());
                    valueFormat = m_modelSource.getValueFormatBuilder().add(valueFormat);
                    renderable.setValueFormat(valueFormat);
                    break;
                case sourceLinked:
                    renderable.setValueFormatLinked(decorator.getBoolean());
                    break;
            }
        }
    }

    // writing -------------------------------------------------------------------------------------------------------

    @Override
    protected void write(RWChart chart, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws Throwable {
        // prepareForFile runs before anything is written, and both sources are cached for the
        // helpers as they are on reading. The chartSpace children follow the schema sequence:
        // chart, printSettings, txPr, spPr.
        chart.prepareForFile();
        m_dataSource = chart.getDataSource();
        m_modelSource = chart.getModelSource();
        decorator.startDocument(c_chartSpace);

        writeChart(chart, decorator, context);
        writePrintSettings(chart.getPrintInfo(), decorator);
        writeTextProperties(chart, decorator, context);
        writeShapeProperties(chart, decorator, context);

        decorator.finishDocument();
    }

    /**
     * Writes the title, then autoTitleDeleted when the data source title is null or empty. For 3D
     * charts it writes the view, floor and walls, then the plot area, legend, plotVisOnly and
     * dispBlanksAs. Back and side walls both take getWalls' properties.
     */
    private void writeChart(RWChart chart, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_chart);

        writeTitle(chart.getTitle(), m_dataSource.getTitleAsFormula(), decorator, context);
        if (StringHelpers.isNullOrEmpty(m_dataSource.getTitle(), false)) {
            decorator.writeElement(c_autoTitleDeleted, Attribute.val, true);
        }
        if (chart.is3D()) {
            writeView3D(chart.getPlot().getThreeD(), decorator);
            decorator.startElement(c_floor);
            writeShapeProperties(chart.getFloor(), decorator, context);
            decorator.finishElement();

            decorator.startElement(c_backWall);
            writeShapeProperties(chart.getWalls(), decorator, context);
            decorator.finishElement();

            decorator.startElement(c_sideWall);
            writeShapeProperties(chart.getWalls(), decorator, context);
            decorator.finishElement();

        }
        writePlotArea(chart.getPlot(), decorator, context);
        writeLegend(chart.getLegend(), decorator, context);
        if (chart.isPlotVisibleOnly()) {
            decorator.writeElement(c_plotVisOnly, Attribute.val, true);
        }
        // dispBlanksAs is always written: the model values 0, 1 and 2 index reverseToArray() to
        // gap, zero and span.
        decorator.writeElement(c_dispBlanksAs, Attribute.val, m_emptyValuesMap.reverseToArray()[chart.getDisplayBlanksAs()]);
        decorator.finishElement();
    }

    /**
     * rotX, hPercent and rotY are always written. depthPercent is skipped only for a right-angle
     * view at 100. A right-angle view writes rAngAx, and any other view writes perspective.
     * Example: right angle with depth 150 writes depthPercent 150 and rAngAx.
     */
    private void writeView3D(RWThreeD view3D, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_view3D);

        boolean rightAngle = view3D.isRightAngle();
        int xRotation = view3D.getXRotation();
        decorator.writeElement(c_rotX, Attribute.val, xRotation);

        int heightPercent = view3D.getHeightPercent();
        decorator.writeElement(c_hPercent, Attribute.val, heightPercent);

        int yRotation = view3D.getYRotation();
        decorator.writeElement(c_rotY, Attribute.val, yRotation);

        int depthPercent = view3D.getDepthPercent();
        if (rightAngle == false || depthPercent != 100) {
            decorator.writeElement(c_depthPercent, Attribute.val, depthPercent);
        }
        if (rightAngle) {
            decorator.writeElement(c_rAngAx, Attribute.val, true);
        } else {
            // This is if the axis is non-orthogonal.
            decorator.writeElement(c_perspective, Attribute.val, view3D.getPerspective());
        }

        decorator.finishElement();
    }

    /**
     * A plot with no groups writes one empty group of the plot's type. writeAxes is overwritten on
     * each pass, so only the last group written decides whether axes follow; pie, doughnut and
     * of-pie return false. Axes in slot 0 are written, and slot 1 too when present.
     */
    private void writePlotArea(RWPlot plot, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        // allow for multiple plot groups for multiple chart type charts
        decorator.startElement(c_plotArea);
        writeLayout(plot, decorator);

        boolean writeAxes = true;

        int noPlotGroups = plot.getPlotGroupCount();
        if (noPlotGroups == 0)
            writeAxes = writePlotGroup(plot, - 1, decorator, context);
        else {
            for (int i = 0; i < noPlotGroups; ++i) {
                writeAxes = writePlotGroup(plot, i, decorator, context);
            }
        }
        if (writeAxes) {
            writeAxes(plot.getAxes(0), decorator, context);
            int axesCount = plot.getAxesCount();
            if (axesCount > 1) {
                writeAxes(plot.getAxes(1), decorator, context);
            }
        }
        writeShapeProperties(plot, decorator, context);
        decorator.finishElement();
    }

    // an index of -1 writes an empty chart group of the plot's type
    private boolean writePlotGroup(RWPlot plot, int index, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        // Index -1 means there is no group. group stays null, the plot's type picks the writer,
        // and that writer emits only the chart element and, where it has them, the axis ids. Types
        // 0 and 4 are the bar types from reading, 4 once barDir is bar. A type with no case writes
        // nothing and returns true.
        boolean emptyGroup = (index == -1);

        RWPlotGroup group = emptyGroup ? null : plot.getPlotGroup(index);
        short type = emptyGroup ? plot.getType() : group.getType();
        boolean writeAxes = true;

        switch(type) {
            case 0:
            case 4:
                writeBarChart(plot, group, decorator, (type == 0), context); // 2 bar chart types in 1 : column vs. bar charts
                break;
            case 2:
            case 3:
                writeAreaChart(plot, group, decorator, context); // also write surface charts in the same chart group function
                break;
            case 9:
                writeBubbleChart(plot, group, decorator, context);
                break;
            case 7:
                writeAxes = false;
                writeDoughnutChart(group, decorator, context);
                break;
            case 1:
                writeLineChart(plot, group, decorator, context);
                break;
            case 10:
                writeAxes = false;
                writeOfPieChart(group, decorator, context);
                break;
            case 6:
                writeAxes = false;
                writePieChart(plot, group, decorator, context);
                break;
            case 8:
                writeScatterChart(plot, group, decorator, context);
                break;

        }
        return writeAxes;
    }

    /**
     * Only a visible legend is written, and readLegend makes a legend visible when it finds the
     * element. Entries are written by list position, before layout, txPr and spPr.
     */
    private void writeLegend(RWLegend legend, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        if (legend.isVisible()) {
            decorator.startElement(c_legend);
            decorator.writeElement(c_legendPos, Attribute.val, m_legendPositionMap.reverseToArray()[legend.getPlacement()]);
            ArrayList<RWLegendItem> modifiedEntries = legend.getLegendItems();
            for (int i = 0; i < modifiedEntries.size(); ++i) {
                RWLegendItem curItem = modifiedEntries.get(i);
                writeLegendEntry(curItem, i, decorator, context);
            }
            writeLayout(legend, decorator);
            writeTextProperties(legend, decorator, context);
            writeShapeProperties(legend, decorator, context);
            decorator.finishElement();
        }
    }

    /**
     * An entry is written only for an item that is hidden or has its own label. idx is the item's
     * list position, which readLegendEntry uses to find it again.
     */
    private void writeLegendEntry(RWLegendItem currItem, int index, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        if (!currItem.isVisible() || currItem.hasLabel()) {
            decorator.startElement(c_legendEntry);
            decorator.writeElement(c_idx, Attribute.val, index);
            if (!currItem.isVisible()) {
                writeDelete(decorator);
            }
            if (currItem.hasLabel()) {
                writeTextProperties(currItem, decorator, context);
            }
            decorator.finishElement();
        }
    }

    /**
     * vertical writes col for type 0 and bar for type 4. Grouping: stacked with percent gives
     * percentStacked, stacked alone gives stacked, and otherwise clustered or standard. gapWidth
     * is skipped at 150, overlap is negated back to the file sign, and gapDepth is written only in
     * 3D. With a null group, only barDir and axis ids are written.
     */
    private void writeBarChart(RWPlot plot, RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, boolean vertical, WriterContext context) throws XMLException, IOException {
        boolean is3D = plot.is3D();
        decorator.startElement(is3D ? c_bar3DChart : c_barChart);
        decorator.writeElement(c_barDir, Attribute.val, (vertical ? Types.ST_BarDir.col : Types.ST_BarDir.bar));
        if (plotGroup != null) {
            Types.ST_BarGrouping grouping = null;

            if (plotGroup.isStacked()) {
                if (plotGroup.isPercent()) {
                    grouping = Types.ST_BarGrouping.percentStacked;
                } else {
                    grouping = Types.ST_BarGrouping.stacked;
                }
            } else if (plotGroup.isClustered()) {
                grouping = Types.ST_BarGrouping.clustered;
            } else {
                grouping = Types.ST_BarGrouping.standard;
            }
            decorator.writeElement(c_grouping, Attribute.val, grouping);

            writeVaryColors(plotGroup, decorator);

            writeSeries(plotGroup, decorator, context);
            writeGapWidth(plotGroup, decorator);

            if (is3D) {
                decorator.writeElement(c_gapDepth, Attribute.val, plotGroup.getGapDepth());
            }

            int overlap = plotGroup.getOverlap();
            if (overlap != 0) {
                decorator.writeElement(c_overlap, Attribute.val, -overlap);
            }

            writeLine(c_serLines, plotGroup.getSeriesLines(), decorator, context);
        }
        writeAxes(plot, plotGroup == null ? plot.getAxes(0) : plotGroup.getAxes(), decorator);

        decorator.finishElement();
    }

    /**
     * Area and surface groups are both written as area charts. Grouping, varyColors, series,
     * dropLines and, in 3D, gapDepth come before the axis ids.
     */
    private void writeAreaChart(RWPlot plot, RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        boolean is3D = plot.is3D();
        decorator.startElement(is3D ? c_area3DChart : c_areaChart);

        if (plotGroup != null) {
            writeGrouping(plotGroup, decorator);

            writeVaryColors(plotGroup, decorator);

            writeSeries(plotGroup, decorator, context);

            writeLine(c_dropLines, plotGroup.getDropLines(), decorator, context);

            if (is3D) {
                decorator.writeElement(c_gapDepth, Attribute.val, plotGroup.getGapDepth());
            }
        }

        writeAxes(plot, plotGroup == null ? plot.getAxes(0) : plotGroup.getAxes(), decorator);

        decorator.finishElement();
    }

    /**
     * bubbleScale is written from the group, and showNegBubbles is written as true whatever the
     * model holds.
     */
    private void writeBubbleChart(RWPlot plot, RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_bubbleChart);
        if (plotGroup != null) {
            writeVaryColors(plotGroup, decorator);

            writeSeries(plotGroup, decorator, context);

            // always write bubbleScale and showNegBubbles
            decorator.writeElement(c_bubbleScale, Attribute.val, plotGroup.getBubbleScale());
            decorator.writeElement(c_showNegBubbles, Attribute.val, true);
        }
        writeAxes(plot, plotGroup == null ? plot.getAxes(0) : plotGroup.getAxes(), decorator);

        decorator.finishElement();
    }

    /**
     * Doughnut charts write no axis ids. firstSliceAng and holeSize are always written when a
     * group exists.
     */
    private void writeDoughnutChart(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_doughnutChart);
        if (plotGroup != null) { // prevent null pointers in rare cases of outlier doughnut charts.
            writeVaryColors(plotGroup, decorator);

            writeSeries(plotGroup, decorator, context);

            decorator.writeElement(c_firstSliceAng, Attribute.val, plotGroup.getFirstSliceAngle());

            decorator.writeElement(c_holeSize, Attribute.val, plotGroup.getHoleSize());
        }
        decorator.finishElement();
    }

    /**
     * A stock group becomes stockChart and skips grouping, varyColors and the marker flag. A 3D
     * group becomes line3DChart with gapDepth and without hiLowLines. A 2D non-stock group writes
     * marker true.
     */
    private void writeLineChart(RWPlot plot, RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        boolean is3D = plot.is3D();
        boolean stock = plotGroup == null ? false : plotGroup.isStock();

        decorator.startElement(stock ? c_stockChart : (is3D ? c_line3DChart : c_lineChart));

        if (plotGroup != null) {
            if (!stock) {
                writeGrouping(plotGroup, decorator);
            }
            if (!stock) {
                writeVaryColors(plotGroup, decorator);
            }

            writeSeries(plotGroup, decorator, context);

            if (!is3D && !stock) {
                decorator.writeElement(c_marker, Attribute.val, true);
            }

            writeLine(c_dropLines, plotGroup.getDropLines(), decorator, context);

            if (is3D) {
                decorator.writeElement(c_gapDepth, Attribute.val, plotGroup.getGapDepth());
            }

            // 2d line and stock charts
            if (!is3D) {
                writeLine(c_hiLowLines, plotGroup.getHighLowLines(), decorator, context);
            }

            // 2d Line charts and all flavors of stock charts (but not 3D line charts)
            writeUpDownBars(plotGroup, decorator, context);
        }

        // writes c:axId for both x/y or x/y/z as defined by the plot group
        writeAxes(plot, plotGroup == null ? plot.getAxes(0) : plotGroup.getAxes(), decorator);

        decorator.finishElement();
    }

    /**
     * The split type code indexes reverseToArray(), so 0 gives pos. For a split that is not
     * automatic, the type and its detail follow. cust writes one secondPiePt per point index of
     * the first series for which isCustomSplit is true. percent, pos and val write splitPos.
     * Of-pie charts write no axis ids.
     */
    private void writeOfPieChart(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_ofPieChart);
        if (plotGroup != null) {
            boolean autoSplit = plotGroup.isAutoSplit();
            Types.ST_SplitType splitType = m_splitTypeMap.reverseToArray()[plotGroup.getSplitType()];

            decorator.writeElement(c_ofPieType, Attribute.val,
                    plotGroup.isBarOfPie() ? Types.ST_OfPieType.bar : Types.ST_OfPieType.pie);

            writeVaryColors(plotGroup, decorator);

            writeSeries(plotGroup, decorator, context);

            writeGapWidth(plotGroup, decorator);

            if (!autoSplit) {
                decorator.writeElement(c_splitType, Attribute.val, splitType);
            }
            if (!autoSplit) {
                switch (splitType) {
                    case cust:
                        decorator.startElement(c_custSplit);
                        // The first series' point count sets the range of indices checked for the
                        // custom split.
                        RWSeries tmpSeries = plotGroup.getSeries(0);
                        int noDataPoints = tmpSeries.getDataPointCount();
                        for (int i = 0; i < noDataPoints; ++i) {
                            if (plotGroup.isCustomSplit(i)) {
                                decorator.writeElement(c_secondPiePt, Attribute.val, i);
                            }
                        }
                        decorator.finishElement();
                        break;
                    case percent:
                        decorator.writeElement(c_splitPos, Attribute.val, plotGroup.getSplitPercent());
                        break;
                    case pos:
                        decorator.writeElement(c_splitPos, Attribute.val, plotGroup.getSplitPosition());
                        break;
                    case val:
                        decorator.writeElement(c_splitPos, Attribute.val, plotGroup.getSplitValue());
                        break;
                }
            }
            decorator.writeElement(c_secondPieSize, Attribute.val, plotGroup.getSecondPieSize());

            writeLine(c_serLines, plotGroup.getSeriesLines(), decorator, context);
        }
        decorator.finishElement();
    }

    /**
     * Only 2D pie charts write firstSliceAng, and pie charts write no axis ids.
     */
    private void writePieChart(RWPlot plot, RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        boolean is3D = plot.is3D();
        decorator.startElement(is3D ? c_pie3DChart : c_pieChart);
        if (plotGroup != null) {
            writeVaryColors(plotGroup, decorator);

            writeSeries(plotGroup, decorator, context);

            // only 2d pie charts write the first slice angle
            if (!is3D) {
                decorator.writeElement(c_firstSliceAng, Attribute.val, plotGroup.getFirstSliceAngle());
            }
        }
        decorator.finishElement();
    }

    /**
     * scatterStyle is required, so lineMarker is written whatever the series look like.
     */
    private void writeScatterChart(RWPlot plot, RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_scatterChart);

        if (plotGroup != null) {
            // scatter style is required - must write
            decorator.writeElement(c_scatterStyle, Attribute.val, Types.ST_ScatterStyle.lineMarker);
            writeVaryColors(plotGroup, decorator);
            writeSeries(plotGroup, decorator, context);
        }
        writeAxes(plot, plotGroup == null ? plot.getAxes(0) : plotGroup.getAxes(), decorator);

        decorator.finishElement();
    }

    /**
     * Non-bar groups have no clustered option. stacked with percent gives percentStacked, stacked
     * alone gives stacked, and anything else gives standard.
     */
    private void writeGrouping(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        Types.ST_Grouping grouping = null;

        if (plotGroup.isStacked()) {
            if (plotGroup.isPercent()) {
                grouping = Types.ST_Grouping.percentStacked;
            } else {
                grouping = Types.ST_Grouping.stacked;
            }
        } else {
            grouping = Types.ST_Grouping.standard;
        }

        decorator.writeElement(c_grouping, Attribute.val, grouping);
    }

    /**
     * Series are written in group order, by their position in the group.
     */
    private void writeSeries(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        int numSeries = plotGroup.getSeriesCount();
        for (int i = 0; i < numSeries; ++i) {
            writeSeries(plotGroup.getSeries(i), decorator, context);
        }
    }

    // LINE/STOCK CHART: UP/DOWN BARS ----------------------------------------------------------------
    // only applies to 2d line charts and stock charts

    private void writeUpDownBars(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        // Written only for 2D groups whose up/down bars are visible. gapWidth is fixed at 150
        // because readUpDownBars keeps no gap width.
        if (!plotGroup.is3D() && plotGroup.isUpDownBarsVisible()) {
            decorator.startElement(c_upDownBars);

            // gapWidth is always written with its default value
            decorator.writeElement(c_gapWidth, Attribute.val, 150);

            writeUpBars(plotGroup, decorator, context);
            writeDownBars(plotGroup, decorator, context);

            decorator.finishElement();
        }
    }

    /**
     * A gap width of 150 is not written, so only other widths appear in the file.
     */
    private void writeGapWidth(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        int gapWidth = plotGroup.getGapWidth();
        if (gapWidth != 150) {
            decorator.writeElement(c_gapWidth, Attribute.val, gapWidth);
        }
    }

    // LINE/STOCK CHART: UP BARS ---------------------------------------------------------------------

    private void writeUpBars(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        assert plotGroup.isUpDownBarsVisible();

        decorator.startElement(c_upBars);
        writeShapeProperties(plotGroup.getUpBars(), decorator, context);
        decorator.finishElement();
    }

    // LINE/STOCK CHART: DOWN BARS ---------------------------------------------------------------------

    private void writeDownBars(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        assert plotGroup.isUpDownBarsVisible();

        decorator.startElement(c_downBars);
        writeShapeProperties(plotGroup.getDownBars(), decorator, context);
        decorator.finishElement();
    }

    /**
     * Only a true varyColors is written; false writes no element.
     */
    private void writeVaryColors(RWPlotGroup plotGroup, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        if (plotGroup.isVaryColors()) {
            decorator.writeElement(c_varyColors, Attribute.val, true);
        }
    }

    /**
     * Writes the axis ids inside a chart group: x, y, and z only for 3D plots. getAxisID gives a
     * secondary X axis the id 1, so a secondary group lists 1 first.
     */
    private void writeAxes(RWPlot plot, RWAxes axes, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        // "first" axis id
        decorator.writeElement(c_axId, Attribute.val, getAxisID(axes, RWDataSource.AxisType.x));

        // second axis ID
        decorator.writeElement(c_axId, Attribute.val, getAxisID(axes, RWDataSource.AxisType.y));

        // third axis ID, only for 3D plots
        if (plot.is3D()) {
            decorator.writeElement(c_axId, Attribute.val, getAxisID(axes, RWDataSource.AxisType.z));
        }
    }

    /**
     * Writes idx and order, the name (a formula is preferred over text), type-specific flags,
     * points, labels and trendlines. Error bars follow, y then x, using slots 3 and 4 then 1 and
     * 2, then category or xVal data, value or yVal data, bubble sizes, shape and spPr.
     */
    private void writeSeries(RWSeries series, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        short type = series.getType();
        decorator.startElement(c_ser);

        decorator.writeElement(c_idx, Attribute.val, series.getIndex());

        decorator.writeElement(c_order, Attribute.val, series.getDisplayOrder());

        // test if there is a series name or formula
        String formula = m_dataSource.getValueFormula(series.getIndex(), RWDataSource.SeriesValueType.name);
        String text = m_dataSource.getValueText(series.getIndex(), RWDataSource.SeriesValueType.name);

        // check if the current series has a name (or formula for the name)
        if (StringHelpers.isNotNullOrEmpty(formula, false)
                || StringHelpers.isNotNullOrEmpty(text, false)) {
            decorator.startElement(c_tx);
            // When there is no formula, text is the non-empty value that passed the check above.
            if (formula == null) {
                decorator.writeElement(c_v, text);
            } else {
                writeStringRef(formula, decorator);
            }
            decorator.finishElement();
        }

        // Types 0, 4 and 9 write invertIfNegative only when it is set. Types 1 and 8 write a
        // marker unless it is the default. Types 6 and 7 write explosion when the series has one.
        switch (type) {
            case 0:
            case 4:
            case 9:
                if (series.isInvertNegative()) {
                    decorator.writeElement(c_invertIfNegative, Attribute.val, true);
                }
                break;
            case 1:
            case 8:
                if (!series.isDefaultMarker()) {
                    writeMarker(series.getMarker(), decorator, context);
                }
                break;
            case 6:
            case 7:
                if (series.hasExplosion()) {
                    decorator.writeElement(c_explosion, Attribute.val, series.getExplosion());
                }
                break;
        }
        writeDataPoints(series, decorator, context);

        writeSeriesDataLabels(series, decorator, context);
        int trendlineCount = series.getTrendlineCount();
        for (int i = 0; i < trendlineCount; ++i) {
            writeTrendline(series.getTrendline(i), decorator, context);
        }

        writeErrorBars(series.getErrorBar((short) 3),
                series.getErrorBar((short) 4),
                Types.ST_ErrDir.y, decorator, context);
        writeErrorBars(series.getErrorBar((short) 1),
                series.getErrorBar((short) 2),
                Types.ST_ErrDir.x, decorator, context);

        // scatter and bubble plots always have xVal instead of cat
        writeSeriesData(series, (type == 8 || type == 9) ? c_xVal : c_cat,
                RWDataSource.SeriesValueType.x,
                m_dataSource.getValueDataType(series.getIndex(), RWDataSource.SeriesValueType.x),
                decorator);

        writeSeriesData(series, (type == 8 || type == 9) ? c_yVal : c_val, RWDataSource.SeriesValueType.y,
                RWDataSource.DataType.numeric, decorator);

        // bubble values always require size data
        if (type == 9) {
            writeSeriesData(series, c_bubbleSize, RWDataSource.SeriesValueType.size, RWDataSource.DataType.numeric, decorator);
        }

        // write out shape if necessary
        boolean cylinder = series.isCylinder();
        boolean pyramid = series.isPyramid();
        // Both flags write cone, and a single flag writes cylinder or pyramid. A series with
        // neither flag writes no shape.
        if (cylinder || pyramid) {
            Types.ST_Shape theShape = cylinder && pyramid ? Types.ST_Shape.cone
                    : (cylinder ? Types.ST_Shape.cylinder : Types.ST_Shape.pyramid);
            decorator.writeElement(c_shape, Attribute.val, theShape);
        }

        writeShapeProperties(series, decorator, context);

        decorator.finishElement();
    }

    /**
     * Literal data takes precedence over a formula, and with neither the element is omitted. A
     * formula goes to multiLvlStrRef when the data source marks it multi-level, otherwise to
     * strRef for text or numRef for numbers.
     */
    private void writeSeriesData(RWSeries series, Element type, RWDataSource.SeriesValueType seriesValueType, RWDataSource.DataType underlyingType, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        int index = series.getIndex();
        // type represents the tag
        if (!writeLiteralArray(series, type, index, seriesValueType, underlyingType, decorator)) {
            String formula = m_dataSource.getValueFormula(index, seriesValueType);
            if (formula != null) {
                decorator.startElement(type);
                if (m_dataSource.isMultiLevelFormula(index, seriesValueType)) {
                    writeMultiLevelStringRef(formula, decorator);
                } else {
                    if (underlyingType == RWDataSource.DataType.text) {
                        writeStringRef(formula, decorator);
                    } else {
                        writeNumRef(formula, decorator);
                    }
                }
                decorator.finishElement();
            }
        }
    }

    /**
     * dLbls is written if the series label shows something or any point label has its own label or
     * style. Point labels come first. Then either the series label's settings, plus leader lines
     * when visible, or a delete when the series label shows nothing.
     */
    private void writeSeriesDataLabels(RWSeries series, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        RWDataLabel plotGroupLabel = series.getDataLabel();
        boolean writeLabels = (plotGroupLabel.getShowTypes() != 0);
        int dataPointCount = series.getDataPointCount();

        if (!writeLabels) {
            for (int i = 0; i < dataPointCount; ++i) {
                RWDataLabel label = series.getDataLabel(i);
                if (label.hasLabel() || label.hasStyle()) {
                    writeLabels = true;
                    break;
                }
            }
        }

        if (writeLabels) {
            decorator.startElement(c_dLbls);
            for (int i = 0; i < dataPointCount; ++i) {
                writeDataPointDataLabel(series, i, decorator, context);
            }

            if (plotGroupLabel.getShowTypes() != 0) {
                writeDataLabel(plotGroupLabel, decorator, context);
                RWLine leaderLine = plotGroupLabel.getLeaderLines();
                if (leaderLine.isVisible()) {
                    decorator.writeElement(c_showLeaderLines, Attribute.val, true);
                    writeLine(c_leaderLines, plotGroupLabel.getLeaderLines(), decorator, context);
                }
            } else {
                writeDelete(decorator);
            }
            decorator.finishElement();
        }
    }

    /**
     * A dPt is written only for a point that has an explosion, an invert setting, a marker or a
     * non-default format. idx is the loop position, which readDataPoint uses to recreate the
     * point.
     */
    private void writeDataPoints(RWSeries series, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        int dataPointCount = series.getDataPointCount();
        for (int i = 0; i < dataPointCount; ++i) {
            RWDataPoint dataPoint = series.getDataPoint(i);
            if (dataPoint.hasExplosion() || dataPoint.hasInvertNegative() ||
                    dataPoint.hasMarker() || !dataPoint.isDefaultFormat()) {
                decorator.startElement(c_dPt);
                decorator.writeElement(c_idx, Attribute.val, i);

                if (dataPoint.hasInvertNegative()) {
                    decorator.writeElement(c_invertIfNegative, Attribute.val, dataPoint.isInvertNegative());
                }

                if (dataPoint.hasMarker()) {
                    writeMarker(dataPoint.getMarker(), decorator, context);
                }

                if (dataPoint.hasExplosion()) {
                    decorator.writeElement(c_explosion, Attribute.val, dataPoint.getExplosion());
                }

                writeShapeProperties(dataPoint, decorator, context);

                decorator.finishElement();
            }
        }
    }

    /**
     * A point without a label or style writes nothing. Its own text is written only when the label
     * is not auto text, which keeps the auto text out of the file.
     */
    private void writeDataPointDataLabel(RWSeries series, int i, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        RWDataLabel label = series.getDataLabel(i);
        if (label.hasLabel() || label.hasStyle()) {
            decorator.startElement(c_dLbl);
            decorator.writeElement(c_idx, Attribute.val, i);

            if (label.hasLabel()) {
                writeLayout(label, decorator);

                if (!label.isAutoText()) {
                    writeChartText(label, null, decorator, context);
                }
            }
            writeDataLabel(label, decorator, context);

            decorator.finishElement();
        }
    }

    /**
     * Show flags are decoded bit by bit, so showTypes 6 writes showVal and showCatName. The
     * separator is skipped when it is the default. The default is a newline when exactly category
     * name and percent are shown (2 + 8 = 10) and a comma otherwise.
     */
    private void writeDataLabel(RWDataLabel label, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        if (label.hasLabel()) {
            writeNumberFormat(label, decorator);
        }

        short position = label.getPosition();
        if (position != 0) {
            decorator.writeElement(c_dLblPos, Attribute.val, m_dataLabelPositionMap.reverseToArray()[position]);
        }

        if (label.hasLabel() || label.hasStyle()) {
            short showTypes = label.getShowTypes();
            if ((showTypes & 4) != 0) {
                decorator.writeElement(c_showVal, Attribute.val, true);
            }
            if ((showTypes & 2) != 0) {
                decorator.writeElement(c_showCatName, Attribute.val, true);
            }
            if ((showTypes & 1) != 0) {
                decorator.writeElement(c_showSerName, Attribute.val, true);
            }
            if ((showTypes & 8) != 0) {
                decorator.writeElement(c_showPercent, Attribute.val, true);
            }
            if ((showTypes & 0x10) != 0) {
                decorator.writeElement(c_showBubbleSize, Attribute.val, true);
            }
            String separator = label.getSeparator();
            if (separator != null) {
                // category name and percentage default to a line break, everything else to a comma
                boolean defaultSeparator = false;
                if (showTypes == 10) {
                    defaultSeparator = "\n".equals(separator);
                } else {
                    defaultSeparator = ",".equals(separator);
                }
                if (!defaultSeparator) {
                    decorator.writeElement(c_separator, separator);
                }
            }
        }
        if (label.hasLabel()) {
            writeShapeProperties(label, decorator, context);

            if (label.isAutoText()) {
                writeTextProperties(label, decorator, context);
            }
        }
    }

    /**
     * Both bars visible writes both. Value type, end cap, value and spPr come from the plus bar
     * when it is visible and from the minus bar otherwise, so a pair with different settings keeps
     * the plus bar's.
     */
    private void writeErrorBars(RWErrorBar plusBar, RWErrorBar minusBar, Types.ST_ErrDir errorDir, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        boolean isVisiblePlus = plusBar.isVisible();
        boolean isVisibleMinus = minusBar.isVisible();
        if (isVisiblePlus || isVisibleMinus) {
            decorator.startElement(c_errBars);
            decorator.writeElement(c_errDir, Attribute.val, errorDir);
            decorator.writeElement(c_errBarType, Attribute.val, (isVisiblePlus && isVisibleMinus) ? // if both, else only one
                    Types.ST_ErrBarType.both : (isVisiblePlus ? Types.ST_ErrBarType.plus : Types.ST_ErrBarType.minus));
            RWErrorBar curBar = isVisiblePlus ? plusBar : minusBar;
            decorator.writeElement(c_errValType, Attribute.val, m_errorBarTypeMap.reverseToArray()[curBar.getValueType()]);
            if (!curBar.isShowEndCap()) {
                decorator.writeElement(c_noEndCap, Attribute.val, true);
            }

            decorator.writeElement(c_val, Attribute.val, curBar.getValue());

            // shape properties are specific to the visible error bar
            if (isVisiblePlus) {
                writeShapeProperties(plusBar, decorator, context);
            } else {
                writeShapeProperties(minusBar, decorator, context);
            }

            decorator.finishElement();
        }
    }

    /**
     * order is written for poly, and period for movingAvg. Forecasts are written only when
     * nonzero. intercept is written only for exp, linear and poly trendlines without an automatic
     * intercept.
     */
    private void writeTrendline(RWTrendLine trendline, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_trendline);

        if (trendline.hasName()) {
            decorator.writeElement(c_name, trendline.getName());
        }

        // reverse() maps the model code back, so 0 gives poly and -1 gives linear.
        Types.ST_TrendlineType trendlineType = m_trendlineTypeMap.reverse().get(trendline.getType());
        decorator.writeElement(c_trendlineType, Attribute.val, trendlineType);

        switch (trendlineType) {
            case poly: // order
                decorator.writeElement(c_order, Attribute.val, trendline.getOrder());
                break;
            case movingAvg: // period
                decorator.writeElement(c_period, Attribute.val, trendline.getPeriod());
                break;
        }

        double forwardVal = trendline.getForecastForward();
        if (forwardVal != 0)
            decorator.writeElement(c_forward, Attribute.val, forwardVal);
        if (trendline.getForecastBackward() != 0)
            decorator.writeElement(c_backward, Attribute.val, trendline.getForecastBackward());
        if ((trendlineType == Types.ST_TrendlineType.exp
                || trendlineType == Types.ST_TrendlineType.linear
                || trendlineType == Types.ST_TrendlineType.poly)
                && !trendline.isAutoIntercept()) {
            decorator.writeElement(c_intercept, Attribute.val, trendline.getIntercept());
        }
        if (trendline.isDisplayRSquared()) {
            decorator.writeElement(c_dispRSqr, Attribute.val, true);
        }
        if (trendline.isDisplayEquation()) {
            decorator.writeElement(c_dispEq, Attribute.val, true);
        }

        writeShapeProperties(trendline, decorator, context);

        decorator.finishElement();
    }

    /**
     * Markers flagged as automatic write nothing. The none symbol skips size and spPr. Styles 7
     * and 11 are both written as dash.
     */
    private void writeMarker(RWMarker marker, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        if (!marker.isAuto()) { // never write out automatic markers
            decorator.startElement(c_marker);

            Types.ST_MarkerStyle style = m_markerStyleMap.reverse().get(marker.getStyle());

            decorator.writeElement(c_symbol, Attribute.val, style);
            if (style != Types.ST_MarkerStyle.none) {
                decorator.writeElement(c_size, Attribute.val, marker.getSize());
                writeShapeProperties(marker, decorator, context);
            }

            decorator.finishElement();
        }
    }

    /**
     * c_layout is always written, but manualLayout only when location or size is manual. An offset
     * location writes x and y without modes, so reading them in the default factor mode calls the
     * offset setters. Otherwise edge modes are written for x and y, and w and h follow without
     * modes, so readManualLayout reads them as width and height. If checkLocation returns false,
     * the location is cleared after writing.
     */
    private void writeLayout(RWChartElement element, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_layout);
        boolean checkClearedLayout = element.checkLocation();
        RWLocation location = element.getLocation();
        // only write manual layout if it exists
        if (!location.isAutoLocation() || !location.isAutoSize()) {
            // write custom layout elements
            decorator.startElement(c_manualLayout);
            if (location.usesOffset()) { // offsets only
                decorator.writeElement(c_x, Attribute.val, location.getXOffset());
                decorator.writeElement(c_y, Attribute.val, location.getYOffset());
                // never write c_w (width) or c_h (height)
            } else {
                if (location.isInner()) {
                    decorator.writeElement(c_layoutTarget, Attribute.val, Types.ST_LayoutTarget.inner);
                }
                if (!location.isAutoLocation() || !location.isAutoSize()) {
                    decorator.writeElement(c_xMode, Attribute.val, Types.ST_LayoutMode.edge); //edge, factor
                    decorator.writeElement(c_yMode, Attribute.val, Types.ST_LayoutMode.edge);
                    decorator.writeElement(c_x, Attribute.val, location.getX());
                    decorator.writeElement(c_y, Attribute.val, location.getY());
                }
                if (!location.isAutoSize()) {
                    decorator.writeElement(c_w, Attribute.val, location.getWidth());
                    decorator.writeElement(c_h, Attribute.val, location.getHeight());
                }
            }
            decorator.finishElement(); // c_manualLayout
        }
        if (!checkClearedLayout) {
            element.clearLocation();
        }
        decorator.finishElement(); // c_layout
    }

    /**
     * A formula is written as strRef, and otherwise the container becomes a rich body.
     */
    private void writeChartText(RWTextContainer textContainer, String formula, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_tx);
        if (formula != null) {
            writeStringRef(formula, decorator);
        } else { // undefined behavior for both present
            decorator.startElement(c_rich);
                m_textContainerRW.write(textContainer, context.getSubContext());
            decorator.finishElement();
        }
        decorator.finishElement();
    }

    /**
     * The txPr body is produced by the text delegate in a sub-context.
     */
    private void writeTextProperties(RWTextContainer titledText, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(c_txPr);
        m_textContainerRW.write(titledText, context.getSubContext());
        decorator.finishElement();
    }

    /**
     * The formula is written as the only content, inside c_f.
     */
    private void writeMultiLevelStringRef(String formula, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_multiLvlStrRef);
        decorator.writeElement(c_f, formula);
        decorator.finishElement();
    }

    private void writeStringRef(String formula, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_strRef);
        decorator.writeElement(c_f, formula);
        decorator.finishElement();
    }

    /**
     * c_numCache is written empty, with no points.
     */
    private void writeNumRef(String formula, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_numRef);
        decorator.writeElement(c_f, formula);

        // write the numCache element even though empty
        decorator.startElement(c_numCache);
        decorator.finishElement();
        decorator.finishElement();
    }

    private void writeDelete(WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.writeElement(c_delete, Attribute.val, true);
    }

    // returns true if a literal array was written
    private boolean writeLiteralArray(RWSeries series, Element type, int seriesIndex, RWDataSource.SeriesValueType seriesValueType, RWDataSource.DataType underlyingDataType, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        // Only row 0 is used. ptCount is the column count, and each cell of row 0 writes its index
        // and value. Numbers are written directly, and text is rendered into m_tmpCharBuffer with
        // the data source's group.
        boolean result = false;
        // only literal values are written here
        ValueArray valueArray = m_dataSource.getValueArray(seriesIndex, seriesValueType);
        if (valueArray != null) {
            decorator.startElement(type);
            decorator.startElement(underlyingDataType == (RWDataSource.DataType.numeric) ? c_numLit : c_strLit);

            int maxPtCount = valueArray.getColCount();

            // this element is a required element and not an optional element
            decorator.startElement(c_ptCount);
            decorator.writeAttribute(Attribute.val, maxPtCount);
            decorator.finishElement();

            // we only have one "row"
            for (int pt = 0; pt < maxPtCount; ++pt) {
                // A column beyond row 0's length writes no point but is still counted in ptCount.
                if (pt < valueArray.m_rows[0].length) {
                    decorator.startElement(c_pt);
                    decorator.writeAttribute(Attribute.idx, pt);

                    decorator.startElement(c_v);

                    Value value = valueArray.m_rows[0][pt];

                    if (underlyingDataType == RWDataSource.DataType.numeric) {
                        assert value.isNumber();
                        decorator.writeText(value.getNumber());
                    } else if (underlyingDataType == RWDataSource.DataType.text) {
                        assert value.isText();
                        m_tmpCharBuffer.clear();
                        value.getText(m_tmpCharBuffer, m_dataSource.getGroup());
                        decorator.writeText(m_tmpCharBuffer);
                    }
                    decorator.finishElement();
                    decorator.finishElement();
                }
            }
            decorator.finishElement();
            decorator.finishElement();
            result = true;
        }
        return result;
    }

    /**
     * Primary axes are written x, then y, then z if used. Secondary axes are written y then x, and
     * a Z axis is never written for them.
     */
    private void writeAxes(RWAxes axes, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        if (axes.isPrimary()) {
            writeAxis(axes, RWDataSource.AxisType.x, RWDataSource.AxisType.y, decorator, context);
            writeAxis(axes, RWDataSource.AxisType.y, RWDataSource.AxisType.x, decorator, context);
            if (axes.usesZAxis()) {
                writeAxis(axes, RWDataSource.AxisType.z, RWDataSource.AxisType.y, decorator, context);
            }
        } else { // write axes in the opposing order
            writeAxis(axes, RWDataSource.AxisType.y, RWDataSource.AxisType.x, decorator, context);
            writeAxis(axes, RWDataSource.AxisType.x, RWDataSource.AxisType.y, decorator, context);
        }
    }

    /**
     * The element kind comes from the scale type. After it come id, scaling, delete, position,
     * gridlines, title, number format, ticks, crossAx, crossing, units, tick skips, txPr and spPr.
     * Tick styles and label position index the reverse arrays.
     */
    private void writeAxis(RWAxes axes, RWDataSource.AxisType axisBeingWritten, RWDataSource.AxisType axisCrossing, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        Element axisType;
        RWAxis axis = (axisBeingWritten == RWDataSource.AxisType.y) ? axes.getYAxis() : (axisBeingWritten == RWDataSource.AxisType.z) ? axes.getZAxis() : axes.getXAxis();
        RWAxis crossingAxis = (axisCrossing == RWDataSource.AxisType.y) ? axes.getYAxis() : axes.getXAxis();
        RWScale tmpScale = null;
        ScaleTypes writeType = m_scaleMap.reverseToArray()[axis.getScale().getType()];
        RWScale scale = axis.getScale();
        switch (writeType) {
            // order axis
            case cat:
                axisType = c_catAx;
                break;
            case date:
                axisType = c_dateAx;
                break;
            case ser:
                axisType = c_serAx;
                break;
            case val:
                axisType = c_valAx;
                break;
            default:
                axisType = c_catAx;
                break;
        }
        decorator.startElement(axisType);

        int axisID = getAxisID(axes, axisBeingWritten);
        decorator.writeElement(c_axId, Attribute.val, axisID);

        decorator.startElement(c_scaling);
        switch (writeType) {
            case val:
                writeValueScaling(axis.getValueScale(), decorator);
                break;
            case date:
                writeTimeScaling(axis.getTimeScale(), decorator);
                break;
            case cat:
            case ser:
                writeScaling(scale, decorator);
                break;
        }
        decorator.finishElement();

        // delete hidden axes and the secondary x axis
        if (axisID == 1 || !axis.isVisible()) {
            writeDelete(decorator);
        }

        decorator.writeElement(c_axPos, Attribute.val, getAxisPosition(axes, axisBeingWritten));

        writeLine(c_majorGridlines, axis.getMajorGridlines(), decorator, context);
        writeLine(c_minorGridlines, axis.getMinorGridlines(), decorator, context);

        // The axis title formula index is 0 for primary axes and 1 for secondary ones, the same
        // index readAxis uses.
        writeTitle(axis.getTitle(), m_dataSource.getAxisTitleAsFormula(axisBeingWritten, axes.isPrimary() ? 0 : 1), decorator, context);

        writeNumberFormat(axis, decorator);

        decorator.writeElement(c_majorTickMark, Attribute.val, m_tickMarksMap.reverseToArray()[axis.getMajorTickStyle()]);
        decorator.writeElement(c_minorTickMark, Attribute.val, m_tickMarksMap.reverseToArray()[axis.getMinorTickStyle()]);
        decorator.writeElement(c_tickLblPos, Attribute.val, m_tickLabelPositionMap.reverseToArray()[axis.getTickLabelPosition()]);

        // The ID of the axis that crosses this axis
        decorator.writeElement(c_crossAx, Attribute.val, getAxisID(axes, axisCrossing));

        // if this is the secondary "X" axis, then it always has the max
        writeCrossing(crossingAxis, axes.isPrimary(), decorator);

        switch (writeType) {
            case cat:
                break;
            case date:
                break;
            case ser:
                break;
            case val:
                RWValueScale valueScale = axis.getValueScale();
                if (!valueScale.isAutoMajorUnit()) {
                    decorator.writeElement(c_majorUnit, Attribute.val, valueScale.getMajorUnit());
                }
                if (!valueScale.isAutoMinorUnit()) {
                    decorator.writeElement(c_minorUnit, Attribute.val, valueScale.getMinorUnit());
                }
                break;
        }
        // Axes other than value axes write auto true. Date axes write the base unit when manual,
        // and the major interval with its unit when manual. cat and ser axes write both skips.
        if (writeType != ScaleTypes.val) {
            decorator.writeElement(c_auto, Attribute.val, true);

            if (writeType == ScaleTypes.date) {
                RWTimeScale timeScale = axis.getTimeScale();
                if (!timeScale.isAutoBaseUnit()) {
                    decorator.writeElement(c_baseTimeUnit, Attribute.val, m_timeUnitMap.reverse().get(timeScale.getBaseUnit()));
                }
                if (!timeScale.isAutoMajorUnit()) {
                    decorator.writeElement(c_majorUnit, Attribute.val, timeScale.getMajorUnitInterval());
                    decorator.writeElement(c_majorTimeUnit, Attribute.val, m_timeUnitMap.reverse().get(timeScale.getMajorUnit()));
                }
            } else if (writeType == ScaleTypes.cat || writeType == ScaleTypes.ser) {
                RWSeriesScale seriesScale = axis.getSeriesScale();
                decorator.writeElement(c_tickLblSkip, Attribute.val, seriesScale.getTickLabelFrequency());
                decorator.writeElement(c_tickMarkSkip, Attribute.val, seriesScale.getTickFrequency());
            }

        }

        writeTextProperties(axis, decorator, context);
        writeShapeProperties(axis, decorator, context);

        decorator.finishElement();
    }

    /**
     * Takes the crossing axis, whose scale holds where this axis crosses it, the same place
     * readAxis stores crosses and crossesAt. A secondary pair's X axis gives max. Otherwise the
     * crossing is written as an enum, or as crossesAt when getCrosses is null. crossBetween is
     * written when the crossing axis has a category scale.
     */
    private void writeCrossing(RWAxis axis, boolean isPrimary, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        RWScale scale = axis.getScale();
        // This is the X axis in the case of a 2 axes group, we should position the second Y axis at max
        if (axis.getType() == m_axisTypeMap.get(RWDataSource.AxisType.x) && !isPrimary) {
            decorator.writeElement(c_crosses, Attribute.val, Types.ST_Crosses.max);
        } else {
            RWScale.Crosses crossing = scale.getCrosses();
            if (crossing != null) {
                decorator.writeElement(c_crosses, Attribute.val, m_crossesMap.reverse().get(crossing));
            } else {
                decorator.writeElement(c_crossesAt, Attribute.val, scale.getCrossesAt());
            }
        }
        // crossBetween is only written when the crossing axis uses a category scale
        if (scale.getType() == m_scaleMap.get(ScaleTypes.cat)) {
            RWCategoryScale categoryScale = axis.getCategoryScale();
            decorator.writeElement(c_crossBetween, Attribute.val, categoryScale.isCrossBetween() ? Types.ST_CrossBetween.between : Types.ST_CrossBetween.midCat);
        }
    }

    /**
     * Written when a formula exists or the title is visible. With a formula, the formula is also
     * stored into the title before txPr is written, and txPr is written only in that case.
     */
    private void writeTitle(RWTitle title, String formula, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        if ((formula != null) || title.isVisible()) {
            decorator.startElement(c_title);
            writeLayout(title, decorator);
            writeChartText(title, formula, decorator, context);
            writeShapeProperties(title, decorator, context);

            if (formula != null) {
                title.setFormula(formula);
                writeTextProperties(title, decorator, context);
            }
            decorator.finishElement();
        }
    }

    private void writeScaling(RWScale scale, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.writeElement(c_orientation, Attribute.val, scale.isReverseOrder() ? Types.ST_Orientation.maxMin : Types.ST_Orientation.minMax);
    }

    /**
     * logBase is written as 10 whenever the scale is logarithmic. Orientation follows, then max
     * and min only when set manually.
     */
    private void writeValueScaling(RWValueScale scale, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        if (scale.isLogarithmic()) {
            decorator.writeElement(c_logBase, Attribute.val, 10);
        }
        writeScaling(scale, decorator);
        if (!scale.isAutoMaximum()) {
            decorator.writeElement(c_max, Attribute.val, scale.getMaximum());
        }
        if (!scale.isAutoMinimum()) {
            decorator.writeElement(c_min, Attribute.val, scale.getMinimum());
        }
    }

    /**
     * Date scales write orientation, then max and min only when set manually.
     */
    private void writeTimeScaling(RWTimeScale scale, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        writeScaling(scale, decorator);
        if (!scale.isAutoMaximum()) {
            decorator.writeElement(c_max, Attribute.val, scale.getMaximum());
        }
        if (!scale.isAutoMinimum()) {
            decorator.writeElement(c_min, Attribute.val, scale.getMinimum());
        }
    }

    /**
     * pageMargins comes before pageSetup, the order readPrintSettings also handles.
     */
    private void writePrintSettings(RWPrintInfo printInfo, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_printSettings);
        writePageMargins(printInfo, decorator);

        writePageSetup(printInfo, decorator);

        decorator.finishElement();
    }

    /**
     * All six margins are written as attributes, whatever their values.
     */
    private void writePageMargins(RWPrintInfo printInfo, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_pageMargins);

        // all margins are always written
        decorator.writeAttribute(Attribute.b, printInfo.getBottomPageMargin());
        decorator.writeAttribute(Attribute.l, printInfo.getLeftPageMargin());
        decorator.writeAttribute(Attribute.r, printInfo.getRightPageMargin());
        decorator.writeAttribute(Attribute.t, printInfo.getTopPageMargin());
        decorator.writeAttribute(Attribute.header, printInfo.getHeaderPageMargin());
        decorator.writeAttribute(Attribute.footer, printInfo.getFooterPageMargin());

        decorator.finishElement();
    }

    /**
     * Only non-default attributes are written: paperSize other than letter, firstPageNumber above
     * 1, orientation only for portrait, blackAndWhite, useFirstPageNumber when auto numbering is
     * off, positive DPIs, and copies above 1. A landscape page writes no orientation attribute.
     */
    private void writePageSetup(RWPrintInfo printInfo, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        decorator.startElement(c_pageSetup);

        int paperSize = printInfo.getPaperSize();
        if (paperSize != PrintInfo.kPaperLetter) {
            decorator.writeAttribute(Attribute.paperSize, paperSize);
        }
        int firstPageNumber = printInfo.getFirstPageNumber();
        if (firstPageNumber > 1) {
            decorator.writeAttribute(Attribute.firstPageNumber, firstPageNumber);
        }
        if (printInfo.isLandscape() == false) {
            decorator.writeAttribute(Attribute.orientation, Types.ST_PageSetupOrientation.portrait);
        }

        if (printInfo.isNoColor()) {
            decorator.writeAttribute(Attribute.blackAndWhite, true);
        }
        if (!printInfo.isAutoPageNumbering()) {
            decorator.writeAttribute(Attribute.useFirstPageNumber, true);
        }

        short horizontalDPI = printInfo.getHorizontalDPI();
        if (horizontalDPI > 0) {
            decorator.writeAttribute(Attribute.horizontalDpi, horizontalDPI);
        }
        short verticalDPI = printInfo.getVerticalDPI();
        if (verticalDPI > 0) {
            decorator.writeAttribute(Attribute.verticalDpi, verticalDPI);
        }

        int numberOfCopies = printInfo.getNumberOfCopies();
        if (numberOfCopies > 1) {
            decorator.writeAttribute(Attribute.copies, numberOfCopies);
        }
        decorator.finishElement();
    }

    /**
     * An spPr element is always written, with its content filled by the shape delegate.
     */
    private void writeShapeProperties(RWShapeProperties shapeProperties, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        decorator.startElement(Element.c_spPr);
        m_shapePropertiesRW.write(shapeProperties, context.getSubContext());
        decorator.finishElement();
    }

    /**
     * Lines that are not visible write nothing, which matches readLine making a line visible when
     * it is present.
     */
    private void writeLine(Element type, RWLine line, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws XMLException, IOException {
        if (line.isVisible()) {
            decorator.startElement(type);
            writeShapeProperties(line, decorator, context);
            decorator.finishElement();
        }
    }

    /**
     * A default number format writes nothing. Otherwise the format is unparsed back to a code, and
     * the linked flag is written with it.
     */
    private void writeNumberFormat(RWChartElement renderable, WriterDecorator<Element, Attribute> decorator) throws XMLException, IOException {
        if (!renderable.isDefaultValueFormat()) {
            decorator.startElement(c_numFmt);

            decorator.writeAttribute(Attribute.formatCode, m_modelSource.unparseValueFormat(renderable.getValueFormat()));
            decorator.writeAttribute(Attribute.sourceLinked, renderable.isValueFormatLinked());
            decorator.finishElement();
        }
    }

    /**
     * A primary X axis uses its own id and a secondary X axis uses 1. Y and Z axes always use
     * their own ids. The fallback after the switch is reached only for an axis type outside x, y
     * and z.
     */
    private int getAxisID(RWAxes axes, RWDataSource.AxisType axisToGetIDFor) {
        switch (axisToGetIDFor) {
            // secondary x axes use the default secondary axis id
            case x:
                return axes.isPrimary() ? axes.getXAxis().getID() : s_defaultSeconaryAxisID;
            case y: // axIDs are the same for primary and secondary
                return axes.getYAxis().getID();
            case z: // axIDs are the same for primary and secondary
                return axes.getZAxis().getID();
        }
        assert false;
        return -1;
    }

    /**
     * Y axes: primary gives l when vertical and b otherwise, secondary gives r or t. X axes give l
     * when vertical and b otherwise, whether primary or not.
     */
    private Types.ST_AxPos getAxisPosition(RWAxes axes, RWDataSource.AxisType axisBeingComputed) {
        Types.ST_AxPos result;
        if (axisBeingComputed == RWDataSource.AxisType.y) {
            boolean isLeftAxis = axes.isPrimary();
            // Y Axis
            if (axes.getYAxis().isVertical()) { // Vertical Label
                // Primary (Left) Axes    // Secondary (Right) Axes
                result = isLeftAxis ? Types.ST_AxPos.l : Types.ST_AxPos.r;
            } else { // Horizontal Label
                result = isLeftAxis ? Types.ST_AxPos.b : Types.ST_AxPos.t;
            }
        } else {
            // X Axis
            result = axes.getXAxis().isVertical() ? Types.ST_AxPos.l : Types.ST_AxPos.b; // left position if vertical axis, and bottom position if horizontal axis
        }
        return result;
    }

    /**
     * Pairs each series read by readSeries with whether it had its own c_shape and dLbls.
     * readPlotGroup checks the shape flag so that a group-level shape does not replace a series'
     * own shape.
     */
    private class SeriesReadInfo {
        private final RWSeries m_series;
        private boolean m_dataLabelsRead;
        private boolean m_shapeRead;

        SeriesReadInfo(RWSeries series) {
            m_dataLabelsRead = false;
            m_shapeRead = false;
            m_series = series;
        }
        void setDataLabelsRead() { m_dataLabelsRead = true; }
        boolean wasDataLabelsRead() { return m_dataLabelsRead; }

        void setShapeRead() { m_shapeRead = true; }
        boolean wasShapeRead() { return m_shapeRead; }

        RWSeries getSeries() { return m_series; }
    }

}
