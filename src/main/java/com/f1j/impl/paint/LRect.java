/*
 * Holds an axis-aligned rectangle as long left, top, right and bottom edges and provides
 * containment, intersection, union, size and copy operations on it. Point tests use half-open
 * bounds, where the right and bottom edges lie outside. Rectangle containment includes the edges.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.util.logging.Logger;

public class LRect extends Obj
{
	public long left;
	public long top;
	public long right;
	public long bottom;

	public LRect()
	{
	}

	public LRect(LRect othrRect)
	{
		copy(othrRect);
	}

	public LRect(Rect othrRect)
	{
		left = othrRect.left;
		top = othrRect.top;
		right = othrRect.right;
		bottom = othrRect.bottom;
	}

	public LRect(long l, long t, long r, long b)
	{
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	public LRect(Rectangle r)
	{
		set(r);
	}

	@Override
	public Mutable newInstance(CopyInfo aCopyInfo)
	{
		return new LRect();
	}

	public boolean contains(long l, long t, long r, long b)
	{
		// Edges are inclusive, so (0,0,10,10) contains (0,0,10,10) itself.
		return l >= left && r <= right && t >= top && b <= bottom;
	}

	public boolean contains(LRect aRect)
	{
		return aRect.left >= left && aRect.right <= right && aRect.top >= top
			&& aRect.bottom <= bottom;
	}

	public boolean contains(Rect aRect)
	{
		return aRect.left >= left && aRect.right <= right && aRect.top >= top
			&& aRect.bottom <= bottom;
	}

	public boolean contains(long l, long t)
	{
		// Half-open: for (0,0)-(10,10) the point (9,9) is inside, but (10,5) is not.
		return l >= left && l < right && t >= top && t < bottom;
	}

	public boolean contains(LPoint aPoint)
	{
		return aPoint.x >= left && aPoint.x < right && aPoint.y >= top
			&& aPoint.y < bottom;
	}

	@Override
	public void copy(Const aSource, CopyInfo aCopyInfo)
	{
		copy((LRect)aSource);
	}

	public void copy(LRect othrRect)
	{
		left = othrRect.left;
		top = othrRect.top;
		right = othrRect.right;
		bottom = othrRect.bottom;
	}

	public void copy(Rect othrRect)
	{
		left = othrRect.left;
		top = othrRect.top;
		right = othrRect.right;
		bottom = othrRect.bottom;
	}

	public boolean equals(LRect aRect)
	{
		return (left == aRect.left && top == aRect.top && right == aRect.right
			&& bottom == aRect.bottom);
	}

	public boolean equals(Rect aRect)
	{
		return (left == aRect.left && top == aRect.top && right == aRect.right
			&& bottom == aRect.bottom);
	}

	/*
	 * This is not Java.equals() it compares only the actual values of the two
	 * LRects
	 */
	public boolean equals(long l, long t, long r, long b)
	{
		return (l == left && t == top && r == right && b == bottom);
	}

	public long getHeight()
	{
		return bottom - top;
	}

	public long getWidth()
	{
		return right - left;
	}

	@Override
	public boolean isEmpty()
	{
		// An inverted rectangle, such as left 10 and right 5, also counts as empty.
		return ((left >= right) || (top >= bottom));
	}

	public boolean isZeroValues()
	{
		// Unlike isEmpty, this is true only when all four edges are zero, so (3,3,3,3) is empty
		// but not zero.
		return ((left == 0 && right == 0) && (top == 0 && bottom == 0));
	}

	public void offset(long nLDeltaX, long nLDeltaY)
	{
		left += nLDeltaX;
		right += nLDeltaX;
		top += nLDeltaY;
		bottom += nLDeltaY;
	}

	public boolean ptInRect(long aL, long aT)
	{
		return (aL >= left && aL < right && aT >= top && aT < bottom);
	}

	public void set(long l, long t, long r, long b)
	{
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	public void set(Rectangle r)
	{
		left = r.x;
		top = r.y;
		// Width and height are added to get the right and bottom edges: x 2 with width 5 gives
		// left 2 and right 7.
		right = left + r.width;
		bottom = top + r.height;
	}

	@Override
	public String toString()
	{
		final IndirectValue<String> result = new IndirectValue<String>(super
			.toString());
		// The edge values are appended only when assertions are enabled.
		assert new Debug.AssertBlock()
		{
			@Override
			protected void run()
			{
				result.set(result.get() + "(" + left + "," + top + ")-("
					+ right + "," + bottom + ")");
			};
		}.result();
		return result.get();
	}

	public void union(LRect aRect1, long aL, long aT, long aR, long aB)
	{
		copy(aRect1);
		union(aL, aT, aR, aB);
	}

	public void union(LRect aRect)
	{
		union(aRect.left, aRect.top, aRect.right, aRect.bottom);
	}

	public void union(LRect aRect1, LRect aRect2)
	{
		copy(aRect1);
		union(aRect2.left, aRect2.top, aRect2.right, aRect2.bottom);
	}

	/**
	 * Widens each edge on its own without checking emptiness, so a zero rectangle still pulls the
	 * result to the origin: (0,0,0,0) united with (5,5,10,10) gives (0,0,10,10).
	 */
	public void union(long l, long t, long r, long b)
	{
		if (l < left)
			left = l;
		if (r > right)
			right = r;
		if (t < top)
			top = t;
		if (b > bottom)
			bottom = b;
	}

	public long getArea()
	{
		// Negative when exactly one of height and width is negative.
		return getHeight() * getWidth();
	}

	/**
	 * Tests whether this rectangle and the given coordinates share a common area.
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 *            coordinates of the second rectangle.
	 * @return <code>true</code> if this rectangle intersects the second.
	 */
	public boolean intersects(long l, long t, long r, long b)
	{
		// Strict comparisons mean that rectangles sharing only an edge do not intersect:
		// (0,0,10,10) and (10,0,20,10) give false.
		return (l < this.right) && (t < this.bottom) && (r > this.left)
			&& (b > this.top);
	}

	/**
	 * Tests whether this rectangle and the given one share a common area.
	 * 
	 * @param aRect
	 * @return <code>true</code> if the rectangles intersect.
	 */
	public boolean intersects(LRect aRect)
	{
		return (aRect.left < this.right) && (aRect.top < this.bottom)
			&& (aRect.right > this.left) && (aRect.bottom > this.top);
	}

	//Debugging support

	private boolean dumper(Logger aLogger, String aIndent)
	{
		super.dump(aLogger, aIndent);
		aLogger.fine(aIndent + "left=" + left);
		aLogger.fine(aIndent + "top=" + top);
		aLogger.fine(aIndent + "right=" + right);
		aLogger.fine(aIndent + "bottom=" + bottom);
		return true;
	}

	@Override
	public boolean dump(Logger aLogger, String aIndent)
	{
		// The fields are logged only when assertions are enabled; the method returns true either
		// way.
		assert dumper(aLogger, aIndent);
		return true;
	}
}
