package com.f1j.swing.ui.ss.report;

import com.f1j.ss.Book;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.swing.tools.PropertiesPanel;
import com.f1j.util.StringHelpers;

/**
 * Decides which property rows show an edit icon by comparing each value with its parameter's
 * default.
 */
public class RunReportModel implements  PropertiesPanel.PropertyIconsToShow  {



    private final ReportParameterCollection m_rpc;
    private PropertiesPanel m_panel ;

    RunReportModel( Book book ) {
        m_rpc = book.getReportParameterCollection( false );
    }



    public void setPropertiesPanel(PropertiesPanel panel) {
        m_panel = panel ;
    }



    /**
     * This method determines whether the edit icon should be shown next to the property value.
     * It returns false when there is no property with the name nominated, and also when the
     * value of the property equals the default value of the parameter.
     */
    public boolean showEditIcon( String propertyName, int index ) {
        boolean result = false;
        // Returns false until setPropertiesPanel has been called.
        if (propertyName != null && m_panel != null ) {
            final ReportParameter parameter = m_rpc.get( propertyName );
            if (parameter != null) {
                // Compares against the localized formatted default, the form the panel displays.
                result = !StringHelpers.equals( m_panel.getValueAt( index ), parameter.getFormattedDefaultValueLocal( ) );
            }
        }
        return result;
    }
}
