/*
 * Admin XML endpoint that checks site-proxy settings and reports any problem in a proxy-error
 * attribute on the root element. With a javascript parameter, it only validates the script through
 * the network manager and tidies up Rhino's error text. Otherwise it checks the port, then
 * resolves the host. A host error wins over a port error, because the host branch returns before
 * the held port error is written.
 */
package org.belrario.proxy.admin.misc;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.net.InetAddress;
import java.util.regex.Pattern;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.RhinoException;

public class AdminSiteProxyValidate extends AbstractAdminXmlHandler {

    public AdminSiteProxyValidate(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {

        // When a script is given, the port and host checks below are skipped by the return that
        // follows.
        String js = urlParams.optString("javascript");
        if (js != null) {
            // Rhino is very noisy...
            try {
                globals.networkManager.validateProxyJavascript(js);
            } catch (Exception ex) {
                String msg = ExceptionUtils.getExMsg(ex);
                // Removes Rhino's script reference from the message, e.g. " (script#12)" becomes
                // "".
                msg = rhinoNoiseRE.matcher(msg).replaceAll("");
                if (ex instanceof RhinoException) {
                    RhinoException rex = (RhinoException)ex;
                    if (rex.lineNumber() > 0) {
                        msg = "Javascript error in line " + rex.lineNumber() + ": " + msg;
                    } else {
                        msg = "Javascript error: " + msg;
                    }
                }
                if (globals.debugFlag) {
                    ln(msg);
                    // Adds a newline if the script lacks a trailing one, so the dashed footer
                    // starts on its own line.
                    ln("----- script:\n" + js + (js.endsWith("\n") ? "" : "\n") + "------------");
                }
                rootE.setAttribute("proxy-error", msg);
            }
            return;
        }

        // Port 80 is used when no port is given, and it also stays 80 if parsing fails.
        int port = 80;
        String portError = null;
        try {
            String s = urlParams.optString("port");
            if (s != null) {
                port = Integer.parseInt(s);
                // For example, 8080 passes while 79 and 70000 fail. Text that does not parse, such
                // as "abc", also lands in the catch below.
                if (port < 80 || port > 65535) {
                    throw new Exception("Must be between 80 and 65535.");
                }
                if (port == 443) {
                    throw new Exception("Must NOT be 443 (https).");
                }
            }
        } catch (Exception ex) {
            // The port error is held back rather than returned, so the host is still checked and
            // reported.
            portError = "Port number invalid: " + ExceptionUtils.getExMsg(ex);
        }

        try {
            String host = urlParams.reqString("host");
            // Performs a name lookup; an unknown host throws, and the catch below reports it as an
            // invalid hostname.
            InetAddress addr = InetAddress.getByName(host);
            if (globals.debugFlag) {
                ln("Resolved site proxy to: " + addr.getHostAddress());
            }
            // Rejects a site proxy that points at this server's own listen port on a loopback name
            // or the any-local address. Requests sent there would be forwarded back to this same
            // server.
            if (port == globals.httpServer.getListenPort() && (host.equals("127.0.0.1") || host.equals("localhost") || addr.isAnyLocalAddress())) {
                throw new Exception("Infinite loop when site-proxy is BelraRio itself!");
            }
        } catch (Exception ex) {
            rootE.setAttribute("proxy-error", "Hostname/ip invalid: " + ExceptionUtils.getExMsg(ex));
            return;
        }

        if (portError != null) {
            rootE.setAttribute("proxy-error", portError);
        }

    }

    /**
     * Matches any number of spaces followed by "(script#", one or more digits and ")".
     */
    private static final Pattern rhinoNoiseRE = Pattern.compile(" *\\(script#\\d+\\)");

}
