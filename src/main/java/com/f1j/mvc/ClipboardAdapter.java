package com.f1j.mvc;

/**
 * The platform's clipboard as the views use it: they put what they copy on it, read it back in a
 * flavor, and clear it once a cut has been pasted.
 */
public abstract class ClipboardAdapter
{
	public abstract void setContents(Object contents);

	/**
	 * The contents in the flavor, or null if the clipboard holds none in it.
	 */
	public abstract Object getContents(ClipboardDataFlavor flavor);

	public abstract void clearContents();
}
