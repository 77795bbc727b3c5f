/*
 * Keeps the result caches of one query in a map keyed by sorting model info; the entry under the
 * query's current primary sorting model is the primary cache, and the others are index caches
 * created from it. The constructor creates a handler for each source type the result type reports,
 * and caches created here read through that handler. validate rebuilds the map: it visits the
 * primary key and then each requested sorting model, reuses or creates caches, releases caches
 * that are no longer requested, and turns caching on when index caches are present. Replacing a
 * result source first releases cached contents, and flushCaches either fills the primary cache or
 * resets the map, depending on two flags.
 */
package com.f1j.data.query;

import com.obvivio.util.Collections;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.InvalidStateException;
import com.f1j.data.query.cache.DataCache;
import com.f1j.data.query.cache.PersistentIndexCollection;
import com.f1j.data.query.cache.PrimaryRowCache;
import com.f1j.data.query.cache.RowCache;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.QualifiedName;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryCacheImpl extends Obj implements QueryCache
{
    /**
     * Creates the shared logger on the first call and returns the same one afterwards.
     */
    public static Logger getLogger()
    {
        return (null == s_logger) ? (s_logger = new Logger()) : s_logger;
    }

    /**
     * The copy framework cannot create instances of this class; they are built only through the
     * constructor.
     */
    public Mutable newInstance(final CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the always-cache flag, and only when copying between books rebuilds the cache map
     * from the source, without row data; the grant expression is then mapped to its copy.
     */
    public void copy(final Const src, final CopyInfo copyInfo)
    {
        assert !copyInfo.isUndo() : "We shouldn't copy cache during undo."; //$NON-NLS-1$
        final QueryCacheImpl other = (QueryCacheImpl) src;
        // The cast requires copyInfo to be the spreadsheet CopyInfo subtype, otherwise a
        // ClassCastException is thrown.
        final com.f1j.ss.CopyInfo copyInfoTmp = (com.f1j.ss.CopyInfo) copyInfo;
        m_bAlwaysCache = other.m_bAlwaysCache;
        if (copyInfoTmp.isCopyBetweenBooks())
            copyCacheMap(other, false);
        super.copy(src, copyInfo);
        m_grantExpression = Helpers.getDstCopy(other.m_grantExpression, copyInfo);
    }

    /**
     * Recreates the other object's cache structure here: the primary cache is created first so
     * each index cache can be created from it, and copyRowCacheData decides only whether the
     * primary copies its rows. Any failure is rethrown as an unchecked exception.
     */
    private void copyCacheMap(final QueryCacheImpl cacheToCopy, final boolean copyRowCacheData)
    {
        final PrimaryRowCache primaryCacheToCopy = cacheToCopy.getPrimaryCache();
        // The map is emptied even when the source has no primary, so a source without one leaves
        // this object with no caches.
        m_cacheMap.clear();
        if (primaryCacheToCopy == null)
            return;
        try
        {
            final QualifiedName cacheName = QualifiedName.create(m_name, m_name);
            final PrimaryRowCache primaryRowCache = (PrimaryRowCache) createCache(cacheName, null,
                                                                                  primaryCacheToCopy.getResultTypeInfo(),
                                                                                  null,
                                                                                  primaryCacheToCopy.getMetaData(),
                                                                                  true);
            if (primaryRowCache != null)
            {
                primaryRowCache.init(primaryCacheToCopy, copyRowCacheData);
                add(primaryRowCache.getSortingModel().getSortingModelInfo(), primaryRowCache);
                // Switches the current primary key to the source's; if it differs,
                // setSortingModelInfo moves the copied primary from the old key to the new one.
                setSortingModelInfo(primaryCacheToCopy.getSortingModelInfo());
            }
            final Iterator i = cacheToCopy.m_cacheMap.values().iterator();
            while (i.hasNext())
            {
                final RowCache indexCach = (RowCache) i.next();
                // The primary was already copied above, so only index caches are created here.
                if (indexCach == primaryCacheToCopy)
                    continue;
                final RowCache cacheCopy = (RowCache) createCache(cacheName, primaryRowCache,
                                                                  indexCach.getResultTypeInfo(),
                                                                  indexCach.getSortingModelInfo(),
                                                                  indexCach.getMetaData(),
                                                                  true);
                cacheCopy.init(indexCach, false);
                add(cacheCopy.getSortingModel().getSortingModelInfo(), cacheCopy);
            }
            validate();
        }
        catch (final Exception e)
        {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * resultTypeInfo must not be null because the handlers are derived from it; the handlers are
     * final, so the result type fixes which source setter has any effect.
     */
    protected QueryCacheImpl(final DataCache dataCache, final ResultTypeInfo resultTypeInfo,
                             final QualifiedName name,
                             final PrimaryRowCache.EType cacheType,
                             final boolean forceCachingForRowSource)
    {
        assert null != resultTypeInfo;
        m_dataCache = dataCache;
        m_resultType = resultTypeInfo;
        m_name = name;
        m_forceCachingForRowSource = forceCachingForRowSource;
        m_rowHandler = createRowHandler();
        m_textHandler = createTextHandler();
        m_domHandler = createDomHandler();
        m_cacheType = cacheType;
    }

    private RowHandlerImpl createRowHandler()
    {
        // Handlers start with no source; setResultRowSource and its siblings attach one later.
        return isRowSourceType() ? new RowHandlerImpl(null) : null;
    }

    private TextHandlerImpl createTextHandler()
    {
        return isTextSourceType() ? new TextHandlerImpl(null) : null;
    }

    private DomHandlerImpl createDomHandler()
    {
        return isDomSourceType() ? new DomHandlerImpl(null) : null;
    }

    /**
     * The handlers that take the result of the query; only the one of the query's result type
     * exists, the others are null.
     */
    RowHandlerImpl getRowHandler()
    {
        return m_rowHandler;
    }

    TextHandlerImpl getTextHandler()
    {
        return m_textHandler;
    }

    DomHandlerImpl getDomHandler()
    {
        return m_domHandler;
    }

    private Group getGroup()
    {
        return m_dataCache.getGroup();
    }

    private ResultTypeInfo getResultTypeInfo()
    {
        return m_resultType;
    }

    private boolean isRowSourceType()
    {
        return getResultTypeInfo().isRowSourceType();
    }

    private boolean isTextSourceType()
    {
        return getResultTypeInfo().isTextSourceType();
    }

    private boolean isDomSourceType()
    {
        return getResultTypeInfo().isDomSourceType();
    }

    /**
     * The primary cache is named by the query's simple name, qualified by the query's own name.
     */
    private QualifiedName getPrimaryCacheName()
    {
        return QualifiedName.create(m_name.getName(), m_name);
    }

    /**
     * A null cache yields false, so these tests can be applied directly to map lookups.
     */
    public static boolean isRowCache(final ResultCache cache)
    {
        return cache != null && cache.getResultTypeInfo().isRowSourceType();
    }

    public static boolean isTextCache(final ResultCache cache)
    {
        return cache != null && cache.getResultTypeInfo().isTextSourceType();
    }

    public static boolean isDomCache(final ResultCache cache)
    {
        return cache != null && cache.getResultTypeInfo().isDomSourceType();
    }

    /**
     * Support means exact equality of the cache's type info with the requested one.
     */
    private static boolean isResultTypeSupported(final ResultCache cache, final ResultTypeInfo resultType)
    {
        assert null != resultType;
        assert null != cache;
        return cache.getResultTypeInfo().equals(resultType);
    }

    /**
     * Each setter releases cached contents without a JDBC release before it detaches the source,
     * and does nothing if its handler was never created.
     */
    public void clear()
    {
        setResultRowSource(null);
        setResultTextSource(null);
        setResultDomSource(null);
    }

    /**
     * A null sorting info means the current primary key, so findCache(null) returns the primary
     * entry.
     */
    protected ResultCache findCache(final SortingModelInfo sortingModelInfo, final Map map)
    {
        return (ResultCache) map.get((null != sortingModelInfo) ? sortingModelInfo : getSortingModelInfoPrivate());
    }

    /**
     * @return null if not such cache
     * @throws UnsupportedListenerException if ResultCache isn't RowCache.
     */
    public RowCache findRowCache(final SortingModelInfo sortingModelInfo) throws UnsupportedListenerException
    {
        final ResultCache cache = findCache(sortingModelInfo);
        if ((null != cache) && !isRowCache(cache))
        {
            throw new UnsupportedListenerException();
        }
        return (RowCache) cache;
    }

    /**
     * Only row caches are listed; text and DOM caches in the map are skipped.
     */
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer("QueryCache {\n"); //$NON-NLS-1$
        buffer.append("\tQuery "); //$NON-NLS-1$
        buffer.append(m_sortingModelInfo.toString());
        final Iterator i = m_cacheMap.values().iterator();
        while (i.hasNext())
        {
            final ResultCache cache = (ResultCache) i.next();
            if (isRowCache(cache))
            {
                final SortingModelInfo sortingInfo = ((RowCache) cache).getSortingModel().getSortingModelInfo();
                buffer.append("\n\tRowCache "); //$NON-NLS-1$
                buffer.append(sortingInfo);
            }
        }
        buffer.append("\n}"); //$NON-NLS-1$
        return buffer.toString();
    }

    public boolean isEmpty()
    {
        return m_cacheMap.isEmpty();
    }

    /**
     * For example, three entries with a primary give 3 > 1, which is true; one text cache with no
     * primary row cache gives 1 > 0, which is also true.
     */
    public boolean hasSecondaryCache()
    {
        return getSize() > ((null == getPrimaryCache()) ? 0 : 1);
    }

    public boolean assertValid()
    {
        return m_cacheMap.isEmpty() || (null == getPrimaryCache()) ||
               m_cacheMap.containsValue(getPrimaryCache());
    }

    /**
     * The primary cache is never removed here; another cache has its contents released with a JDBC
     * release, and it is still dropped from the map if that release fails.
     */
    protected void removeCache(final SortingModelInfo sortingModelInfo)
    {
        final ResultCache cache = findCache(sortingModelInfo);
        if (null == cache)
        {
            return;
        }
        if (cache != getPrimaryCache())
        {
            try
            {
                cache.releaseContents(true);
            }
            catch (final SQLException ex)
            {
                getLogger().logException(ex);
            }
            remove(sortingModelInfo);
        }
    }

    /**
     * Contents are released before the map is emptied, so no cache leaves without being released.
     */
    private void removeCaches()
    {
        clearCaches(true);
        m_cacheMap.clear();
    }

    /**
     * Used only by validate: for a row-source result a null masterCache creates a new primary,
     * otherwise an index of it; any result that is neither row nor text gets a DOM cache.
     */
    private ResultCache createCache(final SortingModelInfo sortingModelInfo, final ResultCache masterCache) throws F1Exception, SQLException
    {
        final SortingModel sortingModel = new SortingModelImpl(getGroup(), sortingModelInfo);
        assert !isRowSourceType() || null == masterCache || masterCache instanceof PrimaryRowCache;
        return isRowSourceType() ? createRowCache(sortingModel, (PrimaryRowCache) masterCache) :
               isTextSourceType() ? createTextCache(sortingModel) :
               createDomCache(sortingModel);
    }

    /**
     * A cache whose sorting model is not the primary one always caches, since it cannot read the
     * source directly in its own order.
     */
    private ResultCache createRowCache(final SortingModel sortingModel, final PrimaryRowCache masterCache) throws F1Exception, SQLException
    {
        final RowCache cache = createRowCache(masterCache, getPrimaryCacheName(), sortingModel, m_rowHandler);
        if (!isPrimarySortingModel(sortingModel))
        {
            cache.setIsCaching(true);
        }
        return cache;
    }

    /**
     * A null primaryCache creates a new primary through the configured cache type; otherwise the
     * new cache is an index of that primary.
     */
    public RowCache createRowCache(final PrimaryRowCache primaryCache, final QualifiedName name,
                                   final SortingModel sortingModel, final RowSource dataProvider) throws F1Exception, SQLException
    {
        return (null == primaryCache) ?
                m_cacheType.createPrimaryRowCache(m_dataCache, name, sortingModel, dataProvider) :
                primaryCache.createIndexRowCache(sortingModel, name);
    }

    public RowCache createRowCache(final QualifiedName name, final QueryMetaData metaData,
                                   final SortingModel sortingModel, final RowSource dataProvider,
                                   final boolean forceCaching) throws F1Exception, SQLException
    {
        return m_cacheType.createPrimaryRowCache(m_dataCache, name, metaData, sortingModel, dataProvider, forceCaching);
    }

    private ResultCache createTextCache(final SortingModel sortingModel)
    {
        final TextCache textCache = new TextCache(m_textHandler);
        textCache.setSortingModel(sortingModel);
        return textCache;
    }

    private ResultCache createDomCache(final SortingModel sortingModel)
    {
        final DomCache domCache = new DomCache(m_domHandler);
        domCache.setSortingModel(sortingModel);
        return domCache;
    }

    /**
     * Every cache gets the same flag: true when bAlwaysCache is set, or when the result is a row
     * source and forced caching was requested at construction.
     */
    public void setCaching(final boolean bAlwaysCache)
    {
        final Iterator i = m_cacheMap.values().iterator();
        while (i.hasNext())
        {
            final ResultCache cache = (ResultCache) i.next();
            cache.setIsCaching(isRowSourceType() && m_forceCachingForRowSource || bAlwaysCache);
        }
    }

    /**
     * Returns a new SortingModelInfoImpl built from the current key rather than the field itself,
     * which is the map key that validate and setSortingModelInfo rely on.
     */
    public SortingModelInfo getSortingModelInfo()
    {
        return new SortingModelInfoImpl(m_sortingModelInfo);
    }

    private SortingModelInfo getSortingModelInfoPrivate()
    {
        return m_sortingModelInfo;
    }

    /**
     * A null model counts as primary, matching findCache, which maps null to the primary key.
     */
    public boolean isPrimarySortingModel(final SortingModel sortingModel)
    {
        return (null == sortingModel) || isPrimarySortingModel(sortingModel.getSortingModelInfo());
    }

    public boolean isPrimarySortingModel(final SortingModelInfo sortingModelInfo)
    {
        return (null == sortingModelInfo) || sortingModelInfo.equals(getSortingModelInfoPrivate());
    }

    private SortingModel getInitialSortingModel(final SortingModelInfo sortingModelInfo)
    {
        return new SortingModelImpl(getGroup(), (null != sortingModelInfo) ? sortingModelInfo : getSortingModelInfoPrivate());
    }

    private GrantExpressionImpl getGrantExpression()
    {
        return m_grantExpression;
    }

    /**
     * Unlike the private overload, text and DOM caches created here get no sorting model, and
     * forceCaching only affects a new primary row cache; with assertions off, a null type returns
     * null.
     */
    public ResultCache createCache(final QualifiedName name, final ResultCache primaryCache, final ResultTypeInfo resultTypeInfo,
                                   final SortingModelInfo sortingInfo, final QueryMetaData metaData, final boolean forceCaching) throws F1Exception, SQLException
    {
        assert null != resultTypeInfo : "Invalid  ResultTypeInfo"; //$NON-NLS-1$
        if (null == resultTypeInfo)
        {
            return null;
        }
        if (resultTypeInfo.isRowSourceType())
        {
            return (null != primaryCache) ?
                    ((PrimaryRowCache) primaryCache)
                            .createIndexRowCache(getInitialSortingModel(sortingInfo), name) :
                    createRowCache(name, metaData, getInitialSortingModel(sortingInfo), m_rowHandler,
                                   forceCaching);
        }
        else if (resultTypeInfo.isTextSourceType())
        {
            final TextCache textCache = new TextCache();
            textCache.setTextSource(m_textHandler);
            return textCache;
        }
        else if (resultTypeInfo.isDomSourceType())
        {
            final DomCache domCache = new DomCache(null);
            domCache.setDomSource(m_domHandler);
            return domCache;
        }
        assert false : "Invalid  ResultTypeInfo"; //$NON-NLS-1$
        return null;
    }

    /**
     * Replaces any cache already stored under an equal key without releasing it.
     */
    public void add(final SortingModelInfo sortingModelInfo, final ResultCache resultCache)
    {
        m_cacheMap.put(sortingModelInfo, resultCache);
    }

    private void remove(final SortingModelInfo sortingModelInfo)
    {
        m_cacheMap.remove(sortingModelInfo);
    }

    public int getSize()
    {
        return m_cacheMap.size();
    }

    /**
     * A failed release is logged and the loop continues with the remaining caches.
     */
    public void clearCaches(final boolean jdbcRelease)
    {
        final Iterator i = m_cacheMap.values().iterator();
        while (i.hasNext())
        {
            final ResultCache cache = (ResultCache) i.next();
            try
            {
                cache.releaseContents(jdbcRelease);
            }
            catch (final SQLException ex)
            {
                getLogger().logException(ex);
            }
        }
    }

    public Iterator iterator()
    {
        return m_cacheMap.values().iterator();
    }

    /**
     * Releases and drops every cache and clears the primary key in place; getPrimaryCache returns
     * null until validate runs again.
     */
    public void reset(final CacheCloseCause closeCause)
    {
        removeCaches();
        m_sortingModelInfo.clear();
    }

    public boolean isAlwaysCache()
    {
        return m_bAlwaysCache;
    }

    public void setAlwaysCache(final boolean bAlwaysCache)
    {
        m_bAlwaysCache = bAlwaysCache;
    }

    public void setAlwaysFillCache(final boolean bAlwaysFillCache)
    {
        m_alwaysFillCache = bAlwaysFillCache;
    }

    public ResultCache findCache(final SortingModelInfo sortingModelInfo)
    {
        return findCache(sortingModelInfo, m_cacheMap);
    }

    /**
     * With no primary yet, validate(null) builds one from the current keys and its exceptions
     * propagate, while an F1Exception from prepareStorage is only logged.
     */
    public void prepareRowStorage(final QueryMetaData resultMetaData, final boolean bAlwaysCache) throws F1Exception, SQLException
    {
        setAlwaysCache(bAlwaysCache);
        if (null == getPrimaryCache())
        {
            validate(null);
        }
        if (null != getPrimaryCache())
        {
            try
            {
                getPrimaryCache().prepareStorage(resultMetaData);
            }
            catch (final F1Exception ex)
            {
                getLogger().logException(ex);
            }
        }
    }

    /**
     * Only the entry under the current key counts, and only if it is a PrimaryRowCache, so text
     * and DOM queries return null.
     */
    public PrimaryRowCache getPrimaryCache()
    {
        final ResultCache cache = findCache(getSortingModelInfoPrivate());
        return (cache instanceof PrimaryRowCache) ? (PrimaryRowCache) cache : null;
    }

    /**
     * Filling takes priority; without it the caches are reset unless always-cache is set, in which
     * case nothing happens.
     */
    public void flushCaches() throws Exception
    {
        if (m_alwaysFillCache)
        {
            fill();
        }
        else if (!isAlwaysCache())
        {
            reset(CacheCloseCause.UNKNOWN);
        }
    }

    /**
     * A closed result set during fill is tolerated and logged only at fine level; any other
     * InvalidStateException is rethrown.
     */
    private void fill() throws Exception
    {
        final ResultCache primaryCache = getPrimaryCache();
        if (null != primaryCache)
        {
            try
            {
                primaryCache.fill();
            }
            catch (final InvalidStateException ex)
            {
                final F1Exception.EType type = ex.getType();
                if (type != InvalidStateException.eResultSetClosed)
                {
                    throw ex;
                }
                if (getLogger().isFine())
                {
                    getLogger().logException(ex);
                }
            }
        }
    }

    /**
     * True as soon as any cache reports filled; an empty map gives false.
     */
    public boolean isCacheFilled() throws SQLException
    {
        for (Iterator iterator = m_cacheMap.values().iterator(); iterator.hasNext(); )
        {
            final ResultCache resultCache = (ResultCache) iterator.next();
            if (resultCache.isCacheFilled())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the query's own result type first, then each cache's type until one matches.
     */
    public boolean isResultTypeSupported(final ResultTypeInfo resultType)
    {
        boolean bSupported = getResultTypeInfo().equals(resultType);
        if (!bSupported)
        {
            final Iterator i = m_cacheMap.values().iterator();
            while (!bSupported && i.hasNext())
            {
                bSupported = isResultTypeSupported((ResultCache) i.next(), resultType);
            }
        }
        return bSupported;
    }

    /**
     * Null or an equal key is a no-op. Otherwise the primary is looked up before the key changes,
     * because afterwards the lookup would use the new key, and is then stored again under a fresh
     * copy of the new key.
     */
    public void setSortingModelInfo(final SortingModelInfo sortingModelInfo)
    {
        if (isPrimarySortingModel(sortingModelInfo))
        {
            return;
        }
        final PrimaryRowCache primaryCache = getPrimaryCache();
        m_sortingModelInfo.set(sortingModelInfo);
        if (isRowCache(primaryCache))
        {
            final RowCache primRowCache = (RowCache) primaryCache;
            remove(primRowCache.getSortingModel().getSortingModelInfo());
            final SortingModelInfo primaryKey = new SortingModelInfoImpl(m_sortingModelInfo);
            add(primaryKey, primRowCache);
            primRowCache.setSortingModelInfo(primaryKey);
        }
    }

    /**
     * Contents are released before the source changes, so rows cached from the old source are not
     * kept.
     */
    public void setResultRowSource(final RowSource rowSource)
    {
        if (null != m_rowHandler)
        {
            clearCaches(false);
            m_rowHandler.setSource(rowSource);
        }
    }

    public void setResultTextSource(final TextSource textSource)
    {
        if (null != m_textHandler)
        {
            clearCaches(false);
            m_textHandler.setSource(textSource);
        }
    }

    public void setResultDomSource(final DomSource domSource)
    {
        if (null != m_domHandler)
        {
            clearCaches(false);
            m_domHandler.setSource(domSource);
        }
    }

    /**
     * Validates only the primary cache; index caches are left unchecked.
     */
    public void validate() throws SQLException, F1Exception
    {
        final PrimaryRowCache primaryCache = getPrimaryCache();
        if (null != primaryCache)
        {
            primaryCache.validate();
        }
    }

    /**
     * @param sortingModelItr sorting models to keep caches for, besides the primary one;
     *                        null uses the current cache keys.
     */
    public void validate(Iterator<SortingModelInfo> sortingModelItr) throws F1Exception, SQLException
    {
        assert getLogger().entering(this);
        if (null == sortingModelItr)
        {
            // clone and use cache keys as indexes
            sortingModelItr = Collections.addAll(new ArrayList(), m_cacheMap.keySet().iterator()).iterator();
        }
        boolean bAlwaysCache = isAlwaysCache();
        final Map newMap = new HashMap();

        ResultCache primaryCache = null;
        int primaryCount = 0;
        final SortingModelInfo primarySortingModelInfo = getSortingModelInfoPrivate();
        // The first pass always uses the primary key, so the first cache found or created becomes
        // primaryCache and later created caches are indexes of it.
        for (SortingModelInfo sortingModelInfo = primarySortingModelInfo; ; )
        {
            boolean bIndex = false;
            ResultCache resultCache = findCache(sortingModelInfo);
            if (null != resultCache)
            {
                // A reused cache is taken out of the old map so that removeCaches below does not
                // release it.
                remove(sortingModelInfo);
            }
            else
            {
                resultCache = findCache(sortingModelInfo, newMap);
                if (null == resultCache)
                {
                    resultCache = createCache(sortingModelInfo, primaryCache);
                }
                else
                {
                    // A key already placed in newMap is a duplicate. For the primary key seen a
                    // second time, with primaryCount 1, bIndex is !(true && 1 <= 1), which is
                    // false; a third occurrence, or any repeated non-primary key, sets bIndex and
                    // forces caching.
                    bIndex = !(isPrimarySortingModel(sortingModelInfo) && primaryCount <= 1);
                }
            }
            if (null == primaryCache)
            {
                primaryCache = resultCache;
            }
            if (bIndex)
            {
                bAlwaysCache = true;
            }
            else
            {
                // Only the first cache for a key enters newMap, and a row cache under a
                // non-primary key turns caching on for the whole set.
                if (null == findCache(sortingModelInfo, newMap))
                {
                    newMap.put(new SortingModelInfoImpl(sortingModelInfo), resultCache);
                    assert getLogger().trace("Added sorting model: " + sortingModelInfo); //$NON-NLS-1$
                    if (isRowCache(resultCache) && !isPrimarySortingModel(sortingModelInfo))
                    {
                        bAlwaysCache = true;
                    }
                }
            }
            if (!sortingModelItr.hasNext())
            {
                break;
            }
            sortingModelInfo = sortingModelItr.next();
            assert getLogger().trace("Using sorting model: " + sortingModelInfo); //$NON-NLS-1$
            if (isPrimarySortingModel(sortingModelInfo))
            {
                primaryCount++;
            }
        }
        // Only caches that were not carried over remain in the old map, so only those are
        // released.
        removeCaches();
        m_cacheMap = newMap;
        setCaching(bAlwaysCache);
        if (isRowSourceType())
        {
            if (null != getPrimaryCache())
            {
                try
                {
                    // The grant expression and persistent indexes reach the primary only here and
                    // through init; caches that reject them throw UnsupportedOperationException,
                    // which is ignored.
                    getPrimaryCache().setGrantExpression(getGrantExpression());
                    getPrimaryCache().setPersistentIndexes(m_persistentIndexes);
                }
                catch (final UnsupportedOperationException ex)
                {
                    // not supported by every cache
                }
            }
            else
            {
                // A row-source query must end validation with a primary cache.
                throw new NullPointerException("Failure creating cache"); //$NON-NLS-1$
            }
        }
        assert getLogger().exiting(this);
    }

    /**
     * Set by prepareRowStorage and copy; it is the starting value for caching in validate and it
     * stops flushCaches from resetting.
     */
    private boolean m_bAlwaysCache;

    public static Logger s_logger = null;
    private final QualifiedName m_name;
    private final DataCache m_dataCache;
    private final ResultTypeInfo m_resultType;
    private final PrimaryRowCache.EType m_cacheType;
    private final boolean m_forceCachingForRowSource;
    /**
     * Final and changed in place by set and clear; the key of the primary entry in m_cacheMap must
     * equal it for getPrimaryCache to find that entry.
     */
    private final SortingModelInfo m_sortingModelInfo = new SortingModelInfoImpl();

    /**
     * Replaced as a whole by validate; every other method changes it in place.
     */
    private Map<SortingModelInfo, ResultCache> m_cacheMap = new HashMap<>(); // map to SortingModelInfo ResultCache
    private GrantExpressionImpl m_grantExpression;
    /**
     * When true, flushCaches fills the primary cache instead of resetting.
     */
    private boolean m_alwaysFillCache;
    private final RowHandlerImpl m_rowHandler;
    private final TextHandlerImpl m_textHandler;
    private final DomHandlerImpl m_domHandler;
    /**
     * Passed to the primary cache only during validate.
     */
    private PersistentIndexCollection m_persistentIndexes;

    public QualifiedName getName()
    {
        return m_name;
    }

    public Iterator getReferencedQueryNames(final String query)
    {
        // Without a primary cache the result is an empty iterator.
        return getPrimaryCache() != null ? getPrimaryCache().getReferencedQueryNames(query) : Collections.EmptyIterator.getInstance();
    }

    /**
     * The grant expression is always stored, but it is passed to an existing primary only when
     * bReferenceComputation is set, and the primary is initialized only when bRunQuery is set;
     * with no primary, a later validate passes the stored expression on.
     */
    public void init(final GrantExpressionImpl grantExp, final boolean bReferenceComputation, final boolean bRunQuery) throws F1Exception
    {
        m_grantExpression = grantExp;
        final PrimaryRowCache primCache = getPrimaryCache();
        if (bReferenceComputation && primCache != null)
        {
            primCache.setGrantExpression(getGrantExpression());
        }
        if (bRunQuery && primCache != null)
        {
            primCache.init();
        }
    }

    public void setPersistentIndexes(final PersistentIndexCollection collection)
    {
        m_persistentIndexes = collection;
    }
}
