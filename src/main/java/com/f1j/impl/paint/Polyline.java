package com.f1j.impl.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class Polyline extends Polygon
{
	public Polyline()
	{
		super();
	}
	public Polyline(int npoints)
	{
		super(npoints);
	}
	public Polyline(Polyline doppelgänger)
	{
		super(doppelgänger);
	}
	
	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		Polyline result = new Polyline(npoints);
		result.npoints = 0;
		return result;
	}
	
	@Override
	public void copy(Const src, CopyInfo copyInfo)
	{
		super.copy(src, copyInfo);
	}
	
	@Override
	public boolean contains(int x, int y)
	{
		//A simpler version of Polygon.contains: all we care about is whether this point
		//is on one of the line segments.
		
		boolean result = false;
		if (getBounds().contains(x, y) && npoints > 1)
		{
			for (int i = 0; i < npoints - 1; i++)
			{
				if (com.f1j.math.Math.isPointOnLine(this.xpoints[i], this.ypoints[i], this.xpoints[i+1], this.ypoints[i+1], x, y))
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * This only sets a line segment, not a polygon.
	 */
	public void setFirstSegment(int x1, int y1, int x2, int y2)
	{
		if (xpoints.length < 2)
		{
			xpoints = new int[2];
			ypoints = new int[2];
		}
		xpoints[0] = x1;
		xpoints[1] = x2;
		ypoints[0] = y1;
		ypoints[1] = y2;
		npoints = 2;
	}
}
