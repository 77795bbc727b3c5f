package com.f1j.ss.reports;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DocumentRole;
import com.f1j.util.F1Exception;
import com.f1j.util.ListenerMediator;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class controls how reporting (run, view and subset) is performed. The reports are built out of commands.
 * This class holds the state (Role) that determines which of the commands apply.
 */
public class Report
{
	/**
	 * The role of this report: the target document role, or the query and its listener for a subset report.
     */
    private class Role
    {
    	/**
    	 * Exactly one constructor sets a value: a run or view role has only a target role, a
    	 * subset role has only a query. A subset role's target role is null, so isRunning and
    	 * isViewing are false for it.
    	 */
    	private final DocumentRole m_targetRole;
    	private final DataQueryImpl m_query;
    	private final ListenerMediator m_queryListener;

		private Role(DocumentRole targetRole)
    	{
    		m_targetRole = targetRole;
    		m_query = null;
			m_queryListener = null;
    	}
    	public Role(DataQueryImpl query, ListenerMediator queryListener)
    	{
    		m_targetRole = null;
			m_query = query;
			m_queryListener = queryListener;
		}
    	private DocumentRole getSourceRole()
    	{
    		// Read from the book on every call, so it reflects the document type at the time of
    		// the check.
    		return getBook().getDocument().getDocumentType().getDocumentRole();
    	}
   		private DocumentRole getTargetRole()
    	{
    		return m_targetRole;
    	}
    	private boolean isRunning()
    	{
    		return getTargetRole() == DocumentRole.INSTANCE;
    	}
    	private boolean isViewing()
    	{
    		// A source that is already a view is not viewed again, even when the target is VIEW.
    		return getSourceRole() != DocumentRole.VIEW &&
    		       getTargetRole() == DocumentRole.VIEW;
    	}
    	private boolean isSubset()
    	{
    		return m_query != null;
    	}
    }
    /**
     * Groups together the run, view and subset commands and executes each one whose role applies.
     */
    private class Commands
    {
    	private Commands()
    	{
    	}
    	/**
    	 * A new list is made on each call. At most one command applies to a role, because run and
    	 * view need different target roles and subset needs a null target role.
    	 */
    	private Iterator getCommands()
    	{
    		ArrayList commands = new ArrayList();
    		commands.add(new Run());
    		commands.add(new View());
    		commands.add(new Subset());
    		return commands.iterator();
		}
		/**
		 * @param broadcastingResults whether the data sources cache their results during the run.
		 * @throws Exception
		 */
		public void run(boolean broadcastingResults) throws Exception
		{
			for (Iterator it = getCommands(); it.hasNext();)
			{
				Command command = (Command) it.next();
				command.run(broadcastingResults);
			}
		}
		private class Run implements Command
		{
			public void run(boolean broadcastingResults) throws Exception
			{
				if (getRole().isRunning()) new Runner().run(broadcastingResults);
			}
		}
    	private class View implements Command
		{
			public void run(boolean broadcastingResults) throws Exception
			{
				if (getRole().isViewing()) new Viewer().run(broadcastingResults);
			}
   	    }
		private class Subset implements Command
		{
			public void run(boolean broadcastingResults) throws Exception
			{
				if (getRole().isSubset())
				{
					// Report.run sets the flag to false for subset roles only when the source is
					// executable or instance; for other sources the caller's flag reaches here
					// unchanged.
					assert !broadcastingResults : "Subset reports should never cache!";
					new Subsetter().run(false);
				}
			}
		}
    }
	private interface Command
	{
		/**
		 * @param broadcastingResults whether the data sources cache their results during the run.
		 * @throws Exception
		 */
		void run(boolean broadcastingResults) throws Exception;
	}
	public static Logger s_logger;
	public static Logger getLogger()
	{
		return s_logger == null? (s_logger = new Logger()): s_logger;
	}
    private final BookImpl m_book;
    private final Role m_role;
    private final Commands m_commands;

