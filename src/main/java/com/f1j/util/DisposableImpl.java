package com.f1j.util;

/**
 * A Disposable that holds nothing that needs letting go; a base for such objects.
 */
public class DisposableImpl implements Disposable {

    public void dispose() {
    }
}
