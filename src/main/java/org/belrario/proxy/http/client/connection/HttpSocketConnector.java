package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.cache.HttpClientCacheKey;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens one connection for a cache key in a fixed order: TCP connect, an optional SOCKS5
 * handshake, an optional HTTP CONNECT tunnel, then optional TLS. Once the constructor returns,
 * skt, is and os all refer to the outermost socket. On any failure the socket is closed and the
 * exception is rethrown.
 */
class HttpSocketConnector implements Logger {

    @NotNull
    final Logger parentLogger;

    @NotNull
    final HttpClientCacheKey key;

    Socket skt;
    // Set if needed during handshaking, otherwise once fully connected.
    BufferedInputStream is;
    OutputStream os;


    HttpSocketConnector(
            @NotNull Logger parentLogger,
            @NotNull InetAddress iaddr,

            @NotNull HttpClientCacheKey key,
            boolean longTimeout,

            final String debugAddressDesc,
            FatRef<String> stateDescRef,
            boolean debugFlag) throws Exception
    {
        this.parentLogger = parentLogger;
        this.key = key;

        SocketAddress saddr = new InetSocketAddress(iaddr, key.tcpHost.port);

        // NO_PROXY keeps JVM-wide proxy settings off this socket, because proxying is done
        // explicitly below through SOCKS or CONNECT.
        skt = new Socket(Proxy.NO_PROXY);

        try {
            skt.setTcpNoDelay(true);

            // Sanity read timeout so that a stuck server doesn't leave threads
            // hanging with open resources.
            final int TEN_MINUTES_IN_MILI_SECONDS = 10 * 60 * 1000;
            skt.setSoTimeout(TEN_MINUTES_IN_MILI_SECONDS);

            if (debugFlag)
                ln("Connects to " + debugAddressDesc);
            stateDescRef.set("Connects to " + debugAddressDesc);
            long st0 = System.currentTimeMillis();

            // The caller chooses between a long and a short connect timeout.
            final int SHORT_CONNECT_TIMEOUT_MILIS = 1 * 5000;
            // 5000 ms short, 4 × 5000 = 20000 ms long.
            final int LONG_CONNECT_TIMOUT_MILIS = 4 * SHORT_CONNECT_TIMEOUT_MILIS;
            int timeout = longTimeout ? LONG_CONNECT_TIMOUT_MILIS: SHORT_CONNECT_TIMEOUT_MILIS;
            skt.connect(saddr, timeout);

            if (debugFlag) {
                long dur = System.currentTimeMillis() - st0;
                ln("Got connection to " + debugAddressDesc + " in " + dur + " msecs.");
            }

            if (key.socksProxy != null) {
                // SOCKS bytes are exchanged before any TLS. When TLS follows, these streams are
                // replaced below, so small buffers are enough.
                makeStreams(key.ssl);
                stateDescRef.set("makes socks5 handshake with " + debugAddressDesc);
                performSocksHandshake();
            }


            // If there's a https request and a proxy, we ask the proxy to make
            // a tunnel which we will use for per https traffic
            // and then we talk with the proxy on the client side as if we were
            // talking with the destination.
            if (key.ssl && key.httpProxy != null) {
                // Reuses the SOCKS streams rather than wrapping the socket again, so no bytes
                // already buffered in the existing BufferedInputStream are dropped.
                if (is == null)
                    makeStreams(key.ssl);
                stateDescRef.set("Sends CONNECT request to " + debugAddressDesc);

                send("CONNECT " + key.requestHostPort.hostnamePort + " HTTP/1.1\r\n");
                send("Host: " + key.requestHostPort.hostnamePort + "\r\n");
                send("Connection: close\r\n");
                send("\r\n");
                // The request sits in the BufferedOutputStream until flushed, and the reply read
                // below would otherwise block.
                os.flush();

                if (debugFlag)
                    ln("Reads response from http-proxy for CONNECT to " + key.requestHostPort.hostnamePort);
                stateDescRef.set("Waits for CONNECT request from " + debugAddressDesc);
                boolean isQuicktimeRtspPost = false;
                // CONNECT has no body, so the request counts as completely sent from the start.
                FatRef<Boolean> hasCompletedSendingRequest = new FatRef<Boolean>(true);
                HttpResponseHeaderReader r = new HttpResponseHeaderReader(
                        "CONNECT", skt, isQuicktimeRtspPost, is,
                        debugFlag, this, "CONNECT request: ",
                        hasCompletedSendingRequest, stateDescRef);
                HttpResponseInfo ri = r.getResponseInfo();

                // Any status other than 200 aborts. The proxy's status code and message are
                // carried to the caller in the HttpException headers.
                if (ri.headers.status != 200) {
                    Headers h = new Headers(
                            ri.headers.status, "Cannot connect to " + key.requestHostPort.hostnamePort
                                               + ", " + ri.headers.statusMessage);
                    throw new HttpException(h);
                }
            }

            if (key.ssl) {
                stateDescRef.set("Starts SSL to " + debugAddressDesc);
                if (debugFlag) {
                    ln("Starts SSL.");
                    st0 = System.currentTimeMillis();
                }
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // TLS is layered over the already connected (and possibly tunnelled) socket, using
                // the request's host and port, not the proxy's, and the server's certificate must
                // be issued for that host. With autoClose true, closing the TLS socket closes the
                // one under it. From here on the catch block closes the TLS socket.
                SSLSocket sslSkt = (SSLSocket) factory.createSocket(skt, key.requestHostPort.hostname, key.requestHostPort.port, true);
                skt = sslSkt;
                SSLParameters sslParams = sslSkt.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                sslSkt.setSSLParameters(sslParams);

                // The earlier streams belong to the plain socket and must not be used once TLS is
                // on top.
                makeStreams(false);

                if (debugFlag) {
                    long dur = System.currentTimeMillis() - st0;
                    ln("SSL started in " + dur + " msecs.");
                }
            } else if (is == null) {
                // Only reached without SOCKS, since the SOCKS path already created the streams.
                makeStreams(false);
            }

            stateDescRef.set("Fully connected to " + debugAddressDesc);

        } catch (Exception ex) {
            // Closes whichever socket skt refers to at the point of failure. A failure to close is
            // only logged, and the original exception is what propagates.
            try {
                skt.close();
            } catch (Exception ex2) {
                ln("HttpSocketConnector failed closing semi-open socket: " + ExceptionUtils.getExMsg(ex2));
                // Ignored.
            }
            throw ex;
        }
    }


