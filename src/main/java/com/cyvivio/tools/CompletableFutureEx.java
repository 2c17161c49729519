/*
 * Runs CompletableFuture tasks on an instance-owned fixed-size thread pool instead of the common
 * pool; both methods submit to that same pool.
 */
package com.cyvivio.tools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public class CompletableFutureEx {

    final private ExecutorService executorService;

    /**
     * poolSize must be positive, or newFixedThreadPool throws IllegalArgumentException.
     */
    public CompletableFutureEx(int poolSize) {
        executorService = Executors.newFixedThreadPool(poolSize);
    }

    public CompletableFuture<Void> runAsync(Runnable o) {
        return CompletableFuture.runAsync(o, executorService);
    }

    public <U> CompletableFuture<U> supplyAsync(Supplier<U> o) {
        return CompletableFuture.supplyAsync(o, executorService);
    }

}
