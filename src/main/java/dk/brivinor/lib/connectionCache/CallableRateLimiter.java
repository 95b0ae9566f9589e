/*
 * Limits how many threads can run a wrapped Callable at the same time: call() waits for a
 * semaphore permit, runs the delegate, and hands the permit back in a finally block even when the
 * delegate throws.
 */
package dk.brivinor.lib.connectionCache;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

public class CallableRateLimiter<T> implements Callable<T> {

    @NotNull
    private final Semaphore semaphore;

    @NotNull
    private final Callable<T> callable;


    public CallableRateLimiter(int maxConcurrent, @NotNull Callable<T> callable) {
        this.callable = callable;
        if (maxConcurrent <= 0)
            throw new IllegalArgumentException("maxConcurrent <= 0");
        this.semaphore = new Semaphore(maxConcurrent);
    }


    @Override
    public T call() throws Exception {
        // Blocks until a permit is free; if the thread is interrupted here, the exception leaves
        // before the try, so no permit is released.
        semaphore.acquire();
        try {
            return callable.call();
        }
        finally {
            semaphore.release();
        }
    }

}
