/*
 * Static helpers for the drawing layer: inclusive range checks for shape size, rotation, scale and
 * text margin, mappings from short codes to shape enums, and conversions between 32-bit colour
 * values and palette indices, RGB ints and ColorImpl objects. Most colour methods first switch on
 * the high byte: 0x08000000 and 0x10000000 mostly mean the low 24 bits are an index, while an
 * unlisted high byte is dropped and the low 24 bits are read as a colour with red and blue swapped
 * by flipRGB. The CopyInfo helpers prepare a CopyInfo from one drawing to another, which makeClone
 * then clones through.
 */
package com.f1j.drawing;

import com.f1j.impl.paint.PaletteConstants;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.InvalidArgumentException;

public class Helpers extends com.f1j.util.Helpers implements ShapeConstants, PropertyConstants, PaletteConstants {
    /**
     * Inclusive bounds for the check methods below; a value equal to either bound passes.
     */
    public static final int kMinShapeHeight = 0;
    public static final int kMaxShapeHeight = 169056;
    public static final int kMinShapeWidth = 0;
    public static final int kMaxShapeWidth = 169056;
    public static final int kMinRotation = -3600;
    public static final int kMaxRotation = 3600;
    public static final int kMinShapeScaleHeight = 0;
    public static final int kMaxShapeScaleHeight = 10675;
    public static final int kMinShapeScaleWidth = 0;
    public static final int kMaxShapeScaleWidth = 10675;
    
    // ****************************************************************************
    // CopyInfo Helpers
    // ****************************************************************************
    
    public static CopyInfo getCopyInfo(DrawingImpl src, DrawingImpl dst) {
        // Builds a fresh CopyInfo and fills it through initCopyInfo, so the caller gets one
        // already set up for src and dst.
        CopyInfo copyInfo = new CopyInfo();
        initCopyInfo(copyInfo, src, dst);
        return copyInfo;
    }
    
    public static void initCopyInfo(CopyInfo copyInfo, DrawingImpl src, DrawingImpl dst) {
        // The same copyInfo is passed to setDstCopy on src and then on src.m_dgg, pairing each
        // with its counterpart in dst.
        src.setDstCopy(dst, copyInfo);
        src.m_dgg.setDstCopy(dst.m_dgg, copyInfo);
    }

    /**
     * Returns a clone of the object for the copy that copyInfo describes, or null for null.
     */
    public static <T extends Const> T makeClone(T obj, CopyInfo copyInfo) {
        // Delegates to the inherited clone; the generic bound returns the argument's own type
        // without a cast.
        return clone(obj, copyInfo);
    }
        
    // ****************************************************************************
    // Check methods
    // ****************************************************************************
    
    public static boolean checkShapeHeight(double dbl) {
        // Written as negated comparisons, so a NaN argument makes both tests false and passes; 0
        // and 169056 themselves are accepted.
        return (!(dbl < kMinShapeHeight) && !(dbl > kMaxShapeHeight)); 
    }
    
    public static boolean checkShapeWidth(double dbl) {
        return (!(dbl < kMinShapeWidth) && !(dbl > kMaxShapeWidth));
    }
    
    public static boolean checkRotation(int nAngle) {
        return (nAngle >= kMinRotation) && (nAngle <= kMaxRotation); 
    }
    
    public static boolean checkShapeScaleHeight(int nScale) {
        return (nScale >= kMinShapeScaleHeight) && (nScale <= kMaxShapeScaleHeight);
    }
    
    public static boolean checkShapeScaleWidth(int nScale) {
        return (nScale >= kMinShapeScaleWidth) && (nScale <= kMaxShapeScaleWidth);
    }
    
    public static boolean checkTextMargin(double dbl) {
        // Same pattern with literal bounds 0.0 and 1584.0, both inclusive; NaN passes here too.
        return (!(dbl < 0.0) && !(dbl > 1584.0));
    }
    
    public static boolean isValidAutoShapeType(short nType) {
        // Accepts exactly the codes 0 to 3 that getEAutoShape maps to a non-null value; -1, which
        // getEAutoShape turns into null, is rejected.
        switch (nType) {
        case 0:
        case 1:
        case 2:
        case 3:
            return true;
            
        default:
            return false;
        }
    }
    
    public static EShape getEShape(short nType) throws InvalidArgumentException {
        // -1 yields null instead of an exception, 1 to 5 map to shape types, and anything else,
        // including 0, throws InvalidArgumentException.
        switch (nType) {
        case -1: return null;
        case 1:  return ShapeTypes.eAutoShape;
        case 2:  return ShapeTypes.eFormControl;
        case 3:  return ShapeTypes.ePicture;
        case 4:  return ShapeTypes.eGroup;
        case 5:  return ShapeTypes.eGraphicFrame;
        }
        throw new InvalidArgumentException();
    }
    
    public static EAutoShape getEAutoShape(short nType) throws InvalidArgumentException {
        // Same contract as getEShape but starting at 0: -1 gives null and any code outside -1 to 3
        // throws.
        switch (nType) {
        case -1: return null;
        case 0:  return AutoShapeTypes.eShapeRectangle;
        case 1:  return AutoShapeTypes.eShapeOval;
        case 2:  return AutoShapeTypes.eShapeLine;
        case 3:  return AutoShapeTypes.eShapeTextBox;
        }
        throw new InvalidArgumentException();
    }
    
    // ****************************************************************************
    // Color Helpers
    // ****************************************************************************
    
    // Swaps the red and blue bytes; the green and high bytes are kept.
    public static int flipRGB(int nColor) {
        // Example: 0x00112233 keeps 0x00002200 from the mask, moves 0x33 up to 0x330000 and 0x11
        // down to 0x11, giving 0x00332211.
        return (nColor & 0xff00ff00) | ((nColor & 0x0000ff) << 16) | ((nColor & 0xff0000) >>> 16);
    }  
    
