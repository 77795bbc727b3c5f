package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Lockable;

/**
 * An area of a pivot range (row, column, page or data) and the fields in it, in order. It shares
 * its pivot range's lock.
 */
public interface Area extends Lockable {
    void addField(Field field) throws F1Exception;

    Field getField(int index) throws InvalidIndexException;

    int getFieldCount();
}
