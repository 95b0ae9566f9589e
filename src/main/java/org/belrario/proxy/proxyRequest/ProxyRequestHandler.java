/*
 * Processes one client request received by the proxy. main() rejects TRACE and Upgrade requests
 * and sends /=gb=/ admin paths to the admin dispatcher. It then turns the request target into an
 * absolute URL and chooses an action: an attachment download, a keyword, a block, an unmodified
 * forward or a transforming forward, depending on the rules that match. The constructor fixes
 * per-request state, and parseUri() must run before execute(), because execute() reads requestURL
 * and requestPath. An HttpException becomes an error page when response headers are not yet sent;
 * otherwise keep-alive is turned off on the connection.
 */
package org.belrario.proxy.proxyRequest;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.http.AcceptEncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.history.HistoryEntryBuilder;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.http.server.HttpServerRequest;
import org.belrario.proxy.proxyRequest.errorPage.ErrorPage;
import org.belrario.proxy.proxyRequest.keyword.KeywordExecutor;
import org.belrario.proxy.rule.AbstractRule;
import org.belrario.proxy.rule.BlockerRule;
import org.belrario.proxy.rule.RequestRule;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one request. Its Logger implementation prefixes each message with the
 * handler id and writes the request line once, before the first message.
 */
public class ProxyRequestHandler implements Logger {

  @NotNull public final GlimmerGlobals globals;
  @NotNull public final HttpServerRequest request;
  public final boolean isHEAD;
  @NotNull public NetworkConfig networkConfig;
  public final boolean clientAcceptEncodingAllowsGzip;
  public final int id;

  /**
   * Ids start at 100, and getAndIncrement gives each handler a distinct id even when handlers are
   * built on several threads.
   */
  private static final AtomicInteger nextHandlerid = new AtomicInteger(100);

  private final Logger logger;
  private boolean hasMadeLogHeader;

  /**
   * Stays null until parseUri() succeeds, so an error page built for an early failure receives a
   * null URL.
   */
  public URL requestURL;
  public String requestPath;
  /**
   * True when the request line carried an absolute URL (proxy form), false when it carried a path
   * starting with "/".
   */
  boolean isProxyRequest;

  public ProxyRequestHandler(@NotNull HttpServerRequest request, @NotNull GlimmerGlobals globals) throws Exception {
    id = nextHandlerid.getAndIncrement();
    this.request = request;
    this.globals = globals;

    isHEAD = request.method.equals("HEAD");
    logger = new PrefixedLogger(globals, Integer.toString(id));
    clientAcceptEncodingAllowsGzip = AcceptEncodingUtils.allowsGzip(request.headers.getLC("accept-encoding"));
    networkConfig = globals.networkManager.getConfig();

    if(globals.debugFlag) {
      // ln(null) writes only the one-time "METHOD  path" header and no message.
      ln(null);
    }
    if(globals.debugVerbose) {
      ln("RequestHandler: " + Thread.currentThread().getName());
    }
  }

  public void main() throws Exception {
    try {
      checkMethodIsAllowed();
      // The query is cut off first, so "/=gb=/x?y" still reaches the admin check as "/=gb=/x".
      int idx = request.path.indexOf('?');
      if(handleAdmin(idx >= 0 ? request.path.substring(0,idx) : request.path)) {
        return;
      }
      parseUri();
      // Handle request for this proxy (instead of a request being forwarded)
      if(requestURL.getPort() == globals.httpServer.getListenPort()
          && requestURL.getHost().equals("127.0.0.1")) {
        if(handleAdmin(requestPath)) {
          return;
        }
      }
      execute();
    } catch(ClientAbortedException ex) {
      // Getting there after client has closed stream / connection
      if(globals.debugFlag) {
        ln("Got ClientAbortedException: " + ex.getMessage());
      }
      return;
    } catch(HttpException ex) {
      // Errors that should abort sending response and send a 4xx or 5xx status
      // Send error-page with description of error
      if(!request.hasSentResponseHeaders()) {
        // An error page can only be sent while the status line and headers are still unwritten.
        String ua = request.headers.getLC("user-agent");
        final ResultData rd = new ErrorPage(globals, ex, ua, requestURL).getResultData();
        sendResultData(rd);
      } else {
        String msg = "Got HttpException after headers have been sent: " + ex.getMessage();
        // Socket failures after the headers are out are usually client disconnects, so they are
        // logged only in debug mode.
        if(globals.debugFlag || !(ex.getCause() instanceof SocketException)) {
          ln(msg);
        }
        // No recovery.
        // Client won't get proper termination of response => force close of connection
        request.disableKeepalive(msg);
      }
    } catch(Exception ex) {
      ln("GOT exception: " + ex.getMessage());
      // Any other exception is logged and swallowed, so main() returns normally.
      ex.printStackTrace();
    } finally {
      if(globals.debugVerbose) {
        ln("All done.");
      }
    }
  }

