/*
 * Resolves every URL path against one context file held per thread in an inheritable thread local,
 * with no host check and no split between absolute and relative paths. setContext must run on the
 * opening thread, or on a parent before it creates that child. With no context the path resolves
 * on its own. The enabled flag is shared by all threads and guarded by its own
 * SetEnabledPermission; while it is off, NullConnection is returned.
 */
package com.f1j.ss.resources.protocol.actuate.packaged;

import com.f1j.ss.resources.protocol.FileConnection;
import com.f1j.ss.resources.protocol.NullConnection;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.BasicPermission;
import java.security.Permission;

public class Handler extends URLStreamHandler
{
	protected URLConnection openConnection(URL u) throws IOException {
		URLConnection connection;
		if (m_enabled) {
			connection = new FileConnection(u, getContextFile());
		} else {
			connection = new NullConnection(u);
		}
		
		return connection;
	}
	
	public static void setContext(File file) {
		m_contextFile.set(file);
	}
	
	public static void clearContext() {
		m_contextFile.set(null);
	}
	
	private static File getContextFile() {
		return (File)m_contextFile.get();
	}
	
	public static boolean getEnabled() {
		return m_enabled;
	}
	
	public static void setEnabled(boolean enabled) {
		AccessController.checkPermission(m_enablePermission);
		m_enabled = enabled;
	}
	
	private static InheritableThreadLocal m_contextFile = new InheritableThreadLocal();
	private static boolean m_enabled = true;
	private static final SetEnabledPermission m_enablePermission = new SetEnabledPermission();
	
	public static class SetEnabledPermission extends BasicPermission implements Serializable {
		private static final String NAME = "enable Actuate packaged resource protocol handler";
		public SetEnabledPermission() {
			super(NAME);
		}

		/**
		 * Implies only this handler's permission class, which is distinct from the other handler's
		 * class of the same simple name.
		 */
		public boolean implies(Permission p) {
			return (p instanceof SetEnabledPermission);
		}

		public boolean equals(Object o) {
			return o instanceof SetEnabledPermission;
		}

		public String getActions() {
			return "";
		}
	}
}
