/*
 * Runs the Fabric mod's scenarios in the same way as the proxy jobs, on the FabricHost process
 * with its config under config/survivalworldchat. Tests seed the properties, start the host on the
 * plugin.jar jar, send player or console lines, and await output. Rights come from operator levels
 * set with op lines instead of grants, and the mod's own relay client reports itself as fabric.
 * The last test also starts the BungeeHost on the proxy module's built jar, so both hosts talk
 * over one relay. Every process and server goes into running and is closed after each test.
 */
package net.renledex.chat.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import net.renledex.chat.stubs.HostProcess;
import net.renledex.chat.stubs.ModrinthStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the Fabric mod, run on the stand-in server loading the built jar as the README start does. */
class FabricHostIT {
    @TempDir
    Path folder;

    private final List<AutoCloseable> running = new ArrayList<>();

    @AfterEach
    void stopHosts() throws Exception {
        for (AutoCloseable closeable : running) {
            closeable.close();
        }
    }

    /**
     * General form used by the cross-host test to start any host, jar and working folder; each
     * process is registered for cleanup.
     */
    private HostProcess start(String host, String jar, Path workingFolder, String... javaOptions) throws IOException {
        HostProcess process = new HostProcess(host, jar, workingFolder, javaOptions);
        running.add(process);
        return process;
    }

    /**
     * The usual case: the Fabric host on the plugin.jar jar in the test's temporary folder.
     */
    private HostProcess start(String... javaOptions) throws IOException {
        return start("FabricHost", System.getProperty("plugin.jar"), folder, javaOptions);
    }

    private Path config() {
        return folder.resolve("config/survivalworldchat/survivalworldchat.properties");
    }

    /** A HUB on a free local port, started and connected to its own relay. */
    private HostProcess hub(String... settings) throws Exception {
        // As on the proxy, a loopback HUB on a free port, with any extra settings appended after
        // these keys.
        HostProcess.properties(config(), Stream.concat(Stream.of("mode=HUB", "relay.bind-address=127.0.0.1", "relay.port=" + HostProcess.freePort()),
                Stream.of(settings)).toArray(String[]::new));
        HostProcess server = start();
        server.await("Relay client connected: fabric.");
        return server;
    }

    @Test
    void startWritesTheDefaultClientConfigAndAHubGeneratesItsSecret() throws Exception {
        // Unlike the proxy, the Fabric default is CLIENT with the secret change-me, and the mod
        // logs that it is using the default secret.
        start().await("RenleDexChat Fabric initialized.", "This CLIENT is using the default relay secret.");
        Properties properties = HostProcess.load(config());
        assertEquals("CLIENT", properties.getProperty("mode"));
        assertEquals("change-me", properties.getProperty("secret"));
        // Removing the first entry before closing it keeps stopHosts from meeting this process
        // again, and it frees the folder for the next start.
        running.remove(0).close();

        properties.setProperty("mode", "HUB");
        properties.setProperty("relay.bind-address", "127.0.0.1");
        properties.setProperty("relay.port", Integer.toString(HostProcess.freePort()));
        // Storing the loaded Properties keeps every default key and changes only mode, bind
        // address and port, so the next start runs as a HUB.
        try (var writer = Files.newBufferedWriter(config())) {
            properties.store(writer, null);
        }
        start().await("HUB mode generated a relay secret.", "Relay client connected: fabric.");
        // As a HUB, the mod replaces change-me with a generated 43-character URL-safe secret.
        assertTrue(HostProcess.load(config()).getProperty("secret").matches("[A-Za-z0-9_-]{43}"));
    }

    @Test
    void globalChatReachesEveryPlayerFormatted() throws Exception {
        HostProcess server = hub();
        server.send("Bob hi", "Alice hello");
        server.await("[Bob] [Global] [fabric] Alice: hello", "[Alice] [Global] [fabric] Alice: hello");
        assertFalse(server.printed("<Alice> hello"));
        server.close();

        HostProcess strict = hub("chat.require-permission=true");
        strict.send("op Alice 1", "Bob hi", "Alice hello");
        strict.await("[Bob] <Bob> hi", "[Alice] [Global] [fabric] Alice: hello");
        assertFalse(strict.printed("[Bob] [Global]"));
    }

