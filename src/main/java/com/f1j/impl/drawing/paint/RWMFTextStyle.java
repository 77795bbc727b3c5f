/*
 * Declares the view that MFTextStyle.getRWMFTextStyle returns: font access by index plus
 * alignment, reading-order and orientation accessors. Its setters return nothing, unlike
 * MFTextStyle's own setters.
 */
package com.f1j.impl.drawing.paint;

public interface RWMFTextStyle {
    void setFont(RWFont font);

    RWFont getFont(int fontNum);

    void setVerticalAlignment(int vertAlignment);

    int getVerticalAlignment();

    boolean isVerticalAlignmentAuto();

    void setHorizontalAlignment(int horizAlignment);

    int getHorizontalAlignment();

    boolean isHorizontalAlignmentAuto();

    void setReadingOrder(int readingOrder);

    int getReadingOrder();

    void setOrientationType(int orientationType);

    int getOrientationType();

    void setOrientationValue(int orientationValue);

    void setOrientationAuto(boolean autoOrientation);

    int getOrientationValue();

    boolean isOrientationAuto();
}
