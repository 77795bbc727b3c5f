package com.f1j.drawing;

/**
 * The client's side of printing a drawing.
 */
public interface ClientPrinter<DC extends com.f1j.impl.drawing.paint.DC> extends com.f1j.mvc.ClientPrinter<DC>
{
    public ClientPainter<DC> getClientPainter();
}
