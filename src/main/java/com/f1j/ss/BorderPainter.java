/*
 * Collects the borders of a grid of cells and paints them on a DC, working out what happens where
 * lines meet. Callers size the grids with allocBorders, set line pixel positions and base lines
 * with initX and initY, then merge cell borders in with set, setX or setY, where a stronger style
 * replaces a weaker one. clearDefaultX and clearDefaultY can turn leftover default entries into
 * NONE. paint walks the stored grids, first vertical lines column by column, then horizontal lines
 * row by row, joining runs of matching segments and passing each run with its six neighbours to
 * drawVertical or drawHorizontal. Those decide how far each end reaches past or stops short of
 * crossing lines, using style priority, hanging width and colour intensity, and draw DOUBLE lines
 * as two offset strokes.
 */
package com.f1j.ss;

import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.SingleBorder;

/**
 * Grids are indexed [row][column]. In the X arrays, entry [r][c] is the part of vertical line c
 * beside row r. In the Y arrays, entry [r][c] is the part of horizontal line r over column c.
 * m_borderPosX[c] and m_borderPosY[r] hold the pixel positions of those lines.
 */
public class BorderPainter
{
   /**
    * The arrays stay null until allocBorders runs, so every other method needs that call first.
    */
   public BorderPainter()
   {
   }

   /**
    * Makes room for iY rows with iX entries each, and never shrinks. When the row count grows, the
    * four row tables are replaced by larger ones that keep the old row arrays by reference, and
    * m_borderPosY becomes a fresh zero-filled array. m_borderPosX is likewise replaced, not
    * copied, when it is too short. Any row shorter than iX gets four new arrays and loses its
    * stored entries. New entries are null, which is kDefaultLine.
    */
   public void allocBorders(int iX, int iY)
   {
      // Borders need to be stored, so increase the size of the arrays
      int iOldYSize = m_borderPosY != null ? m_borderPosY.length : 0;
      if (iOldYSize < iY || iOldYSize < iY)
      {
         ColorImpl[][] colorBorderX = new ColorImpl[iY][];
         BorderStyleImpl[][] linestyleBorderX = new BorderStyleImpl[iY][];
         ColorImpl[][] colorBorderY = new ColorImpl[iY][];
         BorderStyleImpl[][] linestyleBorderY = new BorderStyleImpl[iY][];
         int[] posBorderY = new int[iY];

         // Only an earlier allocation has rows to carry over; on the first call the tables are
         // still null.
         if (iOldYSize > 0)
         {
            System.arraycopy(m_borderColorsX, 0, colorBorderX, 0, iOldYSize);
            System.arraycopy(m_borderStylesX, 0, linestyleBorderX, 0, iOldYSize);
            System.arraycopy(m_borderColorsY, 0, colorBorderY, 0, iOldYSize);
            System.arraycopy(m_borderStylesY, 0, linestyleBorderY, 0, iOldYSize);
         }
         m_borderColorsX = colorBorderX;
         m_borderStylesX = linestyleBorderX;
         m_borderColorsY = colorBorderY;
         m_borderStylesY = linestyleBorderY;
         m_borderPosY = posBorderY;
      }

      if (m_borderPosX == null || m_borderPosX.length < iX)
         m_borderPosX = new int[iX];

      for (int i = 0; i < iY; ++i)
      {
         // Checking only the Y styles is enough here because the four arrays of a row are created
         // together below.
         if (m_borderStylesY[i] == null || m_borderStylesY[i].length < iX)
         {
            m_borderColorsX[i] = new ColorImpl[iX];
            m_borderStylesX[i] = new BorderStyleImpl[iX];
            m_borderColorsY[i] = new ColorImpl[iX];
            m_borderStylesY[i] = new BorderStyleImpl[iX];
         }
      }
   }

   //===========================================================================
   //Set the border of the cell according to a Border object.
   public void set(int iX, int iY, Border border)
   {
      setX(iX, iY, border.getLeft());
      setY(iX, iY, border.getTop());
      // A cell's right edge is vertical line iX+1 and its bottom edge is horizontal line iY+1, so
      // neighbouring cells compete for the same entries.
      setX(iX + 1, iY, border.getRight());
      setY(iX, iY + 1, border.getBottom());
   }

   /**
    * Stores a left or right edge only when its style's priority is strictly higher than the stored
    * one's, so on a tie the first call wins. For example, THIN (3) then DASHED (3) keeps THIN,
    * while a later THICK (6) replaces it. Untouched entries are null with priority 1, so a NONE
    * border (priority 0) never overwrites them.
    */
   public void setX(int iX, int iY, SingleBorder singleBorder)
   {
      BorderStyleImpl oldBorder = m_borderStylesX[iY][iX];
      if (priority(singleBorder.getStyle()) > priority(oldBorder))
      {
         m_borderStylesX[iY][iX] = singleBorder.getStyle();
         m_borderColorsX[iY][iX] = singleBorder.getColor();
      }
   }

