package com.f1j.drawing;

import com.f1j.impl.paint.RWFill;
import com.f1j.impl.paint.RWPen;

/**
 * Reader and writer view of the fill, line and shadow of a shape or chart element.
 */
public interface RWShapeProperties extends com.f1j.util.Disposable
{
    public boolean isFillUsed();

    public boolean isLineUsed();

    public RWFill getFill();

    public RWPen getPen();

    public boolean isShadow();

    public void setShadow(boolean bShadow);

    /**
     * True when the fill and line are the element's defaults, so they need not be written.
     */
    public boolean isDefaultFormat();

    /**
     * Sets the defaults that Excel 2007 files assume for properties they leave out.
     */
    public void setExcel2007ShapePropertiesDefaults();
}
