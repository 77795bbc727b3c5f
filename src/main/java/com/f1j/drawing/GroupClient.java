package com.f1j.drawing;

import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.CopyInfo;

/**
 * The owner of a drawing group, such as a book. It gives the group its palette, theme and color
 * scheme, takes part in undo, and makes the owner a drawing is copied to on the clipboard.
 */
public interface GroupClient extends ThemeSource
{
    /**
     * The object whose state an undoable edit saves, or null when the client takes no part in undo.
     */
    public UndoableObject getUndoableObject();

    public UndoClient getUndoClient(UndoableEdit undoableEdit);

    /**
     * Makes the client that owns a copy of the drawing on the clipboard.
     */
    public GroupClient makeDrawingClipboardInstance(DrawingImpl drawing, CopyInfo copyInfo);

    public CompatibilityMode getCompatibilityMode();
}
