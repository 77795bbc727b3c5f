/*
 * Schema context for the security cache that keeps a SqlNamespace and treats the base class's
 * table client as a security client, through which the user client is reached.
 */
package com.f1j.data.query.cache.security;

import com.f1j.data.query.cache.JdbcRowCache;

class SchemaContext
extends com.f1j.data.query.cache.SchemaContext
{
    public SchemaContext( JdbcRowCache.Storage.SecurityClient securityClient,
        SqlNamespace sqlNamespace )
    {
        super( securityClient );
        m_sqlNamespace = sqlNamespace;
    }

    public JdbcRowCache.Storage.SecurityClient getSecurityClient()
    {
        // The cast holds because the constructor passes the security client up as the table
        // client.
        return ( JdbcRowCache.Storage.SecurityClient ) super.getTableClient();
    }

    public JdbcRowCache.Storage.UserClient getUserClient()
    {
        return getSecurityClient().getUserClient();
    }

    final SqlNamespace m_sqlNamespace;
}
