package com.f1j.ss.reports;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.JobListener;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Obj;

public class ReportModel extends Obj
{
	public static Logger s_logger;
	public static Logger getLogger()
	{
		return s_logger == null? (s_logger = new Logger()): s_logger;
	}
    private final ReportEventManager m_eventManager;

    public ReportModel(BookImpl book)
	{
    	m_book = book;
		m_eventManager = new ReportEventManager(book);
		// The field initialisers have already run, so this leaves no report and an UNDEFINED
		// reason.
		resetReport();
	}
	public void copy(Const c, CopyInfo info)
	{
	    ReportModel model = (ReportModel) c;
		m_eventManager.copy(model.m_eventManager, info);
		super.copy(c, info);
	}
	public void clear()
	{
		getEventManager().clear();
	}
	public ReportEventManager getEventManager()
	{
		return m_eventManager;
	}

    private Report m_report = null;
    private Report.Reason m_reason = Report.Reason.UNDEFINED;
    private Report m_previousReport = null;
    private Report.Reason m_previousReason = Report.Reason.UNDEFINED;
    private BookImpl m_book;
    private JobListener m_jobListener = null;

    /**
     * Sets the current report and reason until resetReport is called, keeping the previous ones
     * so that a subset report can be nested inside another report.
     * @param report the report being run
     * @param reason why the report is being run
     */
	public void initReport(Report report, Report.Reason reason)
	{
		// Only one level of nesting is kept: a subset may start inside a non-subset report. A
		// deeper nest would overwrite the saved outer report.
		assert m_reason.isUndefined() || reason.isUndefined() || (!m_reason.isSubset() && reason.isSubset());
		m_previousReport = m_report;
		m_previousReason = m_reason;
		m_report = report;
		m_reason = reason;
	}

    /**
     * Sets the job listener given to the book copies made by run.
     * @param jobListener
     */
	public void setJobListener(JobListener jobListener)
	{
		m_jobListener = jobListener;
	}

	public void resetReport()
	{
		// Restores the outer report. The saved values are then cleared, so a second reset leaves
		// no report and an UNDEFINED reason.
		m_report = m_previousReport;
		m_reason = m_previousReason;
		m_previousReport = null;
		m_previousReason = Report.Reason.UNDEFINED;
	}

	/**
	 * Return the report that was initialized by previously calling initReport.
	 */
	public Report getReport()
	{
		return m_report;
	}

	public Report.Reason getReason()
	{
		return m_reason;
	}

	/**
	 * Returns true when the current report wants a session, or when a subset report is being run.
	 */
	public boolean wantsSession()
	{
		return (m_report != null && m_report.wantsSession()) || (m_reason != null && m_reason.isSubset());
	}

	public void prepare(DataQueryImpl query, boolean broadcastingResults) throws Exception
	{
		assert getLogger().entering(query.getName());
		// Running or broadcasting uses CLEAR_OR_PREPARE, a full view uses CLEAR_AND_PREPARE, and
		// subset or partial views use PREPARE_ONLY. The viewing branch needs a current report.
		if (broadcastingResults || getReason().isRunningReport())
		{
			getLogger().fine("CLEAR_OR_PREPARE");
			Report.QueryCommander.CLEAR_OR_PREPARE.prepare(query);
		}
		else if (getReason().isViewingReport() && getReport().doingFullViewReport())
		{
			getLogger().fine("CLEAR_AND_PREPARE");
			Report.QueryCommander.CLEAR_AND_PREPARE.prepare(query);
		}
		else
		{
			getLogger().fine("PREPARE_ONLY");
			Report.QueryCommander.PREPARE_ONLY.prepare(query);
		}
		assert getLogger().exiting(query.getName());
	}

	/**
	 * Runs a subset report for the given query on a copy of this book's document,
	 * notifying the given listeners.
	 */
	public void run(DataQueryImpl query, ListenerMediator listeners) throws Exception
	{
		assert query != null;
		assert listeners != null;
		// The subset report runs on a copy, so this book's document is not changed. The copy is
		// locked, then unlocked and released in the finally.
		Document doc = DocumentHelper.getCopy(m_book.getDocument());
		if (m_jobListener != null) ((BookImpl) doc.getBook()).setQueryJobListener(m_jobListener);
		doc.getLock();
		try
		{
			DataSourceCollection sources = doc.getBook().getDataSourceCollection();
			sources.initCaching();
			// The query is looked up by name in the copy, not taken from the argument.
			DataQueryImpl copy = (DataQueryImpl) doc.getBook().getDataQueryMasterCollection().find(query.getName());
			// A subset run always passes false, because it must never cache.
			new Report(DocumentHelper.getBook(doc), copy, listeners).run(false);
		}
		finally
		{
			doc.releaseLock();
			doc.release();
		}
	}
}
