package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;

/**
 * Painter for form controls. Only the text rectangle differs from graphic frames.
 */
class FormControlPainter extends GraphicFramePainter {

    FormControlPainter(View view) {
        super(view);
    }

    // the text rectangle covers the whole frame
    @Override
    void getClientTextRect(DC dc, ShapeView sv) {
        sv.m_rcTextRect.copy(sv.getRC());
    }
}
