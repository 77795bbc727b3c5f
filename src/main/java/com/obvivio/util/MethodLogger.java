package com.obvivio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Prints an indented per-thread trace of method entries and exits with elapsed time. enter and
 * exit run their work inside assert, so nothing is logged when assertions are disabled.
 */
public class MethodLogger {
    /**
     * Keeps track of meta information about the method instances.
     */
    private static class MethodInstance {
        /**
         * Fully qualified method call
         */
        private final String m_strMethod;
        /**
         * Time method entered
         */
        private final long m_lStartTime;

        /**
         * Construct a new method instance.
         *
         * @param strMethod fully qualified method
         */
        private MethodInstance(final String strMethod) {
            m_strMethod = strMethod;
            // Wall-clock milliseconds. The elapsed time printed on exit is the difference of two
            // readings of this clock.
            m_lStartTime = System.currentTimeMillis();
        }

    }

    /**
     * Set the logger to use for this
     */
    private java.util.logging.Logger m_logger;

    /**
     * Constructor
     */
    private MethodLogger(
            final java.util.logging.Logger logger) {
        m_logger = logger;
    }

    /**
     * set the Logger
     *
     * @return the formerly set one
     */
    public java.util.logging.Logger setLogger(final java.util.logging.Logger logger) {
        // Returns the previous logger so a caller can restore it. A null logger sends output to
        // standard out.
        final java.util.logging.Logger rc = m_logger;
        m_logger = logger;
        return rc;
    }

    /**
     * Mapping of threads and their method instances
     */
    private final HashMap<String, ArrayList<MethodInstance>> m_hash = new HashMap();


    /**
     * Method to indicate that the thread is entering subroutine. Should be called
     * within an assert clause.
     *
     * @param cls    Class method enters
     * @param strMtd Method
     * @return true. This is needed for assert compliance;
     */
    public boolean enter(final Class cls, final String strMtd) {
        // Logging runs only when assertions are enabled. The method still returns true so an
        // enclosing assert never fails.
        assert logEnter(Thread.currentThread().getName(),
                                          cls.getName(), strMtd);
        return true;
    }

    /**
     * Method to indicate that the thread is exiting a subroutine. Should be called
     * within an assert clause.
     *
     * @param cls    class exiting from
     * @param strMtd method
     * @return true. This is needed for assert compliance;
     */
    public boolean exit(final Class cls, final String strMtd) {
        assert logExit(Thread.currentThread().getName(),
                                         cls.getName(), strMtd);
        return true;
    }

    /**
     * Controls the final prtinout of the log information
     *
     * @param nLevel  the level of the information in the stack
     * @param strText text describing the noise to print
     */
    private void log(final int nLevel, String strText) {
        assert strText != null;
        //format level
        for (int i = 0; i < nLevel; ++i) {
            // Three spaces per nesting level, so level 2 is indented by six spaces.
            strText = "   " + strText;
        }
        //do the prtinout
        if (m_logger == null) {
            System.out.println(strText);
        }
        else {
            m_logger.finest(strText);
        }
    }

    /**
     * Utility method used to prepare the staircase format of the entry
     *
     * @param strThread Thread method was called in
     * @param strClass  Class method was in
     * @param strMtd    Method of the call
     */
    private boolean logEnter(final String strThread, final String strClass,
                                 final String strMtd) {
        // When FINEST would be discarded, nothing is pushed. logExit tests the same condition, so
        // entries and exits stay paired while the level is unchanged.
        if (m_logger != null && !m_logger.isLoggable(Level.FINEST))
        {
            return true;
        }
        ArrayList alInstances;
        //get an instance of the mehtod stack for that thread
        synchronized (m_hash) {
            alInstances = m_hash.get(strThread);
            if (alInstances == null) {
                alInstances = new ArrayList();
                m_hash.put(strThread, alInstances);
            }
        }
        //create a fully qualified name of the method being called.
        final String strMethod = strClass + "." + strMtd;

        //add it to our stack
        alInstances.add(new MethodInstance(strMethod));
        //send this method to be logged
        log(alInstances.size() - 1, "-> " +
                                    strThread + "-" +
                                    strMethod);
        return true;
    }

    /**
     * Utility method used to prepare the staircase format of the entry
     *
     * @param strThread Thread method was called in
     * @param strClass  Class method was in
     * @param strMtd    Method of the call
     */
    private boolean logExit(final String strThread, final String strClass,
                                final String strMtd) {

        if (m_logger != null && !m_logger.isLoggable(Level.FINEST))
        {
            return true;
        }
        //get the exit time of the method
        final long lTime = System.currentTimeMillis();
        ArrayList alInstances;
        //get an instance of the mehtod stack for that thread
        synchronized (m_hash) {
            alInstances = m_hash.get(strThread);
        }
        // An exit with no earlier entry on this thread fails this assertion.
        assert alInstances != null : "Couldn't find list for " + strThread;
        //get the fully qualified method name
        final String strMethod = strClass + "." + strMtd;
        //get the last called method
        final int nIndex = alInstances.size() - 1;
        // The innermost open call is the last element of the list.
        final MethodInstance miInst = (MethodInstance) alInstances.get(nIndex);
        //compare it to the one we're being called with
        assert miInst.m_strMethod.equals(strMethod) :
                "Exit mismatch " + miInst.m_strMethod + " != " + strMethod;

        //remove it from
        alInstances.remove(nIndex);

        //Print out the data
        log(nIndex, "<- " +
                    strThread + "-" +
                    strMethod + "(" + (lTime - miInst.m_lStartTime) + " ms.)");
        return true;
    }

    /**
     * Get a logging instance back
     *
     * @param logger the logger to use for printing out the messages.
     * @return a method logging instance
     */
    public static MethodLogger getInstance(final java.util.logging.Logger logger) {
        // Each call returns a new instance with its own call stacks.
        return new MethodLogger(logger);
    }
}
