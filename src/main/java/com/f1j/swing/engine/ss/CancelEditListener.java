package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when in-cell editing is cancelled. Register with JBook.addCancelEditListener.
 */
public interface CancelEditListener extends EventListener
{
	public void cancelEdit( CancelEditEvent event );
}
