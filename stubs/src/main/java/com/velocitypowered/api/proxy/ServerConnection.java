// Stand-in for the Velocity API (com.velocitypowered:velocity-api, not served here): only the members RenleDexChat and the stand-in host call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

public interface ServerConnection {
    ServerInfo getServerInfo();
}
