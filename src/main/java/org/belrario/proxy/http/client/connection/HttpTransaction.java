/*
 * Runs one HTTP request/response exchange over an HttpClientConnection and decides whether that
 * connection can be reused afterwards. Callers send the request once, then block in
 * getResponseHeaderInfo, which skips any '100 Continue' responses, and then read the body through
 * getBodyStream. The body stream ends by content-length, chunked encoding or end of stream, and
 * its end callbacks set hasReadResponseBody. checkTransactionDone runs endTransaction once sending
 * is complete and the body has been read. endTransaction calls conn.transactionDone with 0 when
 * any condition rules out reuse, otherwise with an absolute keep-alive deadline in milliseconds.
 * The hasCompletedSendingRequest flag is shared with the header reader and can be set while
 * headers are being read, which is why it is polled.
 */
package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.ArrayUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.stream.ChunkedInputStream;
import org.belrario.proxy.http.client.stream.DevNullInputStream;
import org.belrario.proxy.http.client.stream.FixedLengthInputStream;
import org.belrario.proxy.http.client.stream.RequestData;
import org.belrario.proxy.http.client.stream.SocketTimeoutableInputStream;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpTransaction implements Logger {

    @NotNull
    final HttpClientConnection conn;

    @NotNull
    final RequestData requestData;

    @NotNull
    Logger logger;

    final long transactionStartTime;

    /**
     * Case-sensitive prefix match on the User-Agent header; only used for the 401 keep-alive rule
     * in readResponseHeader.
     */
    final boolean isQuicktimeUserAgent;

    final boolean isQuicktimeRtspPost;

    /**
     * Set when reading the response header of an RTSP POST fails; a synthetic empty 200 response
     * then stands in and getBodyStream returns an empty stream.
     */
    boolean isFailedQuicktimeRtspPost;

    final boolean hasExpect100Continue;

    /**
     * Volatile so that a write made on one thread is visible to others; it guards against sending
     * twice.
     */
    volatile boolean hasStartedSendingRequest;

    /**
     * Starts false and is passed to each HttpResponseHeaderReader; checkTransactionDone and
     * endTransaction both require it to be true before a transaction can end with reuse.
     */
    final FatRef<Boolean> hasCompletedSendingRequest;

    volatile boolean hasReadResponseHeaders;

    /**
     * Guards getBodyStream so only one body stream is handed out per transaction.
     */
    boolean isReadingResponseBody;

    boolean hasReadResponseBody;

    /**
     * Makes endTransaction run its logic only once, even when several end callbacks fire.
     */
    boolean isDone;

    // At the end of the transaction if this is true
    // then the connection may be recycled.
    // But we might want to kill the keep-alive for many reasons.
    //
    private boolean allowKeepAlive;

    boolean debugHttpClient;



    /**
     * Current phase as readable text, updated at each step and handed to the header reader so it
     * can report where the transaction is.
     */
    final FatRef<String> transactionStateDescRef;




    HttpResponseInfo responseInfo;

    /**
     * Holds the last '100 Continue' response, and only when the request carried an Expect:
     * 100-continue header.
     */
    HttpResponseInfo continueResponseInfo;


    public HttpTransaction(
        @NotNull HttpClientConnection conn,
            @NotNull RequestData requestData,
            @NotNull Logger logger,
            boolean debugHttpClient)
    {
        transactionStartTime = System.currentTimeMillis();
        hasCompletedSendingRequest = new FatRef<Boolean>(false);
        transactionStateDescRef = new FatRef<String>("virgin");

        this.conn = conn;
        this.requestData = requestData;
        this.logger = logger;
        this.debugHttpClient = debugHttpClient;

        isQuicktimeRtspPost = isQuicktimeRtspPost(requestData);
        allowKeepAlive = true;
        String s;

        s = requestData.headers.getLC("expect");
        // The value is lowercased first, so "100-Continue" also matches, and startsWith accepts
        // anything that follows the token.
        hasExpect100Continue = (s != null && s.toLowerCase().startsWith("100-continue"));

        s = requestData.headers.getLC("user-agent");
        isQuicktimeUserAgent = (s != null && s.startsWith("QuickTime"));
    }



    /**
     * Only one call is allowed per transaction. IOExceptions from sending are rethrown as
     * KeepAliveException with the original as cause.
     */
    public void sendRequest() throws Exception {
        if (hasStartedSendingRequest)
            throw new Exception("Has already sent request");
        hasStartedSendingRequest = true;

        if (isQuicktimeRtspPost)
            killKeepAlive("Is QuickTime RTSP POST which never has any reply.");

        transactionStateDescRef.set("Sends HTTP request");
        try {
            // The sender's constructor does all the sending work; no reference to it is kept.
            new HttpTransactionSender(this);
        } catch (IOException ex) {
            throw new KeepAliveException(ExceptionUtils.getExMsg(ex) + " while sending request.", ex);
        }

        transactionStateDescRef.set("Done sending HTTP request");
    }


    /**
     * Blocks for the final response header, it it hasn't already been read, to be read.
     *
     * @return The final response headers, once they've been read.
     */
    @NotNull
    public HttpResponseInfo getResponseHeaderInfo() throws Exception
    {
        if (responseInfo == null)
            makeResponseInfo();

        if (responseInfo == null)
            throw new IllegalStateException("@NotNull method org/belrario/proxy/http/client/connection/HttpTransaction.getResponseHeaderInfo must not return null");
        return responseInfo;
    }


    /**
     * Returns the '100 Continue' response headers, if one was received
     * in reply to an 'Expect: 100-continue' request.
     */
    @Nullable
    public HttpResponseInfo getOpt100ContinueResponseHeaderInfo() throws Exception
    {
        // Forces headers to be read first, because continueResponseInfo is only filled in while
        // makeResponseInfo skips 100 responses.
        getResponseHeaderInfo();
        return continueResponseInfo;
    }



    private void makeResponseInfo() throws Exception {
        transactionStateDescRef.set("Waits for response");
        readResponseHeader();

        // Any number of interim 100 responses are skipped; only the most recent is kept as
        // continueResponseInfo.
        while (responseInfo.headers.status == 100) {
            if (debugHttpClient) {
                if (hasExpect100Continue) {
                    ln("Got expected 100-continue header.  Reads next header from server.");
                } else {
                    ln("Got 100-Continue without having sent 'expect:' header,"
                            + " thus reads next http response header.");
                }
            }
            if (hasExpect100Continue)
                continueResponseInfo = responseInfo;
            transactionStateDescRef.set("Waits for response HTTP headers after '100 Continue'");
            readResponseHeader();
        }

        String transferEncoding = responseInfo.transferEncoding;

        if (!responseInfo.canHaveNonEmptyBody) {
            // No body follows, so the body counts as read as soon as the headers arrive.
            hasReadResponseBody = true;
            // A body-less response may still come with a transfer-encoding
            // wrapping an empty body, which must be consumed.
            if (transferEncoding != null && !transferEncoding.equalsIgnoreCase("identity")) {
                if (debugHttpClient)
                    ln("Response has transfer-encoding in content-less response type. Tries to read empty response");
                InputStream is = getTransferEncodingInputStream();
                // Drains the wrapped empty body to end of stream, e.g. a chunked body's final
                // 0-chunk, so those bytes are not mistaken for the next response.
                while (is != null && is.read() >= 0) {}
                if (debugHttpClient)
                    ln("Done reading empty response");
            }
        } else

        if ((transferEncoding == null || transferEncoding.trim().equalsIgnoreCase("identity")) && responseInfo.contentLength < 0) {
            // No clear end-of-body signal, so the connection can't be reused.
            killKeepAlive("No transfer-encoding and no content-length header " +
                    "and not body-less response.");
        }

        // Snapshot taken before hasReadResponseHeaders is published, so the wait below reflects
        // the state at the time headers finished.
        boolean doneSendingRequest = hasCompletedSendingRequest.get();
        hasReadResponseHeaders = true;

        if (!doneSendingRequest) {
            killKeepAlive("Got reponse headers before all of request body has been sent.");

            // Waits up to 50 seconds for the request body sender to finish.
            for (int i = 0; i < 1000; i++) {
                // The loop exits as soon as the flag turns true; if it is still false after 1000
                // checks of 50 ms each, the method goes on anyway, and checkTransactionDone then
                // leaves the transaction open.
                if (hasCompletedSendingRequest.get()) {
                    break;
                } else {
                    Thread.sleep(50);
                }
            }

            if (debugHttpClient)
                ln("Done waiting for request body sender to finish. Completed = " + hasCompletedSendingRequest.get() + ".");

        }



        checkTransactionDone();
    }



    private void readResponseHeader() throws Exception {
        try {
            @NotNull HttpResponseHeaderReader r
                    = new HttpResponseHeaderReader(
                            requestData.method, conn.skt, isQuicktimeRtspPost, conn.is,
                            debugHttpClient, this, "",
                            hasCompletedSendingRequest, transactionStateDescRef);

            // The reader can report a reason that the connection must not be reused, e.g. from a
            // Connection header; it is applied before the response is stored.
            String s = r.getKeepAliveDisableReason();
            if (s != null)
                killKeepAlive(s);
            responseInfo = r.getResponseInfo();

            // publish.me.com drops the connection after a 401 response to QuickTime,
            // so keep-alive is disabled in that case.
            //
            if (isQuicktimeUserAgent && responseInfo.headers.status == 401 &&
                    requestData.url.getHost().equals("publish.me.com"))
                killKeepAlive("publish.me.com always drops the connection after a 401"
                                + " response even when it sends connection:keep-alive.");
        } catch (KeepAliveException ex) {
            // An RTSP POST never gets a reply, so a failure here is turned into an empty 200 POST
            // response instead of an error.
            if (isQuicktimeRtspPost) {
                isFailedQuicktimeRtspPost = true;
                if (debugHttpClient)
                    ln("Fakes RTSP POST response content as server closed connection.");
                Headers h = new Headers(200, "OK");
                responseInfo = new HttpResponseInfo(
                        System.currentTimeMillis(), "POST",
                        h, null, 0, 0);
            } else {
                // Ends the transaction before rethrowing; with no response body read,
                // endTransaction passes 0 and the connection is not reused.
                endTransaction();
                throw ex;
            }
        }
    }





    // End of response is determined either by
    //   - a defined length which is counted down as bytes are read
    //   - chunked encoding where the final 0-chunk signals end of response
    //   - the response type being known to never contain a body
    //   - the server closing the socket.

    @Nullable
    public TimeoutableInputStream getBodyStream() throws IOException {
        // Body-less responses are handled in makeResponseInfo, so asking for their body is a
        // caller error.
        if (responseInfo.isContentLessResponse)
            throw new IOException("getBodyStream for content-less response.");

        if (isReadingResponseBody)
            throw new IOException("Is already reading response body");
        isReadingResponseBody = true;

        if (isFailedQuicktimeRtspPost) {
            if (debugHttpClient)
                ln("Returns empty body stream for failed RTSP POST");
            hasReadResponseBody = true;
            checkTransactionDone();
            return new SocketTimeoutableInputStream(new ByteArrayInputStream(ArrayUtils.emptyByteArray), conn.skt);
        }

        transactionStateDescRef.set("Reads response body");
        // A non-null result means the response uses chunked encoding, which sets its own end of
        // body; content-length is then ignored.
        InputStream s = getTransferEncodingInputStream();
        if (s != null) {
            return new SocketTimeoutableInputStream(s, conn.skt);
        }

        // Without a content-length the body runs until end of stream.
        long size = (responseInfo.contentLength < 0)
            ? Long.MAX_VALUE
            : responseInfo.contentLength;

        // Content-Length: 0 gives an empty stream at once, and the transaction can end without
        // waiting for any reads.
        if (size == 0) {
            hasReadResponseBody = true;
            s = new DevNullInputStream();
            return new SocketTimeoutableInputStream(s, conn.skt);
        } else {
            // Don't read beyond the Content-Length in case of HTTP Keep-Alive.
            //
            s = new FixedLengthInputStream(conn.is, size) {
                @Override
                protected void notifyReachedEndOfExpectedSize()
                {
                    // Reached when exactly contentLength bytes have been read, e.g. 1200 bytes for
                    // Content-Length: 1200; no further bytes are taken from conn.is.
                    hasReadResponseBody = true;
                    checkTransactionDone();
                }

                @Override
                protected void handleUnexpectedEndOfStream()
                    throws IOException
                {
                    // With size Long.MAX_VALUE the fixed-length count never runs out, so for
                    // responses without Content-Length this branch is the only way the body ends.
                    if (responseInfo.contentLength >= 0) {
                        // If got Content-Length header, then we must get that many bytes.
                        super.handleUnexpectedEndOfStream();
                    } else {
                        // Without Content-Length, end of stream marks the end of the body.
                        hasReadResponseBody = true;
                        checkTransactionDone();
                    }
                }
            };
            return new SocketTimeoutableInputStream(s, conn.skt);
        }
    }

    @Nullable
    private InputStream getTransferEncodingInputStream()
        throws IOException
    {
        String s = responseInfo.transferEncoding;
        // Trimmed and lowercased so that values such as " Chunked" still match.
        if (s != null)
            s = s.trim().toLowerCase();
        if (s == null || s.equals("identity")) {
            return null;
        } else if (s.equals("chunked")) {
            if (debugHttpClient)
                ln("Chunked transfer-encoding.");
            return new ChunkedInputStream(conn.is, conn.skt, this) {
                @Override
                protected void notifyReachedEndOfExpectedSize()
                    throws IOException
                {
                    hasReadResponseBody = true;
                    checkTransactionDone();
                    // Flags are updated before the base class runs its own end handling, so the
                    // transaction may already be ended by then.
                    super.notifyReachedEndOfExpectedSize();
                }

                @Override
                protected void handleUnexpectedEndOfStream()
                    throws IOException
                {
                    // End of available data was hit inside a chunk.
                    killKeepAlive("Got EOF from server inside chunked stream");
                    hasReadResponseBody = true;
                    checkTransactionDone();
                    super.handleUnexpectedEndOfStream();
                }
            };
        } else {
            // Any encoding other than identity or chunked is rejected, e.g. "gzip, chunked".
            throw new IOException("Can't decode transfer-encoding: '"
                    + responseInfo.transferEncoding + "'");
        }
    }




    /**
     * Passing 0 to transactionDone means the connection is not reused; a positive value is the
     * absolute time, in milliseconds, until which it may be reused. Each check below also clears
     * allowKeepAlive.
     */
    public void endTransaction() {
        if (isDone)
            return;
        transactionStateDescRef.set("Transaction done");
        isDone = true;
        if (!allowKeepAlive) {
            conn.transactionDone(0);
            return;
        }
        if (!hasCompletedSendingRequest.get()) {
            killKeepAlive("EndTransaction: Isn't done sending request body.");
            conn.transactionDone(0);
            return;
        }
        if (responseInfo == null) {
            killKeepAlive("EndTransaction: Hasn't read response headers.");
            conn.transactionDone(0);
            return;
        }
        if (!hasReadResponseBody) {
            killKeepAlive("EndTransaction: Hasn't read (all of) response body.");
            conn.transactionDone(0);
            return;
        }

        // Reuse the connection, honouring a Keep-Alive: timeout=\d+ header.
        if (responseInfo.keepAliveTimeoutSeconds == 0) {
            killKeepAlive("Got 'Keep-Alive: timeout=0' header.");
            conn.transactionDone(0);
            return;
        }
        // A header such as Keep-Alive: timeout=5 gives 5000 ms, measured from
        // responseInfo.startTime; a negative value is turned into the 10 second default below.
        long timeout = responseInfo.keepAliveTimeoutSeconds * 1000;
        if (timeout < 0)
            // Default idle timeout when the server gives none.
            timeout = 10 * 1000;
        conn.transactionDone(responseInfo.startTime + timeout);
    }

    /**
     * Called from the body-stream end callbacks and after the headers are read, so the transaction
     * ends at whichever of these comes last.
     */
    void checkTransactionDone() {
        if (!isDone
                && hasCompletedSendingRequest.get()
                && hasReadResponseBody)
        {
            endTransaction();
        }
    }

    /**
     * One-way: once disabled, keep-alive stays off, and only the first reason is logged.
     */
    void killKeepAlive(String why) {
        if (!allowKeepAlive)
            return;
        if (debugHttpClient)
            ln("  -  disallows keep-alive: " + why);
        allowKeepAlive = false;
    }


    boolean allowKeepAlive() {
        return allowKeepAlive;
    }



    @Override
    public void ln(@Nullable String s) {
        logger.ln(s);
    }


    // A QuickTime RTSP-over-HTTP tunnel POST, which never gets any reply.
    //
    private static boolean isQuicktimeRtspPost(
            @NotNull RequestData requestData)
    {
        // Needs both the POST method, matched case-sensitively, and the tunnelled RTSP content
        // type.
        return (requestData.method.equals("POST")
                && requestData.headers.isContentTypeBaseLC("application/x-rtsp-tunnelled"));
    }




}
