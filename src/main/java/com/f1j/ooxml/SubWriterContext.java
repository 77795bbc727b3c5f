/*
 * Writes a nested section within a part that a parent writer context has open, using a sub-writer
 * the engine derives from the parent's writer. The path and related-part bookkeeping go to the
 * parent, so ids come from the parent's relationships and queued parts are written by the parent's
 * finishRelatedWrites. This context's own finishRelatedWrites does nothing.
 */
package com.f1j.ooxml;

import com.f1j.util.Disposable;

public class SubWriterContext extends WriterContext {


    private final WriterContext m_parentContext;
    private Object m_writer = null;
    private Object m_engine = null;

    protected SubWriterContext(WriterContext parentContext) {
        super(parentContext.getPackageRW());
        m_parentContext = parentContext;
    }

    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> Writer open(ET engine) throws Throwable {
        assert (m_writer == null && m_engine == null);
        // The parent must be open, since its current writer is passed to the engine.
        final Writer writer = engine.<Reader, Writer>getSubWriter(m_parentContext.getWriter());
        m_writer = writer;
        m_engine = engine;
        return writer;
    }

    @Override
    public <Reader, Writer, ET extends Engine<Reader, Writer>> void close(ET engine) throws Throwable {

        assert (m_writer != null && m_engine != null && m_engine == engine);

        // The fields are cleared even if closeWriter throws, so the context can be opened again.
        m_engine = null;
        try {
            engine.closeWriter((Writer) m_writer);
        } finally {
            m_writer = null;
        }
    }

    @Override
    public void finishRelatedWrites() throws Throwable {
    }



    @Override
    public String getPath() {
        return m_parentContext.getPath();
    }

    @Override
    protected Object getWriter() {
        return m_writer;
    }

    @Override
    public <WT extends Disposable>
            String addRelatedWrite(AbstractRW<?, ?, WT, ?, ?> writer, WT source, RelationshipType type, String path) {
        // The id is generated by the parent and so is unique among the parent's relationships.
        return m_parentContext.addRelatedWrite(writer, source, type, path);
    }

    @Override
    public <WT extends Disposable>
            String addRelatedExternalPath(WT disposable, RelationshipType type, String target) {
        return m_parentContext.addRelatedExternalPath(disposable, type, target);
    }
}