	public Report(BookImpl book, DocumentRole role)
	{
		m_book = book;
		m_role = new Role(role);
		m_commands = new Commands();
	}
	public Report(BookImpl book, DataQueryImpl query, ListenerMediator queryListener)
	{
		m_book = book;
		m_role = new Role(query, queryListener);
		m_commands = new Commands();
	}
	public BookImpl getBook()
	{
		return m_book;
	}

	private Role getRole()
	{
		return m_role;
	}
	/**
	 * Runs the report. For executable or instance sources and instance targets, caching is turned on
	 * unless this is a subset report.
	 * @param broadcastingResults whether the data sources cache their results during the run.
	 * @throws Exception
	 */
	public void run(boolean broadcastingResults) throws Exception
	{
		// For these roles the caller's flag is overridden: caching is on unless this is a subset
		// report. For example, an executable source with a VIEW target gives true. Other roles
		// keep the caller's flag.
		if (getRole().getSourceRole() == DocumentRole.EXECUTABLE ||
			getRole().getSourceRole() == DocumentRole.INSTANCE ||
			getRole().getTargetRole() == DocumentRole.INSTANCE)
		{
			broadcastingResults = !getRole().isSubset();
		}
		// The caller must hold the book lock. This is checked only when assertions are enabled.
		assert getBook().hasLock();
		m_commands.run(broadcastingResults);
	}
	public ListenerMediator getQueryListener()
	{
		return getRole().m_queryListener;
	}
	public DataQueryImpl getQuery()
	{
		return getRole().m_query;
	}
	boolean wantsSession()
	{
		return m_role.getSourceRole() == DocumentRole.INSTANCE;
	}
	public boolean doingFullViewReport()
	{
		// A full view is built from a design or executable source. It also fires the before-run
		// event and clears then prepares queries again.
		return (m_role.getSourceRole() == DocumentRole.DESIGN ||
			    m_role.getSourceRole() == DocumentRole.EXECUTABLE) &&
		        m_role.getTargetRole() == DocumentRole.VIEW;
	}
	/**
	 * Base class representing the "running" state. Provides all the template functionality of starting
	 * and ending a report run.
	 */
	private class Runner
	{
		ReportModel getReportModel()
		{
			return getBook().getReportModel();
		}
		ReportEventManager getReportEventManager()
		{
			return getReportModel().getEventManager();
		}
		Reason getReason()
		{
			return Reason.RUNNING;
		}
		void fireBeforeEvent() throws F1Exception
		{
			getReportEventManager().fireBeforeRun();
		}
		void fireAfterEvent() throws F1Exception
		{
			getReportEventManager().fireAfterRun();
		}
		public void run(boolean broadcastingResults) throws Exception
		{
			// resetReport in the outermost finally undoes this, even if an event or the refresh
			// throws.
			getReportModel().initReport(Report.this, getReason());
			try
			{
				fireBeforeEvent();
				try
				{
					DataSourceCollection sources = getBook().getDataSourceCollection();
					// Caching is on only for the refresh and is always switched off in the
					// finally.
					sources.setCaching(broadcastingResults);
					try
					{
						sources.getDataSourceCollectionImpl().refresh();
					}
					catch (Exception e)
					{
						// The failure is recorded before rethrowing so that the after event, fired
						// in the finally below, carries it in its status.
						getReportEventManager().setReportFailure(e);
						throw e;
					}
					catch (Throwable e)
					{
						getReportEventManager().setReportFailure(e);
						// Throwables that are not Exceptions are wrapped, since run declares only
						// Exception.
						throw new UndeclaredThrowableException(e);
					}
					finally
					{
						sources.setCaching(false);
					}
				}
				finally
				{
					// Fires even when the refresh fails, but not when the before event itself
					// threw.
					fireAfterEvent();
				}
			}
			finally
			{
				getReportModel().resetReport();
			}
		}
	}
	/**
	 * Subclass of runner representing the "viewing" state. Provides all the specialization for firing before and after events.
	 */
	private class Viewer extends Runner
	{
		private Viewer()
		{
		}
		Reason getReason()
		{
			return Reason.VIEWING;
		}
		void fireBeforeEvent() throws F1Exception
		{
			// A full view fires before-run and then before-view, but afterwards fires only
			// after-view. The callback manager started by before-run is ended by after-view.
			if (doingFullViewReport()) super.fireBeforeEvent();
			getReportEventManager().fireBeforeView();
		}
		void fireAfterEvent() throws F1Exception
		{
			getReportEventManager().fireAfterView();
		}
	}
	private class Subsetter extends Runner
	{
		private Subsetter()
		{
		}
		Reason getReason()
		{
			return Reason.SUBSET;
		}
		/**
		 * Subset runs fire no events, so listeners and the callback manager are left untouched.
		 */
		void fireBeforeEvent() throws F1Exception
		{
		}
		void fireAfterEvent() throws F1Exception
		{
		}
	}
	public static class Reason
	{
		private final boolean m_broadcastingResults;

