/*
 * Renders a Windows metafile held in a byte array onto a com.f1j paint DC. draw finds the standard
 * header, which may come after a placeable header or a short prefix, and then walks the records in
 * turn. For each record it reads the size and function code, decodes the parameters with
 * cursor-based readers (getVal, getCoord and the getScaled* helpers), and makes drawing calls on
 * the DC, or on the DC's AWT Graphics for bitmaps. The code shares four pieces of state: the read
 * cursor m_iPosData, the live SavedDC holding scale, origin, colours and selected objects, an
 * object table filled by create records and indexed by select and delete records, and a stack of
 * saved states. Decoded bitmaps are cached in the order their records appear and reused when draw
 * runs again.
 */
package com.f1j.swing.common;

/*
 *  Parse a MetaFile.
 */
public class MetaFile extends com.f1j.util.Obj
{
    /**
     * Function codes of Windows metafile records; the switch in draw compares each against the
     * two-byte function field that follows a record's size.
     */
    private final static int META_SETBKCOLOR = 0x0201;
    private final static int META_SETBKMODE = 0x0102;
    private final static int META_SETMAPMODE = 0x0103;
    private final static int META_SETROP2 = 0x0104;
    private final static int META_SETRELABS = 0x0105;
    private final static int META_SETPOLYFILLMODE = 0x0106;
    private final static int META_SETSTRETCHBLTMODE = 0x0107;
    private final static int META_SETTEXTCHAREXTRA = 0x0108;
    private final static int META_SETTEXTCOLOR = 0x0209;
    private final static int META_SETTEXTJUSTIFICATION = 0x020A;
    private final static int META_SETWINDOWORG = 0x020B;
    private final static int META_SETWINDOWEXT = 0x020C;
    private final static int META_SETVIEWPORTORG = 0x020D;
    private final static int META_SETVIEWPORTEXT = 0x020E;
    private final static int META_OFFSETWINDOWORG = 0x020F;
    private final static int META_SCALEWINDOWEXT = 0x0410;

    private final static int META_OFFSETVIEWPORTORG = 0x0211;
    private final static int META_SCALEVIEWPORTEXT = 0x0412;

    private final static int META_LINETO = 0x0213;
    private final static int META_MOVETO = 0x0214;

    private final static int META_EXCLUDECLIPRECT = 0x0415;
    private final static int META_INTERSECTCLIPRECT = 0x0416;

    private final static int META_ARC = 0x0817;

    private final static int META_ELLIPSE = 0x0418;
    private final static int META_FLOODFILL = 0x0419;

    private final static int META_PIE = 0x081A;

    private final static int META_RECTANGLE = 0x041B;
    private final static int META_ROUNDRECT = 0x061C;
    private final static int META_PATBLT = 0x061D;
    private final static int META_SAVEDC = 0x001E;
    private final static int META_SETPIXEL = 0x041F;

    private final static int META_OFFSETCLIPRGN = 0x0220;

    private final static int META_TEXTOUT = 0x0521;

    private final static int META_BITBLT = 0x0922;
    private final static int META_STRETCHBLT = 0x0B23;
    private final static int META_POLYGON = 0x0324;
    private final static int META_POLYLINE = 0x0325;

    private final static int META_ESCAPE = 0x0626;

    private final static int META_RESTOREDC = 0x0127;
    private final static int META_FILLREGION = 0x0228;
    private final static int META_FRAMEREGION = 0x0429;
    private final static int META_INVERTREGION = 0x012A;
    private final static int META_PAINTREGION = 0x012B;
    private final static int META_SELECTCLIPREGION = 0x012C;
    private final static int META_SELECTOBJECT = 0x012D;
    private final static int META_SETTEXTALIGN = 0x012E;

    private final static int META_CHORD = 0x0830;

    private final static int META_SETMAPPERFLAGS = 0x0231;

    private final static int META_EXTTEXTOUT = 0x0A32;

    private final static int META_SETDIBTODEV = 0x0D33;
    private final static int META_SELECTPALETTE = 0x0234;
    private final static int META_REALIZEPALETTE = 0x0035;
    private final static int META_ANIMATEPALETTE = 0x0436;
    private final static int META_SETPALENTRIES = 0x0037;
    private final static int META_POLYPOLYGON = 0x0538;
    private final static int META_RESIZEPALETTE = 0x0139;

    private final static int META_DIBBITBLT = 0x0940;
    private final static int META_DIBSTRETCHBLT = 0x0B41;
    private final static int META_DIBCREATEPATTERNBRUSH = 0x0142;
    private final static int META_STRETCHDIB = 0x0F43;
    private final static int META_EXTFLOODFILL = 0x0548;
    private final static int META_DELETEOBJECT = 0x01F0;

    private final static int META_CREATEPALETTE = 0x00F7;
    private final static int META_CREATEPATTERNBRUSH = 0x01F9;
    private final static int META_CREATEPENINDIRECT = 0x02FA;
    private final static int META_CREATEFONTINDIRECT = 0x02FB;
    private final static int META_CREATEBRUSHINDIRECT = 0x02FC;
    private final static int META_CREATEREGION = 0x06FF;

    /**
     * R2_COPYPEN is the ROP2 value every new SavedDC starts with; SETROP2 records overwrite it
     * with whatever value the record carries.
     */
    private final static int R2_BLACK     = 1;   /*  0             */
    private final static int R2_NOTMERGEPEN  = 2;   /* DPon          */
    private final static int R2_MASKNOTPEN   = 3;   /* DPna          */
    private final static int R2_NOTCOPYPEN   = 4;   /* PN            */
    private final static int R2_MASKPENNOT   = 5;   /* PDna          */
    private final static int R2_NOT          = 6;   /* Dn            */
    private final static int R2_XORPEN       = 7;   /* DPx           */
    private final static int R2_NOTMASKPEN   = 8;   /* DPan          */
    private final static int R2_MASKPEN      = 9;   /* DPa           */
    private final static int R2_NOTXORPEN    = 10;  /* DPxn          */
    private final static int R2_NOP          = 11;  /* D             */
    private final static int R2_MERGENOTPEN  = 12;  /* DPno          */
    private final static int R2_COPYPEN      = 13;  /* P             */
    private final static int R2_MERGEPENNOT  = 14;  /* PDno          */
    private final static int R2_MERGEPEN     = 15;  /* DPo           */
    private final static int R2_WHITE        = 16;  /* 1             */

    private final static int SRCCOPY    = 0x00CC0020; /* dest = source                   */
    private final static int SRCPAINT   = 0x00EE0086; /* dest = source OR dest           */
    private final static int SRCAND     = 0x008800C6; /* dest = source AND dest          */
    private final static int SRCINVERT  = 0x00660046; /* dest = source XOR dest          */
    private final static int SRCERASE   = 0x00440328; /* dest = source AND (NOT dest )   */
    private final static int NOTSRCCOPY = 0x00330008; /* dest = (NOT source)             */
    private final static int NOTSRCERASE= 0x001100A6; /* dest = (NOT src) AND (NOT dest) */
    private final static int MERGECOPY  = 0x00C000CA; /* dest = (source AND pattern)     */
    private final static int MERGEPAINT = 0x00BB0226; /* dest = (NOT source) OR dest     */
    private final static int PATCOPY    = 0x00F00021; /* dest = pattern                  */
    private final static int PATPAINT   = 0x00FB0A09; /* dest = DPSnoo                   */
    private final static int PATINVERT  = 0x005A0049; /* dest = pattern XOR dest         */
    private final static int DSTINVERT  = 0x00550009; /* dest = (NOT dest)               */
    private final static int BLACKNESS  = 0x00000042; /* dest = BLACK                    */
    private final static int WHITENESS  = 0x00FF0062; /* dest = WHITE                    */

