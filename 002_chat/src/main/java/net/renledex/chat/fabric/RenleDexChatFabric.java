/*
 * Bridges a dedicated server's chat to a GlobalChatService relay. onInitializeServer prepares
 * config/survivalworldchat, loads channel aliases and custom channels, and hooks server start and
 * stop, the allow-chat event and command registration. Each server start builds ChatSettings from
 * survivalworldchat.properties and creates a new service; each stop closes it and clears every
 * per-player mode. Outgoing chat goes from onAllowChat or the commands through publish or
 * publishFrom, with broadcastLocal as the fallback, while incoming messages reach broadcast, which
 * queues delivery on the server and sends to each player that canReceive admits. Player modes live
 * in two concurrent maps keyed by UUID, and the channel commands rewrite the same properties file
 * that the loaders read.
 */
package net.renledex.chat.fabric;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;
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
import org.slf4j.LoggerFactory;

/**
 * Passed as the GlobalChatPlatform to each GlobalChatService it creates. Its broadcast override is
 * the entry point for messages handed back through that interface.
 */
public final class RenleDexChatFabric implements DedicatedServerModInitializer, GlobalChatPlatform {
    /**
     * Names the logger, the config directory under config/, and the mod container looked up for
     * the update check.
     */
    public static final String MOD_ID = "survivalworldchat";

    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final String CHAT_PERMISSION = "survivalworldchat.chat";
    private static final String STAFF_PERMISSION = "survivalworldchat.staff";
    private static final String CHANNEL_MANAGE_PERMISSION = "survivalworldchat.channel.manage";
    private static final String CHANNEL_JOIN_PERMISSION = "survivalworldchat.channel.join";
    /**
     * Default global template. The same string is written into a new config and used when
     * chat.format is absent; its %server%, %player% and %message% placeholders are left for
     * ChatFormatter.apply.
     */
    private static final String DEFAULT_FORMAT = "&8[&bGlobal&8] &7[%server%] &f%player%&7: &r%message%";
    private static final String DEFAULT_STAFF_FORMAT = "&8[&cStaff&8] &7[%server%] &f%player%&7: &r%message%";
    private static final UUID CONSOLE_UUID = new UUID(0L, 0L);

    private final PluginLog pluginLog = new FabricPluginLog(LOGGER);
    /**
     * UUIDs of players whose plain chat goes to staff. It is a concurrent set because the chat
     * event, the commands and stopService all touch it.
     */
    private final Set<UUID> staffChatMode = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player UUID to the upper-case name of the custom channel their plain chat goes to, so
     * a player has at most one channel at a time.
     */
    private final Map<UUID, String> channelMode = new ConcurrentHashMap<>();
    /**
     * Maps an alias command name (lower case) to a channel name (upper case). Only
     * loadChannelAliases fills it, and each command registration reads it.
     */
    private final Map<String, String> channelAliases = new HashMap<>();
    /**
     * Replaced on each server start and set to null on stop. Readers copy it into a local first,
     * so every check and use within one call refers to the same instance.
     */
    private GlobalChatService service;
    private Path dataDirectory;
    private String serverId;
    /**
     * Set on start and cleared on stop. It is volatile so that a read from another thread sees the
     * latest start or stop.
     */
    private volatile MinecraftServer currentServer;

