/*
 * Collects menu automation steps in a builder and, when run is called, chains them so that each
 * step starts only after the previous step's future completes. Each step's StepAction returns a
 * CompletableFuture that is mostly backed by MenuUtils, ChatUtils, TextInputUtils or
 * ClientTaskScheduler. Before each step starts, it checks MenuOperationGuard, so a cancellation
 * stops the sequence at the next step boundary and not in the middle of an action. Every sequence
 * and step logs start, completion or failure to DiagnosticLog. A failure is rethrown as an
 * IllegalStateException that names the step and the current menu.
 */
package com.fenvavex.housingstudio.client.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Declarative, cancellation-aware wrapper around the asynchronous menu primitives. */
public final class MenuSequence {

    /**
     * Shared by all sequences, so each call to run gets a distinct id in the log, even for the
     * same builder.
     */
    private static final AtomicLong SEQUENCE_IDS = new AtomicLong();

    private final List<Step> steps = new ArrayList<>();
    /**
     * The convenience overloads read this value when the step is added, so it must be set before
     * those steps are added to affect them.
     */
    private int defaultTimeoutTicks = ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS;
    /**
     * Read inside the step lambdas when they run, so a later call still changes the stability
     * window of wait steps added earlier.
     */
    private int stableMenuTicks = MenuUtils.DEFAULT_STABLE_MENU_TICKS;

    private MenuSequence() {
    }

    public static MenuSequence start() {
        return new MenuSequence();
    }

    public MenuSequence defaultTimeoutTicks(int ticks) {
        // Clamped so that a timeout is at least one tick; for example 0 or -5 becomes 1.
        this.defaultTimeoutTicks = Math.max(1, ticks);
        return this;
    }

    public MenuSequence stableMenuTicks(int ticks) {
        // Negative values become 0.
        this.stableMenuTicks = Math.max(0, ticks);
        return this;
    }

    public MenuSequence command(String command) {
        return add("command " + command, () -> ChatUtils.sendCommand(command));
    }

    public MenuSequence message(String message) {
        // The text goes to an anvil name field, to the first line of a sign, or to chat, depending
        // on the screen open when the step runs.
        return add("message", () -> TextInputUtils.enterText(message));
    }

    public MenuSequence closeScreen() {
        return add("close screen", ChatUtils::closeScreen);
    }

    public MenuSequence waitTicks(int ticks) {
        return add("wait " + ticks + " ticks", () -> ClientTaskScheduler.waitTicks(ticks));
    }

    /** Waits for the current or next menu to finish loading, using the default timeout. */
    public MenuSequence waitForMenu() {
        // Delegates to the stable-load wait, not to waitForMenu(int), so the single-argument
        // overload only waits for the menu and does not require stability.
        return waitForMenuLoaded(defaultTimeoutTicks);
    }

    public MenuSequence waitForMenu(int timeoutTicks) {
        // The typed menu result is discarded so that the future fits StepAction's Void signature.
        return add("wait for menu",
                () -> MenuUtils.waitForMenu(timeoutTicks).thenApply(ignored -> null));
    }

    /** Waits for the first item and then requires stability over several ticks. */
    public MenuSequence waitForMenuLoaded(int timeoutTicks) {
        return add("wait for menu loaded",
                () -> MenuUtils.waitForMenuLoaded(stableMenuTicks, timeoutTicks)
                        .thenApply(ignored -> null));
    }

    /** Requires the currently open menu to be replaced and then fill with items. */
    public MenuSequence waitForNewMenu() {
        return waitForNewMenu(defaultTimeoutTicks);
    }

    public MenuSequence waitForNewMenu(int timeoutTicks) {
        return add("wait for new menu",
                () -> MenuUtils.waitForNewMenu(stableMenuTicks, timeoutTicks)
                        .thenApply(ignored -> null));
    }

    public MenuSequence waitForMenuTitle(Predicate<String> titlePredicate) {
        return waitForMenuTitle(titlePredicate, defaultTimeoutTicks);
    }

    public MenuSequence waitForMenuTitle(Predicate<String> titlePredicate, int timeoutTicks) {
        // Null is rejected while the sequence is built, not later when the step runs.
        Objects.requireNonNull(titlePredicate, "titlePredicate");
        return add("wait for menu title",
                () -> MenuUtils.waitForMenuTitle(titlePredicate, timeoutTicks)
                        .thenApply(ignored -> null));
    }

    /** Waits for an item with the given ID to appear in the open menu. */
    public MenuSequence waitForItem(String itemId) {
        return waitForItem(itemId, defaultTimeoutTicks);
    }

    public MenuSequence waitForItem(String itemId, int timeoutTicks) {
        return add("wait for item " + itemId,
                () -> MenuUtils.waitForSlot(itemId, timeoutTicks)
                        .thenApply(ignored -> null));
    }

