/*
 * Adapts the shared PluginLog interface to an SLF4J Logger, sending each message to the matching
 * SLF4J level and attaching the throwable to errors.
 */
package net.renledex.chat.velocity;

import net.renledex.chat.common.PluginLog;

import org.slf4j.Logger;

final class VelocityPluginLog implements PluginLog {
    private final Logger logger;

    VelocityPluginLog(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
