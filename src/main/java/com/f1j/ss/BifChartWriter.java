/*
 * Serializes one chart model into the binary record stream of a BifBookWriter, and writes its own
 * leading record (writeBOF) unless m_bIsSheet is set. writeChart is the single entry point. It
 * writes, in a fixed order, print setup, fonts, pivot links and drawings, then series, error bars
 * and trend lines, then axes with their plot groups, titles and labels, and the closing data
 * records. Each record follows one pattern: start(id), put calls on the shared book writer, then
 * write(). Nested groups sit between writeEmpty(4147) and writeEmpty(4148). The inherited m_bExcel
 * and m_bBiff8 flags are set once in the constructor and decide which fields are written,
 * converted or dropped.
 */
package com.f1j.ss;

import com.f1j.chart.AxesImpl;
import com.f1j.chart.AxisImpl;
import com.f1j.chart.BackDropImpl;
import com.f1j.chart.CategoryScaleImpl;
import com.f1j.chart.DataLabelImpl;
import com.f1j.chart.DataLabelStyleImpl;
import com.f1j.chart.DataPointImpl;
import com.f1j.chart.ErrorBarImpl;
import com.f1j.chart.Fill;
import com.f1j.chart.LabelImpl;
import com.f1j.chart.LegendImpl;
import com.f1j.chart.LegendItemImpl;
import com.f1j.chart.LineStyle;
import com.f1j.chart.Location;
import com.f1j.chart.Marker;
import com.f1j.chart.OpenCloseBarImpl;
import com.f1j.chart.PieBopPopImpl;
import com.f1j.chart.PlotGroupImpl;
import com.f1j.chart.SeriesImpl;
import com.f1j.chart.SeriesScaleImpl;
import com.f1j.chart.StockOptionsImpl;
import com.f1j.chart.ThreedImpl;
import com.f1j.chart.TimeScaleImpl;
import com.f1j.chart.TitleImpl;
import com.f1j.chart.TrendLineImpl;
import com.f1j.chart.ValueScaleImpl;
import com.f1j.chart.YAxisImpl;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.EscherWriter;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.drawing.PropertyContainer;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.FontBasis;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.nio.DynamicByteBuffer;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.GUID;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;

import java.nio.ByteBuffer;

/**
 * Also serves as the EscherWriterClient for chart drawings. It writes client anchors itself and
 * passes client data and text boxes on to the book writer. Several fields used here (m_chart,
 * m_plot, m_chartGraphic, m_palette, m_bExcel, m_bBiff8, m_bIsSheet) are inherited from BifChart.
 */
class BifChartWriter extends BifChart implements EscherWriterClient {

    /**
     * Book writer that owns the output buffer, compression flag, palette conversion and formula
     * encoding. Every record in this class goes through it.
     */
    private BifBookWriter m_bw;
    /**
     * Created on first use by getEscherWriter. In this class it is only needed by writeGelFrame.
     */
    private EscherWriter m_escherWriter;
    /**
     * Running index written into data format records. writeSeriesData advances it once per series,
     * and writeErrorBars and writeTrendLines continue from there, so they must run after
     * writeSeriesData for the indexes to follow on.
     */
    private int m_iSeriesFileIndex;

    /**
     * Derives the two format flags from the book writer before anything is written. m_bBiff8 is
     * set when the BIFF version is 8 or higher, and m_bExcel is set whenever the book writer is
     * not producing an F1 file.
     */
    BifChartWriter(ChartGraphicImpl cg, BifBookWriter bw, boolean bIsSheet) { // construct as chart
        super(cg, bIsSheet);
        m_bw = bw;
        m_bBiff8 = (m_bw.getBiffVersion() >= 8);
        m_iSeriesFileIndex = 0;
        m_bExcel = !m_bw.isF1File();

        m_chart.prepareForFile(); // IMPORTANT: Prepare the chart to be written to a file
    }

    // converts to a 16.16 fixed point value
    private int fixedPoint2Int(double d) {
        // The integer part goes into the high 16 bits and the fraction, scaled by 65536, into the
        // low 16 bits. The casts bind before the shift. Example: 2.5 gives 2 << 16 = 131072 plus
        // 0.5 * 65536 = 32768, so 163840 (0x00028000).
        return (int) d << 16 | (int) ((d - (int) d) * 65536.0);
    }

    /**
     * Anchor body is a 2-byte flag word followed by four ints (left, top, right, bottom), so 18
     * bytes. Flag bit 2 is the only one set, and only when the anchor must not resize.
     */
    public void writeClientAnchor(DynamicByteBuffer buffer, Object clientData, ClientAnchor clientAnchor,DrawingClient drawingClient) throws Exception {
        // The anchor must be a ClientAnchorImpl; any other implementation fails here with a
        // ClassCastException.
        com.f1j.chart.ClientAnchorImpl cai = (com.f1j.chart.ClientAnchorImpl) clientAnchor;

        int flags = 0;

        if (cai.m_bDontSize) {
            flags |= 2;
        }

        buffer.putShort((short) flags);
        buffer.putInt(cai.left);
        buffer.putInt(cai.top);
        buffer.putInt(cai.right);
        buffer.putInt(cai.bottom);
    }

    /**
     * Client data of chart shapes is encoded by the book writer, the same way as for other
     * drawings it writes.
     */
    public void writeClientData(DynamicByteBuffer buffer, Object clientData, ShapeImpl o) throws Exception {
        m_bw.writeClientData(buffer, clientData, o);
    }

    public void writeClientTextbox(DynamicByteBuffer buffer, Object clientData, ShapeImpl o) throws Exception {
        m_bw.writeClientTextbox(buffer, clientData, o);
    }


    /**
     * Creates the writer only when it is first needed, passing this object as its
     * EscherWriterClient, and keeps it for the rest of the chart.
     */
    private EscherWriter getEscherWriter() {
        if (m_escherWriter==null) {
            m_escherWriter = new EscherWriter(this);            
        }
        return m_escherWriter;
    }

    private final void start(int id) throws Exception {
        m_bw.start(id);
    }

    private final void start(int id, int offset) throws Exception {
        // The offset variant is used for the records of a bubble-size data label, where
        // writeTextComplex passes an offset of 10.
        m_bw.start(id, offset);
    }

    private int unfixClr(int index, int nAuto) {
        return m_bw.unfixClr(index, nAuto);
    }

    /**
     * Only m_bExcel output is remapped: placements 5 and 6 become 3, and 8 and 9 become 4.
     * Example: 9 is written as 4. Other values, and every value when m_bExcel is false, pass
     * through unchanged.
     */
    private short unfixLegendPlacement(short sPlacement) {
        if (m_bExcel) {
            switch (sPlacement) {
                case 5:
                case 6:
                    sPlacement = 3;
                    break;
                case 8:
                case 9:
                    sPlacement = 4;
                    break;
            }
        }

        return sPlacement;
    }

    /**
     * Pen styles are converted by LineStyle only for m_bExcel output; otherwise the model value is
     * written as is.
     */
    private int unfixLineStyle(int lineStyle) {
        if (m_bExcel) {
            return LineStyle.penToExcelStyle(lineStyle);
        } else {
            return lineStyle;
        }
    }

    /**
     * Same rule as unfixLineStyle, applied to the line weight.
     */
    private int unfixLineWeight(int lineWeight) {
        if (m_bExcel) {
            return LineStyle.penToExcelWeight(lineWeight);
        } else {
            return lineWeight;
        }
    }

    /**
     * For m_bExcel output, marker style 10 is written as 3 and 11 as 7; all other styles pass
     * through.
     */
    private short unfixMarkerStyle(short sType) {
        if (m_bExcel) {
            switch (sType) {
                case 10:
                    sType = 3;
                    break;
                case 11:
                    sType = 7;
                    break;
            }
        }

        return sType;
    }

    /**
     * Orientation type 4 carries a free angle and is folded into one of three fixed types. Angles
     * strictly between 45 and 90 give 2, angles strictly between -90 and -45 give 3, and anything
     * else gives 0. Example: 60 gives 2, while exactly 45 or -90 gives 0. Other types are returned
     * unchanged.
     */
    private int unfixOrientationType(MFTextStyle textStyle) {
        int nType = textStyle.getOrientationType();

        if (nType == 4) {
            int val = textStyle.getOrientationValue();

            if (((val < 90) && (val > 45))) {
                nType = 2;
            } else if ((val > -90) && (val < -45)) {
                nType = 3;
            } else {
                nType = 0;
            }
        }

        return nType;
    }

    /**
     * Maps the rotation angle into the unsigned form written to the file. 91 becomes 255, and a
     * negative angle becomes 90 plus its magnitude, so -30 is written as 120. Angles from 0 to 90
     * are unchanged.
     */
    private int unfixOrientationValue(MFTextStyle textStyle) {
        int val = textStyle.getOrientationValue();

        if (val == 91) {
            val = 255;
        } else if (val < 0) {
            val = 90 + Math.abs(val);
        }

        return val;
    }

    /**
     * For m_bExcel output, units 0 to 4 fold to 0, units 5 and 6 to 1, and 7 to 2. Any other unit,
     * and every unit when m_bExcel is false, is returned unchanged.
     */
    private short unfixTimeScaleUnit(short unit) {
        if (m_bExcel) {
            switch (unit) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    return 0;

                case 5:
                case 6:
                    return 1;

                case 7:
                    return 2;
            }
        }

