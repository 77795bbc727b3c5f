package com.f1j.impl.paint;

/**
 * Receives PaletteImpl changes, with the first and last changed index.
 */
public interface PaletteListener {

	/**
	* Invoked to notify the listener that a palette entry has changed.
	*
	* @param event an event describing the change to the palette.
	* @see PaletteEvent
	*/
	public void modified(PaletteEvent event);


}
