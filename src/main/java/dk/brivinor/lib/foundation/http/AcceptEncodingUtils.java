/*
 * Decides whether an Accept-Encoding header value lists gzip as a whole token, matched
 * case-insensitively.
 */
package dk.brivinor.lib.foundation.http;

import org.jetbrains.annotations.Nullable;

public class AcceptEncodingUtils {

	public static boolean allowsGzip(@Nullable String s) {
		if ((s == null) || s.isEmpty())
			return false;

		// This fast path runs before lowercasing and is case-sensitive; other forms fall through
		// to the scan.
		if (s.equals("gzip") || s.startsWith("gzip,"))
			return true;

		s = s.toLowerCase();

		for (int idx = s.indexOf("gzip"); idx >= 0; idx = s.indexOf("gzip", idx + 1)) {
			final char chBefore;

			// gzip must start the header or follow a space, tab, comma or semicolon, so x-gzip is
			// rejected.
			if ((idx <= 0)
						|| ((chBefore = s.charAt(idx - 1)) == ' ')
						|| (chBefore == '\t')
						|| (chBefore == ',')
						|| (chBefore == ';'))
			{
				// When gzip ends the string, no following character exists to check, so it
				// matches. For example, "deflate, gzip" returns true.
				if (idx < (s.length() - 4)) {
					final char chAfter = s.charAt(idx + 4);

					if ((chAfter == ' ')
								|| (chAfter == '\t')
								|| (chAfter == ',')
								|| (chAfter == ';'))
					{
						return true;
					}
				} else
					return true;
			}
		}

		return false;
	}
}
