/*
 * Tags each non-null message with its prefix in square brackets plus a space before passing it to
 * the parent logger, which decides what a null message means.
 */
package org.belrario.proxy.globals.log;

public class PrefixedLogger implements Logger {
    protected final Logger parentLogger;
    protected final String prefix;
    public PrefixedLogger(Logger parentLogger, String prefix) {
        this.parentLogger = parentLogger;
        this.prefix = prefix;
    }
    @Override public void ln(String msg) {
        if( msg != null ) {
            parentLogger.ln("[" + this.prefix + "] " + msg);
        } else {
            parentLogger.ln(null);
        }
    }
}
