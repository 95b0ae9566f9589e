package org.belrario.proxy.rhino.runtime;

/**
 * Signal a script execution timeout.
 */
class ScriptTimeoutError extends Error {
    /**
     * This is an Error, so handlers that catch Exception let it pass.
     */
    ScriptTimeoutError(String s) {
        super(s);
    }
}
