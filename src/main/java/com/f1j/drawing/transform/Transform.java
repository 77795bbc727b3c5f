/*
 * Holds a shape's placement: a bounds rectangle, horizontal and vertical flip flags and a rotation
 * kept in radians. It shares copy machinery with ShareableImpl, where sharedNewInstance creates
 * the copy and sharedCopy transfers every field before passing control to the superclass.
 */
package com.f1j.drawing.transform;

import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.CopyInfo;
import com.f1j.util.ShareableImpl;

public class Transform extends ShareableImpl<Transform>
{
	private final Rectangle m_rect = new Rectangle();
	private boolean m_flipHorizontal;
	private boolean m_flipVertical;
	private double m_rotation;

	public Transform()
	{
	}

	protected Transform(Transform t, CopyInfo copyInfo)
	{
		super(t, copyInfo);
	}

	@Override
	protected Transform sharedNewInstance(CopyInfo copyInfo)
	{
		return new Transform(this, copyInfo);
	}

	@Override
	protected void sharedCopy(Transform original, CopyInfo copyInfo)
	{
		m_rect.copy(original.m_rect, copyInfo);
		m_flipHorizontal = original.m_flipHorizontal;
		m_flipVertical = original.m_flipVertical;
		m_rotation = original.m_rotation;
		super.sharedCopy(original, copyInfo);
	}

	/**
	 * Returns the live rectangle, so changes to it change this transform.
	 */
	public Rectangle getBounds()
	{
		return m_rect;
	}

	public void flipHorizontal()
	{
		m_flipHorizontal = !m_flipHorizontal;
	}
	
	public boolean isFlipHorizontal()
	{
		return m_flipHorizontal;
	}

	public void setFlipHorizontal(boolean flip)
	{
		m_flipHorizontal = flip;
	}

	public void flipVertical()
	{
		m_flipVertical = !m_flipVertical;
	}

	public boolean isFlipVertical()
	{
		return m_flipVertical;
	}

	public void setFlipVertical(boolean flip)
	{
		m_flipVertical = flip;
	}

	public double getRotation()
	{
		return m_rotation;
	}

	public void setRotation(double angle)
	{
		m_rotation = angle;
	}

	/**
	 * Converts radians to degrees, for example π/2 gives 90, and setRotationInDegrees performs the
	 * reverse conversion before storing the value.
	 */
	public double getRotationInDegrees()
	{
		return m_rotation * (180 / Math.PI);
	}

	public void setRotationInDegrees(double degree)
	{
		setRotation(degree * Math.PI / 180d);
	}
	
	public void setBounds(Rect r)
	{
		m_rect.set(r);
	}

	public void setBounds(Rectangle r)
	{
		m_rect.setBounds(r);
	}

	/**
	 * Sets each edge separately, in left, top, right, bottom order.
	 */
	public void setBounds(int left, int top, int right, int bottom)
	{
		m_rect.setLeft(left);
		m_rect.setTop(top);
		m_rect.setRight(right);
		m_rect.setBottom(bottom);
	}

	public void clearBounds()
	{
		m_rect.clear();
	}


	/**
	 * Bounds count as set only if x, y, width or height is positive, so a zero-sized rectangle at
	 * the origin, or one with only negative values, reads as unset.
	 */
	public boolean isBoundsSet()
	{
		boolean b = false;
		if (m_rect.x > 0 || m_rect.y > 0 || m_rect.height > 0 || m_rect.width > 0)
		{
			b = true;
		}
		return b;
	}
}
