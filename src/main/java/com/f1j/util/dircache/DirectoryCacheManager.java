package com.f1j.util.dircache;

import com.obvivio.io.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps cache entries as subdirectories of one root directory and keeps the sum of their sizes
 * within the quota. Unused entries are evicted in the order of the k values set by the replacement
 * policy.
 */
public class DirectoryCacheManager {
  private final Logger m_logger = Logger.getLogger(DirectoryCacheManager.class.getName());

  private final File m_cacheDir;
  private final long m_quota;
  private final DirectoryCacheListener m_listener;

  private final DirectoryCacheReplacementPolicy m_cacheReplacementPolicy;
  private final Map<String, CacheEntryImpl> m_cacheEntries = new HashMap<String, CacheEntryImpl>();

  /**
   * A single thread runs all entry initializations, so new entries wait for space one at a time.
   */
  private final ExecutorService m_entryInitService = Executors.newSingleThreadExecutor();
 
  public DirectoryCacheManager(File cacheDir, long quota,
      DirectoryCacheReplacementPolicy cacheReplacementPolicy,
      DirectoryCacheListener listener) throws IOException {
    m_listener = listener;
    
    // Initialize the directory
    if (cacheDir == null) {
      throw new IllegalArgumentException("cacheDir must be non-null");
    }
    if (quota < 1) {
      throw new IllegalArgumentException("quota must be more than 0");
    }
    if (cacheReplacementPolicy == null) {
      throw new IllegalArgumentException("cacheReplacementPolicy must be non-null");
    }

    m_cacheDir = cacheDir;
    // Anything already at the cache path is deleted, so the cache always starts empty.
    Helpers.delete(m_cacheDir);

    if (m_cacheDir.exists()) {
      throw new IOException("File exists and shouldn't: " + m_cacheDir);
    }

    if (!m_cacheDir.mkdirs()) {
      throw new IOException("Failed to create directory structure: " + m_cacheDir);
    }
    
    m_cacheReplacementPolicy = cacheReplacementPolicy;
    m_quota = quota;
  }
  
  public synchronized void shutdown()
  {
    m_entryInitService.shutdownNow();
    m_cacheEntries.clear();
    Helpers.delete(m_cacheDir);
  }
  
