package dk.brivinor.lib.foundation.misc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class ArrayUtils {

    /**
     * These arrays have zero length, so one shared instance can be handed out without copying.
     */
    public static final Object[] emptyObjectArray = new Object[0];
    public static final boolean[] emptyBooleanArray = new boolean[0];
    public static final byte[] emptyByteArray = new byte[0];
    public static final char[] emptyCharArray = new char[0];
    public static final short[] emptyShortArray = new short[0];
    public static final int[] emptyIntArray = new int[0];
    public static final long[] emptyLongArray = new long[0];
    public static final String[] emptyStringArray = new String[0];
    public static final byte[][] emptyByteArrayArray = new byte[0][];

    /**
     * Concatenates two string arrays.  Allocates and populates a new destination array
     * when both arrays are non-empty; otherwise the other argument is returned as is.
     * It is safe to pass null as an argument.
     */
    @Nullable
    public static String[] concat(@Nullable String[] a, @Nullable String... b) {
        // When either side is null or empty, the other array itself is returned, not a copy, so
        // later writes to the result also change the caller's array. The result is null only when
        // both are null or empty.
        if ((a == null) || (a.length == 0))
            return b;
        if ((b == null) || (b.length == 0))
            return a;
        // Example: {"x"} and {"y","z"} give a new array {"x","y","z"} of length 3.
        String[] c = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Nullable
    public static String[] concat(@Nullable String a, @Nullable String... b) {
        // A null string is still stored as element 0, so the result is never null here.
        if ((b == null) || (b.length == 0))
            return new String[] { a };
        String[] c = new String[1+b.length];
        c[0] = a;
        System.arraycopy(b, 0, c, 1, b.length);
        return c;
    }

    /**
     * Reallocates an array with a new size, and copies the contents
     * of the old array to the new array.
     *
     * @param oldArray  the old array, to be reallocated.
     * @param newSize   the new array size.
     * @return          A new array with the same contents.
     */
    @NotNull
    public static boolean[] realloc(@Nullable boolean[] oldArray, int newSize) {
        // A negative newSize throws NegativeArraySizeException. Shrinking truncates: {1,2,3} to
        // size 2 gives {1,2}. Growing pads with defaults: {1,2} to size 4 gives {1,2,0,0}.
        boolean[] newArray = new boolean[newSize];
        if ((oldArray != null) && (oldArray.length > 0)) {
            System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
        }
        return newArray;
    }

    @NotNull
    public static int[] realloc(@Nullable int[] oldArray, int newSize) {
        int[] newArray = new int[newSize];
        if ((oldArray != null) && (oldArray.length > 0)) {
            System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
        }
        return newArray;
    }
    
    @NotNull
    public static long[] realloc(@Nullable long[] oldArray, int newSize) {
        long[] newArray = new long[newSize];
        if ((oldArray != null) && (oldArray.length > 0)) {
            System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
        }
        return newArray;
    }

    @NotNull
    public static String[] realloc(@Nullable String[] oldArray, int newSize) {
        String[] newArray = new String[newSize];
        if ((oldArray != null) && (oldArray.length > 0)) {
            System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
        }
        return newArray;
    }
}
