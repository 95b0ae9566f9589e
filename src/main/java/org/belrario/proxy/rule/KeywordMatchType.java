/*
 * Lists the ways a keyword rule can compare its keyword. Each constant gives a short debug label
 * and a readable phrase, and fromXmlValue turns keyword-type attribute text into a constant.
 */
package org.belrario.proxy.rule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum KeywordMatchType {
	Regexp {
		@Override
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			// requestInfo is concatenated as-is, so a null value prints as "regexp{null}".
			return "regexp{" + requestInfo + "}";
		}
		@Override
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "query matches regexp: " + requestInfo;
		}
	},
	StartsWith {
		@Override
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "starts-with{" + requestInfo + "}";
		}
		@Override
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "keyword starts with: " + requestInfo;
		}
	},
	Is {
		@Override
		@NotNull
		public String debugDescription(@Nullable String requestInfo) {
			return "is{" + requestInfo + "}";
		}
		@Override
		@NotNull
		public String userDescription(@Nullable String requestInfo) {
			return "keyword is: " + requestInfo;
		}
	};
	
	@NotNull
	abstract public String debugDescription(@Nullable String requestInfo);
	
	@NotNull
	abstract public String userDescription(@Nullable String requestInfo);
	
	/**
	 * A null attribute defaults to Is. Any other text must exactly equal "is", "regexp" or
	 * "starts-with", and the check is case-sensitive. Anything else, such as "Is", throws
	 * IllegalArgumentException quoting the value.
	 */
	public static KeywordMatchType fromXmlValue(@Nullable String v) throws IllegalArgumentException {
		if (v == null) {
			return Is;
		}
		if (v.equals("is")) {
			return Is;
		} else if (v.equals("regexp")) {
			return Regexp;
		} else if (v.equals("starts-with")) {
			return StartsWith;
		} else {
			throw new IllegalArgumentException("Invalid keyword-type='" + v + "'");
		}
	}
}
