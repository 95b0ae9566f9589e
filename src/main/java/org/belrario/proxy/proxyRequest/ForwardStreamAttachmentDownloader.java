/*
 * Serves /download requests by fetching the URL given in the url query parameter and returning it
 * to the browser as a file attachment named by the filename parameter. The constructor parses the
 * query and copies the client's cookies into a map, and the user agent is checked once to choose
 * how the filename is encoded. While redirects are followed, makeRequestData rebuilds the Cookie
 * header from that map, and handleRedirect adds each Set-Cookie from followed redirect responses
 * to it. On the final response, AttachmentStreamer rewrites the headers of a 200 response: it
 * adjusts the file suffix and content type to the media type and sets Content-Disposition.
 */
package org.belrario.proxy.proxyRequest;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.html.URLUtils;
import dk.brivinor.lib.foundation.io.FilenameUtils;
import dk.brivinor.lib.foundation.misc.StringUtils;

import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.http.client.UrlStreamer;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.stream.RequestData;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.http.data.UrlParams;
import org.belrario.proxy.util.HtmlUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ForwardStreamAttachmentDownloader extends ForwardStreamerBase {

    /**
     * Stays null when the path is not /download, which makes execute answer with a placeholder
     * image instead of fetching anything.
     */
    String attachmentFilename;
    boolean hasFilenameInUrl;
    /**
     * Cookies to send to the target, keyed by name; a later cookie with the same name replaces the
     * earlier value.
     */
    Map<String,String> cookies = new HashMap<>();
    /**
     * Field initializers run after the superclass constructor, so prh is already set when decodeUA
     * reads the user agent.
     */
    final boolean browserUnderstandsCharsetInContentDisposition = decodeUA();

    ForwardStreamAttachmentDownloader(@NotNull ProxyRequestHandler prh, @NotNull Headers headers, @NotNull String requestPath) throws Exception {
        super(prh, headers);

        // Only /download and paths below it carry download parameters; any other path leaves every
        // field at its default.
        if (!requestPath.equals("/download") && !requestPath.startsWith("/download/")) {
            return;
        }
        followRedirects = true;

        UrlParams params = new UrlParams();
        // The query string is taken from the raw request path, as everything after the first '?'.
        int n = prh.request.path.indexOf('?');
        if (n >= 0) {
            params.addFromQueryString(prh.request.path.substring(n + 1));
        }

        attachmentFilename = HtmlUtils.cleanFilename(params.reqString("filename"));
        hasFilenameInUrl = prh.request.path.endsWith(attachmentFilename);
        String urlString = params.reqString("url");

        if (globals.debugFlag) {
            ln("attachment url: " + urlString);
            ln("attachment filename: " + attachmentFilename);
        }

        url = new URL(urlString);

        String targetHost = url.getHost();
        String cookieHeader = this.requestHeaders.getLC("cookie");
        if (cookieHeader != null) {
            // Each 'name=value' pair of the incoming Cookie header is copied into the map; a pair
            // without '=' becomes a name with an empty value.
            for (String cookie : StringUtils.splitByChar(cookieHeader, ';')) {
                int eq = cookie.indexOf('=');
                String key = eq < 0 ? cookie : cookie.substring(0, eq).trim();
                // YouTube's watched-video list cookies are not passed on
                if (!key.startsWith("watched_video_id_list_") || !targetHost.endsWith("youtube.com")) {
                    String value = eq < 0 ? "" : cookie.substring(eq + 1).trim();
                    if (globals.debugFlag) {
                        ln("Saves initial cookie: '" + key + "' = '" + value + "'");
                    }
                    this.cookies.put(key, value);
                }
            }
        }
    }

    /**
     * Decides whether the browser can read an RFC 5987 filename* parameter: no user agent,
     * Firefox, or anything that is not AppleWebKit counts as able, while WebKit is judged by its
     * Version/N token.
     */
    private boolean decodeUA() {
        String userAgent = prh.request.headers.getLC("user-agent");
        ln("UA: " + userAgent);
        if (userAgent == null) {
            return true;
        }
        if (userAgent.contains("Firefox/")) {
            ln("Firefox => can handle charset in content-disposition");
            return true;
        }
        if (!userAgent.contains("AppleWebKit/")) {
            ln("Not WebKit nor Firefox => assumes it's able to handle charset in content-disposition");
            return true;
        }
        Matcher m = versionRE.matcher(userAgent);
        if (m.find()) {
            // For 'Version/5.1' the group is 5, giving false; 'Version/6.0' gives true.
            int version = Integer.parseInt(m.group(1));
            boolean ok = version >= 6;
            ln("WebKit version " + version + " => " + (ok ? "able" : "NOT able")
                    + " to handle charset in content-disposition");
            return ok;
        }

        ln("WebKit but no Version/xxx => very old version which can't handle charset in content-disposition");
        return false;
    }

    private static final Pattern versionRE = Pattern.compile("\\bVersion/(\\d+)");

    @Override
    public void execute() throws Exception {
        // A null filename means the constructor saw a non-download path, so a checkerboard GIF is
        // returned and no upstream request is made.
        if (attachmentFilename == null) {
            prh.sendResultData(ResultData.checkerboardPatternGif);
            return;
        }
        super.execute();
    }

    @Override
    protected void executeOneRequest() throws Exception {
        if (globals.debugFlag) {
            ln("-----------------------------------------------------");
        }
        super.executeOneRequest();
    }

    @Override
    protected RequestData makeRequestData() throws Exception {
        HeadersBuilder hb = new HeadersBuilder(requestHeaders);
        hb.removeAll("host");
        // Host is set to the target host alone, without any port from the URL.
        hb.add("host", url.getHost());
        StringBuilder cookies = new StringBuilder();
        // Rebuilt on every request, so cookies gathered from redirects are included; HashMap order
        // makes the order of the pairs unspecified.
        for (String key : this.cookies.keySet()) {
            if (cookies.length() > 0) {
                cookies.append("; ");
            }
            cookies.append(key).append("=").append(this.cookies.get(key));
        }
        hb.removeAll("cookie");
        if (globals.debugFlag) {
            ln("Request cookies: " + cookies);
        }
        // No Cookie header is sent when the map is empty.
        if (cookies.length() > 0) {
            hb.add("cookie", cookies.toString());
        }
        return new RequestData(method, url, hb.toHeaders(), getRequestBody());
    }

    @Override
    protected boolean handleRedirect() throws Exception {
        // The superclass decides whether the redirect is followed; its answer is returned
        // unchanged.
        boolean autoFollow = super.handleRedirect();

        // Cookies are taken only when the redirect will be followed, since otherwise no further
        // request would use them.
        List<String> cookieHeaders = autoFollow ? responseHeaders.headerMap.get("set-cookie") : null;

        if (cookieHeaders != null) {
            for (String str : cookieHeaders) {
                // remove options
                int semicolon = str.indexOf(';');
                if (semicolon >= 0) {
                    str = str.substring(0, semicolon).trim();
                }

                int eq = str.indexOf('=');
                String key = eq < 0 ? str : str.substring(0, eq).trim();
                String value = eq < 0 ? "" : str.substring(eq + 1).trim();
                if (globals.debugFlag) {
                    ln("set-cookie in response: '" + key + "' = '" + value + "'");
                }
                cookies.put(key, value);
            }
        }
        return autoFollow;
    }

    @Override
    protected void sendResponse(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream bodyStream) throws Exception {
        // Reached through the base readBody when filters are enabled; the AttachmentStreamer
        // supplies the attachment headers.
        AttachmentStreamer str = new AttachmentStreamer(globals, prh, hri);
        str.streamResponse(bodyStream);
    }

    /**
     * Streams the upstream response like UrlStreamer but replaces its headers, reading the outer
     * instance's URL, filename and browser flag.
     */
    class AttachmentStreamer extends UrlStreamer {

        AttachmentStreamer(@NotNull GlimmerGlobals globals, @NotNull ProxyRequestHandler prh, @NotNull HttpResponseInfo rhi) {
            super(globals, prh, rhi);
        }

        @Override
        protected Headers getResponseHeaders() {
            Headers headers = super.getResponseHeaders();
            // Responses other than 200, such as errors, pass through unchanged, without an
            // attachment disposition.
            if (headers.status != 200) {
                return headers;
            }

            if (globals.debugFlag) {
                ln("Attachment source url: " + ForwardStreamAttachmentDownloader.this.url);
                ln("  source content-type: " + headers.contentType);
            }

            HeadersBuilder hb = new HeadersBuilder(headers);
            // The source URL path is used only for the .flv check below; an empty path is treated
            // as '/'.
            String reqPath = ForwardStreamAttachmentDownloader.this.url.getPath();
            if (reqPath == null || reqPath.length() == 0) {
                reqPath = "/";
            }
            String filename = ForwardStreamAttachmentDownloader.this.attachmentFilename;
            // '&amp;' entities left in the filename are turned back into '&'.
            filename = StringUtils.replaceAll(filename, "&amp;", "&");
            // MP4 and FLV content types force the matching suffix whatever suffix the filename
            // parameter had.
            if (headers.isContentTypeBaseLC("video/mp4")) {
                filename = FilenameUtils.changeSuffixTo(filename, ".mp4");
            } else if (headers.isContentTypeBaseLC("video/flv") || headers.isContentTypeBaseLC("video/x-flv")) {
                filename = FilenameUtils.changeSuffixTo(filename, ".flv");
            } else {
                // A generic binary type is taken as Flash video only when the source URL path ends
                // in .flv; the content type is then rewritten too.
                if (headers.isContentTypeBaseLC("application/octet-stream") && reqPath.endsWith(".flv")) {
                    hb.contentType = "video/x-flv";
                    filename = FilenameUtils.changeSuffixTo(filename, ".flv");
                }
            }

            // Any Content-Disposition from the source is removed, so exactly one is sent.
            hb.removeAll("content-disposition");
            String disposition;
            if (ForwardStreamAttachmentDownloader.this.browserUnderstandsCharsetInContentDisposition) {
                if (globals.debugFlag) {
                    ln("Browser understands charset in content-disposition.");
                }
                // filename* carries the name as UTF-8 encoded by URLUtils.encodeURL, so any
                // character can be kept.
                disposition = "attachment; filename*=UTF-8''" + URLUtils.encodeURL(filename);
            } else {
                ln("fn before strip accents: '" + filename + "'");
                try {
                    // NFD splits an accented letter into its base letter and a combining mark
                    // above U+00FF, which stripAccents then drops, so 'café' becomes 'cafe'.
                    filename = Normalizer.normalize(filename, Normalizer.Form.NFD);
                    ln("fn after normalize accents: '" + filename + "'");
                } catch (Throwable t) {
                    ln("Can't normalize composed chars in download filename: " + ExceptionUtils.getExMsg(t));
                }
                filename = ForwardStreamAttachmentDownloader.stripAccents(filename);
                filename = filename.replace('"', ' ').trim();
                ln("fn after strip accents: '" + filename + "'");
                // Older WebKit gets a plain quoted filename, which is why only quote-free Latin-1
                // characters remain.
                disposition = "attachment; filename=\"" + filename + "\"";
            }

            hb.add("content-disposition", disposition);

            if (globals.debugFlag) {
                ln("   final content-type: " + hb.contentType);
                ln("  content-disposition: " + disposition);
                ln("       final filename: " + filename);
            }

            return hb.toHeaders();
        }
    }

    @NotNull
    private static String stripAccents(@NotNull String str) {
        int n = str.length();
        StringBuilder result = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            if (c < ' ' || c == '\'' || c == '\"' || c > '\u00ff' || c == '\u007f') continue;
            result.append(c);
        }
        return result.toString();
    }
}
