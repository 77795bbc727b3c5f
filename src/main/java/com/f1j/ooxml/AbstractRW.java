package com.f1j.ooxml;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.Disposable;
import com.f1j.util.InvalidFileException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Base of the part readers and writers. read and write open the given context with this RW's
 * engine, hand the engine's reader or writer to the subclass, and close the context again.
 *
 * @param <RT> the type read into
 * @param <R> the engine's reader
 * @param <WT> the type written from
 * @param <W> the engine's writer
 * @param <ET> the engine
 */
public abstract class AbstractRW<RT extends Disposable, R, WT extends Disposable, W, ET extends Engine<R, W>> {

    private final ET m_engine;

    /**
     * The content type of the parts written, registered as an override for each of them. Null
     * for a RW that only writes into another part, or whose parts are typed by extension.
     */
    private final ContentType m_contentType;

    protected AbstractRW(ET engine) {
        this(engine, null);
    }

    protected AbstractRW(ET engine, ContentType contentType) {
        m_engine = engine;
        m_contentType = contentType;
    }

    public ET getEngine() {
        return m_engine;
    }

    public ContentType getContentType() {
        return m_contentType;
    }

    /**
     * Read a part. The model is first passed to prepareForRead, also when there is no part to read
     * (context null), in which case the prepared model is returned as is.
     *
     * @param model the object to read into, or null where prepareForRead makes one
     * @param context the context of the part, or null
     * @return the model read into
     */
    public RT read(RT model, ReaderContext context)
            throws IOException, AccessDeniedException, InvalidFileException {
        try {
            model = prepareForRead(model, context);
            if (context == null)
                return model;
            final R reader = context.<R, W, ET>open(m_engine);
            try {
                return read(model, reader, context);
            } finally {
                context.<R, W, ET>close(m_engine);
            }
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (AccessDeniedException e) {
            throw e;
        } catch (InvalidFileException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidFileException(e);
        } catch (Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
    }

    /**
     * Write a part, register its content type and write the parts it relates to.
     *
     * @param source the object to write
     * @param context the context of the part
     */
    public void write(WT source, WriterContext context) throws IOException {
        try {
            final W writer = context.<R, W, ET>open(m_engine);
            try {
                write(source, writer, context);
            } finally {
                context.<R, W, ET>close(m_engine);
            }
            // A sub-context shares its parent's part, whose type the parent's writer registers.
            if (m_contentType != null && context instanceof PartWriterContext)
                context.getPackageRW().addOverrideContentType(context.getPath(), m_contentType);
            context.finishRelatedWrites();
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new UndeclaredThrowableException(t);
        }
    }

    /**
     * @return whether the source needs a part of its own; true unless a subclass says otherwise.
     */
    public boolean needsWrite(WT source, WriterContext context) {
        return true;
    }

    /**
     * Called by read before the part is opened, and also when there is no part. Returns the model
     * to read into.
     */
    protected RT prepareForRead(RT model, ReaderContext context) throws Throwable {
        return model;
    }

    protected abstract RT read(RT model, R reader, ReaderContext context) throws Throwable;

    protected abstract void write(WT source, W writer, WriterContext context) throws Throwable;
}
