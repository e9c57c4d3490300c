/*
 * Writes diagnostic events to a file under the game's logs directory, one JSON object per line.
 * Each event is stamped with wall-clock time, milliseconds since class load, a random per-run
 * session id, a sequence number and the calling thread's name. Events are built and redacted on
 * the caller's thread, then handed as finished lines to one daemon writer thread that owns the
 * file writer, so callers never touch the file. Nothing is written until initialize opens the
 * file; enabled triggers that lazily, and shutdown stops new events, queues a final stopped event
 * and closes the writer. The describe helpers turn client, menu, item and backend-message state
 * into JSON for event fields, and each catches its own failures.
 */
package com.fenvavex.housingstudio.client.util;

import com.fenvavex.housingstudio.mixin.client.PlayerListHudAccessor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSONL diagnostic events for HousingStudio's internals.
 *
 * Secret-bearing fields are redacted when the event is serialized.
 */
public final class DiagnosticLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("HousingStudio/Diagnostics");
    private static final Gson GSON = new Gson();
    /**
     * Equals 33,554,432 bytes. It is checked only when initialize opens the file, so a single
     * session can grow the file past it.
     */
    private static final long ROTATE_AT_BYTES = 32L * 1024L * 1024L;
    private static final String SESSION_ID = UUID.randomUUID().toString();
    /**
     * Base for elapsed_ms. nanoTime is monotonic, so wall-clock adjustments do not change elapsed
     * values.
     */
    private static final long SESSION_START_NANOS = System.nanoTime();
    /**
     * Shared by event and shutdown; incrementAndGet makes the first number 1 and keeps numbers
     * unique across threads. Lines from racing threads can still reach the file in a different
     * order than their numbers.
     */
    private static final AtomicLong EVENT_SEQUENCE = new AtomicLong();
    /**
     * Set by the first initialize call even when opening fails, so a failed open is not retried
     * this run.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Once shutdown sets this, enabled returns false and event returns before building anything.
     */
    private static final AtomicBoolean STOPPING = new AtomicBoolean();
    /**
     * Held around every open, write and close of writer.
     */
    private static final Object WRITER_LOCK = new Object();
    /**
     * A single thread writes queued lines one at a time in queue order. Being a daemon, it does
     * not keep the JVM alive when shutdown is never called.
     */
    private static final ExecutorService WRITER_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "HousingStudio-DiagnosticWriter");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Assigned only after the writer opened successfully.
     */
    private static volatile Path logPath;
    /**
     * Null until the first observeClientState call, so the first observation always logs with a
     * null previous_signature.
     */
    private static volatile String lastClientStateSignature;

    /**
     * Null before the open succeeds, after a failed open, and again after shutdown closes it;
     * enabled treats null as off.
     */
    private static BufferedWriter writer;

    private DiagnosticLog() {
    }

    public static void initialize() {
        // Only the first caller continues. Concurrent callers return at once, possibly before the
        // file is open, and enabled reports false to them until writer is set.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        Path path = FabricLoader.getInstance().getGameDir().resolve("logs").resolve("housingstudio-diagnostics.jsonl");
        try {
            // The writer is opened on the writer thread, which owns it. Waiting for that here means
            // no event recorded after initialize returns is dropped.
            WRITER_EXECUTOR.submit(() -> {
                // Creates the logs folder when the game directory has none yet.
                Files.createDirectories(path.getParent());
                // Rotation runs before the open, so after a move the writer appends to a fresh
                // file.
                rotateIfNeeded(path);
                synchronized (WRITER_LOCK) {
                    writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                return null;
            }).get(5, TimeUnit.SECONDS);
        } catch (Exception exception) {
            // Diagnostics stay off for this session; the mod itself keeps working.
            LOGGER.warn("HousingStudio diagnostics are off: could not open {}", path, exception);
            return;
        }
        // Reached only when the open finished within the 5-second wait.
        logPath = path;
        // event calls enabled, which sees INITIALIZED already set and so does not re-enter
        // initialize.
        event("diagnostics_session_started", "mod_version", modVersion(), "path", path.toString());
    }

    /**
     * The first call opens the log, so any event call can be the one that creates the file.
     * Returns false before a successful open, after a failed one, and from the moment shutdown
     * starts.
     */
    public static boolean enabled() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return writer != null && !STOPPING.get();
    }

    /**
     * Fields are alternating key/value pairs, and each key goes through String.valueOf. For
     * example, event("x", "a", 1, "b") stores a=1 and flags the dangling "b" with
     * _diagnostic_argument_error. A caller key such as "sequence" replaces the standard property,
     * because JsonObject.add overwrites. Any exception while building, including one thrown by a
     * Supplier value, is logged and the event is dropped.
     */
    public static void event(String type, Object... fields) {
        if (!enabled()) {
            return;
        }
        try {
            JsonObject event = new JsonObject();
            event.addProperty("timestamp", Instant.now().toString());
            event.addProperty("elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - SESSION_START_NANOS));
            event.addProperty("session_id", SESSION_ID);
            event.addProperty("sequence", EVENT_SEQUENCE.incrementAndGet());
            event.addProperty("thread", Thread.currentThread().getName());
            // A null type is stored as "unknown" rather than omitted.
            event.addProperty("event", type == null ? "unknown" : type);
            if (fields != null) {
                // Stopping at index + 1 < length skips an unpaired last key instead of reading
                // past the array.
                for (int index = 0; index + 1 < fields.length; index += 2) {
                    String key = String.valueOf(fields[index]);
                    event.add(key, safeJson(key, fields[index + 1]));
                }
                if ((fields.length & 1) != 0) {
                    event.addProperty("_diagnostic_argument_error", "An event field was missing its value");
                }
            }
            // Serialization happens here on the caller's thread, so only a finished string crosses
            // to the writer thread.
            enqueue(GSON.toJson(event));
        } catch (Throwable throwable) {
            LOGGER.warn("Could not construct diagnostic event {}", type, throwable);
        }
    }

    /**
     * Appends error_type, error_message and stack_trace pairs to a copy of the caller's fields,
     * leaving the caller's array unchanged. The caller's fields must have even length, because the
     * appended pairs start right at offset. A null throwable gives "unknown" with an empty message
     * and trace.
     */
    public static void failure(String type, Throwable throwable, Object... fields) {
        Object[] expanded = Arrays.copyOf(fields == null ? new Object[0] : fields,
                (fields == null ? 0 : fields.length) + 6);
        int offset = fields == null ? 0 : fields.length;
        expanded[offset] = "error_type";
        expanded[offset + 1] = throwable == null ? "unknown" : throwable.getClass().getName();
        expanded[offset + 2] = "error_message";
        expanded[offset + 3] = throwable == null ? "" : String.valueOf(throwable.getMessage());
        expanded[offset + 4] = "stack_trace";
        expanded[offset + 5] = stackTrace(throwable);
        event(type, expanded);
    }

    /**
     * Snapshot of the client for event fields; client_thread records whether it ran on the client
     * thread. An exception stops collection and adds capture_error, keeping what was gathered so
     * far. The tab footer is read in its own try, so a failure there leaves the other fields
     * intact.
     */
    public static JsonObject describeClient() {
        JsonObject json = new JsonObject();
        try {
            Minecraft client = Minecraft.getInstance();
            json.addProperty("client_thread", client.isSameThread());
            // Null when getCurrentServer returns null.
            json.addProperty("server", client.getCurrentServer() == null ? null : client.getCurrentServer().ip);
            json.addProperty("singleplayer", client.hasSingleplayerServer());
            json.addProperty("world_loaded", client.level != null);
            json.addProperty("network_handler", client.getConnection() != null);
            if (client.level != null) {
                json.addProperty("dimension", client.level.dimension().identifier().toString());
                json.addProperty("world_time", client.level.getGameTime());
            }
            if (client.player != null) {
                json.addProperty("player_name", client.player.getName().getString());
                json.addProperty("creative_mode", client.player.isCreative());
                json.addProperty("selected_hotbar_slot", client.player.getInventory().getSelectedSlot());
                json.addProperty("x", client.player.getX());
                json.addProperty("y", client.player.getY());
                json.addProperty("z", client.player.getZ());
                json.addProperty("yaw", client.player.getYRot());
                json.addProperty("pitch", client.player.getXRot());
                json.addProperty("cursor_empty", client.player.containerMenu.getCarried().isEmpty());
                json.addProperty("normal_player_handler",
                        client.player.containerMenu == client.player.inventoryMenu);
            }
            Screen screen = client.gui.screen();
            json.addProperty("screen", screen == null ? null : screen.getClass().getSimpleName());
            json.addProperty("screen_title",
                    screen == null || screen.getTitle() == null ? null : screen.getTitle().getString());
            // Only screens implementing MenuAccess expose a menu; other screens get no handler
            // fields.
            if (screen instanceof MenuAccess<?> access) {
                AbstractContainerMenu handler = access.getMenu();
                json.addProperty("handler", handler.getClass().getSimpleName());
                json.addProperty("sync_id", handler.containerId);
                json.addProperty("handler_slots", handler.slots.size());
                json.add("cursor_item", describeItem(handler.getCarried()));
            }
            try {
                // Reads the footer through the mixin accessor. The text is capped at 2000
                // characters with line breaks flattened, and housing_footer_marker records whether
                // it contains "You are in ".
                Component footer = ((PlayerListHudAccessor) client.gui.hud.getTabList()).housingStudio$getFooter();
                String footerText = footer == null ? "" : footer.getString();
                json.addProperty("tab_footer", compact(footerText, 2000));
                json.addProperty("housing_footer_marker", footerText.contains("You are in "));
            } catch (Throwable throwable) {
                json.addProperty("tab_footer_error", throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
        } catch (Throwable throwable) {
            json.addProperty("capture_error", throwable.getClass().getName() + ": " + throwable.getMessage());
        }
        return json;
    }

    /**
     * Pairs the MenuUtils text summary with one object per entry returned by menuItemInfo,
     * including tooltip and lore lines. Any failure leaves the fields added so far plus
     * capture_error.
     */
    public static JsonObject describeMenu() {
        JsonObject json = new JsonObject();
        try {
            json.addProperty("summary", MenuUtils.describeCurrentMenu());
            JsonArray slots = new JsonArray();
            for (MenuUtils.MenuItemInfo item : MenuUtils.menuItemInfo()) {
                JsonObject slot = new JsonObject();
                slot.addProperty("slot_id", item.slot().slotId());
                slot.addProperty("inventory_index", item.slot().inventoryIndex());
                slot.addProperty("item_id", item.slot().itemId().toString());
                slot.addProperty("count", item.slot().count());
                slot.addProperty("name", item.slot().displayName());
                slot.add("tooltip", GSON.toJsonTree(item.tooltipLines()));
                slot.add("lore", GSON.toJsonTree(item.loreLines()));
                slots.add(slot);
            }
            json.add("occupied_menu_slots", slots);
        } catch (Throwable throwable) {
            json.addProperty("capture_error", throwable.getClass().getName() + ": " + throwable.getMessage());
        }
        return json;
    }

    /**
     * A null or empty stack gives only empty=true. Otherwise component types are listed by
     * registry id, falling back to toString when a type has no id. The full encoded stack is
     * reduced to its lengths, hash and flags, not stored as text. Without a loaded level,
     * encodeItem returns null and those fields are omitted.
     */
    public static JsonObject describeItem(ItemStack stack) {
        JsonObject json = new JsonObject();
        try {
            if (stack == null || stack.isEmpty()) {
                json.addProperty("empty", true);
                return json;
            }
            json.addProperty("empty", false);
            json.addProperty("item_id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            json.addProperty("count", stack.getCount());
            json.addProperty("display_name", stack.getHoverName().getString());
            json.addProperty("component_count", stack.getComponents().size());
            JsonArray componentTypes = new JsonArray();
            stack.getComponents().keySet().forEach(type -> {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                componentTypes.add(id == null ? type.toString() : id.toString());
            });
            json.add("component_types", componentTypes);
            String encoded = encodeItem(stack);
            if (encoded != null) {
                json.addProperty("snbt_chars", encoded.length());
                // Differs from snbt_chars when the text has non-ASCII characters; for example "é"
                // counts as 1 char but 2 UTF-8 bytes.
                json.addProperty("snbt_utf8_bytes", encoded.getBytes(StandardCharsets.UTF_8).length);
                json.addProperty("snbt_sha256", sha256(encoded));
                // These are plain substring checks on the whole encoded text, so a match can come
                // from any part of it. Only has_texture_value ignores case.
                json.addProperty("has_custom_data", encoded.contains("minecraft:custom_data"));
                json.addProperty("has_profile", encoded.contains("minecraft:profile"));
                json.addProperty("has_texture_value", encoded.toLowerCase(Locale.ROOT).contains("textures"));
                json.addProperty("has_interact_data", encoded.contains("interact_data"));
                // 0 when the text has no interact_data.
                json.addProperty("interact_data_value_chars", fieldValueLength(encoded, "interact_data"));
            }
        } catch (Throwable throwable) {
            json.addProperty("capture_error", throwable.getClass().getName() + ": " + throwable.getMessage());
        }
        return json;
    }

    /**
     * Copies only a fixed set of primitive fields, key names and counts; scope is the one value
     * copied in full. pairing_code is reduced to presence, length and hash. A pairing_code that
     * getAsString cannot read throws, and that ends in capture_error with the fields added so far.
     */
    public static JsonObject describeBackendMessage(JsonObject message) {
        JsonObject json = new JsonObject();
        try {
            if (message == null) {
                json.addProperty("null", true);
                return json;
            }
            json.addProperty("json_chars", message.toString().length());
            json.add("keys", GSON.toJsonTree(message.keySet()));
            copyPrimitive(message, json, "type");
            copyPrimitive(message, json, "request_id");
            copyPrimitive(message, json, "success");
            copyPrimitive(message, json, "error");
            copyPrimitive(message, json, "code");
            copyPrimitive(message, json, "role");
            if (message.has("pairing_code")) {
                String code = message.get("pairing_code").getAsString();
                json.addProperty("pairing_code_present", true);
                json.addProperty("pairing_code_chars", code.length());
                json.addProperty("pairing_code_sha256", sha256(code));
            }
            if (message.has("changes") && message.get("changes").isJsonArray()) {
                json.addProperty("changes_count", message.getAsJsonArray("changes").size());
            }
            if (message.has("scope") && message.get("scope").isJsonObject()) {
                json.add("scope", message.getAsJsonObject("scope").deepCopy());
            }
            if (message.has("item") && message.get("item").isJsonObject()) {
                JsonObject item = message.getAsJsonObject("item");
                JsonObject itemSummary = new JsonObject();
                copyPrimitive(item, itemSummary, "id");
                copyPrimitive(item, itemSummary, "revision");
                json.add("item", itemSummary);
            }
        } catch (Throwable throwable) {
            json.addProperty("capture_error", throwable.getClass().getName() + ": " + throwable.getMessage());
        }
        return json;
    }

    /**
     * Builds a cheap signature from the connection, screen class and title, menu id, identity and
     * slot count, and whether the player's open menu is its inventory menu. An event is logged
     * only when the signature differs from the last one. describeClient and describeMenu go in as
     * Suppliers, so safeJson runs the expensive captures only on a change. identityHashCode makes
     * a new menu object count as a change even when it reuses the container id.
     */
    public static void observeClientState() {
        if (!enabled()) {
            return;
        }
        try {
            Minecraft client = Minecraft.getInstance();
            Screen screen = client.gui.screen();
            StringBuilder signature = new StringBuilder();
            signature.append(client.getConnection() != null).append('|')
                    .append(screen == null ? "<none>" : screen.getClass().getName()).append('|')
                    .append(screen == null || screen.getTitle() == null ? "" : screen.getTitle().getString());
            if (screen instanceof MenuAccess<?> access) {
                AbstractContainerMenu menu = access.getMenu();
                signature.append('|').append(menu.containerId).append('|')
                        .append(System.identityHashCode(menu)).append('|').append(menu.slots.size());
            }
            if (client.player != null) {
                signature.append('|').append(client.player.containerMenu == client.player.inventoryMenu);
            }
            String nextSignature = signature.toString();
            if (!nextSignature.equals(lastClientStateSignature)) {
                String previous = lastClientStateSignature;
                lastClientStateSignature = nextSignature;
                event("client_state_changed",
                        "previous_signature", previous,
                        "current_signature", nextSignature,
                        "client", (Supplier<Object>) DiagnosticLog::describeClient,
                        "menu", (Supplier<Object>) DiagnosticLog::describeMenu);
            }
        } catch (Throwable throwable) {
            // Failures become a failure event instead of propagating to the caller.
            failure("client_state_capture_failed", throwable);
        }
    }

    /**
     * Returns the 64-character lowercase hex digest of the UTF-8 bytes. Null input gives null; if
     * the digest cannot be computed, it gives "unavailable".
     */
    public static String sha256(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte next : digest) {
                hex.append(String.format("%02x", next));
            }
            return hex.toString();
        } catch (Throwable throwable) {
            return "unavailable";
        }
    }

    /**
     * Does nothing before initialize and on every call after the first. The stopped event is built
     * by hand because event already returns early once STOPPING is set. It and the close task
     * queue behind lines already queued, so those are written first. The wait is capped at 2
     * seconds, and after that the executor rejects new tasks, which enqueue catches and logs.
     */
    public static void shutdown() {
        if (!INITIALIZED.get() || !STOPPING.compareAndSet(false, true)) {
            return;
        }
        JsonObject event = new JsonObject();
        event.addProperty("timestamp", Instant.now().toString());
        event.addProperty("elapsed_ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - SESSION_START_NANOS));
        event.addProperty("session_id", SESSION_ID);
        event.addProperty("sequence", EVENT_SEQUENCE.incrementAndGet());
        event.addProperty("thread", Thread.currentThread().getName());
        event.addProperty("event", "diagnostics_session_stopped");
        enqueue(GSON.toJson(event));
        WRITER_EXECUTOR.execute(() -> {
            synchronized (WRITER_LOCK) {
                try {
                    // Null when the open failed, so closing is skipped.
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }
                } catch (Throwable throwable) {
                    LOGGER.warn("Could not close the HousingStudio diagnostic log", throwable);
                } finally {
                    writer = null;
                }
            }
        });
        WRITER_EXECUTOR.shutdown();
        try {
            WRITER_EXECUTOR.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each line is flushed right after it is written, so the file holds every line written so far.
     * Lines that reach the writer thread after the close find writer null and are dropped without
     * a warning.
     */
    private static void enqueue(String line) {
        try {
            WRITER_EXECUTOR.execute(() -> {
                synchronized (WRITER_LOCK) {
                    try {
                        if (writer != null) {
                            writer.write(line);
                            writer.newLine();
                            writer.flush();
                        }
                    } catch (Throwable throwable) {
                        LOGGER.warn("Could not write a HousingStudio diagnostic event", throwable);
                    }
                }
            });
        } catch (Throwable throwable) {
            LOGGER.warn("Could not queue a HousingStudio diagnostic event", throwable);
        }
    }

    /**
     * Keeps a single earlier file and replaces any older one. For example, a 40 MiB log is moved
     * to housingstudio-diagnostics.previous.jsonl, and the new session starts an empty file.
     */
    private static void rotateIfNeeded(Path path) throws Exception {
        if (Files.exists(path) && Files.size(path) >= ROTATE_AT_BYTES) {
            Path previous = path.resolveSibling("housingstudio-diagnostics.previous.jsonl");
            Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A Supplier is resolved first, even for a key that will be redacted. Redaction matches the
     * lowercased key when it contains pairing, password, authorization or cookie, equals "token"
     * or ends with "_token". So "Pairing_Code" is redacted while "token_id" is not. Only the
     * top-level key is checked; members inside a JsonObject value pass through. A redacted null
     * counts as 0 chars.
     */
    private static JsonElement safeJson(String key, Object value) {
        Object resolved = value instanceof Supplier<?> supplier ? supplier.get() : value;
        String normalizedKey = key.toLowerCase(Locale.ROOT);
        if (normalizedKey.contains("pairing") || normalizedKey.contains("password") || normalizedKey.contains("authorization")
                || normalizedKey.contains("cookie") || normalizedKey.equals("token") || normalizedKey.endsWith("_token")) {
            JsonObject redacted = new JsonObject();
            String sensitive = resolved == null ? "" : String.valueOf(resolved);
            redacted.addProperty("redacted", true);
            redacted.addProperty("chars", sensitive.length());
            redacted.addProperty("sha256", sha256(sensitive));
            return redacted;
        }
        if (resolved == null) {
            return JsonNull.INSTANCE;
        }
        if (resolved instanceof JsonElement element) {
            // Attached as a deep copy rather than by reference.
            return element.deepCopy();
        }
        if (resolved instanceof Throwable throwable) {
            // A Throwable value is stored as its flattened stack trace string, not as Gson's
            // reflective view of it.
            return GSON.toJsonTree(stackTrace(throwable));
        }
        if (resolved instanceof Path path) {
            return GSON.toJsonTree(path.toAbsolutePath().toString());
        }
        return GSON.toJsonTree(resolved);
    }

    /**
     * Encodes a copy of the stack through registry-aware ops built from the level's registry
     * access. getOrThrow turns an encoding error into an exception, which describeItem records as
     * capture_error.
     */
    private static String encodeItem(ItemStack stack) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return null;
        }
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, client.level.registryAccess());
        return ItemStack.CODEC.encodeStart(ops, stack.copy()).getOrThrow().toString();
    }

    /**
     * Reads the value after the first occurrence of fieldName and its following colon. It returns
     * 0 when the field is absent or nothing follows the whitespace, and -1 for no usable colon or
     * an unterminated quote. Quoted values count each escape pair once, so interact_data:"a\"b"
     * gives 3. Unquoted values run to the next ',', '}' or ']', so interact_data:12} gives 2.
     */
    private static int fieldValueLength(String encoded, String fieldName) {
        int field = encoded.indexOf(fieldName);
        if (field < 0) {
            return 0;
        }
        int colon = encoded.indexOf(':', field + fieldName.length());
        // A colon that is the last character leaves no value to measure.
        if (colon < 0 || colon + 1 >= encoded.length()) {
            return -1;
        }
        int index = colon + 1;
        while (index < encoded.length() && Character.isWhitespace(encoded.charAt(index))) {
            index++;
        }
        if (index >= encoded.length()) {
            return 0;
        }
        char quote = encoded.charAt(index);
        if (quote == '"' || quote == '\'') {
            int length = 0;
            boolean escaped = false;
            for (int cursor = index + 1; cursor < encoded.length(); cursor++) {
                char value = encoded.charAt(cursor);
                if (escaped) {
                    escaped = false;
                    length++;
                    continue;
                }
                if (value == '\\') {
                    escaped = true;
                    continue;
                }
                if (value == quote) {
                    return length;
                }
                length++;
            }
            return -1;
        }
        int cursor = index;
        while (cursor < encoded.length() && ",}]".indexOf(encoded.charAt(cursor)) < 0) {
            cursor++;
        }
        return cursor - index;
    }

    /**
     * Skips missing keys and any value that is not a primitive, including JsonNull, arrays and
     * objects.
     */
    private static void copyPrimitive(JsonObject source, JsonObject destination, String key) {
        if (source.has(key) && source.get(key).isJsonPrimitive()) {
            destination.add(key, source.get(key).deepCopy());
        }
    }

    /**
     * Line breaks become spaces and the ends are trimmed before the cap is applied. For example, a
     * 2500-character footer becomes its first 2000 characters plus "…".
     */
    private static String compact(String value, int maximumLength) {
        if (value == null) {
            return "";
        }
        String compact = value.replace('\r', ' ').replace('\n', ' ').trim();
        return compact.length() <= maximumLength ? compact : compact.substring(0, maximumLength) + "…";
    }

    /**
     * Captures printStackTrace output, which includes cause chains, then flattens it to one line
     * capped at 64,000 characters. Null gives an empty string.
     */
    private static String stackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return compact(writer.toString(), 64_000);
    }

    /**
     * Returns "unknown" when no mod container with id housingstudio is loaded.
     */
    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer("housingstudio")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }
}
