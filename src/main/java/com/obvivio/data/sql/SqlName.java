/*
 * Wraps a trimmed SQL name together with a flag that decides whether getIdentifier passes it
 * through StringHelpers.quote. Static helpers join a qualifier and a name with a dot. The nested
 * Selector, Rejector, IdentifierCollector and SqlNameCollector classes plug into Collections so
 * that iterators of SqlNames or arbitrary objects can be filtered, or turned into SqlNames,
 * identifier strings or CSV strings. A qualified result is built with its quote flag off, because
 * its text already holds each part's identifier. Equality and hashing look only at the raw name,
 * never at the quote flag.
 */
package com.obvivio.data.sql;

import com.obvivio.util.Collections;
import com.f1j.util.StringHelpers;

import java.util.Iterator;

public class SqlName
{
    /**
     * Accepts an object when its SqlName form equals the target name; the target is qualified
     * once, at construction, rather than on every test.
     */
    public static class Selector
        implements Collections.Selector
    {
        /**
         * The target name; when a qualifier was given, its text is the qualifier's identifier, a
         * dot, then the name's identifier.
         */
        final SqlName m_name;

        /**
         * Hook for converting each candidate: SqlName objects are kept as they are, anything else
         * is wrapped through its toString with quoting on.
         */
        public SqlName getSqlName( Object object )
        {
            return SqlName.getSqlName( object );
        }

        public Selector( SqlName name )
        {
            this( null, name );
        }

        public Selector( SqlName qualifier, SqlName name )
        {
            // A null qualifier leaves the name as given.
            m_name = SqlName.qualify( qualifier, name );
        }

        public boolean select( Object object )
        {
            return m_name.equals( getSqlName( object ) );
        }
    }

    /**
     * Inverts Selector's test with the same target handling, so it keeps every object whose name
     * does not match.
     */
    public static class Rejector
        extends Selector
    {
        public Rejector( SqlName name )
        {
            this( null, name );
        }

        public Rejector( SqlName qualifier, SqlName name )
        {
            super( qualifier, name );
        }

        public boolean select( Object object )
        {
            return !super.select( object );
        }
    }

    /**
     * Maps each object to the identifier string of its SqlName, prefixed by the qualifier when one
     * is set.
     */
    public static class IdentifierCollector
        implements Collections.Collector
    {
        final SqlName m_qualifier;

        public SqlName getSqlName( Object object )
        {
            return SqlName.getSqlName( object );
        }

        public IdentifierCollector()
        {
            this( null );
        }

        public IdentifierCollector( SqlName qualifier )
        {
            m_qualifier = qualifier;
        }

        public SqlName getQualifier()
        {
            return m_qualifier;
        }

        public Object collect(Object object)
        {
            SqlName sqlName = getSqlName(object);
            // With a null qualifier, qualify returns the name unchanged, so the result is its own
            // identifier, quoted only if its flag is set.
            return SqlName.qualify(m_qualifier, sqlName).getIdentifier();
        }
    }

    /**
     * Works like IdentifierCollector but yields the qualified SqlName itself instead of its
     * identifier string.
     */
    public static class SqlNameCollector
        extends IdentifierCollector
    {
        public SqlNameCollector()
        {
            super( null );
        }

        public SqlNameCollector( SqlName qualifier )
        {
            super( qualifier );
        }

        public Object collect( Object object )
        {
            return SqlName.qualify( m_qualifier, getSqlName( object ) );
        }
    }

    /**
     * A null object throws NullPointerException from toString.
     */
    public static SqlName getSqlName( Object object )
    {
        return object instanceof SqlName
            ? (SqlName)object
            : new SqlName( object.toString() );
    }

    public static boolean isNullOrEmpty( SqlName sqlName )
    {
        // True for a null reference or for a null or empty name; because the constructor trims, an
        // all-blank name ends up empty here when assertions are disabled.
        return sqlName == null
            || ( sqlName != null && ( sqlName.getName() == null || sqlName.getName().length() == 0 ) );
    }

    public static boolean isNotNullOrEmpty( SqlName sqlName )
    {
        return !isNullOrEmpty( sqlName );
    }
    //--------------------------------------------------------------------------------
    // SqlName Iterators
    //--------------------------------------------------------------------------------
    public static Iterator collectQualifiedSqlNames( SqlName qualifier, Iterator objects )
    {
        // Each element becomes an SqlName through SqlNameCollector and is then prefixed with the
        // qualifier, if one is given.
        return Collections.collect( objects, new SqlNameCollector( qualifier ) );
    }

    public static Iterator collectSqlNames( Iterator objects )
    {
        return collectQualifiedSqlNames( null, objects );
    }

    //--------------------------------------------------------------------------------
    // Identifier Iterators
    //--------------------------------------------------------------------------------
    public static Iterator convertStringNamesToQualifiedIdentifiers( SqlName qualifier, Iterator names )
    {
        // Two passes: the strings first become quoting SqlNames, then each one becomes a qualified
        // identifier string.
        return collectQualifiedSqlIdentifiers( qualifier, collectSqlNames( names ) );
    }

