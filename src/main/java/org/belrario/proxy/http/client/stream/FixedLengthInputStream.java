package org.belrario.proxy.http.client.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads exactly size bytes from src; Long.MAX_VALUE reads until src ends. Closing leaves src
 * open.
 */
public class FixedLengthInputStream extends InputStream
{
	@NotNull private final InputStream src;
	private long remaining;

	public FixedLengthInputStream(@NotNull InputStream src, long size)
	{
		this.src = src;
		this.remaining = size;
	}

	@Override
	public int read() throws IOException
	{
		if (remaining <= 0)
			return -1;
		int x = src.read();
		if (x < 0)
			return endOfStream();
		didRead(1);
		return x;
	}

	@Override
	public int read(@NotNull byte[] b, int off, int len) throws IOException
	{
		if (remaining <= 0)
			return -1;
		// Some streams answer -1 to a zero-length read at their end.
		if (len == 0)
			return 0;
		int num = src.read(b, off, (int)Math.min(len, remaining));
		if (num < 0)
			return endOfStream();
		didRead(num);
		return num;
	}

	private void didRead(int num) throws IOException
	{
		if (remaining == Long.MAX_VALUE)
			return;
		remaining -= num;
		if (remaining == 0)
			notifyReachedEndOfExpectedSize();
	}

	private int endOfStream() throws IOException
	{
		remaining = 0;
		handleUnexpectedEndOfStream();
		return -1;
	}

	protected void notifyReachedEndOfExpectedSize() throws IOException { return; }

	/**
	 * The default treats src ending before size bytes as an error.
	 */
	protected void handleUnexpectedEndOfStream() throws IOException
	{
		throw new EOFException("Connection closed before end of content-length body");
	}
}
