/*
 * Relay role parsed from text: null or blank means CLIENT, anything else is trimmed and matched
 * ignoring case.
 */
package net.renledex.chat.common;

import java.util.Locale;

public enum ConnectionMode {
    CLIENT,
    HUB;

    public static ConnectionMode parse(String value) {
        if (value == null || value.isBlank()) {
            return CLIENT;
        }
        return ConnectionMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
