package com.f1j.swing.tools;

import com.f1j.mvc.ModalHook;
import com.f1j.mvc.ModalHookClient;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Lets a modal dialog take input from views while it is open, as a dialog that picks ranges on
 * the sheet does. While the hook is installed only the dialog and the views of its clients get
 * input, and the views only while the hook is active. The clients are told when the hook becomes
 * active or inactive and when the dialog changed what it asks for.
 */
public class DlgModalHook implements ModalHook
{
	private final SemiModalEventQueue m_queue;
	private final ArrayList<ModalHookClient> m_clients = new ArrayList<ModalHookClient>();
	private boolean m_bActive;

	public DlgModalHook(java.awt.Dialog dialog)
	{
		m_queue = new SemiModalEventQueue(dialog);
	}

	/**
	 * A client that is a component gets input while the hook is active.
	 */
	public void addModalHookClient(ModalHookClient client)
	{
		m_clients.add(client);
		if (client instanceof Component)
			m_queue.addUnblockedComponent((Component)client);
	}

	public void clearModalHookClients()
	{
		m_clients.clear();
	}

	/**
	 * Sets the hook on its clients and starts keeping the input to the dialog and the clients.
	 */
	public void install()
	{
		m_queue.install(!m_bActive);
		for (ModalHookClient client : m_clients)
			client.setModalHook(this);
	}

	public void unInstall()
	{
		for (ModalHookClient client : m_clients)
			client.setModalHook(null);
		m_queue.uninstall();
	}

	public boolean isActive()
	{
		return m_bActive;
	}

	public void setActive(boolean bActive)
	{
		if (m_bActive == bActive)
			return;
		m_bActive = bActive;
		m_queue.setBlockAll(!bActive);
		for (ModalHookClient client : m_clients)
		{
			if (bActive)
				client.activated();
			else
				client.deactivated();
		}
	}

	/**
	 * The dialog changed what it asks of the clients.
	 */
	public void updated()
	{
		for (ModalHookClient client : m_clients)
			client.updated();
	}
}
