package com.f1j.data.adapter;

import java.io.CharArrayWriter;

/**
 * A CharArrayWriter that XML is written to, and that can give the XML back laid out for a
 * reader, one tag to a line.
 */
public class CharArrayWriterExt extends CharArrayWriter
{
    /**
     * Returns the characters written, with a line break put between each tag and a tag
     * following it directly.
     */
    public char[] toPrettyByteArray()
    {
        StringBuilder pretty = new StringBuilder(count + count / 8);
        for (int i = 0; i < count; i++)
        {
            pretty.append(buf[i]);
            if (buf[i] == '>' && i + 1 < count && buf[i + 1] == '<')
                pretty.append('\n');
        }
        char[] chars = new char[pretty.length()];
        pretty.getChars(0, chars.length, chars, 0);
        return chars;
    }
}
