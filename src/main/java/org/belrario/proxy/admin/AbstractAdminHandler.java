/*
 * Base for admin request handlers. The constructor gathers URL parameters from the query string
 * and, for url-encoded POST requests, from the request body, so a subclass's main() finds both in
 * urlParams. Because the body is read during construction, it has already been consumed when
 * main() runs. Log lines go through a prefixed logger, created on first use and tagged with the
 * concrete class's simple name.
 */
package org.belrario.proxy.admin;

import dk.brivinor.lib.foundation.exception.UserErrorException;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.http.data.UrlParams;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractAdminHandler implements Logger {
    @NotNull public final GlimmerGlobals globals;
    @NotNull public final ProxyRequestHandler req;
    @NotNull public final UrlParams urlParams;
    @Nullable private Logger logger;

    protected AbstractAdminHandler(@NotNull ProxyRequestHandler _req) throws Exception {
        req = _req;
        globals = req.globals;
        urlParams = new UrlParams();
        // The query string is everything after the first '?'; for "/x?a=1" the index is 2 and
        // "a=1" is parsed.
        int idx = req.request.path.indexOf('?');
        if (idx >= 0)
            urlParams.addFromQueryString(req.request.path.substring(idx + 1));
        readWwwFormUrlencoded();
    }

    protected abstract void main() throws Exception;

    @Override
    public void ln(@Nullable String s) {
        // The logger is created on the first call, so a handler that does not log does not
        // allocate one.
        if (logger == null)
            logger = new PrefixedLogger(req, getClass().getSimpleName());
        logger.ln(s);
    }

    protected void readWwwFormUrlencoded() throws Exception {
        if (! req.request.method.equals("POST"))
            return;
        String ct = req.request.headers.contentType;
        if (ct == null) {
            ln("POST request is missing content-type.");
            return;
        }
        String s;
        // The media type is the part before the first ';', trimmed, so
        // "application/x-www-form-urlencoded; charset=UTF-8" still matches.
        int semicolon = ct.indexOf(';');
        if (semicolon >= 0) {
            s = ct.substring(0, semicolon).trim();
        } else {
            s = ct.trim();
        }
        if (! s.equals("application/x-www-form-urlencoded")) {
            if (globals.debugFlag) {
                ln("POST request has bad content-type = '" + ct + "'");
            }
            return;
        }
        // This charset is used when the content-type has no charset parameter.
        String charset = "ISO-8859-1";
        if (semicolon > 0) {
            // Only the parameter part is searched; "; charset=UTF-8" yields "UTF-8".
            Matcher m = charsetRE.matcher(ct.substring(semicolon));
            if (m.find()) {
                charset = m.group(1);
            }
        }
        long contentLength = req.request.requestBodyContentLength;
        // With a declared length of zero or less, no body is read and only the query string
        // parameters remain.
        if (contentLength <= 0)
            return;
        // Initial capacity is capped at 8192 so a large declared length does not preallocate that
        // much; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int)Math.min(contentLength, 8192));
        byte[] buf = new byte[8192];
        try {
            InputStream is = req.request.getInputStream();
            long remaining = contentLength;
            while (remaining > 0) {
                // Reads never exceed the remaining declared length, so bytes past the body stay
                // unread; a length of 10000 is read as up to 8192 and then the rest.
                int n = is.read(buf, 0, (int)Math.min(remaining, buf.length));
                if (n < 0)
                    throw new EOFException("Unexpected end of request body");
                bos.write(buf, 0, n);
                remaining -= n;
            }
        } catch (IOException ex) {
            throw new UserErrorException("Browser aborted sending of www-form-urlencoded http-request", ex);
        }
        // An unsupported charset name taken from the header makes this constructor throw
        // UnsupportedEncodingException.
        s = new String(bos.toByteArray(), charset);
        urlParams.addFromQueryString(s);
    }

    /**
     * Case-insensitive, so "Charset=utf-8" matches; letters, digits and hyphens are captured.
     */
    private static final Pattern charsetRE = Pattern.compile("\\bcharset=([-A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);
}
