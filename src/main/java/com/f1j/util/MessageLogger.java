package com.f1j.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the messages of the jobs of a book to the listeners that show them.
 */
public class MessageLogger
{
    private final List<MessageListener> m_listeners = new ArrayList<MessageListener>();

    public synchronized void addMessageListener(MessageListener listener)
    {
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    /**
     * Tells every listener of the message.
     */
    public void logMessage(Message msg)
    {
        MessageListener[] listeners;
        synchronized (this)
        {
            listeners = m_listeners.toArray(new MessageListener[m_listeners.size()]);
        }
        for (MessageListener listener : listeners)
            listener.message(msg);
    }
}
