package com.f1j.ss;

import com.f1j.ui.drawing.MFTextArea;

/**
 * An edit in progress in a view, as the view keeps it while the edit lasts.
 */
public interface EditInfo
{
	/**
	 * True when the edit is of a cell's contents.
	 */
	boolean isCellEdit();

	/**
	 * The text area the edit is typed into.
	 */
	MFTextArea getMFTextArea();
}
