package com.f1j.ss.report;

/**
 * Marks a ReportCallback that the book keeps between runs instead of loading it anew for each.
 */
public interface PersistentReportCallback
{
}
