/*
 * Ties the relay pieces into one lifecycle. When enabled, start launches a ChatRelayServer in HUB
 * mode, then creates a ChatRelayClient in either mode and hands it platform::broadcast for
 * incoming messages. The publish methods all funnel into one overload, which checks the settings
 * and the client before sending a GlobalChatMessage. The server and client fields stay null until
 * start assigns them, so publishing, isConnected, status and close all tolerate a service that is
 * disabled or was never started.
 */
package net.renledex.chat.common;

import java.io.IOException;
import java.util.UUID;

public final class GlobalChatService implements AutoCloseable {

    private final ChatSettings settings;
    private final GlobalChatPlatform platform;
    private final PluginLog log;

    /**
     * Set only in HUB mode; if its start() throws, the field still holds the instance, so close
     * still reaches it.
     */
    private ChatRelayServer server;
    private ChatRelayClient client;

    public GlobalChatService(ChatSettings settings, GlobalChatPlatform platform, PluginLog log) {
        this.settings = settings;
        this.platform = platform;
        this.log = log;
    }

    public void start() {
        if (!settings.enabled()) {
            log.info("Global chat is disabled in config.");
            return;
        }
        // This only warns; startup continues with the configured secret either way.
        if (SecretGenerator.shouldGenerate(settings.secret())) {
            if (settings.mode() == ConnectionMode.HUB) {
                log.warn("This HUB is using the default relay secret. Enable auto-generate-secret or set a private secret before exposing the relay port.");
            } else {
                log.warn("This CLIENT is using the default relay secret. Copy the generated HUB secret into this server's config.");
            }
        }

        if (settings.mode() == ConnectionMode.HUB) {
            try {
                server = new ChatRelayServer(
                        settings.bindAddress(),
                        settings.relayPort(),
                        settings.secret(),
                        settings.relayMaxClients(),
                        settings.relayHandshakeTimeoutMillis(),
                        settings.maxLineLength(),
                        log
                );
                server.start();
            } catch (IOException exception) {
                log.error("Could not start the global chat relay server.", exception);
            }
        }

        // Also created in HUB mode, so a hub sends and receives through a client connection like
        // any other server.
        client = new ChatRelayClient(settings, log, platform::broadcast);
        client.start();
    }

    public boolean publish(UUID playerUniqueId, String playerName, String message) {
        return publishFrom(settings.serverId(), playerUniqueId, playerName, message);
    }

    public boolean publishFrom(String serverId, UUID playerUniqueId, String playerName, String message) {
        return publishFrom(ChatChannel.GLOBAL, serverId, playerUniqueId, playerName, message);
    }

    public boolean publishStaff(String serverId, UUID playerUniqueId, String playerName, String message) {
        return publishFrom(ChatChannel.STAFF, serverId, playerUniqueId, playerName, message);
    }

    public boolean publishFrom(ChatChannel channel, String serverId, UUID playerUniqueId, String playerName, String message) {
        // Returns false rather than throwing when the service is disabled or start has not yet
        // assigned the client.
        if (!settings.enabled() || client == null) return false;
        // Staff messages need their own toggle, while global ones only need the service enabled.
        if (channel == ChatChannel.STAFF && !settings.staffChatEnabled()) return false;
        return client.send(GlobalChatMessage.create(channel, serverId, playerUniqueId, playerName, message));
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public String status() {
        String relayState = settings.mode() == ConnectionMode.HUB ? "hub+client" : "client";
        String connectionState = isConnected() ? "connected" : "disconnected";
        // Reports clientHost with relayPort in both modes.
        return "mode=" + relayState
                + ", relay=" + settings.clientHost() + ":" + settings.relayPort()
                + ", " + connectionState;
    }

    public ChatSettings settings() {
        return settings;
    }

    @Override
    public void close() {
        // The client closes before the server; either may be null if start returned early, and the
        // server is also null in CLIENT mode.
        if (client != null) client.close();
        if (server != null) server.close();
    }
}
