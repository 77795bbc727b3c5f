/*
 * Copies a configured list of files, folders or URLs into the packaged-resources folder of the
 * book's document and exposes the copies as actuate.packaged: URLs through a URLClassLoader. Its
 * specification is a small XML document holding the URL list and an always-auto-collect flag. Its
 * execution data is a zip of the collected files under files/, and reading that zip unpacks it
 * back into the folder. Collection runs lazily from createClassLoader and writeExecutionDataTo,
 * gated by a stack of enabled flags and by whether the last collection succeeded. m_collected and
 * m_urlsInCollection are shared by collection and by reading execution data, so the latest of the
 * two wins.
 */
package com.f1j.ss.resources;

import com.obvivio.io.Helpers;
import com.obvivio.util.Xml;
import com.f1j.io.ZipFileReader;
import com.f1j.io.ZipFileWriter;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.Book;
import com.f1j.ss.resources.protocol.actuate.packaged.Handler;
import com.f1j.xml.Helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class PackagedPack extends Pack implements PackOrganizer.CorePack
{
    /**
     * Source strings as given in the specification, resolved later against the book's location.
     */
    private String[]    m_urlsToCollect     = new String[0];
    /**
     * Class-path URLs of the collected copies. They are rebuilt by every collection and every read
     * of execution data.
     */
    private URL[]       m_urlsInCollection  = new URL[0];
    /**
     * True after an error-free collection or a read of execution data. It is cleared by
     * setUrlsToCollect and invalidateResources.
     */
    private boolean     m_collected         = false;

    /**
     * Written into every execution-data zip, giving the zip at least one entry even when there are
     * no files. Reading skips it because it lies outside files/.
     */
    private final String DUMMY_FILE_NAME    = "dummy.txt";
    /**
     * Prefix of the zip entries that hold resource files. Entries without it are ignored on read.
     */
    private final String FILES_PATH         = "files/";
    
    private static class XmlNames
    {
        public final static String URL                          = "url";
        public final static String URLS_TO_COLLECT              = "urls_to_collect";
        public final static String PACKAGED_RESOURCES_SPECIFICATION = "packaged_resources_specification";
        public final static String SETTINGS                     = "settings";
        public final static String ALWAYS_AUTO_COLLECT          = "always_auto_collect";
    }
    
    /**
     * When true, every autoCollect call collects again even after a successful collection. The
     * value is saved in and restored from the settings element.
     */
    private boolean m_alwaysAutoCollect = true;    

    /**
     * The stack field is declared further down but is initialised before this body runs. The push
     * here therefore becomes its bottom entry, which popAutoCollectEnabled never removes.
     */
    public PackagedPack()
    {
        super();
        
        // By default, auto collect is turned off.
        m_autoCollectEnabledStack.push(false);
    }
    
    /**
     * Copies both arrays and the flag stack so the clone's collection state changes independently.
     * The string, URL and Boolean elements themselves are shared. m_alwaysAutoCollect is carried
     * over by the shallow super.clone.
     */
    public Object clone()
    {
        PackagedPack pp = (PackagedPack)super.clone();
        
        pp.m_urlsToCollect = new String[m_urlsToCollect.length];
        System.arraycopy(m_urlsToCollect, 0, pp.m_urlsToCollect, 0, m_urlsToCollect.length);

        pp.m_collected = m_collected;
        
        pp.m_urlsInCollection = new URL[m_urlsInCollection.length];
        System.arraycopy(m_urlsInCollection, 0, pp.m_urlsInCollection, 0, m_urlsInCollection.length);
        
        pp.m_autoCollectEnabledStack = (Stack)m_autoCollectEnabledStack.clone();
        
        return pp;
    }

    /**
     * Returns a copy, so callers cannot change the list in place; setUrlsToCollect is the way to
     * change it.
     */
    public String[] getUrlsToCollect()
    {
        String[] urls = new String[m_urlsToCollect.length];
        System.arraycopy(m_urlsToCollect, 0, urls, 0, urls.length);
        
        return urls;
    }
    
    /**
     * Always true, so the zip writer emits an execution-data entry for this pack whenever
     * execution data is requested.
     */
    public boolean hasExecutionData()
    {
        return true;
    }

    /**
     * Always true, so a specification entry is always written, even with an empty URL list.
     */
    public boolean hasSpecification()
    {
        return true;
    }

    /**
     * Replaces the packaged-resources folder with the zip's contents. It wipes the folder,
     * extracts each files/ entry beneath it, and records one actuate.packaged: URL per extracted
     * file. It ends with m_collected true, so a later autoCollect skips collection unless
     * always-auto-collect is on.
     */
    public void readExecutionDataFrom(InputStream is, Book book) throws  Exception
    {
        PackagedPack.wipePackagedResourcesFor(book);
        
        ZipFileReader zfr = new ZipFileReader(is);
        
        int i;

        // Copy the packaged files into the resources root and
        // collect their URLs.
        List urlsInCollectionList = new ArrayList();

        String[] packagedFileStreamNames = zfr.getNames();

        // Appending the separator to the canonical root stops the prefix test below from matching
        // a sibling folder whose name merely starts with the root's name.
        String rootPath = ApplicationContext.getPackagedResourcesRoot(book.getDocument()).getCanonicalPath() + File.separator;

        for (i = 0; i < packagedFileStreamNames.length; i++)
        {
            OutputStream os = null;
            InputStream is2 = null;
                
            // Skips the dummy entry and any other entry outside files/.
            if (!(packagedFileStreamNames[i]).startsWith(FILES_PATH))
            {
                continue;
            }

            // The entry name keeps its prefix, so an entry files/0/a.jar is written to
            // root/files/0/a.jar.
            File outFile = getPackagedResourceFileFor(packagedFileStreamNames[i], book);

            // Skip entries that would land outside the resources root.
            if (!outFile.getCanonicalPath().startsWith(rootPath))
            {
                continue;
            }

            try
            {
                // Creates any missing parent folders for nested entries. A failing copy throws out
                // of the method after the finally block closes both streams.
                outFile.getParentFile().mkdirs();
                os = new FileOutputStream(outFile);
                is2 = zfr.getJavaInputStream(packagedFileStreamNames[i]);

                copyStream(os, is2);

                // The URL uses the entry's full name, files/ included, matching the path the file
                // was written to relative to the root.
                urlsInCollectionList.add(new URL("actuate.packaged:/" + packagedFileStreamNames[i]));
            }
            finally
            {
                if(os != null) os.close();
                if(is2 != null) is2.close();
            }
        }
        
        m_urlsInCollection = (URL[])urlsInCollectionList.toArray(new URL[urlsInCollectionList.size()]);
            
        // If we are here, it means we successfully read 
        // execution data.
        // Note, an empty collection is considered successfully
        // collected.
        m_collected = true;
    }

    /**
     * Parses the XML into a DOM through an identity transform. A single settings element sets
     * m_alwaysAutoCollect, and a missing attribute reads as false. With no settings element the
     * flag is left unchanged, and more than one throws. Every url element in the document, in
     * document order, becomes one string made by joining its direct text children, so an empty
     * element gives an empty string. m_collected is not reset here.
     */
    public void readSpecificationFrom(InputStream is, Book book) throws Exception
    {
        List urls = new ArrayList();
        
        Document doc = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        
        DOMResult domResult = new DOMResult(doc);
        StreamSource streamSource = new StreamSource(is);
        
        Helper.getTransformerFactory().newTransformer().transform(streamSource, domResult);
        
        NodeList settingElements = doc.getElementsByTagName(XmlNames.SETTINGS);
        
        if (settingElements.getLength() == 1)
        {
            Element settingsElem = (Element)settingElements.item(0);
            m_alwaysAutoCollect = Boolean.valueOf(settingsElem.getAttribute(XmlNames.ALWAYS_AUTO_COLLECT)).booleanValue();
        }
        else if (settingElements.getLength() > 1)
        {
            throw new Exception("Found more than one settings element");
        }
        
        NodeList urlNodes = doc.getElementsByTagName(XmlNames.URL);
        for (int j = 0; j < urlNodes.getLength(); j++)
        {
            NodeList urlChildren = ((Element)urlNodes.item(j)).getChildNodes();
            
            String urlStr = "";
    
            for (int i = 0; i < urlChildren.getLength(); i++)
            {
                if (urlChildren.item(i).getNodeType() == Node.TEXT_NODE)
                {
                    urlStr += ((Text)urlChildren.item(i)).getData();
                }
            }
            urls.add(urlStr);
        }
                
        m_urlsToCollect = (String[])urls.toArray(new String[urls.size()]);
    }

    /**
     * Points the actuate.packaged protocol Handler at this book's packaged-resources root. Unlike
     * the base method, it declares no exception.
     */
    public void setupContext(Book book)
    {
        Handler.setContext(ApplicationContext.getPackagedResourcesRoot(book.getDocument()));
    }
    
    /**
     * Copies the array and clears m_collected so the next enabled autoCollect collects again. A
     * null array throws NullPointerException.
     */
    public void setUrlsToCollect(String[] urlsToCollect)
    {
        m_urlsToCollect = new String[urlsToCollect.length];
        System.arraycopy(urlsToCollect, 0, m_urlsToCollect, 0, m_urlsToCollect.length);
        
        m_collected = false;
    }

    /**
     * Runs autoCollect first so the folder holds current copies. It then zips the dummy entry and
     * every file listed under the packaged-resources root, each named files/ followed by its path
     * with the root's absolute-path length cut off. The zip writer is closed even if adding a file
     * fails.
     */
    public void writeExecutionDataTo(OutputStream os, Book book) throws Exception
    {
    autoCollect(book);
    
    ZipFileWriter zfw = new ZipFileWriter(os);

        try
        {
            zfw.addFile(DUMMY_FILE_NAME, new ByteArrayInputStream("dummy".getBytes()));

            File packagedResourcesRoot = ApplicationContext.getPackagedResourcesRoot(book.getDocument());
            // Used to cut the root off each listed file's path, so the listed paths are expected
            // to start with the root's absolute path.
            int packagedResourcesRootPrefixStart = packagedResourcesRoot.getAbsolutePath().length();

            Set s = Helpers.recursiveList(packagedResourcesRoot, false);

            if (s.size() > 0)
            {
                for (Iterator it = s.iterator(); it.hasNext();)
                {
                    File f = (File) it.next();

                    String fileName = FILES_PATH + f.getPath().substring(packagedResourcesRootPrefixStart);

                    // Add it to the zip file.
                    InputStream fileStream = new FileInputStream(f);
                    
                    try
                    {
                        zfw.addFile(fileName, fileStream);
                    }
                    finally
                    {
                        fileStream.close();
                    }
                }
            }
        }
        finally
        {
            zfw.close();        
        }
    }

    /**
     * Builds packaged_resources_specification holding a settings element with the
     * always_auto_collect attribute and a urls_to_collect element filled with url entries from the
     * current list. It then serialises the document with an identity transform. This is the layout
     * readSpecificationFrom parses back.
     */
    public void writeSpecificationTo(OutputStream os, Book book) throws Exception
    {
        Document doc = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        
        Element packagedResourcesSpecificationElem = doc.createElement(XmlNames.PACKAGED_RESOURCES_SPECIFICATION);
 
        Element settingsElem = doc.createElement(XmlNames.SETTINGS);
        settingsElem.setAttribute(XmlNames.ALWAYS_AUTO_COLLECT, Boolean.toString(m_alwaysAutoCollect));
        packagedResourcesSpecificationElem.appendChild(settingsElem);
        
        Element urlsToCollectElem = doc.createElement(XmlNames.URLS_TO_COLLECT);
         
        Xml.appendListToElement(urlsToCollectElem, XmlNames.URL, new UrlsToCollectIterator());
         
        packagedResourcesSpecificationElem.appendChild(urlsToCollectElem); 
        doc.appendChild(packagedResourcesSpecificationElem);
        
        DOMSource domSource = new DOMSource(doc);
        StreamResult streamResult = new StreamResult(os);
        
        Helper.getTransformerFactory().newTransformer().transform(domSource, streamResult);
    }

    /**
     * Reads m_urlsToCollect at each call rather than a snapshot. Calling next past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private class UrlsToCollectIterator implements Iterator
    {
        int m_index = 0;
        
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext()
        {
            return m_index < m_urlsToCollect.length;
        }

        public Object next()
        {
            return m_urlsToCollect[m_index++];
        }      
    }
    
    /**
     * Collects when needed, then returns a loader over the collected URLs with baseClassLoader as
     * its parent. If autoCollect throws, no loader is made.
     */
    public ClassLoader createClassLoader(ClassLoader baseClassLoader, Book book) throws Exception
    {
        autoCollect(book);
        return new URLClassLoader(m_urlsInCollection, baseClassLoader);
    }
    
    /**
     * Forces the next autoCollect to collect again, provided auto-collect is enabled.
     */
    public void invalidateResources()
    {
        m_collected = false;
    }
    
    /**
     * Collects only when the top of the enabled stack is true and either the last collection was
     * not clean or always-auto-collect is on. For example, enabled, collected and
     * always-auto-collect false means collection is skipped. Relative entries resolve against a
     * file: URL built from the book's name.
     */
    private void autoCollect(Book book) throws Exception
    {
        if(getAutoCollectEnabled() && (!m_collected || m_alwaysAutoCollect))
        {
            collectResources(new URL("file:" + book.getName()), book);
        }
    }
    
    /**
     * Walks the list from last to first, copying entry i into container folder "i" under the root,
     * so the URL array comes out in reverse list order and entry 0 is searched last by the
     * URLClassLoader. A failing entry is logged and skipped while the rest are still collected.
     * m_collected then stays false so a later call tries again.
     */
    private void collectResources(URL bookPathUrl, Book book) throws Exception
    {
        List urlsInCollectionList = new ArrayList();
        boolean errorOccurred = false;
        
        for(int urlIndex = m_urlsToCollect.length - 1; urlIndex >= 0; urlIndex--)
        {
            String urlToCollectStr = m_urlsToCollect[urlIndex];
        
            try
            {
                URL urlToCollect = null;

                try
                {
                    // Resolves against the book's URL, so "lib/a.jar" with book file:/r/b.xls
                    // gives file:/r/lib/a.jar. A string that cannot be resolved falls back to a
                    // file: URL of the raw string.
                    urlToCollect = new URL(bookPathUrl, urlToCollectStr);
                }
                catch (Exception exc)
                {
                    // Try as file URL.
                    urlToCollect = new URL("file:" + urlToCollectStr);
                }

                File fileToCollect = new File(urlToCollect.getPath());
                String fileToCollectName = fileToCollect.getName();
                
                // The list index names the container, which keeps entries with the same file name
                // apart.
                String containerName = String.valueOf(urlIndex);
                
                // Only local folders are copied recursively. Anything else, including a file: URL
                // of a plain file, is copied as one stream.
                boolean isDirectory = (urlToCollect.getProtocol().equals("file")) && (fileToCollect.isDirectory());

                String strPack = isDirectory ? collectDirectory(fileToCollect, containerName,  book) : 
                                    collectIndividual(urlToCollect, containerName, fileToCollectName, book);
                // Null only when a folder had no files, so an empty folder adds no URL.
                if(strPack != null)
                {
                    urlsInCollectionList.add(new URL("actuate.packaged:/" + strPack));
                }
            }
            catch(Exception exc)
            {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not collect resources: " + exc.getClass().getName() + ": " + exc.getMessage());
                errorOccurred = true;
            }
        }

        m_urlsInCollection = (URL[])urlsInCollectionList.toArray(new URL[urlsInCollectionList.size()]);
        
        m_collected = !errorOccurred;
    }

    /**
     * Copies every listed file to root/containerName, keeping its path relative to the source
     * folder. It returns containerName/ so the URL names a folder, or null when the listing is
     * empty.
     */
    private String collectDirectory(File fileToCollect, String containerName, Book book) throws IOException
    {
        int startOfRelative = fileToCollect.getPath().length();
    
        Set fileList = Helpers.recursiveList(fileToCollect, false);
        
        String strPack = null;
        
        if (fileList.size() > 0)
        {
            for (Iterator it = fileList.iterator(); it.hasNext();)
            {
                File fromFile = (File) it.next();

                File toFile = getPackagedResourceFileFor(
                    containerName + "/" + fromFile.getPath().substring(startOfRelative),book);

                copyFile(toFile, fromFile);
            }

            strPack = containerName + "/";
        }
        
        return strPack;      
    }

    /**
     * Copies one resource to root/containerName/name. With index 2, lib.jar returns "2/lib.jar"
     * and x.properties returns "2/".
     */
    private String collectIndividual(URL urlToCollect, String containerName, String fileToCollectName, Book book) throws IOException
    {
        File toFile = getPackagedResourceFileFor(containerName + "/" + fileToCollectName,book);

        copyUrlToFile(toFile, urlToCollect);

        // Make sure the container ends in "/" so that it
        // appears at reload time as a folder.
        //
        // If it happens to be a Jar file, leave it without the
        // "/" ending so that it is treated as a Jar.
        return containerName + "/" + (fileToCollectName.endsWith(".jar") ? fileToCollectName : "");
    }

    /**
     * The source is opened before the target folders are made, so a missing source leaves nothing
     * created. Both streams are closed even on failure, output first.
     */
    private static void copyFile(File toFile, File fromFile) throws IOException
    {
        FileOutputStream fos = null;
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(fromFile);

            toFile.getParentFile().mkdirs();
            fos = new FileOutputStream(toFile);

            copyStream(fos, fis);
        }
        finally
        {
            if (fos != null)
            {
                fos.close();
            }

            if (fis != null)
            {
                fis.close();
            }
        }
    }

    /**
     * The URL is opened before any folder or file is created, so an unreachable URL leaves nothing
     * on disk.
     */
    private static void copyUrlToFile(File toFile, URL urlToCollect) throws IOException
    {
        FileOutputStream fos = null;
        InputStream is = null;

        try
        {
            is = urlToCollect.openStream();

            toFile.getParentFile().mkdirs();
            fos = new FileOutputStream(toFile);

            copyStream(fos, is);
        }
        finally
        {
            if (fos != null)
            {
                fos.close();        
            }
            
            if (is != null)
            {
                is.close();
            }
        }
    }

    /**
     * Copies in 1 MiB chunks until end of stream. Neither stream is flushed or closed here.
     */
    private static void copyStream(OutputStream fos, InputStream is) throws IOException
    {
        final int chunkSize = 1024 * 1024;
        int bytesRead;
        byte[] bytes = new byte[chunkSize];
        while ((bytesRead = is.read(bytes)) != -1)
        {
            fos.write(bytes, 0, bytesRead);
        }
    }

    /**
     * Takes effect on the next autoCollect and is saved by writeSpecificationTo.
     */
    public void setAlwaysAutoCollect(boolean alwaysAutoCollect)
    {
        m_alwaysAutoCollect = alwaysAutoCollect;
    }
    
    public boolean getAlwaysAutoCollect()
    {
        return m_alwaysAutoCollect;
    }
    
    /**
     * Stack of Boolean flags whose top decides whether autoCollect may run.
     */
    private Stack m_autoCollectEnabledStack = new Stack();

    /**
     * Pair with popAutoCollectEnabled to switch collection for a scope; the pop restores the
     * previous value.
     */
    public void pushAutoCollectEnabled(boolean b) 
    {
        m_autoCollectEnabledStack.push(b);
    }

    /**
     * Never pops the bottom entry, so getAutoCollectEnabled always has a value. Once only the
     * bottom remains, extra pops do nothing.
     */
    public void popAutoCollectEnabled() 
    {
        if (m_autoCollectEnabledStack.size() > 1)
        {
            m_autoCollectEnabledStack.pop();
        }
    }

    public boolean getAutoCollectEnabled()
    {
        return ((Boolean) m_autoCollectEnabledStack.peek()).booleanValue();
    }

    // Static methods
    public static File getPackagedResourceFileFor(String relativeFileName, Book book)
    {
        // Resolves the name under the book's packaged-resources root and marks that path for
        // deletion when the JVM exits. The file itself is not created here.
        File file = new File(ApplicationContext.getPackagedResourcesRoot(book.getDocument()), relativeFileName);
        file.deleteOnExit();
        return file;
    }
        
    /**
     * Deletes the root folder and everything under it, logging failures instead of throwing them.
     */
    public static void wipePackagedResourcesFor(Book book)
    {
        File packagedResourcesRootFile = ApplicationContext.getPackagedResourcesRoot(book.getDocument());

        if(packagedResourcesRootFile.exists())
        {
            Stack fileStack = new Stack();
    
            Stack deleteStack = new Stack();
    
            // The first pass records each file after its parent, so popping deleteStack removes
            // children before their parent. For example, root, root/a, root/a/b is deleted as b,
            // a, root.
            fileStack.add(packagedResourcesRootFile);
    
            while(fileStack.size() > 0)
            {
                File file = (File)fileStack.pop();
                File[] fileList = file.listFiles();
    
                if(file.isDirectory())
                {
                    int j =  0;
                    while(j < fileList.length) fileStack.push(fileList[j++]);
                }
                     
                deleteStack.push(file);
            }
    
            while(deleteStack.size() > 0)
            {
                File file = (File)deleteStack.pop();
                file.delete();
    
                if(file.exists())
                {
                    Logger.getLogger(PackagedPack.class.getName()).log(Level.WARNING, "Could not delete temp file: " + file.getAbsolutePath());
                }
            }
        }
    }
}
