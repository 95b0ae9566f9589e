/*
 * Immutable host name and port pair whose precomputed host:port string alone decides equality,
 * hashing and ordering; parse builds one from text.
 */
package org.belrario.proxy.globals.network;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple DNS host name/port pair.
 */
public class HostnamePort implements Comparable<HostnamePort> {
  @NotNull public final String hostname;
  @NotNull public final String hostnamePort;
  public final int port;
  public HostnamePort(@NotNull String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
    this.hostnamePort = hostname + ":" + port;
  }

  public static HostnamePort parse(@Nullable String s) throws Exception {
    if( s == null ) return null;
    s = s.trim();
    if( s.length() == 0 ) return null;

    int idx = s.indexOf(':');
    int port;
    if( idx < 0 || idx == s.length() - 1  ) {
      port = 80;
    } else {
      // Anything non-numeric after the first colon, such as a:b:1, makes parseInt throw
      // NumberFormatException.
      port = Integer.parseInt(s.substring(idx + 1));
    }
    if( port <= 0 || port > 65535 ) {
      throw new Exception("Invalid port number = " + port);
    }
    String hostname;
    if( idx < 0 ) {
      hostname = s;
    } else if( idx == 0 ) {
      hostname = "127.0.0.1";
    } else {
      hostname = s.substring(0, idx);
    }
    return new HostnamePort(hostname, port);
  }

  /**
   * Null-safe: two nulls are equal, and a null never equals an instance.
   */
  public static boolean equals(@Nullable HostnamePort a, @Nullable HostnamePort b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override public boolean equals(Object o) {
    return (o instanceof HostnamePort) &&
      hostnamePort.equals(((HostnamePort) o).hostnamePort);
  }

  @Override public int hashCode() {
    return hostnamePort.hashCode();
  }

  /**
   * Plain string order, so h:10 sorts before h:9.
   */
  @Override public int compareTo(HostnamePort k) {
    return hostnamePort.compareTo(k.hostnamePort);
  }
}
