package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when recalculation starts. Register with JBook.addStartRecalcListener.
 */
public interface StartRecalcListener extends EventListener
{
	public void startRecalc( StartRecalcEvent event );
}
