/*
 * Holds a chart element's rectangle together with auto-location and auto-size flags, an optional
 * offset point and optional percent-based coordinates. Explicit setLocation and setSize clear the
 * matching auto flag. The offset is in use exactly while m_offset is non-null, and the offset
 * setters create it lazily. getRWLocation returns an inner view over the percent coordinates,
 * which must first have been created with createPercentCoordinates, and each of its position or
 * size setters clears the outer Location's matching auto flag.
 */
package com.f1j.chart;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

public class Location extends Rectangle {

    private boolean m_bAutoLocation;

    private boolean m_bAutoSize;

    /**
     * Null means offsets are off; isUseOffset and getOffset rely on that.
     */
    private Point m_offset;

    /**
     * Null until createPercentCoordinates is called.
     */
    private PercentCoordinates m_percentCoordinates;

    public Location() {
        init(false);
    }

    protected Location(Location src, CopyInfo copyInfo) {
        super(src, copyInfo);
    }

    public Mutable newInstance(CopyInfo copyInfo) {
        return new Location(this, copyInfo);
    }

    public void copy(Const src, CopyInfo copyInfo) {
        Location loc = (Location) src;
        m_bAutoLocation = loc.m_bAutoLocation;
        m_bAutoSize = loc.m_bAutoSize;
        m_offset = Helpers.clone(loc.m_offset, copyInfo);
        // Copied field by field into a new object so source and copy do not share mutable percent
        // coordinates; null stays null.
        m_percentCoordinates = copyPercentCoordinates(loc.m_percentCoordinates);
        super.copy(src, copyInfo);
    }

