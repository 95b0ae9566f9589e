package dk.brivinor.lib.connectionCache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands out connections of type CONN, each either busy or idle, and never lets busy + idle +
 * opening exceed maxConnections. The slow work (creating, aborting, testing reuse) runs outside
 * the lock on this.
 */
public abstract class ConnectionCache<INFO, CONN>
{
	@NotNull
	public final String cacheName;

	private final List<PrivateConnectionInfo> idleConnections;
	private final List<PrivateConnectionInfo> busyConnections;

	protected final int maxConnections;
	private int nextConnectionId;

	private int numOpening;
	/**
	 * Capacity 1: catchConnection's offer is dropped if a token is already queued, so at most one
	 * waiter is woken early. Other waiters recheck when their 1 s poll times out.
	 */
	private final ArrayBlockingQueue<Object> connectionCachedNotificator;

	/** Enables verbose logging */
	public boolean debugFlag;
		
	/** Helps when reimplementing to not flood log */
	public boolean shouldLogCreationAndDestroy;

	// If not 0, connections created before this are not used/reused
	private volatile long oldestAllowedCreationTime;

	/**
	 * Milliseconds of the last state dump in notifyTooManyConnectionsOpen. 0 allows the first dump
	 * at once.
	 */
	long lastTooManyReport;

	protected ConnectionCache(@NotNull String cacheName, int maxConnections)
	{
		this.idleConnections = new ArrayList<>();
		this.busyConnections = new ArrayList<>();
		// Ids are printed as %05d in debugDump. They rise by one for every connection created.
		this.nextConnectionId = 100;
		this.connectionCachedNotificator = new ArrayBlockingQueue<>(1, true);
		this.debugFlag = false;
		this.shouldLogCreationAndDestroy = true;
		this.oldestAllowedCreationTime = 0;
		this.lastTooManyReport = 0;

		this.cacheName = cacheName;
		this.maxConnections = maxConnections;
		if( maxConnections <= 0 )
			throw new IllegalArgumentException("maxConnections <= 0");
		if( debugFlag ) log("Created");
	}

	/**
	 * Runs provided runnable. If there are no cached connections one is
	 * opened, and SQLException is thrown if it is not possible within
	 * a short period due to too many concurrent connections.
	 * This is an alternative to raw get/check in, and helps avoiding
	 * forgotten connections. A connection that fails while in use
	 * is discarded.
	 *
	 * @param r  what to be run
	 * @throws Exception if runnable throws one, may be a SQLException
	 * 		indicating failure to get a connection
	 */
	public void execute(@NotNull ConnectionRunnable<CONN> r) throws Exception
	{
		PrivateConnectionInfo info = get();
		try {
			// Any failure discards the connection rather than caching a possibly broken one.
			// catchConnection runs only on normal return.
			r.run(info.connInfo.getConnection());
		}
		catch( Exception ex )
		{
			discardBusyConnection(info, "Exception while using");
			handleExceptionWhileUsingConnection(ex);
			throw ex;
		}
		catch( Throwable t )
		{
			discardBusyConnection(info, "Throwable while using");
			handleExceptionWhileUsingConnection(t);
			// Wrapped because this method may only throw Exception.
			throw new Exception(t);
		}
		catchConnection(info);
	}

