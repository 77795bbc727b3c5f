package com.f1j.ss.report;

import com.f1j.ss.BookImpl;

/**
 * A parameter that belongs to no collection, used only to check and format a value. It takes
 * values as an ad hoc parameter when told to, instead of asking the data sources.
 */
class ValidationReportParameter extends ReportParameterImpl {

	private final boolean m_adHoc;

	ValidationReportParameter(BookImpl book, boolean adHoc) {
		super(book);
		m_adHoc = adHoc;
	}

	@Override
	protected boolean isAdHoc() {
		return m_adHoc;
	}
}
