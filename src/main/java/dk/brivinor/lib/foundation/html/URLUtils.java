/*
 * URL percent-encoding helpers. decodeURL expands '+', %XX and %uXXXX escapes and can reinterpret
 * decoded high bytes as UTF-8. encodeURL keeps letters, digits, '_', '-' and '.' and writes every
 * other character as UTF-8 bytes in %XX form. dehex and tohex convert single hex digits for both
 * directions.
 */
package dk.brivinor.lib.foundation.html;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.net.URLEncoder;

public class URLUtils {

	public static String decodeURL(final String s, final boolean decodeUtf8) {
		if (s == null)
			return null;

		final StringBuilder sb = new StringBuilder();

		char ch;
		boolean hasDouble8 = false;
		boolean has16 = false;
		boolean prevWas8 = false;
		boolean hasSimple8 = false;

		// Three flags feed the final UTF-8 step: has16 marks any %u escape, and hasDouble8 marks
		// two %XX bytes of 128 or more in a row.
		for (int i = 0, len = s.length(); i < len; i++) {
			ch = s.charAt(i);

			if (ch == '+') {
				sb.append(' ');
				prevWas8 = false;
			} else if ((ch == '%') && ((i + 5) < len) && (s.charAt(i + 1) == 'u')) {
				// dehex returns -1 for a non-hex digit, and the shift keeps it negative (-1 << 12
				// is -4096), so the check below rejects it. An example escape is %u00E9, which
				// gives é.
				final int i1 = dehex(s.charAt(i + 2)) << 12;
				final int i2 = dehex(s.charAt(i + 3)) << 8;
				final int i3 = dehex(s.charAt(i + 4)) << 4;
				final int i4 = dehex(s.charAt(i + 5));

				if ((i1 >= 0) && (i2 >= 0) && (i3 >= 0) && (i4 >= 0)) {
					sb.append((char) (i1 | i2 | i3 | i4));
					i += 5;
					has16 = true;
				} else
					sb.append(ch);

				prevWas8 = false;
			} else if ((ch == '%') && ((i + 2) < len)) {
				int i1 = dehex(s.charAt(i + 1)) << 4;
				int i2 = dehex(s.charAt(i + 2));

				if ((i1 >= 0) && (i2 >= 0)) {
					ch = (char) (i1 | i2);

					// A decoded line feed directly after a carriage return replaces it, so %0D%0A
					// yields a single \n.
					if ((ch == '\n') && (sb.length() > 0) && (sb.charAt(sb.length() - 1) == '\r')) {
						sb.setLength(sb.length() - 1);
					}

					sb.append(ch);
					i += 2;
					hasSimple8 |= (ch >= 128);

					if (ch >= 128) {
						// Consecutive high bytes suggest a multi-byte UTF-8 sequence. For example,
						// %C3%A9 sets hasDouble8.
						hasDouble8 |= prevWas8;
						prevWas8 = true;
					} else {
						prevWas8 = false;
					}
				} else {
					sb.append(ch);
					prevWas8 = false;
				}
			} else {
				sb.append(ch);
				prevWas8 = false;
			}
		}

		// Each char is taken back to its low byte, so %C3%A9 becomes bytes C3 A9, which decode to
		// é. This step is skipped after any %u escape, because those chars do not fit in one byte.
		if (decodeUtf8 && hasDouble8 && !has16) {
			try {
				final int len = sb.length();
				final byte[] b = new byte[len];

				for (int i = 0; i < len; i++) {
					b[i] = (byte) sb.charAt(i);
				}

				return new String(b, "UTF-8");
			} catch (final Exception ex) { // utf-8 not supported... now what?
			}
		}

		return sb.toString();
	}

	public static String encodeURL(final String s) {
		// Unlike decodeURL, a null input yields an empty string rather than null.
		if (s == null)
			return "";

		// When nothing needs escaping, the same string instance is returned without copying.
		if (!needUrlEncode(s))
			return s;

		final int len = s.length();
		final StringBuilder sb = new StringBuilder(len + 25);

		for (int i = 0; i < len; i++) {
			final char ch = s.charAt(i);

			if ((ch == '_') || (ch == '-') || (ch == '.') || ((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))) {
				sb.append(ch);
			} else if (ch <= 0x7F) {
				sb.append('%');
				sb.append(tohex(ch >> 4));
				sb.append(tohex(ch));
			} else if (ch <= 0x7FF) {
				// Two-byte UTF-8 form. For é (U+00E9), the first digit is C | 0 and the second is
				// 3, giving %C3, then %A9.
				sb.append('%');
				sb.append(tohex(0xC | ((ch >> 10) & 0x1)));
				sb.append(tohex(ch >> 6));
				sb.append('%');
				sb.append(tohex(0x8 | ((ch >> 4) & 0x3)));
				sb.append(tohex(ch));
			} else if (!Character.isSurrogate(ch)) {
				// Three-byte UTF-8 form. For € (U+20AC), this writes %E2, then %82, then %AC.
				sb.append('%');
				sb.append(tohex(0x0E));
				sb.append(tohex(ch >> 12));
				sb.append('%');
				sb.append(tohex(0x8 | ((ch >> 10) & 0x3)));
				sb.append(tohex(ch >> 6));
				sb.append('%');
				sb.append(tohex(0x8 | ((ch >> 4) & 0x3)));
				sb.append(tohex(ch));
			} else {
				// A surrogate pair is encoded as one character, e.g. U+1F600 becomes "%F0%9F%98%80".
				final int n = Character.charCount(s.codePointAt(i));
				try {
					sb.append(URLEncoder.encode(s.substring(i , i + n), "UTF-8"));
					i += n - 1;
				} catch (final Exception ex) {
					System.err.println("URLEncoder charset: " + ExceptionUtils.getExMsg(ex));
				}
			}
		}

		return sb.toString();
	}

	private static boolean needUrlEncode(final String s) {
		for (int i = 0, len = s.length(); i < len; i++) {
			final char ch = s.charAt(i);

			if ((ch != '_') && (ch != '-') && (ch != '.') && ((ch < '0') || (ch > '9')) && ((ch < 'A') || (ch > 'Z')) && ((ch < 'a') || (ch > 'z')))
				return true;
		}

		return false;
	}

	/**
	 * Only the low four bits are used, so callers may pass shifted values without masking them.
	 */
	private static char tohex(int i) {
		i = (i & 0xF);
		return (i < 10) ? ((char) ('0' + i)) : ((char) ('A' + i - 10));
	}

	private static int dehex(final char c) {
		if ((c >= '0') && (c <= '9'))
			return (c - '0');
		if ((c >= 'a') && (c <= 'f'))
			return ((c - 'a') + 10);
		if ((c >= 'A') && (c <= 'F'))
			return ((c - 'A') + 10);

		return -1;
	}
}
