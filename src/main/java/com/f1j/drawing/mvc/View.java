/*
 * Adds no members of its own beyond those it inherits from ThemeSource.
 */
package com.f1j.drawing.mvc;

import com.f1j.impl.drawing.theme.ThemeSource;

public interface View extends ThemeSource
{
}
