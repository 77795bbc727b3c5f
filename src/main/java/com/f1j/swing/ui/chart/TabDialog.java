package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.Format;
import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;

import java.awt.event.WindowEvent;

/**
 * Base class for format dialogs, i.e. all dialogs invoked by calling
 * <code>ChartPanel.formatSelection()</code>.
 */
/* package */ abstract class TabDialog extends com.f1j.swing.tools.TabDialog
    implements Constants
{
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------
    private Panel m_jPanel;
    private ChartModel m_chartModel;
    /**
     * This is the selection's format taken once at construction. It is null if reading it failed,
     * and afterSetTabs() skips null.
     */
    private Format m_format;

    /**
     * Captured once at construction, so is3D() does not follow later changes to the model.
     */
    private boolean m_b3Dimensional;

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param   p_jPanel    parent panel
     * @param   p_model     chart model, representing the current spreadsheet or
     *                      chart document
     * @param   p_bModal    flag: is this a modal dialog?
     * @param   p_iTitleID  resource ID for the dialog title
     */
    public TabDialog(Panel p_jPanel, ChartModel p_model, boolean p_bModal,
        int p_iTitleID) {
        this(p_jPanel, p_model, p_bModal, p_iTitleID, false /* bChartOptions */);
    }

    /**
     * Constructor.
     *
     * @param   p_jPanel        parent panel
     * @param   p_model         chart model, representing the current spreadsheet
     *                          or chart document
     * @param   p_bModal        flag: is this a modal dialog?
     * @param   p_iTitleID      resource ID for the dialog title
     * @param   p_bChartOptions flag: are we representing a "Chart Options"
     *                          dialog?
     */
    public TabDialog(Panel p_jPanel, ChartModel p_model, boolean p_bModal,
        int p_iTitleID, boolean p_bChartOptions) {
        // Fields are assigned only after this call. Any overridden method that the superclass
        // constructor calls sees m_jPanel, m_chartModel and m_format as null.
        super(p_jPanel, p_jPanel.getAdapter(), p_bModal,
            Resources.lockAndGetResources(p_jPanel.getAdapter().getGroup()).
                getString(p_iTitleID), p_bChartOptions);

        m_jPanel = p_jPanel;
        m_chartModel = p_model;
        // getFormatDontThrow() goes through m_chartModel, so this must follow the assignment
        // above.
        m_format = getFormatDontThrow();

        // childIsActive() uses m_jPanel, so it must come after that field is set.
        m_b3Dimensional = m_chartModel.do3Dimensional();
        childIsActive();
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    /**
     * Returns the parent panel.
     *
     * @returns Panel the parent panel
     */
    protected Panel getPanel() {
        return m_jPanel;
    }

    /**
     * Returns the chart model.
     *
     * @return ChartModel the chart model
     */
    /* package */ ChartModel getChartModel() {
        return m_chartModel;
    }

    /**
     * Determines whether this is a dialog for a 3D element.
     *
     * @return boolean true if this is a dialog for a 3D element, false otherwise
     */
    /* package */ boolean is3D() {
        return m_b3Dimensional;
    }

    /**
     * Window activated - activates the parent panel.
     */
    @Override
    public void windowActivated( WindowEvent e )
        { childIsActive(); }

    /**
     * Window closed - releases the references held by this dialog.
     */
    @Override
    public void windowClosed( WindowEvent e )
    {
        super.windowClosed( e );

        // After close, createUndoableEdit(), getFormat(), setFormat() and childIsActive() would
        // throw NullPointerException, and getFormatDirect() returns null.
        m_jPanel = null;
        m_chartModel = null;
        m_format = null;
    }

    @Override
    protected UndoableEdit createUndoableEdit() throws F1Exception
    {
        // delegate to the chart model, passing an appropriate display name
        return m_chartModel.createUndoableEdit(getTitle()); // may throw F1Exception
    }

    /**
     * Applies the format obtained at construction after the tabs have been set.
     */
    @Override
    protected void afterSetTabs() {
        // Failures are only logged, and only when assertions are enabled. With assertions off they
        // are silently dropped.
        if( m_format != null )
            // format changes should not throw exceptions in this stage
            try { setFormat( m_format ); }
            catch( Throwable e )
            { assert Debug.logException( e, "com.f1j.swing.ui.chart.TabDialog.afterSetTabs()" ); }
    }

    //------------------------------------------------------------------------
    // tab creation
    //------------------------------------------------------------------------

    /**
     * Adds a tab control for alignment.
     *
     * @param p_iResourceID resource ID for the checkbox label
     */
    protected void addTabAlignment(int p_iResourceID) {
        addTab(new TabAlignment(this, p_iResourceID));
    }

    /**
     * Adds a tab control for error bars.
     *
     * @param p_bXValues flag: are we dealing with X values?
     */
    protected void addTabErrorBars(boolean p_bXValues) {
        addTab(new TabErrorBars(this, p_bXValues));
    }

    /**
     * Adds a tab control for font.
     */
    protected void addTabFont() {
        addTab(new TabFont(this));
    }

    /**
     * Adds a tab control for labels.
     */
    protected void addTabLabels(boolean p_bChartOptions)
    {
        addTab(new TabLabels(this, p_bChartOptions));
    }

    /**
     * Adds a tab control for a legend.
     */
    protected void addTabLegend(boolean p_bChartOptions)
    {
        addTab(new TabLegend(this, p_bChartOptions));
    }

    /**
     * Adds a tab control for cell number formats.
     */
    protected void addTabNumber()
    {
        addTab(new TabNumber(this));
    }

    /**
     * Adds a tab control for patterns.
     *
     * @param p_sPatternsType type of patterns
     *
     * @return pattern tab control
     */
    protected TabPatterns addTabPatterns(short p_sPatternsType)
    {
        TabPatterns retVal = new TabPatterns(this, p_sPatternsType);
        addTab(retVal);
        return(retVal);
    }

    /**
     * Adds the patterns tab for drawing series' data points; the pattern type
     * depends on the series type and on whether the chart is 3D.
     *
     * @throws F1Exception thrown if an error occurrs
     */
    protected void addSeriesDataPointCommonTabs() throws F1Exception {
        short sType = m_chartModel.getSeriesType();
        // Pattern type 5 applies only to series types 1, 8 and 11 when not 3D. Otherwise types 0
        // and 4 get 4, and every other type gets 3, including 1, 8 and 11 in 3D.
        boolean bDragDrop = ( ((sType == 1) ||
                               (sType == 8) ||
                               (sType == 11))
                              &&
                              (! is3D()) );

        if( bDragDrop )
            addTabPatterns((short) 5);
        else
            addTabPatterns(( (sType == 0) ||
                              (sType == 4) )
                              ?
                              (short) 4
                              :
                              (short) 3);
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    /**
     * Checks the current selection and throws an exception if the selection
     * does not match the requirements.
     *
     * @exception F1Exception thrown if the selection does not match
     *                        the requirements
     */
    protected void checkSelection() throws F1Exception {
        // The overload receives the current selection's type, and a false result becomes an
        // F1Exception.
        if (!checkSelection(getSelectionType()))
            Obj.throwF1InvalidSelection(); // throws F1Exception
    }

    /**
     * Checks the current selection and returns --- possibly after additional
     * calculations (e.g. determining the selected series) --- if the selection
     * matches the requirements.
     * <p>
     * The base-class method always returns true. Descendants should override
     * this method.
     *
     * @param p_sType type of the current selection
     *
     * @returns boolean true if the current selection matches the requirements,
     *                  false otherwise
     */
    protected boolean checkSelection(short p_sType) {
        // With assertions enabled, a subclass that reaches this base version fails here. With
        // assertions off, every selection is accepted.
        assert false;
        return true;
    }

    /**
     * Tries to get a copy of the format information that pertains to the user's
     * selection. No exception is thrown in case of failure.
     *
     * @return Format   a copy of the format information for the selection or
     *                  null if the operation could not be completed successfully
     */
    private Format getFormatDontThrow() {
        Format format = null;

        // Any Throwable is swallowed and null is returned. It is logged only when assertions are
        // enabled.
        try { format = getFormat(); }
        catch( Throwable e )
        { assert Debug.logException( e, "com.f1j.swing.ui.chart.TabDialog)" ); }

        return( format );
    }

    /**
     * Gets the format reference created at the construction stage.
     *
     * @return Format   the format
     */
    /* package */ Format getFormatDirect() {
        // May be null if reading the format failed at construction, and is always null after the
        // window is closed.
        return m_format;
    }

    /**
     * Returns a common format instance (without setting it). 
     * Tabs can use this to create subtabs
     * @return Format   a copy of the format information for the current selection
     * @throws Throwable
     */
    protected Format getFormat() throws Throwable {
        // Reads the model on every call, unlike getFormatDirect(), which returns the instance
        // taken at construction.
        return m_chartModel.getSelectionFormat();
    }

    /**
     * Returns the type of the current selection.
     *
     * @return SHORT type of the current selection
     */
    private short getSelectionType() {
        return m_chartModel.getSelection().getType();
    }

    /**
     * Sets format information for the current selection.
     *
     * @param   p_format    format information
     *
     * @throws Throwable thrown if an error occurrs
     */
    protected void setFormat(Format p_format) throws Throwable{
        m_chartModel.setSelectionFormat(p_format);
    }

    /**
     * "activate" the parent panel.
    */
    private void childIsActive()
    {
        m_jPanel.childIsActive();
    }
}
