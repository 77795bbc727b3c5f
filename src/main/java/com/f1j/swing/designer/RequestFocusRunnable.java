/*
 * Keeps a DesignFrame reference in a Runnable whose run body is empty.
 */
package com.f1j.swing.designer;

class RequestFocusRunnable implements Runnable {
    private final DesignFrame m_designFrame;

    RequestFocusRunnable(DesignFrame designFrame) {
        m_designFrame = designFrame;
    }

    public void run() {
    }
}
