/*
 * Holds a mutable point with long coordinates that supports copying, an equality comparison,
 * translation and distance measurement, and plugs into the Obj copy framework through newInstance
 * and copy.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

public class LPoint extends Obj implements Cloneable
{
	public long x;
	public long y;

	public LPoint()
	{
	}

	public LPoint(long nX, long nY)
	{
		set(nX, nY);
	}

	@Override
	public Mutable newInstance(CopyInfo aCopyInfo)
	{
		return new LPoint();
	}

	@Override
	public int compare(Const c)
	{
		LPoint p = (LPoint)c;
		// Reports only equality: 0 when both coordinates match and 1 otherwise, never a negative
		// value. The OR is zero only when both differences are zero, which still holds if a
		// subtraction wraps.
		return ((p.x - x) | (p.y - y)) == 0 ? 0 : 1;
	}

	@Override
	public void copy(Const aSource, CopyInfo aCopyInfo)
	{
		copy((LPoint)aSource);
	}

	public void copy(LPoint aSource)
	{
		x = aSource.x;
		y = aSource.y;
	}

	public void copy(Point aSource)
	{
		x = aSource.x;
		y = aSource.y;
	}

	public double distanceTo(LPoint othr)
	{
		double dx = Math.abs(othr.x - this.x), dy = Math.abs(othr.y - this.y);
		// Euclidean distance, so the distance from (0,0) to (3,4) is 5.
		return Math.sqrt(dx * dx + dy * dy);
	}

	public double distanceTo(Point othr)
	{
		double dx = Math.abs(othr.x - this.x), dy = Math.abs(othr.y - this.y);
		return Math.sqrt(dx * dx + dy * dy);
	}

	public boolean equals(long nX, long nY)
	{
		return (nX == x && nY == y);
	}

	public void offset(long deltax, long deltay)
	{
		x += deltax;
		y += deltay;
	}

	public void set(long nX, long nY)
	{
		x = nX;
		y = nY;
	}

	@Override
	public String toString()
	{
		final IndirectValue<String> result = new IndirectValue<String>(super
			.toString());
		// The coordinates are appended only when assertions are enabled, because otherwise the
		// assert expression is never evaluated.
		assert new Debug.AssertBlock()
		{
			@Override
			protected void run()
			{
				result.set(result.get() + " " + getClass().getName() + "[x="
					+ x + ",y=" + y + "]");
			};
		}.result();
		return result.get();
	}
}
