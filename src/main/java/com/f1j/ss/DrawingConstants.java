package com.f1j.ss;

import com.f1j.drawing.ShapeConstants;

/**
 * These graphics types are not for shapes or drawings in general, but
 * for the specific cases of <code>DrawingGraphic</code> interface
 * <p>
 * @see Drawing
 * @see ShapeConstants
 * @see GraphicFrameConstants
 * @see Shape#getType()
 */
public interface DrawingConstants extends ShapeConstants , FormControlConstants, GraphicFrameConstants
{
    // these are a sampling of object types in a MS Drawing OfficeArt Object
    static final short      eTypeGroup=0,     // 0x0000
                            eTypeLine=1,      // 0x0001
                            eTypeRectangle=2, // 0x0002
                            eTypeOval=3,      // 0x0003
                            eTypeTextBox=6,   // 0x0006
                            eTypePicture=8,   // 0x0008
                            
                            //This is an unsupported object in a MSO drawing
                            eTypeUnknownMSODrawing=30;       // 0x001E
}
