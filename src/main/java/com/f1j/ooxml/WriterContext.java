package com.f1j.ooxml;

import com.f1j.util.Disposable;

/**
 * Base of writing contexts. open and close bracket one engine writer, and finishRelatedWrites
 * writes the queued related parts.
 */
public abstract class WriterContext extends AbstractContext {

    protected WriterContext(PackageRW packageRW) {
        super(packageRW);
    }

    public abstract <Reader, Writer, ET extends Engine<Reader, Writer>> Writer open(ET engine) throws Throwable;

    public abstract <Reader, Writer, ET extends Engine<Reader, Writer>> void close(ET engine) throws Throwable;

    public abstract void finishRelatedWrites() throws Throwable;

    /**
     * The sub-context writes through this context's writer, so this context must be open when the
     * sub-context opens. It is disposed with this context.
     */
    public WriterContext getSubContext() {
        final WriterContext context = new SubWriterContext(this);
        addDisposable(context);
        return context;
    }

    protected abstract Object getWriter();

    /**
     * Add a related part. The returned relationship id is
     * unique within context.
     *
     * @param writer the writer of the related part
     * @param source the related part
     * @param type the relationship type
     * @param path the path of the related part
     * @return the relationship id
     */
    public abstract <WT extends Disposable>
            String addRelatedWrite(AbstractRW<?, ?, WT, ?, ?> writer, WT source, RelationshipType type, String path);

    public abstract <WT extends Disposable>
            String addRelatedExternalPath(WT disposable, RelationshipType type, String target);


}
