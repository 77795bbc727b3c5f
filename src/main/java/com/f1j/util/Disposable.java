package com.f1j.util;

/**
 * An object that holds on to other objects or resources until it is disposed of.
 */
public interface Disposable {

    /**
     * Lets go of what the object holds. The object is not used afterwards.
     */
    void dispose();
}
