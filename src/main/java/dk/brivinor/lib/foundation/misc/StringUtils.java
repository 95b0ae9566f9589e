package dk.brivinor.lib.foundation.misc;

import dk.brivinor.lib.foundation.ref.FatPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String manipulation methods.
 *
 * Unless otherwise indicated, all methods treat Java `null` references as just
 * another String value.
 *
 * Methods declared as @NotNull can be combined (and will work sensibly when)
 * with another call to a method declared as @Nullable without causing NPE or
 * compiler errors. When a parameter is @NotNull the method essentially asserts
 * that the @Nullable value is not actually `null`.
 * So using a @NotNull method on a @Nullable value is allowed but will possibly
 * throw an IllegalArgumentException in cases where the null value was not expected.
 *
 */
public class StringUtils {

    /**
     * Trilemma equals - like {@link String#equals} but `null` is equal to `null`
     *
     * @param a can be `null`
     * @param b can be `null`
     * @return true if a equals b (where a null only equals another null)
     */
    public static boolean triEquals(@Nullable String a, @Nullable String b) {
        // b may be null; String.equals returns false for it.
        return a == null ? (b == null) : a.equals(b);
    }

    /**
     * Trilemma equalsIgnoreCase - like {@link String#equalsIgnoreCase} but `null` is equal to `null`
     *
     * @param a can be `null`
     * @param b can be `null`
     * @return true if a equals b ignoring case (where a null only equals another null)
     */
    public static boolean triEqualsIgnoreCase(@Nullable String a, @Nullable String b) {
        // b may be null; String.equalsIgnoreCase returns false for it.
        return a == null ? (b == null) : a.equalsIgnoreCase(b);
    }

    /**
     * Like String.compareTo(), but allow null arguments
     *
     * @param a can be `null`
     * @param b can be `null`
     * @return 0 if a equals b, negative if a < b, and positive if a > b (where a null sorts before any string)
     */
    public static int triCompare(@Nullable String a, @Nullable String b) {
        // Null sorts before every string, and two nulls compare equal.
        if (a == null)
            return b == null ? 0 : -1;
        if (b == null)
            return +1;
        return a.compareTo(b);
    }

    /**
     * Replace a number of characters with new text
     *
     * @param txt the string that should be recreated with new text
     * @param newText
     * @param offset where to insert new text
     * @param len how many characters to remove
     * @return the new string
     */
    @Nullable public static String replaceSubstring(@Nullable String txt, @Nullable String newText, int offset, int len) {
        if (txt == null)
            return null;

        if (newText == null)
            newText = "";

        // Sized for the result, assuming offset and offset + len lie within txt. For example
        // replaceSubstring("abcdef", "XY", 2, 3) gives "ab" + "XY" + "f" = "abXYf".
        final StringBuilder sb = new StringBuilder(txt.length() + newText.length() - len);

        if (offset > 0)
            sb.append(txt.substring(0, offset));

        sb.append(newText);

        int end = offset + len;
        // When offset + len reaches or passes the end, nothing of the tail is kept.
        if (end < txt.length())
            sb.append(txt.substring(end));

        return sb.toString();
    }

    /**
     * Replace all instance of substring oldText with replacement newText
     * in string txt. Then return the resulting string.
     *
     * @param txt the string to modify
     * @param oldText
     * @param newText
     * @return the new string
     */
    @Nullable public static String replaceAll(@Nullable String txt, @NotNull String oldText, @Nullable String newText) {
        if (oldText == null)
            throw new IllegalArgumentException("oldText argument is null!");

        if (txt == null)
            return null;

        // This runs before the empty check, so replaceAll(x, "", "") returns x instead of
        // throwing. A null newText never equals oldText and deletes every match.
        if (oldText.equals(newText))
            return txt;

        if (oldText.isEmpty())
            throw new IllegalArgumentException("oldText is an empty string");

        int startPos = txt.indexOf(oldText);
        if (startPos < 0) return txt; // Old text not found

        final StringBuilder sb = new StringBuilder(txt.length());
        int prev = 0;

        for (;;) {
            sb.append(txt.substring(prev, startPos));
            if (startPos >= txt.length())
                break;
            // A null newText removes each occurrence.
            if (newText != null)
                sb.append(newText);
            prev = startPos + oldText.length();
            int nextPos = txt.indexOf(oldText, prev);
            // A missing next match is turned into the sentinel txt.length(), so the next pass
            // appends the tail from prev and then breaks. "a b c" with " " to "." gives "a" "."
            // "b" "." "c".
            startPos = nextPos < 0 ? txt.length() : nextPos;
        }

        return sb.toString();
    }

