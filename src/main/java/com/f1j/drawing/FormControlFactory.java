/*
 * Creates form controls at an anchor; the size methods fill in the Point passed.
 */
package com.f1j.drawing;

import com.f1j.impl.paint.Point;

public interface FormControlFactory
{
    FormControl createFormControl(ClientAnchor anchor);
    void getMinimumSize(Point size);
    void getSnapSize(Point size);
}
