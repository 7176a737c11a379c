// Stand-in for Minecraft (not served here), under the intermediary names the mod calls: only the members RenleDexChat and the stand-in host call.
package net.minecraft;

import java.util.function.Supplier;

import net.renledex.chat.stubs.HostConsole;

/** ServerCommandSource of a player, or of the console (operator level 4) when the player is null. */
public class class_2168 {
    private static final int CONSOLE_LEVEL = 4;

    private final class_3222 player;

    public class_2168(class_3222 player) {
        this.player = player;
    }

    /** getPlayer. */
    public class_3222 method_44023() {
        return player;
    }

    /** hasPermissionLevel. */
    public boolean method_9259(int level) {
        return player == null ? level <= CONSOLE_LEVEL : player.method_64475(level);
    }

    /** sendError. */
    public void method_9213(class_2561 message) {
        send(message);
    }

    /** sendFeedback. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get());
    }

    private void send(class_2561 message) {
        if (player == null) {
            HostConsole.print("console", message.getString());
        } else {
            player.method_64398(message);
        }
    }
}
