/*
 * Text field that passes its document's changes on to AWT TextListeners, with a nesting counter
 * that mutes delivery, and recolours itself from look-and-feel defaults when enabled or disabled.
 * Its sizing fixes the height to a standard dialog-unit box and never lets the width fall below
 * it. Minimum equals preferred, and a hidden field claims no space.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 JTextField
 Posts text events to it's listeners
 */

public class JTextField extends javax.swing.JTextField implements DocumentListener, TextControl {

    public JTextField() {
        super();
        getDocument().addDocumentListener(this);
    }

    public JTextField(Document doc, String txt, int columns) {
        super(doc, txt, columns);
        getDocument().addDocumentListener(this);
    }

    public JTextField(int columns) {
        super(columns);
        getDocument().addDocumentListener(this);
    }

    public JTextField(String text) {
        super(text);
        getDocument().addDocumentListener(this);
    }

    public JTextField(String text, int columns) {
        super(text, columns);
        getDocument().addDocumentListener(this);
    }

    public void addTextListener(TextListener l) {
        if (m_vctTextListeners==null) {
            m_vctTextListeners = new Vector(1);
            // The single TextEvent built here is reused for every notification.
            m_evtText = new TextEvent(this,TextEvent.TEXT_VALUE_CHANGED);
        }
        m_vctTextListeners.addElement(l);
    }

    public void removeTextListener(TextListener l) {
        if (m_vctTextListeners!=null)
            m_vctTextListeners.removeElement(l);
    }
    
    private int m_nNoEvent = 0;
    
    /**
     * Mute calls nest; delivery resumes only when the count is exactly zero again, so pair each
     * enterNoEvent with a leaveNoEvent.
     */
    public int enterNoEvent() { return ++m_nNoEvent; }
    public int leaveNoEvent() { return --m_nNoEvent; }
    
    TextEvent m_evtText=null;
    Vector m_vctTextListeners=null;

    void fireTextEvent() {
        // Null entries are skipped, and nothing fires before a listener has been added.
        if (m_nNoEvent==0 && m_vctTextListeners!=null && m_vctTextListeners.size() > 0) 
            for (int iter = 0; iter < m_vctTextListeners.size(); iter++) 
                if (m_vctTextListeners.elementAt(iter) != null)
				    ((TextListener)m_vctTextListeners.elementAt(iter)).textValueChanged(m_evtText);
    }

	public void insertUpdate(DocumentEvent e) {
        fireTextEvent();
    }

	public void removeUpdate(DocumentEvent e) {
        fireTextEvent();
    } 

	public void changedUpdate(DocumentEvent e) {
        fireTextEvent();
    } 
    
	/**
	 * Read once when the class initializes, so a later look-and-feel change does not reach these
	 * colours.
	 */
	private static Color enabledForeground    = UIManager.getLookAndFeel().getDefaults().getColor("TextField.foreground");
    private static Color enabledBackground    = UIManager.getLookAndFeel().getDefaults().getColor("TextField.background");
    private static Color disabledForeground   = UIManager.getLookAndFeel().getDefaults().getColor("Label.disabledForeground");
    private static Color disabledBackground   = UIManager.getLookAndFeel().getDefaults().getColor("Label.background");

    public void setEnabled( boolean bEnable ) {
        super.setEnabled(bEnable);
        // Each call overwrites any foreground and background set elsewhere with these defaults.
        setForeground(bEnable ? enabledForeground : disabledForeground);
        setBackground(bEnable ? enabledBackground : disabledBackground);
    }
    
    Dimension m_standardSize;
    void checkStandardSize() {
        if (m_standardSize == null) {
            // Computed once; if it comes back null, getPreferredSize falls back to Swing's size
            // and retries on the next call.
            m_standardSize = DlgUnits.dlusToPixels(this,new Dimension(6,12));
        }
    }

    public Dimension getMinimumSize() {
		return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        checkStandardSize();
        if (!isVisible())
            return new Dimension(0, 0);
        Dimension actualSize = super.getPreferredSize();
        if (m_standardSize==null)
            return actualSize;
        // Height always comes from the standard box, and width is the wider of the two: a standard
        // 9x20 with a Swing preferred size of 150x22 yields 150x20.
        Dimension stdSize = new Dimension(m_standardSize);
        if (actualSize.width > stdSize.width)
            stdSize.width = actualSize.width;
        return stdSize;
    }

    public Dimension getMaximumSize() {
        // Since the preferred height is zero while hidden, a hidden field also reports zero
        // maximum height.
        return new Dimension(super.getMaximumSize().width,
                             getPreferredSize().height);
    }
}
