/*
 * Immutable snapshot of network state: HTTP and SOCKS proxies, DNS resolver settings, an
 * interfaces JSON string and a location name, stamped with its creation time. Each with-method
 * returns the same instance when the value is unchanged, and otherwise a copy with the new value
 * and a fresh timestamp, so a caller can spot no change by reference. logChanges compares two
 * snapshots and logs the differences, and equals and hashCode ignore the timestamp, so snapshots
 * of the same state compare equal.
 */
package org.belrario.proxy.globals.network;

import dk.brivinor.lib.foundation.misc.StringUtils;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of simple values describing the current network state, including
 * location, network interfaces, proxy, DNS servers, etc.
 */
public class NetworkConfig {
  /**
   * Milliseconds since the epoch at construction; it takes no part in equals or hashCode.
   */
  public final long date;
  @Nullable public final HostnamePort httpProxy;
  @Nullable public final HostnamePort socksProxy;
  @NotNull public final DnsResolverConfig dnsConfig;
  @NotNull public final String interfacesJSON;
  @NotNull public final String locationName;

  // convenience fields
  @NotNull public static final String emptyStateJSON = "{}";

  /**
   * State before any network is known: no proxies, the native resolver, the empty-state JSON and a
   * placeholder location.
   */
  public NetworkConfig() { // initial/no network
    this.date = System.currentTimeMillis();
    this.httpProxy = null;
    this.socksProxy = null;
    this.dnsConfig = DnsResolverConfig.NATIVE_RESOLVER;
    this.interfacesJSON = emptyStateJSON;
    this.locationName = "*unknown*";
  }

  public NetworkConfig(@Nullable HostnamePort httpProxy,
    @Nullable HostnamePort socksProxy,
    @NotNull DnsResolverConfig dnsConfig,
    @NotNull String interfacesJSON,
    @NotNull String locationName)
  {
    this.date = System.currentTimeMillis();
    this.httpProxy = httpProxy;
    this.socksProxy = socksProxy;
    this.dnsConfig = dnsConfig;
    this.interfacesJSON = interfacesJSON;
    this.locationName = locationName;
  }

  public NetworkConfig withDnsConfig(@NotNull DnsResolverConfig dnsConfig) {
    if( dnsConfig.equals(this.dnsConfig) ) {
      return this;
    } else {
      return new NetworkConfig(
        httpProxy, socksProxy, dnsConfig, interfacesJSON, locationName);
    }
  }

  public NetworkConfig withHttpProxy(@Nullable HostnamePort httpProxy) {
    // Null matches only null; otherwise HostnamePort.equals compares the host:port text.
    if( (httpProxy == null ? this.httpProxy == null :
      httpProxy.equals(this.httpProxy)) )
    {
      return this;
    } else {
      return new NetworkConfig(
        httpProxy, socksProxy, dnsConfig, interfacesJSON, locationName);
    }
  }

  public NetworkConfig withSocksProxy(@Nullable HostnamePort socksProxy) {
    if( (socksProxy == null ? this.socksProxy == null :
      socksProxy.equals(this.socksProxy)) )
    {
      return this;
    } else {
      return new NetworkConfig(
        httpProxy, socksProxy, dnsConfig, interfacesJSON, locationName);
    }
  }

  public NetworkConfig withInterfacesJSON(@NotNull String interfacesJSON) {
    if( interfacesJSON.equals(this.interfacesJSON) ) {
      return this;
    } else {
      return new NetworkConfig(
        httpProxy, socksProxy, dnsConfig, interfacesJSON, locationName);
    }
  }

  public NetworkConfig withLocationName(@NotNull String locationName) {
    if( locationName.equals(this.locationName) ) {
      return this;
    } else {
      return new NetworkConfig(
        httpProxy, socksProxy, dnsConfig, interfacesJSON, locationName);
    }
  }

  /**
   * False only for the exact empty-state text from the no-network constructor; any other string
   * counts as full.
   */
  public boolean hasFullInterfacesJSON() {
    return !interfacesJSON.equals(emptyStateJSON);
  }

  /**
   * The reference check pairs with the with-methods, which return this when nothing changed.
   * Interface JSON changes are never logged, and DNS is compared by its javascriptText but
   * reported by its description, so configs with equal text and different descriptions log
   * nothing.
   */
  public void logChanges(@NotNull Logger logger, @NotNull NetworkConfig prev) {
    if( prev == this ) {
      return;
    }
    if( !HostnamePort.equals(prev.httpProxy, httpProxy) ) {
      logger.ln("Changed http proxy from " + toString(prev.httpProxy) +
        " to " + toString(httpProxy));
    }
    if( !HostnamePort.equals(prev.socksProxy, socksProxy) ) {
      logger.ln("Changed socks proxy from " + toString(prev.socksProxy) +
        " to " + toString(socksProxy));
    }
    if( !prev.dnsConfig.javascriptText.equals(dnsConfig.javascriptText) ) {
      logger.ln("Changed DNS servers from '" + prev.dnsConfig.description +
        "'" + " to '" + dnsConfig.description + "'");
    }
    if( !StringUtils.triEquals(prev.locationName, locationName) ) {
      logger.ln("Changed location from '" + prev.locationName + "'" +
        " to '" + locationName + "'");
    }
  }

  private String toString(@Nullable HostnamePort hp) {
    return hp != null ? hp.hostnamePort : "-none-";
  }

  /**
   * Compares every field except date.
   */
  @Override
  public boolean equals(Object o) {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    NetworkConfig k = (NetworkConfig) o;

    return dnsConfig.equals(k.dnsConfig)
      && (httpProxy != null ? httpProxy.equals(k.httpProxy)
      : k.httpProxy == null)
      && (socksProxy != null ? socksProxy.equals(k.socksProxy)
      : k.socksProxy == null)
      && (interfacesJSON.equals(k.interfacesJSON)
      && locationName.equals(k.locationName));
  }

  @Override
  public int hashCode() {
    // Combines the same fields equals uses with the usual 31 multiplier, counting a null proxy as
    // 0.
    int result = httpProxy != null ? httpProxy.hashCode() : 0;
    result = 31 * result + (socksProxy != null ? socksProxy.hashCode() : 0);
    result = 31 * result + dnsConfig.hashCode();
    result = 31 * result + interfacesJSON.hashCode();
    result = 31 * result + locationName.hashCode();
    return result;
  }
}
