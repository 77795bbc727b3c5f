/*
 * Captures a drawing shape's line settings (color, width, dashing, caps, join, opacity, visibility
 * and arrowheads) by reading them in one pass from a PropertyContainer through one of the two
 * public set methods. The color becomes RGBA only when getColor is called. That conversion uses a
 * GroupClient that is either supplied directly or taken lazily from a DrawingGroupImpl and then
 * cached. getRWPen wraps the pen in an RWPen view.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.GroupClient;
import com.f1j.drawing.Helpers;
import com.f1j.drawing.PropertyConstants;
import com.f1j.drawing.PropertyContainer;
import com.f1j.impl.paint.AbstractPen;
import com.f1j.impl.paint.RWPen;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

public class Pen extends AbstractPen implements PropertyConstants {

    private int     m_iColor;
    private int     m_iWidth;
    private int     m_iType;
    private int     m_iStyle;
    private int     m_iDashing;
    private int     m_iEndCapStyle;
    private int     m_iJoinStyle;
    private double  m_dOpacity;
    private boolean m_bVisible;
    private int     m_iStartArrowhead;
    private int     m_iStartArrowWidth;
    private int     m_iStartArrowLength;
    private int     m_iEndArrowhead;
    private int     m_iEndArrowWidth;
    private int     m_iEndArrowLength;
    /**
     * Each public set method stores one of m_dgg and m_client and nulls the other. getClient later
     * fills m_client from m_dgg.
     */
    private DrawingGroupImpl m_dgg;
    private GroupClient      m_client;

    public int getColor() { return msolineColorAsRGBA(); }

    /**
     * A pen whose visibility property is off counts as null.
     */
    public boolean isNull() {
        return !m_bVisible;
    }

    @Override
    public void copy(Const aIn, CopyInfo info) {
        // Casts, so aIn must be a Pen; info is not used.
        copy((Pen)aIn);
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        // Returns a pen with every field at its Java default rather than a copy; copy fills it
        // afterwards.
        return new Pen();
    }

    /**
     * The drawing group and client references are shared with aIn, not duplicated. All other
     * fields are primitives copied by value.
     */
    public void copy(Pen aIn) {
        m_dgg              = aIn.m_dgg;
        m_client           = aIn.m_client;
        m_iColor           = aIn.m_iColor;
        m_dOpacity         = aIn.m_dOpacity;
        m_iWidth           = aIn.m_iWidth;
        m_iType            = aIn.m_iType;
        m_iStyle           = aIn.m_iStyle;
        m_iDashing         = aIn.m_iDashing;
        m_iEndCapStyle     = aIn.m_iEndCapStyle;
        m_iJoinStyle       = aIn.m_iJoinStyle;
        m_bVisible         = aIn.m_bVisible;
        m_iStartArrowhead  = aIn.m_iStartArrowhead;
        m_iStartArrowWidth = aIn.m_iStartArrowWidth;
        m_iStartArrowLength= aIn.m_iStartArrowLength;
        m_iEndArrowhead    = aIn.m_iEndArrowhead;
        m_iEndArrowWidth   = aIn.m_iEndArrowWidth;
        m_iEndArrowLength  = aIn.m_iEndArrowLength;
    }

    public int getEndCapStyle() {
        return m_iEndCapStyle;
    }

    public void setEndCapStyle(int aEndCapStyle) {
        m_iEndCapStyle = aEndCapStyle;
    }

    public int getDashing() {
        return m_iDashing;
    }

    public void setDashing(int aDashing) {
        m_iDashing = aDashing;
    }

    public int getJoinStyle() {
        return m_iJoinStyle;
    }

    public void setJoinStyle(int aJoinStyle) {
        m_iJoinStyle = aJoinStyle;
    }

    public double getOpacity() {
        return m_dOpacity;
    }

    public int getStyle()
    {
        return 0;
    }

    public int getType()
    {
        return 0;
    }

    public int getWidth()
    {
        return m_iWidth;
    }

    public int getWidthTwips()
    {
        // Integer division by 635: a width of 12700 gives 20, and anything under 635 gives 0.
        return m_iWidth / (6350 / 10);
    }

    public boolean isVisible()
    {
        return m_bVisible;
    }

    public int getEndArrowhead()
    {
        return m_iEndArrowhead;
    }

    public int getEndArrowWidth()
    {
        return m_iEndArrowWidth;
    }

    public int getEndArrowLength()
    {
        return m_iEndArrowLength;
    }

    public int getStartArrowhead()
    {
        return m_iStartArrowhead;
    }

    public int getStartArrowWidth()
    {
        return m_iStartArrowWidth;
    }

    public int getStartArrowLength()
    {
        return m_iStartArrowLength;
    }

    public boolean isArrowheads()
    {
        // True when either end has a non-zero arrowhead code; widths and lengths are not
        // consulted.
        return (m_iStartArrowhead != 0) || (m_iEndArrowhead != 0);
    }


    /**
     * Scales opacity to 0-255, truncates it and places it in the top byte over the RGB from
     * Helpers.getRGB. Example: opacity 0.5 gives 127, i.e. 0x7F000000. Opacity 1.0 gives 255,
     * which sets the sign bit and makes the result negative.
     */
    private int msolineColorAsRGBA() {
        return Helpers.getRGB(getClient(), m_iColor, 0xffffff) | (((int) (m_dOpacity * 255)) << 24);
    }


    /**
     * Clearing m_client makes the next getClient derive the client from this drawing group instead
     * of reusing one from an earlier set.
     */
    public void set(DrawingGroupImpl aDrawingGroup, PropertyContainer aContainer)
    {
        m_dgg    = aDrawingGroup;
        m_client = null;

        set(aContainer);
    }

    /**
     * Clearing m_dgg keeps getClient on this client.
     */
    public void set(GroupClient aClient, PropertyContainer aContainer){
        m_client = aClient;
        m_dgg    = null;

        set(aContainer);
    }

    /**
     * Overwrites every field from the container, each under its fixed short property id and with
     * the getter matching its type. Nothing is validated or defaulted here.
     */
    private void set(PropertyContainer aContainer) {
        m_iColor            = aContainer.getInt((short) 448);
        m_iWidth            = aContainer.getInt((short) 459);
        m_iType             = aContainer.getInt((short) 452);
        m_iStyle            = aContainer.getInt((short) 461);
        m_iDashing          = aContainer.getInt((short) 462);
        m_iEndCapStyle      = aContainer.getInt((short) 471);
        m_iJoinStyle        = aContainer.getInt((short) 470);
        m_dOpacity          = aContainer.getDouble((short) 449);
        m_bVisible          = aContainer.getBool((short) 508);
        m_iStartArrowhead   = aContainer.getInt((short) 464);
        m_iStartArrowWidth  = aContainer.getInt((short) 466);
        m_iStartArrowLength = aContainer.getInt((short) 467);
        m_iEndArrowhead     = aContainer.getInt((short) 465);
        m_iEndArrowWidth    = aContainer.getInt((short) 468);
        m_iEndArrowLength   = aContainer.getInt((short) 469);
    }

    /**
     * Requires one of the set methods to have run first. With both references null, it fails the
     * assertion, or throws NullPointerException when assertions are off. The first call caches the
     * group's client, so a later change to m_dgg.m_client is not seen.
     */
    private GroupClient getClient(){
        if(m_client != null) return m_client;

        assert m_dgg != null;

        return m_client = m_dgg.m_client;
    }

    /**
     * Each call builds a new view bound to this pen and the given palette source.
     */
    public RWPen getRWPen(PaletteSource paletteSource, RWBase origin) {
        return new RWPenImpl(paletteSource, origin);
    }

    private class RWPenImpl extends AbstractPen.RWPenImpl implements RWPen {

        protected RWPenImpl(PaletteSource paletteSource, RWBase origin) {
            super(paletteSource, origin);
        }

        public boolean isAuto() {
            return false;
        }

        public void setDefaultColor(PaletteSource impl, int color) {
        }

        public int getStyle() {
            return 0;
        }

        public void setTransparent() { }

        public void setStyle(int style) {}

        public int getWidthEMUs() {
            return 0;
        }

        public void setWidthEMUs(int widthEMUs) {}

        public void setColor(ColorImpl color) {}

        public boolean isDefaultColor() {
            return true;
        }

        public boolean isDefaultWidth() {
            return true;
        }
    }
}
