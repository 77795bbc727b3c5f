/*
 * Restores a QueryCache in one of two formats. For files before version 12, read pulls each row
 * cache inline from the BifReader stream and adds it to the query cache, or discards it when
 * m_readIt is false. For newer files it loads a PROPERTIES file under the cache-info directory and
 * rebuilds the primary cache, then the other caches, through a RowCacheFactory. The static
 * readDataCache and readCacheFile unpack a zip stream of CACHE_INFO and CACHE_DATA entries into
 * the info and data directories.
 */
package com.f1j.data.query;

import com.obvivio.io.Helpers;
import com.f1j.data.query.cache.PrimaryRowCache;
import com.f1j.data.query.cache.RowCache;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifReader;
import com.f1j.util.F1Exception;
import com.f1j.util.QualifiedName;
import com.f1j.util.StringHelpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A utility class that reads a QueryCache from a data source.
 */
public class CacheReader
{

  /**
   * Callbacks used by readQueryCache: setPrimaryRowCacheType is called once before any cache is
   * created, then createCache and add are called for each entry that has a result type, in index
   * order.
   */
  public interface RowCacheFactory
  {
    public abstract void setPrimaryRowCacheType (PrimaryRowCache.EType type);
    /**
     * For entry 0 readQueryCache passes null for both primaryCache and sortinfo and casts the
     * result to PrimaryRowCache.
     */
    public abstract ResultCache createCache (QualifiedName queryname,
       ResultCache primaryCache, ResultTypeInfo info, SortingModelInfo sortinfo,
       QueryMetaData metadata
      )throws F1Exception, SQLException;
    public abstract void add (SortingModelInfo sortingModelInfo,
       ResultCache resultCache);
  }

  /** Returns the logger used by this class */
  public static Logger getLogger ()
  {
    // Created on the first call and reused for every later call.
    if (s_logger == null)
      s_logger = new Logger ();

    return s_logger;
  }

  /**
   * Creates a CacheReader.
   */
  CacheReader (QueryCache cache, boolean readIt,  QueryMetaData metadata,
    String queryName, File cacheInfoRoot
  )
  {
    // Leaves the factory null; readQueryCache calls the factory once a cache-info directory for
    // the cache exists, so this form fits legacy files or caches with no such directory.
    this(cache, readIt, metadata, queryName, cacheInfoRoot,
      null);
  }

  /**
   * Creates a CacheReader with a cacheFactory.
   */
  CacheReader (QueryCache cache, boolean readIt,  QueryMetaData metadata,
    String queryName, File cacheInfoRoot, RowCacheFactory factory
  )
  {
    m_cache = cache;
    m_readIt = readIt;
    m_metadata = metadata;
    m_factory = factory;
    m_queryName = queryName;
    m_cacheInfoRoot = cacheInfoRoot;
  }

  /**
   * Reads one RowCache from a data source.
   */
  private void readLegacyRowCache (BifReader data, String queryString,
    ResultTypeInfo resultType, boolean bVer09OrEarlier
  ) throws Exception
  {
    assert m_metadata != null;
    QualifiedName name = QualifiedName.create (queryString, m_cache.getName ());

    ResultCache result =
      m_cache.createCache (name, null, resultType, null, m_metadata, true);

    // A null cache from createCache means the stream can't be used, so the file is reported as
    // corrupt.
    if (result == null)
      BifBookReader.throwCorruptFile ();

    assert result != null;

    // Files flagged as pre-version-10 use RowCache's older reader, so the created cache must be a
    // RowCache or the file is reported corrupt.
    if (bVer09OrEarlier)
    {
      if (!(result instanceof RowCache))
        BifBookReader.throwCorruptFile ();

      assert result instanceof RowCache;

      ((RowCache)result).readPreVersion10 (data, m_readIt);
    }
    else
      result.read (data, m_readIt);

    // When keeping data the cache is registered under the query cache's current sorting model
    // info; otherwise the contents just read are released at once.
    if (m_readIt)
      m_cache.add (m_cache.getSortingModelInfo (), result);
    else
      result.releaseContents (true);
  }

