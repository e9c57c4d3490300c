package com.fenvavex.housingstudio.client.util;

/** Enforces a minimum gap between automated actions of one kind. */
public final class Cooldown {
    public static final long COMMAND_GAP_MILLIS = 1_000L;
    public static final long ITEM_SPAWN_GAP_MILLIS = 2_500L;

    private final long minGapNanos;
    /**
     * Tracks "never sent" separately, because any long, including 0, is a valid nanoTime reading.
     */
    private boolean sentAny;
    private long lastSentNanos;

    public Cooldown(long minGapMillis) {
        if (minGapMillis < 0) {
            throw new IllegalArgumentException("The gap between actions cannot be negative");
        }
        // Example: 2,500 ms becomes 2,500,000,000 ns.
        minGapNanos = minGapMillis * 1_000_000L;
    }

    /**
     * Remaining wait rounded up so it is never shorter than the remaining gap.
     */
    public synchronized long remainingMillis(long nowNanos) {
        if (!sentAny) {
            return 0;
        }

        // The subtraction stays correct across nanoTime wraparound. Example: with a 1,000 ms gap
        // and 400,000,500 ns elapsed, 599,999,500 ns remain, which reports as 600 ms.
        long remainingNanos = minGapNanos - (nowNanos - lastSentNanos);
        return remainingNanos <= 0 ? 0 : (remainingNanos + 999_999L) / 1_000_000L;
    }

    /**
     * Callers must pass readings from the same clock they later pass to remainingMillis, here
     * System.nanoTime().
     */
    public synchronized void recordSent(long nowNanos) {
        sentAny = true;
        lastSentNanos = nowNanos;
    }
}
