/*
 * Fills chat templates with message fields and turns ampersand color codes into section-sign
 * codes.
 */
package net.renledex.chat.common;

import java.util.Objects;

public final class ChatFormatter {
    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private ChatFormatter() {
    }

    public static String apply(String template, GlobalChatMessage message) {
        // Literal replacements done in this order; colors are not translated here.
        return template
                .replace("%server%", message.serverId())
                .replace("%player%", message.playerName())
                .replace("%uuid%", message.playerUniqueId().toString())
                .replace("%message%", message.message());
    }

    public static String translateAmpersandColors(String template) {
        String value = Objects.requireNonNullElse(template, "");
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            if (chars[index] == '&' && COLOR_CODES.indexOf(chars[index + 1]) >= 0) {
                chars[index] = '\u00a7';
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }
}
