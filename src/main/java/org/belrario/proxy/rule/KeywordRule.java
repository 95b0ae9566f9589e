/*
 * Builds a keyword rule from rule XML after the shared AbstractRule setup. The match type and
 * keyword come from the rule's attributes, and a keyword child element supplies either a script or
 * a URL template. Script rules get a runtime id from RhinoRuntimeCache, while the others keep 0.
 * toString combines the match type, the shared matching text and the filter name.
 */
package org.belrario.proxy.rule;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.util.regex.Pattern;

import org.belrario.proxy.rhino.runtime.RhinoRuntimeCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeywordRule extends AbstractRule {
	// Runtime vars //
	//----------------//
	public final @NotNull KeywordMatchType keywordMatchType;
	public final @NotNull String keyword;
	public final @Nullable Pattern keywordRegexp;
	public final boolean useJavascript;
	public final @Nullable String urlTemplate;
	public final @Nullable String javascript;
	public final int runtimeId;

	// Methods //
	//----------------//
	public KeywordRule(boolean isPreview,
			int filterId,
			@NotNull String filterName,
			@NotNull XmlArgs ruleXA) throws Exception
	{
		super(isPreview, filterId, filterName, ruleXA, RuleType.Keyword);
		
		this.keywordMatchType = KeywordMatchType.fromXmlValue(ruleXA.getOptString("@keyword-type"));
		this.keyword = ruleXA.getReqString("@keyword");
		// Only Regexp rules compile a pattern, and they compile it case-insensitively at
		// construction. An invalid regexp therefore throws PatternSyntaxException out of this
		// constructor.
		this.keywordRegexp = (keywordMatchType == KeywordMatchType.Regexp) ?
				Pattern.compile(keyword, Pattern.CASE_INSENSITIVE) : null;
		
		XmlArgs keywordXA = ruleXA.getReqXmlArgs("keyword");
		this.useJavascript = keywordXA.getOptBoolean("@keyword-uses-js");
		// Exactly one of urlTemplate and javascript is non-null. Script rules read the keyword
		// element's own text.
		if (useJavascript) {
			this.urlTemplate = null;
			this.javascript = keywordXA.getReqString(".");
			this.runtimeId = RhinoRuntimeCache.makeNewRuntimeId();
		} else {
			this.urlTemplate = keywordXA.getReqString("@keyword-url");
			this.javascript = null;
			this.runtimeId = 0;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("Keyword");
		sb.append("{");
		// For example, an Is rule on "foo" gives "Keyword{is{foo};" followed by the matching text.
		sb.append(this.keywordMatchType.debugDescription(this.keyword));
		sb.append(";");
		toStringMatching(sb);
		sb.append("}");
		appendFilterName(sb);
		return sb.toString();
	}
}
