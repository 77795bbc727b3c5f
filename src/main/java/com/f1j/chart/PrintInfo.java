/*
 * Chart-specific print settings that add a print-size code to the print settings inherited from
 * the base class. init lays down the base defaults and then overrides orientation and size.
 * newInstance, copy and the protected copy constructor let the settings be duplicated through the
 * Mutable and CopyInfo mechanism. setPrintSize calls modified only when the value really changes,
 * and Printer.print reads the size code directly from the field to choose how the chart is laid
 * out on the page.
 */
package com.f1j.chart;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.Mutable;

public class PrintInfo extends com.f1j.mvc.PrintInfo
{
	//--------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------
	
	// Printing settings.
	
	// Printing dimensions of graphic vs printing dimensions of printer.
	public short m_sPrintSize;
	
	//--------------------------------------------------------------------
	// Accessors
	//--------------------------------------------------------------------

	public short getPrintSize()
	{
		return m_sPrintSize;
	}
		
	//--------------------------------------------------------------------	
	// Mutators
	//--------------------------------------------------------------------	
	
	public Mutable newInstance(CopyInfo pCopyInfo)
	{
		// Goes through the protected copy constructor, so the base class builds its part of the
		// copy from pCopyInfo.
		return new PrintInfo(this, pCopyInfo);
	}
	
 	public void copy(Const pSource, CopyInfo pCopyInfo)
 	{
 		// The cast requires the source to be this chart PrintInfo type; any other Const throws
 		// ClassCastException.
 		PrintInfo pro = (PrintInfo)pSource;
 		
 		m_sPrintSize = pro.m_sPrintSize;
 		
 		// The chart-specific field is copied first, then the base class copies its own settings.
 		super.copy(pSource, pCopyInfo);
 	}
		
	public void init(BasicLocaleInfo pLocaleInfo, boolean bIsMetric)
	{
		// Base defaults are set first so the two assignments below override whatever the base init
		// put there.
		super.init(pLocaleInfo, bIsMetric);

		// Default to landscape
		
		m_bLandscape = true;
		
		// In Printer.print this value selects the branch that uses the whole printable area with
		// no centering.
		m_sPrintSize = 3;
	}
	
	//--------------------------------------------------------------------
	// modified
	//
	// Called when a print property has changed.
	//--------------------------------------------------------------------
	public void modified()
	{
		// The body is only an assertion trace, so with assertions disabled this method does
		// nothing.
		assert Debug.actraceSimple("PrintInfo.modified() - Need to call Chart.fireModified()");
	}
	
	public void setPrintSize(short sPrintSize)
	{
		// Equal values return early and no change is reported.
		if (m_sPrintSize != sPrintSize)
		{
			m_sPrintSize = sPrintSize;
			
			modified();
		}
	}
	
	//--------------------------------------------------------------------
	// PrintInfo()
	//--------------------------------------------------------------------
	public PrintInfo()
	{
	}
	
	//--------------------------------------------------------------------
	// PrintInfo Copy Constructor
	//--------------------------------------------------------------------
	protected PrintInfo(PrintInfo pPrintInfo, CopyInfo pCopyInfo)
	{
		super(pPrintInfo, pCopyInfo);
	}
}