  /**
   * TRACE is answered with 405, and any Upgrade header with 406. Both are thrown as HttpException,
   * which main() turns into an error page.
   */
  protected void checkMethodIsAllowed() throws HttpException {
    if(request.method.equals("TRACE")) {
      // Disable TRACE requests
      Headers headers = new Headers(405, "Method " + request.method + " not allowed");
      throw new HttpException(headers);
    }
    String upgrade = request.headers.getLC("upgrade");
    if(upgrade != null) {
      ln("Does not support Upgrade: " + upgrade);
      Headers headers = new Headers(406, "Does not support upgrading protocol: 'Upgrade: "+upgrade+"'");
      throw new HttpException(headers);
    }
  }

  /** @return false if requests does not match /=gb=/ path-name scheme */
  protected boolean handleAdmin(String path) throws Exception {
    if(!path.startsWith("/=gb=/")) return false;

    String host = request.headers.getLC("host");
    if(host != null && (host.equals("127.0.0.1") || host.startsWith("127.0.0.1:"))) {
      globals.adminDispatcher.handle(this, path);
      return true;
    } else {
      return false;
    }
  }

  protected void parseUri() throws Exception {
    try {
      if(request.path.startsWith("/")) {
        isProxyRequest = false;
        String host = request.headers.getLC("host");
        if(host == null || host.length() == 0) {
          host = "127.0.0.1:8228";
        }
        // Turn request into absolute URL
        requestURL = new URL("http://" + host + request.path);
      } else {
        isProxyRequest = true;
        requestURL = new URL(request.path);
      }

      String path = requestURL.getPath();
      if(path == null || path.length() == 0) {
        path = "/";
      }
      requestPath = path;
    } catch(Exception ex) {
      // Any parse failure becomes a 400 that quotes the raw request path.
      Headers headers = new Headers(400, "Bad request URL (" + ExceptionUtils.getExMsg(ex) + "): " + request.path);
      throw new HttpException(headers, ex);
    }

    String scheme = requestURL.getProtocol();
    if(scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
      // all well
      return;
    }

    Headers headers = new Headers(403, "Disallowed scheme = '" + scheme + "'");
    throw new HttpException(headers);
  }

