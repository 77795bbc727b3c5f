package com.f1j.ss;

import com.f1j.util.FormatBase;

/**
 * The properties of a shape on a worksheet: how it follows its cells, and whether it is printed.
 */
public interface ShapePropertiesFormat extends FormatBase
{
    public ShapeAnchor.EPlacement getPlacementStyle();

    public void setPlacementStyle(ShapeAnchor.EPlacement placement);

    public boolean isPrintObject();

    public void setPrintObject(boolean bPrint);

    public static final ShapePropertiesFormat.EProperty ePlacement = new ShapePropertiesFormat.EProperty();
    public static final ShapePropertiesFormat.EProperty ePrintObject = new ShapePropertiesFormat.EProperty();

    static final class EProperty extends FormatBase.EProperty
    {
        /**
         * The counter is shared by all EProperty instances, so each call to getNextPosition
         * returns the next integer from 0 onward, whichever instance calls it.
         */
        private static int m_nCounter = 0;

        public int getNextPosition()
        {
            return m_nCounter++;
        }
    } // end EProperty
}
