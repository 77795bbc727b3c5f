package com.f1j.swing.common;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Waits until an image made by the toolkit is loaded, so that it can be drawn and measured at
 * once.
 */
public class FinishImage
{
	private static final Component s_component = new Component()
	{
		public static final long serialVersionUID = 1L;
	};

	/**
	 * Returns the image when it is loaded, or null if it could not be.
	 */
	public Image finishIt(Image image)
	{
		if (image == null)
			return null;
		MediaTracker tracker = new MediaTracker(s_component);
		tracker.addImage(image, 0);
		try
		{
			tracker.waitForID(0);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return tracker.isErrorID(0) ? null : image;
	}
}