    private void makeStreams(boolean small) throws Exception {
        is = new BufferedInputStream(skt.getInputStream(), small ? 100 : 4096);
        os = new BufferedOutputStream(skt.getOutputStream(), small ? 200 : 4096);
    }


    private void send(String s) throws IOException {
        os.write(s.getBytes("UTF-8"));
    }


    @Override public void ln(@Nullable String s) {
        parentLogger.ln(s);
    }

    /**
     * SOCKS5 with the no-auth method only. It asks the proxy to connect to key.firstHttpHost by
     * domain name, so the proxy does the name lookup. It requires is and os to be set, and it
     * reads the whole reply so the next byte on is comes from the destination.
     */
    void performSocksHandshake() throws Exception {
           // Format:
           //
           // SOCKS request:  byte version; byte[] nmethods; byte[] methods [1 or more]
           //         method: 0 = no auth; 1 = GSSAPI; 2 = Username/password; 3-0x7f = IANA assigned; 0x80-0xfe = private; 0xff = reserved
           //
           //
           // SOCKS reponse:  byte version; byte selected_method
           // OR error:       byte version; byte 0xff, no more bytes
           //

           // The initial greeting that we begin with is:
           //    version: 5
           //    number of auth methods: 1
           //    auth method: "no auth: 0"
           //
           os.write(5);
           os.write(1);
           os.write(0);
           os.flush();

           // The server's initial response is:
           //    SOCKS version: 5
           //
           int r = readSocksByte();
           // readSocksByte returns 0..255, so the mask leaves the value unchanged.
           if (r != 5) {
               throw new Exception("Unsupported SOCKS server version: " + (0xff & r));
           }

           // Followed immediately by auth mode: should be "no auth"
           //
           r = readSocksByte();
           if (r != 0) {
               throw new Exception("Unsupported SOCKS auth method = " + r);
           }

           // Next part of SOCKS connect request.
           //    version byte: 5
           //    connect command: 1
           //    reserved byte: 0
           //    address type: 3 for domain name
           //    domain name length: byte
           //    domain name: sequence of bytes
           //    port number: big-endian short
           //
           os.write(5);
           os.write(1);
           os.write(0);
           os.write(3);
           // os.write keeps only the low 8 bits, so the hostname must be at most 255 characters.
           // In ISO-8859-1 each char is one byte, so char count equals byte count; for example
           // "example.org" sends 11.
           os.write(key.firstHttpHost.hostname.length());
           os.write(key.firstHttpHost.hostname.getBytes("ISO-8859-1"));
           // The port is sent big-endian: 8080 = 0x1F90 is sent as 0x1F, 0x90.
           os.write(key.firstHttpHost.port >> 8);
           os.write(key.firstHttpHost.port & 255);
           os.flush();


           // The SOCKS server's response starts with a 'header'
           //    server version; should be 5
           //    connect status; 0 = OK
           //    reserved; should be 0
           //    address type; 1=ipv4 3=domainname 4=ipv6
           //    bind address, bind port; length depends on type
           //

           r = readSocksByte();
           if (r != 5)
               throw new Exception("Unsupported SOCKS server version: " + (0xff & r));

           r = readSocksByte();
           // Only 0 lets the handshake continue; every other code aborts the connection.
           switch (r) {
             case 0: break; // Success!
             case 1: throw new Exception("SOCKS server said: general failure");
             case 2: throw new Exception("SOCKS server said: connection not allowed by ruleset");
             case 3: throw new Exception("SOCKS server said: network unreachable");
             case 4: throw new Exception("SOCKS server said: host unreachable");
             case 5: throw new Exception("SOCKS server said: connection refused by destination host");
             case 6: throw new Exception("SOCKS server said: TTL expired");
             case 7: throw new Exception("SOCKS server said: command not supported / protocol error");
             case 8: throw new Exception("SOCKS server said: address type not supported");
             default: throw new Exception("SOCKS server returned error code " + r);
           }

           // Hopefully there was a reserved byte in there?
           //
           r = readSocksByte();
           // A non-zero reserved byte is only logged, not treated as an error.
           if (r != 0) {
               ln("SOCKS server returned non-zero byte after status byte.");
           }

           // The bind address and port follow; they are read and skipped.
           //
           int skip;
           r = readSocksByte();
           switch (r) {
             case 1: skip = 4; break;                 // ipv4-address
             // For a domain name, a length byte comes first and then that many bytes.
             case 3: skip = readSocksByte(); break;   // domain name: first a length byte
             case 4: skip = 16; break;                // ipv6-address
             default:
               throw new Exception("SOCKS server returned unknown address type = " + r);
           }

           for (int i = 0; i < skip; i++)
                readSocksByte();

            // Bind IP address now ignored.
            int bindPort = readSocksByte() << 8;
            // Each byte is 0..255, so bindPort ranges over 0..65535; for example 0x1F, 0x90 gives 8080.
            bindPort |= readSocksByte();
            if (bindPort < 0)
                // Print port number to shut java up about unused variable.
                ln("SOCKS port: " + bindPort);
    }


    private int readSocksByte() throws IOException
    {
        // End of stream (-1) becomes an EOFException, so a truncated reply fails the constructor,
        // which then closes the socket.
        int x = is.read();
        if (x < 0) {
            throw new EOFException("SOCKS server closed connection in initial handshake.");
        } else {
            return x;
        }
    }



}
