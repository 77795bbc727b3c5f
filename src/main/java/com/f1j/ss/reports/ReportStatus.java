package com.f1j.ss.reports;

/**
 * Status of a report given to the listeners of before and after events, such as the failure of the run.
 */
public final class ReportStatus
{
	/**
	 * A new status is created for every event notification. Its failure can be set only inside
	 * this package.
	 */
	static ReportStatus create()
	{
		return new ReportStatus();
	}
	private Throwable m_reportFailure;

	public Throwable getReportFailure()
	{
		return m_reportFailure;
	}

	void setReportFailure(Throwable reportFailure)
	{
		m_reportFailure = reportFailure;
	}

	private ReportStatus()
	{
	}
}
