/*
 * Holds the name and null-number option for a matrix range definition, starting from the sheet's
 * default name with conversion off. put copies both values from an existing MatrixRangeImpl, and
 * get writes them back onto one. The public accessors take and release the definition's lock
 * around each read or write.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.datarange.DataRangeOptions;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.datarange.InvalidNameException;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

/**
 * The MatrixRangeOptions API interface implementation
 */
public class MatrixRangeOptionsImpl implements DataRangeOptions {

    // attributes
    private MatrixRangeDefImpl m_definition;
    private String m_name;
    private boolean m_convertNullNumbersToZero;

    /**
     * Constructor for the MatrixRangeOptions API interface
     */
    protected MatrixRangeOptionsImpl(MatrixRangeDefImpl matrixRangeDef) { 
        m_definition = matrixRangeDef;
        m_name = m_definition.getSheet().getMatrixRangeDefaultName(null).toString();
        m_convertNullNumbersToZero = false;
    }

    /**
     * {@inheritDoc}
     */
    public void getLock() { m_definition.getLock(); }

    /**
     * {@inheritDoc}
     */
    public void releaseLock() { m_definition.releaseLock(); }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        getLock();
        try {
            return m_name;
        }
        finally {
            releaseLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setName(String name) throws InvalidNameException, DuplicateNameException {
        getLock();
        try {
            Group group = m_definition.getBook().getGroup();
            if (group.equalsIgnoreCase(name, "")) {
                throw new InvalidNameException(InvalidNameException.eInvalidDataRangeName);
            }
            // Renaming to the current name, ignoring case, skips the duplicate lookup, so the
            // range's own name never clashes with itself; for example, m_name "Sales" and name
            // "SALES" passes straight through.
            if (!group.equalsIgnoreCase(name, m_name) && 
                m_definition.getSheet().getMatrixRangeImpl(new CharBuffer(name)) != null) {
                throw new DuplicateNameException(DuplicateNameException.eDuplicateDataRangeName);
            }
            m_name = name;
        }
        finally {
            releaseLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean convertNullNumbersToZero() {
        getLock();
        try {
            return m_convertNullNumbersToZero;
        }
        finally {
            releaseLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setConvertNullNumbersToZero(boolean convert) {
        getLock();
        try {
            m_convertNullNumbersToZero = convert;
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Get the options from the matrixRange
     */
    protected void put(MatrixRangeImpl matrixRange) {
        // A null range, as for a new definition, leaves the constructor defaults in place.
        if (matrixRange == null) {
            return;
        }
        assert matrixRange.getName() != null;
        m_name = matrixRange.getName().toString();
        // The stored flag is the inverse of the range's display-as-blank flag. get inverts it
        // back, so a put followed by a get leaves the range's setting unchanged.
        m_convertNullNumbersToZero = !matrixRange.displayNullNumbersAsBlank();
    }

    /**
     * Apply the options to the matrixRange
     */
    protected void get(MatrixRangeImpl matrixRange) {
        // Unlike put, get requires a range and has no null case.
        assert matrixRange != null;
        matrixRange.setName(m_name);
        matrixRange.setDisplayNullNumbersAsBlank(!m_convertNullNumbersToZero);
    }
}
