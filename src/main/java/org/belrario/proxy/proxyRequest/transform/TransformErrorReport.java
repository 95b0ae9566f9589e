/*
 * Renders a list of transform errors to HTML once, in the constructor, by running the
 * TransformErrorReportTp template against this object into a string buffer. The template walks
 * iterErrorBox and builds an EmitErrorBox for each error. Each box supplies the message, the rule
 * description, the error location and a source excerpt with a caret. getErrorHtml post-processes
 * the stored text on every call.
 */
package org.belrario.proxy.proxyRequest.transform;

import dk.brivinor.lib.foundation.misc.RandomUtils;
import dk.brivinor.lib.foundation.misc.StringUtils;

import java.io.StringWriter;
import java.util.List;
import java.util.regex.Pattern;

import org.eldalix.annotation.element.EHtml;
import org.eldalix.annotation.element.EText;
import org.eldalix.annotation.flowControl.EIf;
import org.eldalix.annotation.flowControl.EIterate;
import org.eldalix.annotation.global.TCompile;
import org.eldalix.runtime.html.HtmlPrintWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@TCompile(fragmentChilds = true)
public class TransformErrorReport {

    @NotNull
    private final StringWriter sw;
    @NotNull
    private final HtmlPrintWriter pw;
    @NotNull
    private final List<TransformErrorInfo> errorList;

    public TransformErrorReport(@NotNull List<TransformErrorInfo> errorList) throws Exception {
        this.errorList = errorList;
        sw = new StringWriter(1000);
        pw = new HtmlPrintWriter(sw);
        // The template calls back into this object, so errorList and pw must be assigned before
        // emit runs.
        new TransformErrorReportTp(this).emit(pw);
        pw.flush();
    }

    /**
     * Returns the report with a unique error id and collapsed whitespace entities,
     * padded with newlines.
     */
    @Nullable
    public String getErrorHtml() {
        String errorHtml = sw.toString();
        // A new random id is drawn on each call, so each returned copy carries its own id in place
        // of the gb_error_42 placeholder.
        String id = "X" + RandomUtils.randomizer.nextLong();
        errorHtml = StringUtils.replaceAll(errorHtml, "gb_error_42", id);
        errorHtml = whitespaceRunsRE.matcher(errorHtml).replaceAll(" ");
        return "\n\n\n\n" + errorHtml + "\n\n\n\n";
    }

    /**
     * Matches runs of tab, LF and CR numeric entities, e.g. "&#10;&#13;&#10;" collapses to one
     * space.
     */
    private static final Pattern whitespaceRunsRE = Pattern.compile("(&#(?:9|10|13);)+");

    /**
     * Gives the template the list itself; an empty list yields no error boxes.
     */
    @EIterate
    List<TransformErrorInfo> iterErrorBox() {
        return errorList;
    }

    /**
     * An inner class, so its print methods write to the enclosing report's pw.
     */
    class EmitErrorBox {

        @NotNull
        final TransformErrorInfo info;

        EmitErrorBox(@NotNull TransformErrorInfo info) {
            this.info = info;
        }

        @EText
        String getErrorMessage() {
            return info.msg;
        }

        /**
         * Writes the filter name, then the host, path and query descriptions, each HTML-encoded
         * and separated by <br>.
         */
        @EHtml
        void printRuleDescription() {
            pw.print("Filter: ");
            pw.htmlEncode(info.rule.filterName);
            pw.println("<br>");
            pw.htmlEncode(info.rule.hostMatchType.userDescription(info.rule.host));
            pw.println("<br>");
            pw.htmlEncode(info.rule.pathMatchType.userDescription(info.rule.path));
            pw.println("<br>");
            pw.htmlEncode(info.rule.queryMatchType.userDescription(info.rule.query));
        }

        /**
         * Controls both the location section and the source section; a line of zero or less hides
         * both.
         */
        @EIf({"ErrorLocation", "ErrorSource"})
        boolean hasErrorLocation() {
            return info.line > 0;
        }

        @EHtml
        void printErrorLocation() {
            pw.printf("Error in line %d, column %d", info.line, info.col);
        }

        @EHtml
        void printErrorSource() {
            String[] lines = StringUtils.splitByChar(info.rule.transform, '\n');
            // first stops a newline from being printed before the first shown line.
            boolean first = true;
            for (int i = 0 ; i < 6 ; i++) {
                int idx = info.line - 3 + i;
                if (idx >= 0 && idx < lines.length) {
                    if (first) {
                        first = false;
                    } else {
                        pw.println();
                    }
                    pw.htmlEncode(lines[idx]);
                    if (i == 2) {
                        pw.println();
                        for (int x = 1 ; x < info.col ; x++) {
                            pw.print('.');
                        }
                        pw.print("^");
                        for (int x = info.col + 1 ; x < lines[idx].length() ; x++) {
                            pw.print('.');
                        }
                    }
                }
            }
        }
    }

}
