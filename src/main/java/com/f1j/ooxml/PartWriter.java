package com.f1j.ooxml;

import com.f1j.util.Disposable;

import java.io.IOException;

/**
 * Writer for source parts of type WT. needsWrite tells whether write should be called for a given
 * source.
 */
public interface PartWriter<WT> extends Disposable{
    RelationshipType getRelationshipType();

    /**
     * Write the source part.
     *
     * @param src the source part
     * @param relativePath the path of the part
     * @throws java.io.IOException
     * @see #needsWrite
     */
    void write(WT src, String relativePath) throws IOException;

    /**
     * Check if source part needs to be written.
     *
     * @param src the source part
     * @see #write
     */
    boolean needsWrite(WT src);

}
