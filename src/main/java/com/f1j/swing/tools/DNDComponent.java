package com.f1j.swing.tools;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

/**
 * A component that drags and drops through a DNDManager: the manager tells it of the drag
 * gestures and drop events, asks it for the object dragged from it, and gives it the data dropped
 * on it.
 */
public interface DNDComponent
{
	/**
	 * The object a drag from the component carries, or null if nothing can be dragged.
	 */
	public Object getDragObject();

	public void onStartDrag(Object dragObj, DragGestureEvent dge);

	public void dragEnter(DropTargetDragEvent dtde);

	public void dragOver(DropTargetDragEvent dtde);

	public void dragExit(DropTargetEvent dte);

	public void drop(DropTargetDropEvent dtde);

	/**
	 * The data dropped on the component.
	 */
	public void dropTo(Object toObj);

	/**
	 * The object dragged from the component was moved elsewhere.
	 */
	public void dragFrom();
}
