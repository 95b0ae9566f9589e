/*
 * Callback run against a connection that returns a result.
 */
package dk.brivinor.lib.connectionCache;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ConnectionQuery<CONN, T> {

	public T run(@NotNull CONN conn) throws Exception;
}