   /**
    * Same priority rule as setX, applied to horizontal line iY over column iX.
    */
   public void setY(int iX, int iY, SingleBorder singleBorder)
   {
      BorderStyleImpl oldBorder = m_borderStylesY[iY][iX];
      if (priority(singleBorder.getStyle()) > priority(oldBorder))
      {
         m_borderStylesY[iY][iX] = singleBorder.getStyle();
         m_borderColorsY[iY][iX] = singleBorder.getColor();
      }
   }

   /**
    * paint draws a default (null) entry with a plain solid pen but draws nothing for NONE.
    * Clearing here therefore hides only entries that no cell gave a real style.
    */
   public void clearDefaultX(int iX, int iY)
   {
      if (m_borderStylesX[iY][iX] == kDefaultLine)
         m_borderStylesX[iY][iX] = BorderStyleImpl.NONE;
   }

   public void clearDefaultY(int iX, int iY)
   {
      if (m_borderStylesY[iY][iX] == kDefaultLine)
         m_borderStylesY[iY][iX] = BorderStyleImpl.NONE;
   }

   //===========================================================================
   public void paint(DC dc, int startX, int startY, int endX, int endY)
   {
      //paint vertical borders first, so that they will end up beneath
      //horizontal borders wherever they meet.

      BorderStyleImpl toplineStyle;
      ColorImpl topColor;
      BorderStyleImpl topTopStyle;
      ColorImpl topTopColor;
      BorderStyleImpl topBottomStyle;
      ColorImpl topBottomColor;
      BorderStyleImpl lineStyle;
      ColorImpl color;
      BorderStyleImpl rightTopStyle;
      ColorImpl rightTopColor;
      BorderStyleImpl rightBottomStyle;
      ColorImpl rightBottomColor;
      BorderStyleImpl nextStyle;
      ColorImpl nextColor;

      // Cached first because intensity, drawSetup and both draw methods read these instead of
      // taking them as arguments.
      m_paletteSource = dc.getPaletteSource();
      m_nBorderWidth = dc.getPixelsPerHalfPointX();
      m_nBorderHeight = dc.getPixelsPerHalfPointY();

      int colStartX = startX;
      while (colStartX <= endX)
      {
         // This is the vertical segment above the run. Off the top edge it is NONE, and windowText
         // only supplies a non-null colour, since intensity ignores the colour of NONE.
         toplineStyle = startY > 0 ? m_borderStylesX[startY - 1][colStartX] : BorderStyleImpl.NONE;
         topColor = toplineStyle != BorderStyleImpl.NONE ? m_borderColorsX[startY - 1][colStartX] : UIColor.windowText;
         // These are the crossing horizontal line startY to the left of the junction (column
         // colStartX-1) and to its right (column colStartX). They become topLeft and topRight in
         // drawVertical.
         topTopStyle = colStartX > 0 ? m_borderStylesY[startY][colStartX - 1] : BorderStyleImpl.NONE;
         topTopColor = topTopStyle != BorderStyleImpl.NONE ? m_borderColorsY[startY][colStartX - 1] : UIColor.windowText;
         topBottomStyle = m_borderStylesY[startY][colStartX];
         topBottomColor = m_borderColorsY[startY][colStartX];
         lineStyle = m_borderStylesX[startY][colStartX];
         color = m_borderColorsX[startY][colStartX];
         // The run starts one pixel below horizontal line startY. x is set back by one half point
         // less one pixel; for example, position 100 with 2 pixels per half point gives 99.
         int topPixel = m_borderPosY[startY] + 1;
         int vertPixel = m_borderPosX[colStartX] - m_nBorderWidth + 1;

         int rowStartY = startY + 1;
         for (;;)
         {
            nextStyle = m_borderStylesX[rowStartY][colStartX];
            nextColor = m_borderColorsX[rowStartY][colStartX];
            // Rows merge while the next segment has the same style object, an equal colour and is
            // not DOUBLE. DOUBLE runs stay one row long because each stroke end is fitted to its
            // own junction. The walk also stops at endY, where the next segment is passed only as
            // the bottom neighbour.
            if (rowStartY != endY && lineStyle == nextStyle && color.equals(nextColor) && !isHollow(lineStyle))
            {
               // same kind of border as below, so we don't need to draw yet
               rowStartY++;
               continue;
            }
            // These are the crossing horizontal line rowStartY at the run's bottom end, left and
            // right of the vertical line. Despite the names, they are passed to drawVertical as
            // bottomLeft and bottomRight.
            rightTopStyle = colStartX > 0 ? m_borderStylesY[rowStartY][colStartX - 1] : BorderStyleImpl.NONE;
            rightTopColor = rightTopStyle != BorderStyleImpl.NONE ? m_borderColorsY[rowStartY][colStartX - 1] : UIColor.windowText;
            rightBottomStyle = m_borderStylesY[rowStartY][colStartX];
            rightBottomColor = m_borderColorsY[rowStartY][colStartX];
            // The run ends on the pixel of the horizontal line below it. For example, rows 2..4
            // merged with m_borderPosY[2]=40 and m_borderPosY[5]=100 give topPixel 41 and
            // bottomPixel 100.
            int bottomPixel = m_borderPosY[rowStartY];
            if (lineStyle != BorderStyleImpl.NONE)
                  drawVertical(dc, vertPixel, topPixel, bottomPixel,
                                        lineStyle, color,
                                        toplineStyle, topColor,
                                        topTopStyle, topTopColor,
                                        topBottomStyle, topBottomColor,
                                        nextStyle, nextColor,
                                        rightTopStyle, rightTopColor,
                                        rightBottomStyle, rightBottomColor);
            if (rowStartY == endY)
               break;

            // repair colors 4 next iteration
            topTopStyle = rightTopStyle;
            topTopColor = rightTopColor;
            topBottomStyle = rightBottomStyle;
            topBottomColor = rightBottomColor;
            toplineStyle = lineStyle;
            topColor = color;

            lineStyle = nextStyle;
            color = nextColor;
            topPixel = bottomPixel + 1;
            rowStartY++;
         }
         colStartX++;
      }

      // The horizontal pass runs after the vertical one so horizontal strokes cover vertical ones
      // where they cross. The X arrays of the same row hold the vertical segments just below this
      // line.
      int rowStartY = startY;
      while (rowStartY <= endY)
      {
         BorderStyleImpl[] bordLineStyle4Ref = m_borderStylesX[rowStartY];
         ColorImpl[] bordColor4Ref = m_borderColorsX[rowStartY];
         BorderStyleImpl[] bordYLineStyle = m_borderStylesY[rowStartY];
         ColorImpl[] bordYColor = m_borderColorsY[rowStartY];

         // The left neighbour is the horizontal segment in column startX-1. The crossing lines at
         // the left end are vertical line startX above (row rowStartY-1) and below (row
         // rowStartY).
         toplineStyle = startX > 0 ? bordYLineStyle[startX - 1] : BorderStyleImpl.NONE;
         topColor = toplineStyle != BorderStyleImpl.NONE ? bordYColor[startX - 1] : UIColor.windowText;
         topTopStyle = rowStartY > 0 ? m_borderStylesX[rowStartY - 1][startX] : BorderStyleImpl.NONE;
         topTopColor = topTopStyle != BorderStyleImpl.NONE ? m_borderColorsX[rowStartY - 1][startX] : UIColor.windowText;
         topBottomStyle = bordLineStyle4Ref[startX];
         topBottomColor = bordColor4Ref[startX];
         lineStyle = bordYLineStyle[startX];
         color = bordYColor[startX];
         // y uses the same offset as x in the vertical pass: the line's position less one half
         // point plus one pixel.
         int bottomPixel = m_borderPosY[rowStartY] - m_nBorderHeight + 1;
         int leftPixel = m_borderPosX[startX] + 1;

         int colX = startX + 1;
         for ( ;; )
         {
            nextStyle = bordYLineStyle[colX];
            nextColor = bordYColor[colX];
            rightTopStyle = rowStartY > 0 ? m_borderStylesX[rowStartY - 1][colX] : BorderStyleImpl.NONE;
            rightTopColor = rightTopStyle != BorderStyleImpl.NONE ? m_borderColorsX[rowStartY - 1][colX] : UIColor.windowText;
            rightBottomStyle = bordLineStyle4Ref[colX];
            rightBottomColor = bordColor4Ref[colX];
            // Unlike the vertical pass, columns merge only when both crossing vertical segments at
            // the junction also match this line's style and colour. Any junction with a different
            // crossing line therefore ends the run there.
            if (colX != endX
                    && lineStyle == nextStyle
                    && color.equals(nextColor)
                    && lineStyle == rightTopStyle
                    && color.equals(rightTopColor)
                    && lineStyle == rightBottomStyle
                    && color.equals(rightBottomColor)
                    && !isHollow(lineStyle))
            {
               // same kind of border as right neighbor, so we don't need to draw yet
               colX++;
               continue;
            }
            int rightPixel = m_borderPosX[colX];
            if (lineStyle != BorderStyleImpl.NONE)
                  drawHorizontal(dc, bottomPixel,
                                          leftPixel, rightPixel,
                                          lineStyle, color,
                                          toplineStyle, topColor,
                                          topTopStyle, topTopColor,
                                          topBottomStyle, topBottomColor,
                                          nextStyle, nextColor,
                                          rightTopStyle, rightTopColor,
                                          rightBottomStyle, rightBottomColor);
            if (colX == endX)
               break;

            // repair colors 4 next iteration
            topTopStyle = rightTopStyle;
            topTopColor = rightTopColor;
            topBottomStyle = rightBottomStyle;
            topBottomColor = rightBottomColor;
            toplineStyle = lineStyle;
            topColor = color;

            lineStyle = nextStyle;
            color = nextColor;
            // The junction just passed becomes the left junction of the next run, and the next
            // stroke starts one pixel after this one's end.
            leftPixel = rightPixel + 1;
            colX++;
         }
         rowStartY++;
      }
   }

