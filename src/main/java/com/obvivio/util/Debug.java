package com.obvivio.util;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Class which includes common debugging functions and macros.
 * <p>
 * NOTE: All assertions in the class are implemented only through Java assertions
 * and the recommendation is that assertion checks are enabled with the JVM 'ea'
 * flag only when debugging.
 * </p>
 */
@SuppressWarnings("OverridableMethodCallInConstructor")
public class Debug {

    /**
     * Tri-state cache: -1 not yet checked, 0 assertions off, 1 on. Keep this declaration above
     * s_bIsDebugging: static fields initialise in text order, and s_bIsDebugging reads this one.
     */
    private static int s_iAssertions = -1;

    /**
     *  Mirror flag which is true when assertions are enabled, i.e. when debugging.
     */
    @SuppressWarnings("WeakerAccess")
    public static final boolean s_bIsDebugging = isAssertionsOn();

    /**
     * Initialised after s_bIsDebugging, so isAssertionsOn() must not use the logger; it is still
     * null at that point.
     */
    private static Logger s_logger = Logger.getPackageLogger("com.obvivio");
    private static MethodLogger s_methodLogger = MethodLogger.getInstance(s_logger.getLogger());

    /**
     * The AssertBlock body runs only if the assert expression is evaluated, which happens only
     * with assertions enabled for this class.
     */
    private static boolean isAssertionsOn() {
        if (s_iAssertions < 0) {
            s_iAssertions = 0;
            assert new AssertBlock() {
                protected void run() {
                    s_iAssertions = 1;
                }
            }.result();
        }
        return s_iAssertions == 1;
    }

    /**
     * @return true
     */
    public boolean assertValid() {
        return true;
    }

    /**
     * obj must not be null. Gives the class name, '@' and the identity hash in hex; a hash of 255
     * gives "...@ff".
     */
    public static String getDebugRef(Object obj) {
        StringBuilder sbResult = new StringBuilder(obj.getClass().getName());
        sbResult.append('@').append(Integer.toHexString(System.identityHashCode(obj)));
        return sbResult.toString();
    }

