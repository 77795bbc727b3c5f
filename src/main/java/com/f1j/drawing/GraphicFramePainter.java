/*
 * Paints a graphic-frame shape with no fill and no line. The shape view's own MVC view lays itself
 * out and paints into its client rectangle, clipped to that rectangle, with antialiasing turned
 * off.
 */
package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;

public class GraphicFramePainter extends ShapePainter {

    GraphicFramePainter(View v) {
        super(v);
    }

    @Override void paintFill(DC dc, ShapeView sv) {
    }

    // nothing to do
    @Override void paintLine(DC dc, ShapeView sv) {
    }

    /**
     * Scratch rectangle reused on every paint.
     */
    private Rectangle m_rcTmp = new Rectangle();
    @Override void paintContent(DC dc, ShapeView sv) {
        // The previous antialiasing setting is kept and restored in finally, even if painting
        // throws.
        final short aa = dc.setAntialiasing((short) 0);
        try {
            com.f1j.mvc.View parent = sv.getView();
            
            parent.checkLayout();
            parent.getClientRect(m_rcTmp);
    
            dc.saveClip(m_rcTmp.x, m_rcTmp.y, m_rcTmp.width, m_rcTmp.height);
            parent.paint(dc, m_rcTmp.x, m_rcTmp.y, m_rcTmp.width, m_rcTmp.height);
            dc.restoreClip();
        } finally {
            dc.setAntialiasing(aa);
        }
    }
}
