/*
 * Hook that may adjust a proposed text-area rectangle in place.
 */
package com.f1j.ui.drawing;

import com.f1j.impl.paint.Rectangle;

public interface MFTextAreaSizerIF
{
    boolean sizeTextArea (Rectangle rctOld);
}
