/*
 * Builds a popup color picker bound to either the foreground or the background color of a
 * FillFormat. The constructor picks a model from colorStyle, wraps it in a ColorPickerImpl view
 * and a tools picker controller, then registers both with the adapter. Each model reads and writes
 * its color straight through the FillFormat it holds, both as a custom color and as a palette
 * index, so a selection in the picker changes the format at once.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.drawing.FillFormatImpl;
import com.f1j.mvc.Adapter;
import com.f1j.util.FormatBase;

public class PopupColorPickerImpl extends ColorPickerImpl {
    public PopupColorPickerImpl(Adapter adapter, FormatBase format, short colorStyle) {
        super(adapter);

        // Only styles 0 and 1 choose a model, and format must be a FillFormat or the cast throws
        // ClassCastException.
        switch (colorStyle) {
        case 0: // Foreground style
            m_model = new ForegroundModel((FillFormat) format);
            break;
        case 1: // Background style
            m_model = new BackgroundModel((FillFormat) format);
            break;
        }

        // The view is built from m_model, so it must come after the switch; the controller is
        // wired to that view before adapter.init receives the pair.
        m_view = new ColorPickerImpl.View(m_model, adapter);
        m_controller = new com.f1j.stdgui.tools.PickerImpl.Controller(m_view);
        adapter.init(m_view, m_controller);
    }

    /**
     * Model over the fill's foreground color; the superclass gets the drawing group of the
     * implementation object behind the FillFormat.
     */
    public static class ForegroundModel extends ColorPickerImpl.Model {
        FillFormat m_fillFormat;
        public ForegroundModel(FillFormat fillFormat) {
            super(FillFormatImpl.fromAPI(fillFormat).getDrawingGroup());
            m_fillFormat = fillFormat;
        }

        public int getCustomColor() {
            return m_fillFormat.getForeColor();
        }
        @Override
        public boolean isCustomColorAllowed() {
            return m_fillFormat.isCustomColorAllowed();
        }
        @Override
        public boolean isCustomColorDefined() {
            // Always true, so the picker treats the current custom color as known.
            return true;
        }
        public void setCustomColor(int color) {
            m_fillFormat.setForeColor(color);
        }
        public boolean isColorIndexDefined() {
            // An index counts as defined only if the foreground is stored as an index and the
            // foreground property is not marked undefined.
            return m_fillFormat.isForeColorIndex() && !m_fillFormat.isUndefined(FillFormat.eForeColor);
        }
        public int getColorIndex() {
            // An automatic fill reports 64 whatever index is stored.
            return m_fillFormat.isAuto() ? 64 : m_fillFormat.getForeColorIndex();
        }
        public void setColorIndex(int index) {
            m_fillFormat.setForeColorIndex(index);
        }
    }

    public static class BackgroundModel extends ColorPickerImpl.Model {
        FillFormat m_fillFormat;
        public BackgroundModel(FillFormat fillFormat) {
            super(FillFormatImpl.fromAPI(fillFormat).getDrawingGroup());
            m_fillFormat = fillFormat;
        }
        public int getCustomColor() {
            return m_fillFormat.getBackColor();
        }
        @Override
        public boolean isCustomColorAllowed() {
            return m_fillFormat.isCustomColorAllowed();
        }
        @Override
        public boolean isCustomColorDefined() {
            return true;
        }
        public void setCustomColor(int color) {
            m_fillFormat.setBackColor(color);
        }
        public boolean isColorIndexDefined() {
            // Same test as the foreground model, applied to the background color property.
            return m_fillFormat.isBackColorIndex() && !m_fillFormat.isUndefined(FillFormat.eBackColor);
        }
        public int getColorIndex() {
            return m_fillFormat.getBackColorIndex();
        }
        public void setColorIndex(int index) {
            m_fillFormat.setBackColorIndex(index);
        }
    }
    public ColorPickerImpl.View m_view;
    public com.f1j.stdgui.tools.PickerImpl.Controller m_controller;

}
