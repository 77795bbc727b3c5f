/*
 * Format holders that also supply a palette and report their compatibility mode.
 */
package com.f1j.impl.paint;

import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.office.CompatibilityMode;

public interface FormatHolder<T extends FormatHolder<T>> extends com.f1j.util.FormatHolder<T>, PaletteSource {
    CompatibilityMode getCompatibilityMode();
}
