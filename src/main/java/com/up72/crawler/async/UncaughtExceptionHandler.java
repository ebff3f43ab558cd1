/*
 * Receives a Throwable together with the IResponder tied to that work.
 */
package com.up72.crawler.async;

public interface UncaughtExceptionHandler {
    void uncaughtException(IResponder responder, Throwable throwable);
}
