/*
 * Mutable holder of one object reference, exposed read-only through ReadonlyRef while set swaps
 * the held object in place.
 */
package dk.brivinor.lib.foundation.ref;

import org.jetbrains.annotations.NotNull;

public final class FatRef<T> implements ReadonlyRef<T> {

    //
    //-------------------------------------{  Variables  }-----------------
    //

    /**Object of reference.*/
    @NotNull
    protected volatile T obj;


    //
    //-------------------------------------{  Constructors  }--------------
    //

    public FatRef() {
        super();
    }

    /**Init.*/
    public FatRef(@NotNull T obj) {
        super();

        this.obj = obj;
    }


    //
    //-------------------------------------{  Public Interface  }----------
    //

    /**Get Ref.*/
    @NotNull
    public T get() {
        return  obj;
    }


    /**Set Ref.*/
    public void set(@NotNull T ref) {
        // The field is volatile, so an object stored here becomes visible to get calls made
        // afterwards on other threads, without extra locking.
        obj = ref;
    }


    //------------------------------------------{  Internal  }------------

    public String toString()        { return "FatRef{"+ obj.toString()+ '}'; }

}
