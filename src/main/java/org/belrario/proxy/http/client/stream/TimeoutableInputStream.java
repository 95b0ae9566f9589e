/*
 * Input stream whose subclasses let callers change the read timeout, in milliseconds.
 */
package org.belrario.proxy.http.client.stream;

import java.io.InputStream;
import java.net.SocketException;

public abstract class TimeoutableInputStream extends InputStream
{
  public abstract void setReadTimeout(int timeoutMs) throws SocketException;
}
