/*
 * Builds a modification rule whose optional css, js and transform child elements each add one part
 * to the rule. CSS and JS bodies are trimmed once, at construction, and wrapped in style and
 * script elements padded with blank lines. A transform stores its script, a content-type matcher
 * and a runtime id from RhinoRuntimeCache. toString names the parts present, then adds the shared
 * matching text and the filter name.
 */
package org.belrario.proxy.rule;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import org.belrario.proxy.proxyRequest.transform.MimeTypeMatcher;
import org.belrario.proxy.rhino.runtime.RhinoRuntimeCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModificationRule extends AbstractRule {
	// Values //
	//---------------//
	public final @Nullable String css;
	public final @Nullable String js;
	public final @Nullable ElementPlacementType jsPlacement;
	public final @Nullable String transform;
	public final @Nullable MimeTypeMatcher transformContentTypeMatcher;

	
	// Runtime vars //
	//----------------//
	public final @Nullable String cssElement;
	public final @Nullable String jsElement;
	public final int runtimeId;

	// Methods //
	//----------------//
	public ModificationRule(boolean isPreview,
			int filterId,
			@NotNull String filterName,
			@NotNull XmlArgs ruleXA) throws Exception
	{
		super(isPreview, filterId, filterName, ruleXA, RuleType.Modification);
		
		XmlArgs cssXA = ruleXA.getOptXmlArgs("css");
		if (cssXA != null) {
			this.css = cssXA.getOptEmptyString(".");
			// The body sits between <!-- and --> markers inside the style element. An empty css
			// element still yields a non-null cssElement holding only the header comment.
			this.cssElement = "\n\n<style type='text/css'> <!--\n"
					+ "/* BelraRio whitelist styles */\n" + this.css.trim()
					+ "\n" + "-->\n" + "</style>\n\n";
		} else {
			this.css = "";
			this.cssElement = null;
		}
		
		XmlArgs jsXA = ruleXA.getOptXmlArgs("js");
		if (jsXA != null) {
			this.js = jsXA.getOptEmptyString(".");
			this.jsElement = "\n\n<script type='text/javascript'><!--\n"
					+ "// BelraRio whitelist script\n" + this.js.trim()
					+ "\n" + "//-->\n" + "</script>\n\n";
			// jsPlacement is read only from a js element. Without one it stays null, together with
			// jsElement.
			this.jsPlacement = ElementPlacementType.fromXmlValue(jsXA.getOptString("@placement"));
		} else {
			this.js = "";
			this.jsElement = null;
			this.jsPlacement = null;
		}
		
		XmlArgs transformXA = ruleXA.getOptXmlArgs("transform");
		if (transformXA != null) {
			this.transform = transformXA.getReqString(".");
			String ct = transformXA.getOptString("@content-type");
			this.transformContentTypeMatcher = MimeTypeMatcher.fromXml(ct);
			// Without a transform, runtimeId stays 0 and both transform and its matcher are null.
			this.runtimeId = RhinoRuntimeCache.makeNewRuntimeId();
		} else {
			this.transform = null;
			this.transformContentTypeMatcher = null;
			this.runtimeId = 0;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		// css and js are "" when absent, so their elements tell whether they are present
		if (this.cssElement != null) {
			sb.append("Css");			
		}
		if (this.jsElement != null) {
			sb.append("Js");			
		}
		if (this.transform != null) {
			sb.append("Transform");
		}
		sb.append("{");
		toStringMatching(sb);
		sb.append("}");
		appendFilterName(sb);
		// For example, css plus a transform gives "CssTransform{...}", then the filter name, then
		// "{matcher}" for the content-type matcher.
		if (this.transformContentTypeMatcher != null) {
			sb.append("{")
					.append(this.transformContentTypeMatcher.toString())
					.append("}");
		}
		return sb.toString();
	}
}
