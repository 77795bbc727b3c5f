package com.f1j.chart;

/**
 * Read and write access to the 3-D view of a plot, in the terms of the file formats: X rotation is
 * the elevation, Y rotation the rotation, perspective the distance, and right-angled axes mean no
 * perspective.
 */
public interface RWThreeD {

    int getDepthPercent();

    int getHeightPercent();

    int getPerspective();

    int getXRotation();

    int getYRotation();

    boolean isRightAngle();
}
