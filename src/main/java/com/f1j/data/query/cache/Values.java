/*
 * Caches one column's values behind an abstract put/get/iterate interface whose concrete subclass
 * is picked by an EType constant. Each EType constant is both a numeric type tag and a factory
 * through createValues, and getType maps a FieldValue or a numeric id back to a constant. The
 * constructor derives four sibling file names from a parent name, and commit writes the type tag
 * into the properties file, creating its directory first. SubRecord pairs a short tag with a
 * Contents reader/writer: the tag is written before the contents and checked on read, so
 * setContents must be called before either.
 */
package com.f1j.data.query.cache;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.io.StreamContext;
import com.obvivio.util.Collections;
import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.util.F1Enum;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * This abstract class represents the client cache values for one column for a
 * given frame. Values can be put (cached) or got (read) from the cache.
 */
public abstract class Values {
    /**
     * The stream layout is a short tag followed by the contents; read consumes the tag and only
     * asserts that it matches, so a mismatch is caught only with assertions enabled.
     */
    static class SubRecord extends F1Enum {

        public interface Contents {
            void read(DataInputStream dataInput) throws IOException;
            void write(DataOutputStream dataOutput) throws IOException;
        }
        SubRecord(short contents) {
            super(contents);
        }
        /**
         * Must be called before read or write, as the asserts in both methods require a non-null
         * contents object.
         */
        void setContents(Contents contents) {
            m_contents = contents;
        }
        public void read(DataInputStream dataInput) throws IOException {
            assert m_contents != null;
            // The tag is consumed before delegating so the contents reader starts exactly where
            // write placed the contents.
            final short value = dataInput.getShort();
            assert value == getValue();
            m_contents.read(dataInput);
        }
        public void write(DataOutputStream dataOutput) throws IOException {
            assert m_contents != null;
            dataOutput.putShort(getValue());
            m_contents.write(dataOutput);
        }

        private Contents m_contents;
    } // SubRecord

    /**
     * Each constant is an anonymous subclass overriding createValues, so the tag also selects the
     * implementation; note that eNumber builds DoubleValues.
     */
    public abstract static class EType extends F1Enum {

        final private static short kNull = 0;
        final private static short kBoolean = 1;
        final private static short kDate = 2;
        final private static short kNumber = 3;
        final private static short kString = 4;        
        final private static short kDecimal = 5;

        /**
         * Together with kLastType this bounds the ids accepted by getType(int), here 0 to 5.
         */
        final private static short kFirstType = kNull;

        final private static short kLastType = kDecimal;
        
        private EType(short type) {
            super(type);
        }

        public static final EType eNull = new EType(kNull) {
            protected Values createValues(Group group, QualifiedName parentFileName) {
                return new NullValues(group, parentFileName);
            }
        };

        public static final EType eBoolean = new EType(kBoolean) {
            protected Values createValues(Group group, QualifiedName parentFileName) {
                return new BooleanValues(group, parentFileName);
            }
       };

        public static final EType eDate = new EType(kDate) {
            protected Values createValues(Group group, QualifiedName parentFileName) {
                return new DateValues(group, parentFileName);
            }
        };

        public static final EType eDecimal = new EType(kDecimal) {
            protected Values createValues(Group group, QualifiedName parentFileName) {
                return new DecimalValues(group, parentFileName);
            }
        };

        public static final EType eNumber = new EType(kNumber) {
            protected Values createValues(Group group, QualifiedName parentFileName) {
                return new DoubleValues(group, parentFileName);
            }
        };

        public static final EType eString = new EType(kString) {
            protected Values createValues(Group group, QualifiedName parentFileName) {
                return new StringValues(group, parentFileName);
            }
        };

        protected abstract Values createValues(Group group, QualifiedName parentFileName);

        /**
         * Tests run in this order and the first match wins, so a value that is both decimal and
         * number gets eDecimal; null values are excluded by the assert, and an unhandled type
         * returns null when assertions are off.
         */
        protected static EType getType(FieldValue value) {
            assert value != null && !value.isNull();
            if (value.isBoolean()) return eBoolean;
            else if (value.isDate()) return eDate;
            else if (value.isDecimal()) return eDecimal;
            else if (value.isNumber()) return eNumber;
            else if (value.isString()) return eString;
            else assert false : "unhandled type of value";
            return null;
        }

        /**
         * Indexes s_types directly, which works only because the array order equals the tag
         * values, e.g. id 3 (kNumber) is index 3, eNumber.
         */
        protected static EType getType(int id) {
            assert id >= kFirstType && id <= kLastType;
            return s_types[id];
        }

