package com.f1j.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks after the directories in which the product keeps its temporary files. A process that
 * holds the lock of such a directory is the only one using it, so it may clean out what earlier
 * runs left behind.
 */
public final class FileManager {

    /** The file in a directory whose lock stands for the directory. */
    private static final String kLockFileName = ".lock";

    /** The locks this process holds, kept until it ends. */
    private static final Map<File, FileLock> s_locks = new HashMap<File, FileLock>();

    private FileManager() {
    }

    /**
     * Locks dir for this process, making the directory if need be. Returns the lock, or null if
     * another process holds it or it cannot be had.
     */
    public static synchronized FileLock lock(final File dir) {
        final File key = dir.getAbsoluteFile();
        FileLock lock = s_locks.get(key);
        if (lock != null && lock.isValid())
            return lock;
        try {
            if (!dir.isDirectory() && !dir.mkdirs())
                return null;
            final RandomAccessFile raf = new RandomAccessFile(new File(dir, kLockFileName), "rw");
            try {
                lock = raf.getChannel().tryLock();
            }
            catch (final OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                raf.close();
                return null;
            }
            s_locks.put(key, lock);
            return lock;
        }
        catch (final IOException e) {
            return null;
        }
    }

    /**
     * Deletes what dir holds, but for its lock file. Files still in use elsewhere stay.
     */
    public static void cleanupDirectory(final File dir) {
        final File[] files = dir.listFiles();
        if (files == null)
            return;
        for (final File f : files) {
            if (f.isDirectory()) {
                cleanupDirectory(f);
                f.delete();
            }
            else if (!kLockFileName.equals(f.getName())) {
                f.delete();
            }
        }
    }
}
