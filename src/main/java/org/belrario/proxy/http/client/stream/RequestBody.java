/*
 * Holds a request body as an optional stream plus a declared length, and derives isEmpty and
 * hasUnknownSize once in the constructor. A null stream or a DevNullInputStream must have a length
 * of zero or less and counts as empty with known size. Any other stream is empty at length 0 and
 * of unknown size at a negative length.
 */
package org.belrario.proxy.http.client.stream;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestBody
{
	/**
	 * Shared body with no stream; despite the -1 length it is empty with known size.
	 */
	@NotNull public static final RequestBody NONE = new RequestBody(null, -1);

	@Nullable public final InputStream stream;
	public final long contentSize;
	public final boolean isEmpty; // means no stream given, a DevNullInputStream, or content-length == 0
	public final boolean hasUnknownSize; // implies stream != null, excludes DevNullInputStream

	public RequestBody(@Nullable InputStream stream, long contentSize)
	{
		this.stream = stream;
		this.contentSize = contentSize;

		if (stream == null)
		{
			// Rejects a positive length with nothing to read it from.
			if (contentSize > 0)
				throw new IllegalArgumentException("Must have bodyStream when request-content-length > 0");

			isEmpty = true;
			hasUnknownSize = false;
			return;
		}

		if (stream instanceof DevNullInputStream)
		{
			if (contentSize > 0)
				throw new IllegalArgumentException("DevNullInputStream with content-length = "+
				  contentSize+" > 0");

			isEmpty = true;
			hasUnknownSize = false;
			return;
		}
		
		// E.g. a length of -1 gives hasUnknownSize true and isEmpty false, and 0 gives isEmpty
		// true.
		isEmpty = (contentSize == 0);
		hasUnknownSize = contentSize < 0;
		// content-lengths > 0 is the expected case
	}
}
