/*
 * A query-package Logger that adds nothing to the data package's Logger.
 */
package com.f1j.data.query;

public class Logger extends com.f1j.data.Logger
{
}
