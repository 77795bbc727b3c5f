package com.f1j.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a servlet that takes a document: the document is posted to it, and its reply
 * is read afterwards.
 */
public class ServletConnection
{
    private final URLConnection m_connection;

    public ServletConnection(URL url) throws IOException
    {
        m_connection = url.openConnection();
        m_connection.setDoOutput(true);
        m_connection.setDoInput(true);
        m_connection.setUseCaches(false);
        m_connection.setRequestProperty("Content-Type", "application/octet-stream");
        if (m_connection instanceof HttpURLConnection)
            ((HttpURLConnection) m_connection).setRequestMethod("POST");
    }

    /**
     * A connection to the given file on the given host, by the given protocol and port; a port
     * of -1 means the protocol's own.
     */
    public ServletConnection(String protocol, int port, String host, String file) throws IOException
    {
        this(new URL(protocol, host, port, file));
    }

    /**
     * Returns the stream the document is written to.
     */
    public OutputStream getOutputStream() throws IOException
    {
        return m_connection.getOutputStream();
    }

    /**
     * Reads the servlet's reply. A reply that reports a failure is thrown as an IOException.
     */
    public String readResultString() throws IOException
    {
        if (m_connection instanceof HttpURLConnection)
        {
            int code = ((HttpURLConnection) m_connection).getResponseCode();
            if (code >= 400)
                throw new IOException(code + " " + ((HttpURLConnection) m_connection).getResponseMessage());
        }
        InputStream in = m_connection.getInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Helpers.inputStreamToOutputStream(in, out);
            String charset = "UTF-8";
            String type = m_connection.getContentType();
            if (type != null && type.indexOf("charset=") >= 0)
                charset = type.substring(type.indexOf("charset=") + 8).trim();
            return out.toString(charset);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Closes the connection.
     */
    public void disconnect()
    {
        if (m_connection instanceof HttpURLConnection)
            ((HttpURLConnection) m_connection).disconnect();
    }
}