	/**
	 * Like execute(), but returns a value, unlike Runnable.
	 *
	 * @param r  what to be run
	 * @return result from runnable
	 * @throws Exception  if runnable throws one, may be a SQLException
	 * 		indicating failure to get a connection
	 */
	public <T> T query(@NotNull ConnectionQuery<CONN, T> r) throws Exception
	{
		PrivateConnectionInfo info = get();
		T obj;
		try {
			obj = r.run(info.connInfo.getConnection());
		}
		catch( Exception ex )
		{
			discardBusyConnection(info, "Exception while using");
			handleExceptionWhileUsingConnection(ex);
			throw ex;
		}
		catch( Throwable t )
		{
			discardBusyConnection(info, "Throwable while using");
			handleExceptionWhileUsingConnection(t);
			throw new Exception(t);
		}
		catchConnection(info);
		return obj;
	}

	
	/**
	 * Runs the given action within the scope of this cache. On success
	 * the connection is released, on failure it is discarded.
	 *
	 * @param r  what to be run
	 * @throws Exception if runnable throws one, may be a SQLException
	 * 		indicating failure to get a connection
	 */
	public void execute(@NotNull TransientConnectionRunnable<INFO, CONN> r) throws Exception
	{
		r.notifyEnterScope(this);
		try {
			r.run();
			r.releaseConnection();
		}
		catch( Exception ex )
		{
			// Captured before discardBusyConnection. A failure before any connection was taken is
			// rethrown without calling handleExceptionWhileUsingConnection.
			boolean hadConnection = r.hasConnection();
			r.discardBusyConnection();
			if( hadConnection )
				handleExceptionWhileUsingConnection(ex);
			throw ex;
		}
		catch( Throwable t )
		{
			boolean hadConnection = r.hasConnection();
			r.discardBusyConnection();
			if( hadConnection )
				handleExceptionWhileUsingConnection(t);
			throw new Exception(t);
		}
		finally
		{
			r.notifyLeaveScope();
		}
	}

	/**
	 * Can be overridden to publish failure to maintainers, or to do
	 * extra logging
	 * @param ex  the failure that occurred while using a connection
	 */
	protected void handleExceptionWhileUsingConnection(@NotNull Throwable ex)
	{
		System.err.println("EXCEPTION WHILE USING CONNECTION:\n");
		ex.printStackTrace();
	}

	@NotNull
	protected abstract ConnectionInfo<CONN> createNewConnection() throws Exception;

