/*
 * Small runtime check. It round-trips a fixed byte array through the Big5_HKSCS charset, printing
 * the input bytes, the decoded text and the re-encoded bytes, or the exception message if the
 * charset fails. It then checks that a one-element list's stream reports a count of 1.
 */
package org.belrario.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestJava {

    public static void main(String[] args) {
        // Charset test
        {

            StringBuilder sb = new StringBuilder(200);
            sb.append("chars:");
            final byte b[] = new byte[]{(byte)0xB4, (byte)0xA6, (byte)0xC0, (byte)0xED, (byte)0xD6, (byte)0xD0, (byte)0xCE, (byte)0xC4, (byte)0xCE, (byte)0xCA, (byte)0xCC, (byte)0XE2};
            for(int x: b) {
                // Masking undoes sign extension, so a byte of -76 widens to int -76 and prints as
                // 0xB4 instead of a negative value.
                sb.append(String.format("  0x%X", 0xFF & x));
            }
            sb.append("\n");
            try {
                // Convert from bytes to chars
                final String s = new String(b, "Big5_HKSCS");
                sb.append(s);
                // Convert back to bytes from chars
                sb.append("!");
                final byte[] b2 = s.getBytes("Big5_HKSCS");
                for(int x: b2) {
                    sb.append(String.format("  0x%X", 0xFF & x));
                }
                sb.append("\n");
                // Arrays.toString shows the same bytes as signed decimals.
                sb.append("360: ").append(Arrays.toString(b2)).append("\n");
            } catch (Exception ex) {
                sb.append("ex: ").append(ex.getMessage()).append("\n");
            }
            System.err.println(sb.toString());
        }

        // Collections
        {
            List<String> list = new ArrayList<String>();
            list.add("abc");
            if (list.stream().count() != 1) {
                System.err.println("Non-empty list is not non-empty");
            }
        }

    }

    /**
     * Rounds a byte count to the nearest kilobyte: 1536 gives 2 and 1535 gives 1.
     */
    private static long kb(long x) {
        return (x + 512) / 1024;
    }

}
