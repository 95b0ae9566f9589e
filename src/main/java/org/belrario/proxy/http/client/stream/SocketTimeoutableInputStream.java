/*
 * Adapts a socket's input stream to TimeoutableInputStream. Reads pass straight through to in, and
 * setReadTimeout changes the socket's SO_TIMEOUT. A read then blocked longer than that many
 * milliseconds fails with a timeout exception.
 */
package org.belrario.proxy.http.client.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads from in; the read timeout is the socket's. Closing closes in but leaves the socket open.
 */
public class SocketTimeoutableInputStream extends TimeoutableInputStream
{
	@NotNull private final InputStream in;
	@NotNull private final Socket skt;

	public SocketTimeoutableInputStream(@NotNull InputStream in, @NotNull Socket skt)
	{
		this.in = in;
		this.skt = skt;
	}

	@Override
	public void setReadTimeout(int timeoutMs) throws SocketException
	{
		// Per Socket, a value of 0 means reads wait without limit.
		skt.setSoTimeout(timeoutMs);
	}

	@Override
	public int read() throws IOException
	{
		return in.read();
	}

	@Override
	public int read(@NotNull byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
