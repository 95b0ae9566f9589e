/*
 * Callback run against a connection that returns no result.
 */
package dk.brivinor.lib.connectionCache;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ConnectionRunnable<CONN> {

	public void run(@NotNull CONN conn) throws Exception;
}
