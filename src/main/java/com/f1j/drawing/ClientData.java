package com.f1j.drawing;

import com.f1j.util.Mutable;

/**
 * Data the drawing's client keeps with a shape, such as the object record of a sheet's control.
 * It is copied along with the shape.
 */
public interface ClientData extends Mutable
{
}
