package com.f1j.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads a class from its own resource bytes only on the lookup that follows loadMyClass. Every
 * other lookup is passed to the system class loader.
 */
public class NoCacheLoader extends ClassLoader {

    private static final int BUFFER_SIZE = 1024;

    /**
     * Field to indicate if we're planning to reload a class.
     */
    public boolean reload = false;

    /**
     * Read a file in, returning a byte array
     *
     * @param in  The file input stream to read from
     * @return A byte array representing the file
     *
     * @throws Exception whenever anything goes wrong
     */
    private byte[] readFile(InputStream in) throws Exception {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] arBytes = new byte[BUFFER_SIZE];
        // Reads in 1024-byte chunks until read returns -1. Only iRead bytes are written each time,
        // so a short read adds no stale bytes.
        for (int iRead; (-1 != (iRead = in.read(arBytes)));) {
            bout.write(arBytes, 0, iRead);
        }

        arBytes = bout.toByteArray();
        bout.close();
        return arBytes;
    }

    /**
     * Load a class by name
     *
     * @param className Name of the class to load, including the package name
     * @return The class that was loaded
     *
     * @throws ClassNotFoundException Whenever anything goes wrong
     */
    Class loadit(String className) throws ClassNotFoundException {
        //If className contains the package name remove the package name
        //This avoids putting directory path names in the classname
        String resourceName = className;
        // Only the simple name is kept. "com.f1j.util.Obj" becomes the resource "Obj.class", which
        // is looked up at the resource root rather than under com/f1j/util/.
        if (className.indexOf(".") >= 0) {
            int startIndex = className.lastIndexOf(".");
            resourceName = className.substring(startIndex + 1);
        }
        resourceName = resourceName + ".class";

        // A missing resource (a null stream), a read error or bytes rejected by defineClass all
        // end as ClassNotFoundException carrying only the class name.
        try {
            // Retrieve a stream to read the class resource
            InputStream in = getResourceAsStream(resourceName);

            // Read the class resource from the stream and convert into class
            byte[] arBytes = readFile(in);
            in.close();
            return defineClass(className, arBytes, 0, arBytes.length);

        } catch (Exception e) {
            throw new ClassNotFoundException(className);
        }
    }

    /**
     * Reload a class
     *
     * @param className Class name to reload, including package name
     * @return The reloaded class
     *
     * @throws ClassNotFoundException Whenever anything goes wrong
     */
    public Class loadMyClass(String className) throws ClassNotFoundException {
        // The flag covers exactly one loadClass call, the one made next.
        reload = true;
        return loadClass(className);
    }

    /**
     * Load a class
     *
     * @param className Class name to load; if a reload is pending the class is read fresh from its
     * resource, otherwise it is requested from the system class loader
     * @return The requested class
     *
     * @throws ClassNotFoundException Whenever anything goes wrong
     */
    protected synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {

        Class result = null;

        if (reload) {
            // The flag is cleared before defineClass runs. Classes requested while this one is
            // being defined, such as its superclass, therefore come from the system loader.
            reload = false;
            result = loadit(className);
            if (result != null && resolve) {
                resolveClass(result);
            }
            return result;
        }

        return findSystemClass(className);
    }
}
