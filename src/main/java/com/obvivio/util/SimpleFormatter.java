package com.obvivio.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A Simple Log Formatter that outputs the date and thread name in addition to the log level
 * and message on one line.
 *
 * 
 * @see Logger#setLevel(java.util.logging.Level) to see how Levels are set.
 */
public class SimpleFormatter extends Formatter
{
    Date m_date = new Date();

	/**
	 * Read through doPrivileged so the property can be read under a security manager.
	 */
	private String m_lineSeparator =
			(String) java.security.AccessController.doPrivileged(
					new java.security.PrivilegedAction() {
						public Object run() {
							return System.getProperty("line.separator");
						}
					});

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal m_TLS_traceFmt = new ThreadLocal()
	{
	      protected Object initialValue() {
	    	  return new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
	      }
	};

	public static java.text.DateFormat getTraceDateTimeFormatter() {
		return (java.text.DateFormat) m_TLS_traceFmt.get();
	}

	/** Get the prefix used to prepend trace comments for a line.
	 *
	 * This is useful when writing traces to streams other than the default
	 * stream for Debug.
	 *
	 * @return Standard trace line prefix used by Debug.
	 *
	 */
	public static String prefix() {
   		Thread thread = Thread.currentThread();
   		String rtn = "";
   		try {
	   		// getId is called reflectively. Any failure leaves the id part empty, e.g.
	   		// "[time][main] " instead of "[time][main<1>] ".
	   		ReflectionManager rm = new ReflectionManager("java.lang.Thread");
	   		Long id = (Long) rm.invokeMethod(thread, "getId");
	   		rtn =
	   			"<" + id + ">";
   		} catch (Throwable t) {
   		}

		return
			'[' +
			getTraceDateTimeFormatter().format(new Date()) +
			"][" + Thread.currentThread().getName() + rtn + "] ";
	}

    public synchronized String format(LogRecord record)
	{
	    // Line layout: prefix, level, ": ", message, ": ", source class or logger name, ".method"
	    // if known, then the line separator and any stack trace.
	    StringBuffer rtn = new StringBuffer(prefix());

	    String message = formatMessage(record);

	    rtn.append(record.getLevel().getLocalizedName());
        rtn.append(": ");
	    rtn.append(message);
	    rtn.append(": ");

	    // If source was specified, use it; otherwise use logger name.
	    if (record.getSourceClassName() != null)
		    rtn.append(record.getSourceClassName());
	    else
		    rtn.append(record.getLoggerName());
	    if (record.getSourceMethodName() != null) {
		    rtn.append('.');
		    rtn.append(record.getSourceMethodName());
	    }
	    rtn.append(m_lineSeparator);
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The stack trace follows on the lines after the record line.
                record.getThrown().printStackTrace(pw);
                pw.close();
                rtn.append(sw.toString());
            } catch (Exception ex) {
            }
        }
        return rtn.toString();
    }
}
