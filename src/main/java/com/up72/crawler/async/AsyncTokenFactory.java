/*
 * Creates a fresh AsyncToken each time newToken is called.
 */
package com.up72.crawler.async;

public interface AsyncTokenFactory {
    AsyncToken newToken();
}
