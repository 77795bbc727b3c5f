package com.f1j.chart;

import com.f1j.office.CompatibilityMode;

/**
 * Static helpers that tell which chart features a compatibility mode allows. The chart features
 * of this product's own format, which the spreadsheet file formats cannot hold, need the current
 * product mode.
 */
public class Compatibility {

    /**
     * Returns true if a pie's data point label lines may be shown on a doughnut.
     */
    public static boolean allowsDataLabelLinesOnDoughnut(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if the label frequency of a category axis may be automatic.
     */
    public static boolean allowsAutoLabelFrequency(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if a pie plot may hold one pie for each series.
     */
    public static boolean allowsMultiplePies(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if a bar series may be shown as a line.
     */
    public static boolean allowsShowBarAsLine(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if an axis may show its adjacent axis.
     */
    public static boolean allowsShowAdjacentAxis(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if the base unit of a time scale may have an interval.
     */
    public static boolean allowsTimeBaseUnitInterval(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if chart titles may be given by formulas.
     */
    public static boolean usesFormulasInTitle(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if a study chart, a plot with several Y axes, may be created.
     */
    public static boolean canCreateStudyChart(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }

    /**
     * Returns true if a step chart may be created.
     */
    public static boolean canCreateStepChart(CompatibilityMode compatibilityMode) {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.ACTUATE_CURRENT_VERSION);
    }
}
