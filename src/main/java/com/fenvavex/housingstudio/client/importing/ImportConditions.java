/*
 * Drives the game's menus to import a JSON-described conditional action, together with its
 * conditions and its if and else action lists. validateConditional checks the JSON up front
 * without touching any menu. importConditional then chains futures in a fixed order: pick the
 * Conditional catalog entry, set match-any, open Conditions, add each condition through Add
 * Condition, go back, import the if and else actions, and leave through the back arrow. Each
 * condition handler finds its catalog entry with a bounded page search, then queues property
 * clicks in a MenuSequence and ends with the back arrow. Every step assumes the menu left open by
 * the step before it, so one failure fails the whole chain.
 */
package com.fenvavex.housingstudio.client.importing;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.ImportMenuHelpers;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;

/**
 * Imports conditional actions and their condition configuration in one automated menu workflow.
 */
public final class ImportConditions {

    /**
     * These slot indices serve two menus: on the conditional menu, CONDITIONS_SLOT through
     * ELSE_ACTIONS_SLOT open the named sections. In every condition settings menu, CONDITIONS_SLOT
     * holds the invert toggle and MATCH_ANY_SLOT onward are the first, second and later property
     * slots. Changing one constant therefore moves clicks in both menus.
     */
    private static final int CONDITIONS_SLOT = 10;
    private static final int MATCH_ANY_SLOT = 11;
    private static final int IF_ACTIONS_SLOT = 12;
    private static final int ELSE_ACTIONS_SLOT = 13;
    private static final int ADD_CONDITION_SLOT = 50;
    private static final int CONDITIONAL_BACK_SLOT = 31;
    /**
     * Client ticks waited before a catalog search, after toggles and invert, and before typing or
     * searching options.
     */
    private static final int MENU_DELAY_TICKS = 5;

    /** Maximum number of single-page menu transitions followed during bounded searches. */
    private static final int MAX_MENU_PAGES = 10;
    /** Maximum number of conditions accepted in one conditional. */
    private static final int MAX_CONDITIONS_PER_THREAD = 35;

    /**
     * Lower-case names accepted by validateConditional, which trims and lower-cases the given name
     * before the lookup, so " Player Health" passes. Every entry here has a case in
     * importCondition's switch; an entry added without one would pass validation and fail only at
     * import time.
     */
    private static final Set<String> SUPPORTED_CONDITIONS = Set.of(
            "required group",
            "variable requirement",
            "within region",
            "has item",
            "doing parkour",
            "has potion effect",
            "player sneaking",
            "player flying",
            "player health",
            "max player health",
            "player hunger",
            "required gamemode",
            "placeholder requirement",
            "required team",
            "fishing environment",
            "block type",
            "is item",
            "damage cause",
            "damage amount",
            "placeholder number requirement");

    /**
     * Only static helpers; never instantiated.
     */
    private ImportConditions() {}

    /**
     * Throws IllegalArgumentException at the first problem and leaves the menus alone. The name
     * must be "Conditional" ignoring case and trimming. A missing or non-array "conditions" counts
     * as empty. The limit is inclusive: 35 conditions pass and 36 throw.
     */
    static void validateConditional(JsonObject conditional) {
        String name = requiredString(conditional, "name");
        if (!name.equalsIgnoreCase("Conditional")) {
            throw new IllegalArgumentException("Unsupported conditional action: " + name);
        }

        JsonArray conditions = arrayOrEmpty(conditional, "conditions");
        if (conditions.size() > MAX_CONDITIONS_PER_THREAD) {
            throw new IllegalArgumentException("A conditional cannot contain more than " + MAX_CONDITIONS_PER_THREAD + " conditions");
        }
        // Each condition must be an object with a non-blank name from SUPPORTED_CONDITIONS. Its
        // "properties", when present, must be an object. The boolean result for "inverted" is
        // discarded; the call is made so that a value the helper rejects fails here instead of
        // midway through the menu work.
        for (int index = 0; index < conditions.size(); index++) {
            if (!conditions.get(index).isJsonObject()) {
                throw new IllegalArgumentException("Condition " + index + " must be an object");
            }
            JsonObject condition = conditions.get(index).getAsJsonObject();
            String conditionName = requiredString(condition, "name").toLowerCase(Locale.ROOT);
            if (!SUPPORTED_CONDITIONS.contains(conditionName)) {
                throw new IllegalArgumentException("Unsupported condition: " + conditionName);
            }
            if (condition.has("properties") && !condition.get("properties").isJsonObject()) {
                throw new IllegalArgumentException("Properties for condition '" + conditionName + "' must be an object");
            }
            if (condition.has("inverted")) {
                ImportMenuHelpers.booleanValue(condition.get("inverted"), "inverted");
            }
        }

        // Nested action lists are checked by ImportingHandler with the same absent-means-empty
        // rule.
        ImportingHandler.validateNestedReplacements(arrayOrEmpty(conditional, "ifActions"));
        ImportingHandler.validateNestedReplacements(arrayOrEmpty(conditional, "elseActions"));
    }

