/*
 * Immutable record of a visited URL, optional referer, actions string and creation time, compared
 * only by URL and actions.
 */
package org.belrario.proxy.globals.history;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryEntry {
	@NotNull public final String url, actions;
	@Nullable public final String referer;
	public final long time;
	
	HistoryEntry(@NotNull String url, @Nullable String referer, @NotNull String actions) {
		this.url = url;
		this.referer = referer;
		this.actions = actions;
		// Stamped at construction, in epoch milliseconds.
		time = System.currentTimeMillis();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		HistoryEntry that = (HistoryEntry) obj;

		// Referer and time are ignored, so repeat visits with equal actions compare equal.
		if (!url.equals(that.url)) return false;
		return actions.equals(that.actions);
	}
	
	@Override
	public int hashCode() {
		return 31*actions.hashCode() + url.hashCode();
	}
}
