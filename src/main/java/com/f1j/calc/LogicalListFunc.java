package com.f1j.calc;

import com.f1j.util.Group;

/**
 * AND (m_bAnd) or OR of the logical values passed in. Direct arguments must convert to
 * logicals; in ranges and arrays numbers count as logicals and text is skipped. The first error
 * is the result, and with no logical value at all the result is error 3.
 */
final class LogicalListFunc extends ListArgsFunc {
	final boolean m_bAnd;
	boolean m_bGotOne;
	boolean m_bResult;
	short m_nError;

	//---------------------------------------------------------------------------
	LogicalListFunc(boolean bAnd) {
		m_bAnd = bAnd;
	}

	//---------------------------------------------------------------------------
	void init() {
		m_bGotOne = false;
		m_bResult = m_bAnd;
		m_nError = 0;
	}

	//---------------------------------------------------------------------------
	private void add(boolean b) {
		m_bResult = m_bAnd ? m_bResult && b : m_bResult || b;
		m_bGotOne = true;
	}

	//---------------------------------------------------------------------------
	void enumerate(Evaluator evaluator, Value val) {
		if (val.isError()) {
			if (m_nError == 0)
				m_nError = val.getError();
		} else if (val.checkLogical(evaluator)) {
			add(val.getLogical());
		} else if (m_nError == 0) {
			m_nError = val.isError() ? val.getError() : (short)3;
		}
	}

	//---------------------------------------------------------------------------
	void enumerate(Group group, com.f1j.util.Value val) {
		if (val.isError()) {
			if (m_nError == 0)
				m_nError = val.getError();
		} else if (val.isLogical() || val.isNumber()) {
			add(val.m_nNumber != 0);
		}
	}

	//---------------------------------------------------------------------------
	void finish(Value out) {
		if (m_nError != 0)
			out.setError(m_nError);
		else if (!m_bGotOne)
			out.setError((short)3);
		else
			out.setValue(m_bResult);
	}
}
