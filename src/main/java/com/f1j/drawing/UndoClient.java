package com.f1j.drawing;

/**
 * The side of a drawing undo that belongs to the owner of the drawing group, such as a book. The
 * group client makes one for each undoable edit.
 */
public interface UndoClient
{
}
