// Stand-in for the skin texture host: serves on loopback a 64x64 skin PNG for each skin of the house file's skull packs.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/** Usage: TextureServer PORT HOUSE_FILE; the mod then runs with -Dhousingstudio.skins=http://127.0.0.1:PORT/texture/ */
public class TextureServer {
    public final AtomicInteger downloads = new AtomicInteger();
    private final HttpServer http;
    private final Set<String> hashes = new HashSet<>();

    public TextureServer(int port, Path houseFile) throws IOException {
        JsonObject house = JsonParser.parseString(Files.readString(houseFile)).getAsJsonObject();
        if (house.has("skullPacks")) {
            for (JsonElement pack : house.getAsJsonArray("skullPacks")) {
                for (JsonElement head : pack.getAsJsonObject().getAsJsonArray("heads")) {
                    hashes.add(hash(head.getAsJsonObject().get("texture").getAsString()));
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/texture/", exchange -> {
            String hash = exchange.getRequestURI().getPath().substring("/texture/".length()).toLowerCase(Locale.ROOT);
            // Only hashes found in the house file's skull packs are served, and any other hash
            // gets a 404 with no body, unlike a real skin host, which serves every texture it
            // holds.
            if (!hashes.contains(hash)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            downloads.incrementAndGet();
            // The body is a generated image rather than the uploaded skin: a solid colour taken
            // from the hash's first six hex digits, crossed by black diagonal stripes.
            byte[] png = skin(hash);
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        TextureServer server = new TextureServer(Integer.parseInt(args[0]), Path.of(args[1]));
        server.start();
        System.out.println("Skins on http://127.0.0.1:" + server.port() + "/texture/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The hex id at the end of the textures value's skin URL. */
    private static String hash(String texture) {
        String json = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
        String url = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures")
                .getAsJsonObject("SKIN").get("url").getAsString();
        return url.substring(url.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
    }

    /** A 64x64 skin whose colours come from the hash, so each skin looks different. */
    private static byte[] skin(String hash) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int color = 0xFF000000 | Integer.parseUnsignedInt(hash.substring(0, 6), 16);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x + y) % 8 == 0 ? 0xFF000000 : color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
