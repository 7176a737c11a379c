/*
 * Connects players on a BungeeCord proxy to a GlobalChatService that relays chat between servers.
 * It also keeps per-player staff and custom-channel modes and the channel commands. onEnable
 * registers the listener and commands and reads alias entries, then startService loads custom
 * channels and settings from survivalworldchat.properties and starts the service; /swchat reload
 * repeats those steps. onChat routes each chat line by the player's mode in a fixed order: staff
 * mode, then a joined custom channel, then plain global publishing. Messages handed back through
 * broadcast are formatted per channel on a scheduler thread and sent to permitted players and the
 * console. Handlers read the service field once into a local, and the two per-player mode
 * collections are cleared whenever the service stops.
 */
package net.renledex.chat.bungee;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.renledex.chat.common.ChatChannel;
import net.renledex.chat.common.ChatFormatter;
import net.renledex.chat.common.ChatSettings;
import net.renledex.chat.common.ConnectionMode;
import net.renledex.chat.common.GlobalChatMessage;
import net.renledex.chat.common.GlobalChatPlatform;
import net.renledex.chat.common.GlobalChatService;
import net.renledex.chat.common.ModrinthUpdateChecker;
import net.renledex.chat.common.PluginLog;
import net.renledex.chat.common.SecretGenerator;

public final class RenleDexChatBungeePlugin extends Plugin implements Listener, GlobalChatPlatform {
    /**
     * Global chat is only gated by CHAT_PERMISSION when chat.require-permission is true;
     * STAFF_PERMISSION is both the registration permission of /staffchat and the check in
     * canUseStaffChat.
     */
    private static final String CHAT_PERMISSION = "survivalworldchat.chat";
    private static final String STAFF_PERMISSION = "survivalworldchat.staff";
    private static final String ADMIN_PERMISSION = "survivalworldchat.admin";
    private static final String CHANNEL_MANAGE_PERMISSION = "survivalworldchat.channel.manage";
    private static final String CHANNEL_JOIN_PERMISSION = "survivalworldchat.channel.join";
    /**
     * Default templates, also written into a new config file; the ampersand codes are translated
     * and the percent placeholders are filled by ChatFormatter when a message is shown.
     */
    private static final String DEFAULT_FORMAT = "&8[&bGlobal&8] &7[%server%] &f%player%&7: &r%message%";
    private static final String DEFAULT_STAFF_FORMAT = "&8[&cStaff&8] &7[%server%] &f%player%&7: &r%message%";
    /**
     * Sender identity attached to staff messages sent from the console, which has no player UUID.
     */
    private static final UUID CONSOLE_UUID = new UUID(0L, 0L);

    /**
     * Players who toggled staff chat on. onChat checks this before channelMode, so staff mode wins
     * when both are set. A concurrent set is used because commands, chat events and stopService
     * all change it.
     */
    private final Set<UUID> staffChatMode = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player UUID to the upper-case name of the one custom channel they joined; putting a
     * new name replaces the old one.
     */
    private final Map<UUID, String> channelMode = new ConcurrentHashMap<>();
    /**
     * Lower-case command alias to upper-case channel name, filled from channel-alias.* keys. Each
     * ChannelAliasCommand copies its channel name, so refilling this map does not change commands
     * already registered.
     */
    private final Map<String, String> channelAliases = new HashMap<>();
    private PluginLog pluginLog;
    private GlobalChatService service;

