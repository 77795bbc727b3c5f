/*
 * Writes a small book as several text types into a temporary folder and reads each file back,
 * comparing a number, accented text and a formula's result. The other tests read UTF-8 with a byte
 * order mark through a Document opened at code page 65001, and check that HTML export declares
 * UTF-8 and writes the text as UTF-8. The last reads tabbed text from an InputStream.
 */
package com.f1j.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.util.Group;
import com.f1j.util.TrialSwitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void eachTextTypeReadsBackWithItsValues() throws Exception {
        BookModel model = BookModel.Factory.create();
        model.setNumber(0, 0, 0, 2.5);
        // The text holds umlauts and a euro sign, so each text type has to carry characters
        // outside ASCII.
        model.setText(0, 0, 1, "äöü €");
        model.setFormula(0, 1, 0, "A1*4");
        // tabbed text and values-only text in the ANSI code page, then the two Unicode types
        for (short type : new short[] { 3, 6, 15, 16 }) {
            // Each type writes its own file, named after the type code, for example 15.txt.
            String file = new File(folder.getRoot(), type + ".txt").getPath();
            model.write(file, type);
            BookModel back = BookModel.Factory.create();
            // read returns the type it found: the two ANSI types both read as 3, and the two
            // Unicode types both read as 15.
            assertEquals(type < 15 ? 3 : 15, back.read(file));
            assertEquals(2.5, back.getNumber(0, 0, 0), 0);
            assertEquals("äöü €", back.getText(0, 0, 1));
            // A2's formula A1*4 reads back as the text 10 for every type.
            assertEquals("10", back.getText(0, 1, 0));
        }
    }

    @Test
    public void utf8TextWithAByteOrderMarkReadsAtCodePage65001() throws Exception {
        File file = new File(folder.getRoot(), "utf8.txt");
        try (OutputStream out = new FileOutputStream(file)) {
            // These are the UTF-8 byte order mark; the tab then splits the line into A1 text and
            // the number 12 in B1.
            out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
            out.write("äöü €\t12".getBytes(StandardCharsets.UTF_8));
        }
        // as the Designer reads text with its UTF-8 preference on
        BookModel back = BookModel.Factory.create(new Document(null, file, new DocumentOpenCallback().setCodePage(65001)).getBook());
        assertEquals("äöü €", back.getText(0, 0, 0));
        assertEquals(12, back.getNumber(0, 0, 1), 0);
    }

    @Test
    public void htmlDeclaresTheCharsetItWrites() throws Exception {
        Document document = new Document((Group) null);
        BookModel.Factory.create(document.getBook()).setText(0, 0, 0, "äöü €");
        File file = new File(folder.getRoot(), "book.htm");
        // The HTML is saved with a null callback.
        document.fileSaveCopyAs(file, DocumentType.HTML, null);
        String html = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<meta charset=\"UTF-8\">"));
        // The characters must appear as they are inside the cell, readable as UTF-8.
        assertTrue(html.contains("<td>äöü €</td>"));
    }

    @Test
    public void tabbedTextReadsFromAStream() throws Exception {
        BookModel model = BookModel.Factory.create();
        model.setText(0, 0, 0, "äöü €");
        File file = new File(folder.getRoot(), "stream.txt");
        model.write(file.getPath(), (short) 3);
        BookModel back = BookModel.Factory.create();
        try (InputStream in = new FileInputStream(file)) {
            // The stream carries no file name, and the type found must still be 3, the tabbed type
            // written at 628.
            assertEquals(3, back.read(in));
        }
        assertEquals("äöü €", back.getText(0, 0, 0));
    }
}
