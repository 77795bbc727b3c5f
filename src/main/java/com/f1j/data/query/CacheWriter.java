package com.f1j.data.query;

import com.obvivio.io.Helpers;
import com.f1j.data.query.cache.DataCache;
import com.f1j.data.query.cache.PrimaryRowCache;
import com.f1j.data.query.cache.RowCache;
import com.f1j.io.ZipFileWriter;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.BookImpl;
import com.f1j.util.F1Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class CacheWriter
{

/////////////////////////////////////////
// =/[ getLogger for CSLog get caller ]=-
//----------------------------------------------------------------------------
  public static Logger getLogger ()
  {
    // A new logger is created on each call rather than shared.
    Logger l = new Logger ();
    return l;
  }

  /**
   * Creates a CacheWriter.
   */
  public CacheWriter (QueryCache cache)
  {
    m_cache = cache;
  }

  /**
   * Writes a QueryCache to a data source.
   */
  public void write (File dataCacheRoot) throws java.io.IOException, F1Exception
  {
    // write the cache properties file

    Properties p = new Properties ();
    // listId numbers the CACHE, RESULTTYPE and SORTINFO keys. The primary gets 0, which
    // CacheReader relies on to pick the primary.
    int listId = 0;

    // the primary cache is always written first
    final PrimaryRowCache primaryCache = m_cache.getPrimaryCache ();
    commitCache (primaryCache, p, listId++);

    String szType = PrimaryRowCache.EType.getType (primaryCache).toString ();
    p.setProperty ("CACHETYPE", szType);

    assert getLogger ().info (getClass ().getName () +
        ": writing dataCache: type=" + szType);

    // Counts every RowCache, including the primary. The primary is committed only once, because
    // the loop skips it by identity.
    int cCaches = 0;
    Iterator iter = m_cache.iterator ();
    while (iter.hasNext ())
    {
      ResultCache cache = (ResultCache)iter.next ();
      if (cache instanceof RowCache)
      {
        cCaches++;
        final RowCache rowCache = (RowCache)cache;
        if (rowCache != m_cache.getPrimaryCache ())
          commitCache (rowCache, p, listId++);
      }
    }

    p.setProperty ("NUMCACHES", String.valueOf (cCaches));

    // Properties are written only after every cache has been committed.
    writeProperties (dataCacheRoot, p);
  }

  private void writeProperties (File dataCacheRoot, Properties p) throws IOException
  {
    OutputStream propsOut = null;
    try
    {
      // Creates the per-cache directory so the file can be opened even on the first write.
      File f = new File (dataCacheRoot, m_cache.getName ().getName ());
      f.mkdirs ();

      // write the properties
      f = new File (f, "PROPERTIES");

      propsOut = new FileOutputStream (f);
      p.store (propsOut, null);
    }
    finally
    {
      if (propsOut != null)
        propsOut.close ();
    }
  }

  /**
   * Helper method to commit the provided RowCache
   */
  private void commitCache (RowCache cache, Properties p, int listId )
    throws IOException, F1Exception
  {
    // A null cache writes no keys for this listId.
    if (cache != null)
    {
      cache.commit ();

      // and put the name into the properties
      String szName = cache.getFileName ().getName ();
      p.setProperty ("CACHE" + listId, szName);

      // also save the result type info
      ResultTypeInfo info = cache.getResultTypeInfo ();
      // CacheReader skips any cache whose RESULTTYPE key is absent.
      p.setProperty ("RESULTTYPE" + listId, String.valueOf (info.getValue ()));
      writeSortInfo(cache, p, listId);
    }
  }

  /**
   * Keys join listId and sort index with a dash. For example, listId 1 with index 12 gives
   * "SORTINFOKEY1-12", which stays distinct from listId 11 with index 2, "SORTINFOKEY11-2".
   */
  private void writeSortInfo (RowCache cache, Properties p, int listId)
  {
    // Persist the SortInfoItems
    int cSorts = cache.getSortingModel ().getSortingModelInfo ().getSortCount ();
    p.setProperty ("SORTINFOCOUNT"+listId, String.valueOf (cSorts) );

    for (int j = 0; j < cSorts; j++)
    {
      SortingModelInfo.SortInfo sortInfo =
         cache.getSortingModel ().getSortingModelInfo ().getSortInfo( j );
      p.setProperty ("SORTINFOKEY" + listId + "-" +j, sortInfo.getKey ());
      p.setProperty ("SORTINFOTYPE" + listId + "-" + j,
         String.valueOf (sortInfo.getSortType ().getValue ()));
    }
  }

  /**
   * Adds all files in the provided directory and its sub-directories,
   * except lock files, to the zip under the given destination path.
   */
  private static void addToZip (ZipFileWriter zipWriter, File dataToAdd, File destInZip) throws IOException
  {
    assert getLogger ().entering (new Object[]{zipWriter, dataToAdd, destInZip});
    // The root's path length is cut from each file path. For example, root "/c/info" and file
    // "/c/info/q1/PROPERTIES" give "/q1/PROPERTIES", stored as "<destInZip>/q1/PROPERTIES".
    final int prefixToStrip = dataToAdd.getPath ().length ();

    for (File currentFile : (Set<File>) Helpers.recursiveList (dataToAdd, false))
    {
      // skip lock files
      if (!currentFile.getName ().endsWith (".lck"))
      {
        // the path inside the jar should match up with the path in the
        // cache/jar dir where the content will be written out to
        final File pathInZip = new File (destInZip, currentFile.getPath ()
           .substring (prefixToStrip));
        assert getLogger ().trace ("compressing file: " + pathInZip.getPath ());
        // Entries are stored without compression.
        zipWriter.addUncompressed (pathInZip.getPath (), currentFile);
      }
    }
    assert getLogger ().exiting ();
  }

  /**
   * A null jar writes nothing. The data cache stays locked while both trees are zipped, so they
   * are captured together.
   */
  public static void writeDataCache (String directory, ZipFileWriter jar, BookImpl book) throws IOException
  {
      if (jar == null)
          return;
      final DataCache dc = book.getDataSourceCollectionImpl ().getDataCache ();
      dc.lock ();
      try
      {
         final File cacheInfoRoot = ApplicationContext.getCacheInfoRoot (book.getDocument ());
         final File dataRoot = ApplicationContext.getCacheRoot (book.getDocument ());
         // Both roots are created so they exist before they are listed, even when no cache has
         // been written yet.
         cacheInfoRoot.mkdirs ();
         dataRoot.mkdirs ();
        // The CACHE_INFO and CACHE_DATA folder names are the prefixes readCacheFile uses to route
        // entries back to their roots.
        addToZip (jar, cacheInfoRoot, new File (directory,"CACHE_INFO"));
        addToZip (jar, dataRoot, new File (directory,"CACHE_DATA"));
      }
      finally
      {
         dc.unlock ();
      }

  }

  private final QueryCache m_cache;
}
