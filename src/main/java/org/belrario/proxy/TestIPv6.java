/*
 * Command-line network diagnostic. It prints the JVM's IPv4 and IPv6 preference properties and
 * then tests each host given, or a built-in default host when none is given. For each host it
 * resolves the name, prints the address and its raw bytes in hex, then opens and closes a TCP
 * connection to port 80, logging every step to stderr.
 */
package org.belrario.proxy;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.HexUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestIPv6 {

    public static void main(String[] args) {
        { // Print diag
            System.err.println("preferIPv4 = " + getPrefer("java.net.preferIPv4Stack")
                    + ", preferIPv6 = " + getPrefer("java.net.preferIPv6Addresses"));
        }

        if (args.length == 0) testHost("ipv6.test-ipv6.gremlin.ca");

        for (String s : args) {
            // The separator only appears when several hosts are tested.
            if (args.length > 1) System.err.println("---------------------------------------------------------");
            testHost(s);
        }
    }

    private static void testHost(String hostname) {
        try {
            System.err.println("Tests IPv6");

            InetAddress addr = InetAddress.getByName(hostname);
            System.err.println("Got " + addr.getClass().getSimpleName() + ": " + addr);
            System.err.println("as bytes: " + HexUtils.toLcHex(addr.getAddress()));

            InetSocketAddress dst = new InetSocketAddress(addr, 80);
            System.err.println("InetSocketAddress: " + dst);

            Socket skt = new Socket();
            System.err.println("Got socket.");
            skt.connect(dst);
            System.err.println("Got connection.");
            System.err.println("Local port " + skt.getLocalPort() + " at " + skt.getLocalAddress());
            
            skt.close();
            System.err.println("All Done.");
        } catch (Throwable ex) {
            System.err.println("Got exception: " + ExceptionUtils.getExMsg(ex));
            ex.printStackTrace();
        }
    }

    private static String getPrefer(String name) {
        String s = System.getProperty(name);
        // An unset or empty property is shown as "False".
        return s != null && ! s.isEmpty() ? s : "False";
    }

}
