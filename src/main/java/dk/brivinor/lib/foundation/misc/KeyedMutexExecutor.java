package dk.brivinor.lib.foundation.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Creates a list of mutexes, distinguished by a key.  This way logic requiring
 * mutually exclusive access is serialized only per subset (key).
 */
public class KeyedMutexExecutor {
  private final Map<String,Entry> cache = new HashMap<String,Entry>();
  @NotNull public final String mutexName; 

  public boolean debugFlag; // flag specific to this mutex

  /** Run the given code under the mutex for the given key.  The mutex is
   * removed from the cache when not referenced any more. */
  public void execute(@NotNull String key, @NotNull RunnableX exec) 
      throws Exception {
    get(key).query(exec, null);
  }

  /** Run the given query under the mutex for the given key.  The mutex is
   * removed from cache when not referenced any more. */
  public <T> T query(@NotNull String key, @NotNull Callable<T> exec) 
      throws Exception {
    return get(key).query(null, exec);
  }

  /** Constructor.  Supply a mutex name to log messages with. */
  public KeyedMutexExecutor(@NotNull String mutexName) {
    this.mutexName = mutexName;
  }

  /** Constructor.  Supply a mutex name to log messages with. */
  public KeyedMutexExecutor(@NotNull String mutexName, boolean debugFlag) {
    this.mutexName = mutexName;
    this.debugFlag = debugFlag;
  }

  /** Get list of keys which have running closures */
  public List<String> getActiveKeys() {
    // Snapshot copy. It holds keys with waiting callers too, not only running ones.
    synchronized (cache) {
      return Collections.unmodifiableList(
          new ArrayList<String>(cache.keySet()));
    }
  }

  // ---------------------------------------------------------- Internals

  private Entry get(@NotNull String key) {
    Entry m;
    synchronized (cache) {
      m = cache.get(key);
      if (m == null) {
        m = new Entry(key);
        cache.put(key, m);
      } else {
        // The count is raised under the cache lock before the entry is used. The entry therefore
        // stays cached, and all callers for one key share one semaphore, until the last caller's
        // releaseEntry.
        ++m.count;
      }
    }
    return m;
  }

  private class Entry {
    @NotNull final String key;
    private volatile int count;
    @NotNull private final Semaphore semaphore;
    private volatile Thread owner;

    private Entry(@NotNull String key) {
      this.key = key;
      count = 1;
      // One permit with fairness, so waiting threads get the key in arrival order.
      semaphore = new Semaphore(1, true);
    }

    public <T> T query(@Nullable RunnableX exec, @Nullable Callable<T> query) 
        throws Exception {
      try {
        // A thread that already holds this key's permit runs without acquiring again; with a
        // single permit it would otherwise block on itself forever.
        boolean nested = (Thread.currentThread() == owner);
        if (!nested) {
          acquireSemaphore();
        } else if (debugFlag) {
          logLn("Nested acquire of " + key);
        }
        long t0 = System.nanoTime();
        try {
          // When query is set, exec is ignored; exec is only run when query is null.
          if (query != null) {
            return query.call();
          }
          exec.run();
          return null;
        }
        finally {
          if (!nested) {
            releaseSemaphore(t0);
          } else if (debugFlag) {
            logLn("Nested release of " + key);
          }
        }
      }
      finally {
        // Runs even when acquire throws InterruptedException, so the count taken in get() is
        // always given back.
        releaseEntry();
      }
    }

    private void acquireSemaphore() throws InterruptedException {
      if (!semaphore.tryAcquire()) {
        if (debugFlag) {
          logLn("Waiting for " + key);
        }
        semaphore.acquire();
      }
      owner = Thread.currentThread();
      if (debugFlag) {
        logLn("Got " + key);
      }
    }

    private void releaseSemaphore(long t0) throws InterruptedException {
      if (debugFlag) {
        long usecs = (System.nanoTime() - t0) / 1000;
        logLn("Releases " + key + "  (" + ((double) usecs / 1000.0) + " msecs)");
      }
      // Cleared before release; clearing it afterwards could wipe out the owner just set by the
      // next thread.
      owner = null;
      semaphore.release();
    }

    private void releaseEntry() {
      synchronized (cache) {
        if (--count == 0) {
          cache.remove(key);
        }
      }
    }
  }

  private void logLn(String s) {
    System.err.println("KeyedMutexExecutor." + mutexName + ": " + s);
  }
}
