/*
 * Adapts the shared PluginLog interface to a java.util.logging Logger: info goes to INFO, warn to
 * WARNING, and error to SEVERE with the throwable attached.
 */
package net.renledex.chat.bungee;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.renledex.chat.common.PluginLog;

final class BungeePluginLog implements PluginLog {
    private final Logger logger;

    BungeePluginLog(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
