/*
 * Holds a line pen as four plain fields: a style code, a color value, a weight and an automatic
 * flag. The automatic state is style 1, color 64 and weight 0, set by setAuto(true) and the
 * no-argument constructor, while each single-field setter clears the flag. set writes all four at
 * once and reports whether any differed, and compare returns 0 only when the fields match. The
 * inner RWPenImpl adapts the pen to the RWPen interface, turning color objects into palette
 * indexes and weights into widths in EMUs.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.PenCompatibility;
import com.f1j.util.RWBase;

public class Pen extends AbstractPen implements PenCompatibility {

    private int m_iColor;
    private int m_iStyle;
    private int m_iWeight;
    private boolean m_bAuto;

    protected Pen(Pen other, CopyInfo ctx) {
        super(other, ctx);
    }

    @Override
    public Mutable newInstance(CopyInfo ctx) {
        return (Mutable) (new Pen(this, ctx));
    }

    @Override
    public void copy(Const original, CopyInfo ctx) {
        copy((Pen) original);
    }

    public Pen() {
        super();

        // Leaves the pen in its automatic state: style 1, color 64, weight 0.
        setAuto(true);
    }

    //
    // Constructor
    //
    public Pen(int iStyle, int iColor, int iWeight, boolean bAuto) {
        super();

        set(iStyle, iColor, iWeight, bAuto);
    }

    public static void checkStyle(int style) throws InvalidArgumentException {
        // Valid styles are 0 to 9 plus 255, which isNull reports as the null pen.
        if (style < 0 ||
                (style > 9 && style != 255))
            throw new InvalidArgumentException();
    }

    public static void checkWeight(int weight) throws InvalidArgumentException {
        if (weight < 0)
            throw new InvalidArgumentException();
    }

    public static void checkExcelWeight(int weight) throws InvalidArgumentException {
        // Accepts 0 to 3 inclusive, where checkWeight only rejects negatives.
        if (weight < 0 || weight > 3)
            throw new InvalidArgumentException();
    }

    //
    // Copy the specified Pen to this Pen
    //
    public void copy(Pen pen) {
        m_iColor = pen.m_iColor;
        m_iStyle = pen.m_iStyle;
        m_iWeight = pen.m_iWeight;
        m_bAuto = pen.m_bAuto;
    }


    //
    // Compare the specified Pen to this Pen
    //
    public int compare(Const original, CopyInfo ctx) {
        // Returns 1 for any difference, so the result shows equality only and gives no ordering.
        if (original == this)
            return (0);

        if (!(original instanceof Pen))
            return (1);

        Pen pen = (Pen) original;

        if (m_iColor != pen.m_iColor || m_iStyle != pen.m_iStyle
                || m_iWeight != pen.m_iWeight || m_bAuto != pen.m_bAuto)

            return (1);

        return (0);
    }

    //
    // Get color
    //
    public int getColor() {
        return (m_iColor);
    }

    //
    // Get style
    //
    public int getStyle() {
        return (m_iStyle);
    }

    //
    // Get weight
    //
    public int getWeight() {
        return (m_iWeight);
    }

    //
    // Is automatic color ?
    //
    public boolean isAuto() {
        return (m_bAuto);
    }

    //
    // Is the pen dashed ?
    //
    public boolean isDashed() {
        return m_iStyle >= 2 && m_iStyle <= 9;
    }

    //
    // Is the pen NULL ?
    //
    public boolean isNull() {
        return (m_iStyle == 255);
    }

    //
    // Is the pen solid ?
    //
    public boolean isSolid() {
        return (m_iStyle == 1);
    }

    //
    // Set pen
    //
    public boolean set(int style, int color, int weight, boolean isAuto) {
        // Nothing is written when all four already match, and the return value tells callers
        // whether the pen changed.
        boolean doChanged =
                m_iStyle != style ||
                        m_iColor != color ||
                        m_iWeight != weight ||
                        m_bAuto != isAuto;
        if (doChanged) {
            m_iStyle = style;
            m_iColor = color;
            m_iWeight = weight;
            m_bAuto = isAuto;
        }
        return doChanged;
    }

    //
    // Set automatic color
    //
    public void setAuto(boolean bAuto) {
        // Passing false only clears the flag and leaves style, color and weight as they were.
        m_bAuto = bAuto;

        if (bAuto) {
            set(1, 64, 0, bAuto);
        }
    }

    //
    // Set color
    //
    public void setColor(int iColor) {
        // Any explicit color, even 64, takes the pen out of automatic mode.
        m_iColor = iColor;
        m_bAuto = false;
    }

    //
    // set Style
    //
    public void setStyle(int iStyle) {
        m_iStyle = iStyle;
        m_bAuto = false;
    }

    //
    // Set Weight
    //
    public void setWeight(int iWeight) {
        m_iWeight = iWeight;
        m_bAuto = false;
    }

    public String toString() {
        // Holder so the anonymous block, which can capture only effectively final locals, can
        // replace the string.
        IndirectValue<String> result = new IndirectValue<>(super.toString());

        // The block runs only when assertions are enabled; otherwise just the inherited text is
        // returned.
        assert new Debug.AssertBlock() {
            protected void run() {
                result.set(result.get() + "Style:" + m_iStyle + " Color:" + m_iColor + " Weight:" + m_iWeight + " Auto:" + m_bAuto);
            }
        }.result();

        return result.get();
    }

    // RWPen compatibility

    public RWPen getRWPen(PaletteSource paletteSource, RWBase rwBase) {
        return new RWPenImpl(paletteSource, rwBase);
    }

    protected class RWPenImpl extends AbstractPen.RWPenImpl implements RWPen {
        protected RWPenImpl(PaletteSource paletteSource, RWBase rwBase) {
            super(paletteSource, rwBase);
        }

        public void setColor(ColorImpl colorImpl) {
            // Maps the color to a palette index with 64, the color setAuto uses, as the preferred
            // index.
            Pen.this.setColor(colorImpl
                    .getNearestPaletteIndex(getPaletteSource(),
                            64));
        }

        public boolean isDefaultColor() {
            return Pen.this.m_bAuto;
        }

        public void setTransparent() {
            // Style 255 is the null pen, and going through setStyle also clears the automatic
            // flag.
            Pen.this.setStyle(255);
        }

        public boolean isAuto() {
            return Pen.this.m_bAuto;
        }

        public int getStyle() {
            return Pen.this.m_iStyle;
        }

        public void setStyle(int style) {
            Pen.this.setStyle(style);
        }

        public int getWidthEMUs() {
            // One weight unit is 635 EMUs, so weight 2 reports 1270.
            return Pen.this.getWeight() * 635;
        }

        public void setWidthEMUs(int widthEMUs) {
            // Integer division drops the remainder, so 1000 EMUs give weight 1 and anything below
            // 635 gives 0, which isDefaultWidth treats as default.
            Pen.this.setWeight(widthEMUs / 635);
        }

        public boolean isDefaultWidth() {
            return Pen.this.m_iWeight == 0;
        }

        public void setDefaultColor(PaletteSource paletteSource, int color) {
            // The color arrives as an int, is wrapped in an RGBColor and mapped with 32768 as the
            // preferred index.
            ColorImpl argbColor = new RGBColor(color);
            Pen.this.setColor(
                    argbColor.getNearestPaletteIndex(
                            paletteSource, 32768));
        }
    }
}
