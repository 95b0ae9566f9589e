package org.belrario.proxy.http.client.connection;

/**
 * Signals that a keep-alive connection could not be used.
 */
public class KeepAliveException extends Exception {
    public KeepAliveException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public KeepAliveException(String msg, Throwable cause) {
	super(msg, cause);
    }
}
