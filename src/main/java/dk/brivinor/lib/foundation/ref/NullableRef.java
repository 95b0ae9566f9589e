/*
 * Mutable holder for one possibly-null value, readable through ReadonlyRef; get and set read and
 * write the single volatile field directly, with no locking or compare step.
 */
package dk.brivinor.lib.foundation.ref;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one value that may be null; NuaRef{-} is printed when empty.
 */
public class NullableRef<T> implements ReadonlyRef<T> {
    
    /**
     * Volatile so a value set on one thread is seen by get on another thread.
     */
    protected volatile @Nullable T obj;


    public NullableRef() {
    }


    public NullableRef(final @Nullable T obj) {
        this.obj = obj;
    }


    @Override
    public @Nullable T get() {
        return obj;
    }


    public void set(final @Nullable T ref) {
        obj = ref;
    }
    
    
    @Override
    public String toString() {
        if (obj == null) {
            return "NuaRef{-}";
        }
        return "NuaRef{" + obj.toString() + "}";
    }

}
