package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.DataSource;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.UndoableEdit;
import com.f1j.ss.ChartGraphicData;
import com.f1j.ss.ChartGraphicImpl;
import com.f1j.ss.ChartGraphicReportData;
import com.f1j.ss.DrawingModel;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.util.F1Exception;

import java.awt.Component;

/**
 * Provides the user interface for manipulating Chart objects.
 */
public class UIFactoryChart extends com.f1j.swing.ui.chart.UIFactory
{
    /** Creates a new UIFactory implementation for managing chart objects in a spreadsheet. */
    public UIFactoryChart( Panel jPanel )
    {
        // Resources are looked up through the panel's adapter group before the chart factory base
        // is built.
        super( jPanel, Resources.lockAndGetResources( jPanel.getAdapter().getGroup() ) );
    }


    /**
     * Provides the layout id for the menu bar.
     *
     * @return The menu layout id.
     */
    public int getMenuLayoutID()
    {
        return IDM_SSCHART;
    }


    /**
     * Performs the specified command.
     *
     * @param commandId  The command id.
     * @param notifyCode The notification code.
     * @param sender     The sender component.
     * @return true if the command was processed; otherwise, false.
     */
    public boolean onCommand(int commandId, int notifyCode, Component sender)
    {
        boolean handled = true;

        final Panel jPanel = m_jPanel;
        // The panel lock is held for the whole switch and released in the finally block, even when
        // a dialog or an F1Exception ends it early. The fallback to the base factory below runs
        // after the lock is released.
        jPanel.getLock();
        try
        {
            switch(commandId)
            {
            case ID_Data_Source:
            {
                ChartGraphicImpl fcChartData = getChartGraphic();
                // With no chart graphic, no dialog opens, but the command still counts as handled
                // because handled stays true.
                if(fcChartData != null)
                {
                    ChartDataSourceDlg dlg;
                    dlg = new ChartDataSourceDlg(getJBook(), fcChartData, Boolean.valueOf(m_isDesign));
                    dlg.setVisible(true);
                }
            }
            break;

            case ID_Design_Data:
            {
                ChartGraphicReportData fcChartDesignData = getFcChartReportData();
                if(fcChartDesignData != null)
                {
                    ChartDesignDataDlg dlg = new ChartDesignDataDlg(getJBook(), fcChartDesignData);
                    dlg.setVisible(true);
                }
            }
            break;

            case ID_Location:
            {
                GraphicFrameImpl gctFcChartData = getChartGraphicFrame();
                if(gctFcChartData != null)
                {
                    ChartLocationDlg dlg = new ChartLocationDlg(getJBook(), gctFcChartData, Boolean.valueOf(m_isDesign));
                    dlg.setVisible(true);
                }
            }
            break;


            case ID_Fmt_Obj_Arra_BringFwd:
            {
                // The undo edit is built before the shapes are reordered, so it is created against
                // the order as it stood. It is null when wantsUndoableEdit() is false.
                UndoableEdit undoableEdit = createUndoableOrderShapesEdit(commandId);
                    getDrawingModel().getSelectedShapes().bringToFront();
                fireUndoableEdit(undoableEdit);
            }
            break;

            case ID_Fmt_Obj_Arra_SendBack:
            {
                UndoableEdit undoableEdit = createUndoableOrderShapesEdit(commandId);
                    getDrawingModel().getSelectedShapes().sendToBack();
                fireUndoableEdit(undoableEdit);
            }
            break;

            default:
                handled = false;
            }
        }
        catch(F1Exception ex)
        {
            // An F1Exception is always logged. The command is still
            // reported as handled.
            Debug.logExceptionAndAssert(ex);
        }
        finally
        {
            jPanel.releaseLock();
        }

        // if the command was not handled, convert it to the corresponding chart 
        // command and let the generic chart ui factory handle it.
        if(!handled)
        {
            // An id with no entry in s_conversion maps to -1, so it is never passed to the base
            // factory and the method returns false.
            int cmdID = convert( commandId );
            if(cmdID >= 0)
                handled = super.onCommand( cmdID, notifyCode, sender );
        }

        return handled;
    }


    /**
     * Updates the specified CommandUI instance according to the command state.
     *
     * @param commandUI The CommandUI instance to be updated.
     * @param sender    The sender component.
     */
    public boolean updateCommandUI(CommandUI commandUI, Component sender)
    {
        boolean bHandled = true;
        switch(commandUI.m_nID)
        {
        case ID_Data_Source:
            // For a report chart, the command is visible and enabled only in design mode. This
            // relies on m_bReportChart having been set by updateCommandUIInfo().
            if(m_bReportChart)
                commandUI.m_bEnabled = commandUI.m_bVisible = 
                    (m_uiHelper.isDataSourceSupported() && getFcChartReportData().isDesignMode());
            else
            {
                commandUI.m_bVisible = m_uiHelper.isDataSourceSupported();
                commandUI.m_bEnabled = m_uiHelper.isDataSourceEnabled();
            }
            break;

        case ID_Design_Data:
            // m_bReportChart is tested first, so getFcChartReportData() casts the data source only
            // for report charts.
            commandUI.m_bEnabled = commandUI.m_bVisible =
                (m_bReportChart && m_uiHelper.isDataSourceSupported() && getFcChartReportData().isDesignMode());
            break;

        case ID_Location:
            commandUI.m_bEnabled = commandUI.m_bVisible = (m_uiHelper.m_bSelChart || m_uiHelper.m_bSelPlot);
            break;

        case ID_Fmt_Obj_Arra_BringFwd:
        case ID_Fmt_Obj_Arra_SendBack:
            commandUI.m_bEnabled = commandUI.m_bVisible = m_uiHelper.m_bSelChart;
            break;
                
        default:
            bHandled = false;
        }

        // if the command was not handled, convert it to the chart equivalent and
        // let the generic chart ui factory handle it.
        if(!bHandled)
        {
            // m_nID is rewritten to the chart id only for the call to the base factory. It is then
            // restored, including when convert returned -1, so the caller sees its own id again.
            int nOldID   = commandUI.m_nID;
            if( (commandUI.m_nID = convert( commandUI.m_nID )) >= 0 )
                bHandled = super.updateCommandUI( commandUI, sender );
            commandUI.m_nID = nOldID;
        }

        return bHandled;
    }


