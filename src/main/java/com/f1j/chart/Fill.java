package com.f1j.chart;

import com.f1j.drawing.PropertyContainer;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.RWFill;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;

/**
 * The fill of a chart part: a pattern type (0 none, 1 solid, else a brush pattern) with foreground
 * and background palette indexes, an automatic flag and an invert-if-negative flag. A gel-frame
 * fill (gradient, texture or picture) keeps its settings as drawing properties; the pattern and
 * colors stay beside it for the file formats that know no gel frame.
 */
public class Fill extends Obj {
    // the automatic fill colors; fill and line use different automatic indices
    static final int kAutoForeColor = 65;
    static final int kAutoBackColor = 64;

    private final ChartImpl m_chart;
    private short m_sType;
    private int m_iForeColor;
    private int m_iBackColor;
    private boolean m_bAuto;
    private boolean m_bInvertNegative;
    // null unless the fill is a gel frame
    private PropertyContainer m_gelFrame;

    public Fill() {
        this(null);
    }

    public Fill(ChartImpl chart) {
        m_chart = chart;
        setAuto();
    }

    protected Fill(Fill fill, CopyInfo copyInfo) {
        super(fill, copyInfo);
        m_chart = Helpers.getDstCopy(fill.m_chart, copyInfo);
    }

    public Mutable newInstance(CopyInfo copyInfo) {
        return new Fill(this, copyInfo);
    }

    public void copy(Const fill, CopyInfo copyInfo) {
        init((Fill) fill);
    }

    /**
     * This overloads equals rather than overriding Object.equals. Two gel frames are equal when
     * their drawing properties are.
     */
    public boolean equals(Fill other) {
        if (m_sType != other.m_sType || m_iForeColor != other.m_iForeColor
                || m_iBackColor != other.m_iBackColor || m_bAuto != other.m_bAuto
                || m_bInvertNegative != other.m_bInvertNegative)
            return false;
        if (m_gelFrame == null || other.m_gelFrame == null)
            return m_gelFrame == other.m_gelFrame;
        return m_gelFrame.equalsSet(other.m_gelFrame, (short) 384);
    }

    public void init(Fill init) {
        m_sType = init.m_sType;
        m_iForeColor = init.m_iForeColor;
        m_iBackColor = init.m_iBackColor;
        m_bAuto = init.m_bAuto;
        m_bInvertNegative = init.m_bInvertNegative;
        m_gelFrame = null;
        if (init.m_gelFrame != null) {
            setGelFrame();
            m_gelFrame.copy(init.m_gelFrame);
        }
    }

    void init(boolean bNone) {
        setAuto();

        if (bNone) {
            setNone();
        }
        m_bInvertNegative = false;
    }

    public int getForeColor() {
        return m_iForeColor;
    }

    public int getBackColor() {
        return m_iBackColor;
    }

    public short getType() {
        return m_sType;
    }

    public boolean isAuto() {
        return m_bAuto;
    }

    public boolean isNone() {
        return !m_bAuto && m_sType == 0 && m_gelFrame == null;
    }

    public boolean isSolid() {
        return m_sType == 1;
    }

    public boolean isGelFrame() {
        return m_gelFrame != null;
    }

    public boolean isInvertNegative() {
        return m_bInvertNegative;
    }

    public void setInvertNegative(boolean bInvertNegative) {
        m_bInvertNegative = bInvertNegative;
    }

    public void setAuto() {
        set((short) 1, kAutoForeColor, kAutoBackColor);
        m_bAuto = true;
    }

    public void setNone() {
        set((short) 0, m_iForeColor, m_iBackColor);
    }

    public void setSolid(int iForeColor, int iBackColor) {
        set((short) 1, iForeColor, iBackColor);
    }

    /**
     * Any other setting drops the gel frame and the automatic flag.
     */
    void set(short sType, int iForeColor, int iBackColor) {
        m_sType = sType;
        m_iForeColor = iForeColor;
        m_iBackColor = iBackColor;
        m_bAuto = false;
        m_gelFrame = null;
    }

    /**
     * Keeps the pattern and colors; the gel frame's own settings go into getPropertyContainer.
     */
    public void setGelFrame() {
        if (m_gelFrame == null)
            m_gelFrame = new PropertyContainer();
    }

    /**
     * The drawing properties of a gel frame, null for any other fill.
     */
    public PropertyContainer getPropertyContainer() {
        return m_gelFrame;
    }

    public Brush getBrush() {
        return getBrush(null);
    }

    /**
     * The brush to paint the fill with. An automatic fill takes autoColor, or the window color
     * where none is given. A gel frame paints with its fill color (property 385).
     */
    public Brush getBrush(ColorImpl autoColor) {
        if (m_gelFrame != null) {
            ColorImpl fore = ColorImpl.createCompatiblePaletteColor(m_iForeColor);
            return new Brush(1, com.f1j.drawing.Helpers.getColorImpl(m_gelFrame.getInt((short) 385), fore),
                    ColorImpl.createCompatiblePaletteColor(m_iBackColor), false);
        }
        if (m_bAuto) {
            if (autoColor == null)
                return new Brush();
            return new Brush(1, autoColor, ColorImpl.createCompatiblePaletteColor(kAutoBackColor), false);
        }
        if (m_sType == 0)
            return new Brush(0, null, null, false);
        return new Brush(m_sType, ColorImpl.createCompatiblePaletteColor(m_iForeColor),
                ColorImpl.createCompatiblePaletteColor(m_iBackColor), false);
    }

    public RWFill getRWFill(PaletteSource paletteSource, RWBase rwBase) {
        return new RWFillImpl(paletteSource, rwBase);
    }

    /**
     * Bound to its fill, so it always reflects the fill's current state. Colors are snapped to
     * the nearest palette index, because the fill stores indexes rather than colors.
     */
    protected class RWFillImpl extends RWBase implements RWFill {
        private final PaletteSource m_paletteSource;

        protected RWFillImpl(PaletteSource paletteSource, RWBase rwBase) {
            super(rwBase);
            m_paletteSource = paletteSource;
        }

        public ColorImpl getForegroundColor() {
            return ColorImpl.createCompatiblePaletteColor(Fill.this.m_iForeColor);
        }

        public ColorImpl getBackgroundColor() {
            return ColorImpl.createCompatiblePaletteColor(Fill.this.m_iBackColor);
        }

        public void setSolid(ColorImpl color) {
            Fill.this.setSolid(color.getNearestPaletteIndex(m_paletteSource, kAutoForeColor),
                    Fill.this.m_iBackColor);
        }

        public boolean isSolid() {
            return Fill.this.isSolid();
        }

        public boolean isAuto() {
            return Fill.this.m_bAuto;
        }

        public void setPattern(int style, ColorImpl fore, ColorImpl back) {
            Fill.this.set((short) style, fore.getNearestPaletteIndex(m_paletteSource, kAutoForeColor),
                    back.getNearestPaletteIndex(m_paletteSource, kAutoBackColor));
        }

        public boolean isPattern() {
            return Brush.isPattern(Fill.this.m_sType);
        }

        public int getPattern() {
            return Fill.this.m_sType;
        }

        public boolean isTransparent() {
            return Fill.this.isNone();
        }

        public void setTransparent() {
            Fill.this.setNone();
        }
    }
}
