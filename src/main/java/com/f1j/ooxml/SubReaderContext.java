/*
 * Reads a nested section of a part that a parent context already has open. open asks the engine
 * for a sub-reader of the parent's reader, and close returns it to the engine without touching any
 * stream. The path and every relationship lookup are delegated to the parent, so related parts
 * resolve against the parent part's relationships. The parent must be open when this context
 * opens, and this context's own state is only the reader and the engine.
 */
package com.f1j.ooxml;

import com.f1j.ooxml.pkg.Relationship;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

public class SubReaderContext  extends ReaderContext {

    private final ReaderContext m_parentContext;
    private Object m_reader = null;
    private Engine m_engine = null;

    protected SubReaderContext(ReaderContext parentContext) {
        super(parentContext.getPackageRW());
        m_parentContext = parentContext;
    }

    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> Reader open(ET engine) throws Throwable {
        assert (m_reader == null && m_engine == null);
        // Uses the parent's current reader, which for a parent of either reader class is null
        // unless that parent is open.
        final Reader rdr = engine.<Reader>getSubReader(m_parentContext.getReader());
        m_reader = rdr;
        m_engine = engine;
        return rdr;
    }

    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> void close(ET engine) throws Throwable {

        assert (m_reader != null && m_engine != null && m_engine == engine);

        // The engine is cleared first, and the finally clears the reader even when closeReader
        // throws, so the context can be opened again.
        m_engine = null;
        try {
            engine.closeReader((Reader) m_reader);
        } finally {
            m_reader = null;
        }
    }

    @Override
    public String getPath() {
        return m_parentContext.getPath();
    }

    @Override
    public ReaderContext getRelatedContext(String id) throws IOException, AccessDeniedException, InvalidFileException {
        return m_parentContext.getRelatedContext(id);

    }

    @Override
    public ReaderContext getRelatedContext(RelationshipType type) throws AccessDeniedException, InvalidFileException, IOException {
        return m_parentContext.getRelatedContext(type);
    }

    @Override
    public ReaderContext getRelatedContext(Relationship relationship) throws AccessDeniedException, InvalidFileException, IOException {
        return m_parentContext.getRelatedContext(relationship);
    }

    @Override
    public Relationship getRelationship(String id) throws IOException, InvalidFileException {
        return m_parentContext.getRelationship(id);
    }

    @Override
    public Relationship[] getRelationships(RelationshipType type) throws IOException, InvalidFileException {
        return m_parentContext.getRelationships(type);
    }

    /**
     * Lets a further sub-context nest under this context's reader.
     */
    protected Object getReader() {
        return m_reader;
    }

    @Override
    public String getRelatedExternalPath(String id) throws InvalidFileException {
        return m_parentContext.getRelatedExternalPath(id);
    }
}
