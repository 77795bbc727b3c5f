/*
 * Every test starts from a Document whose book holds 1.5 in A1 and "hello" in A2, with TrialSwitch
 * off. The undo tests send the controller's undoable edits to a Swing UndoManager through a
 * listener, then undo and redo typed entries, a paste and a book-wide edit. The other tests copy a
 * sheet, roll back a transaction, and save a report view and read it back.
 */
package com.f1j.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.f1j.mvc.UndoableEditListener;
import com.f1j.swing.tools.UndoManager;
import com.f1j.util.Group;
import com.f1j.util.TrialSwitch;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that copy a book: undo and redo, transactions and saves made from a copy, and copies of
 * a sheet.
 */
public class BookCopyTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private Document m_document;
    private BookModelImpl m_model;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        m_document = new Document((Group) null);
        // The cast gives access to getSSController and getSSView, which the tests below use.
        m_model = (BookModelImpl) BookModel.Factory.create(m_document.getBook());
        m_model.setNumber(0, 0, 1.5);
        m_model.setText(1, 0, "hello");
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    /**
     * Each edit the controller reports is added to the returned manager, and the manager drops all
     * its edits when the controller clears its own.
     */
    private UndoManager listenForUndoableEdits() {
        final UndoManager undoManager = new UndoManager();
        m_model.getSSController().addUndoableEditListener(new UndoableEditListener() {
            public void clearUndoableEdits() {
                undoManager.discardAllEdits();
            }

            public void undoableEditHappened(com.f1j.mvc.UndoableEdit edit) {
                undoManager.addEdit(edit);
            }

            public boolean wantsUndoableEdit() {
                return true;
            }
        });
        return undoManager;
    }

    @Test
    public void cellEntryUndoneAndRedoneThroughTheControllersListener() throws Exception {
        UndoManager undoManager = listenForUndoableEdits();
        m_model.setActiveCell(0, 0);
        // Typing into the active cell through setEntry is what produces the edit that undo
        // reverses.
        m_model.setEntry("42");
        undoManager.undo();
        assertEquals(1.5, m_model.getNumber(0, 0), 0);
        undoManager.redo();
        assertEquals(42, m_model.getNumber(0, 0), 0);
    }

    @Test
    public void undoAndRedoOfATypedEntryRecalculateTheFormulasThatUseIt() throws Exception {
        UndoManager undoManager = listenForUndoableEdits();
        String[] entries = { "12", "30", "=A1+A2*2", "=SUM(A1:A3)", "2" };
        for (int i = 0; i < entries.length; i++) {
            // i % 4 sends the fifth entry back to row 0, so A1 goes from 12 to 2. Before that, A3
            // = 12 + 30*2 = 72 and A4 = 12 + 30 + 72 = 114.
            m_model.setActiveCell(i % 4, 0);
            m_model.setEntry(entries[i]);
        }
        // Only the last entry is undone, so A1 is 12 again and both formulas show their earlier
        // values.
        undoManager.undo();
        assertEquals(72, m_model.getNumber(2, 0), 0);
        assertEquals(114, m_model.getNumber(3, 0), 0);
        undoManager.redo();
        // With A1 = 2 again, A3 = 2 + 60 = 62 and A4 = 2 + 30 + 62 = 94.
        assertEquals(62, m_model.getNumber(2, 0), 0);
        assertEquals(94, m_model.getNumber(3, 0), 0);
    }

    @Test
    public void aCopiedSheetHasACodeNameOfItsOwn() throws Exception {
        m_model.copySheet(0);
        assertEquals(2, m_model.getNumSheets());
        // The copy keeps the original's cell values; sheet 0 still holds 1.5 in A1.
        assertEquals(1.5, m_model.getNumber(0, 0, 0), 0);
        m_model.getLock();
        try {
            Book book = m_model.getBook();
            assertNotEquals(book.getSheet(0).getCodeName(), book.getSheet(1).getCodeName());
        } finally {
            m_model.releaseLock();
        }
    }

    @Test
    public void pasteByEnterUndoneBeforeTheEntryTypedFirst() throws Exception {
        UndoManager undoManager = listenForUndoableEdits();
        m_model.setActiveCell(2, 0);
        m_model.setEntry("30");
        // The copy takes the active cell A3, which holds 30, and the selection then moves to B3.
        m_model.editCopy();
        m_model.setSelection(2, 1, 2, 1);
        m_model.getLock();
        try {
            // Key code 10 is Enter, which pastes the copied cell into the selection; it runs under
            // the lock.
            m_model.getSSController().keyPressed(null, 10);
        } finally {
            m_model.releaseLock();
        }
        assertEquals(30, m_model.getNumber(2, 1), 0);
        // Undo takes back only the paste: B3 is empty again and the earlier entry of 30 in A3
        // stays.
        undoManager.undo();
        assertEquals("", m_model.getText(2, 1));
        assertEquals(30, m_model.getNumber(2, 0), 0);
    }

    @Test
    public void bookWideEditUndoneAndRedone() throws Exception {
        m_model.getLock();
        UndoableEdit edit;
        try {
            // The edit is taken before the changes below, under the lock, so undo returns to this
            // state and redo to the state after the changes.
            edit = UndoableEdit.getGlobalEdit(m_model.getSSView(), "");
        } finally {
            m_model.releaseLock();
        }
        // Two sheets are inserted before sheet 0, so the original sheet becomes sheet 2, where
        // redo still finds 1.5.
        m_model.insertSheets(0, 2);
        m_model.setNumber(0, 0, 0, 7);
        edit.undo();
        assertEquals(1, m_model.getNumSheets());
        assertEquals(1.5, m_model.getNumber(0, 0, 0), 0);
        edit.redo();
        assertEquals(3, m_model.getNumSheets());
        assertEquals(7, m_model.getNumber(0, 0, 0), 0);
        assertEquals(1.5, m_model.getNumber(2, 0, 0), 0);
    }

    @Test
    public void rolledBackTransactionPutsTheEarlierValueBack() throws Exception {
        // The change made inside the transaction is thrown away by the rollback, so A1 shows 1.5
        // again.
        m_model.transactStart();
        m_model.setNumber(0, 0, 99);
        m_model.transactRollback();
        assertEquals(1.5, m_model.getNumber(0, 0), 0);
    }

    @Test
    public void reportViewSavedFromACopyReadsBack() throws Exception {
        File file = new File(m_folder.getRoot(), "view.xls");
        // The saved file is read into a new Document, so the values checked must come from the
        // file.
        m_document.fileSaveCopyAs(file, DocumentType.EXCEL_97_REPORT_VIEW, null);

        BookModel read = BookModel.Factory.create(new Document(null, file, null).getBook());
        assertEquals(1.5, read.getNumber(0, 0), 0);
        assertEquals("hello", read.getText(1, 0));
    }
}
