package com.f1j.util;

/**
 * An object whose events reach their listeners through mediators.
 */
public interface EventSource {

    MediatedListenerList getListenerList();
}
