/*
 * Picker for a fill's pattern. It keeps one PatternPickerImpl.Model built from the FillFormat and
 * answers group and palette requests from that model. When the base Picker asks for an
 * implementation, it creates a PatternPickerImpl for the same format.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.stdgui.ui.drawing.PatternPickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.tools.Picker;
import com.f1j.util.Group;

//=====================================================================
//  PatternPicker
//=====================================================================
public class PatternPicker extends Picker {

    PatternPickerImpl.Model m_model = null;
    FillFormat m_fillFormat;

    public PatternPicker(FillFormat ff) {
        m_fillFormat = ff;
        // The model is built once here, so getGroup and getPalette never see a null model.
        m_model = new PatternPickerImpl.Model(ff);
    }

    protected Group getGroup() {
        return m_model.getGroup();
    }

    public PatternPickerImpl.Model getModel() {
        return m_model;
    }

    public PaletteImpl getPalette() {
        return m_model.getPalette();
    }

    protected PickerImpl createPicker(Adapter adapter) {
        return new PatternPickerImpl(adapter, m_fillFormat);
    }
}