    /**
     * Prepares the UI Helper.
     *
     * @throws java.lang.Throwable if a J/F1 exception or unexpected error occurs.
     */
    public void updateCommandUIInfo() throws Throwable
    {
        super.updateCommandUIInfo();

        // This sets the flag that updateCommandUI uses to choose between the report-chart rules
        // and the plain data-source rules.
        m_bReportChart = getChartGraphic().isReportDataWithReportRange();
    }


    /**
     * Creates an UndoableEdit to be used to create the specified command.
     *
     * @param commandId  The command id.
     * @return The UndoableEdit or a null reference if no undoable edit is wanted.
     */
    private UndoableEdit createUndoableOrderShapesEdit(int commandId)
    {
        // The edit is labelled with the resource string for the command id. It is null when no
        // undo is wanted.
        if(wantsUndoableEdit())
        {
            return UndoableEdit.getOrderShapesEdit(
                getDrawingModel().getDrawingModelImpl().getView(), m_rscImpl.getString( commandId ) );
        }
        return null;
    }


    /** Convenience method to get the drawing model. */
    private DrawingModel getDrawingModel()
    {
        return getJBook().getDrawing();
    }


    /**
     * Convenience method to get the chart graphic report data.
     *
     * @return The data source as chart graphic report data.
     */
    private ChartGraphicReportData getFcChartReportData()
    {
        return (ChartGraphicReportData) getDataSource();
    }


    /**
     * Convenience method to get the chart graphic data.
     *
     * @return The data source as chart graphic data.
     */
    private ChartGraphicData getFcChartData()
    {
        return (ChartGraphicData) getDataSource();
    }


    /**
     * Retrieves the chart GraphicFrameImpl (GraphicFrameImpl) associated with this UIFactory.
     *
     * @return The graphic frame of the chart.
     */
    private GraphicFrameImpl getChartGraphicFrame()
    {
        // Report data reaches the frame through its actual spreadsheet data; plain chart data
        // holds the chart graphic directly.
        return (getDataSource() instanceof ChartGraphicReportData) ?
            getFcChartReportData().getActualSSData().m_chartGraphic.getGraphicFrame() :
            getFcChartData().m_chartGraphic.getGraphicFrame();
    }


    /**
     * Retrieves the chart GraphicImpl (ChartGraphicImpl) associated with this UIFactory.
     *
     * @return The ChartGraphicImpl object or <code>null</code> if the chart
     *         graphic frame is null.
     */
    private ChartGraphicImpl getChartGraphic()
    {
        GraphicFrameImpl gctFcChartData = getChartGraphicFrame();
        if(gctFcChartData != null)
        {
            assert gctFcChartData.getGraphic() instanceof ChartGraphicImpl;
            return (ChartGraphicImpl)gctFcChartData.getGraphic();
        }
        return null;
    }

    /**
    * Gets the DataSource for the graphic.
    * @return the DataSource for the graphic.
    */
    private DataSource getDataSource()
    {
        return m_chartModel.getDataSource();
    }

    /** Convenience method to get the Book component. */
    private JBook getJBook()
    {
        // The panel must be a JBook; any other Panel fails this cast.
        return (JBook) m_jPanel;
    }


    /** Converts the specified spreadsheet command id into an equivalent chart id. */
    private int convert(int idSpreadsheet)
    {
        // -1 is returned when the id has no chart equivalent.
        int idChart = -1;

        // find the corresponding chart command
        for(int i = 0; i < s_conversion.length; i += 2)
        {
            // The table is flat pairs, so i steps by 2 and the first match wins. For example,
            // 0x400000EB yields 0x400000B0.
            if(s_conversion[i] == idSpreadsheet)
            {
                idChart = s_conversion[i+1];
                break;
            }
        }

        return idChart;
    }

    // The spreadsheet commands
    private static final int ID_Data_Source = 0x400000ED;
    private static final int ID_Design_Data = 0x400000EE;
    private static final int ID_Location = 0x400000F0;

    private static final int ID_Fmt_Obj_Arra_BringFwd = 0x400000F7;
    private static final int ID_Fmt_Obj_Arra_SendBack = 0x400000F8;

    private static final int IDM_SSCHART = 0x400000FE;

    /** A list of all the commands that need to be converted, as pairs of spreadsheet id and chart id. */
    private static final int[] s_conversion =
    {
        0x400000EB,    0x400000B0,
        0x400000EC,    0x400000B2,
        0x400000EF,    0x400000B3,
        0x400000F1,    0x400000B4,
        0x400000F2,    0x400000B5,
        0x400000F3,    0x400000B6,
        0x400000F4,    0x400000B7,
        0x400000F5,    0x400000B8,
        0x400000F6,    0x400000B9,
        0x400000F9,    0x400000BA,
        0x400000FA,    0x400000BB,
        0x400000FB,    0x400000BC,
        0x400000FC,    0x400000BD,
        0x400000FD,    0x400000BE
    };

    /**
     * This is refreshed by updateCommandUIInfo() and read by updateCommandUI().
     */
    public boolean m_bReportChart;            // Whether or not the current chart is a report chart.
}
