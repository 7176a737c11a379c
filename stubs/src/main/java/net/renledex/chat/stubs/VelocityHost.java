// Stand-in for a Velocity proxy (not served here): loads the plug-in from velocity-plugin.json with Guice, calls its @Subscribe methods, serves commands and the scheduler, and prints what each player and the console receive.
package net.renledex.chat.stubs;

import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Usage: {@code VelocityHost <plugin jar>}, in the working folder that holds {@code plugins/}. */
public final class VelocityHost extends HostConsole implements ProxyServer, CommandManager, Scheduler {
    private static final ServerInfo BACKEND = new ServerInfo("lobby");

    private final Map<String, Member> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Console console = new Console();
    private final ExecutorService scheduler = asyncThreads("VelocityHost-scheduler");
    private Object plugin;

    private VelocityHost() {
        super("grant");
    }

    public static void main(String[] args) throws Exception {
        VelocityHost host = new VelocityHost();
        JsonObject description = descriptor(args[0], "velocity-plugin.json");
        String id = description.get("id").getAsString();
        Class<?> main = loadMain(args[0], description.get("main").getAsString());
        host.plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(host);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
        }).getInstance(main);
        host.fire(new ProxyInitializeEvent());
        host.run();
    }

    /** Calls each @Subscribe method of the plug-in that takes this event. */
    private void fire(Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    // A failing handler stops this stub with an IllegalStateException, unlike
                    // Velocity, which logs the error and carries on; handlers also run in the
                    // order getMethods gives, not by the priority set on @Subscribe.
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Event handler " + method + " failed", exception);
                }
            }
        }
    }

    @Override
    protected void chat(String name, String text) {
        Member player = players.get(name);
        if (player == null) {
            player = new Member(name);
            players.put(name, player);
            fire(new LoginEvent(player));
        }
        boolean handled;
        if (text.startsWith("/")) {
            handled = runCommand(player, text.substring(1));
        } else {
            PlayerChatEvent event = new PlayerChatEvent(player, text);
            fire(event);
            handled = !event.getResult().isAllowed();
        }
        if (!handled) {
            HostConsole.print(BACKEND.getName(), "<" + name + "> " + text);
        }
    }

    /** Runs a proxy command; false when none is registered or permitted, so it goes on to the backend. */
    private boolean runCommand(CommandSource source, String line) {
        String[] words = line.split(" ", -1);
        SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] arguments = words.length == 1 ? new String[0] : Arrays.copyOfRange(words, 1, words.length);
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }
        };
        if (command == null || !command.hasPermission(invocation)) {
            return false;
        }
        command.execute(invocation);
        return true;
    }

    @Override
    protected void console(String command) {
        if (!runCommand(console, command)) {
            HostConsole.print("console", "Unknown command.");
        }
    }

    @Override
    protected void permit(String player, String permission) {
        permissions.computeIfAbsent(player, key -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    @Override
    protected void leave(String name) {
        Member player = players.remove(name);
        if (player != null) {
            fire(new DisconnectEvent(player));
        }
    }

    @Override
    protected void stop() {
        fire(new ProxyShutdownEvent());
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object owner) {
                // The owner is ignored here, while Velocity ties the registered command to that
                // plug-in.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            // Only SimpleCommand works in this stub, since a BrigadierCommand or RawCommand fails
            // this cast, though Velocity registers all three kinds.
            commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
        }
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable runnable) {
        return () -> {
            // The task runs at once on a pool thread, with none of the delay or repeat that
            // Velocity's task builder offers, and the returned task is not tied to that run.
            scheduler.execute(runnable);
            return new ScheduledTask() {
            };
        };
    }

    /** Prints each message it receives. */
    private abstract static class Receiver implements CommandSource {
        private final String name;

        private Receiver(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(Component message) {
            HostConsole.print(name, LegacyComponentSerializer.legacySection().serialize(message));
        }
    }

    /** The console: every permission. */
    private static final class Console extends Receiver implements ConsoleCommandSource {
        private Console() {
            super("console");
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    /** A player, on the backend server {@code lobby}, with the permissions granted on the console. */
    private final class Member extends Receiver implements Player, ServerConnection {
        private final String name;

        private Member(String name) {
            super(name);
            this.name = name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.getOrDefault(name, Set.of()).contains(permission);
        }

        @Override
        public UUID getUniqueId() {
            return HostConsole.offlineUuid(name);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.of(this);
        }

        @Override
        public boolean isActive() {
            return players.get(name) == this;
        }

        @Override
        public ServerInfo getServerInfo() {
            return BACKEND;
        }
    }
}
