/*
 * A Pen with an added shadow flag, plus static tables converting line style and weight codes
 * between the Excel numbering and the pen numbering; f1j codes convert through LineFormatImpl
 * instead. copy and init(LineStyle) carry the shadow flag alongside the pen state they pass to
 * Pen.
 */
package com.f1j.chart;

import com.f1j.impl.paint.Pen;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class LineStyle extends Pen {
    private boolean m_bShadow;

    public LineStyle() {
    }

    protected LineStyle(LineStyle pen, CopyInfo copyInfo) {
        super(pen, copyInfo);
    }

    public Mutable newInstance(CopyInfo copyInfo) {
        return new LineStyle(this, copyInfo);
    }

    @Override
    public void copy(Const pen, CopyInfo copyInfo) {
        // The shadow flag is copied here because the Pen copy does not carry it; pen must be a
        // LineStyle or the cast fails.
        m_bShadow = ((LineStyle) pen).m_bShadow;
        super.copy(pen, copyInfo);
    }

    public boolean equals(LineStyle other) {
        return (super.equals((Pen) other) && m_bShadow == other.m_bShadow);
    }

    public void delete() {
        setNone();
    }

    public boolean isNone() {
        return super.isNull();
    }

    public boolean isShadow() {
        return m_bShadow;
    }

    public void setShadow(boolean bShadow) {
        this.m_bShadow = bShadow;
    }

    public void setAuto() {
        setAuto(true);
    }

    public void setNone() {
        // excelToPenStyle maps Excel 5 to this same style 255, and penToExcelStyle maps it back to
        // 5.
        setStyle(255);
    }

    public static final short excelToPenStyle(int excelStyle) {
        switch (excelStyle) {
        case 1:
            return 6;
        case 2:
            return 3;
        case 3:
            return 7;
        case 4:
            return 8;
        case 5:
            return 255;
        case 6:
        // Excel 2, 6, 7 and 8 all become pen style 3, which converts back to 2, so 6 to 8 do not
        // round-trip; unlisted codes fall back to 1.
        case 7:
        case 8:
            return 3;
        }
        return 1;
    }

    public static final short penToExcelStyle(int penStyle) {
        switch (penStyle) {
        case 7:
            return 3;
        case 255:
            return 5;
        case 8:
            return 4;
        case 3:
            return 2;
        case 6:
            return 1;
        }
        return 0;
    }

    public static final short excelToPenWeight(int excelWeight) {
        switch (excelWeight) {
        case 0:
            return 15;
        case 1:
            return 30;
        case 2:
            return 45;
        }
        return 0;
    }

    public static final short penToExcelWeight(int penWeight) {
        switch (penWeight) {
        case 15:
            return 0;
        case 30:
            return 1;
        case 45:
            return 2;
        default:
            // Unlike excelToPenWeight, which returns 0 for unlisted input, an unlisted pen weight
            // gives -1.
            return -1;
        }
    }

    public static final short f1jToPenStyle(int f1jStyle) {
        return LineFormatImpl.getEStyle((short) f1jStyle).getValue();
    }

    public static final short f1jToPenWeight(int f1jWeight) {
        return LineFormatImpl.getEWeight(f1jWeight).getValue();
    }

    void init(boolean bNone) {
        setAuto();

        if (bNone) {
            // setNone runs after setAuto so the none style is the last one applied.
            setNone();
        }
        m_bShadow = false;
    }

    public void init(LineStyle init) {
        super.copy(init);
        m_bShadow = init.m_bShadow;
    }
}
