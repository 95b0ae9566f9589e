/*
 * Serves an HTTP CONNECT request by opening a TCP tunnel to the host and port named in the request
 * path, then copying bytes in both directions until one side ends. The constructor does all the
 * work in order: it parses and checks the port, resolves the host, connects, sends the 200
 * response, and starts a Sender thread for client-to-server bytes. The calling thread meanwhile
 * copies server-to-client bytes. Any parsing, resolving or connecting failure is thrown as an
 * HttpException carrying a 400 or 504 status before a response has been sent. Once the server side
 * ends, both sockets are shut down and the constructor waits for the Sender to finish.
 */
package org.belrario.proxy.http.server;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConnectMethodHandler implements Logger {
	@NotNull final GlimmerGlobals globals;
	@NotNull final HttpServerRequest req;
	final int remotePortNumber;
	final InetAddress remoteHostAddress;
	final Socket skt;

	ConnectMethodHandler(@NotNull final HttpServerRequest req) throws Exception {
		this.globals = req.globals;
		this.req = req;

		if (globals.debugFlag)
			ln("CONNECT: " + req.path);
		// After the tunnel the client connection carries raw bytes instead of further HTTP
		// requests, so it cannot be reused.
		req.conn.disableKeepalive("Method = CONNECT");

		// The last colon splits host from port, so for "example.org:443" the hostname is
		// "example.org" and the port text is "443".
		int colon = req.path.lastIndexOf(':');
		if (colon < 0) {
			throw new HttpException(new Headers(400, "Missing colon/portnumber"));
		}

		try {
			String s = req.path.substring(colon+1);
			int slash = s.indexOf('/');
			// Trailing path text is dropped, so "host:8443/x" yields port 8443.
			if (slash > 0)
				s = s.substring(0, slash);
			remotePortNumber = Integer.parseInt(s);
		} catch (Throwable ex) {
			throw new HttpException(new Headers(400, "Invalid portnumber"), ex);
		}

		if (globals.debugHttpServer)
			ln("Port: " + remotePortNumber);
		if (!isPortAllowed()) {
			throw new HttpException(new Headers(400, "Port " + remotePortNumber + " not allowed in CONNECT: " + req.path));
		}

		try {
			String hostname = req.path.substring(0, colon);
			// For this one hostname the tunnel goes to the requesting client's own address instead
			// of resolving the name.
			if (hostname.equalsIgnoreCase("ihost.netflix.com")) {
				if (globals.debugFlag)
					ln("Uses client addr as destination instead of '" + hostname + "'.");
				remoteHostAddress = req.getClientAddress();
			} else {
				remoteHostAddress = InetAddress.getByName(hostname);
			}
		} catch (Throwable ex) {
			throw new HttpException(new Headers(504, "Unknown host: " + req.path), ex);
		}

		try {
			if (globals.debugHttpServer)
				ln("Connects to port " + remotePortNumber + " on " + remoteHostAddress);
			skt = new Socket();
			// Gives up if the connection is not established within 15 seconds, and the client then
			// receives a 504.
			skt.connect(new InetSocketAddress(remoteHostAddress, remotePortNumber), 15000);
		} catch (Throwable ex) {
			ln("Got connect exception: " + ExceptionUtils.getExMsg(ex));
			throw new HttpException(new Headers(504, "Can't connect to host: " + req.path), ex);
		}

		if (globals.debugHttpServer)
			ln("Did get connection.");
		try {
			req.sendResponseHeaders(new Headers(200, "Did get connection"), -1L);

			// Flush outgoing 200 response
			req.conn.os.flush();
		} catch (Exception ex) {
			// The client is gone, so the remote connection is not needed.
			skt.close();
			throw ex;
		}

		if (globals.debugHttpServer)
			ln("Starts sender thread");
		// The Sender reads the client stream while this thread reads the remote socket, so each
		// direction blocks independently of the other.
		Thread t = new Thread(new Sender(), "CONNECT " + req.path + " client->server sender");
		t.start();

		// The client stream is read for the whole life of the tunnel, so its read timeout is set
		// to 0 here.
		req.conn.is.setReadTimeout(0);
		long sumReceived = 0;
		try {
			byte[] buffer = new byte[4096];
			InputStream is = skt.getInputStream();
			while (true) {
				int num = is.read(buffer);
				if (num < 0) {
					if (globals.debugHttpServer)
						ln("Receiver got EOF");
					break;
				}
				if (globals.debugHttpServer)
					ln("Receiver writes " + num + " bytes.");
				req.conn.os.write(buffer, 0, num);
				req.conn.os.flush();
				sumReceived += num;
			}
		} catch (Throwable ex) {
			ln("receiver got exception: " + ExceptionUtils.getExMsg(ex));
		}
		if (globals.debugHttpServer)
			ln("Receiver read " + sumReceived + " bytes total.");

		// Shutdown only begins when the server side has ended or failed. Closing the remote socket
		// and shutting the client's input then end both directions, so the join below can
		// complete.
		try {
			skt.close();
		} catch (Throwable ex) {
			ln("Got exception when closing remote socket: " + ExceptionUtils.getExMsg(ex));
		}

		try {
			req.conn.skt.shutdownInput();
		} catch (Throwable ex) {
			ln("Got exception when closing client socket: " + ExceptionUtils.getExMsg(ex));
		}

		t.join();
		if (globals.debugHttpServer)
			ln("Sender thread done.");
	}

	/**
	 * Rejects the explicitly listed ports and allows the few listed low ports. Any other port is
	 * allowed only from 1024 upward. For example 8080 passes, 25 is refused, and 6000 is refused
	 * even though it is above 1023.
	 */
	private boolean isPortAllowed() {
		switch (remotePortNumber) {
			case 6665: case 6666: case 6667: case 6668: case 6669:
			case 3659: case 6000: case 2049: case 4045:
				return false;
			case 631: case 311:
			case 80: case 443: case 83:
				return true;
			default:
				return remotePortNumber >= 1024;
		}
	}

	class Sender implements Runnable {
		@Override
		public void run() {
			long sumSent = 0;
			try {
				OutputStream os = skt.getOutputStream();
				byte[] buffer = new byte[4096];
				while (true) {
					int num = req.conn.is.read(buffer);
					// Zero or a negative count ends the copy loop. Any exception also ends it,
					// including one caused by the remote socket being closed by the receiving
					// side.
					if (num <= 0) {
						if (globals.debugHttpServer)
							ln("Sender got EOF");
						break;
					}
					if (globals.debugHttpServer)
						ln("Sender writes " + num + " bytes client->server.");
					os.write(buffer, 0, num);
					sumSent += num;
				}
				// Passes the client's end of input on, so a server waiting for it can answer.
				skt.shutdownOutput();
			} catch (Throwable ex) {
				if (globals.debugHttpServer)
					ln("sender got exception: " + ExceptionUtils.getExMsg(ex));
			}
			if (globals.debugHttpServer)
				ln("Sender wrote " + sumSent + " bytes total.");
		}
	}

	@Override
	public void ln(@Nullable String s) {
		req.ln(s);
	}
}