  public CacheEntry getOrCreateEntry(String id, long size) throws IOException,
      InterruptedException {
    // The id becomes a subdirectory name under the cache directory, so it must be non-empty and
    // have no surrounding whitespace.
    if (id == null || id.length() == 0) {
        throw new IllegalArgumentException("id must be non-null and contain one or more non-whitespace characters");
      } else if (!id.equals(id.trim())) {
        throw new IllegalArgumentException("id cannot start or end with whitespace");
      }

      // An entry larger than the quota could never fit, even with every other entry removed.
      if (size < 1) {
        throw new IllegalArgumentException("size must be more than zero");
      } else if (size > m_quota) {
        throw new IllegalArgumentException("size cannot be more than the quota");
      }

      CacheEntryImpl entry = null;

      // Loops again only when an entry found in the map turns out to be dead; a fresh entry is
      // then created on the next pass.
      while (entry == null) {
        // Two situations: there may or may not be an existing CacheEntry entry
        // object for the given id.
        Future<CacheEntryImpl> fSomeDirForId = null;

        synchronized (this) {
          // One situation is that there already is a cache entry for the given
          // id. In this case, we can simply return that entry, incrementing its
          // reference count (thus implicitly protecting it from deletion) to
          // prevent it being removed from the cache before the client is done
          // with it.
          entry = m_cacheEntries.get(id);
          if (entry != null && entry.isDead()) {
            removeCacheEntry(entry);
            entry = null;
          }
          if (entry != null) {
            entry.incrementRefCount();
            entry.setUseCount(entry.getUseCount() + 1);
            entry.updateLastUsedTime();
          } else {
            // The other situation is that there is no cache entry for the given
            // id. In this case, we have to initialize a new entry and then do
            // the wait-for-space and initialize directory business. Create the
            // entry, but do not initialize the directory yet.
            entry = new CacheEntryImpl(this, id, new File(m_cacheDir, id), size);
            m_cacheEntries.put(id, entry);
            
            Callable<CacheEntryImpl> task = new CacheEntryInitTask(entry);
            fSomeDirForId = m_entryInitService.submit(task);
          }
        }

        // Blocks outside the manager's lock, so initializeEntry on the executor thread and release
        // calls from other threads can acquire it.
        if (fSomeDirForId != null) {
          boolean isInitialized = false;
          try {
            // Get the result of the initialization
            fSomeDirForId.get();
            isInitialized = true;
          } catch (ExecutionException e) {
        	Throwable cause = e.getCause();
        	// Rethrow checked exceptions from the initialization task as they
        	// are, wrap anything else.
        	if (cause instanceof IOException) {
        		throw (IOException) (cause);
        	} else if (cause instanceof InterruptedException) {
                throw (InterruptedException) (cause);
        	} else {
        	  throw new RuntimeException(cause);
        	}
          } finally {
            // A failed initialization releases the entry. That kills it and wakes any threads
            // waiting on it, which then retry.
            if (!isInitialized) {
              entry.release();
            }
          }
        } else {
          // Someone else is initializing the entry for us. Let's wait for that to finish...
          InterruptedException interrupted = null;
          synchronized (entry) {
            // A published entry needs no wait. publish and release set the state before notifying
            // under the entry lock, and the state is checked under that lock, so a notification
            // cannot slip in between the check and the wait.
            if (entry.getState() == CacheEntryImpl.UNINITIALIZED ||
                entry.getState() == CacheEntryImpl.INITIALIZED) {
              try {
                entry.wait();
              } catch (InterruptedException e) {
                interrupted = e;
              }
            }
          }
          if (interrupted != null) {
            synchronized (this) {
              boolean wasInUse = entry.isInUse();
              entry.decrementRefCount();
              if (wasInUse && !entry.isInUse()) {
                notifyAll();
              }
            }
            throw new RuntimeException(interrupted);
          }
          // The entry was released without being published...
          if (entry.getState() == CacheEntryImpl.DEAD) {
            entry = null;
            // ...thus jump back into the while loop
          }
        }
      }
      // Success! We got a good entry! Let's return it!
      return entry;
  }

  synchronized void publish(CacheEntryImpl entry) {
    // The initial size is measured at publish time, before the policy computes the entry's first k
    // from it.
    entry.setPublished();
    entry.refreshSize(true);

    // Tell the replacement policy about the newly published entry.
    m_cacheReplacementPolicy.accessed(entry);

    // There may be something waiting for this entry's publishing...
    synchronized (entry) {
      entry.notifyAll();
    }
  }

  synchronized void release(CacheEntryImpl entry) {
    boolean notify = false;
    // An entry released before publishing is killed, because its creator will never publish it.
    if (!entry.isPublished()) {
      // The original owner of the cache entry (the one that caused the
      // directory to be created) failed and will never publish the entry. Set
      // the entry state to 'dead', awake the wait method of the entry, and
      // notify the cache about this.
      entry.kill();
      synchronized (entry) {
        entry.notifyAll();
      }
      // Wake up threads waiting for space in the cache.
      notify = true;

    }
    // Always update the last used time since the entry is obviously progressing
    // through a lifecycle
    if (!entry.isDead()) {
      entry.updateLastUsedTime();
      entry.refreshSize(false);
    }

    // Drop a reference and use this to determine cache entries that are now
    // eligible for removal.
    boolean wasInUse = entry.isInUse();
    entry.decrementRefCount();

    if (notify || (wasInUse && !entry.isInUse())) {
      notifyAll();
    }
    // Tell the replacement policy about repeated use of a published entry.
    if (entry.getState() == CacheEntryImpl.PUBLISHED &&
        entry.getUseCount() > 1) {
      m_cacheReplacementPolicy.accessed(entry);
    }    
  }

