/*
 * Edits a chart's 3D view settings (elevation, rotation, perspective distance, height ratio,
 * right-angle view and auto-scaling) through dialog fields, and mirrors each edit on a small
 * private sample chart before anything reaches the real model. init copies the model into the
 * fields through get, and set copies the fields back under the model's lock, range-checking each
 * value. Holding one of the six plus or minus buttons starts a background thread that, every 200
 * milliseconds, steps the matching field on the Swing event thread, clamps all fields and redraws
 * the sample until the button is released. The same field-to-model routine drives both the sample
 * refresh and the final commit.
 */
package com.f1j.swing.ui.chart;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel3D;
import com.f1j.chart.DataSource;
import com.f1j.chart.Format;
import com.f1j.chart.Helpers;
import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.engine.chart.JChart;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;
import com.f1j.util.Value;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Class for the 3d view dialog.
 */

public class
        View3DDlg
        extends Dialog
        implements Runnable, MouseListener {
    // Instance data ------------------------------------------------------------

    // Controls
    private JCheckBox m_chkRightAngle;
    private JCheckBox m_chkAutoScaling;
    private JTextField m_txtHeightRatio;
    private JTextField m_txtElevation;
    private JTextField m_txtRotation;
    private JTextField m_txtDistance;
    private JButton m_btnElevationPlus;
    private JButton m_btnElevationMinus;
    private JButton m_btnRotationPlus;
    private JButton m_btnRotationMinus;
    private JButton m_btnPerspectivePlus;
    private JButton m_btnPerspectiveMinus;
    private JButton m_btnDefault;
    private JButton m_btnAnimate;
    private JPanel m_pnlHeightRatio;
    private JPanel m_pnlPerspective;

    /**
     * Preview chart built in the constructor, handed to the layout by createCustomControl,
     * refreshed from the fields by updateSample and reset by setDefaults; the real model is never
     * drawn here.
     */
    private JChart m_sampleJChart;

    /**
     * Step sizes applied per tick while a button is held, so rotation moves 10 degrees each tick.
     */
    private static final int kRotationIncrement = 10;
    private static final int kElevationIncrement = 5;
    private static final int kDistanceIncrement = 5;
    /**
     * Volatile because the event thread writes it in mousePressed and the stepping thread writes
     * it in run; a new stepping thread starts only while this is false and no button is recorded
     * as held.
     */
    private volatile boolean m_bIsIncrementRun;
    /**
     * Button currently held, or null when none is; set on press, cleared on release, and read by
     * the stepping loop on every pass to decide whether to keep going.
     */
    private volatile Object m_btnSourceIncrement;

    // Constructor --------------------------------------------------------------

    /**
     * Creates a 3D view dialog for charts.
     *
     * @param parent     parent panel
     * @param chartModel The chart model.
     */
    public
    View3DDlg(Panel parent, ChartModel chartModel) {

        super(parent, chartModel, true, 1073741929);
        // createSample reads the chart type from m_chartModel, so it can only run after the
        // superclass constructor has returned.
        m_sampleJChart = createSample();
    }

    // @overrides ---------------------------------------------------------------

    protected void
    initLayout() {

        super.initLayout();
        // Each control is fetched from the built layout by its resource ID, so these lookups need
        // super.initLayout to have run first.
        m_chkRightAngle = getJCheckBox(1073873168);
        m_chkAutoScaling = getJCheckBox(1073873167);
        m_txtHeightRatio = getJTextField(1073873171);
        m_txtElevation = getJTextField(1073873154);
        m_txtRotation = getJTextField(1073873162);
        m_txtDistance = getJTextField(1073873159);
        m_btnElevationPlus = getJButton(1073873151);
        m_btnElevationMinus = getJButton(1073873152);
        m_btnRotationPlus = getJButton(1073873164);
        m_btnRotationMinus = getJButton(1073873165);
        m_btnPerspectivePlus = getJButton(1073873157);
        m_btnPerspectiveMinus = getJButton(1073873156);
        m_btnDefault = getJButton(1073873174);
        m_pnlHeightRatio = getJPanel(1073873169);
        m_pnlPerspective = getJPanel(1073873155);
        ((com.f1j.swing.tools.JButton) getCancelButton()).setText(getImplString(1073741930));
        m_btnAnimate = getJButton(1073873175);
        //hide the button since it is not implemented yet
        m_btnAnimate.setVisible(false);
        // The step buttons work through mouse press and release rather than action events, which
        // is what lets a held button repeat.
        initIncrementButtons();
    }

    public JComponent
    createCustomControl(RscDialog rscDialog) {

        // Only the slot with this ID receives the sample chart; every other custom control comes
        // from the superclass.
        if (rscDialog.m_nID == 1073872922)
            return m_sampleJChart;
        else
            return super.createCustomControl(rscDialog);
    }
    // Interface: ActionListener -------------------------------------------------------

    public void
    actionPerformed(ActionEvent event) {

        Object source = event.getSource();

        // Either checkbox re-clamps all fields because the rotation bounds depend on the
        // right-angle flag, then refreshes the sample and the enabled state.
        if (source == m_chkAutoScaling) {
            checkBounds();
            updateSample();
            enableComponents();
        } else if (source == m_chkRightAngle) {
            checkBounds();
            updateSample();
            enableComponents();
        } else if (source == m_btnDefault) {
            // Resets only the sample's 3D model and reloads the fields from it; the real chart
            // changes only when set runs.
            setDefaults();
            updateSample();
            enableComponents();
        } else if (source == m_btnAnimate)
            toggleAnimate();

        super.actionPerformed(event);
    }
    // Interface: MouseListener -------------------------------------------------------

    public void
    mouseClicked(MouseEvent e) {
    }

    public void
    mouseEntered(MouseEvent e) {
    }

    public void
    mouseExited(MouseEvent e) {
    }

    public void
    mousePressed(MouseEvent e) {

        Object source = e.getSource();

        // A press is ignored while an earlier thread is still winding down; the flag is set here,
        // before the thread starts, so two quick presses cannot start two threads.
        if (!m_bIsIncrementRun && (m_btnSourceIncrement == null)) {
            stopAnimate();
            m_btnSourceIncrement = source;
            m_bIsIncrementRun = true;
            Thread thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    public void
    mouseReleased(MouseEvent e) {
        // Clearing the held button ends the stepping loop after its current tick.
        m_btnSourceIncrement = null;
    }

    public void
    run() {

        m_bIsIncrementRun = true;

        // keep stepping while an increment button is held down
        while (m_btnSourceIncrement != null) {
            try {
                // Snapshot of the held button, so the task on the event thread sees one value even
                // if a release clears the field meanwhile.
                final Object source = m_btnSourceIncrement;
                // One-element array lets the anonymous task report back whether it actually
                // stepped, since it cannot assign to a local variable.
                final boolean[] bStepped = {true};

                // invokeAndWait runs each step on the event thread and blocks until it finishes,
                // so ticks never pile up and the Swing controls are only touched on that thread.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        if (source == m_btnElevationPlus)
                            incrementElevation(true, kElevationIncrement);
                        else if (source == m_btnElevationMinus)
                            incrementElevation(false, kElevationIncrement);
                        else if (source == m_btnRotationPlus)
                            incrementRotation(true, kRotationIncrement);
                        else if (source == m_btnRotationMinus)
                            incrementRotation(false, kRotationIncrement);
                        else if (source == m_btnPerspectivePlus)
                            incrementDistance(true, kDistanceIncrement);
                        else if (source == m_btnPerspectiveMinus)
                            incrementDistance(false, kDistanceIncrement);
                        else {
                            // For example, if the release cleared the field between the loop test
                            // and the snapshot, source is null, nothing steps and the loop stops.
                            bStepped[0] = false;
                            return;
                        }

                        // All four fields are clamped, not just the stepped one, and updateSample
                        // then pushes them into the sample chart.
                        checkBounds();
                        updateSample();
                    }
                });

                if (!bStepped[0])
                    break;

                // With 200 milliseconds between ticks, holding rotation plus turns the view about
                // 50 degrees per second.
                Thread.sleep(200);
            }
            catch (Exception exception) {
                // Any failure, interruption included, is only logged; the loop carries on while
                // the button stays held.
                Debug.logExceptionAndAssert(exception);
            }
        }

        // Clearing the flag lets the next press start a fresh stepping thread.
        m_bIsIncrementRun = false;
        checkAnimate();
    }
    // Interface: WindowListener ------------------------------------------------------

    public void
    windowClosed(WindowEvent e) {

        stopAnimate();
        super.windowClosed(e);
    }
    // Protected ----------------------------------------------------------------------

    protected void
    enableComponents() {

        // Reads the 3D model's capabilities together with the two checkbox states and sets which
        // controls can be used.
        ChartModel3D model3D = m_chartModel.getChartModel3D();
        boolean bIsAutoScaling = m_chkAutoScaling.isSelected();
        boolean bIsRightAngleView = m_chkRightAngle.isSelected();
        boolean bIsPerspective = model3D.usesPerspective();
        boolean bUsesAutoScaling = model3D.usesAutoScaling();
        // True when the right-angle box is checked or the model offers no perspective; in that
        // case the perspective panel is hidden.
        boolean bPerspective =
                bIsRightAngleView || !bIsPerspective;


        m_chkRightAngle.setEnabled(bIsPerspective);
        // Auto-scaling can be toggled only when the model supports it and bPerspective holds.
        m_chkAutoScaling.setEnabled(bUsesAutoScaling && bPerspective);

        // Height ratio is editable unless all three hold: the model supports auto-scaling, the box
        // is checked and bPerspective is true; with right-angle and auto-scaling both checked it
        // is disabled.
        enablePanel(m_pnlHeightRatio, !bUsesAutoScaling || !bIsAutoScaling || !bPerspective);
        m_pnlPerspective.setVisible(!bPerspective);
    }

    public void
    init() {

        get(m_chartModel);
        // Fields are loaded from the real model first, so the sample then starts out showing the
        // same view.
        updateSample();
    }

    public void
    set()
            throws Throwable {
        set(m_chartModel);
    }
    // Private ------------------------------------------------------------------------

    private boolean m_bIsAnimate;
    private boolean m_bRotatePlus = true;
    private boolean m_bElevatePlus = true;

    private void
    checkAnimate() {
    }

    private void
    checkBounds() {

        // Each getter falls back to a default when the text does not parse, and each check writes
        // the clamped value back, so afterwards all four fields hold in-range integers.
        checkElevation(getElevationInput());
        checkRotation(getRotationInput());
        checkDistance(getDistanceInput());
        checkHeightRatio(getHeightRatioInput());
    }

    private void
    checkDistance(int nDistance) {

        int distance = Helpers.checkDistanceBounds(nDistance);
        m_txtDistance.setText(Integer.toString(distance));
    }

    private void
    checkElevation(int nElevation) {

        int elevation = Helpers.checkElevationBounds(nElevation,
                m_chartModel.getChartType());
        m_txtElevation.setText(Integer.toString(elevation));
    }

    private void
    checkHeightRatio(int nHeightRatio) {

        int heightRatio = Helpers.checkHeightRatioBounds(nHeightRatio);
        m_txtHeightRatio.setText(Integer.toString(heightRatio));
    }

    private void
    checkRotation(int nRotation) {

        // Rotation bounds depend on the chart type and on whether perspective is on, which is the
        // inverse of the right-angle box.
        int rotation =
                Helpers.checkRotationBounds(nRotation,
                        m_chartModel.getChartType(),
                        !(m_chkRightAngle.isSelected()));

        m_txtRotation.setText(Integer.toString(rotation));
    }

    private JChart
    createSample() {

        JChart chart = new JChart();
        // The lock is held while the sample is configured and is released in finally, even when a
        // setter throws F1Exception.
        chart.getLock();

        try {
            int nResolution = chart.getToolkit().getScreenResolution();
            // The sample is about 1.25 inches square; at 96 dots per inch that is 96 * 125 / 100 =
            // 120 pixels per side.
            Dimension dimension =
                    new Dimension(nResolution * 125 / 100, nResolution * 125 / 100);
            chart.setPreferredSize(dimension);
            chart.setSize(dimension);

            ChartModel chartModel = chart.getChartModel();
            ChartModel3D model3D = chartModel.getChartModel3D();
            DataSource dataSource = chartModel.getDataSource();

            chartModel.setChartType(m_chartModel.getChartType());

            // One series of three descending values, 3, 2 and 1.
            dataSource.setSeriesCount(1);
            dataSource.setDataPointCount(0, 3);
            dataSource.setDataPointValue(0, 0, 0, newValue(3.0));
            dataSource.setDataPointValue(0, 1, 0, newValue(2.0));
            dataSource.setDataPointValue(0, 2, 0, newValue(1.0));

            chartModel.setAllowSelections(false);
            chartModel.set3Dimensional(true);

            chartModel.setAxisVisible((short) 1, 0, false);
            chartModel.setAxisVisible((short) 0, 0, false);
            chartModel.setMajorGridVisible((short) 1, 0, false);
            // Auto scaling is switched off and the range is fixed at 0 to 4, so the sample keeps
            // one scale whatever the view settings.
            chartModel.setAxisScaleAutoMinimum((short) 1, 0, false);
            chartModel.setAxisScaleAutoMaximum((short) 1, 0, false);
            chartModel.setAxisScaleAutoMajorUnit((short) 1, 0, false);
            chartModel.setAxisScaleAutoMinorUnit((short) 1, 0, false);

            chartModel.setAxisScaleValueRange((short) 1, 0, 0.0, 4.0);
            chartModel.setAxisScaleMajorUnit((short) 1, 0, 1.0);
            chartModel.setAxisScaleMinorUnit((short) 1, 0, 1.0);

            // One Format object is configured twice: pattern 0 for the floor, then pattern 1 with
            // white foreground and background for the series.
            Format format = chartModel.createFormat();
            format.setPatternAuto(false);
            format.setPattern((short) 0);
            model3D.setFloorFormat(format);

            format.setPattern((short) 1);
            format.setPatternFG(0xffffff);
            format.setPatternBG(0xffffff);
            chartModel.setSeriesFormat(0, format);
        }
        catch (F1Exception exception) {
            // Inside assert, so the failure is logged only when assertions are enabled.
            assert com.f1j.util.Debug.logExceptionAndAssert(exception);
        }
        finally {
            chart.releaseLock();
        }

        return chart;
    }

    private void
    get(ChartModel chartModel) {

        ChartModel3D model3D = chartModel.getChartModel3D();

        // The right-angle box shows the inverse of the model's perspective flag.
        m_chkRightAngle.setSelected(!model3D.isPerspective());
        m_chkAutoScaling.setSelected(model3D.isAutoScaling());

        m_txtElevation.setText(Integer.toString(model3D.getElevation()));
        // Charts with axes take rotation from the 3D model; charts without axes use the start
        // angle. The test reads m_chartModel even when the sample is being loaded.
        m_txtRotation.setText(Integer.toString((m_chartModel.usesAxes()) ?
                model3D.getRotation() : chartModel.getStartAngle()));
        m_txtDistance.setText(Integer.toString(model3D.getDistance()));
        m_txtHeightRatio.setText(Integer.toString(model3D.getHeightRatio()));
    }

    private int
    getDistanceInput() {

        int distance;

        try {
            distance = text2Int(m_txtDistance);
        }
        catch (Throwable throwable) {
            // Fallbacks when a field does not parse: distance 30, elevation 15, height ratio 100,
            // rotation 20.
            distance = 30;
        }

        return distance;
    }

    private int
    getElevationInput() {

        int elevation;

        try {
            elevation = text2Int(m_txtElevation);
        }
        catch (Throwable throwable) {
            elevation = 15;
        }

        return elevation;
    }

    private int
    getHeightRatioInput() {

        int heightRatio;

        try {
            heightRatio = text2Int(m_txtHeightRatio);
        }
        catch (Throwable throwable) {
            heightRatio = 100;
        }

        return heightRatio;
    }

    private int
    getRotationInput() {

        int rotation;

        try {
            rotation = text2Int(m_txtRotation);
        }
        catch (Throwable throwable) {
            rotation = 20;
        }

        return rotation;
    }

    private void
    incrementDistance(boolean bPlus, int nIncrement) {

        int distance = getDistanceInput();
        // The raw sum or difference is clamped by checkDistance, so a step past the bound leaves
        // the field at the bound.
        checkDistance((bPlus) ? distance + nIncrement : distance - nIncrement);
    }

    private void
    incrementElevation(boolean bPlus, int nIncrement) {

        int elevation = getElevationInput();
        checkElevation((bPlus) ? elevation + nIncrement : elevation - nIncrement);
    }

    private void
    incrementRotation(boolean bPlus, int nIncrement) {

        // rotation wraps around the full circle except for chart type 4
        boolean bWrap = (m_chartModel.getChartType() != 4);
        int rotation = getRotationInput();

        // With wrapping, 355 + 10 = 365 becomes 5, and 5 - 10 = -5 becomes 355; exactly 360 and
        // exactly 0 are left as they are. Chart type 4 skips wrapping and relies on checkRotation
        // to clamp.
        if (bPlus) {
            rotation += nIncrement;

            if (bWrap && (rotation > 360))
                rotation -= 360;
        } else {
            rotation -= nIncrement;

            if (bWrap && (rotation < 0))
                rotation += 360;
        }

        checkRotation(rotation);
    }

    private void
    initIncrementButtons() {

        // Zero margins so the icon fills the small button; each button gets the mouse listener
        // that starts and stops stepping.
        Insets insets = new Insets(0, 0, 0, 0);
        RscBase rscBase = getResources();

        m_btnElevationPlus.setIcon(RscImageFactory.getImageIcon
                (rscBase, 1073741931,
                        m_btnElevationPlus.getBackground()));
        m_btnElevationPlus.setMargin(insets);
        m_btnElevationPlus.addMouseListener(this);

        m_btnElevationMinus.setIcon(RscImageFactory.getImageIcon
                (rscBase, 1073741932,
                        m_btnElevationMinus.getBackground()));
        m_btnElevationMinus.setMargin(insets);
        m_btnElevationMinus.addMouseListener(this);

        m_btnRotationPlus.setIcon(RscImageFactory.getImageIcon
                (rscBase, 1073741933,
                        m_btnRotationPlus.getBackground()));
        m_btnRotationPlus.setMargin(insets);
        m_btnRotationPlus.addMouseListener(this);

        m_btnRotationMinus.setIcon(RscImageFactory.getImageIcon
                (rscBase, 1073741934,
                        m_btnRotationMinus.getBackground()));
        m_btnRotationMinus.setMargin(insets);
        m_btnRotationMinus.addMouseListener(this);

        m_btnPerspectivePlus.setIcon(RscImageFactory.getImageIcon
                (rscBase, 1073741935,
                        m_btnPerspectivePlus.getBackground()));
        m_btnPerspectivePlus.setMargin(insets);
        m_btnPerspectivePlus.addMouseListener(this);

        m_btnPerspectiveMinus.setIcon(RscImageFactory.getImageIcon
                (rscBase, 1073741936,
                        m_btnPerspectiveMinus.getBackground()));
        m_btnPerspectiveMinus.setMargin(insets);
        m_btnPerspectiveMinus.addMouseListener(this);
    }

    private Value
    newValue(double nativeValue) {

        Value value = new Value();
        value.setValue(nativeValue);

        return value;
    }

    private void
    set(ChartModel chartModel)
            throws Throwable {
        // Serves both the sample refresh and the final commit; the lock is released in finally on
        // every path.
        chartModel.getLock();

        try {
            ChartModel3D model3D = chartModel.getChartModel3D();
            short chartType = chartModel.getChartType();

            // The old perspective flag is kept so a rejected value can restore it; the new flag is
            // applied first because the rotation limits below depend on it.
            boolean bWasPerspective = model3D.isPerspective();
            boolean bPerspective = !m_chkRightAngle.isSelected();
            model3D.setPerspective(bPerspective);

            DialogDataException dataException = createDialogDataException();

            try {
                // elevation limits depend on chart type,
                // rotation limits also on perspective
                int nMin =
                        Helpers.get3DElevationLimit(true, chartType);
                int nMax =
                        Helpers.get3DElevationLimit(false, chartType);
                // Each init runs before its parse and setter, so an F1Exception from text2Int or
                // the setter is reported against the field and range being handled; values already
                // set before the failure stay in the model.
                dataException.init(this, m_txtElevation, nMin, nMax);

                model3D.setElevation(text2Int(m_txtElevation));

                nMin =
                        Helpers.get3DRotationLimit(true, chartType, bPerspective);
                nMax =
                        Helpers.get3DRotationLimit(false, chartType, bPerspective);

                // rotation does not accept decreasing ranges
                if (nMin > nMax) {
                    // When the minimum exceeds the maximum, the range message is replaced by a
                    // fixed resource message.
                    dataException.init(m_txtRotation, Resources.class, 1073741838);
                } else {
                    dataException.init(this, m_txtRotation, nMin, nMax);
                }

                int nAngle = text2Int(m_txtRotation);

                // As in get, m_chartModel decides between rotation and start angle even when the
                // sample is the target.
                if (m_chartModel.usesAxes())
                    model3D.setRotation(nAngle);
                else
                    chartModel.setStartAngle(nAngle);

                // Distance is accepted in 20 to 2000 and height ratio in 5 to 500, whatever the
                // chart type.
                dataException.init(this, m_txtDistance, 20, 2000);
                model3D.setDistance(text2Int(m_txtDistance));

                dataException.init(this, m_txtHeightRatio, 5, 500);
                model3D.setHeightRatio(text2Int(m_txtHeightRatio));
            }
            catch (F1Exception e) {
                model3D.setPerspective(bWasPerspective);
                throw dataException;
            }

            // Auto-scaling is written only after every numeric value has been accepted.
            model3D.setAutoScaling(m_chkAutoScaling.isSelected());
        }
        finally {
            chartModel.releaseLock();
        }
    }

    private void
    setDefaults() {

        // Only the sample's 3D model is reset; the defaults then flow into the fields through get.
        ChartModel chartModel = m_sampleJChart.getChartModel();
        ChartModel3D model3D = chartModel.getChartModel3D();

        model3D.toDefaults();
        get(chartModel);
    }

    private void
    startAnimate() {
    }

    private void
    stopAnimate() {
    }

    private void
    toggleAnimate() {
    }

    private void
    updateSample() {

        try {
            set(m_sampleJChart.getChartModel());
        }
        catch (Throwable throwable) {
            // Errors while updating the preview are only logged, and only when assertions are
            // enabled, since the logging call sits inside assert.
            assert Debug.logException(throwable, "View3DDlg Error:");
        }
    }
}
