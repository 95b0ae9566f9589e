package org.belrario.proxy.http.client.stream;

import java.io.InputStream;

/**
 * A body with no bytes: every read is at EOF.
 */
public class DevNullInputStream extends InputStream
{
	@Override
	public int read()
	{
		return -1;
	}
}
