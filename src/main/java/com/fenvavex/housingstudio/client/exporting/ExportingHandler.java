/*
 * Reads a house's functions, commands, events, NPCs, regions, custom menus, teams and inventory
 * layouts, and returns them as nested records. It does this by sending chat commands, clicking
 * through the container menus that open, and parsing item names and tooltip properties. The export
 * methods return CompletableFutures chained with thenCompose, so menu interactions happen one
 * after another. A whole-house or category export first discovers names, from command suggestions
 * or by paging through list menus, then publishes a manifest of empty placeholders and fills each
 * entry in turn. A failing entry stays a placeholder carrying its error and is followed by menu
 * recovery, while other discovery failures (apart from an unreadable layouts menu in the house
 * export) fail the whole export; progress goes to an ExportProgressListener and to
 * SyncStatusReporter, and the static eventListHandler carries the open event list from one event
 * export to the next.
 */
package com.fenvavex.housingstudio.client.exporting;

import com.fenvavex.housingstudio.client.SyncStatusReporter;
import com.fenvavex.housingstudio.client.util.ChatUtils;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.CommandMenus;
import com.fenvavex.housingstudio.client.util.CommandSuggestionUtils;
import com.fenvavex.housingstudio.client.util.CustomMenus;
import com.fenvavex.housingstudio.client.util.DiagnosticLog;
import com.fenvavex.housingstudio.client.util.FunctionMenus;
import com.fenvavex.housingstudio.client.util.ItemPredicates;
import com.fenvavex.housingstudio.client.util.ItemTextUtils;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * All members are static; the nested records and interfaces are the data model that this class,
 * MenuExporting, ConditionalExporting and the other helper exporters produce.
 */
public class ExportingHandler {
    /**
     * Event names are not discovered from the house: this fixed list of 18 names is used for every
     * house and events export. Each name is clicked by its item name in the event list, so it must
     * match the name shown there, and the list order sets the export and progress order.
     */
    private static final List<String> EventNames = List.of(
        "Player Join", "Player Quit", "Player Death", "Player Kill", "Player Respawn",
        "Group Change", "PvP State Change", "Fish Caught", "Player Enter Portal",
        "Player Damage", "Player Block Break", "Start Parkour", "Complete Parkour",
        "Player Drop Item", "Player Pick Up Item", "Player Change Held Item",
        "Player Toggle Sneak", "Player Toggle Flight"
    );

    /**
     * Upper bound on pages walked by the team, layout and NPC page readers and by findAndOpenNpc.
     * The check runs before a page is read, so pages 0 to 19 are read, and the twentieth next-page
     * click leads to a call with pageCount 20 that fails instead of reading.
     */
    private static final int MAX_MENU_PAGES = 20;
    /**
     * Ticks waited at the end of recoverMenuState, whether or not a menu was actually closed,
     * before the next entry starts.
     */
    private static final int MENU_RECOVERY_TICKS = 5;
    /**
     * Listener that ignores every update; the public overloads without a listener pass it.
     */
    private static final ExportProgressListener NO_PROGRESS = progress -> {};
    /**
     * Event list menu that the last returnToEventList left open, or null. It lets the next
     * openEventActions click an event directly instead of reopening the list. eventListStillOpen
     * clears it on each read, so a remembered menu is reused at most once. It is volatile because
     * it is written inside a client-thread task and cleared from the thread that calls
     * returnToEventList.
     */
    private static volatile AbstractContainerMenu eventListHandler = null;

    /**
     * Whole-house export without progress callbacks; order and failure handling are those of the
     * listener overload.
     */
    public static CompletableFuture<HouseExport> exportCurrentHouse() {
        return exportCurrentHouse(NO_PROGRESS);
    }

    /**
     * Runs all discovery first and only then the per-entry exports, so the manifest can list every
     * entry before any code is read. Teams and layouts are read once during discovery and copied
     * unchanged into both the manifest and the final result; layouts is null when the layouts menu
     * could not be read. A failure in any other discovery step fails the returned future, while
     * entry failures are kept as placeholders with an error.
     */
    private static CompletableFuture<HouseExport> exportCurrentHouse(ExportProgressListener progressListener) {
        SyncStatusReporter.stage("discovery");
        SyncStatusReporter.log("Discovering regions, teams, inventory layouts, functions, events, NPCs, and menus before exporting code");
        // Discovery order: region names, teams, layouts, function names, command names, custom
        // menu names, then NPC targets. Each step starts only after the previous one completes,
        // because several of them open and close menus.
        return discoverRegionNames().thenCompose(regionNames -> exportTeams()
                .thenCompose(teams -> exportLayoutsIfReadable()
                        .thenCompose(layouts -> discoverFunctionNames().thenCompose(functionNames ->
                                discoverCommandNames().thenCompose(commandNames -> discoverMenuNames().thenCompose(menuNames ->
                                        discoverNpcTargets().thenCompose(npcTargets -> {
                                    // The manifest holds a placeholder with no actions for each
                                    // discovered name and for each fixed event name.
                                    HouseExport manifest = new HouseExport(emptyFunctions(functionNames),
                                            emptyCommands(commandNames), emptyEvents(EventNames), emptyNpcs(npcTargets),
                                            emptyRegions(regionNames), teams, emptyMenus(menuNames), layouts);
                                    // The total counts entries that get their own progress step;
                                    // teams and layouts are left out because they are already
                                    // complete. For example, 3 functions, 2 commands, the 18
                                    // events, 1 NPC, 0 regions and 1 menu give a total of 25.
                                    publishManifest(progressListener, manifest, "house",
                                            functionNames.size() + commandNames.size() + EventNames.size() + npcTargets.size()
                                                    + regionNames.size() + menuNames.size());
                                    // Categories are exported in the order functions, commands,
                                    // events, NPCs, regions, menus, each waiting for the previous
                                    // one to finish. The final HouseExport is built from the
                                    // filled lists plus the teams and layouts read earlier.
                                    return exportKnownFunctions(functionNames, progressListener)
                                            .thenCompose(functions -> exportKnownCommands(commandNames, progressListener)
                                                    .thenCompose(commands -> exportKnownEvents(EventNames, progressListener)
                                                            .thenCompose(events -> exportKnownNpcs(npcTargets, progressListener)
                                                                    .thenCompose(npcs -> exportKnownRegions(regionNames, progressListener)
                                                                            .thenCompose(regions -> exportKnownMenus(menuNames, progressListener)
                                                                                    .thenApply(menus -> new HouseExport(functions, commands, events,
                                                                                            npcs, regions, teams, menus, layouts)))))));
                                })))))));
    }

    /**
     * Single-scope export without progress callbacks; occurrence matters only for the npc kind.
     */
    public static CompletableFuture<HouseExport> exportScope(String kind, String name, int occurrence) {
        return exportScope(kind, name, occurrence, NO_PROGRESS);
    }

