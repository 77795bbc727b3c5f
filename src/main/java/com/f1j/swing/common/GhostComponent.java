package com.f1j.swing.common;

/**
 * A Swing component that stands for no component of the views, such as a wrapper around one:
 * events from it are taken as events of the nearest component around it that is not a ghost.
 */
public interface GhostComponent
{
}
