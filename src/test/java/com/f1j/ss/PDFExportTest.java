/*
 * Saves a book through its Document as PDF, then reads page 1 back with the iText text extractor.
 * Every entered value and the SUM formula's result must appear in that text, and the test exports
 * twice. A second test prints a book holding only text with PrintWhat.Table, and expects
 * F1PrintException of type eNothingToPrint.
 */
package com.f1j.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.util.F1PrintException;
import com.f1j.util.Group;
import com.f1j.util.TrialSwitch;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PDFExportTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void bookSavedAsPdfHoldsEveryCellsWholeText() throws Exception {
        // The BookModel wraps the document's own book, so the cells set through the model are what
        // fileSaveCopyAs writes.
        Document document = new Document((Group) null);
        BookModel model = BookModel.Factory.create(document.getBook());
        // The four numbers fill A1:B2, so SUM(A1:B2) on the fourth row comes to 1+2+3+4 = 10,
        // which is the last string looked for.
        model.setNumber(0, 0, 1);
        model.setNumber(0, 1, 2);
        model.setNumber(1, 0, 3);
        model.setNumber(1, 1, 4);
        model.setText(2, 0, "second row text");
        model.setFormula(3, 0, "SUM(A1:B2)");
        // a second export paints through a view of its own, while the first one's is gone
        for (int export = 0; export < 2; export++) {
            // Each pass gets its own stream, so the text extracted comes from that pass's export
            // only.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            document.fileSaveCopyAs(pdf, DocumentType.PDF, new DocumentSaveCallback());
            String text = new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
            for (String cell : new String[] { "1", "2", "3", "4", "second row text", "10" })
                assertTrue(cell + " in " + text, text.contains(cell));
        }
    }

    @Test
    public void printingTableObjectsReportsNothingToPrint() throws Exception {
        BookModel model = BookModel.Factory.create();
        model.setText(0, 0, "text");
        try {
            // filePrint must throw here; the catch then checks the exception's type code, not just
            // its class.
            new BookPrinter(model, null, BookPrinter.PrintWhat.Table).filePrint(null);
            fail();
        } catch (F1PrintException e) {
            assertEquals(F1PrintException.eNothingToPrint, e.getType());
        }
    }
}
