/*
 * Collects suspicious fetches reported through process into a bounded, insertion-ordered map used
 * as a set, with every access to the map synchronized on it. loadSettings turns collection on or
 * off from the panel settings and empties the map when it is disabled. getSuspects and
 * removeSuspect let callers read and prune the collected entries.
 */
package org.belrario.proxy.globals.suspect;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SuspectsManager implements Logger {

  @NotNull public final GlimmerGlobals globals;
  @NotNull public final Logger logger;
  private boolean enabled;
  private final LruCache cache;
  private static final int cacheSize = 150;

  public SuspectsManager(@NotNull GlimmerGlobals globals) {
    cache = new LruCache();
    this.globals = globals;
    this.logger = new PrefixedLogger(globals, "suspects");
  }

  public void loadSettings() throws Exception {
    synchronized(cache) {
      boolean wantsEnabled = globals.panelSettingsXA.getOptBoolean("suspects/@enabled");
      // An unchanged setting returns early, so reloading settings neither logs nor clears the map.
      if (enabled == wantsEnabled) return;
      ln("enabled: "+enabled+" -> "+wantsEnabled);
      enabled = wantsEnabled;
      if (!enabled) cache.clear();
    }
  }

  public void process(
    @NotNull Logger parentLogger,
    @NotNull String requestMethod,
    @NotNull URL requestURL,
    @NotNull Headers requestHeaders,
    @NotNull Headers responseHeaders
  ) throws Exception {
    if (!enabled) return;

    // Only GET fetches are classified; other methods never reach SuspectCandidate.
    if (!requestMethod.equals("GET")) return;

    SuspectCandidate candidate = new SuspectCandidate(
      parentLogger,
      globals,
      this,
      requestMethod,
      requestURL,
      requestHeaders,
      responseHeaders
    );
    Suspect suspect = candidate.suspect;
    if (suspect == null) {
      if (globals.debugVerbose) ln("ignored: "+requestURL);
      return;
    }
    synchronized(cache) {
      if (globals.debugVerbose) {
        // Whether a suspect counts as Known depends on Suspect's equality, since the map is keyed
        // by the suspect itself.
        String prefix = cache.containsKey(suspect) ? "Known " : "New ";
        ln(prefix + suspect.description + ": " + suspect.host + suspect.path + "\n      from " + suspect.referer);
      }
      // Re-inserting an equal key keeps its original position, so eviction follows the order of
      // first sighting.
      cache.put(candidate.suspect, candidate.suspect);
    }

  }

  /**
   * @return A copy of the suspects, safe to hold onto and iterate, etc.
   */
  @NotNull public List<Suspect> getSuspects() {
    synchronized (cache) {
      // Copied under the lock so that callers can iterate the list without holding it.
      return new ArrayList<Suspect>(cache.values());
    }
  }

  public void removeSuspect(@NotNull Suspect suspect) {
    synchronized (cache) {
      cache.remove(suspect);
    }
  }

  @Override public void ln(@Nullable String s) {
    logger.ln(s);
  }

  @SuppressWarnings("serial")
  private static class LruCache extends LinkedHashMap<Suspect, Suspect> {
    /**
     * cacheSize is passed only as the initial capacity; the map keeps insertion order.
     */
    private LruCache() { super(cacheSize); }
    @Override protected boolean removeEldestEntry(Map.Entry<Suspect, Suspect> eldest) {
      // Checked after each insertion: adding the 150th entry makes size 150 and evicts the oldest
      // entry, so at most 149 remain.
      return size() >= cacheSize;
    }
  }

}
