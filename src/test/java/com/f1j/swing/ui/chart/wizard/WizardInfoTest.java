/*
 * Checks that an F1Exception thrown by the finisher given to WizardInfo comes out of finish to the
 * caller. Two separate standalone chart models fill the first two arguments.
 */
package com.f1j.swing.ui.chart.wizard;

import com.f1j.swing.engine.chart.JChart;
import com.f1j.util.F1Exception;

import org.junit.Test;

public class WizardInfoTest {

    @Test(expected = F1Exception.class)
    public void aFinisherFailureReachesTheCaller() throws Exception {
        new WizardInfo(JChart.create(null, 300, 200).getChartModel(), JChart.create(null, 300, 200).getChartModel(),
                wi -> { throw new F1Exception("no room for the chart"); }).finish();
    }
}
