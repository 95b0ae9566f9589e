/*
 * Exposes a keyword search to proxy scripts running in Rhino. Scripts can read the keyword, the
 * raw search term and its URL-encoded form on this global object and on its request sub-object,
 * and the script's url property maps onto the response's Location header. prepareKeywordCallbacks
 * must run before a script reads these values: it fills the request state from the
 * ProxyRequestHandler and stores the term, and notifyLeftContext clears everything again.
 * unixManPage turns a man page into HTML by piping man's output through a bundled man2html Perl
 * script.
 */
package org.belrario.proxy.proxyRequest.keyword;

import dk.brivinor.lib.foundation.html.URLUtils;
import dk.brivinor.lib.foundation.io.SimpleUnixExec;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.curl.RequestGlobalObject;
import org.belrario.proxy.http.client.curl.RequestSubObject;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.rhino.callback.CallbackObjectBase;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class KeywordGlobalObject extends RequestGlobalObject {

    /**
     * Set by prepareKeywordCallbacks and nulled by notifyLeftContext, like the three strings
     * below, so the getters return null outside that window.
     */
    ProxyRequestHandler prh;
    String keyword;
    String term;
    String encodedTerm;

    /**
     * A single binder for the class, shared by every instance and handed to the superclass
     * constructor.
     */
    private static final CallbackRhinoBinder classBinder = new
        CallbackRhinoBinder(KeywordGlobalObject.class);

    public KeywordGlobalObject(
        @NotNull GlimmerGlobals globals,
        @NotNull Scriptable scope,
        @NotNull Scriptable prototype)
    throws IOException {
        super(globals, scope, prototype, classBinder);
    }

    /**
     * Calls prepareRequestObject first with prh's client address, method, URL, headers and network
     * config, then records the keyword and term. encodedTerm is computed once here, so later reads
     * do not encode the term again.
     */
    public void prepareKeywordCallbacks(@NotNull Logger logger, @NotNull Context ctx,
        @NotNull ProxyRequestHandler prh, @NotNull String keyword, @NotNull String term)
    throws Exception {
        super.prepareRequestObject(ctx, logger, prh.request.getClientAddress(),
            prh.request.method, prh.requestURL, prh.request.headers,
            new FatRef<>(prh.networkConfig));
        this.prh = prh;
        this.keyword = keyword;
        this.term = term;
        this.encodedTerm = URLUtils.encodeURL(term);
    }

    /**
     * Runs the superclass cleanup first, then drops the handler and strings so nothing from the
     * finished request stays referenced.
     */
    public void notifyLeftContext() {
        super.notifyLeftContext();
        prh = null;
        keyword = null;
        term = null;
        encodedTerm = null;
    }

    /**
     * Overrides the factory so the request sub-object also exposes keyword, term and encodedTerm.
     */
    protected RequestSubObject createRequestSubObject() throws Exception {
        return new KeywordRequestSubObject(this);
    }

    private static final CallbackRhinoBinder reqBinder =
            new CallbackRhinoBinder(KeywordRequestSubObject.class);

    /**
     * A non-static inner class: its getters read the enclosing object's fields at call time, so
     * they follow later prepare and clear calls.
     */
    class KeywordRequestSubObject extends RequestSubObject {

        KeywordRequestSubObject(@NotNull CallbackObjectBase parent) {
            super(parent, reqBinder);
        }

        @RhinoCallback
        public String jsGet_keyword() {
            return keyword;
        }

        @RhinoCallback
        public String jsGet_term() {
            return term;
        }

        @RhinoCallback
        public String jsGet_encodedTerm() {
            return encodedTerm;
        }

    }

    @RhinoCallback
    public String jsGet_keyword() {
        return keyword;
    }

    @RhinoCallback
    public String jsGet_term() {
        return term;
    }

    @RhinoCallback
    public String jsGet_encodedTerm() {
        return encodedTerm;
    }

    /**
     * Reads the Location header through a lower-case lookup on the response headers, so it may be
     * null when no redirect has been set.
     */
    @Nullable
    @RhinoCallback
    public String jsGet_url() throws Exception {
        return jsGet_response().jsGet_headers().getHeaderLC("location");
    }

    /**
     * Assigning url from a script turns the response into a redirect, which is why the getter
     * reads Location back.
     */
    @RhinoCallback
    public void jsSet_url(String url) throws Exception {
        jsGet_response().jsFunction_sendRedirect(url);
    }

    /**
     * A null or rejected name, or a rejected non-empty section, throws IOException, and an empty
     * section counts as absent. Returns the HTML, or null when either process exits non-zero.
     */
    @RhinoCallback
    public String jsFunction_unixManPage(String name, String section) throws Exception {
        if (name == null) {
            throw new IOException("name not specified");
        }
        if (! isSafeParam(name)) {
            throw new IOException("Illegal command name.");
        }
        if (section != null && section.length() > 0) {
            if (! isSafeParam(section)) {
                throw new IOException("Illegal section name.");
            }
        } else {
            section = null;
        }
        try {
            // "--" keeps man from reading the section or name as options
            String[] cmd =
                section != null ? new String[]{"man", "--", section, name} :
                new String[]{"man", "--", name};
            if (globals.debugFlag) {
                ln(Arrays.toString(cmd));
            }
            // man's output is kept as raw bytes so it can be fed unchanged to man2html's stdin.
            SimpleUnixExec sue = new SimpleUnixExec(cmd);
            sue.setWantsStdoutAsBytes(true);
            sue.setWorkingDir(new File("/Library/BelraRio"));
            sue.run();
            if (sue.getResultCode() != 0) {
                if (globals.debugFlag) {
                    ln("man exit code = " + sue.getResultCode());
                }
                return null;
            }
            byte[] stdout = sue.getStdoutAsBytes();
            String linkPrefix = keyword.equals("m") ? "m" : "man";
            // perl -T runs the bundled man2html script in taint mode.
            String[] cmd2 = {
                "perl",
                "-T",
                new File(GlimmerGlobals.proxyResourcesF.getPath(), "man2html").getPath(),
                "--cgiurlexp=\"http://" + linkPrefix + "%20$section%20$title\";"
            };
            if (globals.debugFlag) {
                ln(Arrays.toString(cmd2));
            }
            sue = new SimpleUnixExec(cmd2);
            sue.setWantsStdoutAsString(true);
            sue.setWorkingDir(new File("/Library/BelraRio"));
            sue.setStdin(stdout);
            sue.run();
            if (sue.getResultCode() != 0) {
                ln(
                    "man2html failed (" + sue.getResultCode() + " formatting man page: " +
                    name
                );
                return null;
            }
            return sue.getStdoutAsString();
        } finally {
            // Runs whether the conversion returned HTML, returned null or threw, and removes
            // .lesshst files from both directories.
            zap("/Library/BelraRio/.lesshst");
            zap("/Library/PreferencePanes/BelraRio.prefPane/Contents/Resources/.lesshst");
        }
    }

    /**
     * A missing file is ignored; a failed delete is always logged, a successful one only in debug
     * mode.
     */
    private void zap(String path) {
        File f = new File(path);
        if (! f.exists()) {
            return;
        }
        if (! f.delete()) {
            ln("Can't delete " + f);
        } else if (globals.debugFlag) {
            ln("Did delete " + f);
        }
    }

    /**
     * Accepts null. Any other string must be at most 200 chars, must not start with '/' or contain
     * "../", and every char must lie in 32–126 or 161–255. For example "3" passes, while "../x"
     * and "a\nb" fail.
     */
    private boolean isSafeParam(String s) {
        if (s == null) {
            return true;
        }
        int len = s.length();
        if (len > 200) {
            return false;
        }
        if (s.startsWith("/") || s.contains("../")) {
            return false;
        }
        for (int i = 0 ; i < len ; i++) {
            char ch = s.charAt(i);
            if (ch < 32 || ch > 255) {
                return false;
            }
            if (ch >= 127 && ch <= 160) {
                return false;
            }
        }
        return true;
    }
}
