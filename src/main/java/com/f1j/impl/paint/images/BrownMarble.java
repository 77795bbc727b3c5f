package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class BrownMarble implements GIFData {

    private static final String BrownMarbleData =

                /* Start of gif data */ "" +

                /* End of gif data */ "";

    public String getGifData() {
        return BrownMarbleData;
    }
}