    public final String getDebugRef() {
        return getDebugRef(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static boolean dump(final Object obj, final Logger logger, final String indent) {
        // The level is checked before the block is built, so nothing is allocated when fine
        // logging is off.
        if (logger.isFine()) {
            assert new AssertBlock() { protected void run() {
                logger.fine("\n");
                logger.fine(indent + getDebugRef(obj));
            } }.result();
        }
        return true;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean dump(java.util.logging.Logger logger, String indent) {
        // Wraps the JDK logger by name in the package Logger before dumping.
        assert dump(new Logger(logger.getName()), indent);
        return true;
    }

    public boolean dump(Logger logger, String indent) {
        assert dump(this, logger, indent);
        return true;
    }

    public final boolean dump(Logger logger) {
        assert dump(logger, "");
        return true;
    }

    /**
     * Dumps using the default package logger.
     * @return true (always)
     */
    public final boolean dump() {
        assert dump(s_logger, "");
        return true;
    }

    /**
     * Logs a failure if the condition is not met; only active when assertions are enabled.
     * @param condition The verification condition.
     * @return true (always).
     */
    public static boolean verify(boolean condition) {
        // Returns true so callers can write "assert Debug.verify(x)". The inner assert means
        // nothing runs when assertions are off.
        assert verify(condition, s_logger);
        return true;
    }

    @SuppressWarnings("JavaDoc")
    public static boolean verify(final boolean condition, final Logger logger) {
        if (logger.isWarning()) {
            assert new AssertBlock() {
                protected void run() {
                    if (!condition) {
                        // Order: a plain trace, a stack dump to stdout, a WARNING record with a
                        // throwable that carries the stack, then a beep.
                        actraceSimple("Debug.verify() failed");
                        dumpStack();
                        Throwable e = new AcAssertionError("Debug.verify() failed");
                        logger.getLogger().logp(Level.WARNING, Debug.class.getName(), "verify(boolean ok)", "Debug.verify() failed", e);
                        beep();
                    }
                }
            }.result();
        }
        return true;
    }

    /**
     * Get the DateTime format we use for tracing.
     * @return DateFormat instance reused for tracing on current thread.
     */
    public static DateFormat getTraceDateTimeFormatter() {
        return (DateFormat) m_TLS_traceFmt.get();
    }

    /**
     * The ThreadLocal date/time formatter for message tracing.
     */
    private static final ThreadLocal m_TLS_traceFmt = new ThreadLocal() {
        // SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern
        // is year.month.day 24-hour:minutes:seconds.millis.
        protected Object initialValue() {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        }
    };

    /**
     * Constructs a trace message.
     * @param strTrace The actual trace message.
     * @param traceInfo The trace info. See {@link Debug#getCallingStackTraceElement}.
     * @return The full formatted trace message.
     */
    @SuppressWarnings("JavaDoc")
    public static String fixupTraceInfo(String strTrace, StackTraceElement traceInfo) {
        try {
            // A null message becomes "Debug.actrace()". A null traceInfo prints as "null". The
            // result has the form "[time][thread] message at Class.method(File.java:line)".
            strTrace = '[' + getTraceDateTimeFormatter().format(new Date()) + "][" + Thread.currentThread().getName() + "] " + (strTrace != null ? strTrace : "Debug.actrace()") + " at " + traceInfo;
        } catch (Throwable e) {
            // The assignment did not complete, so strTrace is still the raw message here.
            dumpDebugInfo(e, strTrace);
            // just append the raw exception to see what happened.
            strTrace += " e=" + e;
        }
        return strTrace;
    }
    
    /**
     * Finest logging (absolutely last resort).
     *
     * @param strTrace   Trace message.
     * @return the logger's result.
     */
    public static boolean actracefinest(String strTrace) {
        // Not gated by assertions; the logger's own result is returned.
        return s_logger.finest(strTrace);
    }    
    
    /**
     * Fine logging (first resort).
     *
     * @param strTrace   Trace message.
     * @return always true.
     */
    private static boolean logFine(String strTrace) {
        // Second gate, so a direct call logs nothing when assertions are off.
        if (isAssertionsOn()) s_logger.fine(strTrace);
        return true;
    }
    
    /**
     * Prints the given trace info to the log.
     * @param strTrace the trace message.
     * @param traceInfo The trace info. See {@link Debug#getCallingStackTraceElement}.
     * @return true (always).
     */
    @SuppressWarnings("JavaDoc")
    public static boolean actracefine(String strTrace, StackTraceElement traceInfo) {
        assert logFine(fixupTraceInfo(strTrace, traceInfo));
        return true;
    }

    /**
     * Trace the current line of code to the log. Used for simple logging
     * statements.
     *
     * @return Validity of the object. Always true.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean actrace() {
        // getCallingStackTraceElement skips Debug and Logger frames, so the reported line is the
        // caller's.
        assert actrace(null, getCallingStackTraceElement());
        return true;
    }

    /**
     * Trace the actual string and the current line of code to the log. Used for simple logging
     * statements.
     *
     * @param strTrace String tracing.
     * @return Validity of the object. Always true.
     */
    public static boolean actrace(String strTrace) {
        assert actrace(strTrace, getCallingStackTraceElement());
        return true;
    }

    /**
     * Trace the actual string and the given line of code to the log. Used for simple logging
     * statements.
     *
     * @param strTrace String tracing.
     * @param stack   The caller stack info.
     * @return Validity of the object. Always true.
     */
    public static boolean actrace(String strTrace, StackTraceElement stack) {
        assert actracefine(strTrace, stack);
        return true;
    }

    /**
     * Traces an integer to the log.
     * @param i The int to trace.
     * @return Always true.
     */
    public static boolean actrace(int i) {
        assert actrace(String.valueOf(i), getCallingStackTraceElement());
        return true;
    }

    /**
     * Traces a double to the log.
     * @param d The double to trace.
     * @return Always true.
     */
    public static boolean actrace(double d) {
        assert actrace(String.valueOf(d), getCallingStackTraceElement());
        return true;
    }

    /**
     * Trace the actual string to the log. This will display ONLY the pass in trace.
     *
     * @param strTrace String tracing.
     * @return Always true.
     */
    public static boolean actraceSimple(String strTrace) {
        assert logFine(strTrace);
        return true;
    }

    /**
     * Trace the actual string one tab indented to the log.
     * This will display ONLY the pass in trace, used for formatting log content.
     *
     * @param strTrace String tracing.
     * @return Always true.
     */
    public static boolean actraceSimpleIndent(String strTrace) {
        assert logFine("\t" + strTrace);
        return true;
    }

    /**
     * Traces hex dump of the passed in buffer to the log.
     *
     * @param strCaption Caption traced before the dump.
     * @param byteBuffer The bytes to dump.
     * @return Always true.
     */
    public static boolean traceHexDump(final String strCaption, final byte[] byteBuffer) {
        assert new AssertBlock() {
            protected void run() {
                // byteBuffer must not be null. 20 bytes give two lines; the second shows 4 bytes
                // and 12 "--" fillers.
                actrace(strCaption, getCallingStackTraceElement());

                for (int i = 0; i < byteBuffer.length; i += 16) {
                    // FORMAT: offset, 16 hex bytes (missing ones shown as --), then the printable characters
                    String str = Integer.toHexString(i);      // position
                    while (str.length() < 4) str = '0' + str;
                    str = "    " + str + ':';
                    int k;
                    for (k = i; k < i + 16 && k < byteBuffer.length; k++) {
                        // The mask turns negative bytes into 0..255, so -1 prints as "ff".
                        String strByte = Integer.toHexString(byteBuffer[k] & 0x000000ff);
                        // An extra space splits the 16 columns into two groups of 8.
                        if (k == i + 8) str += ' ';
                        str += strByte.length() < 2 ? " 0" : " ";       // pad
                        str += strByte;
                    }
                    while (k < i + 16) {
                        // The filler in column 8 carries the extra space, so the gap stays aligned
                        // on a short last line.
                        str += k++ == i + 8 ? "  --" : " --";
                    }
                    str += "  ";
                    for (k = i; k < i + 16 && k < byteBuffer.length; k++) {
                        char ch = (char)(byteBuffer[k] & 0x000000ff); 
                        // Only bytes 32 to 126 print as characters; all others print as '.'.
                        str += ch >= ' ' && ch < 127 ? ch : '.';
                    }
                    actrace(str, getCallingStackTraceElement());
                }
            }
        }.result();
        return true;
    }

    @SuppressWarnings("JavaDoc")
    public static boolean dumpDebugInfo(Throwable ex, String strExtraInfo) {
        return dumpDebugInfo(ex, strExtraInfo, s_logger);
    }

    @SuppressWarnings("JavaDoc")
    public static boolean dumpDebugInfo(Throwable ex, String strExtraInfo, Logger logger) {
        return logger.logException(ex, strExtraInfo);
    }

    @SuppressWarnings("JavaDoc")
    public static boolean logExceptionAndAssert(Throwable ex) {
        // The exception is logged whether or not assertions are on. Only the failure below depends
        // on them, and it needs a non-null ex for getMessage().
        logException(ex);
        assert false : ex.getMessage();
        return true;
    }

    /**
     * A non-null ex is thrown as the cause of a new AssertionError. A null ex passes.
     */
    private static boolean throwAssertionException(Throwable ex, String msg) {
        if (ex != null) {
            AssertionError assertionError = new AssertionError(msg);
            assertionError.initCause(ex);
            throw assertionError;
        }
        return true;
    }

    @SuppressWarnings({"ThrowableInitCauseCanBeReplaced", "JavaDoc"})
    public static boolean assertException(Throwable ex) {
        // ex.getMessage() is evaluated only with assertions on, so a null ex fails only then.
        assert throwAssertionException(ex, ex.getMessage());
        return true;
    }

    @SuppressWarnings({"ThrowableInitCauseCanBeReplaced", "JavaDoc"})
    public static boolean assertException(Throwable ex, String msg) {
        assert throwAssertionException(ex, msg);
        return true;
    }

    @SuppressWarnings({"UnusedDeclaration", "JavaDoc"})
    public static boolean logExceptionAndAssert(Throwable ex, String msg) {
        // Unlike the one-argument overload, logging here happens only with assertions on.
        assert logException(ex);
        assert throwAssertionException(ex, msg);
        return true;
    }

    @SuppressWarnings("JavaDoc")
    public static boolean logException(Throwable ex) {
        return logException(ex, "");
    }

    @SuppressWarnings("JavaDoc")
    public static boolean logException(Throwable ex, String extraInfo) {
        return logException(ex, extraInfo, s_logger);
    }

    @SuppressWarnings("JavaDoc")
    public static boolean logException(Throwable ex, Logger logger) {
        return logException(ex, "", logger);
    }

    @SuppressWarnings("JavaDoc")
    public static boolean logException(Throwable ex, String extraInfo, Logger logger) {
        return dumpDebugInfo(ex, extraInfo, logger);
    }

    /**
     * Dumps the stack to the standard output stream.
     *
     * @return Always true
     */
    public static boolean dumpStack() {
        assert new AssertBlock() {
            protected void run() {
                // Thread.dumpStack() writes to System.err. The stream is swapped process-wide
                // while it runs, so other threads' error output also goes to stdout.
                synchronized (Debug.class) {
                    PrintStream sysErr = System.err;
                    System.setErr(System.out);
                    Thread.dumpStack();
                    System.setErr(sysErr); // Restore the system.err
                }
            }
        }.result();
        return true;
    }

    /**
     * Set the system logger to the passed in logger object.
     * @param logger The logger to set.
     * @return The previous logger.
     */
    public static java.util.logging.Logger setLogger(java.util.logging.Logger logger) {
        assert logger != null : "logger cannot be null";
        java.util.logging.Logger lastLogger = s_logger.getLogger();
        // The package logger is rebuilt from the name, while the method logger is pointed at the
        // given instance itself.
        s_logger = Logger.getPackageLogger(logger.getName());
        s_methodLogger.setLogger(logger);
        return lastLogger;
    }

    /**
     * Beeps for notification.
     */
    public static void beep() {
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    private static File m_fileDump = null;

    /**
     * 	Get the debug log file.
     *
     *	@return	The debug log file or null if not available.
     */
    private static File getDumpLog() {
        // Created once. If creation fails the field stays null, and the next call tries again.
        if (m_fileDump == null) {
            try {
                m_fileDump = new File(FileHelper.getTempDirectory(), "acdump.log");
                System.out.println("Dumping to file:" + m_fileDump.getAbsolutePath());
            } catch (Exception err) {}
        }

        return m_fileDump;
    }

    /**
     * 	Dump the string to the file.
     *
     * @param strLine The line to dump.
     * @return The validity of the call.
     */
     public static boolean dumpLine(final String strLine) {
         assert new AssertBlock() {
             protected void run() {
                 try {
                     File fileDumpLog = getDumpLog();

                     if (fileDumpLog != null) {
                         // Opened in append mode and closed after each line, so each call adds to
                         // the file.
                         PrintWriter pw = new PrintWriter(new FileOutputStream(fileDumpLog.getAbsolutePath(), true));
                         pw.println((new Date()).toString() + ':' + strLine);
                         pw.close();
                     }
                 } catch (Exception ex) {
                     logException(ex);
                 }
             }
         }.result();
         return true;
    }

   /**
     * 	Write the contents of the byte buffer to the file.
     *
     * @param byteBuffer The byte buffer to dump to the file.
     * @return The validity of the call.
     */
	public static boolean dumpBytes(final byte[] byteBuffer) {
        assert new AssertBlock() {
            protected void run() {
                try {
                    File fileDumpLog = getDumpLog();

                    if (fileDumpLog != null) {
                        FileOutputStream fos = new FileOutputStream(fileDumpLog.getAbsolutePath(), true);
                        try {
                            fos.write(byteBuffer);
                        } finally {
                            fos.close();
                        }
                    }
                } catch (Exception ex) {
                    logException(ex);
                }
            }
        }.result();
        return true;
	}

	/**
	 * Write the exception to the file.
	 *
	 * @param ex the exception to dump to the file.
	 * @return The validity of the call.
	 */
	public static boolean dumpException(final Throwable ex) {
        assert new AssertBlock() {
            protected void run() {
                try {
                    File fileDumpLog = getDumpLog();

                    if (fileDumpLog != null) {
                        PrintWriter pw = new PrintWriter(new FileOutputStream(fileDumpLog.getAbsolutePath(), true));
                        pw.println((new Date()).toString() + ":Got exception...");
                        ex.printStackTrace(pw);
                        pw.close();
                    }
                } catch (Exception ex) {
                    logException(ex);
                }
            }
        }.result();
        return true;
    }

    /**
     * Logs the message(parameter msg) with the used memory size
     *
     * @param msg   Message to display
     * @return Always true.
     */
    public boolean logUsedMemory(final String msg) {
        assert new AssertBlock() {
            protected void run() {
                try {
                    // Alternating gc and one-second sleeps block the calling thread for at least
                    // three seconds. Used memory is total minus free.
                    System.gc();
                    Thread.sleep(1000);
                    System.gc();
                    Thread.sleep(1000);
                    System.gc();
                    Thread.sleep(1000);
                    System.gc();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    long usedMem = Runtime.getRuntime().totalMemory() - freeMem;
                    actrace(msg + " : USED MEMORY = " + usedMem);
                } catch (InterruptedException ex) {
                    logException(ex);
                }
            }
        }.result();
        return true;
    }

    public static String getSystemProperties() {
    	Properties pr = System.getProperties();
    	// Keys come in Hashtable order, which is unspecified.
    	Enumeration enumSystemProperties = pr.keys();
        StringBuffer sbResult = new StringBuffer("System.properties {\n");
        while (enumSystemProperties.hasMoreElements()) {
        	String strProp = (String)enumSystemProperties.nextElement();
            String strValue = pr.getProperty(strProp);
        	sbResult.append('\t').append(strProp).append('=').append(strValue).append('\n');
        }
        sbResult.append("}\n");
        return sbResult.toString();
    }
    
    public static void dumpSystemProperties() {
        actraceSimple(getSystemProperties());
    }

    /**
     * Provides simple timing functionality. (not part of the debug/assert pattern)<br>
     * Usage:<br>
     * <code>
     * Timer t = new Timer();<br>
     * // operation code...<br>
     * System.out.println(t.checkStr());<br>
     * </code>
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class Timer {
        /**
         * The timer starts at construction. m_elapsed changes only in check(), so the getters
         * return the last check and 0 before the first one.
         */
        private long m_starttime = System.currentTimeMillis();
        private long m_elapsed;

        public void start() {
            m_starttime = System.currentTimeMillis();
        }

        public long check() {
            m_elapsed = (System.currentTimeMillis() - m_starttime);
            return m_elapsed;
        }

        public String checkStr() {
            check();
            return toString();
        }

        public long getElapsedMillis() {
            return m_elapsed;
        }

        public double getElapsedSeconds() {
            // 1500 ms gives 1.5, shown as "Elapsed Time: 1.5s".
            return (double)m_elapsed / 1000.0;
        }

	    @Override
	    public String toString() {
            return "Elapsed Time: " + getElapsedSeconds() + 's';
        }
    }

    // Non-stack sensitive version of assert
    @SuppressWarnings("UnusedDeclaration")
    public static abstract class AssertBlock {
        public AssertBlock() {
            // The body runs inside the constructor, before any field initialisers of the subclass.
            // result() exists only so the expression can be an assert operand.
            run();
        }

        protected abstract void run();

        /**
         * Returns dummy true so we can do "assert new AssertBlock() { .. }.result()":
         */

        public final boolean result() {
            return true;
        }
    }

    /**
     * Reads the requested status. s_bIsDebugging instead tests whether an assert actually ran.
     */
    private static final boolean assertionsOff = !Debug.class.desiredAssertionStatus();

    /**
     * Returns the StackTraceElement that should indicate where the current
     * function was called from.
     *
     * @return calling stack trace element.
     * @see Exception#getStackTrace
     */
    public static StackTraceElement getCallingStackTraceElement() {
      StackTraceElement[] elems = new Error().getStackTrace();
      assert !assertionsOff || elems != null;
      for (StackTraceElement se : elems) {
          // Prefix match, so nested and anonymous classes such as Debug$1 are skipped too, and so
          // is any class whose name merely starts with these. Returns null if every frame matches.
          if (!se.getClassName().startsWith("com.obvivio.util.Logger") && !se.getClassName().startsWith("com.obvivio.util.Debug")) return se;
      }
      assert !assertionsOff : "Should have found a stack trace element";
      return null;
    }

    /**
     * Returns the StackTraceElement that should indicate where the current
     * function was called from.
     *
     * @param numLevels    Skip this number of levels back.
     * @return calling stack trace element.
     * @see Exception#getStackTrace
     */
    public static StackTraceElement getCallingStackTraceElement(int numLevels) {
    	// Index 0 is this method and 1 its caller. numLevels 0 therefore yields the caller's
    	// caller. An index past the stack throws ArrayIndexOutOfBoundsException.
    	return new Error().getStackTrace()[numLevels+2];
    }

    /**
     * Returns the StackTraceElements that indicate where the current
     * function was called from.
     *
     * @param numLevels    Skip this number of levels back.
     * @return calling stack trace elements.
     * @see Exception#getStackTrace
     */
    public static StackTraceElement[] getCallingStackTrace(int numLevels) {
    	// The copy starts at index numLevels+1, so 0 starts at this method's caller. A 10-frame
    	// stack with 0 gives 9 elements.
    	numLevels++;
    	StackTraceElement[] st = new Error().getStackTrace();
        StackTraceElement[] copy = new StackTraceElement[st.length - numLevels];
        System.arraycopy(st, numLevels, copy, 0, st.length-numLevels);
    	return copy;
    }

    /**
     * Prints stack trace of exception.
     * @param e Exception to print.
     * return Always true.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean printStackTrace(Throwable e) {
        e.printStackTrace();
        return true;
    }

    /**
     * Throws a "RuntimeException" if debugging.  Normally does nothing.
     *
     * @param re    The "RuntimeException" instance you want to throw.
     * @return Always true;
     */

    public static boolean throwRuntimeExceptionIfDebug(RuntimeException re) {
        // Throws only when assertions were found on at class load; otherwise this is a no-op.
        if (s_bIsDebugging) throw re;
        return true;
    }

    /**
     * Logs a method enter to finest logging if 'ea' is set.
     * @param clazz The class being entered.
     * @param method    The method being called.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean logEnterMethod(Class clazz, String method) {
        assert s_methodLogger.enter(clazz, method);
        return true;
    }

    /**
     * Logs a method enter to finest logging if 'ea' is set.
     * @param method    The method being called.
     */
    @SuppressWarnings("JavaDoc")
    protected boolean logEnterMethod(String method) {
        assert s_methodLogger.enter(this.getClass(), method);
        return true;
    }

    /**
     * Logs a method exit to finest logging if 'ea' is set.
     * @param clazz The class being exited.
     * @param method The method exited.
     */
    public static boolean logExitMethod(Class clazz, String method) {
        assert s_methodLogger.exit(clazz, method);
        return true;
    }

    /**
     * Logs a method exit to finest logging if 'ea' is set.
     * @param method The method exited.
     */
    @SuppressWarnings("JavaDoc")
    protected boolean logExitMethod(String method) {
        assert s_methodLogger.exit(this.getClass(), method);
        return true;
    }

    private static class Watcherator {
        private static Object watchee1, watchee2, watchee3, watchee4, watchee5; // Five watch points.
    }
}
