package com.f1j.util;

/**
 * Lets a value that is not Disposable go where a Disposable is asked for. The value stays its
 * owner's: dispose only lets go of the reference, it does not dispose of the value.
 */
public class DisposableWrapper<T> implements Disposable {

    public T value;

    public DisposableWrapper(final T value) {
        this.value = value;
    }

    public void dispose() {
        value = null;
    }
}
