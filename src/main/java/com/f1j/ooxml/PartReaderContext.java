/*
 * Reads one package part. The constructor loads the part's relationships by its path. open asks an
 * Engine for a reader over the part's input stream, and close hands the reader back to that engine
 * and closes the stream. Related parts are reached by relationship id, by type or by object, and
 * each becomes a new context of this class registered through addDisposable. open and close must
 * alternate with the same engine: the three fields are null between uses and all set while open.
 */
package com.f1j.ooxml;

import com.f1j.ooxml.pkg.Relationship;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PartReaderContext extends ReaderContext {

    private final String m_path;
    private InputStream m_inputStream = null;
    private Object m_reader = null;
    private Engine m_engine = null;
    // map from r:ids to more user friendly Relationships
    protected final Map<String, Relationship> m_relationships;

    public PartReaderContext(PackageRW packageRW, String path) throws AccessDeniedException, InvalidFileException, IOException {
        super(packageRW);
        m_path = path;
        // Relationships are read at construction, so errors from reading them surface here, before
        // any open.
        m_relationships = getPackageRW().readRelationships(m_path);
    }

    // may be null
    Engine getEngine() {
        return m_engine;
    }

    protected Object getReader() {
        return m_reader;
    }

    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> Reader open(ET engine) throws Throwable {
        assert (m_inputStream == null && m_reader == null && m_engine == null);
        m_inputStream = getPackageRW().getInputStream(m_path);
        try {
            final Reader rdr = engine.getPartReader(getPackageRW(), m_inputStream);
            m_reader = rdr;
            m_engine = engine;
            return rdr;
        } catch (Throwable t) {
            m_inputStream.close();
            m_inputStream = null;
            throw t;
        }
    }

    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> void close(ET engine) throws Throwable {
        assert (m_inputStream != null && m_reader != null &&  m_engine != null && m_engine == engine);

        // The engine is cleared first. The nested finally blocks clear the reader and close and
        // clear the stream even when closeReader or the stream close throws, so the context
        // returns to its unopened state.
        m_engine = null;
        try {
            engine.closeReader((Reader) m_reader);
        } finally {
            m_reader = null;
            try {
                m_inputStream.close();
            } finally {
                m_inputStream =  null;
            }
        }
    }

    @Override
    public String getPath() {
        return m_path;
    }

    @Override
    public ReaderContext getRelatedContext(String relId) throws IOException, AccessDeniedException, InvalidFileException {
        // An unknown id gives a null relationship, which the overload below turns into a null
        // result.
        return getRelatedContext(m_relationships.get(relId));
    }

    @Override
    public ReaderContext getRelatedContext(RelationshipType type) throws AccessDeniedException, InvalidFileException, IOException {
        // linear search
        for (Relationship r : m_relationships.values()) {
            // Returns the first match in the map's iteration order, or null when no relationship
            // has the type.
            if (r.getType().equals(type))
                return getRelatedContext(r);
        }
        return null;
    }

    @Override
    public ReaderContext getRelatedContext(Relationship relationship) throws AccessDeniedException, InvalidFileException, IOException {
        if (relationship == null)
            return null;
        // The relationship target is used as the part path of the new context, which is registered
        // with this context through addDisposable.
        final ReaderContext context = new PartReaderContext(getPackageRW(), relationship.getTarget());
        addDisposable(context);
        return context;
    }

    @Override
    public Relationship getRelationship(String id) throws IOException, InvalidFileException {
        return m_relationships.get(id);
    }

    @Override
    public Relationship[] getRelationships(RelationshipType type) throws IOException, InvalidFileException {
        List<Relationship> arr = new ArrayList<Relationship>();
        for (Relationship  r : m_relationships.values()) {
            if (r.getType().equals(type))
                arr.add(r);
        }
        // Gives an empty array, not null, when nothing matches.
        return arr.toArray(new Relationship[arr.size()]);
    }

    @Override
    public  String getRelatedExternalPath(String relId) throws InvalidFileException {
        final Relationship relationship = m_relationships.get(relId);
        // A known id with a target inside the package is rejected. An unknown id returns null, and
        // an external one returns its target unchanged; fixupExternalPath is not applied here.
        if (relationship != null && !relationship.hasExternalTarget()) {
            throw new InvalidFileException();
        }
        return relationship == null ? null : relationship.getTarget();
    }
}