    /**
     * Pen styles tested by the CREATEPENINDIRECT case; any style not listed there is drawn as
     * solid.
     */
    private final static int PS_SOLID       = 0;
    private final static int PS_DASH        = 1;       /* -------  */
    private final static int PS_DOT         = 2;       /* .......  */
    private final static int PS_DASHDOT     = 3;       /* _._._._  */
    private final static int PS_DASHDOTDOT  = 4;       /* _.._.._  */
    private final static int PS_NULL        = 5;
    private final static int PS_INSIDEFRAME = 6;
    private final static int PS_USERSTYLE   = 7;
    private final static int PS_ALTERNATE   = 8;
    private final static int PS_STYLE_MASK  = 0x0000000F;

    private final static int TA_NOUPDATECP       = 0;
    private final static int TA_UPDATECP         = 1;

    /**
     * TA_CENTER shares TA_RIGHT's bit and TA_BASELINE shares TA_BOTTOM's bit, so the TEXTOUT case
     * must test the wider value first.
     */
    private final static int TA_LEFT             = 0;
    private final static int TA_RIGHT            = 2;
    private final static int TA_CENTER           = 6;

    private final static int TA_TOP              = 0;
    private final static int TA_BOTTOM           = 8;
    private final static int TA_BASELINE         = 24;

    /**
     * OPAQUE is the background mode of a new SavedDC; SETBKMODE replaces it with the record's
     * value.
     */
    private final static int TRANSPARENT         = 1;
    private final static int OPAQUE              = 2;

    /**
     * Raw metafile bytes. They are kept as given and not parsed until draw runs; destroy sets this
     * to null, after which draw returns false.
     */
    private transient byte [] m_bData;
    /**
     * Read cursor into m_bData. Every reader advances it, and it may run past the end of the array
     * because getVal treats missing bytes as zero.
     */
    private transient int m_iPosData;
    /**
     * Images decoded from bitmap records, indexed by m_iImgPos. draw resets that index to 0, so a
     * second draw reuses the images decoded the first time, in record order.
     */
    private transient java.awt.Image [] m_imgs = null;
    private transient int m_iImgPos = 0;

    /**
     * Device position of logical window origin, taken from draw's x1 and y1; getScaledX and
     * getScaledY add it to every mapped coordinate.
     */
    private transient int m_iOriginX;
    private transient int m_iOriginY;


    /**
     * Drawing state that records change. draw keeps the live instance in m_SavedDC and pushes
     * copies onto a stack for SAVEDC records.
     */
    public class SavedDC
    {
        public int m_iMapMode;
        /**
         * The scale and logical origin below are what getScaledX, getScaledY, getScaledWidth and
         * getScaledHeight use to turn logical units into device units.
         */
        public float m_fLogScaleX;
        public float m_fLogScaleY;
        public int m_iLogOriginX;
        public int m_iLogOriginY;
        public com.f1j.impl.paint.Pen m_pen;
        public com.f1j.impl.paint.Brush m_brush;
        public com.f1j.impl.paint.Font m_font;
        public int m_iPolyFillMode;
        public int m_iROP2;
        public com.f1j.impl.paint.Rectangle m_rctClip;
        public int m_iAlign;
        public int m_iCharExtra;
        public com.f1j.impl.paint.color.ColorImpl m_fgColor;
        public com.f1j.impl.paint.color.ColorImpl m_bgColor;
        public int m_iBGMode;

        /**
         * Copy
         * @param r
         */
        public void copy(SavedDC r)
        {
            // Pen, brush, font and colours are shared by reference, so a saved state and the live
            // one point at the same objects.
            m_iMapMode = r.m_iMapMode;
            m_fLogScaleX = r.m_fLogScaleX;
            m_fLogScaleY = r.m_fLogScaleY;
            m_iLogOriginX = r.m_iLogOriginX;
            m_iLogOriginY = r.m_iLogOriginY;

            m_pen = r.m_pen;
            m_brush = r.m_brush;
            m_font = r.m_font;
            m_iPolyFillMode = r.m_iPolyFillMode;
            m_iROP2 = r.m_iROP2;
            // The clip gets its own Rectangle because INTERSECTCLIPRECT copies into the live
            // m_rctClip in place; a shared object would change the saved state as well.
            m_rctClip = new com.f1j.impl.paint.Rectangle(r.m_rctClip);
            m_iAlign = r.m_iAlign;
            m_iCharExtra = r.m_iCharExtra;
            m_fgColor = r.m_fgColor;
            m_bgColor = r.m_bgColor;
            m_iBGMode = r.m_iBGMode;
        }

        public SavedDC()
        {
            // A new state has no logical offset and a scale of 1, so until SETWINDOWORG and
            // SETWINDOWEXT records arrive, logical units map one to one onto device pixels from
            // the draw origin.
            m_iMapMode = 1;
            m_fLogScaleX = 1;
            m_fLogScaleY = 1;
            m_iLogOriginX = 0;
            m_iLogOriginY = 0;
            // No pen, brush or font is selected at first; RESTOREDC only reapplies these to the DC
            // when they are non-null.
            m_pen = null;
            m_brush = null;
            m_font = null;
            m_iPolyFillMode = 1;
            m_iROP2 = R2_COPYPEN;
            m_rctClip = new com.f1j.impl.paint.Rectangle();
            m_rctClip.y = -0x40000000;
            m_rctClip.x = -0x40000000;
            m_rctClip.height = 0x3fffffff;
            m_rctClip.width = 0x3fffffff;
            m_iAlign = TA_NOUPDATECP;
            m_iCharExtra = 0;
            m_fgColor = new com.f1j.impl.paint.color.PaletteColorImpl(8);
            m_bgColor = new com.f1j.impl.paint.color.PaletteColorImpl(9);
            m_iBGMode = OPAQUE;
        }

        public SavedDC(SavedDC r)
        {
            copy(r);
        }
    }

    /**
     * Live drawing state. draw creates it anew, and RESTOREDC replaces it with a state taken off
     * the stack. Every getScaled* helper reads it, so they can only run after draw has set it.
     */
    private transient SavedDC m_SavedDC;

    /**
     * Bytes per coordinate. draw sets it to 2, which makes getCoord sign-extend each value, and
     * the bitmap cases use it to work out how many parameter bytes come before the bitmap.
     */
    private transient int m_iCoordSize;

    /**
     * Bitmap decoder, created on the first bitmap record and kept until destroy.
     */
    private transient com.f1j.image.DibDecoder m_dd;

