/*
 * Wrapper over java.util.logging that tags each message with the calling source location and
 * formats exception chains into one multi-line record. Each public logging method checks the level
 * first, then finds the caller by scanning a fresh stack trace past this class, Debug and any
 * subclass. Every public method returns true, so calls can be written as assert statements and
 * skipped entirely when assertions are disabled. The underlying logger is looked up lazily by
 * name.
 */
package com.obvivio.util;

import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.sql.SQLException;

public class Logger {
    /**
     * Numbered label: each toString call increments the counter first, so a new Label("step")
     * prints "1 step", then "2 step".
     */
    public static class Label {
        int m_iValue;
        final String m_strLabel;

        public Label(String strLabel) {
            m_strLabel = strLabel;
        }

        public String toString() {
            return Integer.toString(++m_iValue) + ' ' + m_strLabel;
        }
    }

    /**
     * Each call builds a new wrapper; java.util.logging returns its logger for the name, so
     * wrappers with one name share configuration.
     */
    public static Logger getDefaultLogger() {
        return new Logger("com.obvivio");
    }

    public static Logger getPackageLogger(String strPackageName) {
        return new Logger(strPackageName);
    }

    public static Logger getPackageLogger(Class classOfPackage) {
        return new Logger(classOfPackage.getPackage().getName());
    }

    protected Logger(String strName) {
        m_strName = strName;
    }

    protected Logger() {
        this(null);
    }

    /**
     * A null name makes this use the package of the runtime class, which for a subclass is the
     * subclass's package.
     */
    protected java.util.logging.Logger getLogger() {
        if (m_logger == null) {
            m_logger = java.util.logging.Logger.getLogger(m_strName == null ? getClass().getPackage().getName() : m_strName);
        }

        return m_logger;
    }

    /**
     * Level used by trace and isTrace; subclasses can override it to move trace output.
     */
    protected java.util.logging.Level getTraceLevel() {
        return java.util.logging.Level.FINE;
    }

    /**
     * The caller lookup runs only inside the FINER check, so the stack capture is skipped when
     * FINER is off.
     */
    public boolean entering() {
        if (isFiner()) {
            final StackTraceElement stackTraceElement = getCallingStackTraceElement();
            getLogger().entering(stackTraceElement.getClassName(), stackTraceElement.getMethodName());
        }
        return true;
    }

