/*
 * Asks the Modrinth API, once per call and synchronously, for this project's versions filtered by
 * the given loaders. It turns the first listed version into an UpdateResult holding three things:
 * whether VersionUtil.isOutdated finds the current version older, that version's number, and the
 * URL of its first file. A fresh HttpClient is built on each call, with a 10-second limit on
 * connecting and another on the request. A non-200 status, an empty list, JSON without the
 * expected fields, or a failed or interrupted send all give null.
 */
package net.renledex.chat.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

public final class ModrinthUpdateChecker {

    private static final String PROJECT = "renledexchat";
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private ModrinthUpdateChecker() {
    }

    /**
     * Asks Modrinth for the newest version of this project for the given loaders.
     * Returns {@code null} when the request or its answer fails.
     */
    public static UpdateResult checkForUpdate(String currentVersion, List<String> loaders) {
        // The base URL can be overridden with the renledexchat.modrinth-api system property, for
        // example to point at a local server that answers the same paths.
        String api = System.getProperty("renledexchat.modrinth-api", "https://api.modrinth.com/v2");
        // Loaders are sent as a URL-encoded JSON array: List.of("fabric") becomes ["fabric"], sent
        // as %5B%22fabric%22%5D.
        String loadersParameter = URLEncoder.encode(new Gson().toJson(loaders), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + "/project/" + PROJECT + "/version?loaders=" + loadersParameter))
                .header("User-Agent", "RenleDexChat/" + currentVersion)
                .timeout(TIMEOUT)
                .GET()
                .build();
        try {
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return null;
            }
            JsonArray versions = JsonParser.parseString(response.body()).getAsJsonArray();
            if (versions.isEmpty()) {
                return null;
            }
            JsonObject latest = versions.get(0).getAsJsonObject();
            String latestVersion = latest.get("version_number").getAsString();
            String downloadUrl = latest.getAsJsonArray("files").get(0).getAsJsonObject().get("url").getAsString();
            return new UpdateResult(VersionUtil.isOutdated(currentVersion, latestVersion), latestVersion, downloadUrl);
        } catch (InterruptedException exception) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for the caller to see.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception exception) {
            return null;
        }
    }

    public record UpdateResult(boolean hasUpdate, String latestVersion, String downloadUrl) {
    }
}
