/*
 * Holds an immutable HTTP response head: status line, content type, content encoding and a map
 * from lowercase header names to value lists. Public constructors deep-copy the given map into
 * unmodifiable lists and an unmodifiable map, so later changes by the caller do not reach the
 * instance. The private constructor and the copyWith methods then share that frozen map between
 * instances. The bodyless flag and the lowercase base content type are worked out once, at
 * construction. Static helpers turn lowercase names back into mixed case through a shared cache,
 * and normalise content types for comparison.
 */
package org.belrario.proxy.http.data;

import dk.brivinor.lib.foundation.misc.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Headers implements Serializable {

    public final int status;

    @NotNull
    public final String statusMessage;

    /**
     * True for status codes that carry no body; set from isBodylessStatusCode.
     */
    public final boolean isBodylessStatusCode;
    public final boolean icyProtocol; // send ICY as replacement for HTTP..

    @Nullable
    public final String contentType;

    /**
     * Content type lowercased with any parameters after ';' removed, or "-none-" when contentType
     * is null, so comparisons need no null check.
     */
    @NotNull
    public final String contentTypeBaseLC;

    @Nullable
    public final String contentEncoding;

    /**
     * Keys are lowercase header names, which getLC relies on; unmodifiable, and empty rather than
     * null when no headers were given.
     */
    @NotNull
    public final Map<String, List<String>> headerMap;


    public Headers(int status, @NotNull String statusMessage) {
        this(status, statusMessage, "text/plain; charset=UTF-8", null, null);
    }

    public Headers(@Nullable String contentType) {
        this(200, "OK", contentType, null, null);
    }

    public Headers(int status, @NotNull String statusMessage, @Nullable String contentType, @Nullable String contentEncoding, @Nullable Map<String, List<String>> headerMap) {
        this(status, statusMessage, contentType, contentEncoding, headerMap, false);
    }

    public Headers(int status, @NotNull String statusMessage, @Nullable String contentType, @Nullable String contentEncoding, @Nullable Map<String, List<String>> headerMap, boolean icyProtocol) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.isBodylessStatusCode = isBodylessStatusCode(this.status);
        this.contentType = contentType;
        this.contentTypeBaseLC = makeBaseLcContentType(contentType);
        this.contentEncoding = contentEncoding;
        this.icyProtocol = icyProtocol;
        // A null map and an empty map both yield the shared empty map; otherwise each list is
        // copied before wrapping, so neither the map nor its lists change through the caller's
        // references.
        if(headerMap!=null && !headerMap.isEmpty()) {
            Map<String, List<String>> map = new HashMap<>(headerMap.size());
            for(String key : headerMap.keySet()) {
                map.put(key, Collections.unmodifiableList(new ArrayList<>(headerMap.get(key))));
            }
            this.headerMap = Collections.unmodifiableMap(map);
        } else {
            this.headerMap = Collections.emptyMap();
        }
    }

    /**
     * Takes the map as-is without copying; the copyWith methods pass the map of an existing
     * instance, which is already unmodifiable.
     */
    private Headers(@NotNull Map<String, List<String>> headerMap, int status, @NotNull String statusMessage, @Nullable String contentType, @Nullable String contentEncoding, boolean icyProtocol) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.isBodylessStatusCode = isBodylessStatusCode(this.status);
        this.contentType = contentType;
        this.contentTypeBaseLC = makeBaseLcContentType(contentType);
        this.contentEncoding = contentEncoding;
        this.headerMap = headerMap;
        this.icyProtocol = icyProtocol;
    }

    /**
     * Returns this when StringUtils.triEquals matches the new and current type and there is no
     * encoding; otherwise the copy gets a null content encoding, so changing the type also drops
     * any encoding.
     */
    public Headers copyWithContentType(@Nullable String contentType) {
        if(StringUtils.triEquals(contentType, this.contentType) && this.contentEncoding == null) {
            return this;
        }
        return new Headers(headerMap, status, statusMessage, contentType, null, icyProtocol);
    }

    /**
     * Keeps the type and headers and changes only the encoding, returning this when triEquals
     * matches.
     */
    public Headers copyWithContentEncoding(@Nullable String contentEncoding) {
        if(StringUtils.triEquals(contentEncoding, this.contentEncoding)) {
            return this;
        }
        return new Headers(headerMap, status, statusMessage, contentType, contentEncoding, icyProtocol);
    }

    public boolean isContentTypeBaseLC(String ctLC) {
        return contentTypeBaseLC.equals(ctLC);
    }

    @Nullable
    public String getLC(String nameLC) {
        List<String> list = headerMap.get(nameLC);
        return list!=null && !list.isEmpty() ? list.get(0) : null;
    }

    /**
     * True when the first user-agent value contains "iPhone" or "(iPod;"; the check is
     * case-sensitive.
     */
    public boolean hasMobileUserAgent() {
        String ua  = getLC("user-agent");
        return ua!=null && (ua.contains("iPhone") || ua.contains("(iPod;"));
    }

    @NotNull
    public static String getMixedCaseHeaderName(@NotNull String nameLC) {
        String mx = mixedCaseCache.get(nameLC);
        if(mx!=null) {
            return mx;
        }
        int len = nameLC.length();
        if(nameLC.startsWith("icy-")) {
            mx = nameLC.toLowerCase();
        } else {
            StringBuilder sb = new StringBuilder(len);
            boolean uc = true;
            for (int i = 0; i < len; i++) {
                char ch = nameLC.charAt(i);
                if (uc) {
                    ch = Character.toUpperCase(ch);
                }
                uc = ch == '-';
                sb.append(ch);
            }
            mx = sb.toString();
        }
        mixedCaseCache.put(nameLC, mx);
        return mx;
    }

    /**
     * Shared across threads, hence the concurrent map; preloaded entries win over the computed
     * spelling.
     */
    private static final Map<String, String> mixedCaseCache = new ConcurrentHashMap<>();

    static {
        // better use "x-sessioncookie" than "x-sessionCookie"..
        mixedCaseCache.put("x-sessioncookie", "x-sessioncookie");
    }

    /**
     * Codes below 200, plus 204 and 304, have no body; e.g. 101 and 304 give true, 200 gives
     * false.
     */
    private static boolean isBodylessStatusCode(int status) {
        return status <  200
            || status == 304
            || status == 204;
    }

    @NotNull
    public static String makeBaseLcContentType(@Nullable String ct) {
        if(ct==null) {
            return "-none-";
        }
        int idx = ct.indexOf(';');
        if(idx>0) {
            ct = ct.substring(0,idx).trim();
        }
        return ct.toLowerCase();
    }

    /**
     * Shared 200 OK instance with an HTML type and no headers; being immutable it can be reused by
     * every caller.
     */
    public static final Headers simpleTextHtml = new Headers("text/html; charset=UTF-8");

}
