/*
 * Holds one immutable snapshot of busy, idle and opening connection counts, taken together under
 * the cache lock.
 */
package dk.brivinor.lib.connectionCache;

public class ConnectionCounts {
	public final int numBusy;
	public final int numIdle;
	public final int numOpening;
	public final int sumConnected;
	public ConnectionCounts(int numBusy, int numIdle, int numOpening)
	{
		this.numBusy = numBusy;
		this.numIdle = numIdle;
		this.numOpening = numOpening;
		// Leaves out connections still opening, so this can be lower than the total get() checks
		// against maxConnections.
		this.sumConnected = numBusy + numIdle;
	}
}
