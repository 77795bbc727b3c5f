package com.f1j.ss;

/**
 * The show settings that sizing and painting read: the view settings on screen, the print
 * settings when printing. Headings are asked for the whole
 * sheet or per pane.
 */
public interface SizerInfo
{
	public boolean isShowGridLines();

	public boolean isShowRowHeading();

	public boolean isShowColHeading();

	public boolean isShowRowHeading(int nPane);

	public boolean isShowColHeading(int nPane);
}
