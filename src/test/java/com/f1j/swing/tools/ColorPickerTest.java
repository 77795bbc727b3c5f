/*
 * Builds a palette colour picker from a fresh book's group and palette, then lays out its view
 * while holding the group's lock. The test passes if no exception is thrown. The trial check is
 * off for the whole test and restored in the finally block.
 */
package com.f1j.swing.tools;

import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.util.TrialSwitch;

import org.junit.Test;

public class ColorPickerTest {

    /** The palette picker of the sheet color tab lays out its 56 colors. */
    @Test
    public void thePalettePickerLaysOut() throws Exception {
        TrialSwitch.off();
        try {
            BookImpl book = (BookImpl) BookModel.Factory.create().getBook();
            // The book's palette is passed as a method reference, so the layout reads it from the
            // book on demand.
            ColorPicker picker = new ColorPicker(book.getGroup(), new PaletteColorPickerLayout(
                    book.getGroup(), book::getPalette, UIColor.window, UIColor.window, false).getAPI(), 65, 65, false);
            book.getGroup().getLock();
            try {
                picker.getPickerView().layoutView();
            } finally {
                book.getGroup().releaseLock();
            }
        } finally {
            TrialSwitch.on();
        }
    }
}
