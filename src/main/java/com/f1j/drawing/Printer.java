package com.f1j.drawing;

import com.f1j.impl.paint.Rect;
import com.f1j.mvc.OverlayPrinter;
import com.f1j.mvc.PrintInfo;

/**
 * A Printer is used to help with printing an overlaySheet. A Printer object
 * has the information of a PrintInfo object plus it also has a Painter that
 * paints on a DC and it can send painting commands on to the DC.
 */
public class Printer extends OverlayPrinter {
    private Painter m_painter;

    public Printer(View overlaySheet, PrintInfo printInfo, boolean aligning, Object lock, com.f1j.mvc.ClientPrinter clientPrinter) {
        super(overlaySheet, printInfo, aligning, lock, clientPrinter);
        // The cast requires the client printer to be a drawing ClientPrinter.
        m_painter = new Painter(overlaySheet, ((com.f1j.drawing.ClientPrinter)clientPrinter).getClientPainter());
    }

    public void print(com.f1j.impl.paint.DC dc, int pageNumber) {
        // The lock is held for the whole page and released even if painting throws.
        getLock();
        try {
            m_painter.init((com.f1j.impl.drawing.paint.DC)dc);
            Rect rect = getPrintRect();
            dc.saveClip();
            dc.clip(getPrintClipRect());
            // Each page is painted in full, with nothing reused from an earlier page.
            m_painter.invalidatePainter();
            m_painter.paint(rect.getWidth(), rect.getHeight(), rect.top, rect.left);
            dc.restoreClip();
            m_painter.unInit();
        }
        finally {
            releaseLock();
        }
    }
}
