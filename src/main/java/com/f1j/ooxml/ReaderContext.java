package com.f1j.ooxml;

import com.f1j.ooxml.pkg.Relationship;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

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

    /**
     * The name of an external file from the target of its relationship: a file URI, as written
     * for external books, becomes a path of this system. Other targets are kept as they are.
     */
    public String fixupExternalPath(String target) {
        if (target.startsWith("file:")) {
            try {
                return new File(new URI(target.replace(" ", "%20"))).getPath();
            } catch (URISyntaxException e) {
                // e.g. "file:///C:\\dir\\book.xls", with the separators of the system that wrote it
            } catch (IllegalArgumentException e) {
                // a URI with an authority or a query names no local file
            }
            // Keep one leading slash, or none before a drive letter.
            String path = target.substring("file:".length());
            while (path.startsWith("//"))
                path = path.substring(1);
            if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':')
                path = path.substring(1);
            return path;
        }
        return target;
    }




}