        /**
         * Declared after the constants, so textual static initialization has already created them
         * and the array holds no nulls; its order must follow the k values.
         */
        private static EType[] s_types = {eNull, eBoolean, eDate, eNumber, eString, eDecimal};
    }

    /**
     * Placeholder value that init uses to pre-fill slots.
     */
    public static FieldValue createNullFieldValue() {
        return CacheValue.createCacheValue();
    }

    /**
     * Stores the numeric tag as text under TYPE, e.g. eString gives TYPE=4; subclasses may
     * override to add their own keys.
     */
    void setProperties(Properties properties) {
        properties.setProperty(kTypeProperty, String.valueOf(m_type.getValue()));
    }

    /**
     * Creates the parent directory first because FileOutputStream fails if it is missing; the
     * finally block closes the stream even when store throws.
     */
    public void commit() throws IOException {
        final File dir = m_propertiesFileName.getFile().getParentFile();
        dir.mkdirs();

        Properties properties = new Properties();
        setProperties(properties);

        OutputStream out = new FileOutputStream(m_propertiesFileName.getFile());
        try {
            properties.store(out, null);
        }
        finally {
            out.close();
        }
    }

    public void read() throws IOException {
        // does nothing by default
    }

    /**
     * Sets the maximum occupancy of the cache.
     * @param max
     * @throws IOException 
     * @throws UnsupportedOperationException unless overridden
     */
    public void setMaxOccupancy(int max) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * All four file names share the parent name and differ only by extension; makeFileName builds
     * further ones the same way.
     */
    Values(Group group, QualifiedName parentFileName, EType type) {
        m_group = group;
        m_parentFileName = parentFileName;
        m_type = type;
        m_recordsFileName = QualifiedName.create(kRecords, parentFileName);
        m_valueSetFileName = QualifiedName.create(kValueSet, parentFileName);
        m_valuesFileName = QualifiedName.create(kValues, parentFileName);
        m_propertiesFileName = QualifiedName.create(kProperties, parentFileName);
    }

    /**
     * Defaults to no group and the eNull type.
     */
    Values(QualifiedName parentFileName) {
        this(null, parentFileName, EType.eNull);
    }

    Values() {
        this(null, null, EType.eNull);
    }

    public abstract void put(FieldValue fieldValue);

    public abstract FieldValue get(int recordId);

    public abstract int getSize();

    public abstract Iterator iterator();

    // returns an iterator for the unique members of the field value set
    public abstract Iterator getUniqueElements();

    public abstract void onEnd() throws IOException;

	public abstract void close() throws IOException;

    // Implementation

    protected void init(int size) {
        // Calls put once per slot, counting down, e.g. size 3 puts three null values; zero or a
        // negative size puts nothing.
        for (--size; size >= 0; --size) put(createNullFieldValue());
    }

    protected Group getGroup() {
        return m_group;
    }

    protected QualifiedName makeFileName(String extension) {
        return QualifiedName.create(extension, m_parentFileName);
    }

    protected QualifiedName getRecordsFileName() {
        return m_recordsFileName;
    }

    protected QualifiedName getValueSetFileName() {
        return m_valueSetFileName;
    }

    protected QualifiedName getValuesFileName() {
        return m_valuesFileName;
    }

    protected QualifiedName getPropertiesFileName() {
        return m_propertiesFileName;
    }

    StreamContext getStreamContext(QualifiedName fileName) {
        // A null name yields a context with a null file rather than failing here.
        final File file = fileName == null ? null : fileName.getFile();
        return new StreamContext(file, "");
    }

    /**
     * Unwraps each ValueHandle to its value while iterating.
     */
    static class FieldValueIterator extends Collections.WrappedIterator {
        public FieldValueIterator(Iterator iter) {
            super(iter);
        }
        protected Object getNextElement() {
            return ((ValueHandle)super.getNextElement()).getValue();
        }

        /**
         * Accepts every element, so nothing is filtered out.
         */
        protected boolean match(Object object) {
            return true;
        }
    }

    /**
     * Integer.MAX_VALUE, so the default residency is effectively unbounded.
     */
    static final protected int kDefaultMaxResidency = Integer.MAX_VALUE;
    
    // extension names

protected static final String kRecords = "RECORDS";

protected static final String kValueSet = "VALUESET";

protected static final String kValues = "VALUES";

protected static final String kProperties = "PROPERTIES";

/**
 * Key under which setProperties records the type tag.
 */
protected static final String kTypeProperty = "TYPE";

private final Group m_group;

private final EType m_type;

private final QualifiedName m_parentFileName;

private final QualifiedName m_recordsFileName;

private final QualifiedName m_valueSetFileName;

private final QualifiedName m_valuesFileName;

private final QualifiedName m_propertiesFileName;

} // Values
