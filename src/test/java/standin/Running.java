package standin;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

/** The README's start in one JVM: the backend stand-in on a free loopback port and the launcher ticking 20 times a second. */
final class Running implements AutoCloseable {
    static final Path PROJECT = Path.of(System.getProperty("basedir", "."));
    static final Path EXAMPLE_HOUSE = PROJECT.resolve("stubs/standin/example-house.json");
    final Backend backend;
    final Launcher launcher;
    final int port;
    /** Where the backend saves exports, one folder per run. */
    final Path exports;
    private final Thread ticker;
    private volatile boolean running = true;

    Running(Path house, String updateVersion) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        exports = Path.of("exports-" + port);
        backend = new Backend(port, updateVersion, exports);
        backend.start();
        System.setProperty("housingstudio.backend", "ws://127.0.0.1:" + port);
        launcher = new Launcher(house);
        ticker = new Thread(() -> {
            while (running) {
                launcher.tick();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, "client");
        ticker.start();
        await(() -> backend.code != null, 10);
        Thread.sleep(500);
        launcher.client.execute(launcher::join);
        await(() -> launcher.client.player != null && !launcher.client.player.getInventory().getItem(0).isEmpty(), 10);
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out after " + seconds + " s");
            Thread.sleep(20);
        }
    }

    /** A website line; its effect reaches the mod over the socket and a client tick, so this waits half a second. */
    String website(String line) throws Exception {
        String requestId = backend.website(line);
        Thread.sleep(500);
        return requestId;
    }

    /** The backend's first received message of the type for the request (null: one without request_id). */
    JsonObject response(String type, String requestId) throws InterruptedException {
        await(() -> backend.received.stream().anyMatch(message -> matches(message, type, requestId)), 10);
        return backend.received.stream().filter(message -> matches(message, type, requestId)).findFirst().orElseThrow();
    }

    private static boolean matches(JsonObject message, String type, String requestId) {
        return message.get("type").getAsString().equals(type)
                && (requestId == null ? !message.has("request_id") : message.has("request_id")
                && message.get("request_id").getAsString().equals(requestId));
    }

    List<String> chat() {
        return launcher.client.gui.chat.stream().map(Component::getString).toList();
    }

    /** Types a line and waits until the chat holds a line containing the expected text. */
    void typeAndExpect(String line, String expected) throws InterruptedException {
        int before = chat().size();
        launcher.type(line);
        await(() -> {
            List<String> chat = chat();
            return chat.subList(before, chat.size()).stream().anyMatch(text -> text.contains(expected));
        }, 10);
    }

    @Override
    public void close() throws Exception {
        running = false;
        ticker.join();
        launcher.stop();
        backend.stop();
    }
}
