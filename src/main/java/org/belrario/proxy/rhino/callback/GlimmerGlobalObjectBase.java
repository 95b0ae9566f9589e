/*
 * Gives Rhino scripts helper functions for HTML, attribute, JavaScript and URL encoding, version
 * queries, sleeping, printf-style logging, value stringifying and HTTP fetching. The constructor
 * loads the stringify script source into a static field once, and jsFunction_stringify compiles it
 * the first time each instance needs it. prepareGlobalBase stores the logger that ln writes to.
 * After notifyLeftContext, ln falls back to standard error. log walks its format string itself and
 * hands %o arguments to stringify. Its format warnings are printed only when globals.debugFlag is
 * set. curl resolves its URL against getCurlBaseUrl, which subclasses may override.
 */
package org.belrario.proxy.rhino.callback;

import dk.brivinor.lib.foundation.html.URLUtils;
import dk.brivinor.lib.foundation.misc.VersionStringComparator;

import java.io.IOException;
import java.net.URL;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.transform.MimeTypeMatcher;
import org.belrario.proxy.util.HtmlUtils;
import org.belrario.proxy.util.JsString;
import org.belrario.proxy.util.ResourceUtils;
import org.eldalix.runtime.html.HtmlAttr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public abstract class GlimmerGlobalObjectBase extends CallbackObjectBase {
	public Script				script;
	private Function			stringify;
	/**
	 * Shared by all instances and decoded from the bundled resource as UTF-8.
	 */
	private static String		stringifySource;

	private Logger				logger;

	protected GlimmerGlobalObjectBase(@NotNull GlimmerGlobals globals, @NotNull Scriptable scope, @NotNull Scriptable prototype,
			@NotNull CallbackRhinoBinder binder)
			throws IOException
	{
		super(scope, prototype, binder, globals);

		// Only a construction that finds the field still null reads the resource; later instances
		// reuse the string.
		if (stringifySource == null) {
			byte[] b = ResourceUtils.getResource("RhinoStringify.js", GlimmerGlobalObjectBase.class);
			stringifySource = new String(b, "UTF-8");
		}
	}

	/**
	 * The logger is stored before the base preparation runs, so ln output from then on goes to it.
	 */
	public void prepareGlobalBase(@NotNull Logger logger, @NotNull Context ctx)
			throws Exception
	{
		this.logger = logger;
		super.prepareObjectBase(ctx);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void notifyLeftContext() {
		super.notifyLeftContext();
		// With the logger cleared, ln prints to System.err until prepareGlobalBase is called
		// again.
		logger = null;
	}

	@Override
	public void ln(@Nullable String s) {
		if (logger != null)
			logger.ln(s);
		else
			System.err.println(s);
	}



	///////////////////////////////////////////////////



	@RhinoCallback
	public String jsFunction_htmlEncode(String s) {
		return HtmlUtils.encodeHtml(s);
	}

	@RhinoCallback
	public String jsFunction_attrEncode(String s) {
		return HtmlAttr.escape(s);
	}

	@RhinoCallback
	public String jsFunction_attrQuote(String s) {
		return HtmlAttr.quoted(s);
	}

	@RhinoCallback
	public String jsFunction_jsEncode(String s) {
		return JsString.encode(s);
	}

	@RhinoCallback
	public String jsFunction_urlEncode(String s) {
		return URLUtils.encodeURL(s);
	}

	@RhinoCallback
	public String jsFunction_urlDecode(String s) {
		return URLUtils.decodeURL(s, true);
	}

	@RhinoCallback
	public String jsGet_versionString() {
		return globals.gbVersionString;
	}

	@RhinoCallback
	public int jsFunction_versionCompare(String s) {
		// Compares the server version against the script's string and returns the comparator's
		// sign, so a negative result means the server version orders first.
		return VersionStringComparator.instance.compare(globals.gbVersionString, s);
	}

	@RhinoCallback
	public void jsFunction_sleep(int msecs)
			throws InterruptedException
	{
		Thread.sleep(msecs);
	}

	@RhinoCallback
	public static void jsFunction_log(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		GlimmerGlobalObjectBase	 cb = (GlimmerGlobalObjectBase)thisObj;
		cb.log(args);
	}

	/**
	 * Same as log, but the line is printed only when globals.debugFlag is set.
	 */
	public static void jsFunction_dlog(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		GlimmerGlobalObjectBase	 cb = (GlimmerGlobalObjectBase)thisObj;
		if (cb.globals.debugFlag)
			cb.log(args);
	}

	/**
	 * Example: log("a %s b %d", "x", 3.7) gives "a x b 3", because %d and %i truncate through
	 * longValue while %f keeps the double. A missing argument re-emits "%s" or "%o", or prints "?"
	 * for numeric codes.
	 */
	private void log(Object[] args) {
		if (args == null || args.length == 0) {
			ln("");
			return;
		}

		String fmt = Context.toString(args[0]);
		StringBuilder sb = new StringBuilder(fmt.length() + 10);

		boolean		hasWarned = false;
		int			argIdx = 1;
		for (int i = 0 ; i < fmt.length() ; i++) {
			char ch = fmt.charAt(i);

			// A trailing '%' is copied as is, so the charAt(++i) below never reads past the end.
			if (ch != '%' || i == fmt.length() - 1) {
				sb.append(ch);
				continue;
			}

			char type = fmt.charAt(++i);
			switch (type) {
			case 's':
				if (argIdx >= args.length) {
					sb.append("%s");
					hasWarned = warnMissingArg(fmt, i, hasWarned);
					continue;
				}
				sb.append(Context.toString(args[argIdx++]));
				break;

			case 'o':
				if (argIdx >= args.length) {
					sb.append("%o");
					hasWarned = warnMissingArg(fmt, i, hasWarned);
					continue;
				}
				sb.append(jsFunction_stringify(args[argIdx++]));
				break;

			case 'd':
			case 'f':
			case 'i':
				if (argIdx >= args.length) {
					sb.append('?');
					hasWarned = warnMissingArg(fmt, i, hasWarned);
					continue;
				}
				Number n = Context.toNumber(args[argIdx++]);
				if (type == 'f') {
					sb.append(n.doubleValue());
					break;
				}
				sb.append(n.longValue());
				break;

			// "%%" yields a single '%'.
			case '%':
				sb.append(ch);
				break;

			default:
				sb.append('%');
				sb.append(type);
				makeLogFormatWarning(fmt, i, "Invalid % formatter char:\n");
			}
		}

		// argIdx is one more than the arguments consumed, and both printed counts include the
		// format string. For example, log("%s", a, b) reports 3 against 2.
		if (globals.debugFlag  &&  argIdx < args.length)
			makeLogFormatWarning(fmt, -1, "More arguments (" + args.length + ") than % specifications (" + argIdx + "):\n");

		ln(sb.toString());
	}

	/**
	 * Returns true so the caller's flag stays set, and only the first missing argument in one call
	 * is reported.
	 */
	private boolean warnMissingArg(String fmt, int fmtIndex, boolean hasWarned) {
		if (!hasWarned)
			makeLogFormatWarning(fmt, fmtIndex, "Too few parameters in gb.log format string:\n");
		return true;
	}

	/**
	 * Echoes the format as a quoted gb.log call, backslash-escaping backslashes and single quotes.
	 * It then draws a caret under the offending character when fmtIndex is not negative.
	 */
	private void makeLogFormatWarning(String fmt, int fmtIndex, String msg) {
		if (!globals.debugFlag)
			return;

		StringBuilder sb = new StringBuilder(fmt.length() * 3);

		sb.append(msg);
		sb.append("  gb.log('");
		int slashes = 0;
		for (int i = 0 ; i < fmt.length() ; i++) {
			char ch = fmt.charAt(i);
			if (ch == '\\' || ch == '\'') {
				sb.append('\\');
				// Only escapes at or before the marked index shift the caret.
				if (i <= fmtIndex)
					slashes++;
			}
			sb.append(ch);
		}
		sb.append("', ...);");

		if (fmtIndex >= 0) {
			sb.append('\n');
			// The two spaces and eight dots match the 10-character prefix "  gb.log('". For "a %x"
			// with fmtIndex 3, the caret lands at column 13, under the 'x'.
			sb.append("  ........");		// "  gb.log('"
			for (int i = fmtIndex + slashes ; i > 0 ; i--)
				sb.append('.');
			sb.append("^");
		}

		ln(sb.toString());
	}

	/**
	 * Synchronized so the lazy compile and the call share the ctx and scope safely across callers.
	 * A Java null returns "null" without running the script.
	 */
	public synchronized String jsFunction_stringify(Object obj) {
		if (obj == null)
			return "null";

		if (stringify == null)
			stringify = ctx.compileFunction(scope, stringifySource, "RhinoStringify.js", 1, null);

		obj = stringify.call(ctx, scope, this, new Object[]{obj});
		return Context.toString(obj);
	}

	@RhinoCallback
	public String jsFunction_curl(String method, String url, Object headers)
			throws Exception
	{
		// Verify input
		if (method == null || method.isEmpty())
			throw Context.reportRuntimeError("1st arg (method) must not be null or empty");
		if (url == null || url.isEmpty())
			throw Context.reportRuntimeError("2nd arg (url) must not be null or empty");

		// Resolve url (vs. baseUrl) and verify it's on either http or https protocol:
		URL	uu;
		try {
			// With a null base, only absolute URLs parse, and relative ones end in the error
			// below.
			uu = new URL(getCurlBaseUrl(), url);
		} catch (Throwable ex) {
			throw Context.reportRuntimeError("2nd arg (url) is not a valid URL.");
		}

		String p = uu.getProtocol();
		// Schemes such as file or ftp are rejected even when they parse.
		if (!p.equals("http") && !p.equals("https"))
			throw Context.reportRuntimeError("2nd arg (url) must be 'http' or 'https' protocol and not '" + p + "'.");

		// headers
		HeadersBuilder hb = HeadersBuilder.makeEmpty();
		hb.setAllowGzip(true);

		boolean	seenUA = false;
		if (headers instanceof NativeArray) {
			NativeArray aa = (NativeArray)headers;
			// Entries that are empty or have no ':' are skipped. The name is lowercased but not
			// trimmed, and the value is trimmed. For example, "User-Agent: X" adds ("user-agent",
			// "X") and suppresses the default agent.
			for (Object obj : aa) {
				String h = Context.toString(obj);
				if (h == null || h.isEmpty())
					continue;

				int	idx = h.indexOf(':');
				if (idx < 0)
					continue;

				String nameLC = h.substring(0, idx).toLowerCase();
				hb.add(nameLC, h.substring(idx + 1).trim());
				seenUA |= nameLC.equals("user-agent");
			}
		} else if (!(headers instanceof Undefined)  &&  headers != null)
			throw Context.reportRuntimeError("3nd arg (headers) must be array of strings, null, or omitted.");

		// Add our own user-agent if not seen by scripts:
		if (!seenUA)
			hb.add("user-agent", globals.serverUserAgent);

		// Run the curl call and handle the results:
		ResultData rd = globals.curl(method, uu, hb.toHeaders(), logger);

		// Any status other than 200 fails, and the error names the caller's unresolved url.
		int status = rd.headers.status;
		if (status != 200)
			throw Context.reportRuntimeError("Got http status " + status + " from " + url);

		String ct = rd.headers.contentTypeBaseLC;
		// The body must have a text content type before it is decoded and returned.
		if (!MimeTypeMatcher.AnyTextType.matches(rd.headers.status, ct))
			throw Context.reportRuntimeError("Response type is not text but " + ct);

		return rd.getContentAsText(logger, false);
	}

	@Nullable
	protected URL getCurlBaseUrl() {
		return null;
	}
}
