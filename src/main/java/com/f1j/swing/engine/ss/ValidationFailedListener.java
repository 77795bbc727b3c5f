package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when an entry fails a validation rule; the listener may set the action to take through the event. Register with JBook.addValidationFailedListener.
 */
public interface ValidationFailedListener extends EventListener
{
	public void validationFailed( ValidationFailedEvent event );
}
