package com.obvivio.reportapi.engine.ess;

/**
 * This class is just a gateway to the com.obvivio.util.Logger.
 */

public class Logger extends com.obvivio.util.Logger
{
}
