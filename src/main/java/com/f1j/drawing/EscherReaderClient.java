/*
 * Supplies what the reader cannot parse itself: it refills the byte buffer on demand and decodes
 * anchor, textbox and client-data bodies handed over as buffer slices.
 */
package com.f1j.drawing;

import com.f1j.util.Reader;

public interface EscherReaderClient extends Reader {
    ClientAnchor readClientAnchor(Object context, byte[] buf, int offset, int len) throws Exception;

    void readClientTextbox(Object context, ShapeImpl shape, byte[] buf, int offset, int len) throws Exception;

    ShapeImpl readClientData(Object context, ShapeImpl shape, byte[] buf, int offset, int len) throws Exception;

    void initDrawingClient(DrawingClient client, DrawingImpl drawing);

    int getMoreBytes(Object context) throws Exception;
}
