/*
 * Connects the parts of a chart's range data to formula callbacks evaluated over worksheet matrix
 * ranges. Those parts are series names, Y, X and size values, categories, the chart title and the
 * axis titles. A function string set through a setter, or taken from a selection by
 * parseSelection, is parsed by the book's matrix group into Commands held on one callback. On
 * onBeforeView, register() attaches the callbacks that suit the current chart type to their matrix
 * ranges. Results arriving through setResult are evaluated to strings and written into the chart,
 * and the series callbacks' finish() commits the series count. The inner API class exposes the
 * same getters and setters through DataMapping in an API locale and a user locale, rejecting parts
 * the chart type does not use.
 */
package com.f1j.ss;

import com.f1j.chart.DataMapping;
import com.f1j.ss.matrix.CallbackInitializer;
import com.f1j.ss.matrix.Commands;
import com.f1j.ss.matrix.DataRangeCallback;
import com.f1j.ss.matrix.Invoker;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.matrix.MatrixGroupImpl;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.matrix.SectionImpl;
import com.f1j.ss.matrix.Token;
import com.f1j.ss.reports.ReportEventListener;
import com.f1j.ss.reports.ReportStatus;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidStateException;
import com.f1j.util.ListenerMediator;
import com.f1j.util.ShareableImpl;