    public static Iterator convertStringNamesToIdentifiers( Iterator names )
    {
        return convertStringNamesToQualifiedIdentifiers( null, collectQualifiedSqlIdentifiers( null, names ) );
    }

    public static Iterator collectQualifiedSqlIdentifiers( SqlName qualifier, Iterator names )
    {
        return Collections.collect(names, new IdentifierCollector(qualifier));
    }

    public static Iterator collectSqlIdentifiers( Iterator names )
    {
        return collectQualifiedSqlIdentifiers( null, names );
    }

    //--------------------------------------------------------------------------------
    // CSV Strings formed from Identifier Iterators
    //--------------------------------------------------------------------------------
    public static String asQualifiedCsvIdentifiers( SqlName qualifier, Iterator objects )
    {
        // The identifier strings are handed to StringHelpers.asCsvString to be joined.
        return StringHelpers.asCsvString( collectQualifiedSqlIdentifiers( qualifier, objects ) );
    }

    public static String asCsvIdentifiers( Iterator objects )
    {
        // Elements are first turned into SqlNames, so plain strings are quoted by default, while
        // existing SqlNames keep their own flag.
        return asQualifiedCsvIdentifiers( null, collectSqlNames( objects ) );
    }

    public static String asQualifiedCsvIdentifiersFromStrings( SqlName qualifier, Iterator objects )
    {
        return asQualifiedCsvIdentifiers( qualifier, convertStringNamesToIdentifiers( objects ) );
    }

    public static String asCsvIdentifiersFromStrings( Iterator objects )
    {
        return asCsvIdentifiers( convertStringNamesToIdentifiers( objects ) );
    }

    public SqlName( String name )
    {
        // Quoting defaults to on.
        this( name, true );
    }

    public SqlName( String name, boolean quote )
    {
        // Checked only when assertions are enabled; without them, a null name still fails at trim
        // below.
        assert ( name != null && name.trim().length() > 0 ) : "tried to assign null or zero-length string to an SqlName";
        m_quote = quote;
        // Stored trimmed, so "  a " and "a" compare equal.
        m_name = name.trim();
    }

    public static String getIdentifier( String key )
    {
        return StringHelpers.quote( key );
    }

    public static SqlName qualify( SqlName qualifier, SqlName name )
    {
        // A null qualifier returns the name unchanged; otherwise the instance qualify builds a
        // dotted name with its quote flag off.
        return qualifier != null ? qualifier.qualify( name ) : name;
    }

    public static String getQualifiedName( String qualifier, String name )
    {
        // Plain string join, e.g. ("t", "c") gives "t.c"; a null qualifier gives the name alone.
        return qualifier != null ? qualifier + '.' + name : name;
    }

    public static String getQualifiedIdentifier( String qualifier, String column )
    {
        // Both parts are quoted separately before the join.
        return getQualifiedName( getIdentifier( qualifier ), getIdentifier( column ) );
    }


    /**
     * Creates a qualified identifier from two existing identifiers.
     * @param qualifier The qualifier for the identifier
     * @param col The column for the identifier
     * @return A qualified identifier from the unquoted, single identifiers.
     */
    public static SqlName makeQualifiedIdentifier( SqlName qualifier, SqlName col )
    {
        // The flag is false so that getIdentifier returns this dotted text as is; each part has
        // already followed its own quote flag. Both arguments must be non-null.
        return new SqlName( getQualifiedName( qualifier.getIdentifier(), col.getIdentifier() ), false );
    }

    public String getName()
    {
        return m_name;
    }

    public String getIdentifier()
    {
        return m_quote ? getIdentifier( m_name ) : m_name;
    }

    public String getQualified( SqlName qualifier )
    {
        // The qualifier must be non-null.
        return getQualifiedName( qualifier.getIdentifier(), getIdentifier() );
    }

    public SqlName getQualifiedSqlName( SqlName qualifier )
    {
        // Returns this object itself when the qualifier is null.
        return qualify( qualifier, this );
    }

    public String getQualifiedIdentifier( String qualifier )
    {
        return getQualifiedName( getIdentifier( qualifier ), getIdentifier() );
    }

    /**
     * The receiver becomes the prefix: a.qualify(b) yields a's identifier, a dot, then b's
     * identifier.
     */
    public SqlName qualify( SqlName suffix )
    {
        return makeQualifiedIdentifier( this, suffix );
    }

    public SqlName append( SqlName suffix )
    {
        return append( suffix.getName() );
    }

    public SqlName append( String suffix )
    {
        // Joins the raw names, e.g. "col" + "_id" gives "col_id"; the new name quotes by default
        // whatever the receiver's flag.
        return new SqlName( getName() + suffix );
    }

    public int hashCode()
    {
        // Matches equals, since both use only the raw name.
        return getName().hashCode();
    }

    public boolean equals( Object other )
    {
        return other instanceof SqlName && getName().equals( ( (SqlName)other ).getName() );
    }

    public boolean equalsIgnoreCase( SqlName other )
    {
        // The argument must be non-null.
        return getName().equalsIgnoreCase( other.getName() );
    }

    public String toString()
    {
        return getName();
    }

    private final String m_name;
    private final boolean m_quote;
}
