/*
 * Holds a Commands object and a MatrixRangeImpl for a DataRangeCallback, each stored and returned
 * through a plain getter and setter pair. Every other callback method only fails an assertion and
 * otherwise does nothing.
 */
package com.f1j.ss.matrix;

import com.f1j.util.CopyInfo;
import com.f1j.util.ShareableImpl;

class ParseOnlyCallback extends ShareableImpl<ParseOnlyCallback> implements DataRangeCallback<ParseOnlyCallback> {

    private Commands m_commands; 
    private MatrixRangeImpl m_matrixRange;
    
    /**
     * Copies no fields, so a shared copy keeps neither the commands nor the matrix range.
     */
    protected void sharedCopy(ParseOnlyCallback procObj, CopyInfo copyInfo) {
        assert(false) : "Dummy implementation should not be called.";
    }

    /**
     * Returns null once assertions are disabled, so callers get no row section.
     */
    public SectionImpl getRowSectionImpl() {
        assert(false) : "Dummy implementation should not be called.";
        return null;
    }

    public SectionImpl getColSectionImpl() {
        assert(false) : "Dummy implementation should not be called.";
        return null;
    }

    public Commands getCommands() {
        return m_commands;
    }

    public void setCommands(Commands commands) {
        m_commands = commands;
    }

    public MatrixRangeImpl getMatrixRange() {
        return m_matrixRange;
    }

    public void setMatrixRange(MatrixRangeImpl matrixRange) {
        m_matrixRange = matrixRange;
    }

    /**
     * The result is discarded.
     */
    public void setResult(Token.Value result) {
        assert(false) : "Dummy implementation should not be called.";
    }

    public void finish() {
        assert(false) : "Dummy implementation should not be called.";
    }

}