    public static CompletableFuture<HouseExport> exportScope(String kind, String name, int occurrence,
                                                             ExportProgressListener progressListener) {
        // Chooses the work by kind. The plural category kinds (regions, functions, commands,
        // events, menus, npcs) export a whole category with a manifest and per-entry progress, and
        // they keep failing entries as placeholders. The singular kinds export one named entry,
        // report 0 of 1 and then 1 of 1, and let a failure fail the returned future. An unknown
        // kind yields a failed future rather than a thrown exception.
        return switch (kind) {
            case "house" -> exportCurrentHouse(progressListener);
            case "regions" -> exportRegions(progressListener)
                    .thenApply(regions -> new HouseExport(List.of(), List.of(), List.of(), List.of(), regions));
            // For a single entry the listener gets exactly one ExportProgress, after the entry
            // succeeds, with completed and total both 1.
            case "region" -> {
                SyncStatusReporter.stage("regions");
                SyncStatusReporter.progress("regions", 0, 1, "Exporting region: " + name);
                yield exportRegion(name).thenApply(region -> {
                    SyncStatusReporter.progress("regions", 1, 1, "Exported region: " + name);
                    HouseExport partial = new HouseExport(List.of(), List.of(), List.of(), List.of(), List.of(region));
                    progressListener.onProgress(new ExportProgress(partial, "region", name, 0, 1, 1));
                    return partial;
                });
            }
            // Teams and layouts have no per-entry steps, so a single progress callback carries the
            // whole list.
            case "teams" -> exportTeams().thenApply(teams -> {
                HouseExport partial = new HouseExport(List.of(), List.of(), List.of(), List.of()).withTeams(teams);
                progressListener.onProgress(new ExportProgress(partial, "teams", null, 0, 1, 1));
                return partial;
            });
            // This scope calls exportLayouts directly rather than exportLayoutsIfReadable, so an
            // unreadable layouts menu fails the returned future instead of yielding null.
            case "layouts" -> exportLayouts().thenApply(layouts -> {
                HouseExport partial = new HouseExport(List.of(), List.of(), List.of(), List.of()).withLayouts(layouts);
                progressListener.onProgress(new ExportProgress(partial, "layouts", null, 0, 1, 1));
                return partial;
            });
            // The three-list HouseExport constructor takes functions, events and NPCs, so commands
            // and regions come out empty.
            case "functions" -> exportFunctions(progressListener)
                    .thenApply(functions -> new HouseExport(functions, List.of(), List.of()));
            case "commands" -> exportCommands(progressListener)
                    .thenApply(commands -> new HouseExport(List.of(), commands, List.of(), List.of(), List.of()));
            case "command" -> {
                SyncStatusReporter.stage("commands");
                SyncStatusReporter.progress("commands", 0, 1, "Exporting command: /" + name);
                yield exportCommand(name).thenApply(command -> {
                    SyncStatusReporter.progress("commands", 1, 1, "Exported command: /" + name);
                    HouseExport partial = new HouseExport(List.of(), List.of(command), List.of(), List.of(), List.of());
                    progressListener.onProgress(new ExportProgress(partial, "command", name, 0, 1, 1));
                    return partial;
                });
            }
            case "function" -> {
                SyncStatusReporter.stage("functions");
                SyncStatusReporter.progress("functions", 0, 1, "Exporting function: " + name);
                yield exportFunction(name).thenApply(function -> {
                    SyncStatusReporter.progress("functions", 1, 1, "Exported function: " + name);
                    HouseExport partial = new HouseExport(List.of(function), List.of(), List.of());
                    progressListener.onProgress(new ExportProgress(partial, "function", name, 0, 1, 1));
                    return partial;
                });
            }
            // The events go in second place because the three-list constructor's order is
            // functions, events, NPCs; that position is not the commands field.
            case "events" -> exportEvents(progressListener)
                    .thenApply(events -> new HouseExport(List.of(), events, List.of()));
            case "event" -> {
                SyncStatusReporter.stage("events");
                SyncStatusReporter.progress("events", 0, 1, "Exporting event: " + name);
                yield exportEvent(name).thenApply(event -> {
                    SyncStatusReporter.progress("events", 1, 1, "Exported event: " + name);
                    HouseExport partial = new HouseExport(List.of(), List.of(event), List.of());
                    progressListener.onProgress(new ExportProgress(partial, "event", name, 0, 1, 1));
                    return partial;
                });
            }
            case "menus" -> exportMenus(progressListener)
                    .thenApply(menus -> new HouseExport(List.of(), List.of(), List.of()).withMenus(menus));
            case "menu" -> {
                SyncStatusReporter.stage("menus");
                SyncStatusReporter.progress("menus", 0, 1, "Exporting menu: " + name);
                yield MenuExporting.exportMenu(name).thenApply(menu -> {
                    SyncStatusReporter.progress("menus", 1, 1, "Exported menu: " + name);
                    HouseExport partial = new HouseExport(List.of(), List.of(), List.of()).withMenus(List.of(menu));
                    progressListener.onProgress(new ExportProgress(partial, "menu", name, 0, 1, 1));
                    return partial;
                });
            }
            case "npcs" -> exportNPCs(progressListener)
                    .thenApply(npcs -> new HouseExport(List.of(), List.of(), npcs));
            case "npc" -> {
                SyncStatusReporter.stage("npcs");
                SyncStatusReporter.progress("npcs", 0, 1, "Exporting NPC: " + name);
                // occurrence selects which of several same-named NPCs to open, counting from 0 in
                // listing order, and it is echoed in the progress record.
                yield exportNPC(name, occurrence).thenApply(npc -> {
                    SyncStatusReporter.progress("npcs", 1, 1, "Exported NPC: " + name);
                    HouseExport partial = new HouseExport(List.of(), List.of(), List.of(npc));
                    progressListener.onProgress(new ExportProgress(partial, "npc", name, occurrence, 1, 1));
                    return partial;
                });
            }
            default -> CompletableFuture.failedFuture(new IllegalArgumentException("Unsupported export scope: " + kind));
        };
    }

    public static CompletableFuture<List<FunctionExport>> exportFunctions() {
        return exportFunctions(NO_PROGRESS);
    }

    /**
     * Sets the functions stage, discovers names, publishes a functions-only manifest and then
     * exports each name in turn; a discovery failure fails the future.
     */
    private static CompletableFuture<List<FunctionExport>> exportFunctions(ExportProgressListener progressListener) {
        SyncStatusReporter.stage("functions");
        return discoverFunctionNames().thenCompose(names -> {
            publishManifest(progressListener, new HouseExport(emptyFunctions(names), List.of(), List.of()), "functions", names.size());
            return exportKnownFunctions(names, progressListener);
        });
    }

    private static CompletableFuture<List<String>> discoverFunctionNames() {
        SyncStatusReporter.log("Requesting function names from the house");
        // Asks for completions of the partial command '/function edit '. The results are copied
        // into an immutable list and used as function names without any further cleanup, unlike
        // command names.
        return CommandSuggestionUtils.request("/function edit ").thenApply(List::copyOf);
    }

    public static CompletableFuture<List<CommandExport>> exportCommands() {
        return exportCommands(NO_PROGRESS);
    }

    private static CompletableFuture<List<CommandExport>> exportCommands(ExportProgressListener progressListener) {
        SyncStatusReporter.stage("commands");
        return discoverCommandNames().thenCompose(names -> {
            publishManifest(progressListener, new HouseExport(List.of(), emptyCommands(names), List.of(), List.of(), List.of()),
                    "commands", names.size());
            return exportKnownCommands(names, progressListener);
        });
    }

    private static CompletableFuture<List<String>> discoverCommandNames() {
        SyncStatusReporter.log("Requesting command names from the house");
        // Suggestions are normalized before use: each is trimmed, all leading slashes are removed,
        // blanks are dropped, and duplicates are removed after normalizing. For example '/spawn',
        // 'spawn ' and '//spawn' all become one entry 'spawn'.
        return CommandSuggestionUtils.request("/commands actions ").thenApply(names -> names.stream()
                .map(name -> name.trim().replaceFirst("^/+", ""))
                .filter(name -> !name.isBlank())
                .distinct()
                .toList());
    }

    /**
     * Exports commands one at a time by chaining each entry onto the previous step, so no two
     * exports touch the menu at once. results starts as the placeholder list, and each slot is
     * overwritten in place when its step ends, which keeps the manifest's order whatever happens.
     * The arrays hold a counter and flags that the lambdas must change, since captured locals must
     * be effectively final. The same pattern is repeated for regions, menus, functions, events and
     * NPCs.
     */
    private static CompletableFuture<List<CommandExport>> exportKnownCommands(List<String> names,
                                                                              ExportProgressListener progressListener) {
        List<CommandExport> results = new ArrayList<>(emptyCommands(names));
        // Failure count shared by all steps and read once at the end for the summary warning.
        int[] failures = { 0 };
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        SyncStatusReporter.stage("commands");
        SyncStatusReporter.progress("commands", 0, names.size(), "Exporting commands");
        // The loop only builds the chain. Each export runs when the step before it completes, so
        // the method returns while most entries are still unread.
        for (int index = 0; index < names.size(); index++) {
            // Per-iteration copies give each lambda its own index, name and 1-based completed
            // count; for example, the third command reports completed 3 of names.size().
            int resultIndex = index;
            String name = names.get(index);
            int completed = index + 1;
            // Per-entry flag that tells the following step whether to run recoverMenuState (after
            // a failure) or just wait one tick (after a success).
            boolean[] failed = { false };
            // handle turns this entry's failure into a normal value, so one bad command does not
            // stop the remaining ones. An exception thrown inside the handle body itself, such as
            // from the progress listener, is not caught there and would fail every later step.
            chain = chain.thenCompose(ignored -> exportCommand(name).handle((command, throwable) -> {
                CommandExport progressValue;
                if (throwable == null) {
                    results.set(resultIndex, command);
                    progressValue = command;
                    SyncStatusReporter.progress("commands", completed, names.size(), "Exported command: /" + name);
                } else {
                    // A failed entry keeps its placeholder but records the failure detail in
                    // exportError; reportEntryFailure has already warned and logged it.
                    failures[0]++;
                    failed[0] = true;
                    String error = reportEntryFailure("command", name, throwable);
                    progressValue = results.get(resultIndex).withExportError(error);
                    results.set(resultIndex, progressValue);
                    SyncStatusReporter.progress("commands", completed, names.size(), "Left command empty: /" + name);
                }
                // Each callback carries a HouseExport that holds just this one entry, together
                // with its position and the category total, so a listener can merge results as
                // they arrive.
                progressListener.onProgress(new ExportProgress(
                        new HouseExport(List.of(), List.of(progressValue), List.of(), List.of(), List.of()),
                        "command", name, 0, completed, names.size()));
                return null;
            }).thenCompose(unused -> failed[0] ? recoverMenuState() : ClientTaskScheduler.waitTicks(1)));
        }
        // Runs after the last entry's recovery or wait step. It returns an immutable list in
        // discovery order with one element per name, whether that entry succeeded or failed.
        return chain.thenApply(ignored -> {
            reportIncompleteCategory("commands", failures[0], names.size());
            return List.copyOf(results);
        });
    }

    /**
     * Opens the command's action list, reads its actions, and then reads its settings on a
     * separate trip through the commands list. Surrounding spaces and leading slashes are removed
     * from the name, so '/spawn' and 'spawn' export the same command. A failure in either part,
     * settings included, fails the whole future.
     */
    public static CompletableFuture<CommandExport> exportCommand(String name) {
        String commandName = name.trim().replaceFirst("^/+", "");
        // The wait is created before the command is sent, so a menu that opens right after sending
        // is not missed.
        CompletableFuture<AbstractContainerMenu> newMenu = MenuUtils.waitForNewMenu();
        return ChatUtils.sendCommand("commands actions " + commandName)
            .thenCompose(v -> newMenu)
            .thenCompose(handler -> getActionsInGui())
            .thenApply(actions -> new CommandExport(commandName, actions))
            .thenCompose(command -> readCommandSettings(commandName)
                    .thenApply(settings -> command.withSettings(
                            settings.mode(),
                            settings.requiredGroupPriority(),
                            settings.listed())));
    }

