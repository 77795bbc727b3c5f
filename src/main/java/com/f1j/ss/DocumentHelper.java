/*
 * Public static entry points that forward to members of Document, DocumentRole, DocumentType and
 * the open and save callbacks, so code outside com.f1j.ss can reach members that are
 * package-private or protected there, such as DocumentRole.storesCache or the callbacks' notify
 * hooks. The class keeps no state, and each method makes one forwarding call. Some methods add a
 * null guard or a version comparison. Callback methods that declare DocumentCancelException let it
 * propagate to the caller unchanged.
 */
package com.f1j.ss;

import com.f1j.util.F1Exception;
import com.f1j.util.GUID;
import com.f1j.util.Group;
import com.f1j.util.Reader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DocumentHelper {
    /**
     * Builds an empty Document for the group and context. The overloads below read from a file or
     * a stream instead, and may throw IOException or F1Exception.
     */
    public static Document create( Group group, ApplicationContext context )
    {
        return new Document( group, context );
    }

    public static Document create(
        Group               group          ,
        File                file           ,
        ApplicationContext  context        ,
        final boolean       useExistingLock,
        DocumentOpenCallback dCallback
    ) throws IOException, F1Exception
    {
        return new Document( group, file, context, useExistingLock, dCallback );
    }

    public static Document create(
        Group group                       ,
        InputStream inputStream           ,
        ApplicationContext context        ,
        DocumentOpenCallback dCallback
    ) throws IOException, F1Exception
    {
        return new Document( group, inputStream, context, dCallback );
    }

    /**
     * Passes null as the single argument of Document.getCopy. A null document here throws
     * NullPointerException.
     */
    public static Document getCopy( Document document ) throws F1Exception
    {
        return document.getCopy( null );
    }

    /**
     * Tolerates a null document, returning null rather than dereferencing it.
     */
    public static BookImpl getBook( Document document )
    {
        return document != null ? document.getBookImpl() : null;
    }

    public static boolean isDesigning( Document document )
    {
        return document.isDesigning();
    }

    public static boolean loading( Document document )
    {
        return document.loading();
    }

    /**
     * A DocumentCancelException thrown by the save callback propagates out to the caller.
     */
    public static void foreignFileFormatLosesData( DocumentSaveCallback dCallback ) throws DocumentCancelException
    {
        dCallback.foreignFileFormatLosesData();
    }

    public static void setFileGUID( Document document, GUID guid )
    {
        document.setFileGUID( guid );
    }

    public static GUID getDataCacheGUID( Document document )
    {
        return document.getDataCacheGUID();
    }

    public static void setDataCacheGUID( Document document, GUID guid, Reader reader )
    {
        document.setDataCacheGUID( guid, reader );
    }

    public static void setDataCacheGUID( Document document, GUID guid )
    {
        document.setDataCacheGUID( guid );
    }

    public static boolean storesResources( DocumentRole documentRole )
    {
        return documentRole.storesResources();
    }

    public static boolean storesCache( DocumentRole documentRole )
    {
        return documentRole.storesCache();
    }

    public static boolean attachToExistingCache( DocumentOpenCallback dCallback )
    {
        return dCallback.attachToExistingCache();
    }

    public static boolean isWriteQueryCache( DocumentSaveCallback dCallback )
    {
        return dCallback.isWriteQueryCache();
    }

    public static boolean isExecutable( DocumentType documentType )
    {
        // A null type yields false. Otherwise the result is true only when the role is EXECUTABLE
        // and not INSTANCE, even though INSTANCE's flags (7) include every bit of EXECUTABLE's
        // (5).
        return documentType != null && documentType.getDocumentRole() == DocumentRole.EXECUTABLE;
    }

    public static boolean isExecutable( Document document )
    {
        return document != null && isExecutable( document.getDocumentType() );
    }

    public static boolean isInstance( DocumentType documentType )
    {
        return documentType != null && documentType.getDocumentRole() == DocumentRole.INSTANCE;
    }

    public static boolean isInstance( Document document )
    {
        return document != null && isInstance( document.getDocumentType() );
    }

    /**
     * Forwards the GUID text to the callback's protected notifyGUID hook.
     */
    public static void notifyFileGUID( DocumentOpenCallback documentCallBack, String fileGUID )
    throws DocumentCancelException
    {
        documentCallBack.notifyGUID( fileGUID );
    }

    public static void notifyDataCacheGUID( DocumentOpenCallback documentCallBack, String dataCacheGUID )
    throws DocumentCancelException
    {
        documentCallBack.notifyDataCacheGUID( dataCacheGUID );
    }

    public static void notifyGroup( DocumentOpenCallback documentCallBack, Group group )
    throws DocumentCancelException
    {
        documentCallBack.notifyGroup( group );
    }

    public static void setDocumentType( Document document, DocumentType documentType, Reader reader )
    {
        document.setDocumentType( documentType, reader );
    }

    /**
     * Compares the version numerically, so 9.0 and 9.5 pass and 8.9 fails. A null type throws
     * NullPointerException.
     */
    public static boolean isActuate9OrLater( DocumentType documentType )
    {
        return documentType.getActuateVersion() >= 9.0;
    }

    public static boolean isActuate9OrLater( Document document )
    {
        return isActuate9OrLater( document.getDocumentType() );
    }

    /**
     * Reads the version from the document's type directly rather than through a DocumentType
     * overload. Any version of 10.0 or above passes.
     */
    public static boolean isActuate10OrLater( Document document )
    {
        return document.getDocumentType().getActuateVersion() >= 10.0;
    }

    /**
     * Uses exact equality, so only exactly 10.0 counts as current. A version of 10.5 passes
     * isActuate10OrLater but fails this check.
     */
    public static boolean isCurrentActuateVersion( DocumentType documentType )
    {
        return documentType.getActuateVersion() == 10.0;
    }

    public static boolean isCurrentActuateVersion( Document document )
    {
        return isCurrentActuateVersion( document.getDocumentType() );
    }

    public static boolean useExistingCache( DocumentOpenCallback dCallback )
    {
        return dCallback.useExistingCache();
    }

    /**
     * The base DocumentOpenCallback answers false unless a subclass overrides
     * needNewDataCacheGUID.
     */
    public static boolean needNewDataCacheGUID( DocumentOpenCallback dCallback, DocumentType documentType )
    {
        return dCallback.needNewDataCacheGUID( documentType );
    }
}
