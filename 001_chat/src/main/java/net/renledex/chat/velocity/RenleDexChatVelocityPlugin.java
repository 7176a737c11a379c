/*
 * Relays proxy chat across servers through a GlobalChatService, with a staff chat and custom
 * channels that players can join. Proxy start registers the commands, reads the properties file
 * into settings and channels, and starts the service. Proxy shutdown closes it. Player chat is
 * routed in a fixed order: staff mode first, then a joined channel, then global chat, and each is
 * handed to the service to publish. Incoming messages come back through broadcast and are
 * formatted and shown to the players allowed to see them. Per-player toggles live in two
 * concurrent maps that are cleared on disconnect and on every service restart.
 */
package net.renledex.chat.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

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

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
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

import org.slf4j.Logger;

@Plugin(
        id = "survivalworldchat",
        name = "RenleDexChat",
        version = "26.2-1.21-SNAPSHOT",
        description = "Global chat, staff chat, and custom channels relay for Paper servers, Velocity proxies, and BungeeCord proxies."
)
public final class RenleDexChatVelocityPlugin implements GlobalChatPlatform {
    /**
     * Permission nodes checked by the handlers below; for a custom channel the node comes from the
     * channel itself, and only defaults to the channel prefix plus its lowercase name.
     */
    private static final String CHAT_PERMISSION = "survivalworldchat.chat";
    private static final String STAFF_PERMISSION = "survivalworldchat.staff";
    private static final String ADMIN_PERMISSION = "survivalworldchat.admin";
    private static final String CHANNEL_MANAGE_PERMISSION = "survivalworldchat.channel.manage";
    private static final String CHANNEL_JOIN_PERMISSION = "survivalworldchat.channel.join";
    /**
     * Default templates written to a fresh config; `&` codes are colour codes, and the `%server%`,
     * `%player%` and `%message%` placeholders are filled by ChatFormatter.apply in broadcastLocal.
     */
    private static final String DEFAULT_FORMAT = "&8[&bGlobal&8] &7[%server%] &f%player%&7: &r%message%";
    private static final String DEFAULT_STAFF_FORMAT = "&8[&cStaff&8] &7[%server%] &f%player%&7: &r%message%";
    /**
     * Sender id used by StaffChatCommand when the source is not a player, such as the console.
     */
    private static final UUID CONSOLE_UUID = new UUID(0L, 0L);

    private final ProxyServer proxy;
    private final Path dataDirectory;
    private final PluginLog pluginLog;
    /**
     * Players with staff chat toggled on; their plain chat goes to staff chat instead of global
     * chat. Concurrent because chat events and commands may touch it from different threads.
     */
    private final Set<UUID> staffChatMode = ConcurrentHashMap.newKeySet();
    /**
     * Player id mapped to the name of the custom channel they joined, as returned by
     * channel.name(). An entry diverts that player's plain chat to the channel.
     */
    private final Map<UUID, String> channelMode = new ConcurrentHashMap<>();
    /**
     * Lowercase alias command mapped to the uppercase channel name, filled only from
     * `channel-alias.` keys in the config.
     */
    private final Map<String, String> channelAliases = new HashMap<>();
    /**
     * Null before the first start, after a failed config load, and after shutdown; every reader
     * copies it to a local first so it sees one consistent instance.
     */
    private GlobalChatService service;