    /**
     * Replace first instance of substring oldText with replacement newText
     * in string txt. Then return the resulting string.
     */
    @Nullable public static String replaceFirst(@Nullable String txt, @NotNull String oldText, @Nullable String newText) {
        if (oldText == null)
            throw new IllegalArgumentException("oldText argument is null!");

        if (txt == null)
            return null;

        if (oldText.equals(newText))
            return txt;

        if (oldText.isEmpty())
            throw new IllegalArgumentException("oldText is an empty string");

        // oldText is non-empty here, so indexOf finds a real occurrence.
        int startPos = txt.indexOf(oldText);
        if (startPos < 0) return txt; // Old text not found

        // A null newText deletes the first occurrence, since replaceSubstring treats it as "".
        return replaceSubstring(txt, newText, startPos, oldText.length());
    }

    /**
     * Perform a number of search-replace pairs from an Array of Strings.
     * Even indexes are search strings, odd indexes are replacement strings.
     *
     * @param txt original String
     * @param replacements array of String. We will modify for each pair of adjacent elements.
     * @return the resulting string.
     */
    @NotNull public static String replaceMulti(@NotNull String txt, String...replacements) {
        // A null array leaves txt unchanged.
        if (replacements == null) return txt;

        // Pairs are applied one after another on the running result, so later pairs see earlier
        // replacements: ("a", "a", "b", "b", "c") gives "c". The array must have an even length,
        // or replacements[i+1] indexes past the end.
        for (int i = 0; i < replacements.length; i += 2)
            txt = replaceAll(txt, replacements[i], replacements[i+1]);

        return txt;
    }

    /**
     * Remove a prefix - being agnostic if the string already had the prefix
     *
     * @param s
     * @param prefix
     * @return the string with prefix zapped
     */
    @Nullable public static String zapPrefix(@Nullable String s, @Nullable String prefix) {
        if (s == null)
            return null;

        // A null or empty prefix leaves s unchanged. Only one occurrence is removed.
        if (prefix != null && !prefix.isEmpty() && s.startsWith(prefix))
            s = s.substring(prefix.length());

        return s;
    }

    /**
     * Remove an optionally repeated prefix - being agnostic if the string already had the prefix
     *
     * @param s
     * @param prefix The prefix might be repeated several times
     * @return the string with prefix zapped
     */
    @Nullable public static String zapRepeatedPrefix(@Nullable String s, @NotNull String prefix) {
        if (s == null)
            return null;

        // prefix must be non-empty: startsWith("") is always true and the loop would never end.
        // "ababx" with "ab" gives "x".
        while (s.startsWith(prefix))
            s = s.substring(prefix.length());

        return s;
    }

    /**
     * Remove a suffix - being agnostic if the string already had the suffix
     *
     * @param s
     * @param suffix optional string to search and remove from the end of `s`
     * @return the string with suffix zapped
     */
    @Nullable public static String zapSuffix(@Nullable String s, @NotNull String suffix) {
        if (s == null)
            return null;

        // An empty suffix matches and cuts zero characters, so s comes back unchanged.
        if (s.endsWith(suffix))
            s = s.substring(0, s.length() - suffix.length());

        return s;
    }

    /**
     * Remove an optionally repeated suffix - being agnostic if the string already had the suffix
     *
     * @param s
     * @param suffix The suffix might be repeated several times
     * @return the string with suffix zapped
     */
    @Nullable public static String zapRepeatedSuffix(@Nullable String s, @NotNull String suffix) {
        if (s == null)
            return null;

        // suffix must be non-empty, for the same reason as zapRepeatedPrefix: endsWith("") is
        // always true.
        while (s.endsWith(suffix))
            s = s.substring(0, s.length() - suffix.length());

        return s;
    }