   /**
    * Only DOUBLE counts as hollow. It is drawn as two strokes, its runs are never merged, and the
    * draw methods treat it separately when it crosses another line.
    */
   private static boolean isHollow(BorderStyleImpl lineStyle)
   {
      return lineStyle == BorderStyleImpl.DOUBLE;
   }

   private static boolean isWide(BorderStyleImpl lineStyle)
   {
      return Border.isWide(lineStyle);
   }

   /**
    * A crossing line in one of these styles makes the draw methods move an end one more border
    * unit past the junction, on the right or lower side.
    */
   private static boolean hangsAfter(BorderStyleImpl lineStyle)
   {
      return lineStyle == BorderStyleImpl.THICK
              || lineStyle == BorderStyleImpl.DOUBLE;
   }

   /**
    * The same as hangsAfter for the left or upper side. The medium styles hang only this way,
    * while THICK and DOUBLE hang both ways.
    */
   private static boolean hangsBefore(BorderStyleImpl lineStyle)
   {
      return lineStyle == BorderStyleImpl.MEDIUM
              || lineStyle == BorderStyleImpl.THICK
              || lineStyle == BorderStyleImpl.DOUBLE
              || lineStyle == BorderStyleImpl.MEDIUM_DASHED
              || lineStyle == BorderStyleImpl.MEDIUM_DASH_DOT
              || lineStyle == BorderStyleImpl.MEDIUM_DASH_DOT_DOT;
   }

