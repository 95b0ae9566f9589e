/*
 * Gives request scripts write access to the method, URL and several headers of the outgoing
 * request, on top of the read side inherited from StaticRequestSubObject. Each setter validates or
 * rebuilds its value and stores it in the inherited fields. Every URL change passes through
 * setUrl, which also rewrites the host header in the HeadersMapObject so the two stay in step.
 * Header shortcuts go through HeadersMapObject.setHeaderLC, so an empty value removes the header
 * and protected headers are refused.
 */
package org.belrario.proxy.http.client.curl;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.rhino.callback.CallbackObjectBase;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;

/**
 * The Glimmer javascript RequestSubObject.
 */
public class RequestSubObject extends StaticRequestSubObject {

    /**
     * Built once and shared by all instances made with the one-argument constructor; subclasses
     * pass their own binder through the second one.
     */
    private static final CallbackRhinoBinder classBinder = new CallbackRhinoBinder(RequestSubObject.class);

    public RequestSubObject(@NotNull CallbackObjectBase parent) {
        super(parent, classBinder);
    }

    public RequestSubObject(@NotNull CallbackObjectBase parent,
                            @NotNull CallbackRhinoBinder binder) {
        super(parent, binder);
    }

    public void prepareRequestSubObjectBase(@NotNull Context ctx,
                                            @Nullable InetAddress clientAddr,
                                            @NotNull String method,
                                            @NotNull URL url,
                                            @NotNull Headers origHeaders)
            throws Exception
    {
        super.prepareStaticRequestSubObject(ctx, clientAddr, method, url, origHeaders);
    }

    @Override
    protected void sealHeadersMapObject() {
        // do nothing based, sub classes may lock once headers where done.
    }

    private void setUrl(URL url) {
        this.url = url;
        // The host header gets only the host name, so a URL on a non-default port leaves no port
        // in the header.
        jsGet_headers().setHeaderLC("host", url.getHost());
    }

    // --------------------------------------------------------------------------------
    // method
    // --------------------------------------------------------------------------------

    @RhinoCallback
    public void jsSet_method(String s) throws Exception {
        // Checks run in order: null or empty is refused, the name is uppercased, CONNECT is
        // refused, then only 1 to 100 ASCII letters pass. For example "get" becomes "GET", while
        // "M-SEARCH" fails the pattern because of the hyphen.
        if (s == null || s.length() == 0)
            throw Context.reportRuntimeError("HTTP method must not be null/empty string.");

        s = s.toUpperCase();
        if (s.equals("CONNECT"))
            throw Context.reportRuntimeError("CONNECT method is not supported.");

        if (!validMethodRE.matcher(s).matches())
            throw Context.reportRuntimeError("Invalid HTTP method: '"+s+"'.");

        this.method = s;
    }

    private static final Pattern validMethodRE = Pattern.compile("^[A-Z]{1,100}$");

    // --------------------------------------------------------------------------------
    // url
    // --------------------------------------------------------------------------------

    /** @settable */
    @RhinoCallback
    public void jsSet_url(String s) throws MalformedURLException {
        // A string with no protocol, or one java.net.URL has no handler for, throws
        // MalformedURLException back to the script.
        setUrl(new URL(s));
    }

    // --------------------------------------------------------------------------------
    // urlHost
    // --------------------------------------------------------------------------------

    /** @settable */
    @RhinoCallback
    public void jsSet_urlHost(String host) throws MalformedURLException {
        // Protocol, port and file are kept; URL.getFile includes the query but not the fragment,
        // so any fragment is dropped here and in the other URL setters.
        setUrl(new URL(url.getProtocol(), host, url.getPort(), url.getFile()));
    }

    // --------------------------------------------------------------------------------
    // urlPort
    // --------------------------------------------------------------------------------

    /** @settable */
    @RhinoCallback
    public void jsSet_urlPort(int port) throws MalformedURLException {
        // A port of -1 means the protocol's default; values below -1 make the URL constructor
        // throw MalformedURLException.
        setUrl(new URL(url.getProtocol(), url.getHost(), port, url.getFile()));
    }

    // --------------------------------------------------------------------------------
    // urlHostPort
    // --------------------------------------------------------------------------------

    /** @settable */
    @RhinoCallback
    public void jsSet_urlHostPort(String hp) throws MalformedURLException {
        // Splits at the first colon: "example.org:8080" gives port 8080. "example.org" or
        // "example.org:" gives no port (-1), so the scheme's default applies. A non-numeric port
        // throws NumberFormatException.
        int idx = hp.indexOf(':');
        String host = idx < 0 ? hp : hp.substring(0, idx);
        int port = idx < 0 || idx == hp.length() - 1 ? -1 :
                   Integer.parseInt(hp.substring(idx + 1));
        setUrl(new URL(url.getProtocol(), host, port, url.getFile()));
    }

    // --------------------------------------------------------------------------------
    // urlPath
    // --------------------------------------------------------------------------------

    /** @settable */
    @RhinoCallback
    public void jsSet_urlPath(String path) throws MalformedURLException {
        if (path == null || path.length() == 0)
            path = "/";
        String q = url.getQuery();
        String f = q != null ? path + "?" + q : path;
        setUrl(new URL(url.getProtocol(), url.getHost(), url.getPort(), f));
    }

    // --------------------------------------------------------------------------------
    // urlQuery
    // --------------------------------------------------------------------------------

    /** @settable */
    @RhinoCallback
    public void jsSet_urlQuery(String q) throws MalformedURLException {
        // Starts from the path that jsGet_urlPath returns and appends "?" and the query only when
        // it is non-empty, so null or an empty string drops the query.
        String f = jsGet_urlPath();
        if (q != null && q.length() > 0)
            f += "?" + q;
        setUrl(new URL(url.getProtocol(), url.getHost(), url.getPort(), f));
    }

    // --------------------------------------------------------------------------------
    // contentType
    // --------------------------------------------------------------------------------

    /**
     * Sets the &quot;content-type&quot; http header; null or empty removes it.
     * @see #headers */
    @RhinoCallback
    public void jsSet_contentType(String s) {
        // Like the other header shortcuts, this write passes HeadersMapObject's check on protected
        // headers.
        jsGet_headers().setHeaderLC("content-type", s);
    }

    // --------------------------------------------------------------------------------
    // userAgent
    // --------------------------------------------------------------------------------

    /**
     * Easy access to getting and setting the &quot;user-agent&quot; http header.
     * @setter
     * @setter_param new_value The new user-agent value, if null or empty the
     *                         header is removed.
     * @see #headers */
    @RhinoCallback
    public void jsSet_userAgent(String s) {
        jsGet_headers().setHeaderLC("user-agent", s);
    }

    // --------------------------------------------------------------------------------
    // referer
    // --------------------------------------------------------------------------------

    /**
     * Easy access to getting and setting the &quot;referer&quot; http header.
     * @setter
     * @setter_param new_value The new referer value, if null or empty the
     *                         header is removed.
     * @see #headers */
    @RhinoCallback
    public void jsSet_referer(String s) {
        jsGet_headers().setHeaderLC("referer", s);
    }
}
