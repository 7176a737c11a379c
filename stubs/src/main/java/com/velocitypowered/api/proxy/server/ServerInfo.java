// Stand-in for the Velocity API (com.velocitypowered:velocity-api, not served here): only the members RenleDexChat and the stand-in host call.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {
    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
