/*
 * Base for pens that report a null flag and an int color, and that create RWPen objects bound to a
 * palette source. RWPenImpl is a non-static inner class, so each such object reads its color and
 * transparency from the enclosing pen at each call.
 */
package com.f1j.impl.paint;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;

public abstract class AbstractPen extends Obj {
    public AbstractPen() {
    }
    protected AbstractPen(final AbstractPen inst, final CopyInfo copyInfo) {
        super(inst, copyInfo);
    }

    /**
     * Copying through newInstance fails with UnsupportedOperationException unless a subclass
     * overrides it.
     */
    @Override
    public Mutable newInstance(final CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    public abstract boolean isNull();

    public abstract int getColor();

    public abstract RWPen getRWPen(PaletteSource source, RWBase rwbase);

    protected abstract class RWPenImpl extends RWBase implements RWPen {
        private final PaletteSource m_paletteSource;
        protected RWPenImpl(final PaletteSource paletteSource, final RWBase base) {
            super(base);
            this.m_paletteSource = paletteSource;
        }
        public ColorImpl getColor() {
            // Converts the enclosing pen's int color to a palette ColorImpl on each call.
            return ColorImpl.createCompatiblePaletteColor(com.f1j.impl.paint.AbstractPen.this.getColor());
        }
        public boolean isTransparent() {
            // A pen that reports isNull is treated as transparent.
            return com.f1j.impl.paint.AbstractPen.this.isNull();
        }
        protected PaletteSource getPaletteSource() {
            return this.m_paletteSource;
        }
    }
}
