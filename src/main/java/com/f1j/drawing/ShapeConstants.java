package com.f1j.drawing;

/**
 * Constants shared by the shape classes. The shape and selection codes are written out as numbers
 * where they are used, so none stand here.
 */
public interface ShapeConstants
{
}
