/*
 * Provides a pop-up color chooser for any FormatBase, with m_sType passed unchanged to both the
 * rendering and the picking implementation. The popup framework asks for a picker panel and a
 * renderer panel. Each panel builds its ColorRendererImpl or PopupColorPickerImpl lazily, the
 * first time it is laid out, painted, shown or sized. Every creation runs while holding the lock
 * of the format's Group.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.stdgui.ui.drawing.ColorRendererImpl;
import com.f1j.stdgui.ui.drawing.PopupColorPickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;
import com.f1j.swing.tools.PopupPicker;
import com.f1j.util.FormatBase;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

//=====================================================================
//  com.f1j.swing.ui.drawing.PopupColorPicker
//  adapt. com.f1j.stdgui.ui.drawing.PopupColorPickerImpl
//=====================================================================
public class PopupColorPicker extends PopupPicker {

    /**
     * Format whose color is shown and edited; both inner panels read it, together with m_sType,
     * when they build their implementations.
     */
    FormatBase m_format = null;
    short m_sType;

    PopupColorPicker(FormatBase fb, short sType) {
        m_format = fb;
        m_sType = sType;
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
        // minimum and maximum sizes repeat it, so layouts keep the control at that size.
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
    //  Renderer
    //================================================================
    class Renderer extends Panel {

        /**
         * Null until the first layout or paint, when checkRenderer builds it.
         */
        ColorRendererImpl m_renderer = null;

        Renderer(Adapter adapter) {
            super(adapter);
            adapter.setContainer(this);
        }

        /**
         * The null check and the creation share the group lock; the finally block releases the
         * lock even if the constructor throws.
         */
        public void checkRenderer() {
            PopupColorPicker.this.getGroup().getLock();
            try {
                if (m_renderer == null) {
                    m_renderer = new ColorRendererImpl(adapter, m_format, m_sType);
                }
            } finally {
                PopupColorPicker.this.getGroup().releaseLock();
            }
        }

        public void doLayout() {
            // Layout and painting both need the renderer, so each builds it first.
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

        /**
         * Null until the panel is shown or sized; checkPicker fills it in.
         */
        PopupColorPickerImpl m_picker = null;

        Picker(Adapter adapter) {
            super(adapter);
            adapter.setContainer(this);
        }

        /**
         * Same lazy, locked creation as checkRenderer, for the implementation behind the open
         * popup.
         */
        public void checkPicker() {
            PopupColorPicker.this.getGroup().getLock();
            try {
                if (m_picker == null) {
                    m_picker = new PopupColorPickerImpl(adapter, m_format, m_sType);
                }
            } finally {
                PopupColorPicker.this.getGroup().releaseLock();
            }
        }

        public void setVisible(boolean bVis) {
            // Only showing needs the picker built; hiding goes straight to the base class.
            if (bVis) {
                PopupColorPicker.this.getGroup().getLock();
                try {
                    checkPicker();
                } finally {
                    PopupColorPicker.this.getGroup().releaseLock();
                }
            }
            super.setVisible(bVis);
        }

        public Dimension getPreferredSize() {
            PopupColorPicker.this.getGroup().getLock();
            try {
                // The preferred size is the picker view's own width and height, so the picker is
                // built here if a layout asks for the size before the popup is shown.
                checkPicker();
                return new Dimension(m_picker.m_view.getPreferredWidth(),
                                     m_picker.m_view.getPreferredHeight());
            } finally {
                PopupColorPicker.this.getGroup().releaseLock();
            }
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    Group getGroup() {
        // Both inner panels lock on this Group, taken from the format.
        return m_format.getGroup();
    }

}
