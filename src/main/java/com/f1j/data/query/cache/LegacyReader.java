package com.f1j.data.query.cache;

import com.obvivio.util.Reader;
import com.f1j.data.query.CachedRow;
import com.f1j.util.DateTime;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Replays a legacy-format cache stream into the PrimaryRowCache. When readIt is false every value
 * is still read and dropped, so the stream advances exactly as it would when storing.
 */
class LegacyReader {
    private final PrimaryRowCache m_cache;
    private final Reader m_reader;
    private final boolean m_readIt;
    private final boolean m_oldVersion;

    private static final byte kGoodValue = 1;

    LegacyReader(final PrimaryRowCache cache, final Reader reader, final boolean readIt, final boolean oldVersion) {
        m_cache = cache;
        m_reader = reader;
        m_readIt = readIt;
        m_oldVersion = oldVersion;
    }

    /**
     * Width ladder: a lower version means the value was written narrower and is widened on read.
     * For example, getDouble(4) reads an 8-byte long, while getDouble(1) reads a single byte.
     */
    private short getShort(final int version) throws Exception {
        return version == 1 ? m_reader.getByte() : m_reader.getShort();
    }

    private int getInt(final int version) throws Exception {
        return version < 3 ? getShort(version) : m_reader.getInt();
    }

    private long getLong(final int version) throws Exception {
        return version < 4 ? getInt(version) : m_reader.getLong();
    }

    private float getFloat(final int version) throws Exception {
        // Below version 5 the integer value is converted to float. From version 5 on, the four
        // bytes are raw float bits.
        return version < 5 ? getLong(version) : Float.intBitsToFloat(m_reader.getInt());
    }

    private double getDouble(final int version) throws Exception {
        return version < 6 ? getFloat(version) : m_reader.getDouble();
    }

    void read() throws Exception {
        // Storage is reset before either layout is read and finished afterwards, even when a
        // layout returns early with no rows.
        m_cache.getStorage().reset();
        if (m_oldVersion) readPreVersion10();
        else readVersion10and11();
        m_cache.getStorage().finishLegacyRead();
    }

    /**
     * Pre-10 layout: column count, then row count, then per cell a flag byte. Only when the flag
     * is kGoodValue does a payload follow, and its type comes from the metadata.
     */
    private void readPreVersion10() throws Exception {
        final int nColumns = m_reader.getInt();
        final int nRows = m_reader.getInt();
        CachedRow.Factory factory = null;
        DateTime dt = null;
        Calendar cal = null;
        // The factory, dt and cal exist only when storing, and every use of them is guarded by
        // m_readIt.
        if (m_readIt) {
            factory = CachedRow.createFactory(m_cache.getMetaData());
            dt = new DateTime();
            cal = Calendar.getInstance();
        }
        for (int iRow = 0; iRow < nRows; iRow++) {
            for (int iCol = 0; iCol < nColumns; iCol++) {
                if (m_reader.getByte() == kGoodValue) {
                    // field type codes of the legacy cache format
                    switch (m_cache.getMetaData().getFieldType(iCol)) {
                        case 1:
                        case 2:
                        case 3:
                        case 16:
                        case 32:
                        case 255:
                            // The payload is consumed even when not storing; otherwise the next
                            // flag byte would be read from the middle of this value.
                            if (m_readIt)
                                factory.setDouble(iCol, m_reader.getDouble());
                            else m_reader.getDouble();
                            break;
                        case 256: {
                            if (m_readIt)
                                factory.setBoolean(iCol, m_reader.getByte() != 0);
                            else m_reader.getByte();
                            break;
                        }
                        case 1024:
                        case 2048: {
                            if (m_readIt)
                                factory.setString(iCol, m_reader.getString());
                            else m_reader.getString();
                            break;
                        }
                        case 16384: {
                            if (m_readIt) {
                                dt.numberToDate(m_reader.getDouble(), 3);
                                cal.set(dt.m_nYear, dt.m_nMonth, dt.m_nDay);
                                factory.setDate(iCol, new java.sql.Date(cal.getTimeInMillis()));
                            } else m_reader.getDouble();
                            break;
                        }
                        case 32768: {
                            if (m_readIt) {
                                dt.numberToDate(m_reader.getDouble(), 3);
                                // The date part is pinned to fixed values, so only the time of day
                                // differs between values.
                                cal.set(1, 1, 1, dt.m_nHour, dt.m_nMinute, dt.m_nSecond);
                                cal.set(Calendar.MILLISECOND, dt.m_nMilliSecond);
                                factory.setTime(iCol, new java.sql.Time(cal.getTimeInMillis()));
                            } else m_reader.getDouble();
                            break;
                        }
                        case 49152: {
                            if (m_readIt) {
                                dt.numberToDate(m_reader.getDouble(), 3);
                                cal.set(dt.m_nYear, dt.m_nMonth, dt.m_nDay, dt.m_nHour, dt.m_nMinute, dt.m_nSecond);
                                cal.set(Calendar.MILLISECOND, dt.m_nMilliSecond);
                                factory.setTimestamp(iCol, new java.sql.Timestamp(cal.getTimeInMillis()));
                            } else m_reader.getDouble();
                            break;
                        }
                        default:
                            assert false;
                    }
                } else {
                    if (m_readIt)
                        factory.setNull(iCol);
                }
            }
            // The factory is reused; one row is emitted per outer iteration, after all its columns
            // are set.
            if (m_readIt)
                m_cache.onRow(factory.getRow());
        }
    }

