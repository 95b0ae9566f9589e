/*
 * Classifies one fetched resource as a possible Flash or cross-domain Javascript suspect, leaving
 * the result in the suspect field for SuspectsManager to read after construction. The constructor
 * first derives the path, the shortened domain of the host and a cross-domain flag from the
 * referer. It then applies the checks in order and stops at the first match. Requests to
 * youtube.com or google.com domains, Javascript from googlesyndication.com hosts and same-domain
 * Javascript are left with no suspect.
 */
package org.belrario.proxy.globals.suspect;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merely collects info about a request to see if this can be a match to a suspect
 */
class SuspectCandidate implements Logger {

  @NotNull final Logger parentLogger;
  @NotNull final GlimmerGlobals globals;
  @NotNull final String requestMethod;
  @NotNull final URL requestURL;
  @NotNull final Headers requestHeaders, responseHeaders;

  @NotNull final String requestUrlPath;
  @NotNull final SuspectsManager mgr;
  @Nullable final String referer;
  final boolean crossDomain;
  @NotNull final String requestDomain;
  @Nullable private Logger logger;

  @Nullable Suspect suspect;

  private static final boolean debugSuspectCandidates = false;


  /**
   * Collect information about something that was fetched.
   * If it matches a suspect, {@link #suspect} is set.
   */
  SuspectCandidate(
    @NotNull Logger parentLogger,
    @NotNull GlimmerGlobals globals,
    @NotNull SuspectsManager mgr,
    @NotNull String requestMethod,
    @NotNull URL requestURL,
    @NotNull Headers requestHeaders,
    @NotNull Headers responseHeaders
  ) {
    this.parentLogger = parentLogger;
    this.globals = globals;
    this.requestMethod = requestMethod;
    this.requestURL = requestURL;
    this.requestHeaders = requestHeaders;
    this.responseHeaders = responseHeaders;
    this.mgr = mgr;
    // May be null, in which case isDifferentDomain treats the request as same-domain.
    referer = requestHeaders.getLC("referer");

    String path = requestURL.getPath();
    // A null or empty path becomes "/", so the path checks and the stored suspect work on a
    // non-empty string.
    requestUrlPath = (path != null && path.length() != 0) ? path : "/";
    requestDomain = getDomain(requestURL.getHost());
    crossDomain = isDifferentDomain();

    // not interesting (hopefully)
    if (
      requestDomain.equals("youtube.com") ||
      requestDomain.equals("google.com")
    ) return;

    String ct = responseHeaders.contentTypeBaseLC;
    if (ct.equals("application/x-shockwave-flash")) {
      create(SuspectType.Flash, "Content-Type is Flash\u2122");
      return;
    }

    // Catches Flash served under another content type through any path containing .swf, not only a
    // suffix.
    if (requestUrlPath.contains(".swf")) {
      create(SuspectType.Flash, "Flash: path ends with .swf but with content-type: " + ct);
      if (globals.debugFlag) ln(".swf with base content-type = '" + ct + "'");
      return;
    }

    // Matches, e.g., application/javascript or text/javascript, or a .js path whatever its content
    // type.
    boolean js = requestUrlPath.endsWith(".js") || ct.endsWith("javascript");

    if (js) {
      if (requestURL.getHost().endsWith("googlesyndication.com")) {
        // skipped
        return;
      }

      if (crossDomain) {
        create(SuspectType.Javascript, "Javascript from different domain");
        return;
      }
    }

  }

  private void create(SuspectType type, String why) {
    String query = requestURL.getQuery();
    if (query == null) query = "";
    // Stores the full host rather than the shortened domain, and an empty query when the URL has
    // none.
    suspect = new Suspect(requestURL.getHost(), requestUrlPath, query, crossDomain, referer, type, why);
  }

  private boolean isDifferentDomain() {
    // Without an http or https referer there is nothing to compare, so the request counts as
    // same-domain.
    if (referer != null && referer.startsWith("http")) {
      Matcher matcher = urlHostRE.matcher(referer);
      if (!matcher.find()) {
        if (globals.debugFlag) ln("Referer doesn't match host-RE: '"+referer+"'");
        return false;
      }
      String refererDomain = getDomain(matcher.group(1));
      return !requestDomain.equals(refererDomain);
    }
    else {
      return false;
    }
  }

  private static final Pattern urlHostRE = Pattern.compile("^https?://([^:/]+)", Pattern.CASE_INSENSITIVE);

  // domain without sub(s)
  private String getDomain(String host) {
    String result = host;

    int lastDot = host.lastIndexOf('.');
    if (lastDot > 0) {
      int prevDot = host.lastIndexOf('.', lastDot-1);

      if (prevDot > 0) {
        String secondLevel = host.substring(prevDot+1, lastDot);

        // catch common co.uk, e.g., things
        if (
          secondLevel.equals("co")  ||
          secondLevel.equals("edu") ||
          secondLevel.equals("gov") ||
          secondLevel.equals("com") ||
          secondLevel.equals("org")
        ) {
          int thirdDot = host.lastIndexOf('.', prevDot-1);
          // With no further dot, as in shop.co.uk, the whole host is kept.
          result = thirdDot < 0 ? host : host.substring(thirdDot+1);
        }
        else {
          result = host.substring(prevDot+1);
        }
      }
    }

    return result;
  }

  @Override public void ln(@Nullable String s) {
    if (logger == null) {
      // Created lazily on the first log call.
      logger = new PrefixedLogger(parentLogger, "suspects");
    }
    logger.ln(s);
  }

}
