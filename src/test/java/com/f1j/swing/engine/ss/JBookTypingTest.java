package com.f1j.swing.engine.ss;

import static org.junit.Assert.assertEquals;

import com.f1j.drawing.DrawingModelPvt;
import com.f1j.ss.Controller;
import com.f1j.ss.GRObject;
import com.f1j.ss.View;
import com.f1j.swing.common.Adapter;
import com.f1j.ui.drawing.MFTextArea;
import com.f1j.util.TrialSwitch;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JBookTypingTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    /**
     * Keys reach the book's adapter as they would from its window: the first character starts an
     * edit in the cell editor over the active cell, and Enter enters it and moves down.
     */
    @Test
    public void valuesAndAFormulaTypedIntoTheCellsWithoutAnEditBarAreEntered() throws Exception {
        final JBook jbook = new JBook();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Adapter adapter = (Adapter) jbook.getSSView().getAdapter();
                Container container = adapter.getContainer();
                adapter.focusGained(new FocusEvent(container, FocusEvent.FOCUS_GAINED));
                for (String entry : new String[] { "5", "7", "=A1*A2+1" }) {
                    for (char ch : entry.toCharArray())
                        adapter.keyTyped(new KeyEvent(container, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
                    adapter.keyPressed(new KeyEvent(container, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                }
            }
        });
        assertEquals("5", jbook.getEntry(0, 0));
        assertEquals("=A1*A2+1", jbook.getEntry(2, 0));
        assertEquals(36, jbook.getNumber(2, 0), 0);
    }

    /**
     * The text box's text is edited in place as the drawing's Edit Text command starts it; the
     * text typed is kept, in the book's fonts, when the book is saved as an Excel 97 file.
     */
    @Test
    public void textTypedIntoATextBoxIsKeptInTheSavedFile() throws Exception {
        final JBook jbook = new JBook();
        final GRObject box = jbook.addObject(GRObject.eText, 1, 1, 4, 5);
        box.setText("old");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                View view = jbook.getSSView();
                view.getLock();
                try {
                    DrawingModelPvt drawing = (DrawingModelPvt) jbook.getDrawingDrawing();
                    drawing.startEditText(box.getShape());
                    MFTextArea area = ((Controller) view.getController()).getEditTextboxArea();
                    area.setCaretPosition(3);
                    area.replaceSelection(" new");
                    drawing.endEditText(box.getShape());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    view.releaseLock();
                }
            }
        });
        File file = File.createTempFile("textbox", ".xls");
        file.deleteOnExit();
        jbook.write(file.getPath(), (short) 11);
        JBook read = new JBook();
        read.read(file.getPath());
        assertEquals("old new", read.getObject(box.getID()).getText());
    }
}
