/*
 * Mutable counterpart of Headers: it collects a status line, content type, encoding and
 * lowercase-named header values, then toHeaders freezes them into an immutable Headers. Instances
 * start from a factory with 200 OK or from an existing Headers, and are changed through add,
 * removeAll and the copy methods. Since each toHeaders call copies the map, one builder can be
 * frozen more than once. The static sets decide which incoming request headers copyBrowserHeaders
 * passes on.
 */
package org.belrario.proxy.http.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HeadersBuilder {

    /**
     * Lowercase name to values in insertion order; no Headers shares it, since toHeaders copies
     * it.
     */
    private final Map<String, List<String>> headers;
    public int status;

    @NotNull
    public String statusMessage;

    @Nullable
    public String contentType;

    @Nullable
    public String contentEncoding;

    public boolean icyProtocol; // use ICY instead of HTTP, in reply from server


    /**
     * The private constructor leaves statusMessage null, so build through these factories, which
     * set 200 OK first.
     */
    public static HeadersBuilder makeEmpty() {
        HeadersBuilder hb = new HeadersBuilder();
        hb.status = 200;
        hb.statusMessage = "OK";
        return hb;
    }

    public static HeadersBuilder makeTextPlain() {
        HeadersBuilder hb = makeEmpty();
        hb.contentType = "text/plain; charset=UTF-8";
        return hb;
    }

    public static HeadersBuilder makeErrorTextPlain(int status, @NotNull String statusMessage) {
        HeadersBuilder hb = makeTextPlain();
        hb.status = status;
        hb.statusMessage = statusMessage;
        return hb;
    }

    /**
     * Copies status, message, type, encoding and all headers; icyProtocol keeps its default false.
     */
    public HeadersBuilder(@NotNull Headers h) {
        this.headers = new HashMap<>();
        this.status = h.status;
        this.statusMessage = h.statusMessage;
        this.contentType = h.contentType;
        this.contentEncoding = h.contentEncoding;
        copyAll(h.headerMap);
    }

    private HeadersBuilder() {
        this.headers = new HashMap<>();
    }

    /**
     * Appends and never replaces, so adding the same value twice keeps both; the name should be
     * lowercase, as Headers.getLC looks names up that way.
     */
    public void add(@NotNull String nameLC, @NotNull String value) {
        List<String> list = headers.get(nameLC);
        if(list==null) {
            list = new ArrayList<>();
            headers.put(nameLC, list);
        }
        list.add(value);
    }

    @SuppressWarnings("unused")
    public void addDate(@NotNull String nameLC, long dateValue) {
        String s;
        // SimpleDateFormat keeps mutable state, so the shared instance is used under its own lock.
        synchronized(rfc1123) {
            s = rfc1123.format(new Date(dateValue));
        }
        add(nameLC, s);
    }

    /**
     * RFC 1123 style pattern with US day and month names; the static block fixes the zone to GMT.
     */
    private static final SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    static {
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @SuppressWarnings("unused")
    public void addNoCacheHeaders() {
        removeAll("pragma");
        removeAll("cache-control");
        add("pragma", "no-cache");
        add("cache-control", "no-cache");
    }

    public void removeAll(@NotNull String nameLC) {
        headers.remove(nameLC);
    }

    /**
     * For each name in the source, existing values are replaced rather than merged; names absent
     * from the source are left alone.
     */
    public void copyAll(@NotNull Map<String, List<String>> headerMap) {
        for(String nameLC : headerMap.keySet()) {
            removeAll(nameLC);
            for(String value : headerMap.get(nameLC)) {
                add(nameLC, value);
            }
        }
    }

    public @NotNull Headers toHeaders() {
        return new Headers(status, statusMessage, contentType, contentEncoding, headers, icyProtocol);
    }

    public enum HeaderSelection {
        Minimal,
        Maximal
    }

    /**
     * Skips names starting with "proxy" and those in neverCopyHeadersLC; Minimal further limits to
     * basicBrowserHeadersLC. Values are appended, so names already in the builder gain extra
     * values.
     */
    public void copyBrowserHeaders(Headers requestHeaders, HeaderSelection selection) throws Exception {

        for(String nameLC : requestHeaders.headerMap.keySet()) {
            if(nameLC.startsWith("proxy")) continue;
            if(neverCopyHeadersLC.contains(nameLC)) continue;
            if(selection==HeaderSelection.Minimal && !basicBrowserHeadersLC.contains(nameLC)) continue;
            for(String value : requestHeaders.headerMap.get(nameLC)) {
                add(nameLC, value);
            }
        }
    }

    public static final Set<String> basicBrowserHeadersLC;

    static {
        Set<String> set = new HashSet<>();
        set.add("user-agent");
        set.add("referer");
        set.add("accept");
        set.add("accept-language");
        set.add("cookie");
        basicBrowserHeadersLC = Collections.unmodifiableSet(set);
    }

    /**
     * Connection, length and transfer headers; it includes accept-encoding, so compression is set
     * only through setAllowGzip.
     */
    public static final Set<String> neverCopyHeadersLC;

    static {
        Set<String> set = new HashSet<>();
        set.add("accept-encoding");
        set.add("keep-alive");
        set.add("connection");
        set.add("host");
        set.add("content-length");
        set.add("te");
        set.add("trailers");
        set.add("transfer-encoding");
        set.add("upgrade");
        neverCopyHeadersLC = Collections.unmodifiableSet(set);
    }

    public static final String acceptEncodingHeaderNameLC = "accept-encoding";

    /**
     * true appends "gzip", so calling it twice gives two values; false removes every
     * accept-encoding value.
     */
    public void setAllowGzip(boolean allow) {
        if(allow) {
            add(acceptEncodingHeaderNameLC, "gzip");
        } else {
            removeAll(acceptEncodingHeaderNameLC);
        }
    }
}
