package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Stationary implements GIFData {

    @Override
    public java.lang.String getGifData() {
        return "";
    }
}
