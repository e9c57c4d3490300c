/*
 * Drives the Housing menus on the client to scrape every skull pack and its skulls, then writes a
 * skulls.json catalog and one PNG render per skin into a folder under the game directory.
 * readSkullPacks runs first: it opens /menu, finds the Skull Packs control and collects pack
 * entries across all pages. It then reopens and reads each pack one at a time through a single
 * future chain. writeCatalog takes the resulting packs and, on its own thread pool, renders only
 * skins that have no render yet, writes the catalog and prunes renders that no pack uses. Menu
 * reads run on the client thread, and downloads run on pool threads.
 */
package com.fenvavex.housingstudio.client.skulls;

import com.fenvavex.housingstudio.client.util.ChatUtils;
import com.fenvavex.housingstudio.client.util.ClientTaskScheduler;
import com.fenvavex.housingstudio.client.util.MenuSequence;
import com.fenvavex.housingstudio.client.util.MenuUtils;
import com.fenvavex.housingstudio.client.util.ModLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SkullExporting {
    public static final String FOLDER_NAME = "housing-skulls";

    private static final Logger LOGGER = LoggerFactory.getLogger("HousingStudio");
    /**
     * The Skull Packs control is looked for in this slot first, before the whole menu is scanned.
     */
    private static final int SKULL_PACKS_SLOT = 4;
    /**
     * Caps pagination so a menu that keeps offering a next page cannot loop forever: page indices
     * 0 to 99 are read, and asking for page 100 fails.
     */
    private static final int MAX_MENU_PAGES = 100;
    private static final int DOWNLOAD_THREADS = 6;
    /**
     * Each skin is tried up to three times, unless the server answers 404.
     */
    private static final int DOWNLOAD_ATTEMPTS = 3;
    /**
     * This is 1,048,576 bytes; a larger response counts as a failed download attempt.
     */
    private static final int MAX_SKIN_BYTES = 1024 * 1024;

    private SkullExporting() {
    }

    /**
     * Totals for a finished export. newRenders counts renders written in this run and
     * failedRenders those that could not be made, so together they equal the skins that had no
     * render beforehand.
     */
    public record Result(Path folder, int packs, int skulls, int skins, int newRenders, int failedRenders) {
    }

    /**
     * page and slot record where the pack was seen during discovery, so openPack can navigate back
     * to it after reopening the menu from the start.
     */
    private record PackEntry(String name, int page, int slot, String iconHash) {
    }

    /**
     * signature is the menu content snapshot taken when the page was read, used to detect that a
     * next-page click changed the contents. nextPageSlot is -1 when there is no next page.
     */
    private record Page<T>(String signature, List<T> entries, int nextPageSlot) {
    }

    public static CompletableFuture<List<SkullCatalog.Pack>> readSkullPacks(Consumer<Component> feedback) {
        // Filled by the chained callbacks. Because each pack's steps are chained after the
        // previous pack's, they run one at a time and the list keeps discovery order.
        List<SkullCatalog.Pack> packs = new ArrayList<>();
        return openSkullPacks()
                .thenCompose(ignored -> discoverPacks(new HashSet<>(), 0, new ArrayList<>()))
                .thenCompose(entries -> {
                    // Finding no pack is treated as an error rather than as an empty catalog.
                    if (entries.isEmpty()) {
                        throw new IllegalStateException("Skull Packs shows no category whose name ends in \"Pack\"");
                    }
                    feedback.accept(message("Found " + entries.size() + " skull packs."));
                    // Starts from a completed future so the loop can append each pack's open, read
                    // and record steps to the end of one sequential chain. A failure in any pack
                    // skips the remaining steps and fails the whole result.
                    CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
                    for (int i = 0; i < entries.size(); i++) {
                        PackEntry entry = entries.get(i);
                        // For example, the third of twelve packs is reported as 3/12.
                        String progress = (i + 1) + "/" + entries.size();
                        chain = chain
                                .thenCompose(ignored -> openPack(entry))
                                .thenCompose(ignored -> readSkullPages(new HashSet<>(), 0, new ArrayList<>()))
                                .thenAccept(skulls -> {
                                    packs.add(new SkullCatalog.Pack(entry.name(), entry.iconHash(), skulls));
                                    feedback.accept(message("Read " + entry.name() + " (" + progress + "): "
                                            + skulls.size() + " skull" + (skulls.size() == 1 ? "" : "s")));
                                });
                    }
                    return chain;
                })
                .thenCompose(ignored -> ChatUtils.ensureNoScreenOpen())
                .thenApply(ignored -> List.copyOf(packs));
    }

    public static CompletableFuture<Result> writeCatalog(
            List<SkullCatalog.Pack> packs,
            Consumer<Component> feedback
    ) {
        // Resolved to an absolute, normalized path, so the clickable link in finishedMessage shows
        // a full location.
        Path folder = FabricLoader.getInstance().getGameDir().resolve(FOLDER_NAME).toAbsolutePath().normalize();
        String minecraftVersion = SharedConstants.getCurrentVersion().name();
        // Daemon threads keep the pool from holding the game process open. The write task itself
        // occupies one of the six threads while it waits for the downloads, which leaves five
        // threads for them.
        ExecutorService pool = Executors.newFixedThreadPool(DOWNLOAD_THREADS, runnable -> {
            Thread thread = new Thread(runnable, "HousingStudio skull export");
            thread.setDaemon(true);
            return thread;
        });
        // Any IOException from write reaches callers wrapped in an UncheckedIOException. The pool
        // is shut down whether the export succeeds or fails.
        return CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return write(folder, packs, minecraftVersion, feedback, pool);
                    } catch (IOException exception) {
                        throw new UncheckedIOException(exception);
                    }
                }, pool)
                .whenComplete((ignored, throwable) -> pool.shutdown());
    }

    public static Component message(String text) {
        return Component.literal("[HousingStudio] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    public static Component finishedMessage(Result result) {
        String folder = result.folder().toString();
        // The folder path is shown as underlined text that opens the folder when clicked in chat.
        MutableComponent link = Component.literal(folder).setStyle(Style.EMPTY
                .withColor(ChatFormatting.DARK_AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenFile(folder)));
        // Empty when every render succeeded. One failure uses the singular "skin" and more use
        // "skins", followed by the retry hint.
        String failures = result.failedRenders() == 0 ? "" : " " + result.failedRenders() + " skin"
                + (result.failedRenders() == 1 ? "" : "s")
                + " could not be rendered; run the export again to retry.";
        return Component.literal("[HousingStudio] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("Saved " + result.skulls() + " skulls from " + result.packs()
                        + " packs (" + result.skins() + " skins, " + result.newRenders()
                        + " newly rendered) to ").withStyle(ChatFormatting.GRAY))
                .append(link)
                .append(Component.literal(". Copy that folder into the website's public folder to update it."
                        + failures).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Runs /menu and waits for the new menu. Then, on the client thread, it prefers slot 4 when
     * that slot holds the Skull Packs control, otherwise takes the first menu slot that does, and
     * fails if neither exists. The click uses the same predicate and completes once the next menu
     * has opened.
     */
    private static CompletableFuture<Void> openSkullPacks() {
        return MenuSequence.start()
                .command("menu")
                .waitForNewMenu()
                .run()
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(() -> MenuUtils.stackAtSlot(SKULL_PACKS_SLOT)
                        .filter(SkullExporting::isSkullPacksControl)
                        .map(stack -> SKULL_PACKS_SLOT)
                        .or(() -> MenuUtils.firstMenuSlot(SkullExporting::isSkullPacksControl).map(slot -> slot.index))
                        .orElseThrow(() -> new IllegalStateException("The Housing menu (/menu) has no Skull Packs item"))))
                .thenCompose(slotId -> MenuUtils.clickSlotMatchingAndWaitForNewMenu(
                        slotId,
                        SkullExporting::isSkullPacksControl
                ));
    }

    /**
     * Reads pack entries from the current page, then clicks the next-page slot and recurses with
     * page + 1 until a page has none. visited and found are shared across the recursion, and the
     * result is an immutable copy of all entries in page order.
     */
    private static CompletableFuture<List<PackEntry>> discoverPacks(Set<String> visited, int page, List<PackEntry> found) {
        return readPage(
                visited,
                page,
                "Skull Packs",
                stack -> {
                    String name = plainName(stack);
                    // Only items whose plain name ends in pack, in any letter case, count as
                    // packs. Others return null, and readPage skips them.
                    return name.toLowerCase(Locale.ROOT).endsWith("pack") ? name : null;
                },
                (slot, name) -> new PackEntry(
                        name,
                        page,
                        slot.index,
                        SkullItems.texture(slot.getItem()).map(SkullTextures.Texture::hash).orElse(null)
                )
        ).thenCompose(current -> {
            found.addAll(current.entries());
            if (current.nextPageSlot() < 0) {
                return CompletableFuture.completedFuture(List.copyOf(found));
            }
            return clickNextPage(current.nextPageSlot(), current.signature())
                    .thenCompose(ignored -> discoverPacks(visited, page + 1, found));
        });
    }

    /**
     * Uses the same page loop as discoverPacks, but inside an open pack. Every non-navigation item
     * with a player-head texture becomes a skull, named by its plain hover name.
     */
    private static CompletableFuture<List<SkullCatalog.Skull>> readSkullPages(
            Set<String> visited,
            int page,
            List<SkullCatalog.Skull> found
    ) {
        return readPage(
                visited,
                page,
                "The skull pack",
                stack -> SkullItems.texture(stack).orElse(null),
                (slot, texture) -> new SkullCatalog.Skull(plainName(slot.getItem()), texture.value(), texture.hash())
        ).thenCompose(current -> {
            found.addAll(current.entries());
            if (current.nextPageSlot() < 0) {
                return CompletableFuture.completedFuture(List.copyOf(found));
            }
            return clickNextPage(current.nextPageSlot(), current.signature())
                    .thenCompose(ignored -> readSkullPages(visited, page + 1, found));
        });
    }

    /**
     * Snapshots one menu page on the client thread. reader picks a value from each non-empty,
     * non-navigation stack or returns null to skip it, and entry turns the slot and that value
     * into a result item.
     */
    private static <R, T> CompletableFuture<Page<T>> readPage(
            Set<String> visited,
            int page,
            String menuName,
            Function<ItemStack, R> reader,
            BiFunction<Slot, R, T> entry
    ) {
        if (page >= MAX_MENU_PAGES) {
            return CompletableFuture.failedFuture(new IllegalStateException(menuName + " has more than "
                    + MAX_MENU_PAGES + " pages"));
        }
        return ClientTaskScheduler.supplyOnClientThread(() -> {
            String signature = MenuUtils.currentMenuContentSignature();
            // The key joins title and content signature. Seeing a key twice means a next-page
            // click landed on a page already read, so reading stops with an error instead of
            // looping.
            if (!visited.add(MenuUtils.currentTitle().orElse("") + "|" + signature)) {
                throw new IllegalStateException(menuName + " pagination repeated a page");
            }
            List<T> entries = new ArrayList<>();
            for (Slot slot : MenuUtils.menuSlots()) {
                ItemStack stack = slot.getItem();
                if (stack.isEmpty() || isNavigation(stack)) {
                    continue;
                }
                R value = reader.apply(stack);
                if (value != null) {
                    entries.add(entry.apply(slot, value));
                }
            }
            // The next-page slot is looked up in the same client-thread pass, so it matches the
            // contents just read.
            return new Page<T>(signature, List.copyOf(entries), nextPageSlot());
        });
    }

    /**
     * Starts again from /menu, since reading the previous pack left a different screen open, then
     * turns pack.page() pages. The remembered slot is used only if it still shows an item with the
     * pack's name, ignoring case. Otherwise the first slot with that name is taken, and if none
     * exists the pack fails.
     */
    private static CompletableFuture<Void> openPack(PackEntry pack) {
        Predicate<ItemStack> named = stack -> !stack.isEmpty() && plainName(stack).equalsIgnoreCase(pack.name());
        return openSkullPacks()
                .thenCompose(ignored -> turnPages(pack.page()))
                .thenCompose(ignored -> ClientTaskScheduler.supplyOnClientThread(() -> MenuUtils.stackAtSlot(pack.slot())
                        .filter(named)
                        .map(stack -> pack.slot())
                        .or(() -> MenuUtils.firstMenuSlot(named).map(slot -> slot.index))
                        .orElseThrow(() -> new IllegalStateException(
                                "Skull Packs no longer shows " + pack.name()))))
                .thenCompose(slotId -> MenuUtils.clickSlotMatchingAndWaitForNewMenu(slotId, named));
    }

    /**
     * Clicks next page remaining times, one click per recursive step; for example, turnPages(2)
     * starting from page 0 clicks twice and ends on page index 2. Each step takes the signature
     * before clicking so the wait can detect the change.
     */
    private static CompletableFuture<Void> turnPages(int remaining) {
        if (remaining <= 0) {
            return CompletableFuture.completedFuture(null);
        }
        return ClientTaskScheduler.supplyOnClientThread(() -> new Page<Void>(
                MenuUtils.currentMenuContentSignature(),
                List.of(),
                nextPageSlot()
        )).thenCompose(current -> {
            if (current.nextPageSlot() < 0) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "Skull Packs has fewer pages than when it was first read"));
            }
            return clickNextPage(current.nextPageSlot(), current.signature());
        }).thenCompose(ignored -> turnPages(remaining - 1));
    }

    /**
     * Clicks the slot through clickSlotMatching with the next-page predicate. It then waits, with
     * the default stable-tick and timeout values, for the menu contents to change from the given
     * signature before the next read happens.
     */
    private static CompletableFuture<Void> clickNextPage(int slotId, String signature) {
        return MenuUtils.clickSlotMatching(slotId, MenuUtils.ClickType.LEFT, SkullExporting::isNextPage)
                .thenCompose(ignored -> MenuUtils.waitForMenuContentsChange(
                        signature, MenuUtils.DEFAULT_STABLE_MENU_TICKS, ClientTaskScheduler.DEFAULT_TIMEOUT_TICKS))
                .thenApply(ignored -> null);
    }

    /**
     * Returns -1 when no next-page item exists; callers test for a negative slot.
     */
    private static int nextPageSlot() {
        return MenuUtils.firstMenuSlot(SkullExporting::isNextPage).map(slot -> slot.index).orElse(-1);
    }

    private static boolean isSkullPacksControl(ItemStack stack) {
        return !stack.isEmpty() && plainName(stack).toLowerCase(Locale.ROOT).contains("skull pack");
    }

    private static boolean isNextPage(ItemStack stack) {
        return !stack.isEmpty() && plainName(stack).toLowerCase(Locale.ROOT).contains("next page");
    }

    /**
     * Page arrows match anywhere in the name, but back, go back and close must be the whole
     * lowercased name. So a pack named Back Pack is not skipped as navigation.
     */
    private static boolean isNavigation(ItemStack stack) {
        String name = plainName(stack).toLowerCase(Locale.ROOT);
        return name.contains("next page")
                || name.contains("previous page")
                || name.equals("go back")
                || name.equals("back")
                || name.equals("close");
    }

    private static String plainName(ItemStack stack) {
        // Removes section-sign formatting codes, meaning the sign and the character after it,
        // before trimming. For example, "§aFood Pack " becomes "Food Pack".
        return stack.getHoverName().getString().replaceAll("§.", "").trim();
    }

    private static Result write(
            Path folder,
            List<SkullCatalog.Pack> packs,
            String minecraftVersion,
            Consumer<Component> feedback,
            ExecutorService pool
    ) throws IOException {
        // Existing renders/<hash>.png files are reused, so only skins without one are downloaded
        // and rendered.
        Path renders = folder.resolve("renders");
        Files.createDirectories(renders);
        Set<String> hashes = SkullCatalog.skinHashes(packs);
        List<String> missing = hashes.stream()
                .filter(hash -> !Files.isRegularFile(renders.resolve(hash + ".png")))
                .toList();
        feedback.accept(message("Rendering " + missing.size() + " new skin"
                + (missing.size() == 1 ? "" : "s") + " (" + (hashes.size() - missing.size())
                + " already rendered)."));
        AtomicInteger finished = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        // Progress is reported every tenth of the work, but with steps of at least 100 skins.
        // 2,500 missing gives a step of 250 and messages at 250 through 2,250, while 50 missing
        // gives a step of 100 and no progress messages at all.
        int reportEvery = Math.max(100, missing.size() / 10);
        CompletableFuture
                .allOf(missing.stream().map(hash -> CompletableFuture.runAsync(() -> {
                    try {
                        writeAtomically(renders.resolve(hash + ".png"), SkullRenderer.renderPng(downloadSkin(hash)));
                    } catch (IOException | RuntimeException exception) {
                        failed.incrementAndGet();
                        ModLog.warn(LOGGER, "Could not render skull skin {}: {}", hash, exception.getMessage());
                    }
                    // finished counts successes and failures alike, so the done count reaches the
                    // missing count even when some renders fail.
                    int done = finished.incrementAndGet();
                    if (done % reportEvery == 0 && done < missing.size()) {
                        feedback.accept(message("Rendered " + done + "/" + missing.size() + " skins..."));
                    }
                }, pool)).toArray(CompletableFuture[]::new))
                .join();
        // The catalog is written only after all render tasks have ended, and before unused renders
        // are pruned.
        writeAtomically(
                folder.resolve("skulls.json"),
                SkullCatalog.toJson(packs, minecraftVersion, Instant.now()).getBytes(StandardCharsets.UTF_8)
        );
        // Receives the full hash set, so only renders of skins that no pack references any more
        // are deleted.
        removeUnusedRenders(renders, hashes);
        // newRenders counts only successful renders; for example, 40 missing with 3 failures
        // reports 37 new and 3 failed.
        return new Result(
                folder,
                packs.size(),
                SkullCatalog.skullCount(packs),
                hashes.size(),
                missing.size() - failed.get(),
                failed.get()
        );
    }

    /**
     * Fetches the raw skin bytes from the URL that SkullTextures builds for the hash. It tries up
     * to three times and sleeps 1, 2, then 3 seconds after each failed attempt.
     */
    private static byte[] downloadSkin(String hash) throws IOException {
        IOException lastFailure = null;
        for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) URI.create(SkullTextures.skinDownloadUrl(hash))
                    .toURL()
                    .openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("User-Agent", "HousingStudio skull export");
            // A 404 will not go away on retry, so it ends the download at once
            boolean notFound = false;
            try {
                int status = connection.getResponseCode();
                if (status == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        // Reading one byte past the limit tells a skin of exactly 1,048,576 bytes
                        // apart from a larger one, without loading the whole body.
                        byte[] bytes = input.readNBytes(MAX_SKIN_BYTES + 1);
                        if (bytes.length > MAX_SKIN_BYTES) {
                            // This IOException is caught just below like a network error, so an
                            // oversized skin uses up an attempt and is retried.
                            throw new IOException("The skin is larger than " + MAX_SKIN_BYTES + " bytes");
                        }
                        return bytes;
                    }
                }
                lastFailure = new IOException("textures.minecraft.net answered HTTP " + status);
                notFound = status == 404;
            } catch (IOException exception) {
                lastFailure = exception;
            } finally {
                // Runs on every path, including the early return of the bytes.
                connection.disconnect();
            }
            if (notFound) {
                throw lastFailure;
            }
            try {
                Thread.sleep(1000L * attempt);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the pool thread still sees it, and ends this
                // skin's download as a failure.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while downloading a skin", interrupted);
            }
        }
        throw lastFailure;
    }

    /**
     * Writes a sibling file named after the target plus .tmp, then moves it over the target. When
     * the move is atomic, readers never see a half-written file; where the filesystem refuses an
     * atomic move, a plain replacing move is used instead.
     */
    private static void writeAtomically(Path target, byte[] content) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temporary, content);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes regular files in renders that are either PNGs whose base name is not a current hash,
     * or leftover .tmp files. Other files and directories are kept; for example, abc.png stays
     * only if abc is in hashes.
     */
    private static void removeUnusedRenders(Path renders, Set<String> hashes) throws IOException {
        try (Stream<Path> files = Files.list(renders)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                boolean used = name.endsWith(".png") && hashes.contains(name.substring(0, name.length() - 4));
                if (!used && Files.isRegularFile(file) && (name.endsWith(".png") || name.endsWith(".tmp"))) {
                    Files.delete(file);
                }
            }
        }
    }
}
