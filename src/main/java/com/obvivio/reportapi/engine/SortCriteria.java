package com.obvivio.reportapi.engine;

/**
 * A sort order that the server hands to data extraction tasks.
 */
public class SortCriteria
{
}
