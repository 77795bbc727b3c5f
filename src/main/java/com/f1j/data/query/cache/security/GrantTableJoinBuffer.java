/*
 * Builds the SQL text that limits a stored table's rows to those granted by one grant table for
 * the current security id. The constructor takes the data schema, the stored table name and the
 * row identity column from the namespace and the grant table, and every generated name is derived
 * from these. getStringBuffer appends the comma-led FROM extension and WHERE clauses that join the
 * stored, grant and security id tables. The nested TableFragment lets a SqlBuffer assembly place
 * that same join text. Depending on the fragment's position in a sequence, it also adds the row
 * identity IN restriction, a sub-select head, UNION separators and a closing parenthesis.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlBuffer;
import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;
import java.util.Iterator;

/**
 ** Provides a JoinBuffer that references a GrantTable.
 **/
class GrantTableJoinBuffer extends JoinBuffer
  {

    //----------------------------------------------------------------------------
    // package
    //----------------------------------------------------------------------------

    GrantTableJoinBuffer(
      TableNamespace tableNamespace,
      GrantTable     table,
      Iterator       queryFieldIterator
      )
      throws SQLException
      {
        // Passes a null StringBuffer, so the JoinBuffer constructor decides which buffer m_buf
        // holds.
        this( tableNamespace, table, queryFieldIterator, null );
      }

    GrantTableJoinBuffer(
      TableNamespace tableNamespace,
      GrantTable     table,
      Iterator       queryFieldIterator,
      StringBuffer   buffer
      )
      throws SQLException
      {
        super( tableNamespace, queryFieldIterator, buffer );
        m_grantTable = table;
        // The data schema set here becomes m_schema, which getStoredTableName(true) uses as the
        // qualifier. That qualified name is in turn the qualifier for the row identity column.
        setSchema( tableNamespace.getDataSchemaName() );
        m_storedTableName = m_grantTable.getStoredTableName();
        m_rowIdentityColumnName = tableNamespace.getRowIdentityColumnName();
        return;
      }

    SqlName getTableName()
      {
        return m_grantTable.getTableName();
      }

    /**
     * With is_qualified false the qualifier is null, giving the bare stored table name. With true
     * the stored table is qualified by the data schema.
     */
    public SqlName getStoredTableName( boolean is_qualified )
      {
        SqlName schema = is_qualified ? m_schema : null;
        return SqlName.qualify( schema, m_storedTableName );
      }

    public SqlName getRowIdentityColumnName( boolean is_qualified )
      {
        // The qualified column nests both qualifiers, schema then stored table then column. The
        // unqualified form is the bare column name.
        SqlName tableName = is_qualified ? getStoredTableName( is_qualified ) : null;
        return SqlName.qualify( tableName, m_rowIdentityColumnName );
      }

    //------------------------------------------------------------------------------
    // JoinBuffer
    //------------------------------------------------------------------------------

    public StringBuffer getStringBuffer(
      String nullString
      )
      {
        // nullString is not used. Each call appends the grant table join clauses to m_buf again
        // and returns that same buffer, so calling twice repeats the text.
        subSelectFieldsInGrantTable();
        return m_buf;
      }

    //------------------------------------------------------------------------------
    // private
    //------------------------------------------------------------------------------

   /**
    ** Appends the row identity restriction that opens the sub-select:
    **
    **     WHERE "SalesCube"."SALESFACT_ROWID"
    **     IN (
    **/
    private void appendRowIdFragment()
      {
        line();
        append( "WHERE " );
        append( getRowIdentityColumnName( true ) );
        line();
        append( "IN (" );
        return;
      }

    /**
    ** Appends the head of a sub-select over the stored table:
    **
    **       (SELECT "SalesCube"."SALESFACT_ROWID"
    **         FROM "SalesCube"
    **/
    private void appendBeginFragment()
      {
        line( 1 );
        append( "(SELECT " );
        append( getRowIdentityColumnName( true ) );
        line( 1 );
        append( " FROM " );
        // The row identity column selected above is fully qualified, while the FROM names the
        // stored table without its schema.
        appendTable( getStoredTableName( false ) );
        line();
        return;
      }

   /**
    ** Closes a sub-select opened by appendBeginFragment().
    **/
    private void appendEndFragment()
      {
        append( ')' );
        line();
      }

   /**
    ** Appends the grant and security id tables and the clauses
    ** that join them to the stored table:
    **
    **     , "10015_Grant12345_TEST", <<<SECURITY_ID_TABLE>>>
    **     WHERE "SalesCube"."REGION_ID" = "10015_Grant12345_TEST"."REGION_ID"
    **       AND "10015_Grant12345_TEST"."GrantId" = <<<SECURITY_ID>>>
    **/
    private void subSelectFieldsInGrantTable()
      {
        // Opens with a comma because this text continues a FROM list that already holds the stored
        // table; the grant table and the security id table are added after it.
        append( ", " );
        appendTables( getTableName(), getSecurityIdTableName() );
        line();
        append( "WHERE " );
        appendJoinComparison();
        line();
        append( "  AND " );
        appendSecurityEqualsClause();
        line();
        return;
      }

    private void appendJoinComparison()
      {
        // Compares the unqualified stored table with the grant table on each name in
        // m_fieldNameStrings, after collecting those names as SqlName values.
        appendJoinComparison( getStoredTableName( false ), m_grantTable.getTableName(),
            SqlName.collectSqlNames( m_fieldNameStrings.iterator() ) );
      }

    private void appendSecurityEqualsClause()
      {
        // Ties each grant table row to the current security id by equating the security id column
        // in the grant table with the same column in the security id table.
        appendColumn( getTableName(), getSecurityIdColumnName() );
        append( " = " );
        appendColumn( getSecurityIdTableName(), getSecurityIdColumnName() );
      }

    //-------------------------------------------------------------------------
    // instance data
    //-------------------------------------------------------------------------

    private final GrantTable m_grantTable;

    private final SqlName m_storedTableName;

    private final SqlName m_rowIdentityColumnName;

    //-------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------

    /**
     ** Provides a SqlBuffer.Fragment subclass that delegates
     ** appending fragments, lines and other code to the
     ** enclosing JoinBuffer.
     **/
    class TableFragment extends SqlBuffer.Fragment
      {
        public void appendTo( SqlBuffer.Fragment fragment, boolean isFirst, boolean isLast )
          {
            // The null arguments stand for pieces whose position test fails. Traced for three
            // tables: the first gets UNION, the sub-select head, itself and the closing
            // parenthesis; the second gets UNION and itself; the last gets only itself. A lone
            // table, both first and last, gets the row identity WHERE ... IN, the head, itself and
            // the close, with no UNION.
            fragment.add( isFirst && isLast ? rowIdFragment() : null );
            fragment.add( isLast  ? null : union()             );
            fragment.add( isFirst ? begin() : null             );
            fragment.add( this                                 );
            fragment.add( isFirst ? end()   : null             );
          }

        public void append()
          {
            // Writes the same join clauses that getStringBuffer appends, through the enclosing
            // buffer.
            subSelectFieldsInGrantTable();
            return;
          }

        SqlBuffer.Fragment rowIdFragment()
          {
            return new SqlBuffer.Fragment()
              {
                public void append()
                    {
                        appendRowIdFragment();
                        return;
                    }
              };
          }

        SqlBuffer.Fragment begin()
          {
            return new SqlBuffer.Fragment()
              {
                public void append()
                    {
                        appendBeginFragment();
                        return;
                    }
              };
          }

        SqlBuffer.Fragment union()
          {
            // Returns what add gives back when the UNION string fragment is added to a fresh line
            // fragment, so the keyword follows a line break.
            SqlBuffer.Fragment lineFragment = lineFragment();
            SqlBuffer.Fragment stringFragment = stringFragment( "UNION" );
            SqlBuffer.Fragment unionFragment = lineFragment.add( stringFragment );
            return unionFragment;
          }

        SqlBuffer.Fragment end()
          {
            return new SqlBuffer.Fragment()
              {
                public void append()
                    {
                        appendEndFragment();
                        return;
                    }
              };
          }

      }

  }
