/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.f1j.impl.drawing.paint;

public interface ImageAdapter {
}
