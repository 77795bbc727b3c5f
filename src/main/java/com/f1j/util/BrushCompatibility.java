package com.f1j.util;

/**
 * Marks the brushes that take the part of the older fill settings.
 */
public interface BrushCompatibility {
}
