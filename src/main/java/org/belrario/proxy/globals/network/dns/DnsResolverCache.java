/*
 * Supplies the base connection cache with new DnsResolverConnection objects for a single
 * DnsResolverConfig, handing each one the config, logger and debug flag stored here.
 */
package org.belrario.proxy.globals.network.dns;

import dk.brivinor.lib.connectionCache.ConnectionCache;
import dk.brivinor.lib.connectionCache.ConnectionInfo;
import dk.brivinor.lib.foundation.ref.FatRef;

import org.belrario.proxy.globals.log.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The cache of DNS connections for one resolver configuration
 */
public class DnsResolverCache extends ConnectionCache<DnsResolverConnection, DnsResolverConnection> {
    @Override
    @NotNull
    protected ConnectionInfo<DnsResolverConnection> createNewConnection() throws Exception {
        // Each new connection builds its own set of resolvers from config.serverList.
        return new DnsResolverConnection(config, this.logger, this.debugNetworkConfig);
    }

    @NotNull
    public final DnsResolverConfig config;


    @NotNull
    private final Logger logger;


    @NotNull
    private FatRef<Boolean> debugNetworkConfig;

    public DnsResolverCache(@NotNull final DnsResolverConfig config, @NotNull final Logger logger, @NotNull final FatRef<Boolean> debugNetworkConfig) {
        // The normalized server text, which is also the config's equality and hash key, goes to
        // the base cache together with Integer.MAX_VALUE.
        super(config.javascriptText, Integer.MAX_VALUE);
        this.config = config;
        this.logger = logger;
        this.debugNetworkConfig = debugNetworkConfig;

        shouldLogCreationAndDestroy = false;
    }


}