  /**
   * Reads a QueryCache from a data source.
   */
  private boolean readLegacyQueryCache (BifReader data) throws Exception
  {
    // Precondition: a non-empty query name, used to qualify every cache read here.
    assert StringHelpers.isNotNullOrEmpty (m_queryName);

    int fileVersion = data.getF1Version ();

    // Files at version 12 or later skip this method; the false return sends read on to
    // readQueryCache.
    boolean bLegacy = (fileVersion < Bif.kF1ReadVersion12);

    if (bLegacy)
    {
      int numCaches;

      // Before version 11 the stream holds one int flag, -1 meaning no cache stored; any other
      // value is followed by one cache block read with the row-source type and the pre-version-10
      // row reader.
      if (fileVersion < Bif.kF1ReadVersion11)
      {
        int primRowCache;

        primRowCache = data.getInt ();

        if (primRowCache != -1)
          readLegacyRowCache (
            data, m_queryName, ResultTypeInfo.getRowSourceTypeInfo (), true);
      }
      else
      {
        // From version 11 the stream holds a cache count, then for each cache a short type code
        // and its data; a count of 2 means two such pairs in sequence, and zero or less reads
        // nothing.
        numCaches = data.getInt ();
        assert (numCaches <= 0 || m_metadata != null);

        for (int iIndex = 0; iIndex < numCaches; iIndex++)
          readLegacyRowCache (data, m_queryName,
            ResultTypeInfo.getResultTypeInfo (data.getShort ()), false);
      }

      // if we're only discarding the data (i.e. we're still reading the file
      // but we're not actually keeping any of the data that is read, we should
      // clear the cache after we're done reading here so we don't use up
      // memory reading data that we don't want
      if (! m_readIt)
        m_cache.clearCaches (true);
    }
    return bLegacy;
  }

  /**
   * Reads a QueryCache from a data source.
   */
  public void read (BifReader data) throws Exception
  {
    // The legacy reader picks the format from the stream's version and returns true when it
    // handled the data, so only newer files reach readQueryCache, which reads from the cache-info
    // directory instead of the stream.
    if (! readLegacyQueryCache (data))
      readQueryCache ();
  }

  private void readQueryCache ()
    throws IOException, F1Exception, SQLException
  {
    // Only the last component of the cache's qualified name is used as the directory name; if that
    // directory is missing nothing is read and the query cache is left unchanged.
    File f = new File (m_cacheInfoRoot, m_cache.getName ().getName ());
    if (f.exists ())
    {
      InputStream propsIns = null;
      try
      {
        f = new File (f, "PROPERTIES");
        // Only the directory was checked, so a missing PROPERTIES file inside it makes
        // FileInputStream throw FileNotFoundException.
        propsIns = new FileInputStream (f);

        // read the properties file
        Properties p = new Properties ();
        p.load (propsIns);

        // cache type
        String szType =
          p.getProperty ("CACHETYPE", PrimaryRowCache.EType.eJdbc.toString ());
        // szType falls back to the JDBC type when CACHETYPE is absent, and the factory receives it
        // before any cache is created.
        m_factory.setPrimaryRowCacheType(
           PrimaryRowCache.EType.getType (szType));

        // NUMCACHES is required: a missing key passes null to parseInt, which throws
        // NumberFormatException.
        int cCaches = Integer.parseInt (p.getProperty ("NUMCACHES"));
        PrimaryRowCache primaryCache = null;

        for (int i = 0; i < cCaches; i++)
        {
          String szName = p.getProperty ("CACHE" + i);
          QualifiedName queryName =
            QualifiedName.create (szName, m_cache.getName ());

          // result type info (this will be null if there was no result
          // type info written because the data was empty)
          String szResultType = p.getProperty ("RESULTTYPE" + i);
          if (szResultType != null) // if hasResultTypeInfo
          {
            ResultTypeInfo resultType =
              ResultTypeInfo.getResultTypeInfo (Integer.parseInt (szResultType));

            // sorting model info for this cache
            SortingModelInfoImpl sortingModelInfo =
              new SortingModelInfoImpl();
            // Entry 0 is created with no primary cache and no sorting info; later entries get the
            // primary cache and a fresh, empty SortingModelInfoImpl.
            ResultCache newCache = m_factory.createCache (queryName,
              primaryCache, resultType,
              (primaryCache == null ? null : sortingModelInfo),
              m_metadata);
            // add is keyed by the sorting model info the cache itself reports after read, not by
            // the local sortingModelInfo object.
            newCache.read (true);

            m_factory.add (newCache.getSortingModel ().getSortingModelInfo (),
              newCache);

            // Only entry 0 can become the primary, and the cast needs the factory to return a
            // PrimaryRowCache for it; if entry 0 has no result type, no primary is set and later
            // entries get null primary and sorting info. The query cache receives the fresh,
            // unfilled sortingModelInfo, not one read from the file.
            if (i == 0)
            {
              primaryCache = (PrimaryRowCache)newCache;
              m_cache.setSortingModelInfo (sortingModelInfo);
            }
          }
        }
      }
      finally
      {
        // propsIns stays null when opening the file threw, so the close is guarded.
        if (propsIns != null)
          propsIns.close ();
      }
    }
  }

///////////////////////////
// =/[ in getLogger ]=-----
//--------------------------------------------------------------------------
  private static Logger s_logger;

