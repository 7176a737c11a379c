// Stand-in for Minecraft (not served here), under the intermediary names the mod calls: only the members RenleDexChat and the stand-in host call.
package net.minecraft;

import java.util.UUID;

import net.renledex.chat.stubs.HostConsole;

/** ServerPlayerEntity: prints each message it receives. */
public class class_3222 {
    private final String name;
    private volatile int permissionLevel;

    public class_3222(String name) {
        this.name = name;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** getUuid. */
    public UUID method_5667() {
        return HostConsole.offlineUuid(name);
    }

    /** getName. */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** sendMessage. */
    public void method_64398(class_2561 message) {
        HostConsole.print(name, message.getString());
    }

    /** hasPermissionLevel. */
    public boolean method_64475(int level) {
        return permissionLevel >= level;
    }
}
