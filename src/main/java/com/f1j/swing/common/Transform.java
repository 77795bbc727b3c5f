/*
 * Implements the library's Transform on top of a java.awt.geom AffineTransform, with each
 * operation forwarding to m_at. Methods that take another Transform cast it to this class, so the
 * argument must be one too. Point transforms go through a double buffer and are cast back to
 * integers, which drops any fraction. createInverse returns null when the matrix cannot be
 * inverted.
 */
package com.f1j.swing.common;

import com.f1j.impl.paint.LPoint;
import com.f1j.impl.paint.Point;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.awt.geom.AffineTransform;

public class Transform extends com.f1j.impl.paint.Transform implements Cloneable
{	
    AffineTransform m_at;
    /**
     * Scratch buffer shared by both point-transform overloads.
     */
    double[] m_pt = new double[2];
	public Transform()
	{
		super();
		m_at = new AffineTransform();
		m_at.setToIdentity();
	}

	/**
	 * Keeps the given AffineTransform itself rather than a copy.
	 */
	Transform(AffineTransform at)
	{
		super();
		m_at = at;
	}

	/**
	 * Returns a new identity transform; the CopyInfo is not used.
	 */
	public Mutable newInstance(CopyInfo ctx)
	{
	   return new Transform();
   }

   public void copy(Const other, CopyInfo ctx)
	{
      copy((Transform)other);
   }
	public void concatenate(com.f1j.impl.paint.Transform t)
	{ 
		m_at.concatenate(((Transform)t).m_at);
	}
	public void copy(com.f1j.impl.paint.Transform t) 
	{
		// setTransform copies the matrix values, so the two objects share no state afterwards.
		m_at.setTransform(((Transform)t).m_at);
	}
	public com.f1j.impl.paint.Transform createInverse()
	{
		try 
		{
			// AffineTransform.createInverse throws when the determinant is zero, e.g. after
			// scale(0, 1); callers then get null and must check for it.
			AffineTransform at = m_at.createInverse();
			return new Transform(at);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	public boolean equals(Const obj)
	{
		// Compares the matrix values; this overload takes Const rather than Object.
		return m_at.equals(((Transform)obj).m_at);
	}
	public void rotate(double theta) 
	{
		m_at.rotate(theta);
	}
	/**
	 * Rotates about the pivot (x, y); the long coordinates are widened to double.
	 */
	public void rotate(double theta, long x, long y) 
	{
		m_at.rotate(theta, x, y);
	}
	public void scale(double x, double y) 
	{
		m_at.scale(x, y);
	}
	public void setToIdentity()
	{
		m_at.setToIdentity();
	}
	public void setToRotation(double theta) 
	{
		m_at.setToRotation(theta);
	}
	public void setToRotation(double theta, long x, long y) 
	{
		m_at.setToRotation(theta, x, y);
	}
	public void setToScale(double sx, double sy) 
	{
		m_at.setToScale(sx, sy);
	}
	public void setToTranslation(long x, long y) 
	{
		m_at.setToTranslation(x, y);
	}
	
	public void transform(double[] src, int srcOff, double[] dst,
		int dstOff, int num)
	{
		m_at.transform(src, srcOff, dst, dstOff, num);
	}
	public void transform(LPoint pt)
	{
		m_pt[0] = pt.x;
		m_pt[1] = pt.y;
		m_at.transform(m_pt, 0, m_pt, 0, 1);
		// The cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
		pt.x = (long)m_pt[0];
		pt.y = (long)m_pt[1];
	}
	public void transform(Point pt)
	{
		m_pt[0] = pt.x;
		m_pt[1] = pt.y;
		m_at.transform(m_pt, 0, m_pt, 0, 1);
		pt.x = (int)m_pt[0];
		pt.y = (int)m_pt[1];
	}
	public void translate(long tx, long ty)
	{
		m_at.translate(tx, ty);
	}
	/**
	 * preConcatenate applies t after this transform, whereas concatenate applies t before it.
	 */
	public void preConcatenate(com.f1j.impl.paint.Transform t)
	{
		m_at.preConcatenate(((Transform)t).m_at);
	}	
}
