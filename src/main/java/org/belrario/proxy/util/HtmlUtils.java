package org.belrario.proxy.util;

import org.eldalix.runtime.html.HtmlAttr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlUtils {

    /**
     * Escapes text for element content: &amp; &lt; &gt; " ' and control chars. Null gives "".
     */
    public static String encodeHtml(@Nullable String s) {
        return HtmlAttr.escape(s);
    }

    /**
     * Drops path separators, chars that file systems refuse and control chars, and trims.
     */
    public static @NotNull String cleanFilename(@NotNull String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= ' ' && ch != 127 && "/\\:*?\"<>|".indexOf(ch) < 0)
                sb.append(ch);
        }
        return sb.toString().trim();
    }

}