  private synchronized void initializeEntry(CacheEntryImpl entry) {
    assert entry.getState() == CacheEntryImpl.UNINITIALIZED : "Only initialize new, uninitialized entries";
    // Runs on the executor thread while holding the manager's lock. wait() releases that lock
    // until a release call notifies.
    long requestedSize = entry.getSize();
    
    boolean needToWait = false;
    do {
      // Find the space available for use in the cache, and all entries that
      // aren't currently in use...
      long used = 0;
      List<CacheEntryImpl> candidates = new ArrayList<CacheEntryImpl>();
      List<CacheEntryImpl> deadEntries = new ArrayList<CacheEntryImpl>();
      for (CacheEntryImpl cacheEntry : m_cacheEntries.values()) {
        if (cacheEntry.getState() == CacheEntryImpl.DEAD) {
          deadEntries.add(cacheEntry);
          continue;
        }
        
        // Uninitialized entries, including this one, take no space yet; requestedSize accounts for
        // this entry separately.
        if (cacheEntry.getState() != CacheEntryImpl.UNINITIALIZED) {
          used += cacheEntry.getSize();
        }
        // Only entries no caller holds can be evicted. The entry being initialized still holds its
        // creator's reference.
        if (!cacheEntry.isInUse()) {
          candidates.add(cacheEntry);
        }
      }
      for (CacheEntryImpl deadEntry : deadEntries) {
        removeCacheEntry(deadEntry);
      }

      // For example, with quota 100, used 80 and requestedSize 30, needed is 10. Unused entries
      // are then removed lowest k first until the removed sizes reach 10.
      long needed = used + requestedSize - m_quota;
      if (needed > 0) {
        // We'll need to remove some entries to meet the quota with the entry
        // we're about to create. Sort the candidates by their k value.
        Collections.sort(candidates);

        // Now, keep deleting cache entries until the cache overflow
        // requirement has been met, or there are no more entries available
        // to delete.
        for (CacheEntryImpl candidate : candidates) {
          if (needed <= 0) {
            break;
          }

          removeCacheEntry(candidate);

          needed -= candidate.getSize();
        }
      }

      // If necessary, wait until another thread has finished serving a
      // request before retrying the entire init operation.
      if (needed > 0) {
        // Interruption does not end the wait; the warning is logged and the loop recomputes.
        try {
          wait();
        } catch (InterruptedException e) {
          // We're just going to log a warning here and try again.
          m_logger.log(Level.WARNING,
              "Interrupted waiting for space in the directory cache");
        }
        needToWait = true;
      } else {
        entry.setInitialized();
        needToWait = false;
      }
    } while (needToWait);
  }

  private void removeCacheEntry(CacheEntryImpl candidate) {
    m_cacheEntries.remove(candidate.getId());

    // If there's an eviction listener, tell it that the entry is about to be
    // forgotten
    if (m_listener != null) {
      m_listener.entryRemoved(candidate);
    }
    // Tell the cache replacement policy about the entry removal if the entry
    // has been published through this cache
    if (candidate.getState() == CacheEntryImpl.PUBLISHED) {
      m_cacheReplacementPolicy.removed(candidate);
    }

    // Delete the cached directory.
    Helpers.delete(candidate.getPath());
  }
  
  private class CacheEntryInitTask implements Callable<CacheEntryImpl> {
    private CacheEntryImpl m_entry;
    
    CacheEntryInitTask(CacheEntryImpl entry) {
      m_entry = entry;
    }

    public CacheEntryImpl call() throws Exception {
      initializeEntry(m_entry);

      // OK, we have space for a cache entry.
      File dir = m_entry.getPath();
      Helpers.delete(dir);
      if (dir.exists()) {
        throw new IOException("File or folder exists and shouldn't: " + dir);
      }
      if (!dir.mkdirs()) {
        throw new IOException("Failed to create directory structure: " + dir);
      }
      return m_entry;
    }
  }

}
