/*
 * Holds one flagged request as immutable public fields. Its identity is only host, path and query,
 * so hash-based collections treat reports of the same address as one entry, whatever their type,
 * referer or description.
 */
package org.belrario.proxy.globals.suspect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Suspect
{
	public Suspect(@NotNull String host, @NotNull String path, @NotNull String query,
		boolean crossDomain,
		@Nullable String referer, @NotNull SuspectType type, @NotNull String description)
	{
		this.host = host;
		this.path = path;
		this.query = query;
		this.crossDomain = crossDomain;
		this.referer = referer;
		this.type = type;
		this.description = description;
	}

	public final @NotNull String host, path, query;
	public final boolean crossDomain;
	public final @Nullable String referer;
	public final @NotNull SuspectType type;
	public final @NotNull String description;

	@Override public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Comparing exact classes means an instance of a subclass never equals a plain Suspect.
		if (o == null || getClass() != o.getClass())
			return false;

		Suspect that = (Suspect) o;
		return host.equals(that.host) && path.equals(that.path) && query.equals(that.query);
	}

	@Override public int hashCode()
	{
		// Hashes the same three fields equals compares, so equal suspects always share a hash
		// code.
		int result = host.hashCode();
		result = 31 * result + path.hashCode();
		result = 31 * result + query.hashCode();
		return result;
	}
}
