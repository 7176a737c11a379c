// Stand-in for the Modrinth API (api.modrinth.com, not reachable here): answers GET /v2/project/<slug>/version?loaders=[...] from a versions file.
package net.renledex.chat.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: {@code ModrinthStandIn <port> <versions file>}, the file a JSON object of project slug to its versions,
 * newest first, each with {@code version_number}, {@code loaders} and {@code files[].url}. Port 0 takes a free port.
 */
public final class ModrinthStandIn {
    private static final Pattern VERSIONS = Pattern.compile("/v2/project/([^/]+)/version");

    private ModrinthStandIn() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
    }

    public static HttpServer start(int port, Path versionsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/project/", exchange -> {
            try {
                answer(exchange, versionsFile);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path versionsFile) throws IOException {
        Matcher matcher = VERSIONS.matcher(exchange.getRequestURI().getPath());
        JsonObject projects = JsonParser.parseString(Files.readString(versionsFile)).getAsJsonObject();
        // Only slugs that are keys of the file are found; Modrinth also finds a project by its ID.
        if (!exchange.getRequestMethod().equals("GET") || !matcher.matches() || !projects.has(matcher.group(1))) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        JsonArray loaders = new JsonArray();
        String query = exchange.getRequestURI().getRawQuery();
        // Only the loaders parameter is read, and only when it comes first in the query; Modrinth
        // also filters by game_versions and featured.
        if (query != null && query.startsWith("loaders=")) {
            loaders = JsonParser.parseString(URLDecoder.decode(query.substring("loaders=".length()), StandardCharsets.UTF_8)).getAsJsonArray();
        }
        JsonArray answer = new JsonArray();
        for (JsonElement version : projects.getAsJsonArray(matcher.group(1))) {
            JsonArray versionLoaders = version.getAsJsonObject().getAsJsonArray("loaders");
            if (loaders.isEmpty() || loaders.asList().stream().anyMatch(versionLoaders::contains)) {
                answer.add(version);
            }
        }
        send(exchange, 200, answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
