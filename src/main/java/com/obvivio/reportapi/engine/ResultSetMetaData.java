package com.obvivio.reportapi.engine;

/**
 * Schema of a result set, as data extraction and meta data tasks hand it to the server.
 */
public class ResultSetMetaData
{
}
