package com.f1j.ss;

/**
 * Marks the sheet's own data of a drawing shape: its anchor among the cells and its client data.
 */
public interface ShapeClient
{
}
