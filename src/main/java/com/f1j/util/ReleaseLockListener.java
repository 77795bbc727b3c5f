package com.f1j.util;

import java.util.EventListener;

/**
 * Told when a group's lock is released.
 */
public interface ReleaseLockListener extends EventListener
{
    /**
     * Called when the lock of the group is released.
     */
    void onRelease();
}
