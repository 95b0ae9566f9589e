package org.belrario.proxy.rhino.runtime;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrario.proxy.rhino.callback.GlimmerGlobalObjectBase;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs scripts, each in a runtime (scope, global object "gb", compiled script) that is kept per
 * runtime id and reused. A runtime serves one run at a time; a failed run drops it.
 */
public class RhinoRuntimeCache {

    private static final AtomicInteger nextRuntimeId = new AtomicInteger(1);
    private static final GbContextFactory contextFactory = new GbContextFactory();

    /** Idle runtimes per id; the least recently used ids are dropped. */
    private final Map<Integer, ArrayDeque<Runtime>> idle = new LinkedHashMap<Integer, ArrayDeque<Runtime>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, ArrayDeque<Runtime>> eldest) {
            return size() > 200;
        }
    };

    private static class Runtime {
        ScriptableObject scope;
        GlimmerGlobalObjectBase cb;
    }

    /** Ids are never 0, which rules use for "no script". */
    public static int makeNewRuntimeId() {
        return nextRuntimeId.getAndIncrement();
    }

    @SuppressWarnings("unchecked")
    public <CB extends GlimmerGlobalObjectBase> void execute(@NotNull ExecutorDelegate<CB> delegate, int runtimeId,
        @NotNull String js, @NotNull String scriptName) throws Exception
    {
        // A fresh context per run, so the time budget counts from here.
        Context cx = contextFactory.enterContext();
        try {
            Runtime rt = take(runtimeId);
            if (rt == null) {
                rt = new Runtime();
                rt.scope = cx.initStandardObjects();
                rt.cb = delegate.create(rt.scope, ScriptableObject.getObjectPrototype(rt.scope));
                rt.cb.bind();
                ScriptableObject.putProperty(rt.scope, "gb", rt.cb);
                // Rhino's messages then end in "(script#<line>)", which the admin replies strip.
                rt.cb.script = cx.compileString(js, "script", 1, null);
            }
            CB cb = (CB) rt.cb;
            boolean ok = false;
            try {
                delegate.prepare(cb, cx);
                cb.script.exec(cx, rt.scope);
                delegate.executionDone(cb);
                ok = true;
            } finally {
                cb.notifyLeftContext();
                if (ok)
                    giveBack(runtimeId, rt);
            }
        } finally {
            Context.exit();
        }
    }

    private synchronized Runtime take(int runtimeId) {
        ArrayDeque<Runtime> q = idle.get(runtimeId);
        return (q == null) ? null : q.poll();
    }

    private synchronized void giveBack(int runtimeId, @NotNull Runtime rt) {
        idle.computeIfAbsent(runtimeId, id -> new ArrayDeque<>()).push(rt);
    }
}
