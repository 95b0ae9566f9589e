/*
 * Decodes the ASCII form of an internationalized domain label back to Unicode, using the
 * Bootstring algorithm with the Punycode parameters below. decode copies the basic chars before
 * the last '-', then reads each variable-length base-36 integer. codepoint2digit maps each char to
 * a digit, and adapt recomputes the bias after every insertion. Malformed or overflowing input
 * raises PunycodeException. main decodes each argument by hand, stripping an "xn--" prefix first.
 */
package org.belrario.proxy.proxyRequest.keyword;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

public class Punycode {
    // These parameters are protocol constants.
    static final int   TMIN=         1;
    static final int   TMAX=        26;
    static final int   BASE=        36;
    static final int   INITIAL_N=   128;
    static final int   INITIAL_BIAS= 72;
    static final int   DAMP=        700;
    static final int   SKEW=        38;

    public static void main(String[] args) {
        for (String s : args) {
            System.err.println("Input:   '" + s + "'");
            try {
                if (s.startsWith("xn--")) {
                    s = s.substring(4);
                }
                System.err.println("Decoded: '" + decode(s) + "'");
            } catch (Exception ex) {
                System.err.println("Failed decoding: " + ExceptionUtils.getExMsg(ex));
                ex.printStackTrace();
            }
            
        }
    }

    // Converts a Punycode string of ASCII-only symbols to a string of Unicode symbols.

    static String decode(String s)
            throws PunycodeException {
        StringBuilder sb = new StringBuilder(s.length());
        int n = INITIAL_N;
        int i = 0;
        int bias = INITIAL_BIAS;

        // Do we have a delimiter?
        int d = s.lastIndexOf('-');
        // No '-', or one only at index 0, means there is no basic part. Decoding then starts at
        // index 0, where a leading '-' is rejected by codepoint2digit.
        if (d <= 0) {
            d = 0;
        } else {
            for (int index = 0; index < d; index++) {
                char ch = s.charAt(index);
                if (ch >= 0x80) throw new PunycodeException();
                sb.append(ch);
            }
            // Moves past the delimiter to the first encoded digit.
            d++;
        }

        while (d < s.length()) {
            int prev_i = i;
            int w = 1;
            // Reads one generalized integer: each digit adds digit*w to i, and a digit below the
            // threshold t ends it, where t is k-bias clamped to 1..26.
            for (int k = BASE; ; k += BASE) {
                if (d == s.length()) {
                    throw new PunycodeException();
                }
                char ch = s.charAt(d++);
                int digit = codepoint2digit(ch);
                // Keeps i + digit*w within int range before it is added.
                if (digit > (Integer.MAX_VALUE - i) / w) {
                    throw new PunycodeException();
                }

                i += digit * w;
                int t;
                if (k <= bias) {
                    t = TMIN;
                } else if (k >= bias + TMAX) {
                    t = TMAX;
                } else {
                    t = k - bias;
                }
                if (digit < t) {
                    break;
                }
                w *= BASE - t;
            }
            // The count includes the code point about to be inserted. Code points above U+FFFF
            // take two chars, so the count and the insert position are taken in code points.
            int points = sb.codePointCount(0, sb.length()) + 1;
            bias = adapt(i - prev_i, points, prev_i == 0);
            // i/points is how far n advances, and this check keeps n from overflowing.
            if (i / points > Integer.MAX_VALUE - n) {
                throw new PunycodeException();
            }
            n += i / points;
            // The remainder is the insertion index in code points. i is then incremented so the
            // next delta counts from after this insertion.
            i %= points;
            sb.insert(sb.offsetByCodePoints(0, i), Character.toChars(n));
            i++;
        }
        return sb.toString();
    }

    /**
     * Divides delta by 700 on the first call and by 2 otherwise, adds delta/numpoints, then
     * divides by 35 until it is at most 455, adding 36 to k each time. Example: delta 1000,
     * numpoints 2, not first gives 500, then 750, then 21 with k=36, returning 36 + 36*21/59 = 48.
     */
    private static int adapt(int delta, int numpoints, boolean first) {
        if (first) {
            delta /= DAMP;
        } else {
            delta /= 2;
        }

        delta += delta / numpoints;
        int k = 0;
        int threshold = ((BASE - TMIN) * TMAX) / 2;
        while (delta > threshold) {
            delta /= (BASE - TMIN);
            k += BASE;
        }
        return k + (BASE - TMIN + 1) * delta / (delta + SKEW);
    }

    /**
     * Digits '0'–'9' map to 26–35 and letters of either case map to 0–25; any other char throws.
     */
    private static int codepoint2digit(int ch) throws PunycodeException {
        if (ch >= 48 && ch <= 57) {
            return ch - 48 + 26;
        }

        if (ch >= 97 && ch <= 122) {
            return ch - 97;
        }

        if (ch >= 65 && ch <= 90) {
            return ch - 65;
        }

        throw new PunycodeException();
    }

    /**
     * Carries no message; callers only see the type.
     */
    static class PunycodeException extends Exception { }

}