public class ChartGraphicDataMapping extends ShareableImpl<ChartGraphicDataMapping>
        implements ReportEventListener {
    /**
     * The mediator is created with this mapping as its listener; the constructor points it at the
     * book's report event manager, and sharedCopy copies it into the destination mapping.
     */
    private final ListenerMediator m_reportEventMediator = new ListenerMediator(this);

    private MatrixGroupImpl m_matrixGroupImpl;
    private ChartGraphicImpl m_chart;
    /**
     * One callback per series part. Each wraps a SetSeriesResultCommand that decides which setter
     * of ChartGraphicRangeData receives the evaluated string.
     */
    private ChartMappingSeriesCallback m_nameCallBack;
    private ChartMappingSeriesCallback m_xCallBack;
    private ChartMappingSeriesCallback m_yCallBack;
    private ChartMappingSeriesCallback m_sizesCallBack;
    private ChartMappingCategoryCallback m_categoriesCallBack;
    /**
     * Shared by all four series callbacks: it holds the highest series index reached by any of
     * them since the last commit. For example, if names fill 3 series and Y values fill 5, it ends
     * at 5, and the first series callback to finish sets the series count to 5.
     */
    private int m_maxSeriesProcessed = 0;

    private ChartMappingTitleCallback m_titleCallBack;
    /**
     * The axis callbacks differ only in the axis type and index pair they pass to setAxisTitle.
     */
    private ChartMappingAxisCallback m_xAxisTitleCallBack;
    private ChartMappingAxisCallback m_yAxisTitleCallBack;
    private ChartMappingAxisCallback m_y2AxisTitleCallBack;
    private ChartMappingAxisCallback m_zAxisTitleCallBack;

    private static final Logger s_logger = new Logger();

    /**
     * Strategy used by ChartMappingSeriesCallback to store one evaluated string into series i of
     * the range data.
     */
    private abstract static class SetSeriesResultCommand {
        SetSeriesResultCommand() {}

        public abstract void setSeriesValue(ChartGraphicRangeData data, int i, String value) throws Exception;
    }

    /**
     * Series names are stored as given, with no formula parse and no fallback.
     */
    private static SetSeriesResultCommand s_setNameResultCommand = new SetSeriesResultCommand() {
        public void setSeriesValue(ChartGraphicRangeData data, int i, String value) throws Exception {
            data.setSeriesName(i, value);
        }
    };

    /**
     * The string is first tried as a Y formula; only when that parse throws
     * InvalidArgumentException is it stored as literal entry text, so a value such as plain text
     * still reaches the series.
     */
    private static SetSeriesResultCommand s_setYResultCommand = new SetSeriesResultCommand() {
        public void setSeriesValue(ChartGraphicRangeData data, int i, String value) throws Exception {
            try {
                data.setSeriesYValueFormula(i, value);
            } catch (InvalidArgumentException e) {
                // failed to parse formula, try and use as an entry string
                data.setSeriesYValueEntry(i, value);
            }
        }
    };

    private static SetSeriesResultCommand s_setXResultCommand = new SetSeriesResultCommand() {
        public void setSeriesValue(ChartGraphicRangeData data, int i, String value) throws Exception {
            try {
                data.setSeriesXValueFormula(i, value);
            } catch (InvalidArgumentException e) {
                // failed to parse formula, try and use as an entry string
                data.setSeriesXValueEntry(i, value);
            }
        }
    };

    private static SetSeriesResultCommand s_setSizesResultCommand = new SetSeriesResultCommand() {
        public void setSeriesValue(ChartGraphicRangeData data, int i, String value) throws Exception {
            try {
                data.setSeriesSizeValueFormula(i, value);
            } catch (InvalidArgumentException e) {
                // failed to parse formula, try and use as an entry string
                data.setSeriesSizeValueEntry(i, value);
            }
        }
    };

    /**
     * Only the constructor creates the callbacks; a copied mapping gets its callbacks from
     * sharedCopy instead.
     */
    ChartGraphicDataMapping(BookImpl book, ChartGraphicImpl chart) {
        assert (book != null && chart != null);

        m_nameCallBack = new ChartMappingSeriesCallback(s_setNameResultCommand);
        m_categoriesCallBack = new ChartMappingCategoryCallback();
        m_yCallBack = new ChartMappingSeriesCallback(s_setYResultCommand);
        m_xCallBack = new ChartMappingSeriesCallback(s_setXResultCommand);
        m_sizesCallBack = new ChartMappingSeriesCallback(s_setSizesResultCommand);

        m_titleCallBack = new ChartMappingTitleCallback();
        // The Y and Y2 callbacks share axis type 1 and differ only in index, 0 versus 1; X uses
        // type 0 and Z uses type 2.
        m_xAxisTitleCallBack = new ChartMappingAxisCallback((short) 0, 0);
        m_yAxisTitleCallBack = new ChartMappingAxisCallback((short) 1, 0);
        m_y2AxisTitleCallBack = new ChartMappingAxisCallback((short) 1, 1);
        m_zAxisTitleCallBack = new ChartMappingAxisCallback((short) 2, 0);

        // The chart and matrix group are stored after the callbacks are built, but the callbacks
        // read them only later through the outer instance, so this order is not relied on.
        m_reportEventMediator.setSource(book.getReportEventManager());
        m_chart = chart;
        m_matrixGroupImpl = book.getMatrixGroupImpl();
    }

    //
    // ShareableImpl methods
    //
    private ChartGraphicDataMapping(ChartGraphicDataMapping src, CopyInfo copyInfo) {
        // Sets no fields of its own; callbacks, chart and matrix group stay null here and are
        // filled in by sharedCopy.
        super(src, copyInfo);
    }

    protected ChartGraphicDataMapping sharedNewInstance(CopyInfo copyInfo) {
        return new ChartGraphicDataMapping(this, copyInfo);
    }

    /**
     * Each callback is cloned through CopyInfo, so the copy gets its own callbacks bound to the
     * destination mapping. The chart and matrix group are then mapped to their destination copies
     * rather than shared with the source.
     */
    protected void sharedCopy(ChartGraphicDataMapping component, CopyInfo copyInfo) {
        m_reportEventMediator.copy(component.m_reportEventMediator, copyInfo);
        m_nameCallBack = Helpers.clone(component.m_nameCallBack, copyInfo);
        m_categoriesCallBack = Helpers.clone(component.m_categoriesCallBack, copyInfo);
        m_yCallBack = Helpers.clone(component.m_yCallBack, copyInfo);
        m_xCallBack = Helpers.clone(component.m_xCallBack, copyInfo);
        m_sizesCallBack = Helpers.clone(component.m_sizesCallBack, copyInfo);

        m_titleCallBack = Helpers.clone(component.m_titleCallBack, copyInfo);
        m_xAxisTitleCallBack = Helpers.clone(component.m_xAxisTitleCallBack, copyInfo);
        m_yAxisTitleCallBack = Helpers.clone(component.m_yAxisTitleCallBack, copyInfo);
        m_y2AxisTitleCallBack = Helpers.clone(component.m_y2AxisTitleCallBack, copyInfo);
        m_zAxisTitleCallBack = Helpers.clone(component.m_zAxisTitleCallBack, copyInfo);

        super.sharedCopy(component, copyInfo);

        m_matrixGroupImpl = com.f1j.util.Helpers.getDstCopy(component.m_matrixGroupImpl, copyInfo);
        m_chart = Helpers.getDstCopy(component.m_chart, copyInfo);
    }

    //
    // Mapping function accessors
    //
    String getTitleFunction(BasicLocaleInfo localeInfo) {
        // Each getter below returns the function text of one callback in the given locale, and
        // each setter reparses it; any parse error surfaces as MatrixException.
        return m_titleCallBack.getFunction(localeInfo);
    }

    void setTitleFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_titleCallBack.setFunction(function, localeInfo);
    }

    String getXAxisTitleFunction(BasicLocaleInfo localeInfo) {
        return m_xAxisTitleCallBack.getFunction(localeInfo);
    }

    void setXAxisTitleFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_xAxisTitleCallBack.setFunction(function, localeInfo);
    }

    String getYAxisTitleFunction(BasicLocaleInfo localeInfo) {
        return m_yAxisTitleCallBack.getFunction(localeInfo);
    }

    void setYAxisTitleFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_yAxisTitleCallBack.setFunction(function, localeInfo);
    }

    String getY2AxisTitleFunction(BasicLocaleInfo localeInfo) {
        return m_y2AxisTitleCallBack.getFunction(localeInfo);
    }

    void setY2AxisTitleFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_y2AxisTitleCallBack.setFunction(function, localeInfo);
    }

    String getZAxisTitleFunction(BasicLocaleInfo localeInfo) {
        return m_zAxisTitleCallBack.getFunction(localeInfo);
    }

    void setZAxisTitleFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_zAxisTitleCallBack.setFunction(function, localeInfo);
    }

    String getNameFunction(BasicLocaleInfo localeInfo) {
        return m_nameCallBack.getFunction(localeInfo);
    }

    void setNameFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_nameCallBack.setFunction(function, localeInfo);
    }

    String getCategoriesFunction(BasicLocaleInfo localeInfo) {
        return m_categoriesCallBack.getFunction(localeInfo);
    }

    void setCategoriesFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_categoriesCallBack.setFunction(function, localeInfo);
    }

    String getYFunction(BasicLocaleInfo localeInfo) {
        return m_yCallBack.getFunction(localeInfo);
    }

    void setYFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_yCallBack.setFunction(function, localeInfo);
    }

    String getXFunction(BasicLocaleInfo localeInfo) {
        return m_xCallBack.getFunction(localeInfo);
    }

    void setXFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_xCallBack.setFunction(function, localeInfo);
    }

    String getSizesFunction(BasicLocaleInfo localeInfo) {
        return m_sizesCallBack.getFunction(localeInfo);
    }

    void setSizesFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
        m_sizesCallBack.setFunction(function, localeInfo);
    }

    //
    // Mapping initialisation methods
    //
    private void register() {
        // Registers only the callbacks whose part the chart currently uses. Y2 needs at least two
        // Y axes and Z needs a 3D model. X and categories are mutually exclusive on isXValueScale,
        // and sizes need usesSizeValues. These are the same conditions the API uses to throw
        // InvalidStateException.
        m_titleCallBack.register();
        m_xAxisTitleCallBack.register();
        m_yAxisTitleCallBack.register();
        if (m_chart.getChartModel().getYAxisCount() >= 2) {
            m_y2AxisTitleCallBack.register();
        }
        if (m_chart.getChartModel().is3Dimensional()) {
            m_zAxisTitleCallBack.register();
        }

        m_nameCallBack.register();
        if (m_chart.isXValueScale()) {
            m_xCallBack.register();
        } else {
            m_categoriesCallBack.register();
        }
        m_yCallBack.register();
        if (m_chart.usesSizeValues()) {
            m_sizesCallBack.register();
        }
    }

    /**
     * Fills the callbacks from a selected matrix range. It returns true only when the chart uses
     * range data, the selection has a matrix range selection and its initializer has a mapping. A
     * null selection or any other case returns false and leaves the callbacks untouched.
     */
    boolean parseSelection(Selection selection) {
        boolean retVal = false;

        if (selection == null) {
            return retVal;
        }

        com.f1j.ss.matrix.Selection ms = selection.getMatrixRangeSelection();
        if (m_chart.isRangeData() && ms != null) {

            // get a wrapper for the actual matrix data
            CallbackInitializer initializer = ms.getCallbackInitializer();
            if (initializer.hasMapping()) {
                initializer.updateDataListNames(m_nameCallBack);
                // Data list 0 always feeds Y values. List 1 feeds X values only on an
                // X-value-scale chart, and list 2 feeds sizes only when the chart uses sizes. For
                // example, a bubble-style selection with two data lists updates Y and X but leaves
                // sizes unchanged because the count is not above 2.
                initializer.updateData(0, m_yCallBack);
                if (m_chart.isXValueScale()) {
                    if (initializer.getDataCount() > 1) {
                        initializer.updateData(1, m_xCallBack);
                    }
                } else {
                    // Non-X-value-scale charts take their categories from the initializer's item
                    // names instead of a data list.
                    initializer.updateDateItemNames(m_categoriesCallBack);
                }
                if (m_chart.usesSizeValues() && initializer.getDataCount() > 2) {
                    initializer.updateData(2, m_sizesCallBack);
                }
                retVal = true;
            }
        }
        return retVal;
    }


    //
    // Report parsing methods
    //
    // context information
    private SectionImpl getRowContext() {
        // Context only for charts placed on a worksheet, not for chart sheets.
        if ((m_chart == null) || m_chart.isChartSheet()) {
            return null;
        }
        SheetImpl sheet = m_chart.getSheet();
        // The anchor is cast to TArea so it can be handed to the matrix range's containment
        // lookup.
        TArea a = (TArea) m_chart.getGraphicFrame().getClientAnchorReadOnly();
        SectionImpl section = null;

        if (sheet != null && a != null) {
            for (int i = 0; i < sheet.getDataRangeCount(); i++) {
                MatrixRangeImpl matrixRange = sheet.getMatrixRangeImpl(i);
                section = matrixRange.getSmallestContainingRowSection(a);
                if (section != null) {
                    return section;
                }
            }
        }
        return section;
    }

    private SectionImpl getColumnContext() {
        // Context only for charts placed on a worksheet, not for chart sheets.
        if ((m_chart == null) || m_chart.isChartSheet()) {
            return null;
        }
        SheetImpl sheet = m_chart.getSheet();
        TArea a = (TArea) m_chart.getGraphicFrame().getClientAnchorReadOnly();
        SectionImpl section = null;

        if (sheet != null && a != null) {
            for (int i = 0; i < sheet.getDataRangeCount(); i++) {
                MatrixRangeImpl matrixRange = sheet.getMatrixRangeImpl(i);
                section = matrixRange.getSmallestContainingColumnSection(a);
                if (section != null) {
                    return section;
                }
            }
        }
        return section;
    }

    /**
     * Base for all mapping callbacks: it holds the parsed Commands and the matrix range they are
     * bound to, and uses the outer mapping for chart, context and parsing.
     */
    private abstract class ChartMappingCallback<T extends ChartMappingCallback<T>>
            extends ShareableImpl<T>
            implements DataRangeCallback<T> {
        private Commands m_commands;
        private MatrixRangeImpl m_matrixRange;

        //
        // ShareableImpl methods
        //
        protected ChartMappingCallback() {
        }

        protected ChartMappingCallback(ChartMappingCallback src, CopyInfo copyInfo) {
            super(src, copyInfo);
        }

        /**
         * Commands are cloned, but the matrix range is mapped to its destination copy only when
         * the source range exists and is not dead. Otherwise the copy has no range, and register()
         * will skip it.
         */
        public void sharedCopy(T component, CopyInfo copyInfo) {
            ChartMappingCallback callback = (ChartMappingCallback) component;

            m_commands = com.f1j.util.Helpers.clone(callback.m_commands, copyInfo);
            super.sharedCopy(component, copyInfo);
            m_matrixRange = null;
            if ((callback.m_matrixRange != null) && !callback.m_matrixRange.isDead()) {
                m_matrixRange = com.f1j.util.Helpers.getDstCopy(callback.m_matrixRange, copyInfo);
            }
        }

        //
        // Mapping initialisation methods
        //
        void register() {
            // Both a matrix range and commands are needed. Registration is also skipped when the
            // chart has no range data or its link range is persisted.
            if (m_matrixRange != null && m_commands != null) {
                ChartGraphicRangeData data = m_chart.getRangeData();
                if (data != null && !data.isPersistLinkRange()) {
                    m_matrixRange.registerCallback(this);
                }
            }
        }

        //
        // DataRangeCallback methods
        //
        public SectionImpl getRowSectionImpl() {
            // Row and column context come from the sheet's data ranges around the chart's anchor,
            // and are null for chart sheets.
            return getRowContext();
        }


        public SectionImpl getColSectionImpl() {
            return getColumnContext();
        }

        public Commands getCommands() {
            return m_commands;
        }

        public void setCommands(Commands commands) {
            m_commands = commands;
        }

        public MatrixRangeImpl getMatrixRange() {
            return m_matrixRange;
        }

        public void setMatrixRange(MatrixRangeImpl matrixRange) {
            m_matrixRange = matrixRange;
        }

        /**
         * Base callbacks have nothing to commit; only the series callback overrides this to set
         * the series count.
         */
        public void finish() {
            return;
        }

        /**
         * Evaluates the token in the given context as character data and returns it as a String.
         * Every setResult stores this text form, so numbers and formulas arrive as text.
         */
        protected String getValue(Invoker.CallbackContext context, Token.Value value) throws MatrixException {
            return value.evaluateCharBuffer(context).toString();
        }

        /**
         * Returns an empty string when no function has been set. When the commands are bound to a
         * matrix range, the text is unparsed qualified against that range; otherwise it is
         * unparsed plainly.
         */
        String getFunction(BasicLocaleInfo localeInfo) {
            if (m_commands == null) {
                return "";
            }
            return (m_matrixRange != null) ? m_commands.unparseQualified(m_matrixRange, localeInfo) : m_commands.unparse(localeInfo);
        }

        void setFunction(String function, BasicLocaleInfo localeInfo) throws MatrixException {
            MatrixGroupImpl matrixGroupImpl = m_matrixGroupImpl;
            // The matrix group parses the text in the given locale with this callback as the
            // target.
            matrixGroupImpl.parseCallbackCommands(function, localeInfo, this);
        }

        protected Invoker.CallbackContext createCallbackContext() {
            // A fresh context comes from the group's invoker on each setResult call.
            return m_matrixGroupImpl.getInvoker().createCallbackContext();
        }
    }

    private class ChartMappingSeriesCallback extends ChartMappingCallback<ChartMappingSeriesCallback> {
        /**
         * Index of the next series this callback will write during the current pass; finish()
         * resets it to 0.
         */
        private int m_seriesProcessed = 0;
        private final SetSeriesResultCommand m_setSeriesResultCommand;

        //
        // ShareableImpl methods
        //
        protected ChartMappingSeriesCallback(SetSeriesResultCommand setSeriesResultCommand) {
            super();
            m_setSeriesResultCommand = setSeriesResultCommand;
        }

        protected ChartMappingSeriesCallback(ChartMappingSeriesCallback src, CopyInfo copyInfo) {
            super(src, copyInfo);
            m_setSeriesResultCommand = src.m_setSeriesResultCommand;
        }

        public ChartMappingSeriesCallback sharedNewInstance(CopyInfo copyInfo) {
            // Builds the copy as an inner instance of the destination mapping, so its m_chart and
            // m_matrixGroupImpl resolve to the copied mapping rather than the source.
            return ChartGraphicDataMapping.this.getDstCopy(copyInfo).new ChartMappingSeriesCallback(this, copyInfo);
        }

        public void sharedCopy(ChartMappingSeriesCallback component, CopyInfo copyInfo) {
            // m_seriesProcessed grows until finish() resets it and is never copied. A copy made after
            // setResult would start at 0 while the source has advanced, so copying is only
            // expected before any result.
            assert (m_seriesProcessed == 0) : "Shouldn't be copying to a series callback after setResult() has been called!";
            super.sharedCopy(component, copyInfo);
        }

        //
        // DataRangeCallback methods
        //
        public void setResult(Token.Value value) {
            // Writes go to the chart's range data; with no range data the result is ignored.
            ChartGraphicRangeData data = m_chart.getRangeData();

            if (data != null) {
                try {
                    Invoker.CallbackContext context = createCallbackContext();

                    // A value list yields one series per item in list order, and a single value
                    // fills just the next series. For example, a list of three items against range
                    // data holding one series adds series two and three while writing items 0, 1
                    // and 2.
                    if (value.isValueList()) {
                        final Token.ValueList valueList = (Token.ValueList) value;

                        for (Token.Value aValueList : valueList.getArrayList()) {
                            processSeriesItem(data, context, aValueList);
                        }
                    } else {
                        processSeriesItem(data, context, value);
                    }
                } catch (Exception e) {
                    // Any failure is logged at fine level and swallowed. Series already written in
                    // this pass stay, and the counters are left as they are.
                    s_logger.fine("Exception setting series data: " + e);
                }
            }
        }

        public void finish() {
            // The count is committed only when between 1 and 254 series were reached. Resetting
            // the shared maximum means only the first series callback to finish applies it, and
            // later callbacks see 0 and do nothing.
            m_seriesProcessed = 0;
            if ((m_maxSeriesProcessed > 0) && (m_maxSeriesProcessed < 0xFF)) {
                ChartGraphicRangeData data = m_chart.getRangeData();

                if (data != null) {
                    try {
                        data.setSeriesCount(m_maxSeriesProcessed);
                        // The maximum stays set if range data is missing, so a later finish can
                        // still commit it.
                        m_maxSeriesProcessed = 0;
                    } catch (com.f1j.util.InvalidArgumentException ex) {
                        assert (false) : "We checked the argument...this should never throw";
                        Debug.printStackTrace(ex);
                    }
                }
            }
        }

        //
        // Utility methods
        //
        private void processSeriesItem(ChartGraphicRangeData data, Invoker.CallbackContext context, Token.Value value) throws Exception {
            assert (m_setSeriesResultCommand != null && data != null && context != null && value != null);

            // The data grows by one series whenever this pass reaches an index past the current
            // count, so existing series are reused before any is added.
            if (data.getSeriesCount() <= m_seriesProcessed) {
                data.addSeries();
            }
            // The post-increment writes to the current index, then advances it so the next item
            // goes to the following series.
            m_setSeriesResultCommand.setSeriesValue(data, m_seriesProcessed++, getValue(context, value));
            // The shared maximum keeps the furthest index reached by any series callback, which
            // finish() later uses as the series count.
            m_maxSeriesProcessed = Math.max(m_maxSeriesProcessed, m_seriesProcessed);
        }
    }

    private class ChartMappingCategoryCallback extends ChartMappingCallback<ChartMappingCategoryCallback> {
        //
        // ShareableImpl methods
        //
        public ChartMappingCategoryCallback() {
            super();
        }

        protected ChartMappingCategoryCallback(ChartMappingCategoryCallback src, CopyInfo copyInfo) {
            super(src, copyInfo);
        }

        public ChartMappingCategoryCallback sharedNewInstance(CopyInfo copyInfo) {
            // Created inside the destination copy of the outer mapping so its chart and matrix
            // group references point at the copy.
            return ChartGraphicDataMapping.this.getDstCopy(copyInfo).new ChartMappingCategoryCallback(this, copyInfo);
        }

        public void sharedCopy(ChartMappingCategoryCallback component, CopyInfo copyInfo) {
            super.sharedCopy(component, copyInfo);
        }

        //
        // DataRangeCallback methods
        //
        public void setResult(Token.Value value) {
            // Each result replaces the chart's category setting with one string; there is no
            // per-item handling as for series.
            ChartGraphicRangeData data = m_chart.getRangeData();

            if (data != null) {
                try {
                    Invoker.CallbackContext context = createCallbackContext();
                    final String category = getValue(context, value);

                    try {
                        // The string is tried as a category formula first and stored as entry text
                        // only if that parse throws InvalidArgumentException.
                        data.setCategoryFormula(category);
                    } catch (InvalidArgumentException e) {
                        // failed to parse formula, try and use as an entry string
                        data.setCategoryEntry(category);
                    }
                } catch (Exception e) {
                    // Evaluation or storage failures are only logged, so the previous categories
                    // remain.
                    s_logger.fine("Exception setting category data: " + e);
                }
            }
        }
    }

    private class ChartMappingTitleCallback extends ChartMappingCallback<ChartMappingTitleCallback> {
        //
        // ShareableImpl methods
        //
        protected ChartMappingTitleCallback() {
            super();
        }

        protected ChartMappingTitleCallback(ChartMappingTitleCallback src, CopyInfo copyInfo) {
            super(src, copyInfo);
        }

        public ChartMappingTitleCallback sharedNewInstance(CopyInfo copyInfo) {
            return ChartGraphicDataMapping.this.getDstCopy(copyInfo).new ChartMappingTitleCallback(this, copyInfo);
        }

        public void sharedCopy(ChartMappingTitleCallback component, CopyInfo copyInfo) {
            super.sharedCopy(component, copyInfo);
        }

        //
        // DataRangeCallback methods
        //
        public void setResult(Token.Value value) {
            // Unlike the series and category callbacks, this does not need range data; the
            // evaluated string goes straight to the chart title.
            try {

                Invoker.CallbackContext context = createCallbackContext();
                m_chart.setTitle(getValue(context, value));
            } catch (Exception e) {
                // Failures are logged at fine level and leave the existing title.
                s_logger.fine("Exception setting chart title: " + e);
            }
        }
    }

    private class ChartMappingAxisCallback extends ChartMappingCallback<ChartMappingAxisCallback> {
        /**
         * The axis type and index are fixed at construction and passed unchanged to setAxisTitle;
         * the copy constructor carries them over.
         */
        private final short m_axisType;
        private final int m_axisIndex;

        //
        // ShareableImpl methods
        //
        protected ChartMappingAxisCallback(short axisType, int axisIndex) {
            super();
            m_axisType = axisType;
            m_axisIndex = axisIndex;
        }

        protected ChartMappingAxisCallback(ChartMappingAxisCallback src, CopyInfo copyInfo) {
            super(src, copyInfo);
            m_axisType = src.m_axisType;
            m_axisIndex = src.m_axisIndex;
        }

        public ChartMappingAxisCallback sharedNewInstance(CopyInfo copyInfo) {
            return ChartGraphicDataMapping.this.getDstCopy(copyInfo).new ChartMappingAxisCallback(this, copyInfo);
        }

        public void sharedCopy(ChartMappingAxisCallback component, CopyInfo copyInfo) {
            super.sharedCopy(component, copyInfo);
        }

        //
        // DataRangeCallback methods
        //
        public void setResult(Token.Value value) {
            try {
                Invoker.CallbackContext context = createCallbackContext();
                // Writes the evaluated text as the title of the axis identified by this callback's
                // type and index.
                m_chart.setAxisTitle(m_axisType, m_axisIndex, getValue(context, value));
            } catch (Exception e) {
                s_logger.fine("Exception setting chart axis title: " + e);
            }
        }
    }

    //
    // DataMapping API
    //
    private final API m_api = new API();

    public DataMapping getAPI() {
        return m_api;
    }

    /**
     * Each part has four forms. Plain getters and setters use the API locale and the Local forms
     * use the user's locale. MatrixException from parsing is wrapped in F1Exception.
     */
    private class API implements DataMapping {
        private ChartGraphicDataMapping getImpl() {
            return ChartGraphicDataMapping.this;
        }

        public String getChartTitleFunction() {
            return getImpl().getTitleFunction(getAPILocale());
        }

        public String getChartTitleFunctionLocal() {
            return getImpl().getTitleFunction(getUserLocale());
        }

        public void setChartTitleFunction(String function) throws F1Exception {
            try {
                getImpl().setTitleFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setChartTitleFunctionLocal(String function) throws F1Exception {
            try {
                getImpl().setTitleFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getXAxisTitleFunction() {
            return getImpl().getXAxisTitleFunction(getAPILocale());
        }

        public String getXAxisTitleFunctionLocal() {
            return getImpl().getXAxisTitleFunction(getUserLocale());
        }

        public void setXAxisTitleFunction(String function) throws F1Exception {
            try {
                getImpl().setXAxisTitleFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setXAxisTitleFunctionLocal(String function) throws F1Exception {
            try {
                getImpl().setXAxisTitleFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getYAxisTitleFunction() {
            return getImpl().getYAxisTitleFunction(getAPILocale());
        }

        public String getYAxisTitleFunctionLocal() {
            return getImpl().getYAxisTitleFunction(getUserLocale());
        }

        public void setYAxisTitleFunction(String function) throws F1Exception {
            try {
                getImpl().setYAxisTitleFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setYAxisTitleFunctionLocal(String function) throws F1Exception {
            try {
                getImpl().setYAxisTitleFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getY2AxisTitleFunction() throws F1Exception {
            // Y2 access is only valid when the chart model has at least two Y axes, matching the
            // condition in register().
            if (m_chart.getChartModel().getYAxisCount() < 2) {
                throw new InvalidStateException();
            }
            return getImpl().getY2AxisTitleFunction(getAPILocale());
        }

        public String getY2AxisTitleFunctionLocal() throws F1Exception {
            if (m_chart.getChartModel().getYAxisCount() < 2) {
                throw new InvalidStateException();
            }
            return getImpl().getY2AxisTitleFunction(getUserLocale());
        }

        public void setY2AxisTitleFunction(String function) throws F1Exception {
            if (m_chart.getChartModel().getYAxisCount() < 2) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setY2AxisTitleFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setY2AxisTitleFunctionLocal(String function) throws F1Exception {
            if (m_chart.getChartModel().getYAxisCount() < 2) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setY2AxisTitleFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getZAxisTitleFunction() throws F1Exception {
            // The Z axis title is only available for 3D chart models.
            if (!m_chart.getChartModel().is3Dimensional()) {
                throw new InvalidStateException();
            }
            return getImpl().getZAxisTitleFunction(getAPILocale());
        }

        public String getZAxisTitleFunctionLocal() throws F1Exception {
            if (!m_chart.getChartModel().is3Dimensional()) {
                throw new InvalidStateException();
            }
            return getImpl().getZAxisTitleFunction(getUserLocale());
        }

        public void setZAxisTitleFunction(String function) throws F1Exception {
            if (!m_chart.getChartModel().is3Dimensional()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setZAxisTitleFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setZAxisTitleFunctionLocal(String function) throws F1Exception {
            if (!m_chart.getChartModel().is3Dimensional()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setZAxisTitleFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getNameFunction() {
            return getImpl().getNameFunction(getAPILocale());
        }

        public String getNameFunctionLocal() {
            return getImpl().getNameFunction(getUserLocale());
        }

        public void setNameFunction(String function) throws F1Exception {
            try {
                getImpl().setNameFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setNameFunctionLocal(String function) throws F1Exception {
            try {
                getImpl().setNameFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getXFunction() throws InvalidStateException {
            // X values only exist on X-value-scale charts; on other charts categories take their
            // place and this throws InvalidStateException.
            if (!m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            return getImpl().getXFunction(getAPILocale());
        }

        public String getXFunctionLocal() throws InvalidStateException {
            if (!m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            return getImpl().getXFunction(getUserLocale());
        }

        public void setXFunction(String function) throws F1Exception {
            if (!m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setXFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setXFunctionLocal(String function) throws F1Exception {
            if (!m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setXFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getYFunction() {
            return getImpl().getYFunction(getAPILocale());
        }

        public String getYFunctionLocal() {
            return getImpl().getYFunction(getUserLocale());
        }

        public void setYFunction(String function) throws F1Exception {
            try {
                getImpl().setYFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setYFunctionLocal(String function) throws F1Exception {
            try {
                getImpl().setYFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getSizesFunction() throws InvalidStateException {
            // Size values are rejected unless the chart uses them, matching register().
            if (!m_chart.usesSizeValues()) {
                throw new InvalidStateException();
            }
            return getImpl().getSizesFunction(getAPILocale());
        }

        public String getSizesFunctionLocal() throws InvalidStateException {
            if (!m_chart.usesSizeValues()) {
                throw new InvalidStateException();
            }
            return getImpl().getSizesFunction(getUserLocale());
        }

        public void setSizesFunction(String function) throws F1Exception {
            if (!m_chart.usesSizeValues()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setSizesFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setSizesFunctionLocal(String function) throws F1Exception {
            if (!m_chart.usesSizeValues()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setSizesFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public String getCategoriesFunction() throws InvalidStateException {
            // Categories are the opposite case of X values: they are refused on X-value-scale
            // charts.
            if (m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            return getImpl().getCategoriesFunction(getAPILocale());
        }

        public String getCategoriesFunctionLocal() throws InvalidStateException {
            if (m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            return getImpl().getCategoriesFunction(getUserLocale());
        }

        public void setCategoriesFunction(String function) throws F1Exception {
            if (m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setCategoriesFunction(function, getAPILocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }

        public void setCategoriesFunctionLocal(String function) throws F1Exception {
            if (m_chart.isXValueScale()) {
                throw new InvalidStateException();
            }
            try {
                getImpl().setCategoriesFunction(function, getUserLocale());
            } catch (MatrixException me) {
                throw new F1Exception(me);
            }
        }
    }

    /**
     * Gets this instance's locale specified by the API for calling the chart
     * mapping function
     *
     * @return this instance's API locale
     */
    private BasicLocaleInfo getAPILocale() {
        // Reads the API locale from the matrix group's Group while holding its lock. Unlike
        // getUserLocale, it passes a fixed argument to getBasicLocaleInfo.
        final Group group = m_matrixGroupImpl.getGroup();

        group.getLock();
        try {
            return group.getBasicLocaleInfo(536870912);
        } finally {
            group.releaseLock();
        }
    }

    /**
     * Gets this instance's locale set by the user
     *
     * @return this instance's locale set by the user
     */
    private BasicLocaleInfo getUserLocale() {
        // Same locking pattern as getAPILocale, but with the no-argument lookup for the user's
        // locale.
        final Group group = m_matrixGroupImpl.getGroup();

        group.getLock();
        try {
            return group.getBasicLocaleInfo();
        } finally {
            group.releaseLock();
        }
    }

    //
    // ReportEventListener methods
    //
    public void onBeforeRun(ReportStatus status) throws F1Exception {
    }

    public void onAfterRun(ReportStatus status) throws F1Exception {
    }

    /**
     * Registering here means callbacks are attached against the chart type and axes as they stand
     * when the report is viewed, rather than when functions were set.
     */
    public void onBeforeView(ReportStatus status) throws F1Exception {
        register();
    }

    public void onAfterView(ReportStatus status) throws F1Exception {
    }
}
