package com.f1j.ss;
import com.obvivio.util.Debug;
import com.obvivio.util.Writer;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.EscherWriter;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.drawing.FormControl;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.GroupShapeImpl;
import com.f1j.drawing.Image;
import com.f1j.drawing.PictureImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.image.Decoder;
import com.f1j.image.DibDecoder;
import com.f1j.image.DibEncoder;
import com.f1j.image.Encoder;
import com.f1j.image.GenericBitmap;
import com.f1j.image.PngDecoder;
import com.f1j.imagex.EFormat;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.nio.DynamicByteBuffer;
import java.nio.ByteBuffer;

public class BifBookWriter extends BifWriter implements Writer, EscherWriterClient, com.f1j.io.Constants,
        DrawingConstants {

    private SheetImpl m_objSheet;
    private int m_nObjIndex;
    private EscherWriter m_escherWriter;
    private int m_nMSODrawingBytes;

    private void writeOldObj(SheetImpl sheetImpl, ShapeImpl shapeImpl) throws Exception {
        // Object indices restart for each sheet, and the pre-increment below makes the first one
        // 1.
        if (sheetImpl != m_objSheet) {
            m_objSheet = sheetImpl;
            m_nObjIndex = 0;
        }
        ClientAnchorImpl clientAnchor = (ClientAnchorImpl) shapeImpl.getClientAnchorReadOnly();
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        String sScript = shapeImpl.getName();
        start(63486);
        putInt(++m_nObjIndex); // keep index
        putShort(clientData.m_eType);
        putShort((short) clientData.m_nID);
        int nOptions = 0;
        // no automatic sizing for pictures
        if (clientData.m_eType != 8) {
            if (!clientAnchor.m_bDontSize) {
                nOptions |= 2;
            }
        }
        // always move except if set so
        if (!clientAnchor.m_bDontMove) {
            nOptions |= 4;
        }
        // locked
        if (clientData.m_bLocked) {
            nOptions |= 0x10;
        }
        // always set
        nOptions |= 0x0200;
        // print
        if (clientData.isPrint()) {
            nOptions |= 0x400;
        }
        putShort((short) nOptions);
        // write the client anchor
        putShort((short) clientAnchor.getCol1());
        putShort(clientAnchor.m_nC1);
        putShort((short) clientAnchor.getRow1());
        putShort(clientAnchor.m_nR1);
        putShort((short) clientAnchor.getCol2());
        putShort(clientAnchor.m_nC2);
        putShort((short) clientAnchor.getRow2());
        putShort(clientAnchor.m_nR2);
        putShort((short) 0);
        putZeros(2);
        // The name length is 0 for non-Excel output or a missing name, matching writeOldObjMacro,
        // which writes nothing in those cases.
        put((byte) ((!isExcelFile() || sScript == null) ? 0 : sScript.length()));
        putZeros(3);
        switch (clientData.m_eType) {
            // line: pen and arrows
            case 1: {
                writeOldObjPen(shapeImpl, clientData);
                writeOldObjArrows(shapeImpl);
                int nLineSpecificFlags = 0;
                // Flip flags: horizontal only gives 1, both give 2, vertical only gives 3, and
                // none gives 0.
                if (shapeImpl.isHorizontalFlip()) {
                    nLineSpecificFlags = shapeImpl.isVerticalFlip() ? 2 : 1;
                } else if (shapeImpl.isVerticalFlip()) {
                    nLineSpecificFlags = 3;
                }
                put((byte) nLineSpecificFlags);
                put((byte) 0);
                write();
                break;
            }
            // rectangle (brush, pen and unknown part)
            case 2:
            // ellipse (brush, pen and unknown part)
            case 3:
                writeOldObjRectangleBase(shapeImpl, clientData);
                writeOldObjMacro(sScript);
                write();
                break;
            // chart
            case 5: {
                writeOldObjRectangleBase(shapeImpl, clientData);
                GraphicFrameImpl graphicFrameImpl = (GraphicFrameImpl) shapeImpl;
                assert graphicFrameImpl.getGraphic() instanceof ChartGraphicImpl;
                putShort((short) 8);
                putZeros(16);
                writeOldObjMacro(sScript);
                write();
                // Chart records follow the OBJ record just written.
                new BifChartWriter((ChartGraphicImpl) graphicFrameImpl.getGraphic(), this, false).writeChart();
                break;
            }
            // textbox
            case 6: {
                writeOldObjRectangleBase(shapeImpl, clientData);
                ClientTextboxImpl clientTextbox = (ClientTextboxImpl) shapeImpl.m_ct;
                MFText text = clientTextbox.m_txt;
                int cchText = prepareString(text.getText());
                putShort((short) cchText);
                putZeros(2);
                // Eight bytes per font run plus one extra run. For example, 2 fonts give 24.
                putShort((short) ((text.getNumFonts() + 1) * 8));
                putZeros(4);
                writeTXOFormats(clientTextbox);
                putZeros(12);
                writeOldObjMacro(sScript);
                writeString();
                // Pads so the runs that follow start at an even buffer position.
                if (m_nBuf_seeJavaDoc % 2 != 0) {
                    put((byte) 0);    // padding
                }
                writeTXORuns(clientTextbox, cchText);
                write();
                break;
            }
            // picture
            case 8: {
                PictureImpl picture = (PictureImpl) shapeImpl;
                if (picture.hasImage()) {
                    // write bounding rectangle
                    writeOldObjRectangleBase(shapeImpl, clientData);
                    // get picture binary map
                    Image imageObj = picture.getImageObj();
                    EFormat format = imageObj.getFormat();
                    ByteBuffer imageBuf = imageObj.getImageBuf();
                    byte[] data = (imageBuf == null) ? null : imageBuf.array();
                    // get specific object properties for Excel
                    int nPicType = (data == null) ? 0 : 9;
                    int nLineSpecificFlags = 1;
                    if (data != null) {
                        // Error and EMF images, and unknown formats with no decoder, end here
                        // before the OBJ record is finished, so no blip or name record is written.
                        if (format == Image.eFormatError || format == Image.eFormatEMF) {
                            return;
                        } else if (format == Image.eFormatUnknown) {
                            Decoder dec = Decoder.getBestDecoder(data, 0);
                            if (dec != null) {
                                Encoder bmp = new DibEncoder();
                                // Unknown formats that some decoder accepts are stored as a DIB.
                                // Any loss in decoding or encoding is flagged.
                                data = bmp.encode(dec.decode(data, 0).shrink());
                                if (dec.lostData() || bmp.lostData()) {
                                    setLostData();
                                }
                            } else {
                                return;
                            }
                        } else if (format == Image.eFormatPICT) {
                            nPicType = 2; // compressed PICT
                            nLineSpecificFlags = 2; // PICT
                        } else if (format == Image.eFormatWMF) {
                            nPicType = 2; // compressed WMF
                        } else if (format == Image.eFormatJPG) {
                            nPicType = 0;
                        } else if (format == Image.eFormatPNG) {
                            Decoder png = new PngDecoder();
                            Encoder bmp = new DibEncoder();
                            data = bmp.encode(png.decode(data, 0).shrink());
                            if (png.lostData() || bmp.lostData()) {
                                setLostData();
                            }
                        } else if (format == Image.eFormatDIB) {
                            Decoder bmp = new DibDecoder();
                            GenericBitmap rawImage = bmp.decode(data, 0);
                            GenericBitmap bitmapForLocation = rawImage.shrink();
                            boolean recompress = rawImage != bitmapForLocation;
                            // A buffer that starts with 'BM' and is longer than the 14-byte bitmap
                            // file header is always re-encoded, as is one that shrink changed.
                            if (data.length > 14 && data[0] == 'B' && data[1] == 'M') {
                                recompress = true;
                            }
                            if (recompress) {
                                Encoder dib = new DibEncoder();
                                data = dib.encode(bitmapForLocation);
                                if (bmp.lostData() || dib.lostData()) {
                                    setLostData();
                                }
                            }
                        }
                    }
                    // picture specific properties
                    putShort((short) nPicType);
                    putZeros(8);
                    putShort((short) 0);
                    putZeros(4);
                    writeOldObjMacro(sScript);
                    putZeros(4);
                    // finish OBJ
                    write();
                    // our picture as "blip image data" record
                    start(127);
                    putShort((short) nPicType);
                    putShort((short) nLineSpecificFlags);
                    if (data != null) {
                        putInt(data.length);
                        // here we loop, 2068 data bytes for each record
                        for (int i = 0; i < data.length; i += 2068) {
                            put(data, i, Math.min(2068, data.length - i));
                            if (i + 2068 < data.length) {
                                startContinueRecord();
                            }
                        }
                    } else {
                        putInt(0);
                    }
                    write();
                } else {
                    // A picture without an image writes nothing at all, not even the OBJ header
                    // started above.
                    setLostData();
                }
                break;
            }
            default:
                // Unsupported object types are reported as lost data and write nothing more, not
                // even the name record.
                assert Debug.actraceSimple("BifBookWriter.writeOldObj() ignoring object type=" + clientData.m_eType);
                setLostData();
                // Undoes the increment, so skipped objects leave no gap in the numbering.
                m_nObjIndex--; // this makes continuous object indices
                return;
        }
        // write object name if available
        if (sScript != null && sScript.length() > 0) {
            // The name record follows the object's own records, and only when the name is
            // non-empty.
            start(63487);
            writeString(sScript);
            write();
        }
    }

    private void writeOldObjMacro(String sMacro) throws Exception {
        if (isExcelFile()) {
            if (sMacro != null && sMacro.length() > 0) {
                int nMacroLen = sMacro.length();
                // From version 8 on, the macro length takes two bytes, and one byte before that.
                if (getExcelVersion() >= 8) {
                    putShort((short) nMacroLen); // follow by padding of zero if not even
                } else {
                    put((byte) nMacroLen);
                }
                writeString(sMacro);
                // Pads to an even buffer position after the macro string.
                if (m_nBuf_seeJavaDoc % 2 != 0) {
                    put((byte) 0); // yes, zero padding here
                }
            }
        }
    }

    private void writeOldObjRectangleBase(ShapeImpl shapeImpl, ClientDataImpl clientData) throws Exception {
        writeOldObjBrush(shapeImpl);
        writeOldObjPen(shapeImpl, clientData);
        putShort((short) 0); // unknown part
    }

    private void writeOldObjBrush(ShapeImpl shapeImpl) throws Exception {
        // The shape counts as filled when property 384 is 0. In that case the two colors are
        // written in swapped order.
        boolean bFilled = (shapeImpl.getInt((short) 384) == 0);
        // translate our colors
        int nTranslColor1 = com.f1j.drawing.Helpers.getPaletteIndex(m_book.getPalette(), shapeImpl.getInt((short) 385), 32769);
        int nTranslColor2 = com.f1j.drawing.Helpers.getPaletteIndex(m_book.getPalette(), shapeImpl.getInt((short) 387), 32769);
        // first color
        put((byte) unfixClr((bFilled) ? nTranslColor2 : nTranslColor1, 64));
        // second color
        put((byte) unfixClr((bFilled) ? nTranslColor1 : nTranslColor2, 64));
        // pattern
        put((byte) GRObjectCompatibility.getGRObjectPattern(shapeImpl));
        // 1 for an automatic fill color, otherwise 0
        put((byte) ((com.f1j.drawing.Helpers.isAutomaticColor(m_book.getPalette(), shapeImpl.getInt((short) 385)) && bFilled && shapeImpl.getBool((short) 443)) ? 0x01 : 0x00));
    }

    private void writeOldObjPen(ShapeImpl shapeImpl, ClientDataImpl clientData) throws Exception {
        int nTranslColor = com.f1j.drawing.Helpers.getPaletteIndex(m_book.getPalette(), shapeImpl.getInt((short) 448), 64);
        put((byte) unfixClr(nTranslColor, 64));
        put((byte) GRObjectCompatibility.getGRObjectPenStyle(shapeImpl));
        putShort((short) GRObjectCompatibility.getGRObjectPenWeight(shapeImpl));
        put((byte) (clientData.m_bAutoLine ? 1 : 0));
    }

    private void writeOldObjArrows(ShapeImpl shapeImpl) throws Exception {
        // properties
        int nLineStartShape = shapeImpl.getInt((short) 464);
        int nLineStartWidth = shapeImpl.getInt((short) 466);
        int nLineStartLength = shapeImpl.getInt((short) 467);
        int nLineEndShape = shapeImpl.getInt((short) 465);
        int nLineEndWidth = shapeImpl.getInt((short) 468);
        int nLineEndLength = shapeImpl.getInt((short) 469);
        // helpers
        int nGRObjectArrowShape = 0;
        int nGRObjectArrowWidth = 0;
        int nGRObjectArrowLength = 0;
        boolean bStartArrow = (nLineStartShape != 0);
        boolean bEndArrow = (nLineEndShape != 0);
        // map the arrowhead shapes to the old arrow style
        if (bEndArrow) {
            switch (nLineEndShape) {
                case 1:
                    nGRObjectArrowShape = (bStartArrow) ? 4 : 2;
                    break;
                case 2:
                    nGRObjectArrowShape = (bStartArrow) ? 13 : 5;
                    break;
                case 3:
                    nGRObjectArrowShape = (bStartArrow) ? 14 : 6;
                    break;
                case 4:
                    nGRObjectArrowShape = (bStartArrow) ? 15 : 7;
                    break;
                case 5:
                    nGRObjectArrowShape = (bStartArrow) ? 3 : 1;
                    break;
            }
            nGRObjectArrowWidth = nLineEndWidth;
            nGRObjectArrowLength = nLineEndLength;
        } else if (bStartArrow) {
            switch (nLineStartShape) {
                case 1:
                    nGRObjectArrowShape = 9;
                    break;
                case 2:
                    nGRObjectArrowShape = 10;
                    break;
                case 3:
                    nGRObjectArrowShape = 11;
                    break;
                case 4:
                    nGRObjectArrowShape = 12;
                    break;
                case 5:
                    nGRObjectArrowShape = 8;
                    break;
            }
            nGRObjectArrowWidth = nLineStartWidth;
            nGRObjectArrowLength = nLineStartLength;
        }
        // write some data
        putShort((short) (nGRObjectArrowShape | nGRObjectArrowWidth << 4 | nGRObjectArrowLength << 8));
    }

    /////////////////////////////////////////////////////////////////////
    // BEGIN ESCHER

    /**
     * Creates the Escher writer on first use.
     */
    private EscherWriter getEscherWriter() {
        if (m_escherWriter == null) {
            m_escherWriter = new EscherWriter(this);
        }
        return m_escherWriter;
    }

    /**
     * Writes the drawing and its selection; older F1 files lose the drawing.
     */
    void writeDrawing(com.f1j.drawing.DrawingImpl drawingImpl, com.f1j.drawing.Selection select, Object dataHolder) throws Exception {
        // Files before F1 version 11 cannot hold the drawing, so it is dropped and flagged as
        // lost.
        if (isF1BeforeVersion11()) {
            setLostData();
        } else {
            // initialize
            initEscherPos(drawingImpl.getPatriarchGroupShape());
            // open the MsoDrawing record
            start(236);
            // write Escher bytes
            ByteBuffer byteBuffer = getEscherWriter().write(drawingImpl, dataHolder);
            int eschOffset = writeShapes(drawingImpl.getPatriarchGroupShape(), byteBuffer, 0);
            // write last escher bytes
            writeByteBuffer(byteBuffer, byteBuffer.limit() - eschOffset);
            // Emits the trailing MsoDrawing piece only if it holds more than the 4 header bytes,
            // so no empty record is written.
            if (position() > 4)
            {
                write();
            }
            // write selection
            if (select != null) {
                ByteBuffer selBuffer = getEscherWriter().write(select);
                // split over as many records as needed
                while (selBuffer.hasRemaining()) {
                    start(237);
                    writeByteBuffer(selBuffer, Math.min(selBuffer.remaining(),
                        capacity() - position()));
                    write();
                }
            }
        }
    }

    /**
     * Marks every shape, nested groups included, as "no client data seen" (-1) before the Escher
     * pass. Only shapes the current pass actually reaches then get an OBJ or TXO record.
     */
    private void initEscherPos(GroupShapeImpl groupShape) throws Exception {
        for (int i = 0; i < groupShape.getShapeCount(); i++) {
            ShapeImpl sh = groupShape.getShapeImpl(i);
            ((ClientDataImpl) sh.m_cd).m_nEscherPos = -1;
            if (sh.hasClientTextbox()) {
                ((ClientTextboxImpl) sh.m_ct).m_nEscherPos = -1;
            }
            if (sh.isGroup()) {
                initEscherPos((GroupShapeImpl) sh);
            }
        }
    }

    /**
     * Splices OBJ and TXO records into the Escher stream at the offsets that writeClientData
     * recorded. eschOffset counts the Escher bytes already emitted, so each call writes only the
     * gap up to the next shape. The depth-first walk must visit shapes in the same order the
     * Escher writer did, or a gap would be negative.
     */
    private int writeShapes(GroupShapeImpl groupShape, ByteBuffer byteBuffer, int eschOffset) throws Exception {
        for (int i = 0; i < groupShape.getShapeCount(); i++) {
            ShapeImpl sh = groupShape.getShapeImpl(i);
            int nEscherPos = ((ClientDataImpl) sh.getClientData()).m_nEscherPos;
            if (nEscherPos >= 0) {
                writeByteBuffer(byteBuffer, nEscherPos - eschOffset);
                eschOffset = nEscherPos;
                writeObj(sh);
            }
            if (sh.hasClientTextbox()) {
                nEscherPos = ((ClientTextboxImpl) sh.m_ct).m_nEscherPos;
                if (nEscherPos >= 0) {
                    writeByteBuffer(byteBuffer, nEscherPos - eschOffset);
                    eschOffset = nEscherPos;
                    writeTXO(sh);
                }
            }
            if (sh.isGroup()) {
                eschOffset = writeShapes((GroupShapeImpl) sh, byteBuffer, eschOffset);
            }
        }
        return eschOffset;
    }

    /**
     * Called back by the EscherWriter to write the client anchor.
     */
    @Override
    public void writeClientAnchor(DynamicByteBuffer dynamicMemoryBuf, Object dataHolder, ClientAnchor anchor, DrawingClient drawingClient) throws Exception {
        ClientAnchorImpl clientAnchor = (ClientAnchorImpl) anchor;
        int flags = 0;
        if (clientAnchor.m_bDontMove) {
            // Bits here mean "don't move" and "don't size", the reverse sense of the move/size
            // bits in the old OBJ record.
            flags |= 0x01;
        }
        if (clientAnchor.m_bDontSize) {
            flags |= 0x02;
        }
        dynamicMemoryBuf.putShort((short) flags);
        // write the client anchor
        dynamicMemoryBuf.putShort((short) clientAnchor.getCol1());
        dynamicMemoryBuf.putShort(clientAnchor.m_nC1);
        dynamicMemoryBuf.putShort((short) clientAnchor.getRow1());
        dynamicMemoryBuf.putShort(clientAnchor.m_nR1);
        dynamicMemoryBuf.putShort((short) clientAnchor.getCol2());
        dynamicMemoryBuf.putShort(clientAnchor.m_nC2);
        dynamicMemoryBuf.putShort((short) clientAnchor.getRow2());
        dynamicMemoryBuf.putShort(clientAnchor.m_nR2);
    }

    /**
     * Adds this piece's payload (buffer minus the 4 header bytes) to the running MsoDrawing total
     * before flushing. This must run before any other record is started, because records share one
     * buffer.
     */
    private void breakMSODrawingRecord() throws Exception {
        m_nMSODrawingBytes += m_nBuf_seeJavaDoc - 4;
        write();
    }

    private void resumeMSODrawingRecord() throws Exception {
        // While under 8228 payload bytes, reopens record 236 limited to the room left. For
        // example, 8000 bytes so far gives a limit of 228. Once the total is reached, further
        // bytes go into record 60.
        if (m_nMSODrawingBytes < 8228) {
            start(236, 0, 8228 - m_nMSODrawingBytes);
        } else {
            start(60);
        }
    }

    /**
     * Called back by the EscherWriter to write the client data.
     */
    @Override
    public void writeClientData(DynamicByteBuffer dynamicMemoryBuf, Object dataHolder, ShapeImpl shapeImpl) throws Exception {
        // save the escher pointer position for the requesting object
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        // Writes no bytes; it only remembers where in the Escher stream the OBJ record for this
        // shape must be inserted.
        clientData.m_nEscherPos = dynamicMemoryBuf.position();
    }

    /**
     * Ends the current MsoDrawing piece, writes the OBJ record and any chart records, then resumes
     * drawing output. The order matters because all of these use the same record buffer.
     */
    public void writeObj(ShapeImpl shapeImpl) throws Exception {
        // close the current MsoDrawing record
        breakMSODrawingRecord();
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        start(93);
        putShort((short) 0x15);
        putShort((short) 0x12);
        // object type
        putShort(clientData.m_eType);
        // object id
        putShort((short) clientData.m_nID);
        int nOptions = 0;
        // locked
        if (clientData.m_bLocked) {
            nOptions |= 0x01;
        }
        // print object
        if (clientData.isPrint()) {
            nOptions |= 0x10;
        }
        // always locked
        if (clientData.m_bAlwaysLocked) {
            nOptions |= 0x100;
        }
        // autofill
        if (clientData.m_bAutoFill) {
            nOptions |= 0x2000;
        }
        // autoline
        if (clientData.m_bAutoLine) {
            nOptions |= 0x4000;
        }
        putShort((short) nOptions);
        // reserved
        putZeros(12);
        // write optional scroll bar properties and macro
        if (shapeImpl instanceof FormControl) {
            FormControlImpl.Model model = (FormControlImpl.Model) ((FormControl) shapeImpl).getModel();
            if (model instanceof ScrollableFormControl) {
                writeSbs((ScrollableFormControl) model);
            }
            // macro
            String macro = model.getMacro();
            if (macro != null) {
                // macro formula subrecord
                putShort((short) 0x0004);
                // 14 bytes follow: two shorts, an int, a byte, two zeros, an int and one zero.
                putShort(14);
                // A formula of 7 bytes: token 0x39, two zeros and the four-byte name index.
                putShort(7);
                putInt(0);
                putByte((byte) 0x39);
                putZeros(2);
                int index = getMacroNameIndex(macro);
                // reference to the defined name index
                putInt(index + 1);
                putZeros(1);
            }
        }
        // write optional subrecords for group
        if (shapeImpl.isGroup()) {
            putShort((short) 6);
            putInt(2);
        }
        // Types 18 and 20 write their own subrecords. For any other type, a zero type and a zero
        // length close the record.
        if (!writeObjSubrecords(shapeImpl)) {
            putShort((short) 0);
            putShort((short) 0);
        }
        write();
        // chart written as separate record type
        switch (clientData.m_eType) {
            case 5: {
                GraphicFrameImpl graphicFrameImpl = (GraphicFrameImpl) shapeImpl;
                assert graphicFrameImpl.getGraphic() instanceof ChartGraphicImpl;
                new BifChartWriter((ChartGraphicImpl) graphicFrameImpl.getGraphic(), this, false).writeChart();
                break;
            }
            default:
                break;
        }
        // resume the MsoDrawing record
        resumeMSODrawingRecord();
    }

    private int getMacroNameIndex(String sMacro) {
        // match the macro name to a defined name index
        for (int i = 0; i < m_book.getDefinedNameCount(); i++) {

            if (m_book.getDefinedName(i).getNameDirect().equals(sMacro)) {
                return i; // define reference to name index
            }
        }

        assert false;

        return -1;
    }

    private boolean writeObjSubrecords(ShapeImpl shapeImpl) throws Exception {
        ClientDataImpl clientData = (ClientDataImpl) shapeImpl.m_cd;
        switch (clientData.m_eType) {
            case 18:
            case 20:
                writeFt_Fmla((short) 14, shapeImpl);
                return writeFtLbsData(shapeImpl);
            default:
                return false;
        }
    }

    private void writeSbs(ScrollableFormControl control) throws Exception {
        // A null control writes no subrecord.
        if (control != null) {
            // 'sbs'
            putShort((short) 0x000C);
            // 20 bytes: ten shorts from the two zeros through the flag word.
            putShort(20); // cb
            putShort(0);
            putShort(0);
            putShort(control.getScrollbarValue());
            putShort(control.getScrollbarMinValue());
            putShort(control.getScrollbarMaxValue());
            putShort(control.getScrollbarIncrement());
            putShort(control.getScrollbarPage());
            putShort(control.getScrollbarIsHorizontal() ? 1 : 0);
            putShort(control.getScrollbarWidth());
            short us = 0;
            if (control.getScrollbarIsDraw()) {
                us |= 0x0001;
            }
            if (control.getScrollbarIsDrawSliderOnly()) {
                us |= 0x0002;
            }
            if (control.getScrollbarIsTrackElevator()) {
                us |= 0x0004;
            }
            if (control.getScrollbarIsNo3D()) {
                us |= 0x0008;
            }
            putShort(us);
        }
    }

    // END ESCHER
    /////////////////////////////////////////////////////////////////////

}
