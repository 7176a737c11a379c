/*
 * Defines the line-based relay protocol: a HELLO frame authenticates a connection, then CHAT,
 * STAFFCHAT or CUSTOMCHAT frames carry messages. Fields are separated by tabs, and each text field
 * is URL-safe Base64 without padding, so no field can hold a tab or newline. readLine cuts the
 * stream into frames with a length cap. Both parsers return an empty Optional instead of throwing
 * on a malformed frame.
 */
package net.renledex.chat.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ChatProtocol {

    /**
     * Relay and client must agree exactly, because isValidHello rejects any other version.
     */
    public static final int VERSION = 2;

    private static final String HELLO = "HELLO";
    private static final String CHAT = "CHAT";
    private static final String STAFF_CHAT = "STAFFCHAT";
    private static final String CUSTOM_CHAT = "CUSTOMCHAT";

    private ChatProtocol() {
    }

    public static String hello(String secret, String serverId) {
        // The frame looks like "HELLO\t2\t<secret>\t<serverId>", with both values Base64-encoded.
        return HELLO + "\t" + VERSION + "\t" + encode(secret) + "\t" + encode(serverId);
    }

    public static Optional<HelloFrame> parseHello(String line) {
        // The limit of 4 keeps any extra tabs inside the last part. That part then fails to
        // decode, so the frame is rejected.
        String[] parts = split(line, 4);
        if (parts.length != 4 || !HELLO.equals(parts[0])) {
            return Optional.empty();
        }

        try {
            int version = Integer.parseInt(parts[1]);
            return Optional.of(new HelloFrame(version, decode(parts[2]), decode(parts[3])));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public static String chat(GlobalChatMessage message) {
        ChatChannel channel = message.channel();
        String frameType;
        // Compared by identity against the built-in constants; any other channel is sent as
        // CUSTOMCHAT.
        if (channel == ChatChannel.STAFF) {
            frameType = STAFF_CHAT;
        } else if (channel == ChatChannel.GLOBAL) {
            frameType = CHAT;
        } else {
            frameType = CUSTOM_CHAT;
        }
        // Eight fields: type, relay name, id, timestamp as plain decimal, server, player, UUID and
        // message.
        return frameType
                + "\t" + encode(channel.relayName())
                + "\t" + encode(message.id())
                + "\t" + message.timestamp()
                + "\t" + encode(message.serverId())
                + "\t" + encode(message.playerName())
                + "\t" + encode(message.playerUniqueId().toString())
                + "\t" + encode(message.message());
    }

    public static Optional<GlobalChatMessage> parseChat(String line) {
        if (line == null || line.isBlank()) {
            return Optional.empty();
        }

        String[] parts = line.split("\t", -1);
        ChatChannel channel;
        int offset;
        // All three types share one layout, so offset is 1 in every branch and the fields sit at
        // indexes 2 to 7. For CHAT and STAFFCHAT the relay name at index 1 is ignored, and the
        // type alone picks the channel.
        if (CHAT.equals(parts[0])) {
            channel = ChatChannel.GLOBAL;
            offset = 1;
            if (parts.length < 8) return Optional.empty();
        } else if (STAFF_CHAT.equals(parts[0])) {
            channel = ChatChannel.STAFF;
            offset = 1;
            if (parts.length < 8) return Optional.empty();
        } else if (CUSTOM_CHAT.equals(parts[0])) {
            if (parts.length < 8) return Optional.empty();
            // relay name at index 1 (encoded), then id at index 2, etc.
            String relayName = decode(parts[1]);
            // A custom channel must also be registered on the receiving side, or the frame is
            // dropped.
            channel = ChatChannel.fromRelayName(relayName);
            if (channel == null) return Optional.empty();
            offset = 1;
        } else {
            return Optional.empty();
        }

        try {
            return Optional.of(new GlobalChatMessage(
                    channel,
                    decode(parts[1 + offset]),
                    Long.parseLong(parts[2 + offset]),
                    decode(parts[3 + offset]),
                    decode(parts[4 + offset]),
                    UUID.fromString(decode(parts[5 + offset])),
                    decode(parts[6 + offset])
            ));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException exception) {
            return Optional.empty();
        }
    }

    /**
     * Reads one char at a time: "\n" ends the frame and "\r" is dropped. At EOF it returns the
     * partial line, or null if nothing was read. More than limit kept characters throws, so
     * maxLength 0 becomes limit 1 and "ab" fails on its second char.
     */
    public static String readLine(BufferedReader reader, int maxLength) throws IOException {
        int limit = Math.max(1, maxLength);
        StringBuilder builder = new StringBuilder(Math.min(limit, 256));
        while (true) {
            int next = reader.read();
            if (next == -1) {
                return builder.isEmpty() ? null : builder.toString();
            }
            if (next == '\n') {
                return builder.toString();
            }
            if (next == '\r') {
                continue;
            }
            if (builder.length() >= limit) {
                throw new IOException("Relay line exceeded " + limit + " characters.");
            }
            builder.append((char) next);
        }
    }

    private static String[] split(String line, int expectedParts) {
        if (line == null || line.isBlank()) {
            return new String[0];
        }
        return line.split("\t", expectedParts);
    }

    private static String encode(String value) {
        String safeValue = Objects.requireNonNullElse(value, "");
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(safeValue.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        // Restores the padding the encoder leaves out: a 6-character value gets (4 - 2) % 4 = 2
        // "=" signs, and an 8-character one gets none.
        int padding = (4 - value.length() % 4) % 4;
        String padded = value + "=".repeat(padding);
        return new String(Base64.getUrlDecoder().decode(padded), StandardCharsets.UTF_8);
    }

    public record HelloFrame(int version, String secret, String serverId) {
    }
}
