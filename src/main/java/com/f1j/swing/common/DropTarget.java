package com.f1j.swing.common;

import java.awt.Cursor;
import java.awt.Point;

/**
 * A component of the views that objects dragged with the DnDManager can be dropped on. The
 * manager hands it the drag events; it passes them to its listeners and answers the cursor to
 * show.
 */
public interface DropTarget
{
	public void addDragDropListener(DragDropListener listener);

	public void removeDragDropListener(DragDropListener listener);

	public Cursor processDragDropEvent(DragDropEvent event);

	public Point getLocationOnScreen();
}
