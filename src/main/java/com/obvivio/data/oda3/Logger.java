package com.obvivio.data.oda3;

/**
 * Logger for the ODA 3 package
 */
public class Logger extends com.obvivio.util.Logger {

}
