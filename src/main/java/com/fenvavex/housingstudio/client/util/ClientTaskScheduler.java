/*
 * Runs work on Minecraft's client thread and polls conditions once per client tick, reporting each
 * result through a CompletableFuture. Immediate work is handed to the client's executor and
 * completes its future after it runs. Waits become WaitTask objects in a shared list that the
 * end-of-tick callback walks, dropping each task once it yields a value, fails, times out or is
 * cancelled. A menu-operation token is captured when work is scheduled and checked before it runs,
 * so cancelled operations fail their queued work. No wait makes progress until initialize has
 * registered the tick callback.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Runs work on Minecraft's client thread and reports condition progress through
 * futures.
 */
public final class ClientTaskScheduler {

    /**
     * Timeout callers pass for ordinary waits; at Minecraft's normal 20 ticks per second this is
     * about five seconds.
     */
    public static final int DEFAULT_TIMEOUT_TICKS = 100;

    /**
     * compareAndSet lets exactly one caller, even among several threads, register the tick
     * callback.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    private static final AtomicLong TASK_IDS = new AtomicLong();
    /**
     * The monitor of WAIT_TASKS also guards PENDING_WAIT_TASKS and ticking.
     */
    private static final List<WaitTask<?>> WAIT_TASKS = new ArrayList<>();
    /**
     * Holds tasks created while tick is iterating WAIT_TASKS; adding them straight to WAIT_TASKS
     * would break that iterator, because the lock is reentrant and a completing task's dependent
     * stage can call waitForValue on the same thread.
     */
    private static final List<WaitTask<?>> PENDING_WAIT_TASKS = new ArrayList<>();
    private static boolean ticking;

    private ClientTaskScheduler() {
    }

    /** Registers the client tick callback. Calling this more than once is harmless. */
    public static void initialize() {
        // The first call flips false to true and continues; every later call sees true already and
        // returns.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        ClientTickEvents.END_CLIENT_TICK.register(ClientTaskScheduler::tick);
    }

