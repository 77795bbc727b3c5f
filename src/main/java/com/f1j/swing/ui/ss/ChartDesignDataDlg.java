/*
 * Lets a designer set the simulated data for a report chart: the number of series and points and
 * the minimum and maximum values. init copies the four values from the report data into text
 * fields. set parses them back and stores them with setSimulatedData, turning any failure into one
 * prepared dialog exception tied to a field. The two radio buttons for choosing the data kind are
 * hidden.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.ChartGraphicReportData;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog for designer to edit and persist simulated data for reports.
 */
public class ChartDesignDataDlg extends Dialog {
    /**
     * The report data that init reads from and set writes to.
     */
    private ChartGraphicReportData m_reportData;
    private JRadioButton m_rdoUseCache;
    private JRadioButton m_rdoFixed;
    private JTextField m_txtNumSeries;
    private JTextField m_txtNumPoints;
    private JTextField m_txtMinimum;
    private JTextField m_txtMaximum;
    private JPanel m_pnlFixed;

    /**
     * Constructor
     * 
     * @param jBook
     *            the book control for the dialog
     * @param reportData
     *            the reportData providing the current simulated data
     */
    public ChartDesignDataDlg(JBook jBook, ChartGraphicReportData reportData) {
        super(jBook, true, 1073741850);
        m_reportData = reportData;
    }

    /**
     * @see com.f1j.swing.ui.DialogBase#initLayout()
     */
    protected void initLayout() {
        super.initLayout();
        m_rdoUseCache = getJRadioButton(1073872911);
        m_rdoFixed = getJRadioButton(1073872912);
        m_txtNumSeries = getJTextField(1073872915);
        m_txtNumPoints = getJTextField(1073872917);
        m_txtMinimum = getJTextField(1073872919);
        m_txtMaximum = getJTextField(1073872921);
        m_pnlFixed = getJPanel(1073872913);
        // These options are not supported and stay hidden.
        m_rdoUseCache.setVisible(false);
        m_rdoFixed.setVisible(false);
    }

    /**
     * @see com.f1j.swing.ui.DialogBase#enableComponents()
     */
    protected void enableComponents() {
    }

    /**
     * @see com.f1j.swing.ui.DialogBase#getFocusControl()
     */
    protected JComponent getFocusControl() {
        // Focus starts on the series count field.
        return m_txtNumSeries;
    }

    /**
     * @see com.f1j.swing.ui.DialogBase#init()
     */
    public void init() {
        // Values are shown with Integer and Double toString, so a minimum of zero appears as
        // "0.0".
        m_txtNumSeries.setText(Integer.toString(m_reportData.getSimulatedNumSeries()));
        m_txtNumPoints.setText(Integer.toString(m_reportData.getSimulatedNumPoints()));
        m_txtMinimum.setText(Double.toString(m_reportData.getSimulatedFixedDataMin()));
        m_txtMaximum.setText(Double.toString(m_reportData.getSimulatedFixedDataMax()));
    }

    /**
     * @see com.f1j.swing.ui.DialogBase#set()
     */
    public void set() throws Throwable {
        // Before each parse, the exception is pointed at the field about to be parsed, so a parse
        // failure is reported against that field. Example: with series "3" and points "abc", the
        // failure happens while it points at the points field.
        DialogDataException dialogDataException = createDialogDataException();
        try {
            dialogDataException.init(m_txtNumSeries, Resources.class,
                    1073741853);
            int numSeries = text2Int(m_txtNumSeries);
            dialogDataException.init(m_txtNumPoints, Resources.class,
                    1073741853);
            int numPoints = text2Int(m_txtNumPoints);
            dialogDataException.init(m_txtMinimum, Resources.class, 1073741853);
            double min = text2Double(m_txtMinimum);
            dialogDataException.init(m_txtMaximum, Resources.class, 1073741853);
            double max = text2Double(m_txtMaximum);
            // A series count outside 1 to 100, such as 0 or 101, points the exception at the
            // series field; any other count points it at the points field. This last init decides
            // the field and message reported if setSimulatedData fails.
            if (!(numSeries >= 1 && numSeries <= 100)) {
                dialogDataException.init(m_txtNumSeries, Resources.class,
                        1073741851);
            } else {
                dialogDataException.init(m_txtNumPoints, Resources.class,
                        1073741852);
            }
            m_reportData.setSimulatedData(numSeries, numPoints, min, max, true);
        } catch (Throwable t) {
            // report any failure through the prepared dialog exception
            throw dialogDataException;
        }
    }
}
