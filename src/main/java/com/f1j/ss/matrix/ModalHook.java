package com.f1j.ss.matrix;

/**
 * Extension of Matrix Range Edit mode hooks.
 */
public interface ModalHook extends com.f1j.mvc.ModalHook {

    /** Set the matrix script */
    void setMatrixScript(String matrixScript);

    /** Get the matrix script */
    String getMatrixScript();

    boolean isGrouped();
}