    /**
     * Only stores the array reference; nothing is read until draw.
     */
    public MetaFile(byte [] b)
    {
        m_bData = b;
    }

    public void destroy()
    {
        m_bData = null;
        m_imgs = null;
        m_SavedDC = null;
        m_dd = null;
    }

    /**
     * Assembles iLen bytes as a little-endian value; for example, bytes 0x34 then 0x12 give
     * 0x1234. Bytes outside the array count as zero, but the cursor still advances, so truncated
     * data yields zeros instead of an exception. For iLen 4, a top byte of 0x80 or more gives a
     * negative int.
     */
    private int getVal(int iLen)
    {
        int i = 0;

        for(int x=0; x < iLen; ++x)
        {
            if(m_iPosData >= 0 && m_iPosData < m_bData.length)
                i |= ((int)m_bData[m_iPosData] & 0xff) << (8*x);

            ++m_iPosData;
        }

        return i;
    }

    /**
     * Moves the cursor without any bounds check; later reads are still guarded by getVal.
     */
    private void skip(int iLen)
    {
        m_iPosData += iLen;
    }

    /**
     * Rounds by adding 0.5 and then casting, and the cast truncates toward zero. So 7 * 0.5 = 3.5
     * becomes 4, but -7 * 0.5 = -3.5 becomes -3.
     */
    private int getScaledWidth(int iWidthLogUnits)
    {
        return (int)(iWidthLogUnits*m_SavedDC.m_fLogScaleX + 0.5);
    }

    private int getScaledHeight(int iHeightLogUnits)
    {
        return (int)(iHeightLogUnits*m_SavedDC.m_fLogScaleY + 0.5);
    }

    /**
     * Scales into device units and then converts those to twips through the DC. Pen widths and
     * font heights are stored in twips.
     */
    private int getScaledWidth(com.f1j.impl.paint.DC dc, int iWidthLogUnits)
    {
        return dc.device2TwipsX(getScaledWidth(iWidthLogUnits));
    }

    private int getScaledHeight(com.f1j.impl.paint.DC dc, int iHeightLogUnits)
    {
        return dc.device2TwipsY(getScaledHeight(iHeightLogUnits));
    }

    /**
     * The variants without a value read the next coordinate from the stream first, and so advance
     * the cursor.
     */
    private int getScaledWidth()
    {
        return getScaledWidth(getCoord());
    }

    private int getScaledHeight()
    {
        return getScaledHeight(getCoord());
    }

    private int getScaledWidth(com.f1j.impl.paint.DC dc)
    {
        return getScaledWidth(dc, getCoord());
    }

    private int getScaledHeight(com.f1j.impl.paint.DC dc)
    {
        return getScaledHeight(dc, getCoord());
    }

    /**
     * Maps a logical x to device x as origin + (x - window origin) * scale. For example, a draw
     * origin of 100, a window origin of 50, a scale of 2 and x = 60 give 100 + 10 * 2 = 120.
     */
    private int getScaledX(int xLogUnits)
    {
        return (int)(m_iOriginX + ((xLogUnits) - m_SavedDC.m_iLogOriginX) * m_SavedDC.m_fLogScaleX + 0.5);
    }

    private int getScaledY(int yLogUnits)
    {
        return (int)(m_iOriginY + ((yLogUnits) - m_SavedDC.m_iLogOriginY) * m_SavedDC.m_fLogScaleY + 0.5);
    }

    /**
     * With 2-byte coordinates the value passes through short, so 0xFFFE reads as -2 and not 65534.
     */
    private int getCoord()
    {
        return (m_iCoordSize == 2) ? (int)(short)getVal(2) : getVal(m_iCoordSize);
    }

    private int getScaledX()
    {
        return getScaledX(getCoord());
    }

    private int getScaledY()
    {
        return getScaledY(getCoord());
    }

    /**
     * Reads height, width, y and then x, the reverse of the field order, because the record stores
     * its parameters in that order.
     */
    private void getRectangle(com.f1j.impl.paint.Rectangle rctTmp)
    {
        rctTmp.height = getCoord();
        rctTmp.width = getCoord();
        rctTmp.y = getCoord();
        rctTmp.x = getCoord();

        // Makes negative extents positive by moving the edge; for example, y 10 with height -4
        // becomes y 6 with height 4.
        if(rctTmp.height < 0)
        {
            rctTmp.y += rctTmp.height;
            rctTmp.height = -rctTmp.height;
        }

        if(rctTmp.width < 0)
        {
            rctTmp.x += rctTmp.width;
            rctTmp.width = -rctTmp.width;
        }
    }

    /**
     * Same as getRectangle, but each value is scaled first. A negative window extent therefore
     * gives a negative scaled size, which the two checks below flip.
     */
    private void getScaledRectangle(com.f1j.impl.paint.Rectangle rctTmp)
    {
        rctTmp.height = getScaledHeight();
        rctTmp.width = getScaledWidth();
        rctTmp.y = getScaledY();
        rctTmp.x = getScaledX();

        if(rctTmp.height < 0)
        {
            rctTmp.y += rctTmp.height;
            rctTmp.height = -rctTmp.height;
        }

        if(rctTmp.width < 0)
        {
            rctTmp.x += rctTmp.width;
            rctTmp.width = -rctTmp.width;
        }
    }

    private com.f1j.impl.paint.Rectangle getRectangle()
    {
        com.f1j.impl.paint.Rectangle rctTmp = new com.f1j.impl.paint.Rectangle();
        getRectangle(rctTmp);

        return rctTmp;
    }

    private com.f1j.impl.paint.Rectangle getScaledRectangle()
    {
        com.f1j.impl.paint.Rectangle rctTmp = new com.f1j.impl.paint.Rectangle();
        getScaledRectangle(rctTmp);

        return rctTmp;
    }

    /**
     * Reads two corners and normalises them, so the order in which the record lists its corners
     * does not matter. Corners (10,20) and (4,8) give x 4, y 8, width 6 and height 12.
     */
    private void getRect(com.f1j.impl.paint.Rectangle rctTmp)
    {
        int y1 = getCoord();
        int x1 = getCoord();
        int y2 = getCoord();
        int x2 = getCoord();

        rctTmp.x = Math.min(x2,x1);
        rctTmp.y = Math.min(y2,y1);
        rctTmp.width = Math.abs(x1 - x2);
        rctTmp.height = Math.abs(y1 - y2);
    }

    /**
     * Both corners are mapped to device space before min and abs are taken, so a flipped axis
     * still produces a positive size.
     */
    private void getScaledRect(com.f1j.impl.paint.Rectangle rctTmp)
    {
        int y1 = getScaledY();
        int x1 = getScaledX();
        int y2 = getScaledY();
        int x2 = getScaledX();

        rctTmp.x = Math.min(x2,x1);
        rctTmp.y = Math.min(y2,y1);
        rctTmp.width = Math.abs(x1 - x2);
        rctTmp.height = Math.abs(y1 - y2);
    }

    private com.f1j.impl.paint.Rectangle getRect()
    {
        com.f1j.impl.paint.Rectangle rctTmp = new com.f1j.impl.paint.Rectangle();
        getRect(rctTmp);

        return rctTmp;
    }

