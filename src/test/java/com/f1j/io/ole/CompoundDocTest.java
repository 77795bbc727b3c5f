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
        assertTrue(CompoundDoc.isCompoundDoc(bytes, bytes.length));
        Storage read = CompoundDoc.openStorage(new ByteArrayStream(bytes), 16);
        Stream in = read.openStream("Workbook", 16);
        byte[] back = new byte[data.length];
        int n = 0;
        while (n < back.length) {
            int got = in.read(back, n, back.length - n);
            if (got <= 0)
                break;
            n += got;
        }
        in.release();
        read.release();
        assertArrayEquals(data, back);
    }
}
