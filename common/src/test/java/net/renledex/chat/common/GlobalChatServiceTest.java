/*
 * Tests GlobalChatService over real loopback sockets: a HUB and a CLIENT share a free port, and
 * each delivers messages into its own queue through inbox::add. Every service writes to one shared
 * log list, which await polls for relay events such as a client connecting or being rejected.
 * After each test, every started service is closed and custom channels are cleared, because
 * ChatChannel.register adds to a registry shared across tests.
 */
package net.renledex.chat.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GlobalChatServiceTest {
    /**
     * Relay events may be logged from other threads while await reads the list on the test thread,
     * hence a thread-safe list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<GlobalChatService> services = new ArrayList<>();
    /**
     * Info, warn and error all land in the same list, and the throwable is dropped, since tests
     * match only on message text.
     */
    private final PluginLog pluginLog = new PluginLog() {
        @Override
        public void info(String message) {
            log.add(message);
        }

        @Override
        public void warn(String message) {
            log.add(message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            log.add(message);
        }
    };

    @AfterEach
    void close() {
        services.forEach(GlobalChatService::close);
        ChatChannel.clearCustom();
    }

    @Test
    void hubAndClientRelayGlobalStaffAndChannelMessagesToBothSides() throws Exception {
        int port = freePort();
        BlockingQueue<GlobalChatMessage> hubInbox = new LinkedBlockingQueue<>();
        BlockingQueue<GlobalChatMessage> clientInbox = new LinkedBlockingQueue<>();
        GlobalChatService hub = start(ConnectionMode.HUB, port, "s3cret", "hub", hubInbox);
        GlobalChatService client = start(ConnectionMode.CLIENT, port, "s3cret", "survival", clientInbox);
        // The HUB runs its own client, named hub, so both connected lines are needed before
        // publishing.
        await(() -> log.contains("Relay client connected: hub.") && log.contains("Relay client connected: survival."));
        ChatChannel trade = ChatChannel.register("trade", "[T] %player%: %message%", "survivalworldchat.channel.trade", "&f");
        UUID alice = UUID.randomUUID();

        assertTrue(client.publish(alice, "Alice", "hello\nall"));
        assertTrue(hub.publishStaff("hub", alice, "Bob", "staff only"));
        assertTrue(client.publishFrom(trade, "survival", alice, "Alice", "selling"));

        // Compared as sets, because arrival order across the relay is not fixed.
        Set<String> expected = Set.of("GLOBAL survival Alice hello all", "STAFF hub Bob staff only", "TRADE survival Alice selling");
        assertEquals(expected, take(hubInbox, 3));
        assertEquals(expected, take(clientInbox, 3));
        assertEquals("mode=hub+client, relay=127.0.0.1:" + port + ", connected", hub.status());
    }

    @Test
    void clientWithWrongSecretIsRefused() throws Exception {
        int port = freePort();
        BlockingQueue<GlobalChatMessage> hubInbox = new LinkedBlockingQueue<>();
        BlockingQueue<GlobalChatMessage> intruderInbox = new LinkedBlockingQueue<>();
        GlobalChatService hub = start(ConnectionMode.HUB, port, "s3cret", "hub", hubInbox);
        start(ConnectionMode.CLIENT, port, "guess", "intruder", intruderInbox);
        await(() -> log.contains("Relay client connected: hub.") && log.stream().anyMatch(line -> line.startsWith("Rejected relay client")));

        assertTrue(hub.publish(UUID.randomUUID(), "Bob", "private"));
        assertEquals(Set.of("GLOBAL hub Bob private"), take(hubInbox, 1));
        assertNull(intruderInbox.poll(500, TimeUnit.MILLISECONDS));
        assertFalse(log.contains("Relay client connected: intruder."));
    }

    @Test
    void hubClosedAndStartedAgainOnItsPortListensAgainAsAReloadDoes() throws Exception {
        int port = freePort();
        for (int reload = 0; reload < 10; reload++) {
            GlobalChatService hub = start(ConnectionMode.HUB, port, "s3cret", "hub", new LinkedBlockingQueue<>());
            await(hub::isConnected);
            hub.close();
        }
        assertFalse(log.contains("Could not start the global chat relay server."));
    }

    @Test
    void disabledStaffChatAndDisabledServicePublishNothing() throws Exception {
        GlobalChatService hub = start(settings(true, ConnectionMode.HUB, freePort(), "s3cret", "hub", false), new LinkedBlockingQueue<>());
        await(hub::isConnected);
        assertTrue(hub.publish(UUID.randomUUID(), "Bob", "hello"));
        assertFalse(hub.publishStaff("hub", UUID.randomUUID(), "Bob", "hidden"));

        GlobalChatService disabled = start(settings(false, ConnectionMode.HUB, freePort(), "s3cret", "off", true), new LinkedBlockingQueue<>());
        assertFalse(disabled.publish(UUID.randomUUID(), "Bob", "nowhere"));
        assertTrue(log.contains("Global chat is disabled in config."));
    }

    private GlobalChatService start(ConnectionMode mode, int port, String secret, String serverId, BlockingQueue<GlobalChatMessage> inbox) {
        return start(settings(true, mode, port, secret, serverId, true), inbox);
    }

    private GlobalChatService start(ChatSettings settings, BlockingQueue<GlobalChatMessage> inbox) {
        GlobalChatService service = new GlobalChatService(settings, inbox::add, pluginLog);
        services.add(service);
        service.start();
        return service;
    }
    /**
     * Only enabled, mode, serverId, secret, port and the staff flag vary; both addresses are
     * loopback and every other argument is fixed for all tests.
     */
    private static ChatSettings settings(boolean enabled, ConnectionMode mode, int port, String secret, String serverId, boolean staffChat) {
        return new ChatSettings(enabled, mode, serverId, secret, "127.0.0.1", "127.0.0.1", port, 200, 8, 2000, 8192,
                true, false, true, "%message%", staffChat, "%message%");
    }

    /**
     * Waits up to 10 seconds for each message and fails naming which one is missing. Each message
     * is rendered as channel, server, player and text, for example TRADE survival Alice selling.
     */
    private static Set<String> take(BlockingQueue<GlobalChatMessage> inbox, int count) throws InterruptedException {
        Set<String> messages = new HashSet<>();
        for (int index = 0; index < count; index++) {
            GlobalChatMessage message = inbox.poll(10, TimeUnit.SECONDS);
            assertTrue(message != null, "message " + index + " of " + count + " did not arrive");
            messages.add(message.channel() + " " + message.serverId() + " " + message.playerName() + " " + message.message());
        }
        return messages;
    }

    /**
     * Binding port 0 lets the system pick a free port, which is returned after the socket closes.
     * Other tests also use it as a port with nothing listening.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms and fails with timed out once 10 seconds have passed.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }
}