    public MenuSequence waitForItem(Item item) {
        return waitForItem(item, defaultTimeoutTicks);
    }

    public MenuSequence waitForItem(Item item, int timeoutTicks) {
        return add("wait for item " + item,
                () -> MenuUtils.waitForSlot(item, timeoutTicks).thenApply(ignored -> null));
    }

    public MenuSequence waitForItem(Predicate<ItemStack> predicate) {
        return waitForItem(predicate, defaultTimeoutTicks);
    }

    public MenuSequence waitForItem(Predicate<ItemStack> predicate, int timeoutTicks) {
        Objects.requireNonNull(predicate, "predicate");
        return add("wait for matching item",
                () -> MenuUtils.waitForSlot(predicate, timeoutTicks)
                        .thenApply(ignored -> null));
    }

    /** Clicks the requested slot; the predicate describes the item expected there. */
    public MenuSequence clickSlotMatching(
            int slotId,
            MenuUtils.ClickType clickType,
            Predicate<ItemStack> expectedItem) {
        Objects.requireNonNull(expectedItem, "expectedItem");
        // Only expectedItem is null-checked here; clickType is passed through unchanged.
        return add("click slot " + slotId + " matching the expected item",
                () -> MenuUtils.clickSlotMatching(slotId, clickType, expectedItem));
    }

    public MenuSequence clickProperty(int slotId, String propertyName) {
        // A plain left click; unlike toggleProperty, it does not wait for the control to react.
        return clickSlotMatching(slotId, MenuUtils.ClickType.LEFT,
                ItemPredicates.propertyControl(propertyName));
    }

    public MenuSequence toggleProperty(int slotId, String propertyName) {
        // The step completes only once MenuUtils sees the tooltip of the clicked control change,
        // so the next step sees the toggled state.
        return add("toggle property " + propertyName + " in slot " + slotId,
                () -> MenuUtils.clickSlotAndWaitForTooltipChange(slotId,
                        MenuUtils.ClickType.LEFT,
                        ItemPredicates.propertyControl(propertyName)));
    }

    public MenuSequence selectCyclingProperty(int slotId, String propertyName, String option) {
        Objects.requireNonNull(propertyName, "propertyName");
        Objects.requireNonNull(option, "option");
        // Both names are checked before the step is stored. The property name becomes the item
        // predicate for the slot, and the literal 16 is passed to selectCyclingOption unchanged.
        return add("select cycling property " + propertyName + " as " + option + " in slot "
                        + slotId,
                () -> MenuUtils.selectCyclingOption(slotId, option,
                        16,
                        ItemPredicates.propertyControl(propertyName)));
    }

    public MenuSequence clickPlayerSlot(int playerInventorySlot) {
        return clickPlayerSlot(playerInventorySlot, MenuUtils.ClickType.LEFT);
    }

    public MenuSequence clickPlayerSlot(int playerInventorySlot, MenuUtils.ClickType clickType) {
        return add("click player slot " + playerInventorySlot,
                () -> MenuUtils.clickPlayerInventorySlot(playerInventorySlot, clickType));
    }

    /** Picks up the item in the given player inventory slot for an item selection menu. */
    public MenuSequence clickItemSelectionSlot(int playerInventorySlot) {
        return add("pick up item from player inventory slot " + playerInventorySlot,
                () -> MenuUtils.clickItemSelectionSlot(playerInventorySlot,
                        MenuUtils.ClickType.LEFT));
    }

    public MenuSequence thenRun(Runnable runnable) {
        Objects.requireNonNull(runnable, "runnable");
        // The step finishes when the runnable has run on the client thread, whatever thread run
        // was called from.
        return add("custom runnable", () -> ClientTaskScheduler.runOnClientThread(runnable));
    }

    public MenuSequence thenAsync(StepAction action) {
        // The action is not null-checked; a null action fails when its step starts and is reported
        // through Step.run's catch as a start failure.
        return add("custom async step", action);
    }

