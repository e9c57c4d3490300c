// Stand-in for the HousingStudio website backend: a loopback WebSocket server whose console plays the website.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Usage: Backend PORT [--update VERSION] [--exports DIR]. Console lines:
 * pair CODE | unpair | export KIND [NAME] [#OCCURRENCE] | import FILE | item_import |
 * error REQUEST_ID [MESSAGE] | send JSON (signed) | raw JSON (sent as is).
 */
public class Backend extends WebSocketServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    public final List<JsonObject> heldItems = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> lastProgress = new TreeMap<>();
    private final AtomicInteger requestIds = new AtomicInteger();
    private final String updateVersion;
    private final Path exportDir;
    private volatile WebSocket mod;
    public volatile String code;
    public volatile String token;
    public volatile boolean paired;

    public Backend(int port, String updateVersion, Path exportDir) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.updateVersion = updateVersion;
        this.exportDir = exportDir;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        String update = null;
        Path exports = Path.of("exports");
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--update")) update = args[++i];
            else if (args[i].equals("--exports")) exports = Path.of(args[++i]);
        }
        Backend backend = new Backend(Integer.parseInt(args[0]), update, exports);
        backend.start();
        System.out.println("Backend listening on ws://127.0.0.1:" + args[0]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            try {
                backend.website(line.trim());
            } catch (RuntimeException | IOException error) {
                System.out.println("! " + error.getMessage());
            }
        }
        backend.stop();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        mod = conn;
        System.out.println("mod connected");
    }

    @Override
    public void onClose(WebSocket conn, int closeCode, String reason, boolean remote) {
        if (conn == mod) {
            mod = null;
            paired = false;
        }
        System.out.println("mod disconnected");
    }

    @Override
    public void onError(WebSocket conn, Exception error) {
        System.out.println("! " + error);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        received.add(message);
        String type = message.has("type") ? message.get("type").getAsString() : "";
        System.out.println("<< " + (type.equals("export_progress") ? "export_progress " + message.get("progress") : text));
        switch (type) {
            case "initial" -> issueCode();
            case "regenerate_code" -> {
                paired = false;
                issueCode();
            }
            case "disconnect_website" -> setPaired(false);
            case "held_item_export" -> {
                heldItems.add(message.getAsJsonObject("item"));
                JsonObject answer = message("held_item_exported");
                answer.addProperty("item_id", message.getAsJsonObject("item").get("id").getAsString());
                send(answer);
            }
            case "export_progress" -> lastProgress.merge(message.get("request_id").getAsString(), message.deepCopy(), Backend::merge);
            case "export_complete" -> saveExport(message);
            default -> {
            }
        }
    }

    private void issueCode() {
        code = randomCode();
        token = HexFormat.of().formatHex(RANDOM.generateSeed(32));
        JsonObject answer = message("initial_response");
        answer.addProperty("pairing_code", code);
        answer.addProperty("session_token", token);
        if (updateVersion != null) {
            answer.addProperty("mod_update_available", true);
            answer.addProperty("latest_mod_version", updateVersion);
        }
        send(answer);
    }

    private void setPaired(boolean connected) {
        paired = connected;
        JsonObject status = message("pairing_status");
        status.addProperty("connected", connected);
        send(status);
    }

    /**
     * Each export_progress holds the manifest or one finished entry: entries replace the entry of
     * the same name (an NPC: of the same name and occurrence), name lists replace when not empty.
     */
    private static JsonObject merge(JsonObject export, JsonObject progress) {
        JsonObject scope = progress.getAsJsonObject("scope");
        for (String key : List.of("functions", "commands", "events", "npcs", "regions", "menus", "items", "teams", "layouts")) {
            if (!progress.has(key)) continue;
            JsonArray incoming = progress.getAsJsonArray(key);
            if (!export.has(key) || key.equals("teams") || key.equals("layouts")) {
                if (!export.has(key) || !incoming.isEmpty()) export.add(key, incoming);
                continue;
            }
            JsonArray entries = export.getAsJsonArray(key);
            for (JsonElement entry : incoming) {
                String id = key.equals("items") ? "id" : "name";
                String name = entry.getAsJsonObject().get(id).getAsString();
                int skip = key.equals("npcs") && scope.has("occurrence") ? scope.get("occurrence").getAsInt() : 0;
                int index = -1;
                for (int i = 0; i < entries.size() && index < 0; i++) {
                    if (entries.get(i).getAsJsonObject().get(id).getAsString().trim().equalsIgnoreCase(name.trim()) && skip-- == 0) index = i;
                }
                if (index < 0) entries.add(entry);
                else entries.set(index, entry);
            }
        }
        return export;
    }

    private void saveExport(JsonObject complete) {
        String requestId = complete.get("request_id").getAsString();
        JsonObject body = lastProgress.remove(requestId);
        if (body == null) body = new JsonObject();
        for (String key : List.of("type", "role", "request_id", "scope", "progress")) body.remove(key);
        for (String key : List.of("schemaVersion", "minecraftVersion", "exportedAt", "revision")) body.add(key, complete.get(key));
        try {
            Files.createDirectories(exportDir);
            Path file = exportDir.resolve(requestId + ".json");
            Path partial = exportDir.resolve(requestId + ".json.tmp");
            Files.writeString(partial, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(body));
            Files.move(partial, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            System.out.println("export saved to " + file.toAbsolutePath());
        } catch (IOException error) {
            System.out.println("! could not save export: " + error.getMessage());
        }
    }

    /** One console line of the website; returns the request id of a request it sends. */
    public String website(String line) throws IOException {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "pair" -> {
                if (!rest.equals(code)) {
                    System.out.println("! that is not the mod's pairing code");
                    return null;
                }
                setPaired(true);
                return null;
            }
            case "unpair" -> {
                setPaired(false);
                return null;
            }
            case "export" -> {
                JsonObject request = request("export_request");
                request.add("scope", scope(rest));
                return sign(request);
            }
            case "import" -> {
                JsonElement file = JsonParser.parseString(Files.readString(Path.of(rest)));
                JsonObject request = request("import_request");
                request.add("changes", file.isJsonArray() ? file : file.getAsJsonObject().get("changes"));
                return sign(request);
            }
            case "item_import" -> {
                JsonObject request = request("item_import_request");
                JsonObject item = new JsonObject();
                item.addProperty("id", "house-item:website");
                item.addProperty("revision", 1);
                request.add("item", item);
                return sign(request);
            }
            case "error" -> {
                String[] parts = rest.split(" ", 2);
                JsonObject error = message("error");
                error.addProperty("request_id", parts[0]);
                error.addProperty("code", "backend_error");
                error.addProperty("error", parts.length > 1 ? parts[1] : "The website cancelled the request.");
                send(error);
                return null;
            }
            case "send" -> {
                return sign(JsonParser.parseString(rest).getAsJsonObject());
            }
            case "raw" -> {
                send(JsonParser.parseString(rest).getAsJsonObject());
                return null;
            }
            default -> throw new IllegalArgumentException("Unknown website line: " + line);
        }
    }

    /** KIND [NAME] [#OCCURRENCE] */
    private static JsonObject scope(String text) {
        JsonObject scope = new JsonObject();
        String[] parts = text.split(" ", 2);
        scope.addProperty("kind", parts[0]);
        String name = parts.length > 1 ? parts[1].trim() : "";
        int hash = name.lastIndexOf(" #");
        if (name.matches(".* #-?\\d+")) {
            scope.addProperty("occurrence", Integer.parseInt(name.substring(hash + 2)));
            name = name.substring(0, hash);
        }
        if (!name.isEmpty()) scope.addProperty("name", name);
        return scope;
    }

    private JsonObject request(String type) {
        JsonObject request = message(type);
        request.addProperty("request_id", "req-" + requestIds.incrementAndGet());
        return request;
    }

    /** Adds the mac: HMAC-SHA256 with the session token over the compact JSON with sorted keys. */
    private String sign(JsonObject request) {
        request.remove("mac");
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(String.valueOf(token).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] bytes = GSON.toJson(sortedKeys(request)).getBytes(StandardCharsets.UTF_8);
            request.addProperty("mac", HexFormat.of().formatHex(hmac.doFinal(bytes)));
        } catch (java.security.GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
        send(request);
        return request.has("request_id") ? request.get("request_id").getAsString() : null;
    }

    private static JsonElement sortedKeys(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(value -> array.add(sortedKeys(value)));
            return array;
        }
        if (!element.isJsonObject()) return element;
        JsonObject object = new JsonObject();
        new TreeMap<>(element.getAsJsonObject().asMap()).forEach((key, value) -> object.add(key, sortedKeys(value)));
        return object;
    }

    private static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private void send(JsonObject message) {
        System.out.println(">> " + GSON.toJson(message));
        WebSocket connection = mod;
        if (connection != null && connection.isOpen()) connection.send(GSON.toJson(message));
    }

    private static String randomCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return code.toString();
    }
}
