package com.f1j.util;

/**
 * Receives the messages of a job, for the user to see.
 */
public interface MessageListener
{
    void message(Message msg);
}