   /**
    * Sets the pixel position of vertical line X and overwrites its segments beside rows
    * top..bottom with one style and colour, ignoring priority, unlike setX. With top > bottom
    * nothing is written, not even the position.
    */
   public void initY(int X, int top, int bottom, int pixel,
         BorderStyleImpl lineStyle, ColorImpl color)
   {
      for (int row = top; row <= bottom; ++row)
      {
         m_borderPosX[X] = pixel;
         m_borderStylesX[row][X] = lineStyle;
         m_borderColorsX[row][X] = color;
      }
   }

   /**
    * The horizontal counterpart of initY: it sets line Y's position and overwrites columns
    * left..right regardless of priority, writing nothing when left > right.
    */
   public void initX(int Y, int left, int right, int pixel,
         BorderStyleImpl lineStyle, ColorImpl color)
   {
      int x_private = left;
      while (x_private <= right)
      {
         m_borderPosY[Y] = pixel;
         m_borderStylesY[Y][x_private] = lineStyle;
         m_borderColorsY[Y][x_private] = color;
         x_private++;
      }
   }

   /**
    * Draws one horizontal run at y=Y from leftX to rightX. left and right are the horizontal
    * segments beyond each end. leftTop/leftBottom and rightTop/rightBottom are the vertical
    * segments above and below each end's junction.
    */
   private void drawHorizontal(DC dc,
         int Y, int leftX, int rightX,
         BorderStyleImpl lineStyle, ColorImpl color,
         BorderStyleImpl leftStyle, ColorImpl leftColor,
         BorderStyleImpl leftTopStyle, ColorImpl leftTopColor,
         BorderStyleImpl leftBottomStyle, ColorImpl leftBottomColor,
         BorderStyleImpl rightStyle, ColorImpl rightColor,
         BorderStyleImpl rightTopStyle, ColorImpl rightTopColor,
         BorderStyleImpl rightBottomStyle, ColorImpl rightBottomColor)
   {
      // The pen set here serves both strokes of a DOUBLE line and the single stroke otherwise; a
      // window-coloured line is skipped entirely.
      if (!drawSetup(dc, lineStyle, color))
         return;

      final int borderWidth = m_nBorderWidth;
      final int borderHeight = m_nBorderHeight;
      // These values make colours comparable: NONE is lowest, default is next, and real colours
      // follow their negated palette intensity. A neighbour with a larger value wins the junction.
      final int intensity = intensity(lineStyle, color);
      final int leftTopIntensity = intensity(leftTopStyle, leftTopColor);
      final int leftIntensity = intensity(leftStyle, leftColor);
      final int leftBottomIntensity = intensity(leftBottomStyle, leftBottomColor);
      final int rightTopIntensity = intensity(rightTopStyle, rightTopColor);
      final int rightIntensity = intensity(rightStyle, rightColor);
      final int rightBottomIntensity = intensity(rightBottomStyle, rightBottomColor);

      final int prio = priority(lineStyle);
      final int leftPrio = priority(leftStyle);
      final int rightPrio = priority(rightStyle);

      //is this a double line?

      if (lineStyle == BorderStyleImpl.DOUBLE)
      {
         // yes! Calculate start and end coordinates!
         //if crossing lines from top or bottom intersect or are close together, we
         //have to draw according to their importance.
         int startX = leftX;
         int topStartX = leftX;
         int endX = rightX;
         int topEndX = rightX;
         // When the line continues as DOUBLE to the left and the crossing line on a stroke's side
         // is not DOUBLE, that stroke reaches back two widths if this line is more intense than
         // its left neighbour, or starts one width in otherwise. Against a DOUBLE crossing, the
         // stroke starts one width in only when the crossing line is more intense.
         if (leftStyle == BorderStyleImpl.DOUBLE)
         {
            if (leftTopStyle == BorderStyleImpl.DOUBLE)
            {
               if (leftTopIntensity > intensity)
                  topStartX += borderWidth;
            }
            else
            {
               if (intensity > leftIntensity)
                  topStartX -= 2 * borderWidth;
               else
                  topStartX += borderWidth;
            }
            if (leftBottomStyle == BorderStyleImpl.DOUBLE)
            {
               if (leftBottomIntensity > intensity)
                  startX += borderWidth;
            }
            else
            {
               if (intensity > leftIntensity)
                  startX -= 2 * borderWidth;
               else
                  startX += borderWidth;
            }
         }
         else if (isWide(leftTopStyle) || isWide(leftBottomStyle))
         {
            boolean hasHollowTop = isHollow(leftTopStyle);
            boolean hasHollowBottom = isHollow(leftBottomStyle);

            if (!hasHollowTop && !hasHollowBottom)
            {
               topStartX += borderWidth;
               startX += borderWidth;
            }
            else if (!hasHollowTop)
            {
               // only the bottom one is hollow
               topStartX -= borderWidth;
               if (intensity > leftBottomIntensity)
                  topStartX -= borderWidth;
            }
            else if (!hasHollowBottom)
            {
               // only the top one is hollow
               startX -= borderWidth;
               if (intensity > leftTopIntensity)
                  startX -= borderWidth;
            }
            else
            {
               // bottom as well as top are hollow
               if (intensity < leftTopIntensity)
                  topStartX += borderWidth;
               if (intensity < leftBottomIntensity)
                  startX += borderWidth;
            }
         }

         // For example, with borderWidth 2 and rightX 200, a DOUBLE continuing right and a
         // non-DOUBLE crossing above give topEndX 202 when this line is at least as intense as the
         // right neighbour, and 196 when it is less intense.
         if (rightStyle == BorderStyleImpl.DOUBLE)
         {
            if (rightTopStyle == BorderStyleImpl.DOUBLE)
            {
               topEndX -= borderWidth;
               if (rightTopIntensity > intensity)
                  topEndX -= borderWidth;
            }
            else if (intensity >= rightIntensity)
               topEndX += borderWidth;
            else
               topEndX -= borderWidth * 2;

            if (rightBottomStyle == BorderStyleImpl.DOUBLE)
            {
               endX -= borderWidth;
               if (rightBottomIntensity > intensity)
                  endX -= borderWidth;
            }
            else if (intensity >= rightIntensity)
               endX += borderWidth;
            else
               endX -= borderWidth * 2;
         }
         else if (isWide(rightTopStyle) || isWide(rightBottomStyle))
         {
            boolean hasHollowTop = isHollow(rightTopStyle);
            boolean hasHollowBottom = isHollow(rightBottomStyle);

            if (!hasHollowTop && !hasHollowBottom)
            {
               topEndX -= borderWidth * 2;
               endX -= borderWidth * 2;
            }
            else if (!hasHollowTop)
            {
               endX -= borderWidth * 2;
               if (intensity > rightBottomIntensity)
               {
                  topEndX += borderWidth;
                  endX += borderWidth;
               }
            }
            else if (!hasHollowBottom)
            {
               topEndX -= borderWidth * 2;
               if (intensity > rightTopIntensity)
               {
                  topEndX += borderWidth;
                  endX += borderWidth;
               }
            }
            else
            {
               topEndX -= borderWidth;
               endX -= borderWidth;
               if (intensity < rightTopIntensity)
                  topEndX -= borderWidth;
               if (intensity < rightBottomIntensity)
                  endX -= borderWidth;
            }
         }
         else
         {
            if (rightTopStyle != BorderStyleImpl.NONE
                    || rightBottomStyle != BorderStyleImpl.NONE)
            {
               topEndX -= borderWidth;
               endX -= borderWidth;
            }
         }
         dc.line(topStartX, Y - borderHeight, topEndX, Y - borderHeight);
         dc.line(startX, Y + borderHeight, endX, Y + borderHeight);
         return;
      }

      //Let's see which borders are hanging into this line.

      int startX = leftX - borderWidth;

      if (hangsBefore(leftTopStyle) || hangsBefore(leftBottomStyle))
         startX -= borderWidth;

      int secondStartX = leftX;
      if (hangsAfter(leftTopStyle) || hangsAfter(leftBottomStyle))
         secondStartX += borderWidth;

      int endX = rightX - borderWidth;
      if (hangsBefore(rightTopStyle) || hangsBefore(rightBottomStyle))
         endX -= borderWidth;

      int secondEndX = rightX;
      if (hangsAfter(rightTopStyle) || hangsAfter(rightBottomStyle))
         secondEndX += borderWidth;

      // The stroke starts at startX, covering the junction, unless a neighbour outranks it, in
      // which case it starts at secondStartX. For example, with borderWidth 1 and leftX 101, a
      // THIN line with NONE to its left and a THIN vertical below of greater intensity gives
      // startX 100 but starts at 101. A NONE crossing line never outranks, because its intensity
      // is Integer.MIN_VALUE.
      int rowStartX = startX; //normally, we draw from start to end.

      // start behind the crossing borders if one of them takes precedence
      if (leftPrio > prio
              || leftPrio == prio && leftIntensity > intensity
              || isHollow(leftTopStyle) && isHollow(leftBottomStyle)
              || !isHollow(leftTopStyle) && leftTopIntensity > intensity
              || !isHollow(leftBottomStyle) && leftBottomIntensity > intensity)
         rowStartX = secondStartX;

      // The end defaults to secondEndX, past the right junction, and falls back to endX, short of
      // it, when a neighbour there outranks this line.
      int rowEndX = secondEndX;
      if (rightPrio > prio
		  || rightPrio == prio && rightIntensity > intensity
		  || isHollow(rightTopStyle) && isHollow(rightBottomStyle)
		  || !isHollow(rightTopStyle) && rightTopIntensity > intensity
		  || !isHollow(rightBottomStyle) && rightBottomIntensity > intensity)
         rowEndX = endX;

      dc.line(rowStartX, Y, rowEndX, Y);
      return;
   }

