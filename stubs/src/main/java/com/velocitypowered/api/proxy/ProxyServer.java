// Stand-in for the Velocity API (com.velocitypowered:velocity-api, not served here): only the members RenleDexChat and the stand-in host call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;

public interface ProxyServer {
    Collection<Player> getAllPlayers();

    ConsoleCommandSource getConsoleCommandSource();

    CommandManager getCommandManager();

    Scheduler getScheduler();
}
