/*
 * Callback pair for an asynchronous outcome of type T: one method takes the value, the other an
 * Exception.
 */
package com.up72.crawler.async;

public interface IResponder<T> {
    void onResult(T result);

    void onFault(Exception exception);
}
