/*
 * Bundles one outgoing request into a single value. All four fields are final, set once by the
 * constructor, and declared non-null.
 */
package org.belrario.proxy.http.client.stream;

import java.net.URL;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;

/**
 * One outgoing request: method, URL, request headers (lower-case names) and body.
 */
public class RequestData
{
	@NotNull public final String method;
	@NotNull public final URL url;
	@NotNull public final Headers headers;
	@NotNull public final RequestBody body;

	public RequestData(@NotNull String method, @NotNull URL url, @NotNull Headers headers, @NotNull RequestBody body)
	{
		this.method = method;
		this.url = url;
		this.headers = headers;
		this.body = body;
	}
}