   /**
    * Priority order: default 1, HAIR 2, THIN and the thin dashed, dotted and slanted styles 3, the
    * medium styles 4, DOUBLE 5, THICK 6. Any other style, NONE included, gets 0, so it never wins
    * a setX or setY comparison.
    */
   private static int priority(BorderStyleImpl lineStyle)
   {
      if (lineStyle == kDefaultLine)
          return 1;
      if (BorderStyleImpl.THIN.equals(lineStyle)) return 3;
      if (BorderStyleImpl.HAIR.equals(lineStyle)) return 2;
      if (BorderStyleImpl.MEDIUM.equals(lineStyle)) return 4;
      if (BorderStyleImpl.MEDIUM_DASHED.equals(lineStyle)) return 4;
      if (BorderStyleImpl.MEDIUM_DASH_DOT.equals(lineStyle)) return 4;
      if (BorderStyleImpl.MEDIUM_DASH_DOT_DOT.equals(lineStyle)) return 4;
      if (BorderStyleImpl.THICK.equals(lineStyle)) return 6;
      if (BorderStyleImpl.DOUBLE.equals(lineStyle)) return 5;
      if (BorderStyleImpl.SLANTED_DASH_DOT.equals(lineStyle)) return 3;
      if (BorderStyleImpl.DASH_DOT_DOT.equals(lineStyle)) return 3;
      if (BorderStyleImpl.DASH_DOT.equals(lineStyle)) return 3;
      if (BorderStyleImpl.DOTTED.equals(lineStyle)) return 3;
      if (BorderStyleImpl.DASHED.equals(lineStyle)) return 3;
      return 0;
   }

