package com.f1j.data.source;

/**
 * Package logger.
 */
public class Logger extends com.f1j.data.Logger
{
}