    public static int getPaintColor(int nColor, int nDefault) {
        // Index-tagged values return their low 24 bits with no top byte, and any high byte not
        // listed, including 0, falls through to the RGB path below.
        switch(nColor & 0xff000000) {
        case 0x01000000:  assert false : "Need msocolorFlagPaletteIndex support"; return 0xff000000 | nDefault;
        case 0x04000000:  assert false : "Need msocolorFlagSystemRGB support"; return 0xff000000 | nDefault;
        case 0x08000000:  return (nColor & 0x00ffffff);
        case 0x10000000:  return (nColor & 0x00ffffff);
        }
        
        // Example: 0x000000FF becomes 0x00FF0000 after flipRGB and 0xFFFF0000 once the top byte is
        // set to 0xff.
        return 0xff000000 | flipRGB(nColor & 0x00ffffff);
    }
    
    public static ColorImpl getColorImpl(int nColor, ColorImpl defaultColor) {
        // Same high-byte dispatch as getPaintColor, but an index becomes a PaletteColorImpl and an
        // RGB value an RGBColor; defaultColor comes back as the same object.
        switch(nColor & 0xff000000) {
        case 0x01000000:  assert false : "Need msocolorFlagPaletteIndex support"; return defaultColor;
        case 0x04000000:  assert false : "Need msocolorFlagSystemRGB support"; return defaultColor;
        case 0x08000000:  return new PaletteColorImpl(nColor & 0x00ffffff);
        case 0x10000000:  return new PaletteColorImpl(nColor & 0x00ffffff);
        }
        
        return new RGBColor(flipRGB(nColor & 0x00ffffff));
    }
    
    /**
     * Converts in the other direction. Excel-compatible palette colours return 0x08000000 plus the
     * converted index. Everything else returns its RGBA with red and blue swapped and the top byte cleared.
     */
    public static int getMsoColor(PaletteSource palSource, ColorImpl color) {
        if (color instanceof PaletteColorImpl) {
            int nIndex = ((PaletteColorImpl) color).getPaletteIndex();
            
            if (PaletteImpl.isExcelCompatibleColor(nIndex))
                return 0x08000000 | palSource.getPalette().f1ToExcel(nIndex);
        }
        
        return flipRGB(color.getRGBA(palSource)) & 0x00ffffff;
    }
    
    public static int getPaletteIndex(GroupClient group, int nColor, int nDefault) {
        return getPaletteIndex(group.getPalette(), nColor, nDefault);
    }
    
    public static int getPaletteIndex(PaletteImpl palette, int nColor, int nDefault) {
        // Index-tagged values return their low 24 bits without checking them against the palette;
        // RGB values are flipped back and matched with getNearestPaletteIndex, which also receives
        // nDefault.
        switch(nColor & 0xff000000) {
        case 0x01000000:  assert false : "Need msocolorFlagPaletteIndex support"; return nDefault;
        case 0x04000000:  assert false : "Need msocolorFlagSystemRGB support"; return nDefault;
        case 0x08000000:  return nColor & 0x00ffffff;
        case 0x10000000:  return nColor & 0x00ffffff;
        }
        
        return palette.getNearestPaletteIndex(flipRGB(nColor & 0x00ffffff), nDefault);
    }
    
    public static boolean isAutomaticColor(PaletteImpl palette, int nColor) {
        // Only index-tagged values can be automatic; every plain RGB value answers false.
        if (hasPaletteIndex(nColor))
            return PaletteImpl.isAutomaticColor(getPaletteIndex(palette, nColor, 32769));
        else
            return false;
    }
    
    public static boolean hasPaletteIndex(int nColor) {
        switch (nColor & 0xff000000) {
        case 0x08000000 :
        case 0x10000000 :
            return true;
        default :
            return false;
        }
    }    
    public static int getRGB(GroupClient group, int nColor, int nDefault) {
        return getRGB(group.getPalette(), nColor, nDefault);
    }
    
    public static int getRGB(PaletteImpl palette, int nColor, int nDefault) {
        // Unlike getPaletteIndex, only a 0x08000000 value is looked up in the palette; a
        // 0x10000000 value returns nDefault, failing the assertion when assertions are enabled.
        switch(nColor & 0xff000000) {
        case 0x01000000:  assert false : "Need msocolorFlagPaletteIndex support"; return nDefault;
        case 0x04000000:  assert false : "Need msocolorFlagSystemRGB support"; return nDefault;
        case 0x08000000:  return palette.getRGB(nColor & 0x00ffffff);
        case 0x10000000:  assert false : "Need msocolorFlagSysIndexBit support"; return nDefault;
        }
        return flipRGB(nColor & 0x00ffffff);
    }    
    public static int getMsoColor(GroupClient group, int nPalIndex) {
        return getMsoColor(group.getPalette(), nPalIndex);
    }
    
    public static int getMsoColor(PaletteImpl palette, int nPalIndex) {
        // Checked in this order: an Excel-compatible index becomes 0x08000000 plus its f1ToExcel
        // index, any other palette index becomes its palette RGB flipped with the top byte
        // cleared, and anything else is itself read as RGB and flipped.
        if (PaletteImpl.isExcelCompatibleColor(nPalIndex))
            return 0x08000000 | palette.f1ToExcel(nPalIndex);
        
        if (PaletteImpl.isPaletteColor(nPalIndex))
            return flipRGB(palette.getRGB(nPalIndex)) & 0x00ffffff;
        
        return flipRGB(nPalIndex) & 0x00ffffff;
    }
}
