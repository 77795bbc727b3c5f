package com.f1j.ss;

/**
 * The logger of the sheet package. It adds nothing to the common logger; it gives the package and
 * its sub-packages their own logger type.
 */
public class Logger extends com.obvivio.util.Logger
{
}
