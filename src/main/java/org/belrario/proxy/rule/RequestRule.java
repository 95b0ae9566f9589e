/*
 * Builds a request rule whose script is the text of the request child element in the rule XML.
 * Every instance gets a runtime id from RhinoRuntimeCache, since this rule type always carries a
 * script.
 */
package org.belrario.proxy.rule;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import org.belrario.proxy.rhino.runtime.RhinoRuntimeCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestRule extends AbstractRule {

	// Values //
	//---------------//
	public final @Nullable String js;

	// Runtime vars //
	//----------------//
	public final int runtimeId;

	// Methods //
	//----------------//
	public RequestRule(boolean isPreview,
			int filterId,
			@NotNull String filterName,
			@NotNull XmlArgs ruleXA) throws Exception
	{
		super(isPreview, filterId, filterName, ruleXA, RuleType.Request);
		
		XmlArgs requestXA = ruleXA.getReqXmlArgs("request");
		this.js = requestXA.getReqString(".");
		this.runtimeId = RhinoRuntimeCache.makeNewRuntimeId();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		// For example, this gives "Request{" plus the shared matching text and "}", followed by
		// the filter name.
		sb.append("Request");
		sb.append("{");
		toStringMatching(sb);
		sb.append("}");
		appendFilterName(sb);
		return sb.toString();
	}
}
