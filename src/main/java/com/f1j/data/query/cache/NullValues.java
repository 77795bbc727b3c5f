/*
 * Models a column whose rows are all null, keeping only a row count and no values. put discards
 * its input, while get and the row iterator hand back one shared null FieldValue for every
 * position below the count. The unique iterator yields that value at most once. commit writes the
 * count to a properties file at the records file location after the superclass commit, and read
 * loads it back, so a read expects a file an earlier commit wrote.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Extent;
import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class NullValues extends Values {
    private final FieldValue m_nullValue = createNullFieldValue();
    private int m_nullCount;
    private static final String kPropertyCount = "COUNT";

    public NullValues(Group group, QualifiedName name) { super(group, name, EType.eNull); }

    /**
     * The size comes only from init or read, because put never changes the count.
     */
    protected void init(final int size) { m_nullCount = size; }

    public void put(final FieldValue value) {}

    public FieldValue get(final int index) {
        assert m_nullCount > 0;
        assert index < m_nullCount;
        return m_nullValue;
    }

    public java.util.Iterator iterator() {
        return new Extent.Iterator() {
            protected int getCount() { return m_nullCount; }

            protected Object getObject(int index) { return m_nullValue; }
        };
    }

    public java.util.Iterator getUniqueElements() {
        return new Extent.Iterator() {
            // With a count of 5 this gives 1, so the shared null appears once; with a count of 0
            // it gives 0, so nothing is returned.
            protected int getCount() { return Math.min(1, m_nullCount); }

            protected Object getObject(int index) { return m_nullValue; }
        };
    }

    public int getSize() { return m_nullCount; }

    public void commit() throws IOException {
        super.commit();
        // Creates any missing parent directories so the FileOutputStream below can open the file.
        getRecordsFileName().getFile().getParentFile().mkdirs();
        final Properties props = new Properties();
        props.setProperty(kPropertyCount, String.valueOf(m_nullCount));
        final OutputStream stream = new FileOutputStream(getRecordsFileName().getFile());
        try {
            props.store(stream, null);
        } finally {
            stream.close();
        }
    }

    public void read() throws IOException {
        super.read();
        final InputStream stream = new FileInputStream(getRecordsFileName().getFile());
        try {
            final Properties props = new Properties();
            props.load(stream);
            // parseInt throws NumberFormatException if the COUNT key is absent, since getProperty
            // then returns null, or if its text is not an integer.
            m_nullCount = Integer.parseInt(props.getProperty(kPropertyCount));
        } finally {
            stream.close();
        }
    }

    public void onEnd() throws IOException {}

    public void close() throws IOException {}
}