    /**
     * Opens the commands list, opens this command's settings, reads them on the client thread, and
     * closes the screen before passing the settings on. Any failure propagates; unlike function
     * settings, there is no fallback to null.
     */
    private static CompletableFuture<CommandMenus.CommandSettings> readCommandSettings(String commandName) {
        SyncStatusReporter.log("Reading settings for command: /" + commandName);
        return MenuSequence.start()
                .command("commands")
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> CommandMenus.openCommandSettings(commandName))
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(CommandMenus::readOpenCommandSettings))
                .thenCompose(settings -> ChatUtils.closeScreen().thenApply(ignored -> settings));
    }

    public static CompletableFuture<List<RegionExport>> exportRegions() {
        return exportRegions(NO_PROGRESS);
    }

    /**
     * Discovers region names, publishes a regions-only manifest and exports each region. The
     * five-list constructor is used so that the regions land in their own field.
     */
    private static CompletableFuture<List<RegionExport>> exportRegions(ExportProgressListener progressListener) {
        SyncStatusReporter.stage("regions");
        return discoverRegionNames().thenCompose(names -> {
            publishManifest(progressListener, new HouseExport(List.of(), List.of(), List.of(), List.of(), emptyRegions(names)),
                    "regions", names.size());
            return exportKnownRegions(names, progressListener);
        });
    }

    /**
     * Region names come from completions of '/regions edit ' and are copied unchanged.
     */
    public static CompletableFuture<List<String>> discoverRegionNames() {
        SyncStatusReporter.log("Requesting region names from the house");
        return CommandSuggestionUtils.request("/regions edit ").thenApply(List::copyOf);
    }

    /**
     * One placeholder per name, with empty entry and exit actions. It serves as the manifest and
     * as the starting values of exportKnownRegions.
     */
    private static List<RegionExport> emptyRegions(List<String> names) {
        return names.stream().map(name -> new RegionExport(name, List.of(), List.of())).toList();
    }

    /**
     * Same sequential pattern as exportKnownCommands: placeholders first, each region exported
     * after the previous one, and failures recorded in exportError and followed by
     * recoverMenuState.
     */
    private static CompletableFuture<List<RegionExport>> exportKnownRegions(List<String> names,
                                                                            ExportProgressListener progressListener) {
        List<RegionExport> results = new ArrayList<>(emptyRegions(names));
        int[] failures = { 0 };
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        SyncStatusReporter.stage("regions");
        SyncStatusReporter.progress("regions", 0, names.size(), "Exporting region actions");
        for (int index = 0; index < names.size(); index++) {
            int resultIndex = index;
            String name = names.get(index);
            int completed = index + 1;
            boolean[] failed = { false };
            chain = chain.thenCompose(ignored -> exportRegion(name).handle((region, throwable) -> {
                RegionExport progressValue;
                if (throwable == null) {
                    results.set(resultIndex, region);
                    progressValue = region;
                    SyncStatusReporter.progress("regions", completed, names.size(), "Exported region: " + name);
                } else {
                    failures[0]++;
                    failed[0] = true;
                    String error = reportEntryFailure("region", name, throwable);
                    progressValue = results.get(resultIndex).withExportError(error);
                    results.set(resultIndex, progressValue);
                    SyncStatusReporter.progress("regions", completed, names.size(), "Left region empty: " + name);
                }
                progressListener.onProgress(new ExportProgress(
                        new HouseExport(List.of(), List.of(), List.of(), List.of(), List.of(progressValue)),
                        "region", name, 0, completed, names.size()));
                return null;
            }).thenCompose(unused -> failed[0] ? recoverMenuState() : ClientTaskScheduler.waitTicks(1)));
        }
        return chain.thenApply(ignored -> {
            reportIncompleteCategory("regions", failures[0], names.size());
            return List.copyOf(results);
        });
    }

    /**
     * Opens the region editor, reads the entry actions, goes back to the editor, reads the exit
     * actions and goes back again. The order matters: the Exit Actions click runs in the editor
     * that the first back step returned to. The trimmed name is used both in the command and in
     * the result.
     */
    public static CompletableFuture<RegionExport> exportRegion(String name) {
        String regionName = name.trim();
        return MenuSequence.start()
            .command("regions edit " + regionName)
            .waitForNewMenu()
            .clickItemByName("Entry Actions")
            .waitForNewMenu()
            .run()
            .thenCompose(v -> getActionsInGui())
            .thenCompose(entryActions -> returnToRegionEditor()
                .thenCompose(v -> MenuSequence.start()
                    .clickItemByName("Exit Actions")
                    .waitForNewMenu()
                    .run())
                .thenCompose(v -> getActionsInGui())
                .thenCompose(exitActions -> returnToRegionEditor()
                    .thenApply(v -> new RegionExport(regionName, entryActions, exitActions))));
    }

    /**
     * Goes back one level from an action list through the bottom-centre back arrow; the label is
     * passed to MenuUtils.
     */
    private static CompletableFuture<Void> returnToRegionEditor() {
        return MenuUtils.clickBottomCenterBackArrow("region actions");
    }

    public static CompletableFuture<List<MenuExport>> exportMenus() {
        return exportMenus(NO_PROGRESS);
    }

    /**
     * Same flow as exportRegions, for custom menus. The manifest places the placeholders through
     * withMenus, because the only constructor that takes menus also takes teams.
     */
    private static CompletableFuture<List<MenuExport>> exportMenus(ExportProgressListener progressListener) {
        SyncStatusReporter.stage("menus");
        return discoverMenuNames().thenCompose(names -> {
            publishManifest(progressListener, new HouseExport(List.of(), List.of(), List.of()).withMenus(emptyMenus(names)),
                    "menus", names.size());
            return exportKnownMenus(names, progressListener);
        });
    }

    /**
     * Delegates discovery to CustomMenus and adds only a log line.
     */
    public static CompletableFuture<List<String>> discoverMenuNames() {
        SyncStatusReporter.log("Requesting custom menu names from the house");
        return CustomMenus.discoverMenuNames();
    }

    /**
     * Placeholder menus get 3 rows and no slots until MenuExporting fills them in.
     */
    private static List<MenuExport> emptyMenus(List<String> names) {
        return names.stream().map(name -> new MenuExport(name, 3, List.of())).toList();
    }

    /**
     * Same sequential pattern as exportKnownCommands, with each menu read by
     * MenuExporting.exportMenu.
     */
    private static CompletableFuture<List<MenuExport>> exportKnownMenus(List<String> names,
                                                                        ExportProgressListener progressListener) {
        List<MenuExport> results = new ArrayList<>(emptyMenus(names));
        int[] failures = { 0 };
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        SyncStatusReporter.stage("menus");
        SyncStatusReporter.progress("menus", 0, names.size(), "Exporting custom menus");
        for (int index = 0; index < names.size(); index++) {
            int resultIndex = index;
            String name = names.get(index);
            int completed = index + 1;
            boolean[] failed = { false };
            chain = chain.thenCompose(ignored -> MenuExporting.exportMenu(name).handle((menu, throwable) -> {
                MenuExport progressValue;
                if (throwable == null) {
                    results.set(resultIndex, menu);
                    progressValue = menu;
                    SyncStatusReporter.progress("menus", completed, names.size(), "Exported menu: " + name);
                } else {
                    failures[0]++;
                    failed[0] = true;
                    String error = reportEntryFailure("menu", name, throwable);
                    progressValue = results.get(resultIndex).withExportError(error);
                    results.set(resultIndex, progressValue);
                    SyncStatusReporter.progress("menus", completed, names.size(), "Left menu empty: " + name);
                }
                progressListener.onProgress(new ExportProgress(
                        new HouseExport(List.of(), List.of(), List.of()).withMenus(List.of(progressValue)),
                        "menu", name, 0, completed, names.size()));
                return null;
            }).thenCompose(unused -> failed[0] ? recoverMenuState() : ClientTaskScheduler.waitTicks(1)));
        }
        return chain.thenApply(ignored -> {
            reportIncompleteCategory("menus", failures[0], names.size());
            return List.copyOf(results);
        });
    }

    /**
     * Opens the teams menu and waits for a new menu whose title contains 'team', ignoring case,
     * and for that menu to be ready. It then collects names across pages and closes the screen.
     * closeScreen runs only when collection succeeds, so on failure the menu is not closed here.
     */
    public static CompletableFuture<List<String>> exportTeams() {
        SyncStatusReporter.log("Requesting teams from the house");
        return MenuSequence.start()
            .command("/teams")
            .waitForNewMenu()
            .waitForMenuTitle(title -> title.toLowerCase(Locale.ROOT).contains("team"))
            .waitForMenu()
            .run()
            .thenCompose(ignored -> collectTeamPages(new HashSet<>(), 0))
            .thenCompose(names -> ChatUtils.closeScreen().thenApply(ignored -> names));
    }

    /**
     * Reads the current team page, follows the next-page control recursively, and appends later
     * pages after this one. visitedPages and pageCount are carried through the recursion. A page
     * seen before, with the same title and content signature, fails the future, so paging that
     * cycles back to an earlier page cannot loop forever.
     */
    private static CompletableFuture<List<String>> collectTeamPages(Set<String> visitedPages, int pageCount) {
        if (pageCount >= MAX_MENU_PAGES) return CompletableFuture.failedFuture(new IllegalStateException("Team menu exceeded the " + MAX_MENU_PAGES + "-page export limit"));
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            String signature = MenuUtils.currentMenuContentSignature();
            // The identity joins the title and the content signature, so two pages with equal
            // contents but different titles count as different pages.
            String pageIdentity = MenuUtils.currentTitle().orElse("") + "|" + signature;
            if (!visitedPages.add(pageIdentity)) throw new IllegalStateException("Team menu pagination repeated a page");
            // Only player heads in slots 0 to 44 count as teams. Names equal to the empty-list
            // notice, the paging labels or 'Close' are dropped, ignoring case.
            List<String> names = MenuUtils.menuItemInfo().stream()
                    .filter(item -> item.slot().slotId() < 45)
                    .filter(item -> item.slot().itemId().getPath().equals("player_head"))
                    .map(item -> item.slot().displayName().trim())
                    .filter(name -> !name.isBlank())
                    .filter(name -> !name.equalsIgnoreCase("No Teams!"))
                    .filter(name -> !name.equalsIgnoreCase("Left-click for next page!"))
                    .filter(name -> !name.equalsIgnoreCase("Left-click for previous page!"))
                    .filter(name -> !name.equalsIgnoreCase("Close"))
                    .distinct()
                    .toList();
            // Holds -1 on the last page; otherwise it is the index of the first slot named
            // 'Left-click for next page!'.
            int nextPageSlotId = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase("Left-click for next page!"))
                    .map(slot -> slot.index).orElse(-1);
            return new TeamMenuPage(signature, names, nextPageSlotId);
        }).thenCompose(page -> {
            // On the last page, the names are returned without clicking.
            if (page.nextPageSlotId() < 0) return CompletableFuture.completedFuture(page.names());
            // Passes this page's signature along with the slot so the click step can wait for
            // contents that differ from it.
            return clickNextPageAndWaitForContentsChange(page.nextPageSlotId(), page.signature())
                    .thenCompose(ignored -> collectTeamPages(visitedPages, pageCount + 1))
                    .thenApply(next -> {
                        List<String> all = new ArrayList<>(page.names());
                        all.addAll(next);
                        // distinct keeps the first occurrence, so a team that appears on two pages
                        // is listed once, at its earliest position.
                        return all.stream().distinct().toList();
                    });
        });
    }

    /**
     * Snapshot of one team page, taken on the client thread and carried into the async paging
     * step.
     */
    private record TeamMenuPage(String signature, List<String> names, int nextPageSlotId) {}

    /**
     * The placeholder item shown when a house has no layouts, such as "No Layouts!" or
     * "No inventory layout!". Only the whole name matches, so real layouts starting with
     * "no" are kept.
     */
    private static final Pattern NO_LAYOUTS_NOTICE =
            Pattern.compile("no (?:inventory )?layouts?!?", Pattern.CASE_INSENSITIVE);

    /**
     * Same flow as exportTeams, for the layouts menu, with names filtered by layoutNames. Failures
     * propagate to the caller.
     */
    public static CompletableFuture<List<String>> exportLayouts() {
        SyncStatusReporter.log("Requesting inventory layouts from the house");
        return MenuSequence.start()
            .command("/layouts")
            .waitForNewMenu()
            .waitForMenuTitle(title -> title.toLowerCase(Locale.ROOT).contains("layout"))
            .waitForMenu()
            .run()
            .thenCompose(ignored -> collectLayoutPages(new HashSet<>(), 0))
            .thenCompose(names -> ChatUtils.closeScreen().thenApply(ignored -> names));
    }

    /**
     * Completes with {@code null} instead of failing when the layouts menu cannot be read,
     * so the layouts already in the project are left unchanged.
     */
    private static CompletableFuture<List<String>> exportLayoutsIfReadable() {
        // handle sees both outcomes and returns a future in each case: the layouts as they are, or
        // recoverMenuState followed by null. The thenCompose after it flattens that nested future,
        // so the result completes only after recovery has finished.
        return exportLayouts().<CompletableFuture<List<String>>>handle((layouts, throwable) -> {
            if (throwable == null) return CompletableFuture.completedFuture(layouts);
            Throwable cause = unwrap(throwable);
            SyncStatusReporter.warning("Could not read the inventory layouts; the layouts already in"
                    + " the project are left unchanged. " + failureDetail(cause));
            DiagnosticLog.failure("layouts_export_failed", cause);
            // An empty list would mean a house with no layouts; null keeps that case apart from a
            // menu that could not be read.
            return recoverMenuState().thenApply(ignored -> null);
        }).thenCompose(pending -> pending);
    }

    /**
     * Same paging rules as collectTeamPages. Here the names come from every item in slots 0 to 44
     * passed through layoutNames, not only from player heads.
     */
    private static CompletableFuture<List<String>> collectLayoutPages(Set<String> visitedPages, int pageCount) {
        if (pageCount >= MAX_MENU_PAGES) return CompletableFuture.failedFuture(new IllegalStateException("Layout menu exceeded the " + MAX_MENU_PAGES + "-page export limit"));
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            String signature = MenuUtils.currentMenuContentSignature();
            String pageIdentity = MenuUtils.currentTitle().orElse("") + "|" + signature;
            if (!visitedPages.add(pageIdentity)) throw new IllegalStateException("Layout menu pagination repeated a page");
            List<String> names = layoutNames(MenuUtils.menuItemInfo().stream()
                    .filter(item -> item.slot().slotId() < 45)
                    .map(item -> item.slot().displayName()).toList());
            int nextPageSlotId = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase("Left-click for next page!"))
                    .map(slot -> slot.index).orElse(-1);
            return new LayoutMenuPage(signature, names, nextPageSlotId);
        }).thenCompose(page -> {
            if (page.nextPageSlotId() < 0) return CompletableFuture.completedFuture(page.names());
            return clickNextPageAndWaitForContentsChange(page.nextPageSlotId(), page.signature())
                    .thenCompose(ignored -> collectLayoutPages(visitedPages, pageCount + 1))
                    .thenApply(next -> {
                        List<String> all = new ArrayList<>(page.names());
                        all.addAll(next);
                        return all.stream().distinct().toList();
                    });
        });
    }

    /**
     * Turns the item names of the layout menu into layout names, dropping navigation
     * controls and the empty-list notice.
     */
    static List<String> layoutNames(List<String> itemNames) {
        // Each name is trimmed before every check, so ' Close ' is dropped too. For example,
        // ['Starter ', 'Close', 'No Layouts!', 'Starter', ''] gives ['Starter'].
        return itemNames.stream().map(String::trim)
                .filter(name -> !name.isBlank())
                .filter(name -> !name.equalsIgnoreCase("Left-click for next page!"))
                .filter(name -> !name.equalsIgnoreCase("Left-click for previous page!"))
                .filter(name -> !name.equalsIgnoreCase("Close"))
                .filter(name -> !NO_LAYOUTS_NOTICE.matcher(name).matches())
                .distinct()
                .toList();
    }

    /**
     * Snapshot of one layout page for the async paging step.
     */
    private record LayoutMenuPage(String signature, List<String> names, int nextPageSlotId) {}

    /**
     * Same sequential pattern as exportKnownCommands, for functions.
     */
    private static CompletableFuture<List<FunctionExport>> exportKnownFunctions(List<String> names,
                                                                                 ExportProgressListener progressListener) {
        List<FunctionExport> results = new ArrayList<>(emptyFunctions(names));
        int[] failures = { 0 };
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        SyncStatusReporter.stage("functions");
        SyncStatusReporter.progress("functions", 0, names.size(), "Exporting functions");
        for (int index = 0; index < names.size(); index++) {
            int resultIndex = index;
            String name = names.get(index);
            int completed = index + 1;
            boolean[] failed = { false };
            chain = chain.thenCompose(ignored -> exportFunction(name).handle((function, throwable) -> {
                FunctionExport progressValue;
                if (throwable == null) {
                    results.set(resultIndex, function);
                    progressValue = function;
                    SyncStatusReporter.progress("functions", completed, names.size(), "Exported function: " + name);
                } else {
                    failures[0]++;
                    failed[0] = true;
                    String error = reportEntryFailure("function", name, throwable);
                    progressValue = results.get(resultIndex).withExportError(error);
                    results.set(resultIndex, progressValue);
                    SyncStatusReporter.progress("functions", completed, names.size(), "Left function empty: " + name);
                }
                progressListener.onProgress(new ExportProgress(new HouseExport(List.of(progressValue), List.of(), List.of()),
                        "function", name, 0, completed, names.size()));
                return null;
            }).thenCompose(unused -> failed[0] ? recoverMenuState() : ClientTaskScheduler.waitTicks(1)));
        }
        return chain.thenApply(ignored -> {
            reportIncompleteCategory("functions", failures[0], names.size());
            return List.copyOf(results);
        });
    }

    /**
     * Opens the function's action list with 'function edit', reads its actions, and then reads the
     * icon and automatic execution time on a separate trip. Unlike commands, a failure to read
     * settings does not fail the export: readFunctionSettings yields null, and the function keeps
     * its actions with null settings.
     */
    public static CompletableFuture<FunctionExport> exportFunction(String name) {
        String functionName = name.trim();
        CompletableFuture<AbstractContainerMenu> newMenu = MenuUtils.waitForNewMenu();
        return ChatUtils.sendCommand("function edit " + functionName)
            .thenCompose(v -> newMenu)
            .thenCompose(handler -> getActionsInGui())
            .thenApply(actions -> new FunctionExport(name, actions))
            .thenCompose(function -> readFunctionSettings(functionName)
                    .thenApply(settings -> settings == null
                            ? function
                            : function.withSettings(
                                    settings.icon(),
                                    settings.automaticExecutionTicks())));
    }

    /**
     * Reads a function's icon and automatic execution time. Completes with {@code null} when
     * the settings cannot be read, so the exported actions are kept.
     */
    private static CompletableFuture<FunctionMenus.FunctionSettings> readFunctionSettings(String functionName) {
        // The trip opens the functions list and opens this function's settings. The value that
        // openFunctionSettings completes with is handed to readOpenFunctionSettings once the menu
        // has loaded, and that read runs on the client thread. The screen is closed last.
        SyncStatusReporter.log("Reading settings for function: " + functionName);
        return MenuSequence.start()
                .command("functions")
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> FunctionMenus.openFunctionSettings(functionName))
                .thenCompose(listEntryIcon -> MenuUtils.waitForMenuLoaded()
                        .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(
                                () -> FunctionMenus.readOpenFunctionSettings(listEntryIcon))))
                .thenCompose(settings -> ChatUtils.closeScreen().thenApply(ignored -> settings))
                .<CompletableFuture<FunctionMenus.FunctionSettings>>handle((settings, throwable) -> {
                    // Any failure along the trip ends here: it is warned about and logged,
                    // whatever menu is open is closed, and the future completes with null. As in
                    // exportLayoutsIfReadable, handle returns a future and the thenCompose after
                    // it unwraps it, so the null arrives only after recovery.
                    if (throwable == null) return CompletableFuture.completedFuture(settings);
                    Throwable cause = unwrap(throwable);
                    SyncStatusReporter.warning("Could not read settings for function '" + functionName
                            + "'; its icon and automatic execution time are left unchanged. "
                            + failureDetail(cause));
                    DiagnosticLog.failure("function_settings_export_failed", cause, "function", functionName);
                    return recoverMenuState().thenApply(ignored -> null);
                })
                .thenCompose(pending -> pending);
    }

    public static CompletableFuture<List<EventExport>> exportEvents() {
        return exportEvents(NO_PROGRESS);
    }

    /**
     * Events have no discovery step. The manifest is built from the fixed names right away, so the
     * listener receives it before exportKnownEvents sets the events stage.
     */
    private static CompletableFuture<List<EventExport>> exportEvents(ExportProgressListener progressListener) {
        publishManifest(progressListener, new HouseExport(List.of(), emptyEvents(EventNames), List.of()), "events", EventNames.size());
        return exportKnownEvents(EventNames, progressListener);
    }

    /**
     * Same sequential pattern as exportKnownCommands. Successive events reuse the event list that
     * returnToEventList remembers, so the list is usually opened by command only for the first
     * event and again after a failed step.
     */
    private static CompletableFuture<List<EventExport>> exportKnownEvents(List<String> names,
                                                                           ExportProgressListener progressListener) {
        SyncStatusReporter.stage("events");
        SyncStatusReporter.progress("events", 0, names.size(), "Exporting event actions");
        List<EventExport> results = new ArrayList<>(emptyEvents(names));
        int[] failures = { 0 };
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (int index = 0; index < names.size(); index++) {
            int resultIndex = index;
            String name = names.get(index);
            int completed = index + 1;
            boolean[] failed = { false };
            chain = chain.thenCompose(ignored -> exportEvent(name).handle((event, throwable) -> {
                EventExport progressValue;
                if (throwable == null) {
                    results.set(resultIndex, event);
                    progressValue = event;
                    SyncStatusReporter.progress("events", completed, names.size(), "Exported event: " + name);
                } else {
                    failures[0]++;
                    failed[0] = true;
                    String error = reportEntryFailure("event", name, throwable);
                    progressValue = results.get(resultIndex).withExportError(error);
                    results.set(resultIndex, progressValue);
                    SyncStatusReporter.progress("events", completed, names.size(), "Left event empty: " + name);
                }
                progressListener.onProgress(new ExportProgress(new HouseExport(List.of(), List.of(progressValue), List.of()),
                        "event", name, 0, completed, names.size()));
                return null;
            }).thenCompose(unused -> failed[0] ? recoverMenuState() : ClientTaskScheduler.waitTicks(1)));
        }
        return chain.thenApply(ignored -> {
            reportIncompleteCategory("events", failures[0], names.size());
            return List.copyOf(results);
        });
    }

    /**
     * Opens the event's actions, reads them, and goes back to the event list so the next event can
     * reuse it. returnToEventList absorbs a failure in going back, so the event still exports with
     * the actions it read.
     */
    public static CompletableFuture<EventExport> exportEvent(String name) {
        return openEventActions(name)
                .thenCompose(ignored -> getActionsInGui())
                .thenCompose(actions -> returnToEventList().thenApply(ignored -> new EventExport(name, actions)));
    }

    /**
     * Opens one event's actions, reusing the remembered event list when it is still open
     * and otherwise opening it with {@code /eventactions}.
     */
    public static CompletableFuture<Void> openEventActions(String eventName) {
        // The check runs on the client thread because it compares against the open container menu.
        // The sequence adds the /eventactions step only when the remembered list is gone.
        return ClientTaskScheduler.supplyOnClientThread(() -> eventListStillOpen(eventName)).thenCompose(listOpen -> {
            MenuSequence sequence = MenuSequence.start();
            if (!listOpen) sequence.command("/eventactions").waitForNewMenu();
            return sequence.clickItemByName(eventName).waitForNewMenu().run();
        });
    }

    /** Goes back to the event list and remembers it so the next event can reuse it. */
    public static CompletableFuture<Void> returnToEventList() {
        // Cleared first, so that while the return is pending, or after it fails, no older menu
        // stays remembered.
        eventListHandler = null;
        return MenuUtils.clickBottomCenterBackArrow("event actions")
                .thenCompose(ignored -> ClientTaskScheduler.runOnClientThread(
                        () -> eventListHandler = MenuUtils.containerMenu().orElse(null)))
                        .exceptionallyCompose(throwable -> {
                            // A failed return is logged and turned into recovery, so the caller
                            // completes normally and the next event reopens the list by command.
                            DiagnosticLog.failure("event_list_return_failed", throwable);
                            eventListHandler = null;
                            return recoverMenuState();
                        });
    }

    /**
     * Consumes the remembered menu: it is cleared before the checks, so a second call without
     * another returnToEventList returns false. The result is true only when that menu is still the
     * open container and it shows an item with the event's name, ignoring case. openEventActions
     * calls this from a client-thread task.
     */
    private static boolean eventListStillOpen(String eventName) {
        AbstractContainerMenu remembered = eventListHandler;
        eventListHandler = null;
        return remembered != null
                && MenuUtils.containerMenu().orElse(null) == remembered
                && MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase(eventName)).isPresent();
    }

    public static CompletableFuture<List<NPCExport>> exportNPCs() {
        return exportNPCs(NO_PROGRESS);
    }

    /**
     * Discovers NPC targets, publishes them as a manifest and exports each one; a discovery
     * failure fails the future.
     */
    private static CompletableFuture<List<NPCExport>> exportNPCs(ExportProgressListener progressListener) {
        SyncStatusReporter.stage("npcs");
        return discoverNpcTargets().thenCompose(targets -> {
            publishManifest(progressListener, new HouseExport(List.of(), List.of(), emptyNpcs(targets)), "npcs", targets.size());
            return exportKnownNpcs(targets, progressListener);
        });
    }

    /**
     * Numbers NPCs that share a name, comparing trimmed lower-case names, in listing order. For
     * example, "Guard", "guard " and "Shop" become (Guard, 0), (guard , 1) and (Shop, 0). Each
     * target keeps its name as listed, and exportNPC later counts matches the same way.
     */
    private static CompletableFuture<List<NpcTarget>> discoverNpcTargets() {
        // Navigation goes through /menu, the Systems item, and the npc property control matched in
        // slot 21, and then the NPC list pages are read.
        SyncStatusReporter.log("Discovering NPC names in the house");
        return MenuSequence.start()
            .command("menu")
            .waitForNewMenu()
            .clickItemByName("Systems")
            .waitForNewMenu()
            .clickSlotMatching(21, MenuUtils.ClickType.LEFT, ItemPredicates.propertyControl("npc"))
            .waitForNewMenu()
            .run()
            .thenCompose(v -> collectNpcNames(new HashSet<>(), 0))
            .thenApply(names -> {
                // The LinkedHashMap counts how many NPCs with each trimmed lower-case name have
                // been seen so far; the count before it is incremented becomes the target's
                // occurrence.
                Map<String, Integer> occurrences = new LinkedHashMap<>();
                List<NpcTarget> targets = new ArrayList<>(names.size());
                for (String name : names) {
                    String normalizedName = name.trim().toLowerCase(Locale.ROOT);
                    int occurrence = occurrences.getOrDefault(normalizedName, 0);
                    occurrences.put(normalizedName, occurrence + 1);
                    targets.add(new NpcTarget(name, occurrence));
                }
                return List.copyOf(targets);
            });
    }

    /**
     * Same sequential pattern as exportKnownCommands, except that each step finds its NPC by name
     * and occurrence. Duplicates are therefore exported separately, and their progress records
     * carry the occurrence.
     */
    private static CompletableFuture<List<NPCExport>> exportKnownNpcs(List<NpcTarget> targets,
                                                                      ExportProgressListener progressListener) {
        List<NPCExport> results = new ArrayList<>(emptyNpcs(targets));
        int[] failures = { 0 };
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        SyncStatusReporter.stage("npcs");
        SyncStatusReporter.progress("npcs", 0, targets.size(), "Exporting NPC actions");
        for (int index = 0; index < targets.size(); index++) {
            int resultIndex = index;
            NpcTarget target = targets.get(index);
            int completed = index + 1;
            boolean[] failed = { false };
            chain = chain.thenCompose(ignored -> exportNPC(target.name(), target.occurrence()).handle((npc, throwable) -> {
                NPCExport progressValue;
                if (throwable == null) {
                    results.set(resultIndex, npc);
                    progressValue = npc;
                    SyncStatusReporter.progress("npcs", completed, targets.size(), "Exported NPC: " + target.name());
                } else {
                    failures[0]++;
                    failed[0] = true;
                    String error = reportEntryFailure("NPC", target.name(), throwable);
                    progressValue = results.get(resultIndex).withExportError(error);
                    results.set(resultIndex, progressValue);
                    SyncStatusReporter.progress("npcs", completed, targets.size(), "Left NPC empty: " + target.name());
                }
                progressListener.onProgress(new ExportProgress(new HouseExport(List.of(), List.of(), List.of(progressValue)),
                        "npc", target.name(), target.occurrence(), completed, targets.size()));
                return null;
            }).thenCompose(unused -> failed[0] ? recoverMenuState() : ClientTaskScheduler.waitTicks(1)));
        }
        return chain.thenApply(ignored -> {
            reportIncompleteCategory("NPCs", failures[0], targets.size());
            return List.copyOf(results);
        });
    }

    /**
     * Sends the manifest as a progress record with completed 0 and no scope name, then logs its
     * counts. total comes from the caller rather than from the manifest's lists.
     */
    private static void publishManifest(ExportProgressListener progressListener, HouseExport manifest,
                                        String scopeKind, int total) {
        progressListener.onProgress(new ExportProgress(manifest, scopeKind, null, 0, 0, total));
        DiagnosticLog.event("house_export_manifest_published", "scope", scopeKind,
                "functions", manifest.functions().size(), "commands", manifest.commands().size(),
                "events", manifest.events().size(), "npcs", manifest.npcs().size(),
                "menus", manifest.menus().size(), "total", total);
        SyncStatusReporter.log("Recorded " + manifest.functions().size() + " functions, "
                + manifest.commands().size() + " commands, "
                + manifest.events().size() + " events, "
                + manifest.npcs().size() + " NPCs, and "
                + manifest.menus().size() + " menus before exporting their code");
    }

    /**
     * Placeholders with no actions; the two-argument constructor leaves icon, ticks and error
     * null.
     */
    private static List<FunctionExport> emptyFunctions(List<String> names) {
        return names.stream().map(name -> new FunctionExport(name, List.of())).toList();
    }

    /**
     * Placeholder commands get the defaults of CommandExport's two-argument constructor: mode
     * 'self', priority 0 and listed.
     */
    private static List<CommandExport> emptyCommands(List<String> names) {
        return names.stream().map(name -> new CommandExport(name, List.of())).toList();
    }

    private static List<EventExport> emptyEvents(List<String> names) {
        return names.stream().map(name -> new EventExport(name, List.of())).toList();
    }

    /**
     * One placeholder per target, so two NPCs with the same name get two entries at their listing
     * positions.
     */
    private static List<NPCExport> emptyNpcs(List<NpcTarget> targets) {
        return targets.stream().map(target -> new NPCExport(target.name(), List.of(), List.of())).toList();
    }

    /**
     * Brings the client back to having no open menu after a failed entry. If the player has a
     * container other than their own inventory open, that container is closed; otherwise any open
     * screen is cleared. A failure in this step is logged and swallowed, and the
     * MENU_RECOVERY_TICKS wait always follows, so callers can chain on it without handling errors
     * from the close.
     */
    private static CompletableFuture<Void> recoverMenuState() {
        return ClientTaskScheduler.runOnClientThread(() -> {
            Minecraft client = Minecraft.getInstance();
            // client.player may be null; in that case only the screen check applies.
            if (client.player != null && client.player.containerMenu != client.player.inventoryMenu) {
                client.player.closeContainer();
            } else if (client.gui.screen() != null) {
                client.gui.setScreen(null);
            }
        }).exceptionally(throwable -> {
            DiagnosticLog.failure("export_menu_recovery_failed", throwable);
            return null;
        }).thenCompose(ignored -> ClientTaskScheduler.waitTicks(MENU_RECOVERY_TICKS));
    }

    /**
     * Uses the exception message unless it is null or blank, and otherwise the simple class name;
     * for example, an IllegalStateException without a message gives 'IllegalStateException'.
     */
    private static String failureDetail(Throwable cause) {
        return Optional.ofNullable(cause.getMessage()).filter(message -> !message.isBlank())
                .orElse(cause.getClass().getSimpleName());
    }

    /**
     * Unwraps the cause, warns the user, logs a structured diagnostic, and returns the short
     * detail that the caller stores as exportError.
     */
    private static String reportEntryFailure(String kind, String name, Throwable throwable) {
        Throwable cause = unwrap(throwable);
        String detail = failureDetail(cause);
        SyncStatusReporter.warning("Could not export " + kind + " '" + name + "'; it will remain empty. " + detail);
        // The client and menu descriptions are passed to DiagnosticLog as Suppliers rather than
        // computed here.
        DiagnosticLog.event("house_export_entry_failed", "kind", kind, "name", name,
                "error_type", cause.getClass().getName(), "error", detail,
                "client", (Supplier<Object>) DiagnosticLog::describeClient, "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
        return detail;
    }

    /**
     * Stays silent when nothing failed; otherwise it gives one warning, such as 'Finished events
     * with 2 of 18 entries left empty.'.
     */
    private static void reportIncompleteCategory(String category, int failures, int total) {
        if (failures <= 0) return;
        SyncStatusReporter.warning("Finished " + category + " with " + failures + " of " + total
                + " entries left empty. Each empty entry can be exported individually.");
    }

    /**
     * Peels off nested CompletionException layers to reach the underlying cause. A
     * CompletionException without a cause is returned as is, and other wrapper types are left
     * alone.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException && current.getCause() != null) current = current.getCause();
        return current;
    }

    /**
     * The name as listed, plus its 0-based rank among NPCs with the same trimmed lower-case name.
     */
    private record NpcTarget(String name, int occurrence) {}

    /**
     * Shortcut for the first NPC with this name.
     */
    public static CompletableFuture<NPCExport> exportNPC(String name) {
        return exportNPC(name, 0);
    }

    /**
     * Opens the NPC list through /menu, Systems and the npc control, then finds and opens the
     * requested NPC. It reads the left-click actions from the control matched in slot 20, goes
     * back, reads the right-click actions from slot 21, and goes back again. The right-click click
     * runs in the editor reached by the first back step, so the order matters. The result keeps
     * the name as passed and does not store the occurrence.
     */
    public static CompletableFuture<NPCExport> exportNPC(String name, int occurrence) {
        return MenuSequence.start()
            .command("menu")
            .waitForNewMenu()
            .clickItemByName("Systems")
            .waitForNewMenu()
            .clickSlotMatching(21, MenuUtils.ClickType.LEFT, ItemPredicates.propertyControl("npc"))
            .waitForNewMenu()
            .thenAsync(() -> findAndOpenNpc(name, occurrence, 0, new HashSet<>(), 0))
            .clickSlotMatching(20, MenuUtils.ClickType.LEFT, ItemPredicates.propertyControl("Left Click Actions"))
            .waitForNewMenu()
            .run()
            .thenCompose(v -> getActionsInGui())
            .thenCompose(leftClickActions -> returnToNpcEditor()
                .thenCompose(v -> MenuSequence.start()
                    .clickSlotMatching(21, MenuUtils.ClickType.LEFT, ItemPredicates.propertyControl("Right Click Actions"))
                    .waitForNewMenu()
                    .run())
                .thenCompose(v -> getActionsInGui())
                .thenCompose(rightClickActions -> returnToNpcEditor()
                    .thenApply(v -> new NPCExport(name, leftClickActions, rightClickActions))));
    }

    /**
     * Goes back from an NPC action list to the NPC editor.
     */
    private static CompletableFuture<Void> returnToNpcEditor() {
        return MenuUtils.clickBottomCenterBackArrow("NPC actions");
    }

    /**
     * Same paging rules as collectTeamPages, but every named item in slots 0 to 44 other than the
     * paging controls is kept. Names are neither trimmed nor deduplicated here.
     */
    private static CompletableFuture<List<String>> collectNpcNames(Set<String> visitedPages, int pageCount) {
        if (pageCount >= MAX_MENU_PAGES) return CompletableFuture.failedFuture(new IllegalStateException("NPC menu exceeded the " + MAX_MENU_PAGES + "-page export limit"));
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            String signature = MenuUtils.currentMenuContentSignature();
            String pageIdentity = MenuUtils.currentTitle().orElse("") + "|" + signature;
            if (!visitedPages.add(pageIdentity)) throw new IllegalStateException("NPC menu pagination repeated a page");
            // Duplicates must survive this step, because discoverNpcTargets numbers them.
            List<String> names = MenuUtils.menuItemInfo().stream()
                    .filter(item -> item.slot().slotId() < 45)
                    .filter(item -> !item.slot().displayName().isBlank())
                    .filter(item -> !item.slot().displayName().equalsIgnoreCase("Left-click for next page!"))
                    .filter(item -> !item.slot().displayName().equalsIgnoreCase("Left-click for previous page!"))
                    .map(item -> item.slot().displayName())
                    .toList();
            int nextPageSlotId = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase("Left-click for next page!"))
                    .map(slot -> slot.index).orElse(-1);
            return new NpcMenuPage(signature, names, nextPageSlotId);
        }).thenCompose(page -> {
            if (page.nextPageSlotId() < 0) return CompletableFuture.completedFuture(page.names());
            return clickNextPageAndWaitForContentsChange(page.nextPageSlotId(), page.signature())
                    .thenCompose(ignored -> collectNpcNames(visitedPages, pageCount + 1))
                    .thenApply(nextNames -> {
                        List<String> names = new ArrayList<>(page.names());
                        names.addAll(nextNames);
                        // Later pages are appended in order, so list positions follow the same
                        // page order that findAndOpenNpc walks.
                        return List.copyOf(names);
                    });
        });
    }

    /**
     * Walks the NPC list pages from the current one until it reaches the requested occurrence,
     * then opens that NPC. matchesSeen is the number of matching NPCs on the pages already passed.
     * visitedPages and pageCount guard against repeated pages and enforce the MAX_MENU_PAGES cap,
     * as in the name collectors.
     */
    private static CompletableFuture<Void> findAndOpenNpc(String npcName, int targetOccurrence, int matchesSeen, Set<String> visitedPages, int pageCount) {
        if (pageCount >= MAX_MENU_PAGES) return CompletableFuture.failedFuture(new IllegalStateException("Could not find NPC '" + npcName + "' within " + MAX_MENU_PAGES + " menu pages"));

        String signature = MenuUtils.currentMenuContentSignature();
        String pageIdentity = MenuUtils.currentTitle().orElse("") + "|" + signature;
        // A page seen again means paging came back round without finding the target, so the search
        // fails instead of looping.
        if (!visitedPages.add(pageIdentity)) {
            return CompletableFuture.failedFuture(new IllegalStateException("Could not find NPC '" + npcName + "'; menu pages repeated"));
        }

        // Counted on trimmed names, as discoverNpcTargets numbers them.
        Predicate<ItemStack> matchingNpc = stack -> !stack.isEmpty()
                && stack.getHoverName().getString().trim().equalsIgnoreCase(npcName.trim());
        // Candidate slots are 0 to 44, hold an item, are not a paging control, and are named like
        // the NPC after trimming, ignoring case.
        List<Slot> matchingSlots = MenuUtils.menuSlots().stream()
                .filter(slot -> slot.index < 45)
                .filter(Slot::hasItem)
                .filter(slot -> !isNavigationControl(slot.getItem()))
                .filter(slot -> matchingNpc.test(slot.getItem()))
                .toList();
        // Index into this page's matches. For example, looking for occurrence 2 with two matches
        // on the first page gives 2 - 0 = 2, which is not below 2, so the search moves on with
        // matchesSeen 2; on the second page 2 - 2 = 0 opens the first match there.
        int pageOccurrence = targetOccurrence - matchesSeen;
        if (pageOccurrence >= 0 && pageOccurrence < matchingSlots.size()) {
            Slot npcSlot = matchingSlots.get(pageOccurrence);
            return clickMatchingSlotAndWaitForNewMenu(npcSlot.index, matchingNpc);
        }

        // Without a next-page control the target cannot be reached, so the search fails with the
        // NPC's name in the message.
        Optional<Slot> nextPageSlot = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase("Left-click for next page!"));
        if (nextPageSlot.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException("NPC '" + npcName + "' was not found and no next page is available"));
        }

        return clickNextPageAndWaitForContentsChange(nextPageSlot.get().index, signature)
                .thenCompose(ignored -> findAndOpenNpc(npcName, targetOccurrence, matchesSeen + matchingSlots.size(), visitedPages, pageCount + 1));
    }

    /**
     * True for either paging control, matched by item name ignoring case.
     */
    static boolean isNavigationControl(ItemStack stack) {
        return ItemPredicates.namedIgnoreCase("Left-click for next page!").test(stack)
                || ItemPredicates.namedIgnoreCase("Left-click for previous page!").test(stack);
    }

    /**
     * Same navigation as exportNPC up to opening the NPC; it stops there and leaves that NPC's
     * menu open for the caller.
     */
    public static CompletableFuture<Void> openNpcInMenu(String npcName, int occurrence) {
        return MenuSequence.start()
            .command("menu")
            .waitForNewMenu()
            .clickItemByName("Systems")
            .waitForNewMenu()
            .clickSlotMatching(21, MenuUtils.ClickType.LEFT, ItemPredicates.propertyControl("npc"))
            .waitForNewMenu()
            .thenAsync(() -> findAndOpenNpc(npcName, occurrence, 0, new HashSet<>(), 0))
            .run();
    }

    private static CompletableFuture<Void> clickMatchingSlotAndWaitForNewMenu(int slotId, Predicate<ItemStack> expectedItem) {
        return MenuUtils.clickSlotMatchingAndWaitForNewMenu(slotId, expectedItem);
    }

    /**
     * Package-private; it passes the slot index and the signature of the page being left to
     * MenuUtils.
     */
    static CompletableFuture<Void> clickNextPageAndWaitForContentsChange(int slotId, String previousSignature) {
        return MenuUtils.clickNextPageAndWaitForContentsChange(slotId, previousSignature);
    }

    private record NpcMenuPage(String signature, List<String> names, int nextPageSlotId) {}

    /**
     * Reads the action list that is currently open. The region, command, function, event and NPC
     * exports all read their actions through this method.
     */
    public static CompletableFuture<List<ActionExport>> getActionsInGui() {
        // Wait for an open menu and one more tick before reading its action pages.
        return MenuSequence.start().waitForMenu().waitTicks(1).run()
                .thenCompose(ignored -> readActionPages(new HashSet<>()));
    }

    /**
     * Reads one page of actions and recurses through later pages, adding their actions after this
     * page's. The visitedPages set is shared across the recursion, and a repeated page fails the
     * read; paging ends when no next-page control is found.
     */
    private static CompletableFuture<List<ActionExport>> readActionPages(Set<String> visitedPages) {
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            // Make sure the open menu is an action list before reading its slots.
            ItemStack addAction = MenuUtils.stackAtSlot(50)
                    .filter(stack -> !stack.isEmpty())
                    .orElseThrow(() -> new IllegalStateException("The open menu has no Add Action control in slot 50"));
            // Slot 50 must hold an item named 'Add Action', ignoring case. An empty slot or any
            // other item fails the read, and the message names the item found.
            if (!ItemPredicates.namedIgnoreCase("Add Action").test(addAction)) {
                throw new IllegalStateException("Slot 50 is '" + addAction.getHoverName().getString()
                        + "', not the Add Action control");
            }
            String signature = MenuUtils.currentMenuContentSignature();
            String pageIdentity = MenuUtils.currentTitle().orElse("") + "|" + signature;
            if (!visitedPages.add(pageIdentity)) throw new IllegalStateException("Action menu pagination repeated a page");
            // Slots 0 to 44 hold the actions. The 'No Actions!' placeholder of an empty list is
            // skipped, so it yields no action.
            List<MenuUtils.MenuItemInfo> items = MenuUtils.menuItemInfo().stream()
                    .filter(item -> item.slot().slotId() < 45)
                    .filter(item -> !item.slot().displayName().equalsIgnoreCase("No Actions!"))
                    .toList();
            int nextPageSlotId = MenuUtils.firstMenuSlot(ItemPredicates.namedIgnoreCase("Left-click for next page!"))
                    .map(slot -> slot.index).orElse(-1);
            return new ActionMenuPage(signature, items, nextPageSlotId);
        }).thenCompose(page -> {
            // Actions are exported one after another, each waiting for the previous one, so they
            // are added in slot order and no two exports run at once.
            List<ActionExport> actions = new ArrayList<>();
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            for (MenuUtils.MenuItemInfo item : page.items()) {
                chain = chain.thenCompose(ignored -> exportAction(item)
                        .thenAccept(actions::add)
                        .thenRun(() -> SyncStatusReporter.log("Exported action: " + item.slot().displayName())));
            }
            // The next-page click waits until every action export on this page has finished.
            return chain.thenCompose(ignored -> {
                if (page.nextPageSlotId() < 0) return CompletableFuture.completedFuture(List.copyOf(actions));
                return clickNextPageAndWaitForContentsChange(page.nextPageSlotId(), page.signature())
                        .thenCompose(unused -> readActionPages(visitedPages))
                        .thenApply(nextActions -> {
                            // actions is the list created for this page; the results of later
                            // pages are appended to it, and a fresh immutable copy is returned.
                            actions.addAll(nextActions);
                            return List.copyOf(actions);
                        });
            });
        });
    }

    /**
     * Snapshot of one action page: its signature for change detection, the slots to export, and
     * the next-page slot or -1.
     */
    private record ActionMenuPage(String signature, List<MenuUtils.MenuItemInfo> items, int nextPageSlotId) {}
    
    /**
     * Closed set of exported action shapes; every shape exposes its slot, its display name and its
     * properties.
     */
    public sealed interface ActionExport permits BasicActionExport, RandomActionExport, ConditionalExport {
        int slotId();
        String name();
        Map<String, Object> properties();
    }

    /** Removes the rotation labels from "Location" and "Target Location" values. */
    static void stripLocationRotationLabels(Map<String, Object> properties) {
        // Only the first key that matches each label, ignoring case, is changed, and only when its
        // value is a String. The map must support Map.Entry.setValue, as the LinkedHashMap built
        // in exportAction does.
        for (String key : List.of("Location", "Target Location")) {
            properties.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(key)).findFirst()
                    .ifPresent(entry -> {
                        if (entry.getValue() instanceof String value) {
                            entry.setValue(ItemTextUtils.stripLocationRotationLabels(value));
                        }
                    });
        }
    }

    /**
     * Turns one action slot into an ActionExport. The display name, ignoring case, picks the
     * exporter, checked in this order: Conditional, Random Action, the three text actions, item
     * actions with an item set, and basic for everything else. For instance, 'Give Item' with
     * 'Item: Not Set' takes the basic path, while 'Give Item' with a real item takes the item
     * path.
     */
    private static CompletableFuture<ActionExport> exportAction(MenuUtils.MenuItemInfo item) {
        int slotId = item.slot().slotId();
        String displayName = item.slot().displayName();
        // A mutable copy of the tooltip properties, so stripping labels and putting the exported
        // item do not alter item's own map.
        Map<String, Object> props = new LinkedHashMap<>(item.tooltipProperties());
        stripLocationRotationLabels(props);
        boolean exportsConditional = displayName.equalsIgnoreCase("Conditional");
        // Item actions with "Item: Not Set" are exported like basic actions.
        boolean exportsItem = displayName.equalsIgnoreCase("Give Item") || displayName.equalsIgnoreCase("Remove Item") || displayName.equalsIgnoreCase("Drop Item");
        // Looks for an 'Item' key, ignoring case, whose value's text is 'Not Set'; String.valueOf
        // keeps a null value from throwing.
        boolean itemNotSet = props.entrySet().stream()
                .anyMatch(entry -> entry.getKey().equalsIgnoreCase("Item") &&
                        String.valueOf(entry.getValue()).equalsIgnoreCase("Not Set"));
        // The conditional exporter receives item but not props, so the rotation-label stripping
        // above does not reach it.
        if (exportsConditional) {
            return ConditionalExporting.exportConditional(item).thenApply(action -> (ActionExport) action);
        } else if (displayName.equalsIgnoreCase("Random Action")) {
            return RandomActionExporting.export(item, props).thenApply(action -> (ActionExport) action);
        } else if (displayName.equalsIgnoreCase("Send a Chat Message")
                || displayName.equalsIgnoreCase("Display Action Bar")
                || displayName.equalsIgnoreCase("Display Title")) {
            return TextActionExporting.export(item, props);
        } else if (exportsItem && !itemNotSet) {
            CompletableFuture<ExportedItem> itemExport = ItemExporting.exportItem(item, 10);
            // A null future from exportItem is turned into a failed future that names the slot, so
            // the entry fails through the normal path.
            if (itemExport == null) {
                return CompletableFuture.failedFuture(new IllegalStateException("ItemExporting.exportItem returned null for slot " + slotId));
            }
            return itemExport
                    .thenCompose(exportedItem -> {
                        // The exported item record replaces the 'Item' tooltip text before the
                        // full values are filled in.
                        props.put("Item", exportedItem);
                        return TruncatedValues.withFullValues(item, props);
                    })
                    .thenApply(full -> new BasicActionExport(slotId, displayName, Map.copyOf(full)));
        } else {
            // Map.copyOf makes the properties unmodifiable and throws if any key or value is null.
            return TruncatedValues.withFullValues(item, props)
                    .thenApply(full -> new BasicActionExport(slotId, displayName, Map.copyOf(full)));
        }
    }

    /**
     * Plain action: its slot, display name and properties.
     */
    public record BasicActionExport(int slotId, String name, Map<String, Object> properties) implements ActionExport {}

    /**
     * Random Action together with its own list of nested actions.
     */
    public record RandomActionExport(int slotId, String name, Map<String, Object> properties, List<ActionExport> actions) implements ActionExport {}

    /**
     * Conditional action with its conditions and the actions for both branches.
     */
    public record ConditionalExport(
        int slotId,
        String name,
        Map<String, Object> properties,
        List<ConditionExport> conditions,
        List<ActionExport> ifActions,
        List<ActionExport> elseActions) implements ActionExport {}

    /**
     * One condition of a conditional, with its slot, name, inverted flag and properties.
     */
    public record ConditionExport(int slotId, String name, boolean inverted, Map<String, Object> properties) {}

    public record ExportedItem(
        String id,
        String name,
        List<String> lore,
        String itemType,
        String nbtFormat,
        String nbt) {}

    /**
     * Function with its actions and optional settings. icon and automaticExecutionTicks stay null
     * when the settings were not read, and exportError is null unless the export failed.
     */
    public record FunctionExport(
            String name,
            List<ActionExport> actions,
            String icon,
            Integer automaticExecutionTicks,
            String exportError) {

        public FunctionExport(String name, List<ActionExport> actions) {
            this(name, actions, null, null, null);
        }

        /**
         * Returns a copy with the settings; the int is boxed into the nullable field, and any
         * exportError is kept.
         */
        public FunctionExport withSettings(String icon, int automaticExecutionTicks) {
            return new FunctionExport(name, actions, icon, automaticExecutionTicks, exportError);
        }

        public FunctionExport withExportError(String error) {
            return new FunctionExport(name, actions, icon, automaticExecutionTicks, error);
        }
    }

    /**
     * Command with its actions and settings; the short constructor gives mode 'self', priority 0,
     * listed true and no error.
     */
    public record CommandExport(String name, List<ActionExport> actions, String mode,
                                int requiredGroupPriority, boolean listed, String exportError) {
        public CommandExport(String name, List<ActionExport> actions) {
            this(name, actions, "self", 0, true, null);
        }

        public CommandExport withExportError(String error) {
            return new CommandExport(name, actions, mode, requiredGroupPriority, listed, error);
        }

        /**
         * Copy with new settings that keeps the name, actions and any error.
         */
        public CommandExport withSettings(String mode, int requiredGroupPriority, boolean listed) {
            return new CommandExport(
                    name, actions, mode, requiredGroupPriority, listed, exportError);
        }
    }

    /**
     * Event with its actions; exportError is null unless the export failed.
     */
    public record EventExport(String name, List<ActionExport> actions, String exportError) {
        public EventExport(String name, List<ActionExport> actions) {
            this(name, actions, null);
        }

        public EventExport withExportError(String error) {
            return new EventExport(name, actions, error);
        }
    }

    /**
     * NPC with its left-click and right-click actions; the occurrence used to find it is not part
     * of the record.
     */
    public record NPCExport(
        String name,
        List<ActionExport> leftClickActions,
        List<ActionExport> rightClickActions,
        String exportError) {
        public NPCExport(String name, List<ActionExport> leftClickActions, List<ActionExport> rightClickActions) {
            this(name, leftClickActions, rightClickActions, null);
        }

        public NPCExport withExportError(String error) {
            return new NPCExport(name, leftClickActions, rightClickActions, error);
        }
    }

    /**
     * Region with its entry and exit actions and an optional error.
     */
    public record RegionExport(String name, List<ActionExport> entryActions, List<ActionExport> exitActions,
                               String exportError) {
        public RegionExport(String name, List<ActionExport> entryActions, List<ActionExport> exitActions) {
            this(name, entryActions, exitActions, null);
        }

        public RegionExport withExportError(String error) {
            return new RegionExport(name, entryActions, exitActions, error);
        }
    }

    /**
     * An item placed in a custom menu slot.
     */
    public record MenuItemExport(String itemType, String name, List<String> lore, String itemModel,
                                 int amount, String nbtFormat, String nbt) {}

    /**
     * One custom menu slot: its index, the item shown, and the actions it runs.
     */
    public record MenuSlotExport(int slot, MenuItemExport item, List<ActionExport> actions) {}

    /**
     * Custom menu with its row count, its filled slots and an optional error.
     */
    public record MenuExport(String name, int rows, List<MenuSlotExport> slots, String exportError) {
        public MenuExport(String name, int rows, List<MenuSlotExport> slots) {
            this(name, rows, slots, null);
        }

        public MenuExport withExportError(String error) {
            return new MenuExport(name, rows, slots, error);
        }
    }

    /**
     * Whole or partial house export. Partial exports leave unused lists empty, and layouts may be
     * null when the layouts menu could not be read.
     */
    public record HouseExport(
            List<FunctionExport> functions,
            List<CommandExport> commands,
            List<EventExport> events,
            List<NPCExport> npcs,
            List<RegionExport> regions,
            List<String> teams,
            List<MenuExport> menus,
            List<String> layouts) {

        /**
         * Three-list form: functions, events and NPCs, with commands, regions, teams, menus and
         * layouts empty. The second argument is events, not commands.
         */
        public HouseExport(List<FunctionExport> functions, List<EventExport> events, List<NPCExport> npcs) {
            this(functions, List.of(), events, npcs, List.of(), List.of());
        }

        /**
         * Seven-list form, with layouts empty.
         */
        public HouseExport(List<FunctionExport> functions, List<CommandExport> commands, List<EventExport> events, List<NPCExport> npcs, List<RegionExport> regions, List<String> teams, List<MenuExport> menus) {
            this(functions, commands, events, npcs, regions, teams, menus, List.of());
        }

        /**
         * Six-list form, with menus and layouts empty.
         */
        public HouseExport(List<FunctionExport> functions, List<CommandExport> commands, List<EventExport> events, List<NPCExport> npcs, List<RegionExport> regions, List<String> teams) {
            this(functions, commands, events, npcs, regions, teams, List.of());
        }

        /**
         * Four-list form: functions, events, NPCs and regions.
         */
        public HouseExport(List<FunctionExport> functions, List<EventExport> events, List<NPCExport> npcs, List<RegionExport> regions) {
            this(functions, List.of(), events, npcs, regions, List.of());
        }

        /**
         * Five-list form, with commands in second place.
         */
        public HouseExport(List<FunctionExport> functions, List<CommandExport> commands, List<EventExport> events, List<NPCExport> npcs, List<RegionExport> regions) {
            this(functions, commands, events, npcs, regions, List.of());
        }

        /**
         * Each with method copies every other field and replaces one list.
         */
        public HouseExport withCommands(List<CommandExport> commands) {
            return new HouseExport(functions, commands, events, npcs, regions, teams, menus, layouts);
        }

        public HouseExport withTeams(List<String> teams) {
            return new HouseExport(functions, commands, events, npcs, regions, teams, menus, layouts);
        }

        public HouseExport withMenus(List<MenuExport> menus) {
            return new HouseExport(functions, commands, events, npcs, regions, teams, menus, layouts);
        }

        public HouseExport withLayouts(List<String> layouts) {
            return new HouseExport(functions, commands, events, npcs, regions, teams, menus, layouts);
        }
    }

    /**
     * One progress update. house holds only the entries this update concerns. scopeName is null
     * for manifests and for teams and layouts, and scopeOccurrence is the NPC occurrence or 0
     * otherwise. completed counts finished entries out of total and is 0 for a manifest.
     */
    public record ExportProgress(HouseExport house, String scopeKind, String scopeName, int scopeOccurrence,
                                 int completed, int total) {}

    /**
     * Called from within the export chain on whichever thread completes the step; a listener that
     * throws stops the rest of the chain.
     */
    @FunctionalInterface
    public interface ExportProgressListener {
        void onProgress(ExportProgress progress);
    }
}
