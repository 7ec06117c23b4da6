// Stands in for the streams API server that SearchYoutubeTask and ParseYoutubeTask post to
// (base address from the streams.api system property). It answers from a catalog JSON file:
// {"tracks": [{"ti_title", "ti_yt_id", "ti_owner", "ti_thumb", "stream": {"url", "url_v720_primary", ...}}]}
// Start: java -cp target/classes:gson.jar streams.StreamsServer PORT CATALOG_FILE
package streams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public class StreamsServer {

    public static HttpServer start(int port, JsonArray tracks) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // POST {"keyword": ...} -> {"data": {"tracks": [the tracks whose title holds the keyword, any case]}}
        server.createContext("/api/v1.1/search-youtube", exchange -> {
            String keyword = field(exchange, "keyword").toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            for (JsonElement element : tracks) {
                JsonObject track = element.getAsJsonObject().deepCopy();
                if (track.get("ti_title").getAsString().toLowerCase(Locale.ROOT).contains(keyword)) {
                    track.remove("stream");
                    found.add(track);
                }
            }
            JsonObject data = new JsonObject();
            data.add("tracks", found);
            reply(exchange, 200, data);
        });
        // POST {"id": ...} -> {"data": {that track's stream addresses}}, or 404 for an unknown id
        server.createContext("/api/v1.1/get-stream-track", exchange -> {
            String id = field(exchange, "id");
            for (JsonElement element : tracks) {
                JsonObject track = element.getAsJsonObject();
                if (id.equals(track.get("ti_yt_id").getAsString())) {
                    reply(exchange, 200, track.getAsJsonObject("stream"));
                    return;
                }
            }
            reply(exchange, 404, null);
        });
        server.start();
        return server;
    }

    private static String field(HttpExchange exchange, String name) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement value = JsonParser.parseReader(reader).getAsJsonObject().get(name);
            return value == null ? "" : value.getAsString();
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonObject data) throws IOException {
        JsonObject body = new JsonObject();
        body.add("data", data);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String catalog = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        JsonArray tracks = JsonParser.parseString(catalog).getAsJsonObject().getAsJsonArray("tracks");
        start(Integer.parseInt(args[0]), tracks);
        System.out.println("Streams API stand-in on http://127.0.0.1:" + args[0]);
    }
}
