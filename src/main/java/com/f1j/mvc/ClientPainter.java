package com.f1j.mvc;

/**
 * The client's side of painting a view, handed to the view's overlays when they draw over what
 * the client painted. Each kind of client adds what its overlays ask of it.
 */
public interface ClientPainter<DC extends com.f1j.impl.paint.DC>
{
}
