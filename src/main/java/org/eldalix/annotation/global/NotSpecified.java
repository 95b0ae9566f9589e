package org.eldalix.annotation.global;

/**
 * Marker used as the default when no scope class is specified.
 */
public final class NotSpecified {
}
