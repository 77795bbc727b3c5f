/*
 * Checks that a chunk array backed by a chunk record keeps its values when chunks are written to a
 * stream and read back by a fresh record on the same file. The first test fills ten squares and
 * reads them back after one commit. The second test commits repeatedly and changes one value
 * between commits, then expects each index to be read back once with its latest value.
 */
package com.obvivio.util;

import static org.junit.Assert.assertEquals;

import com.f1j.util.array.IntegerTargetChunk;
import com.obvivio.io.StreamContext;

import java.io.File;

import org.junit.Test;

public class ChunkRecordTest {

    @Test
    public void chunksPagedOutToTheStreamReadBackInOrder() throws Exception {
        File file = File.createTempFile("chunks", ".tmp");
        try {
            // Four values a chunk and at most two chunks in memory: the ten values take three
            // chunks, so one is written out while the array fills.
            StreamContext written = new StreamContext(file, "");
            ChunkRecord record = new ChunkRecord(written, new IntegerTargetChunk(4), 2);
            ChunkArray array = new ChunkArray(record.makePersistent());
            for (int i = 0; i < 10; i++)
                array.add(Integer.valueOf(i * i));
            assertEquals(Integer.valueOf(0), array.get(0));
            record.commit();

            ChunkRecord reread = new ChunkRecord(new StreamContext(file, ""), new IntegerTargetChunk(4), 2);
            ChunkArray back = new ChunkArray(reread.read());
            assertEquals(10, back.size());
            for (int i = 0; i < 10; i++)
                assertEquals(Integer.valueOf(i * i), back.get(i));
            // The first context is closed only after the second record has read the file.
            written.close();
        } finally {
            file.delete();
        }
    }

    @Test
    public void recordCommittedAgainReadsBackEachChunkOnce() throws Exception {
        File file = File.createTempFile("chunks", ".tmp");
        try {
            StreamContext written = new StreamContext(file, "");
            ChunkRecord record = new ChunkRecord(written, new IntegerTargetChunk(4), 2);
            ChunkArray array = new ChunkArray(record.makePersistent());
            for (int i = 0; i < 10; i++)
                array.add(Integer.valueOf(i * i));
            record.commit();
            // A second commit with no change in between must not store the chunks again; the
            // reread below still expects exactly ten values.
            record.commit();
            // Index 5 lies in the second chunk, which holds indexes 4 to 7. It held 25 and now
            // becomes -1 after two commits, so the last commit must carry the change.
            array.put(5, Integer.valueOf(-1));
            record.commit();

            ChunkRecord reread = new ChunkRecord(new StreamContext(file, ""), new IntegerTargetChunk(4), 2);
            ChunkArray back = new ChunkArray(reread.read());
            assertEquals(10, back.size());
            for (int i = 0; i < 10; i++)
                assertEquals(Integer.valueOf(i == 5 ? -1 : i * i), back.get(i));
            written.close();
        } finally {
            file.delete();
        }
    }
}
