/*
 * Opens the proxy's listening sockets from the panel settings and hands each accepted client
 * socket to HttpServerConnection. notifyPrefsChanged reads the wildcard flag and the port. When
 * they differ from the running setup, it closes every dispatcher and builds new ones: either a
 * single wildcard dispatcher, or an IPv4 localhost dispatcher plus an IPv6 one unless the IPv4
 * stack is preferred. Each Dispatcher opens its ServerSocket in its constructor and starts its own
 * thread, which accepts connections until that socket is closed. The counter serverSocketCount is
 * shared between both classes and numbers each rebuild in the thread names.
 */
package org.belrario.proxy.http.server;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpServer
{
    @NotNull public final GlimmerGlobals globals;

    // listenPort is -1 until the first call to notifyPrefsChanged().
    private int listenPort = -1;

    /**
     * Incremented once per rebuild and used only in dispatcher thread names, so after the second
     * rebuild the IPv4 thread is named "HttpServer-HttpServer-ip4-2".
     */
    private int serverSocketCount;

    /**
     * Only one mode is populated at a time: either dispatcherWildcard, or dispatcherIP4 with an
     * optional dispatcherIP6.
     */
    private Dispatcher dispatcherWildcard;
    private Dispatcher dispatcherIP4;
    private Dispatcher dispatcherIP6;


    public HttpServer(@NotNull GlimmerGlobals globals)
    {
        this.globals = globals;
    }


    /**
     * Synchronized so that two settings changes cannot interleave closing the old sockets with
     * opening the new ones.
     */
    public synchronized void notifyPrefsChanged()
        throws Exception
    {
        boolean newWildcard = globals.panelSettingsXA.getOptBoolean("proxy-server/@listen-wildcard");
        int newListenPort = globals.panelSettingsXA.getOptInt("proxy-server/@listen-port", 8228);

        // The rebuild is skipped only when the port is unchanged and a dispatcher for the
        // requested mode exists. For example, if the port stays 8228 but the wildcard flag turns
        // off, dispatcherIP4 is null and all sockets are reopened. A dispatcher whose socket
        // failed to open still counts as existing, because its constructor returns normally.
        if (newListenPort == listenPort)
        {
            Dispatcher d = (newWildcard ? dispatcherWildcard : dispatcherIP4);
            if (d != null)
                return;
        }

        // The old sockets are closed before the new ones are opened, so the same port can be bound
        // again.
        if (dispatcherWildcard != null)
            dispatcherWildcard.close();
        if (dispatcherIP4 != null)
            dispatcherIP4.close();
        if (dispatcherIP6 != null)
            dispatcherIP6.close();

        // Closed dispatchers must not count as running ones.
        dispatcherWildcard = null;
        dispatcherIP4 = null;
        dispatcherIP6 = null;

        serverSocketCount++;
        if (newWildcard)
        {
            // A null bind address listens on all interfaces.
            dispatcherWildcard = new Dispatcher("HttpServer-*", null, newListenPort);
        }
        else
        {
            dispatcherIP4 = new Dispatcher("HttpServer-ip4", "127.0.0.1", newListenPort);

            // When the IPv4 stack is preferred, only the IPv4 dispatcher is created.
            if (System.getProperty("java.net.preferIPv4Stack") != null)
                globals.ln("Skips binding to ipv6 localhost due to java.net.preferIPv4Stack");
            else
                dispatcherIP6 = new Dispatcher("HttpServer-ip6", "::1", newListenPort);
        }

        listenPort = newListenPort;
    }

    /**
     * Owns one ServerSocket and its accept thread, and logs through a logger that adds the given
     * prefix.
     */
    private class Dispatcher
        implements Runnable, Logger
    {
        @NotNull private Logger logger;
        @Nullable private ServerSocket serverSocket;

        Dispatcher(@NotNull String loggerPrefix, @Nullable String bindText, int newListenPort)
        {
            logger = new PrefixedLogger(globals, loggerPrefix);

            ServerSocket ss;

            try
            {
                InetAddress listenAddress = (bindText == null) ? null : InetAddress.getByName(bindText);

                ln("Opens ServerSocket for "+((bindText == null) ? "*" : bindText)
                    +", port "+newListenPort
                    +", preferIPv4 = "+getPrefer("java.net.preferIPv4Stack")
                    +", preferIPv6 = "+getPrefer("java.net.preferIPv6Addresses"));

                // Backlog of 20 pending connections.
                ss = new ServerSocket(newListenPort, 20, listenAddress);
            }
            catch(Throwable ex)
            {
                ln("Got exception while opening server socket: "+ExceptionUtils.getExMsg(ex));
                // A failure on "::1" is reported as non-fatal, since the IPv4 dispatcher can still
                // serve; any other failure means the proxy has no listener.
                if ((bindText != null) && bindText.equals("::1"))
                    ln("Proxy server does not listen on IPv6 localhost.");
                else
                    ln("PROXY SERVER IS NOT RUNNING.");

                serverSocket = null;
                return;
            }

            serverSocket = ss;

            // The thread is started only when the socket opened, yet run() still guards against a
            // null socket.
            new Thread(this, "HttpServer-"+loggerPrefix+"-"+serverSocketCount).start();
        }

        public void run()
        {
            if (serverSocket == null)
            {
                ln("serverSocket is null");
                return;
            }

            ln("Http server ready.");

            long lastLogMsgTime = 0;

            // The loop ends when close() shuts the socket, which notifyPrefsChanged does on a
            // rebuild; accept() then throws and isClosed() turns true.
            while (!serverSocket.isClosed())
            {
                try
                {
                    Socket skt = serverSocket.accept();
                    // HttpServerConnection starts its own thread in its constructor, so the accept
                    // loop continues at once.
                    new HttpServerConnection(globals, skt);
                }
                catch(Throwable ex)
                {
                    long now = System.currentTimeMillis();
                    // At most one exception is logged every 60 seconds. "Socket closed" exceptions
                    // from shutdown are never logged and do not reset the timer.
                    if ((now - lastLogMsgTime) > 60000)
                        if (!isSocketClosed(ex))
                        {
                            ln("ServerSocket.accept got exception: "+ExceptionUtils.getExMsg(ex));

                            ln(ex.getClass().getName());

                            lastLogMsgTime = now;
                        }
                }
            }

            close();

            if (globals.debugHttpServer)
                ln("Dispatcher done.");
        }

        boolean isSocketClosed(Throwable t)
        {
            // Recognises a shutdown only by the exact message text of the SocketException.
            return (t instanceof SocketException)
                && (t.getMessage() != null)
                && t.getMessage().equals("Socket closed");
        }

        void close()
        {
            ServerSocket skt = this.serverSocket;
            if ((skt == null) || skt.isClosed())
                return;

            try
            {
                // Any thread currently blocked in accept() will throw a SocketException.
                skt.close();
                ln("Socket closed.");
            }
            catch(Throwable ex)
            {
                ln("Got exception while closing server socket: "+ExceptionUtils.getExMsg(ex));
            }
        }

        // interface Logger
        public void ln(@Nullable String s)
        {
            logger.ln(s);
        }

    } // class Dispatcher


    /**
     * Returns "False" for an unset or empty property, and otherwise the value as it stands, e.g.
     * "true".
     */
    private static String getPrefer(String name)
    {
        String s = System.getProperty(name);
        return ((s == null) || s.isEmpty()) ? "False" : s;
    }


    public int getListenPort() { return listenPort; }


} // class
