/*
 * Pools HTTP client connections per network route. Each call builds an HttpClientCacheKey from the
 * network config, scheme, host and port, then finds or creates an Entry holding a
 * HostHttpConnectionCache for that key and runs the caller's query or runnable on one of its
 * connections. Each Entry keeps a retain count and a last-use time under its own lock: getEntry
 * raises the count and the finally block in doExQuery lowers it. One scheduler thread, shared by
 * all instances, runs Flusher 1 s after construction and then 5 s after each run ends. Flusher
 * retires entries unused for 15 s and drops idle connections older than that.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.connectionCache.ConnectionCache;
import dk.brivinor.lib.connectionCache.ConnectionCounts;
import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.http.client.connection.KeepAliveException;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpClientCache implements Logger {

    /**
     * Delegates to doExQuery with no query, so nothing is returned to the caller.
     */
    public void execute(@NotNull NetworkConfig networkConfig, @NotNull String scheme, @NotNull String host, int port, @NotNull HttpRunnable runnable)
	    throws Exception {
	doExQuery(networkConfig, scheme, host, port, runnable, null);
    }

    /**
     * Returns whatever the query yields, which may be null; delegates with no runnable.
     */
    @Nullable
    public <T> T query(@NotNull NetworkConfig networkConfig, @NotNull String scheme, @NotNull String host, int port, @NotNull HttpQuery<T> query)
	    throws Exception {
	return doExQuery(networkConfig, scheme, host, port, null, query);
    }

    /**
     * Derives the key, then loops until the work finishes or fails. Example: scheme "http" with an
     * httpProxy set gives requestHostPort null, so every plain-http host behind that proxy shares
     * one entry, while "https" always keys on host and port. An HttpException passes straight
     * through. A KeepAliveException restarts the loop with a fresh entry lookup, up to 20 retries.
     */
    @Nullable
    private <T> T doExQuery(@NotNull NetworkConfig networkConfig, @NotNull String scheme, @NotNull String host, int port, @Nullable HttpRunnable runnable,
	    @Nullable HttpQuery<T> query) throws Exception {
	// Checked once per call; iterations of the retry loop below do not recheck it.
	if (closed)
	    throw new Exception("Cache is closed.");
	boolean ssl;
	// The comparison is case-sensitive, so "HTTPS" ends in the IOException.
	if (scheme.equals("https"))
	    ssl = true;
	else if (scheme.equals("http")) ssl = false;
	else throw new IOException("Invalid scheme = '" + scheme + "'");
	// Plain http through an http-proxy keeps no request host in the key
	HostnamePort httpProxy = networkConfig.httpProxy;
	HostnamePort requestHostPort;
	if (httpProxy != null && !ssl) {
	    requestHostPort = null;
	} else {
	    requestHostPort = new HostnamePort(host, port);
	}
	// The key constructor can throw for a low port or a missing host, and that happens before any
	// entry is retained.
	HttpClientCacheKey key = new HttpClientCacheKey(networkConfig.dnsConfig, httpProxy, networkConfig.socksProxy, requestHostPort, ssl);
	// Counts keep-alive failures across loop iterations for this one call.
	int tryCount = 0;
	for (;;) {
	    // Each iteration retains an entry afresh, and it may be a new one if the flusher marked
	    // the previous one dead meanwhile.
	    Entry e = getEntry(key);
	    try {
		if (query != null) {
		    return e.connections.query(query);
		} else if (runnable != null) {
		    e.connections.execute(runnable);
		    return null;
		} else {
		    throw new IllegalArgumentException("Both query and runnable are null");
		}
	    } catch (HttpException ex) {
		if (debugHttpClient.get())
		    ln("HttpClientCache forwards HttpException: " + ExceptionUtils.getExMsg(ex));
		throw ex;
	    } catch (KeepAliveException ex) {
		// Pre-increment means the 21st keep-alive failure ends the loop, so at most 21 attempts
		// are made.
		if ((++tryCount) > 20)
		    throw (Exception)ex.getCause();
		if (debugHttpClient.get()) {
		    ln("Got keep-alive exception, tries again: " + ExceptionUtils.getExMsg(ex));
		    if (ex.getCause() != null)
			ln("  Cause: " + ExceptionUtils.getExMsg(ex.getCause()));
		}
	    } finally {
		// Releases the retain taken in getEntry on every exit, whether by return, throw or retry.
		// It also stamps the last use, so the flusher measures idle time from here. While the
		// count is above zero, shouldDie stays false.
		synchronized (e) {
		    e.retainCount--;
		    e.lastUseTime = System.currentTimeMillis();
		}
	    }
	}
    }

    /**
     * Synchronized on the cache, and flushUnusedCaches takes the same lock before removing, so a
     * lookup can't hand out an entry that is being removed. The lock order is cache then entry in
     * both places. A dead entry found in the map is replaced, because put overwrites it.
     */
    @NotNull
    private synchronized Entry getEntry(HttpClientCacheKey key) {
	Entry e = cache.get(key);
	if (e != null) {
	    synchronized (e) {
		if (!e.dead) {
		    e.retainCount++;
		    e.lastUseTime = System.currentTimeMillis();
		    return e;
		}
	    }
	}
	// A new entry starts with one retain, held for the calling request.
	e = new Entry(dnsResolver, key, connectionLogger, debugHttpClient);
	e.lastUseTime = System.currentTimeMillis();
	e.retainCount = 1;
	cache.put(key, e);
	return e;
    }

    /**
     * One route's connection pool. retainCount, lastUseTime and dead are read and written only
     * while holding this entry's monitor.
     */
    private static class Entry {
	@NotNull
	final HttpClientCacheKey key;

	@NotNull
	final HostHttpConnectionCache connections;

	long lastUseTime;

	int retainCount;

	boolean dead;

	Entry(@NotNull DnsResolver dnsResolver, @NotNull HttpClientCacheKey key, @NotNull Logger logger, @NotNull FatRef<Boolean> debugHttpClient) {
	    // Name
	    this.key = key;
	    StringBuilder sb = new StringBuilder();
	    if (key.socksProxy != null)
		sb.append("socks{").append(key.socksProxy.hostnamePort).append("}.");
	    if (key.httpProxy != null)
		sb.append("proxy{").append(key.httpProxy.hostnamePort).append("}.");
	    sb.append(key.ssl ? "https" : "http");
	    sb.append("://");
	    if (key.requestHostPort != null)
		sb.append(key.requestHostPort.hostnamePort);
	    else sb.append("*");
	    String name = sb.toString();

	    connections = new HostHttpConnectionCache(name, key, dnsResolver, logger, debugHttpClient);
	    connections.shouldLogCreationAndDestroy = false;
	}

	/**
	 * True only when no caller holds the entry and it is either already dead or was last used
	 * before minUseTime. Example: last use 100000 ms and a flush at 116000 ms give minUseTime
	 * 101000, so an unretained entry dies.
	 */
	private boolean shouldDie(long minUseTime) {
	    return (retainCount == 0) && (dead || (lastUseTime < minUseTime));
	}
    }

    /**
     * Field initialisation ends by starting the periodic flusher, so the cache self-cleans from
     * construction on.
     */
    public HttpClientCache(@NotNull DnsResolver dnsResolver, @NotNull Logger parentLogger, @NotNull FatRef<Boolean> debugHttpClient) {
	cache = new ConcurrentHashMap<HttpClientCacheKey, Entry>();
	this.dnsResolver = dnsResolver;
	connectionLogger = new PrefixedLogger(parentLogger, "httpclient");
	cacheLogger = new PrefixedLogger(connectionLogger, "cache");
	this.debugHttpClient = debugHttpClient;
	flusher = execService.scheduleWithFixedDelay(new Flusher(), 1000, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * After this, new calls throw, and current connections are marked non-cacheable, but the
     * entries remain in the map.
     */
    public void close() {
	closed = true;
	flusher.cancel(false);
	purgeAllCurrentConnections();
    }

    public synchronized void purgeAllCurrentConnections() {
	for (Entry e : cache.values()) {
	    synchronized (e) {
		e.connections.markAllCurrentAsNonCacheable();
	    }
	}
    }

    @Override
    public void ln(@Nullable String s) {
	cacheLogger.ln(s);
    }

    // -------------------------------------------------------------------------
    // -- Debug
    // -------------------------------------------------------------------------

    public void debugDump() {
	// Extra GC to get rid of dead connections so we don't
	// see any of them.
	try {
	    // Two rounds of GC and finalization with short sleeps run before the report is built.
	    for (int i = 0; i < 2; i++) {
		System.gc();
		Thread.sleep(2);
		System.runFinalization();
		Thread.sleep(2);
	    }
	} catch (Exception ex) {
	    cacheLogger.ln("Failed GC: " + ExceptionUtils.getExMsg(ex));
	}

	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	pw.println("--------------------------------------------------------------");
	debugDump(pw);
	pw.println("\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013\u2013");
	pw.flush();
	String report = sw.toString();
	ln(report);
    }

    /**
     * Snapshots the entries under the cache lock, sorts them case-insensitively by cache name,
     * then prints each one under its own lock. An entry with no retains and no busy, idle or
     * opening connections is only counted as skipped, unless the debug flag is set.
     */
    public void debugDump(@NotNull PrintWriter pw) {
	List<Entry> entries;
	synchronized (this) {
	    entries = new ArrayList<Entry>(cache.values());
	}
	if (entries.isEmpty()) {
	    pw.println("  cache is empty.");
	    return;
	}
	Collections.sort(entries, new Comparator<Entry>() {
	    @Override
	    public int compare(Entry o1, Entry o2) {
		return o1.connections.getCacheName().compareToIgnoreCase(o2.connections.getCacheName());
	    }
	});
	boolean dumpEmptyEntries = debugHttpClient.get();
	int skipped = 0;
	for (Entry e : entries) {
	    synchronized (e) {
		ConnectionCounts counts = e.connections.getConnectionCounts();
		if (!dumpEmptyEntries && (e.retainCount == 0) && (counts.numBusy == 0) && (counts.numIdle == 0) && (counts.numOpening == 0)) {
		    skipped++;
		    continue;
		}
		pw.print("  ");
		pw.println(e.connections.getCacheName());

		pw.print("         ");
		if (e.dead)
		    pw.print("DEAD ");

		// With nothing busy, opening or retained, only the idle count is shown. Otherwise the full
		// counts are shown, plus the age since last use when no transaction holds the entry.
		if ((e.retainCount == 0) && (counts.numBusy == 0) && (counts.numOpening == 0))
		    pw.print(counts.numIdle + " idle.");
		else {
		    pw.print((e.retainCount == 1) ? "1 transaction, " : (e.retainCount + " transactions, "));
		    pw.print(counts.numBusy + " busy, ");
		    pw.print(counts.numIdle + " idle, ");
		    pw.print(counts.numOpening + " opening.");
		    if (e.retainCount == 0) {
			pw.print(" Time since last use: " + ConnectionCache.age(e.lastUseTime));
		    }
		}
		pw.println();

		e.connections.debugDump("         ", pw, false);
	    }
	}
	// FLUSH_TIME_MS / 1000 gives 15 here.
	String msg = "Unused host-entries are flushed after " + (FLUSH_TIME_MS / 1000) + " secs.";
	if (skipped > 0)
	    msg += " Skipped " + skipped + " " + ((skipped == 1) ? "host" : "hosts") + " with no connections.";
	pw.println(msg);
    }

    // -------------------------------------------------------------------------
    // -- Cleanup
    // -------------------------------------------------------------------------

    private static final int minUseTimeSecs = 15;
    /**
     * 15 * 1000 = 15000 ms. It serves both as the entry idle limit and as the idle-connection age
     * limit.
     */
    private static final int FLUSH_TIME_MS = minUseTimeSecs * 1000;
    /**
     * Static, so every HttpClientCache instance schedules its flusher on this one thread.
     */
    private static final ScheduledThreadPoolExecutor execService = new ScheduledThreadPoolExecutor(1);

    /**
     * Catches Throwable because a scheduleWithFixedDelay task that throws gets no further runs,
     * which would stop all flushing.
     */
    private class Flusher implements Runnable {
	@Override
	public void run() {
	    try {
		flushUnusedCaches();
		flushUnusedConnections();
	    } catch (Throwable t) {
		ln("Got exception in flushing: " + t.getMessage());
		ln(ExceptionUtils.getExMsg(t));
	    }
	}
    }

    /**
     * The first shouldDie check, taken under the entry lock alone, cheaply skips busy entries. The
     * second check, under the cache lock and then the entry lock, repeats it because getEntry may
     * have retained the entry in between. The entry is removed only if the map still maps its key
     * to this instance, since getEntry may have replaced a dead one already. Its connections are
     * then marked non-cacheable outside both locks.
     */
    private void flushUnusedCaches() {
	long minUseTime = System.currentTimeMillis() - FLUSH_TIME_MS;
	// Get copy of entry-list to avoid holding the global lock
	List<Entry> entries;
	synchronized (this) {
	    entries = new ArrayList<Entry>(cache.values());
	}

	for (Entry e : entries) {
	    synchronized (e) {
		if (!e.shouldDie(minUseTime))
		    continue;
	    }
	    synchronized (this) {
		synchronized (e) {
		    if (!e.shouldDie(minUseTime))
			continue;
		    // Set under both locks, so getEntry, which checks dead under the entry lock, won't
		    // hand this entry out again.
		    e.dead = true;
		    if (cache.get(e.key) == e)
			cache.remove(e.key);
		}
	    }
	    e.connections.markAllCurrentAsNonCacheable();
	}
    }

    private void flushUnusedConnections() {
	// Iterates the concurrent map without the cache lock. Entries added or removed meanwhile may
	// or may not be seen. Only idle connections unused for FLUSH_TIME_MS are dropped; busy ones
	// and fresh idle ones stay for reuse.
	for (Entry e : cache.values()) {
	    // Dead entries are skipped because flushUnusedCaches already marked their connections
	    // non-cacheable.
	    synchronized (e) {
		if (e.dead)
		    continue;
		e.connections.discardOldConnections(idleTester, Long.MAX_VALUE);
	    }
	}
    }

    /**
     * Keeps a connection while the reported age is under 15000 ms, ignoring numIdle. Example: an
     * age of 14999 is kept and 15000 is discarded.
     */
    private static final ConnectionCache.DiscardTester idleTester = new ConnectionCache.DiscardTester() {
	@Override
	public boolean isWanted(long cacheAge, int numIdle) {
	    return cacheAge < FLUSH_TIME_MS;
	}
    };

    @NotNull
    private final DnsResolver dnsResolver;

    @NotNull
    private final Logger connectionLogger;

    @NotNull
    private final Logger cacheLogger;

    @NotNull
    private final FatRef<Boolean> debugHttpClient;

    @NotNull
    private final ScheduledFuture<?> flusher;

    /**
     * Set only by close and never reset.
     */
    private boolean closed;

    /**
     * A concurrent map lets flushUnusedConnections iterate without the cache lock, while puts and
     * removes happen under this object's lock.
     */
    private final Map<HttpClientCacheKey, Entry> cache;
}
