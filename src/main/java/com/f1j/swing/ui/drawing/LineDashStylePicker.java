/*
 * Provides a pop-up control for choosing a line's dash style, bound to one LineFormat. The popup
 * framework asks for a picker panel and a renderer panel through createPicker and createRenderer.
 * Each panel builds its LineDashStyleRendererImpl or LineDashStylePickerImpl lazily, the first
 * time it is laid out, painted, shown or sized. Every such creation holds the lock of the
 * LineFormat's Group, the same lock that guards other access to the shared format. checkUsed
 * enables the control only while the line is both used and visible.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.stdgui.ui.drawing.LineDashStylePickerImpl;
import com.f1j.stdgui.ui.drawing.LineDashStyleRendererImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;
import com.f1j.swing.tools.PopupPicker;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

//================================================================
// LineDashStylePicker
//================================================================
public class LineDashStylePicker extends PopupPicker {

    /**
     * Format whose dash style is shown and edited; both inner panels read it through the enclosing
     * instance when they build their implementations.
     */
    LineFormat m_lineFormat = null;

    LineDashStylePicker(LineFormat lf) {
        m_lineFormat = lf;
    }

    public Panel createPicker(Adapter adapter) {
        return new Picker(adapter);
    }

    public Component createRenderer(Adapter adapter) {
        return new Renderer(adapter);
    }

    // We want to be a different size than the picker.
    public Dimension getPreferredSize() {
        // Keeps the height the popup base class computes but fixes the width at 100 pixels; the
        // minimum and maximum return the same size, so layouts cannot stretch or shrink the
        // control.
        Dimension size = super.getPreferredSize();
        size.width = 100;
        return size;
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    // --------------------------------------------------------------------
    // Inner Components
    // --------------------------------------------------------------------

    //================================================================
    // Renderer
    //================================================================
    class Renderer extends Panel {

        /**
         * Created on first use rather than in the constructor; null means no layout or paint has
         * happened yet.
         */
        LineDashStyleRendererImpl m_renderer = null;

        Renderer(Adapter adapter) {
            super(adapter);
            adapter.setContainer(this);
        }

        /**
         * The null check and the creation both happen under the group lock, and the finally block
         * releases the lock even if construction throws.
         */
        public void checkRenderer() {
            LineDashStylePicker.this.getGroup().getLock();
            try {
                if (m_renderer == null) {
                    m_renderer = new LineDashStyleRendererImpl(adapter, m_lineFormat);
                }
            } finally {
                LineDashStylePicker.this.getGroup().releaseLock();
            }
        }

        public void doLayout() {
            // The renderer must exist before the base panel lays out or paints its contents, so
            // both overrides call checkRenderer first.
            checkRenderer();
            super.doLayout();
        }

        public void paint(Graphics g) {
            checkRenderer();
            super.paint(g);
        }
    }

    //================================================================
    // Picker
    //================================================================
    class Picker extends Panel {

        LineDashStylePickerImpl m_picker = null;

        Picker(Adapter adapter) {
            super(adapter);
            adapter.setContainer(this);
        }

        /**
         * Same lazy, locked creation as checkRenderer, but for the implementation that handles the
         * open popup.
         */
        public void checkPicker() {
            LineDashStylePicker.this.getGroup().getLock();
            try {
                if (m_picker == null) {
                    m_picker = new LineDashStylePickerImpl(adapter, m_lineFormat);
                }
            } finally {
                LineDashStylePicker.this.getGroup().releaseLock();
            }
        }

        public void setVisible(boolean bVis) {
            // Only showing needs the picker built; hiding skips the lock and goes straight to the
            // base class.
            if (bVis) {
                LineDashStylePicker.this.getGroup().getLock();
                try {
                    checkPicker();
                } finally {
                    LineDashStylePicker.this.getGroup().releaseLock();
                }
            }
            super.setVisible(bVis);
        }

        public Dimension getPreferredSize() {
            LineDashStylePicker.this.getGroup().getLock();
            try {
                // The size comes from the picker's view, so the picker is built here if a layout
                // asks for the size before the panel is shown.
                checkPicker();
                return new Dimension(m_picker.m_view.getPreferredWidth(),
                                     m_picker.m_view.getPreferredHeight());
            } finally {
                LineDashStylePicker.this.getGroup().releaseLock();
            }
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    void checkUsed() {
        // TabColorsAndLines calls this when it enables its controls and when the line effects
        // change, so the control tracks whether the line applies and is visible.
        setEnabled(m_lineFormat.isUsed() && m_lineFormat.isVisible());
    }

    Group getGroup() {
        // Both inner panels lock on this Group, which is taken from the format.
        return m_lineFormat.getGroup();
    }

}
