/*
 * Writes books holding shapes, a picture and form controls, reads them back, and checks each
 * object's type and content in order. writeAndRead, also used by SheetChartTest, does the round
 * trip in memory. Other tests group, ungroup and regroup pictures through the DrawingModel under
 * the model's lock, and check copying in PropertyContainer. They also cover an EMF header's pixel
 * size, a child shape's transform inside its group, and finding a row from a pixel position. The
 * last two cover an old picture record and a query on the sheet's anchor index.
 */
package com.f1j.ss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.f1j.drawing.Image;
import com.f1j.drawing.PropertyContainer;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeView;
import com.f1j.imagex.InfoReader;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.swing.common.Transform;
import com.f1j.util.TrialSwitch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SheetShapesTest {

    /** A PNG image of one pixel. */
    private static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** The book written as the given file type and read back into a new book. */
    static BookModel writeAndRead(BookModel model, short fileType) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole file is kept in memory, and read is handed only the bytes, not fileType.
        model.write(out, fileType);
        // A fresh model is returned unlocked, so callers take its lock before walking its objects.
        BookModel read = BookModel.Factory.create();
        read.read(new ByteArrayInputStream(out.toByteArray()));
        return read;
    }

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void shapesAndFormControlsComeBackFromAnXlsFile() throws Exception {
        BookModel model = BookModel.Factory.create();
        for (int r = 0; r < 4; r++)
            model.setText(0, r, 0, "Item " + r);
        short[] types = {GRObject.eLine, GRObject.eRectangle, GRObject.eOval, GRObject.eText};
        for (int i = 0; i < types.length; i++) {
            // Each shape's anchor moves by 2*i, and only the text box gets text.
            GRObject object = model.addObject(types[i], 2, 2 * i, 4, 2 * i + 1);
            if (types[i] == GRObject.eText)
                object.setText("Hello");
        }
        model.addPicture(2, 9, 4, 10, PNG);
        DrawingModel drawing = model.getDrawing();
        drawing.addFormControl(FormControlTypes.eControlButton, drawing.createShapeAnchor(5, 0, 7, 1)).setText("Press");
        EFormControl[] lists = {FormControlTypes.eControlComboBox, FormControlTypes.eControlListBox};
        model.getLock();
        try {
            for (int i = 0; i < 2; i++) {
                // The combo box and the list box sit three apart in their anchors' second and
                // fourth values.
                Shape list = drawing.addFormControl(lists[i], drawing.createShapeAnchor(5, 2 + 3 * i, 7, 4 + 3 * i));
                ShapeFormat format = (ShapeFormat) list.getFormat();
                format.formControl().setInputRange("$A$1:$A$4");
                format.formControl().setCellLink("C" + (i + 1));
                // The format is changed through formControl() and then handed back with setFormat.
                list.setFormat(format);
            }
        } finally {
            model.releaseLock();
        }

        BookModel read = writeAndRead(model, (short) 11);
        read.getLock();
        try {
            // Objects read back in the order they were added: four shapes, the picture, the
            // button, the combo box and then the list box.
            GRObject object = read.getFirstObject();
            for (int i = 0; i < types.length; i++, object = object.getNextObject()) {
                assertEquals(types[i], object.getType());
                if (types[i] == GRObject.eText)
                    assertEquals("Hello", object.getText());
            }
            assertEquals(GRObject.ePicture, object.getType());
            // The picture's bytes must come back whole and unchanged.
            assertArrayEquals(PNG, object.getImage());
            object = object.getNextObject();
            assertTrue(object.getShapeImpl() instanceof FormControlButton);
            assertEquals("Press", object.getShape().getText());
            Class<?>[] listTypes = {FormControlComboBox.class, FormControlListBox.class};
            for (int i = 0; i < 2; i++) {
                object = object.getNextObject();
                assertTrue(listTypes[i].isInstance(object.getShapeImpl()));
                FormControlFormat format = ((ShapeFormat) object.getShape().getFormat()).formControl();
                assertEquals("$A$1:$A$4", format.getInputRange());
                assertEquals("C" + (i + 1), format.getCellLink());
            }
        } finally {
            read.releaseLock();
        }
    }

    @Test
    public void picturesGroupUngroupAndRegroupAndTheBookStillSaves() throws Exception {
        BookModel model = BookModel.Factory.create();
        // More pictures than a node of the sheet's shape index holds.
        for (int i = 0; i < 21; i++)
            model.addPicture(2, 2 * i, 4, 2 * i + 1, PNG);
        DrawingModel drawing = model.getDrawing();
        model.getLock();
        try {
            // Grouping all 21 pictures leaves the group selected, which is why the selection's
            // format must be present.
            drawing.groupShapes(drawing.getAllShapes());
            assertNotNull(drawing.getSelectedShapes().getFormat());
            drawing.ungroupShapes(drawing.getSelectedShapes());
            // Ungrouping returns all 21 pictures as separate shapes.
            assertEquals(21, drawing.getShapeCount());
            drawing.setSelection(drawing.getShape(0));
            // Regrouping from one former member rebuilds the whole group, so one shape remains.
            drawing.regroupShapes(drawing.getSelectedShapes());
            assertEquals(1, drawing.getShapeCount());
            assertNotNull(drawing.getSelectedShapes().getFormat());
            // The range is inserted while the regrouped group exists, and the book is then saved.
            model.insertRange(0, 0, 1, 255, (short) 3);
        } finally {
            model.releaseLock();
        }

        BookModel read = writeAndRead(model, (short) 11);
        read.getLock();
        try {
            assertEquals(1, read.getDrawing().getShapeCount());
            // The single shape read back is still a group, and the first object under it is a
            // picture.
            assertTrue(read.getDrawing().getShape(0).canUngroup());
            assertEquals(GRObject.ePicture, read.getFirstObject().getType());
        } finally {
            read.releaseLock();
        }
    }

    @Test
    public void aRangeEndingInANeverGroupedShapeRegroupsTheOthers() throws Exception {
        BookModel model = BookModel.Factory.create();
        for (int i = 0; i < 3; i++)
            model.addPicture(2, 2 * i, 4, 2 * i + 1, PNG);
        DrawingModel drawing = model.getDrawing();
        model.getLock();
        try {
            drawing.groupShapes(drawing.getAllShapes());
            drawing.ungroupShapes(drawing.getSelectedShapes());
            // The fourth picture was never in the group, and it is added after the last shape of
            // the ungrouped range.
            model.addPicture(2, 8, 4, 9, PNG);
            assertEquals(4, drawing.getShapeCount());
            drawing.regroupShapes(drawing.getAllShapes());
            // Regrouping all four rebuilds the group of three and leaves the new picture on its
            // own: 2 shapes, with the group first.
            assertEquals(2, drawing.getShapeCount());
            assertTrue(drawing.getShape(0).canUngroup());
        } finally {
            model.releaseLock();
        }
    }

    @Test
    public void complexShapePropertiesAreCopiedAfterTheyWereHashed() {
        PropertyContainer source = new PropertyContainer();
        source.putString((short) 896, "Picture 1");
        // The hash code is asked for before copying, and both add and copySet must still carry the
        // string.
        source.getHashCode((short) 896);
        PropertyContainer added = new PropertyContainer();
        added.add(source);
        assertEquals("Picture 1", added.getString((short) 896));
        PropertyContainer set = new PropertyContainer();
        set.copySet(source, (short) 896);
        assertEquals("Picture 1", set.getString((short) 896));
    }

    @Test
    public void aMetafileWiderThan24InchesHasItsSizeInPixels() {
        // 30 by 25 inches in EMUs, after the 20 bytes before the size.
        ByteBuffer header = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        // At 914400 EMUs per inch and 96 pixels per inch, the reader must give 2880 by 2400
        // pixels.
        header.putInt(20, 30 * 914400).putInt(24, 25 * 914400);
        InfoReader reader = Image.eFormatEMF.getInfoReader(header);
        assertEquals(30 * 96, reader.getWidth());
        assertEquals(25 * 96, reader.getHeight());
    }

    @Test
    public void aGroupedShapeIsPaintedInItsGroupsRectangle() {
        // The child starts 1828800 of the group's 4267200 EMUs across; the group is painted 410
        // pixels wide from 220.
        Transform transform = new Transform();
        // The group's 4267200 EMUs are painted 630 - 220 = 410 pixels wide from x 220.
        ShapeView.initTransform(transform, 1828800, 0, 1219200, 647700, false, false, 0,
            new Rect(0, 0, 4267200, 1295400), new Rect(220, 55, 630, 217));
        Point corner = new Point(1828800, 0);
        transform.transform(corner);
        // In int arithmetic 1828800 * 410 / 4267200 is 175, so the child's corner lands at x 395.
        assertEquals(220 + 1828800 * 410 / 4267200, corner.x);
    }

    /**
     * If the lookup never ends, the test fails after ten seconds instead of holding up the run.
     */
    @Test(timeout = 10000)
    public void aPixelPositionPastARowOfOtherHeightFindsItsRow() throws Exception {
        BookModel model = BookModel.Factory.create();
        // Row 0 is made 600 high, so rows above row 3 do not all have the same height.
        model.setRowHeight(0, 600);
        RCInfoList rows = ((BookImpl) model.getBook()).getSheetImpl(0).m_rowInfo;
        // The pixel position of row 3 is converted back, and the row found is left in
        // m_nRCFromLPos_RC.
        rows.calcRCFromLPosPixels(rows.getLPosPixels(3, 0));
        assertEquals(3, rows.m_nRCFromLPos_RC);
    }

    @Test
    public void anOldPictureRecordNamingAFileOutsideTheWorkingFolderLeavesThePictureEmpty() throws Exception {
        // The file holds the real PNG, so the image it names could be read; the test still expects
        // the picture to come back empty.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), PNG);
        byte[] path = file.getAbsolutePath().getBytes();
        // Globals BOF and EOF, then a sheet BOF, a picture OBJ, its IMDATA of type 129 naming the file, EOF.
        ByteBuffer b = ByteBuffer.allocate(114 + path.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x00080809).putInt(0x00100600).putInt(0).putInt(0x0A);
        b.putInt(0x00080809).putInt(0x00100600).putInt(0).putInt(0x0042005D).putInt(0).putShort((short) 8);
        b.position(b.position() + 60).putShort((short) 0x7F).putShort((short) (8 + path.length));
        b.putShort((short) 129).putShort((short) 1).putInt(path.length).put(path).putInt(0x0A);
        BookModel read = BookModel.Factory.create();
        read.read(new ByteArrayInputStream(b.array()));
        read.getLock();
        try {
            // The record still yields a picture object; only its image bytes are null.
            assertEquals(GRObject.ePicture, read.getFirstObject().getType());
            assertNull(read.getFirstObject().getImage());
        } finally {
            read.releaseLock();
        }
    }

    @Test
    public void anchorsAskedByTypeCodeComeFromTheRangeAskedAlone() throws Exception {
        BookModel model = BookModel.Factory.create();
        model.addObject(GRObject.eRectangle, 2, 2, 4, 4);
        model.getLock();
        try {
            AnchorIndex anchors = ((BookImpl) model.getBook()).getSheetImpl(0).m_anchors;
            short code = Anchor.eShape.getValue();
            // The shape code is given for all four code arguments, and the area 0..10 takes in the
            // rectangle at 2..4.
            Anchor near = anchors.getAnchorsLinkedList(0, 0, 10, 10, code, code, code, code);
            // Hits flagged on the found anchors are cleared before the next query.
            AnchorIndex.clearAnchorHits(near);
            assertNotNull(near);
            // An area away from the rectangle, queried with other codes, finds nothing.
            assertNull(anchors.getAnchorsLinkedList(20, 20, 30, 30, code, 2, 3, 3));
        } finally {
            model.releaseLock();
        }
    }
}
