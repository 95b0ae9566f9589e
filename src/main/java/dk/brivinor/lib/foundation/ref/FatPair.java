package dk.brivinor.lib.foundation.ref;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable pair of two non-null values.
 */
public final class FatPair<A, B> {

    @NotNull public final A a;
    @NotNull public final B b;

    public FatPair(@NotNull A a, @NotNull B b) {
        this.a = a;
        this.b = b;
    }

}
