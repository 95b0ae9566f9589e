/*
 * Builds HTML attribute values and escaped text, either as new strings or appended to a
 * StringBuilder. The quoting methods leave a value bare when it holds only ASCII letters, digits,
 * '.', '-' and '_', and otherwise wrap it in single quotes. Every path that rewrites characters
 * goes through add, which turns markup characters and anything below 32 or above 255 into
 * entities.
 */
package org.eldalix.runtime.html;

import org.jetbrains.annotations.Nullable;

public class HtmlAttr {
	/**
	 * Returns '' for null or empty, the value itself when needsQuoting is false, and otherwise the
	 * quoted builder form; for example a b gives 'a b' and x'y gives 'x&#39;y'.
	 */
	public static String quoted(@Nullable String value) {
		if (value == null || value.isEmpty()) {
			return "''";
		} else if (!needsQuoting(value)) { 
			return value;
		}
		int len = value.length();
		// extra room for the quotes
		StringBuilder sb = new StringBuilder(len + 6);
		quoted(sb, value);
		return sb.toString();
	}
	/**
	 * Unlike quoted, this wraps even plain values, so abc gives 'abc'.
	 */
	public static String forceQuoted(@Nullable String value) {
		if (value == null || value.isEmpty())
			return "''";

		int len = value.length();
		StringBuilder sb = new StringBuilder(len + 6);
		sb.append('\'');
		add(sb, value, false);
		sb.append('\'');
		return sb.toString();
	}
	/**
	 * Null gives an empty string; an empty value reaches the builder overload, which appends
	 * nothing, so it also yields an empty string.
	 */
	public static String escape(@Nullable String value) {
		if (value == null)
			return "";

		else if (!needsEscaping(value)) 
			return value;

		int len = value.length();
		StringBuilder sb = new StringBuilder(len + 6);
		escape(sb, value);
		return sb.toString();
	}
	public static void escape(StringBuilder sb, @Nullable String value) {
		if (value == null || value.isEmpty()) 
			return;

		else if (!needsEscaping(value)) { 
			sb.append(value);
			return;
		}

		add(sb, value, true);
	}
	public static void quoted(StringBuilder sb, @Nullable String value) {
		if (value == null || value.isEmpty()) {
			sb.append("''");

		} else if (!needsQuoting(value)) { 
			sb.append(value);
		} else {
			sb.ensureCapacity(sb.length() + value.length() + 6);
			sb.append('\'');
			add(sb, value, false);
			sb.append('\'');
		}
	}
	public static boolean needsQuoting(@Nullable String value) {
		if (value == null)
			return true;

		int len = value.length();
		if (len == 0)
			return true;

		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			if (
					(ch < '0' || ch > '9') && 
					(ch < 'a' || ch > 'z') &&
					(ch < 'A' || ch > 'Z') &&
					ch != '.' &&
					ch != '-' &&
					ch != '_')
				return true;
		}
		return false;
	}
	public static boolean needsEscaping(@Nullable String value) {
		if (value == null)
			return true;

		int len = value.length();
		if (len == 0)
			return true;

		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\"':
			case '<':
			case '>':
			case '&':
			case '\'':
			case 127:
				return true;
			default:
				if (ch < 32 || ch > 255)
					return true;
			}
		}
		return false;
	}

	/**
	 * Double quotes stay raw when escapeDoubleQuote is false, which the single-quoted callers use
	 * because a raw " cannot end a single-quoted value; a tab (9) becomes &#9;.
	 */
	private static void add(StringBuilder sb, @Nullable String value, boolean escapeDoubleQuote) {
		int len = value.length();
		sb.ensureCapacity(sb.length() + len);
		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\"':
				if (escapeDoubleQuote)
					sb.append("&#34;");
				else
					sb.append(ch);
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				if (ch > 255 || ch < 32) {
					sb.append('&');
					sb.append('#');
					sb.append(Integer.toString(ch));
					sb.append(';');
				} else
					sb.append(ch);
				break;
			}
		}
	}
}
