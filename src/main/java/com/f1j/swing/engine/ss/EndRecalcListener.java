package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  Told when recalculation ends. Register with JBook.addEndRecalcListener.
 */
public interface EndRecalcListener extends EventListener
{
	public void endRecalc( EndRecalcEvent event );
}
