/*
 * Turns every Swing document change into an AWT TextEvent for registered TextListeners, with a
 * nesting counter that mutes delivery. Each constructor registers the field on the document it
 * starts with, and insert, remove and attribute changes all funnel into fireTextEvent.
 */
package com.f1j.swing.tools;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 JPasswordField
 Posts text events to it's listeners
 */

public class JPasswordField extends javax.swing.JPasswordField implements DocumentListener {

    public JPasswordField() {
        super();
        getDocument().addDocumentListener(this);
    }

    public JPasswordField(Document doc, String txt, int columns) {
        super(doc, txt, columns);
        getDocument().addDocumentListener(this);
    }

    public JPasswordField(int columns) {
        super(columns);
        getDocument().addDocumentListener(this);
    }

    public JPasswordField(String text) {
        super(text);
        getDocument().addDocumentListener(this);
    }

    public JPasswordField(String text, int columns) {
        super(text, columns);
        getDocument().addDocumentListener(this);
    }

    public void addTextListener(TextListener l) {
        if (m_vctTextListeners==null) {
            m_vctTextListeners = new Vector(1);
            // One shared event object, created with the first listener, is reused for every
            // notification.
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
     * Calls nest: events resume only when the count is back at exactly zero, so each enterNoEvent
     * needs a matching leaveNoEvent, and an extra leave drives the count negative and keeps
     * delivery muted.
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
}