    /**
     * Property keys are lower-cased so "Match Any Condition" matches the lookup key. The back
     * arrow after the condition list returns to the conditional menu, so the if and else slots are
     * visible for the next steps. The final validated arrow leaves the conditional menu itself.
     */
    public static CompletableFuture<Void> importConditional(JsonObject conditional) {
        JsonObject properties = lowerCaseProperties(objectOrEmpty(conditional, "properties"));
        JsonArray conditions = arrayOrEmpty(conditional, "conditions");
        JsonArray ifActions = arrayOrEmpty(conditional, "ifActions");
        JsonArray elseActions = arrayOrEmpty(conditional, "elseActions");

        SyncStatusReporter.stage("conditional");
        SyncStatusReporter.log("Importing conditional with " + conditions.size() + " conditions");

        return selectCatalogEntry("Conditional")
                .thenCompose(ignored -> toggleFromDefault(MATCH_ANY_SLOT, properties, "match any condition", false))
                .thenCompose(ignored -> openNamedSlot(CONDITIONS_SLOT, "Conditions"))
                .thenCompose(ignored -> importConditionList(conditions))
                .thenCompose(ignored -> MenuAutomation.clickBottomCenterBackArrow())
                .thenCompose(ignored -> importActionSectionIfPresent(IF_ACTIONS_SLOT, ifActions))
                .thenCompose(ignored -> importActionSectionIfPresent(ELSE_ACTIONS_SLOT, elseActions))
                .thenCompose(ignored -> clickValidatedArrow(CONDITIONAL_BACK_SLOT));
    }

    /**
     * An empty list skips opening the section entirely and returns an already completed future, so
     * the chain goes on to the next section.
     */
    private static CompletableFuture<Void> importActionSectionIfPresent(int slotId, JsonArray actions) {
        if (actions.size() == 0) {
            String branch = slotId == IF_ACTIONS_SLOT ? "if" : "else";
            SyncStatusReporter.log("Skipping empty conditional " + branch + " actions");
            return CompletableFuture.completedFuture(null);
        }
        return importActionSection(slotId, actions);
    }