    @Override
    public void onInitializeServer() {
        // The path is relative, so it resolves against the server's working directory.
        dataDirectory = Path.of("config", MOD_ID);
        try {
            Files.createDirectories(dataDirectory);
        } catch (IOException exception) {
            pluginLog.error("Could not create config directory.", exception);
            // If the directory can't be created, nothing below runs: no lifecycle hooks, chat
            // listener or commands are registered, and the mod stays inert.
            return;
        }

        // Aliases must be loaded before registerCommands, because its callback turns each entry
        // into a command. Custom channels are loaded here so alias targets can resolve, and they
        // are loaded again on every start.
        loadChannelAliases();
        loadCustomChannels();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // currentServer is set before startService so that broadcast has a server to deliver
            // to once the service is running.
            currentServer = server;
            startService();
            checkForUpdates();
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Closing the service also clears both per-player mode maps, so modes never carry
            // across a restart.
            stopService();
            currentServer = null;
        });

        // Returning false from this listener stops the vanilla message from being sent. Every path
        // that hands chat to the relay or a channel returns false, while true lets ordinary local
        // chat proceed.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(this::onAllowChat);
        registerCommands();
        pluginLog.info("RenleDexChat Fabric initialized.");
    }

    /**
     * Decides the route of one chat line: staff mode wins over channel mode, and channel mode wins
     * over the plain global relay. For example, a player who is in staffChatMode and also has
     * channelMode "VIP" sends to staff only.
     */
    private boolean onAllowChat(class_7471 message, class_3222 sender, class_2556.class_7602 params) {
        GlobalChatService activeService = service;
        // With no service, chat disabled or interception off, chat passes through untouched. This
        // is also why the toggles refuse to turn on without chat.intercept.
        if (activeService == null || !activeService.settings().enabled() || !activeService.settings().interceptChat()) {
            return true;
        }

        String msg = message.method_46291().getString();

        // Permission is checked again on every message. A player who loses it mid-session is
        // dropped from staff mode, and this message is swallowed rather than sent anywhere.
        if (staffChatMode.contains(sender.method_5667())) {
            if (!canUseStaffChat(sender)) {
                staffChatMode.remove(sender.method_5667());
                sender.method_64398(class_2561.method_43470("§cYou do not have permission to use staff chat."));
                return false;
            }
            sendStaffChat(sender, activeService, msg);
            return false;
        }

        String activeChannelName = channelMode.get(sender.method_5667());
        if (activeChannelName != null) {
            ChatChannel channel = ChatChannel.get(activeChannelName);
            // The stored name may point to a channel deleted or cleared since the player joined
            // it. In that case the stale mode is removed and the message is dropped.
            if (channel == null || channel.isBuiltin()) {
                channelMode.remove(sender.method_5667());
                sender.method_64398(class_2561.method_43470("§cChannel no longer exists."));
                return false;
            }
            if (!sender.method_64475(2)) {
                channelMode.remove(sender.method_5667());
                sender.method_64398(class_2561.method_43470("§cYou do not have permission to use " + channel.name() + " chat."));
                return false;
            }
            sendCustomChat(sender, activeService, channel, msg);
            return false;
        }

        // Under chat.require-permission, players who fail method_64475(1) keep ordinary local chat
        // and nothing is relayed for them.
        if (activeService.settings().requirePermission() && !sender.method_64475(1)) {
            return true;
        }

        // When publish reports the line as sent, the vanilla message is cancelled.
        boolean sent = activeService.publish(sender.method_5667(), sender.method_5477().getString(), msg);
        if (sent) {
            return false;
        }

        // When publish fails, the vanilla message always goes through because this returns true.
        // The warning is shown only when local fallback is turned off.
        if (!activeService.settings().localFallbackOnDisconnect()) {
            sender.method_64398(class_2561.method_43470("§cGlobal chat is not connected right now."));
        }
        return true;
    }

    private void registerCommands() {
        // Each alias command captures the ChatChannel object resolved when this callback runs.
        // Channels created later through /channel create therefore get no alias command from this
        // loop.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // /staffchat <message> sends once, and a bare /staffchat toggles the mode. The
            // commands act only for player sources; any other source gets the result 1 with no
            // effect.
            dispatcher.register(class_2170.method_9247("staffchat")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        String message = StringArgumentType.getString(ctx, "message");
                        class_2168 source = ctx.getSource();
                        class_3222 player = source.method_44023();
                        if (player != null) {
                            handleStaffChatCommand(player, message);
                        }
                        return 1;
                    }))
                .executes(ctx -> {
                    class_2168 source = ctx.getSource();
                    class_3222 player = source.method_44023();
                    if (player != null) {
                        toggleStaffChat(player);
                    }
                    return 1;
                }));

            // The node is looked up after registering so that /sc can redirect to the real node
            // and share its arguments.
            CommandNode<class_2168> staffNode = dispatcher.findNode(List.of("staffchat"));
            if (staffNode != null) {
                dispatcher.register(class_2170.method_9247("sc").redirect(staffNode));
            }

            // Under /channel, join and leave change the caller's mode. list, create and delete
            // accept any source, and create and delete check method_9259(2) themselves.
            dispatcher.register(class_2170.method_9247("channel")
                .then(class_2170.method_9247("join")
                    .then(class_2170.method_9244("channel", StringArgumentType.word())
                        .executes(ctx -> {
                            String channelName = StringArgumentType.getString(ctx, "channel");
                            class_3222 player = ctx.getSource().method_44023();
                            if (player != null) {
                                handleChannelJoin(player, channelName);
                            }
                            return 1;
                        })))
                .then(class_2170.method_9247("leave")
                    .executes(ctx -> {
                        class_3222 player = ctx.getSource().method_44023();
                        if (player != null) {
                            handleChannelLeave(player);
                        }
                        return 1;
                    }))
                .then(class_2170.method_9247("list")
                    .executes(ctx -> {
                        handleChannelList(ctx.getSource());
                        return 1;
                    }))
                .then(class_2170.method_9247("create")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .then(class_2170.method_9244("format", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                String format = StringArgumentType.getString(ctx, "format");
                                handleChannelCreate(ctx.getSource(), name, format);
                                return 1;
                            }))
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            handleChannelCreate(ctx.getSource(), name, null);
                            return 1;
                        })))
                .then(class_2170.method_9247("delete")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            handleChannelDelete(ctx.getSource(), name);
                            return 1;
                        }))));

            CommandNode<class_2168> channelNode = dispatcher.findNode(List.of("channel"));
            if (channelNode != null) {
                dispatcher.register(class_2170.method_9247("ch").redirect(channelNode));
            }

            // Aliases that name an unknown or built-in channel are skipped silently. For example,
            // with channel-alias.vip=VIP and VIP registered, /vip toggles VIP mode and /vip hi
            // sends "hi" once.
            for (Map.Entry<String, String> alias : channelAliases.entrySet()) {
                String aliasName = alias.getKey();
                String channelName = alias.getValue();
                ChatChannel channel = ChatChannel.get(channelName);
                if (channel != null && !channel.isBuiltin()) {
                    dispatcher.register(class_2170.method_9247(aliasName)
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                String message = StringArgumentType.getString(ctx, "message");
                                class_3222 player = ctx.getSource().method_44023();
                                if (player != null) {
                                    GlobalChatService activeService = service;
                                    if (activeService == null || !activeService.settings().enabled()) {
                                        player.method_64398(class_2561.method_43470("§cGlobal chat is disabled."));
                                    } else if (!senderHasPermission(player, channel)) {
                                        player.method_64398(class_2561.method_43470("§cYou do not have permission to use " + channel.name() + " chat."));
                                    } else {
                                        sendCustomChat(player, activeService, channel, message);
                                    }
                                }
                                return 1;
                            }))
                        .executes(ctx -> {
                            class_3222 player = ctx.getSource().method_44023();
                            if (player != null) {
                                toggleChannel(player, channel);
                            }
                            return 1;
                        }));
                }
            }
        });
    }

    /**
     * Checks run in order: service enabled and staff chat on, then permission, then interception.
     * The toggle is refused without chat.intercept because only onAllowChat reads staffChatMode.
     */
    private void toggleStaffChat(class_3222 player) {
        GlobalChatService activeService = service;
        if (activeService == null || !activeService.settings().enabled() || !activeService.settings().staffChatEnabled()) {
            player.method_64398(class_2561.method_43470("§cStaff chat is disabled."));
            return;
        }
        if (!canUseStaffChat(player)) {
            player.method_64398(class_2561.method_43470("§cYou do not have permission to use staff chat."));
            return;
        }
        if (!activeService.settings().interceptChat()) {
            player.method_64398(class_2561.method_43470("§eStaff chat toggle needs chat.intercept enabled. Use /staffchat <message> instead."));
            return;
        }
        // Set.remove returns true when the player was in the mode, so one call both tests the mode
        // and turns it off.
        if (staffChatMode.remove(player.method_5667())) {
            player.method_64398(class_2561.method_43470("§eStaff chat mode disabled."));
        } else {
            staffChatMode.add(player.method_5667());
            player.method_64398(class_2561.method_43470("§aStaff chat mode enabled."));
        }
    }

    /**
     * Sends a single staff message using the same publish-then-fallback flow as sendStaffChat. It
     * has its own enabled and permission checks because it is entered from a command, not from
     * onAllowChat.
     */
    private void handleStaffChatCommand(class_3222 player, String message) {
        GlobalChatService activeService = service;
        if (activeService == null || !activeService.settings().enabled() || !activeService.settings().staffChatEnabled()) {
            player.method_64398(class_2561.method_43470("§cStaff chat is disabled."));
            return;
        }
        if (!canUseStaffChat(player)) {
            player.method_64398(class_2561.method_43470("§cYou do not have permission to use staff chat."));
            return;
        }
        // cleanMessage runs first, so a message that is empty after cleaning gets the usage hint
        // instead of being published.
        String cleanedMessage = GlobalChatMessage.cleanMessage(message);
        if (cleanedMessage.isBlank()) {
            player.method_64398(class_2561.method_43470("§eUsage: /staffchat <message>"));
            return;
        }

        // The message object is built first so the same cleaned fields feed publishFrom and, if
        // that fails, broadcastLocal.
        GlobalChatMessage staffMessage = GlobalChatMessage.create(
            ChatChannel.STAFF,
            activeService.settings().serverId(),
            player.method_5667(),
            player.method_5477().getString(),
            cleanedMessage);
        if (activeService.publishFrom(ChatChannel.STAFF, staffMessage.serverId(), staffMessage.playerUniqueId(),
            staffMessage.playerName(), staffMessage.message())) {
            return;
        }
        // Local fallback formats and delivers on this server only, using the same canReceive
        // filter as relayed messages.
        if (activeService.settings().localFallbackOnDisconnect()) {
            broadcastLocal(staffMessage, activeService.settings());
            return;
        }
        player.method_64398(class_2561.method_43470("§cGlobal staff chat is not connected right now."));
    }

    /**
     * Called from onAllowChat after its permission check. Unlike handleStaffChatCommand it does
     * not check staffChatEnabled, though broadcastLocal still drops staff messages when that
     * setting is off.
     */
    private void sendStaffChat(class_3222 player, GlobalChatService activeService, String message) {
        String cleanedMessage = GlobalChatMessage.cleanMessage(message);
        if (cleanedMessage.isBlank()) {
            player.method_64398(class_2561.method_43470("§eUsage: /staffchat <message>"));
            return;
        }

        GlobalChatMessage staffMessage = GlobalChatMessage.create(
            ChatChannel.STAFF,
            activeService.settings().serverId(),
            player.method_5667(),
            player.method_5477().getString(),
            cleanedMessage);
        if (activeService.publishFrom(ChatChannel.STAFF, staffMessage.serverId(), staffMessage.playerUniqueId(),
            staffMessage.playerName(), staffMessage.message())) {
            return;
        }
        if (activeService.settings().localFallbackOnDisconnect()) {
            broadcastLocal(staffMessage, activeService.settings());
            return;
        }
        player.method_64398(class_2561.method_43470("§cGlobal staff chat is not connected right now."));
    }

    /**
     * Shared by channel mode and the alias commands. The usage hint uses the lower-cased channel
     * name, for example /vip <message>.
     */
    private void sendCustomChat(class_3222 player, GlobalChatService activeService, ChatChannel channel, String message) {
        String cleanedMessage = GlobalChatMessage.cleanMessage(message);
        if (cleanedMessage.isBlank()) {
            player.method_64398(class_2561.method_43470("§eUsage: /" + channel.name().toLowerCase() + " <message>"));
            return;
        }

        GlobalChatMessage customMessage = GlobalChatMessage.create(
            channel,
            activeService.settings().serverId(),
            player.method_5667(),
            player.method_5477().getString(),
            cleanedMessage);
        if (activeService.publishFrom(channel, customMessage.serverId(), customMessage.playerUniqueId(),
            customMessage.playerName(), customMessage.message())) {
            return;
        }
        if (activeService.settings().localFallbackOnDisconnect()) {
            broadcastLocal(customMessage, activeService.settings());
            return;
        }
        player.method_64398(class_2561.method_43470("§cChannel chat is not connected right now."));
    }

    /**
     * If the player is already in this channel the mode is cleared; otherwise it is set, replacing
     * any other channel. It requires interception for the same reason as toggleStaffChat.
     */
    private void toggleChannel(class_3222 player, ChatChannel channel) {
        GlobalChatService activeService = service;
        if (activeService == null || !activeService.settings().enabled()) {
            player.method_64398(class_2561.method_43470("§cGlobal chat is disabled."));
            return;
        }
        if (!senderHasPermission(player, channel)) {
            player.method_64398(class_2561.method_43470("§cYou do not have permission to use " + channel.name() + " chat."));
            return;
        }
        if (!activeService.settings().interceptChat()) {
            player.method_64398(class_2561.method_43470("§eChannel toggle needs chat.intercept enabled. Use /" + channel.name().toLowerCase() + " <message> instead."));
            return;
        }
        String current = channelMode.get(player.method_5667());
        if (channel.name().equals(current)) {
            channelMode.remove(player.method_5667());
            player.method_64398(class_2561.method_43470("§e" + channel.name() + " mode disabled."));
        } else {
            channelMode.put(player.method_5667(), channel.name());
            player.method_64398(class_2561.method_43470("§a" + channel.name() + " mode enabled."));
        }
    }

    /**
     * Joining sets the mode directly, with no toggle and no chat.intercept check. The name is
     * upper-cased to match how channels are registered, so /channel join vip finds VIP.
     */
    private void handleChannelJoin(class_3222 player, String channelName) {
        if (!player.method_64475(0)) {
            player.method_64398(class_2561.method_43470("§cYou do not have permission to join channels."));
            return;
        }
        ChatChannel channel = ChatChannel.get(channelName.toUpperCase());
        if (channel == null || channel.isBuiltin()) {
            player.method_64398(class_2561.method_43470("§cChannel not found: " + channelName));
            return;
        }
        if (!senderHasPermission(player, channel)) {
            player.method_64398(class_2561.method_43470("§cYou do not have permission to use " + channel.name() + " chat."));
            return;
        }
        channelMode.put(player.method_5667(), channel.name());
        player.method_64398(class_2561.method_43470("§aJoined channel: " + channel.name()));
    }

    private void handleChannelLeave(class_3222 player) {
        // remove returns the previous channel name, or null when the player had none.
        String left = channelMode.remove(player.method_5667());
        if (left == null) {
            player.method_64398(class_2561.method_43470("§eYou are not in any channel."));
        } else {
            player.method_64398(class_2561.method_43470("§aLeft channel: " + left));
        }
    }

    /**
     * There is no permission check here. Every channel from ChatChannel.all() is listed with its
     * permission string, and built-ins are tagged.
     */
    private void handleChannelList(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§bAvailable channels:"), false);
        for (ChatChannel channel : ChatChannel.all()) {
            String status = channel.isBuiltin() ? " [built-in]" : "";
            source.method_9226(() -> class_2561.method_43470("§7 - §f" + channel.name() + status + " §7(perm: " + channel.permission() + ")"), false);
        }
    }

    /**
     * For example, /channel create trade registers TRADE with format "&8[TRADE&8] &7[%server%]
     * ...", permission survivalworldchat.channel.trade and color &f, then writes
     * channel.trade.enabled, format, permission and color.
     */
    private void handleChannelCreate(class_2168 source, String name, String format) {
        if (!source.method_9259(2)) {
            source.method_9213(class_2561.method_43470("§cYou do not have permission to create channels."));
            return;
        }
        String upperName = name.toUpperCase();
        // The upper-case name is checked, so "Trade" and "TRADE" collide.
        if (ChatChannel.exists(upperName)) {
            source.method_9213(class_2561.method_43470("§cChannel already exists: " + name));
            return;
        }
        String actualFormat = format != null ? format : "&8[" + upperName + "&8] &7[%server%] &f%player%&7: &r%message%";
        String permission = "survivalworldchat.channel." + upperName.toLowerCase();
        String color = "&f";
        
        // The channel is registered in memory before the file is written, and a write failure is
        // only logged. Because loadCustomChannels rebuilds channels from the file on each start,
        // such a channel then lasts only until the next start.
        ChatChannel.register(upperName, actualFormat, permission, color);

        try {
            Path configPath = dataDirectory.resolve("survivalworldchat.properties");
            // The whole file is read back and rewritten so other settings survive.
            // Properties.store writes keys in its own order and drops any hand-written comments.
            Properties properties = new Properties();
            if (Files.exists(configPath)) {
                try (InputStream in = Files.newInputStream(configPath)) {
                    properties.load(in);
                }
            }
            properties.setProperty("channel." + upperName.toLowerCase() + ".enabled", "true");
            properties.setProperty("channel." + upperName.toLowerCase() + ".format", actualFormat);
            properties.setProperty("channel." + upperName.toLowerCase() + ".permission", permission);
            properties.setProperty("channel." + upperName.toLowerCase() + ".color", color);
            saveProperties(configPath, properties);
        } catch (IOException e) {
            pluginLog.error("Could not save new channel to config.", e);
        }

        source.method_9226(() -> class_2561.method_43470("§aCreated channel: " + upperName), false);
    }

    private void handleChannelDelete(class_2168 source, String name) {
        if (!source.method_9259(2)) {
            source.method_9213(class_2561.method_43470("§cYou do not have permission to delete channels."));
            return;
        }
        String upperName = name.toUpperCase();
        ChatChannel channel = ChatChannel.get(upperName);
        if (channel == null || channel.isBuiltin()) {
            source.method_9213(class_2561.method_43470("§cChannel not found or cannot delete built-in channel: " + name));
            return;
        }

        // The channel is removed from memory whether or not the file update below succeeds.
        ChatChannel.unregister(upperName);

        try {
            Path configPath = dataDirectory.resolve("survivalworldchat.properties");
            Properties properties = new Properties();
            if (Files.exists(configPath)) {
                try (InputStream in = Files.newInputStream(configPath)) {
                    properties.load(in);
                }
            }
            properties.remove("channel." + upperName.toLowerCase() + ".enabled");
            properties.remove("channel." + upperName.toLowerCase() + ".format");
            properties.remove("channel." + upperName.toLowerCase() + ".permission");
            properties.remove("channel." + upperName.toLowerCase() + ".color");
            saveProperties(configPath, properties);
        } catch (IOException e) {
            pluginLog.error("Could not save channel deletion to config.", e);
        }

        // Players whose mode points at the deleted channel are released now; otherwise onAllowChat
        // would catch it on their next message.
        channelMode.values().removeIf(v -> v.equals(upperName));

        source.method_9226(() -> class_2561.method_43470("§aDeleted channel: " + upperName), false);
    }

    /**
     * Delivery is queued with server.execute so it runs on the server's own task queue. The
     * service is read again inside the task because it may have stopped in the meantime.
     */
    @Override
    public void broadcast(GlobalChatMessage message) {
        MinecraftServer server = currentServer;
        if (server == null) {
            return;
        }
        server.execute(() -> {
            GlobalChatService activeService = service;
            if (activeService == null) {
                return;
            }
            broadcastLocal(message, activeService.settings());
        });
    }

    /**
     * STAFF uses staff-chat.format, GLOBAL uses chat.format, and any other channel uses its own
     * format. Color codes are translated on the template before ChatFormatter.apply inserts the
     * message, so the message text itself is not passed through translateAmpersandColors here.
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
        String coloredTemplate = ChatFormatter.translateAmpersandColors(template);
        String formatted = ChatFormatter.apply(coloredTemplate, message);
        // The component is built once and sent to every online player that canReceive admits.
        class_2561 component = class_2561.method_43470(formatted);
        MinecraftServer server = currentServer;
        if (server == null) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (canReceive(message, settings, player)) {
                player.method_64398(component);
            }
        }
    }

    /**
     * Receive rules mirror the send rules. Staff needs canUseStaffChat, global needs
     * method_64475(1) only when chat.require-permission is on, and custom channels use
     * senderHasPermission.
     */
    private boolean canReceive(GlobalChatMessage message, ChatSettings settings, class_3222 player) {
        ChatChannel channel = message.channel();
        if (channel == ChatChannel.STAFF) {
            return canUseStaffChat(player);
        }
        if (channel == ChatChannel.GLOBAL) {
            return !settings.requirePermission() || player.method_64475(1);
        }
        return senderHasPermission(player, channel);
    }

    /**
     * method_64475(2) also gates custom channels, so staff access and custom-channel access come
     * down to the same check.
     */
    private boolean canUseStaffChat(class_3222 player) {
        return player.method_64475(2);
    }

    // Custom channels are gated by operator level 2 regardless of the channel.
    private boolean senderHasPermission(class_3222 player, ChatChannel channel) {
        return player.method_64475(2);
    }

    /**
     * runAsync without an executor uses the common ForkJoinPool, which keeps the lookup off the
     * server thread. The returned future is not kept, and only an available update is logged.
     */
    private void checkForUpdates() {
        CompletableFuture.runAsync(() -> {
            String currentVersion = FabricLoader.getInstance().getModContainer(MOD_ID).orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
            ModrinthUpdateChecker.UpdateResult result = ModrinthUpdateChecker.checkForUpdate(currentVersion, List.of("fabric"));
            if (result != null && result.hasUpdate()) {
                pluginLog.info("Update available: " + result.latestVersion() + ". Download: " + result.downloadUrl());
            }
        });
    }

    /**
     * stopService runs first so that a second start never leaves an old service open, and custom
     * channels are reloaded from the file before the settings. If the config can't be read,
     * service stays null and every handler treats chat as disabled.
     */
    private void startService() {
        stopService();
        loadCustomChannels();
        try {
            ChatSettings settings = loadSettings();
            service = new GlobalChatService(settings, this, pluginLog);
            service.start();
        } catch (IOException exception) {
            pluginLog.error("Could not load Fabric config.", exception);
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

    private void loadCustomChannels() {
        // Custom channels are cleared first so a reload never doubles them. A read failure after
        // this leaves no custom channels registered.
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
            if (key.startsWith("channel.") && key.endsWith(".enabled")) {
                // For example, the key channel.vip.enabled gives the name "vip", which is
                // registered as VIP with the default permission survivalworldchat.channel.vip. The
                // names global and staff are reserved for built-ins in any letter case.
                String name = key.substring("channel.".length(), key.length() - ".enabled".length());
                if ("global".equalsIgnoreCase(name) || "staff".equalsIgnoreCase(name)) {
                    continue;
                }
                // Only the value true, in any letter case, enables a channel; enabled=yes, for
                // example, skips it.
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

    /**
     * Reads keys of the form channel-alias.<alias>=<channel>; for example, channel-alias.Trade=vip
     * stores trade → VIP. Blank targets are skipped.
     */
    private void loadChannelAliases() {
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
            if (key.startsWith("channel-alias.")) {
                String alias = key.substring("channel-alias.".length());
                String channelName = properties.getProperty(key);
                if (channelName != null && !channelName.isBlank()) {
                    channelAliases.put(alias.toLowerCase(), channelName.toUpperCase());
                }
            }
        }
    }

    /**
     * Writes a default file when none exists, then reads it back, so the first run and later runs
     * share the same parsing path. It also sets the serverId field as a side effect.
     */
    private ChatSettings loadSettings() throws IOException {
        Path configPath = dataDirectory.resolve("survivalworldchat.properties");
        if (Files.notExists(configPath)) {
            writeDefaultConfig(configPath);
        }

        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(configPath)) {
            properties.load(inputStream);
        }

        serverId = properties.getProperty("server-id", "fabric");
        ConnectionMode mode = ConnectionMode.parse(properties.getProperty("mode", "CLIENT"));
        String secret = properties.getProperty("secret", "change-me");
        // In HUB mode with auto-generate-secret on, a secret that SecretGenerator.shouldGenerate
        // flags is replaced and saved at once, so client servers can copy it from the file.
        if (mode == ConnectionMode.HUB && bool(properties, "auto-generate-secret", true)
            && SecretGenerator.shouldGenerate(secret)) {
            secret = SecretGenerator.generate();
            properties.setProperty("secret", secret);
            saveProperties(configPath, properties);
            pluginLog.info("HUB mode generated a relay secret. Copy this same secret to every CLIENT server.");
        }

        // Numeric settings are clamped. Reconnect seconds and handshake timeout become at least 1
        // and are converted to milliseconds (a reconnect value of 0 becomes 1000L), max clients
        // becomes at least 1, and max line length becomes at least 512 (100 becomes 512).
        return new ChatSettings(
            bool(properties, "enabled", true),
            mode,
            serverId,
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
            properties.getProperty("staff-chat.format", DEFAULT_STAFF_FORMAT));
    }

    /**
     * Uses the same defaults as the fallbacks in loadSettings, so a fresh file and a missing key
     * produce the same settings.
     */
    private void writeDefaultConfig(Path configPath) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("enabled", "true");
        properties.setProperty("mode", "CLIENT");
        properties.setProperty("server-id", "fabric");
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
     * Files.newOutputStream with no options truncates and overwrites the existing file.
     */
    private void saveProperties(Path configPath, Properties properties) throws IOException {
        try (OutputStream outputStream = Files.newOutputStream(configPath)) {
            properties.store(outputStream, "RenleDexChat Fabric config");
        }
    }

    /**
     * parseBoolean returns true only for "true", ignoring case. Any other text, such as "yes",
     * reads as false rather than as the fallback.
     */
    private boolean bool(Properties properties, String key, boolean fallback) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(fallback)));
    }

    /**
     * Missing keys and unparseable values both give the fallback; for example, relay.port=abc
     * yields 25590.
     */
    private int integer(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