  protected void execute() throws Exception {
    String host = requestURL.getHost();
    if(!globals.filtersEnabled) {
      // With filters off, nothing is matched. A non-proxy request then gets a 404 from
      // forwardResponseUnmodified.
      forwardResponseUnmodified(Collections.<RequestRule>emptyList());
      return;
    }
    if(host.startsWith(globals.javaSettings.getAttachmentDownloadHostPrefix())) {
      // Host-prefix for handling attachment downloads
      new ForwardStreamAttachmentDownloader(this, getForwardRequestHeaders(), requestPath).execute();
      return;
    }
    if(KeywordExecutor.handleKeyword(this, host)) {
      // Executed special 'keyword'
      return;
    }

    String query = requestURL.getQuery();
    if(query == null) {
      query = "";
    }
    boolean mobile = request.headers.hasMobileUserAgent();
    // Matching uses host, path, query (empty if absent) and whether the User-Agent looks mobile.
    List<AbstractRule> ruleList = globals.ruleCollection.getRules(host, requestPath, query, mobile);
    if(ruleList.isEmpty()) {
      // No rule for this URL (i.e. nothing to modify) => stream response unmodified from target
      forwardResponseUnmodified(Collections.<RequestRule>emptyList());
      return;
    }
    if(globals.debugFilters) {
      ln(ruleList.size() == 1 ? "1 rule matched:" : ruleList.size() + " rules matched:");
      for(int i = 0 ; i < ruleList.size() ; i++) {
        ln("   [" + i + "]: " + ruleList.get(i));
      }
    }
    AbstractRule firstRule = ruleList.get(0);
    // Only the first matched rule is tested for being a blocker.
    if(firstRule instanceof BlockerRule) {
      if(globals.debugFilters) {
        ln("  First matching rule is blocker => simple block of URL.");
      }
      sendBlockerResult((BlockerRule) firstRule);
      return;
    }
    // extract request-rules
    List<RequestRule> requestRules = new ArrayList<>(ruleList.size());
    // Every RequestRule is removed from ruleList, but only those with the same userPriority as the
    // first RequestRule found are kept. For example, request rules with priorities 2, 2, 1 keep
    // the two 2s and drop the 1. i advances only when nothing is removed, because remove() shifts
    // later elements down.
    for(int priority = -1, i = 0; i < ruleList.size(); ) {
      AbstractRule rule = ruleList.get(i);
      if(rule instanceof RequestRule) {
        ruleList.remove(i);
        if(priority < 0 || rule.userPriority == priority) {
          requestRules.add((RequestRule)rule);
          priority = rule.userPriority;
        }
      } else {
        i++;
      }
    }

    // If only request rules matched, the response is streamed unchanged with those rules applied.
    // Otherwise the remaining rules drive the transforming streamer.
    if(ruleList.isEmpty()) {
      forwardResponseUnmodified(requestRules);
    } else {
      new ForwardStreamerTransformers(this, getForwardRequestHeaders(), requestRules, ruleList).execute();
    }
  }

