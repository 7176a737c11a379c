/*
 * Keeps the chat channels: the two built-in ones (GLOBAL, STAFF) sit in a fixed map, and custom
 * ones go in a static, insertion-ordered registry keyed by upper-case name. Each channel has a
 * relay name that ChatProtocol writes into frames and maps back through fromRelayName, so both
 * ends must register the same custom channels. Lookups by name ignore case and prefer built-ins
 * over customs.
 */
package net.renledex.chat.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ChatChannel {

    public static final ChatChannel GLOBAL = new ChatChannel("GLOBAL", "GLOBAL", "&8[&bGlobal&8] &7[%server%] &f%player%&7: &r%message%", "survivalworldchat.chat", "&b");
    public static final ChatChannel STAFF = new ChatChannel("STAFF", "STAFF", "&8[&cStaff&8] &7[%server%] &f%player%&7: &r%message%", "survivalworldchat.staff", "&c");

    private static final Map<String, ChatChannel> BUILTIN = Map.of("GLOBAL", GLOBAL, "STAFF", STAFF);
    private static final Map<String, ChatChannel> customChannels = new LinkedHashMap<>();

    private final String name;
    private final String relayName;
    private final String format;
    private final String permission;
    private final String color;

    private ChatChannel(String name, String relayName, String format, String permission, String color) {
        this.name = name;
        this.relayName = relayName;
        this.format = format;
        this.permission = permission;
        this.color = color;
    }

    public String name() { return name; }
    public String relayName() { return relayName; }
    public String format() { return format; }
    public String permission() { return permission; }
    public String color() { return color; }
    public boolean isBuiltin() { return BUILTIN.containsKey(name); }

    public static ChatChannel register(String name, String format, String permission, String color) {
        String upper = name.toUpperCase(Locale.ROOT);
        // Custom relay names get a "CUSTOM_" prefix: register("trade", ...) yields name "TRADE"
        // and relay name "CUSTOM_TRADE". Registering the same name again replaces the earlier
        // entry.
        ChatChannel channel = new ChatChannel(upper, "CUSTOM_" + upper, format, permission, color);
        customChannels.put(upper, channel);
        return channel;
    }

    public static void unregister(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        // Built-in names are never removed, so unregister("staff") does nothing.
        if (!BUILTIN.containsKey(upper)) {
            customChannels.remove(upper);
        }
    }

    public static ChatChannel get(String name) {
        // A null name yields GLOBAL, but an unknown name yields null, so callers must handle both
        // cases.
        if (name == null) return GLOBAL;
        String upper = name.toUpperCase(Locale.ROOT);
        ChatChannel builtin = BUILTIN.get(upper);
        if (builtin != null) return builtin;
        return customChannels.getOrDefault(upper, null);
    }

    public static boolean exists(String name) {
        if (name == null) return false;
        String upper = name.toUpperCase(Locale.ROOT);
        return BUILTIN.containsKey(upper) || customChannels.containsKey(upper);
    }

    public static Collection<ChatChannel> all() {
        // Builds a fresh map on each call, with built-ins first and then customs in registration
        // order.
        Map<String, ChatChannel> all = new LinkedHashMap<>(BUILTIN);
        all.putAll(customChannels);
        return Collections.unmodifiableCollection(all.values());
    }

    public static Collection<ChatChannel> custom() {
        return Collections.unmodifiableCollection(customChannels.values());
    }

    public static void clearCustom() {
        customChannels.clear();
    }

    /**
     * Scans all() linearly. A null relay name maps to GLOBAL and an unmatched one to null, which
     * parseChat treats as an unknown frame.
     */
    public static ChatChannel fromRelayName(String relayName) {
        if (relayName == null) return GLOBAL;
        for (ChatChannel ch : all()) {
            if (ch.relayName().equals(relayName)) return ch;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ChatChannel other)) return false;
        // Equality and hash use only the upper-case name, so two instances with the same name are
        // equal whatever their format or color.
        return name.equals(other.name);
    }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return name; }
}
