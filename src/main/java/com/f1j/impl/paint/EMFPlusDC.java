/*
 * Builds an enhanced metafile that carries EMF+ drawing records alongside the ordinary GDI records
 * written by EMFDC. Each drawing override lets the superclass write its GDI record to the main
 * stream. It then swaps the output to m_osEMFPlus, appends the matching EMF+ record there and
 * swaps back. getBytes wraps everything buffered in one GDI comment, adds an end-of-file comment
 * and returns the superclass bytes. Pens, fonts and one string format go into numbered object
 * slots that later draw records reference through their flags, while fill colors are written
 * inline in each fill record.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.f1j.io.ByteArrayStream;

import java.io.IOException;

public class EMFPlusDC extends EMFDC {
    /**
     * Record type numbers are offsets from EMRPLUS_BASE; the type occupies the low 16 bits and the
     * flags added by callers occupy the high 16 bits.
     */
    private static final int EMRPLUS_BASE = 0x4000;
    private static final int EMRPLUS_Header = EMRPLUS_BASE + 0x01; // 0x4001
    private static final int EMRPLUS_EndOfFile = EMRPLUS_BASE + 0x02; // 0x4002
    private static final int EMRPLUS_Comment = EMRPLUS_BASE + 0x03; // 0x4003
    private static final int EMRPLUS_GetDC = EMRPLUS_BASE + 0x04; // 0x4004
    private static final int EMRPLUS_MultiFormatStart = EMRPLUS_BASE + 0x05; // 0x4005
    private static final int EMRPLUS_MultiFormatSection = EMRPLUS_BASE + 0x06; // 0x4006
    private static final int EMRPLUS_MultiFormatEnd = EMRPLUS_BASE + 0x07; // 0x4007
    private static final int EMRPLUS_Object = EMRPLUS_BASE + 0x08; // 0x4008
    private static final int EMRPLUS_Clear = EMRPLUS_BASE + 0x09; // 0x4009
    private static final int EMRPLUS_FillRects = EMRPLUS_BASE + 0x0A; // 0x400A
    private static final int EMRPLUS_DrawRects = EMRPLUS_BASE + 0x0B; // 0x400B
    private static final int EMRPLUS_FillPolygon = EMRPLUS_BASE + 0x0C; // 0x400C
    private static final int EMRPLUS_DrawLines = EMRPLUS_BASE + 0x0D;
    private static final int EMRPLUS_FillEllipse = EMRPLUS_BASE + 0x0E;
    private static final int EMRPLUS_DrawEllipse = EMRPLUS_BASE + 0x0F;
    private static final int EMRPLUS_FillPie = EMRPLUS_BASE + 0x10;
    private static final int EMRPLUS_DrawPie = EMRPLUS_BASE + 0x11;
    private static final int EMRPLUS_DrawArc = EMRPLUS_BASE + 0x12;
    private static final int EMRPLUS_FillRegion = EMRPLUS_BASE + 0x13;
    private static final int EMRPLUS_FillPath = EMRPLUS_BASE + 0x14;
    private static final int EMRPLUS_DrawPath = EMRPLUS_BASE + 0x15;
    private static final int EMRPLUS_FillClosedCurve = EMRPLUS_BASE + 0x16;
    private static final int EMRPLUS_DrawClosedCurve = EMRPLUS_BASE + 0x17;
    private static final int EMRPLUS_DrawCurve = EMRPLUS_BASE + 0x18;
    private static final int EMRPLUS_DrawBeziers = EMRPLUS_BASE + 0x19;
    private static final int EMRPLUS_DrawImage = EMRPLUS_BASE + 0x1A;
    private static final int EMRPLUS_DrawImagePoints = EMRPLUS_BASE + 0x1B;
    private static final int EMRPLUS_DrawString = EMRPLUS_BASE + 0x1C;
    private static final int EMRPLUS_SetRenderingOrigin = EMRPLUS_BASE + 0x1D;
    private static final int EMRPLUS_SetAntiAliasMode = EMRPLUS_BASE + 0x1E;
    private static final int EMRPLUS_SetTextRenderingHint = EMRPLUS_BASE + 0x1F;
    private static final int EMRPLUS_SetTextContrast = EMRPLUS_BASE + 0x20;
    private static final int EMRPLUS_SetInterpolationMode = EMRPLUS_BASE + 0x21;
    private static final int EMRPLUS_SetPixelOffsetMode = EMRPLUS_BASE + 0x22;
    private static final int EMRPLUS_SetCompositingMode = EMRPLUS_BASE + 0x23;
    private static final int EMRPLUS_SetCompositingQuality = EMRPLUS_BASE + 0x24;
    private static final int EMRPLUS_Save = EMRPLUS_BASE + 0x25;
    private static final int EMRPLUS_Restore = EMRPLUS_BASE + 0x26;
    private static final int EMRPLUS_BeginContainer = EMRPLUS_BASE + 0x27;
    private static final int EMRPLUS_BeginContainerNoParams = EMRPLUS_BASE + 0x28;
    private static final int EMRPLUS_EndContainer = EMRPLUS_BASE + 0x29;
    private static final int EMRPLUS_SetWorldTransform = EMRPLUS_BASE + 0x2A;
    private static final int EMRPLUS_ResetWorldTransform = EMRPLUS_BASE + 0x2B;
    private static final int EMRPLUS_MultiplyWorldTransform = EMRPLUS_BASE + 0x2C;
    private static final int EMRPLUS_TranslateWorldTransform = EMRPLUS_BASE + 0x2D;
    private static final int EMRPLUS_ScaleWorldTransform = EMRPLUS_BASE + 0x2E;
    private static final int EMRPLUS_RotateWorldTransform = EMRPLUS_BASE + 0x2F;
    private static final int EMRPLUS_SetPageTransform = EMRPLUS_BASE + 0x30; // 0x4030
    private static final int EMRPLUS_ResetClip = EMRPLUS_BASE + 0x31;
    private static final int EMRPLUS_SetClipRect = EMRPLUS_BASE + 0x32; // 0x4032
    private static final int EMRPLUS_SetClipPath = EMRPLUS_BASE + 0x33;
    private static final int EMRPLUS_SetClipRegion = EMRPLUS_BASE + 0x34;
    private static final int EMRPLUS_OffsetClip = EMRPLUS_BASE + 0x35; // 0x4035
    private static final int EMRPLUS_DrawDriverString = EMRPLUS_BASE + 0x36; // 0x4036

    /**
     * Each value places an object slot index from 1 to 8 in bits 16 to 23, the low byte of the
     * flag half, so OR-ing one into a draw record selects the object stored in that slot.
     */
    private static final int s_iBrushObject = 0x10000;
    private static final int s_iPenObject = 0x20000;
    private static final int s_iPathObject = 0x30000;
    private static final int s_iRegionObject = 0x40000;
    private static final int s_iImageObject = 0x50000;
    private static final int s_iFontObject = 0x60000;
    private static final int s_iStringFormatObject = 0x70000;
    private static final int s_iImageAttributesObject = 0x80000;

    /**
     * Each value is EMRPLUS_Object (0x4008) OR-ed with the matching s_i*Object slot bits, with the
     * same index repeated in bits 24 to 31; for example the pen record carries 0x20000, which is
     * s_iPenObject.
     */
    private static final int EMRPLUS_BrushObject = 0x01014008;
    private static final int EMRPLUS_PenObject = 0x02024008;
    private static final int EMRPLUS_PathObject = 0x03034008;
    private static final int EMRPLUS_RegionObject = 0x04044008;
    private static final int EMRPLUS_ImageObject = 0x05054008;
    private static final int EMRPLUS_FontObject = 0x06064008;
    private static final int EMRPLUS_StringFormatObject = 0x07074008;
    private static final int EMRPLUS_ImageAttributesObject = 0x08084008;

    /**
     * Buffers every EMF+ record until getBytes copies it into the main stream as a single GDI
     * comment.
     */
    private final ByteArrayStream m_osEMFPlus;

    /**
     * Creates an object of this class stored at the specified virtual graphics object.
     *
     * @param dc reference to the properties of this virtual graphics object.
     */
    public EMFPlusDC(final DC dc, final int iDeviceDPIX, final int iDeviceDPIY, final double dDeviceTextAspectX, final double dDeviceTextAspectY) {
        super(dc, iDeviceDPIX, iDeviceDPIY, dDeviceTextAspectX, dDeviceTextAspectY);
        // The buffer must exist before writeStringFormat runs, because that call redirects output
        // into it.
        m_osEMFPlus = new ByteArrayStream();
        // Defining the string format here makes it the first buffered EMF+ record, so slot 7 is
        // filled before any DrawString record refers to it.
        writeStringFormat();
    }

    /**
     * Wraps an EMF+ payload of iSize bytes in an EMR_COMMENT record; the data-size field is iSize
     * + 4 to cover the identifier as well as the payload. For the header, iSize 28 gives a comment
     * size of 36 and a data size of 32.
     */
    private void writeGDIComment(final int iSize) {
        int iCommentSize = iSize + 8;
        writeRecord(70, iCommentSize); // EMR_COMMENT
        write(iCommentSize - 4);
        write(0x2B464D45); // "EMF+"
    }

    // the high word of the record type carries the record flags
    private void writeEMFPlusRecord(final int iPlusRecordtype, final int iSize) {
        write(iPlusRecordtype);
        // The record size counts the 12 header bytes written here (type, size, data size) plus the
        // payload, so a 16-byte header payload gives 28; the third field holds the payload length
        // alone.
        write(iSize + 12); // cbSize
        write(iSize);
    }

    /**
     * Writes header to the metafile.
     */
    @Override
    protected void writeHeader() {
        // The GDI header has to come first; the EMF+ header comment follows it, 28 bytes being the
        // 12-byte record header plus four 4-byte fields.
        super.writeHeader();
        writeGDIComment(28);
        writeEMFPlusRecord(EMRPLUS_Header, 16);
        write(0xDBC01001); // EMFPlusVersion
        write(1);  // EmfPlusFlags
        write(round(getResolutionX())); // LogicalDpiX
        write(round(getResolutionY())); // LogicalDpiY
    }

    /**
     * Delegates only; no EMF+ brush object is written, so fill records carry their color inline
     * instead of referring to a brush slot.
     */
    @Override
    protected Brush writeBrush() {
        return super.writeBrush();
    }

    @Override
    public byte[] getBytes() {
        try {
            // Taken before writing so the comment header states exactly the byte count copied
            // next.
            int iLen = (int) m_osEMFPlus.length();
            // Writes to the stream that is current at this point, then the buffered EMF+ bytes are
            // copied in raw, so every buffered record ends up inside this one comment.
            writeGDIComment(iLen);
            m_os.write(m_osEMFPlus.toByteArray(), 0, iLen);
        }
        catch (IOException ex) {
            // The logging call sits inside an assert, so it runs only when assertions are enabled;
            // otherwise the failure passes silently and output goes on to the end-of-file record.
            assert Debug.logException(ex);
        }
        // The end-of-file record has an empty payload, so its comment payload is just the 12-byte
        // record header.
        writeGDIComment(12);
        writeEMFPlusRecord(EMRPLUS_EndOfFile, 0);
        return super.getBytes();
    }

    /**
     * Accepts -32768 to 32767; callers use this to choose between 2-byte integer coordinates and
     * 4-byte float coordinates, so x = 40000 forces the float form.
     */
    private static boolean isIn16BitRange(final int iValue) {
        return iValue >= Short.MIN_VALUE && iValue <= Short.MAX_VALUE;
    }

    private static boolean isIn16BitRange(final int iX, final int iY, final int iWidth, final int iHeight) {
        return isIn16BitRange(iX) && isIn16BitRange(iY) && isIn16BitRange(iWidth) && isIn16BitRange(iHeight);
    }

    private static boolean isIn16BitRange(final int iX, final int iY) {
        return isIn16BitRange(iX) && isIn16BitRange(iY);
    }

    /**
     * True for direct fill or frame calls, which must also produce GDI output; the combined shape
     * methods clear it so their fill and frame halves add only EMF+ records after one superclass
     * GDI call, then set it back.
     */
    private boolean m_bCallSuper = true;

    /**
     * The short casts truncate, so this is reached only after isIn16BitRange has approved all four
     * values.
     */
    private void writeShortRect(final int iX, final int iY, final int iWidth, final int iHeight) {
        write((short) iX);
        write((short) iY);
        write((short) iWidth);
        write((short) iHeight);
    }

    private void writeFloatRect(final int iX, final int iY, final int iWidth, final int iHeight) {
        write((float) iX);
        write((float) iY);
        write((float) iWidth);
        write((float) iHeight);
    }

    /**
     * Angles stay floats even in the compact form, so the payload is 8 bytes of angles plus the
     * 8-byte short rectangle.
     */
    private void writeShortArc(final int iX, final int iY, final int iWidth, final int iHeight, final int iStartAngle, final int iSweepAngle) {
        write((float) iStartAngle);
        write((float) iSweepAngle);
        writeShortRect(iX, iY, iWidth, iHeight);
    }

    private void writeIntArc(final int iX, final int iY, final int iWidth, final int iHeight, final int iStartAngle, final int iSweepAngle) {
        write((float) iStartAngle);
        write((float) iSweepAngle);
        writeFloatRect(iX, iY, iWidth, iHeight);
    }

    @Override
    public void fillArc(final int iX, final int iY, final int iWidth, final int iHeight, final int iStartAngle, final int iSweepAngle) {
        // A hollow brush produces neither GDI nor EMF+ output.
        if (!m_curBrush.isHollow()) {
            if (m_bCallSuper) {
                super.fillArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
            }
            // setOutputStream returns the stream it replaced, and that stream is restored below so
            // later GDI records go back to the main output.
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX, iY, iWidth, iHeight)) {
                // In every shape method the 0x80000000 flag goes with an inline color and
                // 0x40000000 with 16-bit coordinates. The payload here is color 4 + angles 8 +
                // short rect 8 = 20; the float form below is 4 + 8 + 16 = 28.
                writeEMFPlusRecord(EMRPLUS_FillPie | 0xC0000000, 20);
                write(getColor(m_curBrush.getFillColor()));
                writeShortArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_FillPie | 0x80000000, 28);
                write(getColor(m_curBrush.getFillColor()));
                writeIntArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void frameArc(final int iX, final int iY, final int iWidth, final int iHeight, final int iStartAngle, final int iSweepAngle) {
        // A null pen produces no output; otherwise the record takes its pen from slot 2 via
        // s_iPenObject instead of an inline color.
        if (!m_curPen.isNull()) {
            if (m_bCallSuper) {
                super.frameArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
            }
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX, iY, iWidth, iHeight)) {
                // With no color the payload is angles 8 + rect 8 = 16, or 24 with the float
                // rectangle.
                writeEMFPlusRecord(EMRPLUS_DrawArc | s_iPenObject | 0x40000000, 16);
                writeShortArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_DrawArc | s_iPenObject, 24);
                writeIntArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void arc(final int iX, final int iY, final int iWidth, final int iHeight, final int iStartAngle, final int iSweepAngle) {
        // The superclass combined call writes the GDI records once, so the fill and frame calls
        // below add only EMF+ records; fill comes first so the outline is played over it.
        super.arc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
        m_bCallSuper = false;
        fillArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
        frameArc(iX, iY, iWidth, iHeight, iStartAngle, iSweepAngle);
        m_bCallSuper = true;
    }

    @Override
    public void fillOval(final int iX, final int iY, final int iWidth, final int iHeight) {
        if (!m_curBrush.isHollow()) {
            if (m_bCallSuper) {
                super.fillOval(iX, iY, iWidth, iHeight);
            }
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX, iY, iWidth, iHeight)) {
                // The payload is color 4 + short rect 8 = 12, or 20 with floats.
                writeEMFPlusRecord(EMRPLUS_FillEllipse | 0xC0000000, 12);
                write(getColor(m_curBrush.getFillColor()));
                writeShortRect(iX, iY, iWidth, iHeight);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_FillEllipse | 0x80000000, 20);
                write(getColor(m_curBrush.getFillColor()));
                writeFloatRect(iX, iY, iWidth, iHeight);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void frameOval(final int iX, final int iY, final int iWidth, final int iHeight) {
        if (!m_curPen.isNull()) {
            if (m_bCallSuper) {
                super.frameOval(iX, iY, iWidth, iHeight);
            }
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX, iY, iWidth, iHeight)) {
                // Pen-drawn ellipse: the payload is the rectangle only, 8 bytes short or 16 as
                // floats.
                writeEMFPlusRecord(EMRPLUS_DrawEllipse | s_iPenObject | 0x40000000, 8);
                writeShortRect(iX, iY, iWidth, iHeight);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_DrawEllipse | s_iPenObject, 16);
                writeFloatRect(iX, iY, iWidth, iHeight);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void oval(final int iX, final int iY, final int iWidth, final int iHeight) {
        // Same pattern as arc: one GDI call, then EMF+ fill and outline with superclass calls
        // suppressed.
        super.oval(iX, iY, iWidth, iHeight);
        m_bCallSuper = false;
        fillOval(iX, iY, iWidth, iHeight);
        frameOval(iX, iY, iWidth, iHeight);
        m_bCallSuper = true;
    }

    @Override
    public void fillRect(final int iX, final int iY, final int iWidth, final int iHeight) {
        if (!m_curBrush.isHollow()) {
            if (m_bCallSuper) {
                super.fillRect(iX, iY, iWidth, iHeight);
            }
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX, iY, iWidth, iHeight)) {
                // The payload is color 4 + count 4 + short rect 8 = 16; the float form is 24.
                writeEMFPlusRecord(EMRPLUS_FillRects | 0xC0000000, 16);
                write(getColor(m_curBrush.getFillColor()));
                write(1); // UINT32 count of rect structures
                writeShortRect(iX, iY, iWidth, iHeight);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_FillRects | 0x80000000, 24);
                write(getColor(m_curBrush.getFillColor()));
                write(1); // UINT32 count of rect structures
                writeFloatRect(iX, iY, iWidth, iHeight);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void frameRect(final int iX, final int iY, final int iWidth, final int iHeight) {
        if (!m_curPen.isNull()) {
            if (m_bCallSuper) {
                super.frameRect(iX, iY, iWidth, iHeight);
            }
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX, iY, iWidth, iHeight)) {
                // Without a color the payload is count 4 + rect 8 = 12, or 20 with floats.
                writeEMFPlusRecord(EMRPLUS_DrawRects | s_iPenObject | 0x40000000, 12);
                write(1); // UINT32 count of rect structures
                writeShortRect(iX, iY, iWidth, iHeight);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_DrawRects | s_iPenObject, 20);
                write(1); // UINT32 count of rect structures
                writeFloatRect(iX, iY, iWidth, iHeight);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void rectangle(final int iX, final int iY, final int iWidth, final int iHeight) {
        // One superclass GDI rectangle, then the EMF+ fill and frame, with m_bCallSuper restored
        // afterwards so later direct calls write GDI again.
        super.rectangle(iX, iY, iWidth, iHeight);
        m_bCallSuper = false;
        fillRect(iX, iY, iWidth, iHeight);
        frameRect(iX, iY, iWidth, iHeight);
        m_bCallSuper = true;
    }

    /**
     * Same layout as writeShortArc but takes the already converted float angles, so fractional
     * angles from the pie methods are kept.
     */
    private void writeShortPie(final int iX, final int iY, final int iWidth, final int iHeight, final float fStartAngle, final float fSweepAngle) {
        write(fStartAngle);
        write(fSweepAngle);
        writeShortRect(iX, iY, iWidth, iHeight);
    }

    private void writeFloatPie(final int iX, final int iY, final int iWidth, final int iHeight, final float fStartAngle, final float fSweepAngle) {
        write(fStartAngle);
        write(fSweepAngle);
        writeFloatRect(iX, iY, iWidth, iHeight);
    }

    /**
     * Returns the negated end angle of the sweep, brought back into 0 to 360. With start 30 and
     * sweep 60 the sum 90 stays 90, is negated to -90 and becomes 270. With start -10 and sweep
     * -20 the sum -30 becomes 330, then -330, then 30. Each step adds or subtracts 360 at most
     * once.
     */
    private static double getStartAngle(final double dStartAngle, final double dSweepAngle) {
        double dAngle = dStartAngle + dSweepAngle;
        if (dAngle < 0) {
            dAngle += 360;
        }
        else {
            if (dAngle > 360) {
                dAngle -= 360;
            }
        }
        // flip
        dAngle = dAngle - 2 * dAngle; // change sign
        if (dAngle < 0) {
            dAngle += 360;
        }
        else {
            if (dAngle > 360) {
                dAngle -= 360;
            }
        }
        return dAngle;
    }

    @Override
    public void fillPieSlice(final double dX1, final double dY1, final double dWidth, final double dHeight, final double dStartAngle, final double dSweepAngle) {
        if (!m_curBrush.isHollow()) {
            if (m_bCallSuper) {
                super.fillPieSlice(dX1, dY1, dWidth, dHeight, dStartAngle, dSweepAngle);
            }
            // Only the start angle is transformed; the sweep is passed through unchanged as a
            // float.
            double dAngle = getStartAngle(dStartAngle, dSweepAngle);
            // Coordinates are rounded to ints first, so the 16-bit check and both encodings work
            // on the rounded values.
            int iX1 = round(dX1);
            int iY1 = round(dY1);
            int iWidth = round(dWidth);
            int iHeight = round(dHeight);
            float fStartAngle = (float) dAngle;
            float fSweepAngle = (float) dSweepAngle;
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX1, iY1, iWidth, iHeight)) {
                // Same 20- and 28-byte payload layout as fillArc, but with the transformed start
                // angle.
                writeEMFPlusRecord(EMRPLUS_FillPie | 0xC0000000, 20);
                write(getColor(m_curBrush.getFillColor()));
                writeShortPie(iX1, iY1, iWidth, iHeight, fStartAngle, fSweepAngle);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_FillPie | 0x80000000, 28);
                write(getColor(m_curBrush.getFillColor()));
                writeFloatPie(iX1, iY1, iWidth, iHeight, fStartAngle, fSweepAngle);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void framePieSlice(final double dX1, final double dY1, final double dWidth, final double dHeight, final double dStartAngle, final double dSweepAngle) {
        if (!m_curPen.isNull()) {
            if (m_bCallSuper) {
                super.framePieSlice(dX1, dY1, dWidth, dHeight, dStartAngle, dSweepAngle);
            }
            // Uses the same angle and rounding steps as fillPieSlice, so the filled and outlined
            // slices line up.
            double dAngle = getStartAngle(dStartAngle, dSweepAngle);
            int iX1 = round(dX1);
            int iY1 = round(dY1);
            int iWidth = round(dWidth);
            int iHeight = round(dHeight);
            float fStartAngle = (float) dAngle;
            float fSweepAngle = (float) dSweepAngle;
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(iX1, iY1, iWidth, iHeight)) {
                writeEMFPlusRecord(EMRPLUS_DrawPie | s_iPenObject | 0x40000000, 16);
                writeShortPie(iX1, iY1, iWidth, iHeight, fStartAngle, fSweepAngle);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_DrawPie | s_iPenObject, 24);
                writeFloatPie(iX1, iY1, iWidth, iHeight, fStartAngle, fSweepAngle);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void pieSlice(final double dX1, final double dY1, final double dWidth, final double dHeight, final double dStartAngle, final double dSweepAngle) {
        // One superclass GDI pie, then the EMF+ fill and outline with superclass calls suppressed.
        super.pieSlice(dX1, dY1, dWidth, dHeight, dStartAngle, dSweepAngle);
        m_bCallSuper = false;
        fillPieSlice(dX1, dY1, dWidth, dHeight, dStartAngle, dSweepAngle);
        framePieSlice(dX1, dY1, dWidth, dHeight, dStartAngle, dSweepAngle);
        m_bCallSuper = true;
    }

    @Override
    public void line(final int iX1, final int iY1, final int iX2, final int iY2) {
        if (!m_curPen.isNull()) {
            // Unlike the shape methods, this calls the superclass whenever the pen is not null,
            // regardless of m_bCallSuper.
            super.line(iX1, iY1, iX2, iY2);
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            // Both end points must fit in 16 bits. The payload is count 4 + two 4-byte short
            // points = 12, or count 4 + two 8-byte float points = 20.
            if (isIn16BitRange(iX1, iY1) && isIn16BitRange(iX2, iY2)) {
                writeEMFPlusRecord(EMRPLUS_DrawLines | s_iPenObject | 0x40000000, 12);
                write(2); // UINT32 count of Points structures
                write((short) iX1);
                write((short) iY1);
                write((short) iX2);
                write((short) iY2);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_DrawLines | s_iPenObject, 20);
                write(2); // UINT32 count of Points structures
                write((float) iX1);
                write((float) iY1);
                write((float) iX2);
                write((float) iY2);
            }
            setOutputStream(os);
        }
    }

    /**
     * Checks each point from iOffset and stops at the first coordinate outside the short range; a
     * count of zero returns true.
     */
    private boolean isIn16BitRange(final int[] aiX, final int[] aiY, final int iOffset, final int iCount) {
        boolean bIn16BitRange = true;
        for (int i = 0; bIn16BitRange && i < iCount; i++) {
            bIn16BitRange = isIn16BitRange(aiX[iOffset + i]) && isIn16BitRange(aiY[iOffset + i]);
        }
        return bIn16BitRange;
    }

    private void writeShortPoints(final int[] aiX, final int[] aiY, final int iOffset, final int iCount) {
        // The count is written ahead of the points, which is why callers add 4 bytes to the
        // per-point size.
        write(iCount); // UINT32 count of Points structures
        for (int i = 0; i < iCount; i++) {
            write((short) aiX[iOffset + i]);
            write((short) aiY[iOffset + i]);
        }
    }

    private void writeFloatPoints(final int[] aiX, final int[] aiY, final int iOffset, final int iCount) {
        write(iCount); // UINT32 count of Points structures
        for (int i = 0; i < iCount; i++) {
            write((float) aiX[iOffset + i]);
            write((float) aiY[iOffset + i]);
        }
    }

    @Override
    public void fillPolygon(final int[] aiX, final int[] aiY, final int iOffset, final int iCount) {
        if (!m_curBrush.isHollow()) {
            if (m_bCallSuper) {
                super.fillPolygon(aiX, aiY, iOffset, iCount);
            }
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            if (isIn16BitRange(aiX, aiY, iOffset, iCount)) {
                // The payload is color 4 + count 4 + 4 bytes per point, so a triangle needs 20
                // bytes here and 8 + 3 * 8 = 32 in the float form.
                writeEMFPlusRecord(EMRPLUS_FillPolygon | 0xC0000000, 8 + iCount * 4);
                write(getColor(m_curBrush.getFillColor()));
                writeShortPoints(aiX, aiY, iOffset, iCount);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_FillPolygon | 0x80000000, 8 + iCount * 8);
                write(getColor(m_curBrush.getFillColor()));
                writeFloatPoints(aiX, aiY, iOffset, iCount);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void polyLine(final int[] aiX, final int[] aiY, final int iCount) {
        if (!m_curPen.isNull()) {
            if (m_bCallSuper) {
                super.polyLine(aiX, aiY, iCount);
            }
            ByteArrayStream os = setOutputStream(m_osEMFPlus);
            // Points are read from index 0 because this method takes no offset.
            if (isIn16BitRange(aiX, aiY, 0, iCount)) {
                // The size is count 4 + 4 bytes for each short point. No color is written because
                // the pen slot supplies it.
                // When called from polygon (m_bCallSuper false), flag 0x2000 closes the outline.
                writeEMFPlusRecord(EMRPLUS_DrawLines | s_iPenObject | 0x40000000 | (m_bCallSuper ? 0 : 0x20000000), 4 + iCount * 4);
                writeShortPoints(aiX, aiY, 0, iCount);
            }
            else {
                writeEMFPlusRecord(EMRPLUS_DrawLines | s_iPenObject | (m_bCallSuper ? 0 : 0x20000000), 4 + iCount * 8);
                writeFloatPoints(aiX, aiY, 0, iCount);
            }
            setOutputStream(os);
        }
    }

    @Override
    public void polygon(final int[] aiX, final int[] aiY, final int iCount) {
        // The superclass writes the GDI polygon. Clearing m_bCallSuper both suppresses the
        // superclass halves and makes polyLine add the closing flag to its EMF+ record.
        super.polygon(aiX, aiY, iCount);
        m_bCallSuper = false;
        fillPolygon(aiX, aiY, iCount);
        polyLine(aiX, aiY, iCount);
        m_bCallSuper = true;
    }

    @Override
    protected Pen writePen() {
        // The superclass decides which pen is current; an EMF+ pen object is written only for a
        // non-null pen.
        Pen pen = super.writePen();

        if (pen == null || pen.isNull()) {
            return pen;
        }
        ByteArrayStream os = setOutputStream(m_osEMFPlus);
        // A solid pen payload is 5 pen fields (20 bytes) + 12 bytes of brush = 0x20; a dashed pen
        // adds a 4-byte dash-style value, giving 0x24.
        int iLen = pen.isSolid() ? 0x20 : 0x24;
        writeEMFPlusRecord(EMRPLUS_PenObject, iLen);
        write(0xDBC01001); // EMFPlusVersion
        write(0); // pen type
        write(pen.isSolid() ? 0 : 0x20); // pen data flags, 0x20: dashed line style present
        write(0); // pen unit
        // The width is converted from twips to device units and raised to at least 1, so a zero
        // weight still draws a one-unit line.
        int iWidth = twips2DeviceX(pen.getWeight());
        if (iWidth < 1) {
            iWidth = 1;
        }
        write((float) iWidth);
        if (!pen.isSolid()) {
            // dashed line style
            switch (pen.getStyle()) {
                case 2:
                case 3:
                    write(2);
                    break;
                case 4:
                case 6:
                    write(1);
                    break;
                case 5:
                case 7:
                    write(3);
                    break;
                case 8:
                case 9:
                    write(4);
                    break;
                default:
                    break;
            }
        }
        // The pen embeds its own solid-color brush, which is where the draw records get their
        // color.
        write(0xDBC01001); // EMFPlusVersion
        write(0); // solid color brush
        write(getColor(pen.getColor()));
        setOutputStream(os);
        return pen;
    }

    @Override
    public short setAntialiasing(final short iMode) {
        ByteArrayStream os = setOutputStream(m_osEMFPlus);
        // The EMF+ record has no payload; the mode is carried in the flags, set to 0x10000 only
        // when iMode is 1. It is buffered before the superclass applies the GDI setting, whose
        // result is returned unchanged.
        writeEMFPlusRecord(EMRPLUS_SetAntiAliasMode | ((iMode == 1) ? 0x10000 : 0), 0);
        setOutputStream(os);
        return super.setAntialiasing(iMode);
    }

    /**
     * Writes a string.
     *
     * @param achChars     text buffer
     * @param iOffset      start position in the buffer
     * @param iLength      length of the string
     * @param iX           x coordinate of the logical top-left corner of the first character of the string
     * @param iY           y coordinate of the logical top-left corner of the first character of the string
     * @param iOrientation character rotation angle; specified in decidegrees (0=horizontal, 90=90(ccw) etc)
     */
    @Override
    protected void writeText(final char[] achChars, final int iOffset, final int iLength, final int iX, final int iY, final int iOrientation) {
        // set DC attributes with GDI
        super.writeText(achChars, iOffset, iLength, iX, iY, iOrientation);

        // Checked after the superclass call, so the GDI text path still runs for empty input while
        // no EMF+ record is written.
        if (achChars == null || iLength <= 0) {
            return;
        }
        ByteArrayStream os = setOutputStream(m_osEMFPlus);
        double dX = iX;
        double dY = iY;
        // Moves the point to the text's middle: half the text width to the right, up by the
        // ascent, then down by half the text height. With width 100, ascent 12 and height 16, the
        // point moves by (+50, -4).
        dX += round(getTextWidth(achChars, iOffset, iLength) / 2);
        dY -= getTextAscent();
        dY += round(getTextHeight() / 2d);
        if (iOrientation != 0) {
            // Rotation keeps the same distance from the start point to the center but turns the
            // direction of that offset by the orientation, given in tenths of a degree.
            double dR = Math.sqrt((dX - iX) * (dX - iX) + (iY - dY) * (iY - dY)); // distance from start to text center
            double dAngle = Math.toRadians(Math.abs(iOrientation) / 10d) - Math.atan((iY - dY) / (dX - iX));
            double diY = dR * Math.sin(dAngle);
            double diX = dR * Math.cos(dAngle);
            if (iOrientation < 0) {
                diY = -diY;
            }
            dX = iX + diX;
            dY = iY + diY;
            // Save and Restore both use index 0, pairing them so the translate and rotate below
            // apply only to this string.
            writeEMFPlusRecord(EMRPLUS_Save, 4);
            write(0);

            writeEMFPlusRecord(EMRPLUS_TranslateWorldTransform, 8);
            write((float) dX);
            write((float) dY);

            writeEMFPlusRecord(EMRPLUS_RotateWorldTransform, 4);
            write((float) (iOrientation / 10d));
            // After translating to the rotated center, the string is drawn at the new origin, so
            // the rotation turns it about its own center.
            dX = 0;
            dY = 0;
        }
        // The font is taken from slot 6 and the color is written inline. The size is 28 (color,
        // format id, length and a 16-byte layout rect) plus UTF-16 characters and a terminator,
        // padded to a multiple of 4. For example, 5 characters give 28 + 12 = 40 bytes.
        writeEMFPlusRecord(EMRPLUS_DrawString | s_iFontObject | 0x80000000, 28 + 4 * ((iLength + 2) / 2));
        // The text color goes inline, while the font comes from slot 6.
        write(getColor(m_curFont.getColor()));
        // Slot 7 is the string format written once by writeStringFormat.
        write(7); // string format object id
        write(iLength);
        // The point written is the computed center (or the origin after rotation), used together
        // with the alignment values stored in the string format.
        write((float) dX);
        write((float) dY);
        write(0f); // layout rectangle width
        write(0f); // layout rectangle height
        for (int i = 0; i < iLength; i++) {
            write((short) achChars[i + iOffset]);
        }
        write((short) 0);
        // An even length plus the terminator gives an odd number of shorts, so one more zero short
        // pads the text to a multiple of 4 bytes.
        if (iLength % 2 == 0) {
            write((short) 0);
        }
        if (iOrientation != 0) {
            writeEMFPlusRecord(EMRPLUS_Restore, 4);
            write(0);
        }
        setOutputStream(os);
    }

    @Override
    protected AbstractFont writeFont(final int iIndex) {
        // An EMF+ font object follows only when the superclass returns a font; its slot bits match
        // s_iFontObject, which DrawString records reference.
        AbstractFont font = super.writeFont(iIndex);
        if (font == null) {
            return font;
        }
        ByteArrayStream os = setOutputStream(m_osEMFPlus);
        // The name length counts UTF-16 code units and is used both for the size and for the loop
        // below.
        int iLen = font.getName().length();
        // The size is 24 bytes of fixed fields (version, size, unit, style, reserved, length) plus
        // the UTF-16 name and a terminator, padded to a multiple of 4. For example, a 5-letter
        // name gives 24 + 12 = 36.
        writeEMFPlusRecord(EMRPLUS_FontObject, 24 + 4 * ((iLen + 2) / 2));
        write(0xDBC01001); // EMFPlusVersion
        // The em size is the font height converted from twips with the vertical device scale.
        write((float) twips2DeviceY(font.getHeightTwips())); // fEmSize
        write(2); // UnitPixel
        // The style is a bit set: bold gives 1, italic gives 2, and bold italic gives 3.
        int iStyle = 0;
        if (font.isBold()) {
            iStyle |= 1;
        }
        if (font.isItalic()) {
            iStyle |= 2;
        }
        write(iStyle); // style
        write(0); // Reserved
        write(iLen);
        for (int i = 0; i < iLen; i++) {
            // The name is written upper-cased, one 16-bit code unit at a time, followed by the
            // same terminator and padding rule as writeText.
            write((short) font.getName().toUpperCase().charAt(i));
        }
        write((short) 0);
        if (iLen % 2 == 0) {
            write((short) 0);
        }
        setOutputStream(os);
        return font;
    }

    private void writeStringFormat() {
        ByteArrayStream os = setOutputStream(m_osEMFPlus);
        // The payload is 15 four-byte fields, the version and 14 format values, giving 60 bytes;
        // the record's slot bits give 7, the id writeText uses.
        writeEMFPlusRecord(EMRPLUS_StringFormatObject, 4 + 4 * 14);
        write(0xDBC01001); // EMFPlusVersion
        write(0x4000); // StringFormatFlags NoWrap
        write(1179648); // Language
        write(1); // stringAlignment
        write(1); // lineAlignment
        write(0); // digitSubstitution
        write(1179648); // digitLanguage
        write(0); // firstTabOffset
        write(0); // hotkeyPrefix
        // Leading and trailing margins share one raw 32-bit value, written as an int.
        write(1042983595); // leadingMargin
        write(1042983595); // trailingMargin
        write(1065604874); // tracking
        write(1); // trimming
        write(0); // tabStopCount
        write(0); // rangeCount
        // Restoring the stream matters here because this runs inside the constructor, before any
        // GDI output.
        setOutputStream(os);
    }
}
