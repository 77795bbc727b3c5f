package com.f1j.mvc;

/**
 * A view side that a modal hook can be set on; the dialog tells it when the hook is activated,
 * deactivated or has changed.
 */
public interface ModalHookClient
{
	public ModalHook getModalHook();

	public void setModalHook(ModalHook modalHook);

	public void activated();

	public void deactivated();

	public void updated();
}
