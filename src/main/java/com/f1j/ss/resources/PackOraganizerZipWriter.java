/*
 * Writes the two core packs of a PackOrganizer into a zip under a given relative path. Each pack's
 * specification goes under specifications/, and its execution data goes under execution_data/ only
 * when requested. In each folder the packaged pack is written before the volume pack, and the
 * entry is named by the pack's name constant.
 */
package com.f1j.ss.resources;

import com.obvivio.io.JavaOutputStream;
import com.obvivio.io.OutputStream;
import com.f1j.io.ZipFileWriter;
import com.f1j.ss.Book;

public class PackOraganizerZipWriter
{
    public static void write(PackOrganizer po, ZipFileWriter zfw, String relativePath, Book book, boolean includeExecutionData) throws Exception
    {
        // The relative path is prefixed exactly as given, so "res/" yields entries
        // "res/specifications/packaged" and "res/specifications/volume"; without a trailing slash
        // the names run together.
        String specificationPath = relativePath + "specifications/";
        writeCorePackSpecification(specificationPath + PackOrganizer.PACKAGED_PACK_NAME, po.getPackagedPack(),  zfw, book);
        writeCorePackSpecification(specificationPath + PackOrganizer.VOLUME_PACK_NAME,   po.getVolumePack(),    zfw, book);
        
        // Execution data is optional. When it is left out, the zip holds only the specifications.
        if (includeExecutionData)
        {
            String executionDataPath = relativePath + "execution_data/";
            writeCorePackExecutionData(executionDataPath + PackOrganizer.PACKAGED_PACK_NAME, po.getPackagedPack(),  zfw, book);
            writeCorePackExecutionData(executionDataPath + PackOrganizer.VOLUME_PACK_NAME,   po.getVolumePack(),    zfw, book);
        }
    }
    
    private static void writeCorePackSpecification(String startingDir, PackOrganizer.CorePack cp, ZipFileWriter zfw, Book book) throws Exception
    {
        // No zip entry is created when the pack reports no specification.
        if(cp.hasSpecification())
        {
            OutputStream outputStream = zfw.createOutputStream(startingDir);
            java.io.OutputStream out = new JavaOutputStream(outputStream);
            try
            {
                cp.writeSpecificationTo(out, book);
            }
            finally
            {
                // The Java stream wrapper is closed first and the underlying zip stream is then
                // released. Both steps run even when the pack's write throws.
                out.close();
                outputStream.release();
            }
        }
    }
    
    private static void writeCorePackExecutionData(String startingDir, PackOrganizer.CorePack cp, ZipFileWriter zfw, Book book) throws Exception
    {
        // Same pattern as for specifications: a pack with no execution data gets no entry.
        if (cp.hasExecutionData())
        {
            OutputStream outputStream = zfw.createOutputStream(startingDir);
            java.io.OutputStream out = new JavaOutputStream(outputStream);
            try
            {
                cp.writeExecutionDataTo(out, book);
            }
            finally
            {
                out.close();
                outputStream.release();
            }
        }
    }
}
