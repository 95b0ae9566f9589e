/*
 * Runs a daemon thread that checks each configured filter subscription for updates. The thread
 * wakes on an hourly poll timeout or when a value is placed on a small blocking queue. The value
 * taken from the queue becomes the earliest allowed update time handed to the subscription
 * manager. A timeout, or the -1 marker queued by the constructor, also makes the thread wait for a
 * stable network before updating. runForcedCheck and runSoftCheck queue values from other threads.
 * The GBSkipAutoUpdaters system property suppresses both the startup check and the hourly timeout.
 */
package org.belrario.proxy.globals.subscriptions;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.jetbrains.annotations.Nullable;

public class SubscriptionsAutoUpdater implements Runnable, Logger {

  public final GlimmerGlobals globals;
  private final Logger logger;
  /**
   * Holds at most five pending wake-up requests; offer drops any request beyond that without
   * blocking the caller.
   */
  private final ArrayBlockingQueue<Long> sleepQueue = new ArrayBlockingQueue<Long>(5);
  public static final long hour = 60 * 60 * 1000L;
  /**
   * 23 hours, i.e. 82,800,000 ms, used to build the window for routine checks.
   */
  private static final long updateInterval = hour * 23; // roughly daily

  public SubscriptionsAutoUpdater(GlimmerGlobals globals) {
    this.globals = globals;

    this.logger = new PrefixedLogger(globals, "SubscriptionsAutoUpdater");

    Thread t = new Thread(this, "SubscriptionsAutoUpdater");
    t.setDaemon(true);
    t.start();

    if (hasGBSkipAutoUpdaters()) {
      ln("Has GBSkipAutoUpdaters");
    }
    else {
      // The thread is already started, and the queue hands it this -1, which requests a startup
      // pass with a one-hour window.
      sleepQueue.offer(Long.valueOf(-1));
    }

  }

  public static boolean hasGBSkipAutoUpdaters() {
    return System.getProperty("GBSkipAutoUpdaters") != null;
  }

  public void runForcedCheck() {
    // Long.MAX_VALUE is passed unchanged as the earliest allowed update time, and no
    // stable-network wait happens for this pass.
    sleepQueue.offer(Long.MAX_VALUE);
  }

  public void runSoftCheck() {
    // Uses the same 23-hour window as the hourly timeout, but the pass runs without waiting for a
    // stable network.
    sleepQueue.offer(System.currentTimeMillis() - updateInterval);
  }

  public void run() {

    while (true) {
      Long earliestAllowedUpdateTime = null;

      try {
        long sleep;
        if (SubscriptionsAutoUpdater.hasGBSkipAutoUpdaters()) {
          sleep = Long.MAX_VALUE;
        }
        else {
          sleep = SubscriptionsAutoUpdater.hour;
        }
        // poll returns null on timeout; with the skip property set the wait is effectively
        // unbounded, so only queued requests wake the thread.
        earliestAllowedUpdateTime = sleepQueue.poll(sleep, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ex) {
        // The value stays null here, so an interrupt is handled exactly like a timeout.
        ln("Was interrupted: " + ExceptionUtils.getExMsg(ex));
      }

      // on timeout or the -1 marker: wait for a stable network between updates
      boolean waitForStableNetwork = false;
      if (earliestAllowedUpdateTime == null) {
        earliestAllowedUpdateTime = System.currentTimeMillis() - updateInterval;
        waitForStableNetwork = true;
      }
      else if (earliestAllowedUpdateTime == -1L) {
        earliestAllowedUpdateTime = System.currentTimeMillis() - hour;
        waitForStableNetwork = true;
      }

      // A skipped filter did no network work, so the filter after it does not wait for the network
      // again.
      boolean skippedLast = false;
      try {
        for (XmlArgs filterXA : globals.panelSettingsXA.getXmlArgsList("filters/filter")) {
          if (waitForStableNetwork && !skippedLast) {
            sleepUntilNetworkIsStable();
          }
          skippedLast = !updateSubscription(filterXA, earliestAllowedUpdateTime);
        }
      }
      catch (Exception ex) {
        ln("Got exception: " + ex.getMessage());
        ln(ExceptionUtils.getStackTraceAsString(ex));
        // remember.. this is a daemon.. keep on truckin'
      }

    }

  }

  private boolean updateSubscription(XmlArgs filterXA, long earliestAllowedUpdateTime)
    throws Exception {

    String url = filterXA.getOptString("@url");
    boolean hasInlineFilterData = filterXA.exists("filter-data");

    // Returning false marks the filter as skipped; subscriptions without a URL or with inline
    // filter data are not fetched.
    if (url == null || hasInlineFilterData) return false;

    // A missing id throws outside the inner try, ending the whole pass in the catch in run.
    int filterId = filterXA.getReqInt("@id");
    try {
      String policy = filterXA.getOptString("@update-policy");
      if ("manual".equals(policy)) {
        if (globals.debugFlag) {
          ln("Skips checking subscription for updates: update-policy = manual.");
        }
        return false;
      }
      globals.filterSubscriptions.updateSubscription(filterId, false, earliestAllowedUpdateTime);
    }
    catch (Exception ex) {
      ln("Failed updating subscription " + filterId + ": " + url);
      ln("  " + ExceptionUtils.getExMsg(ex));
      if (globals.debugFlag) ln(ExceptionUtils.getStackTraceAsString(ex));
    }
    // True even when the update failed, because an attempt reached the network.
    return true;
  }

  private void sleepUntilNetworkIsStable() {
    while (true) {
      long st0 = System.currentTimeMillis();
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex) {
        ln("Network state check sleep was interrupted: " + ExceptionUtils.getExMsg(ex));
        continue;
      }
      long st1 = System.currentTimeMillis();

      // A one-second sleep that took over two seconds suggests the machine was suspended, so the
      // check starts over.
      if ((st1 - st0) > 2000) {
        continue;
      }

      long changed = globals.networkManager.getConfig().date;

      // Exits only once the network config is over 30 seconds old; e.g. a change 10 seconds ago
      // keeps it looping about 20 more seconds.
      if (st1 - changed > 30 * 1000) break;
    }
  }

  @Override public void ln(@Nullable String s) {
    logger.ln(s);
  }

}
