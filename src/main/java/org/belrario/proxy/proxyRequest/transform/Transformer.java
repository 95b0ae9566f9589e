/*
 * Runs, in list order, the transform script of each modification rule whose content-type matcher
 * accepts the response status and base content type, on the shared Rhino runtime cache. A Delegate
 * is built per matching rule, and its constructor runs the script at once. prepare hands the
 * current rd text and headers to the script's global object, and executionDone swaps in any new
 * result data, so each rule sees the previous rule's output. Failures are caught per rule, logged,
 * recorded in history and collected. If any failed, the error box option is on and the final
 * result is HTML, an error report is appended to the page body.
 */
package org.belrario.proxy.proxyRequest.transform;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.history.HistoryEntryBuilder;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.http.client.curl.CurlBase;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.rhino.callback.HtmlHelper;
import org.belrario.proxy.rhino.runtime.ExecutorDelegate;
import org.belrario.proxy.rule.ModificationRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Transformer {
    public final @NotNull GlimmerGlobals globals;
    private final @NotNull Logger logger;
    private @NotNull ProxyRequestHandler prh;
    private final @NotNull CurlBase curlBase;
    /** Latest updated version of result data */
    public @NotNull ResultData rd;
    private final @NotNull List<TransformErrorInfo> errorList;
    private final @NotNull HistoryEntryBuilder history;
    /**
     * True when at least one rule matched its content type, even if that rule's script then
     * failed, or when the error box was inserted.
     */
    public final boolean didTransformContent;

    public Transformer(@NotNull GlimmerGlobals globals,
            @NotNull Logger parentLogger,
            final @NotNull List<ModificationRule> transformerList,
            final @NotNull ProxyRequestHandler prh,
            final @NotNull CurlBase curlBase,
            final @NotNull Headers headers,
            final @NotNull String text,
            @NotNull HistoryEntryBuilder history
            ) throws Exception {
        // Built before any Delegate runs, because a Delegate constructor adds to this list when
        // its script fails.
        errorList = new ArrayList<>(0);

        this.globals = globals;
        logger = new PrefixedLogger(parentLogger, "transform");
        this.prh = prh;
        this.curlBase = curlBase;
        // The text is already a decoded String, so the header is restated as UTF-8; for a base
        // type "text/html" the Content-Type becomes "text/html; charset=UTF-8".
        this.rd = new ResultData(
                headers.copyWithContentType(
                        headers.contentTypeBaseLC + "; charset=UTF-8"),
                text);
        this.history = history;
        boolean any = false;

        for (ModificationRule rule : transformerList) {
            final MimeTypeMatcher contentTypeMatcher =
                    rule.transformContentTypeMatcher;
            // A rule with no content-type matcher never transforms content and is skipped silently
            // unless both debug flags are on.
            if (contentTypeMatcher == null) {
                if (globals.debugFilters && globals.debugVerbose) {
                    ln("Rule ignored, has no content-type matcher: " +
                            rule.toString());
                }
                continue;
            }

            if (!contentTypeMatcher.matches(
                    headers.status,
                    headers.contentTypeBaseLC)) {
                if (globals.debugFilters && globals.debugVerbose) {
                    ln("Rule doesn't match content-type '" +
                            headers.contentType + "'"
                            + " using " + contentTypeMatcher.name()
                            + ": " + rule.toString());
                }
                continue;
            }

            // Set before the script runs, so a failing script still counts toward
            // didTransformContent.
            any = true;
            // The Delegate is not stored; building it runs the script and applies its result to
            // rd.
            new Delegate(rule);
        }

        // Tested on rd.headers, not the original headers, so a script that changed the content
        // type decides whether the HTML report is inserted.
        if (!errorList.isEmpty()
                && globals.showFilterTransformErrorHtmlBox
        && MimeTypeMatcher.Html.matches(rd.headers.status, rd.headers.contentTypeBaseLC)) {
            final HtmlHelper hc = new HtmlHelper(rd.getContentAsText(logger, false));
            hc.insertAtBodyEnd(new TransformErrorReport(errorList).getErrorHtml(), true);
            // Rebuilt from rd.headers, so header changes made by the scripts are kept.
            rd = new ResultData(rd.headers.copyWithContentType(
                    rd.headers.contentTypeBaseLC + "; charset=UTF-8"),
                    hc.html);
            didTransformContent = true;
        } else {
            didTransformContent = any;
        }
    }


    public void ln(@Nullable String s) {
        logger.ln(s);
    }


    /**
     * Inner class, so it reads and replaces the enclosing Transformer's rd, history and errorList
     * directly.
     */
    class Delegate implements ExecutorDelegate<TransformerGlobalObject> {
        final @NotNull ModificationRule rule;

        Delegate(@NotNull ModificationRule rule) {
            this.rule = rule;

            try {
                if (globals.debugFilters) {
                    ln("Runs transformer script: " + rule.toString());
                }
                // Passes this delegate, whose create, prepare and executionDone hooks the runtime
                // calls back, together with the rule's runtime id, script and a label for
                // messages.
                globals.rhinoRuntimeCache.execute(
                        this,
                        rule.runtimeId,
                        rule.transform,
                        rule.toString());

            } catch (Throwable ex) {
                history.addAction(rule, "transform-failed");

                TransformErrorInfo tei = new TransformErrorInfo(rule, ex);
                errorList.add(tei);
                ln("Transform filter failed with exception: "
                        + ExceptionUtils.getExMsg(ex));
                ln("   " + ex.getClass().getName());
                ln("   filter: " + rule.filterName);
                // Rhino exceptions carry the position inside the script, which helps locate the
                // faulty line in the filter.
                if (ex instanceof RhinoException) {
                    RhinoException rex = (RhinoException)ex;
                    ln("  line " + rex.lineNumber()
                            + ", col " + rex.columnNumber());
                }
                ln("   " + rule);
                if (globals.debugFilters) {
                    ln(ExceptionUtils.getStackTraceAsString(ex));
                }
            }
        }

        @Override
        public @NotNull TransformerGlobalObject create(
                final @NotNull ScriptableObject scope,
                final @NotNull Scriptable defaultPrototype)
                throws Exception {
            return new TransformerGlobalObject(
                    globals, scope,
                    defaultPrototype);
        }

        @Override
        public void prepare(@NotNull TransformerGlobalObject callback,
                            @NotNull Context ctx) throws Exception {
            // Read from rd on each run, so a script works on the text left by earlier rules, not
            // the original response.
            final String t = rd.getContentAsText(logger, false);
            callback.prepareTransformerCallback(prh, ctx, t,
                    prh,
                    curlBase, rd.headers);
        }

        @Override
        public void executionDone(@NotNull TransformerGlobalObject callback) throws Exception {
            // Do we have new ResultData?
            ResultData rd = callback.getOptResultData();
            // Null means the script supplied no replacement, and the previous rd is kept.
            if (rd != null) {
                Transformer.this.rd = rd;
            }

            history.addAction(rule, "transformed");
        }
    }
}
