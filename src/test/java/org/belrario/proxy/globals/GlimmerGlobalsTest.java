/*
 * Checks the proxy core. Starting it listens on the test port and forwards requests to an origin.
 * A second start on the same port reports on System.err that the proxy is not running. Reloaded
 * settings change the flags and go back to the defaults when emptied.
 */
package org.belrario.proxy.globals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.belrario.proxy.TestSupport;
import org.junit.jupiter.api.Test;

class GlimmerGlobalsTest {

    @Test
    void startsProxyThatForwards() throws Exception {
        GlimmerGlobals g = TestSupport.globals();
        assertEquals(TestSupport.PORT, g.httpServer.getListenPort());
        HttpServer origin = TestSupport.origin(200, "text/plain", "hello");
        try {
            TestSupport.Response r = TestSupport.get(TestSupport.base(origin) + "/x");
            assertEquals(200, r.status);
            assertEquals("hello", r.body);
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void secondStartOnSamePortLogsNotRunning() throws Exception {
        TestSupport.globals();
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // System.err is swapped for a buffer only around the second construction and restored in
        // finally, so the check reads just that output.
        System.setErr(new PrintStream(err, true));
        try {
            // The GBSkipAutoUpdaters property is set only for this construction and cleared in
            // finally.
            System.setProperty("GBSkipAutoUpdaters", "");
            new GlimmerGlobals(true);
        } finally {
            System.setErr(old);
            System.clearProperty("GBSkipAutoUpdaters");
        }
        assertTrue(err.toString().contains("PROXY SERVER IS NOT RUNNING."), err.toString());
    }

    @Test
    void reloadAppliesChangedSettings() throws Exception {
        GlimmerGlobals g = TestSupport.globals();
        TestSupport.settings("<debug filters='1'/><filters enabled='0' checkerboard-when-blocking='1'/>");
        try {
            assertTrue(g.debugFilters);
            assertTrue(!g.filtersEnabled && g.useCheckerboardPatternWhenBlocking);
        } finally {
            TestSupport.settings("");
        }
        // Empty settings bring back the defaults: filters enabled and filter debugging off.
        assertTrue(g.filtersEnabled && !g.debugFilters);
    }
}
