/*
 * Wraps a drawing shape as a java.awt Shape for hit testing and compares adapters through a
 * ShapeKey built from the shape kind, a copy of the shape's properties and the rectangle. For
 * shapes of type 1 the constructor picks the geometry from the kind: 0 and 3 give a rectangle, 1
 * an ellipse and 2 a line. Any other type gets a rectangle and a key with kind -1. The geometry
 * starts at the origin with the rectangle's size, and set() later moves it using the kind stored
 * in the key.
 */
package com.f1j.swing.common;

import com.f1j.drawing.PropertyContainer;
import com.f1j.drawing.ShapeConstants;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.Rect;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;

public class ShapeAdapter extends com.f1j.impl.drawing.paint.ShapeAdapter
   implements ShapeConstants
{
   ShapeKey m_key;
   Shape    m_shape;

	PropertyContainer m_opt = new PropertyContainer();
	
   public ShapeAdapter( ShapeImpl sh, Rect rc )
   {
     // Copies property set 320 from the shape; ShapeKey hashes and compares this same set, so the
     // ids must stay in step.
     m_opt.copySet( sh, (short) 320 );
	  
      if (sh.m_eType == 1)
      {
         // The key gets its own Rect built from rc rather than the caller's object.
         m_key = new ShapeKey(sh.m_eShape, m_opt, new Rect(rc));

         switch ( sh.m_eShape )
         {
            case 0 :
            case 3 :
               // Only width and height are used here; the position is applied by set().
               m_shape = new Rectangle( rc.getWidth(), rc.getHeight() );
               break;
            case 1 :
               m_shape = new Ellipse2D.Double( 0, 0, rc.getWidth(), rc.getHeight() );
               break;
            case 2 :
               m_shape = new Line2D.Double( 0, 0, rc.getWidth(), rc.getHeight() );
               break;
            default :
               assert false : "Unsupported AutoShape type";
               break;
         }
      }
      else
      {
         m_key = new ShapeKey(m_opt, new Rect(rc));
         m_shape = new Rectangle( rc.getWidth(), rc.getHeight() );
      }
   }

   /**
    * Scratch buffer for PathIterator.currentSegment, which writes up to six coordinates; reused on
    * every hit() call.
    */
   private double m_coords[] = new double[6];
	public boolean hit(int x, int y, boolean bFill)
	{
	   // Filled shapes test the interior; unfilled ones test only the outline below.
	   if (bFill)
			return m_shape.contains(x, y);

      // Flatness 1.0 turns the ellipse's curves into straight segments, so only move, line and
      // close segments appear.
      PathIterator pit = m_shape.getPathIterator(null, 1.0);
      int lastX = 0, lastY = 0;
      while (!pit.isDone())
      {
			int segment = pit.currentSegment(m_coords);
			int currX = (int)m_coords[0];
			int currY = (int)m_coords[1];

         // A MOVETO only updates the start point; each LINETO tests the segment from the previous
         // point, e.g. a line shape yields MOVETO (0,0) then LINETO (10,10), testing
         // (0,0)-(10,10).
         if (segment == PathIterator.SEG_LINETO || segment == PathIterator.SEG_CLOSE)
         {
            if (com.f1j.math.Math.isPointOnLine(lastX, lastY, currX, currY, x, y))
   				return true;
         }
			lastX = currX;
			lastY = currY;
         pit.next();
		}
		return false;
	}
	
	public int hashCode()
	{
		return m_key.hashCode();
	}

   /**
    * Accepts a bare ShapeKey as well as another adapter, and hashCode returns the key's hash, so a
    * key and its adapter hash and compare alike.
    */
   public boolean equals(Object comparison)
   {
      if (comparison instanceof ShapeKey)
         return m_key.equals(comparison);
      else if (comparison instanceof ShapeAdapter)
         return m_key.equals(((ShapeAdapter)comparison).m_key);
      else
         return false;
   }

	public void set(int x1, int y1, int x2, int y2)
	{
		// Example: set(10,20,50,60) gives a rectangle or ellipse frame at (10,20) sized 40x40,
		// while a line uses the two points directly; kind -1 leaves the geometry where it is.
		switch (m_key.m_shape)
		{
			case -1 : // non-shape key
				break;
			case 0 :
         case 3 :
				((Rectangle)m_shape).setBounds(x1, y1, x2 - x1, y2 - y1);
				break;
			case 1 :
				((Ellipse2D.Double)m_shape).setFrame(x1, y1, x2 - x1, y2 - y1);
				break;
			case 2 :
				((Line2D.Double)m_shape).setLine(x1, y1, x2, y2);
				break;
			default :
				assert false;
				break;
      }
   }
}
