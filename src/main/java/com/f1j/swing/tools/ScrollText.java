/*
 * Wraps a word-wrapping text area in a scroll pane and forwards text, caret, listener, focus, font
 * and editability calls to it. The inner area can also draw vertical marker lines at given
 * character columns, spacing them by the pixel width of the letter "a" in the current font. An
 * optional ColumnRuler can be set as the scroll pane's column header.
 */
package com.f1j.swing.tools;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

/**
 * This class implements a scrolling text area.
 */

public class ScrollText extends JScrollPane implements TextControl
{
    /**
     * This class implements a scroll text area
     */
    
    public class ScrollTextArea extends JTextArea {

        /**
         * Column positions to mark, in characters; null means no marker lines.
         */
        private int[]   m_columns = null;
        /**
         * Pixel width of "a" in the current font, refreshed on each paint and by
         * getMaxCharacterAdvance.
         */
        protected int	m_maxAdvance = 0;

        public ScrollTextArea(int rows, int cols) 
        {
            super(rows, cols);

            this.setLineWrap(true);
            this.setWrapStyleWord(true);
        }

        public void paint(Graphics g) 
        {
            super.paint(g);

            // Measured after the text is painted so a font change takes effect on the next paint.
            m_maxAdvance = getFontMetrics(getFont()).stringWidth("a");

            // vertical marker lines at the configured column positions
            if (m_columns != null) 
            {
                // Column 10 with an 8 px advance draws a line at x = 80, running from the top to y
                // = 2000.
                for (int i=0; i<m_columns.length; i++)
                    g.drawLine(m_columns[i]*m_maxAdvance, 0, m_columns[i]*m_maxAdvance, 2000);
            }
         
        }

        public void setColumns(int[] v) 
        {
            // The array is kept by reference, not copied.
            m_columns = v;

            invalidate();
            repaint();
        }        
    }

    private ScrollTextArea m_txtArea;
    private ColumnRuler m_ruler = null;

    public ScrollText(int rows, int cols)
    {
        m_txtArea = new ScrollTextArea(rows, cols);        
        m_txtArea.setLineWrap(true);        
        setViewportView(m_txtArea);
    }

    public ScrollText(String str, int rows, int cols)
    {
        this(rows, cols);
        setText(str);
    }

    public void addDocumentListener(EventListener listener)
    {
	// The listener must be a DocumentListener; the cast throws ClassCastException for any other
	// EventListener.
	m_txtArea.getDocument().addDocumentListener((DocumentListener)listener);
    }

    public void addKeyListener(KeyListener listener)
    {
	m_txtArea.addKeyListener(listener);
    }

    public int getCaretPosition()
    {
	return m_txtArea.getCaretPosition();
    }

    public int getMaxCharacterAdvance()
    {
	    // Measured here as well so the value is correct before the area has ever painted.
	    m_txtArea.m_maxAdvance = m_txtArea.getFontMetrics(m_txtArea.getFont()).stringWidth("a");
            return m_txtArea.m_maxAdvance;
    }

    public String getText()
    {
	return m_txtArea.getText();
    }

    public JTextArea getTextArea()
    {
	return m_txtArea;
    }

    public ScrollTextArea getScrollTextArea() {
        return m_txtArea;
    }
    
    public void removeDocumentListener(EventListener listener)
    {
	m_txtArea.getDocument().removeDocumentListener((DocumentListener)listener);
    }

    public void removeKeyListener(KeyListener listener)
    {
	m_txtArea.removeKeyListener(listener);
    }

    /**
     * Asks for focus on the pane and then on the text area, so the text area is the last to
     * request it.
     */
    public void requestFocus()
    {
	super.requestFocus();
	m_txtArea.requestFocus();
    }

    public void setEnabled(boolean enabled)
    {
	super.setEnabled(enabled);
	m_txtArea.setEnabled(enabled);
    }

    public void setText(String str)
    {
	m_txtArea.setText(str);
    }

    public void setRuler(ColumnRuler ruler) 
    {
        // The ruler is shown as the pane's column header, scrolling horizontally with the text.
        setColumnHeaderView(ruler);
        m_ruler = ruler;
    }
    
    public ColumnRuler getRuler() 
    {
        return m_ruler;
    }
    
    public void selectAll() 
    {
        m_txtArea.selectAll();
    }
    
    public void setFont(Font newFont) 
    {
        super.setFont(newFont);

        // m_txtArea is null until the constructor assigns it, so earlier font calls reach only the
        // pane.
        if(m_txtArea != null)
            m_txtArea.setFont(newFont);
    }
    
    public boolean isEditable() {
        return m_txtArea.isEditable();
    }
    
    public void setEditable(boolean b) {
        m_txtArea.setEditable(b);
    }

}
