/*
 * Static file utilities: copying between files and streams, wildcard listing of a directory,
 * splitting names at the last dot, and a cached temporary directory. The file-based copy overloads
 * each open one stream, pass it down to the next overload and close it in finally, ending in the
 * buffered stream loop. The temp-file helpers all go through getTempDirectory, which fills a
 * lock-guarded static cache.
 */
package com.obvivio.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlException;
import java.util.regex.Pattern;

public class FileHelper {
    /**
     * The input is closed here even if the copy throws; the output is opened and closed by the
     * overload it calls.
     */
    public static void copy(File source, File target) throws IOException {
        FileInputStream fisSource = null;

        try {
            fisSource = new FileInputStream(source);
            copy(fisSource, target);
        } finally {
            if (fisSource != null) {
                fisSource.close();
            }
        }
    }

    /**
     * Creates or truncates target; the caller's input stream is left open.
     */
    public static void copy(InputStream inputStream, File target) throws IOException {
        FileOutputStream fosTarget = null;

        try {
            fosTarget = new FileOutputStream(target);
            copy(inputStream, fosTarget);
        } finally {
            if (fosTarget != null) {
                fosTarget.close();
            }
        }
    }

    /**
     * Only regular files whose whole name matches are returned, e.g. "*.txt" accepts "a.txt" but
     * not "a.txt.bak".
     */
    public static File[] findFiles(final File directory, String strSimpleFilePattern) {
        return directory.listFiles(new SimplePatternFilter(strSimpleFilePattern));
    }

    private static class SimplePatternFilter implements FileFilter {
        private final Pattern m_pattern;

        private SimplePatternFilter(String strSimplePattern) {
            m_pattern = Pattern.compile(simpleFilterToRegEx(strSimplePattern));
        }

        public boolean accept(File file) {
            return file.isFile() && m_pattern.matcher(file.getName()).matches();
        }
    }

    /**
     * Dots are escaped first so the dots inserted for ? and * stay wildcards: "a?*.log" becomes
     * "a?*\.log", then "a.*\.log", then "a..*\.log".
     */
    public static String simpleFilterToRegEx(String strSimpleFilter) {
        String strRegEx = strSimpleFilter.replaceAll("\\.", "\\\\.");
        strRegEx = strRegEx.replaceAll("\\?", ".");
        strRegEx = strRegEx.replaceAll("\\*", ".*");
        return strRegEx;
    }

    /**
     * Neither stream is flushed or closed here; the caller owns both.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int numberOfBytes = 0;

        while ((numberOfBytes = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, numberOfBytes);
        }
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    public static String getNameWithoutExtension(File file) {
        return getNameWithoutExtension(file.getName());
    }

    /**
     * The last dot wins: "report.tar.gz" gives "gz", a name with no dot gives "", and ".profile"
     * gives "profile".
     */
    public static String getExtension(String strFilename) {
        int iDot = strFilename.lastIndexOf('.');
        return iDot > -1 ? strFilename.substring(iDot + 1) : "";
    }

    public static String getNameWithoutExtension(String strFilename) {
        int iDot = strFilename.lastIndexOf('.');
        return iDot > -1 ? strFilename.substring(0, iDot) : strFilename;
    }
    
    private static final Object s_lock = new Object();
    private static File s_fTempDirectory = null;
    
    /**
     * The ess.engine.tmp.folder property wins over java.io.tmpdir. On AccessControlException this
     * logs and returns null without caching anything, so the next call retries.
     */
    public static File getTempDirectory() {
        synchronized (s_lock) {
            if (s_fTempDirectory == null) {                
                try {
                    final String strTmpFolder = "ess.engine.tmp.folder";
                    final String strFolder = System.getProperty(strTmpFolder, (String)null);
                    s_fTempDirectory = new File(strFolder == null ? System.getProperty("java.io.tmpdir") : strFolder);
                    assert s_fTempDirectory.exists() : (s_fTempDirectory.getAbsolutePath() + " does not exist.");
                } catch (AccessControlException e) {
                    Logger.getDefaultLogger().logException(e);
                }
            }
            
            return s_fTempDirectory;
        }
    }
    
    public static File createTempFile(String strPrefix, String strSuffix) throws IOException {
        return File.createTempFile(strPrefix, strSuffix, getTempDirectory());
    }
    
    /**
     * Returns "" when no directory could be resolved.
     */
    public static String getTempPath() {
        File fTempDirectory = getTempDirectory();
        return fTempDirectory == null ? "" : fTempDirectory.getAbsolutePath();        
    }
}
