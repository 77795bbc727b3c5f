package com.f1j.ss;

/**
 * The position of a drawing object on its sheet, as the edges of its anchor.
 */
public class GRObjectPos
{
   private final double m_left;
   private final double m_top;
   private final double m_right;
   private final double m_bottom;

   public GRObjectPos(double left, double top, double right, double bottom)
   {
      m_left = left;
      m_top = top;
      m_right = right;
      m_bottom = bottom;
   }

   public double getLeft()
   {
      return m_left;
   }

   public double getTop()
   {
      return m_top;
   }

   public double getRight()
   {
      return m_right;
   }

   public double getBottom()
   {
      return m_bottom;
   }
}
