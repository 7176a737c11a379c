/*
 * Holds the proxy plug-in's scenarios once, and each subclass supplies the host name and data
 * directory, so every @Test here runs once per host. A test writes survivalworldchat.properties
 * into a fresh temporary folder and starts a host on the jar named by the plugin.jar system
 * property. It drives the host with send lines: a player name or console followed by chat or a
 * command, or grant and leave lines. It then checks the output with await and printed. Every
 * process and HTTP server a test starts is put in running, so stopHosts closes them after the
 * test.
 */
package net.renledex.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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

/** The jobs of the proxy plug-in, run on a stand-in host loading the built jar as the README start does. */
abstract class ProxyJobs {
    /**
     * JUnit injects a new folder before each test, so config files and host state never carry over
     * between tests, though they do carry over between processes started within one test.
     */
    @TempDir
    Path folder;

    /**
     * Host name handed to HostProcess to choose which host program runs; fixed by the subclass.
     */
    private final String host;
    /**
     * Relative path under folder where the plug-in keeps its config, which differs between hosts.
     */
    private final String dataDirectory;
    /**
     * Everything to close after the test, in start order, including lambdas wrapping HTTP servers.
     */
    private final List<AutoCloseable> running = new ArrayList<>();

    ProxyJobs(String host, String dataDirectory) {
        this.host = host;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Closes in insertion order, so hosts started earlier in a test are stopped first.
     */
    @AfterEach
    void stopHosts() throws Exception {
        for (AutoCloseable closeable : running) {
            closeable.close();
        }
    }

    /**
     * javaOptions go to the host process as JVM options, such as the -D property that redirects
     * the update check.
     */
    HostProcess start(String... javaOptions) throws IOException {
        HostProcess process = new HostProcess(host, System.getProperty("plugin.jar"), folder, javaOptions);
        running.add(process);
        return process;
    }

    /**
     * For BungeeHost this gives folder/plugins/RenleDexChat/survivalworldchat.properties, the file
     * the tests both seed and read back.
     */
    Path config() {
        return folder.resolve(dataDirectory).resolve("survivalworldchat.properties");
    }

    /** A HUB on a free local port, started and connected to its own relay. */
    HostProcess hub(String... settings) throws Exception {
        // The HUB binds to loopback on a port that was free a moment ago, and any extra settings
        // are appended after these three keys.
        HostProcess.properties(config(), Stream.concat(Stream.of("mode=HUB", "relay.bind-address=127.0.0.1", "relay.port=" + HostProcess.freePort()),
                Stream.of(settings)).toArray(String[]::new));
        HostProcess proxy = start();
        // The HUB also runs its own relay client, which reports itself as proxy; waiting for that
        // line means the relay is up before any chat is sent.
        proxy.await("Relay client connected: proxy.");
        return proxy;
    }

    /**
     * With no config present, the first start writes defaults: HUB mode, the default global
     * format, and a secret of 43 URL-safe characters in place of a default one.
     */
    @Test
    void startWritesTheDefaultConfigWithAGeneratedSecret() throws Exception {
        start().await("HUB mode generated a relay secret");
        Properties properties = HostProcess.load(config());
        assertEquals("HUB", properties.getProperty("mode"));
        assertEquals("&8[&bGlobal&8] &7[%server%] &f%player%&7: &r%message%", properties.getProperty("chat.format"));
        assertTrue(properties.getProperty("secret").matches("[A-Za-z0-9_-]{43}"), properties.getProperty("secret"));
    }

    @Test
    void globalChatReachesEveryPermittedPlayerFormatted() throws Exception {
        // With chat.require-permission on, only holders of survivalworldchat.chat get the
        // formatted global line; Alice lacks it, so her hello stays a local lobby line and she
        // never sees Bob's message.
        HostProcess proxy = hub("chat.require-permission=true", "chat.format=&a%player%&7@%server%: &f%message%");
        // Grants come first so the permissions are in place before any chat line is handled.
        proxy.send("grant Bob survivalworldchat.chat", "grant Carol survivalworldchat.chat", "Carol hey", "Alice hello", "Bob hi all");
        proxy.await("[Carol] Carol@lobby: hey", "[lobby] <Alice> hello", "[Bob] Bob@lobby: hi all", "[Carol] Bob@lobby: hi all", "[console] Bob@lobby: hi all");
        assertFalse(proxy.printed("[Alice] Bob@lobby"));
    }

    @Test
    void staffChatReachesOnlyStaffByCommandAndByToggle() throws Exception {
        HostProcess proxy = hub();
        // Bob lacks survivalworldchat.staff, so his /staffchat reaches nobody. The console's
        // message is labelled with server proxy and name Console. A bare /staffchat toggles
        // Alice's mode, so her plain line toggled goes to staff chat rather than to the lobby.
        proxy.send("grant Alice survivalworldchat.staff", "Bob hi", "Alice /staffchat meeting now", "Alice /sc second",
                "console /staffchat from console", "Bob /staffchat let me in", "Alice /staffchat", "Alice toggled");
        proxy.await("[Alice] [Staff] [lobby] Alice: meeting now", "[Alice] [Staff] [lobby] Alice: second", "[Alice] [Staff] [proxy] Console: from console",
                "[Alice] Staff chat mode enabled.", "[console] [Staff] [lobby] Alice: toggled");
        assertFalse(proxy.printed("[Bob] [Staff]"));
        assertFalse(proxy.printed("Bob: let me in"));
        assertFalse(proxy.printed("<Alice> toggled"));
    }

    @Test
    void channelsAreCreatedJoinedLeftAndDeletedInTheConfig() throws Exception {
        HostProcess proxy = hub();
        proxy.send("grant Alice survivalworldchat.channel.manage", "grant Alice survivalworldchat.channel.join", "grant Alice survivalworldchat.channel.trade",
                "grant Bob survivalworldchat.channel.trade", "Bob hi", "Carol hi", "Alice /channel create trade &e[T] %player%: %message%",
                "Alice /ch join trade", "Alice selling apples", "Alice /channel leave", "Alice back in global",
                "grant Bob survivalworldchat.channel.join", "Bob /channel join trade");
        proxy.await("[Alice] Created channel: TRADE", "[Alice] Joined channel: TRADE", "[Bob] Joined channel: TRADE", "[Bob] [T] Alice: selling apples",
                "[console] [T] Alice: selling apples", "[Alice] Left channel: TRADE", "[Carol] [Global] [lobby] Alice: back in global");
        assertFalse(proxy.printed("[Carol] [T]"));
        assertEquals("&e[T] %player%: %message%", HostProcess.load(config()).getProperty("channel.trade.format"));

        // The second process is started with start(), not hub(), so it reuses the config left
        // behind, which still holds the HUB settings and the new channel. Grants are sent again
        // because they do not survive the restart.
        proxy.close();
        HostProcess restarted = start();
        restarted.send("grant Alice survivalworldchat.channel.manage", "Alice /channel list", "Alice /channel delete trade");
        restarted.await("[Alice]  - TRADE (perm: survivalworldchat.channel.trade)", "[Alice] Deleted channel: TRADE");
        // Deleting a channel removes its keys from the config file, not just from the running
        // process.
        assertFalse(HostProcess.load(config()).containsKey("channel.trade.enabled"));
    }

    @Test
    void channelAliasSendsToItsChannelOrTogglesIt() throws Exception {
        // channel-alias.t=trade makes /t a command: with text it sends to TRADE, with no text it
        // toggles TRADE mode, and a player without channel.trade is refused.
        HostProcess proxy = hub("channel.trade.enabled=true", "channel.trade.format=[T] %player%: %message%", "channel-alias.t=trade");
        proxy.send("grant Alice survivalworldchat.channel.trade", "Bob hi", "Alice /t selling apples", "Bob /t let me in", "Alice /t", "Alice toggled");
        proxy.await("[console] [T] Alice: selling apples", "[Bob] You do not have permission to use TRADE chat.", "[Alice] TRADE mode enabled.",
                "[console] [T] Alice: toggled");
        assertFalse(proxy.printed("[Bob] [T]"));
    }

    @Test
    void adminsAreToldOfANewerVersionOnLogin() throws Exception {
        // A local HTTP server on a random port serves the versions JSON; the -D option below
        // points the plug-in's update check at it.
        HttpServer modrinth = ModrinthStandIn.start(0, Path.of("../stubs/modrinth-versions.json"));
        running.add(() -> modrinth.stop(0));
        // CLIENT mode on a port nobody listens on, so this test needs no relay.
        HostProcess.properties(config(), "mode=CLIENT", "relay.port=" + HostProcess.freePort());
        HostProcess proxy = start("-Drenledexchat.modrinth-api=http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2");
        proxy.send("Bob hi", "grant Admin survivalworldchat.admin", "Admin hi");
        proxy.await("[Admin] [RenleDexChat] Update available: 26.3-1.21 Download: "
                + "https://cdn.modrinth.com/data/renledexchat/versions/26.3-1.21/RenleDexChat-Proxy.jar");
        // Bob was active without survivalworldchat.admin, so he must get no update notice.
        assertFalse(proxy.printed("[Bob] [RenleDexChat]"));
    }

    @Test
    void disconnectClearsStaffAndChannelModes() throws Exception {
        HostProcess proxy = hub();
        proxy.send("grant Alice survivalworldchat.staff", "grant Bob survivalworldchat.channel.manage", "grant Bob survivalworldchat.channel.join",
                "grant Bob survivalworldchat.channel.trade", "Alice /staffchat", "Bob /channel create trade", "Bob /channel join trade",
                "leave Alice", "leave Bob", "Alice back", "Bob back too");
        proxy.await("[Alice] Staff chat mode enabled.", "[Bob] Joined channel: TRADE", "[console] [Global] [lobby] Alice: back",
                "[console] [Global] [lobby] Bob: back too");
    }

    @Test
    void chatFallsBackToLocalWhenTheRelayIsDown() throws Exception {
        // A CLIENT pointed at a free port never connects. By default, global chat falls back to a
        // local lobby line and staff chat is still delivered on this proxy.
        HostProcess.properties(config(), "mode=CLIENT", "relay.port=" + HostProcess.freePort());
        HostProcess proxy = start();
        proxy.send("grant Alice survivalworldchat.staff", "Alice hello", "Alice /staffchat still here");
        proxy.await("[lobby] <Alice> hello", "[Alice] [Staff] [lobby] Alice: still here", "[console] [Staff] [lobby] Alice: still here");
        proxy.close();

        // The config is rewritten before the second start, and
        // chat.local-fallback-on-disconnect=false makes both chats refuse with a notice instead of
        // falling back locally.
        HostProcess.properties(config(), "mode=CLIENT", "relay.port=" + HostProcess.freePort(), "chat.local-fallback-on-disconnect=false");
        HostProcess strict = start();
        strict.send("grant Alice survivalworldchat.staff", "Alice hello", "Alice /staffchat still here");
        strict.await("[Alice] Global chat is not connected right now.", "[Alice] Global staff chat is not connected right now.");
        assertFalse(strict.printed("<Alice> hello"));
    }
}
