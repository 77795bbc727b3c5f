/*
 * Manages the cache of one query through two proxy holders, one for the JDBC-type primary row
 * cache and one for the pageable type, and routes every QueryCache call to whichever holder
 * m_cache currently points at. getProxyHolder(ProxyHolder) picks that holder: the JDBC one if it
 * has a proxy, otherwise the pageable one. The JDBC holder builds a proxy only in design mode,
 * with a grant expression, or for a referenced query; the pageable holder always builds one and
 * starts storing rows once a rowset listener or a non-query sort is seen through the decorated
 * query context. Rows enter the JDBC proxy first, and its primary cache's row handler then feeds
 * the pageable proxy. Reset, copy, reading and writing all go through both holders, and
 * cache-cleared events go to the listener list.
 */
package com.f1j.data.query;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.f1j.data.DataCacheStatusImpl;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.cache.DataCache;
import com.f1j.data.query.cache.PersistentIndexCollection;
import com.f1j.data.query.cache.PrimaryRowCache;
import com.f1j.data.query.cache.RowCache;
import com.f1j.data.source.Source;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DocumentHelper;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.ListenerMediator;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.QualifiedName;
import com.f1j.util.SharedObj;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class to control caching of the queries.
 * 1. Query instance has
 * JdbcProxy -- set of services for caching of JDBCs rowset
 * PageableProxy -- same as above, but with extended services for API
 * Additionally both of them expose common API(what is equivalent to simple cache)
 * simple cache provides service based on structure of cache rows
 * 2. JdbcProxy have a lifetime of PageableProxy.
 */
