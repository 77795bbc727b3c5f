package com.f1j.ss;

/**
 * A form control model with a scroll bar, whose settings are kept in the file's scroll bar
 * subrecord: value, range, increment, page, orientation, width and drawing flags.
 */
public interface ScrollableFormControl
{
    short getScrollbarValue();
    short getScrollbarMinValue();
    short getScrollbarMaxValue();
    short getScrollbarIncrement();
    short getScrollbarPage();
    boolean getScrollbarIsHorizontal();
    short getScrollbarWidth();
    boolean getScrollbarIsDraw();
    boolean getScrollbarIsDrawSliderOnly();
    boolean getScrollbarIsTrackElevator();
    boolean getScrollbarIsNo3D();
    void setScrollbarValue(short value);
    void setScrollbarMinValue(short value);
    void setScrollbarMaxValue(short value);
    void setScrollbarIncrement(short value);
    void setScrollbarPage(short value);
    void setScrollbarIsHorizontal(boolean value);
    void setScrollbarWidth(short value);
    void setScrollbarIsDraw(boolean value);
    void setScrollbarIsDrawSliderOnly(boolean value);
    void setScrollbarIsTrackElevator(boolean value);
    void setScrollbarIsNo3D(boolean value);
}
