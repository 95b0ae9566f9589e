/*
 * Contract for a cached connection wrapper: reports closed or reusable state, aborts, exposes the
 * connection, and dumps debug text.
 */
package dk.brivinor.lib.connectionCache;

import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

public interface ConnectionInfo<CONN> {

	public boolean isClosed() throws Exception;

	public boolean isReusable();

	public void abort();

	public @NotNull CONN getConnection();

	public void debugDump(@NotNull String indent, @NotNull PrintWriter pw);
}
