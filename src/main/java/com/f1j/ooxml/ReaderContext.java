package com.f1j.ooxml;

import com.f1j.ooxml.pkg.Relationship;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

/**
 * Base of reading contexts. open and close bracket one use of an engine's reader, and related
 * contexts are found through the part's relationships.
 */
public abstract class ReaderContext extends AbstractContext {

    protected ReaderContext(PackageRW packageRW) {
        super(packageRW);
    }

    public abstract <Reader, Writer, ET extends Engine<Reader, Writer>> Reader open(ET engine) throws Throwable;

    public abstract <Reader, Writer, ET extends Engine<Reader, Writer>> void close(ET engine) throws Throwable;

    public abstract ReaderContext getRelatedContext(String relId) throws IOException, AccessDeniedException, InvalidFileException;

    public abstract ReaderContext getRelatedContext(RelationshipType type) throws AccessDeniedException, InvalidFileException, IOException;

    public abstract ReaderContext getRelatedContext(Relationship relationship) throws AccessDeniedException, InvalidFileException, IOException;

    public abstract Relationship getRelationship(String id) throws IOException, InvalidFileException;

    public abstract Relationship[] getRelationships(RelationshipType type) throws IOException, InvalidFileException;

    /**
     * The sub-context reads through this context's current reader, so this context must be open
     * when the sub-context opens. It is disposed with this context.
     */
    public ReaderContext getSubContext() {
        final ReaderContext context = new SubReaderContext(this);
        addDisposable(context);
        return context;
    }

    protected abstract Object getReader();

    /* Target of an external relationship */
    public abstract String getRelatedExternalPath(String relId) throws InvalidFileException;




}
