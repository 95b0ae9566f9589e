package org.eldalix.runtime.lib;

/**
 * Thrown when a template cannot be loaded or run.
 */
public class TemplateException extends Exception {
	public TemplateException() { super(); }
	public TemplateException(String s) { super(s); }
	public TemplateException(String s, Throwable t) { super(s,t); }
	public TemplateException(Throwable t) { super(t); }
}
