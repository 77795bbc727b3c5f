/*
 * Edits a chart's linked data range, whether series run in rows or columns, and whether the link
 * persists, and applies them to the chart's range data. Changes go to the sample range data when
 * the range field loses focus, when a radio button or the persist box is used, and when the tab is
 * left. set writes them to both the sample and the real chart, but only when this is the active
 * formula tab. A rejected entry raises a DialogDataException and sets m_suppressUpdate, which
 * blocks further attempts until the range field gets focus again or an entry is applied.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.ChartGraphicRangeData;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Label;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

//****************************************************************************
// TabChartDataRange
//****************************************************************************
class TabChartDataRange extends TabChartDataBase
{
    // stored controls

    private JRadioButton m_rdoRows;

    private JRadioButton m_rdoCols;

    private JCheckBox m_chkPersist;

    private JTextField m_txtDataRange;

    private Label m_lblTooComplex;

    /**
     * Set after a rejected entry; while true, updateDataRangeFormula returns true without applying
     * anything.
     */
    private boolean m_suppressUpdate = false;

    //------------------------------------------------------------------------
    /**
     * Instantiates the chart data range dialog.
     *
     * @param dlgSpread owning dialog
     */
    TabChartDataRange(final TabDialog dlgSpread)
    {
        super(dlgSpread, 1073741946);
    }

    //------------------------------------------------------------------------

    @Override
    protected void initLayout()
    {
        super.initLayout();

        m_txtDataRange = getJTextField(1073873047);

        m_lblTooComplex = getLabel(1073873050);

        m_rdoRows = getJRadioButton(1073872949);
        m_rdoCols = getJRadioButton(1073873008);
        m_chkPersist = getJCheckBox(1073873049);
    }

    //------------------------------------------------------------------------
    /**
     * Enables the other tabs according to the persist flag and the range
     * options according to whether a range is entered.
     */
    @Override
    protected void enableComponents()
    {
        // The other tabs are enabled only while the persist box is checked.
        getMainDialog().enableTabs(m_chkPersist.isSelected());

        // A null or empty text counts as no range; then the too-complex label shows and the
        // orientation and persist controls are disabled.
        final boolean hasRange = m_txtDataRange.getText() != null && m_txtDataRange.getText().length() > 0;

        m_lblTooComplex.setVisible(hasRange == false);

        // set the enabling flags

        m_rdoCols.setEnabled(hasRange);
        m_rdoRows.setEnabled(hasRange);
        m_chkPersist.setEnabled(hasRange);
    }

    //------------------------------------------------------------------------

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final Object source = e.getSource();

        // Only the orientation buttons and the persist box re-apply the range. The update runs
        // under the lock, which finally releases even if it throws.
        if (
            source == m_rdoRows
                || source == m_rdoCols
                || source == m_chkPersist)
        {
            getLock();

            try
            {
                updateDataRangeFormula();
            }
            catch (Throwable af)
            {
                // The logging call sits inside an assert, so it runs only when assertions are
                // enabled.
                assert Debug.logExceptionAndAssert(af);
            }
            finally
            {
                releaseLock();
            }
        } // end if control of interest

        // Enable states are refreshed after every action, not only after those handled above.
        enableComponents();

        super.actionPerformed(e);
    }

    //------------------------------------------------------------------------

    @Override
    public JComponent createCustomControl(RscDialog dlg)
    {
        // For this one control id the tab supplies the inherited chart component m_jChart; all
        // other ids go to the base.
        if (dlg.m_nID == 1073873052)
            return m_jChart;
        else
            return super.createCustomControl(dlg);
    }

    //------------------------------------------------------------------------

    @Override
    protected JComponent getFocusControl()
    {
        return m_txtDataRange;
    }

    //------------------------------------------------------------------------

    @Override
    protected boolean becomingInActive()
    {
        assert Debug.actraceSimple("TabChartDataRange.becomingInActive - validating entry"); //$NON-NLS-1$

        // Leaving succeeds only if the entry applies, and a rejected entry returns false so the
        // tab stays. When updates are suppressed or the dialog was canceled, the update reports
        // success and leaving is allowed.
        if (updateDataRangeFormula())
        {
            // we must re-init the series, so simply flag that back so that the active init will be performed
            // once again

            getTabChartDataSeries().setActiveInited(false);
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------

    @Override
    public void init()
    {
        // Loads the range text, orientation and persist flag from the sample chart's range data.
        final ChartGraphicRangeData rangeData = getSampleRangeData();
        final String txtLinkRange = rangeData.getLinkRangeEntry();

        setTextQuiet(m_txtDataRange, txtLinkRange);

        if (rangeData.isSeriesInRows())
            m_rdoRows.setSelected(true);
        else
            m_rdoCols.setSelected(true);

        m_chkPersist.setSelected(rangeData.isPersistLinkRange());
    }

    //------------------------------------------------------------------------
    /**
     * Commits the data range formula the chart dialog is based on.
     */
    @Override
    public void set() throws Throwable
    {
        // Writes only if this tab last recorded a modification. The sample data is updated before
        // the chart's own, so a rejected entry throws before the real chart is touched.
        if (isActiveFormulaTab())
        {
            // sync the contexts

            setDataRangeFormula(getSampleRangeData());
            setDataRangeFormula(getChartGraphic().getRangeData());
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void setModified(final boolean isModified)
    {
        super.setModified(isModified);

        // Any modification makes this the active formula tab, which set checks before writing.
        if (isModified)
            setActiveFormulaTab();
    }

    //------------------------------------------------------------------------
    /**
     * Applies the entered range to the given range data.
     *
     * @param rangeData the context to update
     * @throws Throwable a dialog data exception if the entry is rejected
     */
    private void setDataRangeFormula(final ChartGraphicRangeData rangeData) throws Throwable
    {
        try
        {
            final String szEntry = m_txtDataRange.getText();
            // A null text is passed as an empty entry, together with the rows selection as the
            // orientation flag and the persist box state.
            rangeData.setLinkRangeEntry(szEntry == null ? "" : szEntry, m_rdoRows.isSelected(), m_chkPersist //$NON-NLS-1$
                .isSelected());
        }
        catch (final Exception ignore)
        {
            // Any exception from the range data becomes a dialog exception that points at the
            // range field and carries a resource message. Updates are suppressed before throwing,
            // so the next focus change does not report the same entry again.
            final DialogDataException ddx = createDialogDataException();
            ddx.init(
                m_txtDataRange,
                getResources().getString(1073741947));
            suppressUpdate();

            throw ddx;
        }
    }

    //------------------------------------------------------------------------
    /**
     * Applies the entered range to the sample chart.
     *
     * @return false if the entry was rejected
     */
    private boolean updateDataRangeFormula()
    {
        // When suppressed or canceled, success is reported without applying, so canceling never
        // validates the entry.
        if (m_suppressUpdate || getMainDialog().wasCanceled())
            return true;

        try
        {
            setDataRangeFormula(getSampleRangeData());
            // A successful entry clears suppression at once rather than deferring it.
            unSuppressUpdate(true);

            enableComponents(); // re-enable according to new success state

            return true;
        }
        catch (final Throwable af)
        {
            // suppress further updates until the range field gets the focus again
            suppressUpdate();
            // The failure goes to the base handler and the method falls through to return false.
            handleException(af);
        }

        return false;
    }

    //------------------------------------------------------------------------

    @Override
    public void focusGained(final FocusEvent e)
    {
        super.focusGained(e);

        if (e.getSource() == m_txtDataRange)
        {
            // The flag is cleared through invokeLater, so events already queued when focus arrives
            // still see it set and do not re-apply the entry.
            unSuppressUpdate(false);
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void focusLost(final FocusEvent e)
    {
        // Applies only after a modification, only for the range field, and not when focus moves to
        // the cancel button, so canceling skips validation.
        if (isModified() && e.getSource() == m_txtDataRange && e.getOppositeComponent() != getMainDialog()
            .getCancelButton()) updateDataRangeFormula();

        super.focusLost(e);
    }

    //------------------------------------------------------------------------

    private void suppressUpdate()
    {
        m_suppressUpdate = true;
    }

    private void unSuppressUpdate(final boolean now)
    {
        if (now)
            m_suppressUpdate = false;
        else
        {
            // The runnable runs on the event dispatch thread after the events already pending
            // there.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    m_suppressUpdate = false;
                }
            });
        }
    }

}
