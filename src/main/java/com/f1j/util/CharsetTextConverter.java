package com.f1j.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts between Unicode and one code page through the Java platform's charset of that code
 * page. Each TextConverter__XX class names its code page and charset.
 */
public abstract class CharsetTextConverter extends TextConverter {
    private final short m_nCodePage;
    private final Charset m_charset;
    /** Whether a text starts with the byte order mark, as Unicode text files do. */
    private final boolean m_bByteOrderMark;

    private CharsetEncoder m_encoder;
    private byte m_replacement;
    private CharsetDecoder m_decoder;
    private char m_cError;

    protected CharsetTextConverter(int nCodePage, String charsetName, boolean bByteOrderMark) {
        m_nCodePage = (short) nCodePage;
        m_charset = Charset.forName(charsetName);
        m_bByteOrderMark = bByteOrderMark;
    }

    public boolean isSupportedCodePage(short cp) {
        return cp == m_nCodePage;
    }

    /**
     * Each class converts its own code page alone, so there is nothing to set.
     */
    public void setCodePage(short cp) {
    }

    /**
     * Starts a text: a Unicode one with its byte order mark.
     */
    public int fromUnicode(
            byte[] result,
            CharBuffer src,
            int iSrcBegin,
            int iSrcEnd,
            byte returnAllows511Only) {
        String text = src.toString(iSrcBegin, iSrcEnd - iSrcBegin);
        return put(encode(m_bByteOrderMark ? '\uFEFF' + text : text, returnAllows511Only), result);
    }

    /**
     * Returns the count of bytes put in result; with no result the count needed, and that count
     * negated when result is too small.
     */
    public int continueFromUnicode(
            byte[] result,
            CharBuffer src,
            int iSrcBegin,
            int iSrcEnd,
            byte returnAllows511Only) {
        return put(encode(src.toString(iSrcBegin, iSrcEnd - iSrcBegin), returnAllows511Only), result);
    }

    private ByteBuffer encode(String text, byte replacement) {
        if (m_encoder == null || replacement != m_replacement) {
            m_encoder = m_charset.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            m_replacement = replacement;
            // A Unicode encoder takes no one-byte replacement, and maps every character anyway
            byte[] bytes = { replacement };
            if (m_encoder.isLegalReplacement(bytes))
                m_encoder.replaceWith(bytes);
        }
        try {
            return m_encoder.encode(java.nio.CharBuffer.wrap(text));
        }
        catch (CharacterCodingException e) {
            throw new IllegalStateException(e); // what the charset cannot hold is replaced
        }
    }

    private static int put(ByteBuffer bytes, byte[] result) {
        int n = bytes.remaining();
        if (result == null)
            return n;
        if (n > result.length)
            return -n;
        bytes.get(result, 0, n);
        return n;
    }

    /**
     * Puts the characters of src in result, as the other conversions fill theirs from the start.
     * The bytes of a character that src ends inside wait for the next call.
     */
    public CharBuffer continueToUnicode(
            CharBuffer result,
            byte[] src,
            int iSrcBegin,
            int iSrcEnd,
            char cError) {
        if (m_decoder == null || cError != m_cError) {
            m_decoder = m_charset.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .replaceWith(String.valueOf(cError));
            m_cError = cError;
        }
        ByteBuffer in = ByteBuffer.allocate(m_nHangingBytes + iSrcEnd - iSrcBegin);
        in.put(m_hangingBytes, 0, m_nHangingBytes).put(src, iSrcBegin, iSrcEnd - iSrcBegin).flip();
        // each character takes at least one byte
        java.nio.CharBuffer out = java.nio.CharBuffer.allocate(in.remaining());
        m_decoder.reset().decode(in, out, false);
        m_nHangingBytes = in.remaining();
        in.get(m_hangingBytes, 0, m_nHangingBytes);
        result.clear();
        result.append(out.array(), 0, out.position());
        return result;
    }
}
