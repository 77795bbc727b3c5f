package com.f1j.ss.pivot;

import com.f1j.util.Disposable;

import java.util.Calendar;

/**
 * Read and write view of one shared item of a cache field: its kind, its value and whether any
 * record uses it.
 */
public interface RWCacheItem extends Disposable {
    boolean isBlank();

    boolean isBoolean();

    boolean isCalculated();

    boolean isDate();

    boolean isError();

    boolean isNumber();

    boolean isString();

    boolean isUnused();

    void setIsUnused(boolean value);

    boolean getBooleanValue();

    Calendar getDateValue();

    String getErrorValue();

    double getNumberValue();

    String getStringValue();

    int getIndex();
}
