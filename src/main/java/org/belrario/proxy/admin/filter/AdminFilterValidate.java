package org.belrario.proxy.admin.filter;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.ByteArrayInputStream;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.rule.BlockerRule;
import org.belrario.proxy.rule.KeywordRule;
import org.belrario.proxy.rule.ModificationRule;
import org.belrario.proxy.rule.RequestRule;
import org.belrario.proxy.rule.WhitelistRule;
import org.belrario.proxy.util.XmlParserHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;

/**
 * Checks a rule from the settings editor, sent as the XML of one "rule" element in the "rule"
 * parameter. The rule is built as the filter loader builds it and the script the proxy runs for it
 * (transform, request or keyword script) is compiled. The first problem goes in the "rule-error"
 * attribute; none means valid.
 */
public class AdminFilterValidate extends AbstractAdminXmlHandler {

    public AdminFilterValidate(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        String xml = urlParams.reqString("rule");
        String msg;
        try {
            XmlArgs ruleXA = new XmlArgs(XmlParserHelper.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
            String js = buildRule(ruleXA);
            if (js != null) {
                Context cx = ContextFactory.getGlobal().enterContext();
                try {
                    // The same language version and interpreted mode as the scripts are run with.
                    cx.setLanguageVersion(Context.VERSION_1_7);
                    cx.setOptimizationLevel(-1);
                    cx.compileString(js, "script", 1, null);
                } finally {
                    Context.exit();
                }
            }
            return;
        } catch (PatternSyntaxException ex) {
            msg = "Invalid regular expression '" + ex.getPattern() + "': " + ex.getDescription();
        } catch (RhinoException ex) {
            msg = rhinoNoiseRE.matcher(ExceptionUtils.getExMsg(ex)).replaceAll("");
            if (ex.lineNumber() > 0) {
                msg = "Javascript error in line " + ex.lineNumber() + ": " + msg;
            } else {
                msg = "Javascript error: " + msg;
            }
        } catch (Exception ex) {
            msg = ExceptionUtils.getExMsg(ex);
        }
        if (globals.debugFlag) {
            ln(msg);
        }
        rootE.setAttribute("rule-error", msg);
    }

    /**
     * Builds the rule with the rule classes, which checks its attributes and regexps.
     *
     * @return The rule's script run by the proxy, or null when it has none.
     */
    @Nullable
    private static String buildRule(@NotNull XmlArgs ruleXA) throws Exception {
        String type = ruleXA.getReqString("@type");
        switch (type) {
            case "block":
                new BlockerRule(true, -1, filterName, ruleXA);
                return null;
            case "whitelist":
                new WhitelistRule(true, -1, filterName, ruleXA);
                return null;
            case "modify":
                return new ModificationRule(true, -1, filterName, ruleXA).transform;
            case "request":
                return new RequestRule(true, -1, filterName, ruleXA).js;
            case "keyword":
                return new KeywordRule(true, -1, filterName, ruleXA).javascript;
            default:
                throw new Exception("Unknown rule type = '" + type + "'");
        }
    }

    private static final String filterName = "(Rule edit)";

    /**
     * Matches optional spaces plus "(script#" digits ")".
     */
    private static final Pattern rhinoNoiseRE = Pattern.compile(" *\\(script#\\d+\\)");

}
