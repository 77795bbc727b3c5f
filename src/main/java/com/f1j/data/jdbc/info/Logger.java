package com.f1j.data.jdbc.info;

/**
 * JDBC Logger for this package, open for derivation
 */
public class Logger extends com.f1j.data.jdbc.Logger
{
}
