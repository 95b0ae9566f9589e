package dk.brivinor.lib.connectionCache;

import org.jetbrains.annotations.NotNull;

/**
 * Subclass this class in order to use a cached connection within {@link #run()}.
 *
 * <p> {@link #obtainConnection()} allocates a connection from the {@link ConnectionCache} on first use and
 * keeps it until {@link #releaseConnection()} returns it to the cache or {@link #discardBusyConnection()}
 * discards it. A connection still held when leaving scope is discarded.
 */
public abstract class TransientConnectionRunnable<INFO, CONN> {

	private ConnectionCache<INFO, CONN> cache;
	private ConnectionCache<INFO, CONN>.PrivateConnectionInfo connInfo;

	public abstract void run() throws Exception;

	/**
	 * Lazily takes one connection from the cache; later calls return that same connection until it
	 * is released or discarded.
	 */
	public synchronized @NotNull CONN obtainConnection() throws Exception {
		if (this.cache == null)
			throw new IllegalStateException("Out of scope for connections");

		if (this.connInfo == null)
			this.connInfo = this.cache.get();

		return this.connInfo.connInfo.getConnection();
	}

	public final boolean hasConnection() {
		return (this.connInfo != null);
	}

	/**
	 * A no-op when nothing is held, even out of scope; otherwise the connection goes back to the
	 * cache before the field is cleared.
	 */
	public final synchronized void releaseConnection() {
		if (this.connInfo == null)
			return;

		if (this.cache == null)
			throw new IllegalStateException("Out of scope for connections");

		this.cache.catchConnection(this.connInfo);
		this.connInfo = null;
	}

	/**
	 * Drops the held connection instead of returning it to the cache.
	 */
	public final synchronized void discardBusyConnection() {
		if (this.connInfo == null)
			return;

		if (this.cache == null)
			throw new IllegalStateException("Out of scope for connections");

		this.cache.discardBusyConnection(this.connInfo, "Explicit discard");
		this.connInfo = null;
	}

	/*
	 * Package-private scope notifications:
	 */

	final void notifyEnterScope(@NotNull final ConnectionCache<INFO, CONN> cache) {
		// Leaving any previous scope first discards a connection taken from the old cache before
		// switching caches.
		this.notifyLeaveScope();
		this.cache = cache;
	}

	final void notifyLeaveScope() {
		// A connection still held at scope exit is discarded, never reused.
		this.discardBusyConnection();
		this.cache = null;
	}
}
