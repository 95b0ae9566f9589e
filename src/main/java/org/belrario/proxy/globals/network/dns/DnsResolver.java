package org.belrario.proxy.globals.network.dns;

import dk.brivinor.lib.connectionCache.ConnectionQuery;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves host names either through the JVM's native resolver or through XBill DNS connections
 * cached per server configuration. It implements Logger so caches and connections it creates log
 * with the "DNS" prefix.
 */
public class DnsResolver implements Logger {


    @NotNull
    private final Logger logger;


    @NotNull
    private FatRef<Boolean> debugNetworkConfig;


    public DnsResolver(@NotNull final Logger parentLogger, @NotNull final FatRef<Boolean> debugNetworkConfig) {
        this.logger = new PrefixedLogger(parentLogger, "DNS");
        this.debugNetworkConfig = debugNetworkConfig;
    }

    /**
     * Resolves a host name to its addresses, using the given resolver configuration.
     */
    public InetAddress[] getAllByName(@NotNull final DnsResolverConfig config, @NotNull final String hostname) throws Exception {

        if (config.isNativeResolver) {
            return useNative(hostname, "config");
        }

        // We have a special case: if the server name is already a valid
        // dotted decimal notation of form N.N.N.N, we don't want to use
        // XBill DNS because that is going to cause a DNS server lookup which is ridiculous.
        // Also skip for IPV6 addresses.
        if (hostname.length() >= 7 && isDottedVersion4(hostname)) {
            return useNative(hostname, "dotted IPv4");
        }

        // Any colon at all sends the name to the native resolver.
        if (hostname.indexOf(':') >= 0) {
            return useNative(hostname, "colon IPv6");
        }


        DnsResolverCache drc;
        // The cache map is static and shared by every DnsResolver instance. The get-or-create runs
        // under one lock so concurrent lookups with equal configs never build two caches. Configs
        // are equal when their normalized server text is equal.
        synchronized (caches) {
            drc = caches.get(config);
            if (drc == null) {
                drc = new DnsResolverCache(config, this, debugNetworkConfig);
                caches.put(config, drc);
            }
        }

        return drc.query(new ConnectionQuery<DnsResolverConnection, InetAddress[]>() {
            @Override
            public InetAddress[] run(@NotNull DnsResolverConnection dnsResolver) throws Exception {
                return dnsResolver.lookupHost(hostname);
            }
        });
    }


    /**
     * The why argument only labels the debug log line. Failures are rethrown unchanged.
     */
    private InetAddress[] useNative(@NotNull final String hostname, @NotNull final String why) throws Exception {
        try {
            final InetAddress[] result = InetAddress.getAllByName(hostname);
            if (debugNetworkConfig.get()) logger.ln("Native (" + why + ") DNS resolved '" + hostname + "' to: "
                    + Arrays.toString(result));
            return result;
        } catch (final Exception ex) {
            if (debugNetworkConfig.get()) logger.ln("Native DNS failed to resolve '" + hostname + "'.");
            throw ex;
        }
    }

    @Override
    public void ln(@Nullable final String s) {
        logger.ln(s);
    }

    /**
     * Test whether this string has the form of a dotted IPV4 number
     */
    private static boolean isDottedVersion4(final String s) {
        // Only digits and exactly three dots; we just want to make sure we don't
        // try any DNS lookups if it most likely is a dotted IPV4 number.

        final int len = s.length();
        int dots = 0;
        int minAllowedDotIndex = 1; // MUST be >= 1 (no leading dots)

        for (int i = 0; i < len; ++i) {
            final char ch = s.charAt(i);

            if (ch == '.') {
                if (dots == 3 || i < minAllowedDotIndex) return false; // too many dots or not allowed at start
                ++dots;

                // The next dot needs at least one digit in between
                minAllowedDotIndex = i + 2;
                continue;
            }

            if (ch >= '0' && ch <= '9') continue;

            return false; // not a digit
        }

        return dots == 3 && minAllowedDotIndex <= len;
    }

    private static final Map<DnsResolverConfig, DnsResolverCache> caches = new HashMap<DnsResolverConfig, DnsResolverCache>();
}
