/*
 * Checks JBook behaviour around the trial check. While the check is in force, construction throws
 * Trial.TimedOutError. With the check switched off, clicking a bookmark link that names a .xls
 * file must not throw, and the sheet view's drawing layer must share the same undo adapter as the
 * view's controller. Each test that switches the check off turns it back on in a finally block.
 */
package com.f1j.swing.engine.ss;

import static org.junit.Assert.assertSame;

import com.f1j.ss.View;
import com.f1j.util.Trial;
import com.f1j.util.TrialSwitch;

import org.junit.Test;

public class JBookTest {

    @Test(expected = Trial.TimedOutError.class)
    public void theWorkbookComponentIsNotMadeOnceTheTrialIsOver() {
        new JBook();
    }

    @Test
    public void aBookmarkLinkNamingASpreadsheetFileDoesNotCrashTheClick() {
        TrialSwitch.off();
        try {
            new JBook().createListenerAdapter().hyperlinkClicked("#Sheet1.xls", -1);
        } finally {
            TrialSwitch.on();
        }
    }

    /** Shape edits in the drawing layer reach the book's undo listeners. */
    @Test
    public void theDrawingLayerTakesTheBooksUndoAdapter() {
        TrialSwitch.off();
        try {
            JBook jbook = new JBook();
            jbook.getLock();
            View view = jbook.getSSView();
            assertSame(view.getController().getUndoAdapter(),
                    view.getDrawingView().getController().getUndoAdapter());
            jbook.releaseLock();
        } finally {
            TrialSwitch.on();
        }
    }
}
