/*
 * Resolves URLs of this scheme to local files for the current thread: a path starting with "/"
 * against a root directory, any other path against root plus sublocation. Root, sublocation and
 * the combined file live in inheritable thread locals, so threads created afterwards start with
 * the creating thread's values. The enabled flag is one static for all threads, and changing it
 * needs SetEnabledPermission. While disabled, every URL gets a NullConnection.
 */
package com.f1j.ss.resources.protocol.actuate;

import com.f1j.ss.resources.protocol.FileConnection;
import com.f1j.ss.resources.protocol.NullConnection;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.BasicPermission;
import java.security.Permission;

public class Handler extends URLStreamHandler
{
	protected URLConnection openConnection(URL u) throws IOException {
		URLConnection connection;
		if (m_enabled) {
			// Any host, as in a URL with an authority part, is rejected before any file is looked
			// up.
			if (u.getHost().length() > 0) {
				throw new UnknownHostException("Host: " + u.getHost() + " not found because this handler does not support specifying the host");
			}
			
			if (u.getPath().startsWith("/")) {
				// Try to find the resource with absolute paths from the root.
				connection = new FileConnection(u, getRoot());
			} else {
				// Try to find the resource from the current context.
				connection = new FileConnection(u, getSublocationFile());
			}
		} else {
			connection = new NullConnection(u);
		}
		
		return connection;
	}
	
	/**
	 * Both setters recompute the combined file from the stored other half, so they may be called
	 * in either order. A null sublocation counts as empty, which gives the root path.
	 */
	public static void setRoot(File root) {
		m_root.set(root);
		setSublocationFile(new File(getRoot(), getSublocation()));
	}
	
	public static void setSublocation(String sublocation) {
		m_sublocation.set(sublocation);
		setSublocationFile(new File(getRoot(), sublocation));
	}
	
	public static void clearContext() {
		m_root.set(null);
		m_sublocation.set(null);
	}
	
	public static boolean getEnabled() {
		return m_enabled;
	}
	
	public static void setEnabled(boolean enabled) {
		AccessController.checkPermission(m_enablePermission);
		m_enabled = enabled;
	}
	
	private static File getRoot() {
		return (File)m_root.get();
	}
	
	private static String getSublocation() {
		String sublocation = (String)m_sublocation.get();
		if (sublocation == null) {
			sublocation = "";
		}
		
		return sublocation;
	}
	
	private static File getSublocationFile() {
		return (File)m_sublocationFile.get();
	}
	
	private static void setSublocationFile(File f) {
		m_sublocationFile.set(f);
	}
	
	private static InheritableThreadLocal m_root = new InheritableThreadLocal();
	private static InheritableThreadLocal m_sublocation = new InheritableThreadLocal();
	private static InheritableThreadLocal m_sublocationFile = new InheritableThreadLocal();
	private static boolean m_enabled = true;
	private static final SetEnabledPermission m_enablePermission = new SetEnabledPermission();
	
	/**
	 * Any instance implies and equals any other, so granting one permits setEnabled.
	 */
	public static class SetEnabledPermission extends BasicPermission implements Serializable {
		private static final String NAME = "enable Actuate protocol handler";
		public SetEnabledPermission() {
			super(NAME);
		}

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
