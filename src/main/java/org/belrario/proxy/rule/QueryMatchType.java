/*
 * Lists the ways a rule can compare a request's query string, including Ignored and negated forms.
 * Each constant holds its XML name, a debug label and a readable phrase. fromXmlValue resolves
 * query-type text through a static map filled from values(), and a missing attribute means
 * Contains.
 */
package org.belrario.proxy.rule;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum QueryMatchType {
	Ignored(null) {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			// The label is "-", which differs from PathMatchType's "-p-" for Ignored.
			return "-";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "query ignored";
		}
	},
	Regexp("regexp") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "regexp{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "query matches regexp: " + requestInfo;
		}
	},
	NotRegexp("not-regexp") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "not-regexp{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "query does not match regexp: " + requestInfo;
		}
	},
	Contains("contains") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "contains{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "query contains: " + requestInfo;
		}
	},
	NotContains("not-contains") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "not-contains{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "query does not contain: " + requestInfo;
		}
	};
	
	public final @Nullable String xmlName;
	
	private QueryMatchType(@Nullable String xmlName) {
		this.xmlName = xmlName;
	}
	
	//-------------
	
	@NotNull
	abstract public String debugDescription(@Nullable String requestInfo);
	
	@NotNull
	abstract public String userDescription(@Nullable String requestInfo);
	
	//-------------
	
	private static final Map<String, QueryMatchType> xmlMap = new HashMap<String, QueryMatchType>();
	static {
		// Ignored's null xmlName becomes a null key in the HashMap.
		for (QueryMatchType t : QueryMatchType.values()) {
			xmlMap.put(t.xmlName, t);
		}
	}
	/**
	 * A null attribute gives Contains without a map lookup, so Ignored is never returned. Only the
	 * exact names "regexp", "not-regexp", "contains" and "not-contains" resolve. Any other text,
	 * such as "Contains", throws IllegalArgumentException.
	 */
	public static QueryMatchType fromXmlValue(@Nullable String xmlName) throws IllegalArgumentException {
		if (xmlName == null) {
			return Contains;
		}
		QueryMatchType t = xmlMap.get(xmlName);
		if (t != null) {
			return t;
		}
		
		throw new IllegalArgumentException("Invalid query-type='" + xmlName + "'");
	}
}
