package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when in-cell editing ends; the listener may change the text or cancel the edit through the event. Register with JBook.addEndEditListener.
 */
public interface EndEditListener extends EventListener
{
	public void endEdit( EndEditEvent event );
}
