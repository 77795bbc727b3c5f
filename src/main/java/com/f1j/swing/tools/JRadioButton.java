/*
 * Radio button whose minimum height comes from a standard dialog-unit size, whose preferred and
 * maximum heights follow that minimum, and which takes no space while hidden.
 */
package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.Insets;

/**
    
 A radio button with a standard minimum size given in dialog units.

*/
    
public class JRadioButton extends javax.swing.JRadioButton {
    
    public JRadioButton(String label) {
        super(label);
    }

    Dimension m_standardSize;
    /**
     * Runs once; the first call also zeroes the margin, so the insets change on the first
     * minimum-size query, not at construction.
     */
    void checkStandardSize() {
        if (m_standardSize == null) {
            m_standardSize = new Dimension(10,10);
            DlgUnits.dlusToPixels(this,m_standardSize);
            setMargin(new Insets( 0, 0, 0, 0 ));
        }
    }

        public Dimension getMinimumSize() {
        checkStandardSize();
        if (!isVisible())
            return new Dimension(0, 0);
        else  if ((m_standardSize != null) && (getIcon() == null)) {
            Dimension stdSize = new Dimension(m_standardSize);
            int superWidth = super.getMinimumSize().width;
            if (superWidth > stdSize.width)
                stdSize.width = superWidth;
            return stdSize;
        } else
            return super.getMinimumSize();
    }
    
        public Dimension getPreferredSize() {
        if (isVisible())
            return new Dimension(super.getPreferredSize().width,
                             getMinimumSize().height);
        else
            return new Dimension(0, 0);
    }
    
        public Dimension getMaximumSize() {
        if (isVisible())
            return new Dimension(super.getMaximumSize().width,
                             getMinimumSize().height);
        else
            return new Dimension(0, 0);
    }

}