        return unit;
    }

    /**
     * Called with an already folded unit. For unit 1 the date serial becomes a month count from
     * January 1900, and for unit 2 a year count from 1900. Example: a date in March 1905 gives
     * (1905 - 1900) * 12 + (3 - 1) = 62 for unit 1, and 5 for unit 2. Unit 0, and all non-m_bExcel
     * output, keeps the serial.
     */
    private double unfixTimeScaleValue(double val, short unit) {
        if (m_bExcel) {
            switch (unit) {
                case 1: {
                    DateTime dt = new DateTime();
                    dt.numberToDate(val, 0);
                    val = (dt.m_nYear - 1900) * 12 + (dt.m_nMonth - 1);
                }
                break;
                case 2: {
                    DateTime dt = new DateTime();
                    dt.numberToDate(val, 0);
                    val = dt.m_nYear - 1900;
                }
                break;
            }
        }

        return val;
    }

    /**
     * Writes the whole chart in one pass. The order of the calls below is the order of records in
     * the file, so moving a call changes the file layout.
     */
    void writeChart() throws Exception {
        // Compression is switched off for every chart record and restored in the finally block, so
        // an exception part way through still leaves the book writer's setting intact.
        boolean bOldCompressed = m_bw.m_bCompressed;
        m_bw.m_bCompressed = false;

        try {
            // The leading record is written only when m_bIsSheet is false.
            if (!m_bIsSheet) {
                writeBOF();
            }

            com.f1j.chart.PrintInfo pi = m_chart.m_printInfo;

            // configure print elements

            start(131);
            // b2i turns each centering flag into 0 or 1 for the short field.
            m_bw.putShort((short) BifBookWriter.b2i(pi.m_bHCenter));
            write();

            start(132);
            m_bw.putShort((short) BifBookWriter.b2i(pi.m_bVCenter));
            write();

            // Each margin is its own record, ids 38 to 41, holding one double.
            writeMargin(38, pi.m_dLeftMargin);
            writeMargin(39, pi.m_dRightMargin);
            writeMargin(40, pi.m_dTopMargin);
            writeMargin(41, pi.m_dBottomMargin);

            writeSetup(pi);

            // write misc stuff here

            start(51);
            m_bw.putShort(pi.m_sPrintSize);
            write();

            // Before BIFF8 the extern sheet records for the chart's sheet are written here, ahead
            // of fonts and drawings.
            if (!m_bBiff8) {
                m_bw.getCalcWriter().writeExternSheets(m_chartGraphic.getSheet(), m_bw);
            }

            writeFontBasis();
            writePivotChartRecords();
            writeEscher();

            // write chart size and visible 'view window'

            start(4098);
            // Twips are divided by 20 to give points, then stored as 16.16 fixed point with the
            // origin always at 0,0. Example: a width of 2000 twips gives 100.0, written as 100 <<
            // 16 = 6553600.
            Rectangle rect = m_chart.m_twipsCoordinates;

            int x1 = fixedPoint2Int(0.0);
            int y1 = fixedPoint2Int(0.0);
            int x2 = fixedPoint2Int((double) rect.width / 20.0);
            int y2 = fixedPoint2Int((double) rect.height / 20.0);

            m_bw.putInt(x1);
            m_bw.putInt(y1);
            m_bw.putInt(x2);
            m_bw.putInt(y2);
            write();

            writeEmpty(4147);

            // plot area growth

            start(4196);
            // Plot growth factors are doubles in the model and are written as 16.16 fixed point.
            m_bw.putInt(fixedPoint2Int(m_plot.m_dPlotGrowthX));
            m_bw.putInt(fixedPoint2Int(m_plot.m_dPlotGrowthY));
            write();

            // The chart area frame is written only when its backdrop differs from the default.
            if (!m_chart.m_label.isDefaultBackDropFormat(true)) {
                writeFrame(m_chart.m_label, false, true);
            }

            // Series go first so m_iSeriesFileIndex covers them before error bars and trend lines
            // take further indexes. The data mapping record is written only for F1 version 12 or
            // later, and not for the VIEW document role.
            writeSeriesData();
            if (m_bw.getF1Version() >= Bif.kF1WriteVersion12 && m_bw.getDocumentRole() != DocumentRole.VIEW) {
                writeDataMapping();
            }
            writeErrorBars();
            writeTrendLines();

            // write frt info

            start(4164);

            int naxes = m_plot.getAxesCount();
            short sFlags = 0;

            // Bit 1 is set for more than one axes unit or a non-zero chart type. Bit 2 is set when
            // only visible values are plotted, bit 4 when the chart does not size with cells, and
            // bits 8 and 0x10 together when layout is manual.
            if ((naxes > 1) || (m_chart.getChartType() != 0)) {
                sFlags |= 1;
            }

            if (m_chartGraphic.isPlotVisibleValuesOnly()) {
                sFlags |= 2;
            }

            if (!m_chartGraphic.isSizeWith()) {
                sFlags |= 4;
            }

            if (!m_chart.isAutoLayout()) {
                sFlags |= 0x18;
            }

            m_bw.putShort(sFlags);
            m_bw.putShort(m_plot.m_sEmptyValuesType);
            write();

            // write default chart text

            if (m_bBiff8) {
                // A link formula and the series-in-rows flag are passed only when m_bExcel is
                // false and the chart has range data. Otherwise the default chart text is
                // unlinked.
                CalcFormula linkFmla = null;
                boolean b = false;

                if (!m_bExcel && m_chartGraphic.isRangeData()) {
                    ChartGraphicRangeData rangeData = m_chartGraphic.getRangeData();
                    linkFmla = rangeData.m_linkRange.m_calcFormula;
                    b = rangeData.m_bSeriesInRows;
                }

                writeDefaultText(2, m_chart.m_label, linkFmla, b);
                writeDefaultText(3, m_plot.m_label, null, false);
            }


            // write axis units and axes

            start(4166);

            // m_bExcel output keeps at most two axes units. Then a count of exactly 2 drops the
            // second unit when it has no plot groups. Example: four units under m_bExcel are
            // clamped to 2, then cut to 1 if unit 1 is empty. With m_bExcel false, three units
            // stay 3 because the empty check applies only to a count of 2.
            int nunits = m_plot.getAxesCount();
            if (m_bExcel) {
                // Excel doesn't support 3 and 4 Axes Units
                nunits = Math.min(2, nunits);
            }
            if (nunits == 2) {
                // if the second Axes Unit has no plot groups, then don't write it
                nunits = (m_plot.getAxesImpl(1).isPlotGroupsEmpty()) ? 1 : 2;
            }

            m_bw.putShort((short) nunits);
            write();

            // should always write out the location of this Axis!
            Location loc = m_plot.m_label.m_location;
            // The same bounds, those of axis location 0, are written for every axes unit.
            Rectangle axisBounds = m_plot.getAxisLocation(0);

            for (int iAxes = 0; iAxes < nunits; ++iAxes) {
                boolean bPrimary = (iAxes == 0);

                start(4161);
                m_bw.putShort((short) iAxes);
                m_bw.putInt(axisBounds.x);
                m_bw.putInt(axisBounds.y);
                m_bw.putInt(axisBounds.width);
                m_bw.putInt(axisBounds.height);
                write();

                writeEmpty(4147);

                AxesImpl axes = m_plot.getAxesImpl(iAxes);

                // Under m_bExcel every unit gets an X axis, and secondary units get an empty
                // position. Otherwise only the primary unit writes one.
                if (m_bExcel || bPrimary) { // write Primary X-Axis
                    writePos((bPrimary) ? loc : emptyRect(),
                            2,
                            2);

                    writeAxis(axes.getXAxisImpl(), bPrimary);
                }

                writeAxis(axes.getYAxisImpl(), bPrimary); // write Primary Y-Axis

                // A Z axis is written for 3D plots only. The single-unit condition is checked only
                // when assertions are enabled.
                if (m_plot.do3Dimensional()) {
                    // it's only legal to write a Z Axis
                    // if we have 1 and only 1 AXIS.
                    assert nunits == 1;

                    writeAxis(axes.getZAxisImpl(), bPrimary);
                }

                // The plot area frame belongs to the primary unit only, and is written only when
                // its backdrop is not the default.
                if (bPrimary && !m_plot.m_label.isDefaultBackDropFormat(true)) {
                    writeEmpty(4149);
                    writeFrame(m_plot.m_label, true, true);
                }

                int ngroups = axes.getPlotGroupCount();

                // Each plot group of the unit gets its own chart format record. Its index comes
                // from getChartFormatIndex, not from igroup.
                for (int igroup = 0; igroup < ngroups; ++igroup) {
                    writeChartFormat(axes.getPlotGroupImpl(igroup));
                }

                writeEmpty(4148);
            }

            // write chart title

            TitleImpl title = m_chart.m_title;

            // A visible title is written with its range formula if one exists, and with the
            // chart's auto-layout flag as its location mode. Under m_bExcel a hidden title is
            // still written with no text and the linked flag set, so the title group is always
            // present there.
            if (title.isVisible()) {
                CalcFormula f = null;

                if (m_chartGraphic.isRangeData()) {
                    ChartGraphicRangeData rangeData = m_chartGraphic.getRangeData();
                    f = rangeData.m_mainTitle.m_calcFormula;
                }

                String txt = title.getText();
                writeTextComplex(title, null, f, txt, m_chart.isAutoLayout(), false, false, 1, 0, 0);
            } else if (m_bExcel) {
                writeTextComplex(title, null, null, null, true, false, true, 1, 0, 0);
            }

            // write attached labels
            writeDataLabels();

            // write frt info end

            writeEmpty(4148);

            // write Chart view info

            writeReportInfo();
            writeDimensions();

            // The ref types are written in the order 2, 1, 3, each preceded by its index record.
            // writeArrayData writes nothing more for a type that has no array data.
            if (isExcel97()) {
                // Only write the Array records if contain array data
                int nSeriesPts = m_chart.getMaxDataPointCount();
                int nSeries = m_chartGraphic.getChartGraphicData().getSeriesCount();

                writeSeriesIndex(2);
                writeArrayData((short) 2, nSeries, nSeriesPts);

                writeSeriesIndex(1);
                writeArrayData((short) 1, nSeries, nSeriesPts);

                // Bubble Sizes
                writeSeriesIndex(3);
                writeArrayData((short) 3, nSeries, nSeriesPts);
            }

            // Sheets end with their window and view-scale records taken from the chart's sheet.
            // Other charts end with the empty record 10.
            if (m_bIsSheet) {
                m_bw.writeWindow2(m_chartGraphic.getSheet());
                m_bw.writeViewScale(m_chartGraphic.getSheet().safeGetSheetViewInfo(m_bw.m_bookViewInfo));
            } else {
                writeEmpty(10);
            }

        } finally {
            // Runs even when an exception escapes, so the book writer gets its compression setting
            // back.
            m_bw.m_bCompressed = bOldCompressed;
        }
    }

    private void write() throws Exception {
        m_bw.write(true);
    }

    private void writeAI(int who, int reference, boolean bLinked, int formatIndex, CalcFormula calcFormula) throws Exception {
        writeAI(who, reference, bLinked, formatIndex, calcFormula, null);
    }

    /**
     * Shorthand overload that passes no forced number-format flag and offset 0.
     */
    private void writeAI(int who, int reference, boolean bLinked, int formatIndex, CalcFormula calcFormula, CalcValue cv) throws Exception {
        writeAI(who, reference, bLinked, formatIndex, calcFormula, false, cv, 0);
    }

    /**
     * Writes one record 4177 describing where a series part or text gets its data. The who byte
     * matches the order used by writeSeriesData: 0 name, 1 values, 2 categories, 3 bubbles. When
     * cv holds an array the reference byte is forced to 1. Flag bit 1 marks linked and bit 2 a
     * forced linked number format.
     */
    private void writeAI(int who, int reference, boolean bLinked, int formatIndex, CalcFormula calcFormula, boolean bForceLinkedNumberFormat, CalcValue cv, int offset) throws Exception {
        start(4177, offset);

        boolean bArray = cv == null ? false : cv.isEitherArray();

        m_bw.put((byte) who);
        m_bw.put((byte) (bArray ? 1 : reference));

        short sFlags = 0;

        if (bLinked) {
            sFlags |= 1;
        }

        if (bForceLinkedNumberFormat) {
            sFlags |= 2;
        }

        m_bw.putShort(sFlags);
        m_bw.putShort((short) formatIndex);

        // F1 version 7 or later, outside the VIEW role, stores a formula index. Array data for
        // isExcel97 output writes a zero length. Every other case writes the encoded formula
        // preceded by the size that prepareFormula returns.
        if (m_bw.getF1Version() >= Bif.kF1WriteVersion7 && m_bw.getDocumentRole() != DocumentRole.VIEW) {
            m_bw.writeFormulaIndex(calcFormula);
        } else if (isExcel97() && bArray) {
            // array data is written as an empty formula
            m_bw.putShort((short) 0);
        } else {
            int loFmlaSize = m_bw.prepareFormula(calcFormula, 0, 0, 0);

            m_bw.putShort((short) loFmlaSize);
            m_bw.writeFormula();
        }
        write();
    }

    /**
     * Writes the fore and back colors as RGB, then the pattern, flags (1 auto, 2 invert negative)
     * and both palette indexes. unfixClr gets 65 as the automatic value for the foreground and 64
     * for the background.
     */
    private void writeAreaFormat(Fill fill) throws Exception {
        start(4106);

        boolean bBefore11 = m_bw.isF1BeforeVersion11();

        String patterns = null;
        int foreColor = fill.getForeColor();
        int backColor = fill.getBackColor();
        short pattern = fill.getType();
        short sFlags = 0;

        if (fill.isAuto()) {
            sFlags |= 1;
        }

        if (fill.isInvertNegative()) {
            sFlags |= 2;
        }

        // Before F1 version 11 a gel fill has no record of its own, so its colors are replaced
        // here by palette indexes looked up from the fill's property container. For fill type 1
        // the pattern is chosen from the GUID stored at byte 8 of property 390. From version 11
        // on, writeGelFrame writes the gel data instead.
        if (fill.isGelFrame() && bBefore11) {
            PropertyContainer pc = fill.getPropertyContainer();

            int nFillType = pc.getInt((short) 384);

            backColor = com.f1j.drawing.Helpers.getPaletteIndex(m_palette, pc.getInt((short) 385), 0xFFFFFF);
            foreColor = com.f1j.drawing.Helpers.getPaletteIndex(m_palette, pc.getInt((short) 387), 0xFFFFFF);

            switch (nFillType) {
                case 1: {
                    ByteBuffer buf = pc.getByteBufferDirect((short) 390);
                    byte[] barr = buf.array();
                    GUID gu = new GUID(barr, 8);

                    pattern = GRObjectCompatibility.m_patterns[m_chart.getModelSource().getDrawingGroupImpl().m_cache.getPatternIndex(gu)];
                }
                break;
            }
        }

        writeRGB(foreColor);
        writeRGB(backColor);

        m_bw.putShort(pattern);
        m_bw.putShort(sFlags);
        m_bw.putShort((short) unfixClr(foreColor, 65)); // guaranteed writing for all F1 versions
        m_bw.putShort((short) unfixClr(backColor, 64)); // guaranteed writing for all F1 versions

        if (patterns != null) {
            m_bw.writeString(patterns);
        }

        write();
    }

    /*
     * Writes out the array data
     */
    private void writeArrayData(final short refType, final int nSeries, final int nMaxSeriesPts) throws Exception {
        ChartGraphicRangeData rangeData = m_chartGraphic.getRangeData();

        if (rangeData != null) {
            boolean bRefTypeIsArray = false;

            seriesloop:
            for (int s = 0; s < nSeries; s++) {
                ChartGraphicRangeData.CalcData calcData = rangeData.getSeriesData(s).getCalcData(refType);

                if (calcData.m_calcValue.isEitherArray()) {
                    bRefTypeIsArray = true;
                    break seriesloop;
                }
            }

            if (bRefTypeIsArray) {
                // Example: two array series with lengths 3 and 1 and nMaxSeriesPts 3 give records
                // for (point, series) (0,0), (0,1), (1,0) and (2,0).
                for (int j = 0; j < nMaxSeriesPts; j++) {
                    seriesloop:
                    for (int i = 0; i < nSeries; i++) {
                        ChartGraphicRangeData.CalcData calcData = rangeData.getSeriesData(i).getCalcData(refType);

                        if (calcData.m_calcValue.isEitherArray()) {
                            com.f1j.util.ValueArray va = calcData.m_calcValue.getROArray();

                            if (j >= va.m_rows[0].length) {
                                continue seriesloop;
                            }

                            Value v = va.m_rows[0][j];

                            if (v.isNumber()) {
                                writeNumber(v.getNumber(), j, i);
                            } else if (v.isText()) {
                                CharBuffer cb = new CharBuffer();
                                v.getText(cb, m_bw.m_book.getGroup());
                                writeLabel(cb.toString(), j, i);
                            }
                        }
                    }
                }
            }
        } else {
            return;
        }

    }

    /**
     * Translates data label type bits into this record's flags: 4 gives 1, 8 gives 2, 8 together
     * with 2 gives 4, 2 gives 0x10, and 0x10 gives 0x20. Example: type 10 (8 | 2) gives 2 | 4 |
     * 0x10 = 0x16. A type of 0 writes no record.
     */
    private void writeAttachedLabel(short sType) throws Exception {
        if (sType != 0) {
            start(4108);

            short sFlags = 0;

            if ((sType & 4) != 0) {
                sFlags |= 1;
            }

            if ((sType & 8) != 0) {
                sFlags |= 2;
            }

            if (((sType & 8) != 0) && ((sType & 2) != 0)) {
                sFlags |= 4;
            }

            if ((sType & 2) != 0) {
                sFlags |= 0x10;
            }

            if ((sType & 0x10) != 0) {
                sFlags |= 0x20;
            }

            m_bw.putShort(sFlags);
            write();
        }
    }

    /**
     * Writes one axis group: axis record, scale, number format, ticks, font, line and gridline
     * formats, 3D walls or floor, and title. The flag b marks an X axis outside the primary unit.
     * Its line is written as invisible, its crossing flag is inverted in the scale record, and no
     * title is written for it.
     */
    private void writeAxis(AxisImpl axis, boolean bPrimary) throws Exception {
        if (!m_chart.usesAxes()) {
            // don't write out any axes
            return;
        }

        start(4125);

        short sType = axis.getType();
        boolean bYAxis = (sType == 1);
        boolean bXAxis = (sType == 0);
        boolean b = bXAxis && !bPrimary;

        m_bw.putShort(sType);
        m_bw.putZeros(16); // for now we pad with 0s

        // Only a Y axis carries the extra length ratio and show-adjacent fields, and only when
        // m_bExcel is false. Under m_bExcel a ratio other than 1 or a false show-adjacent flag
        // cannot be stored, and the book writer is told data was lost.
        if (bYAxis) {
            YAxisImpl ya = (YAxisImpl) axis;

            int iLengthRatio = ya.m_iLengthRatio;
            boolean bShowAdjacent = ya.m_bShowAdjacent;

            if (!m_bExcel) {
                m_bw.putShort((short) iLengthRatio);
                m_bw.putShort((short) (bShowAdjacent ? 1 : 0));
            } else if ((iLengthRatio != 1) || (bShowAdjacent != true)) {
                m_bw.setLostData();
            }
        }

        write();

        writeEmpty(4147);

        // Category and time scales both add the extension and label records. Value scales write
        // only their range, and series scales only their category range.
        switch (axis.m_scale.getType()) {
            case 0: {
                CategoryScaleImpl cs = axis.getCategoryScaleImpl();
                writeAxisCatRange(cs, b);
                if (m_bExcel) {
                    writeAxcExt(null); // write default values
                }
                writeAxisLabelInfoNoDoc(cs);
            }
            break;

            case 1: {
                ValueScaleImpl vs = axis.getValueScaleImpl();
                writeAxisValueRange(vs, b);
            }
            break;

            case 2: {
                TimeScaleImpl ts = axis.getTimeScaleImpl();
                writeAxisCatRange(ts, b);
                writeAxcExt(ts);
                writeAxisLabelInfoNoDoc(ts);
            }
            break;

            case 3: {
                SeriesScaleImpl ss = axis.getSeriesScaleImpl();
                writeAxisCatRange(ss, b);
            }
            break;

            default:
                assert (false);
                break;
        }

        // write axis number format

        if (!(axis.m_labels.m_bValueFormatLinked)) {
            start(4174);
            m_bw.putShort((short) axis.m_labels.m_valueFormat.getIndexerIndex());
            write();
        }

        // write axis tick mark pattern

        writeAxisTick(axis);

        writeFontX(axis.m_labels); // write text attributes

        // For an axis marked by b, both the axis line and its border are forced off, which makes
        // writeLineFormat write the invisible form.
        boolean bShowAxis = axis.isVisible();
        boolean bShowBorder = bShowAxis && !b;
        bShowAxis = bShowAxis && !b;

        if (!bShowAxis ||
                !axis.isDefaultLineFormat()) {
            writeLine(4129, 0,
                    axis.m_line, bShowAxis, bShowBorder);
        }

        if (!axis.m_majorGrid.isDefaultFormat()) {
            writeLine(4129, 1,
                    axis.m_majorGrid.m_line);
        }

        if (!axis.m_minorGrid.isDefaultFormat()) {
            writeLine(4129, 2,
                    axis.m_minorGrid.m_line);
        }

        // In 3D plots the X axis group carries the walls and the Y axis group carries the floor;
        // other axes carry neither.
        if (m_plot.do3Dimensional()) {
            if (bXAxis) {
                writeLine(4129, 3,
                        m_plot.m_walls.m_line);
                writeAreaFormat(m_plot.m_walls.m_fill);

                writeGelFrame(m_plot.m_walls.m_fill);
            } else if (bYAxis) {
                writeLine(4129, 3,
                        m_plot.m_floor.m_line);
                writeAreaFormat(m_plot.m_floor.m_fill);

                writeGelFrame(m_plot.m_floor.m_fill);
            }
        }

        writeEmpty(4148);

        if (!b) {
            TitleImpl title = axis.m_title;
            if (title.isVisible()) {
                CalcFormula f = null;

                if (m_chartGraphic.isRangeData()) {
                    ChartGraphicRangeData rangeData = m_chartGraphic.getRangeData();
                    f = rangeData.checkAxisTitle(sType,
                            axis.getIndex()).m_calcFormula;
                }

                String txt = title.getText();

                // The title's link type is 3 for an X axis and 2 for any other axis, with index
                // and point both 0.
                writeTextComplex(title, null, f, txt, true, false, false, bXAxis ? 3 : 2, 0, 0);
            }
        }
    }

    /**
     * Each automatic field writes 0 instead of its stored value, and its flag bit is set instead.
     * Example: automatic minimum and maximum with major unit 5 give doubles 0, 0, 5 and flags 1 |
     * 2.
     */
    private void writeAxisValueRange(ValueScaleImpl scale, boolean b) throws Exception {
        start(4127);

        short sFlags = 0;

        if (scale.m_bAutoMin) {
            sFlags |= 1;
        }

        if (scale.m_bAutoMax) {
            sFlags |= 2;
        }

        if (scale.m_bAutoMajor) {
            sFlags |= 4;
        }

        if (scale.m_bAutoMinor) {
            sFlags |= 8;
        }

        if (scale.m_bAutoIntersection) {
            sFlags |= 0x10;
        }

        if (scale.m_bLogarithmic) {
            sFlags |= 0x20;
        }

        if (scale.m_bReverseOrder) {
            sFlags |= 0x40;
        }

        // should check the opposite axis setting
        if (b ? !scale.m_bCrossMax : scale.m_bCrossMax) {
            sFlags |= 0x80;
        }

        m_bw.putDouble(scale.m_bAutoMin ? 0 : scale.m_dMinimum);
        m_bw.putDouble(scale.m_bAutoMax ? 0 : scale.m_dMaximum);
        m_bw.putDouble(scale.m_bAutoMajor ? 0 : scale.m_dMajorUnit);
        m_bw.putDouble(scale.m_bAutoMinor ? 0 : scale.m_dMinorUnit);
        m_bw.putDouble(scale.m_bAutoIntersection ? 0 : scale.m_dIntersection);
        m_bw.putShort(sFlags);
        write();
    }

    /**
     * Category and time scales are passed here as well, so both are SeriesScaleImpl subtypes. The
     * intersection double is truncated to a short.
     */
    private void writeAxisCatRange(SeriesScaleImpl scale, boolean b) throws Exception {
        start(4128);

        m_bw.putShort((short) scale.m_dIntersection);
        m_bw.putShort((short) scale.m_iLabelFrequency);
        m_bw.putShort((short) scale.m_iTickFrequency);

        short sFlags = 0;

        if (scale.doCrossBetween()) {
            sFlags |= 1;
        }

        // should check the opposite axis setting
        if (b ? !scale.m_bCrossMax : scale.m_bCrossMax) {
            sFlags |= 2;
        }

        if (scale.m_bReverseOrder) {
            sFlags |= 4;
        }

        m_bw.putShort(sFlags);
        write();
    }

    /**
     * Written only when the label frequency is not automatic, with the fixed fields 0, 100 and 2
     * ahead of the flags.
     */
    private void writeAxisLabelInfoNoDoc(CategoryScaleImpl scale) throws Exception {
        if (!scale.m_bAutoLabelFrequency) {
            start(2134);
            m_bw.putShort((short) 0);
            m_bw.putShort((short) 100);                      // default 100 percent
            m_bw.putShort((short) 2);
            short sFlags = 0;
            if (scale.m_bAutoLabelFrequency) {
                sFlags |= 1;
            }
            m_bw.putShort(sFlags);
            write();
        }
    }

    /**
     * BIFF8 only; earlier formats get no record, and the book writer is told data was lost. With a
     * time scale the units are folded and the limits converted first. m_bExcel then writes limits
     * and intersection as shorts, while other output writes doubles plus a trailing base-unit
     * interval.
     */
    private void writeAxcExt(TimeScaleImpl ts) throws Exception {
        if (m_bBiff8) {
            start(4194);

            if (ts != null) {
                short iBaseUnit = unfixTimeScaleUnit(ts.m_sBaseUnit);
                short iMajorUnit = unfixTimeScaleUnit(ts.m_sMajorUnit);
                short iMinorUnit = unfixTimeScaleUnit(ts.m_sMinorUnit);
                double dMin = unfixTimeScaleValue(ts.m_dMinimum, iBaseUnit);
                double dMax = unfixTimeScaleValue(ts.m_dMaximum, iBaseUnit);

                if (m_bExcel) {
                    // The limits were already turned into month or year counts for units 1 and 2,
                    // so they fit in a short. A unit of 0 keeps a date serial, which is truncated
                    // to its integer part.
                    m_bw.putShort((short) dMin);
                    m_bw.putShort((short) dMax);
                } else {
                    m_bw.putDouble(dMin);
                    m_bw.putDouble(dMax);
                }

                m_bw.putShort((short) ts.m_iMajorUnitInterval);
                m_bw.putShort(iMajorUnit);
                m_bw.putShort((short) ts.m_iMinorUnitInterval);
                m_bw.putShort(iMinorUnit);
                m_bw.putShort(iBaseUnit);
                if (m_bExcel) {
                    m_bw.putShort((short) ts.m_dIntersection);
                } else {
                    m_bw.putDouble(ts.m_dIntersection);
                }

                short sFlags = 0;

                if (ts.m_bAutoMin) {
                    sFlags |= 1;
                }
                if (ts.m_bAutoMax) {
                    sFlags |= 2;
                }
                if (ts.m_bAutoMajor) {
                    sFlags |= 4;
                }
                if (ts.m_bAutoMinor) {
                    sFlags |= 8;
                }
                // Bit 0x10 is always set. The remaining bits mirror the scale's automatic
                // settings.
                sFlags |= 0x10;
                if (ts.m_bAutoBase) {
                    sFlags |= 0x20;
                }
                if (ts.m_bAutoIntersection) {
                    sFlags |= 0x40;
                }

                m_bw.putShort(sFlags);

                if (!m_bExcel) {
                    m_bw.putInt(ts.m_iBaseUnitInterval);
                }
            } else { // write default output

                // Default body for a category axis: fixed interval and unit fields, ending with
                // flags 111 (0x6F), which sets every bit the time-scale branch can set except
                // 0x10.
                m_bw.putShort((short) 0);

                m_bw.putShort((short) 0);

                m_bw.putShort((short) 1);
                m_bw.putShort((short) 0);
                m_bw.putShort((short) 1);

                m_bw.putShort((short) 0);
                m_bw.putShort((short) 0);
                m_bw.putShort((short) 0);
                m_bw.putShort((short) 111);
            }

            write();
        } else {
            m_bw.setLostData();
        }
    }

    /**
     * Packs tick styles, label position and label color, then a flag word. Bit 2 is always set,
     * bit 1 marks the automatic color 64, bit 0x20 marks automatic orientation, bits 2 to 4 hold
     * the orientation type and bits 14 and 15 the reading order. Example: orientation type 2 adds
     * 2 << 2 = 8.
     */
    private void writeAxisTick(AxisImpl a) throws Exception {
        start(4126);

        m_bw.put((byte) a.m_majorTick.getStyle());
        m_bw.put((byte) a.m_minorTick.getStyle());
        m_bw.put((byte) a.m_majorTick.getLabelPosition());
        m_bw.put((byte) 1); // unused

        int nColor = a.m_labels.getFontColorIndex();

        writeRGB(nColor);
        m_bw.putZeros(16); // for now, we pad with 0s

        short sFlags = 2; // guaranteed always to be included in file

        PaletteImpl p = m_palette;

        if (nColor == 64) {
            sFlags |= 1;
        }

        if (a.m_labels.m_textStyle.isOrientationAuto()) {
            sFlags |= 0x20;
        }

        sFlags |= (short) (unfixOrientationType(a.m_labels.m_textStyle) << 2) & 0x1c;
        sFlags |= (short) (a.m_labels.m_textStyle.getReadingOrder() << 14) & 0xc000;

        m_bw.putShort(sFlags);

        // BIFF8 adds the label color index (77 when automatic) and the rotation angle. F1 versions
        // before 11 then add the two ints 60 and 30.
        if (m_bBiff8) {
            m_bw.putShort((short) unfixClr(nColor, 77)); // color of tick labels
            m_bw.putShort((short) unfixOrientationValue(a.m_labels.m_textStyle)); // write tick label rotation
        }

        if (m_bw.isF1BeforeVersion11()) {
            m_bw.putInt(60); // write guaranteed fix height
            m_bw.putInt(30); // write guaranteed fix width
        }

        write();
    }

    /**
     * The short form is chosen only for non-m_bExcel output with compression on. writeChart clears
     * compression before calling this, so on that path the full form is always written. BIFF8
     * writes the constant ints directly. Earlier formats copy the first 4 or 8 bytes of the
     * inherited EXCEL5CHARTBOF array.
     */
    private void writeBOF() throws Exception {
        boolean bCompressed = false;

        if (!m_bExcel && m_bw.m_bCompressed) {
            bCompressed = true;
        }

        start(2057);

        if (m_bBiff8) {
            m_bw.putInt(2098688);
            if (!bCompressed) {
                m_bw.putInt(130813371);
                m_bw.putInt(0);
            }
            m_bw.putInt(6);
        } else {
            m_bw.put(EXCEL5CHARTBOF, 0, (bCompressed) ? 4 : 8);
        }
        write();
    }

    /**
     * Writes one chart format group per plot group. The group index decides extras: only index 0
     * carries the 3D settings and the legend, and before BIFF8 also the default chart text. Up and
     * down bars are written as a pair, then drop, high-low and series lines with type selectors 0,
     * 1 and 2.
     */
    private void writeChartFormat(PlotGroupImpl pgi) throws Exception {
        start(4116);

        m_bw.putZeros(16); // for now, we pad with 0s

        int index = getChartFormatIndex(pgi);

        short sFlags = 0;

        if (pgi.m_bVaryColors) {
            sFlags |= 1;
        }

        m_bw.putShort(sFlags);
        m_bw.putShort((short) index);

        write();

        writeEmpty(4147);

        writeChartGroup(pgi);

        if (index == 0) {
            writeThreed();
            writeLegend();

            if (!m_bBiff8) {
                writeDefaultText(2, m_chart.m_label, null, false);
            }
        }

        StockOptionsImpl so = pgi.m_stock;

        if (so.m_bOpenCloseBarsVisible) {
            writeDropBar(pgi, true); // write up-bars
            writeDropBar(pgi, false); // write down-bars
        }

        if (so.m_dropLines.isVisible()) {
            writeLine(4124, 0, so.m_dropLines.m_line);
        }

        if (so.m_highLowLines.isVisible()) {
            writeLine(4124, 1, so.m_highLowLines.m_line);
        }

        if (pgi.m_seriesLines.isVisible()) {
            writeLine(4124, 2, pgi.m_seriesLines.m_line);
        }

        writeEmpty(4148);
    }

    /**
     * Writes the record that describes the plot group's chart type, chosen by the group's type
     * code. Across these records, a percent group also sets the stacked bit, because percent
     * implies stacking. Example: a percent group of type 0 writes flags 2 | 4 = 6. A type not
     * listed here only trips an assertion and writes nothing.
     */
    private void writeChartGroup(PlotGroupImpl pgi) throws Exception {
        short sType = pgi.getType();
        short sFlags;

        switch (sType) {
            case 0:
            case 4: {
                start(4119);

                m_bw.putShort((short) pgi.m_iBarGapRatio);
                m_bw.putShort((short) pgi.m_iXGapRatio);

                sFlags = 0;

                if (sType == 4) {
                    sFlags |= 1;
                }

                if (pgi.m_bStacked || pgi.m_bPercent) {
                    sFlags |= 2;
                }

                if (pgi.m_bPercent) {
                    sFlags |= 4;
                }

                m_bw.putShort(sFlags);

                write();
            }
            break;

            case 1: {
                start(4120);

                sFlags = 0;

                if (pgi.m_bStacked || pgi.m_bPercent) {
                    sFlags |= 1;
                }

                if (pgi.m_bPercent) {
                    sFlags |= 2;
                }

                m_bw.putShort(sFlags);

                write();
            }
            break;

            case 2:
            case 3: {
                start(4122);

                sFlags = 0;

                if (pgi.m_bStacked || pgi.m_bPercent) {
                    sFlags |= 1;
                }

                if (pgi.m_bPercent) {
                    sFlags |= 2;
                }

                m_bw.putShort(sFlags);

                // m_bExcel output cannot carry the type code, so type 3 is reported as lost data
                // there. Other output appends the code.
                if (!m_bExcel) {
                    m_bw.putShort(sType);
                } else if (sType == 3) {
                    m_bw.setLostData();
                }

                write();
            }
            break;

            case 6:
            case 7: {
                start(4121);

                m_bw.putShort((short) pgi.m_iStartAngle);
                // Type 6 always writes a hole size of 0; type 7 writes the doughnut percent.
                m_bw.putShort((short) ((sType == 6) ? 0 : pgi.m_iDoughnutPercent));

                if (m_bBiff8) {
                    sFlags = 0;
                    if (m_plot.m_dataLabelLines.isVisible()) {
                        sFlags |= 2;
                    }

                    if (!m_bExcel && pgi.m_bPieWeighting) {
                        sFlags |= 4;
                    }

                    m_bw.putShort(sFlags);
                }

                write();
            }
            break;

            case 8:
            case 9: {
                start(4123);

                if (m_bBiff8) {
                    sFlags = 0;

                    m_bw.putShort((short) pgi.m_iBubbleSize);
                    m_bw.putShort((short) 2);

                    if (sType == 9) {
                        sFlags |= 1;
                    }

                    m_bw.putShort(sFlags);
                }

                write();
            }
            break;

            case 10: {
                start(4193);
                PieBopPopImpl ppi = pgi.m_boppop;

                // Writes 2 for bar-of-pie and 1 otherwise, then the auto-split byte and the split
                // settings. The trailing short is always 0.
                m_bw.put((byte) ((ppi.m_bBarOfPie) ? 2 : 1));
                m_bw.put((byte) ((ppi.m_bAutoSplit) ? 1 : 0));
                m_bw.putShort((ppi.m_sSplitType));
                m_bw.putShort((short) ppi.m_iSplitPosition);
                m_bw.putShort((short) ppi.m_iSplitPercent);
                m_bw.putShort((short) ppi.m_iSizePercent);
                m_bw.putShort((short) ppi.m_iGapRatio);
                m_bw.putDouble(ppi.m_dSplitValue);
                m_bw.putShort((short) 0);

                write();

                // A split type of 3 adds a bitset of the custom-split points. The point count
                // comes from the group's first series.
                if (ppi.m_sSplitType == 3) {
                    // custom split: write the split categories
                    start(4199);

                    SeriesImpl ser = pgi.getSeriesImpl(0);
                    short sLen = (short) ser.getDataPointCount();

                    m_bw.putShort(sLen);

                    // bitset
                    int nBytes = (sLen - 1) / 8 + 1;
                    byte[] bArr = new byte[nBytes];
                    int nCntr = sLen - 1;
                    for (int i = nBytes - 1; i >= 0; --i) {
                        for (int j = 0; j < 8; ++j) {
                            if (ppi.isSplitCustom(nCntr)) {
                                bArr[i] |= (int) (Math.pow(2, j));
                            }
                            --nCntr;

                            if (nCntr < 0) {
                                break;
                            }
                        }
                    }

                    for (int i = 0; i < nBytes; ++i) {
                        m_bw.put(bArr[i]);
                    }

                    write();
                }
            }
            break;

            case 11: {
                start(4158);
                sFlags = 0;
                if (pgi.m_bRadarAxisLabels) {
                    sFlags |= 1;
                }
                m_bw.putShort(sFlags);
                write();
            }
            break;

            case 12: {
                start(4160);
                sFlags = 0;
                if (pgi.m_bRadarAxisLabels) {
                    sFlags |= 1;
                }
                m_bw.putShort(sFlags);
                write();
            }
            break;

            case 13: {
                start(4159);
                sFlags = 0;
                if (pgi.m_bSurfaceFill) {
                    sFlags |= 1;
                }
                m_bw.putShort(sFlags);
                write();
            }
            break;

            default:
                assert (false);
                break;
        }
    }

    /**
     * Callers pass 0xFFFF as the point number when the format applies to a whole series rather
     * than one point. The last field is always 0.
     */
    private void writeDataFormat(int pointNumber, int file_index, int index_color) throws Exception {
        start(4102);
        m_bw.putShort((short) pointNumber);
        m_bw.putShort((short) file_index);
        m_bw.putShort((short) index_color);
        m_bw.putShort((short) 0);
        write();
    }

    /**
     * For every series, first writes a text group for each point whose label has its own text or
     * style, using link type 4 with series i and point j. Then, if the series has a default label
     * type, writes that label with point index 65535.
     */
    private void writeDataLabels() throws Exception {

        int numSeries = m_plot.getSeriesCount();

        // write out the DataPointLabels of each series point
        for (int i = 0; i < numSeries; ++i) {
            SeriesImpl ser = m_plot.getSeriesImpl(i);
            DataLabelImpl defLabel = ser.m_dataLabel;
            int numPoints = ser.getDataPointCount();

            for (int j = 0; j < numPoints; ++j) {
                DataLabelImpl dpLabel = ser.getDataPointImpl(j).m_dataLabel;

                if (dpLabel.hasLabel() || dpLabel.hasStyle()) {
                    // write series point direct label
                    LabelImpl labelImpl = dpLabel.getLabelImpl();
                    DataLabelStyleImpl dataLabelStyleImpl = dpLabel.getStyleImpl();

                    writeTextComplex(labelImpl, dataLabelStyleImpl, null,
                            dataLabelStyleImpl.getText(),
                            labelImpl.m_location.isAutoLocation(),
                            dataLabelStyleImpl.isAutoText(),
                            false,
                            4, i, j);
                }
            }

            if (defLabel.getStyleImpl().m_sType != 0) {
                // write series default label
                LabelImpl labelImpl = defLabel.getLabelImpl();
                DataLabelStyleImpl dataLabelStyleImpl = defLabel.getStyleImpl();

                // Resets the default label's location before writing it, so this call changes the
                // chart model as well as writing it.
                labelImpl.m_location.init(true);

                writeTextComplex(labelImpl, dataLabelStyleImpl, null, null, true, true, false, 4,
                        i, 65535);

            }
        }
    }

    /**
     * Record 4132 names which default text follows (2 for the chart, 3 for the plot in
     * writeChart), and a basic text group follows it.
     */
    private void writeDefaultText(int nType, LabelImpl label, CalcFormula f, boolean b) throws Exception {
        start(4132);

        m_bw.putShort((short) nType);
        write();

        writeTextBasic(label, f, b);
    }

    /**
     * Writes the point count and then the series count, using BIFF8 int fields or the older
     * layout. These counts match the data records written by writeArrayData.
     */
    private void writeDimensions() throws Exception {
        int nSeries = m_chartGraphic.getChartGraphicData().getSeriesCount();
        int nSeriesPoints = m_chart.getMaxDataPointCount();

        if (m_bBiff8) {
            start(512);
            m_bw.putInt(0);
            m_bw.putInt(nSeriesPoints);
            m_bw.putShort((short) 0);
        } else {
            start(0);
            m_bw.putShort((short) 0);
            m_bw.putInt((short) nSeriesPoints << 1);
        }

        m_bw.putShort((short) nSeries);
        m_bw.putShort((short) 0);
        write();
    }

    /**
     * The same record serves up and down bars and carries the group's gap ratio. Line, area and
     * gel formats for the chosen bar are nested inside.
     */
    private void writeDropBar(PlotGroupImpl group, boolean bUp) throws Exception {
        start(4157);

        StockOptionsImpl so = group.m_stock;
        OpenCloseBarImpl barImpl = (bUp) ? so.m_upBars : so.m_downBars;

        m_bw.putShort((short) group.m_iXGapRatio);

        write();

        writeEmpty(4147);

        writeLineFormat(barImpl.m_line);
        writeAreaFormat(barImpl.m_fill);

        writeGelFrame(barImpl.m_fill);

        writeEmpty(4148);
    }

    private void writeEmpty(int id) throws Exception {
        writeEmpty(id, 0);
    }

    /**
     * With a positive offset the record carries four zero bytes instead of being empty, as the
     * offset records inside writeTextComplex are.
     */
    private void writeEmpty(int id, int offset) throws Exception {
        start(id, offset);
        if (offset > 0) {
            m_bw.putInt(0);
        }
        write();
    }

    /**
     * Each plottable error bar is written as an extra series. Its series record uses fixed counts,
     * AI records without formulas (m_bExcel only), a whole-series data format taking the next file
     * index, and an optional line format. Record 4170 then ties it to its parent series by 1-based
     * number i + 1, and record 4187 holds type, source, tee-top flag and value.
     */
    private void writeErrorBars() throws Exception {

        int numSeries = m_plot.getSeriesCount();

        // write out the Error Bars attached to each series

        for (int i = 0; i < numSeries; ++i) {
            SeriesImpl ser = m_plot.getSeriesImpl(i);
            Array a = ser.getPlottableErrorBars();
            int j = a.getSize();

            for (int k = 0; k < j; ++k) {
                ErrorBarImpl eb = (ErrorBarImpl) a.getObject(k);

                writeSeries(1, 1, 1, 1, 1, 0);
                writeEmpty(4147);

                if (m_bExcel) {
                    writeAI(0, 1, false, 0, null);
                    writeAI(1, 1, false, 0, null);
                    writeAI(2, 1, false, 0, null);

                    if (m_bBiff8) {
                        writeAI(3, 1, false, 0, null);
                    }
                }

                // Post-increment: this error bar uses the current index and the next series-like
                // item gets the following one.
                writeDataFormat(0xFFFF, m_iSeriesFileIndex++, 0);
                writeEmpty(4147);

                if (!eb.isDefaultFormat()) {
                    writeLineFormat(eb.m_line);
                }

                writeEmpty(4148);

                start(4170);
                m_bw.putShort((short) (i + 1));
                write();

                start(4187);
                m_bw.put((byte) eb.m_sType);
                m_bw.put((byte) eb.m_sSource);
                m_bw.put((byte) ((eb.m_bTeeTop) ? 1 : 0));
                m_bw.put((byte) 1);
                m_bw.putDouble(eb.m_dValue);
                m_bw.putShort((short) 1);
                write();
                writeEmpty(4148);
            }
        }
    }

    private void writeEscher() throws Exception {
        if (m_chart.m_drawing != null) {
            m_bw.writeDrawing(m_chart.m_drawing, null, m_chart);
        }
    }

    /**
     * Writes one record per chart font that has font basis data, keyed by the font's indexer
     * index. Fonts without basis data are skipped.
     */
    private void writeFontBasis() throws Exception {

        for (Font f : m_chart.getFonts()) {
            assert f != null;

            if (f.isFontBasis()) {
                FontBasis fb = f.getFontBasis();

                start(4192);
                m_bw.putShort(fb.m_sWidth);
                m_bw.putShort(fb.m_sHeight);
                m_bw.putShort(fb.m_sFontHeight);
                m_bw.putShort(fb.m_sScale);
                m_bw.putShort((short) f.getIndexerIndex());
                write();
            }
        }

    }


    /**
     * Only pivot charts get these two records. The pivot range name is truncated to 255 characters
     * by prepareString and written with a one-byte length before the string. The second record
     * sets bit 1 when field buttons are hidden.
     */
    private void writePivotChartRecords() throws Exception {
        if (m_chartGraphic.isPivotChart()) {
            PivotRangeImpl source = m_chartGraphic.getPivotRange();

            // Adds SXViewLink record.
            start(2136);
            m_bw.putZeros(4);
            m_bw.put((byte) m_bw.prepareString(source.getFullyQualifiedName(), 255));
            m_bw.writeString();
            write();

            start(2137);
            m_bw.putZeros(2);

            int flags = 0;

            if (!m_chartGraphic.isShowFieldButtons()) {
                flags |= 0x1;
            }

            m_bw.putShort((short) flags);
            m_bw.putZeros(6);
            write();
        }
    }


    /**
     * A font record is written only when the label has its own font or a non-default font color.
     * Otherwise the label uses the default text font.
     */
    private void writeFontX(LabelImpl label, int iOffset) throws Exception {
        if (label.isFont() ||
                !label.isDefaultFontColorIndex()) {
            start(4134, iOffset);
            Font f = label.getFont();
            m_bw.putShort((short) f.getIndexerIndex());
            write();
        }
    }

    private void writeFontX(LabelImpl label) throws Exception {
        writeFontX(label, 0);
    }

    /**
     * Writes 4 as the first field when the line has a shadow and 0 otherwise. Flags 1 and 2 mark
     * auto size and auto position. Line, area and gel formats of the backdrop are nested inside.
     */
    private void writeFrame(BackDropImpl b, boolean bAutoSize, boolean bAutoPosition, int offset) throws Exception {
        start(4146, offset);

        m_bw.putShort((short) ((b.m_line.isShadow()) ? 4 : 0));

        short sFlags = 0;

        if (bAutoSize) {
            sFlags |= 1;
        }

        if (bAutoPosition) {
            sFlags |= 2;
        }

        m_bw.putShort(sFlags);
        write();

        writeEmpty(4147);

        writeLineFormat(b.m_line);
        writeAreaFormat(b.m_fill);

        writeGelFrame(b.m_fill);

        writeEmpty(4148);
    }

    private void writeFrame(BackDropImpl b, boolean bAutoSize, boolean bAutoPosition) throws Exception {
        writeFrame(b, bAutoSize, bAutoPosition, 0);
    }

    /**
     * From F1 version 11 on, a gel fill is stored as drawing data. The buffer is split across as
     * many 4198 records as needed, each taking what fits in the writer's remaining capacity.
     * Example: with room for 8000 bytes per record, a 20000-byte buffer gives records of 8000,
     * 8000 and 4000 bytes.
     */
    private void writeGelFrame(Fill fill) throws Exception {
        boolean bBefore11 = m_bw.isF1BeforeVersion11();

        if (fill.isGelFrame() && !bBefore11) {
            PropertyContainer pc = fill.getPropertyContainer();
            ByteBuffer buf = getEscherWriter().writeGelFrame(pc, m_chart);

            while (buf.hasRemaining()) {
                start(4198);
                m_bw.writeByteBuffer(buf, Math.min(buf.remaining(), m_bw.capacity() - m_bw.position()));
                write();
            }
        }
    }

    /**
     * Text cell for array data, keyed by point and series index, with a zero third field.
     */
    private void writeLabel(String txt, int iPoint, int iSeries) throws Exception {
        start(516);
        m_bw.putShort((short) iPoint);
        m_bw.putShort((short) iSeries);
        m_bw.putShort((short) 0);
        m_bw.writeString(txt); // write this out in whatever BIFF that we are, irrelevant of Final mode

        write();
    }

    /**
     * Only a visible legend is written. Manual layout forces placement 7. Auto layout sets flags
     * 1, 4 and 8, bit 2 is always set and 0x10 marks a vertical legend.
     */
    private void writeLegend() throws Exception {
        LegendImpl legend = m_chart.m_legend;

        if (legend.isVisible()) {
            start(4117);

            boolean bAutoLayout = m_chart.isAutoLayout();
            short sPlacement = (bAutoLayout) ? unfixLegendPlacement(legend.getPlacement()) : (short) 7;
            Location loc = legend.m_location;

            m_bw.putInt(loc.x);
            m_bw.putInt(loc.y);
            m_bw.putInt(loc.width);
            m_bw.putInt(loc.height);
            m_bw.put((byte) sPlacement);
            m_bw.put((byte) 1);

            short sFlags = 2;

            if (bAutoLayout) {
                sFlags |= 1;
            }

            if (bAutoLayout) {
                sFlags |= 4;
            }

            if (bAutoLayout) {
                sFlags |= 8;
            }

            if (legend.isVertical()) {
                sFlags |= 0x10;
            }

            m_bw.putShort(sFlags);

            write();

            writeEmpty(4147); // main legend sub-record

            // A size is written only for a manually sized legend, converted from twips to points.
            // Example: 1440 twips wide is written as 72. The location is always written.
            boolean bAutoSize = loc.isAutoSize();
            Rectangle rect = emptyRect();

            if (!bAutoSize) {
                Rectangle legendSize = legend.m_twipsCoordinates;
                rect.setSize(legendSize.width / 20, legendSize.height / 20);
            }

            rect.setLocation(loc.x, loc.y);  // always write out location

            writePos(rect, 5, bAutoSize ? 2 : 1);
            writeTextBasic(legend, null, false);

            // The frame is needed when the backdrop is not the default, and also for a manual size
            // even with a default backdrop.
            if (!legend.isDefaultBackDropFormat(false) || !bAutoSize) {
                writeFrame(legend, bAutoSize, true);
            }

            writeEmpty(4148);
        }
    }

    /**
     * Only legend items with non-default formatting are written. Flag 1 marks a hidden item and
     * flag 2 an item with its own text, which is then nested as a basic text group.
     */
    private void writeLegendItem(LegendItemImpl lii) throws Exception {
        if (!lii.isDefaultFormat()) {
            start(4163);

            m_bw.putShort((short) lii.getIndexForFile());

            boolean bHasText = lii.hasLabel();

            short sTextOptions = 0;

            if (!lii.isVisible()) {
                sTextOptions |= 1;
            }

            if (bHasText) {
                sTextOptions |= 2;
            }

            m_bw.putShort(sTextOptions);
            m_bw.write();

            if (bHasText) {
                writeEmpty(4147);
                writeTextBasic(lii.getLabelImpl(), null, false);
                writeEmpty(4148);
            }
        }
    }

    private void writeLine(int id, int type, LineStyle ls) throws Exception {
        writeLine(id, type, ls, true, false);
    }

    /**
     * Record id with a type selector, followed by the line format. bShowBorder reaches
     * writeLineFormat as its axis-label flag.
     */
    private void writeLine(int id, int type, LineStyle ls, boolean bShowAxis, boolean bShowBorder) throws Exception {
        start(id);
        m_bw.putShort((short) type);
        write();

        writeLineFormat(ls, bShowAxis, bShowBorder);
    }

    private void writeLineFormat(LineStyle ls) throws Exception {
        writeLineFormat(ls, true, false);
    }

    /**
     * A visible line writes its converted style and weight, flags (1 auto, 4 from the last
     * argument) and, for BIFF8, its color index with 77 as automatic. A hidden axis writes fixed
     * values instead.
     */
    private void writeLineFormat(LineStyle ls, boolean bShowAxis, boolean bHasAxisLabels) throws Exception {
        start(4103);

        int nColor = ls.getColor();
        short sFlags = 0;

        writeRGB(nColor);

        if (bShowAxis) {
            m_bw.putShort((short) unfixLineStyle(ls.getStyle()));
            m_bw.putShort((short) unfixLineWeight(ls.getWeight()));

            if (ls.isAuto()) {
                sFlags |= 1;
            }

            if (bHasAxisLabels) {
                sFlags |= 4;
            }

            m_bw.putShort(sFlags);

            if (m_bBiff8) {
                m_bw.putShort((short) unfixClr(nColor, 77));
            }
        } else {
            // otherwise write out an invisible line
            m_bw.putShort((short) 5);
            m_bw.putShort((short) 0xFFFF);
            m_bw.putShort((short) 8);

            if (m_bBiff8) { // for versions < BIFF8, we don't write anymore data out
                m_bw.putShort((short) 77);
            }
        }

        write();
    }

    private void writeMargin(int id, double val) throws Exception {
        start(id);
        m_bw.putDouble(val);
        write();
    }

    /**
     * A color of -1 means automatic. It is written as 64 for the foreground and 65 for the
     * background, with flags 0x20 and 0x10. Example: both automatic with auto marker gives flags 1
     * | 0x10 | 0x20 = 0x31. BIFF8 adds both indexes and the marker size.
     */
    private void writeMarkerFormat(Marker m) throws Exception {
        start(4105);

        int iForeColor, iBackColor;
        short sFlags = 0;

        iForeColor = m.m_iForeground;
        if (iForeColor == -1) { // automatic foreground
            iForeColor = 64;
            sFlags |= 0x20;
        }

        iBackColor = m.m_iBackground;
        if (iBackColor == -1) { // automatic background
            iBackColor = 65;
            sFlags |= 0x10;
        }

        if (m.m_bAuto) {
            sFlags |= 1;
        }

        writeRGB(iForeColor);
        writeRGB(iBackColor);

        m_bw.putShort(unfixMarkerStyle(m.m_sStyle));
        m_bw.putShort(sFlags);

        if (m_bBiff8) { // for versions BIFF<8, we don't write out any more info
            m_bw.putShort((short) iForeColor);
            m_bw.putShort((short) iBackColor);
            m_bw.putInt(m.m_iSize);
        }

        write();
    }

    /*
     * This method writes out a NUMBER record
     */
    private void writeNumber(double dNumber, int iPoint, int iSeries) throws Exception {
        // Number cell for array data, keyed by point and series index like writeLabel, with a zero
        // field before the double.
        start(515);
        m_bw.putShort((short) iPoint);
        m_bw.putShort((short) iSeries);
        m_bw.putShort((short) 0);
        m_bw.putDouble(dNumber);
        write();
    }

    private void writePieFormat(int iOffset) throws Exception {
        start(4107);
        m_bw.putShort((short) iOffset);  // pie explosion offset
        write();
    }

    /**
     * Parent and top-left window codes precede the four ints of the rectangle.
     */
    private void writePos(Rectangle rect, int iParent, int iTopLeft, int offset) throws Exception {
        start(4175, offset);

        m_bw.putShort((short) iParent);  // parent window
        m_bw.putShort((short) iTopLeft); // top left window
        m_bw.putInt(rect.x);
        m_bw.putInt(rect.y);
        m_bw.putInt(rect.width);
        m_bw.putInt(rect.height);

        write();
    }

    private void writePos(Rectangle rect, int iParent, int iTopLeft) throws Exception {
        writePos(rect, iParent, iTopLeft, 0);
    }

    /**
     * Written only for non-m_bExcel output of report data with a report range. F1 versions before
     * 11 use record 32313 with a leading short 7, and later versions use 63455. The simulated
     * series and point counts, data range and fixed flag follow. The report range name comes last,
     * with a one-byte length.
     */
    private void writeReportInfo() throws Exception {
        if ((!m_bExcel) && (m_chartGraphic.isReportDataWithReportRange())) {
            if (m_bw.isF1BeforeVersion11()) {
                start(32313);
                m_bw.putShort((short) 7);
            } else {
                start(63455);
            }

            ChartGraphicReportData reportData = m_chartGraphic.getRangeData().m_reportData;

            m_bw.putInt(reportData.m_iSimulatedFixedNumSeries);
            m_bw.putInt(reportData.m_iSimulatedFixedNumPoints);
            m_bw.putDouble(reportData.m_dSimulatedFixedDataMin);
            m_bw.putDouble(reportData.m_dSimulatedFixedDataMax);

            short sFlags = 0;

            if (reportData.m_bSimulatedDataFixed) {
                sFlags |= 1;
            }

            m_bw.putShort(sFlags);

            m_bw.put((byte) m_bw.prepareString(reportData.getReportRangeName()));
            m_bw.writeString(); // we have to exclusively write a byte

            write();
        }
    }

    /**
     * Expands a palette index to red, green and blue bytes plus a zero byte. Example: 0x336699 is
     * written as 0x33, 0x66, 0x99, 0x00.
     */
    private void writeRGB(int nIndex) throws Exception {
        int nColor = m_palette.getRGB(nIndex);

        m_bw.put((byte) ((nColor >> 16) & 0xFF));
        m_bw.put((byte) ((nColor >> 8) & 0xFF));
        m_bw.put((byte) (nColor & 0xFF));
        m_bw.put((byte) 0);
    }

    /**
     * The bubble type and count fields exist only in BIFF8; earlier formats end after the value
     * count.
     */
    private void writeSeries(int catType, int valuesType, int catCount, int valuesCount, int bubblesType, int bubblesCount) throws Exception {
        start(4099);

        m_bw.putShort((short) catType);
        m_bw.putShort((short) valuesType);
        m_bw.putShort((short) catCount);
        m_bw.putShort((short) valuesCount);
        if (m_bBiff8) {
            m_bw.putShort((short) bubblesType);
            m_bw.putShort((short) bubblesCount);
        }

        write();

    }

    /**
     * Writes one series group per series: series record, data references, whole-series format,
     * per-point formats, plot group link and legend items. The loop runs to the larger of the
     * plot's and the range data's series counts, so a series may exist only in the range data.
     * Then ser is null, iSeries is used as its index and all formatting is skipped.
     */
    private void writeSeriesData() throws Exception {

        int nSeries = m_plot.getSeriesCount();
        boolean bReportSeries = false;

        if (m_chartGraphic.isRangeData()) {
            // The range may have a different number of series than the plot
            ChartGraphicRangeData rangeData = m_chartGraphic.getRangeData();
            nSeries = Math.max(nSeries, rangeData.getSeriesCount());

            // Report data with a report range switches m_bExcel output to the per-mode series data
            // of the report.
            if (m_bExcel && m_chartGraphic.isReportDataWithReportRange()) {
                bReportSeries = true;
            }
        }

        // write out each it's own series

        for (int iSeries = 0; iSeries < nSeries; ++iSeries) {
            SeriesImpl ser = m_plot.getSeriesImpl(iSeries);

            int indexOfSeries = (ser != null) ? ser.getIndex() : iSeries;

            short sCats = 1, sValues = 1, sBubbles = 1;
            int nCats = 0, nValues = 0, nBubbles = 0;
            String strSeries = null;
            CalcFormula cfCats = null, cfVals = null, cfBubbles = null, cfSeries = null;
            CalcValue calcValCats = null, calcValVals = null, calcValBubbles = null;

            boolean bWriteCalcData = true;

            if (m_chartGraphic.isRangeData()) {
                // categories, values, legends
                ChartGraphicRangeData rangeData = m_chartGraphic.getRangeData();
                ChartGraphicRangeData.SeriesData crd;
                if (bReportSeries) {
                    crd = rangeData.m_reportData.getSeriesDataForMode(indexOfSeries);
                } else {
                    crd = rangeData.getSeriesData(indexOfSeries);
                }
                if (crd != null) {
                    ChartGraphicRangeData.CalcData cdCats = crd.getCalcData(2);
                    ChartGraphicRangeData.CalcData cdVals = crd.getCalcData(1);
                    ChartGraphicRangeData.CalcData cdLegends = crd.getCalcData(0);
                    ChartGraphicRangeData.CalcData cdBubbles = crd.getCalcData(3);

                    sCats = cdCats.m_sDataType;
                    sValues = cdVals.m_sDataType;
                    // Before BIFF8 the bubble fields are not written, so they are fixed at type 0
                    // and count 3.
                    sBubbles = (m_bBiff8) ? cdBubbles.m_sDataType : (short) 0;

                    nCats = cdCats.getDataPointCount();
                    nValues = cdVals.getDataPointCount();
                    nBubbles = (m_bBiff8) ? cdBubbles.getDataPointCount() : 3;

                    if (!crd.isDefaultName(indexOfSeries)) {
                        strSeries = crd.getNameAsText();
                    }

                    cfCats = cdCats.m_calcFormula;
                    cfVals = cdVals.m_calcFormula;
                    cfSeries = cdLegends.m_calcFormula;
                    cfBubbles = cdBubbles.m_calcFormula;
                    calcValCats = cdCats.m_calcValue;
                    calcValVals = cdVals.m_calcValue;
                    calcValBubbles = cdBubbles.m_calcValue;
                } else {
                    // Without series data only the report-range case is expected. Then the data
                    // references are written only for m_bExcel, without formulas.
                    assert (m_chartGraphic.isReportDataWithReportRange());
                    bWriteCalcData = m_bExcel;
                }
            } else {
                // Charts without range data use plain data with type 1. One point count serves
                // categories, values and, for BIFF8, bubbles.
                sCats = sValues = 1;
                nCats = m_chartGraphic.getChartGraphicData().getDataPointCount(indexOfSeries);
                nValues = m_chartGraphic.getChartGraphicData().getDataPointCount(indexOfSeries);

                if (m_bBiff8) {
                    sBubbles = 1;
                    nBubbles = m_chartGraphic.getChartGraphicData().getDataPointCount(indexOfSeries);
                } else {
                    sBubbles = 0;
                    nBubbles = 3;
                }
            }

            // A zero category count is replaced by the value count.
            if (nCats == 0) {
                nCats = nValues;
            }

            writeSeries(sCats, sValues, nCats, nValues, sBubbles, nBubbles);
            writeEmpty(4147);

            if (bWriteCalcData) {
                // A missing formula gives reference type 1 for name and values but 0 for
                // categories. With a formula, all of them use 2.
                writeAI(0, (cfSeries == null) ? 1 : 2, false, 0, cfSeries);
                if (strSeries != null) {
                    writeSeriesText(strSeries);
                }
                writeAI(1, (cfVals == null) ? 1 : 2, false, 0, cfVals, calcValVals);
                writeAI(2, (cfCats == null) ? 0 : 2, false, 0, cfCats, calcValCats);

                if (m_bBiff8) {
                    writeAI(3, (cfBubbles == null) ? 1 : 2, false, 0, cfBubbles, calcValBubbles);
                }
            }

            // The whole-series format and every per-point format of this series share the current
            // file index. The increment comes only after all points.
            writeDataFormat(0xFFFF, m_iSeriesFileIndex, indexOfSeries);
            writeEmpty(4147);

            if (ser != null) {
                if (!ser.isDefaultFormat()) {
                    BackDropImpl b = ser.m_backDrop;

                    // Non-default series formatting is written in a fixed order: 3D bar shape,
                    // line, area, explosion, series format, gel, marker, attached label.
                    writeThreedBarShape(ser.m_iNumSides, ser.m_iTopRatio);

                    writeLineFormat(b.m_line);
                    writeAreaFormat(b.m_fill);

                    writePieFormat(m_plot.m_iExplosion);
                    writeSeriesFormat(ser);

                    writeGelFrame(b.m_fill);

                    writeMarkerFormat(ser.m_marker);

                    writeAttachedLabel(ser.m_dataLabel.getStyleImpl().m_sType);
                }
            }

            writeEmpty(4148);

            if (ser != null) {
                int nPoints = ser.getDataPointCount();

                for (int iPoint = 0; iPoint < nPoints; ++iPoint) {
                    DataPointImpl dpi = ser.getDataPointImpl(iPoint);
                    // A point gets its own data format only if it overrides the backdrop, marker,
                    // explosion or label type. An explosion of -1 means the point inherits the
                    // plot's explosion.
                    if (dpi.hasUniqueBackDrop() ||
                            dpi.hasUniqueMarker() ||
                            dpi.hasUniqueExplosion() ||
                            dpi.hasUniqueDataLabelType()) {
                        writeDataFormat(iPoint, m_iSeriesFileIndex, indexOfSeries);
                        writeEmpty(4147);
                        BackDropImpl bd = dpi.getBackDropImpl();

                        writeLineFormat(bd.m_line);
                        writeAreaFormat(bd.m_fill);

                        int nExplosion = dpi.getExplosion();
                        writePieFormat(nExplosion == -1 ? m_plot.getExplosion() : nExplosion);

                        writeGelFrame(bd.m_fill);

                        writeMarkerFormat(dpi.getMarker());
                        writeAttachedLabel(dpi.m_dataLabel.getStyleImpl().m_sType);

                        writeEmpty(4148);
                    }
                }
            }
            ++m_iSeriesFileIndex;
            writeSerToCrt(ser);

            if (ser != null) {
                LegendImpl lg = m_chart.m_legend;

                // Legend type 0 writes one item per series and type 1 one item per data point. Any
                // other type writes no legend items.
                switch (lg.getType()) {
                    case 0: {
                        LegendItemImpl li = ser.m_legendItem;
                        writeLegendItem(li);
                    }
                    break;

                    case 1: {
                        int nPts = ser.getDataPointCount();

                        for (int iPts = 0; iPts < nPts; ++iPts) {
                            DataPointImpl dpi = ser.getDataPointImpl(iPts);
                            LegendItemImpl li = dpi.m_legendItem;

                            writeLegendItem(li);
                        }
                    }
                }
            }

            writeEmpty(4148);
        }
    }

    /**
     * Writes the ten data mapping function strings in a fixed order, all from one locale info
     * object obtained with the constant flag.
     */
    void writeDataMapping() throws Exception {
        ChartGraphicDataMapping chgdm = m_chartGraphic.getDataMapping();
        start(4200);
        BasicLocaleInfo basicLocaleInfo = m_bw.m_book.getGroup().getBasicLocaleInfo(1073741824);
        m_bw.writeString(chgdm.getNameFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getCategoriesFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getYFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getXFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getSizesFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getTitleFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getXAxisTitleFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getYAxisTitleFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getY2AxisTitleFunction(basicLocaleInfo));
        m_bw.writeString(chgdm.getZAxisTitleFunction(basicLocaleInfo));
        write();
    }


    /**
     * The leading short is always 0. Only non-m_bExcel output adds the flag word, with bit 1 for
     * bars drawn as lines.
     */
    private void writeSeriesFormat(SeriesImpl ser) throws Exception {
        start(4189);

        m_bw.putShort((short) 0);

        boolean bBarAsLine = ser.m_bBarAsLine;

        // This is used only in F1 documents
        if (!m_bExcel) {
            short sFlags = 0;

            if (bBarAsLine) {
                sFlags |= 1;
            }

            m_bw.putShort(sFlags);
        }

        write();
    }

    /**
     * Index record written before each block of array data, naming the ref type that follows.
     */
    private void writeSeriesIndex(int nSeriesIndex) throws Exception {
        start(4197);
        m_bw.putShort((short) nSeriesIndex);
        write();
    }

    /**
     * A null text writes no record. Otherwise the text is truncated to 255 characters and written
     * with a one-byte length.
     */
    private void writeSeriesText(String sLegend, int iOffset) throws Exception {
        if (sLegend != null) {
            start(4109, iOffset);
            m_bw.putShort((short) 0);  //id
            m_bw.put((byte) m_bw.prepareString(sLegend, 255)); // write guaranteed truncated value
            m_bw.writeString(); // specifically write one byte
            write();
        }
    }

    private void writeSeriesText(String sLegend) throws Exception {
        writeSeriesText(sLegend, 0);
    }

    /**
     * Links the series to its chart format by index; a null series writes 0. m_bExcel output drops
     * axes units above 1, so such series are linked to the primary plot group of unit 0, or of
     * unit 1 when unit 0 has none.
     */
    private void writeSerToCrt(SeriesImpl ser) throws Exception {
        start(4165);


        int index = 0;

        if (ser != null) {
            if (m_bExcel && ser.getAxesIndex() > 1) {

                PlotGroupImpl pgi = m_plot.getAxesImpl(0).getPrimaryPlotGroup();

                if (pgi == null) {
                    pgi = m_plot.getAxesImpl(1).getPrimaryPlotGroup();
                }

                if (pgi != null) {
                    int chartFormatIndex = getChartFormatIndex(pgi);
                    index = chartFormatIndex;
                } else {
                    assert (false);
                }
            } else {
                PlotGroupImpl pgi = ser.getPlotGroupImpl();
                int chartFormatIndex = getChartFormatIndex(pgi);
                index = chartFormatIndex;
            }
        }

        m_bw.putShort((short) index);
        write();
    }

    /**
     * The flag sense is inverted for two fields: bit 2 is set for portrait (not landscape) and
     * 0x80 when page numbering is not automatic.
     */
    private void writeSetup(com.f1j.chart.PrintInfo pi) throws Exception {
        short sFlags = 0;

        if (pi.m_bLeftToRight) {
            sFlags |= 1;
        }

        if (!pi.m_bLandscape) {
            sFlags |= 2;
        }

        if (pi.m_bNew) {
            sFlags |= 4;
        }

        if (pi.m_bNoColor) {
            sFlags |= 8;
        }

        if (!pi.m_bAutoPageNumbering) {
            sFlags |= 0x80;
        }

        start(161);
        m_bw.putShort(pi.m_sPaperSize);
        m_bw.putShort((short) pi.getScale());
        m_bw.putShort((short) pi.m_iPageStart);
        m_bw.putShort((short) pi.m_iFitWidth);
        m_bw.putShort((short) pi.m_iFitHeight);
        m_bw.putShort(sFlags);
        m_bw.putShort(pi.m_sRes);
        m_bw.putShort(pi.m_sVRes);
        m_bw.putDouble(pi.m_dHeaderMargin);
        m_bw.putDouble(pi.m_dFooterMargin);
        m_bw.putShort((short) pi.getNumCopies());

        write();
    }

    /**
     * Writes a text group with fixed center alignment and a zero rectangle. Flags 0x10 and 0x20
     * are always set and bit 1 marks the automatic color 64. Nested inside are a position
     * (m_bExcel only), the font and one AI record. That AI record always uses reference type 1 and
     * carries bLinked as its forced linked number format flag.
     */
    private void writeTextBasic(LabelImpl label, CalcFormula calcFormula, boolean bLinked) throws Exception {
        start(4133);

        m_bw.put((byte) 2); // horizontal and vertical (text) alignment are always Center (2)
        m_bw.put((byte) 2);
        m_bw.putShort((short) 1); // always opaque, irrelevant of label

        int nColor = label.getFontColorIndex();

        writeRGB(nColor);

        m_bw.putInt(0);
        m_bw.putInt(0);
        m_bw.putInt(0);
        m_bw.putInt(0);

        short sFlags = 0;

        PaletteImpl p = m_palette;

        if (nColor == 64) {
            sFlags |= 1;
        }

        sFlags |= 0x10;
        sFlags |= 0x20;
        m_bw.putShort(sFlags);

        if (m_bBiff8) {
            m_bw.putShort((short) unfixClr(nColor, 77));
            m_bw.putShort((short) 0);
            m_bw.putShort((short) 0);
        }

        write();

        writeEmpty(4147);

        if (m_bExcel) {
            writePos(emptyRect(), 2, 2);
        }

        writeFontX(label);
        writeAI(0, 1, false, 0, calcFormula, bLinked, null, 0);
        writeEmpty(4148);
    }

    /**
     * Writes a full text group for titles and data labels, tied to its owner by linkType, iIndex
     * and iPointIndex. A bubble-size data label (type 1) writes every record of the group with
     * offset 10. Flag bit 0x80 is always set, 1 marks the automatic color, 0x10 auto text and 0x40
     * linked.
     */
    private void writeTextComplex(LabelImpl label, DataLabelStyleImpl dlabel, CalcFormula calcFormula, String txt, boolean bAutoLocation, boolean bAutoText,
                                  boolean bLinked, int linkType, int iIndex, int iPointIndex) throws Exception {

        boolean bHasBubbleSizes = ((dlabel != null) && (dlabel.m_sType == 1));
        int nOffset = (bHasBubbleSizes) ? 10 : 0;
        start(4133, nOffset);

        m_bw.put((byte) MFTextStyle.unfixHorzAlignment(label.m_textStyle.getHorizontalAlignment()));
        m_bw.put((byte) MFTextStyle.unfixVertAlignment(label.m_textStyle.getVerticalAlignment()));
        m_bw.putShort((short) 1); // always opaque, irrelevant of label

        int nColor = label.getFontColorIndex();

        writeRGB(nColor);

        Location location = label.m_location; // write out location info

        m_bw.putInt(location.x);
        m_bw.putInt(location.y);
        m_bw.putInt(location.width);
        m_bw.putInt(location.height);

        short sFlags = 128;

        PaletteImpl p = m_palette;

        if (nColor == 64) {
            sFlags |= 1;
        }

        if (bAutoText) {
            sFlags |= 0x10;
        }

        if (bLinked) {
            sFlags |= 0x40;
        }

        // Only the first matching branch applies. Example: type 10 (8 | 2) sets only 0x800, not
        // 0x1000 or 0x4000. The 0x4000 and 0x2000 bits are written only for BIFF8.
        if (dlabel != null) {
            short sType = dlabel.m_sType;

            if (sType == 10) {
                sFlags |= 0x800;
            } else if ((sType & 8) != 0) {
                sFlags |= 0x1000;
            } else if ((sType & 4) != 0) {
                sFlags |= 4;
            } else if ((sType & 2) != 0) {
                if (m_bBiff8) {
                    sFlags |= 0x4000;
                }
            } else if ((sType & 0x10) != 0 && m_bBiff8) {
                sFlags |= 0x2000;
            }
        }

        // The folded orientation type goes into bits 8 to 10. Example: type 3 adds 3 << 8 = 0x300.
        sFlags |= (short) (unfixOrientationType(label.m_textStyle) << 8) & 0x700;
        m_bw.putShort(sFlags);

        if (m_bBiff8) {
            m_bw.putShort((short) unfixClr(nColor, 77));

            int nAlignment = 0;

            // Automatic placement writes the data label's position (0 for other text), and manual
            // placement writes 10. Only the low four bits are kept, so a position of 0x13 is
            // written as 3.
            if (bAutoLocation) {
                nAlignment = (dlabel != null) ? dlabel.m_sPosition : 0;
            } else {
                nAlignment = 10;
            }

            m_bw.putShort((short) (nAlignment & 0xf));
            m_bw.putShort((short) unfixOrientationValue(label.m_textStyle)); // write guaranteed rotation angle
        }

        write();

        writeEmpty(4147, nOffset);

        // The pixel size comes from the model location. The position is the location's offset when
        // one is used, and 0,0 otherwise.
        Rectangle objectRect = emptyRect();
        m_chart.modelCoordinatesToPixels(location, objectRect);

        if (location.isUseOffset()) {
            Point objectLocation = location.getOffset();
            objectRect.setLocation(objectLocation.x, objectLocation.y);
        } else {
            objectRect.setLocation(0, 0);
        }

        writePos(objectRect, 2, 2, nOffset);
        writeFontX(label, nOffset);

        // m_bExcel output never links the text to a formula, so its AI record always has reference
        // type 1.
        if (m_bExcel) {
            calcFormula = null;
        }

        writeAI(0, (calcFormula == null) ? 1 : 2, !(label.m_bValueFormatLinked), label.m_valueFormat.getIndexerIndex(), calcFormula, false, null, nOffset);

        // Text is written only when it is not automatic. With a null txt writeSeriesText writes
        // nothing.
        if (!bAutoText) {
            writeSeriesText(txt, nOffset);
        }

        if (!label.isDefaultBackDropFormat(true)) {
            writeFrame(label, true, true, nOffset);
        }

        start(4135, nOffset);
        m_bw.putShort((short) linkType);

        m_bw.putShort((short) iIndex);
        m_bw.putShort((short) iPointIndex);

        write();

        // BIFF8 data labels whose type is not a single bit (2, 4, 8 or 16) get an extra record
        // with the type and separator. Type 10 needs a non-null separator. Example: type 6 is
        // written, while type 10 without separator is not. Type 1 and a missing separator both
        // write an empty string.
        if ((dlabel != null) && (m_bBiff8)) {
            short sType = dlabel.m_sType;

            if (sType != 2 && sType != 4 && sType != 8 && sType != 16
                    && (sType != 10 || dlabel.m_separator != null)) {

                start(2155);

                m_bw.putShort((short) 0);
                m_bw.putInt(0);
                m_bw.putInt(0);
                m_bw.putShort(sType);
                if ((dlabel.m_separator == null) || sType == 1) {
                    m_bw.putShort((short) 0); // write empty string
                } else {
                    m_bw.writeString(dlabel.m_separator);
                }

                write();
            }
        }

        writeEmpty(4148, nOffset);
    }

    /**
     * Only 3D plots write this record. Flag bit 16 is always set; 1 perspective, 2 clustered, 4
     * auto scaling and 0x20 2D walls and gridlines.
     */
    private void writeThreed() throws Exception {
        if (m_plot.do3Dimensional()) {
            start(4154);

            ThreedImpl threed = m_plot.m_threed;

            m_bw.putShort((short) threed.m_iRotation);
            m_bw.putShort((short) threed.m_iElevation);
            m_bw.putShort((short) threed.m_iDistance);
            m_bw.putShort((short) threed.m_iHeightRatio);
            m_bw.putShort((short) threed.m_iDepthRatio);
            m_bw.putShort((short) threed.m_iZGapRatio);

            short sFlags = 16;

            if (threed.doUsePerspective()) {
                sFlags |= 1;
            }

            if (threed.doClustered()) {
                sFlags |= 2;
            }

            if (threed.m_bAutoScaling) {
                sFlags |= 4;
            }

            if (threed.m_b2DWallsGridLines) {
                sFlags |= 0x20;
            }

            m_bw.putShort(sFlags);
            write();
        }
    }

    /**
     * m_bExcel output reduces both values to one byte each: 0 for 4 sides or a top ratio of 100, 1
     * for anything else. Example: 4 sides with top ratio 50 gives bytes 0, 1. Other output writes
     * both values as shorts.
     */
    private void writeThreedBarShape(int numSides, int topRatio) throws Exception {
        if (m_plot.do3Dimensional()) {
            start(4191);

            if (m_bExcel) {
                m_bw.put((byte) (numSides == 4 ? 0 : 1));
                m_bw.put((byte) (topRatio == 100 ? 0 : 1));
            } else {
                m_bw.putShort((short) numSides);
                m_bw.putShort((short) topRatio);
            }
            write();
        }
    }

    /**
     * Each trend line is written as an extra series in the same layout as an error bar. The
     * differences: a name text appears when the text is not automatic, the detail record is 4171,
     * and a legend item is added when the legend is per series.
     */
    private void writeTrendLines() throws Exception {

        int numSeries = m_plot.getSeriesCount();
        int k = numSeries;

        for (int i = 0; i < numSeries; ++i) {
            SeriesImpl ser = m_plot.getSeriesImpl(i);
            int m = ser.getTrendLineCount();

            for (int j = 0; j < m; ++j) { // various trend line types
                TrendLineImpl tli = ser.getTrendLineImpl(j);

                // similar to ErrorBars...
                writeSeries(1, 1, 1, 1, 1, 0);
                writeEmpty(4147);

                boolean bTitle = !tli.isAutoText();

                // Under m_bExcel the name text follows the name AI record. Other output writes
                // only the text, without AI records.
                if (m_bExcel) {
                    writeAI(0, 1, false, 0, null);
                    if (bTitle) {
                        writeSeriesText(tli.getName());
                    }
                    writeAI(1, 1, false, 0, null);
                    writeAI(2, 1, false, 0, null);

                    if (m_bBiff8) {
                        writeAI(3, 1, false, 0, null);
                    }
                } else if (bTitle) {
                    writeSeriesText(tli.getName());
                }

                writeDataFormat(0xFFFF, m_iSeriesFileIndex++, 0);
                writeEmpty(4147);

                if (!tli.isDefaultFormat()) {
                    writeLineFormat(tli.m_line);
                }

                writeEmpty(4148);

                start(4170);
                m_bw.putShort((short) (i + 1));
                write();

                start(4171);

                short sType = tli.m_sType;
                short sOrder = 2;

                // A type of -1 is written as type 0 with order 1. Type 0 uses the stored order and
                // type 4 the period, and every other type keeps order 2. Example: type 4 with
                // period 3 writes bytes 4, 3.
                switch (sType) {
                    case -1:
                        sType = 0;
                        sOrder = 1;
                        break;
                    case 0:
                        sOrder = (short) tli.m_iOrder;
                        break;
                    case 4:
                        sOrder = (short) tli.m_iPeriod;
                        break;
                    default:
                        break;
                }

                m_bw.put((byte) sType);
                m_bw.put((byte) sOrder);

                // An automatic intercept under m_bExcel is written as a fixed 8-byte pattern
                // instead of the double. In every other case the stored intercept is written.
                if (m_bExcel && tli.isAutoIntercept()) {
                    m_bw.putInt(-1);
                    m_bw.putInt(-65280);
                } else {
                    m_bw.putDouble(tli.m_dIntercept);
                }

                m_bw.put((byte) (tli.m_bDisplayEquation ? 1 : 0));
                m_bw.put((byte) (tli.m_bDisplayRSquared ? 1 : 0));

                m_bw.putDouble(tli.m_dForecastForward);
                m_bw.putDouble(tli.m_dForecastBackward);

                write();

                if (m_chart.m_legend.getType() == 0) {
                    LegendItemImpl li = tli.m_legendItem;
                    writeLegendItem(li);
                }

                writeEmpty(4148);
            }
        }

    }


    /**
     * The index is the group's position in getPlotGroups(true), which is also the order writeChart
     * uses to write chart formats. For m_bExcel output, groups on axes units above 1 are removed
     * first, so the indexes count only the groups that are written.
     */
    private int getChartFormatIndex(PlotGroupImpl group) {

        Array a = m_plot.getPlotGroups(true);

        if (m_bExcel) {
            int nCntr = a.getSize();
            // Deleting from the end backwards keeps the not-yet-visited positions stable. Example:
            // groups on axes [0, 2, 1] lose position 1, and the group on axes 1 moves to index 1.
            while (nCntr-- > 0) {
                PlotGroupImpl pgi = (PlotGroupImpl) a.getObject(nCntr);
                if (pgi.getAxesIndex() > 1) {
                    a.delete(nCntr, 1);
                }
            }
        }

        // find returns -1 for a group that is not in the list. The assertion checks this only when
        // assertions are enabled; otherwise -1 is returned.
        int index = a.find(group);

        assert index != -1;
        return index;
    }

}
