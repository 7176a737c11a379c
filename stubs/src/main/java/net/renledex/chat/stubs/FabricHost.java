// Stand-in for a Fabric dedicated Minecraft server (not served here): loads the mod from fabric.mod.json, fires the Fabric events in the server's order on one server thread, dispatches commands through Brigadier and prints what each player and the console receive.
package net.renledex.chat.stubs;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

/** Usage: {@code FabricHost <mod jar>}, in the working folder that holds {@code config/}. */
public final class FabricHost extends HostConsole {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final MinecraftServer server = new MinecraftServer(serverThread);
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Map<String, class_3222> players = new HashMap<>();
    private final Map<String, Integer> levels = new HashMap<>();

    private FabricHost() {
        super("op");
    }

    public static void main(String[] args) throws Exception {
        FabricHost host = new FabricHost();
        JsonObject description = descriptor(args[0], "fabric.mod.json");
        String main = description.getAsJsonObject("entrypoints").getAsJsonArray("server").get(0).getAsString();
        String id = description.get("id").getAsString();
        Version version = () -> description.get("version").getAsString();
        ModContainer container = () -> () -> version;
        FabricLoader.INSTANCE.set(modId -> modId.equals(id) ? Optional.of(container) : Optional.empty());
        DedicatedServerModInitializer mod = (DedicatedServerModInitializer) loadMain(args[0], main).getConstructor().newInstance();
        host.onServerThread(() -> {
            mod.onInitializeServer();
            // Registration gets an empty registry access object and the DEDICATED environment, and
            // SERVER_STARTING is never fired before SERVER_STARTED.
            CommandRegistrationCallback.EVENT.invoker().register(host.dispatcher, new class_7157() {
            }, class_2170.class_5364.DEDICATED);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);
        });
        host.run();
    }

    private void onServerThread(Runnable task) {
        try {
            serverThread.submit(task).get();
        } catch (InterruptedException | ExecutionException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Every console line is handled on the server thread, as the server does with packets and commands. */
    @Override
    protected void handle(String line) {
        onServerThread(() -> super.handle(line));
    }

    /** A player's chat goes through ALLOW_CHAT_MESSAGE, then to every player as vanilla chat; a command goes to the dispatcher. */
    @Override
    protected void chat(String name, String text) {
        class_3222 player = players.get(name);
        // A player joins on their first chat line, and no Fabric connection event fires for
        // joining here or for leaving in leave.
        if (player == null) {
            player = new class_3222(name);
            player.setPermissionLevel(levels.getOrDefault(name, 0));
            players.put(name, player);
            server.method_3760().method_14571().add(player);
        }
        if (text.startsWith("/")) {
            execute(new class_2168(player), text.substring(1));
            return;
        }
        class_7471 message = new class_7471(class_2561.method_43470(text));
        // Only ALLOW_CHAT_MESSAGE fires, not Fabric's CHAT_MESSAGE after sending, and the
        // broadcast is a plain <name> text line.
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, player, new class_2556.class_7602())) {
            for (class_3222 receiver : server.method_3760().method_14571()) {
                receiver.method_64398(class_2561.method_43470("<" + name + "> " + text));
            }
        }
    }

    private void execute(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.method_9213(class_2561.method_43470(exception.getMessage()));
        }
    }

    @Override
    protected void console(String command) {
        execute(new class_2168(null), command);
    }

    @Override
    protected void permit(String name, String level) {
        levels.put(name, Integer.parseInt(level));
        class_3222 player = players.get(name);
        if (player != null) {
            player.setPermissionLevel(levels.get(name));
        }
    }

    @Override
    protected void leave(String name) {
        class_3222 player = players.remove(name);
        server.method_3760().method_14571().remove(player);
    }

    @Override
    protected void stop() {
        // Only SERVER_STOPPING fires; SERVER_STOPPED does not follow.
        onServerThread(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server));
    }
}
