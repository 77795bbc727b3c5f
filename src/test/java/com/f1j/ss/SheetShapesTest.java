package com.f1j.ss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.drawing.Shape;
import com.f1j.util.TrialSwitch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SheetShapesTest {

    /** A PNG image of one pixel. */
    private static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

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
                Shape list = drawing.addFormControl(lists[i], drawing.createShapeAnchor(5, 2 + 3 * i, 7, 4 + 3 * i));
                ShapeFormat format = (ShapeFormat) list.getFormat();
                format.formControl().setInputRange("$A$1:$A$4");
                format.formControl().setCellLink("C" + (i + 1));
                list.setFormat(format);
            }
        } finally {
            model.releaseLock();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 11);
        BookModel read = BookModel.Factory.create();
        read.read(new ByteArrayInputStream(out.toByteArray()));
        read.getLock();
        try {
            GRObject object = read.getFirstObject();
            for (int i = 0; i < types.length; i++, object = object.getNextObject()) {
                assertEquals(types[i], object.getType());
                if (types[i] == GRObject.eText)
                    assertEquals("Hello", object.getText());
            }
            assertEquals(GRObject.ePicture, object.getType());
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
}
