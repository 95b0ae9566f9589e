/*
 * Reads and parses one HTTP request header from a client connection. The constructor does the
 * parsing, and its results are left in package-visible fields for the request to use: method, uri,
 * version flag, headers, content length and transfer encoding. The request line is read first,
 * then name/value pairs, until a blank line ends the header. Every byte passes through read(),
 * which enforces end-of-stream and a 64k size limit on the whole header. A one-byte pushback lets
 * readLine peek for continuation lines. The shared ByteBuffer is cleared at the start of each name
 * or line, so the parse steps must run one after another. Some headers are consumed into fields or
 * keep-alive decisions instead of being copied into requestHeaders.
 */
package org.belrario.proxy.http.server;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.ByteBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.connection.KeepAliveException;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HttpRequestHeaderReader implements Logger {
	@NotNull private final HttpServerConnection conn;
	@NotNull private final HttpServerRequest req;
	@NotNull private final PushbackInputStream pbis;

	final boolean debugFlag;
	String method;
	String uri;
	Headers requestHeaders;
	boolean http11; // vs. HTTP/1.0
	/**
	 * -1 means no usable Content-Length was given, including when Transfer-Encoding overrode it.
	 */
	long contentLength = -1;
	String transferEncoding;
	private String name;
	@NotNull private final ByteBuffer bb = new ByteBuffer(50);
	/**
	 * Counts every byte taken through read(), from the request line onwards.
	 */
	private int headerSize;

	HttpRequestHeaderReader(@NotNull HttpServerRequest req) throws Exception {
		conn = req.conn;
		this.req = req;
		this.debugFlag = req.globals.debugHttpServer;

		// Applies to all socket reads made while parsing this header.
		conn.skt.setSoTimeout(60000); // Prevent CPU suck: reads give up after 60 seconds with no input.

		pbis = new PushbackInputStream(conn.is, 1);

		parseRequestLine(readRequestLine());

		// Read http header entries

		HeadersBuilder hb = HeadersBuilder.makeEmpty();
		String connectionOptions = null;

		while (true) {
			name = null;
			// readName also consumes the ':', so the readLine call that follows starts at the
			// value.
			readName(); // we get missing 'name' at end of loop.
			if (name == null) {
				// End of http header
				break;
			}

			String value = readLine(true);

			if (debugFlag)
				ln("  " + name + ": " + value);

			// Header names are stored lowercased, so lookups on requestHeaders must use lowercase
			// names.
			String nameLC = name.toLowerCase();
			if (nameLC.equals("content-encoding")) {
				// Keep content-encoding in the headers
				hb.contentEncoding = value;

			} else if (nameLC.equals("content-type")) {
				// Keep header
				hb.contentType = value;

			} else if (nameLC.equals("content-length")) {
				// Parameters after ';' are dropped, so "123; x" parses as 123. A non-numeric value
				// becomes a 400.
				String s = zapOptions(value);
				try {
					contentLength = Long.parseLong(s);
				} catch (Exception ex) {
					ln("Invalid content-length: '" + s + "': " + ExceptionUtils.getExMsg(ex));
					throw new HttpException(new Headers(400, "Invalid ContentLength header"), ex);
				}

			} else if (nameLC.equals("transfer-encoding")) {
				if (value.equalsIgnoreCase("identity")) {
					// 'Identity' = nothing to be done
					// Don't write old header
					transferEncoding = null;
				} else {
					// Copy header for later use
					transferEncoding = value;
				}

			} else if (nameLC.equals("proxy-connection")) {
				// Take notice of Proxy-Connection close

				if (hasCloseOption(value)) {
					conn.disableKeepalive("Got 'Proxy-Connection: " + value + "'");
				}

				// But don't copy into new Headers
			} else if (nameLC.equals("connection")) {
				// Only the last Connection header is kept, and it is checked for "close" once all
				// headers have been read.
				connectionOptions = value;

				// But don't copy into new Headers
			} else {
				hb.add(nameLC, value);
			}
		}

		if (connectionOptions != null && hasCloseOption(connectionOptions)) {
			conn.disableKeepalive("Got 'Connection: " + connectionOptions + "'");
		}

		// When both headers are present, Transfer-Encoding wins and the length is forgotten.
		if (transferEncoding != null && contentLength >= 0) {
			if (debugFlag)
				ln("Request has specified both Content-Length and Transfer-Encoding which is illegal. Ignores Content-Length.");
			contentLength = -1;
		}

		requestHeaders = hb.toHeaders();

		if (debugFlag)
			ln("Done reading request header.");
	}

	private String readRequestLine() throws Exception {
		// Read request line
		String requestLine;
		try {
			// Skips blank lines before the request line. The fifth consecutive blank line is
			// returned as the request line, and parseRequestLine then rejects it as an empty
			// method.
			for (int i = 0; ; ) {
				// Read until we get something but eof or 5 empty lines
				requestLine = readLine(false);
				if (requestLine.length() == 0 && ++i < 5)
				continue; // skip empty lines
				break;
			}
		} catch (IOException ex) {
			// Client was lazy (didn't bother to disable keep-alive)
			final String msg = "Client closed connection before sending request #" + conn.requestCount;
			// Any IOException here, including the EOFException from read(), is reported as the
			// client ending a kept-alive connection before sending request number requestCount.
			throw new KeepAliveException(msg, ex);
		}
		if (debugFlag)
			ln("Request line: '" + requestLine + "'");
		return requestLine;
	}

	private void parseRequestLine(String requestLine) throws Exception {
		String v;
		RequestLineTokenizer t = new RequestLineTokenizer(requestLine);
		method = t.getNextToken();
		uri = t.getNextToken();
		v = t.getNextToken();

		if (method.length() == 0)  throwInvalidRequestLine(requestLine, "Empty http method");
		if (uri.length()    == 0)  throwInvalidRequestLine(requestLine, "Empty URI path");
		// The tokenizer keeps its position between calls, so this fourth call finds leftover text
		// only if the line has more than three tokens.
		if (t.getNextToken().length() > 0) throwInvalidRequestLine(requestLine, "More than 3 tokens");

		http11=false;
		// A missing version, as in "GET /x", is taken as HTTP/0.9. Only the exact text "HTTP/1.0"
		// is treated as 1.0, and any other version counts as 1.1.
		if (v.length() == 0) {
			// HTTP/0.9
			// No Host:
			conn.disableKeepalive("HTTP/0.9");
		} else {
			if (v.equals("HTTP/1.0")) {
				conn.disableKeepalive(v);
			} else {
				// Assume anything else is HTTP/1.1
				http11=true;
			}
		}
	}

	private void throwInvalidRequestLine(String requestLine, String why) throws HttpException {
		final String msg = "Invalid request line:" + why + ", line is '" + requestLine + "'";
		throw new HttpException(new Headers(400, msg));
	}

	@Override
	public void ln(@Nullable String s) {
		req.ln(s);
	}

	private boolean hasCloseOption(String s) {
		// Matches "close" anywhere, ignoring case, so "keep-alive, Close" also disables
		// keep-alive.
		return s.equalsIgnoreCase("close") || s.toLowerCase().contains("close");
	}

	private String zapOptions(String s) {
		int idx = s.indexOf(';');
		if (idx < 0)
			return s.trim();
		else
			return s.substring(0, idx).trim();
	}

	/**
	 * Returns with name null when the header has ended. Otherwise name is set, with any spaces
	 * inside it removed.
	 */
	private void readName() throws Exception {
		bb.clear();
		int ch;

		// Skip leading spaces
		do {
			ch = read();
		} while (ch == ' ');

		// A bare LF without a CR before it also ends the header.
		if (ch == '\r')
			ch = read();

		// Got CRLF => no more entries
		if (ch == '\n') {
			name = null;
			return;
		}

		while (ch != ':' && ch != '\r' && ch != '\n') {
			if (ch != ' ')
				bb.append(ch);
			ch = read();
		}

		// A name that reaches CR or LF before ':' is a malformed line and fails the whole request.
		if (ch != ':')
			throw new IOException("Invalid http header: name '" + bb.toString("ISO-8859-1") + "' not terminated by ':'");

		if (bb.length() == 0)
			throw new IOException("Invalid http header: empty name");

		name = decode();
	}


	/** Gathers an entire line, supporting continuation lines
	 * (CR LF SP) in request headers. */
	String readLine(boolean allowContinuations) throws Exception {
		bb.clear();
		while (true) {
			int ch = read();
			if (ch < 0) break;

			// Leading spaces and tabs are skipped only before any character has been kept, which
			// trims the space after the colon.
			if (allowContinuations && (ch == ' ' || ch == '\t') && bb.length() == 0) {
				// Skip leading space(s)
				continue;
			}

			if (ch == '\r') continue;

			if (ch == '\n') {
				if (allowContinuations) {
					// Peeks one byte: a space or tab after LF means the value continues on the
					// next line, so the loop goes on. For example "a\r\n  b" becomes "a b",
					// because the peeked space is consumed and the second space is kept.
					int ch2 = pbis.read();
					if (ch2 != ' ' && ch2 != '\t') {
						// no continuation; end of stream leaves nothing to put back
						if (ch2 >= 0)
							pbis.unread(ch2);
						break;
					}
				} else {
					break;
				}
				// continuation line
				continue;
			}

			// Control characters such as a tab inside a value are replaced by a space.
			if (ch < 0x20) ch = ' ';
			bb.append(ch);
		}
		return decode();
	}

	private int read() throws IOException {
		int ch = pbis.read();
		if (ch < 0)
			throw new EOFException("Client closed connection while sending the HTTP request header.");
		// The limit is checked before the byte is counted, so up to 64k bytes are accepted before
		// the next read fails.
		if (headerSize++ >= 64*1024)
			throw new IOException("Too huge HTTP header (64k)");
		return ch;
	}

	private String decode() throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
		// error.
		return bb.toString("ISO-8859-1");
	}

	static class RequestLineTokenizer {
		final @NotNull String line;
		int idx;

		RequestLineTokenizer(@NotNull String line) {
			this.line = line;
		}

		/**
		 * Any char up to and including space separates tokens, and runs of them count as one
		 * separator. Returns "" once the line is used up.
		 */
		String getNextToken() {
			int len = line.length();
			while (idx < len && line.charAt(idx) <= ' ') idx++;
			final int start = idx;
			while (idx < len && line.charAt(idx) > ' ') idx++;

			return idx > start ? line.substring(start, idx) : "";
		}
	}

}
