/*
 * Forwards a proxied client request to its target through the CurlBase HTTP client. The
 * constructor buffers the client's request body and marks it so that getRequestBody can rewind it
 * for each attempt, while requests after a redirect carry no body. execute commits the history
 * entry whether or not the request succeeds. Response bodies go straight to a UrlStreamer when
 * filters are off, and to the subclass's sendResponse otherwise.
 */
package org.belrario.proxy.proxyRequest;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.belrario.proxy.globals.history.HistoryEntryBuilder;
import org.belrario.proxy.http.client.UrlStreamer;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.curl.CurlBase;
import org.belrario.proxy.http.client.stream.DevNullInputStream;
import org.belrario.proxy.http.client.stream.RequestBody;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.http.server.HttpServerRequest;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class ForwardStreamerBase extends CurlBase {

    @NotNull
    final ProxyRequestHandler prh;
    @NotNull
    final HttpServerRequest request;
    /**
     * Null when the client sent no body, signalled by a DevNullInputStream.
     */
    final InputStream requestBodyStream;
    final HistoryEntryBuilder history;

    protected ForwardStreamerBase(@NotNull ProxyRequestHandler prh, @NotNull Headers requestHeaders) throws Exception {
        super(prh.globals, prh, prh.networkConfig, prh.request.getClientAddress(), prh.request.method, prh.requestURL, requestHeaders);
        this.prh = prh;
        request = prh.request;
        history = prh.makeHistoryEntryBuilder();
        InputStream in = request.getInputStream();
        if (in instanceof DevNullInputStream) {
            requestBodyStream = null;
            return;
        }

        // buffer the body so it can be re-sent; the mark covers the whole buffer
        int bufferSize;
        // Unknown length uses 4096; otherwise the length is clamped to 16..65536, so 100 bytes
        // gives 100, 5 gives 16 and 1,000,000 gives 65536.
        if (request.requestBodyContentLength < 0) {
            bufferSize = 4096;
        } else {
            bufferSize = Math.max(16, (int) Math.min(65536L, request.requestBodyContentLength));
        }

        requestBodyStream = new BufferedInputStream(in, bufferSize);
        // reset returns here only while no more than bufferSize bytes have been read since the
        // mark.
        requestBodyStream.mark(bufferSize);
    }

    @Override
    public void execute() throws Exception {
        try {
            super.execute();
        } finally {
            // In finally, so the history entry is written even when the request throws.
            history.commit();
        }
    }

    @Override
    protected void executeWithoutExceptionHandling(HttpClientCache ccache) throws Exception {
        String header = this.requestHeaders.getLC("authorization");
        // NTLM and Negotiate authenticate the connection itself, so the client connection cache
        // tied to this server connection is used to keep requests on the same authenticated
        // connection.
        if (header != null && (header.startsWith("NTLM ") || header.startsWith("Negotiate "))) {
            ccache = request.getHttpClientCache();

            if (globals.debugVerbose) {
                ln("Uses server-connection specific client-connection cache.");
            }
        }
        super.executeWithoutExceptionHandling(ccache);
    }

    @Override
    protected RequestBody getRequestBody() throws Exception {
        // Requests that follow a redirect are sent without the original body.
        if (redirectCount > 0) {
            return RequestBody.NONE;
        }
        if (requestBodyStream != null) {
            // Rewinds to the mark so that a repeated attempt resends the body from its first byte.
            requestBodyStream.reset();
        }
        return new RequestBody(requestBodyStream, request.requestBodyContentLength);
    }

    @Override
    protected void readBody(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream bodyStream) throws Exception {
        // With filters disabled the response is streamed unchanged and the subclass's sendResponse
        // is bypassed.
        if (!globals.filtersEnabled) {
            streamResponse(hri, bodyStream);
            return;
        }

        // Only logged; the null stream is still passed on to sendResponse.
        if (bodyStream == null && !hri.isContentLessResponse) {
            ln("Missing bodyStream for non-body-less response: " + this.responseHeaders.status);
            if (globals.debugFlag) {
                ln(ExceptionUtils.getStackTraceAsString());
            }
        }
        sendResponse(hri, bodyStream);
    }

    protected abstract void sendResponse(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream bodyStream) throws Exception;

    @Override
    protected void sendRequestRuleData(@NotNull ResultData data) throws Exception {
        prh.sendResultData(data);
    }

    protected void streamResponse(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream bodyStream) throws Exception {
        UrlStreamer str = new UrlStreamer(globals, prh, hri);
        str.streamResponse(bodyStream);
    }

    @Override
    @Nullable
    protected HistoryEntryBuilder getHistoryEntryBuilderForRequestRules() {
        return history;
    }

    @Override
    protected void handle100ContinueResponse(@NotNull HttpResponseInfo hri) throws Exception {
        if (globals.debugHttpServer) {
            ln("Interjects 100-Continue header.");
        }
        // The target's 100-Continue is passed to the client, so the client goes on to send its
        // body.
        request.send100Continue(hri.headers);
    }

    @Override
    protected boolean isMobileUserAgent() {
        return prh.request.headers.hasMobileUserAgent();
    }
}
