/*
 * Holds an immutable chat message passed between servers. Its factories fill in a random id and
 * the current time and strip line breaks from text fields.
 */
package net.renledex.chat.common;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record GlobalChatMessage(
        ChatChannel channel,
        String id,
        long timestamp,
        String serverId,
        String playerName,
        UUID playerUniqueId,
        String message
) {
    /**
     * Defaults the channel to GLOBAL.
     */
    public GlobalChatMessage(String id, long timestamp, String serverId, String playerName, UUID playerUniqueId, String message) {
        this(ChatChannel.GLOBAL, id, timestamp, serverId, playerName, playerUniqueId, message);
    }

    public static GlobalChatMessage create(String serverId, UUID playerUniqueId, String playerName, String message) {
        return create(ChatChannel.GLOBAL, serverId, playerUniqueId, playerName, message);
    }

    /**
     * A null channel becomes GLOBAL, the id is a random UUID string and the timestamp is epoch
     * milliseconds. playerUniqueId is stored as given.
     */
    public static GlobalChatMessage create(ChatChannel channel, String serverId, UUID playerUniqueId, String playerName, String message) {
        return new GlobalChatMessage(
                Objects.requireNonNullElse(channel, ChatChannel.GLOBAL),
                UUID.randomUUID().toString(),
                Instant.now().toEpochMilli(),
                clean(serverId),
                clean(playerName),
                playerUniqueId,
                cleanMessage(message)
        );
    }

    private static String clean(String value) {
        // null becomes "", and line breaks turn into spaces before trimming, so "hi\nthere "
        // becomes "hi there".
        return Objects.requireNonNullElse(value, "").replace('\n', ' ').replace('\r', ' ').trim();
    }

    public static String cleanMessage(String value) {
        // Section signs become "&", so outgoing text carries color codes only in ampersand form.
        return clean(value).replace('\u00a7', '&');
    }
}
