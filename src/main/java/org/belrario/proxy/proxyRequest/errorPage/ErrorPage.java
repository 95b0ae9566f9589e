/*
 * Builds the HTML page the proxy returns when a request fails. The constructor captures the
 * failure, the request URL and whether the client is WebKit-based. getResultData then renders the
 * compiled template ErrorPageTp, which calls back into the annotated methods here for the title,
 * the message, the logo source and the link targets. The texts are chosen from the type of the
 * exception's cause, and the link section depends on hasUrl, because the link methods read the
 * host and path of requestURL.
 */
package org.belrario.proxy.proxyRequest.errorPage;

import dk.brivinor.lib.foundation.html.URLUtils;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.util.HttpException;
import org.eldalix.annotation.attribute.content.AHref;
import org.eldalix.annotation.attribute.content.ASrc;
import org.eldalix.annotation.attribute.content.AValue;
import org.eldalix.annotation.attribute.sub.SHasClass;
import org.eldalix.annotation.element.EText;
import org.eldalix.annotation.flowControl.EIf;
import org.eldalix.annotation.global.TCompile;
import org.eldalix.runtime.html.HtmlPrintStringWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@TCompile
public class ErrorPage {
  @NotNull final GlimmerGlobals globals;
  @NotNull final HttpException error;
  @Nullable final URL requestURL;
  final boolean webkit;

  public ErrorPage(@NotNull GlimmerGlobals globals, @NotNull HttpException error,
      @Nullable String userAgent, @Nullable URL requestURL)
      throws MalformedURLException {
    this.globals = globals;
    this.error = error;
    this.requestURL = requestURL;
    // The test is a case-sensitive substring match, and a null user agent yields false, so the
    // body gets no WebKit class.
    webkit = userAgent != null && userAgent.contains("WebKit");
  }

  public ResultData getResultData() throws Exception {
    HtmlPrintStringWriter pw = new HtmlPrintStringWriter();
    // The template pulls every dynamic value through ErrorPageTp.executeCallback, which calls back
    // into this object's methods.
    new ErrorPageTp(this).emit(pw);
    // The writer is flushed before toString so the returned body holds everything the template
    // wrote.
    pw.flush();
    // The error's own status code and message become the response status, but the content type is
    // always UTF-8 HTML, whatever the failure headers said.
    Headers headers = new Headers(error.headers.status, error.headers.statusMessage,
                                  "text/html; charset=UTF-8", null, null);
    return new ResultData(headers, pw.toString());
  }

  @SHasClass(tag = "body", classes = "WebKit")
  boolean isWebKit() {
    return webkit;
  }

  @ASrc
  String srcLogo() {
    return globals.adminDispatcher.getPublicUrlBase() + "/logo/large.png";
  }

  @EText(tag = "title")
  String pagetitle() {
    String s = "Failed to load page: " + getTitle();
    // A usable host is put in front. For example, host example.org with a timeout cause gives
    // 'example.org: Failed to load page: The server does not respond at all.'
    if (requestURL != null && requestURL.getHost() != null && !requestURL.getHost().isEmpty()) {
      s = requestURL.getHost() + ": " + s;
    }
    return s;
  }

  @EText
  String getTitle() {
    // Only the direct cause is checked, so a ConnectException wrapped deeper in the chain falls
    // through to the generic text.
    Throwable cause = error.getCause();
    if (cause instanceof ConnectException) {
      return "The server denies connections.";
    }

    if (cause instanceof SocketTimeoutException) {
      return "The server does not respond at all.";
    }

    if (cause instanceof UnknownHostException) {
      return "The host does not exist.";
    }

    return "Request failed.";
  }

  @EText
  String getMessage() {
    Throwable cause = error.getCause();
    if (cause instanceof ConnectException) {
      return "The server might be too busy or might be disabled. Try again a bit later.";
    }

    if (cause instanceof SocketTimeoutException) {
      return "Try again a bit later.";
    }

    if (cause instanceof UnknownHostException) {
      return "Check the URL or try googling for it.";
    }

    // Any other cause, including no cause at all, shows the HttpException's own message.
    return error.getMessage();
  }

  @EIf({"SuggestionContainer", "OtherTools"})
  boolean hasUrl() {
    // This uses the same host test as pagetitle: a null URL, a null host or an empty host hides
    // both named sections, whose link methods read requestURL without null checks.
    return requestURL != null && requestURL.getHost() != null && requestURL.getHost().length() > 0;
  }

  @AValue
  String valueSuggestionInput() {
    assert requestURL != null;
    return requestURL.getHost();
  }

  @AHref
  String hrefGoogleCacheLink() {
    assert requestURL != null;
    // The full external form is URL-encoded so it fits into a single query parameter value.
    return "http://www.google.com/search?q=cache:" +
           URLUtils.encodeURL(requestURL.toExternalForm());
  }

  @AHref
  String hrefCoralizeLink() {
    assert requestURL != null;
    StringBuilder sb = new StringBuilder(100);
    sb.append("http://");
    sb.append(requestURL.getHost());
    if (requestURL.getPort() > 80) {
      sb.append('.').append(requestURL.getPort());
    }
    sb.append(".nyud.net:8080");
    String p = requestURL.getPath();
    // An empty path becomes '/', so the link always ends in a path.
    sb.append(p != null && p.length() > 0 ? p : "/");
    return sb.toString();
  }

  @AHref
  String hrefWaybackLink() {
    assert requestURL != null;
    // The URL's toString is appended unencoded after the archive prefix.
    return "http://web.archive.org/web/*/" + requestURL;
  }

  @AHref
  String hrefWhoIsLink() {
    assert requestURL != null;
    return "http://whois.domaintools.com/" + requestURL.getHost();
  }

  @AHref
  String hrefTracerouteLink() {
    assert requestURL != null;
    return "http://private.dnsstuff.com/tools/tracert.ch?ip=" + requestURL.getHost();
  }

  @AHref
  String hrefIsItJustMe() {
    assert requestURL != null;
    return "http://www.downforeveryoneorjustme.com/" + requestURL.getHost();
  }
}
