package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * The API of the 3-D view of a plot: rotation, elevation, perspective, the depth and height of the
 * plot, and the format of its floor. Angles are in degrees and ratios in percent.
 */
public interface ChartModel3D {

    int getDepthRatio();

    int getDistance();

    int getElevation();

    int getHeightRatio();

    int getRotation();

    int getZGapRatio();

    boolean isAutoScaling();

    boolean isClustered();

    boolean isPerspective();

    void setAutoScaling(boolean bAutoScaling);

    void setClustered(boolean bClustered);

    void setDepthRatio(int nDepthRatio) throws F1Exception;

    void setDistance(int nDistance) throws F1Exception;

    void setElevation(int nElevation) throws F1Exception;

    void setFloorFormat(Format format) throws F1Exception;

    void setHeightRatio(int nHeightRatio) throws F1Exception;

    void setPerspective(boolean bPerspective);

    void setRotation(int nRotation) throws F1Exception;

    void setZGapRatio(int nZGapRatio) throws F1Exception;

    /**
     * Sets every 3-D view option back to its default.
     */
    void toDefaults();

    /**
     * Returns true if the chart type takes auto scaling.
     */
    boolean usesAutoScaling();

    /**
     * Returns true if the chart type takes perspective.
     */
    boolean usesPerspective();
}
