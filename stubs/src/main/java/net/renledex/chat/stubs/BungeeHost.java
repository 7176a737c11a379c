// Stand-in for a BungeeCord proxy (not served here): loads the plug-in through the real PluginManager, fires its events and prints what each player and the console receive.
package net.renledex.chat.stubs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/** Usage: {@code BungeeHost <plugin jar>}, in the working folder that holds {@code plugins/}. */
public final class BungeeHost extends ProxyServer {
    private static final String BACKEND = "lobby";

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final ExecutorService async = HostConsole.asyncThreads("BungeeHost-async");
    private final CommandSender console = sender("console", CommandSender.class);
    private final Server lobby = (Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Server.class, ServerInfo.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getInfo" -> proxy;
                case "getName", "toString" -> BACKEND;
                default -> throw new UnsupportedOperationException(method.getName());
            });
    private final TaskScheduler scheduler = (TaskScheduler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TaskScheduler.class},
            (proxy, method, args) -> {
                if (!method.getName().equals("runAsync")) {
                    throw new UnsupportedOperationException(method.getName());
                }
                // runAsync runs the task on the host's thread pool and gives null, while
                // BungeeCord's scheduler returns a ScheduledTask; every other scheduler method
                // throws.
                async.execute((Runnable) args[1]);
                return null;
            });

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        BungeeHost host = new BungeeHost();
        ProxyServer.setInstance(host);
        Path plugins = host.getPluginsFolder().toPath();
        Files.createDirectories(plugins);
        Path jar = Path.of(args[0]);
        Files.copy(jar, plugins.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        host.pluginManager.detectPlugins(plugins.toFile());
        host.pluginManager.loadPlugins();
        host.pluginManager.enablePlugins();
        new HostConsole("grant") {
            @Override
            protected void chat(String player, String text) {
                host.chat(player, text);
            }

            @Override
            protected void console(String command) {
                if (!host.pluginManager.dispatchCommand(host.console, command)) {
                    print("console", "Command not found");
                }
            }

            @Override
            protected void permit(String player, String permission) {
                host.permissions(player).add(permission);
            }

            @Override
            protected void leave(String player) {
                ProxiedPlayer left = host.players.remove(player);
                if (left != null) {
                    host.pluginManager.callEvent(new PlayerDisconnectEvent(left));
                }
            }

            @Override
            protected void stop() {
                host.stop();
            }
        }.run();
    }

    /** As BungeeCord does with a player's chat packet: the ChatEvent, then a proxy command, else on to the backend. */
    private void chat(String name, String text) {
        ProxiedPlayer player = players.get(name);
        if (player == null) {
            player = sender(name, ProxiedPlayer.class);
            players.put(name, player);
            // PostLoginEvent fires on a player's first chat line, not on connecting as in
            // BungeeCord, and its callback does nothing.
            pluginManager.callEvent(new PostLoginEvent(player, lobby.getInfo(), (result, error) -> { }));
        }
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player, lobby, text));
        if (event.isCancelled() || event.isCommand() && pluginManager.dispatchCommand(player, event.getMessage().substring(1))) {
            return;
        }
        // A message that reaches the backend is only printed as a lobby line; no server receives
        // it.
        HostConsole.print(BACKEND, "<" + name + "> " + event.getMessage());
    }

    private Set<String> permissions(String name) {
        return permissions.computeIfAbsent(name, key -> ConcurrentHashMap.newKeySet());
    }

    /** A player, or the console (all permissions), kept short as a dynamic proxy. */
    private <T extends CommandSender> T sender(String name, Class<T> type) {
        boolean isConsole = type == CommandSender.class;
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
            case "getName", "toString" -> name;
            case "getUniqueId" -> HostConsole.offlineUuid(name);
            // Players hold only the permissions granted at the console, whereas BungeeCord takes
            // them from its configured groups.
            case "hasPermission" -> isConsole || permissions(name).contains((String) args[0]);
            case "getServer" -> lobby;
            case "isConnected" -> players.get(name) == proxy;
            case "hashCode" -> name.hashCode();
            case "equals" -> proxy == args[0];
            case "sendMessage" -> {
                Object message = args[args.length - 1];
                HostConsole.print(name, message instanceof BaseComponent[] components ? BaseComponent.toPlainText(components)
                        : message instanceof BaseComponent component ? component.toPlainText() : String.valueOf(message));
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        }));
    }

    @Override
    public String getName() {
        return "BungeeHost";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission is translated, in English with its colour code; any other key comes
        // back as itself and args are ignored, unlike BungeeCord's message bundle.
        return "no_permission".equals(name) ? "\u00a7cYou do not have permission to execute this command!" : name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        // No command is ever disabled, and this config answers only isLogCommands, always with
        // false; BungeeCord reads both from config.yml.
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxyConfig.class}, (proxy, method, args) -> {
            if (!method.getName().equals("isLogCommands")) {
                throw new UnsupportedOperationException(method.getName());
            }
            return false;
        });
    }

    /** As BungeeCord stops: each plug-in is disabled. */
    @Override
    public void stop() {
        // Stopping only disables each plug-in, and stop(String) ignores its reason; BungeeCord
        // also disconnects players and shuts the proxy down.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    @Override
    public void stop(String reason) {
        stop();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        // From here on, each method throws UnsupportedOperationException where BungeeCord would
        // answer, so any plug-in call to one of them fails.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
