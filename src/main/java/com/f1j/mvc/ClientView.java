package com.f1j.mvc;

import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.Lockable;

/**
 * What a view shows of itself to the objects it hosts: its adapter, its palette, its lock and its
 * GUI updates.
 */
public interface ClientView extends Lockable, PaletteSource
{
	public Adapter getAdapter();

	public void updateGUILater();
}
