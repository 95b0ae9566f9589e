/*
 * Checks how the proxy routes and resolves: a static upstream proxy, a JavaScript site proxy
 * chosen per location, a request rule choosing one per host, a switch by reload, and name lookups
 * through a local DNS server. Upstreams are local HttpServers that record each request URI and
 * answer "upstream", so a body of "origin" means the request went direct. Every test resets
 * settings and stops its servers in finally.
 */
package org.belrario.proxy.globals.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrario.proxy.TestSupport;
import org.belrario.proxy.globals.GlimmerGlobals;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class NetworkManagerTest {

    /** An upstream proxy stand-in: records each request line's URI and answers "upstream". */
    private static HttpServer upstream(List<String> seen) throws IOException {
        return TestSupport.origin("/", ex -> {
            // The list is shared with the test thread, which is why callers pass a
            // CopyOnWriteArrayList.
            seen.add(ex.getRequestURI().toString());
            byte[] b = "upstream".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    private static String staticProxy(HttpServer up) {
        // The upstream is given by its bound port, so the test needs no fixed port.
        return "<network-settings site-proxy='static' site-proxy-host='127.0.0.1' site-proxy-port='"
            + up.getAddress().getPort() + "'/>";
    }

    private static String scriptProxy(String js) {
        // The script text goes into proxy-script unescaped, so it must not contain XML markup
        // characters.
        return "<network-settings site-proxy='javascript'><proxy-script>" + js + "</proxy-script></network-settings>";
    }

    @Test
    void staticSiteProxyForwardsToUpstream() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer up = upstream(seen);
        try {
            TestSupport.settings(staticProxy(up));
            // The origin's name is never resolved here: the upstream gets the whole URL.
            TestSupport.Response r = TestSupport.get("http://origin.invalid/page?q=1");
            assertEquals("upstream", r.body);
            // The upstream sees the absolute URL with its query, as a proxy request line carries
            // it.
            assertEquals(List.of("http://origin.invalid/page?q=1"), seen);
        } finally {
            TestSupport.settings("");
            up.stop(0);
        }
    }

    @Test
    void javascriptSiteProxyChoosesPerLocationAndSurvivesScriptErrors() throws Exception {
        GlimmerGlobals g = TestSupport.globals();
        // The listener stand-in reports the location shortly after the start.
        for (int i = 0; i < 600 && g.networkManager.getConfig().locationName.equals("*unknown*"); i++)
            Thread.sleep(50);
        String here = g.networkManager.getConfig().locationName;
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer up = upstream(seen);
        HttpServer origin = TestSupport.origin(200, "text/plain", "origin");
        String useUp = "gb.networkConfig.httpProxy = '127.0.0.1:" + up.getAddress().getPort() + "';";
        try {
            // The script sets the upstream only when the current location matches, so requests for
            // /a take the upstream and requests for /b go direct.
            TestSupport.settings(scriptProxy("if (gb.networkConfig.location == '" + here + "') " + useUp));
            assertEquals("upstream", TestSupport.get(TestSupport.base(origin) + "/a").body);
            TestSupport.settings(scriptProxy("if (gb.networkConfig.location == 'elsewhere') " + useUp));
            assertEquals("origin", TestSupport.get(TestSupport.base(origin) + "/b").body);

            PrintStream old = System.err;
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            System.setErr(new PrintStream(err, true));
            try {
                // A never-ending script must be stopped with an error on System.err, and routing
                // falls back to direct.
                TestSupport.settings(scriptProxy("while (true) {}"));
            } finally {
                System.setErr(old);
            }
            assertTrue(err.toString().contains("Failed executing site-wide proxy javascript: Script runs for too long time"), err.toString());
            assertEquals("origin", TestSupport.get(TestSupport.base(origin) + "/c").body);

            // Per request by URL host: a request rule's script picks the upstream for one host only.
            TestSupport.settings("<filters><filter id='1' enabled='1'><filter-data name='net'>"
                + "<rule type='request' host='localhost'><request>" + useUp + "</request></rule>"
                + "</filter-data></filter></filters>");
            int port = origin.getAddress().getPort();
            assertEquals("upstream", TestSupport.get("http://localhost:" + port + "/d").body);
            assertEquals("origin", TestSupport.get(TestSupport.base(origin) + "/d").body);
            // Only /a and the localhost request reached the upstream. /b, /c and the /d sent to
            // the base host went direct. Replacing the base prefix shortens the /a URL for
            // comparison.
            assertEquals(List.of("/a", "http://localhost:" + port + "/d"),
                seen.stream().map(s -> s.replace(TestSupport.base(origin), "")).toList());
        } finally {
            TestSupport.settings("");
            up.stop(0);
            origin.stop(0);
        }
    }

    @Test
    void reloadPanelSettingsSwitchesRouteWithoutRestart() throws Exception {
        HttpServer up = upstream(new CopyOnWriteArrayList<>());
        HttpServer origin = TestSupport.origin(200, "text/plain", "origin");
        try {
            TestSupport.settings("");
            assertEquals("origin", TestSupport.get(TestSupport.base(origin)).body);
            // The file changes without a reload, so the route switches only after the secure
            // reload call and switches back after the second one.
            writeSettings(staticProxy(up));
            assertEquals(200, TestSupport.admin(TestSupport.SECURE_KEY, "/reload-panel-settings").status);
            assertEquals("upstream", TestSupport.get(TestSupport.base(origin)).body);
            writeSettings("");
            assertEquals(200, TestSupport.admin(TestSupport.SECURE_KEY, "/reload-panel-settings").status);
            assertEquals("origin", TestSupport.get(TestSupport.base(origin)).body);
        } finally {
            TestSupport.settings("");
            up.stop(0);
            origin.stop(0);
        }
    }

    /** PanelSettings.xml as TestSupport.settings writes it, without the reload. */
    private static void writeSettings(String extra) throws IOException {
        Files.writeString(GlimmerGlobals.panelSettingsF.toPath(),
            "<?xml version='1.0' encoding='UTF-8' ?>\n<panel-settings version='12'>\n"
            + "<proxy-server listen-port='" + TestSupport.PORT + "' info-admin-key='" + TestSupport.INFO_KEY
            + "' secure-admin-key='" + TestSupport.SECURE_KEY + "'/>\n" + extra + "\n</panel-settings>\n");
    }

    @Test
    void namesResolveThroughDnsResolver() throws Exception {
        HttpServer origin = TestSupport.origin(200, "text/plain", "origin");
        int port = origin.getAddress().getPort();
        // try-with-resources closes the DNS socket at the end, which ends its thread's loop.
        try (DatagramSocket dns = dnsServer("origin.test.")) {
            TestSupport.settings("");
            assertEquals("origin", TestSupport.get("http://localhost:" + port + "/").body);
            assertEquals("origin", TestSupport.get("http://127.0.0.1:" + port + "/").body);
            // A script's DNS servers send lookups through dnsjava to the local server.
            TestSupport.settings(scriptProxy("gb.networkConfig.dnsServers = '127.0.0.7';"));
            assertEquals("origin", TestSupport.get("http://origin.test:" + port + "/").body);
            assertEquals("origin", TestSupport.get("http://127.0.0.1:" + port + "/").body);
            TestSupport.Response r = TestSupport.get("http://nowhere.test/");
            // NXDOMAIN from the local server turns into a 404 page saying the host does not exist.
            assertEquals(404, r.status);
            assertTrue(r.body.contains("The host does not exist."), r.body);
        } finally {
            TestSupport.settings("");
            origin.stop(0);
        }
    }

    /** A DNS server on 127.0.0.7:53 that knows one name (as 127.0.0.1) and denies all others. */
    private static DatagramSocket dnsServer(String name) throws IOException {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.7", 53));
        Thread t = new Thread(() -> {
            // The 512-byte buffer is reused for every query.
            byte[] buf = new byte[512];
            // A closed socket makes receive throw. The IOException is swallowed and the loop
            // condition ends the thread.
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    // Copies only the received length so the parser never sees bytes left in the
                    // buffer by an earlier, longer query.
                    Message q = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                    Record question = q.getQuestion();
                    // The reply reuses the query's ID so the resolver can pair them. QR marks it
                    // as a response, AA as authoritative, and the question is echoed back.
                    Message a = new Message(q.getHeader().getID());
                    a.getHeader().setFlag(Flags.QR);
                    a.getHeader().setFlag(Flags.AA);
                    a.addRecord(question, Section.QUESTION);
                    if (question.getName().toString().equals(name) && question.getType() == Type.A)
                        a.addRecord(new ARecord(question.getName(), DClass.IN, 60,
                            InetAddress.getByName("127.0.0.1")), Section.ANSWER);
                    else
                        a.getHeader().setRcode(Rcode.NXDOMAIN);
                    byte[] b = a.toWire();
                    s.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                } catch (IOException ex) {
                    // closed at the end of the test
                }
            }
        }, "test-dns");
        // Daemon, so the thread does not keep the JVM alive if the socket is never closed.
        t.setDaemon(true);
        t.start();
        return s;
    }
}
