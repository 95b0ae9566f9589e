/*
 * Exercises the proxy on TestSupport.PORT end to end. raw() sends literal request text and returns
 * what the proxy writes back, so assertions match exact header and body bytes. Local origins are
 * com.sun.net.httpserver servers, or bare ServerSockets where the test writes the answer bytes
 * itself. Covered are pipelined requests on one kept-alive connection, framing of bodies in both
 * directions, and reuse of an origin connection. Also covered are passing gzip through,
 * close-delimited answers, CONNECT tunnels, and the status lines and error pages for refused,
 * unknown or malformed requests.
 */
package org.belrario.proxy.http.server;

import static org.belrario.proxy.TestSupport.PORT;
import static org.belrario.proxy.TestSupport.raw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.belrario.proxy.TestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The request path through the running proxy: forwarding, framing, CONNECT and error answers.
 */
class HttpServerRequestTest {

    @BeforeAll
    static void start() throws Exception {
        // Settings are emptied once so that no filter rules change the forwarded traffic.
        TestSupport.settings("");
    }

    /** An origin that echoes method, request body and the x-test header, with the framing the path asks for. */
    private static HttpServer echoOrigin() throws IOException {
        return TestSupport.origin("/", ex -> {
            // The echoed body is "METHOD:body:header". A missing x-test header reads as "null",
            // for example "POST:hello:null".
            byte[] body = (ex.getRequestMethod() + ":" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                + ":" + ex.getRequestHeaders().getFirst("x-test")).getBytes(StandardCharsets.UTF_8);
            String p = ex.getRequestURI().getPath();
            if (p.equals("/gzip")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(body);
                }
                body = bos.toByteArray();
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            // length 0 makes the origin answer chunked
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : p.equals("/chunked") ? 0 : body.length);
            if (!ex.getRequestMethod().equals("HEAD"))
                ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @Test
    void forwardsRequestsAndBodiesOnOneKeepAliveConnection() throws Exception {
        HttpServer origin = echoOrigin();
        String base = TestSupport.base(origin);
        try {
            // Four pipelined requests on one connection cover every framing pair: fixed answer,
            // chunked answer to a Content-Length body, fixed answer to a chunked body, and HEAD.
            String out = raw("GET " + base + "/cl HTTP/1.1\r\nHost: x\r\nX-Test: a\r\n\r\n"
                + "POST " + base + "/chunked HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n\r\nhello"
                + "POST " + base + "/cl HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n"
                + "HEAD " + base + "/cl HTTP/1.1\r\nHost: x\r\n\r\n");
            // "GET::a" is 6 bytes, hence Content-Length 6.
            assertTrue(out.contains("Content-Length: 6\r\n") && out.contains("\r\n\r\nGET::a"), out);
            // The origin's chunked answer is passed on chunked. "POST:hello:null" is 15 bytes, so
            // the chunk size is f.
            assertTrue(out.contains("Transfer-Encoding: chunked\r\nConnection: keep-alive\r\n\r\nf\r\nPOST:hello:null\r\n0\r\n\r\n"), out);
            // The chunked request body "abc" plus "de" reaches the origin joined as "abcde".
            assertTrue(out.contains("\r\n\r\nPOST:abcde:null"), out);
            // Four answers split the text into five pieces. The HEAD answer ends at its header
            // block with no body.
            assertTrue(out.endsWith("Connection: keep-alive\r\n\r\n") && out.split("HTTP/1.1 200").length == 5, out);
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void originConnectionIsReusedAfterAnAnswerThatOutlastsTheCacheFlusher() throws Exception {
        // One remote address in this set means both requests used the same origin connection. The
        // set is concurrent because the handler thread fills it.
        Set<String> peers = ConcurrentHashMap.newKeySet();
        HttpServer origin = TestSupport.origin("/", ex -> {
            peers.add(ex.getRemoteAddress().toString());
            try {
                // longer than the 5 s between two runs of the client cache's flusher
                if (ex.getRequestURI().getPath().equals("/slow"))
                    Thread.sleep(6500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        String base = TestSupport.base(origin);
        try {
            // "/slow" and "/fast" are pipelined so that "/fast" is sent only after the slow
            // answer.
            String out = raw("GET " + base + "/slow HTTP/1.1\r\nHost: x\r\n\r\nGET " + base + "/fast HTTP/1.1\r\nHost: x\r\n\r\n");
            assertTrue(out.endsWith("\r\n\r\nok") && out.split("HTTP/1.1 200").length == 3, out);
            assertEquals(1, peers.size(), peers.toString());
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void leavesGzipAsTheOriginSentIt() throws Exception {
        HttpServer origin = echoOrigin();
        try {
            String out = raw("GET " + TestSupport.base(origin) + "/gzip HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\nConnection: close\r\n\r\n");
            // The body begins with the two bytes that open every gzip stream, so the proxy
            // forwarded it still compressed.
            assertTrue(out.contains("Content-Encoding: gzip\r\n") && out.contains("\r\n\r\n\u001f\u008b"), out);
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void closeDelimitedOriginAnswerIsChunkedToHttp11AndClosedToHttp10() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            // One accept for each raw() call. The HTTP/1.0 answer ends by closing the socket, so
            // the second call needs a fresh origin connection.
            Thread t = new Thread(() -> {
                for (int i = 0; i < 2; i++)
                    try (Socket s = ss.accept()) {
                        TestSupport.readUntil(s.getInputStream(), "\r\n\r\n");
                        // No Content-Length, so the body lasts until try-with-resources closes the
                        // socket.
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nuntil close".getBytes());
                    } catch (IOException ex) {
                        return;
                    }
            });
            t.start();
            String url = "http://127.0.0.1:" + ss.getLocalPort() + "/";
            String out11 = raw("GET " + url + " HTTP/1.1\r\nHost: x\r\n\r\n");
            // "until close" is 11 bytes, so an HTTP/1.1 client gets a single chunk of size b and a
            // kept-alive connection.
            assertTrue(out11.contains("Transfer-Encoding: chunked\r\nConnection: keep-alive\r\n\r\nb\r\nuntil close\r\n0\r\n\r\n"), out11);
            String out10 = raw("GET " + url + " HTTP/1.0\r\n\r\n");
            // An HTTP/1.0 client cannot take chunks, so the proxy sends the raw body and ends it
            // by closing.
            assertTrue(out10.startsWith("HTTP/1.0 200") && out10.endsWith("Connection: close\r\n\r\nuntil close"), out10);
            // Bounded join, so a stuck accept cannot hang the test.
            t.join(5000);
        }
    }

    @Test
    void connectTunnelsBytesBothWays() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    byte[] b = new byte[4];
                    // Reads exactly four bytes and replies. Closing the socket ends the tunnel,
                    // which lets the client's readAllBytes return.
                    s.getInputStream().readNBytes(b, 0, 4);
                    s.getOutputStream().write(("got " + new String(b)).getBytes());
                } catch (IOException ex) {
                    // the test fails on the missing answer
                }
            });
            t.start();
            try (Socket c = new Socket("127.0.0.1", PORT)) {
                OutputStream os = c.getOutputStream();
                os.write(("CONNECT 127.0.0.1:" + ss.getLocalPort() + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
                // The proxy's 200 head is read to its end before tunnel data is written, so the
                // two are never mixed.
                String head = TestSupport.readUntil(c.getInputStream(), "\r\n\r\n");
                assertTrue(head.startsWith("HTTP/1.1 200"), head);
                os.write("ping".getBytes());
                assertEquals("got ping", new String(c.getInputStream().readAllBytes()));
            }
            t.join(5000);
        }
    }

    @Test
    void connectErrors() throws Exception {
        // Three failures: no port, a port the proxy refuses, and a free port where nothing
        // listens.
        assertTrue(raw("CONNECT 127.0.0.1 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 Missing colon"));
        assertTrue(raw("CONNECT 127.0.0.1:6667 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 Port 6667 not allowed"));
        assertTrue(raw("CONNECT 127.0.0.1:" + freePort() + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 504"));
    }

    @Test
    void failingOriginGetsTheErrorPage() throws Exception {
        // A refused connection gives 504 and an unknown host gives 404, each with an error page
        // titled by host and cause.
        TestSupport.Response r = TestSupport.get("http://127.0.0.1:" + freePort() + "/");
        assertEquals(504, r.status);
        assertTrue(r.body.contains("<title>127.0.0.1: Failed to load page: The server denies connections.</title>"), r.body);
        r = TestSupport.get("http://no-such-host.invalid/");
        assertEquals(404, r.status);
        assertTrue(r.body.contains("<title>no-such-host.invalid: Failed to load page: The host does not exist.</title>"), r.body);
    }

    @Test
    void malformedRequestsAndTrace() throws Exception {
        // Unparsable requests are answered with an HTTP/1.0 status line.
        assertTrue(raw("GET / HTTP/1.1 extra\r\n\r\n").startsWith("HTTP/1.0 400 Invalid request line"));
        assertTrue(raw("POST http://127.0.0.1/ HTTP/1.1\r\nContent-Length: x\r\n\r\n").startsWith("HTTP/1.0 400 Invalid ContentLength"));
        String out = raw("TRACE http://127.0.0.1/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(out.startsWith("HTTP/1.1 405 Method TRACE not allowed"), out);
    }

    @Test
    void originFormRequestToTheProxyIsNotFound() throws Exception {
        // A path-only request addressed to the proxy itself names no origin and gets 404.
        String out = raw("GET /some/page HTTP/1.1\r\nHost: 127.0.0.1:" + PORT + "\r\n\r\n");
        assertTrue(out.startsWith("HTTP/1.1 404"), out);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose. The socket closes on return, so the port is left with
        // nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
