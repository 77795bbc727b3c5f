package com.f1j.drawing;

/**
 * Position of a shape as the public API gives it. The drawing's client makes it from a client
 * anchor and turns it back into one, so its content is the client's own.
 */
public interface ShapeAnchor
{
}
