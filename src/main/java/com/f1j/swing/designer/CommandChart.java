/*
 * Carries out page setup, print, print preview and delete for a chart that is the only selected
 * shape in the book's drawing. updateCommandUIInfo looks up that chart and caches its model and
 * UIHelper, and it validates the helper. onCommand and updateCommandUI then read only this cache,
 * so they act on the chart selected at the last refresh. When there is no such chart, the helper
 * is null and every command reports false.
 */
package com.f1j.swing.designer;

import com.f1j.chart.ChartModel;
import com.f1j.chart.UIHelper;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeRange;
import com.f1j.ss.FcChart;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.ui.chart.PageSetupDlg;
import com.f1j.util.F1Exception;

import java.awt.Component;

public class CommandChart extends CommandBase {

    /**
     * Both fields are null when no lone chart is selected; only updateCommandUIInfo writes them.
     */
    private ChartModel m_chartModel;
    private UIHelper m_uiHelper;

    CommandChart( JBookEditorBase editor ){
        super( editor );
    }


    boolean onCommand( int nID, int index, Component ui ) throws Throwable {
        boolean result = true;
        switch ( nID ){

            case 1073742043: // page setup
                // Each case does its work only when a helper exists and supports the action;
                // otherwise it returns false and does nothing. For example, print with no chart
                // selected returns false and nothing is printed.
                if ( hasUIHelper() && m_uiHelper.isPrintSupported() ){
                    showDialog( new PageSetupDlg( jBook() , m_chartModel ));
                }else{
                    result = false;
                }
                break;

            case 1073742051: // print
                if ( hasUIHelper() && m_uiHelper.isPrintSupported() ){
                    // The boolean argument is the only difference between the print case (true)
                    // and the print preview case (false).
                    m_uiHelper.print( true );
                }else{
                    result = false;
                }
                break;

            case 1073742165: // print preview
                if ( hasUIHelper() && m_uiHelper.isPrintSupported() ){
                    m_uiHelper.print( false );
                }else{
                    result = false;
                }
                break;

            case 1073742064: // delete objects
                if ( hasUIHelper() && m_uiHelper.isDeleteSupported() ){
                    m_uiHelper.delete();
                }else{
                    result = false;
                }
                break;

            default:
                result = false;

        }
        return result;
    }


    boolean updateCommandUI( CommandUI ui, Component invoker ){
        boolean result = true;
        boolean bDispatch = true;

        switch ( ui.m_nID ){

            case 1073742064: // delete objects
                ui.m_bEnabled = hasUIHelper() && m_uiHelper.isDeleteSupported();
                break;

            default:
                bDispatch = false;
                break;

        }
        // True only for delete objects, and only when it ended up both enabled and visible; every
        // other ID returns false and leaves ui as it was.
        result = bDispatch && ui.m_bEnabled && ui.m_bVisible;
        return result;
    }

    void updateCommandUIInfo() throws Throwable {
        m_chartModel = getActiveChartModel();
        if ( m_chartModel != null ){
            m_uiHelper = m_chartModel.getUIHelper();
            m_uiHelper.validate();
        }else{
            m_uiHelper = null;
        }
    }


    private boolean hasUIHelper(){
        return m_uiHelper != null;
    }


    private ChartModel getActiveChartModel() throws F1Exception {
        FcChart chart = getActiveFcChart();
        return chart == null ? null : chart.getChartModel();
    }

    private FcChart getActiveFcChart() throws F1Exception {
        if ( jBook().hasDrawing() ){
            ShapeRange selected = drawing().getSelectedShapes();
            // A chart counts only when it is the single selected shape: two charts, or a chart
            // plus another shape, give null.
            if ( selected.getShapeCount() == 1 ){
                Shape shape = selected.getShape( 0 );
                if ( shape instanceof FcChart ){
                    return (FcChart)shape;
                }
            }
        }
        return null;
    }


}
