package com.f1j.swing.designer;

/**
 * Designer logger based on the Actuate logger.
 */
public class Logger extends com.obvivio.util.Logger
{
   
}
