package org.belrario.proxy.proxyRequest.keyword;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.html.URLUtils;
import dk.brivinor.lib.foundation.misc.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.history.HistoryEntryBuilder;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.rhino.runtime.ExecutorDelegate;
import org.belrario.proxy.rule.KeywordRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class KeywordExecutor implements Logger {
  @NotNull final GlimmerGlobals globals;
  @NotNull final ProxyRequestHandler prh;
  @NotNull final String keyword;
  @NotNull final String term;

  /**
   * The pattern needs '&' on both sides of the q parameter, so handleKeyword wraps the query in
   * '&' to let the first and last parameters match as well.
   */
  private static final Pattern qRE = Pattern.compile("&q=([^&]+)&");

  public static boolean handleKeyword(@NotNull ProxyRequestHandler prh, @NotNull String host)
      throws Exception {
    // A result of 0 (the host starts with %20) or -1 falls through to the search-query form.
    int spaceIdx = host.indexOf("%20");
    if (spaceIdx > 0) {
      // keyword-style host name: "keyword term" typed into the address bar.

      String h = (host.startsWith("www.") && host.endsWith(".com"))
                 ? host.substring(4, host.length() - 4)
                 : host;

      // Decoded
      h = URLUtils.decodeURL(h, true);

      // Real punycode decoding
      if (h.startsWith("xn--")) {
        h = Punycode.decode(h.substring(4));
      }

      // The space must survive decoding. The split is at the first space, so 'w new york' gives
      // keyword 'w' and term 'new york', and neither part is trimmed here.
      spaceIdx = h.indexOf(' ');
      if (spaceIdx < 0) {
        prh.ln("Lost space from keyword host: '" + host + "' -> '" + h + "'");
        return false;
      }
      String keyword = h.substring(0, spaceIdx);
      String term = h.substring(spaceIdx + 1);

      KeywordExecutor ke = new KeywordExecutor(prh, keyword, term);
      return ke.execute();
    }

    // google special form of keyword
    if (!prh.requestURL.getHost().equals("www.google.com")) {
      return false;
    }

    // Requests with a referer are not treated as keyword lookups
    if (prh.request.headers.getLC("referer") != null) {
      return false;
    }

    boolean debugFlag = prh.globals.debugFlag;

    // For the query 'hl=en&q=w%20foo' the string is '&hl=en&q=w%20foo&' and group 1 is 'w%20foo'.
    // A URL without a query becomes '&null&', which has no match.
    String q = "&" + prh.requestURL.getQuery() + "&";
    Matcher m = qRE.matcher(q);
    if (!m.find()) {
      if (debugFlag) {
        prh.ln("Keyword: missing q=  in query.");
      }
      return false;
    }
    String s = URLUtils.decodeURL(m.group(1), true).trim();

    spaceIdx = s.indexOf(' ');
    if (spaceIdx < 0) {
      if (debugFlag) {
        prh.ln("No space in query: '" + s + "'");
      }
      return false;
    }
    // Unlike the host form, both parts are trimmed, so 'w   foo' gives keyword 'w' and term 'foo'.
    String keyword = s.substring(0, spaceIdx).trim();
    String term = s.substring(spaceIdx + 1).trim();

    KeywordExecutor ke = new KeywordExecutor(prh, keyword, term);
    return ke.execute();
  }

  public KeywordExecutor(@NotNull ProxyRequestHandler prh,
      @NotNull String keyword, @NotNull String term) throws Exception {
    this.prh = prh;
    globals = prh.globals;
    this.keyword = keyword;
    this.term = term;
  }

  /**
   * Returns false when no rule produced a response, including when the keyword has no rules at
   * all.
   */
  private boolean execute() throws Exception {
    if (globals.debugFlag) {
      ln("Execute keyword: '" + keyword + "' using term '" + term + "'");
    }

    // We explicitly return the first matching keyword filter that returns
    // a result.
    for (KeywordRule rule : globals.ruleCollection.getKeywordRules(keyword)) {
      if (executeRule(rule)) {
        return true;
      }
    }

    if (globals.debugFlag) {
      ln("Had no (successful) keyword handlers for '" + keyword + "'");
    }
    return false;
  }

  private boolean executeRule(KeywordRule rule) throws Exception {
    if (globals.debugFlag) {
      ln("Executes rule: " + rule.keywordMatchType.debugDescription(rule.keyword));
    }

    // A plain rule cannot fail at this point: it always redirects and reports success.
    if (!rule.useJavascript) {
      // Three placeholders are filled in turn: %s with the URL-encoded term, %S with the raw term,
      // and %t with the Latin-1 percent encoding below. For the term 'café', %t becomes 'caf%E9'.
      String url = StringUtils.replaceAll(rule.urlTemplate, "%s", URLUtils.encodeURL(term));
      url = StringUtils.replaceAll(url, "%S", term);
      url = StringUtils.replaceAll(url, "%t", latin1encode(term));
      makeHistoryEntry(rule);
      sendRedirect(url);
      return true;
    }

    // The delegate lets the runtime build a KeywordGlobalObject and wire it to this executor,
    // keyword and term. Through executionDone it then hands back any ResultData the script set.
    KeywordExecutorDelegate delegate = new KeywordExecutorDelegate();
    try {
      globals.rhinoRuntimeCache.execute(delegate, rule.runtimeId,
                                        rule.javascript, rule.toString());
    } catch (Throwable ex) {
      HistoryEntryBuilder history = prh.makeHistoryEntryBuilder();
      history.addAction(rule, "keyword-failed");
      ln("Keyword filter failed with exception: " + ExceptionUtils.getExMsg(ex));
      ln("   " + ex.getClass().getName());
      ln("   filter: " + rule.filterName);
      if (ex instanceof RhinoException) {
        RhinoException rex = (RhinoException) ex;
        ln("  line " + rex.lineNumber() + ", col " + rex.columnNumber());
      }
      ln("   " + rule);
      if (globals.debugFilters) {
        ln(ExceptionUtils.getStackTraceAsString(ex));
      }
      return false;
    }

    // A script that ran without setting a result counts as no match, so the next rule gets a
    // chance.
    if (delegate.rd != null) {
      makeHistoryEntry(rule);
      prh.sendResultData(delegate.rd);
      return true;
    } else {
      if (globals.debugFlag) {
        ln("Keyword rule (" + keyword + ") did not return url nor html: " +
           rule.filterName);
      }
      return false;
    }
  }

  private void sendRedirect(String url) throws Exception {
    if (globals.debugFlag) {
      ln("Got keyword redir to " + url);
    }
    // The redirect is sent as a 302 with a plain-text body and a location header carrying the
    // filled-in URL.
    HeadersBuilder hb = HeadersBuilder.makeErrorTextPlain(302, "moved to " + url);
    hb.add("location", url);
    prh.sendResultData(new ResultData(hb.toHeaders(), "Moved to " + url + "\n"));
  }

  private void makeHistoryEntry(KeywordRule rule) {
    // The entry is recorded under the combined 'keyword term' text and committed at once, before
    // the response is sent.
    HistoryEntryBuilder history = globals.historyCache.makeBuilder(keyword + " " + term, null);
    history.addAction(rule, "keyword");
    history.commit();
  }

  class KeywordExecutorDelegate implements ExecutorDelegate<KeywordGlobalObject> {
    ResultData rd;

    @Override
    @NotNull
    public KeywordGlobalObject create(@NotNull ScriptableObject scope, @NotNull Scriptable defaultPrototype)
        throws Exception {
      return new KeywordGlobalObject(globals, scope, defaultPrototype);
    }

    public void prepare(@NotNull KeywordGlobalObject callback, @NotNull Context ctx) throws Exception {
      callback.prepareKeywordCallbacks(KeywordExecutor.this, ctx, prh, keyword, term);
    }

    public void executionDone(@NotNull KeywordGlobalObject gb) throws Exception {
      // Stores whatever the script left, possibly null, for executeRule to test.
      rd = gb.getOptResultData();
    }
  }

  @Override
  public void ln(@Nullable String s) {
    // Log lines go to the request handler's log, so keyword messages appear alongside that
    // request's other output.
    prh.ln(s);
  }

  /**
   * Keeps ASCII letters, digits, '_', '-' and '.'. Every other char up to 0xFF becomes %XX with
   * two uppercase hex digits, so a space gives %20. Chars above 0xFF, which Latin-1 cannot hold,
   * become '?'.
   */
  private static String latin1encode(String s) {
    int len = s.length();
    StringBuilder sb = new StringBuilder(len + 5);
    for (int i = 0; i < len; ++i) {
      char ch = s.charAt(i);
      if (ch == '_' || ch == '-' || ch == '.'
          || (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
        sb.append(ch);
      } else if (ch <= 0xFF) {
        sb.append('%');
        sb.append(tohex(ch >> 4));
        sb.append(tohex(ch));
      } else {
        sb.append('?');
      }
    }
    return sb.toString();
  }

  private static char tohex(int i) {
    // Only the low four bits count, so callers may pass ch >> 4 or ch unmasked. 48 and 65 are the
    // ASCII codes of '0' and 'A', so 14 maps to 'E'.
    i &= 0xF;
    return (i < 10) ? (char)(48 + i) : (char)(65 + i - 10);
  }
}