    private com.f1j.impl.paint.Rectangle getScaledRect()
    {
        com.f1j.impl.paint.Rectangle rctTmp = new com.f1j.impl.paint.Rectangle();
        getScaledRect(rctTmp);

        return rctTmp;
    }

    /**
     * Points are read x first, unlike LINETO, MOVETO, SETPIXEL and the arc cases, which read y
     * before x.
     */
    private void getPoint(com.f1j.impl.paint.Point ptTmp)
    {
        ptTmp.x = getCoord();
        ptTmp.y = getCoord();
    }

    private void getScaledPoint(com.f1j.impl.paint.Point ptTmp)
    {
        ptTmp.x = getScaledX();
        ptTmp.y = getScaledY();
    }

    private com.f1j.impl.paint.Point getPoint()
    {
        com.f1j.impl.paint.Point ptTmp = new com.f1j.impl.paint.Point();
        getPoint(ptTmp);

        return ptTmp;
    }

    private com.f1j.impl.paint.Point getScaledPoint()
    {
        com.f1j.impl.paint.Point ptTmp = new com.f1j.impl.paint.Point();
        getScaledPoint(ptTmp);

        return ptTmp;
    }

    /**
     * A metafile colour stores red in its low byte. The shifts swap the red and blue bytes and
     * drop the top byte, so the stored value 0x00112233 becomes 0x332211.
     */
    private com.f1j.impl.paint.color.ColorImpl getColor(com.f1j.impl.paint.DC dc)
    {
        int i = getVal(4);
        return new com.f1j.impl.paint.color.RGBColor(((i&0xff) << 16) | i&0xff00 | ((i&0xff0000) >> 16));
    }

    /**
     * Swaps the bytes the same way as getColor, then asks the view's palette for the closest
     * entry. Pens are built from this index, not from an RGB colour.
     */
    private int getPaletteIndex(com.f1j.impl.paint.DC dc)
    {
        int i = getVal(4);
        return dc.getAdapter().getView().getPalette().getNearestPaletteIndex(((i&0xff) << 16) | i &0xff00 | ((i&0xff0000) >> 16),8);
    }

    /**
     * Checks whether a standard metafile header starts at the cursor. On success the cursor is
     * left just past the 18 header bytes, on the first record. On failure it is rewound, so the
     * caller can try another offset.
     */
    private boolean isStandardHeader()
    {
        int startpos = m_iPosData;

        int Key = getVal(2);

        if (Key >= 0 && Key <= 2)
        {
            int HeaderSize = getVal(2);
            int Version = getVal(2);
            int FileSize = getVal(4);
            int NumOfObjects = getVal(2);
            int MaxRecord = getVal(4);
            int NumOfParametres = getVal(2);

            // All of these fields must look plausible together. A header with any stored parameter
            // count other than zero, or a size of zero, is rejected.
            boolean isit = (HeaderSize == 9) && (Version == 0x0300 || Version == 0x0100) && (FileSize > 0)
                && (NumOfObjects >= 0) && (MaxRecord > 0) && (NumOfParametres == 0);

            if(!isit)
                m_iPosData = startpos;

            return isit;
        }

        m_iPosData = startpos;
        return false;
    }

    /**
     * Decodes the bitmap that starts at the cursor without moving the cursor. The caller skips
     * past the bitmap, and ImageSource lets the AWT toolkit turn the decoded bitmap into an Image.
     */
    private java.awt.Image getImage()
    {
        if(m_dd == null)
            m_dd = new com.f1j.image.DibDecoder();

        com.f1j.image.GenericBitmap B = m_dd.decode(m_bData, m_iPosData);
        return java.awt.Toolkit.getDefaultToolkit().createImage(new ImageSource(B));
    }

    /**
     * Returns the image for the next bitmap record in order and then skips iSkip bytes, so the
     * cursor passes the bitmap whether it was decoded or taken from the cache.
     */
    private java.awt.Image getMetaImage(int iSkip)
    {
        // First bitmap of the first draw: start the cache with this image.
        if(m_imgs == null)
        {
            m_imgs = new java.awt.Image[1];
            m_imgs[0] = getImage();
            ++m_iImgPos;
            skip(iSkip);

            return m_imgs[0];
        }

        // Decodes only when this record's slot is not cached yet. For example, on the second draw
        // with two cached images, indices 0 and 1 are served from the cache with no decoding.
        if(m_iImgPos >= m_imgs.length)
        {
            java.awt.Image [] imgNew = new java.awt.Image[m_imgs.length+1];
            System.arraycopy(m_imgs,0,imgNew,0,m_imgs.length);
            imgNew[m_imgs.length] = getImage();
            m_imgs = imgNew;
        }

        skip(iSkip);
        return m_imgs[m_iImgPos++];
    }

    /**
     * Reads iSize (x, y) pairs and maps each to device space; a count of 0 gives an empty array
     * and reads nothing.
     */
    private com.f1j.impl.paint.Point [] getScaledPoints(int iSize)
    {
        com.f1j.impl.paint.Point [] ptsTmp = new com.f1j.impl.paint.Point[iSize];

        for(int x=0; x < iSize; ++x)
            ptsTmp[x] = getScaledPoint();

        return ptsTmp;
    }

    /**
     * Keeps the metafile object table. A new object takes the lowest free (null) slot, matching
     * how the record indices refer to objects, and is appended when no slot is free. With slots
     * [pen, null, brush], a new font goes to index 1. The caller must keep the returned vector,
     * because it is created here when null.
     */
    public java.util.Vector addObject(java.util.Vector vObjects, Object obj)
    {
        // A null object would look like a free slot, so an Integer placeholder holds the index for
        // records that build no real object.
        if(obj == null)
            obj = new Integer(-1);

        if(vObjects == null)
            vObjects = new java.util.Vector();

        //find a blank
        for(int x = 0; x < vObjects.size(); ++x)
        {
            if(vObjects.elementAt(x) == null)
            {
                vObjects.setElementAt(obj, x);
                return vObjects;
            }
        }

        vObjects.addElement(obj);
        return vObjects;
    }

    /**
     * Reads bytes up to a zero byte, turning each byte value into the char with that code. The
     * terminator is consumed. Past the end of the data getVal returns 0, so the loop always stops.
     */
    public String getString()
    {
        StringBuffer sZ = new StringBuffer();

        int s = getVal(1);

        while(s != 0)
        {
            sZ.append((char)s);
            s = getVal(1);
        }

        return sZ.toString();
    }

    /**
     * Reads exactly iLen bytes and then skips one pad byte when iLen is odd, keeping the cursor on
     * a two-byte boundary; for example, "abc" consumes 4 bytes.
     */
    public String getString(int iLen)
    {
        StringBuffer sZ = new StringBuffer();

        boolean bSkip = false;

        if(iLen % 2 != 0)
            bSkip = true;

        while(iLen-- > 0)
            sZ.append((char)getVal(1));

        if(bSkip)
            skip(1);

        return sZ.toString();
    }

