package com.f1j.chart;

import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.math.Trig;

/**
 * Static geometry helpers for placing chart labels around circles and ellipses. Angles are in
 * degrees throughout, as the 45, 180 and 360 tests show.
 */
public class PolarInfo extends Trig
{
	//---------------------------------------------------------------------
	// getTangentLineBetween2Circles
	//---------------------------------------------------------------------
	public static void getTangentLineBetween2Circles(
		int iX1, int iY1, int iX2, int iY2, int iR1, int iR2, boolean bCrossed, 
		Point pPoint1, Point pPoint2)
	{
		// Offsets between the 2 circles.
		int iA = iX1-iX2;
		// iA and iB have opposite sign conventions, but only their squares are used below, so the
		// signs do not matter.
		int iB = iY2-iY1;
		int iC = iR1-iR2;
		
		// Length of the tangent segment between the two circles: sqrt(d² - (r1 - r2)²). Example:
		// centres 10 apart with radii 8 and 2 gives sqrt(100 - 36) = 8. If the value under the
		// root is negative, sqrt returns NaN and the int cast turns it into 0.
		int iD = (int)Math.sqrt(iA*iA + iB*iB - iC*iC);

		// Rotation angle.
		double dR = getAngle(iX2, iY2, iX1, iY1);

		// Adjustment angle.
		double dA = getAngle(iC, iD, 0, 0);
		
		// bCrossed selects which of the two tangent lines is used.
		double dB = (bCrossed ? dR - dA : dR + dA);
		
		// Both points use the same angle dB, so the two radii are parallel; that is what makes the
		// segment touch both circles.
		pPoint1.x = iX1 + (int) getAdjacent(iR1, dB);
		pPoint1.y =	iY1 + (int) getOpposite(iR1, dB);
											
		pPoint2.x = iX2 + (int) getAdjacent(iR2, dB);
		pPoint2.y = iY2 + (int) getOpposite(iR2, dB);
	}

	//---------------------------------------------------------------------
	// inLeftOrRightQuadrant
	//---------------------------------------------------------------------
	public static boolean inLeftOrRightQuadrant(double dDegrees)
	{
		// Assume -180 <= dDegrees <= 360
		
		if(dDegrees > 360)
			dDegrees -= 360;
			
		// True within 45 degrees of the horizontal axis. The exact boundaries (±45, 135, 225, 315,
		// -135) give false. A value above 360 is reduced only once.
		return (dDegrees > -45 && dDegrees < 45) ||
			(dDegrees > 135 && dDegrees < 225) ||
			(dDegrees > 315 && dDegrees <= 360) ||
			(dDegrees >= -180 && dDegrees < -135);
	}
	
	//---------------------------------------------------------------------
	// inTopQuadrant
	//---------------------------------------------------------------------
	public static boolean inTopQuadrant(double dDegrees)
	{
		// Assume -180 <= dDegrees <= 360
		
		if(dDegrees > 360)
			dDegrees -= 360;
			
		// True for (180, 360) and (-180, 0). Exactly 0, 180, 360 and -180 give false.
		return (dDegrees > 180 && dDegrees < 360) ||
			(dDegrees < 0 && dDegrees >= -90) ||
			(dDegrees > -180 && dDegrees < -90);
	}
	
	//---------------------------------------------------------------------
	// onOutsideOfTangentLine
	// 
	// Check whether a point is on the outside of circle (cx, cy), but
	// above a line defined by a point of tangency: (x, y), and another
	// point on a circle: (x1, y1).
	// If the angle on a circle (cx, cy, rx) is known, it is possible to
	// save time and skip some calculations -- use another version of
	// onOutsideOfTangentLine() method (with angle parameter).
	//---------------------------------------------------------------------
	public static boolean onOutsideOfTangentLine(int x, int y,
		int x1, int y1, int cx, int cy, int rx, int ry)
	{
		// The point itself serves as the tangency point and the centre as the opposite point. With
		// both flags false, both checks in the worker run.
		return onOutsideOfTangentLine(x, y, x1, y1, cx, cy, rx, ry,
			x, y, cx, cy, false, false);
	}
	
	//---------------------------------------------------------------------
	// onOutsideOfTangentLine
	// 
	// The angle method.
	//---------------------------------------------------------------------
	public static boolean onOutsideOfTangentLine(int x, int y,
		int x1, int y1, int cx, int cy, int rx, int ry,
		double dAngle)
	{
		// Tangency point on the ellipse at dAngle. (ix, iy) is the diametrically opposite point,
		// truncated to int.
		double tx = cx + getAdjacent(rx, dAngle);
		double ty = cy + getOpposite(ry, dAngle);
		
		int ix = (int)(cx + getAdjacent(rx, dAngle - 180));
		int iy = (int)(cy + getOpposite(ry, dAngle - 180));
		
		// Only one check in the worker runs. Left/right sectors use the first check, which divides
		// by tx - cx. Top/bottom sectors use only the second, which divides by ty - cy. This keeps
		// each divisor well away from zero.
		boolean bLeftOrRight = inLeftOrRightQuadrant(dAngle);
								
		return onOutsideOfTangentLine(x, y,
			x1, y1, cx, cy, rx, ry,
			tx, ty, ix, iy, !bLeftOrRight, bLeftOrRight);
	}
	
