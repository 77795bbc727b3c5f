/*
 * Holds the data a pivot graph is drawn from: the main, X and Z titles and per-axis Y titles as
 * text values, category labels and series as arrays of arrays, and series names. Each title getter
 * and setter takes the data lock, and the Local variants call the plain ones while already holding
 * it, so the same thread takes the lock twice. checkAxisTitle validates the axis type and index
 * and grows the Y title array on demand before a title is read or written. Setters call invalidate
 * after changing text. Deleting titles or series is not supported and only fails an assertion.
 */
package com.f1j.ss;

import com.f1j.chart.AxisImpl;
import com.f1j.chart.ClientAnchorRelativeImpl;
import com.f1j.chart.PivotGraphImpl;
import com.f1j.chart.PivotGraphSource;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

public class ChartGraphicPivotData extends ChartGraphicData implements PivotGraphSource
{
    private String      m_strTableName;

    /**
     * Holds one Value per Y axis, indexed by axis number. getYAxisTitle grows it on demand; no
     * code here removes entries.
     */
    private Array       m_yAxisTitles;
    private Value       m_mainTitle;
    private Value       m_xAxisTitle;
    private Value       m_zAxisTitle;
    /**
     * Each element is an inner Array holding the label Values of one category.
     */
    private Array       m_categoryLabels;
    /**
     * Only the first inner array is read, indexed by series number, by getSeriesNameValue.
     */
    private Array       m_seriesNames;
    private Array       m_series; // array of arrays
    /**
     * When true, updateFields clears the pivot graph's field buttons instead of refreshing each
     * area.
     */
    public boolean      m_bHideFieldButtons;


    /**
     * Starts with empty title values and no categories, series or names; the table name stays
     * null.
     */
    ChartGraphicPivotData(ChartGraphicImpl chartGraphic)
    {
        super(chartGraphic);
        m_yAxisTitles    = new Array(Value.class);
        m_mainTitle      = new Value();
        m_xAxisTitle     = new Value();
        m_zAxisTitle     = new Value();
        m_categoryLabels = new Array(Array.class);
        m_seriesNames    = new Array(Array.class);
        m_series         = new Array(Array.class);
        m_strTableName   = null;
    }
    protected ChartGraphicPivotData(ChartGraphicPivotData sourceChartData, com.f1j.util.CopyInfo copyinfo)
    {
        super(sourceChartData, copyinfo);
    }

    public Mutable sharedNewInstance(com.f1j.util.CopyInfo copyinfo)
    {
        return new ChartGraphicPivotData(this, copyinfo);
    }
    public void sharedCopy(Const src, com.f1j.util.CopyInfo copyinfo)
    {
        ChartGraphicPivotData pd = (ChartGraphicPivotData)src;
        super.sharedCopy(src, copyinfo);
    }

    @Override
    public String getAxisTitle(short axisType, int seriesNumber) throws InvalidArgumentException {
        // If checkAxisTitle throws InvalidArgumentException for a bad type or index, the finally
        // block still releases the lock. The text is rendered into a CharBuffer using the data's
        // group.
        getLock();
        try {
            CharBuffer ret = new CharBuffer();
            Value value = checkAxisTitle(axisType, seriesNumber);

            value.getText(ret, getGroup());

            return ret.toString();
        } finally {
            releaseLock();
        }
    }
    @Override
    public String getAxisTitleLocal(short axisType, int seriesNumber) throws InvalidArgumentException {
        getLock();
        try {
            // Delegates to getAxisTitle while holding the lock, so the lock is taken a second time
            // by the same thread.
            return getAxisTitle(axisType, seriesNumber);
        } finally {
            releaseLock();
        }
    }
    @Override
    public String getTitle() {
        getLock();
        try {
            CharBuffer ret = new CharBuffer();
            m_mainTitle.getText(ret, getGroup());
            return ret.toString();
        } finally {
            releaseLock();
        }
    }
    @Override
    public String getTitleLocal() {
        getLock();
        try {
            return getTitle();
        } finally {
            releaseLock();
        }
    }
    @Override
    public short getType()
    {
        return 1;
    }
    @Override
    public void setAxisTitle(short axisType, int seriesNumber, String newTitle) throws InvalidArgumentException {
        getLock();
        try {
            // Validation runs before any change, so a rejected axis leaves every title untouched.
            // The orientation check runs before the new text is set.
            Value value = checkAxisTitle(axisType, seriesNumber);
            checkAxisTitleOrientation(axisType, seriesNumber);

            value.setText(newTitle);
            this.invalidate();
        } finally {
            releaseLock();
        }
    }
    @Override
    public void setAxisTitleLocal(short axisType, int seriesNumber, String newTitle) throws InvalidArgumentException {
        getLock();
        try {
            setAxisTitle(axisType, seriesNumber, newTitle);
        } finally {
            releaseLock();
        }
    }
    @Override
    public void setDefaults() throws F1Exception {
        // Runs the chart wizard with a fixed option value; any F1Exception it raises goes to the
        // caller.
        chart().chartWizard(393472);
    }
    @Override
    public void setTitle(String newTitle) {
        getLock();
        try {
            m_mainTitle.setText(newTitle);
            this.invalidate();
        } finally {
            releaseLock();
        }
    }
    @Override
    public void setTitleLocal(String newTitle) {
        getLock();
        try {
            setTitle(newTitle);
        } finally {
            releaseLock();
        }
    }
    
