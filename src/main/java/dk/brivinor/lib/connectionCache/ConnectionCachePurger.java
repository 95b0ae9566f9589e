package dk.brivinor.lib.connectionCache;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodic task that trims idle connections and tops the cache up to minSpareConnections.
 */
public class ConnectionCachePurger<INFO, CONN> implements Runnable, ConnectionCache.DiscardTester {
	
	protected ConnectionCache<INFO, CONN> cache;
	protected int minSpareConnections;
	protected long mLastFailedNewSpare = 0;
	protected long mWaitTimeAfterFailedOpen = 60 * 60 * 1000; // 1 hour
	
	/**
	 * - Checks 4 times per minute
	 * - Has minSpareConnections open
	 * - But old idle connections get removed by rank: beyond the 10th after
	 *   30 secs idle, beyond the 5th after 4 minutes, the rest after 15 minutes.
	 * - Failed attempts to open up spares gets deferred.
	 */
	public ConnectionCachePurger(
			ConnectionCache<INFO, CONN> cache,
			ScheduledExecutorService executorService,
			int minSpareConnections)
	{
		this.cache = cache;
		this.minSpareConnections = minSpareConnections;
		// check 4 times per minute
		long sleepTime = 1000*15;
		// With a fixed delay, runs never overlap: the next starts 15 s after the previous ends.
		executorService.scheduleWithFixedDelay(this, sleepTime, sleepTime, TimeUnit.MILLISECONDS);
	}
	
	public boolean debugFlag = false;
	public void log(String s)
	{
		System.err.println("%% " + cache.getCacheName() + ": " + s);
	}

	@Override
	public synchronized void run()
	{
		if( debugFlag ) log("run: start");
		try {
			doCheck();
		}
		catch( Exception ex )
		{
			// Caught and logged because an exception escaping a scheduled task would stop further
			// runs of it.
			log("Hmm, exception at top-level of run():\n" + ex.toString());
		}
		if( debugFlag ) log("run: sleeps");
	}

	public boolean progressLog = true;

	protected synchronized void doCheck() throws Exception {
		int numOldConns = cache.getNumCachedConnections();
		if (debugFlag) log("doCheck.1: " + cache.getNumCachedConnections());
		int purged = purgeOldConnections();
		if (debugFlag) log("doCheck.2: " + cache.getNumCachedConnections());
		int created = checkSpareConnections();
		if (debugFlag) log("doCheck.3: " + cache.getNumCachedConnections());
		if (progressLog && (purged != 0 || created != 0)) {
			log("had " + numOldConns +
				", purged " + purged +
				", created " + created);
		}
	}

	protected int purgeOldConnections() throws Exception
	{
		// Remove all too old, longer than 30 minutes
		// Decide based on age of connection and current number of cached connections
		return cache.discardOldConnections(this, 30*60*1000);
	}

	/* DiscardTester */
	@Override
	public boolean isWanted(long cacheAge, int numIdle)
	{
		// numIdle is the rank, counting from the most recently cached. Example: rank 7 idle for 5
		// minutes is not wanted (over 4 minutes), but rank 3 idle 5 minutes is kept.
		if (numIdle > 10)
			return cacheAge < 30*1000;
		if (numIdle > 5)
			return cacheAge < 4*60*1000;
		return cacheAge < 15*60*1000;
	}


	public int checkSpareConnections() throws Exception {
		// After any failed open, spares are not attempted again for mWaitTimeAfterFailedOpen (1
		// hour).
		if (System.currentTimeMillis() - mLastFailedNewSpare < mWaitTimeAfterFailedOpen)
			return 0; // skip it
		int numCached = cache.getNumCachedConnections();
		if (numCached >= minSpareConnections)
			return 0;

		if (debugFlag) log("has " + numCached + " spare conns, want to have " + minSpareConnections);

		int numCreated = 0;
		for (int i = numCached; i < minSpareConnections; i++)
		{
			// Re-reads the cache count each round, since returned connections may already have
			// filled the target.
			numCached = Math.max(numCached, cache.getNumCachedConnections());
			if (numCached >= minSpareConnections)
				break;
			try {
				if( debugFlag ) log("creates spare connection (had " + numCached + ")");
				cache.createNewSpareConnection();
				numCreated++;
				if( debugFlag ) log("after new spare: has " + cache.getNumCachedConnections());
			}
			catch( Exception ex )
			{
				if( debugFlag ) log("Got exception while creating spare connection:\n" + ex.toString());
				mLastFailedNewSpare = System.currentTimeMillis();
				break;
			}
		}

		if( debugFlag ) log("done creating spare conns");
		return numCreated;
	}
}