    @Test
    void staffChatReachesOnlyOperatorsByCommandAndByToggle() throws Exception {
        HostProcess server = hub();
        server.send("op Alice 2", "Bob hi", "Alice /staffchat meeting now", "Alice /sc second", "Bob /staffchat let me in",
                "Alice /staffchat", "Alice toggled", "Bob ping");
        server.await("[Alice] [Staff] [fabric] Alice: meeting now", "[Alice] [Staff] [fabric] Alice: second",
                "[Bob] You do not have permission to use staff chat.", "[Alice] Staff chat mode enabled.",
                "[Alice] [Staff] [fabric] Alice: toggled", "[Bob] [Global] [fabric] Bob: ping");
        assertFalse(server.printed("[Bob] [Staff]"));
        assertFalse(server.printed("<Alice> toggled"));
    }

    @Test
    void channelsAreCreatedJoinedLeftAndDeletedInTheConfig() throws Exception {
        HostProcess server = hub();
        server.send("op Alice 2", "Bob hi", "Alice /channel create trade &e[T] %player%: %message%", "Alice /ch join trade",
                "Alice selling apples", "Alice /channel leave", "Alice back in global");
        server.await("[Alice] Created channel: TRADE", "[Alice] Joined channel: TRADE", "[Alice] [T] Alice: selling apples",
                "[Alice] Left channel: TRADE", "[Bob] [Global] [fabric] Alice: back in global");
        assertFalse(server.printed("[Bob] [T]"));
        assertEquals("&e[T] %player%: %message%", HostProcess.load(config()).getProperty("channel.trade.format"));

        server.close();
        HostProcess restarted = start();
        restarted.send("console /channel list", "console /channel delete trade");
        restarted.await("[console]  - TRADE (perm: survivalworldchat.channel.trade)", "[console] Deleted channel: TRADE");
        assertFalse(HostProcess.load(config()).containsKey("channel.trade.enabled"));
    }

    @Test
    void channelAliasFromTheConfigIsACommandOnAFreshStart() throws Exception {
        HostProcess.properties(config(), "mode=CLIENT", "relay.port=" + HostProcess.freePort(), "channel.trade.enabled=true",
                "channel.trade.format=[T] %player%: %message%", "channel-alias.t=trade");
        HostProcess server = start();
        server.send("op Alice 2", "Bob hi", "Alice /t selling apples", "Bob /t let me in", "Alice /t", "Alice toggled");
        server.await("[Alice] [T] Alice: selling apples", "[Bob] You do not have permission to use TRADE chat.", "[Alice] TRADE mode enabled.",
                "[Alice] [T] Alice: toggled");
        assertFalse(server.printed("[Bob] [T]"));
    }

    @Test
    void serverStartLogsANewerVersion() throws Exception {
        HttpServer modrinth = ModrinthStandIn.start(0, Path.of("../stubs/modrinth-versions.json"));
        running.add(() -> modrinth.stop(0));
        HostProcess.properties(config(), "relay.port=" + HostProcess.freePort());
        start("-Drenledexchat.modrinth-api=http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2").await("Update available: 26.3-1.21-fabric. "
                + "Download: https://cdn.modrinth.com/data/renledexchat/versions/26.3-1.21-fabric/RenleDexChat-Fabric.jar");
    }

    @Test
    void chatFallsBackToVanillaChatWhenTheRelayIsDown() throws Exception {
        HostProcess.properties(config(), "mode=CLIENT", "relay.port=" + HostProcess.freePort());
        HostProcess server = start();
        server.send("op Alice 2", "Bob hi", "Alice hello", "Alice /staffchat still here");
        server.await("[Bob] <Alice> hello", "[Alice] [Staff] [fabric] Alice: still here");
    }

    @Test
    void chatCrossesBetweenABungeeCordHubAndAFabricClient(@TempDir Path proxyFolder) throws Exception {
        int port = HostProcess.freePort();
        HostProcess.properties(proxyFolder.resolve("plugins/RenleDexChat/survivalworldchat.properties"),
                "mode=HUB", "relay.bind-address=127.0.0.1", "relay.port=" + port, "secret=network-secret");
        HostProcess.properties(config(), "mode=CLIENT", "relay.port=" + port, "secret=network-secret", "server-id=survival");
        // This path is relative to the test's working directory and needs the proxy module's jar
        // to be built already.
        HostProcess proxy = start("BungeeHost", "../001_chat/target/RenleDexChat-Proxy.jar", proxyFolder);
        proxy.await("Relay client connected: proxy.");
        HostProcess server = start();
        proxy.await("Relay client connected: survival.");

        server.send("Steve hi from survival");
        proxy.await("[console] [Global] [survival] Steve: hi from survival");
        proxy.send("Alice hello from the proxy");
        server.await("[Steve] [Global] [lobby] Alice: hello from the proxy");
    }
}
