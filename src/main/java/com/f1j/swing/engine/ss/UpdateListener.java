package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when the view is updated. Register with JBook.addUpdateListener.
 */
public interface UpdateListener extends EventListener
{
	public void update( UpdateEvent event );
}
