package org.belrario.proxy.rhino.runtime;

import org.belrario.proxy.rhino.callback.GlimmerGlobalObjectBase;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A generic interface for preparing and finishing snippet execution.
 */
public interface ExecutorDelegate<CB extends GlimmerGlobalObjectBase> {

    /**
     * Create the global callback object.
     * @param scope The scope.
     * @param defaultPrototype The prototype of the global callback object.
     * @return The global callback object.
     */
    @NotNull public CB create(@NotNull ScriptableObject scope, @NotNull Scriptable defaultPrototype) throws Exception;

    /**
     * Prepare for executing snippets.
     */
    public void prepare(@NotNull CB global, @NotNull Context cx) throws Exception;

    /**
     * Snippet execution done.
     */
    public void executionDone(@NotNull CB global) throws Exception;
}
