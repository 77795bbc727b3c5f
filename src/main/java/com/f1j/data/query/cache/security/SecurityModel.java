/*
 * Decides which rows of a security client's cached table a user may read, and keeps the supporting
 * grant data current. Most requests are handed to one lazily created GrantTablesModel that shares
 * this object's SqlNamespace and client. select asks that model whether rows are restricted; if so
 * it makes sure the cache is filled and current, then points a new SchemaContext at either the
 * stored client table or a grant view built for the user's security ids. The cache counts as
 * current only when all data is cached and the stored grant-expression change id still matches.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.GrantExpressionsImpl;
import com.f1j.data.query.RowHandler;
import com.f1j.data.query.RowHandlerImpl;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.cache.CacheDatabase;
import com.f1j.data.query.cache.JdbcRowCache;
import com.f1j.util.F1Exception;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

/*

The security management model operates on an existing JdbcRowCache.Storage.SecurityClient
instance.

*/
public class SecurityModel {

    /**
     * Returns a new Logger on each call; trace calls wrapped in assert run only when assertions
     * are enabled.
     */
    public static Logger getLogger() {
        return new Logger();
    }

    public SecurityModel(final JdbcRowCache.Storage.SecurityClient securityClient) {
        m_securityClient = securityClient;
        assert m_securityClient != null : "security client cannot be null";
        // The client must be stored first, because the SqlNamespace constructor reads the client's
        // builder group.
        m_sqlNamespace = new SqlNamespace(getSecurityClient());
    }

    SqlNamespace getSqlNamespace() {
        return m_sqlNamespace;
    }

    JdbcRowCache.Storage.SecurityClient getSecurityClient() {
        return m_securityClient;
    }

    CacheDatabase getCacheDatabase() {
        return getSecurityClient().getCacheDatabase();
    }

    GrantExpressionsImpl getGrantExpressions() {
        return getSecurityClient().getGrantExpressions();
    }

    GrantExpressionImpl getGrantExpression() {
        return getSecurityClient().getGrantExpression();
    }

    /**
     * Created on the first call and then reused, so all callers share one grant tables model.
     */
    GrantTablesModel getGrantTablesModel() {
        if (m_grantTablesModel == null) {
            m_grantTablesModel = new GrantTablesModel(this);
        }
        return m_grantTablesModel;
    }

     public void validate(Collection validSecurityIds) throws SQLException, F1Exception {
        getGrantTablesModel().validate(validSecurityIds);
    }

    Connection getOpenConnection() throws SQLException {
        getCacheDatabase().open();
        return getCacheDatabase().getConnection();
    }

    SchemaContext createSchemaContext() {
        return new SchemaContext(getSecurityClient(), getSqlNamespace());
    }

    public SchemaContext getSchemaContext() {
        return createSchemaContext();
    }

    public boolean isCacheFilled() throws SQLException {
        // The && short-circuits, so the change id is read only when all data is already cached.
        return getSecurityClient().isAllDataInCache() && checkChangeId();
    }

    private boolean checkChangeId() throws SQLException {
        // When no check is needed, or there is no grant expression, the cache counts as current;
        // otherwise the expression compares its change id with the one stored in the identity
        // table.
        if(getSecurityClient().needToCheckChangeID()) {
            final GrantExpressionImpl grantExp = getGrantExpression();
            if(grantExp == null) {
                return true;
            }
            final GrantExpressionIdentityTable grantExpIdent = new GrantExpressionIdentityTable(this);
            return grantExp.checkChangeId(grantExpIdent.getChangeId());
        }else
            return true;
    }

    public RowListener getRowListener(final RowListener nextListener)
        throws SQLException, F1Exception
    {
        final RowListener result = getGrantTablesModel().getRowListener(nextListener);
        // A null listener from the grant model is turned into a NullPointerException here rather
        // than passed on.
        if (result == null) throw new NullPointerException("The returned row listener is null");
        return result;
    }

    /**
     * Returns null after a normal run, restricted or not; a caught SQLException is logged and
     * yields an empty iterator, while F1Exception reaches the caller.
     */
    public Iterator select() throws SQLException, F1Exception {
        assert getLogger().trace("entering select");
        Iterator result;
        try {
            if (getGrantTablesModel().isModelRestricted()) {
                checkFilled(getGrantTablesModel());
                createSchemaContext().reflectRowSelect(getViewForUser());
            }
            result = null;
        }
        catch (SQLException e) {
            getLogger().logException(e);
            result = new Collections.EmptyIterator<>();
        }
        assert getLogger().trace("exiting select: " +
            (result == null ? "null" : result.getClass().getName()));
        return result;
    }

    /**
     * A user without row restriction reads the stored table; otherwise the grant view is created
     * before its name is returned.
     */
    private SqlName getViewForUser() throws SQLException, F1Exception {
        getLogger().entering("how exciting");
        SqlName result;
        if (isUserGlobal()) { // user is unrestricted, read the stored table
            result = getSecurityClient().getUserClient().getStoredTableName();
        } else { // grant view must be created
            getGrantTablesModel().createGrantView();
            result = getSqlNamespace().getGrantViewName();
        }
        getLogger().exiting(result);
        return result;
    }

    /**
     * Returns false when the user's security ids, loaded from the grant expressions, are
     * restricted, and true otherwise.
     */
    private boolean isUserGlobal() throws SQLException {
        final SecurityIdList userSecurityIds = new SecurityIdList(this);
        userSecurityIds.insertSecurityIds(getGrantExpressions().getSecurityIds());
        if (userSecurityIds.isRestricted()) { // user is restricted to certain rows
            return !true;
        }
        return !false;
    }

    public void clearSecurityIDs() throws SQLException {
        new SecurityIdList(this).dropSecurityIDs();
    }

    /**
     * When all data is cached but the change id is stale, the client's rows are replayed through
     * the grant tables listener, if it supplies one; when data is missing, the client is filled
     * instead.
     */
    private void checkFilled(final GrantTablesModel checkTables) throws F1Exception, SQLException {
        if (isCacheFilled()) return;
        final JdbcRowCache.Storage.SecurityClient securityClient = getSecurityClient();
        if (securityClient.isAllDataInCache()) {
            final RowListener filler = checkTables.getRowListener(null);
            if (filler != null) {
                RowSource results = null;
                try {
                    results = securityClient.getRowSourceForUserClientSelect();
                    final RowHandler handler = new RowHandlerImpl(results);
                    handler.addListener(filler);
                    handler.iterate();
                }
                catch (UndeclaredThrowableException undeclared) {
                    if (undeclared.getCause() instanceof F1Exception) {
                       throw (F1Exception)undeclared.getCause();
                    }
                    if (undeclared.getCause() instanceof SQLException) {
                       throw (SQLException)undeclared.getCause();
                    }
                    throw new F1Exception(undeclared.getCause());
                }
                finally {
                    // The row source is closed on every exit once obtained, including when
                    // iteration throws.
                    if (results != null) {
                        results.close();
                    }
                }
            }
        }
        else {
            assert getLogger().trace("filling security client");
            securityClient.fill();
        }
    }

    public void dropUserClient() throws SQLException, F1Exception {
        getLogger().entering();
        final SecurityIdList securityIds = new SecurityIdList(this);
        // The first purge flag is true only when the cache is current and the user's security ids
        // are restricted.
        getGrantTablesModel().purge(isCacheFilled() && securityIds.isRestricted(), false);
        getLogger().exiting();
    }

    private final SqlNamespace m_sqlNamespace;
    private final JdbcRowCache.Storage.SecurityClient m_securityClient;
    GrantTablesModel m_grantTablesModel; // lazy

}