    public boolean entering(Object objParam) {
        if (isFiner()) {
            final StackTraceElement stackTraceElement = getCallingStackTraceElement();
            getLogger().entering(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), objParam);
        }
        return true;
    }

    /**
     * Passes the array as separate record parameters, where the single-object overload would log
     * the array as one value.
     */
    public boolean entering(Object objParams[]) {
        if (isFiner()) {
            final StackTraceElement stackTraceElement = getCallingStackTraceElement();
            getLogger().entering(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), objParams);
        }
        return true;
    }

    public boolean exiting() {
        if (isFiner()) {
            final StackTraceElement stackTraceElement = getCallingStackTraceElement();
            getLogger().exiting(stackTraceElement.getClassName(), stackTraceElement.getMethodName());
        }
        return true;
    }

    public boolean exiting(boolean bValue) {
        if (isFiner()) {
            final StackTraceElement stackTraceElement = getCallingStackTraceElement();
            getLogger().exiting(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), Boolean.valueOf(bValue));
        }
        return true;
    }

    public boolean exiting(int iValue) {
        if (isFiner()) {
            final StackTraceElement stackTraceElement = getCallingStackTraceElement();
            getLogger().exiting(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), new Integer(iValue));
        }
        return true;
    }

    public boolean exiting(Object objResult) {
        if (isFiner()) {
            final StackTraceElement stackTraceElement = getCallingStackTraceElement();
            getLogger().exiting(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), objResult);
        }
        return true;
    }

    /**
     * throwing and dumpDebugInfo are aliases of logException and log at WARNING, not FINER.
     */
    public boolean throwing(Throwable throwable) {
        return logException(throwable);
    }

    public boolean throwing(Throwable throwable, String strMessage) {
        return logException(throwable, strMessage);
    }

    public boolean config(String str) {
        if (isConfig())
            getLogger().config(formatMessage(str));
        return true;
    }

    public boolean dumpDebugInfo(Throwable throwable) {
        return logException(throwable);
    }

    public boolean dumpDebugInfo(Throwable throwable, String strMessage) {
        return logException(throwable, strMessage);
    }

    public boolean logException(Throwable throwable) {
        return logException(throwable, null);
    }

    public boolean logException(Throwable throwable, String strMessage) {
        return logException(throwable, strMessage, false);
    }

    /**
     * The null check and the WARNING check come first, so nothing is formatted otherwise; the flag
     * selects the short header for F1Exception in getStackTraceString.
     */
    private boolean logException(Throwable throwable, String strMessage, boolean bShortStackTrace) {
        if (throwable != null && isWarning())
            getLogger().log(
                    java.util.logging.Level.WARNING,
                    formatException(throwable, strMessage, getCallingStackTraceElement(), bShortStackTrace));

        return true;
    }

    /**
     * Follows the cause first; only when there is none, or it is the throwable itself, does an
     * SQLException yield its next chained exception. Returns null at the end of the chain.
     */
    private static Throwable getNextException(final Throwable throwable) {
        final Throwable causingException = throwable.getCause();

        if (causingException != null && causingException != throwable) {
            return causingException;
        } else {
            if (throwable instanceof SQLException) {
                return ((SQLException) throwable).getNextException();
            }
        }

        return null;
    }

    /**
     * Example: 2 parent levels, 1 stack line, 5 frames gives a header indented two tabs, one "at"
     * frame at three tabs, then "..." at three tabs. iStackLines of zero or less prints every
     * frame; with bShortStackTrace an F1Exception header shows only its class name, dropping the
     * message.
     */
    private static String getStackTraceString(int iParentLevels, int iStackLines, Throwable throwable, boolean bShortStackTrace) {
        String strTrace = "";

        for (int iTabs = 0; iTabs < iParentLevels; ++iTabs) {
            strTrace += '\t';
        }

        String strTab = strTrace + '\t';

        strTrace += bShortStackTrace && throwable instanceof F1Exception ? throwable.getClass().getName() : throwable.toString();

        StackTraceElement stackTrace[] = throwable.getStackTrace();

        if (stackTrace != null) {
            if (iStackLines <= 0) {
                iStackLines = stackTrace.length;
            }

            for (int iStackTrace = 0; iStackTrace < iStackLines && iStackTrace < stackTrace.length; ++iStackTrace) {
                final StackTraceElement stackTraceElement = stackTrace[iStackTrace];
                strTrace += s_strEOL + strTab + "at " + stackTraceElement.toString();
            }

            if (iStackLines < stackTrace.length) {
                strTrace += s_strEOL + strTab + "...";
            }
        }

        return strTrace;
    }

    /**
     * Walks the chain from getNextException, one level deeper per link: each exception that has a
     * successor prints its header and top frame, the last one its full trace. For A caused by B: A
     * at one tab with one frame and "...", then B at two tabs with all frames.
     */
    static String formatException(Throwable throwable, String strMessage, StackTraceElement stackTraceElement, boolean bShortStackTrace) {
        String strBuffer = "Logged exception at " + stackTraceElement.toString();
        strBuffer += s_strEOL
                + "== EXCEPTION ===============================================================================";

        if (StringHelpers.isNotNullOrEmpty(strMessage)) {
            strBuffer += s_strEOL + strMessage;
        }

        for (int iParentLevel = 0; throwable != null; ++iParentLevel) {
            final Throwable nextException = getNextException(throwable);
            strBuffer += s_strEOL
                    + getStackTraceString(iParentLevel + 1, nextException == null ? 0 : 1, throwable, bShortStackTrace);
            throwable = nextException;
        }

        strBuffer += s_strEOL + "============================================================================================";
        return strBuffer;
    }

    private StackTraceElement getCallingStackTraceElement() {
        // A new Error captures the current stack without being thrown.
        final Throwable throwable = new Error();
        final StackTraceElement stackTraceElements[] = throwable.getStackTrace();

        assert stackTraceElements != null;

        for (final StackTraceElement stackTraceElement : stackTraceElements) {
            final String className = stackTraceElement.getClassName();

            // Prefix matching also skips nested and anonymous classes of Logger, such as the block
            // in logMemory, and of any subclass, so the first frame left is the code that called
            // the logging API.
            if (!className.startsWith("com.obvivio.util.Logger") && !stackTraceElement.getClassName().startsWith("com.obvivio.util.Debug")
                    && !className.startsWith(getClass().getName())) {
                return stackTraceElement;
            }
        }

        assert false : "Should have found a stack trace element";
        return null;
    }

    /**
     * Logs only the root cause, with the short header for F1Exception; the outer exceptions and
     * their messages are dropped.
     */
    public boolean threadSafeLogException(Throwable throwable) {
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }

        return logException(throwable, null, true);
    }

    /**
     * A null message becomes "trace()"; with a caller frame it reads "trace() at " followed by
     * that frame's text.
     */
    private static String formatMessage(String strMessage, StackTraceElement stackTraceElement) {
        if (strMessage == null)
            strMessage = "trace()";
        if (stackTraceElement != null)
            strMessage += " at " + stackTraceElement.toString();
        return strMessage;
    }

    private String formatMessage(String strMessage) {
        return formatMessage(strMessage, getCallingStackTraceElement());
    }

    /**
     * Logs at getTraceLevel, FINE unless overridden, so trace and fine differ only through a
     * subclass.
     */
    public boolean trace(String strMessage) {
        if (isTrace())
            getLogger().log(getTraceLevel(), formatMessage(strMessage));
        return true;
    }

    public boolean warning(String strMessage) {
        if (isWarning())
            getLogger().warning(formatMessage(strMessage));
        return true;
    }

    public boolean severe(String strMessage) {
        if (isSevere())
            getLogger().severe(formatMessage(strMessage));
        return true;
    }

    public boolean info(String strMessage) {
        if (isInfo())
            getLogger().info(formatMessage(strMessage));
        return true;
    }

    public boolean fine(String strMessage) {
        if (isFine())
            getLogger().fine(formatMessage(strMessage));
        return true;
    }

    public boolean finer(String strMessage) {
        if (isFiner())
            getLogger().finer(formatMessage(strMessage));
        return true;
    }

    public boolean finest(String strMessage) {
        if (isFinest())
            getLogger().finest(formatMessage(strMessage));
        return true;
    }

    public boolean isTrace() {
        return getLogger().isLoggable(getTraceLevel());
    }

    public boolean isConfig() {
        return getLogger().isLoggable(java.util.logging.Level.CONFIG);
    }

    public boolean isFinest() {
        return getLogger().isLoggable(java.util.logging.Level.FINEST);
    }

    public boolean isFiner() {
        return getLogger().isLoggable(java.util.logging.Level.FINER);
    }

    public boolean isFine() {
        return getLogger().isLoggable(java.util.logging.Level.FINE);
    }

    public boolean isInfo() {
        return getLogger().isLoggable(java.util.logging.Level.INFO);
    }

    public boolean isSevere() {
        return getLogger().isLoggable(java.util.logging.Level.SEVERE);
    }

    public boolean isWarning() {
        return getLogger().isLoggable(java.util.logging.Level.WARNING);
    }

    /**
     * Requests collection three times, then waits 1.2 s. An interruption is logged and the
     * thread's interrupt flag is restored.
     */
    private void gc() {
        System.gc();
        System.gc();
        System.gc();

        try {
            Thread.sleep(1200);
        } catch (InterruptedException ex) {
            logException(ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The message and the caller lookup sit inside the assert, so with assertions off nothing is
     * built; the inner call always yields true, keeping the assert from firing.
     */
    public boolean logMemory() {
        assert logMemory("Logged memory at " + getCallingStackTraceElement().toString());
        return true;
    }

    public boolean logMemory(final String strTitle) {
        // Only runs when assertions are enabled
        assert new Debug.AssertBlock() {

            @Override
            protected void run() {
                // Three gc calls, each sleeping 1.2 s, hold the thread at least 3.6 s before
                // measuring.
                if (isFinest()) {
                    try {
                        gc();
                        gc();
                        gc();

                        long lMaximumMemory = Runtime.getRuntime().maxMemory();
                        long lFreeMemory = Runtime.getRuntime().freeMemory();
                        long lTotalMemory = Runtime.getRuntime().totalMemory();

                        String strMessage = strTitle + s_strEOL;
                        strMessage += "** MEMORY *********************************************************************************************" + s_strEOL;
                        strMessage += "\tMaximum : " + getMegaBytes(lMaximumMemory) + s_strEOL;
                        strMessage += "\t  Total : " + getMegaBytes(lTotalMemory) + s_strEOL;
                        strMessage += "\t   Free : " + getMegaBytes(lFreeMemory) + s_strEOL;
                        // Used is total minus free, the heap currently occupied out of what has
                        // been reserved; maximum is the ceiling the heap may grow to.
                        strMessage += "\t   Used : " + getMegaBytes(lTotalMemory - lFreeMemory) + s_strEOL;
                        strMessage += "*******************************************************************************************************";
                        getLogger().finest(strMessage);
                    } catch (Throwable throwable) {
                        logException(throwable);
                    }
                }
            }
        }.result();
        return true;
    }

    private static String getMegaBytes(long lBytes) {
        // Rounds to two decimals: 1,000,000 bytes is 0.9537 MB, times 100 plus 0.5 is 95.87,
        // truncated to 95, giving "0.95MB".
        return Double.toString((int) ((lBytes / (1024.0 * 1024.0) * 100) + 0.5) / 100.0) + "MB";
    }

    private final String m_strName;
    /**
     * Filled lazily by getLogger.
     */
    private java.util.logging.Logger m_logger;
    /**
     * Platform line separator used between lines of multi-line records.
     */
    private static final String s_strEOL = System.getProperty("line.separator");
}
