/*
 * Runs one HTTP request through the shared HttpClientCache, with request rules and optional
 * redirect following. execute loops in a fixed order: redirect limit, rule check, one request,
 * then a redirect step that resolves Location against the current URL. executeOneRequest maps
 * network exceptions to HttpException with status 504, 404 or 502. The cache calls back an
 * HttpRunnableBase with a connection; it sends the transaction, stores responseHeaders and hands
 * the body stream to the subclass's readBody. The fields method, url and responseHeaders carry
 * state from one loop pass to the next.
 */
package org.belrario.proxy.http.client.curl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.history.HistoryEntryBuilder;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.http.client.cache.HttpRunnable;
import org.belrario.proxy.http.client.connection.HttpClientConnection;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.connection.HttpTransaction;
import org.belrario.proxy.http.client.stream.RequestBody;
import org.belrario.proxy.http.client.stream.RequestData;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.rule.AbstractRule;
import org.belrario.proxy.rule.RequestRule;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CurlBase implements Logger {
    @NotNull
    public final GlimmerGlobals globals;
    @NotNull
    public String method;
    @NotNull
    public final URL originalUrl;
    /**
     * The current target. It starts equal to originalUrl and is replaced on each followed
     * redirect, while originalUrl keeps the first value.
     */
    @NotNull
    public URL url;
    @NotNull
    public Headers requestHeaders;
    @NotNull
    public NetworkConfig networkConfig;
    public boolean followRedirects = false;

    /**
     * Set by HttpRunnableBase.run from the response; execute stops looping when it is null after a
     * request.
     */
    public Headers responseHeaders;
    /**
     * Reset by execute, incremented once per followed redirect and checked by checkRedirectCount
     * at the start of each pass.
     */
    protected int redirectCount;
    @NotNull
    private final Logger parentLogger;
    @Nullable
    public final InetAddress clientAddr;

    protected CurlBase(@NotNull GlimmerGlobals globals,
                       @NotNull Logger parentLogger,
                       @NotNull NetworkConfig networkConfig,
                       @Nullable InetAddress clientAddr,
                       @NotNull String method,
                       @NotNull URL url,
                       @NotNull Headers requestHeaders) throws Exception {
        this.globals = globals;
        this.parentLogger = parentLogger;
        this.networkConfig = networkConfig;
        this.clientAddr = clientAddr;
        this.method = method;
        this.originalUrl = url;
        this.url = url;
        this.requestHeaders = requestHeaders;
        // Checked after the assignments so that a null url fails here with a clear message instead
        // of later.
        if (this.url == null) {
            throw new NullPointerException("this.url is null");
        }
    }

    /**
     * The limit check runs first, so the pass with redirectCount 25 throws before any rule or
     * request. Rules are rechecked on every pass against the redirected URL. The loop ends when a
     * rule answered, no headers arrived, the status is not a followed redirect, or handleRedirect
     * returns false.
     */
    public void execute() throws Exception {
        redirectCount = 0;
        for (;;) {
            checkRedirectCount();

            // Process rules
            if (processRequestRules())
                break;

            executeOneRequest();
            if (responseHeaders == null)
                break;

            if (!isRedirect() || !followRedirects)
                break;

            if (!handleRedirect())
                break;

            redirectCount++;
        }
    }

    /**
     * ConnectException, SocketTimeoutException and UnknownHostException are IOException
     * subclasses, so they must be caught before the generic IOException branch, which maps
     * everything else to 502. Non-IO exceptions pass through unchanged.
     */
    protected void executeOneRequest() throws Exception {
        try {
            executeWithoutExceptionHandling(globals.httpClientCache);
        } catch (ConnectException ex) {
            Headers h = new Headers(504, "Server denies connection.");
            throw new HttpException(h, ex);
        } catch (SocketTimeoutException ex) {
            Headers h = new Headers(504, "Server doesn't respond at all.");
            throw new HttpException(h, ex);
        } catch (UnknownHostException ex) {
            Headers h = new Headers(404, "Host not found: " + this.url);
            throw new HttpException(h, ex);
        } catch (IOException ex) {
            Headers h = new Headers(502, "Got " + ex.getClass().getName() + " (" + ex.getMessage() + "): " + this.url);
            if (globals.debugHttpClient.get()) {
                ex.printStackTrace();
            }
            throw new HttpException(h, ex);
        }
    }

    protected void executeWithoutExceptionHandling(HttpClientCache clientCache) throws Exception {
        if (url == null) {
            throw new NullPointerException("this.url is null");
        }
        String protocol = url.getProtocol();

        int port = url.getPort();
        if (port <= 0)
            port = protocol.equals("https") ? 443 : 80;
        String host = url.getHost();
        clientCache.execute(networkConfig,
                            protocol,
                            host,
                            port,
                            createHttpRunnable());
    }

    protected HttpRunnable createHttpRunnable() throws Exception {
        return new HttpRunnableBase();
    }

    protected class HttpRunnableBase implements HttpRunnable {
        @Override
        public void run(@NotNull HttpClientConnection conn) throws Exception {
            HttpTransaction t = makeTransaction(conn);
            t.sendRequest();

            HttpResponseInfo hri = t.getResponseHeaderInfo();
            responseHeaders = hri.headers;
            if (followRedirects && isRedirect())
                return;

            // RFC 2616.10.1: Provide the 100-continue response to the client
            HttpResponseInfo c = t.getOpt100ContinueResponseHeaderInfo();
            if (c != null) {
                handle100ContinueResponse(c);
            }

            // RFC 2616.4.3: "All responses to the HEAD request method MUST NOT 
            // include a message-body, even though the presence of entity-header fields might lead
            // one to believe they do. All 1xx (informational), 204 (no content), and 304 (not modified)
            // responses MUST NOT include a message-body. All other responses do include a message-body,
            // although it MAY be of zero length."
            TimeoutableInputStream is = hri.isContentLessResponse ? null : t.getBodyStream();
            readBody(hri, is);
        }

        protected HttpTransaction makeTransaction(HttpClientConnection conn) throws Exception {
            RequestData rd = makeRequestData();
            return conn.makeTransaction(rd);
        }
    }

    protected RequestData makeRequestData() throws Exception {
        return new RequestData(method, url, requestHeaders, getRequestBody());
    }

    protected RequestBody getRequestBody() throws Exception {
        // By default there is no body stream and the size is -1; subclasses override this to send
        // a body.
        return new RequestBody(null, -1);
    }

    protected abstract void readBody(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream is) throws Exception;

    protected abstract void sendRequestRuleData(@NotNull ResultData ruleData) throws Exception;

    /**
     * Called when the server sent an RFC 2616 section 10.1 100-continue response. Does nothing by default.
     */
    protected void handle100ContinueResponse(@NotNull HttpResponseInfo hri) throws Exception {
    }

    @Override
    public void ln(@Nullable String s) {
        parentLogger.ln(s);
    }

    /**@return true if a request rule produced the response, false if the request should be executed. */
    protected boolean processRequestRules() throws Exception {
        String host = this.url.getHost();
        String requestPath = this.url.getPath();
        // Only a null path becomes "/" and only a null query becomes "" before the rule lookup.
        if (requestPath == null)
            requestPath = "/";
        String query = this.url.getQuery();
        if (query == null)
            query = "";

        boolean mobile = isMobileUserAgent();
        List<AbstractRule> ruleList = globals.ruleCollection.getRules(host, requestPath, query, mobile);
        if (ruleList.isEmpty())
            return false;
        List<RequestRule> requestList = null;
        // Keeps only RequestRule instances; if there are none, the list stays null and false is
        // returned without touching the history builder.
        for (AbstractRule rule : ruleList) {
            if (!(rule instanceof RequestRule))
                continue;
            if (requestList == null)
                requestList = new ArrayList<RequestRule>(ruleList.size());
            requestList.add((RequestRule) rule);
        }
        return (requestList != null) && processRequestRules(requestList);
    }

    protected boolean processRequestRules(@NotNull List<RequestRule> ruleList) throws Exception {
        HistoryEntryBuilder heb = getHistoryEntryBuilderForRequestRules();
        // Rules are tried in list order, and each is recorded in history before it runs. The first
        // executor that produces result data sends it and stops the loop; later rules do not run.
        for (RequestRule rule : ruleList) {
            if (heb != null) {
                heb.addAction(rule, "request");
            }
            RequestScriptExecutor exec = new RequestScriptExecutor(this, clientAddr, rule);
            if (exec.rd != null) {
                sendRequestRuleData(exec.rd);
                return true;
            }
        }
        return false;
    }

    /**
     * History entry builder that records applied request rules; none by default.
     */
    @Nullable
    protected HistoryEntryBuilder getHistoryEntryBuilderForRequestRules() { return null; }

    protected boolean isMobileUserAgent() {
        return requestHeaders.hasMobileUserAgent();
    }

    protected void checkRedirectCount() throws Exception {
        // Allows at most 25 followed redirects; the next pass throws a 502 HttpException.
        if (redirectCount < 25)
            return;
        Headers h = new Headers(502, "Too many redirects from the server.", "text/plain", null, null);
        throw new HttpException(h);
    }

    protected boolean isRedirect() {
        // Only 301, 302 and 303 count as redirects; any other status, including 307, ends the loop
        // in execute.
        switch (responseHeaders.status) {
            case 301:
            case 302:
            case 303:
                return true;
            default:
                return false;
        }
    }

    /**Follows the redirect by resolving the 'location' header against the current url.
     * @return true if the redirect should be followed. */
    protected boolean handleRedirect() throws Exception {
        List<String> li = responseHeaders.headerMap.get("location");
        String s = (li == null || li.isEmpty()) ? null : li.get(0);
        if (s == null)
            throw new Exception("Redirect without 'location' header");
        if (globals.debugFlag)
            ln("Redirect to: " + s);
        url = new URL(url, s);
        if (globals.debugFlag && !s.contains("://"))
            ln("   absolute: " + url);
        if (responseHeaders.status == 303)
            method = "GET";
        return true;
    }
}
