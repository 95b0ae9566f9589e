/*
 * Read-only view of a holder whose value may be null.
 */
package dk.brivinor.lib.foundation.ref;

import org.jetbrains.annotations.Nullable;

public interface ReadonlyRef<T> {
    @Nullable T get();
    
    String toString();
}
