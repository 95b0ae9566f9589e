package org.belrario.proxy.http.client.curl;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.globals.network.NetworkConfigSubObject;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.ContentGlobalObjectBase;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Global object for request scripts: gb.request is the request about to be sent, which the script
 * may change; gb.networkConfig is the network config it goes out with; gb.response and the text t
 * let the script answer the request itself.
 */
public class RequestGlobalObject extends ContentGlobalObjectBase
{
  RequestSubObject request;

  @NotNull
  private final NetworkConfigSubObject networkConfig;

  private static final CallbackRhinoBinder classBinder = new CallbackRhinoBinder(RequestGlobalObject.class);

  public RequestGlobalObject(@NotNull GlimmerGlobals globals, @NotNull Scriptable scope, @NotNull Scriptable prototype) throws IOException
  {
    this(globals, scope, prototype, classBinder);
  }

  protected RequestGlobalObject(@NotNull GlimmerGlobals globals, @NotNull Scriptable scope, @NotNull Scriptable prototype, @NotNull CallbackRhinoBinder binder) throws IOException
  {
    super(globals, scope, prototype, binder);
    // Created before bind(), so binding this object binds it too.
    this.networkConfig = new NetworkConfigSubObject(this);
  }

  /**
   * Call before each run. The script starts without content and with a plain text/html response,
   * so a script that leaves t and gb.response alone lets the request go on.
   */
  public void prepareRequestObject(@NotNull Context ctx, @NotNull Logger logger, @Nullable InetAddress clientAddr,
      @NotNull String method, @NotNull URL url, @NotNull Headers headers, @NotNull FatRef<NetworkConfig> ref) throws Exception
  {
    if (this.request == null)
    {
      this.request = createRequestSubObject();
      this.request.bind();
    }
    prepareContentCallback(logger, ctx, null, Headers.simpleTextHtml);
    this.request.prepareRequestSubObjectBase(ctx, clientAddr, method, url, headers);
    this.networkConfig.prepareNetworkConfigSubObject(ctx, ref);
  }

  /**
   * Subclasses return their own request sub-object; it is bound by the caller.
   */
  protected RequestSubObject createRequestSubObject() throws Exception
  {
    return new RequestSubObject(this);
  }

  @NotNull
  @Override
  protected StaticRequestSubObject getRequestObject() throws Exception
  {
    return this.request;
  }

  @RhinoCallback
  public RequestSubObject jsGet_request()
  {
    return this.request;
  }

  @RhinoCallback
  public NetworkConfigSubObject jsGet_networkConfig()
  {
    return this.networkConfig;
  }
}
