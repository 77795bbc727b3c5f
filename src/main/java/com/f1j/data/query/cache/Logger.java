/*
 * Declares a Logger in this package that adds nothing to its base class.
 */
package com.f1j.data.query.cache;

public class Logger extends com.obvivio.util.Logger {}
