package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.http.client.cache.HttpClientCacheKey;
import org.belrario.proxy.http.client.stream.RequestData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One TCP connection to connKey's host. It carries at most one HttpTransaction at a time and can
 * be reused for keep-alive until reuse is disabled or maxAllowedReuseTime passes.
 */
public class HttpClientConnection implements Logger {
    @NotNull
    public final DnsResolver dnsResolver;
    @NotNull
    public final HttpClientCacheKey connKey;
    @NotNull
    public final Socket skt;
    @NotNull
    public final BufferedInputStream is;
    @NotNull
    public final OutputStream os;
    @NotNull
    private Logger logger;
    /**
     * True if client side has requested debugging of connection events
     */
    @NotNull
    protected FatRef<Boolean> debugHttpClient;
    /**
     * Exists during active transaction; null when there isn't
     */
    @Nullable
    protected HttpTransaction transaction;
    /**
     * Latest point in time (System.currentTimeMillis) at which the connection may be reused.
     */
    private long maxAllowedReuseTime = Long.MAX_VALUE;
    /**
     * True if it is allowed to keep the connection open for further requests
     */
    private boolean reuseAllowed;
    /**
     * Running transaction counter, mainly for debugging purposes
     */
    protected int transactionCount;
    /**
     * Indicates whether a given HttpTransaction should print debugging info
     * about internal events. Configured once at start of each transaction
     * based on debugHttpClient.get() value.
     */
    protected boolean debugHttpTransaction;
    /**
     * HttpClientConnnection constructor may fail during contstruction, in
     * which case 'skt' is not assigned.
     */
    private boolean hasOpenSocket;

    final FatRef<String> connectionStateDescRef = new FatRef<>("initalizing");

    public HttpClientConnection(@NotNull DnsResolver dnsResolver, @NotNull HttpClientCacheKey connKey, @NotNull Logger logger, @NotNull FatRef<Integer> ipAddressIndex, @NotNull FatRef<Boolean> debugHttpClient) throws Exception {
        this.debugHttpClient = debugHttpClient;
        this.dnsResolver = dnsResolver;
        this.connKey = connKey;
        this.logger = logger;
        // If resolving or connecting throws, hasOpenSocket stays false, so finalize does not warn
        // about a socket that never existed.
        InetAddress[] hostAddresses = resolveHostname();
        HttpSocketConnector hsc = connect(hostAddresses, ipAddressIndex);
        this.hasOpenSocket = true;
        this.skt = hsc.skt;
        this.is = hsc.is;
        this.os = hsc.os;
        this.reuseAllowed = true;
    }

