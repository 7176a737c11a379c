/*
 * ModrinthUpdateChecker takes its API base from the renledexchat.modrinth-api system property, so
 * each test points it at a local address and clears it afterwards. Against the versions file,
 * 26.2-1.21-SNAPSHOT with loader fabric finds 26.3-1.21-fabric with its jar URL, and 27.0 is newer
 * than the velocity version. forge has no version at all, which gives null rather than a no-update
 * result.
 */
package net.renledex.chat.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;

import net.renledex.chat.stubs.ModrinthStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModrinthUpdateCheckerTest {
    private HttpServer modrinth;

    @AfterEach
    void stop() {
        System.clearProperty("renledexchat.modrinth-api");
        if (modrinth != null) {
            modrinth.stop(0);
        }
    }

    @Test
    void takesTheNewestVersionOfTheLoaderAndComparesIt() throws Exception {
        modrinth = ModrinthStandIn.start(0, Path.of("../stubs/modrinth-versions.json"));
        System.setProperty("renledexchat.modrinth-api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2");

        assertEquals(new ModrinthUpdateChecker.UpdateResult(true, "26.3-1.21-fabric",
                        "https://cdn.modrinth.com/data/renledexchat/versions/26.3-1.21-fabric/RenleDexChat-Fabric.jar"),
                ModrinthUpdateChecker.checkForUpdate("26.2-1.21-SNAPSHOT", List.of("fabric")));
        assertEquals(false, ModrinthUpdateChecker.checkForUpdate("27.0", List.of("velocity")).hasUpdate());
        assertNull(ModrinthUpdateChecker.checkForUpdate("26.2-1.21-SNAPSHOT", List.of("forge")));
    }

    @Test
    void failedRequestGivesNull() throws Exception {
        // Nothing listens on this freshly freed port, so the request fails, and checkForUpdate
        // returns null instead of throwing.
        System.setProperty("renledexchat.modrinth-api", "http://127.0.0.1:" + GlobalChatServiceTest.freePort() + "/v2");
        assertNull(ModrinthUpdateChecker.checkForUpdate("26.2-1.21-SNAPSHOT", List.of("bungeecord")));
    }
}
