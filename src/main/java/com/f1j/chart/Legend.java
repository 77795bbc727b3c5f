/*
 * Interface for a chart legend built on Label: its items and names, placement, key placement and
 * type, twips size and position, visibility, and layout validation.
 */
package com.f1j.chart;

import com.f1j.impl.paint.Rectangle;

public interface Legend
    extends Label
{
    void delete();

    int getItemCount();

    LegendItem getItem(int nIndex);

    String[] getNames();

    short getPlacement();

    short getKeyPlacement();

    short getType();

    Rectangle getTwipsCoordinates();

    boolean isKeyAreaWide();

    boolean isVertical();

    boolean isVisible();

    void setPlacement(short sPlacement);

    void setTwipsDimensions(int iWidth, int iHeight);

    void setVisible(boolean bVisible);

    void updateForManualSizeFromLayout();

    void validate();
}
