package com.f1j.swing.ui.chart.wizard;

import com.obvivio.util.Debug;
import com.obvivio.util.Version;
import com.f1j.chart.Chart;
import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.Format;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.engine.chart.JChart;
import com.f1j.swing.tools.Container;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Base class for all tabs.
 */
abstract class Tab extends com.f1j.swing.tools.Tab implements Constants {
    private JChart      m_sampleJChart;
    private TabDialog   m_dialog;

    /**
     * The sample JChart is built from the main dialog's sample model. Every tab's dialog must
     * therefore be a WizardDlg, or construction fails on the cast.
     */
    protected Tab(Container parent, int iTabID, int helpTopicID) { 
        super(parent, Resources.lockAndGetResources(parent.getGroup()));
        setResources(iTabID, helpTopicID);
        m_dialog = (TabDialog) getDialog();
        m_sampleJChart = JChart.create(getSampleChart());
    }
    
    /**
     * The tab ID also serves as its help topic ID.
     */
    protected Tab(TabDialog dialog, int id) {
        this(dialog, id, id);
    }
    
    protected TabDialog getTabDialog() {
        return m_dialog;
    }

    ChartModel getChartModel() {
        return m_dialog.getChartModel();
    }
    
    protected Panel getPanel() {
        return m_dialog.getPanel();
    }
    
    protected JChart getSample() {
        return m_sampleJChart;
    }
    
    /*
     * @see com.f1j.swing.tools.Tab#isModified()
     */
    public boolean isModified() {
        // Always reports a change, so this tab is never skipped as unmodified.
        return true;
    }

    /**
     * @see RscDialog#windowClosed()
     */
    protected void windowClosed() {
        // The sample is detached before it is destroyed. Afterwards getSample returns null, so
        // nothing may use it once the window has closed.
        remove(m_sampleJChart);
        m_sampleJChart.destroy();
        m_sampleJChart = null;
        super.windowClosed();
    }
    
    /**
     * Called after resizing the preview JChart to ensure that any
     * components that are sized relative to the size of the chart
     * will be re-sized correctly in JDK 1.1.
     */
    protected void checkValidate() {
        if (!Version.isJava2orBetter()) {
            assert Debug.actrace("Wizard Tab calling validate for JDK 1.1.x");
            validate();
        }
    }
    
    /**
     * Called to create a custom label that is the size of the sample preview.
     * These labels will be shown in place of the preview when an invalid
     * chart type is selected.
     * @param iLabelRscID   The id of the label.
     * @param jChart        The chart used for this tab's sample.
     */
    protected JLabel createCustomLabel(int iLabelRscID, JChart jChart) {
        JLabel lbl = new JLabel(getImplString(iLabelRscID));
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        // The size is copied once; later resizing of the chart does not carry over to the label.
        lbl.setPreferredSize(jChart.getPreferredSize());
        lbl.setOpaque(true);
        
        // fill with the chart's pattern color and border with its line color
        Format fmt = jChart.getChartModel().getChartFormat();
        Color  fg = new Color(fmt.getPatternFG());
        Color  bg = new Color(fmt.getLineColor());
        lbl.setBackground(fg);
        Border b = BorderFactory.createLineBorder(bg);
        lbl.setBorder(b);
        
        // Starts hidden and is shown only in place of the sample.
        lbl.setVisible(false);
        return lbl;
    }

    protected WizardDlg getMainDialog() {
        return (WizardDlg) m_dialog;
    }
    // *** Private methods ******************************************* // 

    private Chart getSampleChart() {
        return getSampleChartModel().getChart();
    }
    
    protected ChartModel getSampleChartModel() {
        return getMainDialog().getSampleChartModel();
    }
}
