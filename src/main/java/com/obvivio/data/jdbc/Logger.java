package com.obvivio.data.jdbc;

/** Isolates public logging static functions. */
public class Logger extends com.obvivio.util.Logger {}