   // initial contents of the cache log control file
   private static final byte[] CONTROL_FILE = new byte[]
   {
      0x00, 0x00, 0x00, (byte)0x80,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
   };

  /**
   * Writes the fixed CONTROL_FILE bytes to AC_CACHE/log/log.ctrl under zipDir, creating parent
   * directories as needed; an existing file is left untouched, so calls after the first do
   * nothing.
   */
  private static void addLogInfo (File zipDir) throws IOException
  {
    File acDir = new File (zipDir,"AC_CACHE");

    File zipFile = new File (acDir, "log");
    zipFile = new File (zipFile,"log.ctrl");

    OutputStream out = null;

    if (! zipFile.exists ())
    {
      zipFile.getParentFile ().mkdirs ();
      out = new FileOutputStream (zipFile);
      try
      {
        out.write (CONTROL_FILE);
      }
      finally
      {
        out.close ();
      }
    }
  }

  public static void readCacheFile (String property, InputStream in, File cacheInfoRoot,
     File dataRoot)
      throws IOException
  {
    // Names starting with CACHE_INFO go to the info root and every other name to the data root,
    // whatever its prefix; the assert checks both prefixes are 10 characters so one substring
    // strips either, turning "CACHE_DATA/q/file" into "/q/file" under dataRoot.
    final boolean readInfo = property.startsWith ("CACHE_INFO");
    assert "CACHE_INFO".length () == "CACHE_DATA".length ();
    property = property.substring ("CACHE_INFO".length ());
    File root = readInfo ? cacheInfoRoot : dataRoot;
    File f = new File(root,property);
    // refuse entries that would be written outside the target directory
    if (! f.getCanonicalPath ().startsWith (root.getCanonicalPath () + File.separator))
      throw new IOException ("invalid cache entry: " + property);
    // Parent directories are created for nested entry paths, which is why readDataCache can skip
    // directory entries.
    f.getParentFile ().mkdirs ();
    OutputStream fileOutput = new BufferedOutputStream (new FileOutputStream (f));
    try
    {
      // When called from readDataCache, in is the ZipInputStream, which yields only the current
      // entry's bytes before reporting end of stream.
      Helpers.inputStreamToOutputStream (in, fileOutput);
    }
    finally
    {
      fileOutput.close ();
    }
    // Each data entry calls addLogInfo, but it writes the control file only when absent.
    if (! readInfo)
      CacheReader.addLogInfo (dataRoot);
  }

  public static boolean readDataCache (InputStream cache, File cacheInfoRoot, File dataRoot) throws IOException
  {
    // A null stream returns false without logging or touching any directory.
    boolean retVal = cache != null;
    if (retVal)
    {
      getLogger ().entering (new Object[]{cacheInfoRoot, dataRoot, retVal});
      ZipInputStream zipInput = new ZipInputStream (cache);
      try
      {
        ZipEntry entry = zipInput.getNextEntry ();
        while (entry != null)
        {
          // Directory entries are skipped because readCacheFile creates the parent directories of
          // each file.
          if (! entry.isDirectory ())
          {
            String sEntryName = entry.getName();
            readCacheFile (sEntryName, zipInput, cacheInfoRoot, dataRoot);
          }
          entry = zipInput.getNextEntry ();
        }
      }
      finally
      {
        // Closing the ZipInputStream also closes the stream passed in as cache.
        zipInput.close ();
        getLogger ().exiting (new Object[]{cacheInfoRoot, dataRoot, retVal});
      }
    }
    return retVal;
  }

  private final QueryCache m_cache;
  /**
   * When false, legacy data is still read from the stream but released instead of kept.
   */
  private final boolean m_readIt;
  private final QueryMetaData m_metadata;
  /**
   * Null when built with the five-argument constructor.
   */
  private final RowCacheFactory m_factory;
  private final String m_queryName;
  /**
   * Directory under which readQueryCache looks for the per-cache PROPERTIES file.
   */
  private final File m_cacheInfoRoot;
}
