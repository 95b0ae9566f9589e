/*
 * Manual test runner: sends ten GET requests to a local address 5 s apart through an
 * HttpClientCache, logging status and body size to stderr. main then sleeps 60 s so the flusher
 * can run before exiting. The 5 s gaps stay under the cache's 15 s flush limit, so the route's
 * entry and idle connection can be reused between requests.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.URL;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.http.client.BodyCollector;
import org.belrario.proxy.http.client.connection.HttpClientConnection;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.connection.HttpTransaction;
import org.belrario.proxy.http.client.stream.RequestBody;
import org.belrario.proxy.http.client.stream.RequestData;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpWorksheet implements Logger {
    public static void main(String args[]) {
	try {
	    new HttpWorksheet();
	    Thread.sleep(60000);
	    System.exit(0);
	} catch (Exception ex) {
	    System.err.println("Got exception: " + ex.getMessage());
	    ex.printStackTrace();
	}
    }

    HttpWorksheet() throws Exception {
	// The same true flag goes to the resolver and the cache. In the cache it turns on keep-alive
	// retry logging and dumping of empty entries.
	FatRef<Boolean> ref = new FatRef<Boolean>(true);
	DnsResolver resolver = new DnsResolver(logger, ref);
	cache = new HttpClientCache(resolver, logger, ref);
	for (int i = 0; i < 10; i++) {
	    GET("http://127.0.0.1:80/z.txt");
	    Thread.sleep(5000);
	}
    }

    private void GET(String url) throws Exception {
	final URL u = new URL(url);
	// Sent the way CurlBase sends a request, without request rules: one transaction on a pooled
	// connection, the body read to its end so the connection can be kept alive.
	cache.execute(new NetworkConfig(), u.getProtocol(), u.getHost(), (u.getPort() > 0) ? u.getPort() : u.getDefaultPort(), new HttpRunnable() {
	    @Override
	    public void run(@NotNull HttpClientConnection conn) throws Exception {
		HttpTransaction t = conn.makeTransaction(new RequestData("GET", u, HeadersBuilder.makeEmpty().toHeaders(), RequestBody.NONE));
		t.sendRequest();
		HttpResponseInfo hri = t.getResponseHeaderInfo();
		BodyCollector bc = new BodyCollector(hri);
		// Content-less responses pass null, so no body stream is read for them.
		bc.readBody(hri.isContentLessResponse ? null : t.getBodyStream());
		byte[] b = bc.getResultData().getContent();
		ln("GET " + u + ": " + hri.headers.status + " " + hri.headers.statusMessage + ", " + ((b == null) ? 0 : b.length) + " bytes");
	    }
	});
    }

    HttpClientCache cache;

    @Override
    public void ln(@Nullable String s) {
	logger.ln(s);
    }

    /**
     * Field initializers run before the constructor body, so this logger already exists when the
     * constructor hands it to the resolver and the cache.
     */
    Logger logger = new Logger() {
	@Override
	public void ln(@Nullable String s) {
	    System.err.println("LOG: " + s);
	}
    };
}
