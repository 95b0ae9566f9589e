/*
 * Exposes an HTTP response to scripts as a Rhino callback object whose status, status message,
 * headers and body can be read and rewritten. prepareResponseSubObject must run before each use;
 * it records the request, original headers and content object and drops any cached header map,
 * while notifyLeftContext clears most of these references afterwards. Script edits collect in the
 * status fields and a lazily built HeadersMapObject; dirty reports whether anything changed and
 * extract turns them into the final Headers. The send callbacks set status, headers and body
 * together, writing the body through the shared content object.
 */
package org.belrario.proxy.http.client.curl;

import dk.brivinor.lib.foundation.misc.StringUtils;

import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;

import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.proxyRequest.errorPage.ErrorPage;
import org.belrario.proxy.rhino.callback.CallbackObjectBase;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.CallbackSubObject;
import org.belrario.proxy.rhino.callback.ContentGlobalObjectBase;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;

public class ResponseSubObject extends CallbackSubObject {
  StaticRequestSubObject requestObject;

  Headers origHeaders;

  int newStatus;

  String newStatusMessage;

  ContentGlobalObjectBase contentObject;

  HeadersMapObject headers;

  private static final CallbackRhinoBinder classBinder =
      new CallbackRhinoBinder(ResponseSubObject.class);

  public ResponseSubObject(@NotNull CallbackObjectBase parent) {
    super(parent, classBinder);
  }

  public void prepareResponseSubObject(@NotNull Context ctx,
      @NotNull StaticRequestSubObject requestObject, @NotNull Headers origHeaders,
      @NotNull ContentGlobalObjectBase contentObject) throws Exception {
    prepareObjectBase(ctx);

    this.requestObject = requestObject;
    this.origHeaders = origHeaders;
    this.contentObject = contentObject;

    // Starting from the original values keeps dirty() false until a script actually changes the
    // status or message.
    newStatus = origHeaders.status;
    newStatusMessage = origHeaders.statusMessage;

    // Dropping the cache makes the next jsGet_headers build a fresh map over the new origHeaders
    // instead of reusing one from an earlier response.
    headers = null;
  }

  @Override
  public void notifyLeftContext() {
    super.notifyLeftContext();
    origHeaders = null;
    contentObject = null;
    newStatusMessage = null;
    headers = null;
  }

  /**
   * The header-map test is true once the map has been created, even if it was only read, because
   * any getter going through jsGet_headers builds it.
   */
  public boolean dirty() {
    return newStatus != origHeaders.status ||
        !StringUtils.triEquals(newStatusMessage, origHeaders.statusMessage)
        || headers != null;
  }

  @NotNull
  public Headers extract() {
    // Going through jsGet_headers creates the header map if needed, so dirty() returns true after
    // this call.
    return jsGet_headers().extract(newStatus, newStatusMessage);
  }

  /**
   * Built from origHeaders on first access and cached until the next prepare or context exit.
   */
  @RhinoCallback
  public HeadersMapObject jsGet_headers() {
    if (headers != null) {
      return headers;
    }

    headers = new HeadersMapObject(this, ctx, scope, origHeaders);
    return headers;
  }

  @RhinoCallback
  public String jsGet_status() {
    return Integer.toString(newStatus);
  }

  @RhinoCallback
  public void jsSet_status(String value) {
    // Range errors thrown inside the try are caught as well, so every failure reaches the script
    // as the quoted message; for example "42" passes parsing, fails the 100 to 999 check, and ends
    // as "Invalid http status: '42'".
    try {
      int code = Integer.parseInt(value);
      if (code < 100 || code > 999) {
        throw Context.reportRuntimeError("Invalid http status: " + code);
      }
      newStatus = code;
    } catch (Exception ex) {
      throw Context.reportRuntimeError("Invalid http status: '" + value + "'");
    }
  }

  @RhinoCallback
  public String jsGet_statusMessage() {
    return newStatusMessage;
  }

  @RhinoCallback
  public void jsSet_statusMessage(String value) {
    // A null from the script is stored as an empty string.
    this.newStatusMessage = (value != null) ? value : "";
  }

  @Nullable
  @RhinoCallback
  public String jsGet_baseContentType() {
    return jsGet_headers().getBaseContentType();
  }

  @Nullable
  @RhinoCallback
  public String jsGet_contentType() {
    return jsGet_headers().getHeaderLC("content-type");
  }

  @RhinoCallback
  public void jsSet_contentType(String value) {
    jsGet_headers().setHeaderLC("content-type", value);
  }

  @RhinoCallback
  public void jsFunction_sendRedirect(String url) {
    // 303 plus a Location header, with a short plain-text body for clients that don't follow the
    // redirect.
    newStatus = 303;
    newStatusMessage = "Redirected to " + url;
    HeadersMapObject h = jsGet_headers();
    h.setHeaderLC("location", url);
    h.setHeaderLC("content-type", "text/plain");
    contentObject.setContent("Redirected to: " + url + "\n");
  }

  @RhinoCallback
  public void jsFunction_sendHtml(String html) {
    set(html, "text/html");
  }

  @RhinoCallback
  public void jsFunction_sendText(String text) {
    set(text, "text/plain");
  }

  @RhinoCallback
  public void jsFunction_sendUnknownHostErrorPage(String host) throws Exception {
    sendErrorPage(host, new UnknownHostException(host), 404, "Host not found: " + host);
  }

  @RhinoCallback
  public void jsFunction_sendCantConnectErrorPage(String host) throws Exception {
    sendErrorPage(host, new ConnectException(host), 504, "Server denies connection: " + host);
  }

  /**
   * The error page gets a URL built from the host alone, with the http scheme and an empty file
   * part, and the user agent from the request's headers.
   */
  private void sendErrorPage(String host, Exception ex, int status, String statusMessage)
      throws Exception {
    URL url = new URL("http", host, "");
    String ua = requestObject.jsGet_headers().getHeaderLC("user-agent");
    HttpException he = new HttpException(new Headers(status, statusMessage), ex);
    ErrorPage ep = new ErrorPage(globals, he, ua, url);

    this.newStatus = status;
    this.newStatusMessage = statusMessage;
    HeadersMapObject hmo = jsGet_headers();
    hmo.setHeaderLC("content-type", "text/html");
    // Removing Location keeps a redirect set earlier in the same script from surviving alongside
    // the error page.
    hmo.delete("location");
    contentObject.setContent(ep.getResultData().getContentAsText(this, false));
  }

  /**
   * Always 200 OK; deleting Location drops any earlier sendRedirect so the new body is what the
   * client shows.
   */
  private void set(String content, String contentType) {
    newStatus = 200;
    newStatusMessage = "OK";
    HeadersMapObject h = jsGet_headers();
    h.setHeaderLC("content-type", contentType);
    h.delete("location");
    contentObject.setContent(content);
  }
}
