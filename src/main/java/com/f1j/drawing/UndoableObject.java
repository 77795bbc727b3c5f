package com.f1j.drawing;

import com.f1j.util.Mutable;

/**
 * An object whose state an undoable drawing edit saves as a copy before the edit and puts back
 * on undo.
 */
public interface UndoableObject extends Mutable
{
    /**
     * The drawing group whose shapes the saved state holds.
     */
    public DrawingGroupImpl getDrawingGroup();
}