    // unsupported for pivot graphs
    @Override
    public void deleteAxisTitle(short axisType, int seriesNumber) {
        // With assertions disabled, this call and the other two delete methods do nothing.
        assert false;
    }
    @Override
    public void deleteSeries(int seriesNumber) {
        assert false;
    }


    @Override
    public void deleteTitle() {
        assert false;
    }

    public void getAxisScaleCategoryValues(Array values)
    {
        // Copy the category labels into the passed array: one array of
        // elements per category.
        int categoryCount = m_categoryLabels.getSize();
        // setArrayOfArrays must leave an inner Array in every slot of values, because each slot is
        // cast and resized below.
        setArrayOfArrays(values, Value.class, categoryCount);
        for (int i = 0; i < categoryCount; i++)
        {
            Array dstCategoryArray = (Array)values.getObject(i);
            Array srcCategoryArray = (Array)m_categoryLabels.getObject(i);
            int categoryElementCount = srcCategoryArray.getSize();
            dstCategoryArray.setSize(categoryElementCount, true);
            for (int categoryElementPos = 0; categoryElementPos < categoryElementCount; categoryElementPos++)
            {
                // Example: 2 categories with 3 and 1 labels give values of size 2, with inner
                // arrays of size 3 and 1.
                dstCategoryArray.setObject(categoryElementPos, srcCategoryArray.getObject(categoryElementPos));
            }
        }
    }

    public Value getAxisTitleValue(short axisType, int seriesNumber) {
        // Axis type 0 maps to m_xAxisTitle and 2 to m_zAxisTitle; every other type is a Y axis title
        // indexed by seriesNumber, which creates it on demand.
        switch (axisType)
        {
        case 0:
            return m_xAxisTitle;
        case 2:
            return m_zAxisTitle;
        default:
            // Example: type 1 with seriesNumber 2, while only 1 Y title exists, grows the array to
            // 3 titles and returns the third.
            return getYAxisTitle(seriesNumber);
        }
    }
    public Value getDataPointValue(int seriesNumber, int valueNumber, int componentNumber) {
        assert componentNumber == 0; // pivot graphs only have 1 component
        return (Value)getSeriesArray(seriesNumber).getObject(valueNumber);
    }
    public int getDataPointCount(int seriesNumber) {
        return getSeriesArray(seriesNumber).getSize();
    }
    public int getSeriesCount() {
        return m_series.getSize();
    }
    public Value getSeriesNameValue(int seriesNumber) {
        // Names always come from the first names array. If the slot for this series is empty, a
        // new Value holding the chart's default name is returned but not stored, so each such call
        // builds a fresh one.
        Value value = (Value)getSeriesNamesArray(0).getObject(seriesNumber);
        if (value == null)
        {
            // Just fabricate one
            value = new Value();
            value.setCharBuffer(chart().getDefaultSeriesName(seriesNumber));
        }
        return value;
    }

    public Value getTitleValue() { return m_mainTitle; }

    public void validateData() {}

