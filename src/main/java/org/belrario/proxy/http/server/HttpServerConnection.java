/*
 * Serves one accepted client socket on a thread that the constructor starts. run() wraps the
 * socket streams in 4 KiB buffers, then creates and runs HttpServerRequest objects one after
 * another while useKeepAlive stays true. Requests read and write through the shared is/os fields
 * and call disableKeepalive to end the loop. Any exception also ends it; the socket is then
 * closed, followed by the per-connection HttpClientCache. getHttpClientCache creates that cache
 * lazily and replaces it whenever the network configuration changes.
 */
package org.belrario.proxy.http.server;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.http.client.connection.KeepAliveException;
import org.belrario.proxy.http.client.stream.SocketTimeoutableInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HttpServerConnection
    implements Logger, Runnable
{
    @NotNull final GlimmerGlobals globals;
    @NotNull final Socket skt;

    @NotNull final Logger logger;

    final int connectionId;

    boolean useKeepAlive;

    SocketTimeoutableInputStream is;
    OutputStream os;

    int requestCount;

    private HttpClientCache clientCache;
    private NetworkConfig clientCacheNetworkConfig;

    /**
     * Shared by all connections, giving ids 0, 1, 2 in creation order for thread and log names.
     */
    private static int nextConnectionId;

    HttpServerConnection(@NotNull GlimmerGlobals globals, @NotNull Socket skt)
    {
        this.connectionId = nextConnectionId++;
        // Keep-alive stays on until a request disables it.
        this.useKeepAlive = true;
        this.globals = globals;
        this.skt = skt;

        String name = "httpsrv-"+connectionId;

        logger = new PrefixedLogger(globals, name);

        // The thread starts only after every field is assigned, so run() sees them set.
        Thread t = new Thread(this, name);
        t.start();
    }


    // interface Logger
    public void ln(@Nullable String s)
    {
        logger.ln(s);
    }


    // interface Runnable
    public void run()
    {
        try
        {
            // Disables Nagle's algorithm, so small response writes go out without delay.
            skt.setTcpNoDelay(true);
            is = new SocketTimeoutableInputStream(new BufferedInputStream(skt.getInputStream(), 0x1000), skt);
            os = new BufferedOutputStream(skt.getOutputStream(), 0x1000);

            while (useKeepAlive)
            {
                // Requests are numbered from 1 on each connection.
                requestCount++;

                new HttpServerRequest(this, requestCount)
                    .main();
            }
        }
        catch(KeepAliveException ex)
        {
            // KeepAliveException and IOException are logged only when debugging; any other
            // Throwable is always logged.
            if (globals.debugHttpServer)
                ln("Got KeepAliveException: "+ExceptionUtils.getExMsg(ex));
        }
        catch(IOException ex)
        {
            if (globals.debugHttpServer)
            {
                ln("Got IOException: "+ExceptionUtils.getExMsg(ex));
                ln(ExceptionUtils.getStackTraceAsString(ex));
            }
        }
        catch(Throwable ex)
        {
            ln("HttpServerConnection got exception: "+ExceptionUtils.getExMsg(ex));
            if (globals.debugHttpServer)
                ln(ExceptionUtils.getStackTraceAsString(ex));
        }

        // Reached on every exit from the request loop, normal or exceptional, so the socket is
        // always closed here.
        try
        {
            skt.close();
        }
        catch(Throwable ex)
        {
            ln("Got exception closing socket: "+ExceptionUtils.getExMsg(ex));
        }

        if (clientCache != null)
            clientCache.close();
    }

    public void disableKeepalive(@NotNull String why)
    {
        // Only the first call logs and takes effect; reasons given in later calls are dropped.
        if (!useKeepAlive)
            return;

        this.useKeepAlive = false;

        if (globals.debugHttpServer)
            ln("disables keep-alive: "+why);
    }

    HttpClientCache getHttpClientCache()
    {
        NetworkConfig c = globals.networkManager.getConfig();

        // The cache is rebuilt when the current NetworkConfig is not equal to the one it was built
        // for, and the old cache is closed first. For example, if the network changes between two
        // requests on one connection, the second request gets a fresh cache.
        if ((clientCache == null) || !c.equals(clientCacheNetworkConfig))
        {
            if (clientCache != null)
            {
                clientCache.close();
                clientCache = null;
            }

            clientCache = new HttpClientCache(globals.dnsResolver, this, globals.debugHttpClient);
            clientCacheNetworkConfig = c;
        }

        return clientCache;
    }


} // class
