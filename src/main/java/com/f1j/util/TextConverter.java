package com.f1j.util;

/**
 * TextConverter provides an interface for several methods dealing with
 * external encodings. It is subclassed by the TextConverter__XX classes,
 * where XX is a numeric constant indicating an encoding.
 */
public abstract class TextConverter {
    /**
     * Returns true if this converter can in fact do the requested character set.
     */
    public abstract boolean isSupportedCodePage(short cp);

    public abstract void setCodePage(short cp);

    /**
     * Performs conversion from Unicode to an external character
     * encoding common on the client side.
     *
     * @param result    Returned set of bytes in the external character encoding
     * @param src       Input characters in Unicode.
     * @param iSrcBegin Start of src array
     * @param iSrcEnd   Limit of src array
     */
    public int fromUnicode(
            byte[] result,
            CharBuffer src,
            int iSrcBegin,
            int iSrcEnd,
            byte returnAllows511Only) {
        return continueFromUnicode(result, src, iSrcBegin, iSrcEnd, returnAllows511Only);
    }

    public abstract int continueFromUnicode(
            byte[] result,
            CharBuffer src,
            int iSrcBegin,
            int iSrcEnd,
            byte returnAllows511Only);

    public CharBuffer toUnicode(
            CharBuffer result,
            byte[] src,
            int iSrcBegin,
            int iSrcEnd,
            char cError) {
        m_nHangingBytes = 0;
        return continueToUnicode(result, src, iSrcBegin, iSrcEnd, cError);
    }

    public abstract CharBuffer continueToUnicode(
            CharBuffer result,
            byte[] src,
            int iSrcBegin,
            int iSrcEnd,
            char cError);

    public int fromUnicode(
            byte[] result,
            CharBuffer src,
            int iSrcBegin,
            int iSrcEnd)
    // The default is '?' for unallowed chars
    {
        return fromUnicode(result, src, iSrcBegin, iSrcEnd, (byte) '?');
    }

    public int continueFromUnicode(
            byte[] result,
            CharBuffer src,
            int iSrcBegin,
            int iSrcEnd)
    // The default is '?' for unallowed chars
    {
        return continueFromUnicode(result, src, iSrcBegin, iSrcEnd, (byte) '?');
    }

    public CharBuffer toUnicode(
            CharBuffer result,
            byte[] src,
            int iSrcBegin,
            int iSrcEnd)
    // The default is U+FFFD for unallowed chars
    {
        m_nHangingBytes = 0;
        return continueToUnicode(result, src, iSrcBegin, iSrcEnd, (char) 0xFFFD);
    }

    public CharBuffer continueToUnicode(
            CharBuffer result,
            byte[] src,
            int iSrcBegin,
            int iSrcEnd)
    // The default is U+FFFD for unallowed chars
    {
        return continueToUnicode(result, src, iSrcBegin, iSrcEnd, (char) 0xFFFD);
    }

    protected int m_nHangingBytes = 0; // Multi-byte char (in continueToUnicode) that crossed end of src boundary
    protected byte[] m_hangingBytes = new byte[3]; // Bytes in unfinished multi-byte char

    // A class group for dynamically creating text converters by code page number

    private static Locale.ClassGroup s_classGroup = new Locale.ClassGroup(false, true, true, false);

    static TextConverter getTextConverter(short cp) {
        try {
            // The code below assumes the class is in the defaulted class group and named e.g.
            // TextConverter__XX where XX is the numeric code page

            // Create the object
            TextConverter tc = (com.f1j.util.TextConverter)
                    s_classGroup.createLocalizedInstance(TextConverter.class, cp);

            // Initialize it
            tc.setCodePage(cp);
            return tc;
        }
        catch (Exception e) {
            assert Debug.logException(e);
            assert Debug.actrace("Could not create text converter class!" +
                    " Did you remember to include " +
                    TextConverter.class.getName() + "__" +
                    Integer.toString(cp).trim() + " in your project?");
            return null;
        }
    }
}
