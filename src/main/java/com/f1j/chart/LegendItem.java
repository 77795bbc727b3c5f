package com.f1j.chart;

import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;

/**
 * Model side of one legend entry. LegendInfo.init reads each one through Legend.getItem and passes
 * it to a LegendItemInfo, which holds that entry's size and position during layout.
 */
public interface LegendItem {

    /**
     * Deletes this Legend Item.
     */
    void delete();

    /**
     * Returns the line style of this Legend Item.
     *
     * @return
     *      The LineStyle object that is associated with this Legend Item.
     */
    LineStyle getLineStyle();

    /**
     * Returns the Format object for this Legend Item.
     *
     * @return
     *      A reference to the Format object for this Legend Item.
     */
    Format getFormat() throws F1Exception;

    /**
     * Sets the format for this Legend Item.
     * 
     * @param format
     *      The Format object to apply to this Legend Item.
     * @throws F1Exception
     *      If the format cannot be set.
     */
    void setFormat(Format format) throws F1Exception;

    /**
     * Returns the Fill object of this Legend Item.
     * 
     * @return
     *      A reference to the Fill object that is associated with 
     *      the Legend Item.
     */
    Fill getFill();

    /**
     * Returns the index of this Legend Item.
     *
     * @return
     *      The index of this legend item.
     */
    int getIndex();

    /**
     * Returns the automatic marker index used by this Legend Item.
     * 
     * @return
     *      The index of the marker used by this Legend item.
     */
    int getAutoMarkerIndex();

    /**
     * Returns the automatic line width used by this Legend Item.
     * 
     * @return
     *      The line width used by this Legend item.
     */
    int getAutoLineWidth();

    /**
     * Returns the automatic palette index used by this Legend Item.
     *
     * @return
     *      The index in the Palette used by this Legend item.
     */
    int getAutoPaletteIndex();

    /**
     * Returns the Label object for this Legend Item.
     *
     * @return
     *      A reference to the Label object for this Legend Item.
     */
    Label getLabel();

    /**
     * Returns whether or not the Legend Item key is a line.
     * 
     * @return
     *       A flag that indicates whether the Legend Item is a key line.
     * @see LegendItem#isKeyWide
     */
    boolean isKeyLine();

    /**
     * Returns whether or not the Legend Item key is wide.
     * 
     * @return
     *      A flag that indicates whether the Legend Item is a key wide.
     * @see LegendItem#isKeyLine
     */
    boolean isKeyWide();

    /**
     * Returns the Marker object for this Legend Item.
     *
     * @return
     *      A reference to the Marker object for this Legend Item.
     */
    Marker getMarker();

    /**
     * Returns the type of legend item.
     */
    short getType();

    /**
     * Returns the MFTextStyle that is used by this Legend Item.
     * @return
     *      A reference to the MFTextStyle object that is applied to
     *      this Legend Item.
     */
    MFTextStyle getTextStyle();

    /**
     * Writes the value of this Legend Item into the given buffer.
     * @param buffer
     *      The FormatBuffer to write into.
     * @return
     *      The FormatBuffer holding the value.
     */
    FormatBuffer valueToBuffer(FormatBuffer buffer);

    /**
     * Reports whether this item uses markers; getMarker and getAutoMarkerIndex give the marker
     * itself.
     */
    boolean usesMarkers();
}
