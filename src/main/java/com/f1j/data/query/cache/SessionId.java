/*
 * Wraps a string id, either a random GUID or the fixed "Session" when s_sensible and debugging are
 * both on; equality, hashing and the schema name suffixes all follow that string.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Debug;
import com.f1j.util.GUID;

public class SessionId
{
    /**
     * Off by default; when set while debugging, every new id is "Session", so all sessions share
     * one set of schema names.
     */
    static boolean s_sensible = false;
    final String m_guid;

    public static boolean isNullOrEmpty( SessionId sessionId )
    { return sessionId == null || sessionId.m_guid == null || sessionId.m_guid.length() == 0; }

    public static boolean isNotNullOrEmpty( SessionId sessionId )
    { return !isNullOrEmpty( sessionId ); }

    public SessionId()
    { this( s_sensible && Debug.s_bIsDebugging ? "Session" : GUID.createRandom().toString()); }

    private SessionId( String guid )
    { m_guid = guid; }

    public boolean hasGuid()
    { return m_guid != null; }

    public int hashCode()
    { return m_guid == null ? getClass().hashCode() : m_guid.hashCode(); }

    public boolean equals( Object obj )
    {
        if( obj instanceof SessionId ) {
            final SessionId sessionId = (SessionId)obj;

            // Two null ids are equal; otherwise the strings are compared exactly, while
            // equalsIgnoreCase ignores case.
            return m_guid == null && sessionId.m_guid == null ||
                   toString().equals( sessionId.toString());
        } else return false;
    }

    public boolean equalsIgnoreCase( SessionId sessionId )
    { return toString().equalsIgnoreCase( sessionId.toString()); }

    public String toString()
    { return m_guid; }
}
