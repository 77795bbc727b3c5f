/*
 * Declares a report-package Logger that inherits all behavior unchanged from its base logger.
 */
package com.f1j.ss.report;

public class Logger extends com.obvivio.util.Logger
{
}
