/*
 * Lists the ways a rule can compare a request path, including negated forms and Ignored. Each
 * constant carries its XML attribute name, a debug label and a readable phrase. A static map built
 * from values() lets fromXmlName turn path-type text into a constant, and a missing attribute
 * means StartsWith.
 */
package org.belrario.proxy.rule;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PathMatchType {
	Ignored(null) {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "-p-";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path ignored";
		}
	},
	NotRegexp("not-regexp") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "not-regexp{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path does not match regexp: " + requestInfo;
		}
	},
	NotContains("not-contains") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "not-contains{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path does not contain: " + requestInfo;
		}
	},
	Contains("contains") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "contains{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path contains: " + requestInfo;
		}
	},
	EndsWith("ends-with") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			// EndsWith and StartsWith use the short debug labels "ew" and "sw" rather than their
			// XML names.
			return "ew{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path ends with: " + requestInfo;
		}
	},
	Regexp("regexp") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "regexp{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path matches regexp: " + requestInfo;
		}
	},
	StartsWith("starts-with") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "sw{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path starts with: " + requestInfo;
		}
	},
	NotIs("not-is") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "not-is{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path is not: " + requestInfo;
		}
	},
	Is("is") {
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "is{" + requestInfo + "}";
		}
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "path is: " + requestInfo;
		}
	};
	
	/**
	 * Only Ignored has a null name, so it goes into xmlMap under a null key, which HashMap
	 * permits.
	 */
	public final @Nullable String xmlName;
	
	private PathMatchType(@Nullable String xmlName) {
		this.xmlName = xmlName;
	}
	
	//-------------
	
	@NotNull
	abstract public String debugDescription(@Nullable String requestInfo);
	
	@NotNull
	abstract public String userDescription(@Nullable String requestInfo);
	
	//-------------
	
	private static final Map<String, PathMatchType> xmlMap = new HashMap<String, PathMatchType>();
	static {
		// Runs once at class load, after all constants exist. Every non-null xmlName is distinct,
		// so no entry overwrites another.
		for (PathMatchType t : PathMatchType.values()) {
			xmlMap.put(t.xmlName, t);
		}
	}
	/**
	 * A null name returns StartsWith before the map is consulted, so this method never returns
	 * Ignored. Lookup is exact and case-sensitive, and an unknown name such as "ends_with" throws
	 * IllegalArgumentException quoting it.
	 */
	public static PathMatchType fromXmlName(@Nullable String xmlName) throws IllegalArgumentException {
		if (xmlName == null) {
			return StartsWith;
		}
		PathMatchType t = xmlMap.get(xmlName);
		if (t != null) {
			return t;
		}
		
		throw new IllegalArgumentException("Invalid path-type='" + xmlName + "'");
	}
}