    /**
     * Compact a string with multiple spaces to contain at most a single space
     *
     * @param s string with arbitrary number of spaces
     * @return The string with contiguous spaces replaced by a single space.
     */
    @Nullable public static String compactWhitespaces(@Nullable String s) {
        if (s == null)
            return null;

        final int len = s.length();
        final StringBuilder sb = new StringBuilder(len);

        boolean hadWhitespace = false;

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            // Every char up to ' ', including tab, CR, LF and other control characters, counts as
            // whitespace, as does U+00A0. Each run becomes one ' '. Leading runs are dropped by
            // the sb.length() check, and trailing runs because a space is only emitted before a
            // printable char: "  a \t b  " gives "a b".
            if (ch > ' ' && ch != 0x00A0) { // regular space or 'non-breaking space'
                // Regular printable character!
                // Maybe flush a single whitespace
                if (hadWhitespace && sb.length() > 0)
                    sb.append(' ');
                // Remember this is not whitespace
                hadWhitespace = false;
                sb.append(ch);
            } else {
                // Whitespace character!
                // Delay flushing until we next see a printable character
                hadWhitespace = true;
            }
        }

        return sb.toString();
    }

    /**
     * Zap all whitespace in a string.
     *
     * @param s string with possible whitespace
     * @return A packed string just consisting of 'interesting' characters.
     */
    @Nullable public static String zapAllWhitespace(@Nullable String s) {
        if (s == null)
            return null;

        final int len = s.length();
        final StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            // Uses the same whitespace test as compactWhitespaces: control characters, space and
            // U+00A0 are removed.
            if (ch > ' ' && ch != 0x00A0) { // regular space or 'non-breaking space'
                // Non-whitespace character!
                // Append to result
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Convert '\r\n' into single '\n'. Additionally, all stray '\r' are converted to '\n'.
     *
     * @param s string with possible CRLF pairs
     * @return string that consists only of Unix style LF lines
     */
    @Nullable public static String cleanWindowsLinefeeds(@Nullable String s) {
        if (s == null)
            return null;

        final int len = s.length();
        final StringBuilder sb = new StringBuilder(len);

        // Remember the lastCharWasCR just until we append the next character, so we can get rid of
        // apparently useless old Windows linefeeds.
        // If there were a linefeed sequence "\r\r\n", we just map it to two adjacent LFs: "\n\n"
        boolean lastCharWasCR = false;

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            // "a\r\nb\rc" gives "a\nb\nc". The flag only swallows an LF directly after a CR, so
            // "\n\r" gives "\n\n".
            if (ch == '\r') {
                // Convert any CR into LF
                sb.append('\n');
                lastCharWasCR = true;
            } else if (ch == '\n' && lastCharWasCR) {
                // Ignore an LF that immediately follow a CR
                lastCharWasCR = false;
            } else {
                sb.append(ch);
                lastCharWasCR = false;
            }
        }

        return sb.toString();
    }


    /**
     * Concatenate two strings. Pretend Strings are non-null for easier programming.
     *
     * @param a can be `null`
     * @param b can be `null`
     * @return The concatenated value (where a null is treated like an empty string) - or null if both `a` and `b are `null`.
     */
    @Nullable public static String concat(@Nullable String a, @Nullable String b) {
        // Returns the other argument itself when one is null; the result is null only when both
        // are.
        if (a == null) return b;
        if (b == null) return a;
        return a + b;
    }
    /**
     * Concatenate three strings. Pretend Strings are non-null for easier programming.
     *
     * @param a can be `null`
     * @param b can be `null`
     * @param c can be `null`
     * @return The concatenated value (where a null is treated like an empty string) - or null if both `a` and `b are `null`, and `c` is `null`.
     */
    @Nullable public static String concat(@Nullable String a, @Nullable String b, @Nullable String c) {
        // The result is null only when all three are null.
        return concat(concat(a, b), c);
    }

    /**
     * Join an Array of Strings with the separator string sep
     *
     * @param sep the separator string or null
     * @param values array of elements.
     * @return Concatenated string with all values
     */
    @NotNull public static String join(@Nullable String sep, @Nullable String... values) {
        if (values == null || values.length == 0)
            return "";

        if (values.length == 1)
            return values[0] != null ? values[0] : "";

        // Compute length of the joined string
        int len = 0;

        for (String s : values)
            len += (s != null ? s.length() : 0);

        // Optimize this rare special case
        if (len == 0)
            return "";

        // Add space for the separator characters between elements
        if (sep != null)
            len += (values.length - 1) * sep.length();

        StringBuilder sb = new StringBuilder(len);

        if (sep == null) {
            for (String s : values)
                if (s != null) sb.append(s);
        } else {
            boolean first = true;
            for (String s : values) {
                if (! first) sb.append(sep);
                first = false;
                if (s != null) sb.append(s);
            }
        }

        return sb.toString();
    }

    /**
     * Like join() - but trim strings and skip empty intermediate strings
     *
     * @param sep the separator string or null
     * @param values array of elements.
     * @return Concatenated string with all values
     */
    @NotNull public static String joinNonEmptyTrimmed(@Nullable String sep, @Nullable String... values) {
        if (values == null || values.length == 0)
            return "";

        // A lone value is trimmed and returned even when it trims to "".
        if (values.length == 1)
            return values[0] != null ? values[0].trim() : "";

        StringBuilder sb = new StringBuilder();

        for (String s : values) {
            if (s == null || s.isEmpty())
                continue;
            s = s.trim();
            if (s.isEmpty())
                continue;
            // The separator only goes between kept values, so dropped null or blank values leave
            // no doubled separators.
            if (sep != null && sb.length() > 0)
                sb.append(sep);
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Join a collection of strings with the separator string sep
     *
     * @param sep the separator string or null
     * @param values collection of string elements. NULL elements are replaced with nothing.
     * @return Concatenated string with contents of values
     */
    @NotNull public static String join(@Nullable String sep, @Nullable Collection<String> values) {
        if (values == null || values.isEmpty())
            return "";

        // Add space for the input String length and the separator characters between elements
        int len = 0;

        for (String s : values)
            len += (s != null ? s.length() : 0);

        if (sep != null)
            len += (values.size() - 1) * sep.length();

        StringBuilder sb = new StringBuilder(len);

        // Null elements still take their separator slot: ["a", null, "b"] joined by "," gives
        // "a,,b". Unlike the varargs join, all-empty elements still give their separators.
        if (sep == null) {
            for (String s : values)
                if (s != null) sb.append(s);
        } else {
            boolean first = true;
            for (String s : values) {
                if (! first) sb.append(sep);
                first = false;
                if (s != null) sb.append(s);
            }
        }

        return sb.toString();
    }

    /**
     * Join a stream of strings with the separator string sep
     *
     * @param sep the separator string or null
     * @param values Stream of string elements. NULL elements are replaced with nothing.
     * @return Concatenated string with contents of the stream
     */
    @NotNull public static String join(@Nullable String sep, @NotNull Stream<String> values) {
        // We cannot access the length of input stream - so just copy to a list instead
        List<String> list = values.collect(Collectors.toList());

        return join(sep, list);
    }

    /**
     * Join a list of integers with the separator string sep
     *
     * @param sep the separator string
     * @param list
     * @return The joined string, or null if list is null
     */
    @Nullable public static String joinIntegers(@Nullable String sep, @Nullable Collection<Integer> list) {
        if (list == null)
            return null;

        if (list.isEmpty())
            return "";

        // Shortcut only for a single-element List; other one-element collections go through the
        // loop.
        if (list.size() == 1 && list instanceof List) {
            Object first = ((List) list).get(0);
            return first != null ? first.toString() : "";
        }

        StringBuilder sb = new StringBuilder(list.size() * 6);
        for (Integer x : list) {
            if (sb.length() > 0 && sep != null)
                sb.append(sep);
            if (x != null)
                sb.append(x);
        }
        return sb.toString();
    }

    /**
     * Join entire list of objects using its toString() method and a separator
     *
     * @param sep the separator string or null
     * @param list of object to start with.
     * @return A string with all the objects using their toString() method an separated by sep
     */
    @Nullable public static String toStringJoined(@Nullable String sep, @Nullable Iterable<?> list) {
        if (list == null)
            return null;

        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            String s = obj != null ? obj.toString() : null;
            if (sb.length() > 0 && sep != null)
                sb.append(sep);
            if (s != null)
                sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Join a list of integers with the separator string sep
     *
     * @param sep the separator string
     * @param array of integers. Can be 'null' or empty...
     * @return A string with all the integers separated by sep
     */
    @Nullable public static String join(@Nullable String sep, @Nullable int[] array) {
        if (array == null)
            return null;

        // An empty array skips this and the loop, giving "".
        if (array.length == 1)
            return Integer.toString(array[0]);

        // Capacity assumes about 4 chars per number; the builder grows as needed.
        StringBuilder sb = new StringBuilder(array.length * 4);
        for (int v : array) {
            if (sb.length() > 0 && sep != null)
                sb.append(sep);
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Make the first character in a string upper case - and don't touch the others.
     *
     * @param s the string to be modified. NULL or empty strings are left alone.
     * @return The modified string
     */
    @Nullable public static String makeFirstCharacterUpperCase(@Nullable String s) {
        if (s == null || s.isEmpty())
            return s;

        // A one-char string goes through String.toUpperCase, which uses the default locale and can
        // change the length. Longer strings only map their first char with Character.toUpperCase.
        if (s.length() == 1)
            return s.toUpperCase();

        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Split a string with a delimiter character.
     * Similar to String.split(str), but without creating a RE object, and always use a single character.
     *
     * @param s String to split
     * @param ch Character used to split
     * @return List of String. One element for each chunk of `s` between `ch` characters. A NULL input results in NULL.
     */
    @Nullable public static List<String> splitByCharToList(@Nullable String s, char ch) {
        if (s == null)
            return null;

        final int len = s.length();
        if (len == 0)
            return Collections.emptyList();

        // First pass: Count the number of chunks
        // Fast - no string copying
        int num = 1;
        int idx;
        // Counts one chunk per delimiter plus one; the loop's idx++ steps past each hit. "a,b,"
        // gives num 3, so a trailing delimiter yields a trailing empty string, and "," alone gives
        // ["", ""].
        for (idx = 0; idx < len; idx++) {
            idx = s.indexOf(ch, idx);
            if (idx < 0)
                break;
            num++;
        }

        // Second pass: Create the actual strings
        // This will copy the string chunks
        List<String> list = new ArrayList<>(num);

        idx = 0;
        // Exactly num chunks are taken. On the last one indexOf returns -1, so the tail is used;
        // idx then becomes 0 but is not read again.
        for (int part = 0; part < num; part++) {
            int idx2 = s.indexOf(ch, idx);
            list.add(idx2 < 0 ? s.substring(idx) : s.substring(idx, idx2));
            idx = idx2 + 1;
        }

        return list;
    }

    /**
     * Split a string with a delimiter character. Treat NULL string like empty string.
     * Similar to String.split(str), but without creating a RE object, and always use a single character.
     *
     * @param s String to split
     * @param ch Character used to split
     * @return Array of String. One element for each chunk of `s` between `ch` characters. A NULL input results in an empty array.
     */
    @NotNull public static String[] splitByChar(@Nullable String s, char ch) {
        if (s == null)
            return ArrayUtils.emptyStringArray;

        final int len = s.length();
        if (len == 0)
            return ArrayUtils.emptyStringArray;

        // First pass: Count the number of chunks
        // Fast - no string copying
        int num = 1;
        int idx;
        // Same two-pass count as splitByCharToList: "a,b," gives 3 chunks, the last one empty.
        for (idx = 0; idx < len; idx++) {
            idx = s.indexOf(ch, idx);
            if (idx < 0)
                break;
            num++;
        }

        // Second pass: Create the actual strings
        // This will copy the string chunks
        String[] array = new String[num];

        idx = 0;
        for (int part = 0; part < num; part++) {
            int idx2 = s.indexOf(ch, idx);
            array[part] = idx2 < 0 ? s.substring(idx) : s.substring(idx, idx2);
            idx = idx2 + 1;
        }

        return array;
    }

    /**
     * Split a string by a delimiter substring.
     *
     * Result can contain any number of chunks - down to just one - same as the original string if separator is not found.
     *
     * @param s String to split
     * @param sep separator string - must not be an empty string
     * @return List of String.
     */
    @NotNull public static List<String> splitByString(@NotNull String s, @NotNull String sep) {
        List<String> list = new ArrayList<String>();

        int prev = 0;

        for (;;) {
            // sep must be non-empty, since indexOf("", prev) returns prev and the loop would never
            // advance. A separator at either end gives an empty first or last chunk: "a--b--"
            // split by "--" is ["a", "b", ""].
            int idx = s.indexOf(sep, prev);
            if (idx < 0)
                break;
            list.add(s.substring(prev, idx));
            prev = idx + sep.length();
        }

        list.add(s.substring(prev));

        return list;
    }

    /**
     * Split a string into a list of strings on the occurrence of a specific RegEx.
     *
     * The separator is not part of the elements in the resulting List
     *
     * @param s  String to be split into list of strings
     * @param re where to split
     * @return List of String elements.
     */
    @NotNull public static List<String> splitByRE(@NotNull String s, @NotNull Pattern re) {
        List<String> list = new ArrayList<String>();

        int prev = 0;

        Matcher m = re.matcher(s);

        // Each find(prev) resets the matcher and searches from prev, so the pattern must not match
        // an empty string: an empty match ends at prev and the loop never advances.
        while (m.find(prev)) {
            list.add(s.substring(prev, m.start()));
            prev = m.end();
        }

        list.add(s.substring(prev));

        return list;
    }

    /**
     * Intern() a string. I.e. make it unique inside the JVM
     * or pass-through if the String is null (of course)
     * @param s the string to intern
     * @return the unique (interned) string, or `null`
     */
    @Nullable public static String intern(@Nullable String s) {
        // String.intern returns the JVM-wide canonical instance for equal content.
        return s != null ? s.intern() : null;
    }

    /**
     * Make a sortable string like Finder. Makes a new string to use as sort key.
     *
     * Finder-like sort ensures that strings with integers are sorted by the integer values.
     * So "foo-2" sorts before "foo-10", which is different from the regular java .compareTo() case.
     *
     * @param s
     * @return sort key
     */
    @NotNull public static String makeFinderSortkey(@Nullable String s) {
        if (s == null)
            return "";
        final int len = s.length();
        final StringBuilder sb = new StringBuilder(len);
        int i = 0;
        while (i < len) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                // Integer! - scan to end and prefix with fixed 10-width
                int j = i + 1;
                while (j < len) {
                    char ch2 = s.charAt(j);
                    if (ch2 < '0' || ch2 > '9')
                        break;
                    j++;
                }
                // `j` now points to first character after the integer
                // "0000000000" = 10 zeroes.
                // To ensure that "20" sorts after "3" we use a maximum width for the integer
                // This of course will break for bigger integers
                int k = (j-i);
                while (k < 10) {
                    sb.append('0');
                    k++;
                }
                // Now append the actual digits but via the original string
                while (i < j) {
                    sb.append(s.charAt(i++));
                }
            } else {
                sb.append(ch);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Sorts the list in place by keyer's string, compared case-insensitively. keyer runs once per
     * element and must not return null, or the comparator throws. Collections.sort is stable, so
     * elements with equal keys keep their order.
     */
    public static <T> void sortAsFinder(@NotNull List<T> list, @NotNull Function<T, String> keyer) {
        // Wrap all elements with a pair containing the calculated sort key (once and for ever)
        List<FatPair<T, String>> tmp = new ArrayList<>(list.size());
        tmp.addAll(list.stream().map(t -> new FatPair<T, String>(t, keyer.apply(t))).collect(Collectors.toList()));
        Collections.sort(tmp, (x, y) -> x.b.compareToIgnoreCase(y.b));
        // The list is cleared and refilled, so it must be modifiable.
        list.clear();
        tmp.stream().map(p -> p.a).forEach(list::add);
    }

    /**
     * Array variant of the list sort above. It has the same keyer rules and stability, and the
     * array is overwritten in place in sorted order.
     */
    public static <T> void sortAsFinder(@NotNull T[] list, @NotNull Function<T, String> keyer) {
        // Wrap all elements with a pair containing the calculated sort key (once and for ever)
        List<FatPair<T, String>> tmp = new ArrayList<>(list.length);
        for (T t : list)
            tmp.add(new FatPair<T, String>(t, keyer.apply(t)));
        Collections.sort(tmp, (x, y) -> x.b.compareToIgnoreCase(y.b));
        // Unwrap and install the sorted elements in the input array (lucky it is not a primitive type)
        for(int i = 0; i < list.length; i++) {
            list[i] = tmp.get(i).a;
        }
    }

    /**
     * Zap lines after the first line - if the input is multi-line
     * @param s
     * @return the trimmed first line, or `s` unchanged if it has a single line
     */
    @Nullable public static String zapFollowingLines(@Nullable String s) {
        if (s == null)
            return null;

        // Only LF marks a line break. The first line is trimmed, which also drops a CR before the
        // LF. A single-line s is returned untrimmed.
        int idx = s.indexOf('\n');

        if (idx < 0)
            return s;

        return s.substring(0, idx).trim();
    }

    /**
     * Indent multi-line string with a common indentation string
     *
     * All lines - including the first line - are indented.
     *
     * @param s The possibly multi-line string to indent - or NULL
     * @param indent A string used for indentation - typically whitespace - like "    " or "    * "
     * @return The indented string - or an empty string if input s is null or empty
     */
    public static @NotNull String indent(@Nullable String s, @NotNull String indent) {
        // Optimize for NULL and empty String
        if (s == null || s.isEmpty()) return "";

        // Pass'o'one: Count newlines
        int numNewlines = 1;
        // Starts at 1 for the first line, so the capacity covers one indent per line.
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n')
                numNewlines++;

        // Pass'o'two: Construct a properly indented string
        // Initial allocation includes space for all occurrences of the indent string
        StringBuilder sb = new StringBuilder(s.length() + (numNewlines * indent.length()));
        // Start as if just after a newline so the first line is indented too
        boolean isAfterNewline = true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Indentation is added only before the first char of a non-empty line: "a\n\nb" gives
            // indent + "a\n\n" + indent + "b", and a trailing newline gets no indent.
            if (ch == '\n') {
                // Entering a new line
                isAfterNewline = true;
            } else if (isAfterNewline) {
                // Now inside a line - indent it before exploring further
                sb.append(indent);
                isAfterNewline = false;
            }
            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Stops at the first failing case, exiting the JVM with status 1. It prints nothing when all
     * cases pass.
     */
    public static void unitTest() {
        testReplace("hello world!", " ", ".", "hello.world!");
        testReplace(null, " ", ".", null);
        testReplace("hello world, this is a text", " ", ".", "hello.world,.this.is.a.text");
        testReplace("hello world, this is a world of text", "world", "funny", "hello funny, this is a funny of text");
    }

    private static void testReplace(@Nullable String txt, @NotNull String oldText, @Nullable String newText, @Nullable String expected) {
        String actual = StringUtils.replaceAll(txt, oldText, newText);
        // triEquals is used so that an expected null result compares equal to an actual null.
        if (! triEquals(actual, expected)) {
            System.err.println("replaceAll failed:");
            System.err.println("txt: '"+ txt +"'");
            System.err.println("oldText: '"+ oldText +"'");
            System.err.println("newText: '"+ newText +"'");
            System.err.println("expected: '"+ expected +"'");
            System.err.println("  actual: '"+ actual +"'");

            System.exit(1);
        }

    }
}