		private Reason()
		{
			m_broadcastingResults = false;
		}
		private Reason(boolean broadcastingResults)
		{
			m_broadcastingResults = broadcastingResults;
		}
		public boolean isBroadcastingResults()
		{
			return m_broadcastingResults;
		}
		public boolean isUndefined()
		{
			return this == UNDEFINED;
		}
		public boolean isRunningReport()
		{
			return this == RUNNING;
		}
		public boolean isViewingReport()
		{
			return this == VIEWING;
		}
		public boolean isSubset()
		{
			return this == SUBSET;
		}
		public String toString()
		{
			return this == RUNNING? "RUNNING": this == VIEWING? "VIEWING": this == SUBSET? "SUBSET": this == UNDEFINED? "UNDEFINED": "!!! UNKNOWN !!!";
		}
		/**
		 * Reasons are compared by identity. Only VIEWING reports broadcasting results; RUNNING and
		 * SUBSET do not.
		 */
		public static Reason UNDEFINED = new Reason();
		public static Reason RUNNING = new Reason(false);
		public static Reason VIEWING = new Reason(true);
		public static Reason SUBSET = new Reason(false);
	}
	/**
	 * Encapsulates various combinations of commands that might be executed in sequence on a query.
	 */
	static class QueryCommander
	{
		private final boolean m_prepares;
		private final boolean m_clears;

		private QueryCommander(boolean prepares, boolean clears)
		{
			m_prepares = prepares;
			m_clears = clears;
		}
		boolean needToPrepare(DataQueryImpl query)
		{
			return m_prepares;
		}
		boolean needToClear(DataQueryImpl query)
		{
			return m_clears;
		}
		private void prepareCache(DataQueryImpl query) throws Exception
		{
			if (needToPrepare(query))
			{
				assert Report.getLogger().entering(query.getName());
				query.prepareDataSetCache();
				assert Report.getLogger().exiting(query.getName());
			}
		}
		private void clearCache(DataQueryImpl query)
		{
			if (needToClear(query))
			{
				assert Report.getLogger().entering(query.getName());
				query.clearCache();
				assert Report.getLogger().exiting(query.getName());
			}
		}
		/**
		 * Clearing always comes before preparing when a commander does both.
		 */
		public void prepare(DataQueryImpl query) throws Exception
		{
			clearCache(query);
			prepareCache(query);
		}
		/**
		 * Only prepare the data.
		 */
		static final QueryCommander PREPARE_ONLY = new QueryCommander(true, false);
		/**
		 * Clear, then prepare the data.
		 */
		static final QueryCommander CLEAR_AND_PREPARE = new QueryCommander(true, true);
		/**
		 * Clear the data if the query is only refreshed at view time, otherwise prepare it.
		 */
		static final QueryCommander CLEAR_OR_PREPARE = new QueryCommander(false, false)
		{
			// Exactly one of prepare or clear happens: queries refreshed only at view time are
			// cleared, and all others are prepared.
			boolean needToPrepare(DataQueryImpl query)
			{
				return !query.onlyRefreshedAtViewTime();
			}
			boolean needToClear(DataQueryImpl query)
			{
				return query.onlyRefreshedAtViewTime();
			}
		};
	}
}
