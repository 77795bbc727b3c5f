package com.f1j.mvc;

/**
 * A drop target is the mouser of a drag that came from elsewhere: while an object is dragged over
 * the view, the controller makes the target whose hit() takes the position the forced mouser. It
 * reads the dragged object from the controller's drag source, marks where the object would land
 * in beginFocus and move, takes the mark away in endFocus, and does the drop in drop().
 */
public class DropTarget<DC extends com.f1j.impl.paint.DC> extends Mouser<DC>
{
	/**
	 * @param controller the controller the target belongs to
	 * @param cursor the cursor shown while the object is over the target
	 */
	protected DropTarget(Controller controller, short cursor)
	{
		super(controller, cursor, true);
	}

	/**
	 * Releasing the mouse over the target drops the object.
	 */
	public boolean up()
	{
		drop();
		return true;
	}

	/**
	 * Takes what is dropped. This target takes nothing.
	 */
	public void drop()
	{
	}
}
