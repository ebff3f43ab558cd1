/*
 * AsyncToken holds the outcome of one action and delivers it to every responder, whether the
 * responder was added before or after the outcome arrived. AsyncTokenRunnable runs the action and
 * calls applyResult or applyFault, which set the shared result, fault and done flag under the
 * token's lock and then notify a copy of the responder list. addResponder reads done under the
 * same lock, so each responder is notified exactly once: either it is in the copied list or it
 * sees done and is notified directly.
 */
package com.up72.crawler.async;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the outcome of one action to its responders. A responder added after the outcome gets
 * it at once.
 */
public class AsyncToken<T> {
    private final List<IResponder<T>> responders = new ArrayList<IResponder<T>>();
    private UncaughtExceptionHandler uncaughtExceptionHandler;
    private boolean done;
    private T result;
    private Exception fault;

    public void addResponder(IResponder<T> responder) {
        boolean notify;
        // The add and the read of done share one lock with complete, so a responder added during
        // completion is either copied by complete or sees done here, never both and never neither.
        synchronized (this) {
            responders.add(responder);
            notify = done;
        }
        // The responder is called outside the lock, so it may itself add responders without
        // deadlocking.
        if (notify) {
            notifyResponder(responder);
        }
    }

    public void setUncaughtExceptionHandler(UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    void applyResult(T result) {
        complete(result, null);
    }

    void applyFault(Exception fault) {
        complete(null, fault);
    }

    private void complete(T result, Exception fault) {
        List<IResponder<T>> current;
        synchronized (this) {
            this.result = result;
            this.fault = fault;
            this.done = true;
            // The copy lets the loop below run without the lock while other threads keep adding
            // responders.
            current = new ArrayList<IResponder<T>>(responders);
        }
        for (IResponder<T> responder : current) {
            notifyResponder(responder);
        }
    }

    /**
     * A responder that throws is handed to the handler; without one the Throwable goes on up.
     */
    private void notifyResponder(IResponder<T> responder) {
        try {
            if (fault != null) {
                responder.onFault(fault);
            } else {
                responder.onResult(result);
            }
        } catch (Throwable t) {
            if (uncaughtExceptionHandler == null) {
                // Without a handler the Throwable leaves complete, so responders later in the
                // copied list are not called.
                throw t;
            }
            uncaughtExceptionHandler.uncaughtException(responder, t);
        }
    }
}
