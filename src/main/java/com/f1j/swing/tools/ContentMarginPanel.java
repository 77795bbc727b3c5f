package com.f1j.swing.tools;

/**
 * A panel of a dialog that holds controls inside a margin, such as a titled group; a dialog shows
 * or hides it with its controls.
 */
public interface ContentMarginPanel
{
	public void setVisible(boolean b);
}