	public void log(String s)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		System.err.printf("====------>>>> %02d:%02d:%02d  %s: %s\n",
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND),
				cacheName, s);
	}

	public synchronized void debugDump(@NotNull String indent, @NotNull PrintWriter pw,
			boolean dumpCached)
	{
		String s;
		for( PrivateConnectionInfo info : busyConnections )
		{
			s = String.format("%sBusy.%05d:%s", indent, info.id, dumpCached ? "  " : "");
			info.connInfo.debugDump(s, pw);
		}
		if( dumpCached )
		{
			for (PrivateConnectionInfo info : idleConnections)
			{
				s = String.format("%sCached.%05d: ", indent,info.id);
				info.connInfo.debugDump(s, pw);
			}
		}
	}

	@NotNull
	public String getCacheName()
	{
		return cacheName;
	}

	public synchronized int getNumCachedConnections()
	{
		return idleConnections.size();
	}

	public synchronized ConnectionCounts getConnectionCounts()
	{
		return new ConnectionCounts(busyConnections.size(),
				idleConnections.size(),
				numOpening);
	}

	@NotNull
	PrivateConnectionInfo get() throws Exception
	{
		long st0 = System.currentTimeMillis();
		PrivateConnectionInfo info;
		int sumConnected;
		boolean allowOpen;
		// A free slot is reserved by incrementing numOpening under the lock, so concurrent callers
		// count pending opens against maxConnections. After 5 s without a slot,
		// notifyTooManyConnectionsOpen throws SQLException, which ends this loop.
		while( (info = popCachedHandle()) == null )
		{
			synchronized( this )
			{
				sumConnected = busyConnections.size() + idleConnections.size() + numOpening;
				allowOpen = (sumConnected < maxConnections);
				if( allowOpen )
					this.numOpening++;
			}
			if( allowOpen )
				break;
			// Slow path, outside of synchronized section
			// Probably too many busy handles
			if( (System.currentTimeMillis() - st0) > 5000 )
				notifyTooManyConnectionsOpen(sumConnected);
			// Wait until a connection is returned to the cache, or time out
			connectionCachedNotificator.poll(1, TimeUnit.SECONDS);
		}

		// numOpening is decremented in finally, so a failed open still releases its reserved slot.
		if( info == null )
		{
			try {
				info = createNewConnectionInfo();
			}
			finally
			{
				synchronized( this )
				{
					this.numOpening--;
				}
			}
		}
		else if( debugFlag )
			log("get -> id=" + info.id);

		return info;
	}

	protected void notifyTooManyConnectionsOpen(int sumConnected)
			throws Exception
	{
		long now = System.currentTimeMillis();
		// Dumps the cache state at most once per 5 minutes, but always throws.
		if( (now - this.lastTooManyReport) > 300000 )
		{
			this.lastTooManyReport = now;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			debugDump("", pw, true);
			pw.flush();
			System.err.println("Connection cache state (" + this.cacheName +
					"):\n" + sw);
		}
		throw new SQLException(this.cacheName +
				": Too many connections (" + sumConnected + "/" +
				this.maxConnections + "). Please wait and try again later.");
	}

	public static interface DiscardTester
	{
		public abstract boolean isWanted(long cacheAge, int numIdle);
	}

	/**
	 * This is the top level handle associated to a connection.
	 */
	final class PrivateConnectionInfo {
		final ConnectionInfo<CONN> connInfo;
		final int id;
		final long createTime;
		long cacheTime;

		PrivateConnectionInfo(int id, ConnectionInfo<CONN> connInfo )
		{
			this.id = id;
			this.connInfo = connInfo;
			this.createTime = System.currentTimeMillis();
		}
	}

	@NotNull
	private PrivateConnectionInfo createNewConnectionInfo()
			throws Exception
	{
		long st0 = System.currentTimeMillis();
		// Opening runs outside the lock. The new connection goes straight to the busy list, since
		// the caller owns it.
		ConnectionInfo<CONN> connInfo = createNewConnection();
		long dur;
		PrivateConnectionInfo info;
		synchronized (this) {
			info = new PrivateConnectionInfo(this.nextConnectionId++, connInfo);
			dur = System.currentTimeMillis() - st0;
			if (debugFlag) log("get -> created new: id=" + info.id);
			busyConnections.add(info);
			if (shouldLogCreationAndDestroy)
				log("created." + info.id + " -> " + idleConnections.size() +
						" cached, " + busyConnections.size() + " alive (" +
						dur + " msecs)");
		}
		return info;
	}

	@Nullable
	private PrivateConnectionInfo popCachedHandle()
	{
		PrivateConnectionInfo info;
		boolean ageIsOk;
		while( true )
		{
			synchronized( this )
			{
				// Take the most recently cached one, from the end
				int index = idleConnections.size() - 1;
				if( index < 0 )
					return null;
				info = idleConnections.get(index);
				idleConnections.remove(index);
				ageIsOk = (info.createTime >= this.oldestAllowedCreationTime);
			}
			// The entry is already off the idle list, so the discard and the isReusable check run
			// without the lock.
			if( !ageIsOk )
			{
				log("popCached." + info.id + ": Discards too old connection");
				discardConnection(info, "Too old");
				continue;
			}

			if( info.connInfo.isReusable() )
			{
				synchronized (this)
				{
					busyConnections.add(info);
				}
				return info;
			}
			else
			{
				discardConnection(info, "Not reusable");
			}
		}
	}

	public int markAllCurrentAsNonCacheable()
	{
		List<PrivateConnectionInfo> discards;
		int numFlushed;
		synchronized (this) {
			// Only idle connections are discarded now. Busy ones are counted in the result and
			// dropped later by catchConnection's creation-time check.
			this.oldestAllowedCreationTime = System.currentTimeMillis();

			// Copy it to avoid ConcurrentModificationException when
			// discardConnection() edits the list => concurrent modification
			// exception in the following loop => failure to kill.

			discards = new ArrayList<PrivateConnectionInfo>(this.idleConnections);
			this.idleConnections.clear();
			numFlushed = discards.size();
			numFlushed += this.busyConnections.size();
		}
		for( PrivateConnectionInfo info : discards )
			discardConnection(info, "All obsoleted");
		return numFlushed;
	}

	/**
	 * Selects idle connections to purge while holding the lock, then
	 * discards them outside of it.
	 * 
	 * @param tester will be called with connection `cacheAge` (in millisecs)
	 *   and `numIdle` which indicates rank from 1 and upwards to the max.
	 *   age and numIdle allow you to implement logic like "Up to 3 connections
	 *   may be 30 minutes old, but no idle connection is more than 10 minutes old"
	 * @param maxAllowedTimeSinceCreation killer time - if this is exceeded
	 *   for a connection, then it is freed 
	 * @return num purged
	 */
	public int discardOldConnections(@NotNull final DiscardTester tester, long maxAllowedTimeSinceCreation)
	{
		if( idleConnections.isEmpty() )
			return 0;
		
		List<PrivateConnectionInfo> discards = new ArrayList<PrivateConnectionInfo>(2);
		List<PrivateConnectionInfo> candidates = new ArrayList<PrivateConnectionInfo>(2);
		
		synchronized( this )
		{
			long now = System.currentTimeMillis();
			for( PrivateConnectionInfo info : idleConnections )
			{
				// A connection past maxAllowedTimeSinceCreation is discarded whatever its rank or
				// idle time.
				if( (now - info.createTime) > maxAllowedTimeSinceCreation )
					discards.add(info);
				else
					candidates.add(info);
			}
			// Sorting makes the last index the least recently cached. The loop walks from there
			// and gives each connection its rank i+1. It stops at the first one the tester wants,
			// so only a contiguous tail of the oldest-idle connections is dropped.
			Collections.sort(candidates, new Comparator<PrivateConnectionInfo>() {
				@Override public int compare(PrivateConnectionInfo o1, PrivateConnectionInfo o2) {
					// most recently cached first
					return Long.compare(o2.cacheTime, o1.cacheTime);
				}
			});
				
			for( int i=candidates.size()-1; i>=0; i-- )
			{
				PrivateConnectionInfo info = candidates.get(i);
				if( tester.isWanted(now - info.cacheTime, i+1) )
					break;
				discards.add(info);
			}
			idleConnections.removeAll(discards);
		}
		
		for( PrivateConnectionInfo info : discards )
		{
			long now = System.currentTimeMillis();
			log("Purges connection: " + info.id +
					", age = " + ((now - info.createTime) / 1000) + " secs" +
					", idle = " + ((now-info.cacheTime)/1000) + " secs.");
			discardConnection(info, "Explicit too old");
		}

		return discards.size();
	}

	protected void createNewSpareConnection() throws Exception
	{
		// Counted as opening so get() sees the slot taken. maxConnections is not checked here, and
		// the result goes to the idle list via catchConnection.
		synchronized( this )
		{
			this.numOpening++;
		}
		PrivateConnectionInfo info;
		try {
			info = createNewConnectionInfo();
		}
		finally
		{
			synchronized( this )
			{
				this.numOpening--;
			}
		}
		catchConnection(info);
	}

	/**
	 * Returns a connection handle to the cache
	 * 
	 * @param info - what we got from get()
	 */
	void catchConnection(@NotNull PrivateConnectionInfo info)
	{
		if( info.connInfo == null )
			return;

		int idx;

		synchronized( this )
		{
			idx = busyConnections.indexOf(info);
		}
		if( idx < 0 )
		{
			logBug(info, "catchConnection with connection NOT in busyConnections");
			discardConnection(info, "catchConnection with connection NOT in busyConnections");
			return;
		}

		// Connections made before markAllCurrentAsNonCacheable are dropped on return instead of
		// being cached. This is why oldestAllowedCreationTime is volatile: it is read here outside
		// the lock.
		if( info.createTime < this.oldestAllowedCreationTime )
		{
			if( debugFlag || shouldLogCreationAndDestroy )
				log("catchConnection(" + info.id + "): is older than oldestAllowedCreationTime");
			synchronized( this )
			{
				busyConnections.remove(info);
			}
			discardConnection(info, "Older than oldestAllowedCreationTime");
			return;
		}

		if( debugFlag )
			log("catch " + info.id);

		if( !info.connInfo.isReusable() )
		{
			if( debugFlag )
				log("catchConnection(" + info.id + "): couldn't be prepared for reuse");
			// Busy -> none
			synchronized( this )
			{
				busyConnections.remove(info);
			}
			discardConnection(info, "Not reusable");
			return;
		}

		int oldSize;
		synchronized (this) {
			oldSize = idleConnections.size();
			info.cacheTime = System.currentTimeMillis();
			busyConnections.remove(info);
			idleConnections.add(info);

			if( debugFlag )
				log("catchConnection(" + info.id + "): caches it: " + 
						oldSize + " -> " + idleConnections.size());
		}
		if( maxConnections != Integer.MAX_VALUE )
		{
			// With Integer.MAX_VALUE the slot check in get() always passes, so nobody waits on the
			// notifier.
			connectionCachedNotificator.offer(this);
		}
	}

	void discardBusyConnection(@NotNull PrivateConnectionInfo info, @NotNull String why)
	{
		synchronized (this) {
			int idx = busyConnections.indexOf(info);
			if (idx >= 0)
				busyConnections.remove(idx);
			else
				logBug(info, "discardBusyConnection with connection NOT in busyConnections");
		}
		discardConnection(info, why + " (busy)");
	}
	
	/**
	 * Should only receive entries already removed from both lists. Any leftover is removed and
	 * logged as a bug. Exceptions from abort are logged and swallowed.
	 */
	private void discardConnection(@NotNull PrivateConnectionInfo info, @NotNull String why)
	{
		synchronized( this )
		{
			if (busyConnections.contains(info))
			{
				logBug(info, "discardConnection with connection in busyConnections: " + why);
				busyConnections.remove(info);
			}
			if (idleConnections.contains(info))
			{
				logBug(info, "discardConnection with connection in cachedConnections: " + why);
				idleConnections.remove(info);
			}
		}
		if( debugFlag ) log("discardConnection " + info.id + ": " + why);
		try {
			info.connInfo.abort();
		}
		catch( Exception ex )
		{
			log("Got exception while aborting connection: " +
					ex.toString() + ": " + why);
			ex.printStackTrace();
		}
		finally
		{
			if( shouldLogCreationAndDestroy )
				synchronized (this) {
					log("destroyed." + info.id + " -> " + idleConnections.size() +
							" cached, " + busyConnections.size() + " alive: " + why);
				}
		}
	}

	private void logBug(@NotNull PrivateConnectionInfo info, @NotNull String desc)
	{
		String msg = "@@@@ BUG " + desc + ", id = " + info.id;
		log(msg);
		new Exception(msg).printStackTrace();
	}

	/**
	 * Formats elapsed time since t as hh:mm:ss, e.g. 3725 s gives "01:02:05". Hours are not
	 * wrapped, so 100 h prints as "100:00:00".
	 */
	public static String age(long t)
	{
		long d = System.currentTimeMillis() - t;
		d /= 1000;
		long h = d / 3600;
		d -= (h * 3600);
		long m = d / 60;
		long s = d - m*60;
		StringBuilder sb = new StringBuilder(10);
		if( h < 10 )
			sb.append('0');
		sb.append(h);
		sb.append(':');
		if( m < 10 )
			sb.append('0');
		sb.append(m);
		sb.append(':');
		if( s < 10 )
			sb.append('0');
		sb.append(s);
		return sb.toString();
	}
}
