/*
 * Resolves host names to IPv4 addresses through dnsjava, querying the servers listed in one
 * DnsResolverConfig. The constructor turns each server name into a SimpleResolver and combines
 * them into a single ExtendedResolver. lookupHost runs an A-record Lookup over that resolver,
 * backed by a static Cache shared by every instance. The ConnectionInfo methods report the object
 * as never closed and always reusable, and getConnection returns the object itself, so one
 * instance serves any number of lookups.
 */
package org.belrario.proxy.globals.network.dns;

import dk.brivinor.lib.connectionCache.ConnectionInfo;
import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.belrario.proxy.globals.log.Logger;
import org.jetbrains.annotations.NotNull;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsResolverConnection implements ConnectionInfo {
    @Override
    public void debugDump(@NotNull String indent, @NotNull PrintWriter pw) {
        pw.print(indent);
        pw.println("DnsResolver: " + config.serverList);
    }

    @Override
    public boolean isClosed() throws Exception {
        // Never closed
        return false;
    }


    @Override
    public boolean isReusable() {
        // Always reusable
        return true;
    }


    @Override
    public void abort() {
    }

    /**
     * @param config The DNS resolver configuration holding the server list
     */
    public DnsResolverConnection(@NotNull final DnsResolverConfig config, @NotNull final Logger logger, @NotNull final FatRef<Boolean> debugNetworkConfig) throws UnknownHostException {
        this.config = config;
        this.logger = logger;
        this.debugNetworkConfig = debugNetworkConfig;

        final List<Resolver> resolvers = new ArrayList<Resolver>(config.serverList.size());
        for (final String s : config.serverList) {
            try {
                // A server given as a host name must be resolved before it can be used; if that
                // throws UnknownHostException, the server is left out and the loop continues with
                // the rest.
                resolvers.add(new SimpleResolver(s));
            } catch (final UnknownHostException ex) {
                // Servers whose name cannot be resolved are reported and skipped
                System.err.println("Unknown DNS server name: '" + s + "'." +
                        " You SHOULD use dotted decimal for DNS servers instead of host names.");
            }
        }

        // Only the servers that survived the loop above end up in the combined resolver that every
        // Lookup in lookupHost uses.
        resolver = new ExtendedResolver(resolvers.toArray(new Resolver[resolvers.size()]));
    }



    @NotNull
    private final DnsResolverConfig config;


    // Shared by all connections
    private static final Cache dnsCache = new Cache();


    /**
     * Built once in the constructor and reused unchanged for every lookup made through this
     * connection.
     */
    @NotNull
    private final ExtendedResolver resolver;


    @NotNull
    private final Logger logger;

    @NotNull
    private FatRef<Boolean> debugNetworkConfig;


    @Override
    @NotNull
    public DnsResolverConnection getConnection() {
        return this;
    }

    /**
     * This function performs the real work of DNS lookup.
     */
    public InetAddress[] lookupHost(@NotNull final String hostname) throws UnknownHostException {
        // The flag is read once, so a change made during the lookup does not mix logged and
        // unlogged steps.
        final boolean debugFlag = debugNetworkConfig.get();

        if (debugFlag) logger.ln("DNS.getAllByName: '" + hostname + "' using " + config.description);
        // The clock is read only when debugging is on; otherwise st0 and dur both stay 0.
        final long st0 = debugFlag ? System.currentTimeMillis() : 0;
        Lookup helper;
        try {
            // Type.A limits the query to IPv4 addresses; a malformed name raises
            // TextParseException, which is rewrapped so callers only ever see
            // UnknownHostException.
            helper = new Lookup(hostname, Type.A, DClass.IN);
        } catch (final TextParseException ex) {
            throw new UnknownHostException(ExceptionUtils.getExMsg(ex));
        }
        // The cache is static, so an answer fetched through one server list can be reused by a
        // connection with a different server list.
        helper.setCache(dnsCache);
        helper.setResolver(resolver);
        helper.run();
        final long dur = debugFlag ? System.currentTimeMillis() - st0 : 0;

        final int result = helper.getResult();
        if (result == Lookup.SUCCESSFUL) {
            final Record[] records = helper.getAnswers();

            final List<InetAddress> list = new ArrayList<InetAddress>(records.length);

            // Only ARecord entries are copied, so the returned array can be shorter than records.
            for (final Record r : records) {
                if (r instanceof ARecord) {
                    final ARecord ar = (ARecord) r;
                    list.add(ar.getAddress());
                }
            }

            if (debugFlag) logger.ln("DNS resolved '" + hostname + "' to: " + list + " in " + dur + " msecs" + " using '" + config.description + "'");
            return list.toArray(new InetAddress[list.size()]);
        } else {
            if (debugFlag) logger.ln("DNS failed to resolve '" + hostname + "', time = " + dur + " msecs.");

            // Each failure code maps to its own message; for example, HOST_NOT_FOUND for
            // 'a.invalid' yields "Host 'a.invalid' not found".
            switch (result) {
                case Lookup.UNRECOVERABLE:
                    throw new UnknownHostException("Cannot lookup host '" + hostname + "'");
                case Lookup.TRY_AGAIN:
                    throw new UnknownHostException("Temporary failure to lookup host '" + hostname + "'");
                case Lookup.HOST_NOT_FOUND:
                    throw new UnknownHostException("Host '" + hostname + "' not found");
                case Lookup.TYPE_NOT_FOUND:
                    throw new UnknownHostException("Host '" + hostname + "' not found (no A record)");
                default:
                    // For any result code not listed above, the raw number is put in the message.
                    throw new UnknownHostException("Unknown error " + result + " in host lookup of '" + hostname + "'");
            }
        }



    }


}
