package com.f1j.mvc;

/**
 * A hook through which a modal dialog takes over part of a view's mouse handling while it is
 * open, such as picking a range for a field of the dialog. The view asks it only while it is
 * active.
 */
public interface ModalHook
{
	public boolean isActive();
}
