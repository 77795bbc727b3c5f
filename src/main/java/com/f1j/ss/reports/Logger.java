/*
 * Report logger; DocumentPool lazily creates and shares one instance for tracing.
 */
package com.f1j.ss.reports;

public class Logger extends com.obvivio.util.Logger
{
}
