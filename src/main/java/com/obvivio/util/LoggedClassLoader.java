/*
 * URLClassLoader that logs, at INFO through java.util.logging, the code source of each loaded
 * class its selector picks.
 */
package com.obvivio.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;

public class LoggedClassLoader extends URLClassLoader {
	
	private ClassSelector m_selector;
	
	public LoggedClassLoader(URL[] urls, ClassSelector selector, ClassLoader extensions) {
		super(urls, extensions);
		setClassSelector(selector);

	}

	/**
	 * Runs on every loadClass call, including classes found by the parent or already loaded, so
	 * one class can be logged many times; a null code source prints as "null".
	 */
	public Class loadClass (String name) throws ClassNotFoundException
	{
		Class cls = super.loadClass(name);
		if (shouldLog (cls))
			log (cls);

		return cls;
	}
	
	protected boolean shouldLog (Class cls) {
		return m_selector.selectsClass(cls);
	}

	protected void log(Class cls) {
		java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Class: " + cls.getName() + " Loaded from: " + String.valueOf(cls.getProtectionDomain().getCodeSource()));
	}

	public ClassSelector getClassSelector() {
		return m_selector;
	}
	
	public void setClassSelector(ClassSelector selector) {
		m_selector = selector;
	}
}
