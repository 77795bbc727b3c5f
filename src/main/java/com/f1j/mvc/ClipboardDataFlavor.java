package com.f1j.mvc;

/**
 * A form in which the clipboard's contents can be read. Each instance is its own flavor.
 */
public class ClipboardDataFlavor
{
	/** Plain text, read as a ClipboardString. */
	public static final ClipboardDataFlavor eStringFlavor = new ClipboardDataFlavor();

	protected ClipboardDataFlavor()
	{
	}
}
