/*
 * Format holder that also supplies a theme and reports its drawing group.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.impl.drawing.theme.ThemeSource;

public interface FormatHolder<T extends FormatHolder<T>> extends com.f1j.impl.paint.FormatHolder<T>, ThemeSource {
   DrawingGroupImpl getDrawingGroup();
}
