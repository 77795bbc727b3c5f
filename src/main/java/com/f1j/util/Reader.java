package com.f1j.util;

/**
 * What the objects being read see of the reader of a document.
 */
public interface Reader
{
    /**
     * On a second read after a recoverable failure, the cookie of that failure, which tells what
     * to pass over; null on a first read.
     */
    public Object getFileRecoveryCookie();

    /**
     * The locale conventions that the document's formulas and formats are read in.
     */
    public BasicLocaleInfo getBasicLocaleInfo();

    /**
     * Checks, while assertions are on, that a method meant for reading is called with a reader.
     */
    public static final class Auditor
    {
        private Auditor()
        {
        }

        /**
         * Returns true if there is a reader, and throws an AssertionError naming the class whose
         * reading method was called without one otherwise.
         */
        public static boolean verify(Reader reader, Class c)
        {
            if (reader == null)
                throw new AssertionError(c.getName() + " was called for reading without a reader");
            return true;
        }
    }
}
