package org.belrario.proxy;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.belrario.proxy.globals.log.DatePrefixedLogger;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.jetbrains.annotations.Nullable;

/**
 * A Java TCP test tool for BelraRio.
 */
public class TestServer implements Logger {

	public static void main(String[] args) {
		new TestServer(new DatePrefixedLogger());
	}

	private Logger logger;
	/**
	 * Each Responder takes the next number at construction, so the first logs as 100 and the next
	 * as 101.
	 */
	int nextConnectionNumber = 100;

	/**
	 * The constructor starts the listener thread and returns without waiting for it.
	 */
	public TestServer(Logger parentLogger) {
		logger = new PrefixedLogger(parentLogger, "TestServer");
		ln("Launches.");
		Thread t = new Thread(new Listener(), "TestServer.Listener");
		t.start();
	}

	class Listener implements Runnable {
		@Override
		public void run() {
			try {
				{
					// Sockets stay referenced and are never closed, so every connection remains
					// open. The first failure ends the loop and is logged below.
					List<Socket> list = new ArrayList<Socket>(1000);
					for (int i=0; i < 5000; i++) {
						System.err.println("Opens socket #" + list.size());
						Socket skt = new Socket("127.0.0.1", 8228);
						OutputStream os = skt.getOutputStream();
						os.write("GET / HTTP/1.1\r\nHost: abc\r\n\r\n".getBytes("ISO-8859-1"));
						list.add(skt);
					}
					System.err.println("COMPLETE!!!");
					return;
				}
			} catch (Exception ex) {
				ln("Got exception while opening server socket: " + ExceptionUtils.getExMsg(ex));
			}
		}
	}


	class Responder implements Runnable, Logger {
		final Socket skt;
		final InputStream is;
		final OutputStream os;
		private Logger connectionLogger;

		/**
		 * Construction starts the serving thread, so a Responder begins handling its socket as
		 * soon as it is created.
		 */
		Responder(Socket skt) throws IOException {
			this.connectionLogger = new PrefixedLogger(logger, Integer.toString(nextConnectionNumber++));
			this.skt = skt;
			is = new BufferedInputStream(skt.getInputStream());
			os = new BufferedOutputStream(skt.getOutputStream());
			Thread t = new Thread(this, "TestServer.Connection." + skt.getPort());
			t.start();
		}

		@Override
		public void run() {
			// The finally block closes the socket whether handling succeeded or threw.
			try {
				try {
					main();
				} catch (Exception ex) {
					ln("Got exception while processing request: " + ExceptionUtils.getExMsg(ex));
				}
			} finally {
				try {
					skt.close();
				} catch (Exception ex) {
					ln("Got exception when closing socket: " + ExceptionUtils.getExMsg(ex));
				}
			}
		}

		private void main() throws Exception {
			// Only the request line is logged. Header lines are read and discarded up to the blank
			// line, and any request body is ignored.
			String req = readHeaderLine();
			ln("Req: " + req);
			while (true) {
				String s = readHeaderLine();
				// End of stream also yields an empty string, so a closed connection ends this loop
				// too.
				if (s.length() == 0) break;
			}

			String html = "You have three hours. You may use your lecture notes and Feynman. I hear Madoff got 150 years. What did they give Paulson? On reading these instructions one particularly alert student grabbed his exam and raced across campus to Richard Feynman's office. He handed the exam to Feynman explaining that the directions clearly indicated he was a valid resource. Feynman glanced over the instructions and agreed. He wrote out the exam in less than half an hour, and got a perfect score!";
			// ISO-8859-1 encodes one byte per character, so Content-Length is the byte count
			// actually written.
			byte[] b = html.getBytes("ISO-8859-1");

			sendResponseLine("HTTP/1.1 200 OK");
			sendResponseLine("Content-Type: text/html");
			sendResponseLine("Content-Length: " + b.length);
			sendResponseLine("Date: Mon, 29 Jun 2009 13:28:56 GMT");
			sendResponseLine("Last-Modified: Mon, 29 Jun 2009 13:28:56 GMT");
			sendResponseLine("Server: VNC Server Enterprise Edition/E4.4.2 (r13117)");
			// A bare CRLF ends the header block before the body.
			os.write(13);
			os.write(10);
			os.write(b);
			os.flush();
			ln("Sent response.");
		}

		/**
		 * Reads one byte at a time and stops at LF or end of stream, dropping CR. "Host: abc\r\n"
		 * becomes "Host: abc", and each byte maps straight to a char.
		 */
		private String readHeaderLine() throws IOException {
			StringBuilder sb = new StringBuilder(20);
			while (true) {
				int i = is.read();
				if (i < 0) break;
				if (i == 10) break;
				if (i == 13) continue;
				sb.append((char) i);
			}
			return sb.toString();
		}

		/**
		 * Each line is encoded as UTF-8 and terminated with CRLF.
		 */
		private void sendResponseLine(String s) throws IOException {
			os.write(s.getBytes("UTF-8"));
			os.write(13);
			os.write(10);
		}

		@Override
		public void ln(@Nullable String s) {
			connectionLogger.ln(s);
		}

	}


	@Override
	public void ln(@Nullable String s) {
		logger.ln(s);
	}

}
