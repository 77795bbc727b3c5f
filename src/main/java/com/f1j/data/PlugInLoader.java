/*
 * Finds data plug-in classes under one directory and creates them. search reads a plugin.xml in
 * that directory, then each .zip or .jar file directly in it, parsing every archive entry whose
 * base name is plugin.xml. Every parse feeds the same PluginReader, which collects the class
 * attribute of each datatype element nested in an esdplugin element. getPlugIns then instantiates
 * those class names through their no-argument constructors and keeps the DataPlugIn instances.
 * loadPlugInExtensions runs the whole sequence and turns any failure into an empty array.
 */
package com.f1j.data;

import com.obvivio.util.Debug;
import com.f1j.data.handler.XMLEngine;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;
import com.f1j.util.ObjConst;
import com.f1j.util.StringArray;
import com.f1j.xml.XMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PlugInLoader {

    private static final String PLUGIN_FILENAME = "plugin.xml";

    private static final String JAR_EXTS = ".zip;.jar";

    private PluginReader m_plugReader = new PluginReader();

    private XMLEngine m_xmlEngine;

    private File m_filePath;

    /**
     * The XML engine is loaded by name, and any failure, including a linkage error, is logged and
     * rethrown as an F1Exception, so a loader never exists without an engine.
     */
    public PlugInLoader(File filePath) throws Exception {
        m_filePath = filePath;

        try {
            Class xmlEngineClass = Class
            .forName("com.f1j.data.handler.XMLEngine");
            m_xmlEngine = (XMLEngine) xmlEngineClass.newInstance();
        } catch (Throwable t) {
            assert Debug.logException(t);
            ObjConst.throwF1Exception((short) 58, t);
        }
    }
    
    /**
     * Callers always get an array, which is empty when construction or the search throws.
     */
    public static DataPlugIn[] loadPlugInExtensions(File pluginPath) {
        DataPlugIn[] plugIns;
        try {
            PlugInLoader loader = new PlugInLoader(pluginPath);
            loader.search();
            plugIns = loader.getPlugIns();
        } catch (Exception e) {
            assert Obj.actrace("Exception loading Plugin:" + e);
            assert Debug.logException(e);
            plugIns = new DataPlugIn[0];
        }
        return plugIns;
    }

    /**
     * Call before getPlugIns. An exception stops the rest of the scan without being reported, and
     * class names gathered up to that point are kept.
     */
    public void search() throws Exception {
        try {

            File plugXml = new File(m_filePath, PLUGIN_FILENAME);
            if (plugXml.exists()) {
                FileInputStream in = new FileInputStream(plugXml);
                try {
                    m_xmlEngine.parseXML(m_plugReader, in);
                } finally {
                    in.close();
                }
            }

            // File.list returns null when the path is not a readable directory. In that case only
            // a plugin.xml found directly in the directory contributes.
            String fileList[] = m_filePath.list(new ZipFilter(JAR_EXTS));

            if (fileList != null)
                for (int i = 0; i < fileList.length; i++) {
                    searchZipFile(new File(m_filePath, fileList[i]));
                }

        } catch (Exception e) {
        }
    }

    /**
     * Class names are tried in the order they were found. A name that can't be loaded or
     * constructed, or that isn't a DataPlugIn, is skipped. A name listed twice yields two
     * instances.
     */
    public DataPlugIn[] getPlugIns() {

        Vector plugInVector = new Vector();
        StringArray classNames = m_plugReader.getClassNames();

        for (int i = 0; i < classNames.getSize(); i++) {
            try {
                Class c = Class.forName(classNames.getString(i));
                Object o = c.newInstance();
                if (o instanceof DataPlugIn) {
                    plugInVector.addElement(o);
                }
            } catch (Exception e) {
                // Cannot construct plugin from class name
            }
        }

        DataPlugIn[] plugInArray = new DataPlugIn[plugInVector.size()];
        for (int i = 0; i < plugInVector.size(); i++) {
            plugInArray[i] = (DataPlugIn) plugInVector.elementAt(i);
        }
        return plugInArray;
    }

    /**
     * Failures are confined to this archive, so one unreadable archive doesn't stop the others
     * from being scanned.
     */
    private void searchZipFile(File path) {
        try {
            ZipFile zipFile = new ZipFile(path);
            try {
                for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                    ZipEntry zipEntry = (ZipEntry) e.nextElement();
                    // Only the last path segment is compared, ignoring case, so
                    // "META-INF/Plugin.XML" matches while "plugin.xml.bak" doesn't.
                    if (new File(zipEntry.getName()).getName().equalsIgnoreCase(
                            PLUGIN_FILENAME)) {
                        m_xmlEngine.parseXML(m_plugReader, zipFile
                                .getInputStream(zipEntry));
                    }
                }
            } finally {
                zipFile.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits the extension list on ';' and spaces, so ".zip;.jar" gives ".zip" and ".jar".
     * Matching uses a case-sensitive endsWith, so "LIB.JAR" is not accepted.
     */
    private class ZipFilter implements FilenameFilter {

        private String[] m_exts;

        ZipFilter(String exts) {
            StringTokenizer tok = new StringTokenizer(exts, "; ");
            StringArray strs = new StringArray();
            while (tok.hasMoreTokens()) {
                strs.add(tok.nextToken());
            }
            m_exts = strs.getArray();
        }

        // accept files ending in one of the given extensions
        public boolean accept(File f, String name) {
            for (int i = 0; i < m_exts.length; i++) {
                if (name.endsWith(m_exts[i])) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Tracks the element path so that an attribute can be checked against its parent. The reader
     * is shared by every parse, so class names accumulate across all plugin.xml files.
     */
    private class PluginReader implements XMLReader {

        private static final String ESDPLUGIN_ELEMENT = "esdplugin";

        private static final String DATATYPE_ELEMENT = "datatype";

        private static final String CLASS_ATTRIBUTE = "class";

        /**
         * Starts as "", which becomes the parent of the root element once the root is pushed.
         */
        private String m_currentElement = "";

        private final Stack m_stack = new Stack();

        private final StringArray m_classNames = new StringArray();

        StringArray getClassNames() {
            return m_classNames;
        }

        public String getParent() {
            return (String) m_stack.peek();
        }

        public void close() throws F1Exception {
        }

        public void element(String name) throws F1Exception {
            m_stack.push(m_currentElement);
            m_currentElement = name;
        }

        public void elementAttribute(String key, String value)
                throws F1Exception {
            // Element names match ignoring case, but the attribute key must be exactly "class".
            // For example, <esdplugin><datatype class="a.B"/></esdplugin> records "a.B".
            if (m_currentElement.equalsIgnoreCase(DATATYPE_ELEMENT)
                    && key.equals(CLASS_ATTRIBUTE)
                    && getParent().equalsIgnoreCase(ESDPLUGIN_ELEMENT)) {
                m_classNames.add(value);
            }
        }

        public void elementText(String value) throws F1Exception {
        }

        public void endElement() throws F1Exception {
            // Restores the enclosing element. Push and pop must pair up for getParent to stay
            // correct.
            m_currentElement = (String) m_stack.pop();
        }

        public void start() throws F1Exception {
        }
    }

}