    private static PercentCoordinates copyPercentCoordinates(PercentCoordinates src) {
        if (src == null) {
            return null;
        }
        PercentCoordinates c = new PercentCoordinates();
        c.m_width = src.m_width;
        c.m_height = src.m_height;
        c.m_x = src.m_x;
        c.m_y = src.m_y;
        c.m_usesOffsets = src.m_usesOffsets;
        c.m_inner = src.m_inner;
        return c;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isAutoLocation() {
        return m_bAutoLocation;
    }

    public boolean isAutoSize() {
        return m_bAutoSize;
    }

    public void setAutoLocation(boolean bAutoLocation) {
        this.m_bAutoLocation = bAutoLocation;
    }

    public void setAutoSize(boolean bAutoSize) {
        this.m_bAutoSize = bAutoSize;
    }

    public void setLocation(int x, int y) {
        super.setLocation(x, y);
        m_bAutoLocation = false;
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        m_bAutoSize = false;
    }

    public Point getOffset() {
        // Callers must check isUseOffset first; with assertions disabled this returns null when
        // offsets are off.
        assert (isUseOffset());
        return m_offset;
    }

    public void init(boolean bUseOffset) {
        // Resets to an empty rectangle at the origin with both auto flags set; bUseOffset chooses
        // between a zero offset and no offset at all.
        if (bUseOffset) {
            setOffset(0, 0);
        } else {
            m_offset = null;
        }
        setBounds(0, 0, 0, 0);
        m_bAutoSize = true;
        m_bAutoLocation = true;
    }

    public void init(Location init) {
        copy(init, null);
    }

    public boolean isUseOffset() {
        return m_offset != null;
    }

    public void setOffset(int x, int y) {
        // Because the point is created on demand, calling any offset setter turns offsets on.
        if (m_offset == null) {
            m_offset = new Point();
        }
        m_offset.set(x, y);
    }

    public void setXOffset(int x) {
        if (m_offset == null) {
            m_offset = new Point();
        }
        m_offset.x = x;
    }

    public void setYOffset(int y) {
        if (m_offset == null) {
            m_offset = new Point();
        }
        m_offset.y = y;
    }

    public String toString() {
        final IndirectValue result = new IndirectValue(super.toString());
        // The detailed text is built inside an assert, so it can replace the plain
        // super.toString() value only when assertions are enabled.
        assert new Debug.AssertBlock() {
            protected void run() {
                result.set("Location: " + x + ", " + y + ", " +
                    width + ", " + height + " AutoLocation=" +
                    m_bAutoLocation + " AutoSize=" + m_bAutoSize);
            }
        }.result();
        return (String) result.get();
    }

    boolean isAuto() {
        return ((m_bAutoLocation) && (m_bAutoSize));
    }

    void setAuto(boolean bAuto) {
        this.m_bAutoSize = bAuto;
        this.m_bAutoLocation = bAuto;
    }

    void syncAuto() {
        // Collapses the two flags to one state: both stay true only if both were true, so auto
        // location with fixed size leaves both false.
        setAuto(isAuto());
    }

    boolean hasPercentCoordinates() {
        return m_percentCoordinates != null;
    }

    PercentCoordinates getPercentCoordinates() {
        assert hasPercentCoordinates();
        return m_percentCoordinates;
    }

    PercentCoordinates createPercentCoordinates() {
        return m_percentCoordinates = new PercentCoordinates();
    }

    void clearPercentCoordinates() {
        m_percentCoordinates = null;
    }

    /**
     * m_x and m_y serve both as positions and as offsets; the offset setters also set
     * m_usesOffsets, which the offset getters assert.
     */
    static class PercentCoordinates {
        private double m_width;
        private double m_height;
        private double m_x;
        private double m_y;
        private boolean m_usesOffsets = false;
        private boolean m_inner = false;

        public double getWidth() {
            return m_width;
        }

        public void setWidth(double width) {
            this.m_width = width;
        }

        public double getHeight() {
            return m_height;
        }

        public void setHeight(double height) {
            this.m_height = height;
        }

        public void setRight(double right) {
            // Width is stored relative to the current x, so x must be set first: x 10 then right
            // 60 gives width 50.
            this.m_width = right - m_x;
        }

        public void setBottom(double bottom) {
            this.m_height = bottom - m_y;
        }

        public double getX() {
            return m_x;
        }

        public void setX(double x) {
            // Negative positions clamp to 0, so -5 becomes 0; the offset setters do not clamp.
            m_x = x < 0 ? 0 : x;
        }

        public double getY() {
            return m_y;
        }

        public void setY(double y) {
            m_y = y < 0 ? 0 : y;
        }

        public double getXOffset() {
            assert (m_usesOffsets);
            return m_x;
        }

        public void setXOffset(double xOffset) {
            this.m_x = xOffset;
            m_usesOffsets = true;
        }

        public double getYOffset() {
            assert (m_usesOffsets);
            return m_y;
        }

        public void setYOffset(double yOffset) {
            this.m_y = yOffset;
            m_usesOffsets = true;
        }

        public boolean usesOffsets() {
            return m_usesOffsets;
        }

        public boolean isInner() {
            return m_inner;
        }

        public void setInner(boolean inner) {
            this.m_inner = inner;
        }
    }

    public RWLocation getRWLocation(RWBase parent) {
        return new RWLocationImpl(parent);
    }

    private final class RWLocationImpl extends RWBase implements RWLocation {

        /**
         * Set by forceAuto; it changes only what this view reports, not the Location's own flags.
         */
        private boolean m_auto = false;

        private RWLocationImpl(RWBase parent) {
            super(parent);
            // Every accessor here goes through getPercentCoordinates, so the view is valid only
            // after createPercentCoordinates.
            assert (hasPercentCoordinates());
        }

        public boolean isAutoLocation() {
            boolean result = m_auto || Location.this.isAutoLocation();
            if (usesOffset()) {
                // With offsets in use, a zero offset on both axes also counts as auto location;
                // the usesOffset guard keeps the offset getters' assertions from firing.
                return result || getXOffset() == 0 && getYOffset() == 0;
            }
            return result;
        }

        public boolean isAutoSize() {
            return m_auto || Location.this.isAutoSize();
        }

        public void forceAuto() {
            m_auto = true;
        }

        public void setX(double x) {
            getPercentCoordinates().setX(x);
            // Writing a position through the view turns off the outer auto location, as
            // setLocation does.
            m_bAutoLocation = false;
        }

        public double getX() {
            return getPercentCoordinates().getX();
        }

        public void setY(double y) {
            getPercentCoordinates().setY(y);
            m_bAutoLocation = false;
        }

        public double getY() {
            return getPercentCoordinates().getY();
        }

        public void setHeight(double height) {
            getPercentCoordinates().setHeight(height);
            // Size writes, including setRight and setBottom, clear the outer auto size.
            m_bAutoSize = false;
        }

        public double getHeight() {
            return getPercentCoordinates().getHeight();
        }

        public void setWidth(double width) {
            getPercentCoordinates().setWidth(width);
            m_bAutoSize = false;
        }

        public double getWidth() {
            return getPercentCoordinates().getWidth();
        }

        public void setRight(double right) {
            getPercentCoordinates().setRight(right);
            m_bAutoSize = false;
        }

        public void setBottom(double bottom) {
            getPercentCoordinates().setBottom(bottom);
            m_bAutoSize = false;
        }

        public void setXOffset(double xOffset) {
            getPercentCoordinates().setXOffset(xOffset);
            m_bAutoLocation = false;
        }

        public double getXOffset() {
            return getPercentCoordinates().getXOffset();
        }

        public void setYOffset(double yOffset) {
            getPercentCoordinates().setYOffset(yOffset);
            m_bAutoLocation = false;
        }

        public double getYOffset() {
            return getPercentCoordinates().getYOffset();
        }

        public boolean usesOffset() {
            return getPercentCoordinates().usesOffsets();
        }

        public boolean isInner() {
            return getPercentCoordinates().isInner();
        }

        public void setInner(boolean inner) {
            // Only the inner flag changes; neither auto flag is touched.
            getPercentCoordinates().setInner(inner);
        }
    }
}
