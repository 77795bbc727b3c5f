/*
 * Wraps an input stream as a TextSource that decodes it as UTF-8. The decoded text is held in a
 * char array once the stream has been drained, either at construction when buffered or at the
 * first getChars call. From then on, getReader serves a new reader over that array, so callers get
 * the same text each time.
 */
package com.f1j.data.query;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Text source over a stream of UTF-8 text. A buffered source reads the whole stream at once and
 * can then be read many times; an unbuffered one is read once, as it streams.
 */
public class StreamTextSource implements TextSource
{
    private final InputStream m_stream;
    /**
     * Stays null until the whole stream has been read; once it is set, the stream itself is no
     * longer read.
     */
    private char[] m_chars;

    public StreamTextSource(InputStream stream, boolean buffered) throws IOException
    {
        m_stream = stream;
        if (buffered)
            m_chars = readAll();
    }

    private Reader createReader()
    {
        return new BufferedReader(new InputStreamReader(m_stream, StandardCharsets.UTF_8));
    }

    private char[] readAll() throws IOException
    {
        final CharArrayWriter writer = new CharArrayWriter();
        final Reader reader = createReader();
        final char[] buffer = new char[8192];
        // Reader.read returns -1 at end of stream, which ends the loop; each positive count is
        // appended as it comes.
        for (int n; (n = reader.read(buffer)) > 0; )
            writer.write(buffer, 0, n);
        return writer.toCharArray();
    }

    public Reader getReader()
    {
        // Before the text is buffered, each call wraps the same stream, so text already consumed
        // by an earlier reader is not seen again.
        return m_chars != null ? new CharArrayReader(m_chars) : createReader();
    }

    public char[] getChars()
    {
        if (m_chars == null)
        {
            try
            {
                // Reads only what is left of the stream, so if a reader already took part of it,
                // only the rest is cached.
                m_chars = readAll();
            }
            catch (IOException e)
            {
                // Wrapped because the TextSource method declares no checked exceptions.
                throw new UncheckedIOException(e);
            }
        }
        return m_chars;
    }

    public void close()
    {
        try
        {
            m_stream.close();
        }
        catch (IOException e)
        {
            // Close failures are swallowed; logging runs only when assertions are enabled, since
            // the call sits inside assert.
            assert com.obvivio.util.Debug.logException(e);
        }
    }
}
