package com.obvivio.reportapi.engine;

/**
 * Handle of a report view, which the server hands to viewing and TOC tasks for progressive
 * viewing.
 */
public class ReportViewHandle
{
}
