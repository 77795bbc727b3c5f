package com.f1j.swing.designer.editor;

/**
 * Told by an Editor when its definition was applied, with the object it was saved to, and when
 * the user asks to close it.
 */
public interface EditorListener<T>
{
    public void updated( T result );

    public void wantsClose();
}
