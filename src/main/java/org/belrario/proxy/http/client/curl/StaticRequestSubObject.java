/*
 * Holds the client address, method, URL and original headers passed to
 * prepareStaticRequestSubObject and offers them to scripts through getters only. URL getters
 * derive the path, host, port and query, filling defaults where the URL leaves them out.
 * Header-based getters share one HeadersMapObject that is built on first use and sealed.
 * Subclasses can supply their own binder and override the sealing hook.
 */
package org.belrario.proxy.http.client.curl;

import java.net.InetAddress;
import java.net.URL;

import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.rhino.callback.CallbackObjectBase;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.CallbackSubObject;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;

/**
 * A script-facing sub-object representing an HTTP request.
 * It is prepared before each use and cleared when leaving the context.
 */
public class StaticRequestSubObject extends CallbackSubObject {
  /**
   * May be null, in which case the address and hostname getters return null.
   */
  public InetAddress clientAddr;

  public String method;

  public URL url;

  public Headers origHeaders;

  public HeadersMapObject headers;

  private static final CallbackRhinoBinder classBinder =
      new CallbackRhinoBinder(StaticRequestSubObject.class);

  public StaticRequestSubObject(@NotNull CallbackObjectBase parent) {
    this(parent, classBinder);
  }

  /**
   * Lets subclasses bind their own class's callbacks instead of this class's binder.
   */
  public StaticRequestSubObject(
      @NotNull CallbackObjectBase parent, @NotNull CallbackRhinoBinder binder) {
    super(parent, binder);
  }

  public void prepareStaticRequestSubObject(
      @NotNull Context ctx, @Nullable InetAddress clientAddr,
      @NotNull String method, @NotNull URL url, @NotNull Headers origHeaders)
      throws Exception {
    prepareObjectBase(ctx);

    this.clientAddr = clientAddr;
    this.method = method;
    this.url = url;
    this.origHeaders = origHeaders;
    this.headers = null;
  }

  @Override
  public void notifyLeftContext() {
    super.notifyLeftContext();
    method = null;
    url = null;
    origHeaders = null;
    headers = null;
  }

  @RhinoCallback
  public HeadersMapObject jsGet_headers() {
    if (headers != null) {
      return headers;
    }

    // The scope check runs only when the map is first built; later calls return the cached map
    // without it.
    checkInsideScope();
    headers = new HeadersMapObject(this, ctx, scope, origHeaders);
    sealHeadersMapObject();
    return headers;
  }

  /**
   * Protected so subclasses can change or skip the sealing step.
   */
  protected void sealHeadersMapObject() {
    // seal headers mapobject from having new properties/methods added
    headers.sealObject();
  }

  @Nullable
  @RhinoCallback
  public String jsGet_clientAddr() {
    return (clientAddr == null) ? null : clientAddr.getHostAddress();
  }

  @Nullable
  @RhinoCallback
  public String jsGet_clientHostname() {
    return (clientAddr == null) ? null : clientAddr.getHostName();
  }

  @RhinoCallback
  public String jsGet_method() {
    return method;
  }

  @RhinoCallback
  public String jsGet_url() {
    return url.toString();
  }

  @RhinoCallback
  public String jsGet_urlPath() {
    String path = url.getPath();
    return (path == null || path.length() <= 0) ? "/" : path;
  }

  @RhinoCallback
  public String jsGet_urlHost() {
    return url.getHost();
  }

  @RhinoCallback
  public int jsGet_urlPort() {
    int port = url.getPort();
    // URL.getPort() yields -1 when no port is given
    if (port <= 0 && url.getProtocol().equals("http")) {
      port = 80;
    } else if (port <= 0 && url.getProtocol().equals("https")) {
      port = 443;
    }
    return port;
  }

  @RhinoCallback
  public String jsGet_urlHostPort() {
    return jsGet_urlHost() + ":" + jsGet_urlPort();
  }

  @RhinoCallback
  public String jsGet_urlQuery() {
    String query = url.getQuery();
    // A URL without a query returns an empty string rather than null.
    return (query == null) ? "" : query;
  }

  @Nullable
  @RhinoCallback
  public String jsGet_referer() {
    return jsGet_headers().getHeaderLC("referer");
  }

  @Nullable
  @RhinoCallback
  public String jsGet_userAgent() {
    return jsGet_headers().getHeaderLC("user-agent");
  }

  @Nullable
  @RhinoCallback
  public String jsGet_contentType() {
    return jsGet_headers().getHeaderLC("content-type");
  }

  @Nullable
  @RhinoCallback
  public String jsGet_baseContentType() {
    return jsGet_headers().getBaseContentType();
  }
}
