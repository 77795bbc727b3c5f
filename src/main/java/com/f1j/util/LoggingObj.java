package com.f1j.util;

/**
 * An object whose work produces messages for the user. They go to the message logger it is
 * given, usually its book's.
 */
public class LoggingObj extends Obj
{
    private MessageLogger m_logger;

    public LoggingObj()
    {
    }

    public void setMessageLogger(MessageLogger logger)
    {
        m_logger = logger;
    }

    /**
     * Passes the message to the message logger, if there is one.
     */
    public void logMessage(Message msg)
    {
        if (m_logger != null)
            m_logger.logMessage(msg);
    }
}
