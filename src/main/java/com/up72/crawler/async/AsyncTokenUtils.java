/*
 * Submits a Callable or Runnable to an Executor, wrapped in an AsyncTokenRunnable with an
 * AsyncToken. The overloads that take a token use the caller's token and return nothing. The
 * overloads that take an AsyncTokenFactory first create a new token and return it.
 */
package com.up72.crawler.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class AsyncTokenUtils {
    public static void execute(Executor executor, AsyncToken asyncToken, Callable action) {
        executor.execute(new AsyncTokenRunnable(asyncToken, action));
    }

    public static void execute(Executor executor, AsyncToken  asyncToken, Runnable action) {
        executor.execute(new AsyncTokenRunnable(asyncToken, action));
    }

    public static AsyncToken execute(Executor executor, AsyncTokenFactory asyncTokenFactory, Callable action) {
        // The token is created before the work is submitted, so the caller gets it back even if
        // the executor runs the action at once.
        AsyncToken asyncToken = asyncTokenFactory.newToken();
        executor.execute(new AsyncTokenRunnable(asyncToken, action));
        return asyncToken;
    }

    public static AsyncToken execute(Executor executor, AsyncTokenFactory asyncTokenFactory, Runnable action) {
        AsyncToken asyncToken = asyncTokenFactory.newToken();
        executor.execute(new AsyncTokenRunnable(asyncToken, action));
        return asyncToken;
    }
}
