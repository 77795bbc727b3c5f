/*
 * Marker type for images; it declares no methods.
 */
package com.f1j.impl.paint;

public interface Image
{
}