    /** Executes work on the client thread and completes once it has run. */
    public static CompletableFuture<Void> runOnClientThread(Runnable runnable) {
        Minecraft client = Minecraft.getInstance();
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Captured on the calling thread now, so a cancellation between scheduling and execution
        // makes this work fail instead of running.
        MenuOperationGuard.Token operationToken = MenuOperationGuard.capture();
        long taskId = TASK_IDS.incrementAndGet();
        long startedNanos = System.nanoTime();
        DiagnosticLog.event("client_thread_runnable_scheduled", "task_id", taskId);
        client.execute(() -> {
            try {
                MenuOperationGuard.throwIfCancelled(operationToken);
                DiagnosticLog.event("client_thread_runnable_started", "task_id", taskId);
                runnable.run();
                DiagnosticLog.event(
                        "client_thread_runnable_completed",
                        "task_id",
                        taskId,
                        "duration_ms",
                        (System.nanoTime() - startedNanos) / 1_000_000L
                );
                // Throwable is caught below so even an Error completes the future rather than
                // leaving dependent stages waiting forever.
                future.complete(null);
            } catch (Throwable throwable) {
                DiagnosticLog.failure(
                        "client_thread_runnable_failed",
                        throwable,
                        "task_id",
                        taskId,
                        "duration_ms",
                        (System.nanoTime() - startedNanos) / 1_000_000L
                );
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /** Reads or mutates client state on the client thread and returns the result. */
    public static <T> CompletableFuture<T> supplyOnClientThread(Supplier<T> supplier) {
        Minecraft client = Minecraft.getInstance();
        CompletableFuture<T> future = new CompletableFuture<>();
        // Same token capture and failure handling as runOnClientThread, but the supplier's value
        // becomes the future's result.
        MenuOperationGuard.Token operationToken = MenuOperationGuard.capture();
        long taskId = TASK_IDS.incrementAndGet();
        long startedNanos = System.nanoTime();
        DiagnosticLog.event("client_thread_supplier_scheduled", "task_id", taskId);
        client.execute(() -> {
            try {
                MenuOperationGuard.throwIfCancelled(operationToken);
                DiagnosticLog.event("client_thread_supplier_started", "task_id", taskId);
                T value = supplier.get();
                DiagnosticLog.event(
                        "client_thread_supplier_completed",
                        "task_id",
                        taskId,
                        "duration_ms",
                        (System.nanoTime() - startedNanos) / 1_000_000L
                );
                future.complete(value);
            } catch (Throwable throwable) {
                DiagnosticLog.failure(
                        "client_thread_supplier_failed",
                        throwable,
                        "task_id",
                        taskId,
                        "duration_ms",
                        (System.nanoTime() - startedNanos) / 1_000_000L
                );
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    public static CompletableFuture<Void> waitTicks(int ticks) {
        // Counts polls rather than clock time; the array lets the lambda mutate the counter. For
        // waitTicks(2): the first poll makes it 1 and returns false, the second makes it 2 and
        // succeeds. The timeout of targetTicks + 1, here 3, is never reached first. A request of 0
        // or less still waits one tick.
        int targetTicks = Math.max(1, ticks);
        int[] elapsedTicks = {0};
        return waitUntil(
                () -> ++elapsedTicks[0] >= targetTicks,
                targetTicks + 1,
                "wait " + ticks + " ticks"
        );
    }

    public static CompletableFuture<Void> waitUntil(
            BooleanSupplier condition,
            int timeoutTicks,
            String description
    ) {
        // A true condition is turned into a present value so the general polling path can be
        // reused; the Boolean is then discarded.
        return waitForValue(
                () -> condition.getAsBoolean() ? Optional.of(Boolean.TRUE) : Optional.empty(),
                timeoutTicks,
                description
        ).thenApply(ignored -> null);
    }

    public static <T> CompletableFuture<T> waitForValue(
            Supplier<Optional<T>> supplier,
            int timeoutTicks,
            String description
    ) {
        MenuOperationGuard.Token operationToken = MenuOperationGuard.capture();
        try {
            // Checked at once so a wait requested after cancellation fails immediately and never
            // enters the list.
            MenuOperationGuard.throwIfCancelled(operationToken);
        } catch (CancellationException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        // The timeout is clamped to at least 1 so every task is polled at least once before it can
        // time out.
        WaitTask<T> task = new WaitTask<>(
                TASK_IDS.incrementAndGet(),
                supplier,
                Math.max(1, timeoutTicks),
                description,
                operationToken
        );
        DiagnosticLog.event(
                "tick_wait_scheduled",
                "task_id",
                task.id,
                "description",
                description,
                "timeout_ticks",
                task.initialTicks
        );
        synchronized (WAIT_TASKS) {
            // Only the thread running tick can see ticking as true here, because tick holds this
            // lock throughout; any other thread blocks until tick ends and then adds directly. A
            // task parked in the pending list is first polled on the next tick.
            if (ticking) {
                PENDING_WAIT_TASKS.add(task);
            } else {
                WAIT_TASKS.add(task);
            }
        }
        return task.future;
    }

    public static void cancelPendingTasks(String reason) {
        CancellationException cancellation = new CancellationException(reason);
        List<WaitTask<?>> tasksToCancel = new ArrayList<>();
        // The lists are emptied under the lock, but the futures are completed after it is
        // released. Dependent stages that schedule new waits during completion land in the fresh
        // lists and are not cancelled by this call. A call from inside tick() leaves WAIT_TASKS to
        // tick's iterator, which drops the cancelled tasks itself.
        synchronized (WAIT_TASKS) {
            tasksToCancel.addAll(WAIT_TASKS);
            tasksToCancel.addAll(PENDING_WAIT_TASKS);
            if (!ticking) {
                WAIT_TASKS.clear();
            }
            PENDING_WAIT_TASKS.clear();
        }

        int cancelled = 0;
        for (WaitTask<?> task : tasksToCancel) {
            // Tasks whose futures already finished return false, so the logged count covers only
            // waits this call actually ended.
            if (task.cancel(cancellation)) {
                cancelled++;
            }
        }
        DiagnosticLog.event("pending_client_tasks_cancelled", "count", cancelled, "reason", reason);
    }

    /**
     * Called at the end of every client tick; polls each task once in insertion order and removes
     * those whose tick reports they are finished.
     */
    private static void tick(Minecraft client) {
        synchronized (WAIT_TASKS) {
            ticking = true;
            try {
                Iterator<WaitTask<?>> iterator = WAIT_TASKS.iterator();
                while (iterator.hasNext()) {
                    WaitTask<?> task = iterator.next();
                    if (task.tick()) {
                        iterator.remove();
                    }
                }
            } finally {
                // Inside finally so the flag is reset and parked tasks are merged even if polling
                // throws.
                ticking = false;
                if (!PENDING_WAIT_TASKS.isEmpty()) {
                    WAIT_TASKS.addAll(PENDING_WAIT_TASKS);
                    PENDING_WAIT_TASKS.clear();
                }
            }
        }
    }

    /**
     * One polled wait: its supplier is asked each tick for a value until one is present, an
     * exception is thrown, the tick budget runs out or the task is cancelled.
     */
    private static final class WaitTask<T> {
        private final long id;
        private final Supplier<Optional<T>> supplier;
        private final CompletableFuture<T> future = new CompletableFuture<>();
        private final String description;
        private final int initialTicks;
        private final MenuOperationGuard.Token operationToken;
        /**
         * Recorded at construction so the logged durations include the time spent waiting for the
         * first tick.
         */
        private final long startedNanos = System.nanoTime();
        private int ticksRemaining;

        private WaitTask(
                long id,
                Supplier<Optional<T>> supplier,
                int ticksRemaining,
                String description,
                MenuOperationGuard.Token operationToken
        ) {
            this.id = id;
            this.supplier = supplier;
            this.ticksRemaining = ticksRemaining;
            this.initialTicks = ticksRemaining;
            this.description = description;
            this.operationToken = operationToken;
        }

        /**
         * Returns true when the task should leave the list. With a budget of 3 and a condition
         * that never holds, polls one and two drop ticksRemaining to 2 and 1, and poll three drops
         * it to 0 and fails with a timeout reporting 3 elapsed ticks.
         */
        private boolean tick() {
            // A future already completed by cancel is dropped without polling the supplier again.
            if (future.isDone()) {
                return true;
            }
            try {
                // Inside the try so a cancelled operation turns into exceptional completion of
                // this future like any other failure.
                MenuOperationGuard.throwIfCancelled(operationToken);
                Optional<T> value = supplier.get();
                if (value.isPresent()) {
                    // initialTicks - ticksRemaining + 1 gives the current poll number, so success
                    // on the first poll logs 1.
                    DiagnosticLog.event(
                            "tick_wait_completed",
                            "task_id",
                            id,
                            "description",
                            description,
                            "elapsed_ticks",
                            initialTicks - ticksRemaining + 1,
                            "duration_ms",
                            (System.nanoTime() - startedNanos) / 1_000_000L
                    );
                    future.complete(value.get());
                    return true;
                }
            } catch (Throwable throwable) {
                DiagnosticLog.failure(
                        "tick_wait_failed",
                        throwable,
                        "task_id",
                        id,
                        "description",
                        description,
                        "elapsed_ticks",
                        initialTicks - ticksRemaining + 1,
                        "duration_ms",
                        (System.nanoTime() - startedNanos) / 1_000_000L
                );
                future.completeExceptionally(throwable);
                return true;
            }

            // Decremented only after an unsuccessful poll, so a condition first met on the last
            // allowed poll still succeeds.
            ticksRemaining--;
            if (ticksRemaining <= 0) {
                TimeoutException exception = new TimeoutException("Timed out waiting for " + description);
                DiagnosticLog.failure(
                        "tick_wait_timed_out",
                        exception,
                        "task_id",
                        id,
                        "description",
                        description,
                        "elapsed_ticks",
                        initialTicks,
                        "duration_ms",
                        (System.nanoTime() - startedNanos) / 1_000_000L,
                        "client",
                        (Supplier<Object>) DiagnosticLog::describeClient,
                        "menu",
                        (Supplier<Object>) DiagnosticLog::describeMenu
                );
                future.completeExceptionally(exception);
                return true;
            }
            return false;
        }

        /**
         * Returns whether this call ended the task, which cancelPendingTasks uses for its count;
         * the task itself leaves the list on its next tick or when the list is cleared.
         */
        private boolean cancel(CancellationException cancellation) {
            if (future.isDone()) {
                return false;
            }
            future.completeExceptionally(cancellation);
            return true;
        }
    }
}
