package com.f1j.util;

/**
 * A container that is shareable itself and copies its elements along with it.
 */
public interface ShareableContainer<T extends ShareableContainer<T>> extends Shareable<T, T, T>, CopyableContainer<T>
{
}
