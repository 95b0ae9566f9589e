/*
 * Writes one HttpTransaction's request onto the connection's output stream. The constructor builds
 * the request line and headers and sends them byte by byte, then handles the body: an empty body
 * is just flushed, a small body is sent on the calling thread, and anything else goes to a new
 * RequestBodySender thread. Both body paths run through sendRequestBody. It picks a fixed-length
 * copy loop or a read-until-EOF loop, then sets hasCompletedSendingRequest and calls
 * checkTransactionDone. Both loops keep draining the source but stop forwarding once the
 * transaction reports that the response headers have been read.
 */
package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.io.Base64InputStream;
import dk.brivinor.lib.foundation.misc.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HttpTransactionSender {
    @NotNull 
    private final HttpTransaction t;
    @NotNull
    private final HttpClientConnection conn;
    /**
     * True only for non-RTSP-POST bodies of unknown size; it decides both the Transfer-Encoding
     * header and whether sendRequestBody wraps the stream in a ChunkedOutputStream.
     */
    private final boolean chunked;

    HttpTransactionSender(@NotNull HttpTransaction t) throws Exception {
	this.t = t;
	this.conn = t.conn;
        chunked = !t.isQuicktimeRtspPost && t.requestData.body.hasUnknownSize;

	URL url = t.requestData.url;
	String pathArgs = url.getPath();
	if (pathArgs == null || pathArgs.length() == 0)
	    pathArgs = "/";
	if (url.getQuery() != null)
	    pathArgs += "?" + url.getQuery();

	// Send header data
	StringBuilder sb = new StringBuilder(40);
	sb.append(t.requestData.method);
	sb.append(' ');
        if ((conn.connKey.httpProxy != null) && !conn.connKey.ssl) {
            sb.append(url.getProtocol());
            sb.append("://");
            sb.append(url.getHost());
            if (url.getPort() > 0) {
                sb.append(":");
                sb.append(url.getPort());
            }
        }
	sb.append(pathArgs);
        // RTSP POST requests go out as HTTP/1.0; every other request uses HTTP/1.1.
        if (t.isQuicktimeRtspPost) {
            sb.append(" HTTP/1.0");
        } else {
            sb.append(" HTTP/1.1");
        }
	String requestLine = sb.toString();
	rawSendString(requestLine);
	if (t.debugHttpClient)
	    t.ln(requestLine);
	sendCRLF();

	// Send 'Host:'
	if (!t.requestData.headers.headerMap.containsKey("host")) {
	    // A Host value supplied by the caller (keys are looked up in lowercase) is used as is;
	    // otherwise Host is built from the URL, with the port only when the URL states one.
	    String host = url.getHost();
	    int port = url.getPort();
	    sendOptHeader("Host", port > 0 ? host + ":" + port : host);
	}

	// Send 'Content...:' headers
	sendOptHeader("Content-Type", t.requestData.headers.contentType);
	sendOptHeader("Content-Encoding", t.requestData.headers.contentEncoding);
	// A negative contentSize means the size is unknown, so no Content-Length is sent; a size of 0
	// still sends "Content-Length: 0".
	if (t.requestData.body.contentSize >= 0)
	    sendOptHeader("Content-Length", Long.toString(t.requestData.body.contentSize));

	// Send the rest of the headers
	for (String nameLC : t.requestData.headers.headerMap.keySet()) {
	    // Map keys are lowercase and are converted to mixed case for the wire; each value of a
	    // multi-valued header gets its own header line.
	    String nameMX = Headers.getMixedCaseHeaderName(nameLC);
	    List<String> list = t.requestData.headers.headerMap.get(nameLC);
	    for (String value : list)
		sendOptHeader(nameMX, value);

	    // A connection carrying an Upgrade request cannot be reused afterwards.
	    if (nameLC.equals("upgrade")) {
		if (!list.isEmpty())
		    conn.disableReuse("Has Upgrade: " + list);
	    }
	}

	// Ask the server to close the connection when keep-alive isn't allowed.
	if (!t.allowKeepAlive())
	    sendOptHeader("Connection", "close");

	// Announce chunked transfer encoding for bodies of unknown size
	if (chunked)
	    sendOptHeader("Transfer-Encoding", "chunked");

	// This blank line ends the header block, so it must come after every header write.
	sendCRLF();
	//.. Send end-of-headers sequence

        if (t.requestData.body.isEmpty) {
            conn.os.flush();
            t.hasCompletedSendingRequest.set(true);
        } else if ((t.requestData.body.contentSize > 0) // Content length 0 always goes through the thread.
                   && (t.requestData.body.contentSize <= 32*1024)) {
	    if (t.debugHttpClient)
		t.ln("Sends sync request body with content-length = " + t.requestData.body.contentSize);
            sendRequestBody();
        } else {
            if (t.debugHttpClient)
                if (t.requestData.body.hasUnknownSize)
                    t.ln("Starts RequestBodySender for unknown request body size.");
                else
                    t.ln("Starts RequestBodySender with req-content-length = " + t.requestData.body.contentSize);
            new Thread(new RequestBodySender(), "HttpTransaction.ReqBodySender").start();
        }
    }
    
    /**
     * Null values are skipped, so optional fields can be passed straight in; a header goes out as
     * "Name: value" plus CRLF.
     */
    private void sendOptHeader(@NotNull String name, @Nullable String value) throws IOException {
	if (value == null)
	    return;
	rawSendString(name);
	conn.os.write(':');
	conn.os.write(' ');
	rawSendString(value);
	sendCRLF();
	if (t.debugHttpClient)
	    t.ln("  " + name + ": " + value);
    }

    private void rawSendString(String s) throws IOException {
        // ASCII chars are written as single bytes; from the first non-ASCII char on,
        // the rest of the string is sent UTF-8 encoded.
        OutputStream os = conn.os;
        int len = s.length();
        for (int i = 0; i < len; i++) {
	    char ch = s.charAt(i);
            if (ch > 127) {
                conn.os.write(s.substring(i).getBytes("UTF-8"));
                return;
            }
            // write(int) keeps only the low 8 bits, which for chars 0..127 is exactly the ASCII
            // byte.
            os.write(ch);
        }
    }

    private void sendCRLF() throws IOException {
	conn.os.write(13);
	conn.os.write(10);
    }

    private class RequestBodySender implements Runnable {
        @Override
        public void run() {
            sendRequestBody();
        }
    }

    /**
     * Failures do not propagate; they kill keep-alive. The method still marks sending as complete
     * and calls checkTransactionDone, so the transaction is not left waiting for the send to
     * finish.
     */
    void sendRequestBody() {
        OutputStream os = null;
        try {
            os = chunked ? new ChunkedOutputStream(conn.os) : conn.os;
            // chunked implies unknown size, so forwardFixedSize never writes through the chunked
            // wrapper. Afterwards the chunked wrapper is closed, while a plain connection stream
            // is only flushed.
            if (!t.requestData.body.hasUnknownSize && !t.isQuicktimeRtspPost)
                forwardFixedSize(os);
            else
                forwardUntilEof(os);
            if (chunked)
                os.close();
            else
                os.flush();
        } catch (Exception ex) {
            t.killKeepAlive("Failed sending request body: " + ExceptionUtils.getExMsg(ex));
	    if (t.debugHttpClient && !t.isQuicktimeRtspPost)
		t.ln(ExceptionUtils.getStackTraceAsString(ex));
        }
	if (t.debugHttpClient)
	    t.ln("Done sending request body");

        //.. Tell the transaction that we're done.
        t.hasCompletedSendingRequest.set(true);
        t.checkTransactionDone();

	// RTSP POST: force-close the connection after a short delay.
        if (t.isQuicktimeRtspPost) {
            try {
                // The one-second sleep runs on whichever thread called this method, which is the
                // constructor's own thread when a small RTSP POST body is sent synchronously.
                Thread.sleep(1000);
                if (t.debugHttpClient)
                    t.ln("RequestBodySender for RTSP POST force-closes connection.");
                conn.os.close();
            } catch (Exception ex) {
                if (t.debugHttpClient)
                    t.ln("RequestBodySender got error closing output stream: "
			 + ExceptionUtils.getExMsg(ex));
            }
        }
    }

    /**
     * Copies 16 KiB blocks until read returns -1; sumSize is counted only for debug logging. For
     * RTSP POST each block is flushed at once, and in debug mode it is also Base64-decoded and
     * logged as ISO-8859-1 text.
     */
    private void forwardUntilEof(OutputStream os) throws IOException {
        InputStream is = t.requestData.body.stream;
        long sumSize = 0;
        int num;
	long startTime = System.currentTimeMillis();
        byte[] buffer = new byte[16 * 1024];
        for (;;) {
            num = is.read(buffer, 0, buffer.length);
            if (num < 0)
                break;
            // Once the response headers have been read, keep draining the request body
            // without forwarding it.
            if (t.hasReadResponseHeaders) {
                continue;
            }
            if (t.debugHttpClient) {
		sumSize += num;
                long now = System.currentTimeMillis();
		t.ln("  Sends request body bytes: " + num + " bytes => sum = " + sumSize +
		     " Duration: " + ((now - startTime) / 1000) + " secs.");

                if (t.isQuicktimeRtspPost && t.debugHttpClient) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, num);
                    Base64InputStream b64 = new Base64InputStream(bais);
                    ByteBuffer bb = new ByteBuffer(64);
                    bb.readFully(b64);
                    String s = bb.toString("ISO-8859-1");
                    t.ln("RTSP request:\n" + s);
                }
	    }
            os.write(buffer, 0, num);
            if (t.isQuicktimeRtspPost)
                os.flush();
        }
    }

    private void forwardFixedSize(OutputStream os) throws IOException {
        InputStream is = t.requestData.body.stream;
        long remaining = t.requestData.body.contentSize;
	long startTime = System.currentTimeMillis();
        // The buffer is sized min(16384, remaining): a 1000-byte body gets a 1000-byte buffer, and
        // a 100000-byte body gets 16384. A size of 0 gives an empty buffer, and the loop never
        // runs.
        byte[] buffer = new byte[(int) Math.min(16*1024, remaining)];
        while (remaining > 0) {
            long max = Math.min(buffer.length, remaining);
            int num = is.read(buffer, 0, (int) max);
            // EOF before remaining reaches 0 throws EOFException, which sendRequestBody turns into
            // a killed keep-alive.
            if (num < 0)
                throw new EOFException("Unexpected EOF from request body read, expected " + max + " bytes.");
            // Once the response headers have been read, keep draining the request body
            // without forwarding it.
            if (t.hasReadResponseHeaders) {
                if (t.debugHttpClient)
                    t.ln("QT workaround: Skipped sending " + numToString(num) + "/" + numToString(remaining) + " request body bytes as response headers have been read.");
                remaining -= num;
                continue;
            }
            if (t.debugHttpClient)  {
                long sz = t.requestData.body.contentSize;
		long secs = (System.currentTimeMillis() - startTime) / 1000;
		// Elapsed seconds are shown as mm:ss, e.g. 125 seconds gives "02:05".
		String s = String.format("  Sends request body chunk: %d/%d. Total sent: %s / %s bytes. Duration: %02d:%02d",
					 num, max, numToString(sz - remaining), numToString(sz), secs/60, secs%60);
		t.ln(s);
	    }
            os.write(buffer, 0, num);
            remaining -= num;
        }
    }

    /**
     * Inserts a comma every three digits counting from the right, e.g. 1234567: a comma goes in at
     * index 4 ("1234,567"), then at index 1, giving "1,234,567".
     */
    private static String numToString(long x) {
        StringBuilder sb = new StringBuilder();
        sb.append(x);
        int i = sb.length() - 3;
        while (i > 0) {
            sb.insert(i, ',');
            i -= 3;
        }
        return sb.toString();
    }
}
