// Stand-in for the Velocity API (com.velocitypowered:velocity-api, not served here): only the members RenleDexChat and the stand-in host call.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
