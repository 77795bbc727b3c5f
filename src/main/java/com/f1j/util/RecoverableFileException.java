package com.f1j.util;

/**
 * Thrown when a file holds damage that a second read can get around. The cookie tells that
 * second read what to do differently.
 */
public class RecoverableFileException extends InvalidFileException
{
    /** what the second read is handed */
    private final Object m_cookie;

    /**
     * Constructs the exception.
     * @param cookie tells the next read which damage to get around
     */
    public RecoverableFileException(Object cookie)
    {
        m_cookie = cookie;
    }

    /**
     * Returns the cookie given when this exception was made.
     */
    public Object getCookie()
    {
        return m_cookie;
    }
}
