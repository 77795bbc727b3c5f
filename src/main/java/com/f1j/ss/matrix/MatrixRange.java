package com.f1j.ss.matrix;

import com.f1j.ss.datarange.DataRange;

/**
 * A data range that hands out its MatrixCommandBuilder.
 */
public interface MatrixRange extends DataRange {

    /**
     * Returns the MatrixCommandBuilder associated with this MatrixRange. 
     * The MatrixCommandBuilder may be lazily created the first time one is requested.
     * @return the MatrixCommandBuilder associated with this MatrixRange.
     */
    public MatrixCommandBuilder getCommandBuilder();
}
