package com.f1j.ss;

import java.io.IOException;

/**
 * Thrown when a document operation is cancelled.
 */
public class DocumentCancelException
        extends IOException {

    /**
     * Constructs an <code>DocumentCancelException</code> with a 
     * <code>null</code> detail message. 
     */

    public DocumentCancelException() {
        // Extends IOException, so a cancellation passes through the same throws clauses and catch
        // blocks as I/O failures.
        super();
    }

    /**
     * Constructs an <code>DocumentCancelException</code> 
     * with a detail message. 
     * 
     * @param s the detail message.
     */

    public DocumentCancelException(String s) {
        super(s);
    }


}
