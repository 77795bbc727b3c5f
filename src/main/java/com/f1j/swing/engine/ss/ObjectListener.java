package com.f1j.swing.engine.ss;

import java.util.EventListener;

/**
 *  A listener to the graphic objects of a JBook. Register with JBook.addObjectListener; the book
 *  sends it no event of its own.
 */
public interface ObjectListener extends EventListener
{
}
