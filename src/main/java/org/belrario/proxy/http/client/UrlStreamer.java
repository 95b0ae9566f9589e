package org.belrario.proxy.http.client;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.proxyRequest.ClientAbortedException;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UrlStreamer implements Logger {
	@NotNull protected final GlimmerGlobals globals;
	@NotNull protected final ProxyRequestHandler prh;
	@NotNull protected final HttpResponseInfo rhi;

	public UrlStreamer( @NotNull GlimmerGlobals globals, @NotNull ProxyRequestHandler prh, @NotNull HttpResponseInfo rhi ) {
		this.globals = globals;
		this.prh = prh;
		this.rhi = rhi;
	}

	// TODO: Should this actually close streams etc. of the client and server?
	public void streamResponse( @Nullable TimeoutableInputStream is ) throws Exception {
		// MAYBE-TODO: Is there a way to effectively combine/forward modified headers and the response content,
		// and not have to do a work-around like the following ?
		prh.request.sendResponseHeaders( getResponseHeaders(), rhi.contentLength );

		// No server/URL stream? OK, definitely exit.
		if( is == null ) {
			return;
		}

		final boolean debugFlag = globals.debugFlag;
		final boolean debugVerbose = debugFlag && globals.debugVerbose;
		final boolean debugHttpServer = debugFlag && globals.debugHttpServer;

		// TODO: Having debug output makes no sense when streaming!!!!
		if( debugVerbose || debugHttpServer )
			ln( "UrlStreamer starting, contentLength = " + rhi.contentLength );

		final long st0 = System.currentTimeMillis();
		long oldestData = System.currentTimeMillis();

		// TODO: Is using this here enough ?
		final OutputStream os = prh.request.getOutputStream();

		long remaining = rhi.contentLength;
		if( remaining < 0 )
			remaining = Long.MAX_VALUE;

		// A bit higher than typical ip packet body, which will be at most 1460 .
		final byte[] buffer = new byte[4096];

		read_loop:
		while( remaining > 0 ) {
			int num;
			long maxWait = 0;
			try {
				if( oldestData != 0 ) {
					// TODO: Make this time configurable (maybe even proxy global, but likely better per-user).
					final long now = System.currentTimeMillis();
					maxWait = 100 - (now - oldestData);
					if( maxWait <= 0 ) {
						if( debugVerbose )
							ln( "!!! Flushes client data, age = " + (now - oldestData) + " msecs." );

						os.flush();
						oldestData = 0;
					}
				}

				if( maxWait > 0 ) {
					if( debugVerbose )
						ln( "Using timeout = " + maxWait + " msecs." );
					is.setReadTimeout( (int) maxWait );
				} else {
					// TODO: This shouldn't be a defined constant in normal usage.
					if( debugVerbose )
						ln( "Using 'blocking' read." );
					is.setReadTimeout( 300000 );
				}

				final long st1 = debugFlag ? System.currentTimeMillis() : 0;

				num = is.read( buffer );

				if( debugFlag ) {
					final long dur = System.currentTimeMillis() - st1;

					if( debugVerbose || dur > 500 ) {
						String s = "Read time: " + dur + " msecs for " + num + " bytes";
						if( rhi.contentLength >= 0 ) {
							s += ", " + (remaining - Math.max( 0, num )) + " now remaining";
						}
						ln( s + "." );
					}
				}

				if( num > 0 ) remaining -= num;

			} catch( SocketTimeoutException ex ) {
				if( maxWait > 0 )
					continue read_loop;

				if( debugFlag )
					ln( "Got exception while using 'blocking' read from server: " + ExceptionUtils.getExMsg( ex ) );

				break;
			} catch( IOException ex ) {
				if( debugFlag )
					ln( "Got exception when reading from server: " + ExceptionUtils.getExMsg( ex ) );

				break;
			}

			if( num >= 0 ) {
				// Skip on EWouldBlock.
				if( num == 0 )
					continue read_loop;

				if( debugVerbose )
					ln( "Forwards " + num + " bytes from server" );

				try {
					os.write( buffer, 0, num );
				} catch( IOException ex ) {
					throw new ClientAbortedException( "IOException: " + ex.getMessage(), ex );
				}

				if( oldestData == 0 )
					oldestData = System.currentTimeMillis();

				continue read_loop;
			}

			if( debugVerbose ) {
				final long dur = System.currentTimeMillis() - st0;
				ln( "EOF of response data from server, total time = " + dur + " msecs." );
			}

			break;
		}

		if( debugFlag && rhi.contentLength >= 0 && remaining > 0 )
			ln( "Stopping with " + remaining + " bytes remaining to be read." );

		if( debugHttpServer ) {
			final long dur = System.currentTimeMillis() - st0;
			String s = "UrlStreamer done, duration = " + dur + " msecs";
			if( rhi.contentLength >= 0 )
				s += ", " + remaining + " bytes remaining.";
			ln( s );
		}

		// Close the streams - else this request will be perceived as "busy" by
		// the client.

		os.close();
		is.close();

		if( debugHttpServer && debugVerbose )
			ln( "UrlStreamer: Virtual streams closed." );
	}

	///////////////////////////////////////////////////////////////////////////
	// Override to alter.
	///////////////////////////////////////////////////////////////////////////

	protected Headers getResponseHeaders() {
		return rhi.headers;
	}

	@Override
	public void ln( @Nullable String s ) {
		prh.ln( s );
	}


}
