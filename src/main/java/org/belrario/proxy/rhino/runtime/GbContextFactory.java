/*
 * Creates Rhino contexts that run scripts interpreted, hide every Java class from them and stop
 * them after five seconds. Each context records its creation time. Every ten million instructions
 * Rhino calls observeInstructionCount, which throws ScriptTimeoutError once that time has passed.
 */
package org.belrario.proxy.rhino.runtime;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * This implementation makes sure a script doesn't execute for too long.
 * Timeouts are implemented by throwing an Error.
 */
class GbContextFactory extends ContextFactory {

    @Override
    protected Context makeContext() {
        MyContext ctx = new MyContext(this);
        // Interpreted mode is what lets Rhino report instruction counts.
        ctx.setOptimizationLevel(-1);
        ctx.setInstructionObserverThreshold(10000000);
        ctx.setLanguageVersion(Context.VERSION_1_7);
        ctx.setClassShutter(new ClassShutter() {
            @Override
            public boolean visibleToScripts(String s) {
                return false;
            }
        });
        return ctx;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
        MyContext mcx = (MyContext)cx;

        // Just abort execution.
        long currentTime = System.currentTimeMillis();
        long dur = currentTime - mcx.startTime;
        // Time is measured from context creation, not from each script's start.
        if (dur > 5000)
            throw new ScriptTimeoutError("Script runs for too long time. Aborted.");
    }

    private static class MyContext extends Context {
        long startTime;

        MyContext(ContextFactory contextFactory) {
            super(contextFactory);
            startTime = System.currentTimeMillis();
        }
    }
}
