package com.f1j.imagex;

/**
 * Reads an image's format, size in pixels, resolution and size in EMUs without decoding it.
 */
public interface InfoReader {
    public EFormat getFormat();

    /**
     * Height in pixels.
     */
    public int getHeight();

    /**
     * Width in pixels.
     */
    public int getWidth();

    /**
     * Horizontal resolution in EMUs per pixel; 9525 is 96 pixels per inch.
     */
    public int getHorizRes();

    /**
     * Vertical resolution in EMUs per pixel.
     */
    public int getVertRes();

    public int getEmuHeight();

    public int getEmuWidth();
}