public class DataQueryCache extends SharedObj
	implements QueryCache, EventSource
{
	/**
	 * test facility interface
	 */
	public interface TestAPI
	{
		/**
		 * Called from notifyTest after validate with the query's name and, for each holder, its
		 * cache type or the string "(null)" when that holder does not need filling.
		 */
		void test(String queryName, Object pageableCache, Object jdbcCache);
	}
	
	/**
	 * Static, so one hook is shared by every DataQueryCache instance; while it is null, notifyTest
	 * does nothing.
	 */
	private static TestAPI s_testAPI;

	public static void setTestAPI(TestAPI testAPI) { s_testAPI = testAPI; }
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static Logger getLogger() { return s_logger != null ? s_logger : (s_logger = new Logger()); } 
	private static Logger s_logger;
	
	/**
	 * Owning query; every lookup of book, data cache, name, result type, source and cache root
	 * goes through it.
	 */
	private final DataQueryImpl m_query;
	
	protected DataQueryCache(final DataQueryImpl query)
	{
		m_query = query;
	}

	/**
	 * last link to query cache.
	 */
	private final PageableProxyHolder m_pageableProxyHolder = new PageableProxyHolder(); 
	/**
	 * Both holders live as long as this cache; only the proxies inside them are rebuilt or
	 * dropped.
	 */
	private final JdbcProxyHolder m_jdbcProxyHolder = new JdbcProxyHolder();
	/** last used cache */
	private ProxyHolder m_cache;

	/**
	 * The pageable holder counts as filling when it needs storage or the JDBC holder would build
	 * no proxy; the JDBC holder counts as filling only while its proxy exists.
	 */
	void notifyTest() { if (s_testAPI != null) s_testAPI.test(m_query.getName(), m_pageableProxyHolder.isNeedToFill() ? m_pageableProxyHolder.getCacheType() : "(null)", m_jdbcProxyHolder.isNeedToFill() ? m_jdbcProxyHolder.getCacheType() : "(null)"); }
	
	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		// A cache can only be copied into an existing instance through sharedCopy; it cannot be
		// created as a new shared instance.
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(Const src, CopyInfo copyInfo)
	{
		// The holders are copied first so that getProxyHolder below sees the copied proxies and
		// flags; m_cache is derived again from them rather than copied from the source.
		final DataQueryCache origin = (DataQueryCache) src;
		m_pageableProxyHolder.copy(origin.m_pageableProxyHolder, copyInfo);
		m_jdbcProxyHolder.copy(origin.m_jdbcProxyHolder, copyInfo);
		super.sharedCopy(src, copyInfo);
		m_cache = getProxyHolder(m_jdbcProxyHolder);
		m_cacheListenerList.copy(((DataQueryCache)src).m_cacheListenerList,copyInfo);
	}

	private BookImpl getBook() { return m_query.getBook(); }
	private DataCache getDataCache() { return m_query.getDataCache(); }
	private NameSpace.Name getQueryName() { return m_query.getShareableName(); }
	private ResultTypeInfo getQueryResultType() { return m_query.getResultType(); }
	private Source getDataSource() { return m_query.getDataSource(); }
	private File getCacheInfoRoot() { return m_query.getCacheInfoRoot(); }
	
	/**
	 * Builds proxies on first use, or when the current proxy cannot hold the query's result type.
	 * Each rebuild discards both proxies and registers a mediator that links the book's data cache
	 * status to this cache's listener list.
	 */
	void factory()
	{
		if (m_cache == null
			|| !m_cache.getProxy().isResultTypeSupported(getQueryResultType()))
		{
				m_cache = constructProxies();
				addListener(new ListenerMediator(getDataCacheStatus(), this));
		}
	}
	/**
	 * Acts only once proxies exist and the current one accepts row-source results; the query's
	 * referenced flag becomes supportsDataView, which can force the JDBC holder to create a proxy.
	 */
	void prepareDataSetCache(DataQueryImpl.MetaDataMode metaDataMode) throws Exception
	{
		if (m_cache != null && isResultTypeSupported(ResultTypeInfo.getRowSourceTypeInfo()))
			prepareRowStorage(m_query.getModelMetaData(true, metaDataMode), m_query.isReferenced());
	}

	/**
	 * With reset true, existing proxies are discarded; with false, a holder that already has a
	 * proxy keeps it and only an empty one is built. The JDBC holder becomes current when it ended
	 * up with a proxy.
	 */
	private ProxyHolder constructProxies(boolean reset)
	{
		m_pageableProxyHolder.constructProxy(reset);
		m_jdbcProxyHolder.constructProxy(reset);
		return getProxyHolder(m_jdbcProxyHolder);
	}
	
	private ProxyHolder constructProxies() { return constructProxies(true); }

	private boolean supportsRuntimeCaching()
	{
		return m_query.supportsRuntimeCaching();
	}

	/**
	 * Clearing is a full reset: both proxies are reset with the cause and rebuilt, and then
	 * listeners are told.
	 */
	void clearCache(CacheCloseCause cause) { reset(cause); }
	
	/**
	 * Finds the query's grant expression by name among the data cache's expressions; a null result
	 * means there is none, and the JDBC holder then has one less reason to build a proxy.
	 */
	private GrantExpressionImpl getGrantExpression()
	{
		return getDataCache().getGrantExpressions().find(m_query.getGrantExpressionName());
	}
	boolean hasGrantExpression() { return getGrantExpression() != null; }
	boolean isDesigning() { return DocumentHelper.isDesigning(getBook().getDocument()); }
	boolean isSubset() { return getBook().getReportModel().getReason().isSubset(); }
	boolean isViewingReport() { return getBook().getReportModel().getReason().isViewingReport(); }
	boolean isRunningReport() { return getBook().getReportModel().getReason().isRunningReport(); }

	DataCacheStatusImpl getDataCacheStatus() { return DataCacheStatusImpl.fromAPI(getBook().getDataSourceCollection().getDataCacheStatus()); }
	
	/**
	 * Delegates to the current holder; only the JDBC holder's binder is decorated to watch
	 * listeners and sorting. m_cache must already be set.
	 */
	public QueryContextBinder createQueryContextBinder() throws SQLException, F1Exception
	{
		return m_cache.createQueryContextBinder();
	}
	
	private boolean alwaysFillCache() { return m_cache.getCacheType().isAlwaysFill(); }
	
	/**
	 * Writes only a reference record holding the data source and query names, not the rows.
	 * Writing is skipped when the chosen holder has no proxy or the writer does not store the
	 * query cache.
	 */
	void writeCache(final BifBookWriter writer) throws Exception
	{
		// getProxyHolder falls back to the pageable holder when the JDBC holder has no proxy, so a
		// record is written whenever either holder has one.
		if (getProxyHolder(m_jdbcProxyHolder).getProxy() == null || !writer.storesCache() || !writer.isWriteQueryCache())
			return;
		writer.write();
		writer.start(63442);
		writer.writeString(getDataSource().getName());
		writer.writeString(getQueryName().getName());
		writer.write();
	}
	
	/**
	 * The rows themselves are written by CacheWriter from the chosen holder's proxy under the
	 * query's cache info root.
	 */
	void writeQueryCache() throws Exception
	{
		CacheWriter writer = new CacheWriter(getProxyHolder(m_jdbcProxyHolder).getProxy());
		writer.write(getCacheInfoRoot());
	}

	/**
	 * Nothing is read unless the reader reads query caches or supplies a data cache stream.
	 */
	void readCache(BifBookReader reader) throws Exception
	{
		if (!reader.isReadQueryCache() && reader.getDataCacheStream() == null)
			return;

		final int resultSetToUse = m_query.getResultSetToUse();
		final QueryMetaData designMetaData;
		// Design metadata is used only when m_mdCache has a non-null entry at resultSetToUse. For
		// example, with resultSetToUse 2 and an array of length 2 it is null, and the model
		// metadata is built without it.
		if (m_query.m_mdCache != null &&
			m_query.m_mdCache.length > resultSetToUse &&
			m_query.m_mdCache[resultSetToUse] != null)
		{
			designMetaData = m_query.m_mdCache[resultSetToUse].getQueryMetaData();
		}
		else
		{
			designMetaData = null;
		}

		final QueryMetaData metaData = m_query.getModelMetaData(designMetaData);
		// The reader rebuilds caches through a factory created with supportsReset true; each
		// created cache makes its holder current.
		CacheReader cacheReader = new CacheReader(
			this,
			reader.isReadQueryCache(),
			metaData, getQueryName().getName(), getCacheInfoRoot(), getRowCacheFactory(true));
		cacheReader.read(reader);
	}
	
	/**
	 * factory of cache related objects
	 */
	private CacheReader.RowCacheFactory getRowCacheFactory(final boolean supportsReset)
	{
		// The factory starts on the JDBC type, and setPrimaryRowCacheType can switch it.
		// createCache rebuilds the chosen holder's proxy and, as a side effect, makes that holder
		// the outer cache's current one.
		return new CacheReader.RowCacheFactory()
		{
			/** type of primary cache */
			PrimaryRowCache.EType m_type = PrimaryRowCache.EType.eJdbc; 
			
			public void setPrimaryRowCacheType(final PrimaryRowCache.EType type) { m_type = type; }

			public ResultCache createCache(final QualifiedName name, final ResultCache cache, final ResultTypeInfo info, final SortingModelInfo sortingInfo, final QueryMetaData metaData)
				throws F1Exception, SQLException
			{
				// Assigns the outer DataQueryCache field, not a field of the factory.
				m_cache = getProxyHolder(m_type);
				return m_cache.getProxy(true).createCache(name, cache, info, sortingInfo, metaData, supportsReset);
			}

			public void add(final SortingModelInfo sortingInfo, final ResultCache resultCache)
			{
				// Uses the holder's existing proxy without rebuilding it, so createCache for the
				// same type must have run first.
				getProxyHolder(m_type).getProxy().add(sortingInfo, resultCache);
			}
			
		};
	}

	/**
	 * Retrieves the ProxyHolder of the given cache type
	 * @param offer -- type of set
	 */
	ProxyHolder getProxyHolder(final PrimaryRowCache.EType offer)
	{
		// Any type other than the JDBC holder's eJdbc, including ePageable, maps to the pageable
		// holder.
		return m_jdbcProxyHolder.getCacheType().equals(offer)
			? (ProxyHolder) m_jdbcProxyHolder
			: (ProxyHolder) m_pageableProxyHolder;
	}
	
	/**
	 * Retrieves the ProxyHolder of the given cache's type
	 * @param offer -- cache
	 */
	ProxyHolder getProxyHolder(final RowCache offer) { return getProxyHolder(PrimaryRowCache.EType.getType(offer)); }

	/**
	 * Retrieves the given proxy holder if it needs to be filled, otherwise the other one
	 * @param offer holder
	 * @return -- proxy holder to use
	 */
	ProxyHolder getProxyHolder(final ProxyHolder offer)
	{
		// Example: offering the pageable holder while its storage flag is false and the JDBC
		// holder would build a proxy makes isNeedToFill false, so the JDBC holder is returned.
		// Offering the JDBC holder while it has no proxy returns the pageable one.
		return offer == m_pageableProxyHolder
			? m_pageableProxyHolder.isNeedToFill() ? (ProxyHolder) m_pageableProxyHolder : m_jdbcProxyHolder
			: m_jdbcProxyHolder.isNeedToFill() ? (ProxyHolder) m_jdbcProxyHolder : m_pageableProxyHolder; 
	}
	
	/**
	 * binds context to cache internals
	 */
	class QueryContextBinder
	{
		/** context */
		private final QueryContextImpl m_context;
		
		/**
		 * Forwards every call to the real context, but first lets the pageable holder decide from
		 * listeners and sorting whether it must store rows.
		 */
		class QueryContextDecorator
			implements QueryContext
		{ // it informs cache what type of caches should be filled
			
			public void addResultListener(final ResultListener listener) throws UnsupportedListenerException
			{
				// Detection runs before forwarding, so the storage flag is set even if the context
				// then rejects the listener.
				m_pageableProxyHolder.detectRowsetListener(listener);				
				m_context.addResultListener(listener);
			}

			public void addResultListener(final ResultListener listener, final SortingModelInfo sortingInfo) throws UnsupportedListenerException
			{
				m_pageableProxyHolder.detectRowsetListener(listener);				
				m_pageableProxyHolder.detectSorting(sortingInfo);
				m_context.addResultListener(listener, sortingInfo);
			}

			public void addResultListener(final ResultListener listener, final SortingModelInfo sortingInfo, final boolean mainRowset) throws UnsupportedListenerException
			{
				m_pageableProxyHolder.detectRowsetListener(listener);				
				m_pageableProxyHolder.detectSorting(sortingInfo);
				
				m_context.addResultListener(listener, sortingInfo, mainRowset);
			}
			
			public boolean isResultListenerSupported(final ResultListener listener) { return m_context.isResultListenerSupported(listener); }

			public void addSortingModelInfos(final Iterator<SortingModelInfo> sortingInfos) throws UnsupportedListenerException
			{
				// Every item is returned unchanged, so the context receives the same sorting
				// infos; the only effect is running detectSorting on each one.
				class Collector 
					implements Collections.Collector<SortingModelInfo, SortingModelInfo>
				{
					public SortingModelInfo collect(final SortingModelInfo object)
					{
						m_pageableProxyHolder.detectSorting(object);
						return object;
					}
				} // end of class Collector 
				
				m_context.addSortingModelInfos(Collections.collect(sortingInfos, new Collector()));
			}

			public boolean isNotifyResultListeners() { return m_context.isNotifyResultListeners(); }
		} // end of class QueryContextDecorator
		
		/** decorator of query context */
		private QueryContext m_decorator;

		/**
		 * Data view support follows whether the report reason broadcasts results;
		 * prepareQueryCache then configures the current proxy at once, so m_cache must be set
		 * before a binder is built.
		 */
		QueryContextBinder() throws SQLException, F1Exception
		{
			boolean supportsDataView = getBook().getReportModel().getReason().isBroadcastingResults();
			m_context = new QueryContextImpl(DataQueryCache.this, supportsDataView);
			prepareQueryCache();
		}
		
		QueryContext getQueryContext()
		{
			// An undecorated binder hands out the plain context.
			return m_decorator == null ? (QueryContext) m_context : m_decorator;
		}
		
		/**
		 * Returns this so creation and decoration can be chained.
		 */
		QueryContextBinder decorate()
		{
			m_decorator = (QueryContext) new QueryContextDecorator();
			return this;
		}
		
		/**
		 * The sorting model, always-fill flag and persistent indexes are applied to the current
		 * proxy before init rebuilds any missing proxy and validates the grant expression.
		 */
		private void prepareQueryCache() throws SQLException, F1Exception
		{
			final SortingModelInfoModifier modifier = m_query.getSortingModelInfoModifier();

			if (modifier != null)
				setSortingModelInfo(modifier.getSortingModelInfo());

			setAlwaysFillCache(alwaysFillCache());
			setPersistentIndexes(getDataCache().getPersistentIndexes(getQueryName().getName()));
			init(getGrantExpression(), false, isViewingReport());
		}
		
		/**
		 * Handlers are bound first; attach then copies rows into the pageable cache if the JDBC
		 * cache is already filled.
		 */
		void bind() throws Exception
		{
			m_context.bindHandlers(m_query.getGroup());
			m_pageableProxyHolder.attach();
		}
	}

	/**
	 * holds a query cache proxy
	 */
	private abstract class ProxyHolder extends SharedObj
	{
		/** cache proxy, null if not constructed */
		protected QueryCacheProxy m_proxy;
		
		ProxyHolder() { super(); }
		
		protected ProxyHolder(final ProxyHolder origin, final CopyInfo copyInfo)
		{
			super(origin, copyInfo);
		}

		/**
		 * @param src source
		 * @param copyInfo copy information
		 */
		protected void sharedCopy(final Const src, final CopyInfo copyInfo)
		{
			final ProxyHolder origin = (ProxyHolder) src;
			// An undo copy leaves the cache out: each holder keeps its own proxy.
			if (!copyInfo.isUndo())
				m_proxy = Helpers.clone(origin.m_proxy, copyInfo);
			super.sharedCopy(src, copyInfo);
		}
		
		/**
		 * With reconstruct true, the proxy is always replaced by a fresh one and the old one is
		 * dropped; with false, the current proxy is returned, which may be null.
		 */
		QueryCacheProxy getProxy(final boolean reconstruct) { return m_proxy = reconstruct ? createProxy() : m_proxy;  }
		QueryCacheProxy getProxy() { return m_proxy; }
		
		abstract PrimaryRowCache.EType getCacheType();
		
		abstract boolean isNeedToConstructProxy();
		
		abstract boolean isNeedToFill();
		
		/**
		 * Each new proxy takes the query's data cache, result type and name, this holder's cache
		 * type, and the query's runtime caching flag.
		 */
		QueryCacheProxy createProxy()
		{
			return new QueryCacheProxy(
				getDataCache(), getQueryResultType(),
				getQueryName(), getCacheType(),
				supportsRuntimeCaching());
		}

		/**
		 * Example: a JDBC holder that is not designing, has no grant expression and serves an
		 * unreferenced query sets its proxy to null on reset, and from then on it does not need
		 * filling.
		 */
		protected QueryCacheProxy constructProxy(final boolean reset)
		{
			return  (m_proxy == null || reset)
				 ? (m_proxy = (isNeedToConstructProxy()) ? createProxy() : null) 
				 : m_proxy;
		}
		
		QueryCacheProxy constructProxy() { return constructProxy(true); }
		
		QueryContextBinder createQueryContextBinder() throws SQLException, F1Exception { return new QueryContextBinder(); }

		/**
		 * it is simple helper over getProxy
		 */
		boolean isCacheFilled() throws SQLException { return isNeedToFill() && getProxy().isCacheFilled(); }

		/**
		 * @see QueryCacheProxy#validate(Iterator)
		 */
		void validate(final Collection<SortingModelInfo> sortingInfos) throws F1Exception, SQLException
		{
			// Only holders that need filling validate. Taking a Collection gives each holder a
			// fresh iterator over the same items.
			if (isNeedToFill())
				getProxy().validate(sortingInfos.iterator());
		}

		void prepareRowStorage(final QueryMetaData mdc, final boolean supportsDataView)
			throws F1Exception, SQLException
		{
			// These setters and actions do nothing while the holder has no proxy.
			if (getProxy() != null)
				getProxy().prepareRowStorage(mdc, supportsDataView);
		}

		void reset(final CacheCloseCause cause)
		{ 
			if (getProxy() != null)
				getProxy().reset(cause);
		}

		void setAlwaysCache(final boolean cache)
		{
			if (getProxy() != null)
				getProxy().setAlwaysCache(cache);
		}
		
		void setAlwaysFillCache(final boolean cache)
		{
			if (getProxy() != null)
				getProxy().setAlwaysFillCache(cache);
		}

		void flushCaches() throws Exception
		{
			// Flushing also requires that this holder needs filling.
			if (getProxy() != null && isNeedToFill())
				getProxy().flushCaches(); 
		}

		public void setResultRowSource(final RowSource source) throws Exception
		{
			if (getProxy() != null && isNeedToFill())
				getProxy().setResultRowSource(source);
		}
		
		ResultCache findCache(final SortingModelInfo sortingInfo)
		{
			// Always resolves through the pageable holder, whichever holder is called: the
			// pageable one if it needs filling, otherwise the JDBC one.
			return getProxyHolder(m_pageableProxyHolder).getProxy().findCache(sortingInfo);
		}
	}
	
	/** holder of pageable cache */
	private class PageableProxyHolder extends ProxyHolder
	{
		/** is need to be filled? */
		private boolean m_isNeedStorage;
		
		PageableProxyHolder() { super(); }
		
		protected PageableProxyHolder(final PageableProxyHolder origin, final CopyInfo copyInfo)
		{
			super(origin, copyInfo);
		}

		/** @see SharedObj#sharedNewInstance(CopyInfo) */
		protected Mutable sharedNewInstance(final CopyInfo copyInfo)
		{
			return new PageableProxyHolder(this, copyInfo);
		}


		/* (non-Javadoc)
		 * @see com.f1j.data.query.DataQueryCache.ProxyHolder#sharedCopy(com.f1j.util.Const, com.f1j.util.CopyInfo)
		 */
		protected void sharedCopy(final Const src, final CopyInfo copyInfo)
		{
			final PageableProxyHolder origin = (PageableProxyHolder) src;
			// The storage flag is copied along with the proxy, which the superclass copies.
			m_isNeedStorage = origin.m_isNeedStorage;
			super.sharedCopy(src, copyInfo);
		}

		PrimaryRowCache.EType getCacheType() { return PrimaryRowCache.EType.ePageable; }

		/**
		 * The pageable holder is also filled when the JDBC holder would build no proxy, because it
		 * is then the only row cache.
		 */
		boolean isNeedToFill() { return m_isNeedStorage || !m_jdbcProxyHolder.isNeedToConstructProxy(); }

		/**
		 * The argument is ignored; always-cache follows the query's runtime caching support.
		 */
		void setAlwaysCache(final boolean cache) { super.setAlwaysCache(supportsRuntimeCaching()); }

		/**
		 * Example: when the JDBC holder has no proxy, !m_jdbcProxyHolder.isNeedToFill() is true,
		 * so always-fill is forced on whatever the caller passed.
		 */
		void setAlwaysFillCache(final boolean cache) { super.setAlwaysFillCache(cache || isNeedToFill() || !m_jdbcProxyHolder.isNeedToFill()); }

		boolean isNeedToConstructProxy() { return true; }

		/**
		 * Within this class the flag is only ever set true, here or in detectSorting, or copied
		 * from another holder.
		 */
		void detectRowsetListener(final ResultListener listener)
		{
			if (!isNeedToFill() && listener instanceof RowsetListener) 
				m_isNeedStorage = true;
		}

		void detectSorting(final SortingModelInfo sortingInfo)
		{
			// A null sorting info counts as zero sorts.
			final int sortCount = sortingInfo == null ? 0 : sortingInfo.getSortCount();
			
			if (isNeedToFill())
				return;
			
			// Example: sorts [query sort, non-query sort] leave the flag alone on the first one,
			// set it on the second, and stop the loop.
			for (int i = 0; i < sortCount; i++)
			{
				assert sortingInfo != null;
				if (!sortingInfo.getSortInfo(i).getSortType().isQuerySort())
				{
					m_isNeedStorage = true;
					break;
				}
			}
		}

		/**
		 * Pulls rows from the JDBC primary cache's row handler only when that cache is already
		 * filled; otherwise nothing happens.
		 */
		void attach() throws Exception
		{
			if (m_jdbcProxyHolder.isCacheFilled())
				setResultRowSource(m_jdbcProxyHolder.getRowSource());
		}

		/**
		 * same as isCacheFilled
		 * but logging exceptions
		 */
		private boolean isCacheFilled_ignoreException()
		{
			try
			{
				return isCacheFilled();
			}
			catch (final SQLException e)
			{
				getLogger().logException(e);
			}
			
			return false;
		}
		
		public void setResultRowSource(final RowSource source) throws Exception
		{
  			// Skips when this cache does not need filling or is already filled, so rows forwarded
  			// again from the JDBC holder are not stored twice.
  			if (isNeedToFill() && !isCacheFilled_ignoreException())
  			{
  				// Always-fill is requested when this holder is current or a report is being
  				// viewed; the override above then adds its own conditions.
  				setAlwaysFillCache(m_cache == (ProxyHolder) this || isViewingReport());
  				super.setResultRowSource(source);
  				// The filled caches are flushed when always-caching is on or runtime caching is
  				// supported.
  				if (isAlwaysCache() || supportsRuntimeCaching())
  				{
  					flushCaches();
  				}
			}
		}
		
	} // end of class PageableProxyHolder

	private class JdbcProxyHolder extends ProxyHolder
	{
		
		JdbcProxyHolder() { super(); }
		
		protected JdbcProxyHolder(final JdbcProxyHolder origin, final CopyInfo copyInfo)
		{
			super(origin, copyInfo);
		}

		/** @see SharedObj#sharedNewInstance(CopyInfo) */
		protected Mutable sharedNewInstance(final CopyInfo copyInfo)
		{
			return new JdbcProxyHolder(this, copyInfo);
		}

		PrimaryRowCache.EType getCacheType() { return PrimaryRowCache.EType.eJdbc; }

		/**
		 * Without design mode, a grant expression or a referencing query, constructProxy leaves
		 * the proxy null and the pageable holder carries the rows.
		 */
		boolean isNeedToConstructProxy()
		{
			return isDesigning() || hasGrantExpression() || m_query.isReferenced();
		}
		
		boolean isNeedToFill() { return m_proxy != null; }

		void setAlwaysFillCache(final boolean cache)
		{
			// Always-fill is forced on when the pageable cache needs filling, the query is
			// referenced, or a grant expression exists.
			super.setAlwaysFillCache(cache || m_pageableProxyHolder.isNeedToFill() || m_query.isReferenced() || hasGrantExpression());	
		}

		/**
		 * Rows are stored in the JDBC proxy first; its primary cache's row handler then becomes
		 * the source for the pageable holder.
		 */
		public void setResultRowSource(final RowSource source) throws Exception
		{
			super.setResultRowSource(source);
			
			// caches are flushed only when the pageable cache needs filling
			if (m_pageableProxyHolder.isNeedToFill())
			{
				flushCaches();
			}
			m_pageableProxyHolder.setResultRowSource(getRowSource());
		} // end of method setResultRowSource

		private RowHandler getRowSource()
		{
			return getProxy().getPrimaryCache().getRowHandler();
		}
		
		/* (non-Javadoc)
		 * @see com.f1j.data.query.DataQueryCache.ProxyHolder#createQueryContextBinder()
		 */
		QueryContextBinder createQueryContextBinder() throws SQLException, F1Exception
		{
			// Only the JDBC holder's binder is decorated, so the pageable holder watches listeners
			// and sorting only when the JDBC holder is current.
			return super.createQueryContextBinder().decorate();
		}

		/* (non-Javadoc)
		 * @see com.f1j.data.query.DataQueryCache.ProxyHolder#prepareRowStorage(com.f1j.data.query.QueryMetaData, boolean)
		 */
		void prepareRowStorage(final QueryMetaData mdc, final boolean supportsDataView) throws F1Exception, SQLException
		{
			// When data view support is asked for and no proxy exists yet, one is created so rows
			// can be stored for the view.
			if (supportsDataView && getProxy() == null)
				getProxy(true);
			super.prepareRowStorage(mdc, supportsDataView);
		}
		
	} // end of class JdbcProxyHolder
	
	/**
	 * Outside design mode, a cache that supports data view goes to the pageable holder; otherwise
	 * it goes to the JDBC holder. For example, supportsDataView true while designing still uses
	 * eJdbc. The chosen holder's proxy is rebuilt and made current.
	 */
	public ResultCache createCache(
		final QualifiedName name, final ResultCache cache, final ResultTypeInfo resultTypeInfo,
		final SortingModelInfo sortingInfo, final QueryMetaData metaData, final boolean supportsDataView
	)
	throws F1Exception, SQLException
	{
		final CacheReader.RowCacheFactory factory = getRowCacheFactory(supportsDataView);
		
		if (supportsDataView && !DocumentHelper.isDesigning(getBook().getDocument()))
		{
			factory.setPrimaryRowCacheType(PrimaryRowCache.EType.ePageable);
		}
		
		return factory.createCache(name, cache, resultTypeInfo, sortingInfo, metaData);
	}

	public void add(final SortingModelInfo sortingInfo, final ResultCache resultCache)
	{
		// The holder is chosen from the cache's own type, not from m_cache.
		getProxyHolder((RowCache) resultCache).getProxy().add(sortingInfo, resultCache);
	}

	/**
	 * This method and most of the delegating ones below use the current holder's proxy and assume
	 * that factory or init has set m_cache.
	 */
	public int getSize() { return m_cache.getProxy().getSize(); }

	public SortingModelInfo getSortingModelInfo()
	{
		return m_cache.getProxy().getSortingModelInfo();
	}

	public void clearCaches(final boolean force)
	{
		m_cache.getProxy().clearCaches(force);
	}

	public Iterator iterator() { return m_cache.getProxy().iterator(); }

	/**
	 * Does nothing before proxies are first built; otherwise both proxies are reset with the
	 * cause, rebuilt with the old ones discarded, and listeners are notified.
	 */
	public void reset(final CacheCloseCause cause)
	{
		if (m_cache != null)
		{
			m_jdbcProxyHolder.reset(cause);
			m_pageableProxyHolder.reset(cause);

			m_cache = constructProxies();
			fireCacheCleared(cause);
		}
	}

	private void fireCacheCleared(final CacheCloseCause cause)
	{
		try
		{
			// A listener failure is only logged through the assert, which runs when assertions are
			// enabled, so a reset never fails because of a listener.
			m_cacheListenerList.fireCacheCleared(cause);
		}
		catch (final F1Exception exc) { assert Debug.logExceptionAndAssert(exc); }
	}

	/**
	 * Returns false before proxies exist instead of dereferencing a null holder.
	 */
	public boolean isAlwaysCache() { return m_cache != null && m_cache.getProxy().isAlwaysCache(); }

	/**
	 * Routed through the holder so that the pageable override can replace the value.
	 */
	public void setAlwaysCache(final boolean cache) { m_cache.setAlwaysCache(cache); }

	public void setAlwaysFillCache(final boolean cache)
	{
		m_cache.setAlwaysFillCache(cache);
	}

	public ResultCache findCache(final SortingModelInfo sortingInfo)
	{
		return m_cache.findCache(sortingInfo);
	}

	/**
	 * The JDBC holder gets the caller's flag and may create its proxy; the pageable holder gets
	 * the runtime caching flag instead.
	 */
	public void prepareRowStorage(final QueryMetaData mdc, final boolean supportsDataView)
		throws F1Exception, SQLException
	{
		m_jdbcProxyHolder.prepareRowStorage(mdc, supportsDataView);
		m_pageableProxyHolder.prepareRowStorage(mdc, supportsRuntimeCaching());
	}

	public PrimaryRowCache getPrimaryCache()
	{
		return m_cache.getProxy().getPrimaryCache();
	}

	/**
	 * Each holder flushes only if it has a proxy and needs filling.
	 */
	public void flushCaches() throws Exception
	{
		m_jdbcProxyHolder.flushCaches();
		m_pageableProxyHolder.flushCaches();
	}

	public boolean isCacheFilled() throws SQLException
	{
		return m_cache.getProxy().isCacheFilled();

	}

	public boolean isResultTypeSupported(final ResultTypeInfo resultTypeInfo)
	{
		return m_cache.getProxy().isResultTypeSupported(resultTypeInfo);
	}

	public void setSortingModelInfo(final SortingModelInfo sortingInfo)
	{
		m_cache.getProxy().setSortingModelInfo(sortingInfo);
	}

	public void setResultRowSource(final RowSource source) throws Exception
	{
		m_cache.setResultRowSource(source);
	}
	
	public void setResultTextSource(final TextSource source)
	{
		m_cache.getProxy().setResultTextSource(source);
	}
	
	public void setResultDomSource(final DomSource source)
	{
		m_cache.getProxy().setResultDomSource(source);
	}
	
	public void validate(final Iterator<SortingModelInfo> sortingInfos)
		throws F1Exception, SQLException
	{
		// The iterator is drained into a list once, so both holders validate the same items.
		final Collection<SortingModelInfo> adapter = (Collection<SortingModelInfo>)Collections.addAll(new ArrayList(), sortingInfos);

		m_jdbcProxyHolder.validate(adapter);
		m_pageableProxyHolder.validate(adapter);
		notifyTest();
	}
	
	public QualifiedName getName() { return m_cache.getProxy().getName(); }

	/** the proxy of the cache in use, whose handlers take the query's text or DOM */
	QueryCacheProxy getCurrentProxy() { return m_cache.getProxy(); }

	/** the proxy whose caches findCache searches, filled last with the query's rows */
	QueryCacheProxy getRowResultProxy() { return getProxyHolder(m_pageableProxyHolder).getProxy(); }
	
	/**
	 * Builds any missing proxy while keeping existing ones. A grant expression is validated
	 * against the query's metadata; a metadata failure is logged and the expression is then
	 * validated with null metadata.
	 */
	public void init(final GrantExpressionImpl expression, final boolean viewDataExists, final boolean viewingReport) throws F1Exception
	{
		/** ensures that constructed non-empty proxies for expression if any */
		m_cache = constructProxies(false);
		if (expression != null)
		{
			QueryMetaData metaData = null;
			
			try
			{
				// the metadata is needed to validate the grant expression
				metaData = m_query.getModelMetaData(true, DataQueryImpl.MetaDataMode.RUN_QUERY_IF_NECESSARY);
			}
			catch(Exception e)
			{
				getLogger().logException(e);
			}
			expression.validate(metaData);
		}


		// Only the current proxy is initialised with the expression and view flags.
		m_cache.getProxy().init(expression, viewDataExists, viewingReport);
	}
	
	public Iterator getReferencedQueryNames(final String query)
	{
		return m_cache.getProxy().getReferencedQueryNames(query);	
	}
	
	public void setPersistentIndexes(PersistentIndexCollection indexes)
	{
		m_cache.getProxy().setPersistentIndexes(indexes);
	}
	
	/** 
	 * the list of listeners and listener mediators 
	 */
	private final CacheListenerList m_cacheListenerList = new CacheListenerList(this);
	
	/** 
	 * @see com.f1j.util.EventSource#getListenerList()
	 */
	public MediatedListenerList getListenerList() { return m_cacheListenerList; }
	
	/** 
	 * add a mediated listener to the list of listeners 
	 * @param mediator the mediator
     */
	public void addListener(final ListenerMediator mediator) { m_cacheListenerList.add(mediator); }

}
