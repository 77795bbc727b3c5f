package com.f1j.swing.common;

import java.awt.Cursor;
import java.util.EventListener;

/**
 * Told of an object dragged over a drop target; each method answers the cursor to show, or null
 * for the cursor of the drag.
 */
public interface DragDropListener extends EventListener
{
	public Cursor dragEnter(DragDropEvent event);

	public Cursor dragOver(DragDropEvent event);

	public Cursor dragExit(DragDropEvent event);

	public Cursor drop(DragDropEvent event);
}