    /** Executes all steps sequentially; a cancellation is observed at the next step boundary. */
    public CompletableFuture<Void> run() {
        // The builder can be run more than once; each run gets its own id and start time.
        long sequenceId = SEQUENCE_IDS.incrementAndGet();
        long startedNanos = System.nanoTime();
        DiagnosticLog.event("menu_sequence_started",
                "menu_sequence_id", sequenceId,
                "step_count", steps.size(),
                "steps", steps.stream().map(Step::description).toList(),
                "client", (Supplier<Object>) DiagnosticLog::describeClient,
                "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
        // The seed is already complete, so the first step begins synchronously inside this call on
        // the caller's thread.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        int index = 0;
        // A copy is iterated, so steps added after run has been called are not part of this chain.
        // The logged step count still reads the live list size when each step starts.
        for (Step step : List.copyOf(steps)) {
            int stepIndex = index++;
            // thenCompose skips all later steps once one step fails, so the returned future fails
            // with the first step's error.
            chain = chain.thenCompose(ignored -> step.run(sequenceId, stepIndex, steps.size()));
        }
        // whenComplete only logs. The returned future keeps the chain's own result or failure.
        return chain.whenComplete((ignored, throwable) -> {
            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
            if (throwable == null) {
                DiagnosticLog.event("menu_sequence_completed",
                        "menu_sequence_id", sequenceId,
                        "duration_ms", durationMs,
                        "client", (Supplier<Object>) DiagnosticLog::describeClient,
                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            } else {
                DiagnosticLog.failure("menu_sequence_failed", throwable,
                        "menu_sequence_id", sequenceId,
                        "duration_ms", durationMs,
                        "client", (Supplier<Object>) DiagnosticLog::describeClient,
                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            }
        });
    }

    /** Runs the sequence and then waits for a loaded menu. */
    public CompletableFuture<AbstractContainerMenu> runAndWaitForMenu() {
        // defaultTimeoutTicks is read when the final wait starts, and that wait's menu becomes the
        // result.
        return run().thenCompose(ignored -> MenuUtils.waitForMenuLoaded(stableMenuTicks,
                defaultTimeoutTicks));
    }

    /**
     * Mutates and returns this same builder, so steps run in the order their methods were called.
     */
    private MenuSequence add(String description, StepAction action) {
        steps.add(new Step(description, action));
        return this;
    }

    public MenuSequence clickItemByName(String name) {
        Objects.requireNonNull(name, "name");
        return add("click item by name: " + name, () -> MenuUtils.clickFirstItemByName(name));
    }

    @FunctionalInterface
    public interface StepAction {
        CompletableFuture<Void> run();
    }

    /**
     * Pairs a log description with its action and wraps the action with the guard check, timing,
     * logging and error wrapping.
     */
    private record Step(String description, StepAction action) {

        private CompletableFuture<Void> run(long sequenceId, int stepIndex, int stepCount) {
            long startedNanos = System.nanoTime();
            DiagnosticLog.event("menu_sequence_step_started",
                    "menu_sequence_id", sequenceId,
                    "step_index", stepIndex,
                    "step_count", stepCount,
                    "description", description,
                    "client", (Supplier<Object>) DiagnosticLog::describeClient,
                    "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            try {
                // A cancelled active token throws here, before the action starts. The catch below
                // turns this into a failed future, so no later step runs.
                MenuOperationGuard.throwIfCurrentCancelled();
                // On failure, the future is replaced by an IllegalStateException that carries the
                // step description, the root cause message and MenuUtils.describeCurrentMenu, with
                // the original throwable as its cause.
                return action.run()
                        .whenComplete((ignored, throwable) -> {
                            long durationMs = TimeUnit.NANOSECONDS.toMillis(
                                    System.nanoTime() - startedNanos);
                            if (throwable == null) {
                                DiagnosticLog.event("menu_sequence_step_completed",
                                        "menu_sequence_id", sequenceId,
                                        "step_index", stepIndex,
                                        "description", description,
                                        "duration_ms", durationMs,
                                        "client", (Supplier<Object>) DiagnosticLog::describeClient,
                                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
                            } else {
                                DiagnosticLog.failure("menu_sequence_step_action_failed",
                                        throwable,
                                        "menu_sequence_id", sequenceId,
                                        "step_index", stepIndex,
                                        "description", description,
                                        "duration_ms", durationMs,
                                        "client", (Supplier<Object>) DiagnosticLog::describeClient,
                                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
                            }
                        })
                        .exceptionallyCompose(throwable -> CompletableFuture.failedFuture(
                                new IllegalStateException("Sequence step failed: " + description
                                        + ". Cause: " + rootCauseMessage(throwable) + ". "
                                        + MenuUtils.describeCurrentMenu(), throwable)));
            } catch (Throwable throwable) {
                // Covers the cancellation check and any exception thrown synchronously by
                // action.run before it returns a future.
                DiagnosticLog.failure("menu_sequence_step_start_failed", throwable,
                        "menu_sequence_id", sequenceId,
                        "step_index", stepIndex,
                        "description", description,
                        "client", (Supplier<Object>) DiagnosticLog::describeClient,
                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
                return CompletableFuture.failedFuture(
                        new IllegalStateException("Failed to start sequence step: " + description
                                + ". Cause: " + rootCauseMessage(throwable) + ". "
                                + MenuUtils.describeCurrentMenu(), throwable));
            }
        }

        /**
         * Follows getCause to the deepest cause and stops at a cause that refers to itself. For
         * example, an IllegalStateException wrapping CancellationException("stop") gives "stop"; a
         * null or blank message gives the class's simple name instead.
         */
        private static String rootCauseMessage(Throwable throwable) {
            Throwable current = throwable;
            while (current.getCause() != null && current.getCause() != current)
                current = current.getCause();
            String message = current.getMessage();
            return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
        }
    }
}