	//---------------------------------------------------------------------
	// onOutsideOfTangentLine
	// 
	// The dirty work.
	//---------------------------------------------------------------------
	public static boolean onOutsideOfTangentLine(int x, int y,
		int x1, int y1, int cx, int cy, int rx, int ry,
		double tx, double ty, int ix, int iy,
		boolean bNeedCheck, boolean bLeftOrRightQuad)
	{
		// Stays true when neither check changes it.
		boolean bOutside = true;
		
		// Avoid dividing by 0.
		
		if(x == cx) // dx == 0, works when in center of circle.
		{
			// Positioned exactly above or below the center.
		
			if(y < cy)
			{
				bOutside = (y1 < y);
			}
			else
			{
				bOutside = (y1 > y);
			}
		}
		else
		if(y == cy)//dy == 0
		{
			// Positioned exactly to the left or to the right of center.
		
			if(x < cx)
			{
				bOutside = (x1 < x);
			}
			else
			{
				bOutside = (x1 > x);
			}
		}
		else
		{
			// In the two-point overload tx is x, and x != cx in this branch, so tx - cx is
			// nonzero.
			if(!bNeedCheck)
			{
				// Check whether along a particular axis.
							
				int xAtY1;
				
				// The x-coordinate where the line through (x, y), parallel to the tangent at
				// (tx, ty), reaches height y1. It is compared against x1.
				xAtY1 = (int)(rx * rx / (double)(ry * ry)
					* (ty * (y - y1) + cy * y1 - cy * y) / (tx - cx) + x);
					
				// Which side counts as outside depends on whether the point is left or right of
				// the opposite point ix.
				if(x < ix)
				{
					bOutside = (x1 < xAtY1);
				}
				else
				{
					bOutside = (x1 > xAtY1);
				}
			}
		
			if(bOutside && !bLeftOrRightQuad)
			{
				// Check for a remaining condition.
				
				int yAtX1;
				
				// The y-coordinate where the same line reaches column x1, compared against
				// y1. ty != cy here in the two-point overload because ty is y.
				yAtX1 = (int)(ry * ry / (double)(rx * rx)
					* (tx * (x - x1) + cx * x1 - cx * x) / (ty - cy) + y);
				
				if(y < iy)
				{
					bOutside = (y1 < yAtX1);
						
				}
				else
				{
					bOutside = (y1 > yAtX1);				
				}
			}
		}
		
		return bOutside;
	}
		
	//---------------------------------------------------------------------
	// positionOutside
	//---------------------------------------------------------------------
	public static void positionOutside(Rectangle pRect,
		int iCX, int iCY, int x, int y, double dAngle)
	{
		// Use the radius as the arc length.
		
		positionOutside(pRect, iCX, iCY, x, y, 
			getRadius(iCX, iCY, x, y), dAngle);
	}
	
	//---------------------------------------------------------------------
	// positionOutside
	//---------------------------------------------------------------------
	public static void positionOutside(Rectangle pRect,
		int iCX, int iCY, int x, int y, double dArcLength, double dAngle)
	{
		// The arc length doubles as both ellipse radii, truncated to int.
		positionOutside(pRect, iCX, iCY, x, y, dArcLength, dAngle,
			(int)dArcLength, (int)dArcLength);
	}
			
	//---------------------------------------------------------------------
	// positionOutside
	//---------------------------------------------------------------------
	public static void positionOutside(Rectangle pRect,
		int iCX, int iCY, int x, int y, double dArcLength, double dAngle,
		int iRX, int iRY)
	{
		// The rectangle is first set beside the point. It is adjusted only when the rounded angle
		// is not a multiple of 45.
		positionRect(pRect, iCX, iCY, x, y);

		// Round calculated values so we can test only for exact 45 degrees.
		
		int iCalc;
		
		if(dAngle > 0)
		{
			// Rounds half away from zero. For example, 44.6 becomes 45 and -44.6 becomes -45, so
			// both keep positionRect's corner placement.
			iCalc = (int)(dAngle + 0.5);
		}
		else
		{
			iCalc = (int)(dAngle - 0.5);
		}
		
		if(iCalc % 45 != 0)
		{
			int xv = pRect.x;
			int yv = pRect.y;
			
			int ixv = pRect.width;
			int iyv = pRect.height;

			// The 45-degree component of the arc length, about 0.707 of it. Within the chosen
			// sector, |dV| stays below this.
			double dU = getOpposite(dArcLength, 45);
			
			// In left/right sectors the rectangle slides vertically and is pushed horizontally. In
			// top/bottom sectors it is the reverse.
			if(inLeftOrRightQuadrant(dAngle))
			{
				double dV = getOpposite(dArcLength, dAngle);
				
				yv = slideXYValues(yv, pRect.halfHeight(), dV, dU);
				
				// The row tested against the ellipse is the rectangle edge nearer the centre row:
				// the bottom edge when dV < 0, otherwise the top edge.
				xv = pushXYValues(xv, ixv, xv > iCX, dV < 0 ? yv + iyv : yv, iCY, iCX, iRX, iRY);
			}
			else
			{
				double dV = getAdjacent(dArcLength, dAngle);
				
				xv = slideXYValues(xv, pRect.halfWidth(), dV, dU);
				
				yv = pushXYValues(yv, iyv, yv > iCY, dV < 0 ? xv + ixv : xv, iCX, iCY, iRY, iRX);
			}

			pRect.setLocation(xv, yv);
		}
	}
		
