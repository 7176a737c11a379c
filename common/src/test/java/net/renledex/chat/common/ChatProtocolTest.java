package net.renledex.chat.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChatProtocolTest {
    /**
     * The message holds a tab and a section sign, to test how both pass through a frame.
     */
    private final GlobalChatMessage message = GlobalChatMessage.create(ChatChannel.STAFF, "lobby", UUID.randomUUID(), "Alice", "hi\tthere \u00a7c");

    @AfterEach
    void clearChannels() {
        // Custom channels are registered globally; clearing them keeps one test's channels out of
        // the next.
        ChatChannel.clearCustom();
    }

    @Test
    void framesRoundTripAndHelloCarriesVersionSecretAndServer() {
        assertEquals(message, ChatProtocol.parseChat(ChatProtocol.chat(message)).orElseThrow());
        // Creation trims the trailing space and turns § into &, but keeps the tab.
        assertEquals("hi\tthere &c", message.message());
        // A tab inside the secret must not split the tab-separated hello.
        assertEquals(new ChatProtocol.HelloFrame(ChatProtocol.VERSION, "s3\tcret", "hub"),
                ChatProtocol.parseHello(ChatProtocol.hello("s3\tcret", "hub")).orElseThrow());
    }

    @Test
    void badLinesAreDropped() {
        String frame = ChatProtocol.chat(message);
        assertTrue(ChatProtocol.parseChat(null).isEmpty());
        assertTrue(ChatProtocol.parseChat("  ").isEmpty());
        // Each case changes one part of a valid frame; any bad part drops the whole frame.
        assertTrue(ChatProtocol.parseChat("SHOUT" + frame.substring(frame.indexOf('\t'))).isEmpty());
        assertTrue(ChatProtocol.parseChat(frame.substring(0, frame.lastIndexOf('\t'))).isEmpty());
        assertTrue(ChatProtocol.parseChat(with(frame, 4, "*not base64*")).isEmpty());
        assertTrue(ChatProtocol.parseChat(with(frame, 3, "soon")).isEmpty());
        assertTrue(ChatProtocol.parseChat(with(frame, 6, "bm90LWEtdXVpZA")).isEmpty());
        // A non-numeric version and a hello one field short are both refused.
        assertTrue(ChatProtocol.parseHello("HELLO\tv2\tc2VjcmV0\taHVi").isEmpty());
        assertTrue(ChatProtocol.parseHello("HELLO\t2\tc2VjcmV0").isEmpty());
        assertTrue(ChatProtocol.parseHello(frame).isEmpty());
    }

    private static String with(String frame, int index, String field) {
        String[] fields = frame.split("\t", -1);
        fields[index] = field;
        return String.join("\t", fields);
    }

    @Test
    void customChannelFramesNeedTheChannelRegisteredHere() {
        ChatChannel trade = ChatChannel.register("trade", "%message%", "survivalworldchat.channel.trade", "&f");
        String frame = ChatProtocol.chat(GlobalChatMessage.create(trade, "lobby", UUID.randomUUID(), "Alice", "selling"));
        assertEquals(trade, ChatProtocol.parseChat(frame).orElseThrow().channel());

        // The frame names its channel, so once TRADE is unregistered the same frame no longer
        // parses.
        ChatChannel.unregister("TRADE");
        assertTrue(ChatProtocol.parseChat(frame).isEmpty());
    }

    @Test
    void readLineStopsAtTheLimitAndSkipsCarriageReturns() throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader("abc\r\nabcd\nlast"));
        // The CR before LF is dropped; the next line, 4 characters long, exceeds the limit of 3
        // and throws.
        assertEquals("abc", ChatProtocol.readLine(reader, 3));
        assertThrows(IOException.class, () -> ChatProtocol.readLine(reader, 3));
        assertEquals("last", ChatProtocol.readLine(new BufferedReader(new StringReader("last")), 8));
        // Text without a final newline is still returned; empty input gives null.
        assertNull(ChatProtocol.readLine(new BufferedReader(new StringReader("")), 8));
    }
}
