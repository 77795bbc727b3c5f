/*
 * Holds one GrantTable per field set of the security model's grant expression and one GrantId per
 * grant id of each field set, and drives their life cycle in the cache database. onBegin purges
 * leftover security tables and creates each grant table. onEnd closes the tables, optionally
 * persists the expression change id and reselects the model. Purging runs through PurgeCommander,
 * which drops the client's synonym, drops the existing grant view, helper, grant id and expression
 * tables chosen by namespace selectors, and commits. createGrantView builds at most one GrantView
 * over the non-global tables, basing it on the table with the most fields. When the model has no
 * grant expression, both lists stay empty and the model counts as unrestricted.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.jdbc.Schema;
import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.obvivio.util.Combiner;
import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.obvivio.util.MergeIterator;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.cache.Builder;
import com.f1j.data.query.cache.DataCache;
import com.f1j.data.query.cache.JdbcDebug;
import com.f1j.data.query.cache.Session;
import com.f1j.util.F1Exception;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 ** Provides a wrapper for GrantExpression that allows filtering
 ** the instances of GrantId based on filtering the instances of
 ** FieldSet found in GrantExpression.
 ** <br>
 **/
class GrantTablesModel
  {

    //----------------------------------------------------------
    // Static
    //----------------------------------------------------------

    public static Logger getLogger()
      {
        // Returns a new Logger on every call rather than a shared instance.
        return new Logger();
      }

    //----------------------------------------------------------
    // Package
    //----------------------------------------------------------

    /**
     ** Creates a GrantTable for each FieldSet of the expression
     ** and a GrantId for each grant id of those field sets.
     */
    GrantTablesModel(
      SecurityModel securityModel
      )
      {
        assert securityModel != null : "securityModel cannot be null";
        // Only one model may exist per SecurityModel; this is checked with assertions only, so it
        // holds only when assertions are enabled.
        assert securityModel.m_grantTablesModel == null : "only one GrantTablesModel is allowed for a SecurityModel. Use SecurityModel.getGrantTablesModel() instead.";
        m_securityModel = securityModel;
        Collections.addAll( m_tables, createTableInstances() );
        // Must follow the table list: each GrantId is bound through getGrantTable, which searches
        // m_tables and yields null for a field set with no table.
        Collections.addAll( m_grantIds, createGrantIdInstances() );
        return;
      }

    void validate(
      Collection queue
      )
        throws SQLException,
               F1Exception
      {
        Session session = getSession();

        // Without a session no purge command is registered, but the identity table handlers below
        // are still queued.
        if ( session != null )
          {
            session.addCommand( new PurgeCommander() );
          }
        GrantExpressionIdentityTable expressionIdentity =
          new GrantExpressionIdentityTable( getSecurityModel() );
        // Queues the handler for the grant expression identity table before the one for the
        // security id table, so the queue receives them in that order.
        queue.add( expressionIdentity.createCommandHandler() );
        SecurityIdTable userIdentity =
          new SecurityIdTable( getSecurityModel() );
        queue.add( userIdentity.createCommandHandler() );
        return;
      }

    DataCache getDataCache()
      {
        return getSecurityModel().getSecurityClient().getDataCache();
      }

    SecurityModel getSecurityModel()
      {
        return m_securityModel;
      }

    /**
     * True as soon as the grant expression has at least one field set, even if every field set is
     * global, with size zero.
     */
    boolean isModelRestricted()
      {
        return m_tables.size() != 0;
      }

    Iterator iterator()
      {
        return m_tables.iterator();
      }

    Iterator iterator( Collections.Selector selector )
      {
        Iterator source = m_tables.iterator();
        return Collections.select( source, selector );
      }

    Iterator selectGlobalGrantTables()
      {
        return iterator( getSelectorForGlobalGrantTables() );
      }

    Iterator selectNonGlobalGrantTables()
      {
        return iterator( getSelectorForNonGlobalGrantTables() );
      }

    Collections.Selector getSelectorForGlobalGrantTables()
      {
        return new Collections.Selector()
          {
            public boolean select( Object table )
              {
                GrantExpressionImpl.FieldSet fieldSet =
                  ( ( GrantTable ) table ).getFieldSet();
                // A field set with no fields makes the table global; selectNonGlobalGrantTables
                // uses the complementary test, size above zero, so each table falls into exactly
                // one of the two groups.
                return fieldSet.getSize() == 0;
              }
          };
      }

    Collections.Selector getSelectorForNonGlobalGrantTables()
      {
        return new Collections.Selector()
          {
            public boolean select( Object table )
              {
                GrantExpressionImpl.FieldSet fieldSet =
                  ( ( GrantTable ) table ).getFieldSet();
                return fieldSet.getSize() > 0;
              }
          };
      }

    /**
     ** Selects all the instances of GrantId of the model.
     ** @return Iterator over type GrantId, may be empty if there
     **         is no GrantExpression.
     */
    Iterator getGrantIdIterator()
      {
        return m_grantIds.iterator();
      }

    Iterator getGrantIdIterator( GrantTable grantTable )
      {
        // GrantIdSelector is an inner class of GrantTable, created on the given table so that the
        // selector is bound to it.
        GrantTable.GrantIdSelector selector =
          grantTable.new GrantIdSelector();
        return getGrantIdIterator( selector );
      }

    Iterator getGrantIdIterator( Collections.Selector selector )
      {
        Collection source = m_grantIds;
        return Collections.select( source.iterator(), selector );
      }

    private Schema createSchemaInstance()
        throws SQLException
      {
        // Each call builds a new Schema over the data schema and the security model's open
        // connection.
        Builder builder =
          getSecurityModel().getSecurityClient().getBuilder();
        SqlName schemaName =
          getSecurityModel().getSqlNamespace().getDataSchemaName();
        Connection connection =
          getSecurityModel().getOpenConnection();
        return new Schema( builder, schemaName, connection );
      }

    RowListener getRowListener(
      RowListener nextListener
      )
        throws SQLException,
               F1Exception
      {
        // With no grant ids there is nothing to store, so the next listener is returned unchanged
        // instead of being wrapped by GrantIdStorage.
        if ( m_grantIds.size() == 0 )
          {
            return nextListener;
          }
        GrantIdStorage grantIdStorage = new GrantIdStorage( this );
        RowListener listener = grantIdStorage.getRowListener( nextListener );
        return listener;
      }

    void onBegin()
        throws SQLException,
               F1Exception
      {
        // Purges first without reflecting database changes, so tables left from an earlier fill
        // are dropped before each grant table is created again.
        purge( false, false );
        Iterator tableIterator = iterator();
        while ( tableIterator.hasNext() )
          {
            GrantTable grantTable = ( GrantTable ) tableIterator.next();
            grantTable.createTable();
          }
        return;
      }

    void onEnd()
        throws SQLException,
               F1Exception
      {

        Iterator tableIterator = iterator();
        while ( tableIterator.hasNext() )
          {
            GrantTable grantTable = ( GrantTable ) tableIterator.next();
            // The trace runs only when assertions are enabled, and each table is closed after it
            // is traced.
            assert getLogger().trace( "GrantTable " + getDebugString( grantTable.getTableName() ) );
            grantTable.close();
          }
        GrantExpressionIdentityTable expressionIdentity = new GrantExpressionIdentityTable( m_securityModel );

        // The change id of the grant expression is stored in the expression identity table only
        // when the security client asks for change checking.
        if( m_securityModel.getSecurityClient().needToCheckChangeID() )
            {
            expressionIdentity.persistChangeId( m_securityModel.getGrantExpression().getChangeId() );
            }

        assert m_securityModel.isCacheFilled();
        // The model is reselected only while a report is being viewed; the assertion before this
        // requires the cache to be filled by now.
        if ( getDataCache().isViewingReport() )
          {
            m_securityModel.select();
          }
        assert getLogger().trace( "IdentityTable " + getDebugString( m_securityModel, expressionIdentity.getTableName() ) );

        return;
      }

    void purge(
      boolean purgeView,
      boolean reflectDatabaseChanges
      )
        throws SQLException,
               F1Exception
      {
        assert getLogger().entering( getSecurityModel().getSecurityClient().getTableName().toString() );

        // Runs the purge directly on this thread. The same commander may also be queued as a
        // session command by validate.
        new PurgeCommander().checkedRun( purgeView, reflectDatabaseChanges );

        assert getLogger().exiting();

        return;
      }

    private Session getSession()
      {
        return getSecurityModel().getSecurityClient().getCacheDatabase().getSession();
      }

    /**
     * Implements Runnable so that it can be handed to a Session. Because run cannot throw checked
     * exceptions, SQL errors travel out of it wrapped in UndeclaredThrowableException.
     */
    private class PurgeCommander
        implements Runnable
      {
        void checkedRun( boolean purgeView, boolean reflectDatabaseChanges )
            throws SQLException,
            F1Exception
          {
            try
              {
                com.obvivio.data.jdbc.Connection connection =
                  new com.obvivio.data.jdbc.Connection( getSecurityModel().getOpenConnection() );
                com.f1j.data.query.cache.SchemaContext context = getSecurityModel().getSchemaContext();
                SqlName tableName =
                  getSecurityModel().getSecurityClient().getTableName();
                boolean synonymExists =
                  connection.synonymExists( context.getAppSchemaName(), tableName );
                // The synonym named after the security client's table is dropped from the
                // application schema before purging; existence is checked first so that the drop
                // is not attempted when it is absent.
                if ( synonymExists )
                  {
                    connection.dropSynonym( context.getAppSchemaName(), tableName );
                  }
                run();
                // The row select is reflected only if a synonym was dropped and the caller asked
                // for it. It targets the grant view when purgeView is set and the user client's
                // stored table otherwise.
                if ( synonymExists && reflectDatabaseChanges )
                  {
                    SqlName storedTableName = purgeView ?
                        getSecurityModel().getSqlNamespace().getGrantViewName() :
                        getSecurityModel().getSecurityClient().getUserClient().getStoredTableName();
                    context.reflectRowSelect( storedTableName );
                  }
              }
            catch ( UndeclaredThrowableException x )
              {
                // Unwraps the SQLException that run or PurgeCombiner.collect wrapped so that
                // callers see the checked exception; the cast assumes the cause is always an
                // SQLException.
                SQLException cause = ( SQLException ) x.getCause();
                throw cause;
              }
            return;
          }

        public void run()
          {
            try
              {
                Collections.Combiner worker = getPurgeCombiner();
                Schema schema = createSchemaInstance();
                // Executes the commands from the combiner against a second Schema instance, then
                // commits the cache database, so the drops are committed together once execution
                // returns.
                schema.executeAll( worker.iterator(), worker.collector() );
                getSecurityModel().getSecurityClient().getCacheDatabase().commit();
              }
            catch ( SQLException x )
              {
                // Wrapped because Runnable.run declares no checked exceptions; checkedRun unwraps
                // it again.
                throw new UndeclaredThrowableException( x );
              }
            return;
          }

      }

    /**
     * Turns each selected table name into a drop command through a SqlCommand factory bound to the
     * data schema captured when it is constructed.
     */
    private class PurgeCombiner extends Combiner
      {
        final Schema m_schema;
        final com.obvivio.data.jdbc.Connection.SqlCommand.Factory m_factory;

        PurgeCombiner()
            throws SQLException
          {
            m_schema = createSchemaInstance();
            m_factory = new com.obvivio.data.jdbc.Connection.SqlCommand.Factory( m_schema );
            return;
          }

        public Collections.Collector collector()
          {
            Collections.Collector collector = new Collections.Collector()
              {
                public Object collect( Object tableName )
                  {
                    SqlName name = ( SqlName ) tableName;
                    // Casts the combiner's next item to a SqlCommand and renders its SQL for the
                    // data schema and the given table name.
                    com.obvivio.data.jdbc.Connection.SqlCommand command =
                        ( com.obvivio.data.jdbc.Connection.SqlCommand ) PurgeCombiner.this.getNext();
                    Object sql = command.getSql( m_schema.getSchemaName(), name );
                    return sql;
                  }
              };
            return collector;
          }

        public Object collect( Object tableName )
          {
            SqlName name = ( SqlName ) tableName;
            Object drop;
            try
              {
                drop = m_factory.drop( m_schema.getSchemaName(), name );
              }
            catch ( SQLException x )
              {
                // Wrapped so that the checked exception can leave collect; checkedRun unwraps it.
                throw new UndeclaredThrowableException( x );
              }
            return drop;
          }

      }

    private Collections.Combiner getPurgeCombiner()
        throws SQLException
      {
        SqlNamespace namespace = getSecurityModel().getSqlNamespace();
        Collections.Selector selector =
          namespace.getGrantTableNamesSelector(
              namespace.rejectIdentityTable() );
        // Only names that exist in the data schema and pass the grant table names selector are
        // purged; the identity table is rejected by that selector.
        Iterator names = selectExistingTableNames( selector );
        Collection existingNames = Collections.addAll( new ArrayList(), names );
        PurgeCombiner combiner = new PurgeCombiner();
        // Adds the matching names in this order: grant id views, view helpers, grant id tables,
        // then the grant expression table.
        combiner.selectFrom(existingNames, SqlNamespace.SecurityTableSelector.getGrantIdViewSelector(namespace) );
        combiner.selectFrom(existingNames, SqlNamespace.SecurityTableSelector.getGrantIdViewHelperSelector(namespace));
        combiner.selectFrom(existingNames, SqlNamespace.SecurityTableSelector.getGrantIdTableSelector(namespace));
        combiner.selectFrom(existingNames, SqlNamespace.SecurityTableSelector.getGrantExpressionTableSelector(namespace) );
        return combiner;
      }

    public Iterator selectAllExistingTableNames()
        throws SQLException
      {
        // Passes a null selector through to Collections.select.
        return selectExistingTableNames( null );
      }

    public Iterator selectExistingTableNames(
      Collections.Selector selector
      )
        throws SQLException
      {
        Schema schema = createSchemaInstance();
        return Collections.select( schema.getNames(), selector );
      }

    static String getDebugString(
      final SecurityModel securityModel,
      SqlName table
      )
        throws SQLException
      {
        return getDebugString( securityModel, null, table );
      }

    static String getDebugString(
      final SecurityModel securityModel,
      final SqlName qualifier,
      final SqlName table
      )
        throws SQLException
      {
        // Starts with the initial value; the block below replaces it only if it runs.
        final IndirectValue result = new IndirectValue( "" );
        Debug.AssertBlock block = new Debug.AssertBlock()
          {
            protected void run()
              {
                // Without a qualifier the data schema of the namespace is used.
                SqlName schemaName = qualifier;
                // When no qualifier is given, the data schema of the namespace is used. If that
                // lookup fails, the exception is logged through an assertion.
                if ( schemaName == null )
                  {
                    try
                      {
                        schemaName =
                            securityModel.getSqlNamespace().getDataSchemaName();
                      }
                    catch ( SQLException x )
                      {
                        assert Debug.logExceptionAndAssert( x );
                      }
                  }
                SqlName tableName = schemaName.qualify( table );
                // Stays -1 when counting fails, since the SQLException is ignored. This gives text
                // such as rowCount<schema.table> =-1.
                int count = -1;
                try
                  {
                    Connection connection = securityModel.getOpenConnection();
                    count = JdbcDebug.getRowCount(
                        connection, schemaName, table );
                  }
                catch ( SQLException x )
                  {
                  }
                result.set( "rowCount<" + tableName + "> =" + count );
              }
          };
        // block.result() is evaluated only when assertions are enabled; otherwise the block is not
        // run through this call and the string keeps its initial value.
        assert block.result();
        return ( String ) result.get();
      }

    String getDebugString(
      SqlName table
      )
        throws SQLException
      {
        // The cast selects the two-SqlName overload, with a null qualifier that falls back to the
        // data schema.
        return getDebugString( ( SqlName ) null, table );
      }

    String getDebugString(
      SqlName qualifier,
      SqlName table
      )
        throws SQLException
      {
        return getDebugString( getSecurityModel(), qualifier, table );
      }

    void createGrantView()
        throws SQLException,
               F1Exception
      {
        // The view is built at most once per model. If no table qualifies, m_grantView stays null
        // and a later call tries again.
        if ( m_grantView == null )
          {
            m_grantView = createGrantViewInstance();

            if (this.m_grantView != null)
            {
                try
                {
                    assert getLogger().trace("creating grant view <" + m_grantView.getTableName() + ">");
                    SecurityIdTable identityTable = new SecurityIdTable(getSecurityModel());
                    // The view joins only the non-global grant tables, in the namespace of the
                    // security id table.
                    m_grantView.createTable( identityTable.getTableNamespace(),
                            getSecurityModel().getGrantTablesModel().selectNonGlobalGrantTables());
                }
                catch (SQLException x)
                  {
                    getLogger().logException( x );
                    throw x;
                  }
                catch (F1Exception x)
                  {
                    getLogger().logException(x);
                    throw x;
                  }
                finally
                  {
                    // Closes the view whether creation succeeded or threw; the logged exceptions
                    // are rethrown after logging.
                    m_grantView.close();
                  }
            }

          }

        return;
      }

    void throwF1Exception(
      SQLException x
      )
        throws F1Exception
      {
        m_securityModel.getSecurityClient().throwF1Exception( x );
        return;
      }

    GrantView createGrantViewInstance()
      {
        GrantView grantView = null;
        GrantTable table = getTableForView();
        if ( table != null )
          {
            grantView = new GrantView( table );
          }
        return grantView;
      }

    GrantTable getTableForView()
      {
        GrantTable bestTable = null;
        if ( isModelRestricted() )
          {
            Iterator tableIterator = iterator();
            while ( tableIterator.hasNext() )
              {
                GrantTable table = ( GrantTable ) tableIterator.next();
                /*
                 * Substitute the next table if the
                 * best is null or if it has more
                 * fields than the winner so far.
                 */
                boolean substitute = true;
                if ( bestTable != null )
                  {
                    int bestTermCount =
                      bestTable.getFieldSet().getSize();
                    int termCount = table.getFieldSet().getSize();
                    // Strictly greater means a tie keeps the earlier table. With field set sizes
                    // 0, 2, 2, 1, the first size-2 table wins. With no tables the result is null.
                    substitute = termCount > bestTermCount;
                  }
                if ( substitute ) /* is best so far */
                  {
                    bestTable = table;
                  }
              }
          }
        return bestTable;
      }

    //----------------------------------------------------------
    // Instance data
    //----------------------------------------------------------

    final ArrayList m_tables = new ArrayList();

    /**
     * Cached by createGrantView; null until a view has been created.
     */
    GrantView m_grantView;

    final ArrayList m_grantIds = new ArrayList();

    final SecurityModel m_securityModel;

    Iterator createGrantIdInstances()
      {
        assert m_tables != null : "create GrantTable instances first";
        if ( m_securityModel.getGrantExpression() == null )
          {
            return new Collections.EmptyIterator();
          }
        // Maps each field set to an iterator of GrantId instances bound to that field set's
        // GrantTable; MergeIterator then joins these per-field-set iterators into one.
        Collections.Collector tableCollector =
          new Collections.Collector()
        {
          public Object collect( Object fieldSetObject )
            {
              final GrantExpressionImpl.FieldSet fieldSet = ( GrantExpressionImpl.FieldSet ) fieldSetObject;
              class GrantIdCollector
                implements Collections.Collector
                {
                  public Object collect( Object grantIdObject )
                    {
                      GrantExpressionImpl.GrantId expressionGrantId = ( GrantExpressionImpl.GrantId ) grantIdObject;
                      // Looks the table up by field set identity for each grant id.
                      GrantTable table = getGrantTable( fieldSet );
                      GrantId grantId =
                          new GrantId( table, expressionGrantId );
                      return grantId;
                    }
                }
              GrantIdCollector grantIdCollector = new GrantIdCollector();
              Iterator grantIds = fieldSet.getGrantIdIterator();
              Iterator collected =
                Collections.collect( grantIds, grantIdCollector );
              return collected;
            }
        };
        Iterator fieldSets =
            m_securityModel.getGrantExpression().getFieldSets();
        Iterator collected =
          Collections.collect( fieldSets, tableCollector );
        Iterator iterator = new MergeIterator(collected );
        return iterator;
      }

    Iterator createTableInstances()
      {
        GrantExpressionImpl grantExpression =
          m_securityModel.getGrantExpression();
        if ( grantExpression == null )
          {
            return new Collections.EmptyIterator();
          }
        Iterator fieldSets = grantExpression.getFieldSets();
        Collections.Collector collector = new Collections.Collector()
          {
            public Object collect( Object fieldSetObject )
              {
                GrantExpressionImpl.FieldSet fieldSet = ( GrantExpressionImpl.FieldSet ) fieldSetObject;
                GrantTable tableModel =
                  new GrantTable( getSecurityModel(), fieldSet );
                return tableModel;
              }
          };
        Iterator iterator = Collections.collect( fieldSets, collector );
        return iterator;

      }

    int findGrantTable( GrantExpressionImpl.FieldSet fieldSet )
      {
        int index = m_tables.size();
        // Scans from the end and stops at the first table whose field set is the same object, so
        // duplicates resolve to the last index. With three tables and no match, index runs 2, 1, 0
        // and ends at -1.
        while ( -- index >= 0 )
          {
            GrantTable table = ( GrantTable ) m_tables.get( index );
            if ( table.getFieldSet() == fieldSet )
              {
                break;
              }
          }
        return index;
      }

    GrantTable getGrantTable( GrantExpressionImpl.FieldSet fieldSet )
      {
        GrantTable table = null;
        int index = findGrantTable( fieldSet );
        // A negative index from findGrantTable means no table matched, and null is returned.
        if ( index >= 0 )
          {
            table = ( GrantTable ) m_tables.get( index );
          }
        return table;
      }

  }
