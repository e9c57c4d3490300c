package com.fenvavex.housingstudio.client.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Bounds console warnings and errors to five per logger and message every ten minutes.
 *
 * <p>Info and debug output is discarded. The key is the logger name and the unformatted message,
 * so different messages each get their own budget.
 */
public final class ModLog {
    private static final int REPEATS_PER_WINDOW = 5;
    private static final long WINDOW_NANOS = TimeUnit.MINUTES.toNanos(10);
    private static final RepeatLimiter LIMITER =
            new RepeatLimiter(REPEATS_PER_WINDOW, WINDOW_NANOS);

    private ModLog() {}

    /**
     * Info output is dropped without being logged or counted against any budget.
     */
    public static void info(Logger logger, String message, Object... arguments) {
        // Intentionally discarded.
    }

    public static void debug(Logger logger, String message, Object... arguments) {
        // Intentionally discarded.
    }

    public static void warn(Logger logger, String message, Object... arguments) {
        if (admit(logger, message)) logger.warn(message, arguments);
    }

    public static void error(Logger logger, String message, Object... arguments) {
        if (admit(logger, message)) logger.error(message, arguments);
    }

    private static boolean admit(Logger logger, String message) {
        // The key ignores the arguments. One message template with different arguments shares a
        // single budget.
        int heldBack = LIMITER.admit(logger.getName() + '|' + message, System.nanoTime());
        if (heldBack < 0) return false;
        // The count of held-back messages is logged directly, so it never uses up the budget
        // itself. It appears only when the next message for the same key is admitted.
        if (heldBack > 0)
            logger.warn("{} more of the next message were left out of this log; "
                    + "they came too often.", heldBack);
        return true;
    }
}