    public boolean isHideFieldButtons()
    {
        return m_bHideFieldButtons;
    }
    public void updateFields(PivotGraphImpl pivotGraph)
    {
        if (m_bHideFieldButtons)
        {
            pivotGraph.clear();
        }
        else
        {
            // Refreshes area types 0 to 3 in turn.
            updateFields(pivotGraph, (short)0);
            updateFields(pivotGraph, (short)1);
            updateFields(pivotGraph, (short)2);
            updateFields(pivotGraph, (short)3);
        }
    }

    void recalc()
    {
        // recalc invalidates the data only when the chart debug drawing flag is set; otherwise it
        // does nothing.
        if (com.f1j.chart.Helpers.s_bDebugDrawFramework)
        {
            this.invalidate();
        }
    }
    /**
     * Resizes the button array to exactly needed. When it grows, each new slot that is empty gets
     * a new field button with a relative anchor on the chart's drawing; when it shrinks, only
     * setSize is applied. Example: size 2 and needed 4 create buttons at 2 and 3.
     */
    private void assureFieldCount(Array pDrawArray, int needed)
    {
        int fieldCount = pDrawArray.getSize();
        if (fieldCount != needed)
        {
            pDrawArray.setSize(needed, true);

            for (int i = fieldCount; i < needed; i++)
            {
                FcFieldButton fieldButton;
                // Slots that already hold an object after setSize are kept as they are.
                if (pDrawArray.getObject(i) == null)
                {
                    ClientAnchorRelativeImpl clientAnchor = new ClientAnchorRelativeImpl();
                    fieldButton =
                        new FcFieldButton(sheet(), m_chartGraphic.getChart().getDrawingImpl(), clientAnchor,
                            true);

                    pDrawArray.setObject(i, fieldButton);
                }
            }
        }
    }
    private void updateFields(PivotGraphImpl pivotGraph, short areaType)
    {
    }

    private void makeRangeData()
    {    
    }

    private Value checkAxisTitle(short axisType, int seriesNumber) throws InvalidArgumentException
    {
        // the cases fall through to the next axis type
        switch (axisType)
        {
        // The cases fall through. Type 0 with 0 gives the X title, and type 2 with 0 gives the Z
        // title. Type 0 with 1 falls past both checks and returns Y title 1 if the plot has at
        // least 2 Y axes. A negative index, or one at or past the Y axis count, reaches default
        // and throws.
        case 0:
            if (seriesNumber == 0)
                return m_xAxisTitle;
        case 2:
            if (seriesNumber == 0)
                return m_zAxisTitle;
        case 1:
            if (seriesNumber >= 0 && seriesNumber < plot().getYAxisCount())
            {
                return getYAxisTitle(seriesNumber);
            }
        default:
            throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        }
    }


    private void checkAxisTitleOrientation(short axisType, int axisIndex)
    {
        // The axis is looked up on the plot by the same type and index that checkAxisTitle
        // accepted.
        AxisImpl axis = plot().getAxisImpl(axisType, axisIndex);

        // if it's vertical and we are turning the title on, set the text to be
        // vertical and set it's orientation manually (since this title will
        // have been defaulted to auto orientaion)
        if (axis.isVertical() && !axis.m_title.isVisible())
        {
            MFTextStyle textStyle = axis.m_title.m_textStyle;
            textStyle.setOrientationAuto(false);
            textStyle.setOrientationType(2);
        }
    }

    private Array getSeriesArray(int seriesNumber)
    {
        return (Array)m_series.getObject(seriesNumber);
    }
    private Array getSeriesNamesArray(int seriesNumber)
    {
        return (Array)m_seriesNames.getObject(seriesNumber);
    }
    private Value getYAxisTitle(int axisIndex)
    {
        // Example: with 1 title and axisIndex 2, the array grows to 3, new empty Values fill slots
        // 1 and 2, and slot 2 is returned.
        if (axisIndex >= m_yAxisTitles.getSize())
            setYAxisTitleCount(axisIndex + 1);
        return (Value)m_yAxisTitles.getObject(axisIndex);
    }
    private void setYAxisTitleCount(int axisCount)
    {
        int oldCount = m_yAxisTitles.getSize();

        if (oldCount != axisCount)
        {
            m_yAxisTitles.setSize(axisCount, true);
            // Only new slots get fresh Values, so existing titles are kept when the array grows.
            for (int a = oldCount; a < axisCount; a++)
                m_yAxisTitles.setObject(a, new Value());
        }
    }
}
