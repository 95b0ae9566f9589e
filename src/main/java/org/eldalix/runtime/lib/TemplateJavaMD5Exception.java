/*
 * Signals that a template class and the TemplateData loaded for it came from different sources.
 */
package org.eldalix.runtime.lib;

public class TemplateJavaMD5Exception extends TemplateException {
	public TemplateJavaMD5Exception() { super(); }
	public TemplateJavaMD5Exception(String s) { super(s); }
	public TemplateJavaMD5Exception(String s, Throwable t) { super(s,t); }
	public TemplateJavaMD5Exception(Throwable t) { super(t); }
}
