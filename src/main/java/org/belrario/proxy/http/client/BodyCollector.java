package org.belrario.proxy.http.client;

import dk.brivinor.lib.foundation.misc.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.data.ResultData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BodyCollector {
	@NotNull final HttpResponseInfo rhi;
	@Nullable protected byte[] responseContent;

	public BodyCollector( @NotNull final HttpResponseInfo rhi ) {
		this.rhi = rhi;
	}

	public void readBody( @Nullable InputStream is ) throws Exception {
		// No content ? Cool, you guys can exit now.
		if( rhi.contentLength == 0 ) {
			responseContent = ArrayUtils.emptyByteArray;
			return;
		}

		// No server/URL stream? OK, definitely exit.
		if( is == null ) {
			return;
		}

		// TODO: limit if content-length header is available and <= some max
		int bufferSize = 4096;
		if( rhi.contentLength >= 0 )
			bufferSize = (int) Math.max( 16, Math.min( 16384, rhi.contentLength ) );

		final byte[] buffer = new byte[bufferSize];
		final ByteArrayOutputStream baos = new ByteArrayOutputStream( bufferSize );

		// For now, just try unzip.
		if( isGzipped() ) {
			is = new GZIPInputStream( is );
		}

		while( true ) {
			final int num = is.read( buffer );
			if( num < 0 )
				break;

			baos.write( buffer, 0, num );
		}

		responseContent = baos.toByteArray();
	}

	private boolean isGzipped() throws Exception {
		String encoding = rhi.headers.contentEncoding;
		if( encoding == null || encoding.isEmpty() )
			return false;

		// Lowercase all for better safety.
		encoding = encoding.trim().toLowerCase();
		if( encoding.length() == 0 || encoding.equals( "identity" ) )
			return false;

		if( encoding.equals( "none" ) )
			return false;

		if( encoding.equals( "gzip" ) || encoding.contains( "gzip" ) )
			return true;

		throw new Exception( "Can't decode content-encoding = '" + encoding + "'" );
	}

	@Nullable
	public ResultData getResultData() {
		// The collected body is already decoded, so the content-encoding header is dropped.
		return new ResultData( rhi.headers.copyWithContentEncoding( null ), responseContent );
	}
}
