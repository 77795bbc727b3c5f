/*
 * Gives this package its own Logger type; it adds nothing to the class it extends.
 */
package com.f1j.data.jdbc;

public class Logger extends com.obvivio.util.Logger
{

}
