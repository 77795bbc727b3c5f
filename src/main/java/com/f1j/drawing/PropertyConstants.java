package com.f1j.drawing;

/**
 * Constants of the shape property tables. The property IDs are written out as numbers where they
 * are used, so none stand here.
 */
public interface PropertyConstants
{
}
