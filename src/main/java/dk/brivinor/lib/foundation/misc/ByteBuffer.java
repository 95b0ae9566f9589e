package dk.brivinor.lib.foundation.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ByteBuffer {

    private byte[] array;
    private int    count;

    private static final char[] lcHexChars = "0123456789abcdef".toCharArray();

    public ByteBuffer(int cap) {
        array = new byte[cap];
    }

    /**
     * The length is the number of bytes which have been appended to the buffer.
     */
    public int length() {
        return count;
    }

    /**
     * The capacity is the number of bytes which can be appended before the underlying byte array must be reallocated.
     */
    public int capacity() {
        return array.length;
    }

    /**
     * Ensures that the capacity of this buffer is at least equal to the specified minimum.
     * If the current capacity is less than the argument, then a new internal array is allocated with greater capacity.
     * Therefore, the capacity of the buffer is always equal to or greater than the least allowed capacity.
     */
    public void ensureCapacity(int minimumCapacity) {
        if (minimumCapacity <= array.length)
            return;
        int cp = Math.max(minimumCapacity, (count + 1) * 2);
        byte[] tmp = new byte[cp];
        System.arraycopy(array, 0, tmp, 0, count);
        array = tmp;
    }

    /**
     * Ensure that that the last line of output terminates with a newline.
     */
    public void ensureLastLineEndsWithNewline() {
        if (count == 0)
            return;
        if (array[count-1] != '\n')
            append('\n');
    }

    /**
     * Attempts to reduce storage used for the internal byte array.
     * If the length of the internal buffer is less than the capacity of the buffer, the array is reallocated.
     */
    public void trimToSize() {
        if (count == array.length)
            return;
        byte[] tmp = new byte[count];
        System.arraycopy(array, 0, tmp, 0, count);
        array = tmp;
    }

    /**
     * Sets the length of this buffer.
     * If the newLength argument is less than the current length, the length is set
     * to the length argument. If the length argument is greater than the current length,
     * enough extra nul bytes are appended so that the length becomes the newLength argument.
     */
    public void setLength(int newLength) {
        if (newLength < 0)
            throw new ArrayIndexOutOfBoundsException(newLength);
        if (newLength > array.length)
            ensureCapacity(newLength);
        if (count < newLength) {
            while (count < newLength)
                array[count++] = '\u0000';
        } else {
            count = newLength;
        }
    }

    /**
     * Returns a byte the specified position in this buffer.
     * 
     * The index argument is the byte position.
     * 
     * The byte is returned.
     */
    public byte byteAt(int index) {
        if ((index < 0) || (index >= count))
            throw new ArrayIndexOutOfBoundsException(index);
        return array[index];
    }

    /**
     * Returns the last byte in this buffer.
     */
    public byte lastByte() {
        if (count == 0)
            throw new ArrayIndexOutOfBoundsException(0);
        return array[count-1];
    }

    public void writeTo(@NotNull OutputStream os) throws IOException {
        if (count > 0) {
            os.write(array, 0, count);
        }
    }

    /**
     * Reads the stream to its end, one byte at a time, appending the data to the buffer.
     */
    public void readFully(@NotNull InputStream is) throws IOException {
        int x;
        while ((x = is.read()) >= 0) {
            if (count >= array.length) {
                ensureCapacity(count+1);
            }
            array[count++] = (byte)x;
        }
    }

    /**
     * Copies <tt>srcEnd-srcBegin</tt> bytes from this buffer into the
     * destination byte array <tt>dst</tt>. The first byte to be copied is at
     * index <tt>srcBegin</tt>; the last byte to be copied is at index <tt>srcEnd-1</tt>
     * (thus the total number of bytes to be copied is <tt>srcEnd-srcBegin</tt>).
     * The bytes are copied into the subarray of <tt>dst</tt> starting at index
     * <tt>dstBegin</tt> and ending at index: <tt>dstBegin + (srcEnd-srcBegin) - 1</tt>
     */
    public void getBytes(int srcBegin, int srcEnd, @NotNull byte[] dst, int dstBegin) {
        if (srcBegin < 0)
            throw new ArrayIndexOutOfBoundsException(srcBegin);
        if ((srcEnd < 0) || (srcEnd > count))
            throw new ArrayIndexOutOfBoundsException(srcEnd);
        if (srcBegin > srcEnd)
            throw new ArrayIndexOutOfBoundsException("srcBegin > srcEnd");
        System.arraycopy(array, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }

    /**
     * Sets the byte at the specified index to c.
     * 
     * This buffer is not extended.
     * 
     * The index argument is the byte position, and must be 0 <= index < length
     */
    public void setByteAt(int index, int c) {
        if ((index < 0) || (index >= count))
            throw new ArrayIndexOutOfBoundsException(index);
        array[index] = (byte)c;
    }

    /**
     * Appends a raw byte array to the buffer.
     *
     * Returns this buffer.
     */
    public ByteBuffer append(@NotNull byte[] data) {
        ensureCapacity(count+data.length);
        System.arraycopy(data, 0, array, count, data.length);
        count += data.length;
        return this;
    }

    public ByteBuffer append(@NotNull byte[] data, int offset, int len) {
        ensureCapacity(count+len);
        System.arraycopy(data, offset, array, count, len);
        count += len;
        return this;
    }

    /**
     * Appends the Latin-1 representation of the argument to the buffer.
     *
     * Characters above U+00FF are written as '?'.
     */
    @NotNull
    public ByteBuffer appendLatin1(@NotNull String s) {
        if (s == null)
            return this;
        final int len = s.length();
        ensureCapacity(count+len);
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch > 0xff) {
                ch = '?';
            }
            array[count++] = (byte)ch;
        }
        return this;
    }

    /**
     * Appends the UTF-8 representation of the argument to the buffer.
     *
     * The argument is appended into the sequence, encoded as UTF-8.
     */
    @NotNull
    public ByteBuffer appendUtf8(@NotNull String s) {
        if (s == null)
            return this;
        return appendUtf8(s, 0, s.length());
    }

    @NotNull
    public ByteBuffer appendUtf8(@NotNull String s, int offset, int len) {
        if ((s == null) || (len <= 0))
            return this;

        // First calculate how much space the encoded characters will need at most; a surrogate pair
        // is counted as 6 bytes, 2 more than its encoding takes.
        int minSize = count; // Bottom line.
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(offset+i);
            if (ch < 0x80)
                minSize++;
            else if (ch < 0x800)
                minSize += 2;
            else if (ch < 0x10000)
                minSize += 3;
            else
                minSize += 4;
        }
        ensureCapacity(minSize);

        // Simple: ASCII, 2 byte UTF-8, 3 byte UTF-8, 4 byte UTF-8.
        for (int i = 0; i < len; i++) {
            int ch = s.charAt(offset+i);
            // A surrogate pair inside the range is one character of the 4-byte form.
            if (Character.isHighSurrogate((char)ch) && i + 1 < len && Character.isLowSurrogate(s.charAt(offset+i+1)))
                ch = Character.toCodePoint((char)ch, s.charAt(offset + ++i));
            if (ch < 0x80)
                array[count++] = (byte)ch;
            else {
                if (ch < 0x800) { // 2-byte encoding.
                    array[count++] = (byte)(0xc0|(ch>>6));
                    array[count++] = (byte)(0x80|(ch&0x3f));
                } else if (ch < 0x10000) { // 3-byte encoding.
                    array[count++] = (byte)(0xe0|(ch>>12));
                    array[count++] = (byte)(0x80|((ch>>6)&0x3f));
                    array[count++] = (byte)(0x80|(ch&0x3f));
                } else {
                    array[count++] = (byte)(0xf0|(ch>>18));
                    array[count++] = (byte)(0x80|((ch>>12)&0x3f));
                    array[count++] = (byte)(0x80|((ch>>6)&0x3f));
                    array[count++] = (byte)(0x80|(ch&0x3f));
                }
            }
        }
        return this;
    }

    /**
     * Appends the low 8 bits of the argument as a single byte.
     */
    @NotNull
    public ByteBuffer append(int i) {
        if (count == array.length) {
            ensureCapacity(count+1);
        }
        array[count++] = (byte)i;
        return this;
    }

    @NotNull
    public byte[] toBytes() {
        if (count == array.length)
            return array;
        byte[] b = new byte[count];
        System.arraycopy(array, 0, b, 0, count);
        return b;
    }

    @NotNull
    public String toString(@NotNull String encoding) throws UnsupportedEncodingException {
        return new String(array, 0, count, encoding);
    }

    @NotNull
    public String toString(int start, int end, @NotNull String encoding) throws UnsupportedEncodingException {
        return new String(array, start, end-start, encoding);
    }

    /**
     * Clears the buffer.
     * Does not deallocate the internal byte[] array.
     */
    public void clear() {
        count = 0;
    }

    @NotNull
    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (sb.length() > 0)
                sb.append(", ");
            final int ch = (array[i]&0xff);
            sb.append(ch);
            if ((ch > 32) && (ch <= 255)) {
                sb.append("=");
                sb.append((char)ch);
            }
        }
        return sb.toString();
    }

    /**
     * Creates an unsigned string representation of a byte array.
     */
    @NotNull
    public static String toUnsignedString(@Nullable byte[] b) {
        if (b == null)
            return "null";
        if (b.length == 0)
            return "[]";
        StringBuilder sb = new StringBuilder(3 + 3 * b.length);
        sb.append("[");
        for (int i = 0; i < b.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(b[i]&0xff);
        }
        sb.append("]");
        return sb.toString();
    }

    public static void toUnsignedString(@NotNull StringBuilder sb, @Nullable byte[] b) {
        if (b == null) {
            sb.append("null");
            return;
        }
        sb.append("[");
        for (int i = 0; i < b.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(b[i]&0xff);
        }
        sb.append("]");
    }

    /**
     * Creates a string representation of a byte array (in hex format), without separators.
     */
    @NotNull
    public static String toHexString(@Nullable byte[] b) {
        if ((b == null) || (b.length == 0))
            return "";
        StringBuilder sb = new StringBuilder(b.length * 2);
        toHexString(sb, b, 0, b.length);
        return sb.toString();
    }

    public static void toHexString(@NotNull StringBuilder sb, @Nullable byte[] b) {
        toHexString(sb, b, 0, b == null ? 0 : b.length);
    }

    public static void toHexString(@NotNull StringBuilder sb, @Nullable byte[] b, int pos, int len) {
        if ((b == null) || (b.length == 0)) {
            sb.append("");
            return;
        }
        while (len > 0) {
            len--;
            int v = b[pos++]; // Right side auto-promotes to int.
            sb.append(lcHexChars[(v>>>4)&0xf]);
            sb.append(lcHexChars[v&0xf]);
        }
    }

    /**
     * Creates a string representation of a byte array (in hex format), each byte is separated by ", ".
     */
    public static String toVerboseHexString(@Nullable byte[] b) {
        if (b == null)
            return "null";
        StringBuilder sb = new StringBuilder(b.length*3+2);
        toVerboseHexString(sb, b, 0, b.length);
        return sb.toString();
    }

    public static void toVerboseHexString(@NotNull StringBuilder sb, @Nullable byte[] b) {
        toVerboseHexString(sb, b, 0, b == null ? 0 : b.length);
    }

    public static void toVerboseHexString(@NotNull StringBuilder sb, @Nullable byte[] b, int pos, int len) {
        if (b == null) {
            sb.append("null");
            return;
        }
        sb.append("[");
        for (int i = 0; i < len; i++) {
            if (i > 0)
                sb.append(", ");
            int v = b[pos++]; // Right side auto-promotes to int.
            sb.append(lcHexChars[(v>>>4)&0xf]);
            sb.append(lcHexChars[v&0xf]);
        }
        sb.append("]");
    }
}
