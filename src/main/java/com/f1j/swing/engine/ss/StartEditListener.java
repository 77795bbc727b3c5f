package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when in-cell editing starts; the listener may change the text or cancel the edit through the event. Register with JBook.addStartEditListener.
 */
public interface StartEditListener extends EventListener
{
	public void startEdit( StartEditEvent event );
}
