/*
 * Rhino global object for transform scripts, building on the content callback base.
 * prepareTransformerCallback is called before each run to set the text, response headers, request
 * handler and curl base; notifyLeftContext drops the handler and curl base again. The request
 * sub-object is created and bound only on its first access, then re-prepared on later entries,
 * since the same object outlives a single run. The jsGet_ getters give scripts url, method,
 * referer and content type by delegating to the request and response sub-objects.
 */
package org.belrario.proxy.proxyRequest.transform;

import java.io.IOException;
import java.net.URL;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.curl.CurlBase;
import org.belrario.proxy.http.client.curl.StaticRequestSubObject;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.ContentGlobalObjectBase;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class TransformerGlobalObject extends ContentGlobalObjectBase {
    ProxyRequestHandler prh;
    CurlBase curlBase;
    StaticRequestSubObject request;

    /**
     * One binder per class, shared by every instance.
     */
    private final static CallbackRhinoBinder classBinder =
            new CallbackRhinoBinder(TransformerGlobalObject.class);


    public TransformerGlobalObject(
            final @NotNull GlimmerGlobals globals, @NotNull Scriptable scope,
            @NotNull Scriptable prototype) throws IOException {
        super(globals, scope, prototype, classBinder);
    }

    public void prepareTransformerCallback(
            @NotNull Logger logger,
            @NotNull Context ctx,
            final @Nullable String t,
            final @NotNull ProxyRequestHandler prh,
            final @NotNull CurlBase curlBase,
            final @NotNull Headers responseHeaders)
            throws Exception {
        super.prepareContentCallback(logger, ctx, t,
                responseHeaders);

        this.prh = prh;
        this.curlBase = curlBase;

        // Still null if no script has read request yet; otherwise it is refreshed with this run's
        // values.
        if (request != null) {
            //revive
            prepareRequestObject();
        }
    }

    @Override
    public void notifyLeftContext() {
        super.notifyLeftContext();

        //Forget links to not leave garbage behind
        prh = null;
        curlBase = null;
    }


    @Override
    protected @Nullable URL getCurlBaseUrl() {
        // Valid only between prepareTransformerCallback and notifyLeftContext, since curlBase is
        // null outside that span.
        return curlBase.url;
    }

    @RhinoCallback
    public StaticRequestSubObject jsGet_request() throws Exception {
        if (request == null) {
            // First call
            request = new StaticRequestSubObject(this);
            request.bind();
            // Needs ctx, prh and curlBase already set, so the first access must happen while
            // inside a prepared context.
            prepareRequestObject();
        }
        return request;
    }

    private void prepareRequestObject() throws Exception {
        // Every time we enter context we must create these objects.
        request.prepareStaticRequestSubObject(
                ctx,
                prh.request.getClientAddress(),
                curlBase.method,
                curlBase.url,
                curlBase.requestHeaders);
    }

    @Override
    protected @NotNull StaticRequestSubObject getRequestObject() throws Exception {
        // The base class obtains the request through the same lazy getter, so it is created at
        // most once per instance.
        return jsGet_request();
    }




    @RhinoCallback
    public @Nullable String jsGet_contentType() throws Exception {
        return jsGet_response().jsGet_contentType();
    }

    @RhinoCallback
    public @Nullable String jsGet_referer() {
        // Read from the incoming client request held by prh, not from the curl base's request
        // headers.
        return prh.request.headers.getLC("referer");
    }

    /**
     * These getters all go through jsGet_request, so they create the request sub-object if needed.
     */
    @RhinoCallback
    public String jsGet_url() throws Exception {
        return jsGet_request().jsGet_url();
    }

    @RhinoCallback
    public String jsGet_urlpath() throws Exception {
        return jsGet_request().jsGet_urlPath();
    }

    @RhinoCallback
    public String jsGet_urlquery() throws Exception {
        return jsGet_request().jsGet_urlQuery();
    }

    @RhinoCallback
    public String jsGet_method() throws Exception {
        return jsGet_request().jsGet_method();
    }
}
