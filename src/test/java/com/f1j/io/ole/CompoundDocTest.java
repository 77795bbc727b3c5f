/*
 * Writes streams into compound documents held in memory by ByteArrayStream and reads them back
 * through openStorage. The first test writes one stream into a new document. The second reopens a
 * written document, adds a stream larger than one FAT sector can map, and checks that both streams
 * read back. Each Stream is released before its Storage, and bytes are taken from the buffer only
 * after both are released.
 */
package com.f1j.io.ole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.io.ByteArrayStream;
import com.f1j.io.Storage;
import com.obvivio.io.Stream;

import org.junit.Test;

public class CompoundDocTest {

    @Test
    public void aStreamWrittenIntoACompoundDocumentReadsBack() throws Exception {
        // Longer than the small-stream cutoff, so the stream lies in regular sectors.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);

        ByteArrayStream file = new ByteArrayStream();
        Storage root = CompoundDoc.createStorage(file, 18);
        Stream workbook = root.createStream("Workbook", 18);
        workbook.write(data, 0, data.length);
        workbook.release();
        root.release();

        byte[] bytes = file.toByteArray();
        // The written bytes must be recognized as a compound document before they are opened.
        assertTrue(CompoundDoc.isCompoundDoc(bytes, bytes.length));
        Storage read = CompoundDoc.openStorage(new ByteArrayStream(bytes), 16);
        byte[] back = readStream(read, "Workbook", data.length);
        read.release();
        assertArrayEquals(data, back);
    }

    /**
     * Reads in a loop because a read may return fewer bytes than asked for. A return of 0 or less
     * ends the loop and leaves the rest of the array zero, which then fails the comparison.
     */
    private static byte[] readStream(Storage storage, String name, int length) throws Exception {
        Stream in = storage.openStream(name, 16);
        byte[] back = new byte[length];
        int n = 0;
        while (n < back.length) {
            int got = in.read(back, n, back.length - n);
            if (got <= 0)
                break;
            n += got;
        }
        in.release();
        return back;
    }

    @Test
    public void aStreamAddedToAReopenedDocumentPastItsFirstFatSectorReadsBack() throws Exception {
        byte[] small = new byte[10000];
        for (int i = 0; i < small.length; i++)
            small[i] = (byte) (i * 7);
        // 200 sectors of 512 bytes, more than the 128 entries of the document's one FAT sector.
        byte[] big = new byte[200 * 512];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) (i * 13 + 1);

        ByteArrayStream file = new ByteArrayStream();
        Storage root = CompoundDoc.createStorage(file, 18);
        Stream workbook = root.createStream("Workbook", 18);
        workbook.write(small, 0, small.length);
        workbook.release();
        root.release();

        // The written bytes are copied into a new buffer and opened for writing, so the new stream
        // is added to the existing document.
        ByteArrayStream reopened = new ByteArrayStream(file.toByteArray());
        Storage rw = CompoundDoc.openStorage(reopened, 18);
        Stream extra = rw.createStream("Extra", 18);
        extra.write(big, 0, big.length);
        extra.release();
        rw.release();

        // Reads from a fresh copy of the updated bytes and checks that the old stream survived as
        // well as the new one.
        Storage read = CompoundDoc.openStorage(new ByteArrayStream(reopened.toByteArray()), 16);
        assertArrayEquals(small, readStream(read, "Workbook", small.length));
        assertArrayEquals(big, readStream(read, "Extra", big.length));
        read.release();
    }
}
