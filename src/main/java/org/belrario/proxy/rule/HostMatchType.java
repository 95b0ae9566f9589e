/*
 * Lists the ways a rule's host is matched, each giving a short debug text and a user-facing text
 * for the host value. The value is parsed from the XML host-type attribute.
 */
package org.belrario.proxy.rule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum HostMatchType {

    /**
     * Declaration order ranks rules: when priorities tie, AbstractRule.compareTo sorts a rule with
     * a later constant first, so Is beats Domain, Regexp and Ignored.
     */
    Ignored {
        @Override
        public String debugDescription(@Nullable String value) {
            return "-";
        }
        @Override
        public String userDescription(@Nullable String value) {
            return "host ignored";
        }
    },
    Regexp {
        @Override
        public String debugDescription(@Nullable String value) {
            return "regexp{" + value + "}";
        }
        @Override
        public String userDescription(@Nullable String value) {
            return "host matches regexp: " + value;
        }
    },
    Domain {
        @Override
        public String debugDescription(@Nullable String value) {
            // AbstractRule strips "*." from the host for this type, so it is added back here.
            return "*." + value;
        }
        @Override
        public String userDescription(@Nullable String value) {
            return "host is in domain: " + value;
        }
    },
    Is {
        @Override
        public String debugDescription(@Nullable String value) {
            return value;
        }
        @Override
        public String userDescription(@Nullable String value) {
            return "host is: " + value;
        }
    },

    ;

    public abstract String debugDescription(@Nullable String value);

    public abstract String userDescription(@Nullable String value);

    @NotNull
    public static HostMatchType fromXmlValue(@Nullable String v) throws IllegalArgumentException {
        // With no host-type the host must match exactly; a host starting with "*." never reaches
        // here, because AbstractRule sets Domain itself.
        if (v == null)
            return Is;
        if (v.equals("regexp"))
            return Regexp;
        if (v.equals("domain"))
            return Domain;
        if (v.equals("is"))
            return Is;
        throw new IllegalArgumentException("Invalid host-type='" + v + "'");
    }
}
