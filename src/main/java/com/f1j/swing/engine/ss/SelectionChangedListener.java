package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when the selection changed. Register with JBook.addSelectionChangedListener.
 */
public interface SelectionChangedListener extends EventListener
{
	public void selectionChanged( SelectionChangedEvent event );
}
