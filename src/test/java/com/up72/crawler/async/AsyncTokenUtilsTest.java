/*
 * These tests check that AsyncTokenUtils.execute passes a Callable's value, a Runnable's null
 * result or a thrown exception to a token's responders. They also check that a throwing responder
 * goes to the token's handler while later responders are still notified. A same-thread executor
 * makes every outcome arrive before execute returns, so each assertion runs straight after the
 * call without waiting.
 */
package com.up72.crawler.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;

class AsyncTokenUtilsTest {

    /**
     * Runs the task on the calling thread at once.
     */
    static final Executor SAME_THREAD = Runnable::run;

    /**
     * Records each result as a "result:" string and each fault as the exception object itself, so
     * a test can check for the same instance.
     */
    static class Recorder implements IResponder<Object> {
        final List<Object> heard = new ArrayList<Object>();

        public void onResult(Object result) {
            heard.add("result:" + result);
        }

        public void onFault(Exception exception) {
            heard.add(exception);
        }
    }

    @Test
    void outcomesReachResponders() {
        AsyncToken<Object> token = new AsyncToken<Object>();
        Recorder before = new Recorder();
        token.addResponder(before);
        // The responder was added before the run and hears the value once.
        AsyncTokenUtils.execute(SAME_THREAD, token, (Callable<String>) () -> "done");
        assertEquals("[result:done]", before.heard.toString());

        IllegalStateException boom = new IllegalStateException("boom");
        AsyncToken failed = AsyncTokenUtils.execute(SAME_THREAD, AsyncToken::new, (Callable<String>) () -> {
            throw boom;
        });
        Recorder after = new Recorder();
        // Added after the failure, the responder still hears it at once, and hears the same
        // exception instance that was thrown.
        failed.addResponder(after);
        assertEquals(1, after.heard.size());
        assertSame(boom, after.heard.get(0));

        Recorder ran = new Recorder();
        // A Runnable has no value, so the responder hears null.
        AsyncTokenUtils.execute(SAME_THREAD, AsyncToken::new, (Runnable) () -> { }).addResponder(ran);
        assertEquals("[result:null]", ran.heard.toString());
    }

    @Test
    void throwingResponderReachesTheHandler() {
        AsyncToken<Object> token = new AsyncToken<Object>();
        List<Object> handled = new ArrayList<Object>();
        token.setUncaughtExceptionHandler((responder, throwable) -> {
            handled.add(responder);
            handled.add(throwable.getMessage());
        });
        // This responder fails on every result, so the handler receives it together with its
        // exception.
        Recorder bad = new Recorder() {
            public void onResult(Object result) {
                throw new RuntimeException("responder failed");
            }
        };
        Recorder good = new Recorder();
        token.addResponder(bad);
        token.addResponder(good);
        AsyncTokenUtils.execute(SAME_THREAD, token, (Callable<String>) () -> "ok");
        assertSame(bad, handled.get(0));
        assertEquals("responder failed", handled.get(1));
        // The good responder, added after the bad one, is still notified, because the handler
        // absorbs the exception.
        assertEquals("[result:ok]", good.heard.toString());
    }
}
