/*
 * Describes how a part reader or writer is opened over a package stream, closed afterwards, and
 * how sub-readers or sub-writers are fetched by key.
 */
package com.f1j.ooxml;

import java.io.InputStream;
import java.io.OutputStream;

public interface Engine<Reader, Writer> {

    Reader getPartReader(PackageRW pkg, InputStream input) throws Throwable;
    Writer getPartWriter(PackageRW pkg, OutputStream output) throws Throwable;

    void closeReader(Reader reader) throws Throwable;
    void closeWriter(Writer writer) throws Throwable;

    Reader getSubReader(Object key) throws Throwable;
    Writer getSubWriter(Object key) throws Throwable;

}
