/*
 * Checks that ChatFormatter.apply fills %server%, %player%, %uuid% and %message% but leaves a % or
 * & inside the message text as is. Colour translation turns &8 and upper-case &B or &L into
 * lower-case section-sign codes, leaves a lone & or &z untouched, and maps null to an empty
 * string.
 */
package net.renledex.chat.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChatFormatterTest {

    @Test
    void fillsPlaceholdersAndTranslatesOnlyColourCodes() {
        UUID uuid = UUID.randomUUID();
        GlobalChatMessage message = new GlobalChatMessage("id", 0L, "lobby", "Alice", uuid, "50% off &a");
        assertEquals("[lobby] Alice (" + uuid + "): 50% off &a",
                ChatFormatter.apply("[%server%] %player% (%uuid%): %message%", message));
        assertEquals("\u00a78[\u00a7bGlobal\u00a78] \u00a7l\u00a7r & &z &", ChatFormatter.translateAmpersandColors("&8[&BGlobal&8] &L&r & &z &"));
        assertEquals("", ChatFormatter.translateAmpersandColors(null));
    }
}
