/*
 * Holds the name of one sheet in an external book, with hit flags from its base class; two sheets
 * compare equal when the engine's group matches their names ignoring case.
 */
package com.f1j.calc;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

class SupSheet extends HitIndexObj {

	String m_sheetName;
	CalcEngine m_calcEngine;

	//-------------------------------------------------------------------------------------
	public Mutable newInstance( CopyInfo copyInfo ) {
		// A copy made for a spreadsheet copy takes the destination book's engine; any other copy
		// keeps this sheet's engine.
		CalcEngine calcEngine;
		if (copyInfo instanceof com.f1j.ss.CopyInfo)
			calcEngine = (CalcEngine)((com.f1j.ss.CopyInfo)copyInfo).getDstBook().getCalcEngine();
		else 
			calcEngine = m_calcEngine;
		SupSheet supSheet = new SupSheet( calcEngine, m_sheetName );
		return supSheet;
	}

	//-------------------------------------------------------------------------------------
	public int compare(Const obj) {
		SupSheet _this = (SupSheet)obj;
		// Returns only 0 for equal or 1 for different, never an order.
		return m_calcEngine.m_group.equalsIgnoreCase(m_sheetName, _this.m_sheetName) ? 0 : 1;
	}

	//-------------------------------------------------------------------------------------
	public void copy(Const obj, CopyInfo copyInfo) {
		SupSheet _this = (SupSheet)obj;		
		// Only the name is copied; the engine was fixed by newInstance.
		m_sheetName = _this.m_sheetName;
	}

	//-------------------------------------------------------------------------------------
	SupSheet(CalcEngine calcEngine, String sheetName) {
		m_calcEngine = calcEngine;
		m_sheetName = sheetName;
	}

	//-------------------------------------------------------------------------------------
	void setSheetName(String name) {
		m_sheetName = name;
	}

}
