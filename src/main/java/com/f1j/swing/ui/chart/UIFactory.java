/*
 * Turns chart mouse events and menu commands into chart dialogs and UIHelper actions for a Swing
 * panel, and sets whether each chart command is enabled, visible and how it is labelled.
 * actionPerformed stores the chart model and its UIHelper from each chart-context event, then
 * opens a selection dialog on double click or a popup menu on right button. onCommand runs a
 * command and updateCommandUI decides which commands are offered. Both read the stored model and
 * helper, so a chart event must arrive before they can act. Both hold the panel lock for their
 * whole body and release it in a finally block. The current selection type drives both the dialog
 * chosen by showSelectionDialog and the label ID chosen by getTopMenuID.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.UIHelper;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.ui.chart.wizard.WizardDlg;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;
import com.f1j.util.RscBase;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.FileOutputStream;

// -------------------------------------------------------------------------------------------------------------------
// UIFactory
// -------------------------------------------------------------------------------------------------------------------
public class UIFactory extends com.f1j.swing.tools.UIFactory implements Constants
{
    // Chart model and its UI helper, taken from the last chart event
    public UIHelper m_uiHelper;
    /**
     * Both fields are null until the first chart-context event reaches actionPerformed, since
     * nothing else shown assigns them.
     */
    public ChartModel m_chartModel;

    /**
     * Chart resources, used for the reset confirmation text and for the label put into the format
     * item.
     */
    Resources m_rsc;

    //-------------------------------------------------------------------------
    // UIFactory
    //-------------------------------------------------------------------------
    public UIFactory(com.f1j.swing.common.Panel p)
    {
        // Locks resources for the panel adapter's group and passes them up, so the protected
        // constructor receives them as r.
        this(p, Resources.lockAndGetResources(p.getAdapter().getGroup()));
    }

    //-------------------------------------------------------------------------
    // UIFactory
    //-------------------------------------------------------------------------
    protected UIFactory(com.f1j.swing.common.Panel p, RscBase r)
    {
        super(p, r);
        // The chart resources are looked up for the same group with r.m_lcidUI, so they follow the
        // locale of the resources handed to the base class.
        m_rsc = Resources.lockAndGetResources(p.getAdapter().getGroup(), r.m_lcidUI);
    }

    //-------------------------------------------------------------------------
    // actionPerformed
    //-------------------------------------------------------------------------
    @Override
    public void actionPerformed(UIEvent ev)
    {
        // Events from any other context are ignored and leave the stored model and helper as they
        // were.
        if (ev.getContext() == com.f1j.chart.UIEvent.eContextChart)
        {
            // Stored before any dialog opens so that onCommand and updateCommandUI, which run
            // later from the popup menu, work on the chart that raised this event.
            m_chartModel = (ChartModel)ev.getSource();
            m_uiHelper = m_chartModel.getUIHelper();

            try
            {
                // Double click opens the dialog for the current selection, and right button shows
                // the popup at the event's x and y. Other actions do nothing.
                if (ev.isActionDblClick())
                    showSelectionDialog();
                else if (ev.isActionRBtnDown())
                    doPopupMenu(getMenuLayoutID(), getMenuTextID(), ev.getX(), ev.getY());
            }
            catch (F1Exception e)
            {
                // Logged only when assertions are enabled, because the call sits inside an assert;
                // otherwise the F1Exception is dropped.
                assert Debug.logExceptionAndAssert(e);
            }
        }
    }

    //-------------------------------------------------------------------------
    // getMenuLayoutID
    //-------------------------------------------------------------------------
    public int getMenuLayoutID()
    {
        // A fixed ID. getMenuTextID returns the same value, so the popup layout and text are
        // fetched with one ID unless a subclass overrides either method.
        return 1073742015;
    }

    //-------------------------------------------------------------------------
    // getMenuTextID
    //-------------------------------------------------------------------------
    public int getMenuTextID()
    {
        return getMenuLayoutID();
    }

    // Last file name used for reading or writing chart XML
    private static String m_xmlFileName = "c:\\chart.xml";

    //-------------------------------------------------------------------------
    // onCommand
    //-------------------------------------------------------------------------
    @Override
    public boolean onCommand(final int id, final int code, Component component)
    {
        // Lock
        Panel jPanel = m_jPanel;
        // The lock is held across the whole switch, including while modal dialogs are shown. It is
        // released in the finally block whether the command succeeds or throws.
        jPanel.getLock();

        try
        {
            // Each listed ID is also handled in updateCommandUI, which decides whether the item
            // was offered at all.
            switch (id)
            {
                case 1073742001:
                    (new WizardDlg(m_jPanel, m_chartModel, null, m_isDesign)).setVisible(true);
                    break;

                case 1073742002:
                    (new ChartTypeDlg(m_jPanel, m_chartModel)).setVisible(true);
                    break;

                case 1073742003:
                    (new ChartOptionsDlg(m_jPanel, m_chartModel, m_isDesign)).setVisible(true);
                    break;

                case 1073742004:
                    (new View3DDlg(m_jPanel, m_chartModel)).setVisible(true);
                    break;

                case 1073742005:
                    // Add a trend line and remove it again if the dialog is canceled
                    m_uiHelper.addTrendLine();
                    // The new trend line exists before the dialog opens, so the dialog edits it.
                    // The dialog opens on tab index 1, and canceling it undoes the add through
                    // removeTrendLine.
                    TrendLineDlg dlg = new TrendLineDlg(m_jPanel, m_chartModel);
                    dlg.setDefaultTabIndex(1);
                    dlg.disableUndo();
                    dlg.setVisible(true);
                    if (dlg.wasCanceled())
                        m_uiHelper.removeTrendLine();
                    break;

                case 1073742006:
                    m_uiHelper.unexplode();
                    break;

                case 1073742007:
                    m_uiHelper.moveDataPoint();
                    break;

                case 1073742008:
                    // Resets only when showConfirm returns 0; any other answer leaves the chart as
                    // it is.
                    if (showConfirm(m_rsc.getString(1073741831)) == 0)
                        m_uiHelper.reset();
                    break;

                case 1073742009:
                    m_uiHelper.autoLayout();
                    break;

                case 1073742010:
                    (new PageSetupDlg(m_jPanel, m_chartModel)).setVisible(true);
                    break;

                case 1073742011:
                    m_uiHelper.print(false);
                    break;

                case 1073742012:
                    // Read chart XML (only when assertions are enabled)
                    IndirectValue result = new IndirectValue<>(null);
                    // The anonymous block is built and result() called only when assertions are
                    // enabled. With assertions off, this case just breaks.
                    assert new Debug.AssertBlock()
                    {
                        @Override
                        protected void run() 
                        {
                            String fileName = (String)OptionPane.showInputDialog(m_jPanel, "Enter filename:", "Read XML", 
                                -1, null, null, m_xmlFileName);

                            if (fileName != null)
                            {
                                try (FileInputStream in = new FileInputStream(fileName))
                                {
                                    m_chartModel.read(in);
                                }
                                catch (Throwable t)
                                {
                                    // A read failure is stored rather than thrown out of run, and
                                    // is rethrown after the assert so that the outer catch logs
                                    // it.
                                    result.set(t);
                                }

                                // Kept even when the read failed, so the next prompt offers the
                                // same name again. A canceled prompt returns null and keeps the
                                // old name.
                                m_xmlFileName = fileName;
                            }
                        }
                    }.result();
                    // Rethrows the stored failure into the outer catch, which logs it.
                    if (result.get() != null)
                        throw (Throwable)result.get();
                    break;

                case 1073742013:
                    // Write chart XML (only when assertions are enabled)
                    IndirectValue retVal = new IndirectValue<>(null);
                    assert new Debug.AssertBlock()
                    {
                        @Override
                        protected void run() 
                        {
                            try
                            {
                                String fileName = (String)OptionPane.showInputDialog(m_jPanel, "Enter filename:", "Write XML", 
                                    -1, null, null, m_xmlFileName);

                                if (fileName != null)
                                {
                                    try (FileOutputStream out = new FileOutputStream(fileName))
                                    {
                                        m_chartModel.write(out, (short)0);
                                    }
                                    // Here the name is kept only after a successful write, since
                                    // an exception skips this line and lands in the catch below.
                                    m_xmlFileName = fileName;
                                }
                            }
                            catch (Throwable t)
                            {
                                // Any failure, including one from the prompt itself, is stored and
                                // rethrown after the assert.
                                retVal.set(t);
                            }
                        }
                    }.result();
                    if (retVal.get() != null)
                        throw (Throwable)retVal.get();
                    break;

                case 1073742014:
                    m_uiHelper.delete();
                    break;

                default:
                    // Any ID not listed, including unknown ones, opens the dialog for the current
                    // selection.
                    showSelectionDialog();
                    break;
            }
        }
        catch (Throwable t)
        {
            // Every failure ends here. It is logged only when assertions are enabled, and
            // onCommand still returns true.
            assert Debug.logException(t);
        }
        finally
        {
            m_jPanel.releaseLock();
        }

        // Reports every command as handled, whatever happened above.
        return true;
    }

    //-------------------------------------------------------------------------
    // updateCommandUI
    //-------------------------------------------------------------------------
    @Override
    public boolean updateCommandUI(CommandUI cui, Component cmp)
    {
        // Lock
        Panel jPanel = m_jPanel;
        // Same locking as onCommand; the lock is released in the finally block below.
        jPanel.getLock();

        try
        {
            // IDs not listed leave cui unchanged.
            switch (cui.m_nID)
            {
                case 1073742000:
                    // Format menu item, labelled after the current selection
                    boolean bEnable = m_uiHelper.isFormatSupported();
                    // The format item is shown only when it can be used. Its text is filled from
                    // the resource string that getTopMenuID picks for the current selection type.
                    cui.m_bEnabled = bEnable;
                    cui.m_bVisible = bEnable;
                    if (bEnable)
                        cui.m_strText = Resources.formatString(cui.m_strText, m_rsc.getString(getTopMenuID()));
                    break;

                case 1073742001:
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isWizardSupported();
                    break;

                case 1073742002:
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isChartTypeSupported();
                    break;

                case 1073742003:
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isOptionsSupported();
                    break;

                case 1073742004:
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isOptions3DSupported();
                    break;

                case 1073742005:
                    cui.m_bVisible = m_uiHelper.isAddTrendLineSupported();
                    // Trend line and unexplode set visibility and enablement separately, so the
                    // item can be shown but greyed out.
                    cui.m_bEnabled = m_uiHelper.isAddTrendLineEnabled();
                    break;

                case 1073742006:
                    cui.m_bVisible = m_uiHelper.isUnExplodeSupported();
                    cui.m_bEnabled = m_uiHelper.isUnExplodeEnabled();
                    break;

                case 1073742007:
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isMoveDataPointSupported();
                    break;

                case 1073742008:
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isResetSupported();
                    break;

                case 1073742009:
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isAutoLayoutSupported();
                    break;

                case 1073742010:
                case 1073742011:
                    cui.m_bVisible = cui.m_bEnabled = 
                        m_uiHelper.isPrintSupported() && (m_uiHelper.m_bSelChart || m_uiHelper.m_bSelPlot);
                    break;

                case 1073742012:
                case 1073742013:
                    // XML read and write are offered only while com.f1j.util.Debug.s_bIsDebugging
                    // is set and the chart or plot is selected. Their handlers in onCommand also
                    // need assertions enabled.
                    cui.m_bVisible = cui.m_bEnabled = com.f1j.util.Debug.s_bIsDebugging &&
                        (m_uiHelper.m_bSelChart || m_uiHelper.m_bSelPlot);
                    break;

                case 1073742014:
                    // Delete is hidden, not just greyed, when it is supported but not enabled.
                    cui.m_bVisible = cui.m_bEnabled = m_uiHelper.isDeleteSupported() && m_uiHelper.isDeleteEnabled();
                    break;
            }
        }
        catch (Throwable t)
        {
            // Errors are logged only with assertions enabled, and the method still returns true.
            assert com.f1j.util.Debug.logExceptionAndAssert(t);
        }
        finally
        {
            // Unlock
            jPanel.releaseLock();
        }

        return true;
    }

    //-------------------------------------------------------------------------
    // updateCommandUIInfo     
    //-------------------------------------------------------------------------
    @Override
    public void updateCommandUIInfo() throws Throwable
    {
        // Any exception from validate goes straight to the caller.
        m_uiHelper.validate();
    }

    //-------------------------------------------------------------------------
    // showSelectionDialog
    //-------------------------------------------------------------------------
    private void showSelectionDialog() throws F1Exception
    {
        // Several selection types share a dialog: 2 and 6 open TitleDlg; 7, 8 and 13 to 16 open
        // LineDlg; 10 and 12 open DataLabelDlg; 17, 18, 20 and 21 open AreaDlg.
        switch (m_uiHelper.getSelection().getType())
        {
            case 1:
                (new ChartDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 2:
            case 6:
                (new TitleDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 3:
                (new PlotDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 4:
                (new LegendDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 5:
                (new AxisDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
                (new LineDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 9:
                (new SeriesDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 10:
            case 12:
                (new DataLabelDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 11:
                (new DataPointDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 17:
            case 18:
            case 20:
            case 21:
                (new AreaDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 19:
                (new TrendLineDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 22:
                (new LegendItemDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            case 23:
                (new ErrorBarsDlg(m_jPanel, m_chartModel)).setVisible(true);
                break;

            default:
                // Types outside 1 to 23 go to Obj.throwF1InvalidSelection instead of opening a
                // dialog.
                Obj.throwF1InvalidSelection(); 
                break;
        }
    }

    //-------------------------------------------------------------------------
    // getTopMenuID
    //-------------------------------------------------------------------------
    private int getTopMenuID()
    {
        int nResult;

        // The groups differ from showSelectionDialog. Types 2 and 6 share TitleDlg there but get
        // separate IDs here, and of the LineDlg types only 7 and 8 share an ID.
        switch (m_uiHelper.getSelection().getType())
        {
        case 1:
            nResult = 1073742016;
            break;

        case 2:
            nResult = 1073742025;
            break;

        case 3:
            nResult = 1073742017;
            break;

        case 4:
            nResult = 1073742023;
            break;

        case 5:
            nResult = 1073742019;
            break;

        case 6:
            nResult = 1073742020;
            break;

        case 7:
        case 8:
            nResult = 1073742018;
            break;

        case 9:
            nResult = 1073742021;
            break;

        case 10:
        case 12:
            nResult = 1073742027;
            break;

        case 11:
            nResult = 1073742026;
            break;

        case 13:
            nResult = 1073742028;
            break;

        case 14:
            nResult = 1073742030;
            break;

        case 15:
            nResult = 1073742022;
            break;

        case 16:
            nResult = 1073742029;
            break;

        case 17:
            nResult = 1073742031;
            break;

        case 18:
            nResult = 1073742032;
            break;

        case 19:
            nResult = 1073742033;
            break;

        case 20:
            nResult = 1073742035;
            break;

        case 21:
            nResult = 1073742036;
            break;

        case 22:
            nResult = 1073742024;
            break;

        case 23:
            nResult = 1073742034;
            break;

        default:
        {
            assert false;
            // An unknown type fails the assert when assertions are enabled. Otherwise -1000 is
            // returned, and updateCommandUI passes it to m_rsc.getString.
            nResult = -1000;
        }
        break;
        }

        return nResult;
    }
}
