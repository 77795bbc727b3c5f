/*
 * Defines a grant table that is realized as a database view over the user client's stored table,
 * showing only rows granted to the current security id. createTable reflects a schema context onto
 * the table client, builds the SELECT and creates the view from it. When the source table's field
 * set is empty, the view is built through JoinBuilder with a WHERE 1 = 0 condition, so it has no
 * rows. With one gate it joins the security id table, that grant table and the stored table on the
 * grant id and each field. With several gates it first ensures a helper view holding the UNION of
 * row identities and joins the stored table to it.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.f1j.data.query.QueryField;
import com.f1j.data.query.QueryMetaData;
import com.f1j.util.F1Exception;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

class GrantView extends GrantTable
      {

        /**
         * Returns a new Logger on every call.
         */
        public static Logger getLogger()
          {
            return new Logger();
          }

        //-----------------------------------------------------------------------
        // package
        //-----------------------------------------------------------------------

        public GrantView(
          GrantTable table
          )
          {
            // Reuses the source table's security model and field set under a unique view name from
            // its namespace; the source table is kept in m_table.
            super(table.getSecurityModel(), table.getFieldSet(), table.getSqlNamespace().createUniqueViewName(), null);

            m_table = table;

            return;
          }

        //------------------------------------------------------------------------
        // package
        //------------------------------------------------------------------------

        public QueryMetaData getQueryMetaData()
          {
            return getSecurityClient().getQueryMetaData();
          }

        void createTable(
          TableNamespace    tables,
          java.util.Iterator gates
          )
            throws SQLException,
                   F1Exception
          {
            com.f1j.data.query.cache.SchemaContext schemaContext =
              getSecurityModel().createSchemaContext();
            // The schema context is reflected onto the table client before the view SQL is built
            // and created.
            schemaContext.reflectBuilder( getTableClient() );

            String select = getJoinSelect( tables, gates );
            assert getLogger().trace( "creating grant view table with join: " + select );
            getTableClient().createView( select );
          }

        //------------------------------------------------------------------------
        // private
        //------------------------------------------------------------------------

        private String getJoinSelect(
          TableNamespace    tables,
          java.util.Iterator gates
          )
            throws SQLException,
                   F1Exception
          {
            List grantTables = new ArrayList();
            Collections.addAll( grantTables, gates );
            SqlName storedTable =
                tables.getDataSchemaName().qualify( getSecurityClient().getUserClient().getStoredTableName() );

            // One column per query field of the user client, each qualified by the
            // schema-qualified stored table.
            QueryField[] fields =
                getSecurityClient().getUserClient().getBuilder().getQueryMetaData().getFields();
            StringBuffer fieldList = new StringBuffer( "SELECT " );
            
            for ( int i = 0; i < fields.length; i++ )
              {
                QueryField queryField = fields[i];
                SqlName fieldName =
                    storedTable.qualify( SqlName.getSqlName( queryField.getName() ) );
                fieldList.append( fieldName );
                // The separator is skipped after the last field. With three fields this gives
                // SELECT a, b, c, each separator followed by a line break.
                if ( i+1 != fields.length )
                  {
                    fieldList.append( ",\n       " );
                  }
              }

            // In this branch the field list built above is not used. The SQL comes from
            // JoinBuilder, and the inner test repeats the outer one, so WHERE 1 = 0 is always
            // appended. No row meets that condition, so the view gets the columns but no rows.
            if ( m_table.getFieldSet().getSize() == 0 )
              {
                JoinBuilder.UserClientInfo userClientInfo = new JoinBuilder.UserClientInfo()
                  {
                    public SqlName getStoredTableName()
                        throws SQLException
                      {
                        return GrantView.this.getSecurityClient().getUserClient().getStoredTableName();
                      }

                    public QueryField[] getFields()
                      {
                        return GrantView.this.getSecurityClient().getUserClient().getBuilder().getQueryMetaData().getFields();
                      }
                  };
                JoinBuffer joinBuffer = new JoinBuffer( tables, null );
                JoinBuilder joinBuilder =
                    new JoinBuilder( joinBuffer, grantTables.iterator(), getSqlNamespace().getDataSchemaName(), userClientInfo );
                String sql = joinBuilder.getSql();
                if ( m_table.getFieldSet().getSize() == 0 )
                  {
                    sql = sql + " WHERE 1 = 0";
                  }
                return sql;
              }

            // Only one gate, so no helper view is needed and the join goes directly into the field
            // list.
            if ( grantTables.size() == 1 )
              {
                GrantTable grantTable = ( GrantTable ) grantTables.get( 0 );
                String fromFragment = getFromFragment( tables, grantTable, storedTable );
                fieldList.append( fromFragment );
              }
            else
              {
                assert grantTables.size() > 1;
                // Ensures the helper view exists before the SELECT refers to it by its qualified
                // name.
                createMultiTermHelperView(tables, grantTables, storedTable);
                SqlName qualifiedHelperView =
                    tables.getDataSchemaName().qualify( tables.getGrantViewHelperName() );
                /*
                 SELECT fields
                   FROM f1j_mommy.f1j_x_grantviewhelper_20002,
                        f1j_mommy."SalesCube"
                  WHERE f1j_mommy."SalesCube".SALESFACT_ROWID = f1j_mommy.f1j_x_grantviewhelper_20002.SALESFACT_ROWID
                  */
                fieldList.
                    append( "\n  FROM " ).
                    append( qualifiedHelperView ).
                    append( ",\n       " ).
                    append( storedTable ).
                    append( "\n WHERE " ).
                    append( storedTable.qualify( tables.getRowIdentityColumnName() ) ).
                    append( " = " ).
                    append( qualifiedHelperView.qualify( tables.getRowIdentityColumnName() ) );

              }
            String selectString = fieldList.toString();
            return selectString;
          }

        /*
         * Builds the FROM and WHERE clauses that join the security id table,
         * the grant table and the stored table on the grant id and on each
         * field of the grant table's field set.
         */
        private String getFromFragment(
          TableNamespace tables,
          GrantTable     grantTable,
          SqlName        storedTable
          )
            throws SQLException
          {
            StringBuffer buf = new StringBuffer();
            SqlName tableName =
                tables.getDataSchemaName().qualify( grantTable.getTableName() );
            buf.
                append( "\n  FROM --DERBY-PROPERTIES joinOrder=FIXED\n       " ).
                 append( tables.getSecurityIdTableNameQualified() ).
                append( ",\n       " ).
                append( tableName ).
                append( ",\n       " ).
                append( storedTable ).
                append( "\n WHERE " ).
                 append( tableName.qualify( tables.getGrantIdColumnName() ) ).
                 append( " = " ).
                 append( tables.getSecurityIdColumnNameQualified() ).
                append( "\n   AND " );
             // Each field of the grant table's field set adds one equality between the stored
             // table column and the grant table column of the same name.
             java.util.Iterator fieldIterator = grantTable.getFieldSet().getFields();
             while ( fieldIterator.hasNext() )
               {
                 Object fieldName = fieldIterator.next();
                 SqlName joinColumn = SqlName.getSqlName( fieldName );
                 buf.
                     append( storedTable.qualify( joinColumn ) ).
                     append( " = " ).
                     append( tableName.qualify( joinColumn ) );

                 // AND is written only between fields, not after the last one.
                 if ( fieldIterator.hasNext() )
                   {
                     buf.append( "\n   AND " );
                   }
               }
            return buf.toString();
          }

        /*
         * Creates the helper view holding the union of the row identities
         * granted by each table, unless it already exists.
         */
        private void createMultiTermHelperView(
          TableNamespace tables,
          List           grantTables,
          SqlName        storedTable
          )
            throws SQLException
          {
            Connection connection = getTableClient().getCacheDatabase().getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            String catalog = null;
            String schemaName = tables.getDataSchemaName().getName();
            String tableNamePattern =
              tables.getGrantViewHelperName().getName();
            // Only objects of type VIEW are looked for, with the helper name in the data schema
            // and no catalog restriction.
            String[] tableTypes = {
              "VIEW"
            };
            ResultSet resultSet = metaData.getTables(
                catalog, schemaName, tableNamePattern, tableTypes );
            try
              {
                // Any matching row counts as existing, so an existing helper view is kept as it is
                // and not rebuilt from the given grant tables.
                boolean exists = resultSet.next();
                if ( exists )
                  {
                    assert getLogger().fine( "Helper view " + tables.getGrantViewHelperName() + " already exists." );
                    return;
                  }
              }
            finally
              {
                // Runs on the early return too, so the metadata result set is closed whether or
                // not the view exists.
                resultSet.close();
              }
            StringBuffer createView = new StringBuffer();
            createView.append( "CREATE VIEW " ).
                append( tables.getDataSchemaName().
                        qualify( tables.getGrantViewHelperName() ) ).
                append( " (" ).
                append( tables.getRowIdentityColumnName().getIdentifier() ).
                append( ") AS\n\n" );
            // Each grant table adds one SELECT of the qualified row identity column with its FROM
            // fragment, and the selects are joined by UNION.
            java.util.Iterator grantViewIterator = grantTables.iterator();
            while ( grantViewIterator.hasNext() )
              {
                GrantTable grantTable = ( GrantTable ) grantViewIterator.next();
                createView.append( "SELECT " ).append( storedTable.qualify( tables.getRowIdentityColumnName() ) );
                String fromFragment = getFromFragment( tables, grantTable, storedTable );
                createView.append( fromFragment );
                if ( grantViewIterator.hasNext() )
                  {
                    createView.append( "\n\nUNION\n\n" );
                  }
              }
            Statement statement = connection.createStatement();
            try
              {
                assert getLogger().fine( "Executing SQL: " + createView );
                statement.execute( createView.toString() );
              }
            finally
              {
                // Closes the statement even if executing the CREATE VIEW throws.
                statement.close();
              }
          }

        //------------------------------------------------------------------------
        // package data
        //------------------------------------------------------------------------

        final GrantTable m_table;

      }