	//---------------------------------------------------------------------
	// positionRect
	//---------------------------------------------------------------------
	public static void positionRect(Rectangle pRect,
		int iCX, int iCY, int x, int y)
	{
		// The rectangle lies on the far side of the point from the centre. It is centred on the
		// point along an axis where the point and the centre coincide.
		pRect.x = (iCX > x ? x - pRect.width :
			iCX == x ? x - pRect.halfWidth() : x);
				
		pRect.y = (iCY > y ? y - pRect.height :
			iCY == y ? y - pRect.halfHeight() : y);
	}
	
	//---------------------------------------------------------------------
	// pushXYValues
	//---------------------------------------------------------------------
	// Rectangle coordinates being moved to accommodate a circle radius
	// touching a rectangle corner along a straight line
	// (springboard off the rectangle corner).
	//---------------------------------------------------------------------
	public static int pushXYValues(int xv, int ixv,
		boolean bGreater, int iv, int iCY, int iCX, int iRX, int iRY)
	{
		double dV;
		
		if(bGreater)
		{
			// x on the ellipse at row iv: cx ± rx·sqrt(1 - (iv - cy)²/ry²). If iv lies beyond the
			// ellipse, sqrt gives NaN. Both later comparisons are then false, so xv is kept.
			dV = Math.sqrt(iRX * iRX - (iRX * iRX) /
				(double)(iRY * iRY) * (iv - iCY) * (iv - iCY)) + iCX;
		}
		else
		{
			// Subtracting the width puts the rectangle's far edge, rather than its left edge, on
			// the ellipse.
			dV = -Math.sqrt(iRX * iRX - (iRX * iRX) /
				(double)(iRY * iRY) * (iv - iCY) * (iv - iCY)) + iCX - ixv;
		}
		
		int iV;
		
		if(bGreater)
		{
			// Only moves the rectangle outward; it is never pulled toward the centre.
			if(dV > xv)
			{
				iV = (int)(dV + 0.5);
			}
			else
			{
				iV = xv;
			}
		}
		else
		{
			if(dV < xv)
			{
				iV = (int)(dV + 0.5);
			}
			else
			{
				iV = xv;
			}
		}
		
		return iV;
	}
	
	//---------------------------------------------------------------------
	// slideXYValues
	// 
	// Rectangle coordinates being slid back to fit part back in pie
	// between radius and position on arc.
	//---------------------------------------------------------------------
	public static int slideXYValues(int xv, int ixv,
		double dV, double dRadius)
	{
		int iV;
		
		if(dV > 0)
		{
			// Shifts back by (1 - dV/dRadius) of ixv. Example: ixv 20 with dV half of dRadius
			// gives xv - 10. dV equal to dRadius gives no shift.
			iV = (int)(xv - (1 - dV / dRadius) * ixv + 0.5);
		}
		else
		{
			// dV = 0 lands here and gives xv + ixv. dV = -dRadius gives xv.
			iV = (int)(xv + (ixv + dV / dRadius * ixv) + 0.5);
		}
		
		return iV;
	}	
	
	//---------------------------------------------------------------------
	// wedge
	//---------------------------------------------------------------------
	public static void wedge(Polygon pPolygon, Rectangle pCircle,
		double dStartAngle, double dEndAngle, boolean bIncludeCenter)
	{
		// Only the width is used, so the polygon is always circular.
		int iRadius = pCircle.halfWidth();

		int iCX = pCircle.midX();
		int iCY = pCircle.midY();
		
		// The caller's polygon is reused and its earlier points are discarded.
		pPolygon.npoints = 0;
		
		if(bIncludeCenter)
		{
			pPolygon.addPoint(iCX, iCY);
		}
		
		// Use 3 angular steps when radius large, 12 when small.
		
		int iStep = Math.max(3, Math.min(12, 12 - iRadius / 10));

		double dAngle;
		
		// dEndAngle is a sweep measured from dStartAngle, not an absolute angle. The last step is
		// clamped to it. Example: sweep 10 with step 3 gives offsets 0, 3, 6, 9, 10. A negative
		// sweep adds a single rim point.
		for(int i = 0;; i += iStep)
		{
			dAngle = dStartAngle + Math.min(i, dEndAngle);
			
			pPolygon.addPoint(
				(int)(iCX + iRadius * com.f1j.math.Math.cos(dAngle) + 0.5), 
				(int)(iCY + iRadius * com.f1j.math.Math.sin(dAngle) + 0.5));
				
			if(i >= dEndAngle)
			{
				break;
			}
		}
	}
}
