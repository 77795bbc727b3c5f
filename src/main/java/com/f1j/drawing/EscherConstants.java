package com.f1j.drawing;

import com.f1j.imagex.Constants;
import com.f1j.imagex.EFormat;

/**
 * Constants of the Escher (Office drawing) records.
 */
public interface EscherConstants
{
    /**
     * Image formats by their Escher blip type: 0 error, 1 unknown, 2 EMF, 3 WMF, 4 PICT, 5 JPEG,
     * 6 PNG and 7 DIB. The blip record of type n is 0xf018 + n.
     */
    public static final EFormat[] s_imageFormats = {
        Image.eFormatError,
        Image.eFormatUnknown,
        Image.eFormatEMF,
        Image.eFormatWMF,
        Image.eFormatPICT,
        Constants.eFormatJPG,
        Constants.eFormatPNG,
        Constants.eFormatDIB,
    };
}
