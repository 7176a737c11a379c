/*
 * Immutable chat bridge configuration; clientHost picks the address a client dials.
 */
package net.renledex.chat.common;

public record ChatSettings(
        boolean enabled,
        ConnectionMode mode,
        String serverId,
        String secret,
        String relayHost,
        String bindAddress,
        int relayPort,
        long reconnectMillis,
        int relayMaxClients,
        int relayHandshakeTimeoutMillis,
        int maxLineLength,
        boolean interceptChat,
        boolean requirePermission,
        boolean localFallbackOnDisconnect,
        String chatFormat,
        boolean staffChatEnabled,
        String staffChatFormat
) {
    public String clientHost() {
        if (this.mode == ConnectionMode.HUB && ("0.0.0.0".equals(this.relayHost) || "::".equals(this.relayHost))) {
            return "127.0.0.1";
        }
        return this.relayHost;
    }
}
