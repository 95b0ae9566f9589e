/*
 * Serves one request on a client connection. main() reads the header and sets up the body stream,
 * then runs the CONNECT or proxy handler. That handler reads via getInputStream() and answers by
 * calling sendResponseHeaders() and then writing to getOutputStream(). If it fails before headers
 * go out, an error page is sent instead. Afterwards keep-alive is dropped when the request body
 * was not fully read, and the framing streams report back through hasReadFullRequestBody and
 * notifyHasSentFullResponseBody().
 */
package org.belrario.proxy.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.http.client.stream.DevNullInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.proxyRequest.errorPage.ErrorPage;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One request on a client connection: reads its header, picks the body stream, hands it to the
 * CONNECT or proxy handler, and frames the response.
 */
public class HttpServerRequest
    implements Logger
{
    @NotNull final HttpServerConnection conn;
    @NotNull final GlimmerGlobals globals;
    @NotNull private final Logger logger;

    public String method;
    public String path;
    public Headers headers;
    /**
     * This is -1 when no Content-Length arrived, as for chunked or bodyless requests.
     */
    public long requestBodyContentLength = -1;
    /**
     * This is the len given to sendResponseHeaders; -1 means chunked or ends with the connection.
     */
    long responseBodyContentLength = -1;
    /**
     * openRequestBody sets this only for a request without a body. If it is still false at the end
     * of main(), keep-alive is dropped.
     */
    boolean hasReadFullRequestBody;
    boolean http11;

    private InputStream is;
    private OutputStream os;
    private boolean hasSentResponseHeaders;
    private boolean hasSentFullResponseBody;


    HttpServerRequest(@NotNull HttpServerConnection conn, int requestNumber)
    {
        this.conn = conn;
        this.globals = conn.globals;
        // Log lines carry the connection's prefix plus, for example, "#3" when requestNumber is 3.
        this.logger = new PrefixedLogger(conn, "#"+requestNumber);
    }


    void main()
        throws Exception
    {
        try
        {
            HttpRequestHeaderReader r = new HttpRequestHeaderReader(this);
            method = r.method;
            path = r.uri;
            headers = r.requestHeaders;
            http11 = r.http11;

            is = openRequestBody(r);

            // For CONNECT the handler's constructor does the work; other methods run through
            // ProxyRequestHandler.main().
            if (method.equals("CONNECT"))
                new ConnectMethodHandler(this);
            else
                new ProxyRequestHandler(this, globals).main();

            // A handler that returns without answering would leave the client waiting, so this
            // case becomes a 500 error page.
            if (!hasSentResponseHeaders)
                throw new HttpException(new Headers(500, "No response from request handler"));
        }
        catch(HttpException ex)
        {
            // Once headers are out, an error page can no longer be sent, so the exception goes to
            // the caller.
            if (hasSentResponseHeaders)
                throw ex;
            ln("Answers "+ex.getMessage());
            // The state of the request stream is unknown after an error.
            disableKeepalive("Error: "+ex.getMessage());
            // headers is null when the header reader itself failed; the error page then gets no
            // user agent.
            String ua = (headers == null) ? null : headers.getLC("user-agent");
            sendResultData(new ErrorPage(globals, ex, ua, null).getResultData());
        }

        // A body left unread would be taken for the next request.
        if (!hasReadFullRequestBody)
            disableKeepalive("Request body not read");

        // A body cut short must end the connection; closing it then would make it look whole.
        if (!hasSentFullResponseBody && conn.useKeepAlive)
            os.close();

        // Flushes any buffered bytes of this response to the client before the connection moves
        // on.
        conn.os.flush();
    }


    private InputStream openRequestBody(@NotNull HttpRequestHeaderReader r)
        throws Exception
    {
        // Transfer-Encoding is checked before Content-Length. Only chunked is accepted; any other
        // value is answered with 501.
        if (r.transferEncoding != null)
        {
            if (!r.transferEncoding.equalsIgnoreCase("chunked"))
                throw new HttpException(new Headers(501, "Unsupported Transfer-Encoding: "+r.transferEncoding));
            return new HttpServerChunkedInputStream(this);
        }
        if (r.contentLength >= 0)
        {
            requestBodyContentLength = r.contentLength;
            return new HttpServerContentLengthInputStream(this, r.contentLength);
        }
        // No length and no chunking means no body, as for a plain GET, so the body counts as fully
        // read.
        hasReadFullRequestBody = true;
        return new DevNullInputStream();
    }


    private void sendResultData(@NotNull ResultData rd)
        throws Exception
    {
        byte[] content = rd.getContent();
        // The content is known up front, so the body always goes out with Content-Length framing.
        // A null content sends length 0.
        sendResponseHeaders(rd.headers, (content == null) ? 0 : content.length);
        if ((content != null) && (content.length > 0))
            os.write(content);
        // Closing the framing stream ends this response's body.
        os.close();
    }


    /**
     * Writes the status line and headers, and picks the body framing: none for HEAD and bodyless
     * statuses, Content-Length when len >= 0, chunked for HTTP/1.1 keep-alive, else until close.
     */
    public void sendResponseHeaders(@NotNull Headers h, long len)
        throws IOException
    {
        // Headers may be sent only once per request; the error handling in main() relies on this
        // flag.
        if (hasSentResponseHeaders)
            throw new IOException("Response headers already sent");
        hasSentResponseHeaders = true;
        responseBodyContentLength = len;

        // HEAD requests and bodyless statuses get a zero-length body stream, whatever len says.
        boolean bodyless = "HEAD".equals(method) || h.isBodylessStatusCode;

        StringBuilder sb = new StringBuilder(400);
        // The status line looks like "HTTP/1.1 200 OK", or "ICY 200 OK" for ICY responses.
        sb.append(h.icyProtocol ? "ICY" : (http11 ? "HTTP/1.1" : "HTTP/1.0"))
            .append(' ').append(h.status).append(' ').append(h.statusMessage).append("\r\n");
        // content-type and content-encoding are written first, then every value of each header in
        // headerMap.
        addHeader(sb, "content-type", h.contentType);
        addHeader(sb, "content-encoding", h.contentEncoding);
        for (Map.Entry<String, List<String>> e : h.headerMap.entrySet())
            for (String v : e.getValue())
                addHeader(sb, e.getKey(), v);

        if (bodyless)
        {
            // A HEAD reply still states the length the body would have had; bodyless statuses
            // state none.
            if (len >= 0 && !h.isBodylessStatusCode)
                addHeader(sb, "content-length", Long.toString(len));
            os = new HttpServerContentLengthOutputStream(this, 0);
        }
        else if (len >= 0)
        {
            addHeader(sb, "content-length", Long.toString(len));
            os = new HttpServerContentLengthOutputStream(this, len);
        }
        else if (http11 && conn.useKeepAlive)
        {
            // With an unknown length, chunked framing is used only on HTTP/1.1 with keep-alive
            // still on. Otherwise the body ends when the connection closes, which rules out
            // keep-alive.
            addHeader(sb, "transfer-encoding", "chunked");
            os = new HttpServerChunkedOutputStream(this);
        }
        else
        {
            disableKeepalive("Response body ends with the connection");
            os = new HttpServerInfiniteOutputStream(this);
        }
        // This is decided after the framing, because the close-delimited case has just turned
        // keep-alive off.
        addHeader(sb, "connection", conn.useKeepAlive ? "keep-alive" : "close");
        sb.append("\r\n");

        if (globals.debugHttpServer)
            ln("Response header:\n"+sb);

        // Header bytes go straight to the connection; body bytes go through os.
        conn.os.write(sb.toString().getBytes("ISO-8859-1"));
    }

    private static void addHeader(@NotNull StringBuilder sb, @NotNull String nameLC, @Nullable String value)
    {
        // Header names arrive lower-case and are written in mixed case; a null value drops the
        // header.
        if (value != null)
            sb.append(Headers.getMixedCaseHeaderName(nameLC)).append(": ").append(value).append("\r\n");
    }


    /**
     * Sends the interim reply that invites an HTTP/1.1 client to send its body; HTTP/1.0 clients
     * get nothing. It is flushed at once because the client waits for it, and it does not count as
     * the response headers.
     */
    public void send100Continue(@NotNull Headers h)
        throws IOException
    {
        if (!http11)
            return;
        StringBuilder sb = new StringBuilder("HTTP/1.1 100 Continue\r\n");
        for (Map.Entry<String, List<String>> e : h.headerMap.entrySet())
            for (String v : e.getValue())
                addHeader(sb, e.getKey(), v);
        sb.append("\r\n");
        conn.os.write(sb.toString().getBytes("ISO-8859-1"));
        conn.os.flush();
    }


    public boolean hasSentResponseHeaders() { return hasSentResponseHeaders; }

    public InputStream getInputStream() { return is; }

    public OutputStream getOutputStream() { return os; }

    public InetAddress getClientAddress() { return conn.skt.getInetAddress(); }

    public HttpClientCache getHttpClientCache() { return conn.getHttpClientCache(); }

    public void disableKeepalive(@NotNull String why) { conn.disableKeepalive(why); }

    boolean keepaliveUsable() { return conn.useKeepAlive; }

    void notifyHasSentFullResponseBody() { hasSentFullResponseBody = true; }


    // interface Logger
    public void ln(@Nullable String s)
    {
        logger.ln(s);
    }


} // class
