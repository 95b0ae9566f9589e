/*
 * Forwards a response through the modification rules: the constructor keeps only the
 * ModificationRule entries, processRequestRules applies the first URL's request rules only before
 * any redirect, and sendResponse either streams the upstream response unchanged or buffers the
 * body, runs it through the Transformer and then inserts CSS and JS elements into HTML.
 * takesContent picks the path, so a body that no rule would touch is never buffered. Every
 * buffered result goes out through prh.sendResultData.
 */
package org.belrario.proxy.proxyRequest;

import java.util.ArrayList;
import java.util.List;

import org.belrario.proxy.http.client.BodyCollector;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.transform.MimeTypeMatcher;
import org.belrario.proxy.proxyRequest.transform.Transformer;
import org.belrario.proxy.rhino.callback.HtmlHelper;
import org.belrario.proxy.rule.AbstractRule;
import org.belrario.proxy.rule.ElementPlacementType;
import org.belrario.proxy.rule.ModificationRule;
import org.belrario.proxy.rule.RequestRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards a request that matched non-request rules. Only the modification rules act here: a
 * whitelist rule, or a blocker rule that was not the first match, has already had its effect in
 * ProxyRequestHandler (the URL was not blocked).
 */
class ForwardStreamerTransformers extends ForwardStreamerBase {

    /**
     * The request rules that matched the first URL; they are used only while redirectCount is 0.
     */
    @NotNull final List<RequestRule> origRequestRules;
    @NotNull final List<ModificationRule> modificationRules;

    ForwardStreamerTransformers(@NotNull ProxyRequestHandler prh, @NotNull Headers requestHeaders, @NotNull List<RequestRule> origRequestRules, @NotNull List<AbstractRule> ruleList) throws Exception {
        super(prh, requestHeaders);
        this.origRequestRules = origRequestRules;
        // Sized to ruleList as an upper bound; other rule types are dropped and order is kept, so
        // insertions happen in rule order.
        modificationRules = new ArrayList<>(ruleList.size());
        for (AbstractRule rule : ruleList) {
            if (rule instanceof ModificationRule) {
                modificationRules.add((ModificationRule) rule);
            }
        }
    }

    @Override
    protected boolean processRequestRules() throws Exception {
        // The original list holds only for the first URL; once a redirect has happened the base
        // class's no-argument version is used instead.
        if (redirectCount == 0) {
            return super.processRequestRules(origRequestRules);
        } else {
            return super.processRequestRules();
        }
    }

    @Override
    protected void sendResponse(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream bodyStream) throws Exception {
        // Runs before either path, so streamed and transformed responses both reach it.
        globals.suspects.process(this, request.method, prh.requestURL, request.headers, responseHeaders);

        // No body, or no rule that would act on these headers: the response is streamed as is,
        // without reading it into memory.
        if (bodyStream == null || !takesContent(hri.headers)) {
            streamResponse(hri, bodyStream);
            return;
        }

        // The whole body is read and the upstream stream closed before any rule runs on the
        // decoded text.
        BodyCollector bc = new BodyCollector(hri);
        bc.readBody(bodyStream);
        bodyStream.close();
        ResultData rd = bc.getResultData();
        String text = rd.getContentAsText(this, globals.debugFlag);

        // Rules without a matching transform are skipped by the Transformer, which still gives the
        // text back as UTF-8.
        Transformer transformer = new Transformer(globals, this, modificationRules, prh, this, rd.headers, text, history);
        rd = transformer.rd;

        // Checked against the headers the Transformer returns, not hri.headers.
        if (MimeTypeMatcher.Html.matches(rd.headers.status, rd.headers.contentTypeBaseLC)) {
            HtmlHelper hh = new HtmlHelper(rd.getContentAsText(this, globals.debugFlag));
            for (ModificationRule rule : modificationRules) {
                if (rule.cssElement != null) {
                    // CSS always goes at the end of head, while JS uses the rule's own placement;
                    // each insertion is logged in history, so a rule with both adds two actions.
                    hh.insert(rule.cssElement, ElementPlacementType.HeadEnd, true);
                    history.addAction(rule, "css");
                }
                if (rule.jsElement != null) {
                    hh.insert(rule.jsElement, rule.jsPlacement, true);
                    history.addAction(rule, "js");
                }
            }
            // Keeps the transformed headers around the edited HTML.
            rd = new ResultData(rd.headers, hh.html);
        }

        prh.sendResultData(rd);
    }

    /** True if some modification rule inserts into or transforms a response with these headers. */
    private boolean takesContent(@NotNull Headers h) {
        // Computed once; the loop returns true at the first rule that inserts into HTML or whose
        // transform matcher accepts this status and content type. For a non-HTML response only the
        // matchers count, and an empty rule list gives false.
        boolean isHtml = MimeTypeMatcher.Html.matches(h.status, h.contentTypeBaseLC);
        for (ModificationRule rule : modificationRules) {
            if (isHtml && (rule.cssElement != null || rule.jsElement != null)) {
                return true;
            }
            MimeTypeMatcher m = rule.transformContentTypeMatcher;
            if (m != null && m.matches(h.status, h.contentTypeBaseLC)) {
                return true;
            }
        }
        return false;
    }
}