  void sendBlockerResult(BlockerRule rule) throws Exception {
    // The block is written to history before any response is sent.
    HistoryEntryBuilder heb = makeHistoryEntryBuilder();
    heb.addAction(rule, "blocked");
    heb.commit();

    String path = requestURL.getPath();
    if(path == null) {
      // paranoia
      path = "/";
    }
    // The empty reply is shaped to the blocked resource. A .js path or a host ending in .adtech.de
    // gets empty JavaScript, .swf gets NOT_FOUND, .css gets empty CSS and anything else gets an
    // image. For example, "/ad.php?img=x.gif" gets the image because its query mentions ".gif".
    if(path.endsWith(".js") || requestURL.getHost().endsWith(".adtech.de")) {
      sendResultData(new ResultData(new Headers("application/x-javascript")));
      return;
    }
    if(path.endsWith(".swf")) {
      sendResultData(ResultData.NOT_FOUND);
      return;
    }
    if(path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".php")) {
      String query = requestURL.getQuery();
      if(query != null && query.contains(".gif")) {
        sendImageBlocker();
      } else {
        sendResultData(new ResultData(new Headers("text/html")));
      }
      return;
    }
    if(path.endsWith(".css")) {
      sendResultData(new ResultData(new Headers("text/css")));
      return;
    }
    sendImageBlocker();
  }

  private void sendImageBlocker() throws Exception {
    // A global flag selects the checkerboard GIF or the transparent GIF.
    if(globals.useCheckerboardPatternWhenBlocking) {
      sendResultData(ResultData.checkerboardPatternGif);
    } else {
      sendResultData(ResultData.transparentGif);
    }
  }

  public HistoryEntryBuilder makeHistoryEntryBuilder() {
    // The history entry is keyed by the full request URL and records the Referer header.
    return globals.historyCache.makeBuilder(requestURL.toExternalForm(), request.headers.getLC("referer"));
  }

  private void forwardResponseUnmodified(@NotNull List<RequestRule> origRequestRules) throws Exception {
    // A direct, origin-form request with no request rules is not forwarded; it gets a 404.
    if(isProxyRequest || !origRequestRules.isEmpty()) {
      ForwardStreamerBase fsb = new UnmodifiedStreamer(this, getForwardRequestHeaders(), origRequestRules);
      fsb.execute();
    } else {
      sendResultData(ResultData.NOT_FOUND);
    }
  }

  /**
   * Streams the target's response as received, after passing it to globals.suspects together with
   * the request details.
   */
  class UnmodifiedStreamer extends ForwardStreamerBase {
    @NotNull List<RequestRule> origRequestRules;
    protected UnmodifiedStreamer(@NotNull ProxyRequestHandler prh, @NotNull Headers requestHeaders, @NotNull List<RequestRule> origRequestRules) throws Exception {
      super(prh, requestHeaders);
      this.origRequestRules = origRequestRules;
    }
    @Override
    protected void sendResponse(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream bodyStream) throws Exception {
      globals.suspects.process(this, request.method, ProxyRequestHandler.this.requestURL, request.headers, responseHeaders);
      streamResponse(hri, bodyStream);
    }
    @Override
    protected boolean processRequestRules() throws Exception {
      // The rules matched for the original URL apply only before the first redirect; later hops
      // use the no-argument variant.
      if(redirectCount == 0) {
        return super.processRequestRules(origRequestRules);
      } else {
        return super.processRequestRules();
      }
    }
  }

  /**
   * Builds the headers sent upstream. It copies content type and encoding and the browser headers
   * in Maximal selection, then sets Host from the parsed URL.
   */
  private Headers getForwardRequestHeaders() throws Exception {
    HeadersBuilder hb = HeadersBuilder.makeEmpty();
    hb.contentType = request.headers.contentType;
    hb.contentEncoding = request.headers.contentEncoding;
    hb.copyBrowserHeaders(request.headers, HeadersBuilder.HeaderSelection.Maximal);
    String host = requestURL.getHost();
    if(host == null || host.isEmpty()) {
      // just a paranoia test
      List<String> hostHeaders = request.headers.headerMap.get("host");
      if(!hostHeaders.isEmpty()) host = hostHeaders.get(0);
    } else {
      int port = requestURL.getPort();
      String scheme = requestURL.getProtocol();
      if(scheme != null && port > 0) {
        int defaultPort = scheme.equals("http") ? 80 : (scheme.equals("https") ? 443 : -1);
        if(port != defaultPort) {
          host = host + ":" + port;
        }
      }
    }
    if(host != null && !host.isEmpty()) {
      hb.add("host", host);
    }
    // The upstream gzip allowance follows the client's Accept-Encoding, computed in the
    // constructor.
    hb.setAllowGzip(clientAcceptEncodingAllowsGzip);
    return hb.toHeaders();
  }

  @Override
  public void ln(@Nullable String s) {
    if(!hasMadeLogHeader) {
      hasMadeLogHeader = true;
      logger.ln(request.method + "  " + request.path);
    }
    if(s == null) {
      return;
    }
    logger.ln(s);
  }

  /**
   * With null content, Content-Length is 0 and the output stream is never opened. Any IOException
   * becomes ClientAbortedException, which main() ends on quietly.
   */
  public void sendResultData(@NotNull ResultData rd) throws Exception {
    try {
      byte[] content = rd.getContent();
      request.sendResponseHeaders(rd.headers, content == null ? 0 : content.length);
      if(content == null || content.length == 0) {
        return;
      }
      OutputStream os = request.getOutputStream();
      os.write(content);
      // Closing the stream ends the response body after the single write.
      os.close();
    } catch(IOException ex) {
      // Writing to the client failed => treat as aborted by client
      throw new ClientAbortedException(ex);
    }
  }

}
