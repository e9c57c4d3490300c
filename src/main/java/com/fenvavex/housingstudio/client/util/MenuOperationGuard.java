/*
 * Holds one process-wide active token so that a running menu operation can be cancelled from
 * elsewhere and the cancellation seen at check points. begin installs a new token and end clears
 * it; both are synchronized, while the other methods read the volatile field without locking.
 * cancelCurrent flags whichever token is active, and throwIfCurrentCancelled or throwIfCancelled
 * turn that flag into a CancellationException. A caller can capture a token to keep checking it
 * after a later begin has replaced it.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Process-wide generation token for operations which must be abandoned together. */
public final class MenuOperationGuard {

    /**
     * Token ids rise by one on each begin and are used only to tell tokens apart in the diagnostic
     * log.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Volatile so capture and the check methods see the latest token without taking the class
     * lock.
     */
    private static volatile Token activeToken;

    private MenuOperationGuard() {
    }

    /**
     * Replaces any active token without cancelling it, so code still holding the old token from
     * capture sees only that token's own flag.
     */
    public static synchronized void begin(String requestId) {
        activeToken = new Token(IDS.incrementAndGet(), requestId);
        DiagnosticLog.event("menu_operation_guard_started",
                "operation_token", activeToken.id,
                "request_id", requestId);
    }

    /**
     * Calling end with no active token clears nothing and logs nothing.
     */
    public static synchronized void end() {
        Token token = activeToken;
        activeToken = null;
        if (token != null)
            DiagnosticLog.event("menu_operation_guard_ended",
                    "operation_token", token.id,
                    "request_id", token.requestId,
                    "cancelled", token.cancelled.get());
    }

    public static Token capture() {
        return activeToken;
    }

    /**
     * Returns true only for the call that flips the flag; a second call on the same token, or a
     * call with no active token, returns false and does not overwrite the reason.
     */
    public static boolean cancelCurrent(String reason) {
        Token token = activeToken;
        if (token == null || !token.cancelled.compareAndSet(false, true)) return false;
        token.reason = reason;
        DiagnosticLog.event("menu_operation_guard_cancelled",
                "operation_token", token.id,
                "request_id", token.requestId,
                "reason", reason);
        return true;
    }

    public static void throwIfCurrentCancelled() {
        throwIfCancelled(activeToken);
    }

    /**
     * A null token is never cancelled. A cancelled token without a reason throws the generic
     * message.
     */
    public static void throwIfCancelled(Token token) {
        if (token != null && token.cancelled.get())
            throw new CancellationException(token.reason == null
                    ? "The HousingStudio operation was cancelled" : token.reason);
    }

    public static final class Token {

        private final long id;
        private final String requestId;
        /**
         * Set at most once, by cancelCurrent's compare-and-set.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private volatile String reason;

        private Token(long id, String requestId) {
            this.id = id;
            this.requestId = requestId;
        }
    }
}
