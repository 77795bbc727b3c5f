/*
 * Writes one package part and the parts it refers to. open asks an Engine for a writer over an
 * output stream for the path, and close returns that writer. Meanwhile addRelatedWrite and
 * addRelatedExternalPath record relationships under generated ids, and each internal target is
 * queued with its own writer context. finishRelatedWrites runs after those additions: it writes
 * each queued part that still needs writing and whose path the package does not yet hold, and
 * drops the relationships of parts that need no write. It then writes the relationships part for
 * this path if any relationships remain.
 */
package com.f1j.ooxml;

import com.f1j.ooxml.pkg.Relationship;
import com.f1j.util.Disposable;
import com.f1j.util.DisposableWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PartWriterContext extends WriterContext {

    private final String m_path;
    /**
     * Kept in insertion order, so related parts are written in the order they were added.
     */
    private final LinkedList<RelatedWrite> m_relatedWrites = new LinkedList<RelatedWrite>();
    /**
     * Keyed by relationship id. It holds both internal and external relationships, and its size
     * drives id generation.
     */
    private final Map<String, Relationship> m_relationships = new HashMap<String, Relationship>();

    private OutputStream m_outputStream = null;
    private Object m_writer = null;
    private Object m_engine = null;

    public PartWriterContext(PackageRW packageRW, String path) {
        super(packageRW);
        m_path = path;
    }


    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> Writer open(ET engine) throws Throwable {
        assert (m_outputStream == null && m_writer == null && m_engine == null);
        // The stream is held in a local and the fields are set only after the engine succeeds, so
        // on failure the stream is closed and the context stays unopened.
        final OutputStream outputStream = getPackageRW().getOutputStream(m_path);
        try {
            final Writer writer = engine.<Reader, Writer>getPartWriter(getPackageRW(), outputStream);
            m_outputStream = outputStream;
            m_writer = writer;
            m_engine = engine;
            return writer;

        } catch (Throwable t) {
            outputStream.close();
            throw t;
        }
    }

    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> void close(ET engine) throws Throwable {

        assert (m_outputStream != null && m_writer != null && m_engine == engine);

        // Fields are copied and cleared before closing, so the context is reset even if
        // closeWriter throws, and the stream is still closed in the finally.
        final Object writer = m_writer;
        final OutputStream outputStream = m_outputStream;
        m_engine = null;
        m_writer = null;
        m_outputStream = null;
        try {
            engine.closeWriter((Writer) writer);
        } finally {
            outputStream.close();
        }
    }

    @Override
    public void finishRelatedWrites() throws Throwable {
        //write the related parts
        for (Iterator<RelatedWrite> i = m_relatedWrites.iterator(); i.hasNext();) {
            RelatedWrite relatedWrite = i.next();
            // A related part that needs no write loses its relationship, so no entry for it
            // reaches the relationships part.
            if (relatedWrite.needsWrite()) {
                //only write if path not used by another entity
                if (!getPackageRW().hasPath(relatedWrite.getPath())) {
                    relatedWrite.write();
                    getPackageRW().addPath(relatedWrite.getPath());
                }
            } else {
                m_relationships.remove(relatedWrite.getRelationshipID());
            }
        }
        // write the relationships part once the skipped writes are removed
        if (m_relationships.size() > 0) {
            final PartWriterContext relsContext = new PartWriterContext(getPackageRW(), PackageRW.getRelationshipsPath(m_path));
            addDisposable(relsContext);
            getPackageRW().getRelationshipsRW().write(new DisposableWrapper(m_relationships.values()), relsContext);
        }
    }

    @Override
    public String getPath() {
        return m_path;
    }

    @Override
    protected Object getWriter() {
        return m_writer;
    }


    /**
     * Binds a queued related part: its relationship id, its writer and source, and a writer
     * context for the target path. needsWrite and write call the AbstractRW with that context, and
     * dispose disposes the context, then the source.
     */
    private static class RelatedWrite<WT extends Disposable> implements Disposable {

        private final String m_relationshipID;
        private final AbstractRW<?, ?, WT, ?, ?> m_writer;
        private final WT m_src;
        private final WriterContext m_context;

        RelatedWrite(String relationshipID, AbstractRW<?, ?, WT, ?, ?>writer, WT src, WriterContext context) {
            m_relationshipID = relationshipID;
            m_writer = writer;
            m_src = src;
            m_context = context;
        }

        boolean needsWrite() {
            return m_writer.needsWrite(m_src, m_context);
        }

        String getRelationshipID() {
            return m_relationshipID;
        }

        Disposable getSource() {
            return m_src;
        }

        String getPath() {
            return m_context.getPath();
        }

        void write() throws IOException {
            m_writer.write(m_src, m_context);
        }

         public void dispose() {
            m_context.dispose();
            m_src.dispose();
        }
    }


    @Override
    public <WT extends Disposable>
            String addRelatedWrite(AbstractRW<?, ?, WT, ?, ?> writer, WT source, RelationshipType type, String path) {
        // The given path is resolved against this part's path by PackageRW.canonicalize.
        final String fullPath = PackageRW.canonicalize(m_path, path);
        //generate new relationship id
        final String relId = "rId" + (m_relationships.size() + 1);
        RelatedWrite<WT> relatedWrite = new RelatedWrite<WT>(relId, writer, source, new PartWriterContext(getPackageRW(), fullPath));
        m_relatedWrites.add(relatedWrite);
        addDisposable(relatedWrite);

        // false marks the target as internal to the package.
        m_relationships.put(relId, new Relationship(relId, type, fullPath, false));

        return relId;
    }

    @Override
    public <WT extends Disposable>
            String addRelatedExternalPath(WT disposable, RelationshipType type, String path) {
        //generate new relationship id
        final String relId = "rId" + (m_relationships.size() + 1);
        // External targets are stored as given, not canonicalized, and queue no write, so
        // finishRelatedWrites emits only their relationship entry. true marks the target as
        // external.
        m_relationships.put(relId, new Relationship(relId, type, path, true));
        addDisposable(disposable);
        return relId;
    }

}