   /**
    * The default line gets a fixed value above Integer.MIN_VALUE, so it beats NONE. Other styles
    * use the negated relative intensity of the colour's RGBA in the cached palette, so a lower
    * relative intensity compares higher. This relies on m_paletteSource being set by paint and on
    * a non-null colour for real styles.
    */
   private int intensity(BorderStyleImpl lineStyle, ColorImpl color)
   {
       if (lineStyle == kDefaultLine)
        return -1073741824;
      else if (lineStyle == BorderStyleImpl.NONE )
        return Integer.MIN_VALUE;
      else
        return -PaletteImpl.getRelativeIntensityFromRGB(color.getRGBA(m_paletteSource));
   }


   /**
    * Draws one vertical run at x=X from topY to bottomY. top and bottom are the vertical segments
    * beyond each end; topLeft/topRight and bottomLeft/bottomRight are the horizontal segments on
    * either side of each end's junction. It follows drawHorizontal's scheme with the axes swapped.
    */
   private void drawVertical(DC dc,
         int X, int topY, int bottomY,
         BorderStyleImpl lineStyle, ColorImpl color,
         BorderStyleImpl topStyle, ColorImpl topColor,
         BorderStyleImpl topLeftStyle, ColorImpl topLeftColor,
         BorderStyleImpl topRightStyle, ColorImpl topRightColor,
         BorderStyleImpl bottomStyle, ColorImpl bottomColor,
         BorderStyleImpl bottomLeftStyle, ColorImpl bottomLeftColor,
         BorderStyleImpl bottomRightStyle, ColorImpl bottomRightColor)
   {
      if (!drawSetup(dc, lineStyle, color))
         return;

      final int borderWidth = m_nBorderWidth;
      final int borderHeight = m_nBorderHeight;
      final int intensity = intensity(lineStyle, color);
      final int topLeftIntensity = intensity(topLeftStyle, topLeftColor);
      final int topIntensity = intensity(topStyle, topColor);
      final int topRightIntensity = intensity(topRightStyle, topRightColor);
      final int bottomLeftIntensity = intensity(bottomLeftStyle, bottomLeftColor);
      final int bottomIntensity = intensity(bottomStyle, bottomColor);
      final int bottomRightIntensity = intensity(bottomRightStyle, bottomRightColor);

      final int prio = priority(lineStyle);
      final int topPrio = priority(topStyle);
      final int bottomPrio = priority(bottomStyle);

      //does this draw a double line?

      if (lineStyle == BorderStyleImpl.DOUBLE)
      {
         //yes! Then we have to calculate the start and end coordinates
         //for each of the two single lines!
         //If we are crossing horizontal lines, we may draw them at
         //different heights!

         int leftStartY = topY;
         int rightStartY = topY;
         int leftEndY = bottomY;
         int rightEndY = bottomY;

         if (topStyle == BorderStyleImpl.DOUBLE)
         {
            if (topLeftStyle == BorderStyleImpl.DOUBLE)
            {
               if (topLeftIntensity > intensity)
                  leftStartY += borderWidth;
            }
            else
            {
               if (intensity > topIntensity)
                  leftStartY -= 2 * borderWidth;
               else
                  leftStartY += borderWidth;
            }
            if (topRightStyle == BorderStyleImpl.DOUBLE)
            {
               if (topRightIntensity > intensity)
                  rightStartY += borderWidth;
            }
            else
            {
               if (intensity > topIntensity)
                  rightStartY -= 2 * borderWidth;
               else
                  rightStartY += borderWidth;
            }
         }
         else if (isWide(topLeftStyle) || isWide(topRightStyle))
         {
            boolean hasHollowLeft = isHollow(topLeftStyle);
            boolean hasHollowRight = isHollow(topRightStyle);

            if (!hasHollowLeft && !hasHollowRight)
            {
               leftStartY += borderWidth;
               rightStartY += borderWidth;
            }
            else if (!hasHollowLeft)
            {
               leftStartY -= 2 * borderWidth;
               if (intensity > topRightIntensity)
                  leftStartY -= borderWidth;
            }
            else if (!hasHollowRight)
            {
               // only left is hollow
               rightStartY -= 2 * borderWidth;
               if (intensity > topLeftIntensity)
                  rightStartY -= borderWidth;
            }
            else
            {
               // right and left are hollow
               if (intensity < topLeftIntensity)
                  leftStartY += borderWidth;
               if (intensity < topRightIntensity)
                  rightStartY += borderWidth;
            }
         }

         if (bottomStyle == BorderStyleImpl.DOUBLE)
         {
            if (bottomLeftStyle == BorderStyleImpl.DOUBLE)
            {
               leftEndY -= borderWidth;
               if (bottomLeftIntensity > intensity)
                  leftEndY -= borderWidth;
            }
            else if (intensity >= bottomIntensity)
               leftEndY += borderWidth;
            else
               leftEndY -= 2 * borderWidth;
            if (bottomRightStyle == BorderStyleImpl.DOUBLE)
            {
               rightEndY -= borderWidth;
               if (bottomRightIntensity > intensity)
                  rightEndY -= borderWidth;
            }
            else if (intensity >= bottomIntensity)
               rightEndY += borderWidth;
            else
               rightEndY -= 2 * borderWidth;
         }
         else if (isWide(bottomLeftStyle) || isWide(bottomRightStyle))
         {
            boolean hasHollowLeft = isHollow(bottomLeftStyle);
            boolean hasHollowRight = isHollow(bottomRightStyle);

            if (!hasHollowLeft && !hasHollowRight)
            {
               leftEndY -= 2 * borderWidth;
               rightEndY -= 2 * borderWidth;
            }
            else if (!hasHollowLeft)
            {
               // only right is hollow
               rightEndY -= borderWidth;
               leftEndY += borderWidth;
               if (intensity > bottomRightIntensity)
               {
                  leftEndY += borderWidth;
                  rightEndY += borderWidth;
               }
            }
            else if (!hasHollowRight)
            {
               // only left is hollow
               leftEndY -= borderWidth;
               rightEndY += borderWidth;
               if (intensity > bottomLeftIntensity)
               {
                  leftEndY += borderWidth;
                  rightEndY += borderWidth;
               }
            }
            else
            {
               // right and left are hollow
               leftEndY -= borderWidth;
               rightEndY -= borderWidth;
               if (intensity < bottomLeftIntensity)
                  leftEndY -= borderWidth;
               if (intensity < bottomRightIntensity)
                  rightEndY -= borderWidth;
            }
         }
         else
         {
            if (bottomLeftStyle != BorderStyleImpl.NONE
                    || bottomRightStyle != BorderStyleImpl.NONE)
            {
               leftEndY -= borderWidth;
               rightEndY -= borderWidth;
            }
         }

         // The strokes sit one border width left and right of X; for example, X 50 with width 2
         // gives x 48 and 52.
         dc.line(X - borderWidth, leftStartY, X - borderWidth, leftEndY);
         dc.line(X + borderWidth, rightStartY, X + borderWidth, rightEndY);
         return;
      }

      // otherwise it is only one single line - but still hanging into other lines!
      if (intensity > topIntensity && prio >= topPrio
              || prio > topPrio)
      {
         topY -= borderHeight;
         if (hangsBefore(topLeftStyle) || hangsBefore(topRightStyle))
            topY -= borderHeight;
      }
      else if (hangsAfter(topLeftStyle) || hangsAfter(topRightStyle))
         topY += borderHeight;

      // At the bottom, a losing stroke stops short. For example, height 1 and bottomY 100, losing
      // to a THICK segment below with a MEDIUM crossing line, gives 98. A winner reaches down one
      // height only past a crossing line that hangs after.
      if (intensity > bottomIntensity && prio >= bottomPrio
              || prio > bottomPrio)
      {
         if (hangsAfter(bottomLeftStyle) || hangsAfter(bottomRightStyle))
            bottomY += borderHeight;
      }
      else
      {
         bottomY -= borderHeight;
         if (hangsBefore(bottomLeftStyle) || hangsBefore(bottomRightStyle))
            bottomY -= borderHeight;
      }

      dc.line(X, topY, X, bottomY);
   }

