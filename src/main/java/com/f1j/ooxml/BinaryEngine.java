package com.f1j.ooxml;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Engine for binary parts: the reader and writer are the part's own streams, which the context
 * opens and closes, so closing here does nothing. A sub-reader or sub-writer is the parent's
 * stream itself.
 */
public final class BinaryEngine implements Engine<InputStream, OutputStream> {

    private static final BinaryEngine s_instance = new BinaryEngine();

    public static BinaryEngine getInstance() {
        return s_instance;
    }

    private BinaryEngine() {
    }

    public InputStream getPartReader(PackageRW pkg, InputStream input) {
        return input;
    }

    public OutputStream getPartWriter(PackageRW pkg, OutputStream output) {
        return output;
    }

    public void closeReader(InputStream reader) {
    }

    public void closeWriter(OutputStream writer) throws Throwable {
        writer.flush();
    }

    public InputStream getSubReader(Object key) {
        assert key instanceof InputStream;
        return (InputStream) key;
    }

    public OutputStream getSubWriter(Object key) {
        assert key instanceof OutputStream;
        return (OutputStream) key;
    }
}
