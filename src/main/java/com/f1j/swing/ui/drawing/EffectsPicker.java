/*
 * Popup picker for fill effects on a FormatBase, enabled only while that format is in use. Its
 * popup is replaced by EffectsPickerPopup, whose adapter opens a FillEffectsDlg on the same client
 * and format when the picker asks for the fill effects dialog. As in the arrow pickers, the inner
 * Picker and Renderer panels create their Effects*Impl helpers on first need while holding the
 * format's Group lock. The picker's preferred size is taken from its helper's view.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.stdgui.ui.drawing.EffectsPickerImpl;
import com.f1j.stdgui.ui.drawing.EffectsRendererImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.swing.tools.PopupPicker;
import com.f1j.util.FormatBase;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

public class EffectsPicker extends PopupPicker
{
    /**
     * Used here only to hand on to the FillEffectsDlg opened from the popup.
     */
    protected DrawingClient m_client;
    protected FormatBase m_format;

    public EffectsPicker(FormatBase format, DrawingClient client)
    {
        m_format = format;
        m_client = client;
    }

    public Panel createPicker(Adapter adapter)
    {
        return new Picker(adapter);
    }

    public Component createRenderer(Adapter adapter)
    {
        return new Renderer(adapter);
    }

    void checkUsed()
    {
        setEnabled(m_format.isUsed());
    }

    protected Group getGroup()
    {
        return m_format.getGroup();
    }

    public class EffectsPickerPopup extends PopupPicker.PopupPickerPopup
    {
        /**
         * Overrides the factory so the popup uses an adapter that also implements the
         * EffectsPickerImpl adapter callback.
         */
        public PopupPicker.PopupPickerPopup.PickerAdapter createPickerAdapter()
        {
            return new EffectsPickerAdapter();
        }

        public class EffectsPickerAdapter extends PopupPicker.PopupPickerPopup.PickerAdapter implements EffectsPickerImpl.EffectsPickerAdapter
        {
            /**
             * Called through the EffectsPickerImpl adapter interface. The dialog edits a clone of
             * m_format and copies the result back into it in afterSetTabs.
             */
            public void showFillEffectsDialog()
            {
                // create dialog and show
                new FillEffectsDlg(EffectsPicker.this.m_client, EffectsPicker.this.m_format).show();
            }
        }
    }

    public PopupPicker.PopupPickerPopup createPopupPickerPopup()
    {
        return new EffectsPickerPopup();
    }

    class Picker extends Panel
    {
        EffectsPickerImpl m_picker;

        Picker(Adapter adapter)
        {
            super(adapter);
            adapter.setContainer(this);
        }

        public void checkPicker()
        {
            EffectsPicker.this.getGroup().getLock();
            try
            {
                // Built once per panel, reading m_format under the lock, and reused on later
                // calls.
                if (m_picker == null)
                    m_picker = new EffectsPickerImpl(adapter, m_format);
            }
            finally
            {
                EffectsPicker.this.getGroup().releaseLock();
            }
        }

        public void setVisible(boolean visible)
        {
            if (visible)
            {
                EffectsPicker.this.getGroup().getLock();
                try
                {
                    checkPicker();
                }
                finally
                {
                    EffectsPicker.this.getGroup().releaseLock();
                }
            }
            super.setVisible(visible);
        }

        public Dimension getPreferredSize()
        {
            EffectsPicker.this.getGroup().getLock();
            try
            {
                checkPicker();
                // checkPicker has just run, so m_picker is set. Both dimensions come from its
                // view, and the minimum and maximum sizes below return the same value.
                return new Dimension(m_picker.m_view.getPreferredWidth(),
                                m_picker.m_view.getPreferredHeight());
            }
            finally
            {
                EffectsPicker.this.getGroup().releaseLock();
            }
        }

        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }

        public Dimension getMaximumSize()
        {
            return getPreferredSize();
        }
    }

    class Renderer extends Panel
    {
        EffectsRendererImpl m_renderer;

        Renderer(Adapter adapter)
        {
            super(adapter);
            adapter.setContainer(this);
        }

        public void checkRenderer()
        {
            EffectsPicker.this.getGroup().getLock();
            try
            {
                if (m_renderer == null)
                    m_renderer = new EffectsRendererImpl(adapter, m_format);
            }
            finally
            {
                EffectsPicker.this.getGroup().releaseLock();
            }
        }

        public void doLayout()
        {
            // Makes sure the renderer helper exists before the panel lays out or paints its
            // children.
            checkRenderer();
            super.doLayout();
        }

        public void paint(Graphics g)
        {
            checkRenderer();
            super.paint(g);
        }
    }
}
