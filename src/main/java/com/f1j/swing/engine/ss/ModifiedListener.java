package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when the book was modified. Register with JBook.addModifiedListener.
 */
public interface ModifiedListener extends EventListener
{
	public void modified( ModifiedEvent event );
}
