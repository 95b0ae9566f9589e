package org.belrario.proxy.rhino.callback;

/**
 * Marks methods that are exposed as callbacks to Rhino scripts.
 */
public @interface RhinoCallback {
}
