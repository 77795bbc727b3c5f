package com.f1j.calc;

import com.f1j.util.Group;

/**
 * Population standard deviation over all arguments. Logicals count as 0 or 1, and text is parsed
 * or counted. The first error seen is kept and later ones are dropped.
 */
class StdevPAListArgsFunc extends ListArgsFunc {
	// Funktion		: 	STDEVPA
	// Parameters	:	1 -: n
	// Return		:	double
	//
	// Note			: Parameter can be a lists of array or s single element. Parameter
	//				  can also have several references (Area) and several references
	//				  separated by ; You can use low and up case.
	//				  e.g. 	=STDEVPA(Tabelle1!A5:A10;tabelle1!A4) oder
	//						=STDEVPA(Tabelle1!a5:a10;tabelle1!a4)
	//==========================================================================================
	double m_nSumX;
	double m_nSumX2;
	int m_nCount;
	short m_nError;
	//--------------------------------------------------------------------------------------
	public void evaluate(Evaluator evaluator, Value[] paValues, int nParams, int iFuncPtr) {
		evaluator.evaluateListArgsFunc(this, iFuncPtr, nParams, true);
	}
	//--------------------------------------------------------------------------------------
	void init() {
		m_nSumX = 0.0;
		m_nSumX2 = 0.0;
		m_nCount = 0;
		m_nError = 0;
	}
	//--------------------------------------------------------------------------------------
	void enumerate(Evaluator evaluator, Value value) {
		// Wenn nicht numerischer Wert
		if (!value.isNumber()) {
			// boolsche Werte, Text werden geparst
			if (value.isText() || value.isLogical()) {
				// Text or a logical that fails to convert adds nothing to the sums. Its error is
				// recorded only if none is stored yet.
				if (!value.checkNumber(evaluator)) {
					if (m_nError == 0)
						m_nError = (short)value.m_nNumber;
					return;
				}
			}
			// Error bleibt, anderes wird ignoriert
			else if (value.isError()) {
				if (m_nError == 0)
					m_nError = (short)value.m_nNumber;
				return;
			}
			// Wenn leerer Wert
			else if (value.isEmpty())
				value.m_nNumber = 0.0;
			else
				return;
		}
		// Keeping sums of x and x squared lets finish get the result in one pass, without storing
		// the values.
		m_nSumX += value.m_nNumber;
		m_nSumX2 += value.m_nNumber * value.m_nNumber;
		m_nCount++;
	}
	//--------------------------------------------------------------------------------------
	void enumerate(Group group, com.f1j.util.Value value) {
		// In this path text raises the count but adds nothing to the sums, so it weighs as zero.
		if (value.isNumber()) {
			m_nSumX += value.m_nNumber;
			m_nSumX2 += value.m_nNumber * value.m_nNumber;
			m_nCount++;
		}
		else if (value.isText())
			m_nCount++;
		else if (value.isLogical()) {
			if (value.isTrue(group, true)) {
				m_nSumX += 1.0;
				m_nSumX2 += 1.0;
			}
			m_nCount++;
		}
		else if (value.isError()) {
			if (m_nError == 0)
				m_nError = (short)value.m_nNumber;
		}
	}
	//--------------------------------------------------------------------------------------
	void finish(Value value) {
		// wenn Fehler schon im Ergebnis steht, nichts tun
		if (value.isError()){
			// An error already in the result takes precedence over any error found here.
			return;
		}
		// sonst gefundenen Error
		else if (m_nError != 0)
			value.setError(m_nError);
		// Sonst kein Error
		else {
			// With nothing counted, the result is error code 2 instead of a division by zero.
			if (m_nCount <= 0) {	// falls kein wert zum stdev
				value.setError((short)2);
				return;
			}
			// Computes sqrt((n*Σx² - (Σx)²) / n²). For the values 1 and 3: n=2, Σx=4, Σx²=10, so
			// (20-16)/4 = 1 and the result is 1.
			value.setValue(Math.sqrt( (((double)m_nCount*m_nSumX2) - (m_nSumX*m_nSumX)) / ((double)m_nCount*m_nCount)));
		}
	}
	//--------------------------------------------------------------------------------------
}
