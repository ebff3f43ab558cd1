package com.up72.crawler.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Runs the action and reports its outcome to the token: the Callable's value, or null for a
 * Runnable, as the result; an Exception as the fault.
 */
public class AsyncTokenRunnable implements Runnable {
    private final AsyncToken asyncToken;
    private final Callable callable;

    public AsyncTokenRunnable(AsyncToken asyncToken, Callable callable) {
        this.asyncToken = asyncToken;
        this.callable = callable;
    }

    public AsyncTokenRunnable(AsyncToken asyncToken, Runnable runnable) {
        this(asyncToken, Executors.callable(runnable));
    }

    @SuppressWarnings("unchecked")
    public void run() {
        Object result;
        try {
            result = callable.call();
        } catch (Exception e) {
            asyncToken.applyFault(e);
            return;
        }
        asyncToken.applyResult(result);
    }
}
