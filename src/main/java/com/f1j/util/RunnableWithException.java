package com.f1j.util;

/**
 * A job whose run may throw.
 */
public interface RunnableWithException
{
    void run() throws Exception;
}
