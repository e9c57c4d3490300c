/*
 * Applies a list of JSON house changes to a live game server by typing its chat commands and
 * clicking its inventory menus from the client. Every change is checked first: unique ids,
 * operation and target pairs, action kinds and per-event rules. Next, any functions and menus that
 * create operations need are made to exist. Then the changes run one at a time through
 * importActionThread, each starting only after the previous future completes. Most action paths
 * open an action menu, delete its actions from slot 10 and add each new action through the Add
 * Action control in slot 50, and the result records applied, failed and untouched change ids.
 */
package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.exporting.ExportingHandler;
import com.fenvavex.housingstudio.client.util.ChatUtils;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.CommandMenus;
import com.fenvavex.housingstudio.client.util.FunctionMenus;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.fenvavex.housingstudio.client.util.TextInputUtils;
import com.fenvavex.housingstudio.mixin.client.AnvilScreenAccessor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ImportingHandler {
    /**
     * Shared client instance; read only by applyFunctionAutomaticExecution to find the screen that
     * is currently shown.
     */
    private static final Minecraft client = Minecraft.getInstance();
    /**
     * Matched in lower case with contains, so a chat line with extra text around this phrase still
     * counts as a missing function.
     */
    private static final String FUNCTION_NOT_FOUND_MESSAGE = "could not find a function with that name!";
    /**
     * Checked together with the function phrase by isCommandNotFoundMessage, also in lower case
     * and by substring.
     */
    private static final String COMMAND_NOT_FOUND_MESSAGE = "could not find a command with that name!";
    /**
     * Ticks waited after clicking Automatic Execution before the client-thread step checks that an
     * anvil screen with a name field is showing.
     */
    private static final int AUTOMATIC_EXECUTION_ANVIL_SETTLE_TICKS = 30;
    /**
     * Ticks waited after clicking Required Group Priority before the number is typed into the
     * prompt.
     */
    private static final int COMMAND_PROMPT_SETTLE_TICKS = 5;
    /**
     * Container slot that must hold the Add Action control; requireOpenActionMenu uses it to
     * recognise an action menu, and importReplacementAction clicks it to add each action.
     */
    private static final int ADD_ACTION_SLOT = 50;
    /**
     * Lower-case operations that validateInstruction hands to MenuImporting for checking and
     * importActionThread hands to MenuImporting for applying.
     */
    private static final Set<String> MENU_OPERATIONS = Set.of(
            "create_menu",
            "update_menu",
            "rename_menu",
            "delete_menu");
    /**
     * Lower-case basic action names that validateReplacements accepts. importReplacementAction's
     * switch has a case for each one; a name accepted here but missing from that switch would pass
     * validation and then fail there with Unsupported action.
     */
    private static final Set<String> SUPPORTED_BASIC_ACTIONS = Set.of(
            "change player's group",
            "kill player",
            "full heal",
            "change max health",
            "send to lobby",
            "reset inventory",
            "give item",
            "remove item",
            "apply potion effect",
            "clear all potion effects",
            "teleport player",
            "set compass target",
            "parkour checkpoint",
            "fail parkour",
            "display title",
            "display action bar",
            "send a chat message",
            "play sound",
            "open menu",
            "change variable",
            "trigger function",
            "pause execution",
            "set gamemode",
            "change health",
            "change hunger level",
            "set player team",
            "set player weather",
            "toggle nametag display",
            "apply inventory layout",
            "enchant held item",
            "drop item",
            "change velocity",
            "launch to target",
            "display menu",
            "use/remove held item",
            "give experience levels",
            "set player time",
            "exit",
            "random action",
            "cancel event",
            "close menu");

    /**
     * Outcome of importChanges: applied ids in order, the single id whose import failed (null when
     * nothing ran), ids never attempted, and the exception that stopped the run.
     */
    public record ImportResult(
            List<String> appliedChangeIds,
            String failedChangeId,
            List<String> remainingChangeIds,
            Throwable failure) {
        /**
         * An empty change list also counts as a success, because all three checks hold when
         * nothing was prepared or applied.
         */
        public boolean success() {
            return failure == null && failedChangeId == null && remainingChangeIds.isEmpty();
        }
    }

    /**
     * A change id paired with its raw JSON instructions, after validation has accepted both.
     */
    private record PreparedChange(String id, JsonObject instructions) {}

    /**
     * Stops at the first bad entry by throwing. Ids are trimmed by requiredString, so "a" and " a
     * " clash as Duplicate change_id: a. Unlike importChanges, this also walks the nested
     * structure with validateActionStructure before validateInstruction.
     */
    public static void validateChanges(JsonArray changes) {
        Set<String> ids = new HashSet<>();
        for (JsonElement element : changes) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("Every change must be an object");
            JsonObject change = element.getAsJsonObject();
            String id = requiredString(change, "change_id");
            if (!ids.add(id)) throw new IllegalArgumentException("Duplicate change_id: " + id);
            validateActionStructure(change);
            validateInstruction(change);
        }
    }

    /**
     * Recursive shape check: arrays recurse into each child; objects must keep each known list key
     * as an array of objects and properties as an object of scalars. The item property is the
     * exception and may hold a string or an object.
     */
    private static void validateActionStructure(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) validateActionStructure(child);
            return;
        }
        // Strings, numbers, booleans and JSON null pass here without any checks.
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        // These keys are checked at every depth, so a conditional's ifActions inside a change's
        // actions is validated in turn, and so are that branch's own conditions.
        for (String key : List.of("actions", "replacement_actions", "full_replacement_actions", "conditions", "ifActions", "elseActions", "slots")) {
            if (!object.has(key)) continue;
            if (!object.get(key).isJsonArray()) throw new IllegalArgumentException(key + " must be an array");
            for (JsonElement child : object.getAsJsonArray(key)) {
                if (!child.isJsonObject()) throw new IllegalArgumentException(key + " entries must be objects");
                validateActionStructure(child);
            }
        }
        if (object.has("properties")) {
            if (!object.get("properties").isJsonObject()) throw new IllegalArgumentException("properties must be an object");
            for (Map.Entry<String, JsonElement> property : object.getAsJsonObject("properties").entrySet()) {
                JsonElement value = property.getValue();
                // The item key is matched case-insensitively. It may be an SNBT string, or an
                // object that must carry a non-blank nbt string; an object without nbt gets the
                // export_item hint.
                if (property.getKey().equalsIgnoreCase("item")) {
                    if (!value.isJsonObject()
                            && !(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())) {
                        throw new IllegalArgumentException("item must be an artifact or SNBT string");
                    }
                    if (value.isJsonObject()
                            && optionalString(value.getAsJsonObject(), "nbt") == null) {
                        throw new IllegalArgumentException("An item in this change has no data from Minecraft. Make the item in game, hold it and run /housingstudio export_item, then pick it in the action again.");
                    }
                } else if (!value.isJsonPrimitive()) {
                    throw new IllegalArgumentException("Property '" + property.getKey() + "' must be a scalar");
                }
            }
        }
    }

    /**
     * Runs in two phases: a synchronous pass that validates and prepares every change, then
     * asynchronous game work. No menu is touched unless every change passes the first phase.
     */
    public static CompletableFuture<ImportResult> importChanges(JsonArray changes) {
        // Progress is reported as 0 of the total before validation, so a failing run still shows
        // the full count.
        SyncStatusReporter.progress("changes", 0, changes.size(), "Preparing house changes");
        List<PreparedChange> prepared = new ArrayList<>();
        Set<String> changeIds = new HashSet<>();
        try {
            for (int index = 0; index < changes.size(); index++) {
                JsonElement element = changes.get(index);
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException("Import change " + (index + 1) + " must be an object");
                }
                JsonObject instructions = element.getAsJsonObject();
                String changeId = requiredString(instructions, "change_id");
                if (!changeIds.add(changeId)) throw new IllegalArgumentException("Duplicate change_id: " + changeId);
                validateInstruction(instructions);
                prepared.add(new PreparedChange(changeId, instructions));
            }
        } catch (RuntimeException exception) {
            List<String> knownIds = new ArrayList<>();
            for (int index = 0; index < changes.size(); index++) {
                JsonElement element = changes.get(index);
                if (element.isJsonObject()) {
                    String id = optionalString(element.getAsJsonObject(), "change_id");
                    if (id != null) knownIds.add(id);
                }
            }
            return CompletableFuture.completedFuture(new ImportResult(
                    List.of(), null, knownIds, exception));
        }

        // Completed by the callbacks below instead of returning the chain directly, so a failed
        // game step is reported as a normally completed ImportResult carrying the throwable.
        CompletableFuture<ImportResult> result = new CompletableFuture<>();
        ensureNewTargetsExist(prepared).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                // If making new functions or menus fails, no change has been applied yet, so every
                // prepared id is listed as remaining and none as failed.
                result.complete(new ImportResult(
                        List.of(), null, prepared.stream().map(PreparedChange::id).toList(), throwable));
                return;
            }
            // Starts the sequential apply at index 0; the mutable list grows as each change
            // succeeds.
            applyPreparedChanges(prepared, 0, new ArrayList<>(), result);
        });
        return result;
    }

    /**
     * Functions are handled before menus, and menus start only after the function step succeeds; a
     * function failure skips the menu step.
     */
    private static CompletableFuture<Void> ensureNewTargetsExist(List<PreparedChange> changes) {
        return ensureNewFunctionsExist(changes)
                .thenCompose(ignored -> ensureNewMenusExist(changes));
    }

    /**
     * Collects create_menu target names in first-seen order, with repeats merged by the set.
     * MenuImporting is called even when the set is empty.
     */
    private static CompletableFuture<Void> ensureNewMenusExist(List<PreparedChange> changes) {
        Set<String> names = new LinkedHashSet<>();
        for (PreparedChange change : changes) {
            String operation = optionalString(change.instructions(), "operation");
            if (operation != null && operation.equalsIgnoreCase("create_menu")) {
                names.add(requiredString(change.instructions().getAsJsonObject("target"), "name"));
            }
        }
        return MenuImporting.ensureMenusExist(names);
    }

    /**
     * Works like the menu step but returns at once when no create_function change exists, so no
     * status stage or log line is sent.
     */
    private static CompletableFuture<Void> ensureNewFunctionsExist(List<PreparedChange> changes) {
        Set<String> names = new LinkedHashSet<>();
        for (PreparedChange change : changes) {
            JsonObject instructions = change.instructions();
            String operation = optionalString(instructions, "operation");
            if (operation != null && operation.equalsIgnoreCase("create_function")) {
                names.add(requiredString(instructions.getAsJsonObject("target"), "name"));
            }
        }
        if (names.isEmpty()) return CompletableFuture.completedFuture(null);

        SyncStatusReporter.stage("preparing_functions");
        SyncStatusReporter.log("Checking " + names.size() + " new function"
                + (names.size() == 1 ? "" : "s"));
        // Names are handled one by one. ChatUtils.ensureNoScreenOpen runs after each, since
        // opening or creating leaves that function's action menu open. When createFunction later
        // runs for the same change, the function already exists and it logs that it is replacing
        // the existing actions.
        return runSequentially(names, name -> openOrCreateFunction(name)
                .thenAccept(existing -> SyncStatusReporter.log(existing
                        ? "Function already exists: " + name
                        : "Created function: " + name))
                .thenCompose(ignored -> ChatUtils.ensureNoScreenOpen()));
    }

    /**
     * Applies changes recursively from index onward and stops at the first failure. The next
     * change starts only inside the previous change's completion callback.
     */
    private static void applyPreparedChanges(
            List<PreparedChange> changes,
            int index,
            List<String> applied,
            CompletableFuture<ImportResult> result
    ) {
        // Past the last index, every change succeeded; applied is copied so later changes to the
        // list cannot affect the result.
        if (index >= changes.size()) {
            result.complete(new ImportResult(List.copyOf(applied), null, List.of(), null));
            return;
        }
        PreparedChange change = changes.get(index);
        importActionThread(change.instructions()).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                // Only ids after the failed one are remaining. With four changes and a failure at
                // index 2, applied is [c0, c1], failed is c2 and remaining is [c3].
                List<String> remaining = changes.subList(index + 1, changes.size()).stream()
                        .map(PreparedChange::id).toList();
                result.complete(new ImportResult(List.copyOf(applied), change.id(), remaining, throwable));
                return;
            }
            applied.add(change.id());
            // Progress counts are one-based. After index 0 succeeds with three changes, it reports
            // 1 of 3.
            SyncStatusReporter.progress("changes", index + 1, changes.size(),
                    "Applied house change " + (index + 1) + " of " + changes.size());
            applyPreparedChanges(changes, index + 1, applied, result);
        });
    }

    /**
     * Operation defaults to replace_actions and is lower-cased. target must be an object with
     * non-blank type and name, even for operations that check neither of them later.
     */
    private static void validateInstruction(JsonObject instructions) {
        String operation = instructions.has("operation")
                ? requiredString(instructions, "operation").toLowerCase(Locale.ROOT)
                : "replace_actions";
        if (!instructions.has("target") || !instructions.get("target").isJsonObject()) {
            throw new IllegalArgumentException("House change is missing object field 'target'");
        }
        JsonObject target = instructions.getAsJsonObject("target");
        String targetType = requiredString(target, "type").toLowerCase(Locale.ROOT);
        String targetName = requiredString(target, "name");
        // create_function needs an actions array, checked at top level with no event name, so
        // Cancel Event is rejected there. Metadata is optional, because creating is true.
        if (operation.equals("create_function")) {
            if (!targetType.equals("function")) throw new IllegalArgumentException("create_function may only target a function");
            if (!instructions.has("actions") || !instructions.get("actions").isJsonArray()) {
                throw new IllegalArgumentException("Function creation is missing actions");
            }
            validateReplacements(instructions.getAsJsonArray("actions"));
            validateEventRules(instructions.getAsJsonArray("actions"), null);
            validateFunctionMetadata(instructions, true);
            return;
        }
        // delete_function only needs the target to be a function; the name is not checked beyond
        // being non-blank.
        if (operation.equals("delete_function")) {
            if (!targetType.equals("function")) throw new IllegalArgumentException("delete_function may only target a function");
            return;
        }
        // update_function with creating false must carry at least one of new_name, icon or
        // automatic_execution_ticks.
        if (operation.equals("update_function")) {
            if (!targetType.equals("function")) throw new IllegalArgumentException("update_function may only target a function");
            validateFunctionMetadata(instructions, false);
            return;
        }
        // Command names are checked after CommandMenus.normalizeName for every command operation,
        // so the same rules hold for create, update, delete and replace.
        if (operation.equals("create_command")) {
            if (!targetType.equals("command")) throw new IllegalArgumentException("create_command may only target a command");
            validateCommandName(targetName);
            if (!instructions.has("actions") || !instructions.get("actions").isJsonArray()) {
                throw new IllegalArgumentException("Command creation is missing actions");
            }
            validateReplacements(instructions.getAsJsonArray("actions"));
            validateEventRules(instructions.getAsJsonArray("actions"), null);
            validateCommandMetadata(instructions, true);
            return;
        }
        if (operation.equals("delete_command")) {
            if (!targetType.equals("command")) throw new IllegalArgumentException("delete_command may only target a command");
            validateCommandName(targetName);
            return;
        }
        if (operation.equals("delete_region")) {
            if (!targetType.equals("region")) throw new IllegalArgumentException("delete_region may only target a region");
            return;
        }
        if (operation.equals("update_command")) {
            if (!targetType.equals("command")) throw new IllegalArgumentException("update_command may only target a command");
            validateCommandName(targetName);
            validateCommandMetadata(instructions, false);
            return;
        }
        // Menu operations still pass the target type and name checks above before MenuImporting
        // validates the rest.
        if (MENU_OPERATIONS.contains(operation)) {
            MenuImporting.validateMenuChange(operation, instructions);
            return;
        }
        if (!operation.equals("replace_actions")) {
            throw new IllegalArgumentException("Unsupported house change operation: " + operation);
        }

        // replace_actions needs a thread name, and each target type allows only its own threads:
        // two click threads for NPCs, entry or exit for regions, and actions for functions,
        // commands and events.
        String thread = requiredString(instructions, "thread").toLowerCase(Locale.ROOT);
        if (targetType.equals("npc")) {
            if (!thread.equals("left_click_actions") && !thread.equals("right_click_actions")) {
                throw new IllegalArgumentException("NPC changes must target left_click_actions or right_click_actions");
            }
            // Called only so that a bad occurrence throws now; importActionThread reads the value
            // again when it runs the change.
            ActionSemantics.occurrence(instructions.getAsJsonObject("target"));
        } else if (targetType.equals("region")) {
            if (!thread.equals("entry_actions") && !thread.equals("exit_actions")) {
                throw new IllegalArgumentException("Region changes must target entry_actions or exit_actions");
            }
        } else if (targetType.equals("function") || targetType.equals("command") || targetType.equals("event")) {
            if (!thread.equals("actions")) throw new IllegalArgumentException(targetType + " changes must target the actions thread");
            if (targetType.equals("command")) validateCommandName(targetName);
        } else {
            throw new IllegalArgumentException("Unsupported house change target type: " + targetType);
        }

        // Only event targets pass their name on, so Cancel Event and event-only conditions are
        // checked against that event. Every other target is checked as if it had no event.
        JsonArray actions = ActionSemantics.threadToWrite(instructions);
        validateReplacements(actions);
        validateEventRules(actions, targetType.equals("event") ? targetName : null);
    }

    /**
     * Sends one change to the routine for its operation and returns that routine's future. It
     * relies on validateInstruction having accepted the change, which importChanges ensures; most
     * branches here do not check the target type again.
     */
    public static CompletableFuture<Void> importActionThread(JsonObject instructions) {
        String operation = instructions.has("operation")
                ? instructions.get("operation").getAsString().trim().toLowerCase(Locale.ROOT)
                : "replace_actions";

        if (operation.equals("create_function")) {
            return createFunction(requiredString(instructions.getAsJsonObject("target"), "name"),
                    instructions.getAsJsonArray("actions"), instructions);
        }
        if (operation.equals("delete_function")) {
            return deleteFunction(requiredString(instructions.getAsJsonObject("target"), "name"));
        }
        if (operation.equals("update_function")) {
            return updateFunction(requiredString(instructions.getAsJsonObject("target"), "name"), instructions);
        }
        if (operation.equals("create_command")) {
            return createCommand(requiredString(instructions.getAsJsonObject("target"), "name"),
                    instructions.getAsJsonArray("actions"), instructions);
        }
        if (operation.equals("delete_command")) {
            return deleteCommand(requiredString(instructions.getAsJsonObject("target"), "name"));
        }
        if (operation.equals("delete_region")) {
            return deleteRegion(requiredString(instructions.getAsJsonObject("target"), "name"));
        }
        if (operation.equals("update_command")) {
            return updateCommand(requiredString(instructions.getAsJsonObject("target"), "name"), instructions);
        }
        // The nested branches cover all four MENU_OPERATIONS, so a menu operation always returns
        // inside this block.
        if (MENU_OPERATIONS.contains(operation)) {
            if (operation.equals("create_menu") || operation.equals("update_menu")) {
                return MenuImporting.applyMenu(instructions);
            } else if (operation.equals("rename_menu")) {
                return MenuImporting.renameMenu(
                        requiredString(instructions.getAsJsonObject("target"), "name"),
                        requiredString(instructions, "new_name")
                );
            } else if (operation.equals("delete_menu")) {
                return MenuImporting.deleteMenu(
                        requiredString(instructions.getAsJsonObject("target"), "name")
                );
            }
        }
        // Unknown operations become a failed future rather than a thrown exception, matching the
        // other failure paths.
        if (!operation.equals("replace_actions")) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Unsupported house change operation: " + operation
            ));
        }

        // Without a target, replace_actions falls through to the Invalid instructions failure
        // below.
        if (instructions.has("target")) {
            String type = requiredString(instructions.getAsJsonObject("target"), "type").toLowerCase(Locale.ROOT);
            String name = instructions.get("target").getAsJsonObject().get("name").getAsString();

            JsonArray actions;
            // threadToWrite may throw; the exception is turned into a failed future so callers
            // only ever see failures through the returned future.
            try {
                actions = ActionSemantics.threadToWrite(instructions);
            } catch (RuntimeException exception) {
                return CompletableFuture.failedFuture(exception);
            }

            SyncStatusReporter.stage("opening_target");
            SyncStatusReporter.log("Opening " + type + ": " + name);
            // An unexpected target type matches none of these branches and ends in the Invalid
            // instructions failure.
            if (type.equals("function")) return importFunction(name, actions);
            if (type.equals("command")) return importCommand(name, actions);
            if (type.equals("event")) return importEvent(name, actions);
            if (type.equals("npc")) {
                // Any thread other than left_click_actions, ignoring case, is treated as right
                // click; validation has already limited it to the two click threads.
                boolean isLeftClick = instructions.get("thread").getAsString().equalsIgnoreCase("left_click_actions");
                int occurrence = ActionSemantics.occurrence(instructions.getAsJsonObject("target"));
                return importNPC(name, occurrence, actions, isLeftClick);
            }
            if (type.equals("region")) {
                boolean isEntry = instructions.get("thread").getAsString().equalsIgnoreCase("entry_actions");
                return importRegion(name, actions, isEntry);
            }
        }
        return CompletableFuture.failedFuture(new IllegalArgumentException(
                "Invalid instructions: " + instructions
        ));
    }

    /**
     * Checks the actions, opens or creates the function, clears its actions, adds the new ones,
     * then applies metadata. hasFunctionMetadataChanges is called with creating false, so any
     * present new_name, icon or automatic_execution_ticks key triggers updateFunction, which then
     * skips values already in place.
     */
    public static CompletableFuture<Void> createFunction(
            String functionName,
            JsonArray actions,
            JsonObject metadata
    ) {
        try {
            validateReplacements(actions);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        SyncStatusReporter.stage("opening_function");
        SyncStatusReporter.log("Opening function if it already exists: " + functionName);
        return openOrCreateFunction(functionName)
                .thenCompose(existing -> countOpenActions().thenCompose(actionCount -> {
                    if (existing) {
                        SyncStatusReporter.log("Function already exists; replacing all "
                                + actionCount + " existing actions: " + functionName);
                    }
                    SyncStatusReporter.stage("deleting_actions");
                    // Slot 10 is the first action slot; the delete loop stops once that slot is
                    // empty or shows No Actions!.
                    return deleteActionsFrom(10);
                }))
                .thenRun(() -> SyncStatusReporter.stage("importing_actions"))
                .thenCompose(ignored -> importActionsIntoOpenMenu(actions))
                .thenCompose(ignored -> hasFunctionMetadataChanges(metadata, false)
                        ? updateFunction(functionName, metadata)
                        : CompletableFuture.completedFuture(null));
    }

    /**
     * Same sequence as createFunction, with the command name normalized once and reused for
     * opening, logging and the metadata update.
     */
    public static CompletableFuture<Void> createCommand(
            String commandName,
            JsonArray actions,
            JsonObject metadata
    ) {
        try {
            validateReplacements(actions);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        String name = CommandMenus.normalizeName(commandName);
        SyncStatusReporter.stage("opening_command");
        SyncStatusReporter.log("Opening command if it already exists: /" + name);
        return openOrCreateCommand(name)
                .thenCompose(existing -> countOpenActions().thenCompose(actionCount -> {
                    if (existing) {
                        SyncStatusReporter.log("Command already exists; replacing all "
                                + actionCount + " existing actions: /" + name);
                    }
                    SyncStatusReporter.stage("deleting_actions");
                    return deleteActionsFrom(10);
                }))
                .thenRun(() -> SyncStatusReporter.stage("importing_actions"))
                .thenCompose(ignored -> importActionsIntoOpenMenu(actions))
                .thenCompose(ignored -> hasCommandMetadataChanges(metadata, false)
                        ? updateCommand(name, metadata)
                        : CompletableFuture.completedFuture(null));
    }

    /**
     * Completes with true when the command existed and false when it had to be created. In both
     * cases its action menu is left open for the caller.
     */
    private static CompletableFuture<Boolean> openOrCreateCommand(String commandName) {
        return openCommandIfPresent(commandName)
                .thenCompose(existing -> {
                    if (existing) {
                        return CompletableFuture.completedFuture(true);
                    }
                    SyncStatusReporter.stage("creating_command");
                    SyncStatusReporter.log("Creating command: /" + commandName);
                    return createNewCommand(commandName).thenApply(ignored -> false);
                });
    }

    /**
     * Housing opens the action menu for an existing command and replies with "Could not find a
     * command..." when it does not exist; whichever happens first decides the result.
     */
    private static CompletableFuture<Boolean> openCommandIfPresent(String commandName) {
        // Both waiters are set up, and the chat cursor is read, before the command is sent, so a
        // fast reply or menu cannot be missed and older chat lines are ignored.
        String name = CommandMenus.normalizeName(commandName);
        long messageCursor = ChatUtils.gameMessageCursor();
        CompletableFuture<Boolean> openedMenu = MenuUtils.waitForNewMenu().thenApply(ignored -> true);
        CompletableFuture<Boolean> missingMessage = ChatUtils.waitForGameMessageAfter(
                messageCursor,
                ImportingHandler::isCommandNotFoundMessage,
                ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS,
                "Housing to report that the command is missing"
        ).thenApply(ignored -> false);
        // applyToEither takes whichever waiter finishes first. If that one fails instead, such as
        // the chat wait timing out before any menu appears, the whole probe fails.
        return ChatUtils.sendCommand("commands actions " + name)
                .thenCompose(ignored -> openedMenu.applyToEither(missingMessage, Function.identity()))
                .thenCompose(existing -> existing
                        ? countOpenActions().thenApply(ignored -> true)
                        : CompletableFuture.completedFuture(false))
                .whenComplete((ignored, throwable) -> {
                    openedMenu.cancel(false);
                    missingMessage.cancel(false);
                });
    }

    /**
     * Accepts both the command and the function phrase, so either reply counts as missing for a
     * command probe.
     */
    static boolean isCommandNotFoundMessage(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains(COMMAND_NOT_FOUND_MESSAGE) || lower.contains(FUNCTION_NOT_FOUND_MESSAGE);
    }

    /**
     * After creation the new menu must show exactly zero actions; any other count fails, so
     * nothing is written into an unexpected menu.
     */
    private static CompletableFuture<Void> createNewCommand(String commandName) {
        String name = CommandMenus.normalizeName(commandName);
        CompletableFuture<?> openedMenu = MenuUtils.waitForNewMenu();
        return ChatUtils.sendCommand("commands create " + name)
                .thenCompose(ignored -> openedMenu)
                .thenCompose(ignored -> validateOpenActionMenu(0));
    }

    /**
     * Checks apply to the normalized name. A 65-character name fails, as does any name that still
     * contains a space or tab after normalizing.
     */
    private static void validateCommandName(String commandName) {
        String name = CommandMenus.normalizeName(commandName);
        if (name.isEmpty()) throw new IllegalArgumentException("Command names must not be blank");
        if (name.length() > 64) throw new IllegalArgumentException("Command names must be 64 characters or fewer");
        if (name.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("Command names must not contain spaces");
        }
    }

    /**
     * Each present key is checked. required_group_priority must be a whole, finite number of at
     * least 0, so 3 and 3.0 pass while 2.5 (rint gives 2.0) and -1 fail. mode is matched ignoring
     * case, so Targeted passes.
     */
    private static void validateCommandMetadata(JsonObject instructions, boolean creating) {
        boolean hasMetadata = false;
        if (instructions.has("new_name")) {
            validateCommandName(requiredString(instructions, "new_name"));
            hasMetadata = true;
        }
        if (instructions.has("mode")) {
            String mode = requiredString(instructions, "mode").toLowerCase(Locale.ROOT);
            if (!mode.equals("self") && !mode.equals("targeted")) {
                throw new IllegalArgumentException("Command mode must be self or targeted");
            }
            hasMetadata = true;
        }
        if (instructions.has("required_group_priority")) {
            JsonElement priorityElement = instructions.get("required_group_priority");
            if (!priorityElement.isJsonPrimitive() || !priorityElement.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("required_group_priority must be an integer");
            }
            double priorityValue = priorityElement.getAsDouble();
            if (!Double.isFinite(priorityValue)
                    || priorityValue != Math.rint(priorityValue)
                    || priorityValue < 0) {
                throw new IllegalArgumentException("required_group_priority must be a non-negative integer");
            }
            hasMetadata = true;
        }
        if (instructions.has("listed")) {
            JsonElement listedElement = instructions.get("listed");
            if (!listedElement.isJsonPrimitive() || !listedElement.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("listed must be a boolean");
            }
            hasMetadata = true;
        }
        // With creating false, an update that names none of the four fields is rejected rather
        // than run as a no-op.
        if (!creating && !hasMetadata) {
            throw new IllegalArgumentException("update_command must change the name, mode, required group priority, or listed flag");
        }
    }

    /**
     * With creating false, any present key counts as a change. With creating true, mode self,
     * priority 0 and listed true count as unchanged. Unlike validation, it reads the values with
     * plain getters and does not check them again.
     */
    private static boolean hasCommandMetadataChanges(JsonObject instructions, boolean creating) {
        if (instructions == null) return false;
        if (instructions.has("new_name")) return true;
        if (instructions.has("mode")
                && (!creating || !instructions.get("mode").getAsString().equalsIgnoreCase("self"))) {
            return true;
        }
        if (instructions.has("required_group_priority")
                && (!creating || instructions.get("required_group_priority").getAsInt() != 0)) {
            return true;
        }
        return instructions.has("listed")
                && (!creating || !instructions.get("listed").getAsBoolean());
    }

    /**
     * Reads each optional field, opens the command's settings once, then chains only the steps
     * whose field is present: mode, priority, listed, and rename last. Each step starts after the
     * previous one has finished.
     */
    public static CompletableFuture<Void> updateCommand(String commandName, JsonObject instructions) {
        try {
            validateCommandMetadata(instructions, false);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        String name = CommandMenus.normalizeName(commandName);
        String mode = instructions.has("mode")
                ? instructions.get("mode").getAsString().trim().toLowerCase(Locale.ROOT) : null;
        Integer priority = instructions.has("required_group_priority")
                ? instructions.get("required_group_priority").getAsInt() : null;
        Boolean listed = instructions.has("listed")
                ? instructions.get("listed").getAsBoolean() : null;
        String newName = instructions.has("new_name")
                ? CommandMenus.normalizeName(instructions.get("new_name").getAsString()) : null;

        SyncStatusReporter.stage("opening_command_settings");
        SyncStatusReporter.log("Opening settings for command: /" + name);
        // The commands list is opened with /commands and awaited before
        // CommandMenus.openCommandSettings picks the command from it.
        CompletableFuture<Void> chain = MenuSequence.start()
                .command("commands")
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> CommandMenus.openCommandSettings(name));

        if (mode != null) {
            chain = chain.thenCompose(ignored -> {
                SyncStatusReporter.stage("updating_command_mode");
                return updateCommandMode(mode);
            });
        }
        if (priority != null) {
            chain = chain.thenCompose(ignored -> {
                SyncStatusReporter.stage("updating_command_priority");
                return updateCommandPriority(priority);
            });
        }
        if (listed != null) {
            chain = chain.thenCompose(ignored -> {
                SyncStatusReporter.stage("updating_command_listed");
                return updateCommandListed(listed);
            });
        }
        // The rename is skipped when the new name matches the current one ignoring case, so a
        // change in letter case alone is never applied.
        if (newName != null && !newName.equalsIgnoreCase(name)) {
            chain = chain.thenCompose(ignored -> {
                SyncStatusReporter.stage("renaming_command");
                return renameOpenCommand(newName);
            });
        }
        return chain;
    }

    /**
     * Any shown value containing targeted is read as targeted, and anything else as self. The
     * setting is clicked once only if that reading differs from the requested mode.
     */
    private static CompletableFuture<Void> updateCommandMode(String mode) {
        return MenuUtils.waitForMenuLoaded().thenCompose(ignored -> {
            String current = CommandMenus.readCurrentValue("Toggle Command Mode")
                    .map(value -> value.toLowerCase(Locale.ROOT).contains("targeted") ? "targeted" : "self")
                    .orElse(null);
            if (current == null) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "The command settings menu does not contain Toggle Command Mode"));
            }
            if (current.equals(mode)) {
                SyncStatusReporter.log("Command mode is already " + mode + "; skipping");
                return CompletableFuture.completedFuture(null);
            }
            // Only toggle when the live value shows the change is needed.
            return clickCommandSettingInPlace("Toggle Command Mode");
        });
    }

    /**
     * Listed is read from the open settings menu; when it already matches, no click is sent.
     */
    private static CompletableFuture<Void> updateCommandListed(boolean listed) {
        return MenuUtils.waitForMenuLoaded().thenCompose(ignored -> {
            Boolean current = CommandMenus.readListed().orElse(null);
            if (current == null) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "The command settings menu does not contain Listed"));
            }
            if (current == listed) {
                SyncStatusReporter.log("Command listed flag is already " + listed + "; skipping");
                return CompletableFuture.completedFuture(null);
            }
            return clickCommandSettingInPlace("Listed");
        });
    }

    /**
     * Reads the first integer, with an optional minus sign, from the shown value; for example,
     * text ending in "5" gives 5. If nothing can be read, current stays null and the new value is
     * always entered.
     */
    private static CompletableFuture<Void> updateCommandPriority(int priority) {
        return MenuUtils.waitForMenuLoaded().thenCompose(ignored -> {
            Integer current = CommandMenus.readCurrentValue("Required Group Priority")
                    .map(value -> {
                        Matcher digits = Pattern.compile("-?\\d+").matcher(value);
                        return digits.find() ? Integer.valueOf(digits.group()) : null;
                    })
                    .orElse(null);
            if (current != null && current == priority) {
                SyncStatusReporter.log("Required group priority is already " + priority + "; skipping");
                return CompletableFuture.completedFuture(null);
            }

            return MenuUtils.clickFirstItemMatching(
                            ItemPredicates.namedIgnoreCase("Required Group Priority"),
                            MenuUtils.ClickType.LEFT
                    )
                    .thenCompose(unused -> ClientTaskScheduler.waitTicks(COMMAND_PROMPT_SETTLE_TICKS))
                    .thenCompose(unused -> {
                        // The waiter for the returning settings menu is set up before typing, so a
                        // menu that opens as soon as the text is submitted is still caught.
                        CompletableFuture<AbstractContainerMenu> returnedSettings = MenuUtils.waitForNewMenu();
                        return TextInputUtils.enterText(String.valueOf(priority))
                                .thenCompose(sent -> returnedSettings)
                                .thenApply(sent -> null);
                    });
        });
    }

    /**
     * The content signature is taken before the click. These toggles change the open menu in place
     * instead of opening a new one, so completion is a content change that then holds steady for
     * the default number of ticks.
     */
    private static CompletableFuture<Void> clickCommandSettingInPlace(String settingName) {
        String signature = MenuUtils.currentMenuContentSignature();
        return MenuUtils.clickFirstItemMatching(
                ItemPredicates.namedIgnoreCase(settingName),
                MenuUtils.ClickType.LEFT
        ).thenCompose(ignored -> MenuUtils.waitForMenuContentsChange(
                signature, MenuUtils.DEFAULT_STABLE_MENU_TICKS, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS)).thenApply(ignored -> null);
    }

    /**
     * After the rename button opens a text prompt, the settings menu must come back once the name
     * is entered, or the step waits until its timeout.
     */
    private static CompletableFuture<Void> renameOpenCommand(String newName) {
        return MenuUtils.clickFirstItemMatching(ItemPredicates.namedIgnoreCase("Rename Command"), MenuUtils.ClickType.LEFT)
                .thenCompose(ignored -> {
                    CompletableFuture<AbstractContainerMenu> returnedSettings = MenuUtils.waitForNewMenu();
                    return TextInputUtils.enterText(newName).thenCompose(unused -> returnedSettings)
                            .thenApply(unused -> null);
                });
    }

    /**
     * Closes any screen, waits two ticks, sends the delete command, then probes with
     * openCommandIfPresent. If the action menu still opens, requireDeleted fails the future.
     */
    public static CompletableFuture<Void> deleteCommand(String commandName) {
        String name = CommandMenus.normalizeName(commandName);
        SyncStatusReporter.stage("deleting_command");
        SyncStatusReporter.log("Deleting command: /" + name);
        return MenuSequence.start()
                .closeScreen()
                .waitTicks(2)
                .command("commands delete " + name)
                .run()
                .thenCompose(ignored -> openCommandIfPresent(name))
                .thenAccept(existing -> requireDeleted(existing, name));
    }

    /**
     * Opens the command, or creates it with zero actions, then replaces its whole action list; the
     * existed flag is ignored.
     */
    public static CompletableFuture<Void> importCommand(String commandName, JsonArray actions) {
        String name = CommandMenus.normalizeName(commandName);
        try {
            validateReplacements(actions);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        return openOrCreateCommand(name).thenCompose(ignored -> replaceOpenActionThread("Command '/" + name + "'", actions));
    }

    /**
     * Completes with true for an existing function and false for a new one; either way its action
     * menu is left open.
     */
    private static CompletableFuture<Boolean> openOrCreateFunction(String functionName) {
        return openFunctionIfPresent(functionName).thenCompose(existing -> {
            if (existing) {
                return CompletableFuture.completedFuture(true);
            }
            SyncStatusReporter.stage("creating_function");
            SyncStatusReporter.log("Creating function: " + functionName);
            return createNewFunction(functionName).thenApply(ignored -> false);
        });
    }

    /**
     * Housing either opens the action menu for an existing function or replies with its
     * "could not find a function" message; whichever happens first decides the result.
     */
    private static CompletableFuture<Boolean> openFunctionIfPresent(String functionName) {
        // Unlike the command probe, only the function phrase counts as missing here; the name is
        // trimmed but not otherwise normalized.
        String trimmedName = functionName.trim();
        long messageCursor = ChatUtils.gameMessageCursor();
        CompletableFuture<Boolean> openedMenu = MenuUtils.waitForNewMenu().thenApply(ignored -> true);
        CompletableFuture<Boolean> missingMessage = ChatUtils.waitForGameMessageAfter(
                messageCursor,
                message -> message.toLowerCase(Locale.ROOT).contains(FUNCTION_NOT_FOUND_MESSAGE),
                ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS,
                "Housing to report that the function is missing"
        ).thenApply(ignored -> false);

        return ChatUtils.sendCommand("function edit " + trimmedName)
                .thenCompose(ignored -> openedMenu.applyToEither(missingMessage, Function.identity()))
                .thenCompose(existing -> existing
                        ? countOpenActions().thenApply(ignored -> true)
                        : CompletableFuture.completedFuture(false))
                .whenComplete((ignored, throwable) -> {
                    openedMenu.cancel(false);
                    missingMessage.cancel(false);
                });
    }

    /**
     * Sends the create command with the waiter already in place, then insists that the new menu
     * shows zero actions.
     */
    private static CompletableFuture<Void> createNewFunction(String functionName) {
        String trimmedName = functionName.trim();
        CompletableFuture<?> openedMenu = MenuUtils.waitForNewMenu();
        return ChatUtils.sendCommand("function create " + trimmedName)
                .thenCompose(ignored -> openedMenu)
                .thenCompose(ignored -> validateOpenActionMenu(0));
    }

    /**
     * new_name is limited to 64 characters after trimming. icon is lower-cased and then matched
     * against an item id pattern. automatic_execution_ticks must be a whole number that is 0 or
     * from 4 to 18000, so 0, 4 and 18000 pass while 3, 18001 and 20.5 fail.
     */
    private static void validateFunctionMetadata(JsonObject instructions, boolean creating) {
        boolean hasMetadata = false;
        if (instructions.has("new_name")) {
            String newName = requiredString(instructions, "new_name");
            if (newName.length() > 64) throw new IllegalArgumentException("Function names must be 64 characters or fewer");
            hasMetadata = true;
        }
        if (instructions.has("icon")) {
            String icon = requiredString(instructions, "icon").toLowerCase(Locale.ROOT);
            // The pattern is matched after lower-casing, so Minecraft:Stone passes as
            // minecraft:stone. Whether the item actually exists is only checked later, against the
            // item registry, in updateFunctionIcon.
            if (!icon.matches("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Function icon must be a valid Minecraft item ID");
            }
            hasMetadata = true;
        }
        if (instructions.has("automatic_execution_ticks")) {
            JsonElement ticksElement = instructions.get("automatic_execution_ticks");
            if (!ticksElement.isJsonPrimitive() || !ticksElement.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("automatic_execution_ticks must be an integer");
            }
            double ticksValue = ticksElement.getAsDouble();
            if (!Double.isFinite(ticksValue) || ticksValue != Math.rint(ticksValue)) {
                throw new IllegalArgumentException("automatic_execution_ticks must be an integer");
            }
            int ticks = ticksElement.getAsInt();
            if (ticks != 0 && (ticks < 4 || ticks > 18_000)) {
                throw new IllegalArgumentException("automatic_execution_ticks must be 0 or between 4 and 18000");
            }
            hasMetadata = true;
        }
        if (!creating && !hasMetadata) {
            throw new IllegalArgumentException("update_function must change the name, icon, or automatic execution time");
        }
    }

    /**
     * With creating true, an icon of map and ticks of 0 count as unchanged; with creating false,
     * any present key counts. Every call shown here passes false.
     */
    private static boolean hasFunctionMetadataChanges(JsonObject instructions, boolean creating) {
        if (instructions == null) return false;
        if (instructions.has("new_name")) return true;
        if (instructions.has("icon")
                && (!creating || !instructions.get("icon").getAsString().equalsIgnoreCase("map"))) {
            return true;
        }
        return instructions.has("automatic_execution_ticks")
                && (!creating || instructions.get("automatic_execution_ticks").getAsInt() != 0);
    }

    /**
     * The chain carries the icon string returned by FunctionMenus.openFunctionSettings through
     * every step. Icon runs first, then automatic execution, then rename, so the icon check uses
     * the value read when settings opened.
     */
    public static CompletableFuture<Void> updateFunction(String functionName, JsonObject instructions) {
        try {
            validateFunctionMetadata(instructions, false);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        String icon = instructions.has("icon") ? instructions.get("icon").getAsString().trim().toLowerCase(Locale.ROOT) : null;
        Integer automaticTicks = instructions.has("automatic_execution_ticks")
                ? instructions.get("automatic_execution_ticks").getAsInt() : null;
        String newName = instructions.has("new_name")
                ? instructions.get("new_name").getAsString().trim() : null;

        SyncStatusReporter.stage("opening_function_settings");
        SyncStatusReporter.log("Opening settings for function: " + functionName);
        CompletableFuture<String> chain = MenuSequence.start()
                .command("functions")
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> FunctionMenus.openFunctionSettings(functionName));

        if (icon != null) {
            chain = chain.thenCompose(currentIcon -> {
                        SyncStatusReporter.stage("updating_function_icon");
                        return updateFunctionIcon(icon, currentIcon).thenApply(ignored -> currentIcon);
                    });
        }
        if (automaticTicks != null) {
            chain = chain.thenCompose(currentIcon -> {
                        SyncStatusReporter.stage("updating_function_automatic_execution");
                        return updateFunctionAutomaticExecution(automaticTicks).thenApply(ignored -> currentIcon);
                    });
        }
        // Compared case-sensitively, unlike commands, so renaming Foo to foo is sent to the
        // server.
        if (newName != null && !newName.equals(functionName)) {
            chain = chain.thenCompose(currentIcon -> {
                        SyncStatusReporter.stage("renaming_function");
                        return renameOpenFunction(newName).thenApply(ignored -> currentIcon);
                    });
        }
        return chain.thenApply(ignored -> null);
    }

    /**
     * The waiter is set up before the click because each of these settings opens a separate menu;
     * the step completes only when that menu appears.
     */
    private static CompletableFuture<Void> clickFunctionSetting(String settingName) {
        CompletableFuture<AbstractContainerMenu> openedMenu = MenuUtils.waitForNewMenu();
        return MenuUtils.clickFirstItemMatching(ItemPredicates.namedIgnoreCase(settingName), MenuUtils.ClickType.LEFT)
                .thenCompose(ignored -> openedMenu)
                .thenApply(ignored -> null);
    }

    /**
     * A bare id gets the minecraft namespace, so stone becomes minecraft:stone. An id that is not
     * in the item registry fails before any click, and an icon equal to the current one is
     * skipped.
     */
    private static CompletableFuture<Void> updateFunctionIcon(String icon, String currentIcon) {
        String namespacedId = icon.contains(":") ? icon : "minecraft:" + icon;
        Identifier requestedIcon = Identifier.tryParse(namespacedId);
        if (requestedIcon == null || !BuiltInRegistries.ITEM.containsKey(requestedIcon)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Unknown function icon item ID: " + icon));
        }
        if (requestedIcon.toString().equals(currentIcon)) {
            SyncStatusReporter.log("Function icon is already " + requestedIcon + "; skipping");
            return CompletableFuture.completedFuture(null);
        }

        // ItemImporting provides the item in an inventory slot for the duration of the callback.
        // That slot is clicked in the Edit Icon selection menu, then the step waits for the
        // settings menu to return.
        return ItemImporting.withTemporaryItemReference(icon, materialized ->
                clickFunctionSetting("Edit Icon").thenCompose(ignored -> {
                    CompletableFuture<AbstractContainerMenu> returnedSettings = MenuUtils.waitForNewMenu();
                    return MenuUtils.clickItemSelectionSlot(
                            materialized.inventorySlot(), MenuUtils.ClickType.LEFT).thenCompose(unused -> returnedSettings)
                            .thenApply(unused -> null);
                }));
    }

    /**
     * The current tick value is parsed from the setting item's lore. A missing setting or an
     * unreadable value fails, and an equal value is skipped without opening the anvil.
     */
    private static CompletableFuture<Void> updateFunctionAutomaticExecution(int ticks) {
        return MenuUtils.waitForMenuLoaded().thenCompose(ignored -> {
            Optional<Slot> settingSlot = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase("Automatic Execution"));
            if (settingSlot.isEmpty()) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "The function settings menu does not contain Automatic Execution"));
            }
            OptionalInt currentTicks = FunctionMenus.readAutomaticExecutionTicks(settingSlot.get().getItem());
            if (currentTicks.isEmpty()) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Could not read the current Automatic Execution value from its lore"));
            }
            if (currentTicks.getAsInt() == ticks) {
                SyncStatusReporter.log("Automatic execution is already set to " + ticks + " ticks; skipping");
                return CompletableFuture.completedFuture(null);
            }
            return applyFunctionAutomaticExecution(ticks);
        });
    }

    /**
     * Clicks the setting, waits 30 ticks, then on the client thread requires an anvil screen
     * backed by an AnvilMenu and types the number into its name field. Once the anvil's result
     * slot 2 holds an item, clicking it submits the value and the settings menu must reopen.
     */
    private static CompletableFuture<Void> applyFunctionAutomaticExecution(int ticks) {
        return clickFunctionSetting("Automatic Execution")
                .thenCompose(ignored -> ClientTaskScheduler.waitTicks(AUTOMATIC_EXECUTION_ANVIL_SETTLE_TICKS))
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(() -> {
                    Screen screen = client.gui.screen();
                    if (!(screen instanceof AnvilScreen anvilScreen)) {
                        throw new IllegalStateException("Automatic Execution did not open the anvil screen");
                    }
                    AbstractContainerMenu handler = MenuUtils.containerMenu()
                            .orElseThrow(() -> new IllegalStateException(
                                    "Automatic Execution did not open a handled screen"));
                    if (!(handler instanceof AnvilMenu)) {
                        throw new IllegalStateException("Automatic Execution opened "
                                + handler.getClass().getSimpleName() + " instead of an anvil");
                    }

                    EditBox nameField = ((AnvilScreenAccessor) anvilScreen).housingStudio$getNameField();
                    if (nameField == null) {
                        throw new IllegalStateException("The Automatic Execution anvil has no initialized name field");
                    }
                    // setValue replaces any text already in the field; for 100 ticks, the field
                    // then holds exactly "100".
                    nameField.setValue(Integer.toString(ticks));
                    nameField.moveCursorToEnd(false);
                }))
                .thenCompose(ignored -> ClientTaskScheduler.waitUntil(
                        () -> MenuUtils.stackAtSlot(2).filter(stack -> !stack.isEmpty()).isPresent(),
                        ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS,
                        "automatic execution anvil output"))
                .thenCompose(ignored -> {
                    CompletableFuture<AbstractContainerMenu> returnedSettings = MenuUtils.waitForNewMenu();
                    return MenuUtils.clickHandledSlotMatching(
                            2, MenuUtils.ClickType.LEFT, stack -> !stack.isEmpty())
                            .thenCompose(unused -> returnedSettings)
                            .thenApply(unused -> null);
                });
    }

    /**
     * Same click, type and await pattern as renaming a command; the settings menu has to come back
     * after the name is entered.
     */
    private static CompletableFuture<Void> renameOpenFunction(String newName) {
        return MenuUtils.clickFirstItemMatching(ItemPredicates.namedIgnoreCase("Rename Function"), MenuUtils.ClickType.LEFT)
                .thenCompose(ignored -> {
                    CompletableFuture<AbstractContainerMenu> returnedSettings = MenuUtils.waitForNewMenu();
                    return TextInputUtils.enterText(newName).thenCompose(unused -> returnedSettings)
                            .thenApply(unused -> null);
                });
    }

    /**
     * Closes any screen and sends the delete command without the two-tick pause used for commands
     * and regions, then reruns the existence probe.
     */
    public static CompletableFuture<Void> deleteFunction(String functionName) {
        String trimmedName = functionName.trim();
        SyncStatusReporter.stage("deleting_function");
        SyncStatusReporter.log("Deleting function: " + functionName);
        return MenuSequence.start()
                .closeScreen()
                .command("function delete " + trimmedName)
                .run()
                .thenCompose(ignored -> confirmFunctionGone(trimmedName));
    }

    /**
     * Confirm the post-delete state with the same response probe used before creation.
     */
    private static CompletableFuture<Void> confirmFunctionGone(String functionName) {
        return openFunctionIfPresent(functionName)
                .thenAccept(existing -> requireDeleted(existing, functionName));
    }

    /**
     * Fails with IllegalStateException when the probe still finds the target; false passes
     * silently.
     */
    static void requireDeleted(boolean exists, String name) {
        if (exists) throw new IllegalStateException("'" + name + "' still exists after deletion");
    }

    /**
     * The name is trimmed before opening or creating, while the status label keeps the name
     * exactly as given.
     */
    public static CompletableFuture<Void> importFunction(String functionName, JsonArray actions) {
        try {
            validateReplacements(actions);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        return openOrCreateFunction(functionName.trim())
                .thenCompose(ignored -> replaceOpenActionThread(
                        "Function '" + functionName + "'", actions));
    }

    /**
     * Expects an action menu already open on its first page. It deletes every action from slot 10
     * and then adds the new ones in order, so the final menu holds exactly the given list.
     */
    static CompletableFuture<Void> replaceOpenActionThread(String targetLabel, JsonArray actions) {
        SyncStatusReporter.log("Replacing every action in " + targetLabel + " with "
                + actions.size() + " action" + (actions.size() == 1 ? "" : "s") + " from the website");
        SyncStatusReporter.stage("deleting_actions");
        return deleteActionsFrom(10)
                .thenRun(() -> SyncStatusReporter.stage("importing_actions"))
                .thenCompose(ignored -> importActionsIntoOpenMenu(actions));
    }

    /**
     * Validates with the event name so event rules apply, opens the event's actions through
     * ExportingHandler, replaces them, then goes back to the event list.
     */
    public static CompletableFuture<Void> importEvent(String eventName, JsonArray actions) {
        try {
            validateReplacements(actions);
            validateEventRules(actions, eventName);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        return ExportingHandler.openEventActions(eventName)
                .thenCompose(ignored -> replaceOpenActionThread("Event '" + eventName + "'", actions))
                .thenCompose(ignored -> ExportingHandler.returnToEventList());
    }

    /**
     * After opening the NPC, slot 20 or 21 is clicked only if it holds the matching click-actions
     * control; a new menu must then open before the actions are replaced.
     */
    public static CompletableFuture<Void> importNPC(String npcName, int occurrence, JsonArray actions, boolean isLeftClick) {
        try {
            validateReplacements(actions);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        return ExportingHandler.openNpcInMenu(npcName, occurrence)
                .thenCompose(ignored -> {
                    if (isLeftClick) {
                        return MenuSequence.start()
                                .clickSlotMatching(
                                        20,
                                        MenuUtils.ClickType.LEFT,
                                        ItemPredicates.propertyControl("Left Click Actions")
                                )
                                .waitForNewMenu()
                                .run();
                    }
                    return MenuSequence.start()
                            .clickSlotMatching(
                                    21,
                                    MenuUtils.ClickType.LEFT,
                                    ItemPredicates.propertyControl("Right Click Actions")
                            )
                            .waitForNewMenu()
                            .run();
                })
                .thenCompose(ignored -> replaceOpenActionThread(
                        "NPC '" + npcName + "' " + (isLeftClick ? "left-click" : "right-click") + " actions", actions));
    }

    /**
     * Opens the region editor by command and clicks the entry or exit control by name, waiting for
     * a new menu after each step before the actions are replaced.
     */
    public static CompletableFuture<Void> importRegion(String regionName, JsonArray actions, boolean isEntry) {
        try {
            validateReplacements(actions);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        return MenuSequence.start()
                .command("regions edit " + regionName.trim())
                .waitForNewMenu()
                .clickItemByName(isEntry ? "Entry Actions" : "Exit Actions")
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> replaceOpenActionThread(
                        "Region '" + regionName + "' " + (isEntry ? "entry" : "exit") + " actions", actions));
    }

    /**
     * Deletion is confirmed by listing the region names again through ExportingHandler; a name
     * that still matches, ignoring case, fails the future.
     */
    public static CompletableFuture<Void> deleteRegion(String regionName) {
        String trimmedName = regionName.trim();
        SyncStatusReporter.stage("deleting_region");
        SyncStatusReporter.log("Deleting region: " + trimmedName);
        return MenuSequence.start()
                .closeScreen()
                .waitTicks(2)
                .command("region delete " + trimmedName)
                .waitTicks(2)
                .run()
                .thenCompose(ignored -> ExportingHandler.discoverRegionNames())
                .thenAccept(names -> {
                    if (names.stream().anyMatch(name -> name.equalsIgnoreCase(trimmedName))) {
                        throw new IllegalStateException(
                                "Region '" + trimmedName + "' still exists after deletion");
                    }
                });
    }

    /**
     * Top-level lists may contain conditionals but no Exit action.
     */
    static void validateReplacements(JsonArray replacements) {
        validateReplacements(replacements, true);
    }

    /**
     * Validate only actions allowed inside a conditional branch.
     */
    static void validateNestedReplacements(JsonArray replacements) {
        // Branch lists reject conditionals, so nesting is limited to one conditional level, and
        // may hold at most one Exit.
        validateReplacements(replacements, false);
    }

    /**
     * Walks one list without descending into conditional branches; those are left to
     * ImportConditions.validateConditional. For example, a branch with two Exit actions fails at
     * the second, and a top-level Exit always fails.
     */
    private static void validateReplacements(JsonArray replacements, boolean allowConditional) {
        int exitActions = 0;
        for (int index = 0; index < replacements.size(); index++) {
            if (!replacements.get(index).isJsonObject()) {
                throw new IllegalArgumentException("Replacement action " + index + " must be an object");
            }
            JsonObject replacement = replacements.get(index).getAsJsonObject();
            String kind = requiredString(replacement, "kind").toLowerCase(Locale.ROOT);
            String name = requiredString(replacement, "name").toLowerCase(Locale.ROOT);

            // A conditional skips the basic-action checks below, including the supported-name
            // check.
            if (kind.equals("conditional")) {
                if (!allowConditional) {
                    throw new IllegalArgumentException("Conditional actions cannot be nested inside another conditional");
                }
                ImportConditions.validateConditional(replacement);
                continue;
            }
            if (!kind.equals("basic")) throw new IllegalArgumentException("Unsupported action kind: " + kind);
            if (!SUPPORTED_BASIC_ACTIONS.contains(name)) {
                throw new IllegalArgumentException("Unsupported action: " + name);
            }
            if (name.equals("exit")) {
                if (allowConditional) {
                    throw new IllegalArgumentException("Exit can only be used inside a Conditional's if or else actions");
                }
                if (++exitActions > 1)
                    throw new IllegalArgumentException("A conditional branch can contain only one Exit action");
            }
            // Random Action children are checked by validateRandomReplacements; a missing or
            // non-array actions field counts as an empty list, which passes.
            if (name.equals("random action")) {
                JsonArray nested = replacement.has("actions") && replacement.get("actions").isJsonArray()
                        ? replacement.getAsJsonArray("actions") : new JsonArray();
                validateRandomReplacements(nested);
            }
            JsonObject properties = replacement.has("properties")
                    ? replacement.getAsJsonObject("properties") : new JsonObject();
            // customCoordinatesMessage is called only to check the properties for a custom
            // location; its message is discarded here. The flag is false only for Set Compass
            // Target.
            if (isCustomLocationAction(name) && hasCustomLocation(properties)) {
                ImportActions.customCoordinatesMessage(properties, !name.equals("set compass target"));
            }
            // Give Item properties also get an inventory slot check.
            if (name.equals("give item")) ImportActions.validateInventorySlot(properties);
        }
    }

    /**
     * Children of Random Action must be supported basic actions and may not be conditionals,
     * Random Actions or Exit. A name of conditional is rejected even when its kind is basic.
     */
    private static void validateRandomReplacements(JsonArray replacements) {
        for (JsonElement element : replacements) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("Random Action entry must be an object");
            }
            JsonObject action = element.getAsJsonObject();
            String kind = requiredString(action, "kind").toLowerCase(Locale.ROOT);
            String name = requiredString(action, "name").toLowerCase(Locale.ROOT);
            if (kind.equals("conditional") || name.equals("conditional")) {
                throw new IllegalArgumentException("Conditional actions cannot be nested inside Random Action");
            }
            if (name.equals("random action")) {
                throw new IllegalArgumentException("Random Action cannot be nested inside Random Action");
            }
            if (name.equals("exit")) {
                throw new IllegalArgumentException("Exit can only be used inside a Conditional's if or else actions");
            }
            if (!kind.equals("basic") || !SUPPORTED_BASIC_ACTIONS.contains(name)) {
                throw new IllegalArgumentException("Unsupported Random Action entry: " + name);
            }
        }
    }

    /**
     * Applies the rules for a target with no event: Cancel Event and Close Menu are rejected, and
     * so are event-only conditions.
     */
    static void validateFunctionEventRules(JsonArray actions) {
        validateEventRules(actions, null, false);
    }

    /** Menu slots allow Close Menu but retain every other supported action. */
    static void validateMenuSlotRules(JsonArray actions) {
        // The menu-slot flag is passed down through every nested list, so Close Menu is also
        // allowed inside branches and Random Action children.
        validateEventRules(actions, null, true);
    }

    private static void validateEventRules(JsonArray actions, String eventName) {
        validateEventRules(actions, eventName, false);
    }

    /**
     * Checks actions by name at every depth: Close Menu needs a menu slot, Cancel Event needs one
     * of eight events, and Player Quit allows only five action names. Non-object entries are
     * skipped. Conditions named in a conditional must suit the event; for example, damage amount
     * passes in Player Damage but fails in a function with "not available in this target".
     */
    private static void validateEventRules(
            JsonArray actions, String eventName, boolean menuSlot) {
        String event = eventName == null
                ? null : eventName.trim().toLowerCase(Locale.ROOT);
        // Events in which Cancel Event is accepted, in the trimmed lower-case form that event is
        // compared in.
        Set<String> cancelEvents = Set.of(
                "player death",
                "fish caught",
                "player damage",
                "player drop item",
                "player pick up item",
                "player change held item",
                "player toggle sneak",
                "player toggle flight"
        );
        // The only action names allowed anywhere inside a Player Quit event, nested branches
        // included.
        Set<String> quitActions = Set.of(
                "conditional",
                "change variable",
                "random action",
                "trigger function",
                "pause execution"
        );
        for (JsonElement element : actions) {
            if (!element.isJsonObject()) continue;
            JsonObject action = element.getAsJsonObject();
            String name = requiredString(action, "name").trim().toLowerCase(Locale.ROOT);
            // Checked before the event rules, so Close Menu fails in every non-menu target,
            // whatever the event.
            if (name.equals("close menu") && !menuSlot) {
                throw new IllegalArgumentException("Close Menu can only be used in a custom menu item's actions");
            }
            if (event == null && name.equals("cancel event")) {
                throw new IllegalArgumentException("Cancel Event can only be used in a supported event");
            }
            // With an event set, Cancel Event still fails unless the event is in the list, and the
            // message quotes the event name as given.
            if (name.equals("cancel event") && (event == null || !cancelEvents.contains(event))) {
                throw new IllegalArgumentException("Cancel Event is not available in " + eventName);
            }
            // Because the event name is passed into every recursion, actions inside a
            // conditional's branches in Player Quit are limited in the same way.
            if (event != null && event.equals("player quit") && !quitActions.contains(name)) {
                throw new IllegalArgumentException(name + " is not available in Player Quit");
            }
            if (action.has("conditions") && action.get("conditions").isJsonArray()) {
                for (JsonElement conditionElement : action.getAsJsonArray("conditions")) {
                    if (!conditionElement.isJsonObject()) continue;
                    String condition = requiredString(conditionElement.getAsJsonObject(), "name")
                            .trim().toLowerCase(Locale.ROOT);
                    // Conditions not listed here are allowed everywhere. is item is allowed only
                    // in the three item events, and never when event is null.
                    boolean valid = switch (condition) {
                        case "fishing environment" -> "fish caught".equals(event);
                        case "block type" -> "player block break".equals(event);
                        case "damage cause", "damage amount" -> "player damage".equals(event);
                        case "is item" -> event != null && Set.of(
                                "player drop item", "player pick up item", "player change held item"
                        ).contains(event);
                        default -> true;
                    };
                    if (!valid) {
                        throw new IllegalArgumentException(condition + " is not available in "
                                + (eventName == null ? "this target" : eventName));
                    }
                }
            }
            // ifActions, elseActions and actions are each validated recursively with the same
            // event and menu-slot flag.
            if (action.has("ifActions") && action.get("ifActions").isJsonArray()) {
                validateEventRules(action.getAsJsonArray("ifActions"), eventName, menuSlot);
            }
            if (action.has("elseActions") && action.get("elseActions").isJsonArray()) {
                validateEventRules(action.getAsJsonArray("elseActions"), eventName, menuSlot);
            }
            if (action.has("actions") && action.get("actions").isJsonArray()) {
                validateEventRules(action.getAsJsonArray("actions"), eventName, menuSlot);
            }
        }
    }

    /**
     * Validates the list again at top level, then adds the actions one at a time in order. A
     * failure stops the rest, leaving the actions already added in the menu.
     */
    static CompletableFuture<Void> importActionsIntoOpenMenu(JsonArray replacements) {
        try {
            validateReplacements(replacements);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        return runSequentially(replacements, element -> {
            if (!element.isJsonObject()) {
                return CompletableFuture.failedFuture(new IllegalArgumentException(
                        "Replacement action must be an object"));
            }
            return importReplacementAction(element.getAsJsonObject());
        });
    }

    /**
     * Returns the trimmed value and throws IllegalArgumentException when the key is missing, JSON
     * null or blank. The messages say Replacement action for every kind of object, targets and
     * changes included.
     */
    private static String requiredString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IllegalArgumentException("Replacement action is missing '" + key + "'");
        }
        String value = object.get(key).getAsString().trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Replacement action field '" + key + "' cannot be blank");
        return value;
    }

    /**
     * Returns null rather than throwing when the key is missing, JSON null, not a primitive, or
     * blank after trimming.
     */
    private static String optionalString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()
                || !object.get(key).isJsonPrimitive()) return null;
        String value = object.get(key).getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    private static boolean isCustomLocationAction(String actionName) {
        return actionName.equals("teleport player")
                || actionName.equals("set compass target")
                || actionName.equals("play sound")
                || actionName.equals("drop item")
                || actionName.equals("launch to target");
    }

    /**
     * The first key named location or target location, ignoring case, decides: the result is true
     * when its value contains custom in any case, and false when no such key exists.
     */
    private static boolean hasCustomLocation(JsonObject properties) {
        for (String key : properties.keySet()) {
            if (!key.equalsIgnoreCase("location") && !key.equalsIgnoreCase("target location")) continue;
            return properties.get(key).getAsString()
                    .toLowerCase(Locale.ROOT).contains("custom");
        }
        return false;
    }

    /**
     * Right-clicks the slot only if it holds a real action, not an empty stack or No Actions!. The
     * step completes once the menu contents change from the signature taken before the click and
     * stay steady.
     */
    private static CompletableFuture<Void> deleteActionAt(int guiSlot) {
        try {
            requireOpenActionMenu();
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        String previousSignature = MenuUtils.currentMenuContentSignature();
        return MenuUtils.clickSlotMatching(
                        guiSlot,
                        MenuUtils.ClickType.RIGHT,
                        stack -> !stack.isEmpty()
                                && !ItemPredicates.namedIgnoreCase("No Actions!").test(stack)
                )
                .thenCompose(ignored -> MenuUtils.waitForMenuContentsChange(
                        previousSignature, MenuUtils.DEFAULT_STABLE_MENU_TICKS, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS))
                .thenApply(ignored -> null);
    }

    /**
     * Re-reads the slot after each deletion has settled and stops once it is missing, empty or No
     * Actions!, so each pass removes one action.
     */
    private static CompletableFuture<Void> deleteActionsFrom(int guiSlot) {
        try {
            requireOpenActionMenu();
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        if (MenuUtils.stackAtSlot(guiSlot)
                .map(stack -> stack.isEmpty() || ItemPredicates.namedIgnoreCase("No Actions!").test(stack))
                .orElse(true)) {
            return CompletableFuture.completedFuture(null);
        }
        return deleteActionAt(guiSlot).thenCompose(ignored -> deleteActionsFrom(guiSlot));
    }

    /**
     * Adds one action to the open action menu. Property keys are copied into a lower-case map, so
     * importers look them up in lower case; if two keys differ only in case, the later one in key
     * order wins.
     */
    static CompletableFuture<Void> importReplacementAction(JsonObject instruction) {
        String kind = instruction.get("kind").getAsString();
        String name = instruction.get("name").getAsString();
        JsonObject properties = instruction.has("properties") && instruction.get("properties").isJsonObject()
                ? instruction.getAsJsonObject("properties") : new JsonObject();

        String normalizedKind = kind.trim().toLowerCase(Locale.ROOT);
        String normalizedName = name.trim().toLowerCase(Locale.ROOT);

        JsonObject lowerCaseProperties = new JsonObject();
        for (String key : properties.keySet()) {
            lowerCaseProperties.add(key.toLowerCase(Locale.ROOT), properties.get(key));
        }

        if (!normalizedKind.equals("basic") && !normalizedKind.equals("conditional")) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Unsupported action kind: " + kind
            ));
        }
        SyncStatusReporter.log("Importing action: " + name);

        // Checks that the action menu is open, clicks Add Action in slot 50, waits for the picker
        // menu, then hands over to the importer for this action.
        return MenuSequence.start()
                .thenAsync(() -> {
                    requireOpenActionMenu();
                    return MenuUtils.clickSlotMatching(
                            ADD_ACTION_SLOT,
                            MenuUtils.ClickType.LEFT,
                            ItemPredicates.namedIgnoreCase("Add Action")
                    );
                })
                .waitForNewMenu()
                .thenAsync(() -> {
                    // Conditionals and Random Action get the full instruction because they carry
                    // nested lists; other actions get only the lower-case properties.
                    if (normalizedKind.equals("conditional")) {
                        return ImportConditions.importConditional(instruction);
                    }
                    return switch (normalizedName) {
                        case "change player's group" -> ImportActions.changePlayersGroup(lowerCaseProperties);
                        case "kill player" -> ImportActions.killPlayer();
                        case "full heal" -> ImportActions.fullHeal();
                        case "change max health" -> ImportActions.changeMaxHealth(lowerCaseProperties);
                        case "send to lobby" -> ImportActions.sendToLobby(lowerCaseProperties);
                        case "reset inventory" -> ImportActions.resetInventory();
                        case "give item" -> ImportActions.giveItem(lowerCaseProperties);
                        case "remove item" -> ImportActions.removeItem(lowerCaseProperties);
                        case "apply potion effect" -> ImportActions.applyPotionEffect(lowerCaseProperties);
                        case "clear all potion effects" -> ImportActions.clearAllPotionEffects();
                        case "teleport player" -> ImportActions.teleportPlayer(lowerCaseProperties);
                        case "set compass target" -> ImportActions.setCompassTarget(lowerCaseProperties);
                        case "parkour checkpoint" -> ImportActions.parkourCheckpoint();
                        case "fail parkour" -> ImportActions.failParkour(lowerCaseProperties);
                        case "display title" -> ImportActions.displayTitle(lowerCaseProperties);
                        case "display action bar" -> ImportActions.displayActionBar(lowerCaseProperties);
                        case "send a chat message" -> ImportActions.sendChat(lowerCaseProperties);
                        case "play sound" -> ImportActions.playSound(lowerCaseProperties);
                        case "open menu", "display menu" -> ImportActions.displayMenu(lowerCaseProperties);
                        case "change variable" -> ImportActions.changeVariable(lowerCaseProperties);
                        case "trigger function" -> ImportActions.triggerFunction(lowerCaseProperties);
                        case "pause execution" -> ImportActions.pauseExecution(lowerCaseProperties);
                        case "set gamemode" -> ImportActions.setGamemode(lowerCaseProperties);
                        case "change health" -> ImportActions.changeHealth(lowerCaseProperties);
                        case "change hunger level" -> ImportActions.changeHungerLevel(lowerCaseProperties);
                        case "set player team" -> ImportActions.setPlayerTeam(lowerCaseProperties);
                        case "set player weather" -> ImportActions.setPlayerWeather(lowerCaseProperties);
                        case "toggle nametag display" -> ImportActions.toggleNametagDisplay(lowerCaseProperties);
                        case "apply inventory layout" -> ImportActions.applyInventoryLayout(lowerCaseProperties);
                        case "enchant held item" -> ImportActions.enchantHeldItem(lowerCaseProperties);
                        case "use/remove held item" -> ImportActions.useRemoveHeldItem();
                        case "drop item" -> ImportActions.dropItem(lowerCaseProperties);
                        case "change velocity" -> ImportActions.changeVelocity(lowerCaseProperties);
                        case "launch to target" -> ImportActions.launchToTarget(lowerCaseProperties);
                        case "give experience levels" -> ImportActions.giveExperienceLevels(lowerCaseProperties);
                        case "set player time" -> ImportActions.setPlayerTime(lowerCaseProperties);
                        case "exit" -> ImportActions.exitAction();
                        case "random action" -> ImportActions.randomAction(instruction);
                        case "cancel event" -> ImportActions.cancelEvent();
                        case "close menu" -> ImportActions.closeMenu();
                        default -> CompletableFuture.failedFuture(
                                new IllegalArgumentException("Unsupported action: " + name)
                        );
                    };
                })
                .run();
    }

    /**
     * Counts actions on every page, then pages back to the first so later slot-based steps start
     * at the top; the total is passed through unchanged.
     */
    private static CompletableFuture<Integer> countOpenActions() {
        return countActionPages(new HashSet<>(), 0)
                .thenCompose(total -> returnToFirstActionPage().thenApply(ignored -> total));
    }

    /**
     * Count one client-thread page at a time and wait for the menu contents to change before
     * reading the next page.
     */
    private static CompletableFuture<Integer> countActionPages(Set<String> visitedPages, int total) {
        // Page reading runs on the client thread. Each page is keyed by title and content
        // signature, so a next arrow that shows an already seen page throws instead of looping
        // forever. Pages holding 21 and 3 actions give a total of 24.
        return ClientTaskScheduler.supplyOnClientThread(() -> {
                    requireOpenActionMenu();
                    String signature = MenuUtils.currentMenuContentSignature();
                    String identity = MenuUtils.currentTitle().orElse("") + "|" + signature;
                    if (!visitedPages.add(identity)) {
                        throw new IllegalStateException(
                                "Action menu pagination repeated a page while counting actions");
                    }
                    // Counts filled slots with indexes 10 to 44 whose name is not No Actions!.
                    int count = (int) MenuUtils.menuSlots().stream()
                            .filter(slot -> slot.index >= 10 && slot.index < 45)
                            .filter(Slot::hasItem)
                            .filter(slot -> !slot.getItem().getHoverName().getString()
                                    .equalsIgnoreCase("No Actions!"))
                            .count();
                    int nextPageSlot = MenuUtils.firstMenuSlot(
                            ItemPredicates.namedIgnoreCase("Left-click for next page!"))
                            .map(slot -> slot.index).orElse(-1);
                    return new ActionCountPage(signature, count, nextPageSlot);
                })
                .thenCompose(page -> {
                    int nextTotal = total + page.count();
                    if (page.nextPageSlot() < 0) {
                        return CompletableFuture.completedFuture(nextTotal);
                    }
                    return clickActionPageArrow(
                            page.nextPageSlot(), "Left-click for next page!", page.signature())
                            .thenCompose(ignored -> countActionPages(visitedPages, nextTotal));
                });
    }

    /**
     * Clicks the previous-page arrow, waits for the page to change, and repeats until no such
     * arrow is shown.
     */
    private static CompletableFuture<Void> returnToFirstActionPage() {
        return ClientTaskScheduler.supplyOnClientThread(() -> {
                    requireOpenActionMenu();
                    String signature = MenuUtils.currentMenuContentSignature();
                    int previousPageSlot = MenuUtils.firstMenuSlot(
                            ItemPredicates.namedIgnoreCase("Left-click for previous page!"))
                            .map(slot -> slot.index).orElse(-1);
                    return new ActionPageArrow(signature, previousPageSlot);
                })
                .thenCompose(page -> {
                    if (page.slot() < 0) return CompletableFuture.completedFuture(null);
                    return clickActionPageArrow(page.slot(), "Left-click for previous page!", page.signature())
                            .thenCompose(ignored -> returnToFirstActionPage());
                });
    }

    /**
     * Clicks the arrow only if the slot still shows the expected name, then waits for the contents
     * to differ from the signature read before the click and to stay steady.
     */
    private static CompletableFuture<Void> clickActionPageArrow(
            int slot, String expectedName, String previousSignature) {
        return MenuUtils.clickSlotMatching(
                        slot,
                        MenuUtils.ClickType.LEFT,
                        ItemPredicates.namedIgnoreCase(expectedName)
                )
                .thenCompose(ignored -> MenuUtils.waitForMenuContentsChange(
                        previousSignature, MenuUtils.DEFAULT_STABLE_MENU_TICKS, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS))
                .thenApply(ignored -> null);
    }

    /**
     * Snapshot of one counted page: its signature for detecting the change, the actions on it, and
     * the next-arrow slot, or -1 when there is none.
     */
    private record ActionCountPage(String signature, int count, int nextPageSlot) {}

    /**
     * Signature of the current page and the slot of its previous-page arrow, or -1 on the first
     * page.
     */
    private record ActionPageArrow(String signature, int slot) {}

    /**
     * Also leaves the menu on its first page, since it counts through countOpenActions; the
     * callers here use it to require an empty new menu.
     */
    private static CompletableFuture<Void> validateOpenActionMenu(int expectedActionCount) {
        return countOpenActions().thenCompose(actualActionCount -> {
            if (actualActionCount != expectedActionCount) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Action menu contains " + actualActionCount + " actions, but the website expected "
                                + expectedActionCount + "; refusing to modify a stale or incorrect menu"));
            }
            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Throws unless slot 50 holds a non-empty item named Add Action; the other action-menu steps
     * rely on this check to know an action menu is open.
     */
    private static void requireOpenActionMenu() {
        ItemStack addAction = MenuUtils.stackAtSlot(ADD_ACTION_SLOT)
                .filter(stack -> !stack.isEmpty())
                .orElseThrow(() -> new IllegalStateException(
                        "The open menu has no Add Action control in slot 50"));
        if (!ItemPredicates.namedIgnoreCase("Add Action").test(addAction)) {
            throw new IllegalStateException("Slot 50 is '" + addAction.getHoverName().getString()
                    + "', not the Add Action control");
        }
    }

    /**
     * Builds the whole chain at once, but each operation is invoked only after the previous future
     * completes. A failure skips every later value, and an empty iterable gives an already
     * completed future.
     */
    private static <T> CompletableFuture<Void> runSequentially(
            Iterable<T> values,
            Function<T, CompletableFuture<Void>> operation
    ) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (T value : values) chain = chain.thenCompose(ignored -> operation.apply(value));
        return chain;
    }

}
