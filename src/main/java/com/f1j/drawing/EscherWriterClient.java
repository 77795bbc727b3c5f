/*
 * Callbacks through which the writer has the client fill the anchor, client-data and textbox
 * record bodies, inside records the writer opens and backpatches.
 */
package com.f1j.drawing;

import com.f1j.nio.DynamicByteBuffer;

public interface EscherWriterClient
{
    public void writeClientAnchor(DynamicByteBuffer macroTable, Object pContext, ClientAnchor anchor, DrawingClient client) throws Exception;

    public void writeClientData(DynamicByteBuffer macroTable, Object pContext, ShapeImpl pShape) throws Exception;

    public void writeClientTextbox(DynamicByteBuffer macroTable, Object pContext, ShapeImpl pShape) throws Exception;
}
