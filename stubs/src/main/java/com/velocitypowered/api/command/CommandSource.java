// Stand-in for the Velocity API (com.velocitypowered:velocity-api, not served here): only the members RenleDexChat and the stand-in host call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
