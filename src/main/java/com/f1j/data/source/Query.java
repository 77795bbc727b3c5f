package com.f1j.data.source;

/**
 * A data source that runs one query through one connection, as data sources did before they
 * had data sets: the query text and the connection settings are set on the source itself.
 */
public interface Query
{
    public void setQuery(String query);

    /**
     * Sets the connection settings from one string, their parts separated by ';'.
     */
    public void setConnectionParameters(String value);
}
