/*
 * Combines the package's input and output stream contracts in one type.
 */
package com.obvivio.io;

public interface Stream extends InputStream, OutputStream {
}
