package com.f1j.util;

/**
 * An AbstractContainer that is itself shared, so a copy registers its destination copy.
 */
public interface AbstractSharedContainer extends AbstractContainer, Shared {
}
