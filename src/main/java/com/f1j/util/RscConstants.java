package com.f1j.util;

/**
 * Constants of the dialog and tool bar resources.
 */
public interface RscConstants
{
}
