/*
 * Modal dialog that edits the macro text of the first selected shape: init copies that shape's
 * macro into the text field, and set writes the field back to the same shape.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.swing.engine.drawing.DrawingClient;

import javax.swing.JTextField;

public class MacroDialog extends Dialog {

    private JTextField m_txtMacro;

    public MacroDialog(DrawingClient client) {
        super(client, true, 1073741836);
    }

    public void init() throws java.lang.Throwable {
        super.init();

        // Both init and set assume at least one shape is selected; only shape 0 is read or
        // written, even when more are selected.
        assert (m_dg.getSelectedShapes().getShapeCount() != 0);

        m_txtMacro.setText(m_dg.getSelectedShapes().getShape(0).getMacro());
    }

    protected void initLayout() {
        super.initLayout();

        m_txtMacro = getJTextField(1073872957);
    }

    public void set() throws java.lang.Throwable {
        super.set();

        assert (m_dg.getSelectedShapes().getShapeCount() != 0);

        m_dg.getSelectedShapes().getShape(0).setMacro(m_txtMacro.getText());
    }
}
