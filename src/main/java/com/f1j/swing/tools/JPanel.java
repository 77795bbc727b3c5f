/*
 * Clamps the panel's minimum and preferred widths between settable bounds, leaving heights alone,
 * and lets callers name a descendant container to act for the panel.
 */
package com.f1j.swing.tools;

import java.awt.Container;
import java.awt.Dimension;

/**

 A JPanel that implements the Panel interface.

 */
public class JPanel extends javax.swing.JPanel implements Panel {

	private int m_nMinimumWidth = 0;
	private int m_nMaximumWidth = Integer.MAX_VALUE;
    private Container m_container;

	public void setMinimumWidth( int nMinimumWidth ) {
		m_nMinimumWidth = nMinimumWidth;
	}

	public void setMaximumWidth( int nMaximumWidth ) {
		m_nMaximumWidth = nMaximumWidth;
	}

	/**
	 * Mutates and returns the given Dimension; the maximum is applied last, so it wins if the
	 * bounds cross: minimum 100, maximum 50 and width 80 give 100, then 50.
	 */
	public Dimension getAdjustedSize(Dimension dim) {
		if ( m_nMinimumWidth > dim.width ) {
			dim.width = m_nMinimumWidth;
		}
		if ( m_nMaximumWidth < dim.width ) {
			dim.width = m_nMaximumWidth;
		}
	  
		return dim;
	}
  
	public Dimension getMinimumSize() {
		return getAdjustedSize( super.getMinimumSize() );
	}


	public Dimension getPreferredSize() {
		return getAdjustedSize( super.getPreferredSize() );
	}

    // Default - Panel container is us
    public Container getContainer() {
        return m_container == null ? this : m_container;
    }
    
    public void setContainer(Container c) {
        // The ancestry check runs only with assertions enabled.
        assert(isAncestorOf(c));
        m_container = c;
    }
}
