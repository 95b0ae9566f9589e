/*
 * Holds named parameters parsed from URL query strings, where each name maps to every value it was
 * given, in arrival order. Callers fill it with addFromQueryString, which can be called more than
 * once and appends to what is already stored. They then read it back through typed getters. The
 * opt getters fall back to a default when a name is absent, and the req getters throw
 * NoSuchParameterException. String, boolean and int getters all read only the first value stored
 * for a name.
 */
package org.belrario.proxy.http.data;

import dk.brivinor.lib.foundation.html.URLUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UrlParams implements Iterable<String> {
	/**
	 * Arrays stored here by addFromQueryString hold at least one non-empty, trimmed value.
	 */
	@NotNull private final Map<String, String[]> args = new HashMap<>();

	public String[] optStringArray(@NotNull String name) {
		return args.get(name);
	}

	public boolean has(String name) {
		return optStringArray(name) != null;
	}

	@Nullable
	public String optString(@NotNull String name, @Nullable String defaultValue) {
		String[] array = optStringArray(name);
		// An empty array can only come from elsewhere, since parsing never stores one; it is
		// treated like a missing name.
		if (array == null || array.length == 0)
			return defaultValue;

		return array[0];
	}

	@Nullable
	public String optString(@NotNull String name) {
		return optString(name, null);
	}

	@NotNull
	public String reqString(@NotNull String name) throws NoSuchParameterException {
		String s = optString(name);
		if (s == null)
			throw new NoSuchParameterException(name);
		return s;
	}

	public boolean reqBoolean(@NotNull String name) throws Exception {
		return convertStringToBoolean(reqString(name));
	}

	public boolean optBoolean(@NotNull String name) throws Exception {
		return optBoolean(name, false);
	}

	public boolean optBoolean(@NotNull String name, boolean defaultValue) throws Exception {
		String s = optString(name);
		if (s == null)
			return defaultValue;
		return convertStringToBoolean(s);
	}

	/**
	 * Everything except "0" and any casing of "false" counts as true, so "no" or "off" yield true.
	 */
	private boolean convertStringToBoolean(@Nullable String s) throws Exception {
		return s != null
				&& !"0".equals(s)
				&& !"false".equalsIgnoreCase(s);
	}

	public int reqInt(@NotNull String name) throws Exception {
		return Integer.parseInt(reqString(name));
	}

	/**
	 * Only a missing name gives the default; a present but non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public int optInt(@NotNull String name, int defaultValue) throws Exception {
		String s = optString(name);
		if (s == null)
			return defaultValue;
		return Integer.parseInt(s);
	}

	public boolean isEmpty() {
		return args.isEmpty();
	}

	@Override
	public Iterator<String> iterator() {
		// HashMap key order is unspecified, so names do not come back in query order.
		return args.keySet().iterator();
	}

	public Iterator<String> names() {
		return args.keySet().iterator();
	}

	public void addFromQueryString(@Nullable String qs) throws UnsupportedEncodingException {
		if (qs == null) return;
		// Each pass cuts one '&'-separated pair off the front of qs until it is empty. For example
		// "a=1&a=2&b=&c" stores a as ["1","2"], skips b because its value is empty, and skips c
		// because it has no '='.
		while (qs.length() > 0) {
			int sepIdx = qs.indexOf('&');
			String s = (sepIdx < 0) ? qs : qs.substring(0, sepIdx);
			qs = (sepIdx < 0) ? "" : qs.substring(sepIdx + 1);

			int eq = s.indexOf('=');
			if (eq < 0) continue;

			String name = decodeAndCleanString( s.substring(0, eq));
			String value = decodeAndCleanString(s.substring(eq + 1));
			// The check runs after decoding and trimming, so a value of only spaces is dropped as
			// well.
			if (value.length() == 0) continue;

			String[] newArray;
			String[] oldArray = args.get(name);
			if (oldArray == null) {
				newArray = new String[1];
				newArray[0] = value;
			} else {
				// Repeated names grow the array by one copy per value, which keeps the values in
				// query order.
				newArray = new String[oldArray.length + 1];
				System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
				newArray[oldArray.length] = value;
			}
			args.put(name, newArray);
		}
	}

	private static String decodeAndCleanString(String s) {
		s = URLUtils.decodeURL(s, true);
		s = s.replace('\u00A0',' '); // replace special whitespace
		if (s.indexOf('\r') < 0)
			/* s does not contain \r */
			return s.trim();

		// Sanitize \r => "\r\n" => "\n"
		for (int i = s.length()-2; i >= 0; i--) {
			char ch = s.charAt(i);
			if (ch == '\r') {
				if (s.charAt(i+1) == '\n') {
					s = i > 0 ? s.substring(0, i) + s.substring(i+1) : s.substring(1);
				}
			}
		}
		s = s.replace('\r', '\n').trim();
		return s;
	}

	static class NoSuchParameterException extends Exception {
		NoSuchParameterException() { }
		NoSuchParameterException(String string) { super(string); }
		NoSuchParameterException(String string, Throwable throwable) { super(string, throwable); }
		NoSuchParameterException(Throwable throwable) { super(throwable); }
	}

}
