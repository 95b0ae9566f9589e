package org.belrario.proxy.proxyRequest;

/**
 * Writing to the browser failed. Deliberately not an IOException, so it passes the upstream
 * connection code that maps IOExceptions to 502.
 */
public class ClientAbortedException extends Exception {

    public ClientAbortedException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ClientAbortedException(Throwable cause) {
        super(cause);
    }

}
