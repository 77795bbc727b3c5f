package com.f1j.imagex;

import com.f1j.image.Decoder;

/**
 * The raster image formats. Formats are told apart by identity.
 */
public interface Constants {
    public static final EFormat eFormatGIF = new EFormat(Decoder.eFormatGIF, "GIF");
    public static final EFormat eFormatJPG = new EFormat(Decoder.eFormatJPEG, "JPG");
    public static final EFormat eFormatPNG = new EFormat(Decoder.eFormatPNG, "PNG");
    public static final EFormat eFormatDIB = new EFormat(Decoder.eFormatDIB, "DIB");
}
