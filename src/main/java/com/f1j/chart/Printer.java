/*
 * Prints a chart as a single page. print converts the paper size and margins from points to twips,
 * picks the output size and offset from the chart's print-size code, converts both to device
 * pixels, and has a Painter draw the chart into the device context. getLock and releaseLock
 * forward to the Chart, and print holds the lock for its whole run. The Painter is built once in
 * the constructor and is invalidated and resized on every print.
 */
package com.f1j.chart;

import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.Adapter;

public class Printer
	extends com.f1j.mvc.Printer<com.f1j.impl.drawing.paint.DC>
{
	//--------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------
	private Chart m_chart;
	private Painter m_painter;
	
	public Printer(Chart chart, Adapter pAdapter, View pView, Object _lock)
	{
		super(pAdapter, pView, chart.getPrintInfo(), false, _lock);
		
		m_chart = chart;
		// This Painter is reused by every print call, which is why print invalidates it before
		// drawing.
		m_painter = new Painter(chart, pView);
	}
	
	public void getLock()
	{
		m_chart.getLock();
	}
	
	public int getNumPages(com.f1j.impl.drawing.paint.DC dc)
	{
		// Charts are one page only.
		getLock();
		// The count is fixed at one whatever the device context.
		int iNum = 1;
		releaseLock();
		return iNum;
	}
		
	public Rect getPrintRect()
	{
		return new Rect(m_painter);
	}
	
	public Rect getPrintClipRect()
	{
		return getPrintRect();
	}

	/**
	 * Rounds half up: 10.5 points are 210 twips. There are 20 twips to a point.
	 */
	private static int convertPointstoTwips(double points)
	{
		return (int)((points * 20) + 0.5);
	}

	private int twips2DeviceX(com.f1j.impl.drawing.paint.DC dc, int twips)
	{
		// Divides by 1440 twips per inch; for example 2880 twips at a factor of 300 give 600, and
		// the added 0.5 rounds half up.
		return (int)((double)twips * dc.getActualPixelsX() / 1440.0 + 0.5);
	}
	
	private int twips2DeviceY(com.f1j.impl.drawing.paint.DC dc, int twips)
	{
		return (int)((double)twips * dc.getActualPixelsY() / 1440.0 + 0.5);
	}
	
	//--------------------------------------------------------------------
	// print(DC dc, int iPage)
	//--------------------------------------------------------------------
	public void print(com.f1j.impl.drawing.paint.DC dc, int iPage)
	{
		getLock();
		
		// The lock is taken before the try so the finally block always releases it, even if
		// drawing throws.
		try
		{
			// Compute top/left
			
			int iTop = convertPointstoTwips(getTopMargin());
			int iLeft = convertPointstoTwips(getLeftMargin());
			
			// Printable area is the paper size minus both margins; if either side is zero or
			// negative nothing is drawn.
			int iWidth = convertPointstoTwips(
				getPaperWidth() - getLeftMargin() - getRightMargin());
			int iHeight = convertPointstoTwips(
				getPaperHeight() - getTopMargin() - getBottomMargin());
			
			if ((iWidth > 0) && (iHeight > 0))
			{
				int iPrintWidth = iWidth;
				int iPrintHeight = iHeight;
				boolean bHCenter;
				boolean bVCenter;
				
				PrintInfo pro = m_chart.getPrintInfo();
				
				switch (pro.m_sPrintSize)
				{
				case 2 :
					bHCenter = true;
					bVCenter = true;
					
					// pPrintSize starts as the full printable area and is rewritten in place by
					// getAspectDimensions from the chart's twips width and height.
					Point pPrintSize = new Point(iPrintWidth, iPrintHeight);
					
					Rectangle pTwipsRect = m_chart.getTwipsCoordinates();
					
					Rectangle.getAspectDimensions(pPrintSize, pTwipsRect.width, pTwipsRect.height);
					
					iPrintWidth = pPrintSize.x;
					iPrintHeight = pPrintSize.y;
					
					break;
					
				case 3 :
					// Uses the full printable area, aligned at the top-left margin.
					bHCenter = false;
					bVCenter = false;
					break;
					
				default :
					
					Rectangle pTwipsRect2 = m_chart.getTwipsCoordinates();
					
					assert actrace("Printing chart " + 
						"twips=" + pTwipsRect2);
					
					// Uses the chart's own twips size, clipped to the printable area, and takes
					// centering from the user's print settings.
					iPrintWidth = Math.min(iWidth, pTwipsRect2.width);
					iPrintHeight = Math.min(iHeight, pTwipsRect2.height);

					bHCenter = pro.m_bHCenter;
					bVCenter = pro.m_bVCenter;
					break;
				}
				
				if (bHCenter)
				{
					// Half the unused width goes to the left, for example 11000 available and 9000
					// used move the left edge by 1000 twips.
					int iPad = (iWidth - iPrintWidth) / 2;
					iLeft += iPad;
				}
				
				if (bVCenter)
				{
					int iPad = (iHeight - iPrintHeight) / 2;
					iTop += iPad;
				}
				
				// Moving the viewport origin to the margin plus padding lets the painter draw from
				// its own origin.
				dc.setViewportOrg(twips2DeviceX(dc, iLeft), twips2DeviceY(dc, iTop));
				
				// Convert twips to device units.
				m_painter.invalidateAll();
				// Everything is invalidated before resizing so the whole chart is redrawn at the
				// new device size.
				m_painter.setSize(twips2DeviceX(dc, iPrintWidth), twips2DeviceY(dc, iPrintHeight));
				m_painter.draw(dc);
				
				super.print(dc, iPage);
			}
			else
			{
				// Only an assertion; with assertions disabled nothing is printed and no error is
				// raised.
				assert false : "com.f1j.chart.Printer found no size to print to";
			}
		}
		
		finally
		{
			releaseLock();
		}
	}

	public void releaseLock()
	{
		m_chart.releaseLock();
	}
}
