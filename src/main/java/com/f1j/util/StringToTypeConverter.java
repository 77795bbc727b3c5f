package com.f1j.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * StringToTypeConverter is a singleton class that converts a String into any
 * constrained type (e.g. double, Date, etc.) as per the given group's locale conventions
 *
 **/

public class StringToTypeConverter {
    private static final StringToTypeConverter s_instance = new StringToTypeConverter();

    private StringToTypeConverter() {
    }

    public static StringToTypeConverter getInstance() {
        return s_instance;
    }

    /**
     * toDouble
     *
     * @param value String
     * @return double
     */
    public double toDouble(Group group, String value) {
        double d = 0;
        group.getLock();
        StringParser source = null;
        try {
            source = group.getStringParser(value);
            BasicLocaleInfo bi = group.getBasicLocaleInfo();
            if (source.clipDouble(bi.m_ctThousandsSeparator, bi.m_ctDecimalSeparator)) {
                d = source.m_nDouble;
            } else {
                try {
                    d = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    d = Double.NaN;
                }
            }
        } finally {
            if (source != null) {
                group.release(source);
            }
            group.releaseLock();
        }
        return d;
    }

    /**
     * toSQLDate
     *
     * @param value String
     * @return Date
     */
    public Date toSQLDate(Group group, String value) {
        return new Date(toMilliseconds(group, value));
    }

    /**
     * toSQLTime
     *
     * @param value String
     * @return Time
     */
    public Time toSQLTime(Group group, String value) {
        return new Time(toMilliseconds(group, value));
    }

    /**
     * toSQLTimestamp
     *
     * @param value String
     * @return Timestamp
     */
    public Timestamp toSQLTimestamp(Group group, String value) {
        return new Timestamp(toMilliseconds(group, value));
    }

    /**
     * toMilliseconds
     *
     * @param value String
     * @return long
     */
    public long toMilliseconds(Group group, String value) {
        return DateTime.numberToMillis(toDateNumber(group, value), group.getBasicLocaleInfo());
    }

    /**
     * toBoolean
     *
     * @param value String
     * @return boolean
     */
    public boolean toBoolean(String value) {
        boolean b;
        try {
            b = Integer.parseInt(value) != 0;
        }
        catch (Exception e1) {
            // Ok, value isn't an integer but maybe the string is "true"
            b = Boolean.parseBoolean(value);
        }
        return b;
    }

    /**
     * toDateNumber
     *
     * @param value String
     * @return double
     */
    private double toDateNumber(Group group, String value) {
        double d = 0;
        group.getLock();
        StringParser source = null;
        try {
            source = group.getStringParser(value);
            DateTime dateTime = new DateTime();
            if (dateTime.stringToDateTime(group, source, null)) {
                dateTime.dateTimeToNumber();
                d = dateTime.m_nNumber;
            } else {
                try {
                    d = toDouble(group, value);
                } catch (NumberFormatException e) {
                    d = 0;
                }
            }
        } finally {
            if (source != null) {
                group.release(source);
            }
            group.releaseLock();
        }
        return d;
    }
}