    /**
     * Get the angle of the arc from the centre of the rectangle.
     *
     * @param rctTmp Bounding rectangle of ellipse
     * @param x x-coordinate of the point
     * @param y y-coordinate of the point
     */
    private int getAngle(com.f1j.impl.paint.Rectangle rctTmp, int x, int y)
    {
        // convert point to distance to centre of the rectangle
        double  xx1 = x - (rctTmp.x + rctTmp.width / 2.0);
        // Device y grows downward, so y is taken from the centre and not the other way round; this
        // makes angles count counterclockwise on screen.
        double  yy1 = (rctTmp.y + rctTmp.height/ 2.0) - y;

        // A point straight above or below the centre is handled here, before atan would divide by
        // zero.
        if (xx1 == 0)
            if (yy1 >= 0)
                return 90;
            else
                return 270;

        // get angle in degs
        int iAngle = (int)( Math.abs( 180.0 * Math.atan( yy1 / xx1 ) / Math.PI ) + 0.5);

        // atan gives only the magnitude within a quadrant; the signs of the two offsets pick the
        // quadrant. In a 100 by 100 box at the origin, (100,50) gives 0, (50,0) gives 90 and
        // (0,100) gives 180 + 45 = 225.
        if (xx1 >= 0)
            if (yy1 >= 0)
                return iAngle;
            else
                return 360 - iAngle;
        else
            if (yy1 >= 0)
                return 180 - iAngle;
            else
                return 180 + iAngle;
    }

    /**
     * Returns false, so every trace print in draw is skipped.
     */
    private static final boolean doTrace() { return false; }

