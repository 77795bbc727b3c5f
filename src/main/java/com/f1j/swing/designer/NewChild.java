/*
 * Runs either of two actions through the Designer singleton: making a given JBook visible, or
 * opening a set of files from the initiating frame. The constructor leaves the other input null,
 * which picks the path.
 */
package com.f1j.swing.designer;

import com.f1j.swing.engine.ss.JBook;

public class NewChild implements Runnable {
	private JBook m_jBook;

	private String[] m_fileNames;

	private DesignFrame m_initiatingFrame;

	public NewChild(DesignFrame initiatingFrame, JBook jBook) {
		m_jBook = jBook;
		m_fileNames = null;
		m_initiatingFrame = initiatingFrame;
	}

	public NewChild(DesignFrame initiatingFrame, String[] fileNames) {
		m_jBook = null;
		m_fileNames = fileNames;
		m_initiatingFrame = initiatingFrame;
	}

	public void run() {
		if (m_jBook != null) {
			Designer.getInstance().ensureJBookIsVisible(m_jBook, true);
		} else {
			Designer.getInstance().ensureFilesAreVisible(m_initiatingFrame,
					m_fileNames, (short) 20);
		}
	}
}