    @Override
    public void onEnable() {
        // Must be set before startService, because loading channels and settings logs through it.
        this.pluginLog = new BungeePluginLog(getLogger());
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new StaffChatCommand());
        getProxy().getPluginManager().registerCommand(this, new RenleDexChatCommand());
        getProxy().getPluginManager().registerCommand(this, new ChannelCommand());
        // Aliases are read before custom channels are loaded in startService, so an alias may name
        // a channel that is not registered yet; ChannelAliasCommand looks the channel up each time
        // it runs.
        loadChannelAliases();
        for (Map.Entry<String, String> alias : channelAliases.entrySet()) {
            getProxy().getPluginManager().registerCommand(this, new ChannelAliasCommand(alias.getKey(), alias.getValue()));
        }
        startService();
    }

    @Override
    public void onDisable() {
        stopService();
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // Dropping both modes means a player who reconnects starts in plain global chat.
        UUID uuid = event.getPlayer().getUniqueId();
        staffChatMode.remove(uuid);
        channelMode.remove(uuid);
    }

    @EventHandler
    public void onPlayerLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // Only admins are told about updates, so other logins skip the network check.
        if (!player.hasPermission(ADMIN_PERMISSION)) {
            return;
        }
        // The version is read here, on the event thread, and captured by the async task.
        String currentVersion = getDescription().getVersion();
        // The update check runs off the login thread. isConnected is checked again because the
        // player may have left while the check ran, and a null result is treated as no update.
        getProxy().getScheduler().runAsync(this, () -> {
            ModrinthUpdateChecker.UpdateResult result = ModrinthUpdateChecker.checkForUpdate(
                    currentVersion, List.of("bungeecord"));
            if (result != null && result.hasUpdate() && player.isConnected()) {
                String message = "&e[RenleDexChat] &cUpdate available: &f"
                        + result.latestVersion() + "\n&6Download: &b" + result.downloadUrl();
                sendLegacy(player, message);
            }
        });
    }

    @EventHandler
    public void onChat(ChatEvent event) {
        // Read once so a reload that closes or replaces the service cannot change it partway
        // through this handler.
        GlobalChatService activeService = service;
        // In all these cases the event is left untouched and goes on to the backend server as
        // ordinary chat.
        if (activeService == null || !activeService.settings().enabled() || !activeService.settings().interceptChat()
                || event.isCommand() || !(event.getSender() instanceof ProxiedPlayer player)) {
            return;
        }
        // The origin is the backend server the player is on, or the configured server-id when they
        // are not on one yet.
        String originServer = player.getServer() == null
                ? activeService.settings().serverId()
                : player.getServer().getInfo().getName();

        // The event is cancelled before the permission check, so a player who lost the staff
        // permission has the line dropped rather than leaked into public chat, and their mode is
        // turned off.
        if (staffChatMode.contains(player.getUniqueId())) {
            event.setCancelled(true);
            if (!canUseStaffChat(player)) {
                staffChatMode.remove(player.getUniqueId());
                sendLegacy(player, "&cYou do not have permission to use staff chat.");
                return;
            }
            sendStaffChat(player, activeService, originServer, player.getUniqueId(), player.getName(), event.getMessage());
            return;
        }

        // The joined channel may have been deleted or dropped by a reload since it was joined, so
        // it is looked up again; built-in channels are refused because this mode only holds custom
        // channels.
        String activeChannelName = channelMode.get(player.getUniqueId());
        if (activeChannelName != null) {
            event.setCancelled(true);
            ChatChannel channel = ChatChannel.get(activeChannelName);
            if (channel == null || channel.isBuiltin()) {
                channelMode.remove(player.getUniqueId());
                sendLegacy(player, "&cChannel no longer exists.");
                return;
            }
            if (!player.hasPermission(channel.permission())) {
                channelMode.remove(player.getUniqueId());
                sendLegacy(player, "&cYou do not have permission to use " + channel.name() + " chat.");
                return;
            }
            sendCustomChat(player, activeService, channel, originServer, player.getUniqueId(), player.getName(), event.getMessage());
            return;
        }

        // Without the permission the event is not cancelled, so the line stays local chat on the
        // backend.
        if (activeService.settings().requirePermission() && !player.hasPermission(CHAT_PERMISSION)) {
            return;
        }
        // When the service accepts the message, the event is cancelled so the backend does not
        // also show it locally.
        boolean sent = activeService.publishFrom(originServer, player.getUniqueId(), player.getName(), event.getMessage());
        if (sent) {
            event.setCancelled(true);
            return;
        }
        // If publishing failed and fallback is on, the event is left alone and acts as local chat;
        // with fallback off the line is dropped and the player is told.
        if (!activeService.settings().localFallbackOnDisconnect()) {
            event.setCancelled(true);
            sendLegacy(player, "&cGlobal chat is not connected right now.");
        }
    }

    @Override
    public void broadcast(GlobalChatMessage message) {
        getProxy().getScheduler().runAsync(this, () -> {
            GlobalChatService activeService = service;
            if (activeService == null) {
                return;
            }
            broadcastLocal(message, activeService.settings());
        });
    }

    private void startService() {
        // Stopping first closes any previous service and clears the modes, so a reload never runs
        // two services. Custom channels are registered before the new service exists. If
        // loadSettings throws, service stays null and every handler treats chat as disabled.
        stopService();
        try {
            loadCustomChannels();
            service = new GlobalChatService(loadSettings(), this, pluginLog);
            service.start();
        } catch (IOException exception) {
            pluginLog.error("Could not load BungeeCord config.", exception);
        }
    }

    /**
     * Modes are cleared here because they refer to channels and state of the service being closed.
     */
    private void stopService() {
        if (service != null) {
            service.close();
            service = null;
        }
        staffChatMode.clear();
        channelMode.clear();
    }

    /**
     * Reads the same file as loadSettings but never creates it; a missing or unreadable file
     * leaves the map empty. For example, channel-alias.trade=trade becomes alias "trade" for
     * channel "TRADE".
     */
    private void loadChannelAliases() {
        channelAliases.clear();
        Path dataDirectory = getDataFolder().toPath();
        Path configPath = dataDirectory.resolve("survivalworldchat.properties");
        if (Files.notExists(configPath)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(configPath)) {
            properties.load(inputStream);
        } catch (IOException ignored) {
            return;
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("channel-alias.")) {
                String alias = key.substring("channel-alias.".length());
                String channelName = properties.getProperty(key);
                // Entries with a blank channel name are skipped instead of registering a command
                // that has no target.
                if (channelName != null && !channelName.isBlank()) {
                    channelAliases.put(alias.toLowerCase(), channelName.toUpperCase());
                }
            }
        }
    }

    /**
     * Custom channels are cleared first, so a reload drops channels whose keys were removed. For
     * example, a lone channel.trade.enabled=true registers TRADE with format "&8[TRADE&8] ...",
     * permission survivalworldchat.channel.trade and colour &f.
     */
    private void loadCustomChannels() {
        ChatChannel.clearCustom();
        Path dataDirectory = getDataFolder().toPath();
        Path configPath = dataDirectory.resolve("survivalworldchat.properties");
        if (Files.notExists(configPath)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(configPath)) {
            properties.load(inputStream);
        } catch (IOException ignored) {
            return;
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("channel.") && key.endsWith(".enabled")) {
                String name = key.substring("channel.".length(), key.length() - ".enabled".length());
                // The built-in global and staff channels cannot be redefined from the file.
                if ("global".equalsIgnoreCase(name) || "staff".equalsIgnoreCase(name)) continue;
                // The key always exists inside this loop, so the "true" default never applies; any
                // value other than a case-insensitive "true" skips the channel.
                boolean enabled = Boolean.parseBoolean(properties.getProperty(key, "true"));
                if (!enabled) continue;
                String prefix = "channel." + name + ".";
                String format = properties.getProperty(prefix + "format", "&8[" + name.toUpperCase() + "&8] &7[%server%] &f%player%&7: &r%message%");
                // The default permission uses the name as written in the key, while the registered
                // channel name is upper-cased.
                String permission = properties.getProperty(prefix + "permission", "survivalworldchat.channel." + name);
                String color = properties.getProperty(prefix + "color", "&f");
                ChatChannel.register(name.toUpperCase(), format, permission, color);
            }
        }
        pluginLog.info("Loaded " + ChatChannel.custom().size() + " custom channel(s).");
    }

    /**
     * Creates the data folder and, on first run, a default file; read errors propagate to
     * startService, which logs them.
     */
    private ChatSettings loadSettings() throws IOException {
        Path dataDirectory = getDataFolder().toPath();
        Files.createDirectories(dataDirectory);
        Path configPath = dataDirectory.resolve("survivalworldchat.properties");
        if (Files.notExists(configPath)) {
            writeDefaultConfig(configPath);
        }
        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(configPath)) {
            properties.load(inputStream);
        }
        // A missing mode key means HUB.
        ConnectionMode mode = ConnectionMode.parse(properties.getProperty("mode", "HUB"));
        String secret = properties.getProperty("secret", "change-me");
        // Only a HUB with auto-generate-secret on replaces a secret that
        // SecretGenerator.shouldGenerate rejects. The whole file is rewritten through
        // Properties.store, so hand-written comments and key order in it are not kept.
        if (mode == ConnectionMode.HUB && bool(properties, "auto-generate-secret", true)
                && SecretGenerator.shouldGenerate(secret)) {
            secret = SecretGenerator.generate();
            properties.setProperty("secret", secret);
            saveProperties(configPath, properties);
            pluginLog.info("HUB mode generated a relay secret in survivalworldchat.properties. Copy this same secret to every CLIENT server.");
        }
        // Arguments are positional and must follow ChatSettings' parameter order. Limits are
        // clamped and converted: reconnect 5 s becomes 5000L ms, handshake 5 s becomes 5000 ms,
        // max-clients and both second values are at least 1, and a max-line-length of 100 is
        // raised to 512.
        return new ChatSettings(
                bool(properties, "enabled", true),
                mode,
                properties.getProperty("server-id", "proxy"),
                secret,
                properties.getProperty("relay.host", "127.0.0.1"),
                properties.getProperty("relay.bind-address", "0.0.0.0"),
                integer(properties, "relay.port", 25590),
                Math.max(1, integer(properties, "relay.reconnect-seconds", 5)) * 1000L,
                Math.max(1, integer(properties, "relay.max-clients", 64)),
                Math.max(1, integer(properties, "relay.handshake-timeout-seconds", 5)) * 1000,
                Math.max(512, integer(properties, "relay.max-line-length", 8192)),
                bool(properties, "chat.intercept", true),
                bool(properties, "chat.require-permission", false),
                bool(properties, "chat.local-fallback-on-disconnect", true),
                properties.getProperty("chat.format", DEFAULT_FORMAT),
                bool(properties, "staff-chat.enabled", true),
                properties.getProperty("staff-chat.format", DEFAULT_STAFF_FORMAT)
        );
    }

    /**
     * The defaults match the fallbacks in loadSettings; no channel or alias keys are written.
     */
    private void writeDefaultConfig(Path configPath) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("enabled", "true");
        properties.setProperty("mode", "HUB");
        properties.setProperty("server-id", "proxy");
        properties.setProperty("secret", "change-me");
        properties.setProperty("auto-generate-secret", "true");
        properties.setProperty("relay.host", "127.0.0.1");
        properties.setProperty("relay.bind-address", "0.0.0.0");
        properties.setProperty("relay.port", "25590");
        properties.setProperty("relay.reconnect-seconds", "5");
        properties.setProperty("relay.max-clients", "64");
        properties.setProperty("relay.handshake-timeout-seconds", "5");
        properties.setProperty("relay.max-line-length", "8192");
        properties.setProperty("chat.intercept", "true");
        properties.setProperty("chat.require-permission", "false");
        properties.setProperty("chat.local-fallback-on-disconnect", "true");
        properties.setProperty("chat.format", DEFAULT_FORMAT);
        properties.setProperty("staff-chat.enabled", "true");
        properties.setProperty("staff-chat.format", DEFAULT_STAFF_FORMAT);
        saveProperties(configPath, properties);
    }

    /**
     * Files.newOutputStream truncates the file, so the properties passed in become its entire
     * contents.
     */
    private void saveProperties(Path configPath, Properties properties) throws IOException {
        try (OutputStream outputStream = Files.newOutputStream(configPath)) {
            properties.store(outputStream, "RenleDexChat BungeeCord config");
        }
    }

    /**
     * The message is cleaned first, and a blank result only shows usage. The publish uses the
     * fields produced by GlobalChatMessage.create. On failure, fallback shows the message only to
     * players on this proxy; otherwise only the sender is told.
     */
    private void sendStaffChat(CommandSender source, GlobalChatService activeService, String serverId,
                               UUID uniqueId, String name, String message) {
        String cleanedMessage = GlobalChatMessage.cleanMessage(message);
        if (cleanedMessage.isBlank()) {
            sendLegacy(source, "&eUsage: /staffchat <message>");
            return;
        }
        GlobalChatMessage staffMessage = GlobalChatMessage.create(ChatChannel.STAFF, serverId, uniqueId, name, cleanedMessage);
        if (activeService.publishFrom(ChatChannel.STAFF, staffMessage.serverId(), staffMessage.playerUniqueId(),
                staffMessage.playerName(), staffMessage.message())) {
            return;
        }
        if (activeService.settings().localFallbackOnDisconnect()) {
            broadcastLocal(staffMessage, activeService.settings());
            return;
        }
        sendLegacy(source, "&cGlobal staff chat is not connected right now.");
    }

    /**
     * Same flow as sendStaffChat for a custom channel; the usage hint uses the lower-case channel
     * name, so TRADE suggests /trade.
     */
    private void sendCustomChat(CommandSender source, GlobalChatService activeService, ChatChannel channel,
                                String serverId, UUID uniqueId, String name, String message) {
        String cleanedMessage = GlobalChatMessage.cleanMessage(message);
        if (cleanedMessage.isBlank()) {
            sendLegacy(source, "&eUsage: /" + channel.name().toLowerCase() + " <message>");
            return;
        }
        GlobalChatMessage customMessage = GlobalChatMessage.create(channel, serverId, uniqueId, name, cleanedMessage);
        if (activeService.publishFrom(channel, customMessage.serverId(), customMessage.playerUniqueId(),
                customMessage.playerName(), customMessage.message())) {
            return;
        }
        if (activeService.settings().localFallbackOnDisconnect()) {
            broadcastLocal(customMessage, activeService.settings());
            return;
        }
        sendLegacy(source, "&cChannel chat is not connected right now.");
    }

    /**
     * Staff messages are dropped completely while staff chat is disabled. The template comes from
     * settings for staff and global chat and from the channel itself for custom channels, and
     * colour codes are translated in the template before the message is filled in.
     */
    private void broadcastLocal(GlobalChatMessage message, ChatSettings settings) {
        ChatChannel channel = message.channel();
        if (channel == ChatChannel.STAFF && !settings.staffChatEnabled()) {
            return;
        }
        String template;
        if (channel == ChatChannel.STAFF) {
            template = settings.staffChatFormat();
        } else if (channel == ChatChannel.GLOBAL) {
            template = settings.chatFormat();
        } else {
            template = channel.format();
        }
        String formatted = ChatFormatter.apply(ChatFormatter.translateAmpersandColors(template), message);
        // Components are built once and reused for every recipient.
        BaseComponent[] components = TextComponent.fromLegacyText(formatted);
        for (ProxiedPlayer player : getProxy().getPlayers()) {
            if (canReceive(message, settings, player)) {
                player.sendMessage(components);
            }
        }
        // The console gets every message that passed the staff check, whatever the player
        // permissions.
        getProxy().getConsole().sendMessage(components);
    }

    /**
     * Staff needs the staff check, global needs the chat permission only when require-permission
     * is on, and a custom channel needs its own permission.
     */
    private boolean canReceive(GlobalChatMessage message, ChatSettings settings, ProxiedPlayer player) {
        ChatChannel channel = message.channel();
        if (channel == ChatChannel.STAFF) {
            return canUseStaffChat(player);
        }
        if (channel == ChatChannel.GLOBAL) {
            return !settings.requirePermission() || player.hasPermission(CHAT_PERMISSION);
        }
        return player.hasPermission(channel.permission());
    }

    /**
     * Non-player senders such as the console always pass; players need STAFF_PERMISSION.
     */
    private boolean canUseStaffChat(CommandSender source) {
        if (!(source instanceof ProxiedPlayer)) {
            return true;
        }
        return source.hasPermission(STAFF_PERMISSION);
    }

    /**
     * The fallback applies only when the key is missing; a present value other than a
     * case-insensitive "true", such as "yes", gives false.
     */
    private boolean bool(Properties properties, String key, boolean fallback) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(fallback)));
    }

    /**
     * A missing or unparsable value gives the fallback, so relay.port=abc yields 25590.
     */
    private int integer(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Translates ampersand colour codes, then turns the legacy text into components for any
     * sender, player or console.
     */
    private void sendLegacy(CommandSender sender, String message) {
        sender.sendMessage(TextComponent.fromLegacyText(ChatFormatter.translateAmpersandColors(message)));
    }

    /**
     * /staffchat, alias /sc, requires STAFF_PERMISSION at registration, and execute also checks it
     * through canUseStaffChat.
     */
    private final class StaffChatCommand extends Command {
        private StaffChatCommand() {
            super("staffchat", STAFF_PERMISSION, "sc");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            GlobalChatService activeService = service;
            // Staff chat counts as disabled while the service is missing, the plugin is disabled,
            // or staff chat is switched off.
            if (activeService == null || !activeService.settings().enabled() || !activeService.settings().staffChatEnabled()) {
                sendLegacy(sender, "&cStaff chat is disabled.");
                return;
            }
            if (!canUseStaffChat(sender)) {
                sendLegacy(sender, "&cYou do not have permission to use staff chat.");
                return;
            }
            // With no arguments a player toggles staff mode. The toggle needs chat interception
            // because onChat applies the mode, and the console just gets usage.
            if (args.length == 0) {
                if (sender instanceof ProxiedPlayer player) {
                    if (!activeService.settings().interceptChat()) {
                        sendLegacy(sender, "&eStaff chat toggle needs chat.intercept enabled. Use /staffchat <message> instead.");
                        return;
                    }
                    // remove returns true only if the player was in staff mode, so one call both
                    // tests and turns the mode off.
                    if (staffChatMode.remove(player.getUniqueId())) {
                        sendLegacy(player, "&eStaff chat mode disabled.");
                    } else {
                        staffChatMode.add(player.getUniqueId());
                        sendLegacy(player, "&aStaff chat mode enabled.");
                    }
                    return;
                }
                sendLegacy(sender, "&eUsage: /staffchat <message>");
                return;
            }
            // Console defaults: the configured server-id, CONSOLE_UUID and the name "Console"; a
            // player sender overrides all three.
            String serverId = activeService.settings().serverId();
            UUID uniqueId = CONSOLE_UUID;
            String name = "Console";
            if (sender instanceof ProxiedPlayer player) {
                serverId = player.getServer() == null ? activeService.settings().serverId() : player.getServer().getInfo().getName();
                uniqueId = player.getUniqueId();
                name = player.getName();
            }
            sendStaffChat(sender, activeService, serverId, uniqueId, name, String.join(" ", args));
        }
    }

    /**
     * /channel, alias /ch, has no registration permission; each subcommand checks its own.
     */
    private final class ChannelCommand extends Command {
        private ChannelCommand() {
            super("channel", null, "ch");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (args.length == 0) {
                sendChannelHelp(sender);
                return;
            }
            // Subcommands are matched case-insensitively, and unknown ones show help.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "join" -> handleJoin(sender, args);
                case "leave" -> handleLeave(sender);
                case "list" -> handleList(sender);
                case "create" -> handleCreate(sender, args);
                case "delete" -> handleDelete(sender, args);
                default -> sendChannelHelp(sender);
            }
        }

        /**
         * Joining needs both the general join permission and the channel's own permission. The
         * name is upper-cased to match registered names, for example "trade" to "TRADE", and
         * built-in channels cannot be joined.
         */
        private void handleJoin(CommandSender sender, String[] args) {
            if (args.length < 2) {
                sendLegacy(sender, "&eUsage: /channel join <channel>");
                return;
            }
            if (!sender.hasPermission(CHANNEL_JOIN_PERMISSION)) {
                sendLegacy(sender, "&cYou do not have permission to join channels.");
                return;
            }
            String channelName = args[1].toUpperCase();
            ChatChannel channel = ChatChannel.get(channelName);
            if (channel == null || channel.isBuiltin()) {
                sendLegacy(sender, "&cChannel not found: " + args[1]);
                return;
            }
            if (!sender.hasPermission(channel.permission())) {
                sendLegacy(sender, "&cYou do not have permission to use " + channel.name() + " chat.");
                return;
            }
            // The console passes the checks above but is refused here, because only players have a
            // channel mode.
            if (sender instanceof ProxiedPlayer player) {
                channelMode.put(player.getUniqueId(), channel.name());
                sendLegacy(player, "&aJoined channel: " + channel.name());
            } else {
                sendLegacy(sender, "&cOnly players can join channels.");
            }
        }

        /**
         * remove returns the channel left, so null means the player was in none.
         */
        private void handleLeave(CommandSender sender) {
            if (sender instanceof ProxiedPlayer player) {
                String left = channelMode.remove(player.getUniqueId());
                if (left == null) {
                    sendLegacy(player, "&eYou are not in any channel.");
                } else {
                    sendLegacy(player, "&aLeft channel: " + left);
                }
            } else {
                sendLegacy(sender, "&cOnly players can leave channels.");
            }
        }

        /**
         * No permission is needed to list, and built-in channels are listed with a marker.
         */
        private void handleList(CommandSender sender) {
            sendLegacy(sender, "&bAvailable channels:");
            for (ChatChannel channel : ChatChannel.all()) {
                String status = channel.isBuiltin() ? " [built-in]" : "";
                sendLegacy(sender, "&7 - &f" + channel.name() + status + " &7(perm: " + channel.permission() + ")");
            }
        }

        /**
         * The channel is registered in memory before it is saved, so if saving fails it is logged
         * and the channel lasts only until the next reload. For example, "/channel create Trade"
         * gives TRADE, keys channel.trade.* and permission survivalworldchat.channel.trade.
         */
        private void handleCreate(CommandSender sender, String[] args) {
            if (!sender.hasPermission(CHANNEL_MANAGE_PERMISSION)) {
                sendLegacy(sender, "&cYou do not have permission to create channels.");
                return;
            }
            if (args.length < 2) {
                sendLegacy(sender, "&eUsage: /channel create <name> [format]");
                return;
            }
            String name = args[1].toUpperCase();
            if (ChatChannel.exists(name)) {
                sendLegacy(sender, "&cChannel already exists: " + name);
                return;
            }
            // Every argument after the name is joined with spaces into the format; otherwise a
            // default bracket format with the name is used.
            String format = args.length >= 3
                    ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                    : "&8[" + name + "&8] &7[%server%] &f%player%&7: &r%message%";
            String permission = "survivalworldchat.channel." + name.toLowerCase();
            String color = "&f";
            ChatChannel.register(name, format, permission, color);
            try {
                Path configPath = getDataFolder().toPath().resolve("survivalworldchat.properties");
                Properties properties = new Properties();
                // The current file is read before editing so keys such as the secret and aliases
                // survive the rewrite.
                if (Files.exists(configPath)) {
                    try (InputStream in = Files.newInputStream(configPath)) {
                        properties.load(in);
                    }
                }
                properties.setProperty("channel." + name.toLowerCase() + ".enabled", "true");
                properties.setProperty("channel." + name.toLowerCase() + ".format", format);
                properties.setProperty("channel." + name.toLowerCase() + ".permission", permission);
                properties.setProperty("channel." + name.toLowerCase() + ".color", color);
                saveProperties(configPath, properties);
            } catch (IOException e) {
                pluginLog.error("Could not save new channel to config.", e);
            }
            sendLegacy(sender, "&aCreated channel: " + name);
        }

        /**
         * Built-in channels cannot be deleted. The channel is removed from memory first, then its
         * lower-case keys are removed from the file, and a failed save is only logged.
         */
        private void handleDelete(CommandSender sender, String[] args) {
            if (!sender.hasPermission(CHANNEL_MANAGE_PERMISSION)) {
                sendLegacy(sender, "&cYou do not have permission to delete channels.");
                return;
            }
            if (args.length < 2) {
                sendLegacy(sender, "&eUsage: /channel delete <name>");
                return;
            }
            String name = args[1].toUpperCase();
            ChatChannel channel = ChatChannel.get(name);
            if (channel == null || channel.isBuiltin()) {
                sendLegacy(sender, "&cChannel not found or cannot delete built-in channel: " + args[1]);
                return;
            }
            ChatChannel.unregister(name);
            try {
                Path configPath = getDataFolder().toPath().resolve("survivalworldchat.properties");
                Properties properties = new Properties();
                if (Files.exists(configPath)) {
                    try (InputStream in = Files.newInputStream(configPath)) {
                        properties.load(in);
                    }
                }
                properties.remove("channel." + name.toLowerCase() + ".enabled");
                properties.remove("channel." + name.toLowerCase() + ".format");
                properties.remove("channel." + name.toLowerCase() + ".permission");
                properties.remove("channel." + name.toLowerCase() + ".color");
                saveProperties(configPath, properties);
            } catch (IOException e) {
                pluginLog.error("Could not save channel deletion to config.", e);
            }
            // Players whose joined channel equals the deleted name fall back to plain chat.
            channelMode.values().removeIf(v -> v.equals(name));
            sendLegacy(sender, "&aDeleted channel: " + name);
        }

        private void sendChannelHelp(CommandSender sender) {
            sendLegacy(sender, "&bChannel commands:");
            sendLegacy(sender, "&7 /channel join <name> - Join a channel");
            sendLegacy(sender, "&7 /channel leave - Leave current channel");
            sendLegacy(sender, "&7 /channel list - List all channels");
            sendLegacy(sender, "&7 /channel create <name> [format] - Create a channel");
            sendLegacy(sender, "&7 /channel delete <name> - Delete a channel");
        }
    }

    /**
     * One command per alias entry. The channel is looked up on every run, so the alias follows
     * channels created or deleted after it was registered.
     */
    private final class ChannelAliasCommand extends Command {
        private final String channelName;

        private ChannelAliasCommand(String alias, String channelName) {
            super(alias);
            this.channelName = channelName;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            GlobalChatService activeService = service;
            ChatChannel channel = ChatChannel.get(channelName);
            // The service is checked before the channel, so a disabled plugin reports that rather
            // than a missing channel.
            if (activeService == null || !activeService.settings().enabled()) {
                sendLegacy(sender, "&cGlobal chat is disabled.");
                return;
            }
            if (channel == null || channel.isBuiltin()) {
                sendLegacy(sender, "&cChannel not found: " + channelName);
                return;
            }
            if (!sender.hasPermission(channel.permission())) {
                sendLegacy(sender, "&cYou do not have permission to use " + channel.name() + " chat.");
                return;
            }
            if (!(sender instanceof ProxiedPlayer player)) {
                sendLegacy(sender, "&cOnly players can use channel chat.");
                return;
            }
            // With arguments the message is sent once and the mode is unchanged; without them the
            // alias toggles channel mode.
            if (args.length > 0) {
                String serverId = player.getServer() == null ? activeService.settings().serverId() : player.getServer().getInfo().getName();
                sendCustomChat(player, activeService, channel, serverId, player.getUniqueId(), player.getName(), String.join(" ", args));
                return;
            }
            if (!activeService.settings().interceptChat()) {
                sendLegacy(player, "&eChannel toggle needs chat.intercept enabled. Use /" + getName() + " <message> instead.");
                return;
            }
            // Only the same channel turns the mode off; a different channel replaces the current
            // one, because a player holds one channel at a time.
            if (channel.name().equals(channelMode.get(player.getUniqueId()))) {
                channelMode.remove(player.getUniqueId());
                sendLegacy(player, "&e" + channel.name() + " mode disabled.");
            } else {
                channelMode.put(player.getUniqueId(), channel.name());
                sendLegacy(player, "&a" + channel.name() + " mode enabled.");
            }
        }
    }

    /**
     * /swchat requires ADMIN_PERMISSION, and execute checks it again.
     */
    private final class RenleDexChatCommand extends Command {
        private RenleDexChatCommand() {
            super("swchat", ADMIN_PERMISSION);
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sendLegacy(sender, "&cYou do not have permission to use this command.");
                return;
            }
            // Reload re-reads aliases without registering new alias commands, then startService
            // reloads channels and settings and clears all player modes.
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                loadChannelAliases();
                startService();
                sendLegacy(sender, "&aRenleDexChat reloaded.");
                return;
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
                sendLegacy(sender, "&bRenleDexChat: " + (service == null ? "stopped" : service.status()));
                return;
            }
            sendLegacy(sender, "&eUsage: /swchat reload|status");
        }
    }

}
