package com.f1j.chart;

/**
 * The 3-D view of a plot as layout reads it: rotation, elevation, distance, the height, depth and
 * gap ratios in percent, and whether the view uses perspective, clusters the bars, scales itself
 * to the plot and fills the plot with its world.
 */
public interface Threed {

    boolean doAutoScaling();

    boolean doClustered();

    boolean doUsePerspective();

    boolean doWorldFillPlot();

    ChartModel3D getAPI();

    int getDepthRatio();

    int getDistance();

    int getElevation();

    int getHeightRatio();

    int getRotation();

    int getZGapRatio();
}