    /**
     * Replays the records onto dc. x1 and y1 are the device origin, and x2 and y2 are the target
     * width and height that SETWINDOWEXT divides by the window extent to get the scale. It returns
     * true at a record with function 0, and false for null data, a first dword of 1, an
     * unrecognised header, or a record size outside the data. The cursor, coordinate size and
     * image index are reset here, so draw can be called again.
     */
    public boolean draw(com.f1j.impl.paint.DC dc, int x1, int y1, int x2, int y2)
    {
        int i, j, k, l;
        int xPos, yPos;

        if(m_bData == null)
            return false;

        m_iPosData = 0;
        m_iCoordSize = 2;
        m_iImgPos = 0;

        // The first dword decides between the placeable-header key, the value 1 that draw rejects,
        // and the standard header.
        i = getVal(4);

        //skip the 22 byte placeable header if present
        if(i == 0x9ac6cdd7)
        {
            // The 4 key bytes already read plus these 18 make up the placeable header; the dword
            // after it gets the same check for 1.
            skip(18);
            i = getVal(4);
        }

        if(i == 1)
        {
            //Enhanced MetaFile begins here
            if(doTrace())
                System.out.println("Got an enhanced meta file - We don't support these now");

            return false;
        }

        // Step back over the dword just read, so isStandardHeader sees the header from its first
        // word.
        m_iPosData -= 4;

        // If no header is at the cursor, make one more try 8 bytes further on (a 2-byte word plus
        // 6 skipped bytes), but only when that word is between 1 and 8.
        if(!isStandardHeader())
        {
            i = getVal(2);

            if(i >= 1 && i <= 8)
            {
                skip(6);

                if(!isStandardHeader())
                    return false;
            }
            else
                return false;
        }

        m_iOriginX = x1;
        m_iOriginY = y1;

        // Fresh state for each draw, so window origin, scale and selections from an earlier call
        // do not carry over.
        m_SavedDC = new SavedDC();

        // Stack of saved states and object table. Both are local to this call and created on first
        // use.
        java.util.Vector vStore = null;
        java.util.Vector vObjects = null;
        // The raw Graphics is used only for the bitmap records, which need AWT's corner-based
        // drawImage.
        java.awt.Graphics g = (java.awt.Graphics)dc.getGraphics();
        // Scratch rectangle shared by several cases; INTERSECTCLIPRECT replaces it with a new
        // object.
        com.f1j.impl.paint.Rectangle rctTmp = new com.f1j.impl.paint.Rectangle();
        int iRestorePos;

        for(;;)
        {
            // The size field counts 16-bit words for the whole record, so times 2 minus the 6
            // bytes of size and function leaves the parameter byte count. The end record, with 3
            // words, gives 0. Reading into a long with the mask keeps huge sizes from turning
            // negative.
            long lRecSize = ((long)getVal(4) & 0xffffffffL) * 2 - 6;

            l = getVal(2);

            int iRecPos = m_iPosData;

            // This check comes before any case reads, so a record that claims more bytes than
            // remain ends the draw with false.
            if(lRecSize < 0 || lRecSize > (long)m_bData.length - iRecPos)
                return false;

            // The parameter byte count is used by the cases that read or skip a whole block, and
            // by the resync after the switch.
            i = (int)lRecSize;

            switch(l)
            {
                case META_SETBKCOLOR:
                    m_SavedDC.m_bgColor = getColor(dc);

                    if(doTrace())
                        System.out.println("SETBKCOLOR(BGColor:" + m_SavedDC.m_bgColor + ")");

                    break;

                case META_SETBKMODE:
                    // getVal(i) reads the whole parameter block as one little-endian value; for
                    // the usual 2-byte parameter, that value is the mode.
                    m_SavedDC.m_iBGMode = getVal(i);

                    if(doTrace())
                        System.out.println("SETBKMODE(BGMode:" + m_SavedDC.m_iBGMode + ")");

                    break;

                case META_SETMAPMODE:
                    m_SavedDC.m_iMapMode = getVal(2);

                    if(doTrace())
                        System.out.println("SETMAPMODE:" + m_SavedDC.m_iMapMode);

                    break;

                case META_SETROP2:
                    m_SavedDC.m_iROP2 = getVal(i);

                    if(doTrace())
                        System.out.println("SETROP2:" + m_SavedDC.m_iROP2);

                    break;

                case META_SETPOLYFILLMODE:
                    m_SavedDC.m_iPolyFillMode = getVal(i);

                    if(doTrace())
                        System.out.println("SETPOLYFILLMODE:" + m_SavedDC.m_iPolyFillMode);

                    break;

                case META_SETTEXTCHAREXTRA:
                    m_SavedDC.m_iCharExtra = getScaledWidth(getVal(i));

                    if(doTrace())
                        System.out.println("SETTEXTCHAREXTRA(CharExtra:" + m_SavedDC.m_iCharExtra + ")");

                    break;

                case META_SETTEXTCOLOR:
                    m_SavedDC.m_fgColor = getColor(dc);

                    if(doTrace())
                        System.out.println("SETTEXTCOLOR(FGColor:" + m_SavedDC.m_fgColor + ")");

                    break;

                case META_SETTEXTALIGN:
                    m_SavedDC.m_iAlign = getVal(i);

                    if(doTrace())
                        System.out.println("SETTEXTALIGN(Align:" + m_SavedDC.m_iAlign + ")");

                    break;

                case META_SETWINDOWORG:
                    // Parameters come in reverse order, so y is read before x. The short cast
                    // keeps negative origins negative, and getScaledX and getScaledY subtract
                    // these values.
                    m_SavedDC.m_iLogOriginY = (short)getVal(2);
                    m_SavedDC.m_iLogOriginX = (short)getVal(2);

                    if(doTrace())
                        System.out.println("SETWINDOWORG:" + m_SavedDC.m_iLogOriginX + ", "+ m_SavedDC.m_iLogOriginY);

                    break;

                case META_SETWINDOWEXT:
                    // The scale is the target size divided by the window extent. With x2 = 200 and
                    // an extent of 1000 the scale is 0.2, so logical x 500 lands 100 pixels right
                    // of the origin when the window origin is 0. Records drawn before this one use
                    // the previous scale.
                    m_SavedDC.m_fLogScaleY = (float)y2 / (short)getVal(2); //by height
                    m_SavedDC.m_fLogScaleX = (float)x2 / (short)getVal(2); //by width

                    if(doTrace())
                        System.out.println("SETWINDOWEXT:" + m_SavedDC.m_fLogScaleX + ", "+ m_SavedDC.m_fLogScaleY);

                    break;

                case META_LINETO:
                    // y comes before x in these records, so the order of these two reads matters.
                    yPos = getScaledY();
                    xPos = getScaledX();

                    dc.lineTo(xPos,yPos);

                    if(doTrace())
                        System.out.println("LINETO( xPos:" + xPos + " yPos:" + yPos + ")");

                    break;

                case META_MOVETO:
                    yPos = getScaledY();
                    xPos = getScaledX();

                    dc.moveTo(xPos,yPos);

                    if(doTrace())
                        System.out.println("MOVETO( xPos:" + xPos + " yPos:" + yPos + ")");

                    break;

                case META_INTERSECTCLIPRECT:
                    // The clip is worked out in device space, limited to the DC's current clip
                    // bounds, and copied into the live state's own rectangle.
                    rctTmp = getScaledRect();

                    if(doTrace())
                        System.out.println("INTERSECTCLIPRECT(r:" + rctTmp + ")");

                    rctTmp.intersection(dc.getClipBounds());
                    m_SavedDC.m_rctClip.copy(rctTmp);

                    break;

                case META_TEXTOUT:
                    dc.setTextColor(m_SavedDC.m_fgColor);

                    // The byte length comes first, then the text padded to an even length, then y
                    // and x.
                    j = getVal(2); //text len
                    String s = getString(j);

                    yPos = getScaledY();
                    xPos = getScaledX();

                    // Text is drawn from its top edge, so baseline and bottom alignments move y up
                    // by the ascent or the full height. Align 24 takes the baseline branch; align
                    // 8 takes the bottom branch.
                    if((m_SavedDC.m_iAlign & TA_BASELINE) == TA_BASELINE)
                        yPos -= dc.getTextAscent();
                    else
                    if((m_SavedDC.m_iAlign & TA_BOTTOM) == TA_BOTTOM)
                        yPos -= dc.getTextHeight();

                    // Align 6 matches TA_CENTER and shifts left by half the width; align 2 matches
                    // only TA_RIGHT and shifts left by the full width.
                    if((m_SavedDC.m_iAlign & TA_CENTER) == TA_CENTER)
                        xPos -= (dc.getTextExtentX(s)/2);
                    else
                    if((m_SavedDC.m_iAlign & TA_RIGHT) == TA_RIGHT)
                        xPos -= dc.getTextExtentX(s);

                    dc.textOut(xPos,yPos,false, null, new com.f1j.util.CharBuffer(s));

                    if(doTrace())
                        System.out.println("TEXTOUT(Num:" + j + " s:" + s + " xPos: " + xPos + " yPos:" + yPos + ")");

                    break;

                case META_POLYGON:
                    // A point count and then the points. Polygons are closed; polylines, below,
                    // are drawn open.
                    com.f1j.impl.paint.Point [] ptsPolygon = getScaledPoints(getVal(2));
                    dc.polygon(ptsPolygon,ptsPolygon.length,true);

                    if(doTrace())
                        System.out.println("POLYGON(Num:" + ptsPolygon.length + ")");

                    break;

                case META_POLYLINE:
                    com.f1j.impl.paint.Point [] ptsPolyline = getScaledPoints(getVal(2));
                    dc.polygon(ptsPolyline,ptsPolyline.length,false);

                    if(doTrace())
                        System.out.println("POLYLINE(Num:" + ptsPolyline.length + ")");

                    break;

                case META_POLYPOLYGON:
                    // Layout: polygon count j, then j point counts, then all the points end to
                    // end. iMaxPts is the number of points that fit in the bytes left after the
                    // counts; for example, j = 2 and i = 34 give (34 - 2 - 4) / 4 = 7.
                    j = getVal(2);
                    iRestorePos = m_iPosData;
                    int iPtsLen = 0;
                    int iPtsOffset = 0;
                    int iMaxPts = (i - 2 - j*2) / (2*m_iCoordSize);

                    //Get the poly polygon stuff taking into account where the next bit
                    //starts if there are more than one poly in the polypoly
                    for(int iPoly = 0; iPoly < j; ++iPoly)
                    {
                        // The cursor jumps between the count table and the point area on each
                        // pass; the resync after the switch puts it back at the record end.
                        m_iPosData = iRestorePos + (iPoly*2);
                        iPtsLen = getVal(2);

                        // Stop at the first polygon whose points would run past the record, so no
                        // read goes outside this record's parameters.
                        if(iPtsLen > iMaxPts - iPtsOffset)
                            break;

                        m_iPosData = iRestorePos + (j*2) + iPtsOffset*4;
                        com.f1j.impl.paint.Point [] ptaTmp = getScaledPoints(iPtsLen);
                        dc.polygon(ptaTmp,ptaTmp.length,true);
                        iPtsOffset += iPtsLen;
                    }

                    if(doTrace())
                        System.out.println("POLYPOLYGON(Num:" + j + ")");

                    break;

                case META_RECTANGLE:
                    // Rectangle and ellipse are filled in place into rctTmp, with corners
                    // normalised as in getScaledRect.
                    getScaledRect(rctTmp);
                    dc.rectangle(rctTmp.x,rctTmp.y,rctTmp.width,rctTmp.height);

                    if(doTrace())
                        System.out.println("RECTANGLE(rctTmp:" + rctTmp + ")");

                    break;

                case META_ELLIPSE:
                    getScaledRect(rctTmp);
                    dc.oval(rctTmp.x,rctTmp.y,rctTmp.width,rctTmp.height);

                    if(doTrace())
                        System.out.println("ELLIPSE(rctTmp:" + rctTmp + ")");

                    break;

                case META_ARC:
                    // The end point comes first, then the start point, then the bounding
                    // rectangle. The arc runs counterclockwise from the start angle to the end
                    // angle, all the way round when they meet, and is not filled.
                    yPos = getScaledY();
                    xPos = getScaledX();

                    // x1 and y1 are reused as scratch for the start point; the origin was already
                    // copied into m_iOriginX and m_iOriginY, so later records still map correctly.
                    y1 = getScaledY();
                    x1 = getScaledX();

                    getScaledRect(rctTmp);
                    k = getAngle(rctTmp,x1,y1);
                    // The sweep (end - start + 359) % 360 + 1 always falls between 1 and 360.
                    // Start 90 and end 0 give 270; equal angles give a full 360.
                    dc.frameArc(rctTmp.x,rctTmp.y,rctTmp.width,rctTmp.height,k,(getAngle(rctTmp,xPos,yPos) - k + 359) % 360 + 1);

                    if(doTrace())
                        System.out.println("ARC(xStart:" + x1 + " yStart:" + y1 + " xEnd: " + xPos + " yEnd:" + yPos + " rctTmp:" + rctTmp + ")");

                    break;

                case META_PIE:
                    yPos = getScaledY();
                    xPos = getScaledX();

                    y1 = getScaledY();
                    x1 = getScaledX();

                    // The same angles as an arc, drawn as a filled wedge with its two radii.
                    getScaledRect(rctTmp);
                    k = getAngle(rctTmp,x1,y1);
                    dc.pieSlice(rctTmp.x,rctTmp.y,rctTmp.width,rctTmp.height,k,(getAngle(rctTmp,xPos,yPos) - k + 359) % 360 + 1);

                    if(doTrace())
                        System.out.println("ARC(xStart:" + x1 + " yStart:" + y1 + " xEnd: " + xPos + " yEnd:" + yPos + " rctTmp:" + rctTmp + ")");

                    break;

                case META_CREATEPENINDIRECT:
                {
                    // Reads the style, a width point scaled to twips and a colour mapped to a
                    // palette index; only the x width is passed to the pen.
                    int iStyle = getVal(2);
                    int iWidth = getScaledWidth(dc);
                    int hHeight = getScaledHeight(dc);
                    k = getPaletteIndex(dc);

                    com.f1j.impl.paint.Pen pen = new com.f1j.impl.paint.Pen();

                    switch(iStyle)
                    {
                        case PS_SOLID:
                            pen.set(1, k, iWidth, false);
                        break;

                        case PS_DASH:
                            pen.set(4, k, iWidth, false);
                        break;

                        case PS_DOT:
                            pen.set(3, k, iWidth, false);
                        break;

                        case PS_DASHDOT:
                            pen.set(5, k, iWidth, false);
                        break;

                        case PS_DASHDOTDOT:
                            pen.set(9, k, iWidth, false);
                        break;

                        case PS_NULL:
                            pen.set(255, k, iWidth, false);
                        break;

                        default:
                            pen.set(1, k, iWidth, false);
                    }

                    // The pen takes the lowest free table slot, which is the index later
                    // SELECTOBJECT and DELETEOBJECT records use.
                    vObjects = addObject(vObjects, pen);

                    if(doTrace())
                        System.out.println("CREATEPENINDIRECT(Style:" + iStyle + " Color:" + k + " Weight:"+ iWidth + "," + hHeight + ")");
                    break;
                }

                case META_CREATEFONTINDIRECT:
                {
                    // The record start is kept so the cursor can jump to the record end after the
                    // variable-length face name.
                    int iFontPos = m_iPosData;
                    com.f1j.impl.paint.Font font = new com.f1j.impl.paint.Font(dc);

                    //a negative height is the character height, a positive one includes the internal leading
                    short sHeight = (short)getVal(2);
                    // A positive height loses a quarter as an allowance for leading: 20 becomes
                    // 15, 18 becomes 14, and -16 becomes 16. The result is scaled vertically, then
                    // converted to twips.
                    font.setHeightTwips((short)dc.device2TwipsY(getScaledHeight(sHeight < 0 ? -sHeight : sHeight - sHeight / 4)));
                    // Skips the three 2-byte fields between the height and the weight.
                    skip(6);
                    // Weights above 500 count as bold, so 700 is bold and 400 is not.
                    font.setBold(getVal(2) > 500);
                    font.setItalic(getVal(1) != 0);
                    font.setUnderline(getVal(1) != 0);
                    font.setStrikeout(getVal(1) != 0);
                    // Skips the five one-byte fields before the zero-terminated face name.
                    skip(5);
                    font.setFontName(getString());

                    vObjects = addObject(vObjects, font);

                    if(doTrace())
                        System.out.println("CREATEFONTINDIRECT(fnt:" + font.toString() + ")");

                    // The font record ends where its stated size says, however long the face name
                    // was.
                    m_iPosData = iFontPos + i;
                    break;
                }

                case META_CREATEBRUSHINDIRECT:
                {
                    // Reads the style word, the colour and the hatch word, in that order.
                    int iStyle = getVal(2);
                    com.f1j.impl.paint.color.ColorImpl c = getColor(dc);
                    int iHatch = getVal(2);

                    com.f1j.impl.paint.Brush brush = new com.f1j.impl.paint.Brush();

                    switch(iStyle)
                    {
                        case 0: //BS_SOLID
                            // The brush's second colour is the background colour current when the
                            // brush is created; a later SETBKCOLOR does not change existing
                            // brushes.
                            brush.set(1, c, m_SavedDC.m_bgColor, false);
                        break;

                        case 1: //BS_NULL
                            brush.set(0, c, m_SavedDC.m_bgColor, false);
                        break;

                        case 2: //BS_HATCHED
                            switch(iHatch)
                            {
                                case 0: //HS_HORIZONTAL
                                    brush.set(5, c, m_SavedDC.m_bgColor, false);
                                break;

                                case 1: //HS_VERTICAL
                                    brush.set(6, c, m_SavedDC.m_bgColor, false);
                                break;

                                case 2: //HS_FDIAGONAL
                                    brush.set(7, c, m_SavedDC.m_bgColor, false);
                                break;

                                case 3: //HS_BDIAGONAL
                                    brush.set(8, c, m_SavedDC.m_bgColor, false);
                                break;

                                case 4: //HS_CROSS
                                    brush.set(26, c, m_SavedDC.m_bgColor, false);
                                break;

                                case 5: //HS_DIAGCROSS
                                    brush.set(39, c, m_SavedDC.m_bgColor, false);
                                break;

                                default:
                                    brush.set(1, c, m_SavedDC.m_bgColor, false);
                            }
                        break;

                        default:
                            brush.set(1, c, m_SavedDC.m_bgColor, false);
                    }

                    vObjects = addObject(vObjects, brush);

                    if(doTrace())
                        System.out.println("CREATEBRUSHINDIRECT(Style:" + iStyle + " Color:" + c + " Hatch:"+ iHatch + ")");

                    break;
                }

                case META_SETPIXEL:
                {
                    // The colour comes first, then y and x; the pixel is drawn as a 1 by 1 fill.
                    com.f1j.impl.paint.color.ColorImpl Clr = getColor(dc);
                    yPos = getScaledY();
                    xPos = getScaledX();
                    dc.fillWithColor(xPos,yPos,1,1,Clr);

                    if(doTrace())
                        System.out.println("SETPIXEL(Clr:" + Clr + " xPos:" + xPos + " yPos:" + yPos + ")");

                    break;
                }

                case META_CREATEPATTERNBRUSH:
                case META_DIBCREATEPATTERNBRUSH:
                    //Not implemented, but we will have to pass in a dummy
                    vObjects = addObject(vObjects, null);
                    skip(i);
                    break;

                case META_CREATEPALETTE:
                case META_CREATEREGION:
                    //Not implemented, but we will have to pass in a dummy
                    vObjects = addObject(vObjects, null);
                    // Same placeholder rule as for pattern brushes, so palette and region handles
                    // also keep the numbering aligned.
                    skip(i);
                    break;

                case META_SELECTOBJECT:
                {
                    int iPos = getVal(2);
                    j = iPos;
                    // An index past the table or a freed slot gives null, and the select does
                    // nothing.
                    Object obj = (vObjects != null && j < vObjects.size()) ? vObjects.elementAt(j) : null;

                    if(doTrace())
                        System.out.print("SELECTOBJECT(Pos:" + iPos + ") - ");

                    if(obj != null)
                    {
                        if(obj instanceof com.f1j.impl.paint.Pen)
                        {
                            // The selection is stored in the state as well, so RESTOREDC can
                            // reapply it to the DC.
                            m_SavedDC.m_pen = (com.f1j.impl.paint.Pen)obj;
                            dc.setPen(m_SavedDC.m_pen);

                            if(doTrace())
                                System.out.print(m_SavedDC.m_pen);
                        }
                        else
                        if(obj instanceof com.f1j.impl.paint.Brush)
                        {
                            m_SavedDC.m_brush = (com.f1j.impl.paint.Brush)obj;
                            dc.setFill(m_SavedDC.m_brush);

                            if(doTrace())
                                System.out.print(m_SavedDC.m_brush);
                        }
                        else
                        if(obj instanceof com.f1j.impl.paint.Font)
                        {
                            m_SavedDC.m_font = (com.f1j.impl.paint.Font)obj;
                            dc.setFont(m_SavedDC.m_font);
                        }
                    }

                    if(doTrace())
                        System.out.println();

                    break;
                }

                case META_DELETEOBJECT:
                    // Clearing the slot lets addObject give the index to the next created object.
                    // An object already set on the DC stays set.
                    j = getVal(2);
                    if(vObjects != null && j < vObjects.size())
                        vObjects.setElementAt(null,j); //frees the slot for the next object

                    if(doTrace())
                        System.out.println("DELETEOBJECT(Pos:" + j + ")");

                    break;

                case META_DIBBITBLT:
                    // Parameters come in reverse order: raster operation, source y, x, height and
                    // width, then destination y and x, with the bitmap after them. The 4 + 6 * 2
                    // bytes before the bitmap are taken off i to get the bitmap's byte count.
                    k = getVal(4);  //rop
                    rctTmp.y = getCoord();
                    rctTmp.x = getCoord();
                    rctTmp.height = getCoord();
                    rctTmp.width = getCoord();
                    yPos = getScaledY();
                    xPos = getScaledX();
                    // The source corners are in unscaled bitmap pixels, while the destination
                    // origin and size are mapped to device space.
                    g.drawImage(getMetaImage(i-(4+(6*m_iCoordSize))),xPos,yPos,xPos+getScaledWidth(rctTmp.width),yPos+getScaledHeight(rctTmp.height),
                        rctTmp.x,rctTmp.y, rctTmp.right(),rctTmp.bottom(),null);

                    if(doTrace())
                        System.out.println("DIBBITBLT(rop:" + Integer.toHexString(k) + " rctTmp:" + rctTmp + " Pos:" + xPos + "," + yPos + ")");

                    break;

                case META_STRETCHDIB:
                    // The raster operation and usage words come before a source rectangle and a
                    // destination rectangle. That is 6 + 8 * 2 bytes before the bitmap.
                    k = getVal(4);//ROP
                    j = getVal(2);//Usage
                    com.f1j.impl.paint.Rectangle Sz = getRectangle();
                    getScaledRectangle(rctTmp);
                    g.drawImage(getMetaImage(i-(6+(8*m_iCoordSize))),rctTmp.x,rctTmp.y,rctTmp.right(),rctTmp.bottom(),Sz.x,Sz.y,
                        Sz.right(),Sz.bottom(), null);

                    if(doTrace())
                        System.out.println("STRETCHDIB(rop:" + Integer.toHexString(k) + " usage:" + j + " SrcRect:" + Sz + " DstRect:" + rctTmp + ")");

                    break;

                case META_DIBSTRETCHBLT:
                    // Same as STRETCHDIB but with no usage word, so 4 + 8 * 2 bytes come before
                    // the bitmap.
                    k = getVal(4);    //ROP
                    Sz = getRectangle();
                    getScaledRectangle(rctTmp);
                    g.drawImage(getMetaImage(i-(4+(8*m_iCoordSize))),rctTmp.x,rctTmp.y,rctTmp.right(),rctTmp.bottom(),Sz.x,Sz.y,
                        Sz.right(),Sz.bottom(), null);

                    if(doTrace())
                        System.out.println("DIBSTRETCHBLT(rop:" + Integer.toHexString(k) + " SrcRect:" + Sz + " DstRect:" + rctTmp + ")");

                    break;

                case META_SAVEDC:
                    if(vStore == null)
                        vStore = new java.util.Vector();

                    // A copy is pushed, so state changes made after this record do not alter the
                    // saved entry.
                    vStore.addElement(new SavedDC(m_SavedDC));

                    if(doTrace())
                        System.out.println("SAVEDC()");

                    break;

                case META_RESTOREDC:
                    // Taking the absolute value makes -1 and 1 both mean the most recent save. A
                    // value of 0, or one deeper than the stack, leaves the state unchanged.
                    k = Math.abs((short)getVal(2));

                    if(doTrace())
                        System.out.println("RESTOREDC( Num:" + k + ")");

                    if(vStore == null || k == 0 || k > vStore.size())
                        break;

                    // The saved object itself becomes the live state. With a stack of 3 and k = 2,
                    // the entry at index 1 becomes live.
                    m_SavedDC = (SavedDC)vStore.elementAt(vStore.size() - k);

                    // Only pen, brush and font are reapplied to the DC. TEXTOUT reads the colours
                    // from the state when it draws, so no colour call is needed here.
                    if(m_SavedDC.m_pen != null)
                        dc.setPen(m_SavedDC.m_pen);

                    if(m_SavedDC.m_brush != null)
                        dc.setFill(m_SavedDC.m_brush);

                    if(m_SavedDC.m_font != null)
                        dc.setFont(m_SavedDC.m_font);

                    //drop the restored state and everything saved after it
                    while(k-- > 0)
                        vStore.removeElementAt(vStore.size() - 1);

                    break;

                // Function 0 marks the end record.
                case 0:
                    return true;

                default:
                    if(doTrace())
                        System.out.println("*********");
                    // Unknown records are passed over using their stated size.
                    skip(i); //skip if I don't know

                    break;
            }

            // Whatever a case read, the cursor is forced to the stated end of the record. A
            // SETMAPMODE record carrying 4 parameter bytes still leaves the next read at the
            // following record.
            if(m_iPosData != iRecPos + i)
            {
                if(doTrace())
                    System.out.println("Error**** OldPos:" + iRecPos + " Size:" + i + " iNewPos:" + (iRecPos + i) + " <> PosData:" + m_iPosData);

                m_iPosData = iRecPos + i;
            }
        }
    }
}
