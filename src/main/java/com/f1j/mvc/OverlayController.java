package com.f1j.mvc;

/**
 * The controller of an overlay view. The controller of the view under the overlay asks it for
 * mousers and drop targets first; the mouse, the keys and a dragged object are the view's.
 */
public class OverlayController extends Controller
{
	private final Controller m_parent;

	/**
	 * @param parent the controller of the view under the overlay
	 * @param view the overlay view
	 */
	public OverlayController(Controller parent, OverlayView view)
	{
		super(view);
		m_parent = parent;
	}

	/**
	 * The object dragged over the view under the overlay.
	 */
	public Object getDragSource()
	{
		return m_parent.getDragSource();
	}
}
