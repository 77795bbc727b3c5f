package com.obvivio.data.sql;

/**
 * Logger for the SQL package
 */
public class Logger extends com.obvivio.util.Logger {

}
