/*
 * Exposes the page content, held in the script scope variable "t", to content callbacks and gives
 * them Java helpers to rewrite it as HTML. The helpers strip script, style and iframe elements,
 * insert markup into head or body, and set the title. Each helper reads "t" through getContent,
 * edits a fresh HtmlHelper and writes the result back with setContent. prepareContentCallback must
 * run before a script and notifyLeftContext after it. getOptResultData then turns the final
 * content, headers and any response object into the result.
 */
package org.belrario.proxy.rhino.callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.curl.ResponseSubObject;
import org.belrario.proxy.http.client.curl.StaticRequestSubObject;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.util.HtmlUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class ContentGlobalObjectBase extends GlimmerGlobalObjectBase
{
  /**
   * The scope is fixed per instance, so the JavaScript replace function only needs defining on the
   * first prepare.
   */
  boolean hasCreatedGlobals;

  private ResponseSubObject response;

  private Headers responseHeaders;


  protected ContentGlobalObjectBase(@NotNull GlimmerGlobals globals, @NotNull Scriptable scope, @NotNull Scriptable prototype, @NotNull CallbackRhinoBinder binder) throws IOException
  {
    super(globals, scope, prototype, binder);
  }

  protected void prepareContentCallback(@NotNull Logger logger, @NotNull Context ctx, @Nullable String t, @NotNull Headers responseHeaders) throws Exception
  {
    super.prepareGlobalBase(logger, ctx);
    this.responseHeaders = responseHeaders;
    // An existing response object is prepared again so it sees this call's context and headers; an
    // unused one stays uncreated.
    if (this.response != null)
      prepareResponseObject();
    setContent(t);

    // Create special functions available to callbacks.
    if (hasCreatedGlobals)
      return;

    // Defines a script-level replace(regexp, replacement) that rewrites the global t in place, so
    // scripts can edit content without assigning t themselves.
    String js = "function replace(regexp, replacement)\n" +
            "{\n" +
            "  t = t.replace(regexp, replacement);\n" +
            "}";
    ctx.evaluateString(scope, js, "ContentCallbacksGlobals.js", 1, null);

    hasCreatedGlobals = true;
  }

  @NotNull
  protected abstract StaticRequestSubObject getRequestObject() throws Exception;

  @Override
  public void notifyLeftContext()
  {
    super.notifyLeftContext();
    this.responseHeaders = null;
  }

  @Nullable
  public ResultData getOptResultData() throws UnsupportedEncodingException
  {
    String t = getContent();
    // Headers are chosen in this order: those from the response object, then the incoming headers,
    // then a plain text/html default. Content that is null or only whitespace, such as "  ", skips
    // this branch.
    if (t != null && t.trim().length() > 0)
    {
      Headers h;
      if (this.response != null)
      {
        h = this.response.extract();
      }
      else if (this.responseHeaders != null)
      {
        h = this.responseHeaders;
      }
      else
      {
        h = Headers.simpleTextHtml;
      }
      return new ResultData(h, t);
    }
    else if (this.response != null && this.response.dirty())
    {
      return new ResultData(this.response.extract());
    }
    return null;
  }

  @Nullable
  public String getContent()
  {
    // Returns null only when t holds Java null; any other script value is converted with Rhino's
    // toString rules.
    Object tt = this.scope.get("t", this.scope);
    if (tt == null)
      return null;
    return Context.toString(tt);
  }

  public void setContent(String t)
  {
    // Writes into the same scope variable that scripts read as t, so Java and script edits see
    // each other.
    this.scope.put("t", this.scope, t);
  }

  @RhinoCallback
  public ResponseSubObject jsGet_response() throws Exception
  {
    // Created on first access and prepared at once with the current headers; later accesses reuse
    // it.
    if (this.response == null)
    {
      this.response = new ResponseSubObject(this);
      this.response.bind();
      prepareResponseObject();
    }
    return this.response;
  }

  private void prepareResponseObject() throws Exception
  {
    this.response.prepareResponseSubObject(this.ctx, getRequestObject(), this.responseHeaders, this);
  }

  protected HtmlHelper getHtmlHelper()
  {
    // A new helper is built on every call, so its edits are lost unless written back with
    // setContent.
    return new HtmlHelper(getContent());
  }

  public void replaceAll(@NotNull Pattern re, @NotNull String replacement)
  {
    HtmlHelper h = getHtmlHelper();
    // Null content is left as is instead of being replaced.
    if (h.html == null)
      return;
    h.replaceAll(re, replacement);
    this.setContent(h.html);
  }

  @RhinoCallback
  public void jsFunction_zapScriptElements(boolean unwrapNoscript)
  {
    if (this.globals.debugFilters && this.globals.debugVerbose)
      ln("jsFunction_zapScriptElements(" + unwrapNoscript + ")");

    // Without unwrapping, every script element is replaced by an empty placeholder script carrying
    // a comment.
    if (!unwrapNoscript)
    {
      // Zap all by simple pattern replacement.
      replaceAll(scriptRE, "<script type='text/javascript'>/* BelraRio zapped script element */</script>");
      return;
    }
    HtmlHelper h = getHtmlHelper();
    if (h.html == null)
      return;
    // Each match is a script element plus, when only whitespace separates them, a following
    // noscript element whose inner HTML is group 1. For example, "<script>a()</script>
    // <noscript><p>x</p></noscript>" becomes a placeholder noting unwrapped content, followed by
    // "<p>x</p><!-- GB: end of noscript -->".
    Matcher m = noscriptRE.matcher(h.html);
    if (!m.find())
      // No <script> element found
      return;
    StringBuilder sb = new StringBuilder(h.html.length());
    int prev = 0;
    do
    {
      // Copies the unmatched text between the previous match and this one unchanged.
      sb.append(h.html.substring(prev, m.start()));

      sb.append("<script type='text/javascript'>/* BelraRio zapped script element");
      String noscript = m.group(1);
      sb.append(noscript != null ? ", and unwraps noscript content." : ", without noscript content.");
      sb.append(" */</script>");
      if (noscript != null)
        // Keep the content of a following <noscript> element.
        sb.append(noscript).append("<!-- GB: end of noscript -->");
      // Now start to match again after last consumed character.
      prev = m.end();
    }
    while (m.find(m.end()));
    // The rest won't match, so append.
    sb.append(h.html.substring(prev));

    this.setContent(sb.toString());
  }

  private static final Pattern scriptRE = Pattern.compile("<script\\b.*?>(.*?)</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern noscriptRE = Pattern.compile("<script\\b.*?</script\\s*>(?:\\s*<noscript\\b.*?>(.*?)</noscript\\s*>)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  @RhinoCallback
  public void jsFunction_zapStyleElements()
  {
    // Each style element, content included, becomes an empty script element carrying a comment.
    replaceAll(styleRE, "<script type='text/javascript'>/* BelraRio zapped style element */</script>");
  }

  private static final Pattern styleRE = Pattern.compile("<style\\b.*?</style\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  @RhinoCallback
  public void jsFunction_zapIframeElements()
  {
    replaceAll(iframeRE, "<script type='text/javascript'>/* BelraRio zapped iframe element */</script>");
  }

  private static final Pattern iframeRE = Pattern.compile("<iframe\\b.*?</iframe\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  @RhinoCallback
  public void jsFunction_addScriptElement(String js)
  {
    // The supplied code is trimmed and wrapped in a script element placed at the end of the body.
    String html = "<script type='text/javascript'> // BelraRio script\n" +
            js.trim() + "\n" +
            "</script>\n";
    HtmlHelper h = getHtmlHelper();
    h.insertAtBodyEnd(html, true);
    this.setContent(h.html);
  }

  @RhinoCallback
  public void jsFunction_addStyleElement(String css)
  {
    String html = "<style type='text/css'> /* BelraRio js style */\n" +
            css.trim() + "\n" +
            "</style>\n";
    HtmlHelper h = getHtmlHelper();
    h.insertAtHeadEnd(html, true);
    this.setContent(h.html);
  }

  @RhinoCallback
  public void jsFunction_insertAtHeadStart(String html)
  {
    HtmlHelper h = getHtmlHelper();
    h.insertAtHeadStart(html, true);
    this.setContent(h.html);
  }

  @RhinoCallback
  public void jsFunction_insertAtHeadEnd(String html)
  {
    HtmlHelper h = getHtmlHelper();
    h.insertAtHeadEnd(html, true);
    this.setContent(h.html);
  }

  @RhinoCallback
  public void jsFunction_insertAtBodyStart(String html)
  {
    HtmlHelper h = getHtmlHelper();
    h.insertAtBodyStart(html, true);
    this.setContent(h.html);
  }

  @RhinoCallback
  public void jsFunction_insertAtBodyEnd(String html)
  {
    HtmlHelper h = getHtmlHelper();
    h.insertAtBodyEnd(html, true);
    this.setContent(h.html);
  }

  @RhinoCallback
  public void jsFunction_setDocumentTitle(String title)
  {
    HtmlHelper h = getHtmlHelper();
    // The title is HTML-encoded before insertion, so markup characters in it show as text.
    String titleHtml = HtmlUtils.encodeHtml(title);

    if (h.html != null)
    {
      Matcher m = titleRE.matcher(h.html);
      if (m.find())
      {
        // Replace content of existing <title> element
        this.setContent(h.html.substring(0, m.end(1)) + titleHtml + h.html.substring(m.start(2)));
        return;
      }
    }
    // Create and insert new <title> element at end of <head>
    h.insertAtHeadEnd("<title>" + titleHtml + "</title>\n", true);
    this.setContent(h.html);
  }

  /**
   * Group 1 is the opening tag with its attributes and group 2 the closing tag; the lazy middle
   * stops at the first closing tag.
   */
  private static final Pattern titleRE = Pattern.compile("(<title\\b.*?>).*?(</title\\s*>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  @RhinoCallback
  public String jsGet_attachmentDownloadHostPrefix()
  {
    return this.globals.javaSettings.getAttachmentDownloadHostPrefix();
  }

  /**
   * gb.shp(String|null arg1) -- Create a simple HTML parser which operates on
   * the string 'arg1'. If 'arg1' is a regexp match array, parse its 'input'
   * starting at its 'index'.
   *
   * @return new SimpleHtmlParser instance.
   */
  public static Object jsFunction_shp(Context ctx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
  {
    // Rhino calls this varargs form with the object the function was called on; it accepts one or
    // two arguments and reads only the first.
    ContentGlobalObjectBase cb = (ContentGlobalObjectBase) thisObj;
    if (args == null || args.length < 1 || args.length > 2)
      throw new Exception("Invalid number of arguments to gb.shp()");
    String html;
    if (args[0] == null)
      html = "";
    else if (args[0] instanceof String)
      html = (String) args[0];
    else if (args[0] instanceof NativeArray)
    {
      // A regexp exec result gives the parse start, e.g. /<div/.exec("ab<div>") has index 2 and
      // input "ab<div>", so parsing begins at "<div>".
      ScriptableObject array = (ScriptableObject) args[0]; // NativeArray
      Number idx = Context.toNumber(array.get("index", array));
      html = Context.toString(array.get("input", array));
      html = html.substring(idx.intValue());
    }
    else
      throw new Exception("Invalid type of first argument: " + args[0].getClass().getName());
    return new SimpleHtmlParserCallback(cb, html);
  }

  /**
   * Script-facing wrapper around one SimpleHtmlParser; it takes its prototype from the creating
   * object and binds its own jsFunction_ methods at construction.
   */
  static class SimpleHtmlParserCallback extends ScriptableObject
  {
    final SimpleHtmlParser shp;

    SimpleHtmlParserCallback(@NotNull ContentGlobalObjectBase cb, @NotNull String html)
    {
      this.shp = new SimpleHtmlParser(cb, html, 0);
      this.setPrototype(cb.getPrototype());
      binder.bind(this);
    }

    @Override
    public String getClassName()
    {
      return "SimpleHtmlParser";
    }

    @RhinoCallback
    public String jsFunction_subtree()
    {
      return this.shp.parseSubTree();
    }

    @RhinoCallback
    public String jsFunction_rest()
    {
      // Returns the text from the parser's current position to the end, or "" once the position
      // has reached the end.
      return this.shp.idx < this.shp.html.length() ? this.shp.html.substring(this.shp.idx) : "";
    }

    /**
     * Built once for the class and shared by every wrapper instance.
     */
    private static final CallbackRhinoBinder binder = new CallbackRhinoBinder(SimpleHtmlParserCallback.class);
  }
}