   // Selects the pen for the border style; returns false if the color is the window color.
   private boolean drawSetup(DC dc, BorderStyleImpl borderstyle, ColorImpl color)
   {
      // Without changes below, the pen is solid and size 0. NONE, DOUBLE, default (null) and the
      // thin dashed and dotted styles keep size 0.
      int iSize = 0;
      int linestyle = 1;
      UIColor wincolor = UIColor.window;

      // A switch on a null enum throws NullPointerException, so the default line skips both
      // switches.
      if (borderstyle != null)
      {
         switch (borderstyle)
         {
         case THIN:
         case HAIR:
            iSize = 0;
            break;
         case SLANTED_DASH_DOT:
         case MEDIUM:
         case MEDIUM_DASHED:
         case MEDIUM_DASH_DOT:
         case MEDIUM_DASH_DOT_DOT:
            iSize = 30;
            break;
         case THICK:
            iSize = 50;
            break;
         default:
            break;
         }

         // The pattern is chosen separately from the width. For example, MEDIUM_DASHED gets the
         // width of MEDIUM and the pattern of DASHED.
         switch (borderstyle)
         {
         case DASHED:
         case MEDIUM_DASHED:
            linestyle = 4;
            break;
         case DOTTED:
         case HAIR:
            linestyle = 2;
            break;
         case DASH_DOT:
         case MEDIUM_DASH_DOT:
            linestyle = 5;
            break;
         case DASH_DOT_DOT:
         case MEDIUM_DASH_DOT_DOT:
            linestyle = 9;
            break;
         case SLANTED_DASH_DOT:
            linestyle = 7;
            break;
         default:
            break;
         }
      }

      // The pen is set even when false is returned. The check compares against UIColor.window by
      // reference.
      dc.setPen(linestyle, iSize, color.getRGBA(m_paletteSource));
      return color != wincolor;
   }

   /**
    * These hold vertical line segments, indexed [row][vertical line]. A null style means
    * kDefaultLine.
    */
   public ColorImpl[][] m_borderColorsX;
   public BorderStyleImpl[][] m_borderStylesX;
   /**
    * These hold horizontal line segments, indexed [horizontal line][column].
    */
   public ColorImpl[][] m_borderColorsY;
   public BorderStyleImpl[][] m_borderStylesY;

   /**
    * Pixel positions of vertical and horizontal lines, written by initY and initX and read by
    * paint.
    */
   public int[] m_borderPosX;
   public int[] m_borderPosY;

   /**
    * Set at the start of paint. intensity and drawSetup read it.
    */
   private PaletteSource m_paletteSource;
   /**
    * Pixels per half point from the DC. They are the unit for moving stroke ends and for spacing
    * the two DOUBLE strokes.
    */
   private int m_nBorderHeight;
   private int m_nBorderWidth;

   /**
    * This is null, so every entry that was never set is already a default line, and == tests match
    * it.
    */
   public static final BorderStyleImpl kDefaultLine = null;
}
