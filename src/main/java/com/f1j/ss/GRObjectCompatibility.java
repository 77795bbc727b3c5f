package com.f1j.ss;

import com.f1j.drawing.Cache;
import com.f1j.drawing.Image;
import com.f1j.drawing.ShapeImpl;
import com.f1j.util.GUID;

import java.nio.ByteBuffer;

/**
 * Converts between the codes of the old graphic object interface and of the old file records
 * and the properties of a drawing shape. Pen styles: 0 solid, 1 dash, 2 dot, 3 dash-dot, 4
 * dash-dot-dot, 5 none, 6 to 8 dark, medium and light gray. Pen weights are in twips. Patterns: 0
 * none, 1 solid, 2 to 18 the cell fill patterns, which are drawn with the nearest drawing pattern.
 */
final class GRObjectCompatibility
{
   private static final short kFillType = 384;
   private static final short kFillBlip = 390;
   private static final short kFilled = 443;
   private static final short kLineWidth = 459;
   private static final short kLineDashing = 462;
   private static final short kLine = 508;

   /**
    * 635 EMUs to the twip (12700 to the point).
    */
   private static final int kEMUsPerTwip = 635;

   /**
    * For each old pattern 2 to 18 (index 0 and 1 unused), its position in
    * com.f1j.drawing.FillFormat.m_patterns.
    */
   private static final int[] s_patternImages = {
      -1, -1,
      1,  // 50% gray
      25, // 75% gray
      24, // 25% gray
      43, // dark horizontal
      35, // dark vertical
      18, // dark downward diagonal
      26, // dark upward diagonal
      23, // dark diagonal crosshatch
      38, // thick diagonal crosshatch
      11, // thin horizontal
      3,  // thin vertical
      2,  // thin downward diagonal
      10, // thin upward diagonal
      7,  // thin horizontal crosshatch
      39, // thin diagonal crosshatch
      8,  // 12.5% gray
      0,  // 6.25% gray
   };

   /**
    * For each position in com.f1j.drawing.FillFormat.m_patterns, the old pattern that comes
    * nearest to it.
    */
   static final short[] m_patterns = {
      18, 2,
      13, 12, 13,
      11, 17, 15,
      17, 2, 14, 11,
      14, 11, 15, 15,
      4, 3, 7, 6,
      11, 7, 16, 9,
      4, 3, 8, 5,
      12, 15, 16, 9,
      4, 3, 7, 6,
      17, 10, 10, 16,
      2, 3, 8, 5,
      4, 10, 9, 9,
   };

   private GRObjectCompatibility()
   {
   }

   /**
    * The position in com.f1j.drawing.FillFormat.m_patterns of the drawing pattern for an old
    * pattern 2 to 18.
    */
   static int getPatternImageIndex(int pattern)
   {
      return s_patternImages[pattern];
   }

   static void setDrawingPattern(ShapeImpl shape, short pattern)
   {
      if (pattern <= 0)
      {
         shape.putBool(kFilled, false);
      }
      else if (pattern == 1 || pattern >= s_patternImages.length)
      {
         shape.putBool(kFilled, true);
         shape.putInt(kFillType, 0);
      }
      else
      {
         shape.putBool(kFilled, true);
         shape.putInt(kFillType, 1);
         new Image(getCache(shape).getPattern(getPatternImageIndex(pattern))).writePatternImage(shape);
      }
   }

   static short getGRObjectPattern(ShapeImpl shape)
   {
      if (!shape.getBool(kFilled))
         return 0;
      if (shape.getInt(kFillType) != 1)
         return 1;
      ByteBuffer blip = shape.getByteBufferDirect(kFillBlip);
      if (blip == null)
         return 1;
      return m_patterns[getCache(shape).getPatternIndex(new GUID(blip.array(), 8))];
   }

   static void setDrawingPenStyle(ShapeImpl shape, int style)
   {
      if (style == 5)
      {
         shape.putBool(kLine, false);
         return;
      }
      int dash;
      switch (style)
      {
      case 1:
         dash = 6;
         break;
      case 2:
      case 6:
      case 7:
      case 8:
         dash = 2;
         break;
      case 3:
         dash = 8;
         break;
      case 4:
         dash = 10;
         break;
      default:
         dash = 0;
         break;
      }
      shape.putBool(kLine, true);
      shape.putInt(kLineDashing, dash);
   }

   static short getGRObjectPenStyle(ShapeImpl shape)
   {
      if (!shape.getBool(kLine))
         return 5;
      switch (shape.getInt(kLineDashing))
      {
      case 1:
      case 6:
      case 7:
         return 1;
      case 2:
      case 5:
         return 2;
      case 3:
      case 8:
      case 9:
         return 3;
      case 4:
      case 10:
         return 4;
      default:
         return 0;
      }
   }

   static void setDrawingPenWeight(ShapeImpl shape, int weight)
   {
      shape.putInt(kLineWidth, weight * kEMUsPerTwip);
   }

   static int getGRObjectPenWeight(ShapeImpl shape)
   {
      return shape.getInt(kLineWidth) / kEMUsPerTwip;
   }

   private static Cache getCache(ShapeImpl shape)
   {
      return shape.m_dg.m_dgg.m_cache;
   }
}
