package com.f1j.swing.designer.editor.jdbc;

import com.f1j.util.F1Exception;

/**
 * Listener for exception events.
 */
public interface ErrorListener
{
    /**
     * Called when exception occurs.
     *
     * @param ex    the exception thrown.
     */
    public void onException(F1Exception ex);

}