    private HttpSocketConnector connect(@NotNull InetAddress[] hostAddresses, @NotNull FatRef<Integer> ipAddressIndex) throws Exception {
        boolean debugFlag = debugHttpClient.get();
        // A negative stored index is clamped to 0, and an index past the end wraps to 0 below.
        int idx = Math.max(0, ipAddressIndex.get());
        // Cycles through the addresses starting at the suggested index;
        // early attempts use a short timeout, later ones a long timeout.
        int i = 0;
        for (;; ) {
            if (idx >= hostAddresses.length) {
                idx = 0;
            }
            InetAddress iaddr = hostAddresses[idx];
            String debugAddressDesc = connKey.tcpHost.hostname + ":" + connKey.tcpHost.port + " using " + iaddr.getHostAddress() + " [" + (idx + 1) + "/" + hostAddresses.length + "]";
            try {
                // Early attempts use the short timeout; the long timeout is used once the counter
                // reaches the number of addresses.
                boolean longTimeout = i >= hostAddresses.length;
                HttpSocketConnector hsc = new HttpSocketConnector(this, iaddr, connKey, longTimeout, debugAddressDesc, connectionStateDescRef, debugFlag);
                // The working index is stored so that later connections sharing this ref try the
                // same address first.
                ipAddressIndex.set(idx);
                return hsc;
            } catch (Exception ex) {
                // The last connect failure is rethrown once the counter reaches twice the address
                // count.
                if (i == 2 * hostAddresses.length) {
                    // No more attempts.
                    throw ex;
                }
                if (debugFlag) {
                    ln("Failed connecting to " + debugAddressDesc + " due to " + ExceptionUtils.getExMsg(ex));
                }
                i++;
                idx++;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (hasOpenSocket) {
            ln("HttpClientConnection finalized with non-closed socket!");
        }
        super.finalize();
    }

    private InetAddress[] resolveHostname() throws Exception {
        long startMillis = System.currentTimeMillis();
        Boolean debugFlag = debugHttpClient.get();
        connectionStateDescRef.set("resolving " + connKey.tcpHost.hostname);
        InetAddress[] addrArray = null;
        try {
            addrArray = dnsResolver.getAllByName(connKey.dnsConfig, connKey.tcpHost.hostname);
        } catch (Exception ex) {
            if (debugFlag) {
                ln("DNS lookup failed (" + connKey.tcpHost.hostname + "): " + ExceptionUtils.getExMsg(ex));
            }
            throw ex;
        } finally {
            // This also runs when the lookup fails, so addrArray may still be null here. Only
            // lookups slower than 2 ms are logged.
            if (debugFlag) {
                long dur = System.currentTimeMillis() - startMillis;
                if (dur > 2L) {
                    StringBuilder sb = new StringBuilder(50);
                    sb.append("DNS lookup time = ").append(dur).append(" msecs");
                    sb.append(" for ").append(connKey.tcpHost.hostname);
                    if (addrArray != null) {
                        for (int i = 0; i < addrArray.length; ++i) {
                            sb.append(", [").append(i).append("] = ").append(addrArray[i].getHostAddress());
                        }
                    }
                    ln(sb.toString());
                }
            }
        }
        // Both null and empty results become UnknownHostException, so connect never indexes an
        // empty array.
        if (addrArray == null || addrArray.length == 0) {
            throw new UnknownHostException("Invalid address array returned from getAllByName.");
        }
        return addrArray;
    }

    /**
     * Creates a new HttpTransaction on this connection.
     *
     * @param requestData Client side request
     * @return Reference to newly created HttpTransaction
     * @throws KeepAliveException If the connection already has a transaction or has been idle too long.
     */
    public HttpTransaction makeTransaction(@NotNull RequestData requestData) throws KeepAliveException {
        if (transaction != null) {
            throw new KeepAliveException("HttpConnection is not reusable: has already transaction");
        }
        // The deadline is set by transactionDone. The initial Long.MAX_VALUE means a connection
        // that has not finished a transaction never expires.
        if (maxAllowedReuseTime < System.currentTimeMillis()) {
            throw new KeepAliveException("HttpConnection is not reusable: too long idle time");
        }
        ++transactionCount;
        debugHttpTransaction = debugHttpClient.get();
        if (debugHttpTransaction) {
            ln("Transaction-" + transactionCount + " started");
        }
        // transaction is set to null again when the transaction ends
        transaction = new HttpTransaction(this, requestData, this, debugHttpTransaction);
        return transaction;
    }

    /**
     * @return True if this TCP connection can be reused.
     */
    public boolean isReusable() {
        long now = System.currentTimeMillis();
        boolean tooOld = maxAllowedReuseTime < now;
        // Unlike makeTransaction, this also checks reuseAllowed.
        return reuseAllowed && (transaction == null) && (!tooOld);
    }

    /**
     * Marks current transaction as having been closed.
     *
     * @param maxAllowedReuseTime Latest point in time (using System.currentTimeMillis) where
     *                            connection reuse is allowed.
     */
    void transactionDone(long maxAllowedReuseTime) {
        this.maxAllowedReuseTime = maxAllowedReuseTime;
        // Clearing the transaction lets makeTransaction accept the next request on this
        // connection.
        this.transaction = null;
        if (debugHttpTransaction) {
            String s = "Transaction-" + transactionCount + " done.";
            // Deadlines of 0 or less, and connections with reuse disabled, get no remaining-time
            // note.
            if (maxAllowedReuseTime > 0L && reuseAllowed) {
                long now = System.currentTimeMillis();
                s += " Connection is reusable for next " + ((maxAllowedReuseTime - now) / 1000d) + " secs.";
            }
            ln(s);
        }
        if (reuseAllowed) {
            connectionStateDescRef.set("In keep-alive.");
        } else {
            connectionStateDescRef.set("Dead, not reusable.");
        }
    }

    /**
     * Marks the connection as not reusable. This is a one-way trip.
     *
     * @param why A description of what detected that the connection cannot be reused.
     */
    void disableReuse(String why) {
        if (!reuseAllowed) {
            return;
        }
        // This is never set back to true; getState appends "no keep-alive" from now on.
        reuseAllowed = false;
        if (debugHttpClient.get()) {
            ln("Disables reuse: " + why);
        }
    }

    /**
     * Closes the socket.
     */
    public void forcedSocketClose() {
        if (debugHttpClient.get() && !skt.isClosed()) {
            ln("Closing connection");
        }
        try {
            // Prevent finalize to claim non-closed socket
            hasOpenSocket = false;
            skt.close();
        } catch (Exception ex) {
            System.err.println("Got exception while closing http socket: " + ExceptionUtils.getExMsg(ex));
        }
    }

    public String getState() {
        String state;
        // Read once into a local so the null check and the later reads use the same transaction
        // object.
        HttpTransaction t = transaction;
        if (t != null && !t.isDone) {
            boolean isSendingRequest = t.hasStartedSendingRequest && !t.hasCompletedSendingRequest.get();
            long msecs = System.currentTimeMillis() - t.transactionStartTime;
            // For example, 125000 ms gives secs 125, shown as "02:05".
            long secs = msecs / 1000L;
            state = String.format("%02d:%02d ", secs / 60, secs % 60) + (isSendingRequest ? "Sending request. " : "") + t.transactionStateDescRef.get() + ". " + t.requestData.url;
        } else {
            state = connectionStateDescRef.get();
        }
        if (!reuseAllowed) {
            state += ", no keep-alive.";
        }
        return state;
    }

    /**
     * Implements Logger interface.
     */
    @Override
    public void ln(@Nullable String s) {
        logger.ln(s);
    }

}
