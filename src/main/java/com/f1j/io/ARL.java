package com.f1j.io;

import com.obvivio.io.InputStream;
import com.obvivio.io.NamedStreamCollection;
import com.obvivio.io.RandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Locates a document resource: a file, a URL, an entry of a stream collection, or a path relative
 * to another resource. A URL of the file protocol is kept as its file.
 */
public final class ARL
{
	private final File m_file;
	private final URL m_url;
	private final String m_relativePath;
	private final NamedStreamCollection m_collection;

	private ARL(File file, URL url, String relativePath, NamedStreamCollection collection)
	{
		m_file = file;
		m_url = url;
		m_relativePath = relativePath;
		m_collection = collection;
	}

	public static ARL getARL(File file)
	{
		return new ARL(file, null, null, null);
	}

	public static ARL getARL(URL url)
	{
		if ("file".equals(url.getProtocol()))
		{
			try
			{
				return getARL(new File(url.toURI()));
			}
			catch (Exception e)
			{
				return getARL(new File(url.getPath()));
			}
		}
		return new ARL(null, url, null, null);
	}

	/**
	 * A path relative to a resource it is later resolved against, with '/' or the system's
	 * separator between its names.
	 */
	public static ARL getARL(String relativePath)
	{
		return new ARL(null, null, relativePath, null);
	}

	/**
	 * The entry of collection that entry names.
	 */
	public static ARL getStreamCollectionARL(NamedStreamCollection collection, ARL entry)
	{
		return new ARL(null, null, entry.getRelativePath(), collection);
	}

	/**
	 * Opens the template for reading as a seekable stream. A relative template is taken from the
	 * working file's directory, or from its stream collection.
	 */
	public static InputStream getSeekableInputStream(ARL workingFile, ARL template) throws IOException
	{
		if (template == null)
			throw new IOException("No template");
		if (template.m_file == null && template.m_url == null && template.m_collection == null && workingFile != null)
			template = workingFile.resolve(template);

		if (template.m_file != null)
			return RandomAccessFile.create(template.m_file, "r");

		final java.io.InputStream is;
		if (template.m_url != null)
			is = template.m_url.openStream();
		else if (template.m_collection != null)
			is = template.m_collection.getJavaInputStream(template.m_relativePath);
		else
			throw new IOException("Not found: " + template);
		if (is == null)
			throw new IOException("Not found: " + template);
		try
		{
			final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			final byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf, 0, buf.length)) > 0)
				bytes.write(buf, 0, n);
			return new ByteArrayStream(bytes.toByteArray());
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Opens the resource for reading. A relative path that was not resolved against another
	 * resource cannot be opened.
	 */
	public java.io.InputStream getJavaInputStream() throws IOException
	{
		final java.io.InputStream is;
		if (m_file != null)
			is = new java.io.FileInputStream(m_file);
		else if (m_url != null)
			is = m_url.openStream();
		else if (m_collection != null)
			is = m_collection.getJavaInputStream(m_relativePath);
		else
			throw new IOException("Not found: " + this);
		if (is == null)
			throw new IOException("Not found: " + this);
		return is;
	}

	/**
	 * @return the file, or null if this is no file.
	 */
	public File getFile()
	{
		return m_file;
	}

	/**
	 * @return the URL, or for a file its file URL, or null.
	 */
	public URL getURL()
	{
		if (m_url != null)
			return m_url;
		if (m_file != null)
		{
			try
			{
				return m_file.toURI().toURL();
			}
			catch (IOException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * @return the path as the system writes it: the file's path, the URL or the relative path.
	 */
	public String getNativePath()
	{
		if (m_file != null)
			return m_file.getPath();
		if (m_url != null)
			return m_url.toExternalForm();
		return m_relativePath.replace('/', File.separatorChar);
	}

	/**
	 * @return whether this locates a resource by itself: an absolute file, a URL or an entry of a
	 * stream collection, but not a relative path.
	 */
	public boolean isAbsolute()
	{
		if (m_file != null)
			return m_file.isAbsolute();
		return m_url != null || m_collection != null;
	}

	public String getRelativePath()
	{
		return m_relativePath;
	}

	/**
	 * The path of target relative to this resource's directory, e.g. "b/c.xls" for "/a/b/c.xls"
	 * from "/a/d.xls". Only resources of the same kind can be related.
	 */
	public ARL relativize(ARL target) throws IOException
	{
		final String base = getPathForRelating();
		final String path = target.getPathForRelating();
		if (base == null || path == null || (m_file == null) != (target.m_file == null))
			throw new IOException("Cannot relate " + target + " to " + this);

		final String dir = base.substring(0, base.lastIndexOf('/') + 1);
		String prefix = dir;
		final StringBuilder up = new StringBuilder();
		while (!path.startsWith(prefix))
		{
			final int slash = prefix.lastIndexOf('/', prefix.length() - 2);
			if (slash < 0)
				throw new IOException("Cannot relate " + target + " to " + this);
			prefix = prefix.substring(0, slash + 1);
			up.append("../");
		}
		return getARL(up + path.substring(prefix.length()));
	}

	/**
	 * The resource that relative names from this resource's directory.
	 */
	public ARL resolve(ARL relative) throws IOException
	{
		final String rel = relative.getRelativePath();
		if (rel == null)
			return relative;
		if (m_file != null)
		{
			final File dir = m_file.getParentFile();
			return getARL(new File(dir, rel.replace('/', File.separatorChar)).getCanonicalFile());
		}
		if (m_url != null)
			return getARL(new URL(m_url, rel));
		final String base = m_relativePath.replace(File.separatorChar, '/');
		return new ARL(null, null, base.substring(0, base.lastIndexOf('/') + 1) + rel, m_collection);
	}

	private String getPathForRelating()
	{
		if (m_file != null)
			return m_file.getAbsolutePath().replace(File.separatorChar, '/');
		if (m_url != null)
			return m_url.toExternalForm();
		return m_relativePath == null ? null : m_relativePath.replace(File.separatorChar, '/');
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ARL))
			return false;
		final ARL arl = (ARL)o;
		return (m_file == null ? arl.m_file == null : m_file.equals(arl.m_file))
			&& (m_url == null ? arl.m_url == null : arl.m_url != null && m_url.toExternalForm().equals(arl.m_url.toExternalForm()))
			&& (m_relativePath == null ? arl.m_relativePath == null : m_relativePath.equals(arl.m_relativePath))
			&& m_collection == arl.m_collection;
	}

	@Override
	public int hashCode()
	{
		return getNativePath() == null ? 0 : getNativePath().hashCode();
	}

	@Override
	public String toString()
	{
		return m_collection != null ? m_collection + "!" + m_relativePath : getNativePath();
	}
}