    /**
     * Builds the whole chain up front; each link starts only when the previous one completes. A
     * fresh completed value is captured in each iteration, so three conditions report progress
     * 1/3, 2/3 and 3/3 rather than the final index each time. An empty array returns an already
     * completed future.
     */
    private static CompletableFuture<Void> importConditionList(JsonArray conditions) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (int index = 0; index < conditions.size(); index++) {
            JsonElement element = conditions.get(index);
            JsonObject condition = element.getAsJsonObject();
            int completed = index + 1;
            chain = chain
                    .thenCompose(ignored -> openNamedSlot(ADD_CONDITION_SLOT, "Add Condition")
                            .thenCompose(unused -> importCondition(condition)))
                    .thenRun(() -> SyncStatusReporter.progress(
                            "conditions",
                            completed,
                            conditions.size(),
                            "Imported condition: " + condition.get("name").getAsString()));
        }
        return chain;
    }

    /**
     * Dispatch uses the trimmed, lower-cased name, while the handlers search the catalog with the
     * name as given. Several names share one handler, which differs only in the entry it selects
     * or the property key. The default branch returns a failed future instead of throwing, so the
     * error flows through the chain.
     */
    private static CompletableFuture<Void> importCondition(JsonObject condition) {
        String name = condition.get("name").getAsString();
        String normalizedName = name.trim().toLowerCase(Locale.ROOT);
        JsonObject data = lowerCaseProperties(objectOrEmpty(condition, "properties"));
        boolean inverted = condition.has("inverted") && ImportMenuHelpers.booleanValue(condition.get("inverted"), "inverted");

        return switch (normalizedName) {
            case "required group" -> requiredGroup(data, inverted);
            case "variable requirement" -> variableRequirement(data, inverted);
            case "within region" -> singleOptionCondition(name, data, "region", inverted);
            case "has item", "is item" -> itemCondition(name, data, inverted);
            case "block type" -> blockType(data, inverted);
            case "fishing environment" -> fishingEnvironment(data, inverted);
            case "doing parkour", "player sneaking", "player flying" -> noPropertyCondition(name, inverted);
            case "has potion effect" -> hasPotionEffect(data, inverted);
            case "player health", "max player health", "player hunger", "damage amount" -> comparisonCondition(name, data, inverted);
            case "required gamemode" -> requiredGamemode(data, inverted);
            case "placeholder requirement", "placeholder number requirement" -> placeholderRequirement(data, inverted);
            case "required team" -> singleOptionCondition(name, data, "team name", inverted);
            case "damage cause" -> singleOptionCondition(name, data, "cause", inverted);
            default -> CompletableFuture.failedFuture(new IllegalArgumentException("Unsupported condition: " + name));
        };
    }

    /**
     * The group choice goes to the first property slot and the include-higher-groups toggle to the
     * second, which is only clicked when it differs from false.
     */
    private static CompletableFuture<Void> requiredGroup(JsonObject data, boolean inverted) {
        return selectCatalogEntry("Required Group").thenCompose(ignored -> {
            MenuSequence sequence = conditionSettings(inverted);
            sequence = setOption(sequence, MATCH_ANY_SLOT, data, "required group");
            sequence = toggleFromDefault(sequence, IF_ACTIONS_SLOT, data, "include higher groups", false);
            return finishConditionSettings(sequence);
        });
    }

    /**
     * When holder is Team, a team name option takes the next slot and shifts the rest by one. For
     * a player holder, variable name is 12, comparator 13, compare value 14 and fallback 15. For a
     * team holder, team name is 12 and the others move to 13 through 16. A comparator of Equal is
     * left unclicked.
     */
    private static CompletableFuture<Void> variableRequirement(JsonObject data, boolean inverted) {
        return selectCatalogEntry("Variable Requirement").thenCompose(ignored -> {
            MenuSequence sequence = conditionSettings(inverted);
            boolean teamHolder = data.has("holder") && data.get("holder").getAsString().equalsIgnoreCase("Team");
            sequence = ImportMenuHelpers.setCyclingOption(sequence, MATCH_ANY_SLOT, data, "holder");

            int variableSlot = MATCH_ANY_SLOT + 1;
            if (teamHolder) {
                sequence = setOption(sequence, variableSlot++, data, "team name");
            }

            sequence = setValue(sequence, variableSlot, data, "variable name");
            sequence = setOptionFromDefault(sequence, variableSlot + 1, data, "comparator", "Equal");
            sequence = setValue(sequence, variableSlot + 2, data, "compare value");
            sequence = setValue(sequence, variableSlot + 3, data, "fallback value");
            return finishConditionSettings(sequence);
        });
    }

    /**
     * Shared by within region, required team and damage cause; only the property key and its
     * single option slot are passed in.
     */
    private static CompletableFuture<Void> singleOptionCondition(String conditionName,
                                                                 JsonObject data,
                                                                 String propertyName,
                                                                 boolean inverted) {
        return selectCatalogEntry(conditionName).thenCompose(ignored -> {
            MenuSequence sequence = setOption(conditionSettings(inverted), MATCH_ANY_SLOT, data, propertyName);
            return finishConditionSettings(sequence);
        });
    }

    /**
     * When the data holds a usable item, ItemImporting creates a temporary copy of it while the
     * settings are configured and hands over its inventory slot so the item picker can select it.
     * Otherwise the slot is null and the item property is never clicked.
     */
    private static CompletableFuture<Void> itemCondition(String conditionName, JsonObject data, boolean inverted) {
        if (hasDeployableItem(data)) {
            return selectCatalogEntry(conditionName)
                    .thenCompose(ignored -> ItemImporting.withTemporaryArtifact(data.get("item"),
                            materialized -> configureHasItemSettings(data, inverted, materialized.inventorySlot())));
        }
        return selectCatalogEntry(conditionName)
                .thenCompose(ignored -> configureHasItemSettings(data, inverted, null));
    }

    /**
     * A non-blank primitive "block type" id wins over "item". For example {"block
     * type":"minecraft:stone","item":{...}} uses the block id and ignores the item. A blank id
     * falls through to the item check, then to no item at all.
     */
    private static CompletableFuture<Void> blockType(JsonObject data, boolean inverted) {
        if (data.has("block type") && data.get("block type").isJsonPrimitive()) {
            String blockId = data.get("block type").getAsString().trim();
            if (!blockId.isEmpty()) {
                return selectCatalogEntry("Block Type")
                        .thenCompose(ignored -> ItemImporting.withTemporaryBlockReference(blockId,
                                materialized -> configureBlockType(data, inverted, materialized.inventorySlot())));
            }
        }
        if (hasDeployableItem(data)) {
            return selectCatalogEntry("Block Type")
                    .thenCompose(ignored -> ItemImporting.withTemporaryArtifact(data.get("item"),
                            materialized -> configureBlockType(data, inverted, materialized.inventorySlot())));
        }
        return selectCatalogEntry("Block Type")
                .thenCompose(ignored -> configureBlockType(data, inverted, null));
    }

    /**
     * Integer lets null mean no item. When a slot is given, the item property opens "Select an
     * Item", the temporary item is picked, and the code waits for "Settings" again before the
     * match-type-only toggle in the second slot is clicked.
     */
    private static CompletableFuture<Void> configureBlockType(JsonObject data,
                                                              boolean inverted,
                                                              Integer inventorySlot) {
        MenuSequence sequence = conditionSettings(inverted);
        if (inventorySlot != null) {
            sequence = sequence
                    .clickProperty(MATCH_ANY_SLOT, "item")
                    .waitForMenuTitle(title -> title.equalsIgnoreCase("Select an Item"))
                    .clickItemSelectionSlot(inventorySlot)
                    .waitForMenuTitle(title -> title.equalsIgnoreCase("Settings"));
        }
        sequence = toggleFromDefault(sequence, IF_ACTIONS_SLOT, data, "match type only", false);
        return finishConditionSettings(sequence);
    }

    /**
     * Water is treated as the starting value, so the option is only cycled when another
     * environment is given.
     */
    private static CompletableFuture<Void> fishingEnvironment(JsonObject data, boolean inverted) {
        return selectCatalogEntry("Fishing Environment").thenCompose(ignored -> {
            MenuSequence sequence = conditionSettings(inverted);
            if (data.has("environment") && !data.get("environment").getAsString().equalsIgnoreCase("Water")) {
                sequence = ImportMenuHelpers.setCyclingOption(sequence, MATCH_ANY_SLOT, data, "environment");
            }
            return finishConditionSettings(sequence);
        });
    }

    /**
     * Uses the same item-picking steps as configureBlockType. What to check, where to check and
     * required amount sit in the second, third and fourth property slots. Where to check is
     * skipped when it equals Anywhere.
     */
    private static CompletableFuture<Void> configureHasItemSettings(JsonObject data,
                                                                    boolean inverted,
                                                                    Integer inventorySlot) {
        MenuSequence sequence = conditionSettings(inverted);
        if (inventorySlot != null) {
            sequence = sequence
                    .clickProperty(MATCH_ANY_SLOT, "item")
                    .waitForMenuTitle(title -> title.equalsIgnoreCase("Select an Item"))
                    .clickItemSelectionSlot(inventorySlot)
                    .waitForMenuTitle(title -> title.equalsIgnoreCase("Settings"));
        }

        sequence = ImportMenuHelpers.setCyclingOption(sequence, IF_ACTIONS_SLOT, data, "what to check");
        sequence = setOptionFromDefault(sequence, ELSE_ACTIONS_SLOT, data, "where to check", "Anywhere");
        sequence = ImportMenuHelpers.setCyclingOption(sequence, ELSE_ACTIONS_SLOT + 1, requiredAmountData(data), "required amount");
        return finishConditionSettings(sequence);
    }

    /**
     * Expands short forms to the full labels: "any" becomes "Any Amount" and "equal or greater"
     * becomes "Equal or Greater Amount". Other values keep their display form. A deep copy is
     * changed so the caller's object keeps the original value. A missing or null amount returns
     * the input unchanged.
     */
    private static JsonObject requiredAmountData(JsonObject data) {
        if (data.has("required amount") && !data.get("required amount").isJsonNull()) {
            String value = ImportMenuHelpers.displayValue(data.get("required amount").getAsString());
            String full = switch (value.toLowerCase(Locale.ROOT)) {
                case "any" -> "Any Amount";
                case "equal or greater" -> "Equal or Greater Amount";
                default -> value;
            };
            JsonObject copy = data.deepCopy();
            copy.addProperty("required amount", full);
            return copy;
        }
        return data;
    }

    /**
     * False for a missing or null item and for the primitive "Not Set" in any case. Objects and
     * arrays always count as usable, and so does any other string, such as "diamond".
     */
    private static boolean hasDeployableItem(JsonObject data) {
        if (!data.has("item") || data.get("item").isJsonNull()) {
            return false;
        }
        return !data.get("item").isJsonPrimitive() || !data.get("item").getAsString().equalsIgnoreCase("Not Set");
    }

    /**
     * An effect of "Not Set" is treated like a missing one and leaves the option untouched.
     */
    private static CompletableFuture<Void> hasPotionEffect(JsonObject data, boolean inverted) {
        return selectCatalogEntry("Has Potion Effect").thenCompose(ignored -> {
            MenuSequence sequence = conditionSettings(inverted);
            if (data.has("effect") && !data.get("effect").getAsString().equalsIgnoreCase("Not Set")) {
                sequence = setOption(sequence, MATCH_ANY_SLOT, data, "effect");
            }
            return finishConditionSettings(sequence);
        });
    }

    /**
     * Shared by the health, hunger and damage amount conditions: comparator in the first slot
     * unless Equal, compare value in the second.
     */
    private static CompletableFuture<Void> comparisonCondition(String conditionName,
                                                               JsonObject data,
                                                               boolean inverted) {
        return selectCatalogEntry(conditionName).thenCompose(ignored -> {
            MenuSequence sequence = conditionSettings(inverted);
            sequence = setOptionFromDefault(sequence, MATCH_ANY_SLOT, data, "comparator", "Equal");
            sequence = setValue(sequence, MATCH_ANY_SLOT + 1, data, "compare value");
            return finishConditionSettings(sequence);
        });
    }

    /**
     * The gamemode is set through the cycling-option helper on the first property slot.
     */
    private static CompletableFuture<Void> requiredGamemode(JsonObject data, boolean inverted) {
        return selectCatalogEntry("Required Gamemode").thenCompose(ignored -> {
            MenuSequence sequence = conditionSettings(inverted);
            sequence = ImportMenuHelpers.setCyclingOption(sequence, MATCH_ANY_SLOT, data, "gamemode");
            return finishConditionSettings(sequence);
        });
    }

    /**
     * Both placeholder names open the "Placeholder Number Requirement" entry. Placeholder goes to
     * slot 11, the comparator to 12 unless Equal, and the compare value to 13.
     */
    private static CompletableFuture<Void> placeholderRequirement(JsonObject data, boolean inverted) {
        return selectCatalogEntry("Placeholder Number Requirement").thenCompose(ignored -> {
            MenuSequence sequence = conditionSettings(inverted);
            sequence = setValue(sequence, MATCH_ANY_SLOT, data, "placeholder");
            sequence = setOptionFromDefault(sequence, MATCH_ANY_SLOT + 1, data, "comparator", "Equal");
            sequence = setValue(sequence, MATCH_ANY_SLOT + 2, data, "compare value");
            return finishConditionSettings(sequence);
        });
    }

    /**
     * Only the optional invert toggle is applied before returning.
     */
    private static CompletableFuture<Void> noPropertyCondition(String conditionName, boolean inverted) {
        return selectCatalogEntry(conditionName).thenCompose(ignored -> finishConditionSettings(conditionSettings(inverted)));
    }

    /**
     * Starting sequence for every condition settings menu. Invert is clicked only when requested,
     * with a settling delay after it, so a non-inverted condition is left as the menu opens.
     */
    private static MenuSequence conditionSettings(boolean inverted) {
        MenuSequence sequence = MenuSequence.start();
        return inverted ? sequence.toggleProperty(CONDITIONS_SLOT, "invert").waitTicks(MENU_DELAY_TICKS) : sequence;
    }

    /**
     * Progress is reported as 0 of n before the section opens. The back arrow after the actions
     * returns to the conditional menu so the next section's slot can be found.
     */
    private static CompletableFuture<Void> importActionSection(int slotId, JsonArray actions) {
        String stage = slotId == IF_ACTIONS_SLOT ? "if_actions" : "else_actions";
        SyncStatusReporter.stage(stage);
        SyncStatusReporter.progress(stage, 0, actions.size(), "Importing conditional actions");
        String sectionName = slotId == IF_ACTIONS_SLOT ? "If Actions" : "Else Actions";
        return openNamedSlot(slotId, sectionName)
                .thenCompose(ignored -> runActionsSequentially(actions))
                .thenCompose(ignored -> MenuAutomation.clickBottomCenterBackArrow());
    }

    /**
     * Each action starts only after the previous import completes. The enhanced for loop gives
     * every lambda its own element.
     */
    private static CompletableFuture<Void> runActionsSequentially(JsonArray actions) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (JsonElement element : actions) {
            chain = chain.thenCompose(ignored -> ImportingHandler.importReplacementAction(element.getAsJsonObject()));
        }
        return chain;
    }

    /**
     * The click only goes through on a slot whose item name matches, ignoring case. The opened
     * menu value is dropped to fit the Void chain.
     */
    private static CompletableFuture<Void> openNamedSlot(int slotId, String expectedName) {
        return MenuUtils.clickSlotMatching(
                        slotId,
                        MenuUtils.ClickType.LEFT,
                        ItemPredicates.namedIgnoreCase(expectedName))
                .thenCompose(ignored -> MenuUtils.waitForNewMenu().thenApply(menu -> null));
    }

    /**
     * Runs the queued steps, then presses back to return to the condition list, where the next Add
     * Condition click expects to be.
     */
    private static CompletableFuture<Void> finishConditionSettings(MenuSequence sequence) {
        return sequence.run().thenCompose(ignored -> MenuAutomation.clickBottomCenterBackArrow());
    }

    /**
     * The delay lets the newly opened catalog settle before its slots are read. Each search starts
     * with an empty set of seen pages.
     */
    private static CompletableFuture<Void> selectCatalogEntry(String entryName) {
        return ClientTaskScheduler.waitTicks(MENU_DELAY_TICKS)
                .thenCompose(ignored -> findAndSelectEntry(entryName, new HashSet<>(), 0));
    }

    /**
     * The search stops after 10 pages, or as soon as a page signature repeats, so a menu that
     * cycles pages cannot loop forever.
     */
    private static CompletableFuture<Void> findAndSelectEntry(String entryName,
                                                              Set<String> visitedPages,
                                                              int pageCount) {
        if (pageCount >= MAX_MENU_PAGES) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Could not find '" + entryName + "' within " + MAX_MENU_PAGES + " menu pages"));
        }

        // Set.add returns false for a signature already seen. Pages A, B, A therefore fail on the
        // third visit, before any click.
        String signature = MenuUtils.currentMenuContentSignature();
        if (!visitedPages.add(signature)) {
            return CompletableFuture.failedFuture(new IllegalStateException("Could not find '" + entryName + "'; menu pages repeated"));
        }

        // The same name predicate is passed again so the click is checked against the slot's
        // current item.
        Optional<Slot> entrySlot = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(entryName));
        if (entrySlot.isPresent()) {
            return MenuAutomation.clickMatchingSlotAndWaitForNewMenu(
                    entrySlot.get().index,
                    ItemPredicates.namedIgnoreCase(entryName));
        }

        // Paging relies only on the item named "Left-click for next page!"; a last page without it
        // ends the search with a failure.
        Optional<Slot> nextPageSlot = MenuUtils.firstMenuSlot(
                ItemPredicates.namedIgnoreCase("Left-click for next page!"));
        if (nextPageSlot.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException("'" + entryName + "' was not found and no next page is available"));
        }

        // The next call waits until the contents signature differs from this page's. pageCount
        // rises by one per page, so pages 0 to 9 are examined and the call at 10 fails.
        return MenuUtils.clickNextPageAndWaitForContentsChange(nextPageSlot.get().index, signature)
                .thenCompose(ignored -> findAndSelectEntry(entryName, visitedPages, pageCount + 1));
    }

    /**
     * A missing key leaves the sequence unchanged. Otherwise the property is clicked, and after
     * the delay the raw string is sent through the message step, without display conversion,
     * before the menu reopens.
     */
    private static MenuSequence setValue(MenuSequence sequence, int slotId, JsonObject data, String key) {
        if (!data.has(key)) {
            return sequence;
        }
        return sequence
                .clickProperty(slotId, key)
                .waitTicks(MENU_DELAY_TICKS)
                .message(data.get(key).getAsString())
                .waitForNewMenu();
    }

    /**
     * Group, team and region names are only trimmed so user-chosen names keep their exact text;
     * other keys go through displayValue. The search runs after the option menu has opened and
     * settled. A miss goes back and fails the import.
     */
    private static MenuSequence setOption(MenuSequence sequence, int slotId, JsonObject data, String key) {
        if (!data.has(key)) {
            return sequence;
        }
        String option = switch (key) {
            case "group", "target group", "required group", "team", "required team", "team name", "region" -> data.get(key).getAsString().trim();
            default -> ImportMenuHelpers.displayValue(data.get(key).getAsString());
        };
        return sequence
                .clickProperty(slotId, key)
                .waitForNewMenu()
                .waitTicks(MENU_DELAY_TICKS)
                .thenAsync(() -> selectOptionOrGoBack(option, key));
    }

    /**
     * A missing key, or one whose display form equals the default ignoring case, queues no click;
     * the default is taken as already set.
     */
    private static MenuSequence setOptionFromDefault(MenuSequence sequence,
                                                     int slotId,
                                                     JsonObject data,
                                                     String key,
                                                     String defaultValue) {
        if (!data.has(key)
                || ImportMenuHelpers.displayValue(data.get(key).getAsString()).equalsIgnoreCase(defaultValue)) {
            return sequence;
        }
        return setOption(sequence, slotId, data, key);
    }

    /**
     * Supplies this class's delay to the shared helper.
     */
    private static MenuSequence toggleFromDefault(MenuSequence sequence,
                                                  int slotId,
                                                  JsonObject data,
                                                  String key,
                                                  boolean defaultValue) {
        return ImportMenuHelpers.toggleFromDefault(sequence, slotId, data, key, defaultValue, MENU_DELAY_TICKS);
    }

    /**
     * Used on the conditional menu itself, where a one-off sequence is built and run at once.
     */
    private static CompletableFuture<Void> toggleFromDefault(int slotId,
                                                             JsonObject data,
                                                             String key,
                                                             boolean defaultValue) {
        return toggleFromDefault(MenuSequence.start(), slotId, data, key, defaultValue).run();
    }

    /**
     * Each option search starts with no seen pages and page count zero.
     */
    private static CompletableFuture<Void> selectOptionOrGoBack(String option, String propertyName) {
        return findAndSelectOption(option, propertyName, new HashSet<>(), 0);
    }

    /**
     * Pages the same way as findAndSelectEntry, but every failure goes through
     * abortOptionSelection so the option menu is left before the error.
     */
    private static CompletableFuture<Void> findAndSelectOption(String option,
                                                               String propertyName,
                                                               Set<String> visitedPages,
                                                               int pageCount) {
        if (pageCount >= MAX_MENU_PAGES) {
            return abortOptionSelection(option, propertyName, "the option menu exceeded " + MAX_MENU_PAGES + " pages");
        }
        String pageSignature = MenuUtils.currentMenuContentSignature();
        if (!visitedPages.add(pageSignature)) {
            return abortOptionSelection(option, propertyName, "the option menu repeated a page");
        }

        Optional<Slot> optionSlot = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(option));
        if (optionSlot.isPresent()) {
            return MenuAutomation.clickMatchingSlotAndWaitForNewMenu(
                    optionSlot.get().index,
                    ItemPredicates.namedIgnoreCase(option));
        }

        Optional<Slot> nextPageSlot = MenuUtils.firstMenuSlot(
                ItemPredicates.namedIgnoreCase("Left-click for next page!"));
        if (nextPageSlot.isPresent()) {
            return MenuUtils.clickNextPageAndWaitForContentsChange(nextPageSlot.get().index, pageSignature)
                    .thenCompose(ignored -> findAndSelectOption(option, propertyName, visitedPages, pageCount + 1));
        }
        return abortOptionSelection(option, propertyName, "no next page is available");
    }

    /**
     * Logs a warning, presses back, and only then fails. The failure moves up the thenCompose
     * chain, so later conditions and actions do not run.
     */
    private static CompletableFuture<Void> abortOptionSelection(String option,
                                                                String propertyName,
                                                                String reason) {
        SyncStatusReporter.warning("Option '" + option + "' was not found for conditional property '"
                + propertyName + "' because " + reason + "; aborting this import");
        return MenuAutomation.clickBottomCenterBackArrow()
                .thenCompose(ignored -> CompletableFuture.failedFuture(new IllegalArgumentException("Option '" + option
                        + "' is not available for conditional property '" + propertyName + "'")));
    }

    /**
     * The slot is read on the client thread. When it does not hold an arrow, the supplier throws.
     * The click repeats the arrow check before pressing.
     */
    private static CompletableFuture<Void> clickValidatedArrow(int slotId) {
        return ClientTaskScheduler.supplyOnClientThread(() -> validatedArrowSlot(slotId))
                .thenCompose(validatedSlot -> MenuAutomation.clickMatchingSlotAndWaitForNewMenu(
                        validatedSlot,
                        stack -> stack.getItem() == Items.ARROW));
    }

    /**
     * An empty slot, a missing stack or any item other than an arrow throws IllegalStateException.
     */
    private static int validatedArrowSlot(int slotId) {
        return MenuUtils.stackAtSlot(slotId)
                .filter(stack -> !stack.isEmpty() && stack.getItem() == Items.ARROW)
                .map(stack -> slotId)
                .orElseThrow(() -> new IllegalStateException("Slot " + slotId + " is not a back arrow"));
    }

    /**
     * Builds a new object whose values are the same elements, not copies. Keys that differ only in
     * case collapse: {"Item":1,"item":2} keeps whichever comes later in keySet order.
     */
    private static JsonObject lowerCaseProperties(JsonObject properties) {
        JsonObject lowered = new JsonObject();
        for (String key : properties.keySet()) {
            lowered.add(key.toLowerCase(Locale.ROOT), properties.get(key));
        }
        return lowered;
    }

    /**
     * A missing value or one that is not an object quietly becomes an empty object.
     */
    private static JsonObject objectOrEmpty(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * A missing value or one that is not an array quietly becomes an empty array, which callers
     * treat as nothing to do.
     */
    private static JsonArray arrayOrEmpty(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Missing, JSON null and blank after trimming each throw IllegalArgumentException; the
     * returned value is trimmed.
     */
    private static String requiredString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IllegalArgumentException("Conditional value is missing '" + key + "'");
        }
        String value = object.get(key).getAsString().trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Conditional field '" + key + "' cannot be blank");
        }
        return value;
    }

}
