/*
 * Supplies one fixed image data string through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class MediumWood implements GIFData
{

    private static final String MediumWoodData = "";

    /**
     * Every call returns the same shared constant.
     */
    public String getGifData()
    {
        return MediumWoodData;
    } // getGifData()

} // class