    @Inject
    public RenleDexChatVelocityPlugin(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.dataDirectory = dataDirectory;
        this.pluginLog = new VelocityPluginLog(logger);
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        CommandMeta staffChatMeta = proxy.getCommandManager().metaBuilder("staffchat")
                .aliases("sc")
                .plugin(this)
                .build();
        proxy.getCommandManager().register(staffChatMeta, new StaffChatCommand());
        
        // Both /channel and /ch run the same subcommand dispatcher; its hasPermission always
        // returns true, so each subcommand checks its own permission.
        CommandMeta channelMeta = proxy.getCommandManager().metaBuilder("channel")
                .aliases("ch")
                .plugin(this)
                .build();
        proxy.getCommandManager().register(channelMeta, new ChannelCommand());
        
        // Aliases are read before startService, which writes the default config if none exists. On
        // a first start with no file, no alias commands are registered. Aliases are registered
        // only here, so new aliases need a proxy restart.
        loadChannelAliases();
        for (Map.Entry<String, String> alias : channelAliases.entrySet()) {
            // Example: `channel-alias.t=trade` registers /t bound to channel TRADE, and it behaves
            // like ChannelAliasCommand for that channel.
            CommandMeta aliasMeta = proxy.getCommandManager().metaBuilder(alias.getKey())
                    .plugin(this)
                    .build();
            proxy.getCommandManager().register(aliasMeta, new ChannelAliasCommand(alias.getKey(), alias.getValue()));
        }
        startService();
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        stopService();
    }

    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Drops the player's toggles so a later login starts in plain global chat.
        staffChatMode.remove(uuid);
        channelMode.remove(uuid);
    }

    @Subscribe
    public void onPlayerLogin(LoginEvent event) {
        // Update checker for admins
        Player player = event.getPlayer();
        // Only holders of the admin node get the update notice, and for others nothing is
        // scheduled.
        if (!player.hasPermission(ADMIN_PERMISSION)) {
            return;
        }
        // Matches the version in the @Plugin annotation and is what the update check compares
        // against.
        String currentVersion = "26.2-1.21-SNAPSHOT";
        // Runs on the proxy scheduler so the check does not block the login event. isActive is
        // checked because the player may have left before the result arrives.
        proxy.getScheduler().buildTask(this, () -> {
            ModrinthUpdateChecker.UpdateResult result = ModrinthUpdateChecker.checkForUpdate(
                    currentVersion, List.of("velocity"));
            if (result != null && result.hasUpdate() && player.isActive()) {
                String message = "&e[RenleDexChat] &cUpdate available: &f"
                        + result.latestVersion() + "\n&6Download: &b" + result.downloadUrl();
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
            }
        }).schedule();
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // Returning early leaves the event result untouched, so the proxy forwards chat normally
        // when the service is absent, disabled, or set not to intercept.
        GlobalChatService activeService = service;
        if (activeService == null || !activeService.settings().enabled() || !activeService.settings().interceptChat()) {
            return;
        }

        Player player = event.getPlayer();
        // Players not yet connected to a backend are skipped. This also makes the orElse fallback
        // below unreachable here.
        if (player.getCurrentServer().isEmpty()) {
            return;
        }

        String originServer = player.getCurrentServer()
                .map(connection -> connection.getServerInfo().getName())
                .orElse(activeService.settings().serverId());

        // Check staff chat mode
        if (staffChatMode.contains(player.getUniqueId())) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            if (!canUseStaffChat(player)) {
                staffChatMode.remove(player.getUniqueId());
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to use staff chat."));
                return;
            }
            sendStaffChat(player, activeService, originServer, player.getUniqueId(), player.getUsername(), event.getMessage());
            return;
        }

        // Check channel mode
        String activeChannelName = channelMode.get(player.getUniqueId());
        if (activeChannelName != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            ChatChannel channel = ChatChannel.get(activeChannelName);
            // The joined channel is looked up again on every message, since it may have been
            // deleted or reloaded. A missing or built-in channel ends the mode instead of falling
            // through to global chat.
            if (channel == null || channel.isBuiltin()) {
                channelMode.remove(player.getUniqueId());
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cChannel no longer exists."));
                return;
            }
            if (!player.hasPermission(channel.permission())) {
                channelMode.remove(player.getUniqueId());
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to use " + channel.name() + " chat."));
                return;
            }
            sendCustomChat(player, activeService, channel, originServer, player.getUniqueId(), player.getUsername(), event.getMessage());
            return;
        }

        // Handle global chat
        if (activeService.settings().requirePermission() && !player.hasPermission(CHAT_PERMISSION)) {
            return;
        }

        // A true result means the service accepted the message, and the local copy is denied so it
        // is not shown twice.
        boolean sent = activeService.publishFrom(originServer, player.getUniqueId(), player.getUsername(), event.getMessage());
        if (sent) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            return;
        }
        // When publishing fails and fallback is on, the result is left allowed, so the message
        // still goes through as normal backend chat. When fallback is off, it is dropped and the
        // sender is told.
        if (!activeService.settings().localFallbackOnDisconnect()) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cGlobal chat is not connected right now."));
        }
    }

    @Override
    public void broadcast(GlobalChatMessage message) {
        // Messages from the service are shown from a scheduler task. The service is read again
        // when the task runs, so messages that arrive after stopService are discarded.
        proxy.getScheduler().buildTask(this, () -> {
            GlobalChatService activeService = service;
            if (activeService == null) {
                return;
            }
            broadcastLocal(message, activeService.settings());
        }).schedule();
    }

    private void startService() {
        // Closes any earlier service and clears the toggles first, so a restart never leaves two
        // services running.
        stopService();
        try {
            // Settings must load first because that step creates the data directory and default
            // file. loadCustomChannels then reads the same file. An IOException leaves service
            // null, which disables every handler.
            ChatSettings settings = loadSettings();
            loadCustomChannels();
            service = new GlobalChatService(settings, this, pluginLog);
            service.start();
        } catch (IOException exception) {
            pluginLog.error("Could not load Velocity config.", exception);
        }
    }

    private void stopService() {
        if (service != null) {
            service.close();
            service = null;
        }
        staffChatMode.clear();
        channelMode.clear();
    }
    
    private void loadChannelAliases() {
        // Lines that cannot be read or parsed are ignored silently. With no file, or on a read
        // error, the alias map is left empty.
        channelAliases.clear();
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
            // `channel-alias.` keys never overlap with the `channel.<name>.enabled` keys read by
            // loadCustomChannels, because the character after "channel" differs.
            if (key.startsWith("channel-alias.")) {
                String alias = key.substring("channel-alias.".length());
                String channelName = properties.getProperty(key);
                if (channelName != null && !channelName.isBlank()) {
                    channelAliases.put(alias.toLowerCase(), channelName.toUpperCase());
                }
            }
        }
    }

    private void loadCustomChannels() {
        // Custom channels are cleared on every reload. A channel whose enabled key was removed or
        // set false disappears, even if it was created by command.
        ChatChannel.clearCustom();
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
            // A channel exists only through its `.enabled` key. Example:
            // `channel.trade.enabled=true` gives name `trade` and prefix `channel.trade.`, with
            // the default format `&8[TRADE&8] ...`, the permission
            // `survivalworldchat.channel.trade` and the colour `&f`, registered as TRADE.
            if (key.startsWith("channel.") && key.endsWith(".enabled")) {
                String name = key.substring("channel.".length(), key.length() - ".enabled".length());
                // The names global and staff are reserved for the built-in channels and are
                // skipped in any letter case.
                if ("global".equalsIgnoreCase(name) || "staff".equalsIgnoreCase(name)) {
                    continue;
                }
                // parseBoolean accepts only "true" in any letter case. Any other value, such as
                // "yes", disables the channel.
                boolean enabled = Boolean.parseBoolean(properties.getProperty(key, "true"));
                if (!enabled) {
                    continue;
                }
                String prefix = "channel." + name + ".";
                String format = properties.getProperty(prefix + "format", "&8[" + name.toUpperCase() + "&8] &7[%server%] &f%player%&7: &r%message%");
                String permission = properties.getProperty(prefix + "permission", "survivalworldchat.channel." + name);
                String color = properties.getProperty(prefix + "color", "&f");
                ChatChannel.register(name.toUpperCase(), format, permission, color);
            }
        }
        pluginLog.info("Loaded " + ChatChannel.custom().size() + " custom channel(s).");
    }

    private ChatSettings loadSettings() throws IOException {
        Files.createDirectories(dataDirectory);
        Path configPath = dataDirectory.resolve("survivalworldchat.properties");
        if (Files.notExists(configPath)) {
            writeDefaultConfig(configPath);
        }

        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(configPath)) {
            properties.load(inputStream);
        }

        // A missing mode defaults to HUB, and only in HUB mode with auto-generation enabled may a
        // new secret be created.
        ConnectionMode mode = ConnectionMode.parse(properties.getProperty("mode", "HUB"));
        String secret = properties.getProperty("secret", "change-me");
        if (mode == ConnectionMode.HUB
                && bool(properties, "auto-generate-secret", true)
                && SecretGenerator.shouldGenerate(secret)) {
            // The generated secret is written back at once, so later starts reuse it instead of
            // generating another. Other edits in the file survive, but Properties.store drops
            // comments and key order.
            secret = SecretGenerator.generate();
            properties.setProperty("secret", secret);
            saveProperties(configPath, properties);
            pluginLog.info("HUB mode generated a relay secret in survivalworldchat.properties. Copy this same secret to every CLIENT server.");
        }

        // Seconds are converted to milliseconds after clamping to at least 1. For example,
        // reconnect-seconds 0 or -3 becomes 1000 ms and the default 5 becomes 5000 ms. The client
        // cap is at least 1, and the line limit is at least 512. Non-numeric values fall back to
        // the defaults through integer().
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
     * Writes the same defaults that loadSettings uses as fallbacks, so a missing key and a fresh
     * file behave alike.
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

    private void sendStaffChat(CommandSource source, GlobalChatService activeService, String serverId, UUID uniqueId, String name, String message) {
        // cleanMessage runs before the blank check, so input that cleans down to whitespace shows
        // the usage line instead of sending an empty message.
        String cleanedMessage = GlobalChatMessage.cleanMessage(message);
        if (cleanedMessage.isBlank()) {
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eUsage: /staffchat <message>"));
            return;
        }

        GlobalChatMessage staffMessage = GlobalChatMessage.create(ChatChannel.STAFF, serverId, uniqueId, name, cleanedMessage);
        // The staff channel is passed explicitly. If publishing fails, a local broadcast with
        // fallback on reaches staff on this proxy only.
        if (activeService.publishFrom(ChatChannel.STAFF, staffMessage.serverId(), staffMessage.playerUniqueId(), staffMessage.playerName(), staffMessage.message())) {
            return;
        }

        if (activeService.settings().localFallbackOnDisconnect()) {
            broadcastLocal(staffMessage, activeService.settings());
            return;
        }

        source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cGlobal staff chat is not connected right now."));
    }

    private void sendCustomChat(CommandSource source, GlobalChatService activeService, ChatChannel channel, String serverId, UUID uniqueId, String name, String message) {
        String cleanedMessage = GlobalChatMessage.cleanMessage(message);
        if (cleanedMessage.isBlank()) {
            // The usage hint names the channel's lowercase command. For TRADE it reads /trade,
            // which is a registered command only if an alias with that name exists.
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eUsage: /" + channel.name().toLowerCase() + " <message>"));
            return;
        }

        // Follows the same publish-or-local-fallback path as sendStaffChat, but for the given
        // custom channel.
        GlobalChatMessage customMessage = GlobalChatMessage.create(channel, serverId, uniqueId, name, cleanedMessage);
        if (activeService.publishFrom(channel, customMessage.serverId(), customMessage.playerUniqueId(), customMessage.playerName(), customMessage.message())) {
            return;
        }

        if (activeService.settings().localFallbackOnDisconnect()) {
            broadcastLocal(customMessage, activeService.settings());
            return;
        }

        source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cChannel chat is not connected right now."));
    }

    private void broadcastLocal(GlobalChatMessage message, ChatSettings settings) {
        ChatChannel channel = message.channel();
        // Staff messages are dropped here when staff chat is disabled, including ones that arrive
        // from the relay.
        if (channel == ChatChannel.STAFF && !settings.staffChatEnabled()) {
            return;
        }

        // The built-in channels take their templates from the settings, and custom channels take
        // their own format.
        String template = channel == ChatChannel.STAFF 
                ? settings.staffChatFormat() 
                : channel == ChatChannel.GLOBAL ? settings.chatFormat() : channel.format();
        // Ampersand codes in the template are translated first and the placeholders filled
        // afterwards. The result is parsed with the section-sign serializer to match that
        // translation.
        String formatted = ChatFormatter.apply(ChatFormatter.translateAmpersandColors(template), message);
        TextComponent component = LegacyComponentSerializer.legacySection().deserialize(formatted);

        for (Player player : proxy.getAllPlayers()) {
            if (canReceive(message, settings, player)) {
                player.sendMessage(component);
            }
        }
        // The console always receives the line, whatever the permission checks.
        proxy.getConsoleCommandSource().sendMessage(component);
    }

    private boolean canReceive(GlobalChatMessage message, ChatSettings settings, Player player) {
        ChatChannel channel = message.channel();
        // Staff messages go only to staff-node holders. Global messages go to everyone unless
        // permission is required. Custom channels go only to holders of that channel's node.
        if (channel == ChatChannel.STAFF) {
            return canUseStaffChat(player);
        }
        if (channel == ChatChannel.GLOBAL) {
            return !settings.requirePermission() || player.hasPermission(CHAT_PERMISSION);
        }
        return player.hasPermission(channel.permission());
    }

    private boolean canUseStaffChat(CommandSource source) {
        // Non-player sources such as the console always pass, so console staff messages are never
        // refused.
        if (!(source instanceof Player)) {
            return true;
        }
        return source.hasPermission(STAFF_PERMISSION);
    }

    private final class StaffChatCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            GlobalChatService activeService = service;
            // The message is the same for a missing service and for disabled settings, because
            // both make the command unusable.
            if (activeService == null || !activeService.settings().enabled() || !activeService.settings().staffChatEnabled()) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cStaff chat is disabled."));
                return;
            }
            if (!canUseStaffChat(source)) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to use staff chat."));
                return;
            }

            String[] args = invocation.arguments();
            // With no arguments a player toggles staff mode, and any other source gets the usage
            // line. Toggling needs interception, because only onPlayerChat redirects plain chat.
            if (args.length == 0) {
                if (source instanceof Player player) {
                    if (!activeService.settings().interceptChat()) {
                        source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eStaff chat toggle needs chat.intercept enabled. Use /staffchat <message> instead."));
                        return;
                    }
                    // remove returns true only if the player was in the set, so a single call both
                    // tests and switches the mode off.
                    if (staffChatMode.remove(player.getUniqueId())) {
                        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eStaff chat mode disabled."));
                    } else {
                        staffChatMode.add(player.getUniqueId());
                        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&aStaff chat mode enabled."));
                    }
                    return;
                }
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eUsage: /staffchat <message>"));
                return;
            }

            // Non-players send under the configured server id and the fixed console identity. A
            // player not on a backend server also falls back to the configured id.
            String serverId = activeService.settings().serverId();
            UUID uniqueId = CONSOLE_UUID;
            String name = "Console";
            if (source instanceof Player player) {
                serverId = player.getCurrentServer()
                        .map(connection -> connection.getServerInfo().getName())
                        .orElse(activeService.settings().serverId());
                uniqueId = player.getUniqueId();
                name = player.getUsername();
            }
            // The arguments are joined with single spaces, so repeated spaces in the original
            // input are not kept.
            sendStaffChat(source, activeService, serverId, uniqueId, name, String.join(" ", args));
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            // Hides and blocks the command for players without the staff node, while the console
            // is always allowed.
            return canUseStaffChat(invocation.source());
        }
    }
    
    private final class ChannelCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();
            
            if (args.length == 0) {
                sendChannelHelp(source);
                return;
            }
            
            // Subcommands match in any letter case, and an unknown one shows the help text.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "join" -> handleJoin(source, args);
                case "leave" -> handleLeave(source);
                case "list" -> handleList(source);
                case "create" -> handleCreate(source, args);
                case "delete" -> handleDelete(source, args);
                default -> sendChannelHelp(source);
            }
        }
        
        @Override
        public boolean hasPermission(Invocation invocation) {
            return true;
        }
        
        private void handleJoin(CommandSource source, String[] args) {
            if (args.length < 2) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eUsage: /channel join <channel>"));
                return;
            }
            
            // Check permission
            if (!source.hasPermission(CHANNEL_JOIN_PERMISSION)) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to join channels."));
                return;
            }
            
            // Channel names are matched in uppercase, so `/channel join trade` finds TRADE.
            String channelName = args[1].toUpperCase();
            ChatChannel channel = ChatChannel.get(channelName);
            
            if (channel == null || channel.isBuiltin()) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cChannel not found: " + args[1]));
                return;
            }
            
            if (!source.hasPermission(channel.permission())) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to use " + channel.name() + " chat."));
                return;
            }
            
            if (source instanceof Player player) {
                // A player holds at most one joined channel, so joining another replaces the
                // earlier entry.
                channelMode.put(player.getUniqueId(), channel.name());
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&aJoined channel: " + channel.name()));
            } else {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cOnly players can join channels."));
            }
        }
        
        private void handleLeave(CommandSource source) {
            if (source instanceof Player player) {
                // remove returns the earlier channel name or null, which picks the reply.
                String left = channelMode.remove(player.getUniqueId());
                if (left == null) {
                    player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eYou are not in any channel."));
                } else {
                    player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&aLeft channel: " + left));
                }
            } else {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cOnly players can leave channels."));
            }
        }
        
        private void handleList(CommandSource source) {
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&bAvailable channels:"));
            // Built-in channels are listed too and tagged, although join, delete and the alias
            // command refuse them.
            for (ChatChannel channel : ChatChannel.all()) {
                String status = channel.isBuiltin() ? " [built-in]" : "";
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&7 - &f" + channel.name() + status + " &7(perm: " + channel.permission() + ")"));
            }
        }
        
        private void handleCreate(CommandSource source, String[] args) {
            if (!source.hasPermission(CHANNEL_MANAGE_PERMISSION)) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to create channels."));
                return;
            }
            
            if (args.length < 2) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eUsage: /channel create <name> [format]"));
                return;
            }
            
            String name = args[1].toUpperCase();
            // Names are uppercased before the existence check, so `trade` and `TRADE` count as the
            // same channel.
            if (ChatChannel.exists(name)) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cChannel already exists: " + name));
                return;
            }
            
            // Everything after the name becomes the format. Example: `/channel create trade &6[T]
            // %player%: %message%` stores `&6[T] %player%: %message%`. Without it the default
            // bracketed format is used.
            String format = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : 
                    "&8[" + name + "&8] &7[%server%] &f%player%&7: &r%message%";
            String permission = "survivalworldchat.channel." + name.toLowerCase();
            String color = "&f";
            
            // The channel is registered in memory before saving, so it stays usable for this run
            // even if writing the file fails.
            ChatChannel.register(name, format, permission, color);
            
            // Save to config
            try {
                // The file is read again right before writing, so other keys survive. Keys use the
                // lowercase name, which matches what loadCustomChannels parses and then
                // uppercases.
                Path configPath = dataDirectory.resolve("survivalworldchat.properties");
                Properties properties = new Properties();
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
            
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&aCreated channel: " + name));
        }
        
        private void handleDelete(CommandSource source, String[] args) {
            if (!source.hasPermission(CHANNEL_MANAGE_PERMISSION)) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to delete channels."));
                return;
            }
            
            if (args.length < 2) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eUsage: /channel delete <name>"));
                return;
            }
            
            String name = args[1].toUpperCase();
            ChatChannel channel = ChatChannel.get(name);
            if (channel == null || channel.isBuiltin()) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cChannel not found or cannot delete built-in channel: " + args[1]));
                return;
            }
            
            // The channel is removed from memory first. Write failures are only logged, so the
            // channel can come back at the next reload.
            ChatChannel.unregister(name);
            
            // Remove from config
            try {
                Path configPath = dataDirectory.resolve("survivalworldchat.properties");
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
            
            // Remove from players in this channel
            channelMode.values().removeIf(v -> v.equals(name));
            
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&aDeleted channel: " + name));
        }
        
        private void sendChannelHelp(CommandSource source) {
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&bChannel commands:"));
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&7 /channel join <name> - Join a channel"));
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&7 /channel leave - Leave current channel"));
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&7 /channel list - List all channels"));
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&7 /channel create <name> [format] - Create a channel"));
            source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&7 /channel delete <name> - Delete a channel"));
        }
    }

    /**
     * Backs each configured alias command. With arguments it sends once to the bound channel, and
     * with none it toggles that channel as the player's joined channel.
     */
    private final class ChannelAliasCommand implements SimpleCommand {
        private final String alias;
        private final String channelName;

        private ChannelAliasCommand(String alias, String channelName) {
            this.alias = alias;
            this.channelName = channelName;
        }

        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            GlobalChatService activeService = service;
            // The channel is resolved on each use, since channels can be deleted or reloaded after
            // the alias was registered.
            ChatChannel channel = ChatChannel.get(channelName);
            if (activeService == null || !activeService.settings().enabled()) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cGlobal chat is disabled."));
                return;
            }
            if (channel == null || channel.isBuiltin()) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cChannel not found: " + channelName));
                return;
            }
            if (!source.hasPermission(channel.permission())) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cYou do not have permission to use " + channel.name() + " chat."));
                return;
            }
            // Permission is checked before the player check, so a console without the node sees
            // the permission message.
            if (!(source instanceof Player player)) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&cOnly players can use channel chat."));
                return;
            }

            String[] args = invocation.arguments();
            if (args.length > 0) {
                String serverId = player.getCurrentServer()
                        .map(connection -> connection.getServerInfo().getName())
                        .orElse(activeService.settings().serverId());
                sendCustomChat(player, activeService, channel, serverId, player.getUniqueId(), player.getUsername(), String.join(" ", args));
                return;
            }
            if (!activeService.settings().interceptChat()) {
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&eChannel toggle needs chat.intercept enabled. Use /" + alias + " <message> instead."));
                return;
            }
            // Using the alias of the channel already joined turns the mode off. Any other state,
            // including a different joined channel, switches to this one.
            if (channel.name().equals(channelMode.get(player.getUniqueId()))) {
                channelMode.remove(player.getUniqueId());
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&e" + channel.name() + " mode disabled."));
            } else {
                channelMode.put(player.getUniqueId(), channel.name());
                player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&a" + channel.name() + " mode enabled."));
            }
        }
    }

    private void saveProperties(Path configPath, Properties properties) throws IOException {
        // newOutputStream truncates the existing file, so the stored properties replace its whole
        // content.
        try (OutputStream outputStream = Files.newOutputStream(configPath)) {
            properties.store(outputStream, "RenleDexChat Velocity config");
        }
    }

    /**
     * A missing key yields the fallback, and any present value other than "true" in some letter
     * case yields false.
     */
    private boolean bool(Properties properties, String key, boolean fallback) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(fallback)));
    }

    /**
     * A missing key yields the fallback, and so does any value that is not a valid int, such as
     * "abc" or an overflowing number.
     */
    private int integer(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

}
