package com.fenvavex.housingstudio.client.util;

import java.util.HashMap;
import java.util.Map;

/** Per-key fixed-window message budget with an emitted count of the messages held back. */
public final class RepeatLimiter {
    private static final int MAX_KEYS = 500;

    private final int allowedPerWindow;
    private final long windowNanos;
    private final Map<String, Window> windows = new HashMap<>();

    /** A new key, or a key whose window has expired, begins in its first allowed message. */
    public RepeatLimiter(final int allowedPerWindow, final long windowNanos) {
        if (allowedPerWindow < 1)
            throw new IllegalArgumentException("At least one message per window must be allowed");
        if (windowNanos < 1)
            throw new IllegalArgumentException("A window must last some time");
        this.allowedPerWindow = allowedPerWindow;
        this.windowNanos = windowNanos;
    }

    /**
     * Returns the number of messages omitted from the last window, or -1 when this one is omitted.
     */
    public synchronized int admit(String key, long nowNanos) {
        Window window = windows.get(key);
        if (window == null) {
            // A transient stream of unique messages cannot grow the map forever. Starting again
            // gives a fresh budget and only weakens suppression after an unusual flood.
            if (windows.size() >= MAX_KEYS) windows.clear();
            // A new key's window starts with this message already counted as admitted.
            windows.put(key, new Window(nowNanos));
            return 0;
        }
        int heldBack = 0;
        // Comparing a difference works across System.nanoTime wraparound. A window expires only
        // when a call arrives, and the held-back count from the old window is returned on that
        // first call.
        if (nowNanos - window.startedNanos >= windowNanos) {
            heldBack = window.heldBack;
            window.startedNanos = nowNanos;
            window.admitted = 0;
            window.heldBack = 0;
        }
        // With five allowed, calls one to five return 0 and calls six to eight return -1. The
        // first call after the window ends returns 3.
        if (window.admitted < allowedPerWindow) {
            window.admitted++;
            return heldBack;
        }
        window.heldBack++;
        return -1;
    }

    private static final class Window {
        private long startedNanos;
        private int admitted = 1;
        private int heldBack;

        private Window(long startedNanos) {
            this.startedNanos = startedNanos;
        }
    }
}
