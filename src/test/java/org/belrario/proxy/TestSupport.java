package org.belrario.proxy;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.GlimmerGlobals;

/**
 * Test helpers: one proxy per test JVM, started through GlimmerGlobals on PORT with the
 * PanelSettings.xml that settings() writes, local origin servers, and raw proxy requests.
 * The stubs/ paths come from the surefire system properties in pom.xml.
 */
public final class TestSupport {
    public static final int PORT = 18228;
    public static final String INFO_KEY = "info-key";
    public static final String SECURE_KEY = "secure-key";

    private static GlimmerGlobals globals;

    private TestSupport() {}

    public static synchronized GlimmerGlobals globals() throws Exception {
        if (globals == null) {
            writeSettings("");
            globals = new GlimmerGlobals(true);
        }
        return globals;
    }

    /** Writes PanelSettings.xml: the test port and admin keys, then extra; and reloads it. */
    public static synchronized void settings(String extra) throws Exception {
        globals();
        writeSettings(extra);
        globals.reloadPanelSettings();
    }

    private static void writeSettings(String extra) throws IOException {
        GlimmerGlobals.settingsDirF.mkdirs();
        Files.writeString(GlimmerGlobals.panelSettingsF.toPath(),
            "<?xml version='1.0' encoding='UTF-8' ?>\n<panel-settings version='12'>\n"
            + "<proxy-server listen-port='" + PORT + "' info-admin-key='" + INFO_KEY
            + "' secure-admin-key='" + SECURE_KEY + "'/>\n" + extra + "\n</panel-settings>\n");
    }

    /** A local origin server on a free port; stop(0) it when done. */
    public static HttpServer origin(String path, HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext(path, handler);
        s.start();
        return s;
    }

    /** An origin answering every path with status, content type and body. */
    public static HttpServer origin(int status, String contentType, String body) throws IOException {
        return origin("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", contentType);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    public static String base(HttpServer origin) {
        return "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    /** GET through the proxy; returns the status line's code and the body. */
    public static Response get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
            new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", PORT)));
        int status = c.getResponseCode();
        InputStream is = (status >= 400) ? c.getErrorStream() : c.getInputStream();
        return new Response(status, (is == null) ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8), c);
    }

    /** Admin URL under the given key. */
    public static Response admin(String key, String path) throws IOException {
        return get("http://127.0.0.1:" + PORT + "/=gb=/" + key + path);
    }

    /**
     * Sends raw bytes to the proxy; returns its answers to the requests in them. An answer that
     * closes the connection is read until the proxy closes it, a keep-alive one to its stated end.
     */
    public static String raw(String request) throws IOException {
        List<String> methods = new ArrayList<>();
        for (Matcher m = Pattern.compile("([A-Z]+) \\S+ HTTP/1\\.\\d\r\n").matcher(request); m.find(); )
            methods.add(m.group(1));
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            InputStream is = new BufferedInputStream(s.getInputStream());
            StringBuilder out = new StringBuilder();
            for (int i = 0; ; i++) {
                String head = readUntil(is, "\r\n\r\n");
                out.append(head);
                if (!head.endsWith("\r\n\r\n") || head.contains("\r\nConnection: close\r\n"))
                    return out.append(new String(is.readAllBytes(), StandardCharsets.ISO_8859_1)).toString();
                Matcher length = Pattern.compile("\r\nContent-Length: (\\d+)\r\n").matcher(head);
                if (i < methods.size() && methods.get(i).equals("HEAD")) {
                    // no body
                } else if (head.contains("\r\nTransfer-Encoding: chunked\r\n")) {
                    for (int n = -1; n != 0; ) {
                        String line = readUntil(is, "\r\n");
                        n = Integer.parseInt(line.trim(), 16);
                        out.append(line).append(new String(is.readNBytes(n + 2), StandardCharsets.ISO_8859_1));
                    }
                } else if (length.find()) {
                    out.append(new String(is.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.ISO_8859_1));
                }
                if (i + 1 >= methods.size())
                    return out.toString();
            }
        }
    }

    /** Reads up to and including end, or to the end of the stream. */
    public static String readUntil(InputStream is, String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; !sb.toString().endsWith(end) && (c = is.read()) >= 0; )
            sb.append((char) c);
        return sb.toString();
    }

    public static final class Response {
        public final int status;
        public final String body;
        public final HttpURLConnection connection;

        Response(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }
    }
}
