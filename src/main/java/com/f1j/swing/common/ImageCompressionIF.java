package com.f1j.swing.common;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A writer of images in a format of its own, which an ImageEncoder finds by the name of the
 * format.
 */
public interface ImageCompressionIF
{
	/**
	 * Writes the image to the stream; returns false if it could not.
	 */
	public boolean compress(OutputStream os, Image image) throws IOException;
}
