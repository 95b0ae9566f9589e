/*
 * Runs one request rule's JavaScript against the request held by a CurlBase and writes the
 * script's changes back to it. The constructor does all the work by passing itself to the globals'
 * Rhino runtime cache as the ExecutorDelegate. Its create, prepare and executionDone callbacks
 * build the script's global object, load it with the current method, URL, headers and network
 * config, and afterwards copy the edited values and any result data back. Failures are logged and
 * not rethrown.
 */
package org.belrario.proxy.http.client.curl;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;
import java.net.URL;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.rhino.callback.GlimmerGlobalObjectBase;
import org.belrario.proxy.rhino.runtime.ExecutorDelegate;
import org.belrario.proxy.rule.RequestRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RequestScriptExecutor implements ExecutorDelegate, Logger {
    @NotNull final GlimmerGlobals globals;
    @NotNull final CurlBase curlBase;
    @Nullable InetAddress clientAddr;
    @NotNull final RequestRule rule;
    /**
     * Wraps the current network config so the script side can replace it; executionDone copies
     * back whatever it then holds.
     */
    @NotNull final FatRef<NetworkConfig> networkConfigRef;
    /**
     * Set from the script's global object in executionDone; it stays null if execution never
     * reaches that point.
     */
    ResultData rd;

    RequestScriptExecutor(@NotNull CurlBase curlBase, @Nullable InetAddress clientAddr,
                          @NotNull RequestRule rule) {
        globals = curlBase.globals;
        this.curlBase = curlBase;
        this.clientAddr = clientAddr;
        this.rule = rule;
        this.networkConfigRef = new FatRef<NetworkConfig>(curlBase.networkConfig);
        try {
            // The full script source is logged only when both debug flags are on.
            if (globals.debugFilters && globals.debugVerbose)
                ln("Executes: " + rule.toString() + "\n" + rule.js);

            globals.rhinoRuntimeCache.execute(
                    this,
                    rule.runtimeId,
                    rule.js, rule.toString());
        } catch (Throwable ex) {
            ln("Request script failed with exception: "+ExceptionUtils.getExMsg(ex));
            ln("   "+ex.getClass().getName());
            ln("   filter: "+rule.filterName);
            if (ex instanceof RhinoException) {
                RhinoException rex = (RhinoException)ex;
                ln("  line "+rex.lineNumber()+", col "+rex.columnNumber());
            }
            ln("   "+rule);
            // Sometimes we want the stack trace even when a viewable error...
            if (!(ex instanceof RhinoException) ||
                globals.debugFilters && globals.debugVerbose)
                ln(ExceptionUtils.getStackTraceAsString(ex));
            // A NullPointerException anywhere in the cause chain gets its stack trace logged even
            // when the trace above was skipped, e.g. a Rhino error wrapping one with verbose
            // debugging off; only the first one found is printed.
            Throwable t = ex;
            while(t != null) {
                if (t instanceof NullPointerException) {
                    ln(ExceptionUtils.getStackTraceAsString(t));
                    break;
                }
                t = t.getCause();
            }
        }
    }

    @NotNull
    public RequestGlobalObject createRequestObject(
            @NotNull ScriptableObject scope,
            @NotNull Scriptable defaultPrototype)
            throws Exception {
        return new RequestGlobalObject(globals, scope, defaultPrototype);
    }

    public void prepare(
            @NotNull RequestGlobalObject callback,
            @NotNull Context ctx)
            throws Exception {
        callback.prepareRequestObject(ctx,
                   curlBase,
                   clientAddr,
                   curlBase.method,
                   curlBase.url,
                   curlBase.requestHeaders,
                    networkConfigRef);
    }

    public void executionDone(@NotNull RequestGlobalObject gb)
            throws Exception {
        // The config is copied back even when the script left no request object.
        curlBase.networkConfig = networkConfigRef.get();
        // Only non-null values from the script's request object replace the originals, so fields
        // the script left unset keep the values prepare passed in.
        if (gb.request != null) {
            String method = gb.request.method;
            if (method != null)
                curlBase.method = method;
            URL url = gb.request.url;
            if (url != null)
                curlBase.url = url;
            // extract needs a status line, so request headers are given 200 and OK.
            HeadersMapObject headers = gb.request.headers;
            if (headers != null)
                curlBase.requestHeaders = headers.extract(200, "OK");
        }

        this.rd = gb.getOptResultData();
    }

    @Override
    public void ln(@Nullable String s) {
        curlBase.ln(s);
    }

    /**
     * These overrides adapt the generic delegate interface by casting to RequestGlobalObject, so
     * the runtime must pass back an object made by create.
     */
    @Override
    public void executionDone(@NotNull GlimmerGlobalObjectBase base) throws Exception {
        executionDone((RequestGlobalObject) base);
    }

    @Override
    public void prepare(@NotNull GlimmerGlobalObjectBase base, @NotNull Context context) throws Exception {
        prepare((RequestGlobalObject) base, context);
    }

    @Override
    @NotNull
    public GlimmerGlobalObjectBase create(@NotNull ScriptableObject scope, @NotNull Scriptable defaultPrototype)
            throws Exception {
        return createRequestObject(scope, defaultPrototype);
    }
}
