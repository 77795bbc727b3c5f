/*
 * Abstract base of the fill kinds kept in a shareable set: each subclass supplies the brush that
 * paints it under a given theme and says whether it is empty. makePatternFill gives a default
 * pattern fill, and an inner RW view exposes the fill's index within its set.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.CloneableShareableConst;
import com.f1j.util.CopyInfo;
import com.f1j.util.RWBase;
import com.f1j.util.ShareableSetElement;

/**
 * Base class of fills.
 */
public abstract class Fill extends ShareableSetElement<Fill> implements CloneableShareableConst<Fill, Fill> {

    protected Fill() {
        // Empty
    }

    protected Fill(Fill src, CopyInfo copyInfo) {
        super(src, copyInfo);
    }

    @Override
    public String toString() {
        return "Fill() : " + super.toString();
    }

    /**
     * Get brush.
     */
    public abstract Brush getBrush(ThemeSource themeSource);

    /**
     * Make pattern fill.
     */
    public PatternFill makePatternFill() {
        // Builds a fresh fill with no pattern, window-text foreground and window background,
        // regardless of this fill's own settings.
        return new PatternFill(PatternImpl.NONE, UIColor.windowText, UIColor.window);
    }

    /**
     * Is empty fill.
     */
    public abstract boolean isEmptyFill();

    // ---------------------------------------------------
    // RW
    // ---------------------------------------------------

    public RWFill getRWFill(RWBase rwBase) {
        return new RWFillImpl(rwBase);
    }

    public static Fill fromRWFill(RWFill value) {
        // Only works on views made by getRWFill; other RWFill implementations fail the cast.
        return ((RWFillImpl)value).getFill();
    }

    protected class RWFillImpl extends RWBase implements RWFill {

        RWFillImpl(RWBase rwBase) {
            super(rwBase);
        }

        private Fill getFill() {
            return Fill.this;
        }

        @Override
        public int getIndex() {
            return Fill.this.getIndexerIndex();
        }
    }

}
