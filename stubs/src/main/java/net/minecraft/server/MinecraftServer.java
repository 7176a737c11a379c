// Stand-in for Minecraft (not served here), under the intermediary names the mod calls: only the members RenleDexChat and the stand-in host call.
package net.minecraft.server;

import java.util.concurrent.Executor;

import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final Executor serverThread;

    public MinecraftServer(Executor serverThread) {
        this.serverThread = serverThread;
    }

    /** getPlayerManager. */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** Runs the task on the server thread. */
    public void execute(Runnable task) {
        serverThread.execute(task);
    }
}
