package com.f1j.ui.mvc;

import java.util.EventListener;

/**
 * Told of the UI events of a view, such as a right click on a cell or a double click on a tab.
 */
public interface UIListener extends EventListener
{
	public void actionPerformed(UIEvent event);
}
