package dk.brivinor.lib.foundation.misc;

/** Boolean that can be waited for.  Calling waitUntilTrue() blocks
 * until the flag is set true by another thread. */
public class WaitableBoolean {
  private volatile boolean flag;

  /** Set the flag and let waiters know. */
  public void set() {
    // The flag is set before notifying under the monitor, and waiters test it under the same
    // monitor, so a wakeup cannot be lost. The flag is never cleared, so every later wait returns
    // at once.
    flag = true;
    synchronized (this) {
      notifyAll();
    }
  }

  /** Blocks until someone calls set() or the thread is interrupted. */
  public void waitUntilTrue() throws InterruptedException {
    synchronized (this) {
      // Loops to survive spurious wakeups.
      while (!flag) {
        wait();
      }
    }
  }

  /** Blocks until someone calls set(), or the thread is interrupted, or
   * the supplied timeout (millisecs) is hit.  Returns true if waited
   * successfully for boolean, false if timed out. */
  public boolean waitWithTimeout(long timeout) throws InterruptedException {
    // The deadline is fixed once, so wakeups do not stretch the total wait. A timeout of zero or
    // less returns false unless the flag is already set.
    long end = System.currentTimeMillis() + timeout;
    synchronized (this) {
      while (!flag) {
        long dur = end - System.currentTimeMillis();
        if (dur <= 0) {
          return false;
        }
        wait(dur);
      }
    }

    return true;
  }
}