    /**
     * Version 10/11 layout puts the row count first. A row or column count of zero or less yields
     * no rows.
     */
    private void readVersion10and11() throws Exception {
        final int nRows = m_reader.getInt();
        if (nRows <= 0)
            return;
        final int nColumns = m_reader.getInt();
        if (nColumns <= 0)
            return;
        int type;
        int version;
        CachedRow.Factory factory = null;
        if (m_readIt)
            factory = CachedRow.createFactory(m_cache.getMetaData());
        for (int iRow = 0; iRow < nRows; iRow++) {
            for (int iCol = 0; iCol < nColumns; iCol++) {
                // low nibble is the value type, high nibble the width it was written with
                type = m_reader.getByte() & 0xFF;
                // Example: tag byte 0x36 gives version 3 and type 6, a double that was written as
                // a 4-byte int.
                version = type >> 4;
                type &= 0x0F;
                // Type 0 has no payload. Types 1 and 7 are always one byte, 8 is a string and 9 is
                // always 8-byte epoch millis, whatever the version. Only types 2 to 6 use the
                // width ladder.
                switch (type) {
                    case 0:
                        if (m_readIt)
                            factory.setNull(iCol);
                        break;
                    case 7: {
                        // Each value is read before the readIt check, so skipping still advances
                        // the stream.
                        final byte value = m_reader.getByte();
                        if (m_readIt)
                            factory.setBoolean(iCol, (value != 0));
                        break;
                    }
                    case 6: {
                        final double value = getDouble(version);
                        if (m_readIt)
                            factory.setDouble(iCol, value);
                        break;
                    }
                    case 5: {
                        final float value = getFloat(version);
                        if (m_readIt)
                            factory.setFloat(iCol, value);
                        break;
                    }
                    case 4: {
                        final long value = getLong(version);
                        if (m_readIt)
                            factory.setLong(iCol, value);
                        break;
                    }
                    case 3: {
                        final int value = getInt(version);
                        if (m_readIt)
                            factory.setInt(iCol, value);
                        break;
                    }
                    case 2: {
                        final short value = getShort(version);
                        if (m_readIt)
                            factory.setShort(iCol, value);
                        break;
                    }
                    case 1: {
                        final byte value = m_reader.getByte();
                        if (m_readIt)
                            factory.setByte(iCol, value);
                        break;
                    }
                    case 8: {
                        final String value = m_reader.getString();
                        if (m_readIt)
                            factory.setString(iCol, value);
                        break;
                    }
                    case 9: {
                        final long value = m_reader.getLong();
                        if (m_readIt)
                            factory.setTimestamp(iCol, new Timestamp(value));
                        break;
                    }
                }
            }
            if (m_readIt)
                m_cache.onRow(factory.getRow());
        }
    }
}
